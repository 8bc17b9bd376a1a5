/*
 * Shows one toast per message on the main looper. The title, when given, prefixes the text.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/** Shows the service's messages (data ti title or null, tx text, l 0 notice / 1 error) as toasts on the main thread. */
public class ExeUiHandler extends Handler {
	private final ExecuteService service;

	ExeUiHandler(ExecuteService service) {
		super(service.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		String title = msg.getData().getString("ti");
		String text = msg.getData().getString("tx");
		int level = msg.getData().getInt("l");
		// E.g. ti "Wifi", tx "off" shows "Wifi: off". Only level 1 gives a long toast; any other
		// level gives a short one.
		Toast.makeText(service, title == null ? text : title + ": " + text, level == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
