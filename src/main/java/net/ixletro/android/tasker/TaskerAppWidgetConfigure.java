/*
 * Keeps each widget's settings as keys "<name>.type", ".task", ".bounds", ".label" and ".icon" in
 * one private preference file. A widget counts as existing once it has a type or a task key, so
 * configure with a widget type, or configureWidget, must run before bounds or updateWidget can
 * succeed. Type and bounds writes use commit, so their boolean is the write's result, while
 * configureWidget's apply returns at once. The activity shows nothing and only answers the
 * launcher's request.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The app's widgets by name: the launcher opens this activity to confirm a new widget; tasks configure the
 * widgets by name (type or bounds, task, label, icon), which are kept in the preference file "widgets".
 */
public class TaskerAppWidgetConfigure extends Activity {
	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("widgets", Context.MODE_PRIVATE);
	}

	private static boolean exists(SharedPreferences p, String name) {
		return p.contains(name + ".type") || p.contains(name + ".task");
	}

	/** Type BOUNDS sets the pixel bounds of an existing widget; any other type adds or retypes the widget. */
	static boolean configure(Context ctx, int type, String name, int[] bounds) {
		if (name == null || name.length() == 0)
			return false;
		SharedPreferences p = prefs(ctx);
		// Any type but BOUNDS is stored without an existence check, and that is how a new widget
		// comes to exist.
		if (type != WidgetIds.BOUNDS)
			return p.edit().putInt(name + ".type", type).commit();
		// bounds must hold at least four values, and only the first four are stored.
		if (!exists(p, name) || bounds == null)
			return false;
		return p.edit().putString(name + ".bounds", StringUtil.join(new Object[] { bounds[0], bounds[1], bounds[2], bounds[3] }, ",")).commit();
	}

	static void configureWidget(Context ctx, String name, String task) {
		prefs(ctx).edit().putString(name + ".task", task).apply();
	}

	/** Sets the label and/or icon (null leaves it) of a known widget; false when there is none of that name. */
	static boolean updateWidget(Context ctx, String name, String label, IconSource icon) {
		SharedPreferences p = prefs(ctx);
		if (!exists(p, name))
			return false;
		SharedPreferences.Editor e = p.edit();
		if (label != null)
			e.putString(name + ".label", label);
		if (icon != null)
			e.putString(name + ".icon", icon.isEmpty() ? "" : icon.getName());
		return e.commit();
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		int id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// Without an id the launcher gets RESULT_CANCELED; with one, RESULT_OK hands the same id
		// back.
		setResult(id == AppWidgetManager.INVALID_APPWIDGET_ID ? RESULT_CANCELED : RESULT_OK,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		finish();
	}
}
