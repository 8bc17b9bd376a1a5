/*
 * None is reported when nothing was shown; OK and Cancelled follow the outcome of a screen or a
 * script.
 */
package net.ixletro.android.tasker;

/** How a proxy activity ended, as it reports to ExecuteService.signalProxyExit. */
public enum ProxyResult {
	None, OK, Cancelled
}
