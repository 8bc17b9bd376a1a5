/*
 * An activity that shows, in a plain TextView, the name of the action at the position given by its
 * launching intent's extras.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the action doQueryAction asked for ("actionindex", its position in ActionUtil.CODES; absent for an unknown
 * label, which opens the editor on no action) until the user leaves it; ExecuteService waits for it as for a proxy
 * and gets its extras back.
 */
public class ActionEdit extends ProxyTransparent {
	@Override
	void start() {
		Bundle extras = getIntent().getExtras();
		TextView t = new TextView(this);
		// Without extras or the key, the view stays empty. The index must be a valid position in
		// CODES.
		if (extras != null && extras.containsKey("actionindex"))
			t.setText(ActionUtil.getActionName(ActionUtil.CODES[extras.getInt("actionindex")]));
		setContentView(t);
	}
}
