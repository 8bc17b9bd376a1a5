/*
 * Moves utterance-end reports from the speech listeners onto the main thread. report packs an
 * utterance id and an optional error into a message. handleMessage unpacks them and hands them to
 * the service.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * The service's progressHandler: the speech listeners report the end of an utterance here, and it
 * reaches the service on the main thread (ttsId, error, and whether it failed).
 */
public class ExeProgressHandler extends Handler {
	private final ExecuteService service;

	ExeProgressHandler(ExecuteService service) {
		super(service.getMainLooper());
		this.service = service;
	}

	/** Sends the end of utterance id to the handler; error is null when it was spoken. */
	static void report(Handler handler, String id, String error) {
		Message msg = handler.obtainMessage();
		msg.getData().putString("id", id);
		msg.getData().putString("error", error);
		handler.sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		String error = data.getString("error");
		// waitingKeys first, as the worker's polling of the speech wait holds it
		synchronized(service.waitingKeys) {
			// A non-null error marks the utterance as failed. Null means it was spoken to the end.
			service.onUtteranceCompleted(data.getString("id"), error, error != null);
		}
	}
}
