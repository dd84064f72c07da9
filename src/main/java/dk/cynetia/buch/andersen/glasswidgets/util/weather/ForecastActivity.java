/*
 * Shows a full-screen weather forecast for one widget, styled and targeted by the extras of the
 * intent that starts it. onCreate labels the location, then either shows the weather CacheStore
 * holds for this widget id when CacheExpiry finds it fresh, or starts a WeatherFetchTask that
 * shows a fetching status and later calls showWeather. showStatus and showWeather share one
 * ViewSwitcher: child 0 is the status page and child 1 the weather page. Every non-null result,
 * cached or fetched, is also forwarded to the callback service in a refresh intent. Any touch
 * closes the activity.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.ColorResources;
import dk.cynetia.buch.andersen.glasswidgets.util.IdResources;
import dk.cynetia.buch.andersen.glasswidgets.util.LayoutResources;
import dk.cynetia.buch.andersen.glasswidgets.util.StringResourceIds;

import java.util.Date;

public class ForecastActivity extends Activity {

    private int widgetId;
    private String location;
    private String temperatureUnit;
    private int backgroundColor;
    private int textColor;
    /**
     * Service that each refresh intent targets; it comes from a serializable extra of the
     * launching intent.
     */
    private Class callbackServiceClass;

    /**
     * Starts the callback service with a fixed refresh action, this widget's id and the whole
     * ContentValues, which is Parcelable, under "extra_weather_data".
     */
    private void sendRefreshIntent(ContentValues result) {
        Intent intent = new Intent(this, callbackServiceClass);
        intent.setAction("dk.cynetia.buch.andersen.glasswidgets.forecast.refresh");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("extra_weather_data", result);
        startService(intent);
    }

    /**
     * Puts a message on the status page; GONE rather than INVISIBLE lets the layout reclaim the
     * spinner's space when it is hidden.
     */
    public void showStatus(int statusTextRid, boolean showSpinner) {
        TextView statusView = (TextView) findViewById(IdResources.forecast_status);
        statusView.setTextColor(textColor);
        statusView.setText(statusTextRid);
        ProgressBar spinner = (ProgressBar) findViewById(IdResources.progressbar);
        if (showSpinner) {
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
        }
        ((ViewSwitcher) findViewById(IdResources.forecast_view_switcher)).setDisplayedChild(0);
    }

    public void showWeather(ContentValues result) {
        // Null means either no location or a failed fetch or parse; both show the same no-data
        // error without a spinner.
        if (result == null) {
            showStatus(StringResourceIds.forecast_no_data_error, false);
        } else {
            /* Pass the fetched data on to the callback service */
            sendRefreshIntent(result);

            // The current temperature is shown as WeatherService formatted it, for example "7°C",
            // unit included.
            TextView currentTemperatureView = (TextView) findViewById(IdResources.forecast_current_weather_temperature);
            currentTemperatureView.setTextColor(textColor);
            currentTemperatureView.setText(result.getAsString("current_temperature"));

            TextView currentConditionView = (TextView)findViewById(IdResources.forecast_current_weather_condition);
            currentConditionView.setTextColor(textColor);
            currentConditionView.setText(result.getAsString("current_condition"));

            TextView day1View = (TextView) findViewById(IdResources.day1);
            TextView cond1View = (TextView) findViewById(IdResources.condition1);
            TextView temp1View = (TextView) findViewById(IdResources.temperature1);
            day1View.setTextColor(textColor);
            cond1View.setTextColor(textColor);
            temp1View.setTextColor(textColor);
            // Weekday names are upper-cased, for example "Tuesday" becomes "TUESDAY".
            day1View.setText(result.getAsString("forecast_1_day").toUpperCase());
            cond1View.setText(result.getAsString("forecast_1_condition"));
            // Removing every C and F strips the unit from the range, so "3°/9°C" shows as "3°/9°".
            temp1View.setText(result.getAsString("forecast_1_temp").replaceAll("C|F", ""));

            TextView day2View = (TextView) findViewById(IdResources.day2);
            TextView cond2View = (TextView) findViewById(IdResources.condition2);
            TextView temp2View = (TextView) findViewById(IdResources.temperature2);
            day2View.setTextColor(textColor);
            cond2View.setTextColor(textColor);
            temp2View.setTextColor(textColor);
            day2View.setText(result.getAsString("forecast_2_day").toUpperCase());
            cond2View.setText(result.getAsString("forecast_2_condition"));
            temp2View.setText(result.getAsString("forecast_2_temp").replaceAll("C|F", ""));

            TextView day3View = (TextView) findViewById(IdResources.day3);
            TextView cond3View = (TextView) findViewById(IdResources.condition3);
            TextView temp3View = (TextView) findViewById(IdResources.temperature3);
            day3View.setTextColor(textColor);
            cond3View.setTextColor(textColor);
            temp3View.setTextColor(textColor);
            day3View.setText(result.getAsString("forecast_3_day").toUpperCase());
            cond3View.setText(result.getAsString("forecast_3_condition"));
            temp3View.setText(result.getAsString("forecast_3_temp").replaceAll("C|F", ""));

            ((ViewSwitcher) findViewById(IdResources.forecast_view_switcher)).setDisplayedChild(1);

            ((TextView)findViewById(IdResources.forecast_weather_source)).setText(getString(StringResourceIds.forecast_weather_source));
            ((TextView)findViewById(IdResources.forecast_weather_timestamp)).setText("" + new Date(result.getAsLong("timestamp")));
        }
    }

    /**
     * Any touch finishes the activity and reports the event as consumed, so no child view ever
     * receives touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or those lookups find
        // nothing.
        setContentView(LayoutResources.forecast_activity_layout);

        Intent intent = getIntent();
        // Defaults to INVALID_APPWIDGET_ID when absent. This id keys both the cache lookup and the refresh intent.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        location = intent.getStringExtra("extra_location");
        temperatureUnit = intent.getStringExtra("extra_temperature_unit");
        backgroundColor = intent.getIntExtra("extra_background_color", getResources().getColor(ColorResources.default_background_color));
        textColor = intent.getIntExtra("extra_text_color", getResources().getColor(ColorResources.default_text_color));
        callbackServiceClass = (Class) intent.getSerializableExtra("extra_callback_service_class");

        findViewById(IdResources.forecast_background).setBackgroundColor(backgroundColor);

        TextView locView = (TextView) findViewById(IdResources.forecast_location);
        locView.setTextColor(textColor);

        // A null or empty location shows an error, a "GPS:" prefix shows the GPS label, and
        // anything else shows the location upper-cased.
        if (location == null || location.length() == 0) {
            locView.setText(getString(StringResourceIds.forecast_no_location_error));
        } else if (location.startsWith("GPS:")) {
            locView.setText(getString(StringResourceIds.forecast_location_gps));
        } else {
            locView.setText(location.toUpperCase());
        }

        // Only a non-empty location leads to a cache lookup or network fetch; the cache is keyed
        // by widget id, not by location.
        if (location != null && location.length() != 0) {
            ContentValues cachedWeather = CacheStore.getWeather(this, widgetId);
            // Absent or hour-old data is refetched; otherwise the cached data is shown without
            // touching the network.
            if (CacheExpiry.isStale(cachedWeather)) {
                // The task runs asynchronously, so onCreate returns while the fetching status is
                // shown.
                new WeatherFetchTask(this, location, temperatureUnit).execute();
            } else {
                showWeather(cachedWeather);
            }
        } else {
            // With no location the weather area switches to the no-data error, while the location
            // label already shows its own error.
            showWeather(null);
        }
    }
}
