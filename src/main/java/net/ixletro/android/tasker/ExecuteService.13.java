package net.ixletro.android.tasker;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Base64;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Carries out task actions. It is also the error listener for the shared MediaRecorder.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{

	long timestamp;
	private BroadcastReceiver receiver = null;	
	volatile Set waitingKeys = new HashSet();


	private int assignVariable(String logPrefix, Action action, Task task, Bundle taskVars)
		{
		int result = -3;

		String name = getActionValue(this, action, 0, taskVars);

		if (name != null)
			{
			boolean local = action.getBool(2).getValue();

			RingerUtil.update(this, name, taskVars);

			String value = null;

			boolean isSystemDefinedRingerChange = RingerUtil.isSystemDefined(this, name, taskVars);

			if (isSystemDefinedRingerChange)
				value = RingerUtil.getSystemDefinedValue(this, name, taskVars);
			else
				{
				value = expandText(name, task);
				// An unchanged result means the name did not expand to a value, so it is treated
				// as unset and splitIntoVariables refuses it.
				if (value.equals(name))
					value = ""; // no match
				}

			result = splitIntoVariables(logPrefix, name, value, expandParam(action, 1, taskVars), local && isSystemDefinedRingerChange, taskVars);
			}

		return result;
		}


	private int splitIntoVariables(String logPrefix, String originalName, String value, String splitByString, boolean local, Bundle taskVars)
		{
		int result = -3;
			
		// An empty value leaves every variable untouched and returns -3.
		if (value.length() > 0)
			{
			// no separator given: split on whitespace
			String[] values = value.split(TextUtils.isEmpty(splitByString) ? "\\s+" : Pattern.quote(splitByString));

			// local variables go into the task bundle, others into the preferences
			SharedPreferences.Editor prefsEditor = 	RingerUtil.isLocal(originalName) ?
																						null :
																						RingerUtil.getPrefs(this).edit();

			for(int i = 0; i < values.length; i++)
				{
				// Parts are numbered from 1: splitting "a b c" into name %x stores %x1=a, %x2=b,
				// %x3=c. Numbered entries left from an earlier, longer split are not cleared.
				String suffix = String.valueOf(i+1);
				String nameN = originalName + suffix;

				String val = values[i];
			
				if (prefsEditor == null)
					taskVars.putString(nameN, val);
				else
					prefsEditor.putString(nameN, val);
				}

			// Global parts are committed together once all are staged. Local parts go directly
			// into the task bundle.
			if (prefsEditor != null)
				prefsEditor.commit();

			if (local)
				RingerUtil.registerLocal(this, originalName, taskVars);

			RingerUtil.notifyChanged(this, originalName, taskVars);

			result = -1;
			}
		else
			DebugLog.warn("E", logPrefix + ": can't split unset value to set " + originalName);

		return result;
		}


	private void sendSms(String baseParamsPrefix, Action action, Bundle taskVars)
		{
		Intent intent = new Intent(this, ReceiverStaticInternal.class);
		intent.setAction("net.ixletro.android.tasker.SMSEY");

		String numberList = expandParam(action, 0, taskVars);

		String[] numbers = numberList.split(",");
		SmsManager manager = SmsManager.getDefault();

		if (numbers == null)
			DebugLog.warn("E", "SMS Send: bad number list: " + numberList);
		else if (manager == null)
			DebugLog.error("E", "no SMS Manager available");
		else
			{
			String message = expandParam(action, 1, taskVars);

			// The message is divided once and reused for every recipient.
			ArrayList<String> messageParts = manager.divideMessage(message); 

			for(int i = 0; i < numbers.length; i++)
				{
				String number = numbers[i].trim();
				
				// Blank entries are skipped with a notice, such as the middle one of "1, ,2".
				// String.split already drops trailing empty entries.
				if (number.length() == 0)
					{
					notifyResource(333, new Object[]{});
					continue;
					}

				// The tel: data makes each number's PendingIntent distinct, since intent equality
				// includes the data. A number repeated in the list updates the same PendingIntent
				// because of FLAG_UPDATE_CURRENT.
				intent.setData(Uri.parse("tel:" + number));
				PendingIntent pi = PendingIntent.getBroadcast(ExecuteService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
				if (pi == null)
					{
					DebugLog.error("E", baseParamsPrefix + ": couldn't get pending intent");
					continue;
					}

					try
						{
						DebugLog.info("E", baseParamsPrefix + ": sending " + messageParts.size() + " part(s)");
						// A multipart send needs one sent-intent per part, so the same
						// PendingIntent is repeated once for each part. No delivery reports are
						// requested.
						if (messageParts.size() == 1)
							manager.sendTextMessage(number, null, message, pi, null);
						else
							{
							ArrayList<PendingIntent> sendPis = new ArrayList<PendingIntent>(), receivePis = null;
							for(int j = 0; j < messageParts.size(); j++)
								sendPis.add(pi);
							manager.sendMultipartTextMessage(number, null, messageParts, sendPis, receivePis);
							}

						if (action.getBool(2).getValue())
							{
							if (StringUtil.haveAppFor(getPackageManager(), "sms"))
								{
								DebugLog.info("E", "store sms");
								// also record the message in the sent box

								try
									{
									ContentValues values = new ContentValues();
									values.put("address", number);
									values.put("body", message);
					
									Uri uri = getContentResolver().insert(Uri.parse("content://sms/sent"), values);
									if (uri == null)
										DebugLog.warn("E", "storage of SMS sent to " + number + " failed");
			
									DebugLog.info("E", "stored");
									}
								catch(Exception e)
									{
									DebugLog.warn("E", "failed to write to messaging DB: " + e.toString());
									}
								}
							else
								DebugLog.warn("E", "no messaging app");
							}

						// Sends are spaced 200 ms apart, with no wait after the last recipient.
						if (i < numbers.length - 1)
							waitMillis(200L);
						}
					catch(NullPointerException e)
						{
						if (TextUtils.isEmpty(message))
							logResource(894, new Object[]{baseParamsPrefix, number});
						else if (TextUtils.isEmpty(number))
							logResource(1701, new Object[]{baseParamsPrefix, number});
						else
							{
							logResource(614, new Object[]{baseParamsPrefix, number});
							DebugLog.exception("E", baseParamsPrefix, e);
							}
						}
				}
			}
		}


	private int recordAudio(String logPrefix, Action action, Bundle taskVars)
		{
		int actionExitStatus = -3;
		String filename = expandParam(action, 0, taskVars);

		// The format index selects from two parallel arrays, so recordExtensions and
		// recordOutputFormats must stay the same length and order. The encoder comes from its own
		// index.
		int pi = getIntArg(action, 4);
		String recordFormat = ActionUtil.recordExtensions[pi];
		int actualFormat = ActionUtil.recordOutputFormats[pi];
		int pi2 = getIntArg(action, 3);
		int audioEncoder = ActionUtil.recordEncoders[pi2];

		// strip off file extension
		for(int i = 0; i < ActionUtil.recordExtensions.length; i++)
			{
			if (filename.endsWith("." + ActionUtil.recordExtensions[i]))
				{
				filename = filename.substring(0, filename.length() - ActionUtil.recordExtensions[i].length() - 1);
				break;
				}
			}

		File file = findSdFile(filename + "." + recordFormat, logPrefix, false, true, false);

		int maxFileSizeKb = getIntParam(action, 2, taskVars);

		// Integer.MAX_VALUE from getIntParam marks an unusable size and ends the action with -3.
		if (file != null && maxFileSizeKb != Integer.MAX_VALUE)
			{
			DebugLog.info("E", "record sync");

			// The recorder is static and shared between calls, so creating and configuring it
			// happen under recorderLock.
			synchronized(recorderLock)
				{
				boolean recordingStarted = false;

				if (ExecuteService.mediaRecorder == null)
					{
					ExecuteService.mediaRecorder = new MediaRecorder();
					if (ExecuteService.mediaRecorder == null)
						notifyResource(661, new Object[]{});
					else
						ExecuteService.mediaRecorder.setOnErrorListener(this);
					}
				else
					resetRecorder(false);

				if (ExecuteService.mediaRecorder != null)
					{
					try
						{
						// MediaRecorder must be set up in this order: source, output format,
						// encoder, output file, prepare, start. Setting the encoder before the
						// format, or starting before prepare, throws.
						ExecuteService.mediaRecorder.setAudioSource(action.getInt(1).getValue());
						ExecuteService.mediaRecorder.setOutputFormat(actualFormat);
						ExecuteService.mediaRecorder.setAudioEncoder(audioEncoder);
						// Zero or a negative size means no limit. Kilobytes are multiplied as a
						// long, so 2048 gives 2,097,152 bytes with no int overflow.
						if (maxFileSizeKb > 0)
							ExecuteService.mediaRecorder.setMaxFileSize(maxFileSizeKb * 1024L);

						ExecuteService.mediaRecorder.setOutputFile(file.toString());
						
						ExecuteService.mediaRecorder.prepare();

						// A failed start is logged apart from configuration errors. Either way
						// recordingStarted stays false.
						try
							{
							ExecuteService.mediaRecorder.start();
							recordingStarted = true;
							}
						catch (RuntimeException e)
							{
							logResource(2059, new Object[]{logPrefix});
							}
						}
					catch(Exception e)
						{
						DebugLog.error("E", logPrefix + ": " + e.toString());
						}

					if (!recordingStarted)
						{
						if (ExecuteService.mediaPlayer != null)
							{
							ExecuteService.mediaPlayer.release();
							ExecuteService.mediaPlayer = null;
							}
						notifyResource(461, new Object[]{});
						}
					}

				}

			// -1 is returned whenever the file and size were usable, even if recording did not
			// start.
			actionExitStatus = -1;
			}

		return actionExitStatus;
		}


	private void sendMessageIntent(String logPrefix, Action action, Bundle taskVars)
		{
		boolean isMms = (action.getCode() == 111);
		// From API 19 the message goes through the standard send intents. Older platforms use the
		// address/sms_body extras that messaging apps read.
		boolean modernMetadMode = StringUtil.sdkVersion() >= 19; 

		String receiver = expandParam(action, 0, taskVars);
		// MMS keeps its subject in argument 1, so its body is in argument 2. SMS keeps the body in
		// argument 1.
		String textUnderUnlabelledField =
				isMms ?
					expandParam(action, 2, taskVars) :
					expandParam(action, 1, taskVars);

		Intent intent = null;

		if (modernMetadMode)
			{
			// With no receiver the message goes out as a share intent, sent to the default SMS app
			// when one is known. With a receiver it uses an encoded smsto: URI.
			if (receiver.length() == 0)
				{
				intent = new Intent(Intent.ACTION_SEND);

				String type = null;
				if (!TextUtils.isEmpty(textUnderUnlabelledField))
					{
					intent.putExtra(Intent.EXTRA_TEXT, textUnderUnlabelledField);
					type = "text/plain";
					}

				if (isMms)
					{
					String attachment = expandParam(action, 3, taskVars);
					if (attachment.length() > 0)
						{
						String s = attachFile(intent, logPrefix, attachment);
						// An attachment's MIME type replaces text/plain. The type stays null when
						// there is neither text nor an attachment.
						if (s != null) type = s;
						}
					}
				if (type != null)
					intent.setType(type);

				if (DefaultAppHelper.isSupported())
					{
					String app = DefaultAppHelper.getDefaultSmsPackage(this);
					if (app != null)
						intent.setPackage(app);
					}
				}
			else
				{
				intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("smsto:" + Uri.encode(receiver)));
				}

			if (isMms)
				{
				String subject = expandParam(action, 1, taskVars);
				if (!TextUtils.isEmpty(subject))
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				}
			}
		else
			{
			intent = new Intent(isMms ? Intent.ACTION_SEND : Intent.ACTION_VIEW);

			intent.putExtra("address", receiver);
			intent.putExtra("sms_body", textUnderUnlabelledField);
			intent.putExtra("exit_on_sent", true);

			if (isMms)
				{
				String subject = expandParam(action, 1, taskVars);
				if (!TextUtils.isEmpty(subject))
					intent.putExtra("subject", subject);

				String attachment = expandParam(action, 3, taskVars);
				if (attachment.length() > 0)
					{
					// On older platforms, an MMS whose attachment cannot be resolved launches
					// nothing.
					if (attachFile(intent, logPrefix, attachment) == null)
						intent = null;
					}
				}
			else
				intent.setType("vnd.android-dir/mms-sms");
			}

		if (intent != null) 
			startIntentWithFlags(intent, false);
		}


	/**
	 * Returns the MIME type that was attached, or null when the file is not found or its type is
	 * unknown. In the null case the intent is left unchanged.
	 */
	private String attachFile(Intent intent, String logPrefix, String filename)
		{
		String type = null;

		File file = findSdFile(filename, logPrefix, true, true, false);

		if (file != null)
			{
			type = StringUtil.getMimeType(file);

			if (type.length() > 0)
				{
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.toString()));
				intent.setType(type);
				}
			else
				{
				DebugLog.warn("E", "couldn't determine MIME type of " + file.toString());
				type = null;
				}
			}

		return type;
		}


	private int sendBinarySms(String logPrefix, Action action, Bundle taskVars)
		{
		int actionExitStatus = -3;

		// The port is cast to short with its low 16 bits kept, so 50000 is passed as -15536.
		int port = getIntParam(action, 1, taskVars);
		if (port != Integer.MAX_VALUE)		
			{
			String b64encoded = expandParam(action, 2, taskVars);

			byte[] data = Base64.decode(b64encoded, Base64.DEFAULT);

			if (data == null)
				DebugLog.warn("E", "base64decode failed: " + b64encoded);
			else if (data.length > 160 - 27)
				DebugLog.warn("E", logPrefix + ": binary data " + data.length + "bytes , max 133");
			else
				{
				String numberList = expandParam(action, 0, taskVars);
				String[] numbers = numberList.split(",");
				if (StringUtil.isEmpty((Object[])numbers))
					DebugLog.warn("E", logPrefix + ": no recipients");
				else
					{
					for(String recipient: numbers)
						{
						SmsManager.getDefault().sendDataMessage(recipient, null, (short)port, data, null, null);
						// Success is reported once at least one recipient has been sent to. A list
						// with no recipients keeps -3.
						actionExitStatus = -1;
						DebugLog.info("E", logPrefix + ": sent " + b64encoded + " as " + data.length + " bytes ");
						}		
					}
				}
			}

		return actionExitStatus;
		}


	/**
	 * Starts a VPN, first asking for the user's permission if needed.
	 */
	private int toggleVpn(int pi, Action action, Bundle taskVars)
		{
		int status = -3;
		
		Context context = this;

		// a non-null intent means the user still has to give permission
		Intent vpnIntent = VpnService.prepare(context);
		if (vpnIntent != null)
			{
			if (startProxy(4, pi, 20, action, taskVars))
				status = -1;
			}
		else
			{
			// Argument 0 is an ordinal of VpnType and must be within its range.
			VpnType type = VpnType.values()[action.getInt(0).getValue()];

			AppTarget target = action.getApp(1);

			if (MyVpnService.start(context, type, target.getPackageName())) 
				status = -5;
			}

		return status;
		}


	private int setAirplaneRadios(String logPrefix, Action action)
		{
		int status = -3;
		ContentResolver cr = getContentResolver();
		
		ArrayList<String> radioList = new ArrayList<String>();
		// Radios are listed in this fixed order whatever their argument indices, so cell, from
		// argument 1, comes last. Unchanged settings are not rewritten.
		if (getBoolArg(action, 0))
			radioList.add("bluetooth");
		if (getBoolArg(action, 2))
			radioList.add("nfc");
		if (getBoolArg(action, 3))
			radioList.add("wifi");
		if (getBoolArg(action, 4))
			radioList.add("wimax");
		if (getBoolArg(action, 1))
			radioList.add("cell");

		String radioListString = StringUtil.join(radioList, ',');
		String current = Settings.System.getString(cr, Settings.Global.AIRPLANE_MODE_RADIOS);
		
		// The setting is written only when it differs, so a null current value always leads to a
		// write.
		if (current == null || !current.equals(radioListString))
			{
			if (!Settings.System.putString(cr, Settings.Global.AIRPLANE_MODE_RADIOS, radioListString))
				{
				DebugLog.error("E", logPrefix + ": failed to apply setting: " + radioListString);
				status = -5;
				}
			}

		return status;
		}


	/**
	 * Intent launcher
	 */
	private int launchIntent(
			String baseParamsPrefix, Action action, VariableContext varContext, Bundle localVars)
		{
		int status = -1;
		
		String name = expandParam(action, 0, localVars);

		Intent intent;
		
		if (name.length() == 0)
			intent = new Intent();
		else
			intent = new Intent(name);

		String pkg = expandParam(action, 7, localVars);
		String cls = expandParam(action, 8, localVars);

		boolean implicitResolution = true;
		// A class without a package is ignored. A package alone restricts resolution without
		// naming the component.
		if (pkg.length() > 0)
			{
			if (cls.length() > 0)
				{
				intent.setComponent(new ComponentName(pkg, cls));
				implicitResolution = false;
				}
			else
				{
				intent.setPackage(pkg);
				implicitResolution = false;
				}
			}

		String category = ActionUtil.categoryName(action.getInt(1).getValue());
		if (category != null)
			intent.addCategory(category);

		String data = expandParam(action, 3, localVars);
		String type = expandParam(action, 2, localVars);

		boolean haveData = !TextUtils.isEmpty(data);
		boolean haveType = type.length() > 0;
		if (haveType)
			{
			// Intent filters match MIME types case-sensitively, so the type is normalized, or at
			// least lowercased, before it is set.
			if (TextNormalizer.isAvailable())
				type = TextNormalizer.normalize(type);
			else
				type = type.toLowerCase();
			}

		// setData() and setType() each clear the other, so a data URI and a type together must be
		// set through setDataAndType() or one would be lost.
		if (haveData && haveType)
			intent.setDataAndType(Uri.parse(data), type);
		else if (haveData)
			intent.setData(Uri.parse(data));
		else if (haveType)
			intent.setType(type);

		String extra0 = expandParam(action, 4, localVars);
		if (!TextUtils.isEmpty(extra0))
			addExtraFromSpec(baseParamsPrefix, intent, extra0, varContext, localVars);

		String extra1 = expandParam(action, 5, localVars);
		if (!TextUtils.isEmpty(extra1))
			addExtraFromSpec(baseParamsPrefix, intent, extra1, varContext, localVars);

		String extra2 = expandParam(action, 6, localVars);
		if (!TextUtils.isEmpty(extra2))
			addExtraFromSpec(baseParamsPrefix, intent, extra2, varContext, localVars);

		// Argument 9 is an ordinal of IntentTarget. An out-of-range value throws here.
		IntentTarget targetType = IntentTarget.values()[action.getInt(9).getValue()];

		try
			{
			switch (targetType)
				{
				case broadcastReceiver:
					DebugLog.info("E", "send broadcast...");
					sendBroadcast(intent, null);
					break;
				case service:
					{
					// Only a service intent with neither package nor component is resolved to an
					// explicit target. A null resolution returns -3 without starting anything.
					if (implicitResolution)
						{
						DebugLog.info("E", "resolve implicit intent");
						intent = AppInfo.resolveImplicit(getPackageManager(), targetType, intent);
						}

					if (intent == null)
						status = -3;
					else
						{
						DebugLog.info("E", "start service...");
						DebugLog.dumpIntent("E", intent, false);
						startService(intent);
						break;
						}
					
					break;
					}
									
				case activity:
					DebugLog.info("E", "start activity...");				
					startIntentWithFlags(intent, true);
					break;
				default:
					status = -3;
					break;
				}
			}
		catch(SecurityException e)
			{
			logResource(523, new Object[]{baseParamsPrefix});
			status = -3;
			}

		return status;
		}


	private int moveFile(
			final String logPrefix, final Action action, final int actionPC, final Bundle taskVars)
			throws FileNotFoundException
		{
		int status = -3;

		final boolean useRoot = getBoolArg(action, 2);

		File srcFile = getTaskFile(logPrefix, action, 0, taskVars);

		// When storage access must be requested first, the action goes to runTimedAction2, and -1
		// is returned if that call succeeds.
		if (DocFileAccess.needsAccessRequest(this, srcFile, useRoot, true, false))
			{
			if (runTimedAction2(action, actionPC, taskVars))
				status = -1;
			}
		else if (checkSdPath(srcFile, logPrefix, useRoot, true, true, true))
			{
			boolean mkParents = true, quiet = true;
			File destFile = getTaskFile(logPrefix, action, 1, taskVars);

			if (DocFileAccess.needsAccessRequest(this, destFile, useRoot, false, true))
				{
				if (runTimedAction2(action, actionPC, taskVars))
					status = -1;
				}
			else if (checkSdPath(srcFile, logPrefix, useRoot, false, mkParents, quiet))
				{
				// When source and destination are the same path nothing is done, and the status
				// stays -3.
				if (!srcFile.equals(destFile))
					{
					if (useRoot)
						{
						// Both paths are shell-quoted so spaces and special characters reach mv
						// intact.
						StringBuffer cmd = new StringBuffer();
						cmd.append("mv ");
						cmd.append(StringUtil.shellQuote(srcFile.toString()));
						cmd.append(" ");
						cmd.append(StringUtil.shellQuote(destFile.toString()));

						final int timeoutMs = 7000;
		
						int rc = ShellRunner.run(useRoot, timeoutMs, cmd.toString());
						if (rc == 0)
							status = -5;
						}
					else
						{
						if (DocFileAccess.isDirectory(this, destFile))
							// destination is an existing directory
							destFile = new File(destFile, srcFile.getName());
		
						if (DocFileAccess.move(this, srcFile, destFile))
							status = -5;
						else
							logResource(804, new Object[]{srcFile.toString(), destFile.toString()});
						}
					}
				}
			}

		return status;
		}


	private int deleteFile(
			String logPrefix, Action action, int actionPC, Bundle taskVars) throws FileNotFoundException
		{
		int code = -3;

		boolean useRoot = getBoolArg(action, 2);
		boolean quiet = action.isQuiet();
		File file = getTaskFile(logPrefix, action, 0, taskVars);

		if (DocFileAccess.needsAccessRequest(this, file, useRoot, true, true))
			{
			if (runTimedAction2(action, actionPC, taskVars))
				code = -1;
			}
		else if (checkSdPath(file, logPrefix, useRoot, true, true, false))
			{
			// Shredding runs before deletion and only for a positive, usable count. Its failure
			// does not stop the delete.
			int shredCount = getIntParam(action, 1, taskVars);
			if (shredCount > 0 && shredCount != Integer.MAX_VALUE)
				{
				if (DocFileAccess.isExternalSd(this, file, true))
					{
					DebugLog.info("E", logPrefix + ": shredding unsupported on Android 21+ external SD");	
					}
				else if (!StringUtil.shred(file, shredCount))
					{
					DebugLog.log("E", quiet, logPrefix + ": failed to shred " + file);
					}
				}

			if (useRoot)
				{
				String cmdDel = StringUtil.shellQuote(file.toString());
				String cmd = "rm -f " + cmdDel;

				final int timeoutMs = 7000;

				// rm -f is tried first, with plain rm as a fallback. Either one exiting with 0
				// counts as success.
				int deleteStatus = ShellRunner.run(useRoot, timeoutMs, cmd);
				if (deleteStatus == 0)
					code = -5;
				else
					{
					String cmd2 = "rm " + cmdDel;
					deleteStatus = ShellRunner.run(useRoot, timeoutMs, cmd2);
					if (deleteStatus == 0)
						code = -5;
					}
				}
			else
				{
				if (DocFileAccess.delete(this, file))
					code = -5;
				else
					if (quiet)
						notifyResource(2109, new Object[]{file.toString()});
				}
			}

		return code;
		}
	
	
	private int copyFile(
			String logPrefix, Action action, int actionPC, Bundle taskVars)
		{
		int status = -3;

		boolean useRoot = getBoolArg(action, 2);

		File srcFile = getTaskFile(logPrefix, action, 0, taskVars);

		if (DocFileAccess.needsAccessRequest(this, srcFile, useRoot, true, false))
			{
			if (runTimedAction2(action, actionPC, taskVars))
				status = -1;
			}
		else if (checkSdPath(srcFile, logPrefix, useRoot, true, true, false))
			{
			File destFile = getTaskFile(logPrefix, action, 1, taskVars);

			if (DocFileAccess.needsAccessRequest(this, destFile, useRoot, false, true))
				{
				if (runTimedAction2(action, actionPC, taskVars))
					status = -1;
				}
			else if (checkSdPath(destFile, logPrefix, useRoot, false, true, true))
				{
				if (!srcFile.equals(destFile))
					{
					if (useRoot)
						{
						StringBuffer cmd = new StringBuffer();
						cmd.append("cp ");
						cmd.append(StringUtil.shellQuote(srcFile.toString()));
						cmd.append(" ");
						cmd.append(StringUtil.shellQuote(destFile.toString()));

						final int timeoutMs = 7000;
		
						int rc = ShellRunner.run(useRoot, timeoutMs, cmd.toString());
						if (rc == 0)
							status = -5;
						}
					else
						{
						if (DocFileAccess.isDirectory(this, destFile))
							// destination is an existing directory
							destFile = new File(destFile, srcFile.getName());
		
						if (DocFileAccess.copyFile(this, srcFile, destFile, false))
							status = -5;
						}
					}
				else
					{
					DebugLog.info("E", logPrefix + ": source same as dest: " + srcFile);
					}
				}
			}

		return status;
		}
	
	
	private int copyDirectory(String logPrefix, Action action, int actionPC, Bundle taskVars)
		{
		int status = -3;

		boolean useRoot = getBoolArg(action, 2);

		File srcFile = getTaskFile(logPrefix, action, 0, taskVars);

		if (DocFileAccess.needsAccessRequest(this, srcFile, useRoot, true, false))
			{
			if (runTimedAction2(action, actionPC, taskVars))
				status = -1;
			}
		else if (checkSdPath(srcFile, logPrefix, useRoot, true, false, true))
			{
			File destFile = getTaskFile(logPrefix, action, 1, taskVars);

			if (DocFileAccess.needsAccessRequest(this, destFile, useRoot, false, true))
				{
				if (runTimedAction2(action, actionPC, taskVars))
					status = -1;
				}
			else if (checkSdPath(srcFile, logPrefix, useRoot, false, false, true))
				{
				if (!srcFile.equals(destFile))
					{
					if (useRoot)
						{
						StringBuffer cmd = new StringBuffer();
						cmd.append("cp ");
						cmd.append("-r ");
						cmd.append(StringUtil.shellQuote(srcFile.toString()));
						cmd.append(" ");
						cmd.append(StringUtil.shellQuote(destFile.toString()));

						// A recursive copy gets 60 s, where the other shell file operations get 7
						// s.
						final int timeoutMs = 60000;

						int rc = ShellRunner.run(useRoot, timeoutMs, cmd.toString());
						if (rc == 0)
							status = -5;
						}
					else
						{
						// Copying onto an existing directory puts the source inside it under its
						// own name.
						if (DocFileAccess.isExistingDirectory(this, destFile))
							destFile = new File(destFile, srcFile.getName());

						if (DocFileAccess.copyDirectory(this, srcFile, destFile, true))
							status = -5;
						}
					}
				}
			}

		return status;
		}
	

	private int deleteDirectory(
			String logPrefix, Action action, int actionPC, Bundle taskVars) throws FileNotFoundException
		{
		int exitStatus = -3;

		boolean useRoot = getBoolArg(action, 2);
		boolean quiet = action.isQuiet();

		File dirFile = getTaskFile(logPrefix, action, 0, taskVars);

		if (DocFileAccess.needsAccessRequest(this, dirFile, useRoot, true, true))
			{
			if (runTimedAction2(action, actionPC, taskVars))
				exitStatus = -1;
			}
		else if (checkSdPath(dirFile, logPrefix, useRoot, true, false, true))
			{
			boolean recursive = getBoolArg(action, 1);

			// never try to delete the root directory
			if (File.separator.equals(dirFile.getPath()))
				{
				DebugLog.log("E", quiet, "refusing to attempt root deletion");
				}
			else
				{
				// a non-empty directory may only be deleted recursively
				if (!recursive && DocFileAccess.isNonEmptyDirectory(this, dirFile))
					{
					logResourceIf(quiet, 1022, new Object[]{dirFile.toString()});
					}
				else
					{
					boolean deleteSucceeded = false;

					if (useRoot)
						{
						// Without the recursive flag rmdir is used, and it fails on a non-empty
						// directory.
						String cmdPrefix = recursive ? "rm -r -f " : "rmdir ";
						String cmd = cmdPrefix + StringUtil.shellQuote(dirFile.toString());

						final int timeoutMs = 7000;

						int rc = ShellRunner.run(useRoot, timeoutMs, cmd);
						if (rc == 0)
							deleteSucceeded = true;
						}
					else
						if (DocFileAccess.deleteDirectory(this, dirFile))
							deleteSucceeded = true;

					if (deleteSucceeded)
						exitStatus = -5;
					else
						logResourceIf(quiet, 1667, new Object[]{dirFile.toString()});
					}
				}
			}

		return exitStatus;
		}
	

	private int makeDirectory(
			String logPrefix, Action action, int actionPC, Bundle taskVars)
		{
		int status = -3;

		boolean useRoot = getBoolArg(action, 2);

		File dirFile = getTaskFile(logPrefix, action, 0, taskVars);

		if (DocFileAccess.needsAccessRequest(this, dirFile, useRoot, true, true))
			{
			if (runTimedAction2(action, actionPC, taskVars))
				status = -1;
			}
		else if (checkSdPath(dirFile, logPrefix, useRoot, false, false, true))
			{
			boolean parents = getBoolArg(action, 1);

			if (useRoot)
				{
				// -p also creates any missing parent directories.
				String cmdPrefix = parents ? "mkdir -p " : "mkdir ";
				String cmd = cmdPrefix + StringUtil.shellQuote(dirFile.toString());

				final int timeoutMs = 7000;

				int rc = ShellRunner.run(useRoot, timeoutMs, cmd);
				if (rc == 0)
					status = -5;
				}
			else
				{
				if (DocFileAccess.makeDirectory(this, dirFile, parents))
					status = -1;
				}

			// Any failure, root or not, is logged with the directory path.
			if (status == -3)
				logResource(869, new Object[]{dirFile.toString()});
			}

		return status;
		}

	
	/**
	 * A bitmap flagged iconLoaded is dropped without recycle(), while others are recycled. gc()
	 * runs only after something was released, and outside the lock.
	 */
	private static void recycleBitmap()
		{
		boolean recycled = false;
		synchronized (lock)
			{
			if (cachedBitmap != null)
				{
				if (!iconLoaded)
					cachedBitmap.recycle();
				cachedBitmap = null;
				iconLoaded = false;
				recycled = true;
				}
			}
		if (recycled)
			System.gc();
		}


	// ------------------------------------- Static -----------------------------------

	static File workFile;

	private static boolean paused;
	private static int activeCount;

	private static List actionList;

	/**
	 * Guards cachedBitmap and iconLoaded, which change together.
	 */
	private static Object lock = new Object();
	
	private static volatile Bitmap cachedBitmap = null;
	private static volatile boolean iconLoaded = false;
	
	static Object stateLock = new Object();
	
	static volatile MediaPlayer mediaPlayer = null;
	private static MediaRecorder mediaRecorder = null;
	/**
	 * Guards creation and configuration of mediaRecorder.
	 */
	private static Object recorderLock = new Object();

	}
