/*
 * Renders current weather as title, temperature and condition lines from a location string and a
 * ContentValues row set through setData. The location decides which of three cases applies and
 * what the title reads.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.widgets;

import android.content.ContentValues;
import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;

public class CurrentWeatherWidget extends RemoteWidget {

	private String location;
	private ContentValues current;

	public CurrentWeatherWidget(Context context) {
		super(context);
	}

	@Override
	protected RemoteViews createViews() {
		String title;
		String temp = "?";
		String cond = "";
		// With no location yet, the temperature stays "?" and the third line asks for an update.
		if (location == null || location.length() == 0) {
			title = context.getString(R.string.weather_none);
			temp = "?";
			cond = context.getString(R.string.weather_update);
		} else if (location.startsWith("GPS:")) {
			title = context.getString(R.string.weather_unknown_data);
			if (current != null) {
				temp = current.getAsString("current_temperature");
				cond = current.getAsString("current_condition");
			}
		} else {
			// Otherwise the location itself, upper-cased, is the title. Without a current row,
			// temp and cond keep "?" and "".
			title = location.toUpperCase();
			if (current != null) {
				temp = current.getAsString("current_temperature");
				cond = current.getAsString("current_condition");
			}
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.include_weather);
		views.setTextColor(R.id.date_line1, textColor);
		views.setTextColor(R.id.date_line2, textColor);
		views.setTextColor(R.id.date_line3, textColor);

		views.setTextViewText(R.id.date_line1, title);
		views.setTextViewText(R.id.date_line2, temp);
		views.setTextViewText(R.id.date_line3, cond);
		views.setOnClickPendingIntent(R.id.xclick, clickIntent);
		return views;
	}
	
	public void setData(String location, ContentValues current) {
		this.location = location;
		this.current = current;
	}
}
