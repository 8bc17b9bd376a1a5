/*
 * Plays one sound per message on the main looper. It looks the URI up as a Ringtone and routes it
 * to the requested legacy audio stream.
 */
package net.ixletro.android.tasker;

import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

/** Plays a sound URI (data uri, stream, exeid, tname) on the given audio stream, on the main thread. */
public class ExeMessageHandler extends Handler {
	private final ExecuteService service;

	ExeMessageHandler(ExecuteService service) {
		super(service.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		String uri = msg.getData().getString("uri");
		int stream = msg.getData().getInt("stream");
		Ringtone tone = RingtoneManager.getRingtone(service, Uri.parse(uri));
		// RingtoneManager gives null when it cannot play the URI. The task name and execution id
		// in the warning identify the caller.
		if(tone == null) {
			Log.warn("E", "task " + msg.getData().getString("tname") + "/" + msg.getData().getInt("exeid") + ": no player for " + uri);
			return;
		}
		tone.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(stream).build());
		tone.play();
	}
}
