package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import java.util.HashMap;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
	private static Object lock = new Object();
	private static volatile boolean iconLoaded = false;

	private void addExtraFromSpec(String logPrefix, Intent i, String spec, VariableContext varContext, Bundle localBundle)
	{
		// extra format is key:value
		String[] extraParts = spec.split(":", 2);

		if (extraParts.length == 2)
		{
			String extraKey = extraParts[0].trim();
			String extraVal = extraParts[1].trim();
			if (!extraKey.isEmpty() && !extraVal.isEmpty())
			{
				// expand value
				Reflect.init(this);
				ExpandResult exResult = Reflect.expand(null, extraVal, ExpandFlags.DEFAULT, varContext,
					localBundle, null, null, logPrefix);

				String type = null;

				// expand for java object
				if (exResult.object == null || exResult.simpleValue)
					;
				else
				{
					String javaClass = exResult.object.getClass().getName();

					Log.debug("E", "attempt to put java object as parcelable (class " + javaClass + ")");

					try
					{
						// A non-Parcelable object throws on this cast, leaving type null so the
						// extra falls back to a string.
						i.putExtra(extraKey, (Parcelable) exResult.object);
						type = "parcelable(" + javaClass + ")";
					}
					catch (Exception e)
					{
						Log.warn("E", logPrefix + ": Java object extra: class " + javaClass + " not parcelable");
					}
				}

				// Later puts and the log use the expanded text rather than the raw spec value.
				if (exResult.text != null)
					extraVal = exResult.text;

				// typed value: Uri or boxed primitive
				if (exResult.className == null)
					;
				else
				{
					if (Uri.class.getName().equals(exResult.className))
					{
						extraVal = exResult.text;
						i.putExtra(extraKey, Uri.parse(extraVal));
						type = "parcelable(uri)";
					}
					else if (exResult.object != null)
					{
						Class c = exResult.object.getClass();
						if (c == Integer.class)
						{
							i.putExtra(extraKey, (Integer) exResult.object);
							type = "int";
						}
						else if (c == Long.class)
						{
							i.putExtra(extraKey, (Long) exResult.object);
							type = "long";
						}
						else if (c == Float.class)
						{
							i.putExtra(extraKey, (Float) exResult.object);
							type = "float";
						}
						else if (c == Double.class)
						{
							i.putExtra(extraKey, (Double) exResult.object);
							type = "double";
						}
						else if (c == Boolean.class)
						{
							i.putExtra(extraKey, (Boolean) exResult.object);
							type = "bool";
						}
					}
				}

				// Anything not put as a typed value (no class name, an unlisted boxed type, or a
				// failed Parcelable) goes in as a string.
				if (type == null) // not recognised as a typed value, just put as string
				{
					i.putExtra(extraKey, extraVal);
					type = "string";
				}
				Log.debug("E", "added " + type + " extra: " + extraKey + "/" + extraVal);
			}
			else
				Log.error("E", "action/component intent: empty extra key/val");
		}
		else
			Log.warn("E", "ignoring bad extra format: " + spec);
	}

	// check that we have all permissions required
	private boolean checkPermissions(String tag, Action action, Task task, ActionResult result)
	{
		Set<String> requiredPermissions = StringUtil.getMissingPermissions(this, action.getPermissions((Context) this, (HashMap) null).keySet());
		if (requiredPermissions != null)
		{
			// write settings needs a user grant, obtained via a proxy
			if (!requiredPermissions.contains("android.permission.WRITE_SETTINGS") || !SystemPermissions.writeSettingsNeedsGrant())
				;
			else
			{
				// If the grant already exists, drop it from the missing set so it can't fail the
				// final check.
				if (SystemPermissions.canWriteSettings(this))
					requiredPermissions.remove("android.permission.WRITE_SETTINGS");
				else
				{
					Log.debug("E", tag + ": missing 'modify system settings' permission, start proxy");
					if (!startProxy(
						4,
						task.getPriority(),
						20,
						action,
						task.getVariables()))
					{
						result.code = -3;
					}
					else
						result.code = -1;
					// Only one proxy is started per call; the remaining permissions are not
					// checked.
					return true;
				}
			}

			// draw over other apps also needs a user grant, obtained via a proxy
			if (!requiredPermissions.contains("android.permission.SYSTEM_ALERT_WINDOW") ||
				!SystemPermissions.overlayNeedsGrant())
				;
			else
			{
				if (SystemPermissions.canDrawOverlays(this))
					requiredPermissions.remove("android.permission.SYSTEM_ALERT_WINDOW");
				else
				{
					Log.debug("E", tag + ": missing 'draw over other apps' permission, start proxy");
					if (startProxy(4,
						task.getPriority(),
						20,
						action,
						task.getVariables()))
					{
						action.setFlag(2);

						result.code = -1;
					}
					else
						result.code = -3;
					return true;
				}
			}

			// Any other missing permission fails the action outright.
			if (requiredPermissions.size() > 0)
			{
				Log.warn("E", tag + ": don't have permission(s): " + StringUtil.join(StringUtil.toArray(requiredPermissions)));
				result.code = -3;
				return true;
			}
		}
		return false;
	}
}
