package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.WidgetIntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.calendar.CalendarProvider;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.DateWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.EventWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.MessageWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.TextWidget;

import java.util.List;

/**
 * Facade for updating a calendar widget.
 */
public class CalendarWidgetUpdater {

    /**
     * Fills the widget views from the stored preferences of the given widget.
     */
    public static void updateViews(Context context, SharedPreferences prefs, WidgetIntentFactory factory,
                                   RemoteViews views, boolean showRefreshIcon, int widgetId) {

        // Every key is suffixed with the widget id, so each widget keeps its own settings in one
        // shared file; widget 7 reads "left_panel_content_key7". An unconfigured widget gets
        // "hint" in both panels.
        String leftPanelContent = prefs.getString("left_panel_content_key" + widgetId, "hint");
        String leftPanelAppUri = prefs.getString("left_panel_app_key" + widgetId, CalendarConfigureActivity.NO_VALUE);
        String rightPanelContent = prefs.getString("right_panel_content_key" + widgetId, "hint");
        String dateFormatPref = prefs.getString("date_format_key" + widgetId, "DDMMYYYY");
        String timeFormatPref = prefs.getString("time_format_key" + widgetId, "24_hour");
        boolean translateDates = prefs.getBoolean("translate_dates_key" + widgetId, true);
        int backgroundColor = prefs.getInt("background_color_key" + widgetId, context.getResources().getColor(R.color.default_background_color));
        int textColor = prefs.getInt("text_color_key" + widgetId, context.getResources().getColor(R.color.default_text_color));

        PendingIntent openSettings = factory.createPendingIntent("com.example.glasswidgets.open.preferences");
        PendingIntent refreshAction = factory.createPendingIntent("dk.cynetia.buch.andersen.appwidget.calendar.refresh");
        PendingIntent initAction = factory.createPendingIntent("dk.cynetia.buch.andersen.appwidget.calendar.init");
        PendingIntent leftActionIntent = factory.resolveIntent(leftPanelAppUri);
        PendingIntent scrollBack = factory.createPendingIntent("dk.cynetia.buch.andersen.appwidget.calendar.scroll.back");
        PendingIntent scrollForward = factory.createPendingIntent("dk.cynetia.buch.andersen.appwidget.calendar.scroll.forward");
        // A resource id of 0 leaves the button without an image. The configure icon appears only
        // when a hint panel is shown. The refresh icon appears then or when showRefreshIcon is
        // set.
        int configureIconId = 0;
        int refreshIconId = 0;
        if (showRefreshIcon) {
            refreshIconId = R.drawable.ic_calendar_refresh;
        }

        // If both panels are set to Hide, use the defaults instead
        if (leftPanelContent.equals("hide") && rightPanelContent.equals("hide")) {
            leftPanelContent = "hint";
            rightPanelContent = "hint";
        }

        // Setup left panel
        if (leftPanelContent.equals("hint")) {
            // Hint for left panel
            TextWidget view = new TextWidget(context);
            view.setTextColor(textColor);
            // Tapping a hint sends the init action instead of opening the configured app.
            view.setClickIntent(initAction);
            view.setText(context.getText(R.string.calendar_widget_hint_left_text));
            view.fillContainer(views, R.id.calendar_container_left);
            // Show the configure and refresh buttons
            configureIconId = R.drawable.ic_calendar_configure;
            refreshIconId = R.drawable.ic_calendar_refresh;
        } else if (leftPanelContent.equals("date")) {
            // Date for left panel
            DateWidget view = new DateWidget(context);
            view.setTextColor(textColor);
            view.setClickIntent(leftActionIntent);
            view.setDateConfig(dateFormatPref, translateDates, "Default");
            view.fillContainer(views, R.id.calendar_container_left);
        } else {
            // Unknown left panel
            views.setViewVisibility(R.id.calendar_container_left, View.GONE);
        }

        // Setup right panel
        if (rightPanelContent.equals("hint")) {
            // Hint for right panel
            MessageWidget view = new MessageWidget(context);
            view.setTextColor(textColor);
            view.setClickIntent(initAction);
            view.setText(context.getText(R.string.calendar_widget_hint_right_text));
            view.fillContainer(views, R.id.calendar_container_right);
            // Show the configure and refresh buttons
            configureIconId = R.drawable.ic_calendar_configure;
            refreshIconId = R.drawable.ic_calendar_refresh;
        } else if (rightPanelContent.equals("calendar_events")) {
            // Calendar events for right panel
            boolean showTimeForAllEvents = prefs.getBoolean("show_time_for_all_events_key" + widgetId, false);
            // The event offset is the widget's cached scroll position, 0 when none is stored, so
            // the list opens at the start.
            int offset = CacheStore.getPositionValue(context, widgetId, 0);
            // Without a stored calendar selection, null is handed to splitValues.
            String[] visibleCalendars = ListPreferenceMultiSelect.splitValues(prefs.getString("calendars_key" + widgetId, null));
            List events = CalendarProvider.getInstance().getEvents(context, visibleCalendars, offset, 4);
            EventWidget view = new EventWidget(context);
            view.setTextColor(textColor);
            view.setIntents(scrollBack, scrollForward);
            view.setFormats(timeFormatPref, dateFormatPref, translateDates, showTimeForAllEvents);
            view.setEvents(events);
            view.fillContainer(views, R.id.calendar_container_right);
        } else {
            // Unknown right panel
            views.setViewVisibility(R.id.calendar_container_right, View.GONE);
        }

        // Setup button row
        views.setInt(R.id.calendar_container_left, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.calendar_container_right, "setBackgroundColor", backgroundColor);
        views.setImageViewResource(R.id.calendar_configure, configureIconId);
        views.setImageViewResource(R.id.calendar_refresh, refreshIconId);
        // Click intents are attached even when the icon id is 0.
        views.setOnClickPendingIntent(R.id.calendar_configure, openSettings);
        views.setOnClickPendingIntent(R.id.calendar_refresh, refreshAction);
    }

    /**
     * Refresh the contents of a single widget.
     *
     * @param context          the context
     * @param showRefreshIcon  whether the refresh icon is shown
     * @param widgetId         the widget identifier
     */
    public static void refreshWidget(Context context, boolean showRefreshIcon, int widgetId) {
        // The file name matches the configure activity's, so the keys read
        // in updateViews are the ones it saved.
        SharedPreferences prefs = context.getSharedPreferences(CalendarConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);
        WidgetIntentFactory factory = new WidgetIntentFactory(context, widgetId, CalendarConfigureActivity.PREFS_NAME, CalendarService.class);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_layout);
        updateViews(context, prefs, factory, views, showRefreshIcon, widgetId);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The views are fully built before this call, since the whole RemoteViews replaces the
        // widget's current layout.
        manager.updateAppWidget(widgetId, views);
    }

}
