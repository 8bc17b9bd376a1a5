/*
 * Wraps reflection lookups so that a missing class, method or field gives null, false or a
 * fallback, and callers test a result instead of catching. findClass underlies Reflect.typeFor,
 * which classFor calls in turn, and invoke logs each failure before returning the caller's
 * fallback.
 */
package net.ixletro.android.tasker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reflection lookups that answer null (or a default) instead of throwing. */
public class Reflect2 {

	private static final String TAG = "Reflect";

	/**
	 * Class.forName does not know primitive names, so they are matched here first.
	 */
	private static final Class[] PRIMITIVES = {
		int.class, long.class, short.class, byte.class, char.class,
		float.class, double.class, boolean.class, void.class
	};

	/** The class of a name; primitive names ("int") give the primitive class. Null if none. */
	public static Class findClass(String name) {
		for (Class p : PRIMITIVES)
			if (p.getName().equals(name))
				return p;
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/** The class of a type name as the function action writes them ("String", "int[]"). */
	public static Object classFor(String name) {
		return Reflect.typeFor(name);
	}

	/** A public method, inherited ones included. */
	public static Method findMethod(Class cls, String name, Class[] params) {
		try {
			// Parameter types must match exactly, without widening or boxing.
			return cls.getMethod(name, params);
		} catch (NoSuchMethodException | SecurityException e) {
			return null;
		}
	}

	/** A method of any access, declared in the class or one of its superclasses. */
	public static Method findDeclaredMethod(Class cls, String name, Class[] params) {
		// getDeclaredMethod looks at one class only, so the superclasses are walked up to Object;
		// interfaces are not searched.
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, params);
			} catch (NoSuchMethodException | SecurityException e) {
				// try the superclass
			}
		}
		return null;
	}

	/** Calls the method; when that fails (or there is no method) the failure is logged and failValue returned. */
	public static Object invoke(Method m, Object target, Object failValue, Object... args) {
		if (m == null) {
			Log.warn(TAG, "invoke: no method");
			return failValue;
		}
		try {
			// Exceptions thrown by the method itself arrive wrapped and are handled the same way.
			return m.invoke(target, args);
		} catch (Exception e) {
			Log.exception(TAG, "invoke " + m.getName(), e);
			return failValue;
		}
	}

	/** Whether the class has the field: public ones (inherited too), or with declared any declared one. */
	public static boolean hasField(Class cls, String name, boolean declared) {
		try {
			if (declared)
				cls.getDeclaredField(name);
			else
				cls.getField(name);
			return true;
		} catch (NoSuchFieldException | SecurityException e) {
			return false;
		}
	}

	/** The int value of the object's field, def when it can't be read. */
	public static int getField(Object obj, String name, int def) {
		try {
			Field f = obj.getClass().getField(name);
			// getInt also widens byte, short and char fields; fields of other types throw and give
			// def.
			return f.getInt(obj);
		} catch (Exception e) {
			return def;
		}
	}
}
