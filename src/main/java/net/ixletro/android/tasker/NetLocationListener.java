/*
 * A network location listener that behaves exactly like the GPS listener it extends.
 */
package net.ixletro.android.tasker;

/** The network provider's listener: the same collecting as GpsLocationListener. */
public class NetLocationListener extends GpsLocationListener {
	NetLocationListener(ExecuteService service) {
		super(service);
	}
}
