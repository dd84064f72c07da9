/*
 * Builds the time-zone picker options. readTimeZones parses zone ids and names from an XML
 * resource. addTimeZone turns each zone into a map with "id", "name", a "gmt" label and the raw
 * "offset" in milliseconds, all taken at one current instant. getTimeZoneOptions sorts the maps by
 * offset and then adds a "Default" entry first. toTimeZone maps that "Default" id back to the
 * device zone.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimeZones {
  public static List getTimeZoneOptions(Context context) {
    TimeZoneComparator comparator = new TimeZoneComparator("offset");
    List list = readTimeZones(context);
    Collections.sort(list, comparator);
    HashMap map = new HashMap();
    map.put("id", "Default");
    map.put("name", context.getString(StringResourceIds.default_timezone_label));
    // Added after sorting. This map has no "offset" key, so the comparator would have put it last.
    list.add(0, map);
    return list;
  }

  public static TimeZone toTimeZone(String timeZoneId) {
    // Other ids go to TimeZone.getTimeZone, which returns GMT for ids it does not know. A null id
    // throws.
    if (timeZoneId.equals("Default"))
      return TimeZone.getDefault();
    else
      return TimeZone.getTimeZone(timeZoneId);
  }

  private static void addTimeZone(List list, String id, String name, long time) {
    HashMap map = new HashMap();
    map.put("id", id);
    map.put("name", name);
    TimeZone zone = TimeZone.getTimeZone(id);
    // The offset at the given instant includes daylight saving, so the label reflects the current
    // season.
    int offset = zone.getOffset(time);
    int absOffset = Math.abs(offset);
    StringBuilder builder = new StringBuilder();
    builder.append("GMT");
    if (offset < 0)
      builder.append('-');
    else
      builder.append('+');
    // Example: an offset of 19800000 ms gives 5 hours, and 330 minutes % 60 gives 30, so the label
    // is "GMT+5:30". The hour is not zero-padded.
    builder.append(absOffset / (60 * 60 * 1000));
    builder.append(':');
    int minutes = (absOffset / (60 * 1000)) % 60;
    // Pads single-digit minutes so a whole-hour zone reads "GMT+1:00", not "GMT+1:0".
    if (minutes < 10) {
      builder.append('0');
    }
    builder.append(minutes);

    map.put("gmt", builder.toString());
    // Stored as an Integer, which is the Comparable value TimeZoneComparator sorts on.
    map.put("offset", offset);
    list.add(map);
  }

  private static List readTimeZones(Context context) {
    ArrayList<HashMap> timeZones = new ArrayList<HashMap>();
    // Taken once so every zone's offset is computed for the same moment.
    long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
    try {
      XmlResourceParser parser = context.getResources().getXml(TimezoneResourceIds.timezones);
      // Advances to the first start tag, the root element.
      do {
        if (parser.next() == XmlPullParser.START_TAG) {
          break;
        }
      } while (true);
      // Steps past the root start tag to reach its children.
      parser.next();
      do {
        // An end tag reached directly here ends the list.
        if (parser.getEventType() == XmlPullParser.END_TAG) {
          break;
        }

        // Skips text between elements. If the document ends first, the parser is closed and the
        // zones read so far are returned.
        while (parser.getEventType() != XmlPullParser.START_TAG) {
          if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
            parser.close();
            return timeZones;
          }
          parser.next();
        }
        if (parser.getName().equals("timezone")) {
          // Attribute index 0 is taken as the zone id whatever its name. nextText reads the
          // element's text and leaves the parser on its end tag.
          addTimeZone(timeZones, parser.getAttributeValue(0), parser.nextText(), currentTimeInMillis);
        }
        // Moves to the current element's end tag, so other element types are passed over before
        // the next child.
        do {
          if (parser.getEventType() == XmlPullParser.END_TAG) {
            break;
          }
          parser.next();
        } while (true);
        parser.next();
      } while (true);
      parser.close();
    } catch (XmlPullParserException e) {
      Log.e("GlassWidgets", "Ill-formatted timezones.xml file");
    } catch (IOException e) {
      Log.e("GlassWidgets", "Unable to read timezones.xml file");
    }
    return timeZones;

  }
}
