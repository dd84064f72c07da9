/*
 * Background intent service that does all calendar widget work, dispatching each intent by its
 * action in onHandleIntent: init, update, remove, refresh, scroll and open preferences. It reads
 * per-widget settings from the configure activity's preferences file and schedules or cancels a
 * repeating refresh alarm for each widget. It also keeps one static calendar observer on its own
 * handler thread so that calendar changes trigger updates. Redraws go through
 * CalendarWidgetUpdater, and the scroll position lives in CacheStore.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.AlarmScheduler;
import dk.cynetia.buch.andersen.glasswidgets.util.WidgetIntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.calendar.CalendarProvider;

import java.util.List;

public class CalendarService extends IntentService {

	/**
	 * Static so the observer survives across service runs; it is created lazily in scheduleRefresh
	 * and cleared only by stopObserver.
	 */
	private static CalendarObserver observer = null;
	private static HandlerThread observerThread = null;
	private static Handler observerHandler = null;

	public CalendarService() {
		super(CalendarService.class.getName());
	}

	public static void stopObserver() {
		if (observer != null) {
			observer.unregister();
			observer = null;
		}
		if (observerHandler != null) {
			// Quitting the looper ends the handler thread, and clearing the fields lets the next
			// scheduleRefresh start a fresh one.
			observerHandler.getLooper().quit();
			observerHandler = null;
			observerThread = null;
		}
	}

	private void removeWidget(int appWidgetId) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Cache, preferences and alarm are all cleared; the alarm is matched by rebuilding the
		// same refresh intent that was used to schedule it.
		CacheStore.clearWidget(this, appWidgetId);

		CalendarConfigureActivity.deleteWidgetPreferences(this, appWidgetId);

		WidgetIntentFactory fact = new WidgetIntentFactory(this, appWidgetId, CalendarConfigureActivity.PREFS_NAME, CalendarService.class);
		Intent alarmIntent = fact.createIntent(ACTION_WIDGET_REFRESH);
		AlarmScheduler.cancelAlarm(this, alarmManager, alarmIntent, appWidgetId);
	}

	public final static String ACTION_WIDGET_INIT = "dk.cynetia.buch.andersen.appwidget.calendar.init";
	public final static String ACTION_WIDGET_REMOVE = "dk.cynetia.buch.andersen.appwidget.calendar.remove";
	/**
	 * Private, so within the shown code only alarms and initializeWidget send the refresh action.
	 */
	private final static String ACTION_WIDGET_REFRESH = "dk.cynetia.buch.andersen.appwidget.calendar.refresh";
	public final static String ACTION_WIDGET_UPDATE = "dk.cynetia.buch.andersen.appwidget.calendar.update";
	public final static String ACTION_WIDGET_SCROLL_FORWARD = "dk.cynetia.buch.andersen.appwidget.calendar.scroll.forward";
	public final static String ACTION_WIDGET_SCROLL_BACK = "dk.cynetia.buch.andersen.appwidget.calendar.scroll.back";

	public static void startForWidget(Context context, String action, int appWidgetId) {
		Intent service = new Intent(context, CalendarService.class);
		service.setAction(action);
		service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(service);
	}

	/**
	 * Both starters lead to onHandleIntent: INIT, REFRESH and scroll read the single-id extra,
	 * while UPDATE and REMOVE read the array extra.
	 */
	public static void startForWidgets(Context context, String action, int[] appWidgetIds) {
		Intent service = new Intent(context, CalendarService.class);
		service.setAction(action);
		service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(service);
	}

	private void initializeWidget(SharedPreferences sPrefs, int appWidgetId) {
		Log.i("GlassWidgets", "INITIALIZE CALENDAR [" + appWidgetId + "]");

		// A new widget with neither panel stored gets the default panels before the alarm is
		// chosen, so its events panel picks the configured interval.
		if (CalendarConfigureActivity.hasNoPanelContent(sPrefs, appWidgetId)) {
			CalendarConfigureActivity.writeDefaultPanels(sPrefs, appWidgetId);
		}

		scheduleRefresh(sPrefs, appWidgetId);
		// A cached redraw shows something at once, and the queued REFRESH then loads fresh data
		// and resets colors if locked.
		CalendarWidgetUpdater.refreshWidget(this, false, appWidgetId);
		CalendarService.startForWidget(this, CalendarService.ACTION_WIDGET_REFRESH, appWidgetId);
	}

	private void scrollCalendar(SharedPreferences sPrefs, String action, int appWidgetId) {
		Log.i("GlassWidgets", "SCROLL CALENDAR [" + appWidgetId + "]");

		// Positions move in steps of four; for example, 4 back gives 0, while 0 back gives -4 and
		// nothing changes.
		int currentPosition = CacheStore.getPositionValue(this, appWidgetId, 0);

		int nextPosition;
		if (action.equals(ACTION_WIDGET_SCROLL_BACK)) {
			nextPosition = currentPosition - 4;
		} else {
			nextPosition = currentPosition + 4;
		}

		if (nextPosition >= 0) {
			String selectedCalendars = sPrefs.getString("calendars_key" + appWidgetId, CalendarConfigureActivity.NO_VALUE);
			String[] calendarIds = ListPreferenceMultiSelect.splitValues(selectedCalendars);

			// This acts only as a probe: if the new offset yields any of up to three events the
			// position is kept, otherwise it wraps to 0, for example forward from 8 with no events
			// gives 0.
			int maxCount = 3;
			CalendarProvider calendarProvider = CalendarProvider.getInstance();
			List events = calendarProvider.getEvents(this, calendarIds, nextPosition, maxCount);

			if (events == null || events.isEmpty()) {
				nextPosition = 0;
			}
			CacheStore.setPosition(this, appWidgetId, 0, nextPosition);
			CalendarWidgetUpdater.refreshWidget(this, false, appWidgetId);
		}
	}

	private void refreshWidget(int appWidgetId) {
		Log.i("GlassWidgets", "REFRESH CALENDAR [" + appWidgetId + "]");
		CalendarWidgetUpdater.refreshWidget(this, true, appWidgetId);
		// A full refresh returns the list to its start before the delayed cached redraw.
		CacheStore.setPosition(this, appWidgetId, 0, 0);

		// The thread runs on after this intent returns and redraws from cache 200 ms later.
		Thread thread = new CalendarRefreshThread(this, appWidgetId);
		thread.start();
	}

	private void updateWidget(SharedPreferences sPrefs, int appWidgetId) {
		Log.i("GlassWidgets", "UPDATE CALENDAR [" + appWidgetId + "]");
		scheduleRefresh(sPrefs, appWidgetId);
		CalendarWidgetUpdater.refreshWidget(this, false, appWidgetId);
	}

	private void openPreferences(int appWidgetId) {
		Log.i("GlassWidgets", "CALENDAR OPEN PREFERENCES [" + appWidgetId + "]");
		Intent next = new Intent(this, CalendarConfigureActivity.class);
		next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		next.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startActivity(next);
	}

	private void scheduleRefresh(SharedPreferences sPrefs, int appWidgetId) {
		WidgetIntentFactory fact = new WidgetIntentFactory(this, appWidgetId, CalendarConfigureActivity.PREFS_NAME, CalendarService.class);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// The missing-key defaults match those used by the configure screen.
		String leftPanelType = sPrefs.getString("left_panel_content_key" + appWidgetId, "hint");
		String rightPanelType = sPrefs.getString("right_panel_content_key" + appWidgetId, "hint");
		String refreshInterval = sPrefs.getString("refresh_interval_key" + appWidgetId, "24h");

		Intent alarmIntent = fact.createIntent(ACTION_WIDGET_REFRESH);
		// An events right panel uses the configured interval, otherwise a date left panel
		// refreshes daily, otherwise no alarm is set; for example, left "date" with right "hint"
		// gives a 24h alarm.
		if (rightPanelType.equals("calendar_events")) {
			AlarmScheduler.scheduleRepeating(this, alarmManager, refreshInterval, alarmIntent, appWidgetId);
		} else if (leftPanelType.equals("date")) {
			AlarmScheduler.scheduleRepeating(this, alarmManager, "24h", alarmIntent, appWidgetId);
		} else {
			AlarmScheduler.cancelAlarm(this, alarmManager, alarmIntent, appWidgetId);
		}

		// The first call starts the shared observer, and later calls reuse it until stopObserver
		// clears it.
		if (observer == null) {
			Log.i("GlassWidgets", "start CalendarObserver");
			observerThread = new HandlerThread("CalendarService-HandlerThread");
			observerThread.start();

			observerHandler = new Handler(observerThread.getLooper());
			// The application context is used because the static observer outlives this service
			// instance.
			Context context = getApplicationContext();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName componentName = new ComponentName(context, CalendarAppWidgetProvider.class);
			observer = new CalendarObserver(observerHandler, context, appWidgetManager, componentName, CalendarService.class, CalendarService.ACTION_WIDGET_UPDATE);
			observer.register();
		}
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (intent == null) {
			Log.w("GlassWidgets", "CalendarService started with empty intent");
		} else {
			String action = intent.getAction();
			if (action == null) {
				Log.w("GlassWidgets", "CalendarService started with empty action");
			} else {
				// All branches share the one preferences file named by the configure activity.
				SharedPreferences sPrefs = getSharedPreferences(CalendarConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);

				if (action.equals(ACTION_WIDGET_INIT)) {
					initializeWidget(sPrefs, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
				} else if (action.equals(ACTION_WIDGET_UPDATE)) {
					int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
					for (int appWidgetId : appWidgetIds) {
						updateWidget(sPrefs, appWidgetId);
					}
				} else if (action.equals(ACTION_WIDGET_REMOVE)) {
					int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
					for (int appWidgetId : appWidgetIds) {
						removeWidget(appWidgetId);
					}
				} else if (action.equals(ACTION_WIDGET_REFRESH)) {
					int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						// Colors are reset before the redraw so a locked widget is drawn with the
						// defaults.
						CalendarConfigureActivity.writeDefaultColors(this, appWidgetId);
						refreshWidget(appWidgetId);
					}
				} else if (action.equals(ACTION_WIDGET_SCROLL_FORWARD) || action.equals(ACTION_WIDGET_SCROLL_BACK)) {
					int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						scrollCalendar(sPrefs, action, appWidgetId);
					}
				} else if (action.equals("com.example.glasswidgets.open.preferences")) {
					openPreferences(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
				}
			}
		}
	}
}
