/*
 * Enum of the four result kinds; DEFAULT stands for a plain value.
 */
package net.ixletro.android.tasker;

/** What Reflect.expand should make of a text: a plain value, a class, an object, or a return-value class. */
public enum ExpandFlags {
	DEFAULT, CLASS, OBJECT, RETURN_VALUE
}
