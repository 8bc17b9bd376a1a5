/*
 * Does background work on its own looper thread. A message either switches the media-button grab
 * through StringUtil, or creates the service's shared media player.
 */
package net.ixletro.android.tasker;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

/**
 * Runs on a thread of its own: makes the shared media player there (so its callbacks arrive on a running
 * looper), or, when the message carries "grab", switches the grab with the new API.
 */
public class ExeBackgroundHandler extends Handler {
	private final ExecuteService service;

	ExeBackgroundHandler(ExecuteService service) {
		super(ExeActionHandler.startThread("ExeBackground"));
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		if(msg.getData().containsKey("grab"))
			StringUtil.setGrab(service, msg.getData().getBoolean("grab"), msg.getData().getBoolean("newAPI"));
		else
			synchronized(ExecuteService.mediaPlayerLock) {
				// Checked under mediaPlayerLock, so a later message never replaces a player that
				// already exists.
				if(ExecuteService.mediaPlayer == null)
					ExecuteService.mediaPlayer = new MediaPlayer();
			}
	}
}
