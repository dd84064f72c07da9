/*
 * Checks the app picker reached from a clock widget's panel-app setting, and what the panel does
 * with the choice. pickForLeftPanel opens the settings, follows the activity-for-result request
 * into AppPickerActivity, checks its rows and clicks one. It then feeds the result back to the
 * settings screen and closes it, so the choice is stored and the widget re-rendered before the
 * tests click the panel. Fake launcher apps are registered with the package manager before the
 * picker is built, so they appear in its list.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.WidgetHost;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockService;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPickerActivityTest {

	@After
	public void release() {
		ClockService.release();
	}

	@Test
	public void pickedAppIsStoredForThePanelAndOpenedByTheWidget() {
		launcherApp("Zebra", "org.zebra");
		launcherApp("Mail", "org.mail");
		launcherApp("Atlas", "org.atlas");
		int widgetId = WidgetHost.place(ClockAppWidgetProvider.class, R.layout.widget_clock_layout);
		Intent picked = pickForLeftPanel(widgetId, 3);

		// Position 3 counts the two fixed entries first; the apps sorted by label are Atlas, Mail
		// and Zebra, so row 3 is Mail.
		assertEquals("org.mail.Main", picked.getComponent().getClassName());
		// The stored value is the picked intent in intent URI form, under the panel key with the
		// widget id appended.
		assertEquals(picked.toUri(Intent.URI_INTENT_SCHEME), WidgetHost.app().getSharedPreferences(
				ClockConfigureActivity.PREFS_NAME, 0).getString("left_panel_app_key" + widgetId, null));
		tapLeftPanel(widgetId);
		Intent opened = shadowOf(WidgetHost.app()).getNextStartedActivity();
		assertEquals("org.mail.Main", opened.getComponent().getClassName());
	}

	@Test
	public void pickedWeatherEntryMakesThePanelOpenTheForecast() {
		int widgetId = WidgetHost.place(ClockAppWidgetProvider.class, R.layout.widget_clock_layout);
		// Row 1 is the fixed Open Weather Forecast entry; tapping the panel then starts a service
		// with the forecast action instead of an activity.
		pickForLeftPanel(widgetId, 1);

		tapLeftPanel(widgetId);
		Intent sent = shadowOf(WidgetHost.app()).getNextStartedService();
		assertEquals("com.example.glasswidgets.open.weatherforecast", sent.getAction());
		WidgetHost.run(sent);
		assertEquals(ForecastActivity.class.getName(),
				shadowOf(WidgetHost.app()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens the panel's app setting, checks the picker's list, picks a row and closes the settings. */
	private static Intent pickForLeftPanel(int widgetId, int position) {
		// The placement's services run first, so the widget is drawn before its settings open.
		WidgetHost.runServices();
		ActivityController<ClockConfigureActivity> settings = WidgetHost.settings(ClockConfigureActivity.class, widgetId);
		PreferenceActivity screen = settings.get();
		screen.findPreference("left_panel_app_key").performClick(screen.getPreferenceScreen());
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();

		AppPickerActivity picker = Robolectric.buildActivity(AppPickerActivity.class, request.intent).setup().get();
		List<String> labels = labels(picker);
		// The two fixed entries come first; the launcher apps follow in label order.
		assertEquals(List.of("Open Widget Preferences", "Open Weather Forecast"), labels.subList(0, 2));
		List<String> apps = new ArrayList<>(labels.subList(2, labels.size()));
		Collections.sort(apps);
		assertEquals(apps, labels.subList(2, labels.size()));
		for (int i = 0; i < labels.size(); i++) {
			// Icons mark app rows: rows 0 and 1 have no drawable, every row from 2 on has one.
			assertEquals(i >= 2, ((ImageView) row(picker, i).findViewById(R.id.app_icon)).getDrawable() != null);
		}

		shadowOf(picker.getListView()).performItemClick(position);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent picked = shadowOf(picker).getResultIntent();
		// The result is delivered to the settings screen by hand because the picker was built
		// separately; pausing and stopping the screen then saves it.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, picked);
		settings.pause().stop();
		WidgetHost.runServices();
		return picked;
	}

	private static void tapLeftPanel(int widgetId) {
		// The click target is the xclick view inside the left panel, not the panel itself.
		WidgetHost.view(widgetId).findViewById(R.id.widget_leftpanel).findViewById(R.id.xclick).performClick();
	}

	/**
	 * Registers an activity for the launcher main intent, named after the package with .Main
	 * appended, so the picker lists it under the given label.
	 */
	private static void launcherApp(String label, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.nonLocalizedLabel = label;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		shadowOf(WidgetHost.app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	/**
	 * Builds a fresh row view from the adapter without a view to recycle, so each call reflects
	 * the list as it is now.
	 */
	private static View row(AppPickerActivity picker, int position) {
		return picker.getListAdapter().getView(position, null, picker.getListView());
	}

	private static List<String> labels(AppPickerActivity picker) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < picker.getListAdapter().getCount(); i++) {
			labels.add(((TextView) row(picker, i).findViewById(R.id.app_label)).getText().toString());
		}
		return labels;
	}
}
