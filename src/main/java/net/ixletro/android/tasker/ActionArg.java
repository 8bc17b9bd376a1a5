/*
 * Wraps one stored argument as the kind a getter asked for. The constructor fixes the typed value
 * and the text form once. isTrue and getIntValue convert the raw value afresh through the static
 * toText, toInt and toBool, which Action also calls directly.
 */
package net.ixletro.android.tasker;

import java.io.Serializable;

/**
 * One stored argument of an action, seen as the kind the caller asks for: getValue() gives that
 * kind (text, number or switch), the other members read the same stored value.
 */
public class ActionArg<T extends Serializable> {
	/** The stored value: String, Integer, Boolean or Bundle; null when the action has no such argument. */
	final Object raw;
	private final T typed;
	/** The raw text; a variable name stays unexpanded. */
	public final String value;
	/**
	 * Always equal to value.
	 */
	public final String text;

	ActionArg(Object raw, T typed) {
		this.raw = raw;
		this.typed = typed;
		value = toText(raw);
		text = value;
	}

	public T getValue() {
		return typed;
	}

	public boolean isTrue() {
		return toBool(raw);
	}

	public boolean isSet() {
		return isTrue();
	}

	public boolean isOn() {
		return isTrue();
	}

	public boolean isChecked() {
		return isTrue();
	}

	public boolean getBool() {
		return isTrue();
	}

	public boolean asBoolean() {
		return isTrue();
	}

	public int getIntValue() {
		return toInt(raw);
	}

	public int getInt() {
		return getIntValue();
	}

	public int asInt() {
		return getIntValue();
	}

	public int getIndex() {
		return getIntValue();
	}

	public int getType() {
		return getIntValue();
	}

	static String toText(Object raw) {
		return raw == null ? "" : raw.toString();
	}

	/**
	 * Strings are trimmed and then parsed: " 42 " gives 42, while "4.5", "%n" or text outside the
	 * int range give 0. Booleans give 1 or 0, and null or a Bundle gives 0.
	 */
	static int toInt(Object raw) {
		if (raw instanceof Integer)
			return (Integer) raw;
		if (raw instanceof Boolean)
			return (Boolean) raw ? 1 : 0;
		if (raw instanceof String) {
			try {
				return Integer.parseInt(((String) raw).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	static boolean toBool(Object raw) {
		if (raw instanceof Boolean)
			return (Boolean) raw;
		if (raw instanceof String)
			return "true".equalsIgnoreCase(((String) raw).trim()) || toInt(raw) != 0;
		return toInt(raw) != 0;
	}
}
