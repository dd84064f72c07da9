/*
 * Fetches weather for one location on a background thread and returns it to a ForecastActivity.
 * onPreExecute shows a fetching status with a spinner, doInBackground builds the backend URI and
 * fetches and parses the data, and onPostExecute passes the result, null on failure, to
 * showWeather. The activity is held weakly, so if it has been collected the UI steps are skipped.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;

import dk.cynetia.buch.andersen.glasswidgets.util.StringResourceIds;

import java.lang.ref.WeakReference;

/* Fetches weather data from the backend in a background thread */
public class WeatherFetchTask extends AsyncTask<Void, Void, Void> {

    WeakReference activityRef;
    private String location;
    private ContentValues result;
    private String tempUnit;

    public WeatherFetchTask(ForecastActivity activity, String location, String temperatureUnit) {
        activityRef = new WeakReference(activity);
        this.location = location;
        tempUnit = temperatureUnit;
    }

    @Override
    protected void onPreExecute() {
        ForecastActivity activity = (ForecastActivity) activityRef.get();
        if (activity != null) {
            activity.showStatus(StringResourceIds.forecast_fetching_weather_data, true);
        }
    }

    @Override
    protected Void doInBackground(Void... dontCare) {
        Uri uri = WeatherService.buildBackendUri(location);
        // Stored in a field rather than returned because the task's result type is Void;
        // onPostExecute reads it on the main thread.
        result = WeatherService.fetchWeather(uri, tempUnit);
        return null;
    }

    @Override
    protected void onPostExecute(Void dontCare) {
        ForecastActivity activity = (ForecastActivity) activityRef.get();
        if (activity != null) {
            activity.showWeather(result);
        }
    }
}
