/*
 * Robolectric tests that drive the clock widget: placed() puts a widget on the host and writes its
 * settings straight into its preferences, then each test taps views, fires scheduled alarms or
 * sends broadcasts, and reads back panel texts, icons, alarm actions, preferences and the weather
 * cache. runServices follows every step, so the queued service work has drawn before anything is
 * asserted. Weather comes from the server started before each test, and the weather cache is
 * seeded with cached() to tell cached values from fetched ones. Expectations that follow the clock
 * go through steady(), which repeats a step until the minute did not change during it.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Supplier;

/** The Clock widget's jobs, run from its provider, configure activity and service. */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

	/**
	 * TICK and BACKGROUND are the actions of the clock tick alarm and the background weather
	 * alarm, as returned by alarms().
	 */
	private static final String ACTION = "com.example.appwidget.clock.";
	private static final String TICK = ACTION + "refreshclock";
	private static final String BACKGROUND = ACTION + "refreshweather.background";
	/**
	 * The observed setting for the next alarm: nextAlarmChanged notifies it, and disabling must
	 * leave it without observers.
	 */
	private static final Uri NEXT_ALARM = Uri.withAppendedPath(Settings.System.CONTENT_URI, Settings.System.NEXT_ALARM_FORMATTED);
	private final Locale locale = Locale.getDefault();

	@Before
	public void startServer() {
		server();
	}

	@After
	public void release() {
		// Releases what ClockService holds between tests, then restores the default locale that
		// tests may change.
		ClockService.release();
		Locale.setDefault(locale);
	}

	@Test
	public void placedWidgetIsDrawnWithHintsAndTheTickIsScheduled() {
		int id = placed();
		assertEquals(Arrays.asList("Tap to set up this widget"), texts(id, R.id.widget_leftpanel));
		assertEquals(Arrays.asList("Tap to set up the clock"), texts(id, R.id.widget_rightpanel));
		assertEquals(R.drawable.gear_selector, icon(id, R.id.widget_openpreferences));
		assertEquals(R.drawable.sunny_wait_image, icon(id, R.id.widget_weathericon));
		assertEquals(Arrays.asList(TICK), alarms());
		// Tapping the left hint draws the default panels: weather without a location, and the
		// clock, whose separator ":" is the second text.
		tap(id, R.id.widget_leftpanel);
		assertEquals(Arrays.asList("No location", "?", "Set a location in the settings"), texts(id, R.id.widget_leftpanel));
		assertEquals(":", texts(id, R.id.widget_rightpanel).get(1));
	}

	@Test
	public void configureActivityLoadsAndSavesSettingsAndInitSetsDefaultPanels() {
		int id = placed("time_format", "12_hour", "location", "Sydney");
		// A fresh cache for Sydney; after the location changes to Oslo, the drawn weather must
		// come from a fetch, not from this cache.
		CacheStore.setWeather(app(), id, cached(System.currentTimeMillis()));
		ActivityController<ClockConfigureActivity> settings = settings(ClockConfigureActivity.class, id);
		assertEquals("12_hour", ((ListPreference) settings.get().findPreference("time_format_key")).getValue());
		EditTextPreference location = (EditTextPreference) settings.get().findPreference("location_key");
		assertEquals("Sydney", location.getText());
		// The listener only decides whether the change is accepted; setText then stores the value,
		// as the framework does after acceptance.
		assertTrue(location.getOnPreferenceChangeListener().onPreferenceChange(location, "Oslo"));
		location.setText("Oslo");
		assertTrue(leave(settings, id));
		runServices();

		assertEquals("weather", prefs().getString("left_panel_content_key" + id, null));
		assertEquals("clock", prefs().getString("right_panel_content_key" + id, null));
		// With a weather panel in use, the background weather alarm joins the tick.
		assertEquals(Arrays.asList(TICK, BACKGROUND), alarms());
		assertEquals(Arrays.asList("OSLO", "-3°C", "Light snow -6°/-1°C"), texts(id, R.id.widget_leftpanel));
		// The fourth right-panel text is the AM/PM marker in the 12-hour format.
		assertTrue(texts(id, R.id.widget_rightpanel).get(3).matches("AM|PM"));
	}

	@Test
	public void weatherIconRefetchesStaleCacheInTheChosenUnit() {
		int id = placed("left_panel_content", "weather", "right_panel_content", "forecast", "location", "Copenhagen",
				"temperature_unit", "F");
		// Timestamp 0 makes the cache stale, so tapping the icon fetches again, in Fahrenheit.
		CacheStore.setWeather(app(), id, cached(0));
		tap(id, R.id.widget_weathericon);
		assertEquals(Arrays.asList("COPENHAGEN", "41°F", "Rain 37°/45°F"), texts(id, R.id.widget_leftpanel));
		List<String> forecast = texts(id, R.id.widget_rightpanel);
		// The forecast panel holds three texts per day (day name, range, condition); subList(6, 9)
		// is the third day.
		assertEquals(Arrays.asList(day(1), "36°/43°F", "Showers"), forecast.subList(0, 3));
		assertEquals(Arrays.asList(day(3), "37°/46°F", "Windy"), forecast.subList(6, 9));
	}

	@Test
	public void weatherRefreshKeepsFreshCacheClearsWithoutLocationAndOnUserFailureOnly() {
		int id = placed("left_panel_content", "weather", "location", "Oslo");
		CacheStore.setWeather(app(), id, cached(System.currentTimeMillis()));
		tap(id, R.id.widget_weathericon);
		// A fresh cache is drawn as it is, without a fetch.
		assertEquals(Arrays.asList("OSLO", "1°C", "Old"), texts(id, R.id.widget_leftpanel));

		set(id, "location", "Atlantis");
		CacheStore.setWeather(app(), id, cached(0));
		// A background refresh that fails for an unknown place keeps the stale cache and only
		// redraws the name.
		fire(BACKGROUND);
		assertEquals(Arrays.asList("ATLANTIS", "1°C", "Old"), texts(id, R.id.widget_leftpanel));
		// A refresh the user asked for that fails clears the cache and draws "?".
		tap(id, R.id.widget_weathericon);
		assertNull(CacheStore.getWeather(app(), id));
		assertEquals(Arrays.asList("ATLANTIS", "?"), texts(id, R.id.widget_leftpanel));

		set(id, "location", "");
		CacheStore.setWeather(app(), id, cached(System.currentTimeMillis()));
		// With no location, even a fresh cache is cleared on a background refresh.
		fire(BACKGROUND);
		assertNull(CacheStore.getWeather(app(), id));
		assertEquals(Arrays.asList("No location", "?", "Set a location in the settings"), texts(id, R.id.widget_leftpanel));
	}

	@Test
	public void clockTickRepaintsEveryClockInItsZoneAndFormat() {
		// Each row holds a zone, a time_format setting and the SimpleDateFormat hour pattern it
		// should match.
		String[][] clocks = {{"Asia/Kolkata", "24_hour", "HH"}, {"America/New_York", "24_hour_without_leading_zero", "H"},
				{"Australia/Adelaide", "12_hour", "hh"}, {"Europe/London", "12_hour_without_leading_zero", "h"}};
		List<Integer> ids = new ArrayList<>();
		for (String[] clock : clocks) {
			ids.add(placed("right_panel_content", "clock"));
			set(ids.get(ids.size() - 1), "timezone", clock[0]);
			set(ids.get(ids.size() - 1), "time_format", clock[1]);
		}
		// This widget keeps its hint after the tick, even with an alarm panel set, since it was
		// never configured through the activity.
		int hint = placed();
		set(hint, "left_panel_content", "alarm");
		List<List<String>> expected = steady(() -> {
			List<List<String>> times = new ArrayList<>();
			for (String[] clock : clocks) {
				times.add(clock(clock[0], clock[2]));
			}
			return times;
		}, () -> fire(TICK));
		for (int i = 0; i < clocks.length; i++) {
			assertEquals(expected.get(i), texts(ids.get(i), R.id.widget_rightpanel));
		}
		assertEquals(Arrays.asList("Tap to set up this widget"), texts(hint, R.id.widget_leftpanel));
	}

	@Test
	public void datePanelFollowsFormatAndTranslationAndAlarmPanelShowsTheNextAlarm() {
		Locale.setDefault(Locale.GERMANY);
		// DDDMMMYYYY draws the weekday, the day, then "MMMM, yyyy"; the second widget turns
		// translation off, so it is drawn in English.
		int translated = placed("left_panel_content", "date", "date_format", "DDDMMMYYYY");
		int english = placed("left_panel_content", "date", "date_format", "YYYYMMDD");
		prefs().edit().putBoolean("translate_dates_key" + english, false).commit();
		int alarm = placed("left_panel_content", "alarm");
		assertEquals(Arrays.asList("NO ALARM SET"), texts(alarm, R.id.widget_leftpanel));
		// Setting the system value alone changes nothing until the observers are notified, which
		// steady's step does.
		Settings.System.putString(app().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Tue 07:30");
		List<List<String>> expected = steady(() -> Arrays.asList(
				Arrays.asList(date("EEEE", Locale.GERMANY), date("dd", Locale.US), date("MMMM, yyyy", Locale.GERMANY)),
				Arrays.asList(date("yyyy, MMM", Locale.US), date("dd", Locale.US), date("EEEE", Locale.US))),
				ClockWidgetTest::nextAlarmChanged);
		assertEquals(Arrays.asList("ALARM TUE 07:30"), texts(alarm, R.id.widget_leftpanel));
		assertEquals(expected.get(0), texts(translated, R.id.widget_leftpanel));
		assertEquals(expected.get(1), texts(english, R.id.widget_leftpanel));
	}

	@Test
	public void locationUpdateStoresThePlaceAndRefreshesTheWeather() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		int id = place(ClockAppWidgetProvider.class, R.layout.widget_clock_layout);
		set(id, "left_panel_content", "weather");
		prefs().edit().putBoolean("geolocation_key" + id, true).commit();
		runServices();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// The stored place rounds to two decimals, "GPS:59.91,10.75", and the panel names it
		// "Current location".
		here.setLatitude(59.9139);
		here.setLongitude(10.7522);
		shadowOf(locationManager()).simulateLocation(here);
		runServices();
		assertEquals("GPS:59.91,10.75", prefs().getString("location_key" + id, null));
		assertEquals(Arrays.asList("Current location", "-3°C", "Light snow -6°/-1°C"), texts(id, R.id.widget_leftpanel));
	}

	@Test
	public void forecastPanelOpensTheForecastWhoseCallbackStoresAndRepaints() {
		// AsyncTasks run inline on the calling thread, so the forecast activity's fetch ends
		// before the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		int id = placed("left_panel_content", "weather", "right_panel_content", "forecast", "location", "Sydney",
				"right_panel_app", new Intent("com.example.glasswidgets.open.weatherforecast").toUri(Intent.URI_INTENT_SCHEME));
		tap(id, R.id.widget_rightpanel);
		Intent forecast = shadowOf(app()).getNextStartedActivity();
		assertEquals(ForecastActivity.class.getName(), forecast.getComponent().getClassName());
		assertEquals("Sydney", forecast.getStringExtra("extra_location"));
		assertEquals("C", forecast.getStringExtra("extra_temperature_unit"));
		Robolectric.buildActivity(ForecastActivity.class, forecast).setup();
		// Idling the main looper delivers the activity's callback, which stores the weather;
		// runServices then repaints the widget.
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		assertEquals("27°C", CacheStore.getWeather(app(), id).getAsString("current_temperature"));
		assertEquals(Arrays.asList("SYDNEY", "27°C", "Sunny 19°/29°C"), texts(id, R.id.widget_leftpanel));
	}

	@Test
	public void panelTapsOpenTheChosenAppOrTheSettings() {
		Intent mail = new Intent().setClassName("com.example.mail", "com.example.mail.Inbox");
		// Only the left panel has an app, so the right panel falls back to opening this widget's
		// settings.
		int id = placed("left_panel_content", "date", "right_panel_content", "clock",
				"left_panel_app", mail.toUri(Intent.URI_INTENT_SCHEME));
		tap(id, R.id.widget_leftpanel);
		assertEquals("com.example.mail.Inbox", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		tap(id, R.id.widget_rightpanel);
		Intent settings = shadowOf(app()).getNextStartedActivity();
		assertEquals(ClockConfigureActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void removedWidgetIsPurgedAndDisablingStopsTickAndObserver() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		int id = placed("left_panel_content", "weather", "location", "Oslo");
		prefs().edit().putBoolean("geolocation_key" + id, true).commit();
		// An update with geolocation on starts GPS updates, which deletion must remove along with
		// the cache, the settings and the weather alarm.
		update(id);
		CacheStore.setWeather(app(), id, cached(System.currentTimeMillis()));
		assertEquals(1, gpsRequests().size());
		new ClockAppWidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, id));
		runServices();
		assertNull(CacheStore.getWeather(app(), id));
		assertFalse(prefs().contains("location_key" + id));
		assertEquals(Arrays.asList(TICK), alarms());
		assertTrue(gpsRequests().isEmpty());

		// Disabling the last widget also cancels the tick and unregisters the next-alarm observer.
		new ClockAppWidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(Arrays.asList(), alarms());
		assertTrue(shadowOf(app().getContentResolver()).getContentObservers(NEXT_ALARM).isEmpty());
	}

	@Test
	public void timeChangeUpdatesEveryClockWidget() {
		int first = placed("right_panel_content", "clock");
		int second = placed("right_panel_content", "clock");
		set(first, "time_format", "12_hour");
		set(second, "time_format", "12_hour");
		app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		// The broadcast reaches its receiver only when the main looper idles; the service work it
		// queues runs after that.
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		assertTrue(texts(first, R.id.widget_rightpanel).get(3).matches("AM|PM"));
		assertTrue(texts(second, R.id.widget_rightpanel).get(3).matches("AM|PM"));
	}

	/** Places a clock widget with the given settings (name without "_key", value), as if configured. */
	private static int placed(String... settings) {
		int id = place(ClockAppWidgetProvider.class, R.layout.widget_clock_layout);
		// Settings come in name/value pairs, so an odd count throws on the missing value.
		for (int i = 0; i < settings.length; i += 2) {
			set(id, settings[i], settings[i + 1]);
		}
		runServices();
		return id;
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences(ClockConfigureActivity.PREFS_NAME, 0);
	}

	private static void set(int id, String name, String value) {
		// Keys are the name plus "_key" plus the widget id; commit writes synchronously, before
		// the next step reads them.
		prefs().edit().putString(name + "_key" + id, value).commit();
	}

	private static void update(int... ids) {
		new ClockAppWidgetProvider().onUpdate(app(), AppWidgetManager.getInstance(app()), ids);
		runServices();
	}

	/** Taps a view of the widget: a panel's clickable root, or an icon. */
	private static void tap(int id, int viewId) {
		View view = view(id).findViewById(viewId);
		(view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(0) : view).performClick();
		runServices();
	}

	private static int icon(int id, int viewId) {
		return shadowOf(((ImageView) view(id).findViewById(viewId)).getDrawable()).getCreatedFromResId();
	}

	private static List<LocationRequest> gpsRequests() {
		return shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER);
	}

	private static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	/** The actions of the scheduled alarms. */
	private static List<String> alarms() {
		List<String> actions = new ArrayList<>();
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		// Sorted so comparisons do not depend on scheduling order: "refreshclock" sorts before
		// "refreshweather.background", so TICK comes first.
		Collections.sort(actions);
		return actions;
	}

	/** Lets every scheduled alarm with the action go off. */
	private static void fire(String action) {
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				try {
					// Sending the saved PendingIntent does what the alarm would have done when it
					// went off.
					alarm.operation.send();
				} catch (PendingIntent.CanceledException e) {
					throw new AssertionError(e);
				}
			}
		}
		runServices();
	}

	/** As the system does when the next alarm changes: notifies its observers, then runs what they queue. */
	private static void nextAlarmChanged() {
		app().getContentResolver().notifyChange(NEXT_ALARM, null);
		try {
			// The observer may start its service from another thread, so this waits up to 500 × 10
			// ms, five seconds, for one to appear.
			for (int i = 0; i < 500 && shadowOf(app()).peekNextStartedService() == null; i++) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		runServices();
	}

	/** Runs the step until the expected texts, which follow the clock, are the same before and after it. */
	private static <T> T steady(Supplier<T> expected, Runnable step) {
		T before;
		T after;
		do {
			before = expected.get();
			step.run();
			after = expected.get();
		} while (!before.equals(after));
		return after;
	}

	private static ContentValues cached(long timestamp) {
		ContentValues values = new ContentValues();
		// Every value is "Old" or 1°C, so a panel drawn from the cache is told apart from fetched
		// weather; the timestamp alone decides staleness.
		values.put("timestamp", timestamp);
		values.put("current_temperature", "1°C");
		values.put("current_condition", "Old");
		for (int day = 1; day <= 3; day++) {
			values.put("forecast_" + day + "_day", "Old");
			values.put("forecast_" + day + "_temp", "0°/1°C");
			values.put("forecast_" + day + "_condition", "Old");
		}
		return values;
	}

	private static String day(int ahead) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, ahead);
		// The day name the given number of days ahead, in the default locale and upper-cased.
		return new SimpleDateFormat("EEEE", Locale.getDefault()).format(day.getTime()).toUpperCase();
	}

	private static String date(String pattern, Locale locale) {
		return new SimpleDateFormat(pattern, locale).format(new Date()).toUpperCase();
	}

	private static List<String> clock(String zone, String hour) {
		SimpleDateFormat format = new SimpleDateFormat(hour + "|mm|a", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(zone));
		String[] parts = format.format(new Date()).split("\\|");
		// Splits "hour|mm|a" on the literal pipe. For "hh" at 15:07 this gives ["03", ":", "07",
		// "PM"]; 24-hour patterns end with two spaces instead.
		return Arrays.asList(parts[0], ":", parts[1], hour.startsWith("h") ? parts[2] : "  ");
	}
}
