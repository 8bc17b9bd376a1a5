package net.ixletro.android.tasker;

/** Broadcast actions of action 556 (its first argument indexes ACTIONS). The first commit does not show their values. */
public class BroadcastIntents {
	static final String[] ACTIONS = {};
}
