/*
 * Robolectric tests of the All-in-One widget's life cycle, from placement to deletion, plus static
 * helpers that AllInOnePanelsTest reuses. The helpers act as host and user. place and configured
 * create widgets, and update writes preferences keyed by name plus widget id and sends an update
 * broadcast. tap clicks a view and fire replays a scheduled alarm's saved intent. Each helper
 * drains queued services so assertions see finished views. Alarms are matched through their saved
 * intents' widget id extra, with 0 for alarms that carry no widget id, such as the clock tick.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.app;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.leave;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.runServices;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.texts;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The All-in-One widget's placing, settings, row refresh, taps and removal (issue 6, jobs 1-3, 6, 7). */
@RunWith(RobolectricTestRunner.class)
public class AllInOneWidgetTest {

	/**
	 * The prefix of every widget action. The four refresh actions below are the alarms a fully
	 * configured widget schedules.
	 */
	static final String A = "dk.cynetia.buch.andersen.appwidget.";
	static final String WEATHER = A + "clock.refreshweather.background", CALENDAR = A + "calendar.refresh",
			NEWS = A + "news.refresh.background", SCROLL = A + "news.scroll.auto";
	/**
	 * The expected Oslo weather panel texts in layout order: place, temperature, then condition
	 * with low/high.
	 */
	static final List<String> OSLO = Arrays.asList("OSLO", "-3°C", "Light snow -6°/-1°C");
	/**
	 * The first news item as shown: index/count, then title, then text.
	 */
	static final String BRIDGE = "1/3: Harbour bridge reopens after repairs The bridge carries traffic again.";

	@Before
	public void startStandIns() {
		WidgetHost.server();
	}

	@After
	public void stopObservers() {
		AllInOneService.stopObservers();
	}

	static SharedPreferences prefs() {
		// One preferences file holds every widget's settings, with each key suffixed by the widget
		// id.
		return app().getSharedPreferences(AllInOneConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	static AlarmManager alarms() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	static int place() {
		// Placing runs onUpdate, and draining services lets the hint panels finish drawing before
		// the id is returned.
		int id = WidgetHost.place(AllInOneAppWidgetProvider.class, R.layout.all_in_one_widget);
		runServices();
		return id;
	}

	static ActivityController<AllInOneConfigureActivity> settings(int id) {
		return WidgetHost.settings(AllInOneConfigureActivity.class, id);
	}

	/** A placed widget with the location, configured through its settings screen (default panels). */
	static int configured(String location) {
		int id = place();
		// The location is written before the settings screen opens, so leaving the screen with
		// back stores the default panels along with it. An empty string gives a widget without a
		// location.
		prefs().edit().putString("location_key" + id, location).commit();
		// Fails the test if the host would drop the widget.
		assertTrue(leave(settings(id), id));
		runServices();
		return id;
	}

	/** Stores the settings and lets the host update the widget. */
	static void update(int id, String... keyValues) {
		SharedPreferences.Editor editor = prefs().edit();
		// Arguments are key/value pairs stored as Strings. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			editor.putString(keyValues[i] + id, keyValues[i + 1]);
		}
		editor.commit();
		// The update broadcast is delivered straight to a new provider instance and carries only
		// this widget id.
		new AllInOneAppWidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		runServices();
	}

	/** Taps a view inside a panel (or the widget's own view when inside is 0) and runs what it queued. */
	static void tap(int id, int panelId, int viewId) {
		// Panels reuse view ids such as xclick or clock, so panelId narrows the search to one
		// panel; 0 searches the whole widget.
		View root = panelId == 0 ? view(id) : view(id).findViewById(panelId);
		root.findViewById(viewId).performClick();
		runServices();
	}

	static boolean icon(int id, int imageId) {
		// True when the ImageView has a drawable, meaning the icon is shown.
		return ((ImageView) view(id).findViewById(imageId)).getDrawable() != null;
	}

	static List<String> alarmActions(int id) {
		List<String> actions = new ArrayList<>();
		// Each alarm's PendingIntent is read back to its saved intent. A missing widget id reads
		// as 0, so alarmActions(0) lists the alarms without a widget id.
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == id) {
				actions.add(intent.getAction());
			}
		}
		// Sorting lets results be compared with a fixed expected list.
		Collections.sort(actions);
		return actions;
	}

	/** Fires the widget's scheduled alarm with the action. */
	static void fire(int id, String action) {
		// Only the first matching alarm runs. Its intent goes straight through WidgetHost.run
		// without waiting for the trigger time, so it must name an IntentService.
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (action.equals(intent.getAction()) && intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == id) {
				WidgetHost.run(intent);
				runServices();
				return;
			}
		}
		// Reached only when no alarm with this action is scheduled for the widget.
		throw new AssertionError("no alarm " + action + " for " + id);
	}

	static int observers(Uri uri) {
		// Counts the observers the shadow resolver holds for exactly this URI.
		return shadowOf(app().getContentResolver()).getContentObservers(uri).size();
	}

	// Job 1
	@Test
	public void placedWidgetShowsTheHintsWithSettingsAndHintIcons() {
		// An unconfigured widget shows six hints, draws all six icons and buttons, and has no
		// alarms yet.
		int id = place();

		assertEquals(Arrays.asList("Tap to set up the weather", "Tap to set up the clock", "Tap to set up the date",
				"Tap to set up calendar events", "Tap to set up the news label", "Tap to set up news items"), texts(view(id)));
		for (int image : new int[] { R.id.iconTopA, R.id.buttonTopA, R.id.iconCenterA, R.id.buttonCenterA, R.id.iconBottomA, R.id.buttonBottomA }) {
			assertTrue(icon(id, image));
		}
		assertEquals(0, alarmActions(id).size());
	}

	// Job 1: an update schedules only the refreshes the shown panels need
	@Test
	public void updateReschedulesRefreshesForThePanelsShown() {
		int id = configured("Oslo");
		// A configured widget with the default panels has four alarms of its own.
		assertEquals(4, alarmActions(id).size());

		// Date and forecast go in the top row, the centre is hidden entirely, and the bottom row
		// keeps only the label. After that, only the weather refresh stays scheduled.
		update(id, "top_left_panel_content_key", "date", "top_right_panel_content_key", "forecast",
				"center_left_panel_content_key", "hide", "center_right_panel_content_key", "hide",
				"bottom_right_panel_content_key", "hide");

		assertEquals(Arrays.asList(WEATHER), alarmActions(id));
		// With both centre panels hidden, the whole centre group is GONE.
		assertEquals(View.GONE, view(id).findViewById(R.id.panelGroupCenter).getVisibility());
		assertEquals(Arrays.asList("World"), texts(id, R.id.panelGroupBottom));
	}

	// Job 2
	@Test
	public void configuringWritesDefaultPanelsSchedulesStartsObserversAndRefreshesEachRow() {
		int id = configured("Oslo");

		// The default contents of the six panels, read from top-left to bottom-right.
		assertEquals("weather clock date calendar_events label news_items", String.join(" ",
				prefs().getString("top_left_panel_content_key" + id, null), prefs().getString("top_right_panel_content_key" + id, null),
				prefs().getString("center_left_panel_content_key" + id, null), prefs().getString("center_right_panel_content_key" + id, null),
				prefs().getString("bottom_left_panel_content_key" + id, null), prefs().getString("bottom_right_panel_content_key" + id, null)));
		// In sorted order the widget has calendar, weather, news and scroll alarms. The clock tick
		// is scheduled once, without a widget id.
		assertEquals(Arrays.asList(CALENDAR, WEATHER, NEWS, SCROLL), alarmActions(id));
		assertEquals(Arrays.asList(A + "clock.refreshclock"), alarmActions(0));
		assertEquals(OSLO, texts(id, R.id.panelTopLeft));
		assertEquals(Arrays.asList("<", "No upcoming events", ">"), texts(id, R.id.panelCenterRight));
		assertEquals(Arrays.asList("World", "<", BRIDGE, ">"), texts(id, R.id.panelGroupBottom));

		long calendar = WidgetHost.calendar("Home"); // a calendar change updates the widget through the observer
		WidgetHost.event(calendar, "Dentist", System.currentTimeMillis() + 86400000L, System.currentTimeMillis() + 90000000L, false);
		// Idling every looper delivers the observer's change callback wherever it was posted,
		// before services run.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		runServices();
		// Index 1 skips the '<' button text; the first event line ends with the title.
		assertTrue(texts(id, R.id.panelCenterRight).get(1).endsWith("Dentist"));
	}

	// Job 2: a value chosen in one row is hidden in the other rows of its column; a new location drops the cached weather
	@Test
	public void settingsHideAChosenValueInTheOtherRowsAndANewLocationIsFetched() {
		int id = configured("Oslo");
		ActivityController<AllInOneConfigureActivity> settings = settings(id);
		AllInOneConfigureActivity screen = settings.get();

		// Choosing 'Calendar events' for top-right is expected to set the other row of that
		// column, center-right, to hide.
		screen.findPreference("top_right_panel_content_key").performClick(screen.getPreferenceScreen());
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(3); // "Calendar events"
		list.dismiss(); // the item's own dismiss does not reach the dialog under Robolectric
		// idle lets the preference change handling run before the value is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hide", ((ListPreference) screen.findPreference("center_right_panel_content_key")).getValue());
		EditTextPreference location = (EditTextPreference) screen.findPreference("location_key");
		location.performClick(screen.getPreferenceScreen());
		// The text goes into the dialog's EditText and is confirmed with the positive button, as
		// if the user typed it.
		location.getEditText().setText("London");
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		edit.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// The screen is only paused and stopped, not backed out of; the assertions show the
		// changes reach the widget anyway.
		settings.pause().stop();
		runServices();

		// center-right is hidden and bottom-right is unchanged. Top-right now shows the calendar,
		// and London's weather replaces the cached Oslo weather.
		assertEquals("hide", prefs().getString("center_right_panel_content_key" + id, null));
		assertEquals("news_items", prefs().getString("bottom_right_panel_content_key" + id, null));
		assertEquals(Arrays.asList("<", "No upcoming events", ">"), texts(id, R.id.panelTopRight));
		assertEquals(View.GONE, view(id).findViewById(R.id.panelCenterRight).getVisibility());
		assertEquals(Arrays.asList("LONDON", "8°C", "Fog 6°/10°C"), texts(id, R.id.panelTopLeft));
	}

	// Job 3
	@Test
	public void rowRefreshMarksTheRowAndRefreshesItsData() {
		int id = configured("");
		List<String> marks = new ArrayList<>();
		// Each mark records the icon state of the top, centre and bottom buttons; only the first
		// mark after each tap is checked.
		app().getContentResolver().registerContentObserver(Uri.parse("content://dk.example.glasswidgets.cache"), true,
				new ContentObserver(null) { // sees the widget while the row's data is stored
					@Override
					public void onChange(boolean selfChange) {
						marks.add(icon(id, R.id.buttonTopA) + " " + icon(id, R.id.buttonCenterA) + " " + icon(id, R.id.buttonBottomA));
					}
				});
		prefs().edit().putString("location_key" + id, "Oslo")
				.putString("news_feeds_key" + id, "Local News|Local|http://feeds.example/local.rss").commit();
		// Position 0 of this widget is set to 4 so the centre-row refresh can be seen resetting it
		// to 0.
		CacheStore.setPosition(app(), id, 0, 4);

		marks.clear();
		// During the top-row refresh only the top button shows its icon, and afterwards the
		// weather for the location just stored is shown.
		tap(id, 0, R.id.buttonTopA);
		assertEquals("true false false", marks.get(0));
		assertEquals(OSLO, texts(id, R.id.panelTopLeft));

		marks.clear();
		tap(id, 0, R.id.buttonCenterA);
		assertEquals("false true false", marks.get(0));
		assertEquals(0, CacheStore.getPositionValue(app(), id, 0));

		marks.clear();
		tap(id, 0, R.id.buttonBottomA);
		assertEquals("false false true", marks.get(0));
		// The bottom refresh uses the Local feed just stored, which has two items; the first one
		// is shown.
		assertEquals(Arrays.asList("Local", "<", "1/2: Market square gets new benches Twelve benches were placed around the fountain.", ">"),
				texts(id, R.id.panelGroupBottom));
	}

	// Job 6
	@Test
	public void hintTapSendsInitAndTheWidgetGetsItsDefaultPanels() {
		int id = place();

		// Tapping a hint on an unconfigured widget writes the default panels. With no location,
		// the weather panel shows its prompt, and the four widget alarms are scheduled.
		tap(id, R.id.panelCenterRight, R.id.clock);

		assertEquals("calendar_events", prefs().getString("center_right_panel_content_key" + id, null));
		assertEquals(Arrays.asList("No location", "?", "Set a location in the settings"), texts(id, R.id.panelTopLeft));
		assertEquals(4, alarmActions(id).size());
	}

	// Job 6
	@Test
	public void settingsIconOpensTheSettingsScreenForTheWidget() {
		int id = place();

		// The settings icon in the bottom row opens AllInOneConfigureActivity for this widget id.
		tap(id, 0, R.id.iconBottomA);

		Intent settings = shadowOf(app()).getNextStartedActivity();
		assertEquals(AllInOneConfigureActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	/** Picks the app of a panel in the settings screen, as the app picker returns it. */
	static void pick(AllInOneConfigureActivity screen, String appKey, Intent app) {
		// Clicking the app preference starts a picker, and receiveResult answers that started
		// intent with the chosen app intent.
		screen.findPreference(appKey).performClick(screen.getPreferenceScreen());
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, app);
	}

	// Job 6
	@Test
	public void panelTapsOpenTheChosenAppTheSettingsOrTheForecast() {
		int id = configured("Oslo");
		ActivityController<AllInOneConfigureActivity> settings = settings(id);
		pick(settings.get(), "top_left_panel_app_key", new Intent("com.example.glasswidgets.open.weatherforecast"));
		pick(settings.get(), "center_left_panel_app_key", new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Inbox"));
		settings.pause().stop();
		runServices();

		// Center-left opens the picked mail app.
		tap(id, R.id.panelCenterLeft, R.id.xclick);
		assertEquals("com.example.mail.Inbox", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// Top-right has no app picked, and its tap opens the settings screen for this widget.
		tap(id, R.id.panelTopRight, R.id.clock);
		Intent preferences = shadowOf(app()).getNextStartedActivity();
		assertEquals(AllInOneConfigureActivity.class.getName(), preferences.getComponent().getClassName());
		assertEquals(id, preferences.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// Top-left opens the forecast with the widget's location, and with AllInOneService as the
		// class the forecast reports back to.
		tap(id, R.id.panelTopLeft, R.id.xclick);
		Intent forecast = shadowOf(app()).getNextStartedActivity();
		assertEquals(ForecastActivity.class.getName(), forecast.getComponent().getClassName());
		assertEquals("Oslo", forecast.getStringExtra("extra_location"));
		assertEquals(AllInOneService.class, forecast.getSerializableExtra("extra_callback_service_class"));
	}

	// Job 7
	@Test
	public void removedWidgetLosesCacheSettingsAndAlarms() {
		int id = configured("Oslo");
		// Three news items are cached before deletion, so the test can show that deletion removes
		// them.
		assertEquals(3, CacheStore.countNewsItems(app(), id));

		// DELETED carries a single EXTRA_APPWIDGET_ID, which AppWidgetProvider passes to onDeleted
		// as a one-element array.
		new AllInOneAppWidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		runServices();

		assertNull(CacheStore.getWeather(app(), id));
		assertEquals(0, CacheStore.countNewsItems(app(), id));
		// The shared preferences file must be empty afterwards, since this was the only widget.
		assertEquals("{}", prefs().getAll().toString());
		assertEquals(0, alarmActions(id).size());
	}

	// Job 7
	@Test
	public void disabledCancelsTheClockTickAndStopsTheObservers() {
		configured("Oslo");
		// Exactly one alarm without a widget id, the clock tick, exists before disabling.
		assertEquals(1, alarmActions(0).size());

		// No services are drained after DISABLED, so the alarm cancel and the observer stop must
		// happen within onReceive itself.
		new AllInOneAppWidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

		assertEquals(0, alarmActions(0).size());
		// Neither the calendar events URI nor the next-alarm setting URI may have observers left.
		assertEquals(0, observers(CalendarContract.Events.CONTENT_URI));
		assertEquals(0, observers(Uri.withAppendedPath(Settings.System.CONTENT_URI, Settings.System.NEXT_ALARM_FORMATTED)));
	}

	// Job 7
	@Test
	public void timeOrZoneChangeUpdatesEveryAllInOneWidget() {
		int first = configured("Oslo");
		int second = configured("Oslo");
		// Bottom-left is hidden in preferences only and no update is sent, so the broadcast below
		// is what applies it.
		prefs().edit().putString("bottom_left_panel_content_key" + first, "hide")
				.putString("bottom_left_panel_content_key" + second, "hide").commit();

		// One time-change broadcast without widget ids must redraw both widgets.
		new AllInOneAppWidgetProvider().onReceive(app(), new Intent(Intent.ACTION_TIME_CHANGED));
		runServices();
		assertEquals(View.GONE, view(first).findViewById(R.id.panelBottomLeft).getVisibility());
		assertEquals(View.GONE, view(second).findViewById(R.id.panelBottomLeft).getVisibility());

		// Only the second widget's label is restored, and the zone-change broadcast draws it.
		prefs().edit().putString("bottom_left_panel_content_key" + second, "label").commit();
		new AllInOneAppWidgetProvider().onReceive(app(), new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		runServices();
		assertEquals(Arrays.asList("World"), texts(second, R.id.panelBottomLeft));
	}
}
