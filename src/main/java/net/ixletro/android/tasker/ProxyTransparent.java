/*
 * On a fresh create, decides whether to send the user to a system screen, run a script that shows
 * dialogs, or finish at once, and reports the outcome to ExecuteService once. start asks request
 * first and looks for a script only when there is no screen to show. A script runs on a worker
 * thread, and its dialogs are posted to the UI thread through show while the worker blocks until
 * each is answered. Every path ends in exit, whose exited flag keeps onDestroy from sending a
 * second, Cancelled report.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.EditText;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Foreground proxy for a task (started by ExecuteService.startProxy, which waits on it). Kept in history
 * (no FLAG_ACTIVITY_NO_HISTORY), it asks the user for what the action still lacks: VPN consent, then the
 * modify-system-settings grant, then the draw-over-apps grant. Started without history, it runs a handed
 * JavaScriptlet with dialogs (type 1) or ends at once. It always reports its end through
 * ExecuteService.signalProxyExit.
 */
public class ProxyTransparent extends Activity {
	/**
	 * True once exit has reported; only onDestroy reads it.
	 */
	private boolean exited;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// start runs only on a first create; after a recreation from saved state, a request
		// launched earlier still delivers its result to onActivityResult.
		if (state == null)
			start();
	}

	void start() {
		Intent req = request();
		String script = req == null ? scriptOf(getIntent().getStringExtra("aci")) : null;
		// A script without dialogs falls through and, since req is null, ends with None like no
		// script at all.
		if (script != null && JsEngine.scriptHasDialogs(script))
			runScript(script);
		else if (req == null)
			exit(ProxyResult.None, null);
		else
			try {
				startActivityForResult(req, 1);
			} catch (ActivityNotFoundException e) {
				Log.warn("P", getClass().getSimpleName() + ": " + e);
				// No activity handles the screen, so the task sees Cancelled.
				exit(ProxyResult.Cancelled, null);
			}
	}

	/** The handed script: 129 hands its text, 131 the name of its file (variables expanded); null if unreadable. */
	private String scriptOf(String aci) {
		// A null aci yields null; text that itself has dialogs is taken as the script.
		if (aci == null || JsEngine.scriptHasDialogs(aci))
			return aci;
		try {
			// Otherwise aci names a file: variables are expanded with the task's lvars, and the
			// file's lines are joined with newlines.
			return TextUtils.join("\n", FileReadAction.readLines(FileReadAction.resolve(RingerUtil.expandVariables(this, aci, getIntent().getBundleExtra("lvars")))));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Proxy type 1: the JavaScriptlet with dialogs (aci) runs on a thread of its own with a copy of the task's
	 * variables (lvars, as the intent hands them across processes) and its dialogs shown here; the variables go
	 * back with the proxy's exit.
	 */
	private void runScript(String script) {
		// The script writes into this copy, which becomes the result bundle passed to exit.
		Bundle vars = new Bundle(getIntent().getBundleExtra("lvars"));
		JsEngine engine = new JsEngine(null, 0, getClass().getSimpleName(), "proxy", getIntent().getIntExtra("pri", 0));
		engine.dialogs = this::show;
		new Thread(() -> {
			engine.run(script, vars);
			// exit is posted to the UI thread, where finish must run.
			runOnUiThread(() -> exit(ProxyResult.OK, vars));
		}).start();
	}

	/** The plainest dialog for alert, confirm or prompt; the script's thread waits for the answer. */
	private String show(String kind, String message, String value) {
		ArrayBlockingQueue<String[]> answer = new ArrayBlockingQueue<>(1);
		runOnUiThread(() -> {
			EditText edit = new EditText(this);
			edit.setText(value);
			AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
					.setPositiveButton(android.R.string.ok, (d, w) -> answer.add(new String[] {edit.getText().toString()}));
			if (!kind.equals("alert"))
				b.setNegativeButton(android.R.string.cancel, (d, w) -> answer.add(new String[] {null}));
			// Only a prompt shows the field; OK on a confirm answers with value unchanged.
			if (kind.equals("prompt"))
				b.setView(edit);
			b.show();
		});
		try {
			// The script's thread blocks here until a button is pressed; an interrupt counts as
			// Cancel.
			return answer.take()[0];
		} catch (InterruptedException e) {
			return null;
		}
	}

	/** The screen to show, or null when there is nothing to ask. */
	Intent request() {
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0)
			return null;
		// Checked in this order on every launch, so one run asks only for the first missing grant:
		// with VPN consent given but no settings grant, the settings screen is shown and the
		// overlay check waits for a later run.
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
		// Any result other than RESULT_OK, a back press included, is Cancelled; the screen's
		// extras, if any, are passed on.
		exit(resultCode == RESULT_OK ? ProxyResult.OK : ProxyResult.Cancelled, data == null ? null : data.getExtras());
	}

	@Override
	protected void onDestroy() {
		// isFinishing is false when the system destroys the activity to recreate it, so only a
		// real close without exit reports Cancelled, with the launch extras.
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
