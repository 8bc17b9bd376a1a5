/*
 * A start intent carries the VpnType ordinal and the package. onStartCommand records the instance
 * and builds the tunnel, and stopAll, onRevoke or a failed build stops the service. Each build
 * closes the previous tunnel first, so only one exists at a time.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * A VPN whose interface is never read: the traffic routed into it is dropped. VpnType picks whether that is
 * the target app's traffic or everyone else's.
 */
public class MyVpnService extends VpnService {
	private static final String TAG = "VPN";
	/**
	 * Guarded by the class lock; stopAll uses it to reach the live instance.
	 */
	private static MyVpnService running;
	private ParcelFileDescriptor tun;

	/** False when the service could not be started. */
	static boolean start(Context ctx, VpnType type, String pkg) {
		Intent i = new Intent(ctx, MyVpnService.class).putExtra("type", type.ordinal()).putExtra("pkg", pkg);
		// startService gives null when no service matched; the result says nothing about whether
		// the tunnel came up.
		return ctx.startService(i) != null;
	}

	static synchronized void stopAll() {
		if (running != null)
			running.stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (MyVpnService.class) {
			running = this;
		}
		// The type travels as an ordinal, so the VpnType order must stay the same for sender and
		// receiver; a missing extra means the first type.
		if (intent != null)
			establish(VpnType.values()[intent.getIntExtra("type", 0)], intent.getStringExtra("pkg"));
		// The service is not restarted after a kill, so a killed tunnel stays down.
		return START_NOT_STICKY;
	}

	private void establish(VpnType type, String pkg) {
		close();
		Builder b = new Builder().setSession(getPackageName()).addAddress("10.215.173.1", 32).addRoute("0.0.0.0", 0);
		try {
			if (type == VpnType.BlockApp)
				b.addAllowedApplication(pkg);
			else
				b.addDisallowedApplication(pkg);
			// establish returns null when the app has not been prepared for VPN use; the null
			// check below covers that case.
			tun = b.establish();
			Log.info(TAG, type + " " + pkg + ": " + (tun != null));
		} catch (PackageManager.NameNotFoundException | RuntimeException e) {
			Log.error(TAG, type + " " + pkg + ": " + e);
		}
		if (tun == null)
			stopSelf();
	}

	private void close() {
		try {
			if (tun != null)
				tun.close();
		} catch (IOException e) {
			Log.debug(TAG, "close: " + e);
		}
		tun = null;
	}

	@Override
	public void onRevoke() {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		close();
		synchronized (MyVpnService.class) {
			// The field is cleared only if a newer instance has not replaced it.
			if (running == this)
				running = null;
		}
		super.onDestroy();
	}
}
