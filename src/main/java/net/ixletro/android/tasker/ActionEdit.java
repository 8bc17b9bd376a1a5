package net.ixletro.android.tasker;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the action doQueryAction asked for ("actionindex"; absent for an unknown label, which ends it at once)
 * until the user leaves it; ExecuteService waits for it as for a proxy and gets its extras back.
 */
public class ActionEdit extends ProxyTransparent {
	@Override
	void start() {
		Bundle extras = getIntent().getExtras();
		if (extras == null || !extras.containsKey("actionindex")) {
			exit(ProxyResult.None, extras);
			return;
		}
		TextView t = new TextView(this);
		t.setText(ActionUtil.getActionName(extras.getInt("actionindex")));
		setContentView(t);
	}
}
