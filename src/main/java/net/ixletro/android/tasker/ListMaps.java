/*
 * Entry i holds i + 1, so the array is read at index code - 1.
 */
package net.ixletro.android.tasker;

/** ListOp code (from 1) -> case of the array-sort switch; the cases are the operations with the same number. */
public class ListMaps {
	static final int[] orderCodes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
}
