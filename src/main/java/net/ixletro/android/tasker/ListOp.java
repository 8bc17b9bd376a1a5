/*
 * Names the codes of the array-process operations. mapIndex turns choice index i into code i + 1
 * through an identity-style table.
 */
package net.ixletro.android.tasker;

/**
 * Operations of the array-process action. Codes 2..14 are the switch cases: 2 remove duplicates,
 * 3 reverse, 4 rotate left, 5 rotate right, 6 shuffle, 7/8 sort alphabetic up/down, 9/10 numeric,
 * 11/12 by length, 13/14 case-insensitive. Code 1 keeps the order.
 */
public class ListOp {
	static final int VALUES_ONLY = 1;
	static final int TEXT_VALUES = 7;
	static final int NUMBER_VALUES = 9;
	/**
	 * NUMBER_VALUES, INTEGER_VALUES and DECIMAL_VALUES all share code 9, the numeric ascending
	 * sort.
	 */
	static final int INTEGER_VALUES = 9;
	static final int DECIMAL_VALUES = 9;
	private static final int[] MAP = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

	/** The action's choice (from 0) -> operation code. */
	static int[] mapIndex() {
		return MAP;
	}
}
