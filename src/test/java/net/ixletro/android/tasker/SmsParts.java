/*
 * Replaces SmsManager.divideMessage in tests with a split into consecutive pieces of at most 160
 * characters.
 */
package net.ixletro.android.tasker;

import android.telephony.SmsManager;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/** Robolectric has no phone SMS service for divideMessage to ask: parts of 160 characters stand in for it. Registered for every test in robolectric.properties, since SmsManager's default instance outlives a test class. */
@Implements(SmsManager.class)
public class SmsParts extends ShadowSmsManager {
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<>();
		// A 350-character text gives parts of 160, 160 and 30; an empty text gives no parts.
		for (int i = 0; i < text.length(); i += 160)
			parts.add(text.substring(i, Math.min(text.length(), i + 160)));
		return parts;
	}
}
