/*
 * Robolectric tests that drive the calendar widget the way a host and a user would: placing it,
 * opening and leaving its configure activity, tapping its views and delivering broadcasts, then
 * reading back the texts, icons, alarms and preferences it leaves. Every step is followed by
 * runWidgetServices, which runs the queued service intents and joins any CalendarRefreshThread, so
 * the view is final before anything is asserted. setUp pins the default zone so local time is just
 * past noon, and pins the locale to US. That way the expected lines, which line() and date() build
 * from the same clock, match what the widget draws. tearDown waits for the app's threads, stops
 * the observer and restores the zone and locale.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Consumer;

import standins.CalendarStandInProvider;

@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetTest {

	/**
	 * Milliseconds in an hour; DAY is 24 of them, and every event time in the tests is now plus or
	 * minus these.
	 */
	static final long HOUR = 3600000L;
	static final long DAY = 24 * HOUR;
	/**
	 * NONE is the right panel text when nothing is upcoming; REFRESH is the action compared with
	 * scheduled alarm intents and started services.
	 */
	static final String NONE = "No upcoming events";
	static final String REFRESH = "dk.cynetia.buch.andersen.appwidget.calendar.refresh";

	/**
	 * The JVM defaults are captured when the test instance is built, before setUp changes them, so
	 * tearDown can put them back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final Locale locale = Locale.getDefault();
	private long now;

	/** The framework clock follows the wall clock, in a zone where it is now between 12:00 and 13:00. */
	@Before
	public void setUp() {
		now = syncClock();
		// now / HOUR % 24 is the UTC hour. If it is 9, zone(3) gives UTC+3 and the local time is
		// 12:xx. Midday leaves room for events a few hours either side of now to stay on today,
		// which the "today" line format relies on.
		TimeZone.setDefault(zone(12 - (int) (now / HOUR % 24)));
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() throws InterruptedException {
		// Refresh threads are joined before the observer is stopped, and the observer thread gets
		// at most five seconds, so no thread outlives the test into the next one.
		awaitRefreshThreads();
		CalendarService.stopObserver();
		for (Thread thread : appThreads()) {
			thread.join(5000);
		}
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}

	@Test
	public void placedWidgetShowsHintsWithIconsWatchesTheCalendarAndUpdateReschedulesTheAlarm() {
		long work = calendar("Work");
		int id = placeWidget();

		// Before the widget is configured, the right panel shows two setup hints instead of
		// events, and no alarm is scheduled yet.
		assertEquals(Arrays.asList("Tap to set up the calendar widget", "Tap to choose your calendars"), texts(view(id)));
		assertEquals(R.drawable.ic_calendar_configure, icon(id, R.id.calendar_configure));
		assertEquals(R.drawable.ic_calendar_refresh, icon(id, R.id.calendar_refresh));
		assertNull(alarms().peekNextScheduledAlarm());

		event(work, "Standup", now + HOUR, now + 2 * HOUR, false);
		// Adding the event notifies the observer; after its looper idles, it has started a widget
		// update carrying the ids of the placed widgets.
		awaitObserver();
		Intent update = shadowOf(app()).getNextStartedService();
		assertEquals(CalendarService.ACTION_WIDGET_UPDATE, update.getAction());
		assertEquals(id, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);

		assertEquals(Arrays.asList(line(now + HOUR, "Standup", false, false)), click(id, R.id.clock)); // the hint sends init
		alarmManager().cancel(alarms().peekNextScheduledAlarm().operation); // as after a restart
		// A fresh APPWIDGET_UPDATE broadcast must schedule the refresh alarm again; with no
		// interval configured, it repeats daily.
		update(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		assertEquals(DAY, alarms().peekNextScheduledAlarm().interval);
	}

	@Test
	public void configureOffersTheCalendarsAllSelectedThenInitDrawsDefaultPanelsAndQueuesARefresh() {
		long work = calendar("Work");
		// A calendar with an empty name is listed as "Unnamed calendar", and it is still selected
		// by default.
		long unnamed = calendar("");
		int id = placeWidget();

		ActivityController<CalendarConfigureActivity> controller = open(id);
		ListPreference calendars = (ListPreference) controller.get().findPreference("calendars_key");
		assertEquals(Arrays.asList("Work", "Unnamed calendar"), Arrays.asList(calendars.getEntries()));
		// The selection is stored as each calendar id followed by ";;;", so all selected reads
		// "<work>;;;<unnamed>;;;".
		assertEquals(work + ";;;" + unnamed + ";;;", calendars.getValue());
		((ListPreference) controller.get().findPreference("refresh_interval_key")).setValue("1h");
		// Leaving the activity saves the settings and starts the init service, which the next
		// lines pick up and run.
		controller.pause().stop();

		Intent init = shadowOf(app()).getNextStartedService();
		assertEquals(CalendarService.ACTION_WIDGET_INIT, init.getAction());
		run(init);
		assertEquals(work + ";;;" + unnamed + ";;;", prefs().getString("calendars_key" + id, null));
		assertEquals(Arrays.asList(NONE), lines(id));
		// The default date panel shows the weekday, the day of the month, then "MMM, yyyy", all
		// upper-cased.
		assertEquals(Arrays.asList(date("EEEE", Locale.US), date("dd", Locale.US), date("MMM", Locale.US) + ", " + date("yyyy", Locale.US)),
				texts(id, R.id.calendar_container_left));
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The "1h" choice becomes an interval of HOUR, and init also queues an immediate refresh.
		assertEquals(HOUR, alarm.interval);
		assertEquals(REFRESH, shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(REFRESH, shadowOf(app()).getNextStartedService().getAction());
	}

	@Test
	public void configureWithNoCalendarsDisablesTheListWithItsSummary() {
		// The provider registered here yields no calendars, so the list has nothing to offer.
		Robolectric.setupContentProvider(CalendarStandInProvider.class, CalendarStandInProvider.AUTHORITY);
		int id = placeWidget();

		ActivityController<CalendarConfigureActivity> controller = open(id);
		ListPreference calendars = (ListPreference) controller.get().findPreference("calendars_key");
		assertFalse(calendars.isEnabled());
		assertEquals("No calendars found", calendars.getSummary().toString());
		controller.pause().stop();
		runWidgetServices();

		// With nothing to choose, leaving saves no calendars_key, and the widget still draws the
		// empty-list line.
		assertFalse(prefs().contains("calendars_key" + id));
		assertEquals(Arrays.asList(NONE), lines(id));
	}

	@Test
	public void eventsShowTheNextFourOfTheSelectedCalendarsInStartOrderFormattedByDistance() {
		long work = calendar("Work");
		long home = calendar("Home");
		// An all-day event starting at local midnight three days ahead, which takes the "within a
		// week" weekday format.
		long trip = startOfDay(now + 3 * DAY);
		long newYear = startOfDay(newYearsDay()) + 11 * HOUR;
		// newYear is 11:00 on 1 January of next year; lastHour is 12 hours earlier, 23:00 on 31
		// December, the last hour of this year.
		long lastHour = newYear - 12 * HOUR;
		event(work, "Launch", newYear, newYear + HOUR, false);
		event(work, "Standup", now + HOUR, now + 2 * HOUR, false);
		event(work, "Later", newYear + HOUR, newYear + 2 * HOUR, false);
		event(work, "Trip", trip, trip + DAY, true);
		event(work, "Review", lastHour, lastHour + HOUR, false);
		// Retro ended an hour ago and Dentist belongs to the unselected Home calendar; neither may
		// appear.
		event(work, "Retro", now - 2 * HOUR, now - HOUR, false);
		event(home, "Dentist", now + 2 * HOUR, now + 3 * HOUR, false);
		int id = placeWidget();

		// Only Work is selected, and time-for-all makes the dated lines carry their time as well.
		configure(id, activity -> {
			((ListPreference) activity.findPreference("calendars_key")).setValue(work + ";;;");
			((CheckBoxPreference) activity.findPreference("show_time_for_all_events_key")).setChecked(true);
		});

		TreeMap<Long, String> expected = new TreeMap<>(); // most days: today, within a week, this year, next year
		expected.put(now + HOUR, line(now + HOUR, "Standup", false, true));
		expected.put(trip, line(trip, "Trip", true, true));
		expected.put(lastHour, line(lastHour, "Review", false, true));
		expected.put(newYear, line(newYear, "Launch", false, true));
		expected.put(newYear + HOUR, line(newYear + HOUR, "Later", false, true));
		// The TreeMap orders the lines by start; the first four fill the page and "Later" falls to
		// the next one.
		assertEquals(new ArrayList<>(expected.values()).subList(0, 4), lines(id));
		assertEquals(lines(id).get(0).length(), boldEnd(id, R.id.line1)); // today: time and title
		assertEquals(lines(id).get(3).lastIndexOf(' ') + 1, boldEnd(id, R.id.line4)); // next year: the date only
	}

	@Test
	public void scrollMovesFourEventsWrapsPastTheEndAndStaysAtTheStart() {
		long work = calendar("Work");
		// Six one-millisecond meetings an hour apart, so a page of four leaves two for the second
		// page.
		for (int i = 1; i <= 6; i++) {
			event(work, "Meeting " + i, now + i * HOUR, now + i * HOUR + 1, false);
		}
		int id = placeWidget();
		configure(id, null);
		List<String> first = Arrays.asList(meeting(1), meeting(2), meeting(3), meeting(4));
		List<String> second = Arrays.asList(meeting(5), meeting(6));

		// Forward moves from position 0 to 4, which shows the last two meetings.
		assertEquals(second, click(id, R.id.buttonForward));
		assertEquals(first, click(id, R.id.buttonBack));
		// Back at the start stays at position 0 rather than wrapping, as the stored position
		// confirms.
		assertEquals(first, click(id, R.id.buttonBack));
		assertEquals(0, CacheStore.getPositionValue(app(), id, 0));
		assertEquals(second, click(id, R.id.buttonForward));
		// Forward from position 4 passes the end of six events and wraps to the first page.
		assertEquals(first, click(id, R.id.buttonForward));
	}

	@Test
	public void refreshRedrawsFromTheStartAndACalendarChangeUpdatesEveryWidget() throws Exception {
		long work = calendar("Work");
		int[] ids = twoWidgetsOfFiveMeetingsFirstScrolledForward(work);
		int id = ids[0];
		int other = ids[1];

		// The first widget was scrolled to its second page; refresh draws it from position 0
		// again.
		assertEquals(Arrays.asList(meeting(1), meeting(2), meeting(3), meeting(4)), click(id, R.id.calendar_refresh));
		// icon() returns 0 when the view has no drawable, so the refresh icon is cleared after the
		// refresh.
		assertEquals(0, icon(id, R.id.calendar_refresh));

		// Meeting 0 starts half an hour from now, before Meeting 1, so it must become the first
		// line of both widgets.
		event(work, "Meeting 0", now + HOUR / 2, now + HOUR, false);
		awaitObserver();
		runWidgetServices();
		assertEquals(line(now + HOUR / 2, "Meeting 0", false, false), lines(id).get(0));
		assertEquals(line(now + HOUR / 2, "Meeting 0", false, false), lines(other).get(0));
	}

	@Test
	public void datePanelFollowsItsSettingsAndOpensTheChosenAppOrTheSettings() {
		Robolectric.setupContentProvider(CalendarStandInProvider.class, CalendarStandInProvider.AUTHORITY);
		// Under a German locale, the YYYYMMDD format puts "yyyy, MMM" first and the weekday last,
		// translated.
		Locale.setDefault(Locale.GERMANY);
		int id = placeWidget();
		configure(id, activity -> ((ListPreference) activity.findPreference("date_format_key")).setValue("YYYYMMDD"));
		assertEquals(Arrays.asList(date("yyyy", Locale.GERMANY) + ", " + date("MMM", Locale.GERMANY), date("dd", Locale.GERMANY), date("EEEE", Locale.GERMANY)),
				texts(id, R.id.calendar_container_left));

		// With no app chosen for the left panel, tapping it opens this widget's settings, the same
		// as the configure icon does.
		view(id).findViewById(R.id.xclick).performClick();
		runWidgetServices();
		Intent settings = shadowOf(app()).getNextStartedActivity();
		assertEquals(CalendarConfigureActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		view(id).findViewById(R.id.calendar_configure).performClick();
		runWidgetServices();
		assertEquals(settings.getComponent(), shadowOf(app()).getNextStartedActivity().getComponent());

		// -1 is the result code passed back to the app picker the preference opened, with the
		// chosen intent as its data.
		Intent chosen = new Intent(Intent.ACTION_MAIN).setClassName("com.example.clock", "com.example.clock.Alarms");
		configure(id, activity -> {
			((CheckBoxPreference) activity.findPreference("translate_dates_key")).setChecked(false);
			activity.findPreference("left_panel_app_key").getOnPreferenceClickListener()
					.onPreferenceClick(activity.findPreference("left_panel_app_key"));
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), -1, chosen);
		});
		// With translation off, the weekday is drawn in English despite the German default locale.
		assertEquals(date("EEEE", Locale.US), texts(id, R.id.calendar_container_left).get(2));
		view(id).findViewById(R.id.xclick).performClick();
		assertEquals(chosen.getComponent(), shadowOf(app()).getNextStartedActivity().getComponent());
	}

	@Test
	public void removedClearsCacheSettingsAndAlarmDisabledStopsTheObserverTimeZoneChangeUpdatesEveryWidget() {
		long work = calendar("Work");
		int[] ids = twoWidgetsOfFiveMeetingsFirstScrolledForward(work);
		int id = ids[0];
		int other = ids[1];

		// Worked example: at UTC hour 3, setUp chose UTC+9 (noon), and the new zone is UTC-5,
		// which is 22:00 on the previous day.
		int utcHour = (int) (now / HOUR % 24);
		// 13 or 14 hours away: another day, at least an hour from its midnight
		TimeZone.setDefault(zone(utcHour <= 10 ? -2 - utcHour : utcHour == 11 ? 14 : 26 - utcHour));
		update(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		// date() formats in the new default zone, so a match shows that both widgets redrew for
		// the other day.
		assertEquals(date("dd", Locale.US), texts(id, R.id.calendar_container_left).get(1));
		assertEquals(date("dd", Locale.US), texts(other, R.id.calendar_container_left).get(1));

		// After one step forward, the first widget's stored position is 4; deleting both widgets
		// must reset it and empty prefs and alarms.
		assertEquals(4, CacheStore.getPositionValue(app(), id, 0));
		for (int removed : new int[] { id, other }) {
			update(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));
		}
		assertEquals(0, CacheStore.getPositionValue(app(), id, 0));
		assertEquals("{}", prefs().getAll().toString());
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// Once disabled, the observer is gone, so a new event starts no service.
		new CalendarAppWidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		event(work, "Meeting 0", now + HOUR / 2, now + HOUR, false);
		assertNull(shadowOf(app()).getNextStartedService());
	}

	// --- the host's and the user's part ---

	/** Five meetings, two configured widgets, the first scrolled forward once; returns their ids. */
	private int[] twoWidgetsOfFiveMeetingsFirstScrolledForward(long calendarId) {
		// Five meetings make a forward step land on a page holding only the fifth.
		for (int i = 1; i <= 5; i++) {
			event(calendarId, "Meeting " + i, now + i * HOUR, now + i * HOUR + 1, false);
		}
		int id = placeWidget();
		int other = placeWidget();
		configure(id, null);
		configure(other, null);
		click(id, R.id.buttonForward);
		return new int[] { id, other };
	}

	private static int placeWidget() {
		// Runs whatever the placement queued, so the widget already shows its hints when its id is
		// returned.
		int id = place(CalendarAppWidgetProvider.class, R.layout.widget_calendar_layout);
		runWidgetServices();
		return id;
	}

	private static ActivityController<CalendarConfigureActivity> open(int id) {
		return settings(CalendarConfigureActivity.class, id);
	}

	/** Opens the settings of a widget, lets the user change them, and leaves (saves and sends init). */
	private static void configure(int id, Consumer<CalendarConfigureActivity> change) {
		ActivityController<CalendarConfigureActivity> controller = open(id);
		if (change != null) {
			change.accept(controller.get());
		}
		assertTrue(leave(controller, id));
		runWidgetServices();
	}

	/** Taps a view of the widget and returns the event lines it shows afterwards. */
	private static List<String> click(int id, int viewId) {
		view(id).findViewById(viewId).performClick();
		runWidgetServices();
		return lines(id);
	}

	/** Delivers a broadcast to a new provider, as Android does, and runs what it queues. */
	private static void update(Intent broadcast) {
		// A new provider per broadcast, so no state can be kept on the instance between
		// broadcasts.
		new CalendarAppWidgetProvider().onReceive(app(), broadcast);
		runWidgetServices();
	}

	/** Runs the queued service intents and waits for the delayed redraw of a refresh. */
	private static void runWidgetServices() {
		runServices();
		try {
			// Refresh threads redraw after a delay; joining them makes the view final.
			// Interruption becomes an AssertionError, so callers need not declare it.
			awaitRefreshThreads();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static void awaitRefreshThreads() throws InterruptedException {
		for (Thread thread : appThreads()) {
			if (thread instanceof CalendarRefreshThread) {
				// Joined without a timeout, so a refresh thread that never ends hangs the test.
				thread.join();
			}
		}
	}

	/** Lets the observer's thread handle the calendar change notifications sent so far. */
	private static void awaitObserver() {
		for (Thread thread : appThreads()) {
			if (thread instanceof HandlerThread) {
				// Idling each HandlerThread's looper runs the change notifications already posted
				// to it.
				shadowOf(((HandlerThread) thread).getLooper()).idle();
			}
		}
	}

	/** The threads the widget's code started: delayed redraws and the calendar observer's thread. */
	private static List<Thread> appThreads() {
		List<Thread> threads = new ArrayList<>();
		// A snapshot of live threads, matched by class for refreshes and by name for the
		// observer's thread.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof CalendarRefreshThread || thread.getName().equals("CalendarService-HandlerThread")) {
				threads.add(thread);
			}
		}
		return threads;
	}

	/** The event lines of the widget's right panel, without the scroll buttons. */
	private static List<String> lines(int id) {
		List<String> texts = texts(id, R.id.calendar_container_right);
		// The first and last children of the right panel are the scroll buttons, so subList(1,
		// size - 1) keeps only the event lines.
		return texts.subList(1, texts.size() - 1);
	}

	private static int boldEnd(int id, int lineId) {
		Spanned text = (Spanned) ((TextView) view(id).findViewById(lineId)).getText();
		// Casts the line's text to Spanned and takes the end of its first StyleSpan, which the
		// tests use as the end of the bold part.
		return text.getSpanEnd(text.getSpans(0, text.length(), StyleSpan.class)[0]);
	}

	private static int icon(int id, int viewId) {
		ImageView image = view(id).findViewById(viewId);
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences(CalendarConfigureActivity.PREFS_NAME, 0);
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	private static org.robolectric.shadows.ShadowAlarmManager alarms() {
		return shadowOf(alarmManager());
	}

	// --- expectations, from the clock ---

	private static TimeZone zone(int offsetHours) {
		// Etc/GMT zones invert the sign: an offset of +3 becomes "Etc/GMT-3", -5 becomes
		// "Etc/GMT+5", and 0 becomes plain "Etc/GMT".
		return TimeZone.getTimeZone(offsetHours == 0 ? "Etc/GMT" : "Etc/GMT" + (offsetHours > 0 ? "-" : "+") + Math.abs(offsetHours));
	}

	private long startOfDay(long millis) {
		// Midnight of that day in the current default zone, which setUp has already set.
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(millis);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	private long newYearsDay() {
		Calendar day = Calendar.getInstance();
		// Keeps the current time of day, which is why callers pass the result through startOfDay.
		day.set(day.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
		return day.getTimeInMillis();
	}

	private String meeting(int i) {
		// Meeting lines are today's, not all-day, and use the default time-for-all setting.
		return line(now + i * HOUR, "Meeting " + i, false, false);
	}

	private String date(String pattern, Locale locale) {
		// Formats the current instant in the default zone, upper-cased as the widget draws dates.
		return new SimpleDateFormat(pattern, locale).format(System.currentTimeMillis()).toUpperCase();
	}

	/**
	 * The line of an event by its distance: today "HH:mm title"; later within a week "EE HH:mm title";
	 * later this year "dd.MM title"; other years "dd.MM.yyyy title"; the time only when not all-day
	 * (for dates only when every event shows its time).
	 */
	private String line(long start, String title, boolean allDay, boolean timeForAll) {
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(start);
		String time = allDay ? "" : new SimpleDateFormat("HH:mm ").format(start);
		// Days apart by day-of-year only, which is meaningful within one year; that is why the
		// year check comes first. Example: three days ahead in the same year gives 3, so the
		// weekday format is used.
		int days = day.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
		String prefix;
		if (day.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
			prefix = new SimpleDateFormat("dd.MM.yyyy ").format(start) + (timeForAll ? time : "");
		} else if (days == 0) {
			prefix = time;
		} else if (days < 7) {
			prefix = new SimpleDateFormat("EE ", Locale.US).format(start).toUpperCase() + time;
		} else {
			prefix = new SimpleDateFormat("dd.MM ").format(start) + (timeForAll ? time : "");
		}
		return prefix + title;
	}
}
