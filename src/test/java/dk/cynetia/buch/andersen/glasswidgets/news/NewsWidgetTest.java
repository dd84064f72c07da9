/*
 * Drives the news widget end to end under Robolectric. Each test places a widget through
 * WidgetHost and stores settings in the widget's shared preferences, keyed by setting name plus
 * widget id. It then triggers work by taps, provider broadcasts or firing scheduled alarms, and
 * reads the rendered views only after running the queued services. The helpers chain: configured
 * places the widget, writes the feed and leaves the settings screen, while tap and fire both end
 * in runServices so that assertions see the finished render. Alarms are matched by their action
 * together with the widget id extra.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.app;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.leave;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.runServices;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.settings;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.texts;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.WidgetHost;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.FeedItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsWidgetTest {

	/**
	 * Feed definitions are pipe-separated as title, label shown in the left panel and feed
	 * address; the tests expect this feed to render three items, the first being BRIDGE followed
	 * by BRIDGE_TEXT.
	 */
	static final String WORLD = "World News|World|http://feeds.example/world.rss";
	static final String BRIDGE = "Harbour bridge reopens after repairs";
	static final String BRIDGE_TEXT = "The bridge carries traffic again.";

	@Before
	public void startServer() {
		WidgetHost.server();
	}

	/**
	 * The same preference file the configure screen writes; every per-widget key is the setting
	 * name with the id appended, so widget 7's feed sits under news_feeds_key7.
	 */
	static SharedPreferences prefs() {
		return app().getSharedPreferences(NewsConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	static AlarmManager alarms() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The services queued by placement are run before returning, so the unconfigured hints are
	 * already drawn when a test reads the view.
	 */
	static int place() {
		int id = WidgetHost.place(NewsAppWidgetProvider.class, R.layout.widget_split);
		runServices();
		return id;
	}

	/** Opens and leaves the widget's settings screen, which saves and sends init; runs the services. */
	static void configure(int id) {
		// The assertion requires leave to report true for this id, so a failed save stops the test
		// here rather than at a later, less clear assertion.
		assertTrue(leave(settings(NewsConfigureActivity.class, id), id));
		runServices();
	}

	/** A placed widget, configured for the feed, showing its items. */
	static int configured(String feed) {
		int id = place();
		// The feed is written before configure, so the save on leaving the screen and the refresh
		// it triggers use this feed instead of the default world feed.
		prefs().edit().putString("news_feeds_key" + id, feed).commit();
		configure(id);
		return id;
	}

	/** Taps a view of the widget and runs what the tap queued. */
	static void tap(int id, int viewId) {
		// A click only starts a service, as scrollWithNoItemsQueuesARefreshInstead shows, so
		// runServices must handle it before the caller reads the view.
		view(id).findViewById(viewId).performClick();
		runServices();
	}

	/**
	 * Text of the feed line: the 1-based position, a slash, the item count, a colon and the item,
	 * as in 1/3: followed by the first of three items.
	 */
	static String item(int id) {
		return ((TextView) view(id).findViewById(R.id.feed)).getText().toString();
	}

	static List<String> left(int id) {
		return texts(id, R.id.LeftPanel);
	}

	/**
	 * True when the button's ImageView has a drawable, meaning its icon was drawn.
	 */
	static boolean icon(int id, int buttonId) {
		return ((ImageView) view(id).findViewById(buttonId)).getDrawable() != null;
	}

	/** Fires the widget's scheduled alarm whose intent has the action. */
	static void fire(int id, String action) {
		// Only the first alarm matching both the action and the widget id is fired; an alarm
		// without the id extra reads as 0, so it matches only widget id 0.
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (action.equals(intent.getAction()) && intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == id) {
				// The saved intent is run at once instead of waiting for the alarm time, then the
				// services it queued are run.
				WidgetHost.run(intent);
				runServices();
				return;
			}
		}
		// Getting here means no alarm matched, which fails the calling test and names the action
		// and id.
		throw new AssertionError("no alarm " + action + " for " + id);
	}

	/**
	 * Counts alarms of any action that carry this id: the tests expect none for a placed widget,
	 * two once configured, and one when auto-scroll is set to never.
	 */
	static int alarmCount(int id) {
		int count = 0;
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == id) {
				count++;
			}
		}
		return count;
	}

	// Job 1
	@Test
	public void placedUnconfiguredWidgetShowsBothHintsAndItsIcons() {
		int id = place();

		// Before configuration, both panels carry setup hints, both icons are drawn and no alarms
		// exist yet.
		assertEquals(Arrays.asList("Tap to set up the news widget"), left(id));
		assertEquals(Arrays.asList("Tap to choose a news feed"), texts(id, R.id.RightPanel));
		assertTrue(icon(id, R.id.ConfigButton));
		assertTrue(icon(id, R.id.ReloadButton));
		assertEquals(0, alarmCount(id));
	}

	// Job 1: an update reschedules the alarms from the stored intervals
	@Test
	public void updateReschedulesTheAlarmsFromTheSettings() {
		int id = configured(WORLD);
		// With auto-scroll set to never, the update must drop that alarm; only the background
		// refresh alarm remains, hence a count of 1.
		prefs().edit().putString("auto_scroll_interval_key" + id, "never").commit();

		// The update broadcast goes straight to a new provider instance, with the id inside the
		// ids array that update intents carry.
		new NewsAppWidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		runServices();

		assertEquals(1, alarmCount(id));
		fire(id, NewsService.ACTION_REFRESH_BACKGROUND);
		assertTrue(item(id).startsWith("1/3: " + BRIDGE));
	}

	// Job 2
	@Test
	public void configuringSetsDefaultPanelsSchedulesAlarmsAndRefreshes() {
		int id = place();
		configure(id);

		// Leaving the settings without choices stores defaults: label on the left and news items
		// on the right, and the default feed is the world feed, hence World as the label.
		assertEquals("label", prefs().getString("left_panel_content_key" + id, null));
		assertEquals("news_items", prefs().getString("right_panel_content_key" + id, null));
		assertEquals(2, alarmCount(id));
		assertEquals(Arrays.asList("World"), left(id));
		// Default details show the title, a space and the text, after the position prefix.
		assertEquals("1/3: " + BRIDGE + " " + BRIDGE_TEXT, item(id));
	}

	// Job 3: title, text or both (bold title) as the details setting says; RSS and Atom
	@Test
	public void refreshShowsTheItemAsTheDetailsSettingSays() {
		// An Atom feed renders like the RSS one: in the default details mode the title is bold and
		// the text plain.
		int id = configured("Tech News|Tech|http://feeds.example/tech.atom");
		assertEquals(Arrays.asList("Tech"), left(id));
		Spanned both = (Spanned) ((TextView) view(id).findViewById(R.id.feed)).getText();
		assertEquals("1/2: Battery lasts a week A new cell chemistry doubles capacity.", both.toString());
		// The first StyleSpan must end where the title ends: 1/2: Battery lasts a week is 25
		// characters, so nothing after the title is bold.
		StyleSpan bold = both.getSpans(0, both.length(), StyleSpan.class)[0];
		assertEquals("1/2: Battery lasts a week".length(), both.getSpanEnd(bold));

		// The details setting is read at each render, so scrolling forward shows item 2 as text
		// only; after switching to headlines, a reload restarts at item 1 and shows the title
		// only.
		prefs().edit().putString("details_key" + id, "content").commit();
		tap(id, R.id.feed_buttonForward);
		assertEquals("2/2: The release adds split views.", item(id));

		prefs().edit().putString("details_key" + id, "headlines").commit();
		tap(id, R.id.ReloadButton);
		assertEquals("1/2: Battery lasts a week", item(id));
	}

	// Job 3: a failed background refresh keeps the items, a failed user refresh empties the list
	@Test
	public void failedRefreshKeepsItemsInBackgroundAndEmptiesOnUserRequest() {
		int id = configured(WORLD);
		// Pointing the widget at a feed that fails to load lets the test compare both kinds of
		// refresh against the same cached items.
		prefs().edit().putString("news_feeds_key" + id, "Gone|Gone|http://feeds.example/gone.rss").commit();

		// A failed background refresh leaves the three cached items and the current position
		// untouched.
		fire(id, NewsService.ACTION_REFRESH_BACKGROUND);
		assertEquals("1/3: " + BRIDGE + " " + BRIDGE_TEXT, item(id));

		// A failed refresh from the reload button instead clears the cache to zero items and shows
		// the empty message.
		tap(id, R.id.ReloadButton);
		assertEquals("No news items", item(id));
		assertEquals(0, CacheStore.countNewsItems(app(), id));
	}

	// Job 4
	@Test
	public void userScrollMovesOneItemAndWrapsAtBothEnds() {
		int id = configured(WORLD);

		// Back from the first item wraps to the last (3/3), forward from the last wraps to 1/3,
		// and a further forward moves one step to 2/3.
		tap(id, R.id.feed_buttonBack);
		assertEquals("3/3: Library opens a reading garden Visitors can borrow books outdoors.", item(id));
		tap(id, R.id.feed_buttonForward);
		assertTrue(item(id).startsWith("1/3: " + BRIDGE));
		tap(id, R.id.feed_buttonForward);
		assertTrue(item(id).startsWith("2/3: Night train"));
	}

	// Job 4
	@Test
	public void scrollWithNoItemsQueuesARefreshInstead() {
		// Starting with an empty list, a scroll tap must move nothing and instead queue a
		// background refresh, which then loads the world feed written below.
		int id = configured("Gone|Gone|http://feeds.example/gone.rss");
		assertEquals("No news items", item(id));
		prefs().edit().putString("news_feeds_key" + id, WORLD).commit();

		// Only the service the tap started is run here, so the refresh it queued is still pending
		// and can be inspected before runServices handles it.
		view(id).findViewById(R.id.feed_buttonForward).performClick();
		WidgetHost.run(shadowOf(app()).getNextStartedService());

		assertEquals(NewsService.ACTION_REFRESH_BACKGROUND, shadowOf(app()).peekNextStartedService().getAction());
		runServices();
		assertTrue(item(id).startsWith("1/3: " + BRIDGE));
	}

	// Job 4
	@Test
	public void autoScrollWaitsThirtySecondsAfterARefreshOrUserScroll() {
		int id = configured(WORLD);

		// Auto-scroll is ignored within 30 seconds of the last refresh: at 29 s the item stays at
		// 1/3, and at 31 s it advances to 2/3.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
		fire(id, NewsService.ACTION_SCROLL_AUTO);
		assertTrue(item(id).startsWith("1/3: "));

		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		fire(id, NewsService.ACTION_SCROLL_AUTO);
		assertTrue(item(id).startsWith("2/3: "));

		// After 31 more seconds the user scrolls back to 1/3; that scroll restarts the 30 second
		// wait, so the auto-scroll fired right after leaves 1/3 in place.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		tap(id, R.id.feed_buttonBack);
		fire(id, NewsService.ACTION_SCROLL_AUTO);
		assertTrue(item(id).startsWith("1/3: "));
	}

	// Job 5
	@Test
	public void tappingTheLabelOpensTheCurrentItemInTheBrowser() {
		int id = configured(WORLD);
		// Moving to the second item checks that the opened link belongs to the current item, not
		// the first one.
		tap(id, R.id.feed_buttonForward);

		tap(id, R.id.xclick);

		Intent browser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://feeds.example/world/train"), browser.getData());
	}

	// Job 5
	@Test
	public void openWithoutBrowserToastsAndWithEmptyLinkDoesNothing() {
		int id = configured(WORLD);
		// With activity checking on, the view intent has no activity to resolve it and its start
		// fails, which the widget reports with a toast.
		shadowOf(app()).checkActivities(true);

		tap(id, R.id.xclick);
		assertEquals("No browser found", ShadowToast.getTextOfLatestToast());

		// Per the test's name, the cache now holds a single item with an empty link; tapping it
		// must open nothing and show no toast.
		CacheStore.setNewsItems(app(), id, Arrays.asList(new FeedItem("No link", "", "Text")));
		ShadowToast.reset();
		tap(id, R.id.xclick);
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	// Job 6
	@Test
	public void configIconOpensTheSettingsScreenForTheWidget() {
		int id = place();

		// The config icon must start the configure screen with this widget's id as the extra, so
		// the screen edits the right widget.
		tap(id, R.id.ConfigButton);

		Intent settings = shadowOf(app()).getNextStartedActivity();
		assertEquals(NewsConfigureActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	// Job 6
	@Test
	public void removedWidgetLosesCacheSettingsAndAlarms() {
		int id = place();
		ActivityController<NewsConfigureActivity> settings = settings(NewsConfigureActivity.class, id);
		NewsConfigureActivity screen = settings.get();
		// Choosing an app for the right panel adds one more per-widget preference, so the deletion
		// check covers more than the defaults.
		screen.findPreference("right_panel_app_key").performClick(screen.getPreferenceScreen());
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Inbox"));
		settings.pause().stop();
		runServices();
		// Leaving the screen refreshed the default feed, so three items are cached before the
		// deletion.
		assertEquals(3, CacheStore.countNewsItems(app(), id));

		// Deletion must clear the cached items, empty the whole preference file and cancel every
		// alarm for the id; the whole file can be checked because this is the only widget in the
		// test.
		new NewsAppWidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		runServices();

		assertEquals(0, CacheStore.countNewsItems(app(), id));
		assertEquals("{}", prefs().getAll().toString());
		assertEquals(0, alarmCount(id));
	}

	// Job 6
	@Test
	public void timeOrZoneChangeUpdatesEveryNewsWidget() {
		int first = configured(WORLD);
		int second = configured(WORLD);
		// Each widget gets its own details setting; the time-change broadcast carries no widget
		// id, so both widgets must re-render.
		prefs().edit().putString("details_key" + first, "headlines").putString("details_key" + second, "content").commit();

		new NewsAppWidgetProvider().onReceive(app(), new Intent(Intent.ACTION_TIME_CHANGED));
		runServices();
		assertEquals("1/3: " + BRIDGE, item(first));
		assertEquals("1/3: " + BRIDGE_TEXT, item(second));

		// Only the first widget's setting changes, and the zone-change broadcast re-renders it as
		// text only.
		prefs().edit().putString("details_key" + first, "content").commit();
		new NewsAppWidgetProvider().onReceive(app(), new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		runServices();
		assertEquals("1/3: " + BRIDGE_TEXT, item(first));
	}
}
