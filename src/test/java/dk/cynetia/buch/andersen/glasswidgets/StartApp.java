/*
 * Builds a populated scene in Robolectric and prints it. The framework clock is synced, the
 * StandInServer is started, two calendars are seeded with three events, and the four widget kinds
 * are placed, with their queued services drained. Each widget's settings screen is then opened,
 * filled and left with back so the host keeps the widget. Services run again so the work the
 * screens queued finishes, and each panel's visible texts are printed as one line.
 */
package dk.cynetia.buch.andersen.glasswidgets;

import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsConfigureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Starts the app in its host, as a user would see it (README: "Start"). Not part of the test run:
 * run it with -Dtest=StartApp. Options: -Dlocation=Oslo (default Copenhagen) and -Dfeed=<feed URL>
 * (default: the app's default feed).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * One hour in milliseconds, held as an int. In now + 24 * 21 * HOUR the product is computed in
	 * int before the add, which gives 1,814,400,000, still below Integer.MAX_VALUE.
	 */
	private static final int HOUR = 3600 * 1000;

	@Test
	public void start() {
		// The location falls back to Copenhagen, while the feed stays null when no property is
		// given. With a null feed, configure leaves the feed setting untouched.
		String location = System.getProperty("location", "Copenhagen");
		String feed = System.getProperty("feed");
		// The clock is synced before any event is created, so event times are relative to the same
		// now the widgets later read.
		long now = syncClock();
		server();
		// Work gets an event in one hour and one in 50 hours, and Family gets an all-day event 20
		// days out, so the calendar panels have both near and far entries.
		long work = calendar("Work");
		event(work, "Team meeting", now + HOUR, now + 2 * HOUR, false);
		event(work, "Dentist", now + 50 * HOUR, now + 51 * HOUR, false);
		event(calendar("Family"), "Birthday party", now + 24 * 20 * HOUR, now + 24 * 21 * HOUR, true);

		// Each place call runs the provider's onUpdate. The runServices after the four calls
		// drains what those updates queued before any configuration starts.
		int clock = place(ClockAppWidgetProvider.class, R.layout.widget_clock_layout);
		int news = place(NewsAppWidgetProvider.class, R.layout.widget_split);
		int calendar = place(CalendarAppWidgetProvider.class, R.layout.widget_calendar_layout);
		int allInOne = place(AllInOneAppWidgetProvider.class, R.layout.all_in_one_widget);
		runServices();

		// Clock and All-in-One get the location, and News and All-in-One get the feed. Calendar
		// needs neither, so both of its arguments are null.
		configure(ClockConfigureActivity.class, clock, location, null);
		configure(NewsConfigureActivity.class, news, null, feed);
		configure(CalendarConfigureActivity.class, calendar, null, null);
		configure(AllInOneConfigureActivity.class, allInOne, location, feed);
		runServices();

		// Panel ids differ per layout; each id passed here becomes one printed line of that
		// panel's visible texts.
		print("Clock", clock, R.id.widget_leftpanel, R.id.widget_rightpanel);
		print("News", news, R.id.LeftPanel, R.id.RightPanel);
		print("Calendar", calendar, R.id.calendar_container_left, R.id.calendar_container_right);
		print("All-in-One", allInOne, R.id.panelTopLeft, R.id.panelTopRight, R.id.panelCenterLeft,
				R.id.panelCenterRight, R.id.panelBottomLeft, R.id.panelBottomRight);
	}

	/** Opens a widget's settings screen, enters the location and picks the feed as a user would, and leaves it. */
	private static void configure(Class<? extends PreferenceActivity> type, int widgetId, String location, String feed) {
		// settings() has already run the activity through setup, so its preferences exist when
		// findPreference is called.
		ActivityController<? extends PreferenceActivity> controller = settings(type, widgetId);
		PreferenceActivity activity = controller.get();
		if (location != null) {
			((EditTextPreference) activity.findPreference("location_key")).setText(location);
		}
		if (feed != null) {
			// The click listener starts the feed picker. That started intent is then answered with
			// RESULT_OK and a newsFeedDefinition extra whose last field is the given URL.
			activity.findPreference("news_feeds_key").getOnPreferenceClickListener()
					.onPreferenceClick(activity.findPreference("news_feeds_key"));
			Intent picked = new Intent().putExtra("newsFeedDefinition", "Custom|Custom|" + feed);
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
		}
		// leave presses back. Unless the activity finished with OK and this widget id, the run
		// stops here rather than printing a widget the host would remove.
		if (!leave(controller, widgetId)) {
			throw new IllegalStateException("the host drops widget " + widgetId);
		}
		// The activity's lifecycle is ended before the next settings screen is opened.
		controller.destroy();
	}

	/**
	 * Prints a header with the name and widget id, then one line per panel. texts returns a new
	 * list, so removeIf drops whitespace-only entries without touching the widget; empty ones were
	 * already skipped by collect.
	 */
	private static void print(String name, int widgetId, int... panels) {
		System.out.println("== " + name + " widget [" + widgetId + "]");
		for (int panel : panels) {
			List<String> lines = texts(widgetId, panel);
			lines.removeIf(String::isBlank);
			System.out.println("   " + String.join(" | ", lines));
		}
	}
}
