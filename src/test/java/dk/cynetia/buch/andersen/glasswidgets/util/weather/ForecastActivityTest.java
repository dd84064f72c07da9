package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockService;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForecastActivityTest {

	static ContentValues forecast(long timestamp) {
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

		Intent intent = new Intent(app, ForecastActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
				.putExtra("extra_location", "Copenhagen")
				.putExtra("extra_temperature_unit", "C")
				.putExtra("extra_callback_service_class", ClockService.class);
		ForecastActivity activity = Robolectric.buildActivity(ForecastActivity.class, intent).setup().get();

		assertEquals("COPENHAGEN", text(activity, R.id.forecast_location));
		assertEquals("5°C", text(activity, R.id.forecast_current_weather_temperature));
		assertEquals("Rain 3°/7°C", text(activity, R.id.forecast_current_weather_condition));
		assertEquals("MONDAY", text(activity, R.id.day1));
		assertEquals("2°/6°", text(activity, R.id.temperature1));
		assertEquals("Windy", text(activity, R.id.condition3));

		Intent callback = shadowOf(app).getNextStartedService();
		assertEquals("dk.cynetia.buch.andersen.glasswidgets.forecast.refresh", callback.getAction());
		assertEquals(7, callback.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	private static String text(ForecastActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
