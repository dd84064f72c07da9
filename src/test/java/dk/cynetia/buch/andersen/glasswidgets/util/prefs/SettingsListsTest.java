package dk.cynetia.buch.andersen.glasswidgets.util.prefs;

import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import dk.cynetia.buch.andersen.glasswidgets.WidgetHost;
import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsListsTest {

	@Test
	public void panelContentEnablesOrDisablesThePanelAppSetting() {
		PreferenceActivity screen = settings(AllInOneConfigureActivity.class, 4).get();
		Preference app = screen.findPreference("top_left_panel_app_key");

		choose(screen, "top_left_panel_content_key", "hide");
		assertApp(app, false, "Not used: the panel is hidden");
		choose(screen, "top_left_panel_content_key", "label");
		assertApp(app, false, "Not used: the label opens the news");
		choose(screen, "top_left_panel_content_key", "weather");
		assertApp(app, true, "App to open from the top left panel");
		choose(screen, "top_right_panel_content_key", "news_items");
		assertApp(screen.findPreference("top_right_panel_app_key"), false, "Not used: the list has its own buttons");

		// A content shown in one panel of a column is taken away from the other panels of that column.
		choose(screen, "center_left_panel_content_key", "date");
		choose(screen, "top_left_panel_content_key", "date");
		assertEquals("hide", ((ListPreference) screen.findPreference("center_left_panel_content_key")).getValue());
	}

	@Test
	public void calendarListOpensWithStoredChecksAndSavesCheckedJoined() {
		long home = WidgetHost.calendar("Home");
		long work = WidgetHost.calendar("Work");
		WidgetHost.app().getSharedPreferences(CalendarConfigureActivity.PREFS_NAME, 0).edit()
				.putString("calendars_key6", work + ";;;").commit();
		ActivityController<CalendarConfigureActivity> settings = settings(CalendarConfigureActivity.class, 6);

		settings.get().findPreference("calendars_key").performClick(settings.get().getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(dialog.getListView().isItemChecked(0));
		assertTrue(dialog.getListView().isItemChecked(1));
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		settings.pause().stop();

		assertEquals(home + ";;;" + work + ";;;", WidgetHost.app().getSharedPreferences(CalendarConfigureActivity.PREFS_NAME, 0)
				.getString("calendars_key6", null));
	}

	@Test
	public void geolocationLocationAndUnitChangesClearTheCachedWeather() {
		for (Class<? extends PreferenceActivity> type : List.of(ClockConfigureActivity.class, AllInOneConfigureActivity.class)) {
			WidgetHost.app().getSharedPreferences(type.getName(), 0).edit().putString("location_key3", "Oslo").commit();
			PreferenceActivity screen = settings(type, 3).get();
			EditTextPreference location = (EditTextPreference) screen.findPreference("location_key");

			cacheWeather();
			screen.findPreference("geolocation_key").performClick(screen.getPreferenceScreen());
			assertEquals("", location.getText());
			assertFalse(location.isEnabled());
			assertNull(CacheStore.getWeather(screen, 3));

			screen.findPreference("geolocation_key").performClick(screen.getPreferenceScreen());
			cacheWeather();
			choose(screen, "temperature_unit_key", "C");
			assertNotNull(CacheStore.getWeather(screen, 3));
			choose(screen, "temperature_unit_key", "F");
			assertNull(CacheStore.getWeather(screen, 3));

			cacheWeather();
			location.performClick(screen.getPreferenceScreen());
			location.getEditText().setText("London");
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("London", location.getText());
			assertNull(CacheStore.getWeather(screen, 3));
		}
	}

	private static void cacheWeather() {
		CacheStore.setWeather(WidgetHost.app(), 3, ForecastActivityTest.forecast(System.currentTimeMillis()));
	}

	private static void choose(PreferenceActivity screen, String key, String value) {
		ListPreference list = (ListPreference) screen.findPreference(key);
		list.performClick(screen.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.findIndexOfValue(value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertApp(Preference app, boolean enabled, String summary) {
		assertEquals(enabled, app.isEnabled());
		assertEquals(summary, app.getSummary());
	}
}
