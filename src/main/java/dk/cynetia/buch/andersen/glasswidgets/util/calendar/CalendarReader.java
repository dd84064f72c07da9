/*
 * Reads the device calendar through the Android calendar content provider. It lists calendars as
 * an OptionList and fetches upcoming event instances as CalendarEvent objects. getEvents adds
 * sorting and paging, and queryEvents joins a time-window URI from buildInstancesUri with a filter
 * from buildSelection. It then turns each row into start and end Time values. Both queries return
 * null on a missing cursor or any thrown error, and close the cursor either way.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.StringResourceIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This implementation requires the READ_CALENDAR permission.
 */
public class CalendarReader extends CalendarProvider
{
    protected CalendarReader()
    {
    }

    /**
     * Builds a WHERE clause that keeps only instances not yet ended, measured by local Julian day
     * and minute of day, optionally limited to the given calendars.
     */
    private String buildSelection(String[] calendarIds)
    {
        Time time = new Time();
        time.setToNow();

        long timeInMillis = time.toMillis(true);
        int currentJulianDay = Time.getJulianDay(timeInMillis, time.gmtoff);
        // Minute of day: at 14:30 this is 870, so an instance ending today at minute 869 is
        // dropped and one ending at 870 is kept.
        int currentMinute = time.hour * 60 + time.minute;

        String selection = "(endDay > " + currentJulianDay + " or (endDay = " + currentJulianDay
                + " and endMinute >= " + currentMinute + "))";

        // Ids are joined unquoted, so {"3","7"} adds " and calendar_id in (3, 7)". A null or empty
        // array applies no calendar filter.
        if (calendarIds != null && calendarIds.length != 0)
        {
            selection += " and calendar_id in (" + calendarIds[0];
            for (int i = 1; i < calendarIds.length; i++)
                selection += ", " + calendarIds[i];
            selection += ")";
        }

        return selection;
    }

    private List queryEvents(Context context, String[] calendarIds, String sortOrder)
    {
        List list = new ArrayList();

        Cursor cursor = null;
        try
        {
            Uri uri = buildInstancesUri();
            String selection = buildSelection(calendarIds);

            ContentResolver resolver = context.getContentResolver();
            // Rows come back in instanceProjection order, which the index reads below depend on.
            cursor = resolver.query(uri, InstancesTable.instanceProjection, selection, null, sortOrder);

            // A missing cursor yields null, which differs from the empty list returned when
            // nothing matches.
            if (cursor == null)
            {
                Log.w("GlassWidgets", "fetchCalendarEvents failed - no cursor returned by the contentResolver");
                return null;
            }

            while (cursor.moveToNext())
            {
                long eventId = cursor.getLong(0);
                String title = cursor.getString(1);
                String eventLocation = cursor.getString(2);
                int allDayInt = cursor.getInt(3);
                long begin = cursor.getLong(4);
                long end = cursor.getLong(5);
                int startDay = cursor.getInt(6);
                int startMinute = cursor.getInt(7);
                int endDay = cursor.getInt(8);
                int endMinute = cursor.getInt(9);

                // setJulianDay sets midnight of that day. The minute of day then goes into the
                // minute field, and normalize carries it into hours, so 870 becomes 14:30.
                Time startTime = new Time();
                startTime.setJulianDay(startDay);
                startTime.minute = startMinute;
                startTime.normalize(false);
                Time endTime = new Time();
                endTime.setJulianDay(endDay);
                endTime.minute = endMinute;
                endTime.normalize(false);

                // All-day instances keep only the date, with the time zeroed.
                if(allDayInt == 1)
                {
                    startTime.allDay = true;
                    startTime.hour = 0;
                    startTime.minute = 0;
                    startTime.second = 0;
                    endTime.allDay = true;
                    endTime.hour = 0;
                    endTime.minute = 0;
                    endTime.second = 0;
                }
                else
                {
                    startTime.allDay = false;
                    endTime.allDay = false;
                }

                CalendarEvent calendarEvent = new CalendarEvent(eventId, title, eventLocation, startTime, endTime, begin, end);
                list.add(calendarEvent);
            }
        }
        catch (Throwable e)
        {
            Log.e("GlassWidgets", "fetchCalendarEvents failed", e);
            return null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

	private Uri buildInstancesUri() 
	{
        // The window runs from one day before now to one year ahead. The instances URI takes these
        // as begin and end milliseconds appended as path segments.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1);
        long startMillis = start.getTimeInMillis();

        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        long endMillis = end.getTimeInMillis();
        
        Uri.Builder uriBuilder = InstancesTable.instancesUri.buildUpon();
        ContentUris.appendId(uriBuilder, startMillis);
        ContentUris.appendId(uriBuilder, endMillis);
        return uriBuilder.build();
	}

    @Override
    public OptionList getCalendars(Context context)
    {
        OptionList optionList = new OptionList();
        Cursor cursor = null;
        try
        {
            Uri uri = CalendarsTable.calendarsUri;
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, CalendarsTable.calendarProjection, null, null, null);

            if (cursor == null)
            {
                Log.w("GlassWidgets", "fetchCalendars failed - no cursor returned by the contentResolver");
                return null;
            }

            while (cursor.moveToNext())
            {
                String id = cursor.getString(0);
                String name = cursor.getString(1);

                optionList.addOption(id, name, context.getString(StringResourceIds.calendar_unnamed_calendar_entry));
            }
            return optionList;
        }
        catch (Throwable e)
        {
            Log.w("GlassWidgets", "fetchCalendars failed", e);
            return null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public List getEvents(Context context, String[] calendarIds, int start, int limit)
    {
        // The limit rides on the sort order, so start is a row offset and limit a count. Start 10
        // with limit 5 gives "begin, title ASC limit 10,5", which is the eleventh to fifteenth
        // instances by begin time, then title.
        String sortOrder = "begin, title ASC limit " + start + "," + limit;
        return queryEvents(context, calendarIds, sortOrder);
    }

    @Override
    public Uri getEventsUri()
    {
        // This is the events table URI, not the instances URI used for the event queries.
        return EventsTable.eventsUri;
    }
}
