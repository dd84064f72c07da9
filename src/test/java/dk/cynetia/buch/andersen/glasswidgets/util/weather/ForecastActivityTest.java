package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.WidgetHost;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockService;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ForecastActivityTest {

	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void holdBackgroundWork() {
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	public static ContentValues forecast(long timestamp) {
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("current_temperature", "5°C");
		values.put("current_condition", "Rain 3°/7°C");
		values.put("forecast_1_day", "Monday");
		values.put("forecast_1_temp", "2°/6°C");
		values.put("forecast_1_condition", "Showers");
		values.put("forecast_2_day", "Tuesday");
		values.put("forecast_2_temp", "1°/5°C");
		values.put("forecast_2_condition", "Overcast");
		values.put("forecast_3_day", "Wednesday");
		values.put("forecast_3_temp", "3°/8°C");
		values.put("forecast_3_condition", "Windy");
		return values;
	}

	@Test
	public void freshCachedForecastIsShownAndHandedToTheCallbackService() {
		Application app = RuntimeEnvironment.getApplication();
		CacheStore.setWeather(app, 7, forecast(System.currentTimeMillis()));

		ForecastActivity activity = start(7, "Copenhagen", "C");

		assertEquals("COPENHAGEN", text(activity, R.id.forecast_location));
		assertEquals(0xFF102030, ((ColorDrawable) activity.findViewById(R.id.forecast_background).getBackground()).getColor());
		assertEquals(0xFFEEDDCC, ((TextView) activity.findViewById(R.id.day1)).getCurrentTextColor());
		assertEquals("5°C", text(activity, R.id.forecast_current_weather_temperature));
		assertEquals("Rain 3°/7°C", text(activity, R.id.forecast_current_weather_condition));
		assertEquals("MONDAY", text(activity, R.id.day1));
		assertEquals("2°/6°", text(activity, R.id.temperature1));
		assertEquals("Windy", text(activity, R.id.condition3));

		Intent callback = shadowOf(app).getNextStartedService();
		assertEquals("dk.cynetia.buch.andersen.glasswidgets.forecast.refresh", callback.getAction());
		assertEquals(7, callback.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void withoutLocationShowsNoLocationAndFetchesNothing() {
		ForecastActivity activity = start(9, "", null);

		assertEquals("No location set", text(activity, R.id.forecast_location));
		assertEquals("No weather data", text(activity, R.id.forecast_status));
		assertFalse(background.hasQueuedTasks());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void staleCacheShowsFetchingThenTheForecastFetchedForTheGpsPosition() {
		WidgetHost.server();
		CacheStore.setWeather(RuntimeEnvironment.getApplication(), 8, forecast(System.currentTimeMillis() - 3600001L));
		ForecastActivity activity = start(8, "GPS:59.91,10.75", "C");

		assertEquals("Fetching weather data…", text(activity, R.id.forecast_status));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
		assertEquals(0, ((ViewSwitcher) activity.findViewById(R.id.forecast_view_switcher)).getDisplayedChild());

		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals("Current location", text(activity, R.id.forecast_location));
		assertEquals("-3°C", text(activity, R.id.forecast_current_weather_temperature));
		assertEquals("Light snow -6°/-1°C", text(activity, R.id.forecast_current_weather_condition));
		assertEquals(new SimpleDateFormat("EEEE", Locale.getDefault()).format(tomorrow.getTime()).toUpperCase(),
				text(activity, R.id.day1));
		assertEquals("-5°/0°", text(activity, R.id.temperature1));
		assertEquals("Sunny", text(activity, R.id.condition3));
		assertEquals("Weather data from forecast-api.example", text(activity, R.id.forecast_weather_source));
		assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.forecast_view_switcher)).getDisplayedChild());
		Intent callback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("-3°C", callback.<ContentValues>getParcelableExtra("extra_weather_data").getAsString("current_temperature"));
	}

	@Test
	public void failedFetchShowsNoDataWithoutSpinnerAndAnyTouchCloses() {
		WidgetHost.server();
		ForecastActivity activity = start(10, "Atlantis", "C");
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("No weather data", text(activity, R.id.forecast_status));
		assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(activity.isFinishing());
	}

	private static ForecastActivity start(int widgetId, String location, String unit) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForecastActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
				.putExtra("extra_location", location)
				.putExtra("extra_temperature_unit", unit)
				.putExtra("extra_background_color", 0xFF102030)
				.putExtra("extra_text_color", 0xFFEEDDCC)
				.putExtra("extra_callback_service_class", ClockService.class);
		return Robolectric.buildActivity(ForecastActivity.class, intent).setup().get();
	}

	private static String text(ForecastActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
