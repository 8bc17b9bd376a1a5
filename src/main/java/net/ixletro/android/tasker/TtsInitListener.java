/*
 * The engine calls onInit once it has started; the status, success or error, is logged and passed
 * on with a source tag built from logPrefix.
 */
package net.ixletro.android.tasker;

import android.speech.tts.TextToSpeech;

/** Hands the engine's init status to the speaking service, which waits for it. */
public class TtsInitListener implements TextToSpeech.OnInitListener {
	private final ExecuteService service;
	private final String logPrefix;

	public TtsInitListener(ExecuteService service, String logPrefix) {
		this.service = service;
		this.logPrefix = logPrefix;
	}

	@Override
	public void onInit(int status) {
		Log.debug("E", logPrefix + "tts init status " + status);
		ExecuteService.setTtsStatusFor(service, status, logPrefix + "onInit");
	}
}
