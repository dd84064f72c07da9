/*
 * A preference screen for configuring one all-in-one widget instance, plus static helpers that
 * read and write the same stored settings from elsewhere. Every setting lives in one
 * SharedPreferences file under the preference key with the widget id appended, so instances never
 * share values. onCreate reads the widget id, wires listeners, then loads stored values into the
 * screen; onStop writes the screen back through one editor and sends the init action to
 * AllInOneService for that id. App and news-feed picks arrive through onActivityResult and are
 * held in fields until the next save.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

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
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeZones;
import dk.cynetia.buch.andersen.glasswidgets.util.UnlockerHelper;
import dk.cynetia.buch.andersen.glasswidgets.util.calendar.CalendarProvider;
import dk.cynetia.buch.andersen.glasswidgets.util.calendar.OptionList;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.prefs.AppPickerLauncher;
import dk.cynetia.buch.andersen.glasswidgets.util.prefs.HideOptionListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each of the six panels has a content list key and an app key; the request codes 0 to 5 used for
 * the app pickers run top-left, top-right, center-left, center-right, bottom-left, bottom-right,
 * and 6 carries the news feed choice.
 */
public class AllInOneConfigureActivity extends PreferenceActivity {

    /**
     * One file serves all instances; keys are told apart by the widget id suffix, e.g. widget 42's
     * time format is stored as time_format_key42.
     */
    public static final String PREFS_NAME = AllInOneConfigureActivity.class.getName();

    // No app chosen for a panel: WidgetIntentFactory.resolveIntent then opens the preferences
    public static final String DEFAULT_TOP_LEFT_PANEL_APP = null;
    public static final String DEFAULT_TOP_RIGHT_PANEL_APP = null;
    public static final String DEFAULT_CENTER_LEFT_PANEL_APP = null;
    public static final String DEFAULT_CENTER_RIGHT_PANEL_APP = null;
    public static final String DEFAULT_BOTTOM_LEFT_PANEL_APP = null;
    public static final String DEFAULT_BOTTOM_RIGHT_PANEL_APP = null;

	/** Widget ID got from intent */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Maps an app preference key, without the widget id, to an intent URI picked in this session.
     * Only panels picked since the screen opened have an entry, and saveListPreference writes only
     * those, so an earlier stored app survives for a panel left untouched.
     */
    @SuppressWarnings("rawtypes") 
	private Map appIntentUris = new HashMap();

	/**
	 * Filled from storage by loadNewsPrefs and replaced by the request code 6 result;
	 * saveNewsPrefs writes it back only when non-null.
	 */
	String newsFeedDefinition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helpers below call findPreference and cast the result, so the preference XML must be
        // inflated before any of them run.
        addPreferencesFromResource(R.xml.allinone_preferences);

        // Set before anything else so that the early finish below tells the host to discard the
        // new widget.
        setResult(RESULT_CANCELED);
        Bundle extras =  getIntent().getExtras();
        if (extras != null) {
        	appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // finish() does not end onCreate: the setup and loading below still run, using keys
        // suffixed with the invalid id.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
        else setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));

        bindPanelPreferences();
        setupLocationPreferences();
        setupNewsFeedsPreference();
        // Must follow bindPanelPreferences: loadListPreference calls each panel list's change
        // listener directly, and a list with no listener would throw a NullPointerException.
        loadAllPrefs();
    }

	@Override
	protected void onResume() {
		super.onResume();
        // Runs on every resume rather than once in onCreate, so the locked summaries and the
        // unlock entry are re-evaluated whenever the user comes back to the screen.
        setupStylePreferences();
	}

    @Override
    protected void onStop() {
        super.onStop();
        // onStop also runs when the screen is merely covered, so settings are saved each time it
        // leaves view. Saving comes first and commits synchronously, so the stored values are
        // written before the service is told to init this widget.
        saveAllPrefs();
		AllInOneService.sendAction(this, "dk.cynetia.buch.andersen.glasswidgets.init", appWidgetId);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result changes nothing, leaving any earlier pick in place.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == 0) {
				// URI_INTENT_SCHEME turns the whole returned Intent, extras included, into an
				// intent: string that Intent.parseUri can rebuild later.
				String uri = data.toUri(Intent.URI_INTENT_SCHEME);
    		    appIntentUris.put("top_left_panel_app_key", uri);
    	    } else  if (requestCode == 1) {
    	    	String uri = data.toUri(Intent.URI_INTENT_SCHEME);
    	    	appIntentUris.put("top_right_panel_app_key", uri);
    	    } else  if (requestCode == 2) {
    	    	String uri = data.toUri(Intent.URI_INTENT_SCHEME);
    	    	appIntentUris.put("center_left_panel_app_key", uri);
    	    } else  if (requestCode == 3) {
    	    	String uri = data.toUri(Intent.URI_INTENT_SCHEME);
    	    	appIntentUris.put("center_right_panel_app_key", uri);
    	    } else  if (requestCode == 4) {
    	    	String uri = data.toUri(Intent.URI_INTENT_SCHEME);
    	    	appIntentUris.put("bottom_left_panel_app_key", uri);
    	    } else  if (requestCode == 5) {
    	    	String uri = data.toUri(Intent.URI_INTENT_SCHEME);
    	    	appIntentUris.put("bottom_right_panel_app_key", uri);
    	    }  else  if (requestCode == 6) {
    	    	// The feed choice comes back as the newsFeedDefinition extra and is kept as given;
    	    	// it is stored only on the next save.
    	    	newsFeedDefinition = data.getStringExtra("newsFeedDefinition");
    	    }
		}
	}

	private void bindPanelPreferences() {
        ListPreference topLeft = (ListPreference) findPreference("top_left_panel_content_key");
        ListPreference topRight = (ListPreference) findPreference("top_right_panel_content_key");
        ListPreference centerLeft = (ListPreference) findPreference("center_left_panel_content_key");
        ListPreference centerRight = (ListPreference) findPreference("center_right_panel_content_key");
        ListPreference bottomLeft = (ListPreference) findPreference("bottom_left_panel_content_key");
        ListPreference bottomRight = (ListPreference) findPreference("bottom_right_panel_content_key");
        Preference topLeftApp = findPreference("top_left_panel_app_key");
        Preference topRightApp = findPreference("top_right_panel_app_key");
        Preference centerLeftApp = findPreference("center_left_panel_app_key");
        Preference centerRightApp = findPreference("center_right_panel_app_key");
        Preference bottomLeftApp = findPreference("bottom_left_panel_app_key");
        Preference bottomRightApp = findPreference("bottom_right_panel_app_key");
        // Each content list gets a listener holding its own app preference and summary text plus
        // the other two lists in the same column, e.g. top-left is paired with center-left and
        // bottom-left.
        topLeft.setOnPreferenceChangeListener(new HideOptionListener(topLeftApp, R.string.top_left_panel_app_summary, centerLeft, bottomLeft));
        topRight.setOnPreferenceChangeListener(new HideOptionListener(topRightApp, R.string.top_right_panel_app_summary, centerRight, bottomRight));
        // The second argument matches the request code that onActivityResult maps back to this
        // panel's app key.
        topLeftApp.setOnPreferenceClickListener(new AppPickerLauncher(this, 0));
        topRightApp.setOnPreferenceClickListener(new AppPickerLauncher(this, 1));
        centerLeft.setOnPreferenceChangeListener(new HideOptionListener(centerLeftApp, R.string.center_left_panel_app_summary, topLeft, bottomLeft));
        centerRight.setOnPreferenceChangeListener(new HideOptionListener(centerRightApp, R.string.center_right_panel_app_summary, topRight, bottomRight));
        centerLeftApp.setOnPreferenceClickListener(new AppPickerLauncher(this, 2));
        centerRightApp.setOnPreferenceClickListener(new AppPickerLauncher(this, 3));
        bottomLeft.setOnPreferenceChangeListener(new HideOptionListener(bottomLeftApp, R.string.bottom_left_panel_app_summary, topLeft, centerLeft));
        bottomRight.setOnPreferenceChangeListener(new HideOptionListener(bottomRightApp, R.string.bottom_right_panel_app_summary, topRight, centerRight));
        bottomLeftApp.setOnPreferenceClickListener(new AppPickerLauncher(this, 4));
        bottomRightApp.setOnPreferenceClickListener(new AppPickerLauncher(this, 5));
    }


    private void saveAllPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
    	// All sections write into one editor, so the whole screen is stored in a single commit.
    	savePanelPrefs(editor);
    	saveLocationPrefs(editor);
    	saveCalendarPrefs(editor);
    	saveNewsPrefs(editor);
    	saveClockPrefs(editor);
        saveColorPrefs(editor);
    	editor.commit();
	}

    private void loadAllPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	loadPanelPrefs(prefs);
    	loadLocationPrefs(prefs);
    	loadCalendarPrefs(prefs);
    	loadNewsPrefs(prefs);
    	loadClockPrefs(prefs);
        loadColorPrefs(prefs);
	}

	private void savePanelPrefs(SharedPreferences.Editor editor) {
        // Each call stores the chosen content under the list key and, if an app was picked this
        // session, its intent URI under the app key.
        saveListPreference(appWidgetId, editor, "top_left_panel_content_key", "top_left_panel_app_key");
        saveListPreference(appWidgetId, editor, "top_right_panel_content_key", "top_right_panel_app_key");
        saveListPreference(appWidgetId, editor, "center_left_panel_content_key", "center_left_panel_app_key");
        saveListPreference(appWidgetId, editor, "center_right_panel_content_key", "center_right_panel_app_key");
        saveListPreference(appWidgetId, editor, "bottom_left_panel_content_key", "bottom_left_panel_app_key");
        saveListPreference(appWidgetId, editor, "bottom_right_panel_content_key", "bottom_right_panel_app_key");
	}

	private void loadPanelPrefs(SharedPreferences prefs) {
        // The hint_ defaults are exactly the values isUnconfigured treats as not yet set up; the
        // two lists of defaults must stay in step.
        loadListPreference(appWidgetId, prefs, "top_left_panel_content_key", "hint_left_clock");
        loadListPreference(appWidgetId, prefs, "top_right_panel_content_key", "hint_right_clock");
        loadListPreference(appWidgetId, prefs, "center_left_panel_content_key", "hint_left_calendar");
        loadListPreference(appWidgetId, prefs, "center_right_panel_content_key", "hint_right_calendar");
        loadListPreference(appWidgetId, prefs, "bottom_left_panel_content_key", "hint_left_news");
        loadListPreference(appWidgetId, prefs, "bottom_right_panel_content_key", "hint_right_news");
	}

	/**
	 * The appWidgetId parameter shadows the field and callers pass the field; with id 7 the
	 * top-left content is stored as top_left_panel_content_key7.
	 */
	private void saveListPreference(int appWidgetId, SharedPreferences.Editor editor, String listKey, String appKey) {
		ListPreference list = (ListPreference) findPreference(listKey);
		editor.putString(listKey + appWidgetId, list.getValue());
		// appIntentUris is keyed without the id suffix, so the bare appKey is looked up here.
		String appUri = (String) appIntentUris.get(appKey);
		if (appUri != null) {
			editor.putString(appKey + appWidgetId, appUri);
		}
	}


	private void loadListPreference(int appWidgetId, SharedPreferences prefs, String listKey, String defaultValue) {
		String value = prefs.getString(listKey + appWidgetId, defaultValue);
		if (value != null) {
            // ListPreference.setValue does not invoke the change listener, so the next line calls
            // it by hand to bring the dependent app preference and paired lists in line with the
            // loaded value.
            ListPreference pref = (ListPreference) findPreference(listKey);
            pref.setValue(value);
			pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value); // Let the change listener react to the loaded value
		}
	}


	/**
	 * Removes every key the save methods write for this widget and leaves other instances alone; a
	 * new per-widget setting must be added here too or it will outlive the widget.
	 */
	public static void clearWidgetPrefs(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("top_left_panel_content_key" + appWidgetId );
        editor.remove("top_left_panel_app_key" + appWidgetId );
        editor.remove("top_right_panel_content_key" + appWidgetId );
        editor.remove("top_right_panel_app_key" + appWidgetId );
        editor.remove("center_left_panel_content_key" + appWidgetId );
        editor.remove("center_left_panel_app_key" + appWidgetId );
        editor.remove("center_right_panel_content_key" + appWidgetId );
        editor.remove("center_right_panel_app_key" + appWidgetId );
        editor.remove("bottom_left_panel_content_key" + appWidgetId );
        editor.remove("bottom_left_panel_app_key" + appWidgetId );
        editor.remove("bottom_right_panel_content_key" + appWidgetId );
        editor.remove("bottom_right_panel_app_key" + appWidgetId );
        editor.remove("geolocation_key" + appWidgetId );
        editor.remove("location_key" + appWidgetId );
        editor.remove("temperature_unit_key" + appWidgetId );
        editor.remove("weather_refresh_interval_key" + appWidgetId );
        editor.remove("timezone_key" + appWidgetId );
        editor.remove("calendars_key" + appWidgetId );
        editor.remove("show_time_for_all_events_key" + appWidgetId );
        editor.remove("calendar_refresh_interval_key" + appWidgetId );
        editor.remove("news_feeds_key" + appWidgetId );
        editor.remove("news_details_key" + appWidgetId );
        editor.remove("news_refresh_interval_key" + appWidgetId );
        editor.remove("auto_scroll_interval_key" + appWidgetId );
        editor.remove("time_format_key" + appWidgetId );
        editor.remove("date_format_key" + appWidgetId );
        editor.remove("translate_dates_key" + appWidgetId );
        editor.remove("background_color_key" + appWidgetId );
        editor.remove("text_color_key" + appWidgetId );
        editor.commit();
	}

	/**
	 * Missing keys default to the same hint values loadPanelPrefs uses, so a widget with nothing
	 * stored counts as unconfigured. One real choice is enough to return false: a stored top-left
	 * value of weather fails the first startsWith check.
	 */
	public static boolean isUnconfigured(SharedPreferences prefs, int appWidgetId) {
        String topLeft = prefs.getString("top_left_panel_content_key" + appWidgetId, "hint_left_clock");
        String topRight = prefs.getString("top_right_panel_content_key" + appWidgetId, "hint_right_clock");
        String centerLeft = prefs.getString("center_left_panel_content_key" + appWidgetId, "hint_left_calendar");
        String centerRight = prefs.getString("center_right_panel_content_key" + appWidgetId, "hint_right_calendar");
        String bottomLeft = prefs.getString("bottom_left_panel_content_key" + appWidgetId, "hint_left_news");
        String bottomRight = prefs.getString("bottom_right_panel_content_key" + appWidgetId, "hint_right_news");
		return 	topLeft.startsWith("hint") && topRight.startsWith("hint") && centerLeft.startsWith("hint")
			&&  centerRight.startsWith("hint") && bottomLeft.startsWith("hint") && bottomRight.startsWith("hint");
	}

	private void setupLocationPreferences() {
	    // Each option supplies id as the stored value and name as the label; when a gmt entry is
	    // present it is appended on a second line of that label.
	    List<HashMap<String, String>> timeZoneOptions = TimeZones.getTimeZoneOptions(this);
	    String[] timezones = new String[timeZoneOptions.size()];
	    String[] timezoneLabels = new String[timeZoneOptions.size()];
	    for (int i = 0; i < timeZoneOptions.size(); i++) {
	        HashMap<String, String> tz = timeZoneOptions.get(i);
	        timezones[i] = tz.get("id");
	        timezoneLabels[i] = tz.get("name");
	        String gmt = tz.get("gmt");
	        if (gmt != null) {
	        	timezoneLabels[i] += "\n" + gmt;
	        }
	    }
	    ListPreference timezone = (ListPreference) findPreference("timezone_key");
	    timezone.setEntries(timezoneLabels);
	    timezone.setEntryValues(timezones);
	    // Index 0 is only an initial choice; loadLocationPrefs runs later in onCreate and replaces
	    // it with the stored value or Default.
	    timezone.setValueIndex(0);
	    EditTextPreference location = (EditTextPreference) findPreference("location_key");
        // Location and temperature unit get change listeners and geolocation a click listener;
        // each is built with this activity and a preference, the geolocation one receiving the
        // location field.
        location.setOnPreferenceChangeListener(new WeatherCacheResetListener(this, location));
        ListPreference temperatureUnit = (ListPreference) findPreference("temperature_unit_key");
        temperatureUnit.setOnPreferenceChangeListener(new ClearCacheOnChangeListener(this, temperatureUnit));
        Preference geolocation = findPreference("geolocation_key");
        geolocation.setOnPreferenceClickListener(new ClearCacheOnClickListener(this, location));
	}

	private void setupNewsFeedsPreference() {
		// No value is loaded into this preference; the feed itself is kept in newsFeedDefinition.
		Preference pref = findPreference("news_feeds_key");
		pref.setOnPreferenceClickListener(new NewsFeedPickerClickListener(this));
	}

	private void saveColorPrefs(SharedPreferences.Editor editor) {
        ColorPreference backgroundCol = (ColorPreference) findPreference("background_color_key");
        // Colours are stored as ints per widget; loadColorPrefs passes them back to the same two
        // preferences.
        editor.putInt("background_color_key" + appWidgetId, backgroundCol.a());

        ColorPreference textCol = (ColorPreference) findPreference("text_color_key");
        editor.putInt("text_color_key" + appWidgetId, textCol.a());
	}

	private void loadColorPrefs(SharedPreferences prefs) {
        // Without a stored value the colour comes from the default colour resources, the same ones
        // setDefaultColors writes.
        int backgroundVal = prefs.getInt("background_color_key" + appWidgetId, getResources().getColor(R.color.default_background_color));
        ColorPreference backgroundPref = (ColorPreference) findPreference("background_color_key");
        backgroundPref.a(backgroundVal);

        int textColorVal = prefs.getInt("text_color_key" + appWidgetId, getResources().getColor(R.color.default_text_color));
        ColorPreference textPref = (ColorPreference) findPreference("text_color_key");
        textPref.a(textColorVal);
	}

	public static void setDefaultColors(Context context, int appWidgetId) {
        // Only when UnlockerHelper.isUnlocked reports false are both colours overwritten with the
        // resource defaults; otherwise stored colours are left as they are.
        if (!UnlockerHelper.isUnlocked(context)) {
	        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putInt("background_color_key" + appWidgetId, context.getResources().getColor(R.color.default_background_color));
	        editor.putInt("text_color_key" + appWidgetId, context.getResources().getColor(R.color.default_text_color));
	        editor.commit();
        }
	}

	private void saveLocationPrefs(SharedPreferences.Editor editor) {
        CheckBoxPreference geolocation = (CheckBoxPreference) findPreference("geolocation_key");
        // Geolocation flag, location text, time zone, unit and interval are stored under separate
        // keys, and loadLocationPrefs reads each back with its own default.
        editor.putBoolean("geolocation_key" + appWidgetId, geolocation.isChecked() );

        EditTextPreference location = (EditTextPreference) findPreference("location_key");
        editor.putString("location_key" + appWidgetId, location.getText());

        ListPreference timezone = (ListPreference) findPreference("timezone_key");
        editor.putString("timezone_key" + appWidgetId, timezone.getValue());

        ListPreference temperatureUnit = (ListPreference) findPreference("temperature_unit_key");
        editor.putString("temperature_unit_key" + appWidgetId, temperatureUnit.getValue());

        ListPreference refreshInterval = (ListPreference) findPreference("weather_refresh_interval_key");
        editor.putString("weather_refresh_interval_key" + appWidgetId, refreshInterval.getValue());
	}

	private void loadLocationPrefs(SharedPreferences prefs) {
        // Defaults for a widget with nothing stored: geolocation off, empty location, time zone
        // Default, unit C and a 12h refresh.
        boolean useGeolocation = prefs.getBoolean("geolocation_key" + appWidgetId, false );
        CheckBoxPreference geolocationPref = (CheckBoxPreference) findPreference("geolocation_key");
        geolocationPref.setChecked(useGeolocation);

        String locationStr = prefs.getString("location_key" + appWidgetId, "");
        EditTextPreference locationPref = (EditTextPreference) findPreference("location_key");
        locationPref.setText(locationStr);
        // With geolocation on, the typed location is still shown but cannot be edited.
        locationPref.setEnabled(!useGeolocation);

        String timezoneStr = prefs.getString("timezone_key" + appWidgetId, "Default");
        ListPreference timezonePref = (ListPreference) findPreference("timezone_key");
        timezonePref.setValue(timezoneStr);

        String tempUnitStr = prefs.getString("temperature_unit_key" + appWidgetId, "C");
        ListPreference tempUnitPref = (ListPreference) findPreference("temperature_unit_key");
        tempUnitPref.setValue(tempUnitStr);

        String refreshIntervalStr = prefs.getString("weather_refresh_interval_key" + appWidgetId, "12h");
        ListPreference refreshIntervalPref = (ListPreference) findPreference("weather_refresh_interval_key");
        refreshIntervalPref.setValue(refreshIntervalStr);
	}

	/**
	 * Replaces the six panel choices with concrete contents; none start with hint, so
	 * isUnconfigured returns false for this widget afterwards. It commits on its own editor.
	 */
	public static void setDefaultPanels(SharedPreferences prefs, int appWidgetId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("top_left_panel_content_key" + appWidgetId, "weather");
		editor.putString("top_right_panel_content_key" + appWidgetId, "clock");
		editor.putString("center_left_panel_content_key" + appWidgetId, "date");
		editor.putString("center_right_panel_content_key" + appWidgetId, "calendar_events");
		editor.putString("bottom_left_panel_content_key" + appWidgetId, "label");
		editor.putString("bottom_right_panel_content_key" + appWidgetId, "news_items");
		editor.commit();
	}

	private void saveCalendarPrefs(SharedPreferences.Editor editor) {
        ListPreference calendars = (ListPreference) findPreference("calendars_key");
        // The list is disabled when loadCalendarPrefs found no calendars; then nothing is written
        // and any earlier stored selection stays.
        if (calendars.isEnabled()) {
            editor.putString("calendars_key" + appWidgetId, calendars.getValue());
        }
        CheckBoxPreference showTimeForAllEvents = (CheckBoxPreference) findPreference("show_time_for_all_events_key");
        editor.putBoolean("show_time_for_all_events_key" + appWidgetId, showTimeForAllEvents.isChecked());

        ListPreference refreshInterval = (ListPreference) findPreference("calendar_refresh_interval_key");
        editor.putString("calendar_refresh_interval_key" + appWidgetId, refreshInterval.getValue());
	}

	private void loadCalendarPrefs(SharedPreferences prefs) {
	    // Calendars are queried each time the screen is created, so the entries reflect the device
	    // at that moment.
	    OptionList calendars = CalendarProvider.getInstance().getCalendars(this);
		ListPreference calendarPref = (ListPreference) findPreference("calendars_key");
	    if (calendars != null && !calendars.isEmpty()) {
	    	calendarPref.setEntries(calendars.getLabels());
	    	calendarPref.setEntryValues(calendars.getValues());
	    	calendarPref.setEnabled(true);
	    } else {
	    	calendarPref.setSummary(R.string.allinone_no_calendars_found);
	    	calendarPref.setEnabled(false);
	    }
	    // Same preference as calendarPref. It is enabled only when calendars was non-null and
	    // non-empty, so calendars.getValues below never runs on null.
	    ListPreference calendarListPref = (ListPreference) findPreference("calendars_key");
	    if (calendarListPref.isEnabled()) {
		    String selectedCalendars = prefs.getString("calendars_key" + appWidgetId, null);
		    if (selectedCalendars == null) {
		    	// With no saved selection every calendar is chosen; the multi-select value is held
		    	// as one string built by ListPreferenceMultiSelect.join.
		    	selectedCalendars = ListPreferenceMultiSelect.join(calendars.getValues()); //Default is all calendars
		    }
		    calendarListPref.setValue(selectedCalendars);
	    }
        // Defaults: times not shown for all events and a 24h calendar refresh.
        boolean showTimeForAllEvents = prefs.getBoolean("show_time_for_all_events_key" + appWidgetId, false );
        CheckBoxPreference showTimeForAllEventsPref = (CheckBoxPreference) findPreference("show_time_for_all_events_key");
        showTimeForAllEventsPref.setChecked(showTimeForAllEvents);

        String refreshIntervalStr = prefs.getString("calendar_refresh_interval_key" + appWidgetId, "24h");
        ListPreference refreshIntervalPref = (ListPreference) findPreference("calendar_refresh_interval_key");
        refreshIntervalPref.setValue(refreshIntervalStr);
   }

	private void saveNewsPrefs(SharedPreferences.Editor editor) {
		// Only the feed is guarded; the three news lists are always written.
		if (newsFeedDefinition != null) {
	        editor.putString("news_feeds_key" + appWidgetId, newsFeedDefinition);
		}

		ListPreference details = (ListPreference) findPreference("news_details_key");
        editor.putString("news_details_key" + appWidgetId, details.getValue());

        ListPreference refreshInterval = (ListPreference) findPreference("news_refresh_interval_key");
        editor.putString("news_refresh_interval_key" + appWidgetId, refreshInterval.getValue());

        ListPreference autoScrollInterval = (ListPreference) findPreference("auto_scroll_interval_key");
        editor.putString("auto_scroll_interval_key" + appWidgetId, autoScrollInterval.getValue());
	}

	private void loadNewsPrefs(SharedPreferences prefs) {
        // The picker default string is used when this widget has no stored feed, so the field is
        // set even for a new widget.
        newsFeedDefinition = prefs.getString("news_feeds_key" + appWidgetId, getString(R.string.news_feed_picker_default));
        String detailsStr = prefs.getString("news_details_key" + appWidgetId, "headlines_and_content");
        ListPreference detailsPref = (ListPreference) findPreference("news_details_key");
        detailsPref.setValue(detailsStr);

        String refreshIntervalStr = prefs.getString("news_refresh_interval_key" + appWidgetId, "1h");
        ListPreference refreshIntervalPref = (ListPreference) findPreference("news_refresh_interval_key");
        refreshIntervalPref.setValue(refreshIntervalStr);

        // Defaults: headlines_and_content, a 1h refresh and a 1m auto-scroll interval.
        String autoScrollIntervalStr = prefs.getString("auto_scroll_interval_key" + appWidgetId, "1m");
        ListPreference autoScrollIntervalPref = (ListPreference) findPreference("auto_scroll_interval_key");
        autoScrollIntervalPref.setValue(autoScrollIntervalStr);
	}

	/** Returns the label of the news feed configured for the given widget. */
	public static String getNewsFeedLabel(Context context, SharedPreferences prefs, int appWidgetId) {
		// Uses the same default as loadNewsPrefs, so a widget with no stored feed reports the
		// label of the default definition as parsed by NewsFeed.
		String definition = prefs.getString("news_feeds_key" + appWidgetId, context.getString(R.string.news_feed_picker_default));
		return new NewsFeed(definition).getLabel();
	}

	private void saveClockPrefs(SharedPreferences.Editor editor) {
        ListPreference timeFormat = (ListPreference) findPreference("time_format_key");
        // Time and date formats are stored as list values and date translation as a boolean.
        editor.putString("time_format_key" + appWidgetId, timeFormat.getValue());

        ListPreference dateFormat = (ListPreference) findPreference("date_format_key");
        editor.putString("date_format_key" + appWidgetId, dateFormat.getValue());

        CheckBoxPreference translateDates = (CheckBoxPreference) findPreference("translate_dates_key");
        editor.putBoolean("translate_dates_key" + appWidgetId, translateDates.isChecked());
	}

	private void loadClockPrefs(SharedPreferences prefs) {
        // Defaults: 24_hour, DDMMYYYY and date translation on.
        String timeFormat = prefs.getString("time_format_key" + appWidgetId, "24_hour");
        ListPreference timeFormatPref = (ListPreference) findPreference("time_format_key");
        timeFormatPref.setValue(timeFormat);

        String dateFormat = prefs.getString("date_format_key" + appWidgetId, "DDMMYYYY");
        ListPreference dateFormatPref = (ListPreference) findPreference("date_format_key");
        dateFormatPref.setValue(dateFormat);

        boolean translateDates = prefs.getBoolean("translate_dates_key" + appWidgetId, true );
        CheckBoxPreference translateDatesPref = (CheckBoxPreference) findPreference("translate_dates_key");
        translateDatesPref.setChecked(translateDates);
	}

	private void setupStylePreferences() {
        Preference bg = findPreference("background_color_key");
        Preference text = findPreference("text_color_key");
		// Both colour preferences go through UnlockerHelper.setLockedSummary with the same first
		// number and a different second one.
		UnlockerHelper.setLockedSummary(bg, 
				2131099779,
				2131099696);
		UnlockerHelper.setLockedSummary(text, 
				2131099779,
				2131099702);
        Preference unlockPreference = findPreference("buy_unlocker_key");
        // The unlock preference is passed with the root screen to UnlockerHelper.hideIfLocked.
        UnlockerHelper.hideIfLocked(getPreferenceScreen(), unlockPreference);
	}

}
