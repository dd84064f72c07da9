/*
 * Fills a three-day forecast view from one ContentValues row set through setForecast, giving each
 * day its name, temperature and condition. The row's keys follow the pattern forecast_N_day,
 * forecast_N_temp and forecast_N_condition for N from 1 to 3.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.widgets;

import android.content.ContentValues;
import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;

public class ForecastWidget extends RemoteWidget {
	
	private ContentValues forecast;

	public ForecastWidget(Context context) {
		super(context);
	}

	@Override
	protected RemoteViews createViews() {
		// These defaults show while no forecast is set: blank day names and conditions, and "?"
		// temperatures.
		String day1 = "";
		String temp1 = "?";
		String condition1 = "";
		
		String day2 = "";
		String temp2 = "?";
		String condition2 = "";

		String day3 = "";
		String temp3 = "?";
		String condition3 = "";
		
		// When a row is set, every one of the nine fields is taken from it, replacing the defaults
		// above.
		if (forecast != null) {
			day1 = forecast.getAsString("forecast_1_day");
			temp1 = forecast.getAsString("forecast_1_temp");
			condition1 = forecast.getAsString("forecast_1_condition");

			day2 = forecast.getAsString("forecast_2_day");
			temp2 = forecast.getAsString("forecast_2_temp");
			condition2 = forecast.getAsString("forecast_2_condition");

			day3 = forecast.getAsString("forecast_3_day");
			temp3 = forecast.getAsString("forecast_3_temp");
			condition3 = forecast.getAsString("forecast_3_condition");
		}
		
		// Every one of the nine text views takes the shared text colour.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.include_forecast);
		views.setTextColor(R.id.weather_day1, textColor);
		views.setTextColor(R.id.weather_temp1, textColor);
		views.setTextColor(R.id.weather_condition1, textColor);

		views.setTextColor(R.id.weather_day2, textColor);
		views.setTextColor(R.id.weather_temp2, textColor);
		views.setTextColor(R.id.weather_condition2, textColor);

		views.setTextColor(R.id.weather_day3, textColor);
		views.setTextColor(R.id.weather_temp3, textColor);
		views.setTextColor(R.id.weather_condition3, textColor);

		// Only the day names are upper-cased. Temperatures and conditions are shown as stored.
		views.setTextViewText(R.id.weather_day1, day1.toUpperCase());
		views.setTextViewText(R.id.weather_temp1, temp1);
		views.setTextViewText(R.id.weather_condition1, condition1);
		views.setTextViewText(R.id.weather_day2, day2.toUpperCase());
		views.setTextViewText(R.id.weather_temp2, temp2);
		views.setTextViewText(R.id.weather_condition2, condition2);
		views.setTextViewText(R.id.weather_day3, day3.toUpperCase());
		views.setTextViewText(R.id.weather_temp3, temp3);
		views.setTextViewText(R.id.weather_condition3, condition3);
		// In this layout, the click intent is attached to the view with id clock.
		views.setOnClickPendingIntent(R.id.clock, clickIntent);
		return views;
	}

	public void setForecast(ContentValues forecast) {
		this.forecast = forecast;
	}
}
