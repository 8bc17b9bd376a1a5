/*
 * An activity with no UI: onCreate starts the system recognizer for a result. Every outcome,
 * including having no recognizer, goes through sendResults, which starts ExecuteService and
 * finishes.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

/**
 * Runs speech recognition with the extras startVoiceRecognition gave (prompt, max results, model, language)
 * and sends the matches (none when it failed) to ExecuteService as RECCY, which handleVoiceResults reads.
 */
public class VoiceProxy extends Activity {
	static Intent getRecognizerIntent() {
		return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// A saved state means the activity was recreated while the recognizer was already open, so
		// it is not started twice; the result still reaches onActivityResult.
		if (state != null)
			return;
		Intent i = getRecognizerIntent();
		if (getIntent().getExtras() != null)
			i.putExtras(getIntent().getExtras());
		try {
			startActivityForResult(i, 1);
		} catch (ActivityNotFoundException e) {
			Log.warn("V", "no recognizer: " + e);
			sendResults(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		sendResults(resultCode == RESULT_OK ? data : null);
	}

	private void sendResults(Intent data) {
		Intent out = new Intent(this, ExecuteService.class).setAction("net.ixletro.android.tasker.RECCY");
		// Cancelled or failed recognition sends the action without EXTRA_RESULTS.
		if (data != null && data.hasExtra(RecognizerIntent.EXTRA_RESULTS))
			out.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
		ExecuteService.startServiceSafely(this, out);
		finish();
	}
}
