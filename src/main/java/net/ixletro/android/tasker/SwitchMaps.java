package net.ixletro.android.tasker;

/** Maps a mode (from 1) to the case of the switch that handles it. */
public class SwitchMaps {
	/** ListKind -> section: 3 activities, 4 services, 5 receivers, 6 providers; packages and apps query no components. */
	static final int[] listTypes = {ListKind.PACKAGE, ListKind.APPLICATION, ListKind.ACTIVITY, ListKind.SERVICE,
		ListKind.RECEIVER, ListKind.PROVIDER};
	/** Reflect mode -> case; only case 1 (release objects) has a body. */
	static final int[] reflectModes = {1, 2};
}
