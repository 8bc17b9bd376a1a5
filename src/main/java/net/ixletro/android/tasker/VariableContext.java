package net.ixletro.android.tasker;

import java.util.HashMap;

/**
 * A task's named Java objects (Java function results), which Reflect resolves names against;
 * the release action clears it or removes one name.
 */
public class VariableContext extends HashMap<String, Object> {
}
