/*
 * Offers two separate tools. matches splits a pattern on '/' and tries each alternative with the
 * recursive wildcard matcher. evaluate parses arithmetic with the recursive-descent Calc, whose
 * methods sum, product, power and unary run from lowest to highest precedence and share one
 * cursor, pos. evaluate checks that parsing reached the end and that the result is finite, and
 * turns every runtime error into null.
 */
package net.ixletro.android.tasker;

/** Simple pattern matching and arithmetic for task conditions and variable actions. */
public final class Matcher2 {
	private Matcher2() {
	}

	/**
	 * Whether text matches pattern, case as given: '/' separates alternatives, '*' matches any
	 * run of characters, anything else matches itself. "*.jpg/*.png" matches "a.png".
	 */
	public static boolean matches(String pattern, String text) {
		if (pattern == null || text == null)
			return false;
		// Limit -1 keeps empty alternatives, so "a/" also matches the empty text.
		for (String alt : pattern.split("/", -1)) {
			if (wildcard(alt, 0, text, 0))
				return true;
		}
		return false;
	}

	private static boolean wildcard(String p, int pi, String t, int ti) {
		while (pi < p.length()) {
			char c = p.charAt(pi);
			if (c == '*') {
				// '*' tries every split point from ti to the end of the text, including an empty
				// run, and succeeds if the rest of the pattern matches from any of them.
				for (int k = ti; k <= t.length(); k++) {
					if (wildcard(p, pi + 1, t, k))
						return true;
				}
				return false;
			}
			if (ti >= t.length() || t.charAt(ti) != c)
				return false;
			pi++;
			ti++;
		}
		// The pattern is used up; the match holds only if the text is used up too, so "ab" doesn't
		// match "abc".
		return ti == t.length();
	}

	/**
	 * The value of an arithmetic expression: numbers, + - * / % ^ (power), unary minus and
	 * parentheses. Null if it cannot be evaluated; logs why if logErrors.
	 */
	public static Double evaluate(String expr, boolean logErrors, String label) {
		try {
			Calc c = new Calc(expr);
			double v = c.sum();
			// sum stops at the first character it can't use, so "2)3" leaves pos at ')' and is
			// rejected here.
			if (c.pos != c.s.length())
				throw new IllegalArgumentException("unexpected '" + c.s.charAt(c.pos) + "' at " + c.pos);
			// In double arithmetic 1/0 gives Infinity and 0/0 gives NaN; both become null.
			if (Double.isNaN(v) || Double.isInfinite(v))
				throw new ArithmeticException("result not a number");
			return v;
		} catch (RuntimeException e) {
			if (logErrors)
				Log.warn("Matcher2", label + ": can't evaluate '" + expr + "': " + e.getMessage());
			return null;
		}
	}

	private static final class Calc {
		final String s;
		int pos;

		Calc(String expr) {
			// Whitespace is dropped before parsing, so "1 2" reads as 12.
			s = expr.replaceAll("\\s+", "");
		}

		double sum() {
			double v = product();
			// The left-to-right loop makes + and - left-associative: 10-3-2 is 5.
			while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-'))
				v = s.charAt(pos++) == '+' ? v + product() : v - product();
			return v;
		}

		double product() {
			double v = power();
			while (pos < s.length() && "*/%".indexOf(s.charAt(pos)) >= 0) {
				char op = s.charAt(pos++);
				double r = power();
				// % is Java's remainder and takes the sign of the left side: -7 % 3 is -1.
				v = op == '*' ? v * r : op == '/' ? v / r : v % r;
			}
			return v;
		}

		double power() {
			double v = unary();
			if (pos < s.length() && s.charAt(pos) == '^') {
				pos++;
				// Recursing on the right makes ^ right-associative: 2^3^2 is 2^9 = 512. Because
				// unary binds tighter, -2^2 is (-2)^2 = 4.
				v = Math.pow(v, power());
			}
			return v;
		}

		double unary() {
			if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+'))
				return s.charAt(pos++) == '-' ? -unary() : unary();
			if (pos < s.length() && s.charAt(pos) == '(') {
				pos++;
				double v = sum();
				if (pos >= s.length() || s.charAt(pos) != ')')
					throw new IllegalArgumentException("missing )");
				pos++;
				return v;
			}
			int start = pos;
			// Digits and dots are taken greedily. A malformed number such as "1.2.3" or "." makes
			// parseDouble throw, and evaluate catches it.
			while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
				pos++;
			if (start == pos)
				throw new IllegalArgumentException(pos < s.length() ? "unexpected '" + s.charAt(pos) + "'" : "missing operand");
			return Double.parseDouble(s.substring(start, pos));
		}
	}
}
