/*
 * Receives location fixes and keeps the best one in the service's lastLocation, locking the
 * service object to do so. After each fix it stops the listener of its own provider kind and
 * resets the attempt count. A NetLocationListener instance stops the network listener rather than
 * GPS.
 */
package net.ixletro.android.tasker;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Collects the fixes of a location request into the service: the most accurate recent one and their count. A fix
 * stops its provider's listener and resets the count.
 */
public class GpsLocationListener implements LocationListener {
	private final ExecuteService service;

	GpsLocationListener(ExecuteService service) {
		this.service = service;
	}

	@Override
	public void onLocationChanged(Location loc) {
		synchronized (service) {
			// E.g. a 35 m fix after a 20 m one replaces it only when it is more than 60000 ms
			// newer; a 15 m fix always replaces it.
			Location last = service.lastLocation;
			service.fixAttempts++;
			// a newer fix replaces an older one unless it is less accurate and less than a minute newer
			if (last == null || !last.hasAccuracy() || (loc.hasAccuracy() && loc.getAccuracy() <= last.getAccuracy())
					|| loc.getTime() - last.getTime() > 60000)
				service.lastLocation = loc;
		}
		Log.debug("E", loc.getProvider() + " fix " + service.fixAttempts + ", accuracy " + loc.getAccuracy());
		// the fix ends this provider's part of the wait: its listener stops, so isFixFinished ends the wait
		boolean net = this instanceof NetLocationListener;
		ExecuteService.stopLocationListenersFor(service, !net, net, true, true);
		ExecuteService.resetFixAttempts(service, 0);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only logged; the wait is not ended here.
		Log.debug("E", provider + " disabled");
	}
}
