/*
 * Static helpers that turn Calendar, Date, android.text.format.Time and millisecond values into
 * display strings, and compare Time values with the device's current time. The hour and AM/PM
 * helpers read the same time-format preference strings ("24_hour", "24", "12_hour", "12" and the
 * "without_leading_zero" variants), so a caller can pair them. Both give "-" for null or unknown
 * formats. The weekday and month name helpers upper-case their results. The other SimpleDateFormat
 * helpers return the pattern output unchanged.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormats {

  public static String formatHour(String timeFormat, Calendar calendar) {
    String hourFormat;
    if (timeFormat == null) {
      hourFormat = "-";
    } else if (timeFormat.equals("24_hour") || timeFormat.equals("24")) {
      hourFormat = String.format("%1$02d", calendar.get(Calendar.HOUR_OF_DAY));
    } else if (timeFormat.equals("24_hour_without_leading_zero")) {
      hourFormat = "" + calendar.get(Calendar.HOUR_OF_DAY);
    } else if (timeFormat.equals("12_hour") || timeFormat.equals("12")) {
      // Calendar.HOUR runs 0–11, so midnight and noon read 0 and are shown as 12; for example
      // 12:30 gives HOUR 0 and the result "12".
      int hour = calendar.get(Calendar.HOUR);
      if (hour == 0)
        hour = 12;
      hourFormat = String.format("%1$02d", hour);
    } else if (timeFormat.equals("12_hour_without_leading_zero")) {
      int hour = calendar.get(Calendar.HOUR);
      if (hour == 0)
        hour = 12;
      hourFormat = "" + hour;
    } else {
      hourFormat = "-";
    }

    return hourFormat;
  }

  public static String formatMinute(Calendar calendar) {
    int minuteOfHour = calendar.get(Calendar.MINUTE);
    return String.format("%1$02d", minuteOfHour);
  }

  public static String formatAmPm(String timeFormat, Calendar calendar) {
    String amPmFormat;
    if (timeFormat == null) {
      amPmFormat = "-";
    } else if (timeFormat.equals("24_hour") || timeFormat.equals("24") || timeFormat.equals("24_hour_without_leading_zero")) {
      // In 24-hour mode this returns two spaces, the same width as "AM" or "PM", rather than an
      // empty string.
      amPmFormat = "  ";
    } else if (timeFormat.equals("12_hour") || timeFormat.equals("12") || timeFormat.equals("12_hour_without_leading_zero")) {
      int amPm = calendar.get(Calendar.AM_PM);
      amPmFormat = (amPm == Calendar.AM) ? "AM" : "PM";
    } else {
      amPmFormat = "-";
    }

    return amPmFormat;
  }

  public static String formatWeekdayShort(Locale locale, Time time) {
    return formatWeekdayShort(locale, time.toMillis(false));
  }

  public static String formatWeekdayShort(Locale locale, long millis) {
    // "EE" is the locale's abbreviated weekday name. toUpperCase() with no argument uses the
    // default locale, not the one passed in.
    return new SimpleDateFormat("EE", locale).format(millis).toUpperCase();
  }

  public static String formatYear(Date date) {
    // Uses the default locale and time zone, as formatDayOfMonth does.
    return new SimpleDateFormat("yyyy").format(date);
  }

  public static String formatMonthShort(Date date, boolean forUi) {
    // With forUi false the month name is always US English, e.g. "JAN", whatever the device
    // language.
    Locale locale = forUi ? Locale.getDefault() : Locale.US;
    return new SimpleDateFormat("MMM", locale).format(date).toUpperCase();
  }

  public static String formatDayOfMonth(Date date) {
    return new SimpleDateFormat("dd").format(date);
  }

  public static String formatWeekdayFull(Locale locale, Date date) {
    return formatWeekdayFull(locale, date.getTime());
  }

  public static String formatWeekdayFull(Locale locale, long millis) {
    return new SimpleDateFormat("EEEE", locale).format(millis).toUpperCase();
  }

  public static boolean isToday(Time time) {
    Time now = new Time();
    now.setToNow();
    return isSameDay(time, now);
  }

  /**
   * Only the calendar fields are compared, not time zones or time of day.
   */
  public static boolean isSameDay(Time date1, Time date2) {
    return date1.year == date2.year
        && date1.month == date2.month
        && date1.monthDay == date2.monthDay;
  }

  public static boolean isWithinWeek(Time date) {
    Time now = new Time();
    now.setToNow();
    // Only the yearDay difference is bounded, so any earlier date in the same year passes. For
    // example yearDay 10 with today at 50 gives -40 < 7, which is true. A date in the next year
    // gives false.
    return date.year == now.year
        && date.yearDay - now.yearDay < 7;
  }

  public static boolean isSameYear(Time date) {
    Time now = new Time();
    now.setToNow();

    return date.year == now.year;
  }

  public static String formatTime(Locale locale, String hourMinuteFormat, Time time) {
    String format = "";
    // Any other value leaves the pattern empty, so the result is an empty string. A null argument
    // throws, unlike formatHour.
    if (hourMinuteFormat.equals("24_hour"))
      format = "HH:mm";
    else if (hourMinuteFormat.equals("24_hour_without_leading_zero"))
      format = "H:mm";
    else if (hourMinuteFormat.equals("12_hour"))
      format = "hh:mm a";
    else if (hourMinuteFormat.equals("12_hour_without_leading_zero"))
      format = "h:mm a";
    // toMillis(false) uses the Time's own isDst field when converting.
    return new SimpleDateFormat(format, locale).format(time.toMillis(false));
  }

  public static String formatDate(Locale locale, String dateFormatParameter, boolean includeYear, Time time) {
    String format = "";
    if (includeYear) {
      // Dotted orders are numeric. The "DDD"/"MMM" orders use the locale's abbreviated month name.
      if (dateFormatParameter.equals("DDMMYYYY"))
        format = "dd.MM.yyyy";
      else if (dateFormatParameter.equals("MMDDYYYY"))
        format = "MM.dd.yyyy";
      else if (dateFormatParameter.equals("YYYYMMDD"))
        format = "yyyy.MM.dd";
      else if (dateFormatParameter.equals("DDDMMMYYYY"))
        format = "dd MMM yyyy";
      else if (dateFormatParameter.equals("MMMDDDYYYY"))
        format = "MMM dd yyyy";
      else if (dateFormatParameter.equals("YYYYMMMDDD"))
        format = "yyyy MMM dd";
    } else {
      // Without the year, the year-first orders fall back to month-first: "YYYYMMDD" gives "MM.dd"
      // and "YYYYMMMDDD" gives "MMM dd".
      if (dateFormatParameter.equals("DDMMYYYY"))
        format = "dd.MM";
      else if (dateFormatParameter.equals("MMDDYYYY"))
        format = "MM.dd";
      else if (dateFormatParameter.equals("YYYYMMDD"))
        format = "MM.dd";
      else if (dateFormatParameter.equals("DDDMMMYYYY"))
        format = "dd MMM";
      else if (dateFormatParameter.equals("MMMDDDYYYY"))
        format = "MMM dd";
      else if (dateFormatParameter.equals("YYYYMMMDDD"))
        format = "MMM dd";
    }
    return new SimpleDateFormat(format, locale).format(time.toMillis(false));
  }

  public static String formatMonthFull(Date date, boolean forUi) {
    // Uses the same locale rule as formatMonthShort. "MMMM" gives the full month name, e.g.
    // "JANUARY" for US.
    Locale locale = forUi ? Locale.getDefault() : Locale.US;

    return new SimpleDateFormat("MMMM", locale).format(date).toUpperCase();
  }
}
