package dk.cynetia.buch.andersen.glasswidgets.util.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.WidgetHost;
import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneService;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarService;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockService;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsConfigureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StyleSettingsTest {

	private static final String UNLOCKER = "dk.cynetia.buch.andersen.glasswidgets.unlocker";
	private static final int CHOSEN = 0xFF336699;
	private static final int CUSTOM = 0xFF123456;

	/** Each settings screen with its widget, the widget's layout and its default background colour. */
	private static final Object[][] SCREENS = {
			{ClockConfigureActivity.class, ClockAppWidgetProvider.class, R.layout.widget_clock_layout, R.color.default_background_color},
			{NewsConfigureActivity.class, NewsAppWidgetProvider.class, R.layout.widget_split, R.color.default_background},
			{CalendarConfigureActivity.class, CalendarAppWidgetProvider.class, R.layout.widget_calendar_layout, R.color.default_background_color},
			{AllInOneConfigureActivity.class, AllInOneAppWidgetProvider.class, R.layout.all_in_one_widget, R.color.default_background_color},
	};

	@Before
	public void signedAppAndStandIns() {
		shadowOf(WidgetHost.app().getPackageManager()).getInternalMutablePackageInfo(WidgetHost.app().getPackageName())
				.signatures = signedWith("our key");
		WidgetHost.server();
		WidgetHost.calendar("Home");
	}

	@After
	public void release() {
		ClockService.release();
		CalendarService.stopObserver();
		AllInOneService.stopObservers();
	}

	@Test
	public void lockedScreensDisableColoursKeepBuyEntryAndRefreshesWriteDefaults() {
		installUnlocker("other key");
		for (Object[] screen : SCREENS) {
			int widgetId = place(screen);
			prefs(screen).edit().putInt("background_color_key" + widgetId, CUSTOM).commit();
			ActivityController<? extends PreferenceActivity> settings = settings(screen, widgetId);
			PreferenceActivity activity = settings.get();

			for (String key : new String[] {"background_color_key", "text_color_key"}) {
				assertFalse(key, activity.findPreference(key).isEnabled());
				assertEquals("Install the unlocker to change this", activity.findPreference(key).getSummary());
			}
			activity.findPreference("buy_unlocker_key").performClick(activity.getPreferenceScreen());
			assertEquals("market://details?id=" + UNLOCKER, shadowOf(WidgetHost.app()).getNextStartedActivity().getDataString());

			refreshAfter(settings);
			assertEquals(screen[0].toString(), WidgetHost.app().getColor((Integer) screen[3]),
					prefs(screen).getInt("background_color_key" + widgetId, 0));
		}
	}

	@Test
	public void buyEntryFallsBackToTheHttpPageThenToAToast() {
		shadowOf(WidgetHost.app()).checkActivities(true);
		PreferenceActivity activity = settings(SCREENS[0], 5).get();
		Preference buy = activity.findPreference("buy_unlocker_key");

		buy.performClick(activity.getPreferenceScreen());
		assertEquals("Unable to open the market", ShadowToast.getTextOfLatestToast());

		String http = "http://market.android.com/details?id=" + UNLOCKER;
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.browser";
		browser.activityInfo.name = "org.browser.Main";
		shadowOf(WidgetHost.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(http)), browser);
		buy.performClick(activity.getPreferenceScreen());
		assertEquals(http, shadowOf(WidgetHost.app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void unlockedScreensEnableColoursDropBuyEntryAndKeepTheChosenColour() {
		installUnlocker("our key");
		for (Object[] screen : SCREENS) {
			int widgetId = place(screen);
			ActivityController<? extends PreferenceActivity> settings = settings(screen, widgetId);
			PreferenceActivity activity = settings.get();

			Preference background = activity.findPreference("background_color_key");
			assertTrue(background.isEnabled());
			assertEquals("Background colour of the panels", background.getSummary());
			assertEquals("Text colour of the panels", activity.findPreference("text_color_key").getSummary());
			assertNull(activity.findPreference("buy_unlocker_key"));

			background.performClick(activity.getPreferenceScreen());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("#FF336699");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			refreshAfter(settings);
			assertEquals(screen[0].toString(), CHOSEN, prefs(screen).getInt("background_color_key" + widgetId, 0));
			assertTrue(screen[0].toString(), drawn(WidgetHost.view(widgetId), CHOSEN));
		}
	}

	/** Closes the settings, runs what that queues, then fires every scheduled alarm once (the refreshes). */
	private static void refreshAfter(ActivityController<? extends PreferenceActivity> settings) {
		settings.pause().stop();
		WidgetHost.runServices();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) WidgetHost.app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null) {
				WidgetHost.run(intent);
			}
		}
		WidgetHost.runServices();
	}

	@SuppressWarnings("unchecked")
	private static int place(Object[] screen) {
		int widgetId = WidgetHost.place((Class<? extends AppWidgetProvider>) screen[1], (Integer) screen[2]);
		WidgetHost.runServices();
		return widgetId;
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends PreferenceActivity> settings(Object[] screen, int widgetId) {
		return WidgetHost.settings((Class<? extends PreferenceActivity>) screen[0], widgetId);
	}

	private static SharedPreferences prefs(Object[] screen) {
		return WidgetHost.app().getSharedPreferences(((Class<?>) screen[0]).getName(), 0);
	}

	private static void installUnlocker(String key) {
		PackageInfo info = new PackageInfo();
		info.packageName = UNLOCKER;
		info.signatures = signedWith(key);
		shadowOf(WidgetHost.app().getPackageManager()).installPackage(info);
	}

	private static Signature[] signedWith(String key) {
		return new Signature[] {new Signature(key.getBytes())};
	}

	private static boolean drawn(View view, int color) {
		if (view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() == color) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (drawn(((ViewGroup) view).getChildAt(i), color)) {
					return true;
				}
			}
		}
		return false;
	}
}
