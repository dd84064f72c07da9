package dk.cynetia.buch.andersen.glasswidgets.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

/**
 * Convenience class for scheduling alarms
 */
public class AlarmScheduler
{
	/**
	 * Start updating the time every minute
	 * @param context
	 * @param alarmManager
	 * @param templateIntent Intent which will be started when the alarm is triggered
	 */
	public static void startTimeUpdates(Context context, AlarmManager alarmManager, Intent templateIntent)
	{
		// The first alarm lands on the next whole minute, e.g. 10:41:37.250 becomes 10:42:00.000.
		// It then repeats every 60,000 ms.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MINUTE, 1);
		// Request code 0 identifies this alarm. cancelTimeUpdates must use the same code and an
		// equal intent to find it; extras are not compared.
		PendingIntent alarmIntent = PendingIntent.getService(context, 0, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 60 * 1000, alarmIntent);
	}


	/**
	 * Cancel updating the time
	 * @param context
	 * @param alarmManager
	 * @param templateIntent Intent which would have been started by the alarm
	 */
	public static void cancelTimeUpdates(Context context, AlarmManager alarmManager, Intent templateIntent)
	{
		// FLAG_NO_CREATE returns null when no matching pending intent exists, in which case there
		// is nothing to cancel.
		PendingIntent alarmIntent = PendingIntent.getService(context, 0, templateIntent, PendingIntent.FLAG_NO_CREATE);
		if(alarmIntent != null)
		{
			Log.d("GlassWidgets", "Canceled time update alarm");
			alarmManager.cancel(alarmIntent);
		}
	}


	/**
	 * Cancels the specified alarm
	 * @param context
	 * @param alarmManager
	 * @param templateIntent Intent which would have been started by the alarm
	 * @param widgetId the widget id to associate the alarm with
	 */
	public static void cancelAlarm(Context context, AlarmManager alarmManager, Intent templateIntent, int widgetId)
	{
		// Matches only if widgetId and the intent equal those given to scheduleRepeating.
		PendingIntent alarmIntent = PendingIntent.getService(context, widgetId, templateIntent, PendingIntent.FLAG_NO_CREATE);
		if(alarmIntent != null)
		{
			Log.d("GlassWidgets", "Canceled alarm for "+templateIntent.toUri(0)+" ["+widgetId+"]");
			alarmManager.cancel(alarmIntent);
		}
	}


	/**
	 * Schedule a repeating alarm to send the specified intent at regular intervals
	 * @param context
	 * @param alarmManager
	 * @param interval the interval - see {@link #intervalMillis}
	 * @param templateIntent
	 * @param widgetId the widget id to associate the alarm with
	 */
	public static void scheduleRepeating(Context context, AlarmManager alarmManager, String interval, Intent templateIntent, int widgetId)
	{
		// FLAG_UPDATE_CURRENT reuses the widget's existing pending intent and replaces its extras,
		// so rescheduling replaces the previous alarm rather than adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(context, widgetId, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		long trigger = nextTriggerTime(interval);
		long intervalMillis = intervalMillis(interval);
		if(intervalMillis != -1L)
		{
			Log.d("GlassWidgets", "Created repeating alarm for " + templateIntent.toUri(0) + " with interval = " + interval + ", trigger = " + new Date(trigger) + " [" + widgetId + "]");
			alarmManager.setRepeating(AlarmManager.RTC, trigger, intervalMillis, pendingIntent);
		}
		else
		{
			Log.d("GlassWidgets", "Unable to create repeating alarm for " + templateIntent.toUri(0));
			// "never" or an unknown interval cancels any alarm previously set for this widget and
			// intent.
			alarmManager.cancel(pendingIntent);
		}
	}


	/**
	 * Map an "interval" value like "1m", "5m" or "12h" to the number of milliseconds in an interval
	 * @param interval
	 * @return the number of milliseconds, or the special constant -1L if the interval is "never" or unknown
	 */
	private static long intervalMillis(String interval)
	{
		// interval must not be null. The products are int; the largest, 24 * 60 * 60 * 1000 =
		// 86,400,000, fits within int range.
		if(interval.equals("1m"))
			return(1 * 60 * 1000);

		if(interval.equals("5m"))
			return(5 * 60 * 1000);

		if(interval.equals("10m"))
			return(10 * 60 * 1000);

		if(interval.equals("30m"))
			return(30 * 60 * 1000);

		if(interval.equals("60m") || interval.equals("1h"))
			return(60 * 60 * 1000);

		if(interval.equals("2h"))
			return(2 * 60 * 60 * 1000);

		if(interval.equals("6h"))
			return(6 * 60 * 60 * 1000);

		if(interval.equals("12h"))
			return(12 * 60 * 60 * 1000);

		if(interval.equals("24h"))
			return(24 * 60 * 60 * 1000);

		// "never" and unrecognised strings both give -1L, which scheduleRepeating treats as "no
		// alarm".
		if(interval.equals("never"))
			return(-1L);

		return(-1L);
	}


	/**
	 * Return the time when the next trigger should occur
	 * @param interval
	 * @return the future time when it should next trigger (based on the specified interval and the current system time), or -1 if no triggering should occur ("never")
	 */
	public static long nextTriggerTime(String interval)
	{
		// Triggers are aligned to clock boundaries in the default time zone, not measured from
		// now. The result is always strictly later than the current time. interval must not be
		// null.
		Calendar cal = Calendar.getInstance();

		if(interval.equals("1m"))
		{
			cal.set(Calendar.SECOND,        0);
			cal.set(Calendar.MILLISECOND,   0);
			cal.add(Calendar.MINUTE, 1);
			return(cal.getTimeInMillis());
		}
		if(interval.equals("5m"))
		{
			cal.set(Calendar.SECOND,      0);
			cal.set(Calendar.MILLISECOND, 0);
			// Example: at 10:42:37, 42 / 5 * 5 + 5 = 45, giving 10:45:00. At 10:57 the result is
			// 60, which the lenient Calendar rolls over to 11:00.
			cal.set(Calendar.MINUTE,      roundUpMinute(5, cal));
			return(cal.getTimeInMillis());
		}
		if(interval.equals("10m"))
		{
			cal.set(Calendar.SECOND,      0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.MINUTE,      roundUpMinute(10, cal));
			return(cal.getTimeInMillis());
		}
		if(interval.equals("30m"))
		{
			cal.set(Calendar.SECOND,      0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.MINUTE,      roundUpMinute(30, cal));
			return(cal.getTimeInMillis());
		}
		if(interval.equals("60m") || interval.equals("1h"))
		{
			cal.set(Calendar.MINUTE,      0);
			cal.set(Calendar.SECOND,      0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.HOUR_OF_DAY, 1);
			return(cal.getTimeInMillis());
		}
		if(interval.equals("2h"))
		{
			cal.set(Calendar.MINUTE,      0);
			cal.set(Calendar.SECOND,      0);
			cal.set(Calendar.MILLISECOND, 0);
			// Example: at 13:20, 13 / 2 * 2 + 2 = 14, giving 14:00.
			cal.set(Calendar.HOUR_OF_DAY, roundUpHour(2, cal));
			return(cal.getTimeInMillis());
		}
		if(interval.equals("6h"))
		{
			cal.set(Calendar.MINUTE,      0);
			cal.set(Calendar.SECOND,      0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.HOUR_OF_DAY, roundUpHour(6, cal));
			return(cal.getTimeInMillis());
		}
		if(interval.equals("12h"))
		{
			cal.set(Calendar.MINUTE,      0);
			cal.set(Calendar.SECOND,      0);
			cal.set(Calendar.MILLISECOND, 0);
			// At 15:00, 15 / 12 * 12 + 12 = 24, which rolls over to midnight of the next day.
			cal.set(Calendar.HOUR_OF_DAY, roundUpHour(12, cal));
			return(cal.getTimeInMillis());
		}
		if(interval.equals("24h"))
		{
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE,      0);
			cal.set(Calendar.SECOND,      0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			return(cal.getTimeInMillis());
		}
		return(-1L);
	}

	/**
	 * Returns the start of the next slot. The result can be 60, and callers rely on Calendar
	 * leniency to carry it into the hour.
	 */
	private static int roundUpMinute(int minutesPerSlot, Calendar cal)
	{
		int minute = cal.get(Calendar.MINUTE);
		return(((minute / minutesPerSlot) * minutesPerSlot) + minutesPerSlot);
	}

	/**
	 * Same rule for hours; the result can be 24.
	 */
	private static int roundUpHour(int hoursPerSlot, Calendar cal)
	{
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		return(((hour / hoursPerSlot) * hoursPerSlot) + hoursPerSlot);
	}
}
