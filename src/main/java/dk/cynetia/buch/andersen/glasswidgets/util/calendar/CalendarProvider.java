/*
 * Abstract access to the device calendars through a lazily created singleton. The first call to
 * getInstance picks the subclass by API level, and later calls return that same object. Subclasses
 * list calendars as an OptionList, return a page of upcoming events and give the events content
 * URI.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendar;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.List;

public abstract class CalendarProvider {

	private static CalendarProvider instance;

	public static CalendarProvider getInstance() {
		if (instance != null) {
			return instance;
		}

		// CalendarContract, which ModernCalendarProvider needs, exists only from API 14 (Ice Cream
		// Sandwich).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			instance = new CalendarReader();
		} else {
			instance = new ModernCalendarProvider();
		}

		return instance;
	}

	public abstract OptionList getCalendars(Context context);

	/**
	 * start and limit select a page of results. ModernCalendarProvider passes them on as an SQL
	 * offset and count.
	 */
	public abstract List getEvents(Context context, String[] calendarIds,
			int start, int limit);

	public abstract Uri getEventsUri();

}
