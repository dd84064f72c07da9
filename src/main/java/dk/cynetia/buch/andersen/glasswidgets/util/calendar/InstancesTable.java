/*
 * Names the calendar instances URI and the columns read for each instance.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendar;

import android.net.Uri;

public final class InstancesTable
{
    public static final Uri instancesUri = Uri.parse("content://com.android.calendar/instances/when");
    /**
     * CalendarReader reads rows by index, so this order is fixed, from event_id at 0 to endMinute
     * at 9.
     */
    public static final String[] instanceProjection = new String[]
    {
        "event_id",
        "title",
        "eventLocation",
        "allDay",
        "begin",
        "end",
        "startDay",
        "startMinute",
        "endDay",
        "endMinute"
    };
}
