package dk.cynetia.buch.andersen.glasswidgets.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import dk.cynetia.buch.andersen.glasswidgets.util.apps.AppPickerActivity;

import java.net.URISyntaxException;

/**
 * Creates intents and pending intents with integer request codes based on the widget id.
 *
 * Using one request code based on the widget id for all intents sent on behalf of a widget
 * enables us to cancel existing pending intents.
 */
public class WidgetIntentFactory
{
	private int widgetId;
	private Context context;
	private String prefsName;
	private Class targetClass;

	/**
	 * targetClass must be a Service for createPendingIntent and resolveIntent, since they build
	 * pending intents with getService.
	 */
	public WidgetIntentFactory(Context context, int widgetId, String prefsName, Class targetClass)
	{
		this.context = context;
		this.widgetId = widgetId;
		this.prefsName = prefsName;
		this.targetClass = targetClass;
	}

	public Intent createIntent(String action)
	{
		Intent result = new Intent(context, targetClass);
		result.setAction(action);
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		return result;
	}

	public PendingIntent createPendingIntent(String action)
	{
		Intent intent = new Intent(context, targetClass);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// All pending intents for a widget share request code widgetId. They stay distinct only
		// because their actions differ. FLAG_UPDATE_CURRENT refreshes the extras of an existing
		// one.
		return PendingIntent.getService(context, /* int requestCode */ widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}


	/**
	 * Resolves an Uri to a pending intent that will start an activity
	 * @param uriString the Uri to resolve, can be app picker action, weather action or null
	 * @return pending intent to start activity for the Uri
	 */
	public PendingIntent resolveIntent(String uriString)
	{
		PendingIntent pendingIntent;

		// Null, unparseable URIs and the preferences action all fall back to opening the
		// preferences.
		if(uriString == null)
		{
			pendingIntent = createPendingIntent("com.example.glasswidgets.open.preferences");
		}
		else if(AppPickerActivity.isPreferencesAction(uriString))
		{
			pendingIntent = createPendingIntent("com.example.glasswidgets.open.preferences");
		}
		else if(AppPickerActivity.isWeatherAction(uriString))
		{
			pendingIntent = createPendingIntent("com.example.glasswidgets.open.weatherforecast");
		}
		else
		{
			Intent intent = null;
			try
			{
				// URI_INTENT_SCHEME reads the "intent:" form produced by Intent.toUri.
				intent = Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME);
			}
			catch(URISyntaxException e)
			{
				// Handled below
			}

			if(intent == null)
			{
				pendingIntent = createPendingIntent("com.example.glasswidgets.open.preferences");
			}
			else
			{
				// The parsed intent starts an activity directly instead of going through
				// targetClass.
				pendingIntent = PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}

		return pendingIntent;
	}
}
