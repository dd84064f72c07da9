package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.commonsware.cwac.colormixer.ColorPreference;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeZones;
import dk.cynetia.buch.andersen.glasswidgets.util.UnlockerHelper;
import dk.cynetia.buch.andersen.glasswidgets.util.prefs.AppPickerLauncher;
import dk.cynetia.buch.andersen.glasswidgets.util.prefs.HideOptionListener;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("ALL")
public class ClockConfigureActivity extends PreferenceActivity {

    /**
     * One file, named after this class, holds the settings of every clock widget. Keys carry the
     * widget id suffix.
     */
    public static final String PREFS_NAME = ClockConfigureActivity.class.getName();
    /**
     * The app URIs start as this value and keep it until the picker returns a result.
     */
    public static final String EMPTY_VALUE = null;
    /**
     * No app chosen for a panel: WidgetIntentFactory.resolveIntent then opens the preferences.
     */
    public static final String DEFAULT_LEFT_APP = null;
    public static final String DEFAULT_RIGHT_APP = null;

    /**
     * Replaced in onCreate by the id from the launching intent's extras.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private String leftPanelAppUri = EMPTY_VALUE;
    private String rightPanelAppUri = EMPTY_VALUE;

    /**
     * Sets up the summaries of the color preferences and the unlocker entry.
     */
    @SuppressWarnings("deprecation")
    private void setupPreferenceSummaries() {
        final Preference bg = findPreference("background_color_key");
        final Preference text = findPreference("text_color_key");
        final Preference buyUnlocker = findPreference("buy_unlocker_key");
        UnlockerHelper.setLockedSummary(bg, 2131099779, 2131099696);
        UnlockerHelper.setLockedSummary(text, 2131099779, 2131099702);
        UnlockerHelper.hideIfLocked(getPreferenceScreen(), buyUnlocker);
    }

    // Deletes the configuration of the given widget from preferences.
    public static void clearPreferences(Context context, int appWidgetId) {
        // Each key is removed with the same widget-id suffix it was saved under. commit writes
        // synchronously before returning.
        @SuppressWarnings("ALL") SharedPreferences.Editor prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove("left_panel_content_key" + appWidgetId);
        prefs.remove("left_panel_app_key" + appWidgetId);
        prefs.remove("right_panel_content_key" + appWidgetId);
        prefs.remove("right_panel_app_key" + appWidgetId);
        prefs.remove("geolocation_key" + appWidgetId);
        prefs.remove("location_key" + appWidgetId);
        prefs.remove("temperature_unit_key" + appWidgetId);
        prefs.remove("refresh_interval_key" + appWidgetId);
        prefs.remove("timezone_key" + appWidgetId);
        prefs.remove("time_format_key" + appWidgetId);
        prefs.remove("date_format_key" + appWidgetId);
        prefs.remove("translate_dates_key" + appWidgetId);
        prefs.remove("background_color_key" + appWidgetId);
        prefs.remove("text_color_key" + appWidgetId);
        prefs.commit();
    }

    /**
     * Verifies whether this widget is configured with a clock in the right panel.
     * Only panel configuration is checked.
     *
     * @param prefs          the Android shared preferences
     * @param appWidgetId    the app-widget id representing the widget to check
     * @return {@code true} if the widget contains a clock
     */
    public static boolean isClockInRightPanel(SharedPreferences prefs, int appWidgetId) {
        // The empty default makes an unconfigured widget report false.
        String content = prefs.getString("right_panel_content_key" + appWidgetId, "");
        return content.equals("clock");
    }

    /**
     * Load existing preference values and update the views to match.
     */
    @SuppressWarnings("deprecation")
    private void loadPreferenceValues() {
        // Read persisted preference values
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Left panel content
        String leftPanelContent = prefs.getString("left_panel_content_key" + widgetId, "hint");
        // setValue does not fire the change listener, so it is invoked by hand to let the
        // HideOptionListener update the linked app option. The listener is registered in onCreate
        // before this method runs; called earlier, getOnPreferenceChangeListener would return
        // null.
        ListPreference lpContent = (ListPreference) findPreference("left_panel_content_key");
        lpContent.setValue(leftPanelContent);
        Preference.OnPreferenceChangeListener listener = lpContent.getOnPreferenceChangeListener();
        listener.onPreferenceChange(lpContent, leftPanelContent);

        // Right panel content
        String rightPanelContent = prefs.getString("right_panel_content_key" + widgetId, "hint");
        ListPreference rpContent = (ListPreference) findPreference("right_panel_content_key");
        rpContent.setValue(rightPanelContent);
        listener = rpContent.getOnPreferenceChangeListener();
        listener.onPreferenceChange(rpContent, rightPanelContent);

        // Location
        boolean useGeolocation = prefs.getBoolean("geolocation_key" + widgetId, false);
        CheckBoxPreference geolocation = (CheckBoxPreference) findPreference("geolocation_key");
        geolocation.setChecked(useGeolocation);
        String location = prefs.getString("location_key" + widgetId, "");
        EditTextPreference loc = (EditTextPreference) findPreference("location_key");
        loc.setText(location);
        // The location text is editable only while geolocation is off.
        loc.setEnabled(!useGeolocation);

        // Temperature unit
        String temperatureUnit = prefs.getString("temperature_unit_key" + widgetId, "C");
        ListPreference tempUnit = (ListPreference) findPreference("temperature_unit_key");
        tempUnit.setValue(temperatureUnit);

        // The refresh rate for downloading weather data
        String refreshInterval = prefs.getString("refresh_interval_key" + widgetId, "12h");
        ListPreference refreshIv = (ListPreference) findPreference("refresh_interval_key");
        refreshIv.setValue(refreshInterval);

        // Time-zone setting
        String timezone = prefs.getString("timezone_key" + widgetId, "Default");
        ListPreference preference = (ListPreference) findPreference("timezone_key");
        preference.setValue(timezone);

        // Time format
        String timeFormat = prefs.getString("time_format_key" + widgetId, "24_hour");
        ListPreference timeFormatPref = (ListPreference) findPreference("time_format_key");
        timeFormatPref.setValue(timeFormat);

        String dateFormat = prefs.getString("date_format_key" + widgetId, "DDMMYYYY");
        ListPreference dateFormatPref = (ListPreference) findPreference("date_format_key");
        dateFormatPref.setValue(dateFormat);

        boolean translateDates = prefs.getBoolean("translate_dates_key" + widgetId, true);
        CheckBoxPreference translateDatesPref = (CheckBoxPreference) findPreference("translate_dates_key");
        translateDatesPref.setChecked(translateDates);

        // Panels background color
        int bgColor = prefs.getInt("background_color_key" + widgetId, getResources().getColor(R.color.default_background_color));
        ColorPreference bg = (ColorPreference) findPreference("background_color_key");
        bg.a(bgColor);

        // Text color
        int textColor = prefs.getInt("text_color_key" + widgetId, getResources().getColor(R.color.default_text_color));
        ColorPreference text = (ColorPreference) findPreference("text_color_key");
        text.a(textColor);
    }

    /**
     * Persists the default colors of a new clock-widget unless the app is unlocked.
     */
    public static void initColorDefaults(Context context, int widgetId) {
        // When unlocked nothing is written, and reads fall back to the same resource colors.
        // Locked widgets get those colors stored explicitly.
        if (!UnlockerHelper.isUnlocked(context)) {
            @SuppressWarnings("ALL") SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            prefs.putInt("background_color_key" + widgetId, context.getResources().getColor(R.color.default_background_color));
            prefs.putInt("text_color_key" + widgetId, context.getResources().getColor(R.color.default_text_color));
            prefs.commit();
        }
    }

    /**
     * Compares the currently active panel configurations against the default configuration and
     * returns {@code true} if they are equal.
     *
     * @param prefs          the Android shared preferences
     * @param appWidgetId    the app-widget id representing the widget to check
     * @return {@code true} if the current panel configuration is equal to default
     */
    public static boolean hasDefaultPanels(SharedPreferences prefs, int appWidgetId) {
        // Missing keys count as "hint", so a widget never configured reports default panels.
        String left = prefs.getString("left_panel_content_key" + appWidgetId, "hint");
        String right = prefs.getString("right_panel_content_key" + appWidgetId, "hint");
        return left.equals("hint") && right.equals("hint");
    }

    /**
     * Saves preference values. Called from onStop().
     * Keys must match preference entries in preference XML file.
     */
    private void savePreferenceValues() {
        // All values go into one editor and are written together by the single commit at the end.
        SharedPreferences.Editor prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        // Left panel content
        ListPreference leftPanelContent = (ListPreference) findPreference("left_panel_content_key");
        prefs.putString("left_panel_content_key" + widgetId, leftPanelContent.getValue());
        // The URI is stored only after a pick has replaced EMPTY_VALUE. Without a pick, the app
        // key already saved for this widget is kept.
        if (leftPanelAppUri != EMPTY_VALUE)
            prefs.putString("left_panel_app_key" + widgetId, leftPanelAppUri);

        // Right panel content
        ListPreference rightPanelContent = (ListPreference) findPreference("right_panel_content_key");
        prefs.putString("right_panel_content_key" + widgetId, rightPanelContent.getValue());
        if (rightPanelAppUri != EMPTY_VALUE)
            prefs.putString("right_panel_app_key" + widgetId, rightPanelAppUri);

        // Location
        CheckBoxPreference geolocation = (CheckBoxPreference) findPreference("geolocation_key");
        prefs.putBoolean("geolocation_key" + widgetId, geolocation.isChecked());
        EditTextPreference location = (EditTextPreference) findPreference("location_key");
        prefs.putString("location_key" + widgetId, location.getText());

        // Temperature unit
        ListPreference tempUnit = (ListPreference) findPreference("temperature_unit_key");
        prefs.putString("temperature_unit_key" + widgetId, tempUnit.getValue());

        // Weather data refresh rate
        ListPreference refreshIv = (ListPreference) findPreference("refresh_interval_key");
        prefs.putString("refresh_interval_key" + widgetId, refreshIv.getValue());

        // Time-zone
        ListPreference timezone = (ListPreference) findPreference("timezone_key");
        prefs.putString("timezone_key" + widgetId, timezone.getValue());

        // Time format
        ListPreference timeFormatPref = (ListPreference) findPreference("time_format_key");
        prefs.putString("time_format_key" + widgetId, timeFormatPref.getValue());

        ListPreference dateFormatPref = (ListPreference) findPreference("date_format_key");
        prefs.putString("date_format_key" + widgetId, dateFormatPref.getValue());

        CheckBoxPreference translateDatesPref = (CheckBoxPreference) findPreference("translate_dates_key");
        prefs.putBoolean("translate_dates_key" + widgetId, translateDatesPref.isChecked());

        // Background color
        ColorPreference bgColor = (ColorPreference) findPreference("background_color_key");
        prefs.putInt("background_color_key" + widgetId, bgColor.a());

        // Text color
        ColorPreference textColor = (ColorPreference) findPreference("text_color_key");
        prefs.putInt("text_color_key" + widgetId, textColor.a());

        // Commit preferences
        prefs.commit();
    }

    /**
     * Configure the default panels with a weather widget and a clock widget.
     */
    public static void setDefaultPanels(SharedPreferences prefs, int appWidgetId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("left_panel_content_key" + appWidgetId, "weather");
        editor.putString("right_panel_content_key" + appWidgetId, "clock");
        editor.commit();
    }

    /**
     * Stores the result of an app picker for either the left or right panel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 0 and 1 must match the AppPickerLauncher codes in onCreate. A cancelled
        // pick or missing data keeps the previous URI. URI_INTENT_SCHEME turns the picked Intent
        // into a string that can be stored and later read back with Intent.parseUri.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 0)
                leftPanelAppUri = data.toUri(Intent.URI_INTENT_SCHEME);
            else if (requestCode == 1)
                rightPanelAppUri = data.toUri(Intent.URI_INTENT_SCHEME);
        }
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState the program state
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add all content from preference XML file
        addPreferencesFromResource(R.xml.clock_preferences);
        // The result is set to canceled first, so a configuration that ends early reports
        // cancellation to the widget host.
        setResult(RESULT_CANCELED);

        // Find the appWidgetId from the intent - it must be present if the configure activity is invoked
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        }

        // Populate timezones
        List<HashMap<String, String>> info = TimeZones.getTimeZoneOptions(this);
        // values and labels stay aligned by index. A zone with a GMT entry gets it on a second
        // line of its label, e.g. name "Paris" and gmt "GMT+01:00" give "Paris\nGMT+01:00".
        String[] values = new String[info.size()];
        String[] labels = new String[info.size()];

        for (int i = 0; i < info.size(); i++) {
            HashMap<String, String> content = info.get(i);
            values[i] = content.get("id");
            labels[i] = content.get("name");
            String gmtTime = content.get("gmt");
            if (gmtTime != null) {
                labels[i] = labels[i] + "\n" + gmtTime;
            }
        }

        ListPreference lpTimezones = (ListPreference) findPreference("timezone_key");
        lpTimezones.setEntries(labels);
        lpTimezones.setEntryValues(values);
        // Index 0 is only a starting selection; loadPreferenceValues then sets the stored zone, or
        // "Default".
        lpTimezones.setValueIndex(0);

        // Listeners for location, temperature unit and geo-location
        EditTextPreference locationPref = (EditTextPreference) findPreference("location_key");
        locationPref.setOnPreferenceChangeListener(new EditTextChangeListener(this, locationPref));
        ListPreference tempUnit = (ListPreference) findPreference("temperature_unit_key");
        tempUnit.setOnPreferenceChangeListener(new ListPreferenceChangeListener(this, tempUnit));
        Preference geolocation = findPreference("geolocation_key");
        geolocation.setOnPreferenceClickListener(new CheckBoxClickListener(this, locationPref));

        // Link the left panel content to its "app:" option.
        ListPreference lpContent = (ListPreference) findPreference("left_panel_content_key");
        Preference leftAppPref = findPreference("left_panel_app_key");
        // This listener must be attached before loadPreferenceValues, which calls it directly to
        // set the initial state of the app option.
        lpContent.setOnPreferenceChangeListener(new HideOptionListener(leftAppPref, R.string.clock_left_panel_app_summary));

        // Link the right panel content to its "app:" option.
        ListPreference rpContent = (ListPreference) findPreference("right_panel_content_key");
        Preference rightAppPref = findPreference("right_panel_app_key");
        rpContent.setOnPreferenceChangeListener(new HideOptionListener(rightAppPref, R.string.clock_right_panel_app_summary));

        // Make app-picker navigator work
        leftAppPref.setOnPreferenceClickListener(new AppPickerLauncher(this, 0));
        rightAppPref.setOnPreferenceClickListener(new AppPickerLauncher(this, 1));

        // Load existing preferences
        loadPreferenceValues();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are re-evaluated every time the activity comes back to the foreground, not
        // only when it is created.
        setupPreferenceSummaries();
    }

    /**
     * Called when the activity stops. Persists preferences and re-initializes the widget.
     */
    @Override
    protected void onStop() {
        super.onStop();
        savePreferenceValues();
        // Preferences are committed before the init action is sent, so the service reads the new
        // values. onStop also runs when the app picker covers this activity, so saving and init
        // happen then as well.
        ClockService.sendAction(this, "com.example.appwidget.clock.init", widgetId);
    }
}
