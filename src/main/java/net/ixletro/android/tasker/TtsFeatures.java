/*
 * Pairs each has* check with the call it guards; check first, because the guarded TextToSpeech
 * methods do not exist on lower levels.
 */
package net.ixletro.android.tasker;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/** TextToSpeech calls that depend on the platform level. */
public class TtsFeatures {
	public static boolean hasMaxInputLength() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static int getMaxInputLength() {
		return TextToSpeech.getMaxSpeechInputLength();
	}

	public static boolean hasProgressListener() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	/**
	 * listener is typed Object and cast here, so passing any other type throws ClassCastException.
	 */
	public static void setProgressListener(TextToSpeech tts, Object listener) {
		tts.setOnUtteranceProgressListener((UtteranceProgressListener) listener);
	}

	public static boolean hasCompletedListener() {
		return true;
	}

	@SuppressWarnings("deprecation")
	public static int setCompletedListener(TextToSpeech tts, Object listener) {
		// Returns TextToSpeech.SUCCESS or ERROR from the engine.
		return tts.setOnUtteranceCompletedListener((TextToSpeech.OnUtteranceCompletedListener) listener);
	}
}
