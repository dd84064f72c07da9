package dk.cynetia.buch.andersen.glasswidgets.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Convenience class for finding the current location (via a reverse geocoder) as well as registering
 * and unregistering location updates
 */
public class LocationHelper
{
	/**
	 * Requests location updates using the given intent
	 * @param context
	 * @param intent the intent that will be started when a location update occurs
	 * @param widgetId the widget id to associate the PendingIntent object with
	 */
	public static void requestLocationUpdates(Context context, Intent intent, int widgetId)
	{
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		// The same request code and intent return the same pending intent, so removing it first
		// keeps repeated calls from stacking registrations.
		PendingIntent pendingIntent = PendingIntent.getService(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		locationManager.removeUpdates(pendingIntent);
		// true limits the choice to enabled providers. The result is null when none is enabled.
		String bestProvider = locationManager.getBestProvider(criteria, true);
		if(bestProvider != null)
		{
			Log.d("GlassWidgets", "Requested location updates for intent " + intent.getAction() + " [" + widgetId + "]");
			// There is no minimum time, but an update is delivered only after moving at least 1000
			// metres.
			locationManager.requestLocationUpdates(bestProvider, 0, 1000, pendingIntent);
		}
		else
		{
			Log.d("GlassWidgets", "Unable to find location provider. Could not request location updates.  [" + widgetId + "]");
		}
	}


	/**
	 * Cancels any location updates requests using the given intent
	 * @param context
	 * @param intent the intent that will be started when a location update occurs (should match previous call to requestLocationUpdates()
	 *               and <em>must</em> match the <em>action</em> of the intent specified when making the request)
	 * @param widgetId the widget id to associate the PendingIntent object with - must match that specified when requesting location updates.
	 */
	public static void cancelLocationUpdates(Context context, Intent intent, int widgetId)
	{
		// Finds the pending intent only if widgetId and the intent's action, data, type, class and
		// categories match the request; extras are ignored.
		PendingIntent pendingIntent = PendingIntent.getService(context, widgetId, intent, PendingIntent.FLAG_NO_CREATE);
		if(pendingIntent != null)
		{
			Log.d("GlassWidgets", "Canceled location updates for intent " + intent.getAction() + " [" + widgetId + "]");
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(pendingIntent);
		}
	}


	/**
	 * Find the location name for a certain geographical location
	 * @param context
	 * @param location
	 * @return the location name (or coordinates) for the location
	 */
	public static String describeLocation(Context context, Location location)
	{
		final String result;
		try
		{
			// Names are requested in English whatever the device language, and at most one result
			// is asked for.
			List<Address> addresses = new Geocoder(context, Locale.ENGLISH).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if(addresses != null && ! addresses.isEmpty())
			{
				Address address = addresses.get(0);
				if(address != null && address.getCountryCode() != null && address.getLocality() != null)
				{
					// In the US and Canada, when a state or province is known, this gives "City,
					// AdminArea". Everywhere else it gives "City, country code".
					if((address.getCountryCode().equals("US") || address.getCountryCode().equals("CA")) && address.getAdminArea() != null)
						result = address.getLocality()+", "+address.getAdminArea();
					else
						result = address.getLocality()+", "+address.getCountryCode();
				} else
					result = formatCoordinates(location);
			} else
				result  = formatCoordinates(location);
		}
		catch(IOException e)
		{
			Log.e("GlassWidgets", "Error refreshing the location", e);
			return(formatCoordinates(location));
		}
		catch(Exception e)
		{
			// Any other exception from the lookup also falls back to coordinates.
			Log.e("GlassWidgets", "Error refreshing the location", e);
			return(formatCoordinates(location));
		}

		return(result);
	}

	/**
	 * Format the coordinates of the location in a NumberFormat aware manner
	 * @param location
	 * @return a formatted location, e.g. "GPS:40.71,-74"
	 */
	private static String formatCoordinates(Location location)
	{
		// The English format uses "." as the decimal separator, which cannot clash with the ","
		// between latitude and longitude. Example: 40.7128, -74.0 gives "GPS:40.71,-74". No
		// grouping appears because both values are below 1000.
		NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
		numberFormat.setMaximumFractionDigits(2);
		return("GPS:"+numberFormat.format(location.getLatitude())+","+numberFormat.format(location.getLongitude()));
	}
}
