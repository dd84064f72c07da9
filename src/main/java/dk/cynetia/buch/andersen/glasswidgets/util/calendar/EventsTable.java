package dk.cynetia.buch.andersen.glasswidgets.util.calendar;

import android.net.Uri;

/**
 * Holds the content URI of the calendar provider's events table.
 */
public final class EventsTable
{
    /** Content resource for accessing events */
    public static final Uri eventsUri = Uri.parse("content://com.android.calendar/events");
}
