/*
 * Robolectric tests of what each All-in-One panel shows once configured, using the helpers of
 * AllInOneWidgetTest. configured places a widget and leaves its settings screen, update writes
 * per-widget preferences and sends an update broadcast, and tap clicks a view. fire runs a
 * scheduled alarm's intent, and every helper finishes by draining queued services. Each test
 * starts the StandInServer first and stops AllInOneService's observers afterwards. Time-dependent
 * texts are compared against clock readings formatted just before and just after the action.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.app;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.runServices;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.texts;
import static dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneWidgetTest.OSLO;
import static dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneWidgetTest.configured;
import static dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneWidgetTest.fire;
import static dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneWidgetTest.prefs;
import static dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneWidgetTest.tap;
import static dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneWidgetTest.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.WidgetHost;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** What each panel kind shows in the All-in-One widget, and its weather refreshes (issue 6, jobs 4 and 5). */
@RunWith(RobolectricTestRunner.class)
public class AllInOnePanelsTest {

	/**
	 * The action prefix shared with AllInOneWidgetTest, from which alarm action names are built.
	 */
	static final String A = AllInOneWidgetTest.A;

	@Before
	public void startStandIns() {
		WidgetHost.server();
	}

	@After
	public void stopObservers() {
		// Runs after every test so that observers started during one test are stopped before the
		// next one.
		AllInOneService.stopObservers();
	}

	/**
	 * Formats the current time in the zone, upper-cases it and splits it on '|' so each field
	 * matches one TextView. For example, 'hh|:|mm|a' at 14:05 in an English locale gives [02, :,
	 * 05, PM].
	 */
	static List<String> now(String pattern, TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		format.setTimeZone(zone);
		return Arrays.asList(format.format(new Date()).toUpperCase().split("\\|"));
	}

	/**
	 * Reads one TextView inside a panel. A missing view or a view that is not a TextView fails
	 * with an exception.
	 */
	static String text(int id, int panelId, int viewId) {
		return ((TextView) WidgetHost.view(id).findViewById(panelId).findViewById(viewId)).getText().toString();
	}

	// Job 4
	@Test
	public void weatherAndForecastPanelsShowTheWeather() {
		int id = configured("Oslo");

		// Only the top-right panel is switched to forecast; the top-left keeps the default weather
		// panel.
		update(id, "top_right_panel_content_key", "forecast");

		assertEquals(OSLO, texts(id, R.id.panelTopLeft));
		// add runs before format, so i = 0 is tomorrow and i = 2 is three days out.
		String[] days = new String[3]; // tomorrow and the two days after
		Calendar day = Calendar.getInstance();
		for (int i = 0; i < 3; i++) {
			day.add(Calendar.DAY_OF_MONTH, 1);
			days[i] = new SimpleDateFormat("EEEE").format(day.getTime()).toUpperCase();
		}
		// Three days in layout order, each given as its name, then low/high, then condition.
		assertEquals(Arrays.asList(days[0], "-5°/0°C", "Cloudy", days[1], "-4°/1°C", "Snow", days[2], "-8°/-2°C", "Sunny"),
				texts(id, R.id.panelTopRight));
	}

	// Job 4
	@Test
	public void clockDateAndAlarmPanelsFollowTheirSettings() {
		// NEXT_ALARM_FORMATTED is set before configuring, so the alarm panel has a value to show.
		Settings.System.putString(app().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mon 07:00");
		int id = configured("Oslo");
		TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");

		// The clock is formatted before and after the update and either reading may match, which
		// covers a minute boundary passing during the update.
		List<String> before = now("hh|:|mm|a", tokyo);
		// Top-left becomes the alarm panel, while the timezone and the 12-hour format apply to the
		// clock in top-right.
		update(id, "top_left_panel_content_key", "alarm", "timezone_key", "Asia/Tokyo", "time_format_key", "12_hour");
		List<String> clock = texts(id, R.id.panelTopRight);
		assertTrue(clock + " " + before, clock.equals(before) || clock.equals(now("hh|:|mm|a", tokyo)));
		assertEquals(Arrays.asList("ALARM MON 07:00"), texts(id, R.id.panelTopLeft));

		before = now("EEEE|dd|MMM, yyyy", TimeZone.getDefault());
		// Setting the zone back to Default makes the date panel follow the device zone, which is
		// checked the same way.
		update(id, "timezone_key", "Default");
		List<String> date = texts(id, R.id.panelCenterLeft);
		assertTrue(date + " " + before, date.equals(before) || date.equals(now("EEEE|dd|MMM, yyyy", TimeZone.getDefault())));
	}

	// Job 4
	@Test
	public void eventsPanelListsFourEventsAndScrollsByFour() {
		long calendar = WidgetHost.calendar("Home");
		// Rounded down to the whole minute, so 12:34:56.789 becomes 12:34:00.000 and the HH:mm
		// shown matches the event start exactly.
		long start = WidgetHost.syncClock() / 60000 * 60000;
		WidgetHost.event(calendar, "Dentist", start, start + 3600000L, false);
		// Events on days 1 to 5 make six events in all: four fill the first page and two fill the
		// second.
		for (int day = 1; day <= 5; day++) {
			WidgetHost.event(calendar, "Event " + day, start + day * 86400000L, start + day * 86400000L + 3600000L, false);
		}
		int id = configured("Oslo");

		String line1 = text(id, R.id.panelCenterRight, R.id.line1);
		assertTrue(line1.endsWith("Dentist"));
		assertTrue(text(id, R.id.panelCenterRight, R.id.line4).endsWith("Event 3"));
		// Page two holds Event 4 and Event 5, so line3 is empty.
		tap(id, R.id.panelCenterRight, R.id.buttonForward);
		assertTrue(text(id, R.id.panelCenterRight, R.id.line1).endsWith("Event 4"));
		assertTrue(text(id, R.id.panelCenterRight, R.id.line2).endsWith("Event 5"));
		assertEquals("", text(id, R.id.panelCenterRight, R.id.line3));
		tap(id, R.id.panelCenterRight, R.id.buttonForward); // past the end: back to the start
		assertEquals(line1, text(id, R.id.panelCenterRight, R.id.line1));
		tap(id, R.id.panelCenterRight, R.id.buttonBack); // back from the start stays there
		assertEquals(line1, text(id, R.id.panelCenterRight, R.id.line1));
		// today's event: its time, then its title (issue 5)
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(start)) + " Dentist", line1);
	}

	// Job 4
	@Test
	public void newsPanelsScrollAutoScrollAndOpenTheItemFromTheLabel() {
		int id = configured("Oslo");

		// Forward from item 1 shows item 2 of 3.
		tap(id, R.id.panelBottomRight, R.id.feed_buttonForward);
		assertTrue(text(id, R.id.panelBottomRight, R.id.feed).startsWith("2/3: Night train"));
		// 29 seconds after the manual scroll, the auto-scroll alarm leaves item 2 in place. After
		// 2 more seconds, 31 in all, it moves to item 3, which pins the threshold between those
		// two values.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
		fire(id, A + "news.scroll.auto");
		assertTrue(text(id, R.id.panelBottomRight, R.id.feed).startsWith("2/3: "));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		fire(id, A + "news.scroll.auto");
		assertTrue(text(id, R.id.panelBottomRight, R.id.feed).startsWith("3/3: Library"));

		// Tapping the label opens the item now shown in the news panel, item 3, as ACTION_VIEW
		// with its link.
		tap(id, R.id.panelBottomLeft, R.id.xclick);
		Intent browser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://feeds.example/world/library"), browser.getData());
	}

	/**
	 * Backdates the cached weather by 7200000 ms, which is two hours, so the test's next
	 * background refresh fetches again.
	 */
	static void makeWeatherStale(int id) {
		ContentValues weather = CacheStore.getWeather(app(), id);
		weather.put("timestamp", System.currentTimeMillis() - 7200000L);
		CacheStore.setWeather(app(), id, weather);
	}

	// Job 5: background (alarm) and user (row button) refresh
	@Test
	public void backgroundRefreshKeepsWeatherOnFailureAndUserRefreshClearsIt() {
		int id = configured("Oslo");

		makeWeatherStale(id);
		prefs().edit().putString("location_key" + id, "London").commit();
		// London is fetched and shown in full.
		fire(id, A + "clock.refreshweather.background");
		assertEquals(Arrays.asList("LONDON", "8°C", "Fog 6°/10°C"), texts(id, R.id.panelTopLeft));

		makeWeatherStale(id);
		prefs().edit().putString("location_key" + id, "Atlantis").commit();
		// For Atlantis the fetch fails; the name changes but the cached London temperature and
		// condition remain.
		fire(id, A + "clock.refreshweather.background");
		assertEquals(Arrays.asList("ATLANTIS", "8°C", "Fog 6°/10°C"), texts(id, R.id.panelTopLeft));

		// The row button is a user refresh. After the same failure the cached values are cleared
		// and only '?' shows.
		tap(id, 0, R.id.buttonTopA);
		assertEquals(Arrays.asList("ATLANTIS", "?"), texts(id, R.id.panelTopLeft));
	}

	// Job 5
	@Test
	public void locationUpdateStoresThePlaceAndRefreshesTheWeather() {
		// Starts with no location, then switches geolocation on and updates the widget before any
		// location is simulated.
		int id = configured("");
		prefs().edit().putBoolean("geolocation_key" + id, true).commit();
		update(id);

		Location copenhagen = new Location(LocationManager.GPS_PROVIDER);
		copenhagen.setLatitude(55.68);
		copenhagen.setLongitude(12.57);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(copenhagen);
		// idle delivers the simulated fix on the main looper, and runServices then runs the
		// service work it queued.
		shadowOf(Looper.getMainLooper()).idle();
		runServices();

		// The stored location is 'GPS:' followed by latitude and longitude.
		assertEquals("GPS:55.68,12.57", prefs().getString("location_key" + id, null));
		assertEquals(Arrays.asList("Current location", "5°C", "Rain 3°/7°C"), texts(id, R.id.panelTopLeft));
	}

	// Job 5
	@Test
	public void forecastScreenHandsItsWeatherBackToTheWidget() {
		int id = configured("");
		// The top-left panel's app is the forecast action, stored as an intent URI. The tap
		// therefore starts the forecast screen with London.
		update(id, "location_key", "London",
				"top_left_panel_app_key", new Intent("com.example.glasswidgets.open.weatherforecast").toUri(Intent.URI_INTENT_SCHEME));
		tap(id, R.id.panelTopLeft, R.id.xclick);
		Intent forecast = shadowOf(app()).getNextStartedActivity();

		// AsyncTask work runs inline on the calling thread, so the forecast fetch completes during
		// setup.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(ForecastActivity.class, forecast).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// idle delivers results posted to the main thread, and runServices runs the service the
		// forecast screen started to hand the weather back.
		runServices();

		assertEquals(Arrays.asList("LONDON", "8°C", "Fog 6°/10°C"), texts(id, R.id.panelTopLeft));
	}
}
