/*
 * Runs as an IntentService that takes widget actions as intents and dispatches each one by its
 * action string in onHandleIntent. Each handler reads per-widget settings from one shared
 * preferences file, where every key is a base name followed by the widget id. It then refreshes
 * the weather, calendar or news state held in CacheStore and redraws through
 * AllInOneWidgetUpdater. scheduleRefreshes sets or cancels the alarms and location requests that
 * later send these same actions back. It also lazily starts a handler thread and clock and
 * calendar observers, kept in static fields shared by all widgets, which stopObservers tears down.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarObserver;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAlarmObserver;
import dk.cynetia.buch.andersen.glasswidgets.util.AlarmScheduler;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.LocationHelper;
import dk.cynetia.buch.andersen.glasswidgets.util.WidgetIntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.calendar.CalendarProvider;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.FeedItem;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeedFetcher;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.CacheExpiry;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivity;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.WeatherService;

import java.util.List;

/**
 * Handle widget actions
 * 
 */
public class AllInOneService extends IntentService {
	/**
	 * Handler on the handler thread's looper, handed to both observers when they are built;
	 * stopObservers quits its looper.
	 */
	private static Handler handler;
	/**
	 * Non-null means the thread has been started; scheduleRefreshes tests this field, not handler,
	 * before starting a new one.
	 */
	private static HandlerThread handlerThread;
	/**
	 * Created once by scheduleRefreshes for all widgets of the provider; null means not
	 * registered.
	 */
	private static CalendarObserver calendarObserver;
	private static ClockAlarmObserver clockObserver;
	/**
	 * elapsedRealtime of the last widget init, news refresh or user news scroll, which pauses auto
	 * scrolling for 30 seconds. Being static, it is one value for every widget, so activity on one
	 * widget delays auto scroll on all. It is not persisted, so a new process starts from 0.
	 */
	private static long lastScrollTime;

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public AllInOneService() {
		super(AllInOneService.class.getName());
	}

	/**
	 * Unregisters both observers and quits the handler thread's looper, nulling every field. The
	 * next scheduleRefreshes call then rebuilds all of them, because it only creates what is null.
	 */
	public static void stopObservers() {
		if (calendarObserver != null) {
			calendarObserver.unregister();
			calendarObserver = null;
		}
		if (clockObserver != null) {
			clockObserver.unregister();
			clockObserver = null;
		}
		if (handler != null) {
			handler.getLooper().quit();
			handler = null;
			handlerThread = null;
		}
	}

	/**
	 * Drops the widget's cache and preferences, then cancels each alarm and the location request
	 * that scheduleRefreshes may have set. The intents are built with the same factory arguments
	 * and action strings used there for this widget id. The shared observers and handler thread
	 * are left running, since other widgets may still use them.
	 */
	private void removeWidget(int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REMOVE WIDGET [" + appWidgetId + "]");
		WidgetIntentFactory intentFactory = new WidgetIntentFactory(this,
				appWidgetId, AllInOneConfigureActivity.PREFS_NAME,
				AllInOneService.class);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		CacheStore.clearWidget(this, appWidgetId);
		AllInOneConfigureActivity.clearWidgetPrefs(this, appWidgetId);

		// stop weather/location updates
		Intent weatherIntent = intentFactory
				.createIntent("dk.cynetia.buch.andersen.appwidget.clock.refreshweather.background");
		AlarmScheduler.cancelAlarm(this, alarm, weatherIntent, appWidgetId);
		Intent locationIntent = intentFactory
				.createIntent("dk.cynetia.buch.andersen.appwidget.clock.refreshlocation");
		LocationHelper.cancelLocationUpdates(this, locationIntent, appWidgetId);

		// stop calendar updates
		Intent calendarIntent = intentFactory
				.createIntent("dk.cynetia.buch.andersen.appwidget.calendar.refresh");
		AlarmScheduler.cancelAlarm(this, alarm, calendarIntent, appWidgetId);

		// stop RSS news updates
		Intent refreshRssIntent = intentFactory
				.createIntent("dk.cynetia.buch.andersen.appwidget.news.refresh.background");
		AlarmScheduler.cancelAlarm(this, alarm, refreshRssIntent, appWidgetId);

		// stop auto rss scrolling
		Intent scrollRssIntent = intentFactory
				.createIntent("dk.cynetia.buch.andersen.appwidget.news.scroll.auto");
		AlarmScheduler.cancelAlarm(this, alarm, scrollRssIntent, appWidgetId);
	}

	/**
	 * Stores weather values delivered with the forecast refresh action and redraws. When the
	 * values are null, both the cache and the widget are left untouched.
	 */
	private void refreshWeatherFromForecast(ContentValues weatherData,
			int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH WEATHER CACHE FROM FORECAST ["
				+ appWidgetId + "]");
		if (weatherData != null) {
			CacheStore.setWeather(this, appWidgetId, weatherData);
			AllInOneWidgetUpdater.updateWidget(this, appWidgetId);
		}
	}

	/**
	 * Queues one action for a single widget id. IntentService handles queued intents one at a
	 * time, so an action sent from inside onHandleIntent runs only after the current one returns.
	 */
	public static void sendAction(Context context, String action,
			int appWidgetId) {
		Intent intent = new Intent(context, AllInOneService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
	}

	/**
	 * Sends the ids under EXTRA_APPWIDGET_IDS, the extra that the update and remove actions read.
	 */
	public static void sendActionToWidgets(Context context, String action,
			int[] appWidgetIds) {
		Intent intent = new Intent(context, AllInOneService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	/**
	 * Default panels are written before scheduling, because scheduleRefreshes chooses its alarms
	 * from the panel content keys. The three panel refreshes are queued, so they run after this
	 * method returns and after the first redraw.
	 */
	private void initializeWidget(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets", "INITIALIZE ALL-IN-ONE WIDGET [" + appWidgetId + "]");

		if (AllInOneConfigureActivity.isUnconfigured(prefs, appWidgetId)) {
			AllInOneConfigureActivity.setDefaultPanels(prefs, appWidgetId);
		}
		scheduleRefreshes(prefs, appWidgetId);
		AllInOneWidgetUpdater.updateWidget(this, appWidgetId);
		lastScrollTime = SystemClock.elapsedRealtime();

		// ask panels to refresh themselves
		sendAction(this, "dk.cynetia.buch.andersen.glasswidgets.refresh.toppanel",
				appWidgetId);
		sendAction(this,
				"dk.cynetia.buch.andersen.glasswidgets.refresh.centerpanel", appWidgetId);
		sendAction(this,
				"dk.cynetia.buch.andersen.glasswidgets.refresh.bottompanel", appWidgetId);

	}

	/**
	 * Redraws the given panel at once, then refreshes the data behind its content values. Each
	 * refresh path ends in its own full redraw, which pendingWidgetUpdate records. Example: left
	 * "clock" and right "news_items" runs only refreshNews, and its redraw is the final one. With
	 * the top defaults "hint_left_clock" and "hint_right_clock", none of the checks match, so only
	 * the delayed redraw below runs.
	 */
	private void refreshPanel(SharedPreferences prefs, int panelButtonId,
			String leftContent, String rightContent, int appWidgetId) {

		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH PANEL [" + appWidgetId + "]");
		// update the panel right away
		AllInOneWidgetUpdater.updateWidget(this, panelButtonId, appWidgetId);
		boolean pendingWidgetUpdate = false;

		if (leftContent.equals("weather")
				|| rightContent.equals("forecast")) {
			refreshWeather(prefs, true, appWidgetId);
			pendingWidgetUpdate = true;
		}
		if (rightContent.equals("calendar_events")) {

			refreshCalendar(appWidgetId);
			pendingWidgetUpdate = true;
		}
		if (rightContent.equals("news_items")) {
			refreshNews(prefs, true, appWidgetId);
			pendingWidgetUpdate = true;
		}

		// nothing above updated the widget, so update it here
		if (!pendingWidgetUpdate) {
			try {
				// An interrupt only ends the half-second wait early; the redraw still follows.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			AllInOneWidgetUpdater.updateWidget(this, appWidgetId);
		}
	}

	/**
	 * A null fix changes nothing. Otherwise a text description of the fix is committed under
	 * location_key, the key that refreshWeather and openWeatherForecast read, before a background
	 * weather refresh is queued. That refresh still fetches only if CacheExpiry reports the cached
	 * weather stale.
	 */
	private void refreshLocation(SharedPreferences prefs, Location location,
			int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH LOCATION [" + appWidgetId + "]");

		if (location == null) {
			Log.i("GlassWidgets", "REFRESH LOCATION FOR ALL-IN-ONE WIDGET ABORTED (no location) ["
					+ appWidgetId + "]");
		} else {

			String newLocation = LocationHelper.describeLocation(this, location);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("location_key" + appWidgetId,
					newLocation);
			edit.commit();

			// ask weather service to refresh with new location
			sendAction(this,
					"dk.cynetia.buch.andersen.appwidget.clock.refreshweather.background",
					appWidgetId);
		}

	}

	/**
	 * The calendar offset lives in CacheStore position slot 0, and news uses slot 1. The offset
	 * moves by 4 and never drops below 0. If asking for 3 events from the new offset gives none,
	 * the offset returns to 0. Example: going back from 0 gives -4, which is clamped to 0. Going
	 * forward from 4 to 8 with no events at 8 wraps to 0.
	 */
	private void scrollCalendar(final SharedPreferences prefs, String action,
			int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE SCROLL CALENDAR [" + appWidgetId + "]");
		final int scrollStep = 4;
		int position = CacheStore.getPositionValue(this, appWidgetId, 0);
		if (action.equals("dk.cynetia.buch.andersen.appwidget.calendar.scroll.back")) {
			position -= scrollStep;
		} else {
			// scroll forward
			position += scrollStep;
		}
		if (position < 0) {
			position = 0;
		}
		// if the new position shows no events, go back to the start
		String calendars = prefs.getString("calendars_key"
				+ appWidgetId, null);
		String[] selectedCals = ListPreferenceMultiSelect.splitValues(calendars);
		List<?> result = CalendarProvider.getInstance().getEvents(
				this, selectedCals, position, 3);

		if (result == null || result.isEmpty()) {
			position = 0;
		}

		CacheStore.setPosition(this, appWidgetId, 0, position);
		AllInOneWidgetUpdater.updateWidget(this, appWidgetId);

	}

	/**
	 * An empty location clears the cached weather. Otherwise a fetch happens only when the cache
	 * is stale, even for a user refresh. A failed fetch clears the cache only when forceUpdate is
	 * true, so background failures keep the old values. Every branch ends in a redraw.
	 */
	private void refreshWeather(SharedPreferences prefs, boolean forceUpdate,
			int appWidgetId) {

		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH WEATHER [" + appWidgetId + "]");
		String location = prefs.getString("location_key"
				+ appWidgetId, "");
		String unit = prefs.getString("temperature_unit_key"
				+ appWidgetId, "C");

		if (location.length() == 0) {
			// no location available
			CacheStore.setWeather(this, appWidgetId, null);

		} else {
			ContentValues oldValues = CacheStore.getWeather(this, appWidgetId);

			// only update weather if cache is stale
			if (CacheExpiry.isStale(oldValues)) {

				Uri uri = WeatherService.buildBackendUri(location);
				ContentValues newValues = WeatherService.fetchWeather(uri,
						unit);
				if (newValues != null) {
					CacheStore.setWeather(this, appWidgetId, newValues);

				} else if (forceUpdate) {
					CacheStore
							.setWeather(this, appWidgetId, null);
				}
			} else {
				Log.i("GlassWidgets", "Skipping weather update - weather cache still current ["
						+ appWidgetId + "]");
			}
		}
		AllInOneWidgetUpdater.updateWidget(this, appWidgetId);

	}

	/**
	 * Example: a user scroll at 100000 ms and an alarm at 120000 ms give 20000 < 30000, so the
	 * scroll is skipped. An alarm at 131000 ms scrolls.
	 */
	private void autoScrollNews(String action, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE AUTO SCROLL NEWS [" + appWidgetId + "]");

		long now = SystemClock.elapsedRealtime();
		// skip auto scroll if the user scrolled within the last 30 seconds
		if ((now - lastScrollTime) < 30000L) {
			Log.i("GlassWidgets", "ALL-IN-ONE SCROLL NEWS SKIPPED (user just scrolled) ["
					+ appWidgetId + "]");
		} else {
			scrollNews(action, appWidgetId);
		}
	}

	/**
	 * Redraws only; the clock action calls it for every widget of the provider.
	 */
	private void refreshTime(int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH TIME");
		AllInOneWidgetUpdater.updateWidget(this, appWidgetId);
	}

	/**
	 * Re-applies alarms, location requests and observers from the current settings before
	 * redrawing, so changed panel choices or intervals take effect.
	 */
	private void updateWidget(SharedPreferences sharedPreferences, int appWidgetId) {
		Log.i("GlassWidgets", "UPDATE ALL-IN-ONE WIDGET [" + appWidgetId + "]");
		scheduleRefreshes(sharedPreferences, appWidgetId);
		AllInOneWidgetUpdater.updateWidget(this, appWidgetId);
	}


	/**
	 * Parses the feed setting, falling back to the resource default, into a NewsFeed and fetches
	 * its url. A non-null result, or any result when forced, resets the news position (slot 1) to
	 * 0 and replaces the stored items; a forced failure stores null. A background failure keeps
	 * the old items and position. lastScrollTime is reset in every case, so auto scrolling pauses
	 * for 30 seconds after any refresh.
	 */
	private void refreshNews(SharedPreferences prefs, boolean forceUpdate,
			int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH NEWS [" + appWidgetId + "]");
		String newsFeed = prefs.getString("news_feeds_key"
				+ appWidgetId, getString(R.string.rss_feeds_default_value));
		NewsFeed feed = new NewsFeed(newsFeed);

		List<FeedItem> newsItems = NewsFeedFetcher.getInstance().fetchFeed(
				feed.url);
		if (forceUpdate || newsItems != null) {
			CacheStore.setPosition(this, appWidgetId, 1, 0);
			CacheStore.setNewsItems(this, appWidgetId, newsItems);
		}
		AllInOneWidgetUpdater.updateWidget(this, appWidgetId);
		lastScrollTime = SystemClock.elapsedRealtime();
	}

	/**
	 * With nothing cached, a background news refresh is queued instead, and the scroll is not
	 * retried after it. Otherwise the time is recorded so the next auto scroll within 30 seconds
	 * is skipped.
	 */
	private void userScrollNews(String action, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE USER SCROLL NEWS [" + appWidgetId + "]");
		int len = CacheStore.countNewsItems(this, appWidgetId);
		if (len == 0) {
			sendAction(this,
					"dk.cynetia.buch.andersen.appwidget.news.refresh.background", appWidgetId);
		} else {
			lastScrollTime = SystemClock.elapsedRealtime();
			scrollNews(action, appWidgetId);
		}

	}

	/**
	 * Stores no event data; it only returns the calendar offset to 0 and redraws.
	 */
	private void refreshCalendar(int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH CALENDAR [" + appWidgetId + "]");
		CacheStore.setPosition(this, appWidgetId, 0, 0);
		AllInOneWidgetUpdater.updateWidget(this, appWidgetId);
	}

	/**
	 * The activity is started from a service context, which Android allows only with
	 * FLAG_ACTIVITY_NEW_TASK. The class object goes into the extra as a Serializable, naming this
	 * service as the target for the forecast callback.
	 */
	private void openWeatherForecast(SharedPreferences sharedPreferences,
			int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE OPEN WEATHER FORECAST DIALOG ["
				+ appWidgetId + "]");
		String location = sharedPreferences.getString(
				"location_key" + appWidgetId, "");
		String unit = sharedPreferences.getString(
				"temperature_unit_key" + appWidgetId, "C");
		Intent intent = new Intent(this, ForecastActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("extra_location", location);
		intent.putExtra("extra_temperature_unit", unit);
		// service that receives the forecast callback intent
		intent.putExtra("extra_callback_service_class",
				AllInOneService.class);
		startActivity(intent);
	}

	/**
	 * Moves the news index by +1 for the auto and forward actions and by -1 for back, wrapping at
	 * both ends. The --len makes the comparison use the last index. Example with 5 items: forward
	 * from 4 gives 5, and 5 > 4 wraps to 0. Back from 0 gives -1, which becomes -1 + 5 = 4, and 4
	 * > 4 is false, so 4 is kept.
	 */
	private void scrollNews(String action, int appWidgetId) {
		int len = CacheStore.countNewsItems(this, appWidgetId);
		if (len == 0) {
			Log.i("GlassWidgets", "ALL-IN-ONE SCROLL NEWS ABORTED - WIDGET IS EMPTY ["
					+ appWidgetId + "]");
		} else {
			int scroll = 0;
			if (action.equals("dk.cynetia.buch.andersen.appwidget.news.scroll.auto")) {
				scroll = 1;
			} else if (action.equals("dk.cynetia.buch.andersen.appwidget.news.scroll.forward")) {
				scroll = 1;
			} else if (action.equals("dk.cynetia.buch.andersen.appwidget.news.scroll.back")) {
				scroll = -1;
			}
			int position = CacheStore.getPositionValue(this, appWidgetId, 1);
			position = position + scroll;
			if (position < 0) {
				position = position + len;
			}
			if (position > --len) {
				position = 0;
			}
			CacheStore.setPosition(this, appWidgetId, 1, position);
			AllInOneWidgetUpdater.updateWidget(this, appWidgetId);
		}

	}

	/**
	 * The stored slot-1 position is used directly as the index of the item to open.
	 */
	private void openNewsInBrowser(int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE OPEN NEWS IN BROSER [" + appWidgetId + "]");
		int position = CacheStore.getPositionValue(this, appWidgetId, 1);
		FeedItem feedItem = CacheStore.getNewsItem(this, appWidgetId, position);
		NewsFeedFetcher.getInstance().openItem(this, feedItem);
	}

	/**
	 * Reads the six panel content keys, where a missing key falls back to a "hint_..." value that
	 * matches none of the checks. Weather counts when any left panel is "weather" or any right
	 * panel is "forecast", while clock, calendar and news count only on right panels. Each feature
	 * then either schedules its repeating alarm at the chosen interval or cancels it, so calling
	 * this again after a settings change switches features on and off.
	 */
	private void scheduleRefreshes(SharedPreferences prefs, int appWidgetId) {
		WidgetIntentFactory intentFactory = new WidgetIntentFactory(this,
				appWidgetId, AllInOneConfigureActivity.PREFS_NAME,
				AllInOneService.class);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

		// find which panels requires regular updates
		String leftTopPanel = prefs.getString(
				"top_left_panel_content_key" + appWidgetId,
				"hint_left_clock");
		String rightTopPanel = prefs.getString(
				"top_right_panel_content_key" + appWidgetId,
				"hint_right_clock");
		String leftCenterPanel = prefs.getString(
				"center_left_panel_content_key" + appWidgetId,
				"hint_left_calendar");
		String rightCenterPanel = prefs.getString(
				"center_right_panel_content_key" + appWidgetId,
				"hint_right_calendar");
		String leftBottomPanel = prefs.getString(
				"bottom_left_panel_content_key" + appWidgetId,
				"hint_left_news");
		String rightBottomPanel = prefs.getString(
				"bottom_right_panel_content_key" + appWidgetId,
				"hint_right_news");

		// find any panels that show weather content
		boolean showWeather = leftTopPanel.equals("weather")
				|| rightTopPanel.equals("forecast")
				|| leftCenterPanel.equals("weather")
				|| rightCenterPanel.equals("forecast")
				|| leftBottomPanel.equals("weather")
				|| rightBottomPanel.equals("forecast");

		String weatherIntervalValue = prefs.getString(
				"weather_refresh_interval_key" + appWidgetId,
				"12h");

		Intent intent = intentFactory
				.createIntent("dk.cynetia.buch.andersen.appwidget.clock.refreshweather.background");
		if (showWeather) {
			// schedule repeating weather updates
			AlarmScheduler.scheduleRepeating(this, alarm, weatherIntervalValue,
					intent, appWidgetId);
		} else {
			// cancel regular weather updates
			AlarmScheduler.cancelAlarm(this, alarm, intent, appWidgetId);
		}

		boolean geoLocationEnabled = prefs.getBoolean(
				"geolocation_key" + appWidgetId, false);
		Intent locationIntent = intentFactory
				.createIntent("dk.cynetia.buch.andersen.appwidget.clock.refreshlocation");
		// Both conditions are needed for location updates; dropping either one cancels them.
		if (showWeather && geoLocationEnabled) {
			LocationHelper.requestLocationUpdates(this, locationIntent,
					appWidgetId);
		} else {
			LocationHelper.cancelLocationUpdates(this, locationIntent,
					appWidgetId);
		}

		// The clock intent carries no widget id, so the clock action redraws every widget of the
		// provider.
		boolean showClock = rightTopPanel.equals("clock")
				|| rightCenterPanel.equals("clock")
				|| rightBottomPanel.equals("clock");
		if (showClock) {
			// start watching for time updates, to refresh clock
			intent = new Intent(this, AllInOneService.class);
			intent.setAction("dk.cynetia.buch.andersen.appwidget.clock.refreshclock");
			AlarmScheduler.startTimeUpdates(this, alarm, intent);
		}

		// find any panels that show calendar entries
		boolean showCalendar = rightTopPanel
				.equals("calendar_events")
				|| rightCenterPanel.equals("calendar_events")
				|| rightBottomPanel
						.equals("calendar_events");
		// find calendar refresh interval
		String calendarIntervalValue = prefs.getString(
				"calendar_refresh_interval_key" + appWidgetId,
				"24h");
		intent = intentFactory
				.createIntent("dk.cynetia.buch.andersen.appwidget.calendar.refresh");
		if (showCalendar) {
			AlarmScheduler.scheduleRepeating(this, alarm, calendarIntervalValue,
					intent, appWidgetId);
		} else {
			AlarmScheduler.cancelAlarm(this, alarm, intent, appWidgetId);
		}

		// find any panels that show RSS news
		boolean showRssFeed = rightTopPanel
				.equals("news_items")
				|| rightCenterPanel.equals("news_items")
				|| rightBottomPanel.equals("news_items");

		// find RSS feed refresh interval
		String newsRefreshIntervalValue = prefs.getString(
				"news_refresh_interval_key" + appWidgetId,
				"1h");
		Intent rssIntent = intentFactory
				.createIntent("dk.cynetia.buch.andersen.appwidget.news.refresh.background");

		// find RSS feed scroll interval
		String scrollIntervalValue = prefs.getString(
				"auto_scroll_interval_key" + appWidgetId,
				"1m");
		Intent scrollIntent = intentFactory
				.createIntent("dk.cynetia.buch.andersen.appwidget.news.scroll.auto");
		if (showRssFeed) {
			AlarmScheduler.scheduleRepeating(this, alarm,
					newsRefreshIntervalValue, rssIntent, appWidgetId);
			AlarmScheduler.scheduleRepeating(this, alarm, scrollIntervalValue,
					scrollIntent, appWidgetId);
		} else {
			AlarmScheduler
					.cancelAlarm(this, alarm, rssIntent, appWidgetId);
			AlarmScheduler.cancelAlarm(this, alarm, scrollIntent,
					appWidgetId);
		}

		// The thread must exist before the observers below, because both take handler in their
		// constructors and would otherwise receive null.
		if (handlerThread == null) {
			Log.i("GlassWidgets", "start AllInOne handler thread");
			handlerThread = new HandlerThread(
					"AllInOneService-HandlerThread");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
		}

		if (clockObserver == null) {
			Log.i("GlassWidgets", "start AllInOne ClockAlarmObserver");
			// The application context is used because this service instance is stopped once its
			// queue empties, while the observers live on in static fields.
			Context context = getApplicationContext();
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName allinoneWidget = new ComponentName(context,
					AllInOneAppWidgetProvider.class);

			clockObserver = new ClockAlarmObserver(handler, context,
					appWidgetManager, allinoneWidget, AllInOneService.class,
					"dk.cynetia.buch.andersen.glasswidgets.update");

			clockObserver.register();
		}

		if (calendarObserver == null) {
			Log.i("GlassWidgets", "start AllInOne CalendarObserver");
			Context context = getApplicationContext();
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName allinoneWidget = new ComponentName(context,
					AllInOneAppWidgetProvider.class);
			calendarObserver = new CalendarObserver(handler, context,
					appWidgetManager, allinoneWidget, AllInOneService.class,
					"dk.cynetia.buch.andersen.glasswidgets.update");

			calendarObserver.register();
		}
	}

	private void openPreferences(int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE OPEN PREFERENCES [" + appWidgetId + "]");
		// open preferences
		Intent configIntent = new Intent(this, AllInOneConfigureActivity.class);
		// NEW_TASK is required to start an activity from a service. CLEAR_TOP closes any
		// activities above an existing configure activity in that task.
		configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startActivity(configIntent);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order. The
	 * preferences file is opened once here and passed to every handler.
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		if (intent == null) {
			Log.w("GlassWidgets", "AllInOneService started with empty intent");
			return;
		}

		String action = intent.getAction();
		if (action == null) {
			Log.w("GlassWidgets", "AllInOneService started with empty action");
			return;
		}

		SharedPreferences sharedPreferences = getSharedPreferences(
				AllInOneConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);
		if (action.equals("dk.cynetia.buch.andersen.glasswidgets.init")) {

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			initializeWidget(sharedPreferences, appWidgetId);

		} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.update")) {
			// The update and remove actions carry an id array, as built by sendActionToWidgets.
			int[] appWidgetIds = intent
					.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for (int appWidgetId : appWidgetIds) {
				updateWidget(sharedPreferences, appWidgetId);
			}
		} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.remove")) {
			int[] appWidgetIds = intent
					.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for (int appWidgetId : appWidgetIds) {
				removeWidget(appWidgetId);
			}
		} else if (action
				.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.toppanel")) {

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// getIntExtra falls back to AppWidgetManager.INVALID_APPWIDGET_ID, so a missing id is
			// ignored. The init, open-preference, forecast and news-open actions
			// pass it through without this check.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				String leftContent = sharedPreferences.getString(
						"top_left_panel_content_key" + appWidgetId,
						"hint_left_clock");
				String rightContent = sharedPreferences.getString(
						"top_right_panel_content_key" + appWidgetId,
						"hint_right_clock");
				refreshPanel(sharedPreferences, R.id.buttonTopA, leftContent,
						rightContent, appWidgetId);
			}
		} else if (action
				.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.centerpanel")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				String leftContent = sharedPreferences.getString(
						"center_left_panel_content_key"
								+ appWidgetId,
						"hint_left_clock");
				String rightContent = sharedPreferences.getString(
						"center_right_panel_content_key"
								+ appWidgetId,
						"hint_right_clock");
				refreshPanel(sharedPreferences, R.id.buttonCenterA, leftContent,
						rightContent, appWidgetId);
			}
		} else if (action
				.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.bottompanel")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				String leftContent = sharedPreferences.getString(
						"bottom_left_panel_content_key"
								+ appWidgetId,
						"hint_left_clock");
				String rightContent = sharedPreferences.getString(
						"bottom_right_panel_content_key"
								+ appWidgetId,
						"hint_right_clock");
				refreshPanel(sharedPreferences, R.id.buttonBottomA, leftContent,
						rightContent, appWidgetId);
			}
		} else if (action.equals("com.example.glasswidgets.open.preferences")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			openPreferences(appWidgetId);
		} else if (action.equals("com.example.glasswidgets.open.weatherforecast")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			openWeatherForecast(sharedPreferences, appWidgetId);
		} else if (action.equals("dk.cynetia.buch.andersen.appwidget.news.open")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			openNewsInBrowser(appWidgetId);
		} else if (action.equals("dk.cynetia.buch.andersen.appwidget.clock.refreshclock")) {
			// The clock intent has no widget id, so all ids of the provider are looked up and each
			// one is redrawn.
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			ComponentName compName = new ComponentName(this,
					AllInOneAppWidgetProvider.class);
			int[] appWidgetIds = mgr.getAppWidgetIds(compName);
			for (int appWidgetId : appWidgetIds) {
				refreshTime(appWidgetId);
			}
		} else if (action.equals("dk.cynetia.buch.andersen.appwidget.clock.refreshlocation")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// The fix arrives as the "location" parcelable extra and may be null; refreshLocation
			// handles that case.
			Location location = intent
					.getParcelableExtra("location");
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				refreshLocation(sharedPreferences, location, appWidgetId);
			}
		} else if (action.equals("dk.cynetia.buch.andersen.appwidget.clock.refreshweather.user")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// reset colors on weather refresh
				AllInOneConfigureActivity.setDefaultColors(this, appWidgetId);

				// true means a failed fetch clears the cached weather instead of keeping it.
				refreshWeather(sharedPreferences, true, appWidgetId);
			}
		} else if (action
				.equals("dk.cynetia.buch.andersen.appwidget.clock.refreshweather.background")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				AllInOneConfigureActivity.setDefaultColors(this, appWidgetId);
				// do not clear weather cache on failed background updates
				refreshWeather(sharedPreferences, false, appWidgetId);
			}
		} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.forecast.refresh")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Weather values sent back with the forecast callback; refreshWeatherFromForecast
			// ignores null.
			ContentValues weatherData = intent
					.getParcelableExtra("extra_weather_data");

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// reset colors on forecast refresh
				AllInOneConfigureActivity.setDefaultColors(this, appWidgetId);
				refreshWeatherFromForecast(weatherData, appWidgetId);
			}
		} else if (action.equals("dk.cynetia.buch.andersen.appwidget.calendar.refresh")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// reset colors on calendar refresh
				AllInOneConfigureActivity.setDefaultColors(this, appWidgetId);
				refreshCalendar(appWidgetId);
			}
		} else if (action.equals("dk.cynetia.buch.andersen.appwidget.calendar.scroll.forward")
				|| action.equals("dk.cynetia.buch.andersen.appwidget.calendar.scroll.back")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				scrollCalendar(sharedPreferences, action, appWidgetId);
			}
		} else if (action.equals("dk.cynetia.buch.andersen.appwidget.news.refresh.user")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// reset colors on news refresh
				AllInOneConfigureActivity.setDefaultColors(this, appWidgetId);
				refreshNews(sharedPreferences, true, appWidgetId);
			}
		} else if (action.equals("dk.cynetia.buch.andersen.appwidget.news.refresh.background")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				AllInOneConfigureActivity.setDefaultColors(this, appWidgetId);
				refreshNews(sharedPreferences, false, appWidgetId);
			}

		} else if (action.equals("dk.cynetia.buch.andersen.appwidget.news.scroll.forward")
				|| action.equals("dk.cynetia.buch.andersen.appwidget.news.scroll.back")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				userScrollNews(action, appWidgetId);
			}
		} else if (action.equals("dk.cynetia.buch.andersen.appwidget.news.scroll.auto")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// The action string itself is passed on so that scrollNews maps it to a forward
				// step.
				autoScrollNews(action, appWidgetId);
			}
		}

	}

}
