package net.ixletro.android.tasker;

/** Service start actions of action 371 (its first argument indexes ACTIONS). The first commit does not show their values. */
public class ServiceIntents {
	static final String[] ACTIONS = {};
}
