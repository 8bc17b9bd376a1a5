/*
 * True only while StringUtil holds a session and that session is active; false before any grab.
 */
package net.ixletro.android.tasker;

import android.media.session.MediaSession;

/** Whether the media buttons are held by the media session of StringUtil.setGrab's new API. */
public class GrabSession {
	static boolean isActive() {
		MediaSession s = StringUtil.grabSession;
		return s != null && s.isActive();
	}
}
