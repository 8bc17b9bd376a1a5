/*
 * Holds everything Reflect makes of one text: the substituted text, the object or value, and the
 * class details. getResolvedClass combines the class details into a single class.
 */
package net.ixletro.android.tasker;

/** What Reflect.expand / evaluate made of a text. */
public class ExpandResult {
	/** the text with variables replaced */
	public String text;
	/** the Java object the text stands for, if any */
	public Object object;
	/** the evaluated value (an array or collection gives several items) */
	public Object value;
	/** name of the typed value's class (e.g. android.net.Uri, java.lang.Integer) */
	public String className;
	/** type spec of the class named, e.g. its generic or array part */
	public String typeSpec;
	/** component type of an array spec, null if not an array */
	public String componentSpec;
	/** the class the text names or the object has, as Reflect resolved it */
	public Class resolvedClass;
	public boolean isStatic;
	/** the object is a plain value (String, number) rather than a Java object */
	public boolean simpleValue;

	/**
	 * A result counts as an array only when componentSpec is set.
	 */
	public boolean isArray() {
		return componentSpec != null;
	}

	/** The class the result names or holds; null (logged with tag) if none. */
	public Class getResolvedClass(String tag) {
		Class c;
		// Sources are tried in order: the class Reflect already resolved, then the object itself
		// if it is a Class, then the object's runtime class, and last a lookup by className,
		// falling back to the raw text.
		if (resolvedClass != null)
			c = resolvedClass;
		else if (object instanceof Class)
			c = (Class) object;
		else if (object != null)
			c = object.getClass();
		else
			c = (Class) Reflect2.classFor(className != null ? className : text);
		if (c == null)
			Log.warn("E", tag + ": no class for " + text);
		return c;
	}
}
