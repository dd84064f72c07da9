/*
 * Builds the clock widget's remote views from its stored settings and cached weather and pushes
 * them to the home screen. updateWidget loads the shared preferences file, makes an intent factory
 * tied to the widget and ClockService, inflates a fresh layout and hands all of it to updateViews.
 * updateViews reads every setting, fills the left panel with a hint, current weather, alarm or
 * date and the right panel with a hint, clock or forecast, then sets colours, icon images and
 * click intents. Nothing is kept between calls; each update rebuilds everything from preferences
 * and the cache.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.WidgetIntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.AlarmWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.ClockWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.CurrentWeatherWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.DateWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.ForecastWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.MessageWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.TextWidget;

import java.util.TimeZone;

/**
 * Helper class to build the clock widget's RemoteViews from its SharedPreferences.
 */
public class ClockWidgetUpdater
{
    /**
     * Update app widget display with preferences.
     * Fill the left panel, the right panel and the preferences and weather icons.
     *
     * @param context Context
     * @param preferences Preferences
     * @param widgetFactory PendingIntent factory for widget
     * @param remoteViews Remote views
     * @param showSearchForLocation Show search icon that indicates that background tasks are running
     * @param appWidgetId Id of widget being built
     */
    public static void updateViews(Context context, SharedPreferences preferences, WidgetIntentFactory widgetFactory, RemoteViews remoteViews, boolean showSearchForLocation, int appWidgetId)
    {
        String leftAppPreference;
        String rightAppPreference;
        String timeFormat;
        String timeZone;
        String dateFormat;
        String leftContent;
        String rightContent;
        String location;
        int backgroundColor;
        int textColor;
        boolean translateDaysOfWeek;
        PendingIntent leftPendingIntent;
        PendingIntent rightPendingIntent;
        PendingIntent preferencePendingIntent;
        PendingIntent weatherPendingIntent;
        PendingIntent initPendingIntent;
        ContentValues forecast;
        int weatherImageResource;
        int preferencesImageResource;
        
        // get preferences
        translateDaysOfWeek = preferences.getBoolean("translate_dates_key" + appWidgetId, true);
        // Every key is a base name with the widget id appended, so for widget 17 this reads
        // left_panel_content_key17; a widget with no saved choice gets "hint" and shows the setup
        // hint.
        leftContent = preferences.getString("left_panel_content_key" + appWidgetId, "hint");
        leftAppPreference = preferences.getString("left_panel_app_key" + appWidgetId, ClockConfigureActivity.DEFAULT_LEFT_APP);
        rightContent = preferences.getString("right_panel_content_key" + appWidgetId, "hint");
        rightAppPreference = preferences.getString("right_panel_app_key" + appWidgetId, ClockConfigureActivity.DEFAULT_RIGHT_APP);
        location = preferences.getString("location_key" + appWidgetId, "");
        // Without a saved zone the device's current default zone id is used, so the clock and date
        // follow the phone's zone until one is chosen.
        timeZone = preferences.getString("timezone_key" + appWidgetId, TimeZone.getDefault().getID());
        timeFormat = preferences.getString("time_format_key" + appWidgetId, "24_hour");
        dateFormat = preferences.getString("date_format_key" + appWidgetId, "DDMMYYYY");
        backgroundColor = preferences.getInt("background_color_key" + appWidgetId, context.getResources().getColor(R.color.clock_background_color));
        textColor = preferences.getInt("text_color_key" + appWidgetId, context.getResources().getColor(R.color.clock_text_color));

        // get cached weather
        forecast = CacheStore.getWeather(context, appWidgetId);

        // set the intents
        preferencePendingIntent = widgetFactory.createPendingIntent("com.example.glasswidgets.open.preferences");
        // The weather icon sends the user refresh action, which ClockService handles with error
        // display turned on.
        weatherPendingIntent = widgetFactory.createPendingIntent("com.example.appwidget.clock.refreshweather.user");
        // App choices are resolved to pending intents here, but only the weather, alarm and date
        // panels on the left and the clock and forecast panels on the right use them; hint panels
        // use the init intent instead.
        leftPendingIntent = widgetFactory.resolveIntent(leftAppPreference);
        rightPendingIntent = widgetFactory.resolveIntent(rightAppPreference);
        // Tapping a hint panel sends the init action, which makes ClockService set default panels,
        // schedule alarms, repaint and request a weather refresh.
        initPendingIntent = widgetFactory.createPendingIntent("com.example.appwidget.clock.init");

        // set icon image settings
        preferencesImageResource = 0;
        // 0 stays in place and is passed to the two image views below unless the search flag or a
        // hint panel picks a drawable.
        weatherImageResource = 0;
        if (showSearchForLocation)
        {
            // ClockService.refreshWeather passes true while it fetches, so the weather icon shows
            // the wait image during that call; its closing call with false clears it again unless
            // a hint panel sets it.
            weatherImageResource = R.drawable.sunny_wait_image;
        }

        // Only the pair hide/hide is rewritten; one hidden panel, or any unknown value, falls to
        // an else branch below and that panel alone is set to GONE, e.g. left "hide" with right
        // "clock" shows only the clock.
        if (leftContent.equals("hide") && rightContent.equals("hide"))
        {
            // if both panels are hidden, display hints instead
            leftContent = "hint";
            rightContent = "hint";
        }

        // select content for left panel
        if (leftContent.equals("hint"))
        {
            TextWidget stringWidget;

            // A hint on either side forces the gear and wait images, overriding a false search
            // flag, so an unconfigured widget offers both icons.
            preferencesImageResource = R.drawable.gear_selector;
            weatherImageResource = R.drawable.sunny_wait_image;
            stringWidget = new TextWidget(context);
            stringWidget.setTextColor(textColor);
            stringWidget.setClickIntent(initPendingIntent);
            stringWidget.setText(context.getText(R.string.still_other_context_hint));
            stringWidget.fillContainer(remoteViews, R.id.widget_leftpanel);
        }
        else if (leftContent.equals("weather"))
        {
            CurrentWeatherWidget weatherWidget;

            weatherWidget = new CurrentWeatherWidget(context);
            weatherWidget.setTextColor(textColor);
            weatherWidget.setClickIntent(leftPendingIntent);
            // forecast may be null when the cache was cleared or never filled, and the location is
            // passed as stored, possibly empty.
            weatherWidget.setData(location, forecast);
            weatherWidget.fillContainer(remoteViews, R.id.widget_leftpanel);
        }
        else if (leftContent.equals("alarm"))
        {
            AlarmWidget alarmWidget;

            alarmWidget = new AlarmWidget(context);
            alarmWidget.setTextColor(textColor);
            alarmWidget.setClickIntent(leftPendingIntent);
            alarmWidget.fillContainer(remoteViews, R.id.widget_leftpanel);
        }
        else if (leftContent.equals("date"))
        {
            DateWidget dateWidget;

            dateWidget = new DateWidget(context);
            dateWidget.setTextColor(textColor);
            dateWidget.setClickIntent(leftPendingIntent);
            dateWidget.setDateConfig(dateFormat, translateDaysOfWeek, timeZone);
            dateWidget.fillContainer(remoteViews, R.id.widget_leftpanel);
        }
        else
        {
            // no content in left panel
            remoteViews.setViewVisibility(R.id.widget_leftpanel, View.GONE);
        }

        // select content for right panel
        if (rightContent.equals("hint"))
        {
            MessageWidget stringWidget;

            preferencesImageResource = R.drawable.gear_selector;
            weatherImageResource = R.drawable.sunny_wait_image;
            stringWidget = new MessageWidget(context);
            stringWidget.setTextColor(textColor);
            stringWidget.setClickIntent(initPendingIntent);
            stringWidget.setText(context.getText(R.string.still_other_clock_hint));
            stringWidget.fillContainer(remoteViews, R.id.widget_rightpanel);
        }
        else if (rightContent.equals("clock"))
        {
            ClockWidget clockWidget;

            clockWidget = new ClockWidget(context);
            clockWidget.setTextColor(textColor);
            clockWidget.setClickIntent(rightPendingIntent);
            // The clock panel uses the stored time format (default "24_hour") and the same zone as
            // the date panel.
            clockWidget.setPattern(timeFormat, timeZone);
            clockWidget.fillContainer(remoteViews, R.id.widget_rightpanel);
        }
        else if (rightContent.equals("forecast"))
        {
            ForecastWidget weatherWidget;

            weatherWidget = new ForecastWidget(context);
            weatherWidget.setTextColor(textColor);
            weatherWidget.setClickIntent(rightPendingIntent);
            // Receives the same cached values as the left weather panel, which may be null.
            weatherWidget.setForecast(forecast);
            weatherWidget.fillContainer(remoteViews, R.id.widget_rightpanel);
        }
        else
        {
            // no content in right panel
            remoteViews.setViewVisibility(R.id.widget_rightpanel, View.GONE);
        }
        
        // set view state
        remoteViews.setInt(R.id.widget_leftpanel, "setBackgroundColor", backgroundColor);
        remoteViews.setInt(R.id.widget_rightpanel, "setBackgroundColor", backgroundColor);
        // These come after both panel branches so a hint on either side decides the icon images.
        remoteViews.setImageViewResource(R.id.widget_openpreferences, preferencesImageResource);
        remoteViews.setImageViewResource(R.id.widget_weathericon, weatherImageResource);
        // Both icon taps go to ClockService through the factory; the gear's action makes the
        // service open the configuration activity for this widget.
        remoteViews.setOnClickPendingIntent(R.id.widget_openpreferences, preferencePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_weathericon, weatherPendingIntent);
    }

    /**
     * Rebuild the widget views from the preferences and push them to the widget.
     *
     * @param context Context calling and receiving updates from alarm manager
     * @param showSearchForLocation Display location search graphics in weather icon
     * @param appWidgetId Id of widget being updated
     */
    public static void updateWidget(Context context, boolean showSearchForLocation, int appWidgetId)
    {
        RemoteViews remoteViews;
        SharedPreferences preferences;
        WidgetIntentFactory widgetFactory;

        // One preferences file holds the settings of every widget, told apart by the id suffix on
        // each key.
        preferences = context.getSharedPreferences(ClockConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);

        // Pending intents made by this factory target ClockService for this widget id, so taps
        // reach the right widget's handling.
        widgetFactory = new WidgetIntentFactory(context, appWidgetId, ClockConfigureActivity.PREFS_NAME, ClockService.class);

        // A new RemoteViews per call means no earlier update's content carries over;
        // updateAppWidget below replaces the widget's whole view.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_clock_layout);

        updateViews(context, preferences, widgetFactory, remoteViews, showSearchForLocation, appWidgetId);

        // update widget
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
    }
}
