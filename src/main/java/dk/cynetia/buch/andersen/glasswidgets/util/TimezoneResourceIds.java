/*
 * Holds the id of the XML resource that TimeZones parses for its zone list.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

public final class TimezoneResourceIds {

  public static final int timezones;

  static {
    timezones = 2130968586;
  }
}
