/*
 * Converts between Calendar and text the way the device's date settings show it, and inserts
 * events through CalendarContract. parse tries the device's combined pattern first, then fixed ISO
 * patterns. insertEvent first looks up a calendar id, then writes the event row with that id.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Dates as the device shows them, and calendar events. */
public class CalendarUtil {
	/**
	 * Longest pattern first, because SimpleDateFormat.parse accepts text whose end is left unread.
	 * If the date-only pattern came first, it would take a date-with-time text and drop the time.
	 */
	private static final String[] ISO_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

	static Calendar fromMillis(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return cal;
	}

	static String formatDate(Context ctx, Calendar cal) {
		// The date order follows the device's date format setting, read through the Context.
		return android.text.format.DateFormat.getDateFormat(ctx).format(cal.getTime());
	}

	static String formatTime(Calendar cal) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime());
	}

	/** A date and time as formatDate + " " + formatTime write it, or in ISO form; null if neither fits. */
	static Calendar parse(Context ctx, String text) {
		DateFormat date = android.text.format.DateFormat.getDateFormat(ctx);
		DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
		// Only a SimpleDateFormat exposes a pattern; for any other format the device form is
		// skipped and only the ISO forms are tried.
		if(date instanceof SimpleDateFormat && time instanceof SimpleDateFormat) {
			Calendar cal = parse(((SimpleDateFormat) date).toPattern() + " " + ((SimpleDateFormat) time).toPattern(),
					Locale.getDefault(), text);
			if(cal != null)
				return cal;
		}
		for(String pattern : ISO_FORMATS) {
			// Locale.US keeps the ISO patterns independent of the device language.
			Calendar cal = parse(pattern, Locale.US, text);
			if(cal != null)
				return cal;
		}
		return null;
	}

	private static Calendar parse(String pattern, Locale locale, String text) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
		// Parsing is strict, so out-of-range fields such as month 13 or minute 61 fail instead of
		// rolling over.
		f.setLenient(false);
		try {
			Calendar cal = Calendar.getInstance();
			// The text is trimmed first, and the parsed instant is set into a Calendar in the
			// default time zone.
			cal.setTime(f.parse(text.trim()));
			return cal;
		} catch(ParseException e) {
			return null;
		}
	}

	/**
	 * Adds an event (start and length in seconds) to the calendar named calendarName, or to the
	 * first calendar when the name is empty. False when there is no such calendar or it fails.
	 */
	static boolean insertEvent(ContentResolver cr, long startSecs, long lengthSecs, String calendarName, String title,
			String description, String location, boolean allDay, boolean available) {
		// With an empty name the query has no selection, so every calendar matches and the first
		// row is taken.
		boolean named = !TextUtils.isEmpty(calendarName);
		try {
			// A missing calendar permission raises SecurityException here or at the insert; it is
			// caught at the end of the method.
			Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[] {CalendarContract.Calendars._ID},
					named ? CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=?" : null,
					named ? new String[] {calendarName} : null, null);
			if(c == null)
				return false;
			long calendarId;
			try {
				if(!c.moveToFirst()) {
					Log.warn("E", "no calendar " + calendarName);
					return false;
				}
				calendarId = c.getLong(0);
			} finally {
				// The cursor is closed before the insert, so it is released on every path.
				c.close();
			}
			ContentValues v = new ContentValues();
			v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			// CalendarContract stores times in milliseconds, while the arguments are in seconds.
			// Example: start 3600 and length 1800 give DTSTART 3600000 and DTEND 5400000.
			v.put(CalendarContract.Events.DTSTART, startSecs * 1000L);
			v.put(CalendarContract.Events.DTEND, (startSecs + lengthSecs) * 1000L);
			v.put(CalendarContract.Events.TITLE, title);
			v.put(CalendarContract.Events.DESCRIPTION, description);
			v.put(CalendarContract.Events.EVENT_LOCATION, location);
			v.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
			v.put(CalendarContract.Events.AVAILABILITY,
					available ? CalendarContract.Events.AVAILABILITY_FREE : CalendarContract.Events.AVAILABILITY_BUSY);
			// All-day events use UTC, as CalendarContract requires for them; other events take the
			// device's zone id.
			v.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
			// insert returns null when the provider didn't add the row.
			return cr.insert(CalendarContract.Events.CONTENT_URI, v) != null;
		} catch(SecurityException e) {
			Log.warn("E", "calendar insert: " + e.getMessage());
			return false;
		}
	}
}
