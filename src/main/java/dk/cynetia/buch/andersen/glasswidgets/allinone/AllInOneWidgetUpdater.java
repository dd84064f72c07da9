/*
 * Builds the complete home-screen view for one all-in-one widget instance and hands it to
 * AppWidgetManager. updateWidget reads that instance's settings (every key has the widget id
 * appended) and builds its pending intents through one WidgetIntentFactory. It then handles the
 * three rows (top, center, bottom) in turn. For each row it sets the row's icon and button images
 * with setPanelIcons and attaches the settings and refresh taps. It then either removes the row or
 * fills its left and right panels with fillPanel, which picks a display helper by content string
 * and feeds it colors, a tap intent and data from preferences or CacheStore.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.WidgetIntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.calendar.CalendarProvider;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.FeedItem;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.AlarmWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.ClockWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.CurrentWeatherWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.DateWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.EventWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.FeedItemWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.ForecastWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.MessageWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.TextWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.TitleWidget;

import java.util.List;

/**
 * Stateless holder of static methods; every input arrives as a parameter and nothing is kept
 * between calls.
 */
public class AllInOneWidgetUpdater {

    /**
     * Passes -1 as the selected button; Android resource ids are positive, so it matches no button
     * and no row is marked as selected.
     */
    public static void updateWidget(Context context, int appWidgetId) {
        updateWidget(context, -1, appWidgetId);
    }

    /**
     * selectedButtonId is the button view id of the row to mark (for example R.id.buttonTopA),
     * compared in setPanelIcons.
     */
    public static void updateWidget(Context context, int selectedButtonId, int appWidgetId) {

        // The same preferences file the configure activity writes; several widget instances share
        // it by suffixing keys with the id, e.g. widget 17 reads "top_left_panel_content_key17".
        final SharedPreferences prefs = context.getSharedPreferences(AllInOneConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);

        // One factory bound to this widget id serves every pending intent built here and in
        // fillPanel.
        WidgetIntentFactory intentFactory = new WidgetIntentFactory(context, appWidgetId, AllInOneConfigureActivity.PREFS_NAME, AllInOneService.class);

        // start getting preferences
        final String appWidgetTopLeftContent = prefs.getString("top_left_panel_content_key" + appWidgetId, "hint_left_clock");
        // With nothing stored, each row defaults to a hint pair (clock, calendar, news), which
        // fillPanel renders as help text that opens setup.
        final String appWidgetTopRightContent = prefs.getString("top_right_panel_content_key" + appWidgetId, "hint_right_clock");
        final String appWidgetCenterLeftContent = prefs.getString("center_left_panel_content_key" + appWidgetId, "hint_left_calendar");
        final String appWidgetCenterRightContent = prefs.getString("center_right_panel_content_key" + appWidgetId, "hint_right_calendar");
        final String appWidgetBottomLeftContent = prefs.getString("bottom_left_panel_content_key" + appWidgetId, "hint_left_news");
        final String appWidgetBottomRightContent = prefs.getString("bottom_right_panel_content_key" + appWidgetId, "hint_right_news");
        // Stored app choices are resolved below into the tap action for weather, alarm, date,
        // clock and forecast panels; the other content types ignore them.
        final String appWidgetTopLeftIntent = prefs.getString("top_left_panel_app_key" + appWidgetId, AllInOneConfigureActivity.DEFAULT_TOP_LEFT_PANEL_APP);
        final String appWidgetTopRightIntent = prefs.getString("top_right_panel_app_key" + appWidgetId, AllInOneConfigureActivity.DEFAULT_TOP_RIGHT_PANEL_APP);
        final String appWidgetCenterLeftIntent = prefs.getString("center_left_panel_app_key" + appWidgetId, AllInOneConfigureActivity.DEFAULT_CENTER_LEFT_PANEL_APP);
        final String appWidgetCenterRightIntent = prefs.getString("center_right_panel_app_key" + appWidgetId, AllInOneConfigureActivity.DEFAULT_CENTER_RIGHT_PANEL_APP);
        final String appWidgetBottomLeftIntent = prefs.getString("bottom_left_panel_app_key" + appWidgetId, AllInOneConfigureActivity.DEFAULT_BOTTOM_LEFT_PANEL_APP);
        final String appWidgetBottomRightIntent = prefs.getString("bottom_right_panel_app_key" + appWidgetId, AllInOneConfigureActivity.DEFAULT_BOTTOM_RIGHT_PANEL_APP);
        // Colors are stored as packed ARGB ints; the resource colors apply only when the widget
        // has no stored value.
        final int backgroundColor = prefs.getInt("background_color_key" + appWidgetId, context.getResources().getColor(R.color.black));
        final int textColor = prefs.getInt("text_color_key" + appWidgetId, context.getResources().getColor(R.color.white));
        // done getting preferences

        // get app intents
        PendingIntent openSettingsIntent = intentFactory.createPendingIntent("com.example.glasswidgets.open.preferences");

        // Refresh intents are built for all rows up front, because each row's settings and refresh
        // taps are attached even when its panels end up hidden.
        PendingIntent refreshTopPanelData = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.toppanel");
        PendingIntent appTopLeftIntent = intentFactory.resolveIntent(appWidgetTopLeftIntent);
        PendingIntent appTopRightIntent = intentFactory.resolveIntent(appWidgetTopRightIntent);

        PendingIntent refreshCenterPanelData = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.centerpanel");
        PendingIntent appCenterLeftIntent = intentFactory.resolveIntent(appWidgetCenterLeftIntent);
        PendingIntent appCenterRightIntent = intentFactory.resolveIntent(appWidgetCenterRightIntent);

        PendingIntent refreshBottomPanelData = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.bottompanel");
        PendingIntent appBottomLeftIntent = intentFactory.resolveIntent(appWidgetBottomLeftIntent);
        PendingIntent appBottomRightIntent = intentFactory.resolveIntent(appWidgetBottomRightIntent);
        // done getting app intents

        // Construct the RemoteViews object
        RemoteViews appWidgetView = new RemoteViews(context.getPackageName(), R.layout.all_in_one_widget);

        // Working copies, so the fallback below can swap in hints without changing the values read
        // from preferences.
        String topLeftContentType = appWidgetTopLeftContent;
        String topRightContentType = appWidgetTopRightContent;
        String centerLeftContentType = appWidgetCenterLeftContent;
        String centerRightContentType = appWidgetCenterRightContent;
        String bottomLeftContentType = appWidgetBottomLeftContent;
        String bottomRightContentType = appWidgetBottomRightContent;

        // If all six panels are "hide" the widget would be blank, so the hint defaults are used
        // for this render only; preferences are not rewritten. Example: six "hide" values still
        // show the clock, calendar and news hint rows.
        if ((topLeftContentType.equals("hide") &&
                topRightContentType.equals("hide") && 
                centerLeftContentType.equals("hide") && 
                centerRightContentType.equals("hide") && 
                bottomLeftContentType.equals("hide") && 
                bottomRightContentType.equals("hide"))) {
            topLeftContentType = "hint_left_clock";
            topRightContentType = "hint_right_clock";
            centerLeftContentType = "hint_left_calendar";
            centerRightContentType = "hint_right_calendar";
            bottomLeftContentType = "hint_left_news";
            bottomRightContentType = "hint_right_news";
        }

        // Only the left panel's content decides the row's icon state, and this runs before the
        // hide check, so a removed row still gets its images and taps set.
        setPanelIcons(appWidgetView, topLeftContentType, selectedButtonId, R.id.iconTopA, R.id.buttonTopA);
        appWidgetView.setOnClickPendingIntent(R.id.iconTopA, openSettingsIntent);
        appWidgetView.setOnClickPendingIntent(R.id.buttonTopA, refreshTopPanelData);
        // The row is removed only when both sides are "hide"; if one side alone is "hide", the row
        // stays and fillPanel's final branch hides just that panel.
        if (topLeftContentType.equals("hide") && topRightContentType.equals("hide")) {
            appWidgetView.setViewVisibility(R.id.panelGroupTop, View.GONE);
        } else {
            appWidgetView.setViewVisibility(R.id.panelGroupTop, View.VISIBLE);
            fillPanel(context, prefs, intentFactory, appWidgetId, appWidgetView, R.id.panelTopLeft, topLeftContentType, appTopLeftIntent, backgroundColor, textColor);
            fillPanel(context, prefs, intentFactory, appWidgetId, appWidgetView, R.id.panelTopRight, topRightContentType, appTopRightIntent, backgroundColor, textColor);
        }
        setPanelIcons(appWidgetView, centerLeftContentType, selectedButtonId, R.id.iconCenterA, R.id.buttonCenterA);
        appWidgetView.setOnClickPendingIntent(R.id.iconCenterA, openSettingsIntent);
        appWidgetView.setOnClickPendingIntent(R.id.buttonCenterA, refreshCenterPanelData);
        if (centerLeftContentType.equals("hide") && centerRightContentType.equals("hide")) {
            appWidgetView.setViewVisibility(R.id.panelGroupCenter, View.GONE);
        } else {
            appWidgetView.setViewVisibility(R.id.panelGroupCenter, View.VISIBLE);
            fillPanel(context, prefs, intentFactory, appWidgetId, appWidgetView, R.id.panelCenterLeft, centerLeftContentType, appCenterLeftIntent, backgroundColor, textColor);
            fillPanel(context, prefs, intentFactory, appWidgetId, appWidgetView, R.id.panelCenterRight, centerRightContentType, appCenterRightIntent, backgroundColor, textColor);
        }
        setPanelIcons(appWidgetView, bottomLeftContentType, selectedButtonId, R.id.iconBottomA, R.id.buttonBottomA);
        appWidgetView.setOnClickPendingIntent(R.id.iconBottomA, openSettingsIntent);
        appWidgetView.setOnClickPendingIntent(R.id.buttonBottomA, refreshBottomPanelData);
        if (bottomLeftContentType.equals("hide") && bottomRightContentType.equals("hide")) {
            appWidgetView.setViewVisibility(R.id.panelGroupBottom, View.GONE);
        } else {
            appWidgetView.setViewVisibility(R.id.panelGroupBottom, View.VISIBLE);
            fillPanel(context, prefs, intentFactory, appWidgetId, appWidgetView, R.id.panelBottomLeft, bottomLeftContentType, appBottomLeftIntent, backgroundColor, textColor);
            fillPanel(context, prefs, intentFactory, appWidgetId, appWidgetView, R.id.panelBottomRight, bottomRightContentType, appBottomRightIntent, backgroundColor, textColor);
        }
        // updateAppWidget replaces the instance's whole view with this RemoteViews, so every
        // property must be set before this point.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Instruct the widget manager to update the widget
        manager.updateAppWidget(appWidgetId, appWidgetView);
    }

    /**
     * Applies the background color first, even when the panel ends up hidden. It then dispatches
     * on content: the hint values match by prefix and the others by exact string. Any unrecognized
     * value, "hide" included, falls through to the last branch and is hidden. The panel id passed
     * in is the container each helper fills.
     */
    private static void fillPanel(Context context, SharedPreferences prefs, WidgetIntentFactory intentFactory, int appWidgetId, RemoteViews appWidgetView, int panelLayoutId, String content, PendingIntent appIntent, int backgroundColor, int textColor) {
        appWidgetView.setInt(panelLayoutId, "setBackgroundColor", backgroundColor);
        // Hint panels ignore the stored app intent and open the init action instead. The suffix
        // picks the text, and a suffix other than clock, calendar or news leaves the text empty.
        if (content.startsWith("hint_left")) {
            PendingIntent openSettingsIntent = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.init");
            CharSequence leftText = "";
            if (content.endsWith("clock")) {
            	leftText = context.getText(R.string.clock_hint_left_text);
            } else if (content.endsWith("calendar")) {
            	leftText = context.getText(R.string.calendar_hint_left_text);
            } else if (content.endsWith("news")) {
            	leftText = context.getText(R.string.news_hint_left_text);
            } 
            TextWidget widget = new TextWidget(context);
            widget.setTextColor(textColor);
            widget.setClickIntent(openSettingsIntent);
            widget.setText(leftText);
            widget.fillContainer(appWidgetView, panelLayoutId);
        } else if (content.equals("weather")) {
            // The location defaults to empty; it is only displayed alongside whatever CacheStore
            // holds for this widget, and no fetch happens here.
            String location = prefs.getString("location_key" + appWidgetId, "");

            // The clear-cache listeners in this package store null here when location settings
            // change, so this reads whatever CacheStore keeps for a cleared entry.
            ContentValues cv = CacheStore.getWeather(context, appWidgetId);

            CurrentWeatherWidget widget = new CurrentWeatherWidget(context);
            widget.setTextColor(textColor);
            widget.setClickIntent(appIntent);
            widget.setData(location, cv);
            widget.fillContainer(appWidgetView, panelLayoutId);
        } else if (content.equals("alarm")) {
            AlarmWidget widget = new AlarmWidget(context);
            widget.setTextColor(textColor);
            widget.setClickIntent(appIntent);
            widget.fillContainer(appWidgetView, panelLayoutId);
        } else if (content.equals("date")) {
        	// The timezone and date format keys are shared with the clock and calendar panels, so
        	// one setting changes every panel that reads it.
        	String selectedTimeZone = prefs.getString("timezone_key" + appWidgetId, "Default");
            String dateFormat = prefs.getString("date_format_key" + appWidgetId, "DDMMYYYY");
            boolean translateDates = prefs.getBoolean("translate_dates_key" + appWidgetId, true);
            DateWidget widget = new DateWidget(context);
            widget.setTextColor(textColor);
            widget.setClickIntent(appIntent);
            widget.setDateConfig(dateFormat, translateDates, selectedTimeZone);
            widget.fillContainer(appWidgetView, panelLayoutId);
        } else if (content.equals("label")) {
            // The label tap opens the news action, not the stored app intent.
            PendingIntent openNewsIntent = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.appwidget.news.open");
            String label = AllInOneConfigureActivity.getNewsFeedLabel(context, prefs, appWidgetId);

            TitleWidget widget = new TitleWidget(context);
            widget.setTextColor(textColor);
            widget.setClickIntent(openNewsIntent);
            widget.setText(label);
            widget.fillContainer(appWidgetView, panelLayoutId);
        } else if (content.startsWith("hint_right")) {
        	PendingIntent openSettingsIntent = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.init");
            CharSequence rightText = "";
            if (content.endsWith("clock")) {
            	rightText = context.getText(R.string.clock_hint_right_text);
            } else if (content.endsWith("calendar")) {
            	rightText = context.getText(R.string.calendar_hint_right_text);
            } else if (content.endsWith("news")) {
            	rightText = context.getText(R.string.news_hint_right_text);
            } 
            MessageWidget widget = new MessageWidget(context);
            widget.setTextColor(textColor);
            widget.setClickIntent(openSettingsIntent);
            widget.setText(rightText);
            widget.fillContainer(appWidgetView, panelLayoutId);
            
        } else if (content.equals("clock")) {
        	String selectedTimeZone = prefs.getString("timezone_key" + appWidgetId, "Default");
            String timeFormat = prefs.getString("time_format_key" + appWidgetId, "24_hour");

            ClockWidget widget = new ClockWidget(context);
            widget.setTextColor(textColor);
            widget.setClickIntent(appIntent);
            widget.setPattern(timeFormat, selectedTimeZone);
            widget.fillContainer(appWidgetView, panelLayoutId);        
        } else if (content.equals("forecast")) {
            ContentValues cv = CacheStore.getWeather(context, appWidgetId);

            ForecastWidget widget = new ForecastWidget(context);
            widget.setTextColor(textColor);
            widget.setClickIntent(appIntent);
            widget.setForecast(cv);
            widget.fillContainer(appWidgetView, panelLayoutId);
        } else if (content.equals("calendar_events")) {

            // These display settings share their keys and defaults with the date and clock panels.
            boolean alwaysDisplayTime = prefs.getBoolean("show_time_for_all_events_key" + appWidgetId, false);
            String dateFormat = prefs.getString("date_format_key" + appWidgetId, "DDMMYYYY");
            String timeFormat = prefs.getString("time_format_key" + appWidgetId, "24_hour");
            boolean translateDates = prefs.getBoolean("translate_dates_key" + appWidgetId, true);

            // Slot 0 of the per-widget position store holds the calendar scroll offset; slot 1,
            // read in the news branch, holds the news offset.
            int offset = CacheStore.getPositionValue(context, appWidgetId, 0);

            // A stored multi-select string is split into the calendar ids used to filter events.
            String selectedCalendars = prefs.getString("calendars_key" + appWidgetId, null);
            String[] calendarFilter = ListPreferenceMultiSelect.splitValues(selectedCalendars);
            List<?> events = CalendarProvider.getInstance().getEvents(context, calendarFilter, offset, 4);

            PendingIntent calendarIntentBack = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.appwidget.calendar.scroll.back");
            PendingIntent calendarIntentForward = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.appwidget.calendar.scroll.forward");

            EventWidget widget = new EventWidget(context);
            widget.setTextColor(textColor);
            widget.setIntents(calendarIntentBack, calendarIntentForward);
            widget.setFormats(timeFormat, dateFormat, translateDates, alwaysDisplayTime);
            widget.setEvents(events);
            widget.fillContainer(appWidgetView, panelLayoutId);
        } else if (content.equals("news_items")) {
            // Defaults to showing headlines with content; the value is passed unchanged to the
            // helper's filter.
            String details = prefs.getString("news_details_key" + appWidgetId, "headlines_and_content");

            // The item count and the current offset go to the helper together, so it can show
            // where the reader is within the cached items.
            int count = CacheStore.countNewsItems(context, appWidgetId);
            int offset = CacheStore.getPositionValue(context, appWidgetId, 1);
            FeedItem item = CacheStore.getNewsItem(context, appWidgetId, offset);

            PendingIntent newsIntentBack = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.appwidget.news.scroll.back");
            PendingIntent newsIntentForward = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.appwidget.news.scroll.forward");
            
            FeedItemWidget widget = new FeedItemWidget(context);
            widget.setTextColor(textColor);
            widget.setIntents(newsIntentBack, newsIntentForward);
            widget.setFilter(details);
            widget.setItem(offset, count, item);
            widget.fillContainer(appWidgetView, panelLayoutId);
        } else {
            // Reached for "hide" and for any content string no branch above recognizes.
            appWidgetView.setViewVisibility(panelLayoutId, View.GONE);
        }
    }

    /**
     * The hint test runs first, so a hint row always shows the hint button and the settings icon,
     * whatever button is selected. A selected non-hint row shows the hint image and clears the
     * icon, and other rows clear both with resource 0. Example: updateWidget(ctx,
     * R.id.buttonCenterA, id) with center-left "calendar_events" marks only the center button.
     */
    private static void setPanelIcons(RemoteViews appWidgetView, String content, int selectedButtonId, int iconId, int buttonId) {
    	if (content.startsWith("hint")) {
            appWidgetView.setImageViewResource(buttonId, R.drawable.icon_hint);
            appWidgetView.setImageViewResource(iconId, R.drawable.icon_settings);
        } else if (buttonId==selectedButtonId) {
            appWidgetView.setImageViewResource(buttonId, R.drawable.icon_hint);
            appWidgetView.setImageViewResource(iconId, 0);
        } else {
            appWidgetView.setImageViewResource(buttonId, 0);
            appWidgetView.setImageViewResource(iconId, 0);
        }
    }
}
