/*
 * Stores a condition as left text, an operator code and right text, and converts it to and from a
 * Bundle under the keys l, o and r. test expands variables in both sides, first from the local
 * Bundle and then from the parent one, before comparing. Regex conditions share a static cache of
 * compiled patterns, which prepare trims between runs.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One condition of an action (If, Else If, For, Wait Until, or any action's own condition): a left
 * value, which may hold %variables, an operator and a right value.
 */
public class ConditionSetup {
	/**
	 * The codes index OP_NAMES, so the two must keep the same order.
	 */
	static final int EQUALS = 0, NOT_EQUALS = 1, MATCHES = 2, NOT_MATCHES = 3, REGEX = 4, NOT_REGEX = 5,
			LESS = 6, GREATER = 7, NUM_EQUALS = 8, NUM_NOT_EQUALS = 9, IS_SET = 10, NOT_SET = 11;
	private static final String[] OP_NAMES = { "=", "!=", "~", "!~", "~R", "!~R", "<", ">", "eq", "neq", "Is Set", "Not Set" };

	/** Compiled regular expressions of the conditions tested so far. */
	private static final Map<String, Pattern> patterns = new HashMap<>();

	final String left;
	final int op;
	final String right;

	ConditionSetup(String left, int op, String right) {
		// Null sides become empty text, so test and describe never see null.
		this.left = left == null ? "" : left;
		this.op = op;
		this.right = right == null ? "" : right;
	}

	ConditionSetup(Bundle b) {
		this(b.getString("l"), b.getInt("o"), b.getString("r"));
	}

	Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString("l", left);
		b.putInt("o", op);
		b.putString("r", right);
		return b;
	}

	/** Readies condition testing for a run: drops the regular expressions cached by earlier runs once there are many. */
	static void prepare(ExecuteService service) {
		synchronized (patterns) {
			// Once there are more than 64 patterns they are all dropped, and each is compiled
			// again when next needed.
			if (patterns.size() > 64)
				patterns.clear();
		}
	}

	public String describe(Resources res) {
		return op == IS_SET || op == NOT_SET ? left + " " + OP_NAMES[op] : left + " " + OP_NAMES[op] + " " + right;
	}

	boolean test(Context context, Bundle localVars, Bundle parentVars) {
		if (op == IS_SET || op == NOT_SET) {
			// A variable set in either scope counts as set; for these two operators the sides are
			// not expanded.
			boolean set = RingerUtil.isSet(context, left, localVars)
					|| (parentVars != null && RingerUtil.isSet(context, left, parentVars));
			return set == (op == IS_SET);
		}
		String l = expand(context, left, localVars, parentVars);
		String r = expand(context, right, localVars, parentVars);
		switch (op) {
			case EQUALS:
				// Plain text equality: "3" = "3.0" is false, while the numeric eq below treats
				// them as equal.
				return l.equals(r);
			case NOT_EQUALS:
				return !l.equals(r);
			case MATCHES:
				// Matcher2 takes the pattern first and the text second.
				return Matcher2.matches(r, l);
			case NOT_MATCHES:
				return !Matcher2.matches(r, l);
			case REGEX:
			case NOT_REGEX:
				Pattern p = pattern(r);
				// A bad regex gives false for both ~R and !~R. find accepts a match anywhere, so
				// "ab" matches "xaby".
				return p != null && p.matcher(l).find() == (op == REGEX);
			default:
				// LESS, GREATER, eq and neq land here. Both sides must parse as numbers after
				// trimming, for example " 2.5 ".
				Double a = number(l), b = number(r);
				if (a == null || b == null) {
					Log.warn("E", "condition " + describe(null) + ": not numbers: " + l + ", " + r);
					return false;
				}
				// Double.compare orders -0.0 below 0.0, so "0 eq -0" is false, and it treats NaN
				// as equal to NaN.
				int cmp = Double.compare(a, b);
				return op == LESS ? cmp < 0 : op == GREATER ? cmp > 0 : op == NUM_EQUALS ? cmp == 0 : cmp != 0;
		}
	}

	private static String expand(Context context, String s, Bundle localVars, Bundle parentVars) {
		String v = RingerUtil.expand(context, s, localVars);
		// The result of the local pass is expanded again with the parent variables, so they apply
		// to whatever the local pass left in the text.
		if (parentVars != null && v != null)
			v = RingerUtil.expand(context, v, parentVars);
		// A null expansion becomes empty text.
		return v == null ? "" : v;
	}

	private static Double number(String s) {
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Pattern pattern(String regex) {
		synchronized (patterns) {
			Pattern p = patterns.get(regex);
			if (p == null) {
				try {
					p = Pattern.compile(regex);
				} catch (PatternSyntaxException e) {
					Log.warn("E", "bad regex " + regex + ": " + e.getDescription());
					return null;
				}
				patterns.put(regex, p);
			}
			return p;
		}
	}
}
