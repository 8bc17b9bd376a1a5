package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Foreground stand-in for a task (started by ExecuteService.startProxy, which waits on it). Kept in history
 * (no FLAG_ACTIVITY_NO_HISTORY), it asks the user for what the action still lacks: VPN consent, then the
 * modify-system-settings grant, then the draw-over-apps grant. It always reports its end through
 * ExecuteService.signalProxyExit.
 */
public class ProxyTransparent extends Activity {
	private boolean exited;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		if (state == null)
			start();
	}

	void start() {
		Intent req = request();
		if (req == null)
			exit(ProxyResult.None, null);
		else
			try {
				startActivityForResult(req, 1);
			} catch (ActivityNotFoundException e) {
				Log.warn("P", getClass().getSimpleName() + ": " + e);
				exit(ProxyResult.Cancelled, null);
			}
	}

	/** The screen to show, or null when there is nothing to ask. */
	Intent request() {
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0)
			return null;
		Intent vpn = VpnService.prepare(this);
		if (vpn != null)
			return vpn;
		Uri pkg = Uri.parse("package:" + getPackageName());
		if (!Settings.System.canWrite(this))
			return new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, pkg);
		if (!Settings.canDrawOverlays(this))
			return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg);
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		exit(resultCode == RESULT_OK ? ProxyResult.OK : ProxyResult.Cancelled, data == null ? null : data.getExtras());
	}

	@Override
	protected void onDestroy() {
		if (!exited && isFinishing())
			ExecuteService.signalProxyExit(ProxyResult.Cancelled, getIntent().getExtras());
		super.onDestroy();
	}

	void exit(ProxyResult result, Bundle resultBundle) {
		exited = true;
		ExecuteService.signalProxyExit(result, resultBundle);
		finish();
	}
}
