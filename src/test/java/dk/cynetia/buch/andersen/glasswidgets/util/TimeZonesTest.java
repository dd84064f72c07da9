/*
 * Checks the time zone setting that the clock and all-in-one settings screens share, and its
 * effect on a clock widget. The first test reads the list preference's values and labels. The
 * second changes the device default zone, sets the panel and zone preferences, leaves the screen,
 * and compares the rendered day and hour with calendars taken in the chosen zone. The device zone
 * is captured per test instance and restored afterwards, together with ClockService.release().
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.WidgetHost;
import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeZonesTest {

	/**
	 * Captured when JUnit creates the instance for each test, before any test changes the default.
	 */
	private final TimeZone deviceZone = TimeZone.getDefault();

	@After
	public void restore() {
		TimeZone.setDefault(deviceZone);
		ClockService.release();
	}

	@Test
	public void settingsOfferDefaultThenZonesByCurrentOffset() {
		for (Class<? extends PreferenceActivity> screen : List.of(ClockConfigureActivity.class, AllInOneConfigureActivity.class)) {
			// The screen is opened for id 3 without placing a widget; only its zone list is read.
			ListPreference zones = (ListPreference) settings(screen, 3).get().findPreference("timezone_key");
			CharSequence[] ids = zones.getEntryValues();
			CharSequence[] labels = zones.getEntries();

			// Index 0 is the Default entry; from index 1 on, zones are ordered by their offset at
			// the current instant, so each offset must be no greater than the next.
			assertEquals("Default", ids[0]);
			assertEquals("Phone default", labels[0]);
			long now = System.currentTimeMillis();
			for (int i = 2; i < ids.length; i++) {
				assertTrue(ids[i - 1] + " before " + ids[i], TimeZone.getTimeZone(ids[i - 1].toString()).getOffset(now)
						<= TimeZone.getTimeZone(ids[i].toString()).getOffset(now));
			}
			// A label is the city, a newline and the GMT offset; the earliest offset, Honolulu at
			// minus 10 hours, comes first, and half-hour offsets keep their minutes, as in +5:30.
			assertEquals("Honolulu\nGMT-10:00", labels[1]);
			assertEquals("Kolkata\nGMT+5:30", labels[List.of(ids).indexOf("Asia/Kolkata")]);
		}
	}

	@Test
	public void chosenZoneDrivesTheClockAndDatePanels() {
		// A day apart: the widget shows Honolulu's date and hour, not the device's.
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
		int widgetId = WidgetHost.place(ClockAppWidgetProvider.class, R.layout.widget_clock_layout);
		WidgetHost.runServices();
		ActivityController<? extends PreferenceActivity> settings = settings(ClockConfigureActivity.class, widgetId);
		((ListPreference) settings.get().findPreference("left_panel_content_key")).setValue("date");
		((ListPreference) settings.get().findPreference("right_panel_content_key")).setValue("clock");
		((ListPreference) settings.get().findPreference("timezone_key")).setValue("Pacific/Honolulu");
		// Calendars are taken before and after the screen closes, so a day or hour that rolls over
		// during the refresh still matches one of the two.
		Calendar before = Calendar.getInstance(TimeZone.getTimeZone("Pacific/Honolulu"));
		settings.pause().stop();
		WidgetHost.runServices();
		Calendar after = Calendar.getInstance(TimeZone.getTimeZone("Pacific/Honolulu"));

		// The left panel's second text is the day of the month and the right panel's first text is
		// the hour; both are compared as numbers, so leading zeros do not matter.
		String day = WidgetHost.texts(widgetId, R.id.widget_leftpanel).get(1);
		String hour = WidgetHost.texts(widgetId, R.id.widget_rightpanel).get(0);
		assertTrue(day, Integer.parseInt(day) == before.get(Calendar.DAY_OF_MONTH) || Integer.parseInt(day) == after.get(Calendar.DAY_OF_MONTH));
		assertTrue(hour, Integer.parseInt(hour) == before.get(Calendar.HOUR_OF_DAY) || Integer.parseInt(hour) == after.get(Calendar.HOUR_OF_DAY));
	}
}
