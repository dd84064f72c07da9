/*
 * Treats weather data as stale when it is null or its "timestamp" milliseconds lie more than one
 * hour before now.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import android.content.ContentValues;

import java.util.Date;

public class CacheExpiry {

    /* One hour */
    private static final long CACHE_TIME_MS = 3600000L;

    public static boolean isStale(ContentValues weatherData) {
        return weatherData == null || (new Date().getTime() - weatherData.getAsLong("timestamp")) > CACHE_TIME_MS;
    }
}
