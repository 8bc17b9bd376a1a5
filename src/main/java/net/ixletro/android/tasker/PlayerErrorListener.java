/*
 * Handles MediaPlayer errors for the execute service, either moving on through a directory
 * playlist or ending a wait.
 */
package net.ixletro.android.tasker;

import android.media.MediaPlayer;

/** A player error is logged and the player reset; a playing music directory goes on with its next track, a single track ends its "Music" wait. */
public class PlayerErrorListener implements MediaPlayer.OnErrorListener {
	private final ExecuteService service;

	public PlayerErrorListener(ExecuteService service) {
		this.service = service;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.warn("E", "media player error " + what + " extra " + extra);
		// reset returns the player to its idle state so it can be prepared again.
		mp.reset();
		if (ExecuteService.playingDir != null) {
			synchronized (ExecuteService.actionLock) {
				service.playNextTrack();
			}
		} else
			ExecuteService.endWaitFor(service, "Music");
		// Returning true marks the error as handled, so the player does not also call its
		// completion listener.
		return true;
	}
}
