/*
 * Shows today's date on three lines in a chosen time zone, arranged by a date-order code and named
 * in the device locale or in US English. setDateConfig must run before createViews, because
 * dateOrder is compared there.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.DateFormats;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeZones;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateWidget extends RemoteWidget {
	
	private String dateOrder;
	private boolean localized;
	private String timeZoneId;

	public DateWidget(Context context) {
		super(context);
	}

	@Override
	protected RemoteViews createViews() {
		TimeZone tz = TimeZones.toTimeZone(timeZoneId);
		// DateFormats formats in the device's zone, so the instant is moved by the difference to tz.
		long now = Calendar.getInstance(tz).getTimeInMillis();
		// For example, device zone UTC+1 and tz UTC+9 give offsets of 3600000 and 32400000 ms, so
		// 8 hours are added and device-zone formatting shows the wall time in tz. Both offsets are
		// taken at now, so daylight saving in either zone is included.
		Date date = new Date(now + tz.getOffset(now) - TimeZone.getDefault().getOffset(now));
		// The localized flag is also passed straight to the month formatters, while weekday names
		// use this locale.
		Locale locale = localized ? Locale.getDefault() : Locale.US;
		
		String line1, line2, line3;
		// DDMMYYYY gives weekday, day of month, then "short month, year". DDDMMMYYYY is the same
		// but with the full month name.
		if (dateOrder.equals("DDMMYYYY")) {
			line1 = DateFormats.formatWeekdayFull(locale,date);
			line2 = DateFormats.formatDayOfMonth(date);
			String month = DateFormats.formatMonthShort(date, localized);
			line3 = month + ", " + DateFormats.formatYear(date);
		} else if (dateOrder.equals("DDDMMMYYYY")) {
			line1 = DateFormats.formatWeekdayFull(locale,date);
			line2 = DateFormats.formatDayOfMonth(date);
			String month = DateFormats.formatMonthFull(date, localized);
			line3 = month + ", " + DateFormats.formatYear(date);
		} else if (dateOrder.equals("MMDDYYYY")) {
			String month = DateFormats.formatMonthShort(date, localized);
			line1 = month + ", " + DateFormats.formatWeekdayFull(locale,date);
			line2 = DateFormats.formatDayOfMonth(date);
			line3 = DateFormats.formatYear(date);
		} else if (dateOrder.equals("MMMDDDYYYY")) {
			String month = DateFormats.formatMonthFull(date, localized);
			line1 = month + ", " + DateFormats.formatWeekdayFull(locale,date);
			line2 = DateFormats.formatDayOfMonth(date);
			line3 = DateFormats.formatYear(date);
		} else if (dateOrder.equals("YYYYMMDD")) {
			String month = DateFormats.formatMonthShort(date, localized);
			line1 = DateFormats.formatYear(date) + ", " + month;
			line2 = DateFormats.formatDayOfMonth(date);
			line3 = DateFormats.formatWeekdayFull(locale,date);
		} else {
			String month = DateFormats.formatMonthFull(date, localized);
			line1 = DateFormats.formatYear(date) + ", " + month;
			line2 = DateFormats.formatDayOfMonth(date);
			line3 = DateFormats.formatWeekdayFull(locale,date);
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.include_date);
		views.setTextColor(R.id.date_line1, textColor);
		views.setTextColor(R.id.date_line2, textColor);
		views.setTextColor(R.id.date_line3, textColor);
		views.setTextViewText(R.id.date_line1, line1);
		views.setTextViewText(R.id.date_line2, line2);
		views.setTextViewText(R.id.date_line3, line3);
		views.setOnClickPendingIntent(R.id.xclick, clickIntent);
		return views;
	}
	
	public void setDateConfig(String dateOrder, boolean localized, String timeZoneId) {
		this.dateOrder = dateOrder;
		this.localized = localized;
		this.timeZoneId = timeZoneId;
	}
}
