/*
 * One calendar event instance. It carries ids, title and location, start and end as Time values,
 * and the raw begin and end instants in milliseconds.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendar;

import android.text.format.Time;

public class CalendarEvent {

  public final long eventId;
  public final Time startTime;
  public final Time endTime;
  public final String title;
  /**
   * The only field that is not final, so it can be changed after construction.
   */
  public String location;
  public final long beginMillis;
  public final long endMillis;

  public CalendarEvent(long eventId, String title, String location,
                       Time startTime, Time endTime, long beginMillis, long endTimeMillis) {
    this.eventId = eventId;
    this.title = title;
    this.location = location;
    this.startTime = startTime;
    this.endTime = endTime;
    this.beginMillis = beginMillis;
    // The endTimeMillis parameter is stored in endMillis.
    this.endMillis = endTimeMillis;
  }
}
