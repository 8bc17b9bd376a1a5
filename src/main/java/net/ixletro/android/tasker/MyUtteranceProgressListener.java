/*
 * Forwards text-to-speech progress callbacks to ExeProgressHandler, with status null on success
 * and "error" on failure.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.speech.tts.UtteranceProgressListener;

/** Registered by name with the speech engine; reports the end of each utterance to the handler. */
public class MyUtteranceProgressListener extends UtteranceProgressListener {
	private Handler handler;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The start of speech is not reported.
	 */
	@Override
	public void onStart(String utteranceId) {
	}

	@Override
	public void onDone(String utteranceId) {
		// The handler set through setHandler is passed on unchanged.
		ExeProgressHandler.report(handler, utteranceId, null);
	}

	@Override
	public void onError(String utteranceId) {
		ExeProgressHandler.report(handler, utteranceId, "error");
	}
}
