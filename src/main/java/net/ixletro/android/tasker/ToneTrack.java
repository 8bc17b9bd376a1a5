/*
 * The constructor builds one buffer of 16-bit mono PCM samples for a sine tone. start plays it
 * through a MODE_STATIC AudioTrack that it creates lazily and reuses. release frees the track, and
 * a later start builds it again. isDone compares the playback head with the sample count.
 */
package net.ixletro.android.tasker;

import android.media.AudioFormat;
import android.media.AudioTrack;

/** A sine tone of a frequency, length and amplitude, played through a static AudioTrack. */
public class ToneTrack {
	private static final String TAG = "Tone";
	private static final int SAMPLE_RATE = 44100;

	/** 16-bit samples, little-endian (AudioTrack's PCM byte order). */
	private final byte[] samples;
	private final long durationMs;
	private AudioTrack track;
	private int streamType = -1;

	public ToneTrack(int freq, long durationMs, short amplitude) {
		this.durationMs = durationMs;
		// Always at least one sample: 500 ms gives 500 * 44100 / 1000 = 22050 samples, or 44100
		// bytes, and 0 ms still gives one.
		int count = (int) Math.max(1, durationMs * SAMPLE_RATE / 1000);
		samples = new byte[count * 2];
		double step = 2 * Math.PI * freq / SAMPLE_RATE;
		for (int i = 0; i < count; i++) {
			short v = (short) (Math.sin(step * i) * amplitude);
			samples[2 * i] = (byte) v;
			samples[2 * i + 1] = (byte) (v >> 8);
		}
	}

	/** Plays from the start on the stream; the track is made again when the stream changes. */
	public boolean start(int stream) {
		try {
			if (track == null || stream != streamType) {
				release();
				track = new AudioTrack(stream, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, samples.length, AudioTrack.MODE_STATIC);
				streamType = stream;
				if (track.write(samples, 0, samples.length) < 0) {
					Log.error(TAG, "write failed");
					return false;
				}
			} else {
				// Stopping and then calling reloadStaticData rewinds the static buffer, so the
				// tone replays from its first sample.
				track.stop();
				track.reloadStaticData();
			}
			if (track.getState() != AudioTrack.STATE_INITIALIZED) {
				Log.error(TAG, "track not initialised, stream " + stream);
				return false;
			}
			track.play();
			return true;
		} catch (IllegalArgumentException | IllegalStateException e) {
			Log.exception(TAG, "start", e);
			return false;
		}
	}

	public long duration() {
		return durationMs;
	}

	public boolean isDone() {
		// The playback head counts frames, and each mono 16-bit frame is two bytes, hence
		// samples.length / 2.
		return track == null || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING
				|| track.getPlaybackHeadPosition() >= samples.length / 2;
	}

	public void release() {
		if (track != null) {
			track.release();
			track = null;
		}
	}
}
