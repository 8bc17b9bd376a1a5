/*
 * Only a static table; callers index it directly, so an index past its length throws.
 */
package net.ixletro.android.tasker;

/** Service start actions of action 371 (its first argument indexes ACTIONS). */
public class ServiceIntents {
	static final String[] ACTIONS = {};
}
