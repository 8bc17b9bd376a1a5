package net.ixletro.android.tasker;

/** What MyVpnService does with the target app's traffic; the VPN action's first argument is the ordinal. */
public enum VpnType {
	/** Only the target app goes through the VPN, whose traffic is dropped: the app is cut off. */
	BlockApp,
	/** Every app but the target goes through the VPN: only the target keeps its network. */
	BlockOthers
}
