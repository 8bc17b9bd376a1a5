package net.ixletro.android.tasker;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
	private static List sharedItems;
	private static boolean staticFlag;
	private static boolean extraStaticFlag;
	private static Object lock = new Object();
	private static volatile Bitmap sharedBitmap = null;
	private static volatile boolean volatileFlag = false;
	static Object sharedLock = new Object();
	private static Pattern cachedPattern = null;
	private static Pattern otherCachedPattern = null;
	private static Object staticLock = new Object();
	private static LocationListener locationListener = null;
	long timestamp;
	private int counter = 1;
	private TextToSpeech tts = null;
	Boolean cancelled = false;
	List pendingItems = new ArrayList<>();

	private int playMidi(String logName,
		Action action,
		Bundle bundle)
	{
		final String source = "E";

		int result = -3;

		final UsbManager um = USBHandler.getManager(this);

		// Integer.MAX_VALUE means the parameter could not be read. The same value is the beat
		// length and a final wait after the score ends.
		final int duration = getIntParamChecked(action, 2, true, false, bundle);

		if (duration == Integer.MAX_VALUE)
			result = -3;
		else if (um == null)
		{
			Log.error(source, "no USB manager");
			result = -3;
		}
		else
		{
			final UsbDevice device = USBHandler.findDevice(um, 1, 3);
			if (device == null)
			{
				Log.error(source, logName + ": no midi device");
				result = -3;
			}
			else
			{
	    		final MidiOutput midi = MIDIHandler.openOutput(um, device);
	    		if (midi == null)
	    		{
    				Log.error(source, logName + ": no midi output device");
    				result = -3;
	    		}
	    		else
	    		{
					final int program = getIntArg(action, 1);

					// The program argument indexes the offsets table directly.
					final int unit = MidiKeys.offsets()[program];

					final String patternSpec = expandParam(action, 3, bundle);

					final int overdub = 0;
					// The overdub value of 0 is passed as the track for every MIDI event.
					playScore(midi, overdub, unit, patternSpec, duration);

					waitMillis(duration);

					midi.close();
					result = -1;
	    		}
			}
		}
		return result;
	}

	private boolean playScore(final MidiOutput midi,
			final int track,
			final int unit,
			final String score,
			int beatDuration)
	{
		final String source ="E";

		Log.debug(source, "got score\n" + score);

		final ArrayList channelBeats = new ArrayList();
		final ArrayList channelNotes = new ArrayList();
		final ArrayList channelVelocity = new ArrayList();
		final ArrayList channelVoices = new ArrayList();

		final String[] paras = score.split("\n+\\s*\n+");

		ArrayList channelFinished = new ArrayList();

		for (String para : paras)
		{
			para = para.trim();
			Log.debug(source, "process paragraph: " + para);

			int largest = 0;
			for (int c = 0; c < channelBeats.size(); c++)
			{
				final int l = ((ArrayList)channelBeats.get(c)).size();
				if (l > largest)
					largest = l;
			}

			String[] channelDefs;

			if (para.indexOf('\n') == -1)
				channelDefs = new String[] {para};
			else
				channelDefs = para.split("\n");

			// consume channel spec, add channel if necessary
			for (int c = 0; c < channelDefs.length; c++)
			{
				if (c < channelFinished.size() && (Boolean)channelFinished.get(c))
					continue;

				final String channelDef = channelDefs[c].trim();
				if (channelDef.length() > 0)
				{
					ArrayList beats;
					if (c < channelBeats.size())
					{
						beats = (ArrayList)channelBeats.get(c);
						// Before this paragraph's beats are added, every channel is padded with
						// rests to the longest channel so paragraphs start together. If channel 0
						// holds 8 beats and channel 1 holds 4, channel 1 gets 4 rests first.
						while (beats.size() < largest)
							beats.add(MidiNotes.REST);
					}
					else
					{
						beats = new ArrayList();
						while (beats.size() < largest)
							beats.add(MidiNotes.REST);
						channelFinished.add(false);
						channelBeats.add(beats);
						channelNotes.add(new HashMap());
						channelVelocity.add(100);
						channelVoices.add("0.0.0");

						setMidiVoice(midi, track, c, "0.0.0");
					}

					// consume spaces, build beats
					final String[] beatDefs = channelDef.split("\\s+");

					for (final String beatDef : beatDefs)
					{
						if (beatDef.length() > 0)
						{
							boolean addBeat = true;

							char firstChar = beatDef.charAt(0);

							int qCommentPos = beatDef.indexOf('\'');
							int dQCommentPos = beatDef.indexOf('"');

							// '"' is checked before '\'', so a token holding both ends the channel
							// for good. The text before either mark is still kept as a beat, and
							// the break drops the rest of the line.
							if (dQCommentPos != -1)
							{
								channelFinished.set(c, true);

								String remainder = beatDef.substring(0, dQCommentPos);
								if (remainder.length() > 0)
									beats.add(remainder);
								addBeat = false;
								break;
							}
							else if (qCommentPos != -1)
							{
								String remainder = beatDef.substring(0, qCommentPos);
								if (remainder.length() > 0)
									beats.add(remainder);
								addBeat = false;
								break;
							}
							else if (firstChar == '|')
								addBeat = false;
							else if (beatDef.length() > 1 && firstChar == '-')
							{
								// skip '-'
								final Integer number = StringUtil.toInteger(beatDef.substring(1));
								if (number == null || number < 0 || number > 256)
									Log.error(source, "bad rest format: " + beatDef);
								else
									for (int b = 0; b < number; b++)
										beats.add(MidiNotes.REST);

								addBeat = false;
							}

							if (addBeat)
							{
								if (beatDef.length() > 0)
									beats.add(beatDef);
							}
						}
					}
				}
			}
		}

		// print out given beats
		for (int c = 0; c < channelBeats.size(); c++)
		{
			final List beats = (List)channelBeats.get(c);
			Log.debug(source, "channel " + c + " beats: " + StringUtil.join(beats));
		}

		long startTime = 0;
		long lastBeatTime = startTime;
		boolean cancelled = this.cancelled;
		boolean finished = false;
		while (!finished && !cancelled)
		{
			final long roundStart = System.currentTimeMillis();
			int channelsLeft = 0;

			// lastBeatTime starts at 0, so the first round always plays a beat.
			final boolean doBeat = (roundStart - lastBeatTime) >= beatDuration;

			for (int c = 0; c < channelBeats.size(); c++)
			{
				// stop notes that are due
				HashMap rnotes = (HashMap)channelNotes.get(c);
				stopDueNotes(midi, track, c, (Integer)channelVelocity.get(c), roundStart, rnotes);

				if (doBeat)
				{
					// play next beat

					ArrayList beats = (ArrayList)channelBeats.get(c);
					if (beats.size() > 0)
					{
						final String beatSpecs = (String)beats.remove(0);
						Log.debug(source, "channel " + c + " beat " + beatSpecs);

						if (beatSpecs.length() == 0)
							Log.error(source, "ignoring empty beat spec");
						else
						{
							if (beatSpecs.charAt(0) == '-')
								Log.debug(source, "rest");
							else
							{
								String[] noteSpecs;
								if (beatSpecs.indexOf(',') == -1)
									noteSpecs = new String[]{beatSpecs};
								else
									noteSpecs = beatSpecs.split(Pattern.quote(","));

								for (final String n : noteSpecs)
								{
									if (TextUtils.isEmpty(n))
										Log.error(source, "ignoring empty note spec in " + beatSpecs);
									else
									{
										if (n.charAt(0) == '@')
										{
											// set channel voice
											if (n.length() == 1)
												Log.error(source, "ignoring empty voice in " + beatSpecs);
											else
											{
												channelVoices.set(c, n.substring(1));
												setMidiVoice(midi, track, c, n.substring(1));
											}
										}
										else if (n.charAt(0) == '!')
										{
											final int o = parseVelocity(n);
											if (o != -1)
												channelVelocity.set(c, o);
										}
										else
										{
											String noteSpec = n;
											while (noteSpec.length() > 0)
											{
												// note, then an optional modifier chosen by its first char
												float lengthMultiplier;
												int overrideVel;
												String charOverride;

												int len = 1;
												if (noteSpec.length() > 1)
												{
													// an accidental after the first char belongs to the note
													final char second = noteSpec.charAt(1);
													// A note is one character, then an optional '#' or
													// '_', then any digits. In "C#4*2" the note is "C#4"
													// and "*2" is its modifier.
													if ((second == '#') || (second == '_'))
														len++;
													while (len < noteSpec.length() && Character.isDigit(noteSpec.charAt(len)))
														len++;
												}

												Log.debug(source, "note length: " + len + " rem: " + noteSpec);

												final String note = noteSpec.substring(0, len);
												final int noteNumber = MidiNotes.noteNumber(note, unit);
												noteSpec = noteSpec.substring(len);

												// Only one modifier is taken per note. If the note
												// is not recognised, no modifier is read, and the
												// loop goes on from the remainder.
												if (noteNumber == -1 || noteSpec.length() <= 0)
												{
													lengthMultiplier = 1f;
													overrideVel = -1;
													charOverride = null;
												}
												else
												{
													char modifierChar = noteSpec.charAt(0);
													if ((modifierChar == '*') || (modifierChar == '/'))
													{
														// length modifier
														int lenMultLen = 1;
														while (lenMultLen < noteSpec.length() && Character.isDigit(noteSpec.charAt(lenMultLen)))
															lenMultLen++;

														final Integer multiplier = StringUtil.toInteger(noteSpec.substring(1, lenMultLen));
														if (multiplier != null)
															lengthMultiplier = (modifierChar == '/') ? (1f / multiplier) : multiplier;
														else
															lengthMultiplier = 1;

														noteSpec = noteSpec.substring(lenMultLen);

														overrideVel = -1;
														charOverride = null;
													}
													else if (modifierChar == '@')
													{
														// extract voice programme number
														int vlen = 1;
														while (vlen < noteSpec.length() && (Character.isDigit(noteSpec.charAt(vlen)) || noteSpec.charAt(vlen) == '.'))
															vlen++;
														final String overrideVoice = noteSpec.substring(1, vlen);
														noteSpec = noteSpec.substring(vlen);

														lengthMultiplier = 1;
														overrideVel = -1;
														charOverride = overrideVoice;
													}
													else if (modifierChar == '!')
													{
														// extract velocity value
														int vlen = 1;
														while (vlen < noteSpec.length() && (Character.isDigit(noteSpec.charAt(vlen))))
															vlen++;
														final Integer velocity = parseVelocity(noteSpec.substring(0, vlen));
														noteSpec = noteSpec.substring(vlen);

														lengthMultiplier = 1;
														// parseVelocity returns -1 on a bad value, and -1
														// here means the channel's current velocity is used.
														overrideVel = (velocity == null) ? -1 : velocity;
														charOverride = null;
													}
													else
													{
														lengthMultiplier = 1f;
														overrideVel = -1;
														charOverride = null;
													}
												}

												if (noteNumber == -1)
													Log.error(source, "bad note spec: " + noteSpec);
												else
												{
													// A per-note voice applies only to this noteOn. The
													// channel voice is set again right after the note
													// starts.
													if (charOverride != null && midi != null)
														setMidiVoice(midi, track, c, charOverride);

													// Every note started in a round is timed from the
													// round start, not from when its own noteOn is sent.
													final long eventTime = roundStart;

													final int velocity = (overrideVel == -1) ? (Integer)channelVelocity.get(c) : overrideVel;

													Log.debug(source, "midi play channel " + c + " note " + noteNumber + " vel " + velocity);

													if (midi != null)
														midi.noteOn(track, c, noteNumber, velocity);

													// add note end time in the map indexed by note
													rnotes.put(noteNumber, eventTime + (long)(lengthMultiplier * beatDuration));

													// reset to channel voice
													if (charOverride != null && midi != null)
														setMidiVoice(midi, track, c, (String) channelVoices.get(c));

												}
											}
										}
									}
								}
							}
						}

						channelsLeft++;
					}

					// This only changes on beat rounds. With no channels it stays at 0, and the
					// loop ends after the first round.
					lastBeatTime = roundStart;
				}
			}

			// Playback ends only on a beat round where no channel had a beat left and no note is
			// still sounding. So the last notes always get their full length.
			Log.debug(source, "roundEnd: processBeats: " + doBeat + " activeChannels: " + channelsLeft + " notes#: " + countNotes(channelNotes));

			// are there any notes left to finish playing?
			finished = doBeat && (channelsLeft == 0) && countNotes(channelNotes) == 0;

			if (!finished)
			{
				// calculate how long to sleep
				long sleepTime = nextWakeDelay(channelNotes, lastBeatTime, beatDuration, roundStart);
				// The wait runs until the earlier of the next note end or the next beat. An
				// overdue time still waits 20 ms so the loop never spins.
				if (sleepTime <= 0)
					sleepTime = 20;

				Log.debug(source, "--- wait " + sleepTime);

				waitMillis(sleepTime);
			}

			// Cancellation is read only once per round, so it takes effect at the latest after one
			// wait.
			cancelled = this.cancelled;
		}

		if (cancelled)
		{
			// make sure all notes off
			for (int c = 0; c < channelBeats.size(); c++)
			{
				HashMap rnotes = (HashMap)channelNotes.get(c);
				// Long.MAX_VALUE makes every remaining note count as due, so none is left sounding
				// after a cancel.
				stopDueNotes(midi, track, c, 127, Long.MAX_VALUE, rnotes);
			}
		}

		return true;
	}

	private static void setMidiVoice(MidiOutput midi, int track, int channel, String voiceSpec)
	{
		final String source ="E";

		// Voice parts in order are bank MSB (controller 0), bank LSB (controller 32), then
		// program. A part of -1 is left unchanged. New channels start at "0.0.0".
		final Integer voiceParts[] = MidiNotes.parseVoice(voiceSpec);
		if (voiceParts != null)
		{
			for (int c = 0; c < voiceParts.length; c++)
			{
				final int part = voiceParts[c];
				if (part != -1)
				{
					if (c == 0)
					{
						// bank select MSB
						Log.debug(source, "midi set channel " + channel + " msb to " + part);
						if (midi != null)
							midi.controlChange(track, channel, 0, part);
					}
					else if (c == 1)
					{
						// bank select LSB
						Log.debug(source, "midi set channel " + channel + " lsb to " + part);
						if (midi != null)
							midi.controlChange(track, channel, 32, part);
					}
					else
					{
						// voice
						Log.debug(source, "midi set channel " + channel + " program to " + part);
						if (midi != null)
							midi.programChange(track, channel, part);
					}
				}
			}
		}
	}

	private static long countNotes(final ArrayList channelNotes)
	{
		int total = 0;
		for (Object o : channelNotes)
		{
			final HashMap rmap = (HashMap)o;
			total += rmap.size();
		}
		return total;
	}

	/**
	 * Example: last beat at 1000, beat length 500, earliest note end at 1300, now 1100. The result
	 * is min(1300, 1500) - 1100 = 200. With no notes, only the beat time counts.
	 */
	private static long nextWakeDelay(final ArrayList channelNotes, long startingBeatTime, long beatLength, long now)
	{
		final long nextBeatTime = startingBeatTime + beatLength;

		long earliestNote = Long.MAX_VALUE;
		for (final Object o : channelNotes)
			for (final Long endTime : (Collection<Long>)((HashMap)o).values())
				earliestNote = (endTime < earliestNote) ? endTime : earliestNote;

		return Math.min(earliestNote, nextBeatTime) - now;
	}

	// result: velocity index or -1 for fail
	private static int parseVelocity(final String str)
	{
		final String source = "E";

		final int FAIL = -1;

		int result = FAIL;

		if (str.length() == 1)
			Log.error(source, "ignoring empty velocity in " + str);
		else
		{
			final String vString = str.substring(1);

			Integer velocityIndex = StringUtil.toInteger(vString);
			if (velocityIndex == null)
				Log.error(source, "bad o spec: " + vString);
			else
			{
				if ((velocityIndex < 0) || (velocityIndex > 127))
					Log.error(source, "bad velocity index: " + velocityIndex);
				else
					result = velocityIndex;
			}
		}

		return result;
	}

	// stop and remove the notes whose end time is not after now
	private static void stopDueNotes(final MidiOutput midi,
			final int track,
			final int channel,
			final int velocity,
			final long now,
			HashMap noteLookup)
	{
		final String source = "E";

		// The keys are copied to an array first so entries can be removed while looping.
		for (final Object o : noteLookup.keySet().toArray())
		{
			final int note = (Integer)o;

			final long endTime = (Long) noteLookup.get(note);
			if (endTime <= now)
			{
				noteLookup.remove(note);
				Log.debug(source, "midi channel " + channel + " stop note " + note);
				if (midi != null)
					midi.noteOff(track, channel, note, velocity);
			}
		}
	}

	private int setTimer(final Action action, final Bundle bundle)
	{
		int result = -3;

		//setTimer: seconds, message, show UI?
		final int secs = getIntParam(action, 0, bundle);
		final int TIMER_FAIL = Integer.MAX_VALUE;
		if (secs != TIMER_FAIL)
		{
			final String message = expandParam(action, 1, bundle);
			final boolean notSilent = getBoolArg(action, 2);

			// A length of 0 or less leaves LENGTH out. SKIP_UI is the inverse of the show-UI flag,
			// and an empty message is not sent.
			final Intent setTimerIntent = new Intent("android.intent.action.SET_TIMER");
			if (secs > 0)
				setTimerIntent.putExtra("android.intent.extra.alarm.LENGTH", secs);
			setTimerIntent.putExtra("android.intent.extra.alarm.SKIP_UI", !notSilent);
			if (message.length() > 0)
				setTimerIntent.putExtra("android.intent.extra.alarm.MESSAGE", message);

			if (startIntentWithFlags(setTimerIntent, true))
				result = -1;
		}
		return result;
	}


	private int joinVariable(final String logName,
			final Action action,
			final Task task,
			final Bundle bundle)
	{
		int result = -3;

		final String varName = getActionValue(this, action, 0, bundle);
		if (varName != null)
		{
			final boolean clear = action.getBool(2).isSet();

			final String separator = expandParamForTask(action, 1, task);
			final StringBuilder sb = new StringBuilder(1024);

			final List subVarNames = RingerUtil.getArrayNames(this, varName, true, bundle);
			for (final String subVarName : (List<String>) subVarNames)
			{
				final String val = RingerUtil.getValue(this, subVarName, bundle);
				// The separator goes only between values, so one element gives its value alone and
				// no elements give "".
				if (sb.length() > 0)
					sb.append(separator);
				sb.append(val);
			}

			// clear 'em all
			if (clear)
				for (final String subVarName : (List<String>) subVarNames)
					RingerUtil.clear(this, subVarName, bundle);

			setVariableFromTask(varName, sb.toString(), task, logName);

			result = -1;
		}
		return result;
	}

	private int randomToVariable(final String logName,
			final Action action,
			final Task task,
			final Bundle bundle)
	{
		final Random r = new Random();
		int result = -3;

		final String varName = getActionValue(this, action, 0, bundle);
		final int min = getIntParamChecked(action, 1, false, false, bundle);
		final int max = getIntParamChecked(action, 2, false, false, bundle);

		if ((varName == null) || (min == Integer.MAX_VALUE) || (max == Integer.MAX_VALUE))
			result = -3;
		else
		{
			if (max < min)
			{
				Log.error("E", logName + ": odd range: " + min + " - " + max);
				result = -3;
			}
			else
			{
				// Both ends are included. min 3, max 5 gives nextInt(3) + 3, so 3 to 5; min equal
				// to max always gives min.
				final int value = r.nextInt((max - min) + 1) + min;

				setVariableFromTask(varName, Integer.toString(value), task, logName);
				result = -1;
			}
		}
		return result;
	}

	private int setCallFilter(final Action action,
			final String source,
			final String logName)
	{
		final int add = action.getCode();

		SharedPreferences sharer = this.getSharedPreferences(SetupCallFilter.FILTER_PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharer.edit();

		final boolean alreadyPresent = sharer.contains(source);
		// Code 99 removes a source, and an empty source wipes every filter. Other codes add a
		// source only when it is absent. An empty source is stored under "*", with "block" for
		// code 95 and logName otherwise.
		if (add == 99)
		{
			if (source.length() == 0)
				editor.clear();
			else
			{
				if (alreadyPresent)
					editor.remove(source);
			}
		}
		else
		{
			if (!alreadyPresent)
			{
				final String pref = source.length() == 0 ? "*" : source;
				if (add == 95)
					editor.putString(pref, "block");
				else
					editor.putString(pref, logName);
			}
		}
		editor.commit();
		StringUtil.onPrefsChanged(this, false);

		// The flag that lists the filters is at boolean index 2 for code 97 and index 1 for all
		// other codes.
		if (action.getBool((add == 97) ? 2 : 1).isSet())
		{
			final Map<String, ?> prefs = sharer.getAll();
			String list = "";
			for (Map.Entry<String, ?> e : prefs.entrySet())
			{
				String source2 = e.getKey();
				if (source2.equals("*"))
					source2 = ResourceStrings.get(this, 2177, new Object[0]);
				list += (list.length() > 0) ? ("\n" + source2) : source2;
				list += (" --> " + e.getValue());
			}
			sendUiMessage(ResourceStrings.get(this, 488, new Object[0]),
					list.length() > 0 ? list : ResourceStrings.get(this, 1518, new Object[0]),
					1);
		}

		return -1;
	}

	private void openContacts(final Action action)
	{
		final String source = "E";

		String name = null;
		final int type = action.getInt(0).getValue();

		// Only types 0 to 2 start an intent. Any other type just logs a warning.
		switch (type)
		{
		case 0:
			name = "com.android.contacts.action.LIST_STARRED";		// favourites
			break;
		case 1:
			name = "com.android.contacts.action.LIST_FREQUENT";
			break;
		case 2:
			name = "com.android.contacts.action.LIST_STREQUENT";
			break;
		default:
			Log.warning(source, "contacts: bad type " + type);
			break;
		}

		if (name != null)
			startIntentWithFlags(new Intent(name), true);
	}

	private int cancelNotification(Action action, String id)
	{
		int result = -3;

		final NotificationManager nman = (NotificationManager)ServiceLocator.getService(this, Context.NOTIFICATION_SERVICE, "E", "execn");
		if (nman == null)
		{
			logResource(1825, new Object[0]);
			result = -3;
		}
		else
		{

			// Each id pref is released while its entries still exist. Keys are notification ids
			// and values are task names; the id prefs are cleared only after that.
			if (id.length() == 0)
			{
				// cancel all
				getTaskPrefs().edit().clear().commit();
				// clear id prefs
				for (Map.Entry<String, ?> e : getIdPrefs().getAll().entrySet())
				{
					String taskName = (String)e.getValue();
					int nid = Integer.parseInt(e.getKey());
					NotificationTasks.release(this, taskName, nid);
				}
				getIdPrefs().edit().clear().commit();

				nman.cancelAll();

				result = -1;
			}
			else
			{
				int nid = getPrefInt(id);
				// An unknown id still counts as success. The user is told only when that option is
				// set.
				if (nid == -1)
				{
					if (action.getBool(1).isSet())
						notifyResource(239, new Object[]{id});

					result = -1;
				}
				else
				{
					getTaskPrefs().edit().remove(id).commit();
					cancelNotification(nman, nid);
					result = -1;
				}
			}
		}
		return result;
	}

	private int extractArchive(String logName, Action action, int nextActionLine, Bundle bundle)
		throws FileNotFoundException
	{
		int result = -3;

		File archiveFile = getTaskFile(logName, action, 0, bundle);
		// When document access is needed, the work is handed to the timed path, and success here
		// only means it was started.
		if (DocFileAccess.needsAccess(this, archiveFile, false, true, true))
		{
			if (runTimedAction2(action, nextActionLine, bundle))
				result = -1;
		}
		else
		{
			if (checkSdPath(archiveFile, logName, false, false, true, false))
			{
				if (!archiveFile.toString().endsWith(".zip"))
					// append extension
					archiveFile = StringUtil.appendExtension(archiveFile, ".zip");

				if (!DocFileAccess.exists(this, archiveFile))
				{
					logResource(1280, new Object[]{logName, archiveFile.toString()});
					result = -3;
				}
				else
				{
					if (DocFileAccess.extract(this, archiveFile))
					{
						if (action.getBool(1).isSet())
							if (!DocFileAccess.delete(this, archiveFile))
								notifyResource(577, new Object[]{archiveFile.toString()});

						// The archive operations return -5 on success, unlike the -1 used
						// elsewhere. The source is deleted only after extraction succeeded, and a
						// failed delete only notifies.
						result = -5;
					}
					else
						logResource(670, new Object[]{archiveFile.getName()});
				}

			}
			else
				result = -3;
		}
		return result;
	}

	private int zipFiles(String logName, Action action, int nextActionLine, Bundle bundle)
			throws FileNotFoundException
	{
		final String source = "E";

		int result = -3;

		List sourceFiles = new ArrayList();

		final String archiveSourceName = expandParam(action, 0, bundle);
		String[] sourceNames = archiveSourceName.split("\n");
		if (sourceNames != null)
		{
			boolean allOK = true;
			for (String sourceName2 : sourceNames)
			{
				File file = makeSdFile(logName, sourceName2, true);

	            // Any source that needs document access hands off the whole action at once. The
	            // sources already checked are not zipped here.
	            if (DocFileAccess.needsAccess(this, file, false, true, false))
	            	return runTimedAction2(action, nextActionLine, bundle) ? -1 : -3;
	            else if (!checkSdPath(file, logName, false, true, true, true))
	            {
					allOK = false;
					break;
	            }
	            else
	            	sourceFiles.add(file);
			}

			// One bad source path fails the whole zip.
			if (!allOK)
				sourceFiles = null;
		}

		// archive name specified?
		File archiveFile;
		if (expandParam(action, 3, bundle).length() > 0)
		{
			archiveFile = getTaskFile(logName, action, 3, bundle);

			if (DocFileAccess.needsAccess(this, archiveFile, false, true, true))
			{
            	result = runTimedAction2(action, nextActionLine, bundle) ? -1 : -3;
				return result;
            }
            else if (checkSdPath(archiveFile, logName, false, false, true, false))
				// append extension
				archiveFile = StringUtil.withExtension(archiveFile, ".zip");
		}
		else if (sourceFiles == null)
			archiveFile = null;
		else
			if (sourceFiles.size() == 1)
				// add extension to single source file
				archiveFile = StringUtil.appendExtension((File)sourceFiles.get(0), ".zip");
			else
			{
				archiveFile = null;
				Log.error(source, logName + ": multiple files specified but no archive name give");
			}

		final int maxNesting = getIntParamChecked(action, 2, true, true, bundle);

		if ((sourceFiles == null) ||
			(archiveFile == null) ||
			(maxNesting == Integer.MAX_VALUE))
			result = -3;
		else
		{
			File[] files = new File[sourceFiles.size()];
			for (int i = 0; i < files.length; i++)
				files[i] = (File)sourceFiles.get(i);

			if (DocFileAccess.zip(this, files, archiveFile, maxNesting))
			{
				// Sources are deleted only after the zip succeeded. Directories need
				// deleteDirectory.
				if (action.getBool(1).isSet())
				{
					for (File file : files)
					{
						if (DocFileAccess.isDirectory(this, file))
						{
							if (!DocFileAccess.deleteDirectory(this, file))
								notifyResource(1610, new Object[]{file.toString()});
						}
						else if (!DocFileAccess.delete(this, file))
							notifyResource(1610, new Object[]{file.toString()});
					}
				}
				result = -5;
			}
			else
				logResource(459, (Object[])StringUtil.toArray(sourceFiles));
		}
		return result;
	}

	private int gzipFile(String logName, Action action, int nextActionLine, Bundle bundle)
			throws FileNotFoundException
	{
		int result = -3;

		final File srcFile = getTaskFile(logName, action, 0, bundle);

		if (DocFileAccess.needsAccess(this, srcFile, false, true, false))
		{
        	result = runTimedAction2(action, nextActionLine, bundle) ? -1 : -3;
		}
		else if (checkSdPath(srcFile, logName, false, true, true, false))
		{
			// The output sits beside the source as "<source>.gz". The source is deleted only after
			// gzip succeeded, and a failed delete still returns success.
			final File gzFile = StringUtil.appendExtension(srcFile, ".gz");
            boolean res = DocFileAccess.gzip(this, srcFile, gzFile);
            if (res)
            {
				if (action.getBool(1).isSet())
					if (!DocFileAccess.delete(this, srcFile))
						notifyResource(1610, new Object[]{srcFile.toString()});
 				result = -1;
            }
            else
            {
            	logResource(459, new Object[]{srcFile.toString()});
            	result = -3;
            }
		}
		else
			result = -3;
		return result;
	}

}
