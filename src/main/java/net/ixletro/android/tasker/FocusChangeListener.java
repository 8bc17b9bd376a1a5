/*
 * Ends the current speech when audio focus is lost for good. Other focus changes are only logged.
 */
package net.ixletro.android.tasker;

import android.media.AudioManager;

/** Speech holds transient audio focus; when another app takes the focus for good, the speech ends. */
public class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
	private final ExecuteService service;

	public FocusChangeListener(ExecuteService service) {
		this.service = service;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.debug("E", "speech audio focus change: " + focusChange);
		// waitingKeys first, as the other ends of speech take it (ExeProgressHandler, endWaitFor)
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			synchronized(service.waitingKeys) {
				// Reported with no error, so the wait ends as if speaking had finished.
				service.onUtteranceCompleted("focusLoss", null, false);
			}
	}
}
