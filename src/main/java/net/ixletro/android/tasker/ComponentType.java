/*
 * Only an alias constant: Service refers to IntentTarget.service.
 */
package net.ixletro.android.tasker;

/** The component kinds of IntentTarget under the name the resolvers use. */
public interface ComponentType {
	IntentTarget Service = IntentTarget.service;
}
