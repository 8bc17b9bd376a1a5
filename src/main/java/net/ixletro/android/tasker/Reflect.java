/*
 * Turns the text parts of a function action into objects and classes, and writes results back.
 * expand is the one evaluator: it substitutes variables, strips a leading cast, then tries its
 * cases in a fixed order, so a stored object whose name matches the text wins over a field, a cast
 * value or a class. typeFor is the type resolver shared by expand, convert and the spec parsers.
 * store decides, for both expand and storeResult, which of the two object maps a name belongs to.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The small expression language of the Java function action and of typed intent extras.
 * %variables are replaced first. Then a text is, in this order:
 * - "(Type) value": value converted to Type (a primitive or boxed type, String, Uri, a class);
 * - "CONTEXT": the context of the call; "null";
 * - the name of a Java object stored by an earlier function action: names with an upper-case
 *   letter are global (objectStore), the others the task's own (its VariableContext), as with
 *   %variables;
 * - "Name.FIELD": a field of a stored object or a class (static);
 * - a class name, for targets (java.lang and a few android packages may be left out; "[]" for arrays);
 * - plain text, for parameters converted to the parameter's type.
 * A function spec is "name {ReturnType} (ParamType, ...)", name being a method, "new" or "assign".
 */
public class Reflect {

	private static final String TAG = "Reflect";

	/**
	 * Tried in this order, the first hit winning, and only for names without a dot.
	 */
	private static final String[] PACKAGES = {
		"java.lang.", "java.util.", "java.io.", "android.content.", "android.net.", "android.os.",
		"android.app.", "android.view.", "android.widget.", "android.media.", "android.provider."
	};

	/** Global Java objects stored by name by the function action. */
	public static final Map<String, Object> objectStore = new HashMap<String, Object>();

	/**
	 * Stands in when expand is given no context; null until init is called.
	 */
	private static Context appContext;

	public static void init(Context ctx) {
		appContext = ctx;
	}

	/** The action's release mode (0 = by name) as the 1-based mode the switch map takes. */
	public static int modeFromCode(int code) {
		// For example, code 0 gives mode 1.
		return code + 1;
	}

	public static ExpandResult expand(Context ctx, String spec, ExpandFlags flags, VariableContext vc,
			Bundle vars, Class wanted, Object unused, String label) {
		if (ctx == null)
			ctx = appContext;
		ExpandResult r = new ExpandResult();
		String text = vars == null ? spec : RingerUtil.replaceVariables(ctx, spec, vars);
		r.text = text;
		String t = text.trim();

		Class cast = null;
		// The ')' must follow at least one character, so "()x" is not a cast. "(int) 5" gives cast
		// int and text "5"; an unknown type leaves cast null, and the rest is evaluated without
		// it.
		if (t.startsWith("(") && t.indexOf(')') > 1) {
			cast = typeFor(t.substring(1, t.indexOf(')')).trim());
			t = t.substring(t.indexOf(')') + 1).trim();
			r.text = t;
		}
		if (flags == ExpandFlags.RETURN_VALUE) {
			r.resolvedClass = typeFor(t);
		} else if (t.equals("CONTEXT")) {
			setObject(r, ctx);
		} else if (t.equals("null")) {
			// The object stays null; only the class is set, from wanted when it is given.
			r.resolvedClass = wanted != null ? wanted : Object.class;
		} else if (store(vc, t).containsKey(t)) {
			setObject(r, store(vc, t).get(t));
		} else if (cast != null) {
			r.object = convert(t, cast);
			r.className = cast.getName();
			r.resolvedClass = cast;
		} else if (readField(ctx, vc, r, t)) {
			// done
		} else if (flags == ExpandFlags.CLASS) {
			if (t.endsWith("[]")) {
				r.typeSpec = t;
				r.componentSpec = t.substring(0, t.length() - 2).trim();
			}
			r.resolvedClass = typeFor(t);
			r.isStatic = true;
		} else if (flags == ExpandFlags.OBJECT) {
			Class c = wanted != null ? wanted : Object.class;
			r.object = convert(t, c);
			r.resolvedClass = c;
			r.simpleValue = true;
		} else {
			r.object = t;
			r.simpleValue = true;
		}
		// value and object always end equal.
		r.value = r.object;
		Log.debug(TAG, label + ": " + spec + " -> " + r.object + " class " + r.resolvedClass);
		return r;
	}

	public static ExpandResult evaluate(Context ctx, String spec, ExpandFlags flags, VariableContext vc,
			Bundle vars, Class wanted, Object unused, String label) {
		return expand(ctx, spec, flags, vc, vars, wanted, unused, label);
	}

	/**
	 * A null object leaves className and resolvedClass as they were.
	 */
	private static void setObject(ExpandResult r, Object o) {
		r.object = o;
		if (o != null) {
			r.className = o.getClass().getName();
			r.resolvedClass = o.getClass();
		}
	}

	// "Name.FIELD" with Name a stored object or a class
	private static boolean readField(Context ctx, VariableContext vc, ExpandResult r, String t) {
		// The last dot splits, so "android.os.Build.MODEL" reads field MODEL of class
		// android.os.Build.
		int dot = t.lastIndexOf('.');
		if (dot <= 0 || dot == t.length() - 1)
			return false;
		String owner = t.substring(0, dot), name = t.substring(dot + 1);
		// A stored object is tried first, then the owner text as a class name.
		Object obj = owner.equals("CONTEXT") ? ctx : store(vc, owner).get(owner);
		Class c = obj != null ? obj.getClass() : typeFor(owner);
		if (c == null)
			return false;
		try {
			Field f = c.getField(name);
			// An instance field needs an object; with only a class, the text is not taken as a
			// field.
			if (obj == null && !Modifier.isStatic(f.getModifiers()))
				return false;
			setObject(r, f.get(obj));
			// A null value still gets the field's declared type as its class.
			if (r.object == null)
				r.resolvedClass = f.getType();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Text converted to the type; the text itself where the type takes it; null where it can't. */
	private static Object convert(String t, Class c) {
		try {
			if (c == int.class || c == Integer.class)
				return Integer.valueOf(t);
			if (c == long.class || c == Long.class)
				return Long.valueOf(t);
			if (c == float.class || c == Float.class)
				return Float.valueOf(t);
			if (c == double.class || c == Double.class)
				return Double.valueOf(t);
			if (c == short.class || c == Short.class)
				return Short.valueOf(t);
			if (c == byte.class || c == Byte.class)
				return Byte.valueOf(t);
			if (c == boolean.class || c == Boolean.class)
				return Boolean.valueOf(t);
			// Only a one-character text makes a char; "ab" gives null.
			if (c == char.class || c == Character.class)
				return t.length() == 1 ? Character.valueOf(t.charAt(0)) : null;
			if (c == android.net.Uri.class)
				return android.net.Uri.parse(t);
			if (c == Class.class)
				return typeFor(t);
		} catch (NumberFormatException e) {
			Log.warn(TAG, "not a " + c.getSimpleName() + ": " + t);
			return null;
		}
		// Other types take the text itself only if a String is an instance of them (String,
		// Object, CharSequence); otherwise null.
		return c.isInstance(t) ? t : null;
	}

	/** The class of a type name: primitives, arrays ("int[]"), full names, or names in the usual packages. */
	static Class typeFor(String name) {
		name = name.trim();
		if (name.endsWith("[]")) {
			// Recursive, so "int[][]" resolves int, then int[], then int[][]; the class comes from
			// an empty array of the component.
			Class comp = typeFor(name.substring(0, name.length() - 2));
			return comp == null ? null : Array.newInstance(comp, 0).getClass();
		}
		Class c = Reflect2.findClass(name);
		// Dotted names are tried only as full names; "Intent" ends at android.content.Intent after
		// java.lang, java.util and java.io miss.
		for (int i = 0; c == null && i < PACKAGES.length && name.indexOf('.') < 0; i++)
			c = Reflect2.findClass(PACKAGES[i] + name);
		return c;
	}

	/** ["name", "{Return} (Params)"] of a function spec, null when there is no name. */
	public static String[] splitFunctionSpec(String spec) {
		// The name ends at the first brace or parenthesis: "getInt {int} (String, int)" gives
		// "getInt" and "{int} (String, int)".
		int end = spec.length();
		for (char ch : new char[] { '{', '(' })
			if (spec.indexOf(ch) >= 0)
				end = Math.min(end, spec.indexOf(ch));
		String name = spec.substring(0, end).trim();
		if (name.length() == 0)
			return null;
		return new String[] { name, spec.substring(end).trim() };
	}

	/** The type between braces; none given: Object when orObject, else null. */
	public static String getReturnTypeName(String funcArgs, boolean orObject) {
		int a = funcArgs.indexOf('{'), b = funcArgs.indexOf('}');
		// "{}" gives an empty name, not the default.
		if (a >= 0 && b > a)
			return funcArgs.substring(a + 1, b).trim();
		return orObject ? Object.class.getName() : null;
	}

	/** The classes of the comma list between parentheses (none: no parameters); null when one is unknown. */
	public static Class[] getParamClasses(String funcArgs) {
		// The last ')' closes the list; with no parentheses, the function takes no parameters.
		int a = funcArgs.indexOf('('), b = funcArgs.lastIndexOf(')');
		if (a < 0 || b < a)
			return new Class[0];
		String list = funcArgs.substring(a + 1, b).trim();
		if (list.length() == 0)
			return new Class[0];
		// typeFor trims each name: "(String, int[])" gives String and int[].
		String[] names = list.split(",");
		Class[] classes = new Class[names.length];
		for (int i = 0; i < names.length; i++) {
			classes[i] = typeFor(names[i]);
			if (classes[i] == null) {
				Log.warn(TAG, "unknown parameter type " + names[i]);
				return null;
			}
		}
		return classes;
	}

	/** The class of an array type spec of a target ("String[]"), null without one. */
	public static Class resolveClass(Class target, String typeSpec) {
		return typeSpec == null ? null : typeFor(typeSpec);
	}

	/** For a Class parameter given as an array type: the array class of the component. */
	public static Object resolveParamClass(Class param, String componentSpec) {
		// The class comes from componentSpec alone: "String" gives String[].
		return typeFor(componentSpec + "[]");
	}

	/** Items of an array or collection as text (null items stay null); null for anything else. */
	public static String[] toStringArray(Object value) {
		// A collection is turned into an array first.
		if (value instanceof Collection)
			value = ((Collection) value).toArray();
		if (value == null || !value.getClass().isArray())
			return null;
		String[] s = new String[Array.getLength(value)];
		for (int i = 0; i < s.length; i++) {
			Object o = Array.get(value, i);
			s[i] = o == null ? null : o.toString();
		}
		return s;
	}

	/**
	 * Stores a result: nothing for void; as text in a %variable; else as a Java object under
	 * the name. False when a value for a plain name doesn't fit the return class.
	 */
	public static boolean storeResult(Context ctx, String name, Class returnClass, Object value,
			VariableContext vc, Bundle vars) {
		// A void return or an empty name stores nothing and counts as success.
		if (returnClass == void.class || name.length() == 0)
			return true;
		// The type check is skipped for %variables, null values and primitive return classes,
		// whose values arrive boxed and would never be instances of the primitive class.
		if (value != null && !name.startsWith("%") && !returnClass.isPrimitive() && !returnClass.isInstance(value)) {
			Log.error(TAG, name + ": " + value.getClass().getName() + " is not a " + returnClass.getName());
			return false;
		}
		// A %variable stores the value as text, and a null value clears it.
		if (name.startsWith("%")) {
			if (value == null)
				RingerUtil.clearVar(ctx, name, vars);
			else
				RingerUtil.setVariable(ctx, name, String.valueOf(value), true, vars, "reflect");
		} else
			store(vc, name).put(name, value);
		return true;
	}

	// where a Java object name lives: global with an upper-case letter, else the task's
	private static Map<String, Object> store(VariableContext vc, String name) {
		// Any upper-case letter, or no task context, means the global map: "obj" goes to vc,
		// "myObj" to objectStore.
		return vc == null || !name.equals(name.toLowerCase()) ? objectStore : vc;
	}
}
