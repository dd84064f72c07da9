package dk.cynetia.buch.andersen.glasswidgets.util.calendar;

import android.net.Uri;

/**
 * getCalendars reads the columns by index, with _id at 0 and name at 1.
 */
public final class CalendarsTable
{
    /** Projection of calendar attributes to fetch when enumerating calendars */
    public static final String[] calendarProjection = new String[]
    {
        "_id",
        "name"
    };
    /** Content resource for accessing calendars */
    public static final Uri calendarsUri = Uri.parse("content://com.android.calendar/calendars");
}
