/*
 * Reads calendars and upcoming event instances from the CalendarContract provider. getEvents
 * builds the sort and limit clause. queryEvents then queries the Instances table over a window
 * from one day ago to one year ahead. buildSelection keeps only instances that have not yet ended,
 * optionally limited to the chosen calendar ids. Each row becomes a CalendarEvent. Both query
 * methods return null when the resolver gives no cursor or anything throws, and they close the
 * cursor whenever one was returned.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendar;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.StringResourceIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lint is suppressed because CalendarProvider creates this class only on API 14 or later.
 */
@SuppressLint("NewApi")
public class ModernCalendarProvider extends CalendarProvider {
  private static final String[] calendarProjection = new String[]{"_id", "name"};

  /**
   * queryEvents reads the columns by index 0–9, so this order must not change.
   */
  public static final String[] eventProjection = new String[]
          {"event_id", "title", "eventLocation", "allDay", "begin", "end", "startDay", "startMinute", "endDay", "endMinute"};

  protected ModernCalendarProvider() {
  }

  private String buildSelection(String[] calendars) {
    Time now = new Time();
    now.setToNow();
    // Gives today's local Julian day to compare with the endDay column. For example, at 14:35
    // minutesPastMidnight is 875.
    int currentJulianDay = Time.getJulianDay(now.toMillis(true), now.gmtoff);
    int minutesPastMidnight = now.hour * 60 + now.minute;
    // Keeps instances that end on a later day, or that end today at or after the current minute.
    // An event ending at 14:35 therefore still shows at 14:35.
    String selection = "(endDay > " + currentJulianDay + " or (endDay = " + currentJulianDay + " and endMinute >= " + minutesPastMidnight + "))";
    if (calendars != null && calendars.length != 0) {
      // Ids are joined as-is into the SQL, e.g. {"1","4"} gives " and calendar_id in (1, 4)". A
      // null or empty array adds no calendar filter.
      selection += " and calendar_id in (" + calendars[0];
      for (int i = 1; i < calendars.length; ++i) {
        selection += ", " + calendars[i];
      }
      selection += ")";
    }
    return selection;
  }

  private List queryEvents(Context context, String[] calendars, String sortOrder) {
    Cursor cursor = null;
    try {
      ArrayList list = new ArrayList();

      Uri uri = buildInstancesUri();
      String selection = buildSelection(calendars);
      cursor = context.getContentResolver().query(uri, eventProjection, selection, null, sortOrder);
      if (cursor == null) {
        Log.w("GlassWidgets", "fetchCalendarEvents failed - no cursor returned by the contentResolver");
        return null;
      }
      while (cursor.moveToNext()) {
        // These indices follow eventProjection.
        long id = cursor.getLong(0);
        String title = cursor.getString(1);
        String location = cursor.getString(2);
        int allDay = cursor.getInt(3);
        long begin = cursor.getLong(4);
        long end = cursor.getLong(5);
        int startDay = cursor.getInt(6);
        int startMinute = cursor.getInt(7);
        int endDay = cursor.getInt(8);
        int endMinute = cursor.getInt(9);

        Time startTime = new Time();
        // setJulianDay sets local midnight of that day. normalize then rolls the minutes into
        // hours, e.g. 870 becomes 14:30.
        startTime.setJulianDay(startDay);
        startTime.minute = startMinute;
        startTime.normalize(false);
        Time endTime = new Time();
        endTime.setJulianDay(endDay);
        endTime.minute = endMinute;
        endTime.normalize(false);

        // All-day events start and end at midnight.
        if (allDay == 1) {
          startTime.allDay = true;
          startTime.hour = 0;
          startTime.minute = 0;
          startTime.second = 0;
          endTime.allDay = true;
          endTime.hour = 0;
          endTime.minute = 0;
          endTime.second = 0;
        } else {
          startTime.allDay = false;
          endTime.allDay = false;
        }

        // begin and end are passed through as the instance's bounds in milliseconds.
        CalendarEvent entry = new CalendarEvent(id, title, location, startTime, endTime, begin, end);
        list.add(entry);
      }
      return list;
    } catch (Throwable th) {
      Log.e("GlassWidgets", "fetchCalendarEvents failed", th);
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private Uri buildInstancesUri() {
    Calendar calendarStart = Calendar.getInstance();
    // The range starts a day back so instances that began up to a day earlier fall inside it.
    // Instances more than a year ahead are not returned.
    calendarStart.add(Calendar.DAY_OF_MONTH, -1);
    long startMillis = calendarStart.getTimeInMillis();
    Calendar calendarEnd = Calendar.getInstance();
    calendarEnd.add(Calendar.YEAR, 1);
    long endMillis = calendarEnd.getTimeInMillis();
    Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
    // The Instances URI takes the range start and end in milliseconds as path segments, in that
    // order.
    ContentUris.appendId(uriBuilder, startMillis);
    ContentUris.appendId(uriBuilder, endMillis);
    return uriBuilder.build();
  }

  @Override
  public OptionList getCalendars(Context context) {

    OptionList list = new OptionList();
    Cursor cursor = null;
    try {
      Uri uri = CalendarContract.Calendars.CONTENT_URI;
      cursor = context.getContentResolver().query(uri, calendarProjection,
              null, null, null);
      if (cursor == null) {
        Log.w("GlassWidgets",
                "fetchCalendars failed - no cursor returned by the contentResolver");
        return null;
      }

      // addOption drops rows with an empty or null id and puts the unnamed-calendar label where
      // the name is missing.
      while (cursor.moveToNext()) {
        String id = cursor.getString(0);
        String name = cursor.getString(1);
        list.addOption(
                id,
                name,
                context.getString(StringResourceIds.calendar_unnamed_calendar_entry));
      }

      return list;
    } catch (Throwable th) {
      Log.w("GlassWidgets", "fetchCalendars failed", th);
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  @Override
  public List getEvents(Context context, String[] calendars, int start,
                        int limit) {
    // The two numbers are passed on as SQL "limit offset,count".
    String sortOrder = "begin, title ASC limit " + start + "," + limit;
    return queryEvents(context, calendars, sortOrder);
  }

  @Override
  public Uri getEventsUri() {
    // This is the Events table URI, not the Instances URI that queryEvents queries.
    return CalendarContract.Events.CONTENT_URI;
  }
}
