/*
 * Holds one static string table that callers read by index.
 */
package net.ixletro.android.tasker;

/** Broadcast actions of action 556 (its first argument indexes ACTIONS). */
public class BroadcastIntents {
	static final String[] ACTIONS = {};
}
