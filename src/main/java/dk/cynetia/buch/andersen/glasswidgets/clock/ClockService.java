package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmScheduler;
import dk.cynetia.buch.andersen.glasswidgets.util.LocationHelper;
import dk.cynetia.buch.andersen.glasswidgets.util.WidgetIntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivity;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.CacheExpiry;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.WeatherService;

/**
 * Service generating update messages for the widget.
 */
public class ClockService extends IntentService
{
    /** Worker thread used by handler. */
    private static HandlerThread handlerThread;
    /** Handler used by observer. */
    private static Handler handler;
    /** Observer of next alarm time. */
    private static ClockAlarmObserver observer;

    /**
     * Create clock service.
     */
    public ClockService()
    {
        // The name labels the IntentService worker thread, which handles queued intents one at a
        // time, so the handlers below never run concurrently with each other.
        super(ClockService.class.getName());
    }

    /**
     * Stop the alarm observer and its handler thread.
     */
    public static void release()
    {
        // Unregister before quitting the looper so that no onChange is posted to a looper that has
        // stopped. Nulling the fields lets scheduleAlarms start a new observer later, because it
        // only creates one while observer is null.
        if (observer != null)
        {
            observer.unregister();
            observer = null;
        }
        if (handler != null)
        {
            // Quitting the looper ends the handler thread's loop, so the thread can exit.
            handler.getLooper().quit();
            handler = null;
            handlerThread = null;
        }
    }

    /**
     * Purge the data of a removed widget and stop its alarms and location updates.
     *
     * @param appWidgetId Id of widget
     */
    private void removeWidget(int appWidgetId)
    {
        AlarmManager alarmManager;
        Intent intent;
        Intent locationIntent;

        // The actions and factory arguments here must match those used in scheduleAlarms.
        // Otherwise the cancel calls would not match the alarm and location request that were
        // registered.
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // purge data
        CacheStore.clearWidget(this, appWidgetId);
        ClockConfigureActivity.clearPreferences(this, appWidgetId);
        
        // intents identifying the widget's alarms
        WidgetIntentFactory appFactory = new WidgetIntentFactory(this, appWidgetId, ClockConfigureActivity.PREFS_NAME, ClockService.class);
        
        intent = appFactory.createIntent("com.example.appwidget.clock.refreshweather.background");
        locationIntent = appFactory.createIntent("com.example.appwidget.clock.refreshlocation");

        AlarmScheduler.cancelAlarm(this, alarmManager, intent, appWidgetId);
        LocationHelper.cancelLocationUpdates(this, locationIntent, appWidgetId);
    }
    
    /**
     * Update model with the forecast and update widget view.
     *
     * @param forecastValues Forecast values as fetched
     * @param appWidgetId Id of widget
     */
    private void storeForecast(ContentValues forecastValues, int appWidgetId)
    {
        Log.i("GlassWidgets", "REFRESH WEATHER CACHE FROM FORECAST [" + appWidgetId + "]");
        // A null forecast leaves both the cache and the display as they were.
        if (forecastValues != null)
        {
            // update cache
            CacheStore.setWeather(this, appWidgetId, forecastValues);
            ClockWidgetUpdater.updateWidget(this, false, appWidgetId);
        }
    }

    /**
     * Helper method for sending actions to the widget.
     *
     * @param context Context configuring the intent
     * @param action Action to perform
     * @param appWidgetId Id of widget being updated
     */
    public static void sendAction(Context context, String action, int appWidgetId)
    {
        Intent serviceIntent;

        // The intent is queued behind the one being handled, so the action runs after the current
        // handler returns.
        serviceIntent = new Intent(context, ClockService.class);
        serviceIntent.setAction(action);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        context.startService(serviceIntent);
    }

    /**
     * Helper method for sending actions to several widgets.
     *
     * @param context Context configuring the intent
     * @param action Action to perform
     * @param appWidgetIds Ids of widget being updated
     */
    public static void sendActionForWidgets(Context context, String action, int[] appWidgetIds)
    {
        Intent updateIntent = new Intent(context, ClockService.class);
        updateIntent.setAction(action);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(updateIntent);
    }

    /**
     * Initialize a widget: panels, alarms, display and a weather refresh.
     *
     * @param preferences Settings and preferences
     * @param appWidgetId Id of widget being updated
     */
    private void initialize(SharedPreferences preferences, int appWidgetId)
    {
        // The weather fetch is queued as a user refresh with errors shown, rather than fetched
        // inline, so it runs after the display has been painted.
        Log.i("GlassWidgets", "INITIALIZE CLOCK [" + appWidgetId + "]");
        // set default panels when needed
        if (ClockConfigureActivity.hasDefaultPanels(preferences, appWidgetId))
        {
            ClockConfigureActivity.setDefaultPanels(preferences, appWidgetId);
        }
        // setup alarms acording to preferences
        scheduleAlarms(preferences, appWidgetId);
        // update display
        ClockWidgetUpdater.updateWidget(this, false, appWidgetId);
        // fetch weather forecast
        sendAction(this, "com.example.appwidget.clock.refreshweather.user", appWidgetId);
    }

    /**
     * Receive location update.
     *
     * @param preferences Preferences used for pushing location
     * @param location Most recent location
     * @param appWidgetId Id of widget being updated
     */
    private void refreshLocation(SharedPreferences preferences, Location location, int appWidgetId)
    {
        Log.i("GlassWidgets", "REFRESH LOCATION [" + appWidgetId + "]");

        // The location extra may be absent. In that case nothing is stored and no weather refresh
        // is queued.
        if (location == null)
        {
            Log.i("GlassWidgets", "REFRESH LOCATION FOR CLOCK ABORTED (no location) [" + appWidgetId + "]");
        }
        else
        {
            String locationString = LocationHelper.describeLocation(this, location);

            // Store the location in the preferences and refresh the weather
            SharedPreferences.Editor editor = preferences.edit();
            // All widgets share one preferences file, so every key carries the widget id as a
            // suffix. commit writes before it returns, so the refresh queued next reads the new
            // location.
            editor.putString("location_key" + appWidgetId, locationString);
            editor.commit();

            // A background refresh keeps the old forecast if the fetch fails.
            ClockService.sendAction(this, "com.example.appwidget.clock.refreshweather.background", appWidgetId);
        }
    }

    /** 
     * Refresh the weather data if a weather panel is shown.
     *
     * @param preferences Preferences for app widget
     * @param showErrors Show error message on network or weather provider errors
     * @param appWidgetId Id of widget being updated
     */
    private void refreshWeather(SharedPreferences preferences, boolean showErrors, int appWidgetId)
    {
        Log.i("GlassWidgets", "REFRESH WEATHER [" + appWidgetId + "]");

        // set weather text to "updating weather"
        ClockWidgetUpdater.updateWidget(this, true, appWidgetId);
        
        // check if a weather panel is set
        String leftContent = preferences.getString("left_panel_content_key" + appWidgetId, "hint");
        String rightContent = preferences.getString("right_panel_content_key" + appWidgetId, "hint");
        // This uses the same panel test as scheduleAlarms. The defaults of "hint" must match those
        // in ClockWidgetUpdater.
        if (leftContent.equals("weather") || rightContent.equals("forecast"))
        {
            fetchWeather(preferences, showErrors, appWidgetId);
        }
        else
        {
            // weather panel not set
            // sleep to make "updating weather" text visible
            try
            {
                // This blocks the worker for 500 ms, which delays every queued intent by that
                // much.
                Thread.sleep(500L);
            }
            catch (InterruptedException e)
            {
                // never mind
            }
        }

        // restore display
        ClockWidgetUpdater.updateWidget(this, false, appWidgetId);
    }

    /**
     * Open preference activity.
     *
     * @param appWidgetId Id of widget to configure
     */
    private void openPreferences(int appWidgetId)
    {
        Log.i("GlassWidgets", "CLOCK OPEN PREFERENCES [" + appWidgetId + "]");
        Intent intent = new Intent(this, ClockConfigureActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startActivity(intent);
    }

    /**
     * Client wants to update the clock widget.
     *
     * @param preferences Widget preferences
     * @param appWidgetId Id of widget to update
     */
    private void updateClock(SharedPreferences preferences, int appWidgetId)
    {
        Log.i("GlassWidgets", "UPDATE CLOCK [" + appWidgetId + "]");
        // restart alarms to match preferences
        scheduleAlarms(preferences, appWidgetId);
        ClockWidgetUpdater.updateWidget(this, false, appWidgetId);
    }

    /**
     * Fetch the weather for the stored location unless the cached weather is still current.
     * Without a location the cached weather is cleared.
     *
     * @param preferences Widget preferences
     * @param showErrors Show error messages
     * @param appWidgetId Id of widget being updated
     */
    private void fetchWeather(SharedPreferences preferences, boolean showErrors, int appWidgetId)
    {
        String location;
        String temperatureUnit;
        ContentValues currentForecast;
        Uri uri;

        // read preferences
        location = preferences.getString("location_key" + appWidgetId, "");
        temperatureUnit = preferences.getString("temperature_unit_key" + appWidgetId, "C");

        // With no location, the cache is cleared so the panel does not keep weather for an earlier
        // location.
        if (location.length() == 0)
        {
            // no location selected
            CacheStore.setWeather(this, appWidgetId, null);
            // do not update UI here - another event is already cascaded
        }
        else
        {
            // check if the current weather cache is current
            currentForecast = CacheStore.getWeather(this, appWidgetId);
            if (CacheExpiry.isStale(currentForecast))
            {
                // read forecast
                uri = WeatherService.buildBackendUri(location);
                // This is a network call, made on the IntentService worker thread rather than the
                // main thread.
                currentForecast = WeatherService.fetchWeather(uri, temperatureUnit);
                // If a fetch fails, a background refresh keeps the cached forecast, while a user
                // refresh clears it. refreshWeather repaints afterwards in every case.
                if (currentForecast != null)
                {
                    CacheStore.setWeather(this, appWidgetId, currentForecast);
                    // do not update UI here - another event is already cascaded
                }
                else
                {
                    // fetch error
                    if (showErrors)
                    {
                        CacheStore.setWeather(this, appWidgetId, null);
                        // do not update UI here - another event is already cascaded
                    }
                }
            }
            else
            {
                // keep current forecast
                Log.i("GlassWidgets", "Skipping weather update - weather cache still current [" + appWidgetId + "]");
            }
        }
    }

    /**
     * Repaint the time of day if it is visible.
     *
     * @param preferences Widget preferences
     * @param appWidgetId Id of widget being updated
     */
    private void refreshTime(SharedPreferences preferences, int appWidgetId)
    {
        Log.i("GlassWidgets", "REFRESH TIME");
        // The repaint is skipped unless the clock is in the right panel, so time alarms do not
        // rebuild widgets that show no time.
        if (!ClockConfigureActivity.isClockInRightPanel(preferences, appWidgetId))
        {
            // time not visible
            Log.i("GlassWidgets", "CLOCK REFRESH TIME ABORTED (time not visible) [" + appWidgetId + "]");
        }
        else
        {
            ClockWidgetUpdater.updateWidget(this, false, appWidgetId);
        }
    }

    /**
     * Open the weather forecast dialog.
     *
     * @param preferences Widget preferences
     * @param appWidgetId Id of widget being updated
     */
    private void openForecastDialog(SharedPreferences preferences, int appWidgetId)
    {
        Intent forecastIntent;
        
        Log.i("GlassWidgets", "CLOCK OPEN WEATHER FORECAST DIALOG [" + appWidgetId + "]");
        String location = preferences.getString("location_key" + appWidgetId, "");
        String temperatureUnit = preferences.getString("temperature_unit_key" + appWidgetId, "C");
        
        forecastIntent = new Intent(this, ForecastActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when starting from a service. With NO_HISTORY and
        // EXCLUDE_FROM_RECENTS, the dialog leaves nothing in the back stack or in recents.
        forecastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The forecast refresh action in onHandleIntent reads the id back under the same key.
        forecastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        forecastIntent.putExtra("extra_location", location);
        forecastIntent.putExtra("extra_temperature_unit", temperatureUnit);
        forecastIntent.putExtra("extra_callback_service_class", ClockService.class);
        
        startActivity(forecastIntent);
    }
    
    /**
     * Set up the alarms and location updates required by the user choices,
     * and start the alarm observer if it is not running.
     *
     * @param preferences Preferences for the widget
     * @param appWidgetId Id of widget
     */
    private void scheduleAlarms(SharedPreferences preferences, int appWidgetId)
    {
        String leftContent;
        String rightContent;
        String refreshInterval;              // how often weather is refreshed
        Intent intent;
        Intent locationIntent;
        AlarmManager alarmManager;
        boolean useLocation;
        WidgetIntentFactory widgetFactory;
        
        widgetFactory = new WidgetIntentFactory(this, appWidgetId, ClockConfigureActivity.PREFS_NAME, ClockService.class);
        
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        
        leftContent = preferences.getString("left_panel_content_key" + appWidgetId, "hint");
        rightContent = preferences.getString("right_panel_content_key" + appWidgetId, "hint");
        useLocation = preferences.getBoolean("geolocation_key" + appWidgetId, false);
        refreshInterval = preferences.getString("refresh_interval_key" + appWidgetId, "12h");

        // clock repeating update
        intent = new Intent(this, ClockService.class);
        intent.setAction("com.example.appwidget.clock.refreshclock");
        AlarmScheduler.startTimeUpdates(this, alarmManager, intent);
        
        // weather repeating updates
        intent = widgetFactory.createIntent("com.example.appwidget.clock.refreshweather.background");
        // Weather panels refresh at the chosen interval, which defaults to "12h". A date panel
        // refreshes every "24h". Any other layout cancels the widget's weather alarm.
        if (leftContent.equals("weather") || rightContent.equals("forecast"))
        {
            AlarmScheduler.scheduleRepeating(this, alarmManager, refreshInterval, intent, appWidgetId);
        }
        else if (leftContent.equals("date"))
        {
            AlarmScheduler.scheduleRepeating(this, alarmManager, "24h", intent, appWidgetId);
        }
        else
        {    
            // no weather panel: make sure weather alarms are deleted
            AlarmScheduler.cancelAlarm(this, alarmManager, intent, appWidgetId);
        }
        
        // location repeating updates
        locationIntent = widgetFactory.createIntent("com.example.appwidget.clock.refreshlocation");
        // Location updates run only when geolocation is on and a weather panel is shown. Otherwise
        // they are cancelled.
        if (useLocation && (leftContent.equals("weather") || rightContent.equals("forecast")))
        {
            LocationHelper.requestLocationUpdates(this, locationIntent, appWidgetId);
        }
        else
        {
            LocationHelper.cancelLocationUpdates(this, locationIntent, appWidgetId);
        }
        
        // start the alarm observer if not running
        if (observer == null)
        {
            Log.i("GlassWidgets", "start ClockAlarmObserver");
            handlerThread = new HandlerThread("ClockService-HandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            // The application context is used so the observer does not hold on to this service
            // instance, which is destroyed once its queue is empty. The observer runs on its own
            // handler thread, not the main thread.
            Context context = getApplicationContext();
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetComponent = new ComponentName(context, ClockAppWidgetProvider.class);
            observer = new ClockAlarmObserver(handler, 
                    getApplicationContext(), 
                    widgetManager, 
                    widgetComponent, 
                    ClockService.class, 
                    "com.example.appwidget.clock.update");
            observer.register();
        }
    }

    @Override
    public void onHandleIntent(Intent serviceIntent)
    {
        String action;
        int appWidgetId;
        SharedPreferences settings;
        int ids[];

        // A null intent or a null action is only logged.
        if (serviceIntent == null)
        {
            Log.w("GlassWidgets", "ClockService started with empty intent");
        }
        else
        {
            action = serviceIntent.getAction();
            if (action == null)
            {
                Log.w("GlassWidgets", "ClockService started with empty action");
            }
            else
            {
                // One file holds the settings of every widget.
                settings = getSharedPreferences(ClockConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);
                if (action.equals("com.example.appwidget.clock.init"))
                {
                    // INVALID_APPWIDGET_ID is 0, the same default the other actions use as their
                    // "no widget" marker.
                    appWidgetId = serviceIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    initialize(settings, appWidgetId);
                }
                else if (action.equals("com.example.appwidget.clock.update"))
                {
                    // The update and remove actions carry an array of ids. The other actions carry
                    // a single id.
                    ids = serviceIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    for (int single : ids)
                    {
                        updateClock(settings, single);
                    }
                }
                else if (action.equals("com.example.appwidget.clock.remove"))
                {
                    ids = serviceIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    for (int single : ids)
                    {
                        removeWidget(single);
                    }
                }
                else if (action.equals("com.example.appwidget.clock.refreshclock"))
                {
                    AppWidgetManager manager = AppWidgetManager.getInstance(this);
                    // The clock alarm carries no id, so every clock widget is refreshed from the
                    // manager's list.
                    ids = manager.getAppWidgetIds(new ComponentName(this, ClockAppWidgetProvider.class));
                    for (int single : ids)
                    {
                        refreshTime(settings, single);
                    }
                }
                else if (action.equals("com.example.appwidget.clock.refreshlocation"))
                {
                    Location location;

                    appWidgetId = serviceIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    // This extra is set by location updates and can be null.
                    location = serviceIntent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                    {
                        refreshLocation(settings, location, appWidgetId);
                    }
                }
                else if (action.equals("com.example.appwidget.clock.refreshweather.user"))
                {
                    appWidgetId = serviceIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                    {
                        // Color defaults are set before the widget is repainted.
                        ClockConfigureActivity.initColorDefaults(this, appWidgetId);
                        refreshWeather(settings, true, appWidgetId);
                    }
                }
                else if (action.equals("com.example.appwidget.clock.refreshweather.background"))
                {
                    appWidgetId = serviceIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                    {
                        ClockConfigureActivity.initColorDefaults(this, appWidgetId);
                        refreshWeather(settings, false, appWidgetId);
                    }
                }
                else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.forecast.refresh"))
                {
                    // The id comes under the same key that openForecastDialog passes.
                    appWidgetId = serviceIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    ContentValues forecastValues = serviceIntent.getParcelableExtra("extra_weather_data");
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                    {
                        ClockConfigureActivity.initColorDefaults(this, appWidgetId);
                        storeForecast(forecastValues, appWidgetId);
                    }
                }
                else if (action.equals("com.example.glasswidgets.open.preferences"))
                {
                    appWidgetId = serviceIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    openPreferences(appWidgetId);
                }
                else if (action.equals("com.example.glasswidgets.open.weatherforecast"))
                {
                    appWidgetId = serviceIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    openForecastDialog(settings, appWidgetId);
                }
			}
        }
    }
}
