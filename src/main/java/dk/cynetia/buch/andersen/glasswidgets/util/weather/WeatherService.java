/*
 * Turns a location string into a backend request, downloads its JSON and converts it into the
 * ContentValues keys that ForecastActivity displays and caches. fetchWeather chains fetchJson,
 * which yields the response body or null on any failure, with parseWeatherJson, which yields null
 * for a null body or when any required field is missing or mistyped. The JSON carries both Celsius
 * and Fahrenheit values and the unit argument picks one; the forecast day names are computed on
 * the device from the current date.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherService {

    private static final String TAG = "GlassWidgets";

    private static final String BACKEND_BASE = "http://forecast-api.example";
    private static final String PATH_WWO = "wwo";
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_LOCATION = "location";

    /**
     * Full weekday name in the default locale, for example "Tuesday" in English.
     */
    private static final SimpleDateFormat DAY_NAME_FORMAT = new SimpleDateFormat("EEEE", Locale.getDefault());


    /**
     * Fetch weather data for the location specified by uri
     *
     * @return a ContentValues instance with weather data on success, or
     *         null on failure
     */
    public static ContentValues fetchWeather(Uri uri, String unit) {
        // A null body from fetchJson is passed on and yields a null result.
        String json = fetchJson(uri.toString());
        return parseWeatherJson(json, unit);
    }


    /**
     * Every field is read before any ContentValues is built, so a JSONException on any key leaves
     * the result null rather than partly filled.
     */
    private static ContentValues parseWeatherJson(String json, String unit) {
        ContentValues result = null;
        if (json == null) {
            // nothing to do
        } else {
            try {
                JSONObject root = new JSONObject(json);

                // Kept as sent; CacheExpiry compares it with the current time in milliseconds.
                long timestamp = root.getLong("timestamp");

                String condition = root.getString("condition");

                int currentTempF = root.getInt("currentTempF");
                int minTempF = root.getInt("minTempF");
                int maxTempF = root.getInt("maxTempF");

                int currentTempC = root.getInt("currentTempC");
                int minTempC = root.getInt("minTempC");
                int maxTempC = root.getInt("maxTempC");

                int forecast_1_minTempF = root.getInt("forecast_1_minTempF");
                int forecast_1_maxTempF = root.getInt("forecast_1_maxTempF");
                int forecast_1_minTempC = root.getInt("forecast_1_minTempC");
                int forecast_1_maxTempC = root.getInt("forecast_1_maxTempC");
                String forecast_1_condition = root.getString("forecast_1_condition");

                int forecast_2_minTempF = root.getInt("forecast_2_minTempF");
                int forecast_2_maxTempF = root.getInt("forecast_2_maxTempF");
                int forecast_2_minTempC = root.getInt("forecast_2_minTempC");
                int forecast_2_maxTempC = root.getInt("forecast_2_maxTempC");
                String forecast_2_condition = root.getString("forecast_2_condition");

                int forecast_3_minTempF = root.getInt("forecast_3_minTempF");
                int forecast_3_maxTempF = root.getInt("forecast_3_maxTempF");
                int forecast_3_minTempC = root.getInt("forecast_3_minTempC");
                int forecast_3_maxTempC = root.getInt("forecast_3_maxTempC");
                String forecast_3_condition = root.getString("forecast_3_condition");

                result = new ContentValues();
                result.put("timestamp", timestamp);
                result.put("current_temperature", formatTemp(currentTempC, currentTempF, unit));
                // The condition and today's range share one string, for example "Sunny 3°/9°C".
                result.put("current_condition", condition + " " +
                        formatRange(minTempF, maxTempF, minTempC, maxTempC, unit));
                // Forecast slots 1 to 3 are labelled with the weekday 1, 2 and 3 days after now,
                // computed locally rather than read from the JSON.
                result.put("forecast_1_day", dayName(1));
                result.put("forecast_1_temp", formatRange(forecast_1_minTempF, forecast_1_maxTempF, forecast_1_minTempC, forecast_1_maxTempC, unit));
                result.put("forecast_1_condition", forecast_1_condition);
                result.put("forecast_2_day", dayName(2));
                result.put("forecast_2_temp", formatRange(forecast_2_minTempF, forecast_2_maxTempF, forecast_2_minTempC, forecast_2_maxTempC, unit));
                result.put("forecast_2_condition", forecast_2_condition);
                result.put("forecast_3_day", dayName(3));
                result.put("forecast_3_temp", formatRange(forecast_3_minTempF, forecast_3_maxTempF, forecast_3_minTempC, forecast_3_maxTempC, unit));
                result.put("forecast_3_condition", forecast_3_condition);

            } catch (JSONException e) {
                // The whole body is logged, and the result stays null.
                Log.e(TAG, "Failed to parse weather JSON: " + json);
            }
        }
        return result;
    }

    /**
     * Formats the URI to the Glass Widgets backend in one of two ways:
     *
     * 1) If location starts with "GPS:" followed by two comma separated
     *    values, location will be interpreted as a GPS position: GPS:59.91273,10.74609
     *
     * 2) Otherwise, location will be treated as a location name or address:
     *    Oslo, Norway
     */
    public static Uri buildBackendUri(String location) {
        // For example "GPS:59.91273,10.74609" drops its prefix and splits into latitude "59.91273"
        // and longitude "10.74609"; the parts are not trimmed.
        if(location.startsWith("GPS:")) {
            String[] latLon = location.substring(4).split(",");
            // Any other part count, such as "GPS:59.9", falls through and sends the whole string,
            // prefix included, as the location parameter.
            if (latLon.length == 2) {
                return Uri.parse(BACKEND_BASE).buildUpon().appendPath(PATH_WWO)
                        .appendQueryParameter(PARAM_LATITUDE, latLon[0])
                        .appendQueryParameter(PARAM_LONGITUDE, latLon[1])
                        .build();
            }
        }
        // Uri.Builder encodes the parameter, so names with spaces or commas such as "Oslo, Norway"
        // are sent intact.
        return Uri.parse(BACKEND_BASE).buildUpon().appendPath(PATH_WWO)
                .appendQueryParameter(PARAM_LOCATION, location)
                .build();
    }

    private static String dayName(int days) {
        Calendar date = Calendar.getInstance();
        // Calendar rolls over month and year ends, so 31 December plus 1 day gives 1 January.
        date.add(Calendar.DAY_OF_MONTH, days);
        return DAY_NAME_FORMAT.format(date.getTime());
    }

    private static String formatRange(int minF, int maxF, int minC, int maxC, String tempUnit) {
        // Only exactly "C" selects Celsius; any other unit selects the Fahrenheit values yet is
        // still appended as given.
        boolean isC = tempUnit.equals("C");
        String min = isC ? ("" + minC) : ("" + minF);
        String max = isC ? ("" + maxC) : ("" + maxF);
        // For example min -2, max 5 and "C" give "-2°/5°C".
        return String.format("%1$s\u00B0/%2$s\u00B0%3$s", min, max, tempUnit);
    }

    private static String formatTemp(int tempC, int tempF, String tempUnit) {
        // For example 7 and 45 give "7°C" with "C" and "45°F" with "F".
        String temp = tempUnit.equals("C") ? ("" + tempC) : ("" + tempF);
        return String.format("%1$s\u00B0%2$s", temp, tempUnit);
    }

    /**
     * Returns the result from the HTTP GET request as a string or null
     * on failure.
     */
    private static String fetchJson(String url) {
        Log.d(TAG, "WeatherBackend.getWeatherJSON(" + url + ")");
        HttpURLConnection urlConnection = null;
        String result = null;
        BufferedReader reader = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            // Four-second limits apply to connecting and to each blocking read, so a slow trickle
            // of data can take longer in total.
            urlConnection.setConnectTimeout(4000);
            urlConnection.setReadTimeout(4000);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream == null) {
                // Nothing to do.
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder buffer = new StringBuilder();
            String line;
            // readLine drops line breaks, so lines are joined directly; JSON tolerates this since
            // raw line breaks may only appear as whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            // An empty body stays null, so the parser treats it like a failed request.
            if (buffer.length() != 0) {
                result = buffer.toString();
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Invalid URL: " + url, e);
        } catch (Exception e) {
            Log.e(TAG, "Fetching weather data failed for URL: " + url, e);
        } finally {
            // This block also runs on the early return above, releasing the connection and then
            // the reader.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing weather input stream for URL: " + url, e);
                }
            }
        }
        return result;
    }
}
