/*
 * Forwards speech-completion callbacks to ExeProgressHandler, using the handler set beforehand.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.speech.tts.TextToSpeech;

/** The older engine callback, registered by name when no progress listener can be. */
@SuppressWarnings("deprecation")
public class MyUtteranceCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {
	private Handler handler;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// Reports a null status because this callback has no error case; setHandler must run
		// first.
		ExeProgressHandler.report(handler, utteranceId, null);
	}
}
