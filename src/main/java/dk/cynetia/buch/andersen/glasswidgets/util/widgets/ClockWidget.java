/*
 * Builds a clock view with hour, colon, minute and AM/PM fields for the current moment in a chosen
 * time zone. setPattern must run before createViews, because both the zone and the hour pattern
 * are read only at render time.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.DateFormats;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeZones;

import java.util.Calendar;
import java.util.TimeZone;

public class ClockWidget extends RemoteWidget {
	
	private String pattern;
	private String timeZoneId;

	public ClockWidget(Context context) {
		super(context);
	}

	@Override
	protected RemoteViews createViews() {
		// A Calendar in the target zone makes the hour and minute fields report that zone's
		// wall-clock time rather than the device's.
		TimeZone tz = TimeZones.toTimeZone(timeZoneId);
		Calendar cal = Calendar.getInstance(tz);
		
		String hourStr = DateFormats.formatHour(pattern, cal);
		String minuteStr = DateFormats.formatMinute(cal);
		// The same pattern drives both the hour and the AM/PM text, while minutes need no pattern.
		String amPmStr = DateFormats.formatAmPm(pattern, cal);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.include_clock);
		views.setTextColor(R.id.clock_hours, textColor);
		views.setTextColor(R.id.clock_separator, textColor);
		views.setTextColor(R.id.clock_minutes, textColor);
		views.setTextColor(R.id.clock_ampm, textColor);

		views.setTextViewText(R.id.clock_hours, hourStr);
		views.setTextViewText(R.id.clock_separator, ":");
		views.setTextViewText(R.id.clock_minutes, minuteStr);
		views.setTextViewText(R.id.clock_ampm, amPmStr);
		views.setOnClickPendingIntent(R.id.clock, clickIntent);
		return views;
	}
	
	public void setPattern(String pattern, String timeZoneId) {
		this.pattern = pattern;
		this.timeZoneId = timeZoneId;
	}
}
