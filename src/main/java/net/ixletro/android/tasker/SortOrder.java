/*
 * Eight sort orders whose declaration order is the choice index, so reordering them changes which
 * order an index selects.
 */
package net.ixletro.android.tasker;

/**
 * File list orders, by the action's choice index: pairs of ascending and descending by name, name
 * ignoring case, modification time and size (DocFileAccess.sortNames reads them so).
 */
public enum SortOrder {
	NameAsc, NameDesc, NameCaseAsc, NameCaseDesc, ModifiedAsc, ModifiedDesc, SizeAsc, SizeDesc
}
