/*
 * Forwards the widget host's lifecycle broadcasts to CalendarService as intents that carry widget
 * ids. Updates and clock or time-zone changes become ACTION_WIDGET_UPDATE for the affected ids,
 * and deletions become ACTION_WIDGET_REMOVE. When the last widget is disabled, it stops the shared
 * calendar observer that CalendarService starts while scheduling refreshes. The actual work runs
 * in the service; the provider only logs and dispatches.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class CalendarAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i("GlassWidgets", "DELETE CALENDAR" + Arrays.toString(appWidgetIds));
		if (appWidgetIds == null) {
			Log.i("GlassWidgets", "DELETE CALENDAR ABORTED (no appWidgetIds) ");
		} else {
			CalendarService.startForWidgets(context, CalendarService.ACTION_WIDGET_REMOVE, appWidgetIds);
		}
	}

	@Override
	public void onDisabled(Context context) {
		Log.i("GlassWidgets", "DISABLE CALENDAR");
		// Runs when the last instance is removed; the observer is a static field in
		// CalendarService, and this is the only shown caller that unregisters it.
		CalendarService.stopObserver();
	}

	@Override
	public void onEnabled(Context context) {
		Log.i("GlassWidgets", "ENABLE CALENDAR");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Time and time-zone broadcasts carry no widget ids, so they are caught here before the
		// base class dispatch and instead refresh every calendar widget.
		if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
			reinitializeOnTimeChange(context);
		} else if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			reinitializeOnTimeChange(context);
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * Looks up all ids bound to this provider because the broadcast names none; with no widgets
	 * the array is empty and the service loop updates nothing.
	 */
	private void reinitializeOnTimeChange(Context context) {
		Log.w("GlassWidgets", "TIME SETTINGS CHANGED - RE-INITIALIZING CALENDAR WIDGETS");
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context, CalendarAppWidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
		CalendarService.startForWidgets(context, CalendarService.ACTION_WIDGET_UPDATE, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i("GlassWidgets", "UPDATE CALENDAR" + Arrays.toString(appWidgetIds));
		// A null id array is only logged, so the service is never started without ids for this
		// action.
		if (appWidgetIds == null) {
			Log.i("GlassWidgets", "UPDATE CALENDAR ABORTED (no appWidgetIds)");
		} else {
			CalendarService.startForWidgets(context, CalendarService.ACTION_WIDGET_UPDATE, appWidgetIds);
		}
	}
}
