/*
 * Preference screen that edits one widget's settings and stores them in a single shared
 * preferences file, suffixing every key with the widget id so many widgets can share the file.
 * onCreate reads the id from the launch intent and wires the panel listeners and app pickers.
 * loadPreferences then copies stored values, or defaults, into the screen. onStop writes them back
 * with savePreferences and asks CalendarService to initialise the widget. The static helpers let
 * the service seed default panels and colors, test for unset panels and delete a widget's keys
 * without an activity instance.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;

import com.commonsware.cwac.colormixer.ColorPreference;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.UnlockerHelper;
import dk.cynetia.buch.andersen.glasswidgets.util.calendar.CalendarProvider;
import dk.cynetia.buch.andersen.glasswidgets.util.calendar.OptionList;
import dk.cynetia.buch.andersen.glasswidgets.util.prefs.AppPickerLauncher;
import dk.cynetia.buch.andersen.glasswidgets.util.prefs.HideOptionListener;

public class CalendarConfigureActivity extends PreferenceActivity {
	/**
	 * The class name doubles as the preferences file name, and CalendarService opens the same file
	 * by it.
	 */
	public final static String PREFS_NAME = CalendarConfigureActivity.class.getName();
	/**
	 * Being null, this default makes getString return null for a missing key, which callers test
	 * for.
	 */
	public final static String NO_VALUE = null;

	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Intent URIs chosen through the app pickers; they stay null until onActivityResult receives a
	 * choice.
	 */
	private String leftPanelAppUri = NO_VALUE;
	private String rightPanelAppUri = NO_VALUE;

	/**
	 * Called from onResume, so it is applied again each time the screen returns to the foreground.
	 */
	private void applyPreferenceStyles() {
		Preference bPref = findPreference("background_color_key");
		Preference cPref = findPreference("text_color_key");
		Preference donate = findPreference("buy_unlocker_key");

		UnlockerHelper.setLockedSummary(bPref, R.string.buy_unlocker_info_short, R.string.background_color_info_long);
		UnlockerHelper.setLockedSummary(cPref, R.string.buy_unlocker_info_short, R.string.text_color_info_long);
		UnlockerHelper.hideIfLocked(getPreferenceScreen(), donate);
	}

	/**
	 * Removes each per-widget key the screen writes; the service calls it when a widget is
	 * deleted, and any new key added to savePreferences must be added here too or its entry
	 * remains after deletion.
	 */
	public static void deleteWidgetPreferences(Context context, int appWidgetId) {
		SharedPreferences sPrefs = context.getSharedPreferences(CalendarConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = sPrefs.edit();
		editor.remove("left_panel_content_key" + appWidgetId);
		editor.remove("left_panel_app_key" + appWidgetId);
		editor.remove("right_panel_content_key" + appWidgetId);
		editor.remove("right_panel_app_key" + appWidgetId);
		editor.remove("calendars_key" + appWidgetId);
		editor.remove("show_time_for_all_events_key" + appWidgetId);
		editor.remove("refresh_interval_key" + appWidgetId);
		editor.remove("date_format_key" + appWidgetId);
		editor.remove("time_format_key" + appWidgetId);
		editor.remove("translate_dates_key" + appWidgetId);
		editor.remove("background_color_key" + appWidgetId);
		editor.remove("text_color_key" + appWidgetId);
		editor.commit();
	}

	/**
	 * A missing panel key counts as "hint", so a never-configured widget reports true; for
	 * example, no keys stored gives true, while a left "date" with a missing right key gives
	 * false.
	 */
	public static boolean hasNoPanelContent(SharedPreferences sPrefs, int appWidgetId) {
		String leftPanelValue = sPrefs.getString("left_panel_content_key" + appWidgetId, "hint");
		String rightPanelValue = sPrefs.getString("right_panel_content_key" + appWidgetId, "hint");
		return leftPanelValue.equals("hint") && rightPanelValue.equals("hint");
	}

	private void loadPreferences() {
		SharedPreferences sPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		OnPreferenceChangeListener prefListener;

		// Each loaded panel value is passed to the change listener by hand because setValue does
		// not fire it, so the listener sees the stored value just as it would see a user choice.
		String leftPanelValue = sPrefs.getString("left_panel_content_key" + appWidgetId, "hint");
		ListPreference lpcPref = (ListPreference) findPreference("left_panel_content_key");
		lpcPref.setValue(leftPanelValue);
		// The listener is only installed in onCreate, so loadPreferences must run after that
		// wiring or this call gets null.
		prefListener = lpcPref.getOnPreferenceChangeListener();
		prefListener.onPreferenceChange(lpcPref, leftPanelValue);

		String rightPanelValue = sPrefs.getString("right_panel_content_key" + appWidgetId, "hint");
		ListPreference rpcPref = (ListPreference) findPreference("right_panel_content_key");
		rpcPref.setValue(rightPanelValue);
		prefListener = rpcPref.getOnPreferenceChangeListener();
		prefListener.onPreferenceChange(rpcPref, rightPanelValue);

		OptionList availableCalendars = CalendarProvider.getInstance().getCalendars(this);

		// With no calendars the selector is disabled, which also keeps savePreferences from
		// writing a calendars value.
		if (availableCalendars == null || availableCalendars.isEmpty()) {
			ListPreference calPref = (ListPreference) findPreference("calendars_key");
			calPref.setSummary(R.string.calendars_no_calendars_found);
			calPref.setEnabled(false);
		} else {
			ListPreference calPref = (ListPreference) findPreference("calendars_key");
			calPref.setEntries(availableCalendars.getLabels());
			calPref.setEntryValues(availableCalendars.getValues());
			calPref.setEnabled(true);
		}

		ListPreference selCalendarsPref = (ListPreference) findPreference("calendars_key");
		if (selCalendarsPref.isEnabled()) {
			String selectedCalendars = sPrefs.getString("calendars_key" + appWidgetId, CalendarConfigureActivity.NO_VALUE);
			// Nothing stored yet means every available calendar is preselected by joining all
			// their values.
			if (selectedCalendars == null) {
				selectedCalendars = ListPreferenceMultiSelect.join(availableCalendars.getValues());
			}
			selCalendarsPref.setValue(selectedCalendars);
		}

		boolean timeForAllEventsValue = sPrefs.getBoolean("show_time_for_all_events_key" + appWidgetId, false);
		((CheckBoxPreference) findPreference("show_time_for_all_events_key")).setChecked(timeForAllEventsValue);

		// These defaults match the ones CalendarService uses when reading the same keys, for
		// example "24h" for the refresh interval.
		String refreshIntervalValue = sPrefs.getString("refresh_interval_key" + appWidgetId, "24h");
		((ListPreference) findPreference("refresh_interval_key")).setValue(refreshIntervalValue);

		String timeFormatValue = sPrefs.getString("time_format_key" + appWidgetId, "24_hour");
		((ListPreference) findPreference("time_format_key")).setValue(timeFormatValue);

		String dateFormatValue = sPrefs.getString("date_format_key" + appWidgetId, "DDMMYYYY");
		((ListPreference) findPreference("date_format_key")).setValue(dateFormatValue);
		
		boolean translateDates = sPrefs.getBoolean("translate_dates_key" + appWidgetId, true);
		((CheckBoxPreference) findPreference("translate_dates_key")).setChecked(translateDates);

		// The stored color falls back to the color resource when the widget has none yet.
		int backgroundColor = sPrefs.getInt("background_color_key" + appWidgetId, getResources().getColor(R.color.default_background_color));
		((ColorPreference) findPreference("background_color_key")).a(backgroundColor);

		int textColor = sPrefs.getInt("text_color_key" + appWidgetId, getResources().getColor(R.color.default_text_color));
		((ColorPreference) findPreference("text_color_key")).a(textColor);
	}

	/**
	 * Acts only while not unlocked: it overwrites the stored colors with the resource defaults,
	 * and because the service calls it on every refresh, saved colors are reset each time while
	 * locked.
	 */
	public static void writeDefaultColors(Context context, int appWidgetId) {
		if (!UnlockerHelper.isUnlocked(context)) {
			SharedPreferences sPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			Editor editor = sPrefs.edit();
			editor.putInt("background_color_key" + appWidgetId, context.getResources().getColor(R.color.default_background_color));
			editor.putInt("text_color_key" + appWidgetId, context.getResources().getColor(R.color.default_text_color));
			editor.commit();
		}
	}

	/**
	 * Seeds a date panel on the left and an event list on the right; the service calls this when
	 * hasNoPanelContent finds both panels unset.
	 */
	public static void writeDefaultPanels(SharedPreferences sPrefs, int appWidgetId) {
		Editor editor = sPrefs.edit();
		editor.putString("left_panel_content_key" + appWidgetId, "date");
		editor.putString("right_panel_content_key" + appWidgetId, "calendar_events");
		editor.commit();
	}

	/**
	 * Each value goes under its key plus the widget id, and everything is written in one commit.
	 */
	private void savePreferences() {
		SharedPreferences sPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = sPrefs.edit();

		ListPreference lpcPref = (ListPreference) findPreference("left_panel_content_key");
		editor.putString("left_panel_content_key" + appWidgetId, lpcPref.getValue());
		// App URIs are written only when a pick arrived during this visit, so an earlier choice
		// stays stored when the user picks nothing.
		if (leftPanelAppUri != CalendarConfigureActivity.NO_VALUE) {
			editor.putString("left_panel_app_key" + appWidgetId, leftPanelAppUri);
		}

		if (rightPanelAppUri != CalendarConfigureActivity.NO_VALUE) {
			editor.putString("right_panel_app_key" + appWidgetId, rightPanelAppUri);
		}

		ListPreference rpcPref = (ListPreference) findPreference("right_panel_content_key");
		editor.putString("right_panel_content_key" + appWidgetId, rpcPref.getValue());

		ListPreference acPref = (ListPreference) findPreference("calendars_key");
		// A disabled selector means no calendars were found, and the previous selection is left as
		// stored.
		if (acPref.isEnabled()) {
			editor.putString("calendars_key" + appWidgetId, acPref.getValue());
		}

		CheckBoxPreference tftePref = (CheckBoxPreference) findPreference("show_time_for_all_events_key");
		editor.putBoolean("show_time_for_all_events_key" + appWidgetId, tftePref.isChecked());

		ListPreference riPref = (ListPreference) findPreference("refresh_interval_key");
		editor.putString("refresh_interval_key" + appWidgetId, riPref.getValue());

		ListPreference tfPref = (ListPreference) findPreference("time_format_key");
		editor.putString("time_format_key" + appWidgetId, tfPref.getValue());

		ListPreference dfPref = (ListPreference) findPreference("date_format_key");
		editor.putString("date_format_key" + appWidgetId, dfPref.getValue());
		
		CheckBoxPreference trPref = (CheckBoxPreference) findPreference("translate_dates_key");
		editor.putBoolean("translate_dates_key" + appWidgetId, trPref.isChecked());

		ColorPreference bcPref = (ColorPreference) findPreference("background_color_key");
		editor.putInt("background_color_key" + appWidgetId, bcPref.a());

		ColorPreference tcPref = (ColorPreference) findPreference("text_color_key");
		editor.putInt("text_color_key" + appWidgetId, tcPref.a());

		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or a missing result leaves the earlier URI in place.
		if (resultCode == Activity.RESULT_OK && data != null) {
			// request code 0 picks the left panel app, 1 the right panel app
			if (requestCode == 0) {
				// Stored as an intent-scheme URI string so the chosen launch intent can be kept in
				// preferences.
				leftPanelAppUri = data.toUri(Intent.URI_INTENT_SCHEME);
			} else if (requestCode == 1) {
				rightPanelAppUri = data.toUri(Intent.URI_INTENT_SCHEME);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.calendar_preferences);
		// Canceled by default, so leaving without a valid id reports a failed configuration to the
		// host.
		setResult(RESULT_CANCELED);

		Intent launchIntent = getIntent();
		Bundle extras = launchIntent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// Without a widget id there is nothing to configure, so finish is requested.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		} else {
			// A valid id switches the result to OK with the id attached, as the widget host
			// expects from a configuration activity.
			setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		}

		ListPreference prefContent = (ListPreference) findPreference("left_panel_content_key");
		Preference leftPrefApp = findPreference("left_panel_app_key");
		OnPreferenceChangeListener prefListener = new HideOptionListener(leftPrefApp, R.string.left_panel_content_app_value);
		prefContent.setOnPreferenceChangeListener(prefListener);

		prefContent = (ListPreference) findPreference("right_panel_content_key");
		Preference rightPrefApp = findPreference("right_panel_app_key");
		prefListener = new HideOptionListener(rightPrefApp, R.string.right_panel_content_app_value);
		prefContent.setOnPreferenceChangeListener(prefListener);

		// Request codes 0 and 1 must match the branches in onActivityResult.
		leftPrefApp.setOnPreferenceClickListener(new AppPickerLauncher(this, 0));
		rightPrefApp.setOnPreferenceClickListener(new AppPickerLauncher(this, 1));

		// Runs last, after the change listeners exist, because loadPreferences invokes them.
		loadPreferences();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyPreferenceStyles();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving must come before the INIT request because the service reads the same file to
		// choose defaults, schedule the alarm and redraw.
		savePreferences();
		CalendarService.startForWidget(this, CalendarService.ACTION_WIDGET_INIT, appWidgetId);
	}
}
