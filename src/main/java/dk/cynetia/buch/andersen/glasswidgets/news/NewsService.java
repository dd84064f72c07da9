/*
 * Carries out news widget actions on the IntentService worker thread, one intent at a time. The
 * provider, the configuration screen, alarms and widget buttons send it action intents carrying
 * one widget ID, or an ID array for update and remove. Refreshes fetch the configured feed and
 * store the items and the current position in CacheStore, and scrolls move that position. Most
 * changes end by asking NewsWidgetRenderer to redraw from the cache. The static
 * lastUserScrollTime, set on user scrolls, initialisation, updates and refreshes, holds back
 * auto-scroll alarms for 30 seconds afterwards.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmScheduler;
import dk.cynetia.buch.andersen.glasswidgets.util.WidgetIntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.FeedItem;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeedFetcher;

import java.util.List;

public class NewsService extends IntentService {

	/**
	 * Elapsed-realtime timestamp of the last event that should pause auto-scrolling. It is static,
	 * so all news widgets in the process share it, and one widget's scroll also delays the others.
	 */
	private static long lastUserScrollTime = 0;
	
	/**
	 * Panel index under which CacheStore keeps the news position. The renderer reads the same
	 * index.
	 */
	static final int PANEL_RIGHT = 1;
	
	private static final int RELATIVE_POS_FORWARD = 1;
	private static final int RELATIVE_POS_BACK = -1;
	
	/**
	 * Action strings that onHandleIntent dispatches on. The renderer and WidgetIntentFactory build
	 * button and alarm intents from them.
	 */
	public static final String ACTION_INIT = "dk.cynetia.buch.andersen.appwidget.news.init";
	public static final String ACTION_REMOVE = "dk.cynetia.buch.andersen.appwidget.news.remove";
	public static final String ACTION_UPDATE = "dk.cynetia.buch.andersen.appwidget.news.update";
	public static final String ACTION_REFRESH_USER = "dk.cynetia.buch.andersen.appwidget.news.refresh.user";
	public static final String ACTION_REFRESH_BACKGROUND = "dk.cynetia.buch.andersen.appwidget.news.refresh.background";
	public static final String ACTION_OPEN = "dk.cynetia.buch.andersen.appwidget.news.open";
	public static final String ACTION_SCROLL_FORWARD = "dk.cynetia.buch.andersen.appwidget.news.scroll.forward";
	public static final String ACTION_SCROLL_BACK = "dk.cynetia.buch.andersen.appwidget.news.scroll.back";
	public static final String ACTION_SCROLL_AUTO = "dk.cynetia.buch.andersen.appwidget.news.scroll.auto";
	
	public NewsService() {
		super(NewsService.class.getName());
	}

	/**
	 * Forgets a deleted widget: clears its cache and preferences, then cancels both repeating
	 * alarms using intents built the same way as in scheduleAlarms.
	 */
	private void removeWidgetSchedules(int appWidgetId) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		CacheStore.clearWidget(this, appWidgetId);
		NewsConfigureActivity.clearWidgetPreferences(this, appWidgetId);

		WidgetIntentFactory widgetFactory = new WidgetIntentFactory(this, appWidgetId, NewsConfigureActivity.PREFS_NAME, NewsService.class);
		Intent serviceIntentRefresh = widgetFactory.createIntent(ACTION_REFRESH_BACKGROUND);
		Intent serviceIntentScroll = widgetFactory.createIntent(ACTION_SCROLL_AUTO);

		AlarmScheduler.cancelAlarm(this, alarmManager, serviceIntentRefresh, appWidgetId);
		AlarmScheduler.cancelAlarm(this, alarmManager, serviceIntentScroll, appWidgetId);
	}

	private void autoScroll(int appWidgetId, String action) {

		Log.i("GlassWidgets", "AUTO SCROLL NEWS [" + appWidgetId + "]");

		// Example: if the user scrolled 10 seconds ago, timeSinceUserScroll is about 10000 ms,
		// below 30000, so this alarm tick is skipped and a later one scrolls.
		long timeSinceUserScroll = SystemClock.elapsedRealtime() - lastUserScrollTime;

		// Never scroll immediately after a user scroll.
		if (timeSinceUserScroll < 30 * 1000) {
			Log.i("GlassWidgets", "SCROLL NEWS SKIPPED (user just scrolled) [" + appWidgetId + "]");
			return;
		}

		scrollNews(appWidgetId, action);

	}

	/**
	 * Starts this service with one action and one widget ID, which onHandleIntent reads from
	 * EXTRA_APPWIDGET_ID.
	 */
	public static void sendServiceAction(Context context, String action, int appWidgetId) {
		Intent intent = new Intent(context, NewsService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
	}

	/**
	 * Same as above, but sends the ID array that the update and remove actions read from
	 * EXTRA_APPWIDGET_IDS.
	 */
	public static void sendServiceActionForIds(Context context, String action, int[] appWidgetIds) {
		Intent intent = new Intent(context, NewsService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	// Set default panels and start first refresh.
	private void initializeWidget(SharedPreferences settings, int appWidgetId) {
		Log.i("GlassWidgets", "INITIALIZE NEWS [" + appWidgetId + "]");

		// Default panels are filled in only while both panels still show hints, so settings saved
		// by the configuration screen are kept.
		if (NewsConfigureActivity.isWidgetEmpty(settings, appWidgetId)) {
			NewsConfigureActivity.setDefaultPanels(settings, appWidgetId);
		}

		scheduleAlarms(settings, appWidgetId);

		// Draws the widget from cached data at once. The refresh itself is sent as a separate
		// intent, which the IntentService queues behind this one.
		NewsWidgetRenderer.updateWidget(this, false, appWidgetId);

		// Make sure that we do not scroll before we update.
		lastUserScrollTime = SystemClock.elapsedRealtime();

		// Start a user refresh right away.
		sendServiceAction(this, NewsService.ACTION_REFRESH_USER, appWidgetId);

	}

	/**
	 * forceClear is true for user refreshes. A failed user fetch (null items) still resets the
	 * position and stores the null list, while a background refresh keeps the old items when the
	 * fetch returns null. A non-null result always replaces the items and returns to the first
	 * one.
	 */
	private void refreshNews(SharedPreferences settings, boolean forceClear, int appWidgetId) {

		Log.i("GlassWidgets", "REFRESH NEWS [" + appWidgetId + "]");

		// Show refresh icon.
		NewsWidgetRenderer.updateWidget(this, true, appWidgetId);

		// Fetch the news items of the configured feed.
		String feedDefinition = NewsConfigureActivity.getFeedDefinition(this, settings, appWidgetId);
		NewsFeed newsFeed = new NewsFeed(feedDefinition);
		// The fetch runs on the IntentService worker thread, and the refresh icon drawn above
		// stays visible until it returns.
		List<FeedItem> items = NewsFeedFetcher.getInstance().fetchFeed(newsFeed.url);

		// Only update content when we actually have updated content or user
		// requested a refresh.
		if (forceClear && items == null || items != null) {
			// The position goes back to 0 along with the new items, so it cannot point past the
			// end of a shorter new list.
			CacheStore.setPosition(this, appWidgetId, PANEL_RIGHT, 0);
			CacheStore.setNewsItems(this, appWidgetId, items);
		}

		// Make sure the refresh icon goes away, even if the list of news could
		// not be retrieved.
		NewsWidgetRenderer.updateWidget(this, false, appWidgetId);

		// Make sure we don't start scrolling because of background refresh.
		lastUserScrollTime = SystemClock.elapsedRealtime();
	}

	private void openNewsInBrowser(int appWidgetId) {
		Log.i("GlassWidgets", "OPEN NEWS IN BROSER [" + appWidgetId + "]");
		// Looks up the item shown in the right panel from the cached position and hands it to the
		// fetcher to open.
		FeedItem item = CacheStore.getNewsItem(this, appWidgetId, CacheStore.getPositionValue(this, appWidgetId, PANEL_RIGHT));
		NewsFeedFetcher.getInstance().openItem(this, item);
	}

	private void userScroll(int appWidgetId, String action) {
		Log.i("GlassWidgets", "USER SCROLL NEWS [" + appWidgetId + "]");
		// If the widget has no news items, refresh the news instead of
		// scrolling.
		if (CacheStore.countNewsItems(this, appWidgetId) == 0) {
			// A background refresh is queued here rather than a user one, so a failed fetch leaves
			// the cache untouched.
			sendServiceAction(this, NewsService.ACTION_REFRESH_BACKGROUND, appWidgetId);
		} else {
			// Recorded before scrolling, so the auto-scroll alarm waits 30 seconds after any
			// manual scroll.
			lastUserScrollTime = SystemClock.elapsedRealtime();
			scrollNews(appWidgetId, action);
		}
	}

	/**
	 * Handles ACTION_UPDATE for one widget. It reschedules the widget's alarms from the current
	 * settings and redraws from the cache without fetching.
	 */
	private void updateWidget(SharedPreferences settings, int appWidgetId) {
		Log.i("GlassWidgets", "UPDATE NEWS [" + appWidgetId + "]");
		scheduleAlarms(settings, appWidgetId);
		NewsWidgetRenderer.updateWidget(this, false, appWidgetId);
		// Make sure that we do not scroll before we update.
		lastUserScrollTime = SystemClock.elapsedRealtime();
	}

	private void openPreferences(int appWidgetId) {
		Log.i("GlassWidgets", "NEWS OPEN PREFERENCES [" + appWidgetId + "]");
		Intent intent = new Intent(this, NewsConfigureActivity.class);
		// A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity. CLEAR_TOP clears
		// any activities above an existing configuration screen in that task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startActivity(intent);
	}

	private void scrollNews(int appWidgetId, String action) {
		int newsItemCount = CacheStore.countNewsItems(this, appWidgetId);
		if (newsItemCount == 0) {
			Log.i("GlassWidgets", "SCROLL NEWS ABORTED - WIDGET IS EMPTY [" + appWidgetId + "]");
			return;
		}

		// Any action other than the three scroll actions leaves the movement at 0 and only
		// redraws.
		int relativeMovement = 0;
		if (action.equals(ACTION_SCROLL_AUTO)) {
			relativeMovement = RELATIVE_POS_FORWARD;
		} else if (action.equals(ACTION_SCROLL_FORWARD)) {
			relativeMovement = RELATIVE_POS_FORWARD;
		} else if (action.equals(ACTION_SCROLL_BACK)) {
			relativeMovement = RELATIVE_POS_BACK;
		}

		int position = CacheStore.getPositionValue(this, appWidgetId, PANEL_RIGHT);
		position += relativeMovement;
		// The position wraps in both directions. Example with 5 items: back from 0 gives -1 + 5 =
		// 4, and forward from 4 gives 5, which is past index 4 and becomes 0.
		if (position < 0) {
			position += newsItemCount;
		}
		if (position > newsItemCount - 1) {
			position = 0;
		}

		// Pick next news
		CacheStore.setPosition(this, appWidgetId, PANEL_RIGHT, position);

		// Display cached data, no refresh.
		NewsWidgetRenderer.updateWidget(this, false, appWidgetId);
	}

	/**
	 * Repeating refresh and auto-scroll alarms exist only while the right panel shows news items;
	 * any other panel choice cancels both. Interval strings such as '1h' and '1m' are passed to
	 * AlarmScheduler as stored.
	 */
	private void scheduleAlarms(SharedPreferences settings, int appWidgetId) {

		WidgetIntentFactory widgetFactory = new WidgetIntentFactory(this, appWidgetId, NewsConfigureActivity.PREFS_NAME, NewsService.class);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		String rightPanel = settings.getString("right_panel_content_key" + appWidgetId, "hint");
		String refreshRate = settings.getString("refresh_interval_key" + appWidgetId, "1h");
		String scrollRate = settings.getString("auto_scroll_interval_key" + appWidgetId, "1m");

		Intent serviceIntentRefresh = widgetFactory.createIntent(ACTION_REFRESH_BACKGROUND);
		Intent serviceIntentScroll = widgetFactory.createIntent(ACTION_SCROLL_AUTO);

		if (rightPanel.equals("news_items")) {
			AlarmScheduler.scheduleRepeating(this, alarmManager, refreshRate, serviceIntentRefresh, appWidgetId);
			AlarmScheduler.scheduleRepeating(this, alarmManager, scrollRate, serviceIntentScroll, appWidgetId);
		} else {
			AlarmScheduler.cancelAlarm(this, alarmManager, serviceIntentRefresh, appWidgetId);
			AlarmScheduler.cancelAlarm(this, alarmManager, serviceIntentScroll, appWidgetId);
		}
	}

	/**
	 * Reads the settings once and dispatches on the action. Of the single-ID actions, all but init
	 * and open-preferences are ignored when the intent carries no valid widget ID.
	 */
	@Override
	public void onHandleIntent(Intent intent) {

		int appWidgetId;

		if (intent == null) {
			Log.w("GlassWidgets", "NewsService started with empty intent");
			return;
		}

		final String action = intent.getAction();
		
		if (action == null) {
			Log.w("GlassWidgets", "NewsService started with empty action");
			return;
		}

		SharedPreferences settings = getSharedPreferences(
				NewsConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);

		if (action.equals(ACTION_INIT)) {

			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			initializeWidget(settings, appWidgetId);

		}

		if (action.equals(ACTION_UPDATE)) {

			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for (int widgetId : appWidgetIds) {
				updateWidget(settings, widgetId);
			}

		} else if (action.equals(ACTION_REMOVE)) {

			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for (int widgetId : appWidgetIds) {
				removeWidgetSchedules(widgetId);
			}

		} else if (action.equals(ACTION_REFRESH_USER)) {

			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				NewsConfigureActivity.setDefaultColors(this, appWidgetId);
				refreshNews(settings, true, appWidgetId);
			}

		} else if (action.equals(ACTION_REFRESH_BACKGROUND)) {

			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				NewsConfigureActivity.setDefaultColors(this, appWidgetId);
				refreshNews(settings, false, appWidgetId);
			}

		} else if (action.equals(ACTION_OPEN)) {

			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				openNewsInBrowser(appWidgetId);
			}

		} else if (action.equals(ACTION_SCROLL_FORWARD) || action.equals(ACTION_SCROLL_BACK)) {

			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				userScroll(appWidgetId, action);
			}

		} else if (action.equals(ACTION_SCROLL_AUTO)) {

			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				autoScroll(appWidgetId, action);
			}

		} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.open.preferences")) {

			// This action string matches the one NewsWidgetRenderer uses for the config button's
			// pending intent.
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			openPreferences(appWidgetId);

		}

	}

}
