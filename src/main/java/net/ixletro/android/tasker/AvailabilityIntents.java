/*
 * Holds two static string tables that callers read by index.
 */
package net.ixletro.android.tasker;

/**
 * Broadcast actions of the availability action (its first argument indexes ACTIONS; index 0 also carries
 * EXTRA_AVAILABILITY from STATES).
 */
public class AvailabilityIntents {
	static final String[] ACTIONS = {};
	static final String[] STATES = {};
}
