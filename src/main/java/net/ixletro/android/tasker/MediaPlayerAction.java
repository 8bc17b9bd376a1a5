/*
 * Answers one media query. Query 3 reads a file's duration with MediaMetadataRetriever outside the
 * lock; the other queries read the shared MediaPlayer while holding the caller's lock object. The
 * answer goes into the result's value as text, and is not set when the player is missing or the
 * query is unknown.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

/**
 * State of the service's media player (action 343), read under the service's lock. what:
 * 0 playing (true/false), 1 position in seconds, 2 track length in seconds, 3 length in
 * seconds of the media file named by the text. priv: the value is not logged.
 */
public class MediaPlayerAction {
	public static ActionResult run(Context ctx, String label, int what, String text, Object lock, MediaPlayer player, boolean priv) {
		ActionResult r = new ActionResult(-1);
		if (what == 3) {
			r.value = fileLength(label, text);
		} else {
			synchronized (lock) {
				// Query 0 needs no player: without one it answers false.
				if (what == 0)
					r.value = String.valueOf(player != null && player.isPlaying());
				else if (player == null)
					Log.warn("E", label + ": no media player");
				else if (what == 1)
					r.value = String.valueOf(player.getCurrentPosition() / 1000);
				else if (what == 2)
					r.value = String.valueOf(player.getDuration() / 1000);
				else
					Log.error("E", label + ": unknown player value " + what);
			}
		}
		if (!priv)
			Log.debug("E", label + ": value " + r.value);
		return r;
	}

	private static String fileLength(String label, String path) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(FileReadAction.resolve(path).getPath());
			String ms = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The duration metadata is a string of milliseconds. It is null when the file has
			// none, and a non-number makes parseLong throw into the catch below.
			return ms == null ? null : String.valueOf(Long.parseLong(ms) / 1000);
		} catch (RuntimeException e) {
			Log.warn("E", label + ": no media length for " + path + ": " + e.getMessage());
			return null;
		} finally {
			// release is guarded so that a failure there can't replace the returned value or an
			// earlier exception.
			try {
				mmr.release();
			} catch (Exception e) {
				Log.debug("E", "release: " + e.getMessage());
			}
		}
	}
}
