/*
 * Called by MediaPlayer at the end of a track. It either starts the next track of the directory
 * being played, holding ExecuteService.actionLock, or ends the task's "Music" wait.
 */
package net.ixletro.android.tasker;

import android.media.MediaPlayer;

/**
 * When a track ends while a music directory plays, the service goes on with the next one; a single
 * track's end ends the "Music" wait of the task that played it.
 */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
	private final ExecuteService service;

	public CompletionListener(ExecuteService service) {
		this.service = service;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.debug("E", "track completed");
		if (ExecuteService.playingDir != null) {
			synchronized (ExecuteService.actionLock) {
				service.playNextTrack();
			}
		} else
			ExecuteService.endWaitFor(service, "Music");
	}
}
