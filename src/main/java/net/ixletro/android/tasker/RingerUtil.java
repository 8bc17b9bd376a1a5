/*
 * Every read ends in lookup, which tries the extra Bundle, then the task's Bundle, then the
 * built-in table, and the shared preferences only for global names; expansion, array indexing and
 * ringtone names are all built on it. Writes go through setVariable and clearVariable, which
 * choose the Bundle or the preferences by the same local and global rule and broadcast changes of
 * global names. Array indices are recomputed from the keys present on every call, so arrays may
 * have gaps and nothing is cached. The built-in table and the list of ringing tones are static,
 * each guarded by its own lock, while the audio-focus listener is a single static field.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The variable store. Names start with '%'. A name without upper-case letters is local: it lives
 * in the task's Bundle (key "%name"). Any other name is global and lives in the app's shared
 * preferences (same key), unless the task's Bundle holds it (registerLocal). Arrays are the
 * variables %arr1, %arr2, ...; in text, %arr(n) is element n, %arr() all set elements joined by
 * ",", %arr(a:b) a range, %arr(#) the count, %arr(#<)/%arr(#>) the first/last index and
 * %arr(<)/%arr(>) the first/last element. Unset variables stay as written. Built-in values are
 * numbered (setBuiltin). Global changes are broadcast as ACTION_CHANGED.
 */
public class RingerUtil {
	static final String ACTION_CHANGED = "net.ixletro.android.tasker.VARIABLE_CHANGED";
	/**
	 * A letter, then optionally word characters ending in a letter or digit, so a trailing
	 * underscore is never part of a name: "%a_" matches only "%a".
	 */
	private static final String NAME = "%[A-Za-z](?:\\w*[A-Za-z0-9])?";
	/**
	 * Group 1 is the name and group 2 the text between parentheses, which cannot itself hold
	 * parentheses: "%arr(2)" gives "%arr" and "2", and "%arr()" gives an empty group 2.
	 */
	private static final Pattern REF = Pattern.compile("(" + NAME + ")(?:\\(([^()]*)\\))?");
	/**
	 * The index forms arrays accept; the empty first alternative is what "%arr()" matches.
	 */
	private static final Pattern SPEC = Pattern.compile("|#|#<|#>|<|>|\\d+|\\d*:\\d*");
	/**
	 * Element suffixes start at 1 with no leading zero, so "%arr01" and "%arr0" are not elements.
	 */
	private static final Pattern NUMBERED = Pattern.compile("[1-9]\\d*");
	/**
	 * Bundle keys without '%', so they never read as variables.
	 */
	private static final String ANCESTORS = "ancestors", LEVEL = "level";

	/** Built-in values by number, and the names by which tasks read them (the code shows none). */
	private static final Map<Integer, String> builtins = new HashMap<>();
	private static final Map<String, Integer> builtinIds = new HashMap<>();
	/** Id whose value is the names of the queued tasks. */
	private static final int ACTIVE_TASKS = 77;

	/**
	 * Guarded by synchronizing on the list itself.
	 */
	private static final List<Ringtone> ringing = new ArrayList<>();
	/**
	 * Non-null exactly while audio focus is held for music.
	 */
	private static AudioManager.OnAudioFocusChangeListener focusListener;

	// ---- names

	static String key(String name) {
		return name.startsWith("%") ? name : "%" + name;
	}

	static boolean isLocal(String name) {
		// Only upper-case letters decide: "%my_var2" is local, "%myVar" global.
		return name.equals(name.toLowerCase());
	}

	/** A name or array reference such as %name, %arr(2), %arr(). */
	static boolean isVariableName(String s) {
		// The whole text must be one reference, so "%a %b" gives false.
		return REF.matcher(s).matches();
	}

	/**
	 * The trimmed text if it is a usable variable name, or empty (no variable wanted: callers
	 * test the length), else null. With allowVars the name may contain other variables (%out%n)
	 * and end in an index (%arr(2)).
	 */
	static String validateName(Context c, String text, Bundle vars, boolean allowVars, String caller) {
		String t = text == null ? "" : text.trim();
		// With allowVars, '%' may appear after the first letter and any parenthesised text may
		// follow; otherwise only a plain name with an optional numeric index is accepted. "%out%n"
		// passes only with allowVars.
		String re = allowVars ? "%[A-Za-z][\\w%]*(\\([^()]*\\))?" : NAME + "(\\(\\d+\\))?";
		// Empty text passes as "no variable"; the underscore test is needed because the allowVars
		// pattern accepts one at the end, so "%x_" is rejected here.
		if (t.length() == 0 || t.matches(re) && !t.endsWith("_"))
			return t;
		Log.warn("V", caller + ": bad variable name: " + text);
		return null;
	}

	/** Expands variables inside a name after its first part: %out%n -> %out3. */
	static String expandName(Context c, String name, Bundle vars, String caller) {
		// Without a second '%' there is nothing to expand.
		if (name.indexOf('%', 1) == -1)
			return name;
		// Only the part after the first '%' is expanded, so the leading name text stays literal:
		// with %n = 3, "out%n" becomes "out3" and the result is "%out3".
		String r = "%" + expand(c, name.substring(1), vars);
		Log.debug("V", caller + ": name " + name + " -> " + r);
		return r;
	}

	static String getVariableName(Context c, String spec, Bundle vars, String caller) {
		String n = validateName(c, spec, vars, true, caller);
		// Null for a bad name; an empty one passes through unchanged.
		return n == null ? null : expandName(c, n, vars, caller);
	}

	// ---- reading

	static SharedPreferences getPrefs(Context c) {
		return StringUtil.getPrefs(c);
	}

	private static String lookup(Context c, String name, Bundle extra, Bundle vars) {
		// extra is tried before the task's Bundle, so a caller can override a task value for one
		// read.
		String k = key(name);
		// Non-string values come back through String.valueOf, so an int 5 reads as "5".
		if (extra != null && extra.containsKey(k))
			return String.valueOf(extra.get(k));
		if (vars != null && vars.containsKey(k))
			return String.valueOf(vars.get(k));
		Integer id = builtinIds.get(k);
		if (id != null)
			return getBuiltin(id);
		// A local name absent from both Bundles is unset; the preferences are read only for global
		// ones.
		return isLocal(k) ? null : getPrefs(c).getString(k, null);
	}

	/** Value of a name or array reference, null if unset. */
	private static String value(Context c, String name, Bundle extra, Bundle vars) {
		Matcher m = REF.matcher(name.trim());
		// Any parenthesised spec goes to arrayValue, even a bad one, which then gives null:
		// "%arr(x)" reads as unset.
		if (m.matches() && m.group(2) != null)
			return arrayValue(c, m.group(1), m.group(2), extra, vars);
		return lookup(c, name.trim(), extra, vars);
	}

	static String getValue(Context c, String name, Bundle vars) {
		return value(c, name, null, vars);
	}

	static String getVariable(Context c, String name, Bundle vars) {
		return value(c, name, null, vars);
	}

	static String lookupValue(Context c, String name, Bundle vars) {
		return value(c, name, null, vars);
	}

	/** The variable's value; text that is not a variable name is expanded if literalOk, else null. */
	static String getVariableValue(Context c, String text, Bundle extra, boolean literalOk, Bundle vars) {
		if (text == null)
			return null;
		// A whole-text reference is read directly, with no expansion around it.
		if (isVariableName(text.trim()))
			return value(c, text, extra, vars);
		// Literal text is expanded, keeping unset variables as written.
		return literalOk ? expandValue(c, text, false, false, true, false, extra, vars) : null;
	}

	static boolean isSet(Context c, String name, Bundle vars) {
		return value(c, name, null, vars) != null;
	}

	static boolean isDefined(Context c, String name, Bundle vars) {
		return isSet(c, name, vars);
	}

	// ---- expansion

	static String expand(Context c, String text, Bundle vars) {
		// Index forms are read, unset variables are kept as written, and there is one round only.
		return expandValue(c, text, false, false, true, false, null, vars);
	}

	/** math: decimal commas in values become points, for evaluation. */
	static String expand(Context c, String text, boolean math, Bundle vars) {
		return expandValue(c, text, math, false, true, false, null, vars);
	}

	static String expandVariables(Context c, String text, Bundle vars) {
		return expand(c, text, vars);
	}

	static String expandVariables(Context c, String text, Bundle extra, boolean recurse, Bundle vars) {
		return expandValue(c, text, false, false, true, recurse, extra, vars);
	}

	static String replaceVars(Context c, String text, Bundle vars) {
		return expand(c, text, vars);
	}

	static String replaceVariables(Context c, String text, Bundle vars) {
		return expand(c, text, vars);
	}

	static String expandVars(Context c, String text, boolean math, boolean blankUnset, boolean arrays, boolean recurse, Bundle extra, Bundle vars) {
		return expandValue(c, text, math, blankUnset, arrays, recurse, extra, vars);
	}

	static String replaceVariables(Context c, String text, boolean math, boolean blankUnset, boolean arrays, boolean recurse, Bundle extra, Bundle vars) {
		return expandValue(c, text, math, blankUnset, arrays, recurse, extra, vars);
	}

	/**
	 * Replaces %name and %arr(spec) in text. blankUnset: unset ones become "" instead of staying
	 * as written; arrays: index forms are read (else "(spec)" stays text); recurse: values that
	 * hold variables are expanded again (up to 10 rounds); extra is looked in first.
	 */
	static String expandValue(Context c, String text, boolean math, boolean blankUnset, boolean arrays, boolean recurse, Bundle extra, Bundle vars) {
		// Null, or text without '%', needs no work.
		if (text == null || text.indexOf('%') == -1)
			return text;
		String cur = text;
		// Each round works on the last round's output and stops early once nothing changes: with
		// %a = "%b" and %b = "x", recurse gives "x" after two rounds, while one round gives "%b".
		for (int round = 0; round < (recurse ? 10 : 1); round++) {
			String next = expandOnce(c, cur, math, blankUnset, arrays, extra, vars);
			if (next.equals(cur))
				break;
			cur = next;
		}
		return cur;
	}

	private static String expandOnce(Context c, String text, boolean math, boolean blankUnset, boolean arrays, Bundle extra, Bundle vars) {
		Matcher m = REF.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1), spec = m.group(2), val, rest = "";
			if (spec != null && arrays)
				spec = expandOnce(c, spec, math, blankUnset, true, extra, vars);
			// Only the accepted index forms read the array; any other parenthesised text is kept
			// after the value: with %x = "a", "%x(hi)" becomes "a(hi)".
			if (spec != null && arrays && SPEC.matcher(spec).matches())
				val = arrayValue(c, name, spec, extra, vars);
			else {
				val = lookup(c, name, extra, vars);
				if (spec != null)
					rest = "(" + spec + ")";
			}
			if (val == null)
				val = blankUnset ? "" : name;
			else if (math && val.matches("-?\\d*,\\d+"))
				val = val.replace(',', '.');
			// Quoted so that '$' and '\' in a value are inserted literally instead of being read
			// as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(val + rest));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String arrayValue(Context c, String base, String spec, Bundle extra, Bundle vars) {
		// Recomputed from the current keys on each call.
		List<Integer> idx = indices(c, base, vars);
		switch (spec) {
			case "#":
				return String.valueOf(idx.size());
			case "#<":
				// For an empty array, the count and both index forms read "0", while "<" and ">"
				// are unset.
				return idx.isEmpty() ? "0" : String.valueOf(idx.get(0));
			case "#>":
				return idx.isEmpty() ? "0" : String.valueOf(idx.get(idx.size() - 1));
			case "<":
				return idx.isEmpty() ? null : lookup(c, base + idx.get(0), extra, vars);
			case ">":
				return idx.isEmpty() ? null : lookup(c, base + idx.get(idx.size() - 1), extra, vars);
		}
		List<String> vals = elements(c, base, spec, idx, extra, vars);
		if (vals == null)
			return null;
		// With only %arr1 = a and %arr3 = c set, "()" gives "a,c", "2" is unset, "2:3" gives "c",
		// "#" gives "2" and "#>" gives "3". A range with no set element gives empty text.
		return spec.matches("\\d+") ? (vals.isEmpty() ? null : vals.get(0)) : TextUtils.join(",", vals);
	}

	/** Values of the set elements that spec ("", "n", "a:b") selects; null for a bad spec. */
	private static List<String> elements(Context c, String base, String spec, List<Integer> idx, Bundle extra, Bundle vars) {
		// Without a single index or a bound, the range is open on both sides.
		int from = 1, to = Integer.MAX_VALUE;
		if (spec.matches("\\d+"))
			from = to = Integer.parseInt(spec);
		else if (spec.contains(":")) {
			// The -1 limit keeps empty parts, so ":3" gives "" and "3", and "2:" gives "2" and "".
			String[] p = spec.split(":", -1);
			if (p[0].length() > 0)
				from = Integer.parseInt(p[0]);
			if (p[1].length() > 0)
				to = Integer.parseInt(p[1]);
		} else if (spec.length() > 0)
			return null;
		List<String> r = new ArrayList<>();
		// Only set indices are visited, so gaps add nothing.
		for (int i : idx)
			if (i >= from && i <= to)
				r.add(lookup(c, base + i, extra, vars));
		return r;
	}

	/** Items of an array reference such as %arr() or %arr(2:4); a non-array spec gives its one value. */
	static List<String> expandArray(Context c, String ref, Bundle vars) {
		Matcher m = REF.matcher(ref.trim());
		// A plain name, or a reference without parentheses, gives at most its one value.
		if (!m.matches() || m.group(2) == null) {
			List<String> one = new ArrayList<>();
			String v = value(c, ref, null, vars);
			if (v != null)
				one.add(v);
			return one;
		}
		// The spec is expanded before it is tested.
		String spec = expand(c, m.group(2), vars);
		// Only "", a single index and a range list the elements; count, first and last forms fall
		// to arrayValue and give one item.
		List<String> r = SPEC.matcher(spec).matches() && !spec.contains("#") && !spec.contains("<") && !spec.contains(">")
			? elements(c, m.group(1), spec, indices(c, m.group(1), vars), null, vars) : null;
		// A spec that SPEC rejects also lands here, and arrayValue then gives null, so the list is
		// empty.
		if (r == null) {
			r = new ArrayList<>();
			String v = arrayValue(c, m.group(1), spec, null, vars);
			if (v != null)
				r.add(v);
		}
		return r;
	}

	// ---- writing

	static void setVariable(Context c, String name, String value, boolean notify, Bundle vars, String caller) {
		String k = key(name);
		// An indexed name is stored as its element: "%arr(2)" writes "%arr2". Other parenthesised
		// forms are not rewritten.
		Matcher m = REF.matcher(k);
		if (m.matches() && m.group(2) != null && m.group(2).matches("\\d+"))
			k = m.group(1) + m.group(2);
		// A null value clears the variable instead of storing it.
		if (value == null) {
			clearVariable(c, k, vars);
			return;
		}
		// Local names, and global names the task holds after registerLocal, are written to the
		// task's Bundle.
		if (isLocal(k) || vars != null && vars.containsKey(k)) {
			if (vars == null) {
				// A local write without a Bundle is dropped with a warning.
				Log.warn("V", caller + ": no task variables for " + k);
				return;
			}
			vars.putString(k, value);
		} else
			getPrefs(c).edit().putString(k, value).commit();
		Log.debug("V", caller + ": " + k + " <- " + value);
		// notifyChanged itself skips local names.
		if (notify)
			notifyChanged(c, k, vars);
	}

	static void setValue(Context c, String name, String value, boolean notify, Bundle vars, String caller) {
		setVariable(c, name, value, notify, vars, caller);
	}

	static void putVariable(Context c, String name, String value, boolean notify, Bundle vars, String caller) {
		setVariable(c, name, value, notify, vars, caller);
	}

	/** Sets a global variable. */
	static void putVariable(Context c, String name, String value, String caller) {
		// With no Bundle, a lower-case name is only logged and not set.
		setVariable(c, name, value, true, null, caller);
	}

	static void clearVariable(Context c, String name, Bundle vars) {
		String k = key(name);
		// The name leaves the task's Bundle whatever its case, and a global one also leaves the
		// preferences.
		if (vars != null)
			vars.remove(k);
		if (!isLocal(k))
			getPrefs(c).edit().remove(k).commit();
		// Sent even when the variable was not set.
		notifyChanged(c, k, vars);
	}

	static void clearVar(Context c, String name, Bundle vars) {
		clearVariable(c, name, vars);
	}

	/** Clears the variable and the array of that name. */
	static void clear(Context c, String name, Bundle vars) {
		// "%arr" clears %arr and %arr1, %arr2 and so on alike.
		clearVariable(c, name, vars);
		clearArray(c, name, vars);
	}

	/** Set indices of the array base (base1, base2, ...), ascending. */
	private static List<Integer> indices(Context c, String base, Bundle vars) {
		String b = key(base);
		// The set merges Bundle and preference keys, so an index present in both counts once; a
		// local base never reads the preferences.
		Set<String> keys = new HashSet<>();
		if (vars != null)
			keys.addAll(vars.keySet());
		if (!isLocal(b))
			keys.addAll(getPrefs(c).getAll().keySet());
		List<Integer> r = new ArrayList<>();
		// The rest after the base must be a number: for base %arr, keys %arr1, %arr10 and %arrx
		// give 1 and 10, and base %ar does not take %arr1.
		for (String k : keys)
			if (k.startsWith(b) && NUMBERED.matcher(k.substring(b.length())).matches())
				r.add(Integer.parseInt(k.substring(b.length())));
		// Numeric sort, so 10 comes after 2.
		Collections.sort(r);
		return r;
	}

	static int count(Context c, String base, Bundle vars) {
		return indices(c, base, vars).size();
	}

	static List<String> getArrayNames(Context c, String base, boolean setOnly, Bundle vars) {
		List<String> r = new ArrayList<>();
		List<Integer> idx = indices(c, base, vars);
		// Without setOnly, the gaps are named too: set indices 1 and 3 give %arr1, %arr2 and
		// %arr3.
		int last = idx.isEmpty() ? 0 : idx.get(idx.size() - 1);
		for (int i = 1; i <= last; i++)
			if (!setOnly || idx.contains(i))
				r.add(key(base) + i);
		return r;
	}

	static List<String> getNames(Context c, String base, boolean wanted, Bundle vars) {
		// When not wanted, an empty list.
		return wanted ? getArrayNames(c, base, true, vars) : new ArrayList<String>();
	}

	/** Element values in index order; numeric (but not text) values are trimmed. */
	static List<String> getValues(Context c, String base, boolean numeric, boolean text, Bundle vars) {
		List<String> r = new ArrayList<>();
		for (int i : indices(c, base, vars)) {
			String v = lookup(c, key(base) + i, null, vars);
			// Trimming applies only when numeric is asked without text.
			r.add(numeric && !text ? v.trim() : v);
		}
		return r;
	}

	private static void removeElements(Context c, String base, Bundle vars) {
		String b = key(base);
		// One preferences editor for all removals, committed once; none for a local base.
		SharedPreferences.Editor e = isLocal(b) ? null : getPrefs(c).edit();
		for (int i : indices(c, b, vars)) {
			if (vars != null)
				vars.remove(b + i);
			if (e != null)
				e.remove(b + i);
		}
		if (e != null)
			e.commit();
	}

	static void clearArray(Context c, String base, Bundle vars) {
		removeElements(c, base, vars);
		notifyChanged(c, key(base), vars);
	}

	/** Replaces the array with values (base1..n), without notifying; finishArray follows. */
	static void putValues(Context c, String base, List values, Bundle vars) {
		// Old elements go first, so a shorter list leaves no stale tail.
		removeElements(c, base, vars);
		// Values are stored through String.valueOf, so a null item becomes the text "null".
		for (int i = 0; i < values.size(); i++)
			setVariable(c, key(base) + (i + 1), String.valueOf(values.get(i)), false, vars, "putValues");
	}

	private static String baseOf(String elementName) {
		// Strips trailing digits: "%arr12" gives "%arr".
		return elementName.replaceFirst("\\d+$", "");
	}

	/** Replaces the local array the names belong to with names[i] = values[i]. */
	static void putVariables(List names, List values, Bundle vars) {
		// An empty names list changes nothing.
		if (names.isEmpty())
			return;
		// The base comes from the first name only, and vars must not be null here.
		String b = baseOf((String) names.get(0));
		for (String k : new ArrayList<>(vars.keySet()))
			if (k.startsWith(b) && NUMBERED.matcher(k.substring(b.length())).matches())
				vars.remove(k);
		// Pairs stop at the end of the shorter list.
		for (int i = 0; i < Math.min(names.size(), values.size()); i++)
			vars.putString((String) names.get(i), String.valueOf(values.get(i)));
	}

	/** Replaces the global array the names belong to with names[i] = values[i]. */
	static void putArray(Context c, List names, List values) {
		if (names.isEmpty())
			return;
		// With null vars, only elements held in the preferences are removed; the new values are
		// committed once afterwards, and no broadcast is sent.
		removeElements(c, baseOf((String) names.get(0)), null);
		SharedPreferences.Editor e = getPrefs(c).edit();
		for (int i = 0; i < Math.min(names.size(), values.size()); i++)
			e.putString((String) names.get(i), String.valueOf(values.get(i)));
		e.commit();
	}

	/** Ends a run of element writes made without notification. */
	static void finishArray(Context c, String base, Bundle vars) {
		notifyChanged(c, key(base), vars);
	}

	static void commitArray(Context c, String base, Bundle vars) {
		finishArray(c, base, vars);
	}

	static void flushArray(Context c, String base, Bundle vars) {
		finishArray(c, base, vars);
	}

	/** Sets element index (from 1). */
	static void putArrayElement(Context c, String base, int index, String value, Bundle vars) {
		setVariable(c, key(base) + index, value, true, vars, "putArrayElement");
	}

	/** Inserts value at index (from 1), moving that element and later ones up; past the end it appends. */
	static void pushArrayElement(Context c, String base, int index, String value, boolean notify, Bundle vars) {
		String b = key(base);
		List<Integer> idx = indices(c, b, vars);
		int last = idx.isEmpty() ? 0 : idx.get(idx.size() - 1);
		// Past the end it appends: with indices 1 and 2, index 7 becomes 3.
		if (index > last)
			index = last + 1;
		else
			for (int i = idx.size() - 1; i >= 0 && idx.get(i) >= index; i--) {
				String k = b + idx.get(i);
				setVariable(c, b + (idx.get(i) + 1), lookup(c, k, null, vars), false, vars, "push");
				clearVariable(c, k, vars);
			}
		// Only this final write follows notify; the moves pass false, though the clears still
		// broadcast for global names.
		setVariable(c, b + index, value, notify, vars, "push");
	}

	static void setArrayElement(Context c, String base, int index, String value, boolean notify, Bundle vars) {
		// Inserts as pushArrayElement does, rather than overwriting the element.
		pushArrayElement(c, base, index, value, notify, vars);
	}

	// ---- local variables passed to a new task

	/** The paths as the local array var (var1, var2, ...). */
	static void addVariables(String var, List paths, Bundle lvars) {
		// Names are lower-cased, so the array is local: var "Files" with two paths gives %files1
		// and %files2.
		if (var != null && paths != null)
			for (int i = 0; i < paths.size(); i++)
				lvars.putString(key(var.toLowerCase()) + (i + 1), String.valueOf(paths.get(i)));
	}

	static Bundle makeLocalVar(String name, String value) {
		Bundle b = new Bundle();
		// Lower-cased, so the variable is local.
		b.putString(key(name.toLowerCase()), value);
		return b;
	}

	static void putLocalVar(Bundle var, String caller, Bundle vars) {
		// Every entry of var is copied into vars, replacing equal keys.
		vars.putAll(var);
	}

	/** Moves a global variable and its array elements into the task's variables. */
	static void registerLocal(Context c, String name, Bundle vars) {
		String k = key(name);
		SharedPreferences p = getPrefs(c);
		SharedPreferences.Editor e = p.edit();
		for (Map.Entry<String, ?> en : p.getAll().entrySet()) {
			String pk = en.getKey();
			// The exact name and its numbered elements move: "%Foo1" goes with "%Foo", while
			// "%Foobar" does not.
			if (pk.equals(k) || pk.startsWith(k) && NUMBERED.matcher(pk.substring(k.length())).matches()) {
				// Stored as text; after the move, lookup and setVariable find these keys in the
				// Bundle first.
				vars.putString(pk, String.valueOf(en.getValue()));
				e.remove(pk);
			}
		}
		// One commit removes all moved keys from the preferences.
		e.commit();
	}

	// ---- scene variables: the chain of callers and the nesting level

	static List getAncestors(Bundle vars) {
		ArrayList<String> a = vars == null ? null : vars.getStringArrayList(ANCESTORS);
		// Always a new list, never null, so callers may change it freely.
		return a == null ? new ArrayList<String>() : new ArrayList<>(a);
	}

	static void setAncestors(String entry, List ancestors, Bundle vars) {
		ArrayList<String> a = new ArrayList<>();
		for (Object o : ancestors)
			a.add(String.valueOf(o));
		// The entry is appended after the existing chain, and the result replaces the stored list.
		a.add(entry);
		vars.putStringArrayList(ANCESTORS, a);
	}

	static void setLevel(Bundle vars, int level) {
		vars.putInt(LEVEL, level);
	}

	// ---- built-in values

	static String getBuiltin(int id) {
		// The table is reached from several threads, so every access holds its lock.
		synchronized (builtins) {
			return builtins.get(id);
		}
	}

	static void setBuiltin(Context c, int id, String value) {
		synchronized (builtins) {
			builtins.put(id, value);
		}
		// The broadcast is sent after the lock is released and reads the value anew.
		notifyBuiltin(c, id);
	}

	static void setBuiltinVar(Context c, int id, String value) {
		setBuiltin(c, id, value);
	}

	static void clearBuiltin(Context c, int id) {
		synchronized (builtins) {
			builtins.remove(id);
		}
		notifyBuiltin(c, id);
	}

	/** The utterance or request of built-in id is over. */
	static void cancel(Context c, int id) {
		clearBuiltin(c, id);
	}

	/** A request (e.g. voice recognition) for built-in id timed out: it has no value. */
	static void onTimeout(Context c, int id) {
		clearBuiltin(c, id);
	}

	static void notifyValue(Context c, int id, String value) {
		setBuiltin(c, id, value);
	}

	static void notifyValue(Context c, int id) {
		clearBuiltin(c, id);
	}

	/** Recomputes built-in id where the store knows its source, then notifies. */
	static void update(Context c, int id) {
		// Only ACTIVE_TASKS is recomputed here; other ids just re-broadcast their current value.
		if (id == ACTIVE_TASKS)
			setBuiltin(c, id, ExecuteService.getActiveTaskNamesCsv());
		else
			notifyBuiltin(c, id);
	}

	static void update(Context c, String name, Bundle vars) {
		Integer id = builtinIds.get(key(name));
		// Names with no built-in id do nothing.
		if (id != null)
			update(c, id);
	}

	static boolean isSystemDefined(Context c, String name, Bundle vars) {
		return builtinIds.containsKey(key(name));
	}

	static String getSystemDefinedValue(Context c, String name, Bundle vars) {
		Integer id = builtinIds.get(key(name));
		return id == null ? null : getBuiltin(id);
	}

	/** Plug-ins are other apps; in safe mode they are not running. */
	static boolean canFirePlugins(Context c) {
		return !c.getPackageManager().isSafeMode();
	}

	// ---- change notification

	static void notifyChanged(Context c, String name, Bundle vars) {
		// Local names are never broadcast; the extra always carries the '%' form.
		if (!isLocal(name))
			c.sendBroadcast(new Intent(ACTION_CHANGED).setPackage(c.getPackageName()).putExtra("name", key(name)));
	}

	private static void notifyBuiltin(Context c, int id) {
		// After clearBuiltin, the value extra is null.
		c.sendBroadcast(new Intent(ACTION_CHANGED).setPackage(c.getPackageName()).putExtra("id", id).putExtra("value", getBuiltin(id)));
	}

	// ---- ringer, ringtones and music state

	static String modeName(int ringerMode) {
		switch (ringerMode) {
			case AudioManager.RINGER_MODE_SILENT:
				return "silent";
			case AudioManager.RINGER_MODE_VIBRATE:
				return "vibrate";
			case AudioManager.RINGER_MODE_NORMAL:
				return "normal";
		}
		// Any other mode gives its number, as in "unknown(7)".
		return "unknown(" + ringerMode + ")";
	}

	/**
	 * Plays the ringtone named by tone (a variable holding a URI, or a URI); it is counted while
	 * it sounds if showDialog. Not during a call unless inCallOk.
	 */
	static void playRingtone(Context c, String tone, boolean showDialog, boolean inCallOk, boolean loop, boolean alarmStream, Bundle vars) {
		AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		// Only MODE_IN_CALL blocks; without an AudioManager, the tone plays.
		if (!inCallOk && am != null && am.getMode() == AudioManager.MODE_IN_CALL) {
			Log.debug("V", "ringtone: in call, not played");
			return;
		}
		// tone is first read as a variable; when it is unset, the text itself is parsed as the
		// URI.
		String v = value(c, tone, null, vars);
		// getRingtone answers null when no ringtone can be made from the URI.
		Ringtone r = RingtoneManager.getRingtone(c, Uri.parse(v != null ? v : tone));
		if (r == null) {
			Log.warn("V", "ringtone: none for " + tone);
			return;
		}
		r.setAudioAttributes(new AudioAttributes.Builder()
			.setUsage(alarmStream ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
		// Ringtones loop from Android 9; before it one plays once
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			r.setLooping(loop);
		r.play();
		// Only tones started with a dialog are tracked, so getCount counts only those.
		if (showDialog)
			synchronized (ringing) {
				ringing.add(r);
			}
	}

	/** Ringtones started with a dialog that still sound. */
	static int getCount() {
		synchronized (ringing) {
			// Walks backwards, so a removal does not shift entries still to be checked.
			for (int i = ringing.size() - 1; i >= 0; i--)
				if (!ringing.get(i).isPlaying())
					ringing.remove(i);
			return ringing.size();
		}
	}

	/** Music starts (takes audio focus) or stops (gives it back). */
	static void setMusicState(Context c, boolean playing) {
		AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested once, and further calls while it is held do nothing; the listener
		// only logs focus changes.
		if (playing && focusListener == null) {
			focusListener = change -> Log.debug("V", "music focus " + change);
			am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		} else if (!playing)
			restoreAudio(c, true);
	}

	/** After the player ends: gives back the audio focus taken for music if release. */
	static void restoreAudio(Context c, boolean release) {
		// Without release, or with no focus held, nothing happens; clearing the field lets
		// setMusicState take focus again.
		if (release && focusListener != null) {
			((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
			focusListener = null;
		}
	}

	/** Logs the title of the track now playing. */
	static void showTrackTitle(Context c, String title, boolean playing) {
		// When not playing, the title is logged as null.
		Log.debug("V", "track: " + (playing ? title : null));
	}
}
