package net.ixletro.android.tasker;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class ExecuteService extends MyService implements
			MediaRecorder.OnErrorListener
{
	private static List actionList;
	private static Object lock = new Object();
	
	private static volatile Bitmap cachedBitmap = null;

	private static volatile boolean iconLoaded = false;
	
	static volatile HashMap mediaPlayers = new HashMap();
	static Object actionLock = new Object();
	private static Object recorderLock = new Object();

	SharedPreferences prefs;
	
	private BroadcastReceiver receiver = null;
	private TextToSpeech tts = null;
	private boolean flag = false;
	Boolean cancelled = false;

	// returns -1 when the request went through, -3 on a network or URL error
	private int performHttpRequest(String method, String urlString, String userPass, String body, boolean bodyIsFile,
			int timeoutMs, String contentType, String cookie, String userAgent, File outFile, Bundle bundle,
			boolean useCustomSsl, boolean trustAnyHost, boolean reportErrors)
	{
		Variables.setBuiltin(this, 42, "");
		Variables.setBuiltin(this, 41, "-1");
		Variables.clear(this, "%header", bundle);

		HttpURLConnection connection = null;
		SSLSocketFactory savedFactory = null;

		try
		{
			boolean https = urlString.startsWith("https://");
			URL url = new URL(urlString);

			if(https && useCustomSsl)
				savedFactory = createSslSocketFactory();

			connection = (HttpURLConnection)url.openConnection();

			if(https && trustAnyHost)
				((HttpsURLConnection)connection).setHostnameVerifier(new TrustingHostnameVerifier(this));

			boolean textContent = true;
			boolean haveContentType;

			if(!TextUtils.isEmpty(contentType))
			{
				textContent = contentType.startsWith("text/");
				if(method.equals("POST"))
					connection.setRequestProperty("Content-Type", contentType);
				haveContentType = true;
			}
			else
				haveContentType = false;

			if(!TextUtils.isEmpty(cookie))
				connection.setRequestProperty("Cookie", cookie);

			connection.setRequestProperty("User-Agent", userAgent.length() == 0 ? Misc.getUserAgent(true) : userAgent);
			connection.setRequestMethod(method);

			if(body != null)
				connection.setRequestProperty("Connection", "close");

			if(!TextUtils.isEmpty(userPass))
				connection.setRequestProperty("Authorization", "Basic " + Base64Util.encode(userPass));

			File bodyFile = null;
			Logger.debug("E", "body isfile: " + bodyIsFile + " cont: " + body);

			if(body != null)
			{
				long length;
				if(bodyIsFile)
				{
					bodyFile = new File(body);
					length = bodyFile.length();
				}
				else
					length = body.getBytes().length;

				Logger.debug("E", "set content-length: " + length);
				connection.setRequestProperty("Content-Length", String.valueOf(length));
				connection.setFixedLengthStreamingMode((int)length);
			}

			connection.setDoOutput(body != null);
			connection.setDoInput(true);
			connection.setReadTimeout(timeoutMs);
			connection.setConnectTimeout(timeoutMs);

			if(body != null)
			{
				if(bodyIsFile)
				{
					Logger.debug("E", "write postBody file");

					BufferedInputStream in = null;
					try
					{
						OutputStream out = connection.getOutputStream();
						in = new BufferedInputStream(new FileInputStream(bodyFile));

						byte[] buffer = new byte[8192];
						while(true)
						{
							int read = in.read(buffer);
							if(read <= 0)
								break;
							out.write(buffer, 0, read);
						}
						out.flush();
						out.close();
					}
					finally
					{
						if(in != null)
							Misc.closeQuietly(in);
					}
				}
				else
				{
					Logger.debug("E", "write postBody string");
					OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
					writer.write(body);
					writer.flush();
					writer.close();
				}
				Logger.debug("E", "done post body");
			}

			int responseCode = connection.getResponseCode();
			Variables.setBuiltin(this, 41, String.valueOf(responseCode));

			int bytesRead = -1;
			StringBuilder builder = new StringBuilder();

			boolean success = responseCode >= 200 && responseCode <= 299;
			boolean clientError = responseCode >= 400 && responseCode <= 499;
			boolean serverError = responseCode >= 500 && responseCode <= 599;

			if(!method.equals("HEAD") && (success || clientError || serverError))
			{
				String serverContentType = connection.getContentType();
				boolean isText;

				if(!haveContentType)
				{
					Logger.debug("E", "user didn't specify content type, server said " + serverContentType);
					if(serverContentType != null && serverContentType.startsWith("text/"))
						isText = true;
					else
						isText = textContent;
				}
				else
					isText = textContent;

				if(!isText && !clientError && !serverError)
				{
					if(outFile != null)
					{
						DataInputStream in = null;
						FileOutputStream out = null;
						try
						{
							in = new DataInputStream(connection.getInputStream());
							out = new FileOutputStream(outFile);

							byte[] buffer = new byte[8192];
							while(!cancelled)
							{
								int read = in.read(buffer);
								if(read <= 0)
									break;
								out.write(buffer, 0, read);
								bytesRead += read;
							}

							if(bytesRead != -1)
								bytesRead--;
						}
						finally
						{
							Misc.closeQuietly(in);
							if(out != null)
							{
								out.flush();
								out.close();
							}
						}
					}
				}
				else
				{
					int maxChars = prefs.getInt("hfSz", 256000);
					BufferedReader reader = null;
					BufferedWriter writer = null;

					try
					{
						reader = new BufferedReader(new InputStreamReader(
								!clientError && !serverError ? connection.getInputStream() : connection.getErrorStream(),
								Misc.getCharset(serverContentType)));

						if(outFile != null)
							writer = new BufferedWriter(new FileWriter(outFile, false), 8192);

						while(!cancelled)
						{
							String line = reader.readLine();
							if(line == null)
								break;

							if(writer != null)
							{
								writer.write(line);
								writer.write("\n");
							}

							if(builder.length() < maxChars)
								builder.append(line).append('\n');
						}
						Logger.debug("E", "got: " + builder.toString());
					}
					catch(OutOfMemoryError e)
					{
						Logger.error("E", reportErrors, "sendHTTPReq:" + e.getMessage());
					}
					finally
					{
						Misc.closeQuietly(reader);
						Misc.closeQuietly(writer);
					}

					bytesRead = builder.length();
				}
			}

			if(!cancelled)
			{
				if(builder.length() > 0)
				{
					String data = builder.toString();
					Variables.setBuiltin(this, 42, data.endsWith("\n") ? data.substring(0, data.length() - 1) : data);
				}
				else
					Variables.clearBuiltin(this, 42);

				int contentLength = connection.getContentLength();
				Variables.setBuiltin(this, 43, String.valueOf(contentLength != -1 ? contentLength : bytesRead));
			}

			Map<String, List<String>> headerFields = connection.getHeaderFields();
			if(headerFields != null)
			{
				for(Map.Entry<String, List<String>> entry : headerFields.entrySet())
				{
					String key = entry.getKey();
					String headerName = key == null ? "Status" : key;
					List<String> values = entry.getValue();

					if(values != null)
					{
						for(String value : values)
							Variables.pushArrayElement(this, "%header", Integer.MAX_VALUE, headerName + ": " + value, true, bundle);
					}
				}
			}

			return -1;
		}
		catch(NumberFormatException e)
		{
			Logger.debug("E", reportErrors, "nfe, using a proxy ? " + e.toString());
			return -3;
		}
		catch(UnknownHostException e)
		{
			reportError(reportErrors, 1544, new Object[]{urlString});
			return -3;
		}
		catch(MalformedURLException e)
		{
			reportError(reportErrors, 1207, new Object[]{urlString});
			return -3;
		}
		catch(SocketException e)
		{
			reportError(reportErrors, 1394, new Object[]{urlString, e.getMessage()});
			return -3;
		}
		catch(ProtocolException e)
		{
			reportError(reportErrors, 1442, new Object[]{urlString, e.toString()});
			return -3;
		}
		catch(IOException e)
		{
			reportError(reportErrors, 148, new Object[]{urlString, e.toString()});
			return -3;
		}
		finally
		{
			if(connection != null)
				connection.disconnect();

			if(savedFactory != null)
				HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
		}
	}

	private void setMobileData(boolean enable, boolean usePressesTooCrude, boolean durable)
	{
    	Intent myIntent = new Intent("com.google.code.apndroid.intent.action.CHANGE_REQUEST");
    	    	    	
    	myIntent.putExtra("com.google.code.apndroid.intent.extra.TARGET_MMS_STATE", usePressesTooCrude ? 1 : 0);
    	myIntent.putExtra("com.google.code.apndroid.intent.extra.TARGET_STATE", enable ? 1 : 0);
    	myIntent.putExtra("com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION", durable);
    	boolean ok = startIntentWithFlags(myIntent, true);
    	
    	if(!ok)
    		Logger.warn("E", "Mobile Data: APNDroid not installed");
	}

	private int newFirePlugin(Action action, Task task, Bundle bundle)
	{
		int taskId = task.getId();

		if(Variables.canFirePlugins(this))
		{
			int code = action.getCode();
			String label = action.getLabel();
			BundleArg arg = action.getBundleArg(0);
			int timeout = getIntParam(action, 3, true, true, bundle);

			Intent intent = Plugin.getFireIntent(this, PluginType.Action, code, arg.bundle);

			if(intent == null || timeout == Integer.MAX_VALUE)
				return -3;

			if(arg.hasExtras())
			{
				arg.bundle.remove("net.ixletro.android.tasker.RELEVANT_VARIABLES");
				Bundle extras = arg.getSubstituted(this, label, bundle);
				intent.putExtras(extras);
				Logger.debug("E", "FIRE PLUGIN: " + label + " / " + intent.getAction() + ": " + extras.size() + " bundle keys");
			}
			else
				Logger.debug("E", "FIRE PLUGIN: " + label + " / " + intent.getAction() + ": no extras");

			ComponentName component = intent.getComponent();
			if(component == null)
				Logger.error("E", label + ": null component name");
			else
				Logger.debug("E", label + ": plugin comp: " + component.getPackageName() + "/" + component.getClassName());

			IntentTimeouts.setTimeout(intent, timeout * 1000);

			// a positive timeout means the plugin reports back through the completion intent
			if(timeout > 0)
			{
				String waitKey = ActionUtil.makeWaitKey(this, action, bundle, taskId);

				try
				{
					if(timeout == Plugin.getNoTimeoutValue())
						addWaitNoTimeout(waitKey);
					else
						addWait(waitKey, timeout);

					intent.putExtra("net.ixletro.android.tasker.extras.COMPLETION_INTENT",
							Plugin.getCompletionIntent(this, taskId).toUri(Intent.URI_INTENT_SCHEME));
					sendOrderedBroadcast(intent, null, new OrderedResultReceiver(this, task), null, -1, null, null);
					return -1;
				}
				catch(Exception e)
				{
					reportError(480, new Object[]{label, e.toString()});
					removeWaitLocked(waitKey);
					return -3;
				}
			}

			sendBroadcast(intent, null);
		}

		return -5;
	}

	private int getIntParam(Action action, int index, Bundle bundle)
	{
		return getIntParam(this, action, index, true, true, bundle);
	}

	private int getIntParam(Action action, int index, boolean checkMin, boolean checkMax, Bundle bundle)
	{
		return getIntParam(this, action, index, checkMin, checkMax, bundle);
	}

	// Integer.MAX_VALUE signals a bad or out of range value
	private static int getIntParam(Context context, Action action, int index, boolean checkMin, boolean checkMax, Bundle bundle)
	{
		int result = Integer.MAX_VALUE;
		IntArg arg = action.getIntArg(index);

		if(arg.isVariable())
		{
			int value = arg.getIntValue(context, bundle);

			if(value == Integer.MAX_VALUE)
			{
				Logger.warn("E", "var " + arg.varName + ": non-numeric or extreme value");
				result = value;
			}
			else
			{
				if(checkMin)
				{
					int min = ActionUtil.getMinValue(action.getCode(), index);
					if(value < min)
					{
						Logger.warn("E", "action " + action.getName() + ": param " + index + "var: " + arg.varName + ": value " + value
								+ " too small, min is " + min);
						value = Integer.MAX_VALUE;
					}
				}

				if(checkMax)
				{
					int max = ActionUtil.getMaxValue(action.getCode(), index);
					if(value > max)
					{
						Logger.warn("E", "action " + action.getName() + ": param " + index + "var: " + arg.varName + ": value " + value
								+ " too large, max is " + max);
						return result;
					}
				}

				result = value;
			}
		}
		else
			result = arg.getValue();

		return result;
	}

    public static void stopAllActions(Context context)
    {
        synchronized(actionLock)
        {
            stopMediaPlayer(context, true, "stopRunningActions");
        }

        synchronized(recorderLock)
        {
            resetRecorder(true);
        }

        synchronized(mediaPlayers)
        {
            for(MediaPlayer player : (Collection<MediaPlayer>)mediaPlayers.values())
                releasePlayer(player);
            mediaPlayers.clear();
        }

        MyVpnService.stopAll();
    }

    private static void releasePlayer(MediaPlayer p)
    {
        if(p != null)
        {
            if(p.isPlaying())
                p.stop();
            p.release();
        }
    }
}
