/*
 * Lets the user configure one news widget, identified by the widget ID in the launching intent,
 * and stores every setting in a shared preferences file under a base key plus that ID. onCreate
 * wires the panel, app picker and feed picker listeners, then loads the stored values into the
 * preference screen. Picker results arrive in onActivityResult and are kept in fields. onStop
 * writes everything back and asks NewsService to initialise the widget. The static helpers read,
 * default and clear the same keys for NewsService and NewsWidgetRenderer.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.commonsware.cwac.colormixer.ColorPreference;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.UnlockerHelper;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.prefs.AppPickerLauncher;
import dk.cynetia.buch.andersen.glasswidgets.util.prefs.HideOptionListener;

public class NewsConfigureActivity extends PreferenceActivity {

	/**
	 * Name of the shared preferences file used by this activity, NewsService and
	 * NewsWidgetRenderer. Every per-widget key appends the widget ID, so 'details_key' for widget
	 * 42 is stored as 'details_key42'.
	 */
	public static final String PREFS_NAME = NewsConfigureActivity.class.getName();
	public static final String NO_VALUE = null;
	
	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent carries no ID, and onCreate then
	 * finishes the activity.
	 */
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Serialised intents picked for the two app panels in this session. Null means nothing was
	 * picked, and savePreferences then keeps the stored value.
	 */
	private String leftAppUri = null;
	private String rightAppUri = null;
	/**
	 * Current feed definition. It is loaded from preferences, sent to the picker by
	 * FeedPickerClickListener and replaced by the picker's result.
	 */
	String feedDefinition;

	/**
	 * A missing panel key reads as 'hint', so a widget with no saved panels counts as empty. The
	 * method returns true only when both panels are 'hint'.
	 */
	public static boolean isWidgetEmpty(SharedPreferences prefs, int widgetId) {
		String left = prefs.getString("left_panel_content_key" + widgetId, "hint");
		String right = prefs.getString("right_panel_content_key" + widgetId, "hint");
		return (left.equals("hint") && right.equals("hint"));
	}

	/**
	 * Removes all ten per-widget keys for the ID. commit writes synchronously, so the keys are
	 * gone once this returns.
	 */
	public static void clearWidgetPreferences(Context context, int widgetId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.remove("left_panel_content_key" + widgetId);
		editor.remove("left_panel_app_key" + widgetId);
		editor.remove("right_panel_content_key" + widgetId);
		editor.remove("right_panel_app_key" + widgetId);
		editor.remove("news_feeds_key" + widgetId);
		editor.remove("details_key" + widgetId);
		editor.remove("refresh_interval_key" + widgetId);
		editor.remove("auto_scroll_interval_key" + widgetId);
		editor.remove("background_color_key" + widgetId);
		editor.remove("text_color_key" + widgetId);
		editor.commit();
	}

	/**
	 * When UnlockerHelper.isUnlocked reports false, this overwrites both stored colours with the
	 * resource defaults, replacing any colours saved for the widget.
	 */
	public static void setDefaultColors(Context context, int appWidgetId) {
		if (!UnlockerHelper.isUnlocked(context)) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putInt("background_color_key" + appWidgetId, context.getResources().getColor(R.color.default_background));
			editor.putInt("text_color_key" + appWidgetId, context.getResources().getColor(R.color.default_text));
			editor.commit();
		}
	}

	/**
	 * Writes the starting layout: the feed label on the left and news items on the right.
	 * NewsService calls this only for a widget whose panels are both 'hint'.
	 */
	public static void setDefaultPanels(SharedPreferences prefs, int widgetId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("left_panel_content_key" + widgetId, "label");
		editor.putString("right_panel_content_key" + widgetId, "news_items");
		editor.commit();
	}

	/**
	 * Falls back to the default_news_feed string when the widget has no stored definition, so
	 * callers get the default feed when none was picked.
	 */
	public static String getFeedDefinition(Context context, SharedPreferences settings, int widgetId) {
		String definition = settings.getString("news_feeds_key" + widgetId, null);
		if (definition == null) {
			definition = context.getString(R.string.default_news_feed);
		}
		return definition;
	}

	public static String getFeedLabel(Context context, SharedPreferences settings, int widgetId) {
		String definition = getFeedDefinition(context, settings, widgetId);
		NewsFeed newsFeed = new NewsFeed(definition);
		return newsFeed.getLabel();
	}

	/**
	 * The defaults here ('hint', 'headlines_and_content', '1h', '1m' and the colour resources)
	 * match those used by NewsService and NewsWidgetRenderer. A change to any of them must be made
	 * in all three places.
	 */
	private void loadPreferences() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String leftPanel = settings.getString("left_panel_content_key" + widgetId, "hint");
		ListPreference panelPref = (ListPreference) findPreference("left_panel_content_key");
		panelPref.setValue(leftPanel);
		// ListPreference.setValue does not notify the change listener, so it is called by hand to
		// show or hide the matching app option. The listener must already be set, which is why
		// onCreate calls loadPreferences last.
		panelPref.getOnPreferenceChangeListener().onPreferenceChange(panelPref, leftPanel);

		String rightPanel = settings.getString("right_panel_content_key" + widgetId, "hint");
		ListPreference rightPanelPref = (ListPreference) findPreference("right_panel_content_key");
		rightPanelPref.setValue(rightPanel);
		rightPanelPref.getOnPreferenceChangeListener().onPreferenceChange(rightPanelPref, rightPanel);

		feedDefinition = NewsConfigureActivity.getFeedDefinition(this, settings, widgetId);

		String details = settings.getString("details_key" + widgetId, "headlines_and_content");
		ListPreference detailsPref = (ListPreference) findPreference("details_key");
		detailsPref.setValue(details);

		String refreshRate = settings.getString("refresh_interval_key" + widgetId, "1h");
		ListPreference refreshRatePref = (ListPreference) findPreference("refresh_interval_key");
		refreshRatePref.setValue(refreshRate);

		String scrollRate = settings.getString("auto_scroll_interval_key" + widgetId, "1m");
		ListPreference scrollRatePref = (ListPreference) findPreference("auto_scroll_interval_key");
		scrollRatePref.setValue(scrollRate);

		int backgroundColor = settings.getInt("background_color_key" + widgetId, getResources().getColor(R.color.default_background));
		ColorPreference backgroundColorPref = (ColorPreference) findPreference("background_color_key");
		backgroundColorPref.a(backgroundColor);

		int textColor = settings.getInt("text_color_key" + widgetId, getResources().getColor(R.color.default_text));
		ColorPreference textColorPref = (ColorPreference) findPreference("text_color_key");
		textColorPref.a(textColor);

	}

	/**
	 * Writes every on-screen value back under the widget's keys. NewsService reads them when
	 * onStop sends ACTION_INIT.
	 */
	private void savePreferences() {
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

		ListPreference panelPref = (ListPreference) findPreference("left_panel_content_key");
		editor.putString("left_panel_content_key" + widgetId, panelPref.getValue());
		if (leftAppUri != null) {
			editor.putString("left_panel_app_key" + widgetId, leftAppUri);
		}

		if (rightAppUri != null) {
			editor.putString("right_panel_app_key" + widgetId, rightAppUri);
		}

		ListPreference rightPanelPref = (ListPreference) findPreference("right_panel_content_key");
		editor.putString("right_panel_content_key" + widgetId, rightPanelPref.getValue());

		// Stored only when non-null, so a picker result without the extra does not erase the
		// stored feed.
		if (feedDefinition != null) {
			editor.putString("news_feeds_key" + widgetId, feedDefinition);
		}

		ListPreference detailsPref = (ListPreference) findPreference("details_key");
		editor.putString("details_key" + widgetId, detailsPref.getValue());

		ListPreference refreshRatePref = (ListPreference) findPreference("refresh_interval_key");
		editor.putString("refresh_interval_key" + widgetId, refreshRatePref.getValue());

		ListPreference scrollRatePref = (ListPreference) findPreference("auto_scroll_interval_key");
		editor.putString("auto_scroll_interval_key" + widgetId, scrollRatePref.getValue());

		ColorPreference backgroundColorPref = (ColorPreference) findPreference("background_color_key");
		editor.putInt("background_color_key" + widgetId, backgroundColorPref.a());

		ColorPreference textColorPref = (ColorPreference) findPreference("text_color_key");
		editor.putInt("text_color_key" + widgetId, textColorPref.a());

		editor.commit();
	}

	
	/**
	 * Runs on every resume, so the colour summaries and the unlock entry follow the current unlock
	 * state each time the screen comes back.
	 */
	private void updatePreferenceViews() {
		Preference backgroundColorPref = findPreference("background_color_key");
		Preference textColorPref = findPreference("text_color_key");
		Preference unlockPref = findPreference("buy_unlocker_key");

		UnlockerHelper.setLockedSummary(backgroundColorPref, R.string.summary_unlock_to_customize, R.string.example_background_color);
		UnlockerHelper.setLockedSummary(textColorPref, R.string.summary_unlock_to_customize, R.string.example_text_color);

		UnlockerHelper.hideIfLocked(getPreferenceScreen(), unlockPref);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) {
			return;
		}

		if (data == null) {
			return;
		}

		// Request codes 0 and 1 come from the AppPickerLauncher instances for the left and right
		// panels, and 2 comes from FeedPickerClickListener. The returned intent is kept as an
		// intent-scheme URI string.
		if (requestCode == 0) {
			leftAppUri = data.toUri(Intent.URI_INTENT_SCHEME);
		} else if (requestCode == 1) {
			rightAppUri = data.toUri(Intent.URI_INTENT_SCHEME);
		} else if (requestCode == FeedPickerClickListener.PICK_FEED) {
			feedDefinition = data.getStringExtra("newsFeedDefinition");
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.news_configure_preferences);

		// Set first so that leaving before a valid ID is read cancels placement of the widget.
		// Once an ID is known, it is replaced by RESULT_OK carrying that ID.
		setResult(RESULT_CANCELED);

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

		ListPreference panelPref = (ListPreference) findPreference("left_panel_content_key");
		Preference panelAppPref = findPreference("left_panel_app_key");

		panelPref.setOnPreferenceChangeListener(new HideOptionListener(panelAppPref, R.string.text_leftAppContent_app));

		ListPreference rightPanelPref = (ListPreference) findPreference("right_panel_content_key");
		Preference rightPanelAppPref = findPreference("right_panel_app_key");

		rightPanelPref.setOnPreferenceChangeListener(new HideOptionListener(rightPanelAppPref, R.string.text_rightAppContent_app));

		// The second argument is the request code that onActivityResult uses to tell the left (0)
		// and right (1) app picks apart.
		panelAppPref.setOnPreferenceClickListener(new AppPickerLauncher(this, 0));
		rightPanelAppPref.setOnPreferenceClickListener(new AppPickerLauncher(this, 1));

		Preference feedPref = findPreference("news_feeds_key");
		feedPref.setOnPreferenceClickListener(new FeedPickerClickListener(this));

		loadPreferences();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updatePreferenceViews();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving comes before the ACTION_INIT request, and commit writes synchronously. The
		// service therefore reads the new settings when it applies default panels, schedules
		// alarms and starts the first refresh.
		savePreferences();
		NewsService.sendServiceAction(this, NewsService.ACTION_INIT, widgetId);
	}
}
