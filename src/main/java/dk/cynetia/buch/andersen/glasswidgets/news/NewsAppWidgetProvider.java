/*
 * Receives the system broadcasts for news widgets and turns each into a NewsService request.
 * Updates and deletions pass the affected widget IDs through, and clock or time zone changes send
 * an update for every placed news widget. The enable and disable callbacks only log.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class NewsAppWidgetProvider extends AppWidgetProvider {

	// Reinitialize all news widgets - used when local timezone or time is
	// changed.
	private void reinitializeWidgets(Context context) {
		Log.w("GlassWidgets",
				"TIME SETTINGS CHANGED - RE-INITIALIZING NEWS WIDGETS");
		// Asks the manager for every widget instance bound to this provider, so widgets that the
		// broadcast did not name also get their alarms rescheduled.
		int[] appWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(
						new ComponentName(context,
								NewsAppWidgetProvider.class));
		NewsService.sendServiceActionForIds(context, NewsService.ACTION_UPDATE, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i("GlassWidgets", "DELETE NEWS" + Arrays.toString(appWidgetIds));
		if (appWidgetIds == null) {
			Log.i("GlassWidgets", "DELETE NEWS ABORTED (no appWidgetIds) ");
			return;
		}
		NewsService.sendServiceActionForIds(context, NewsService.ACTION_REMOVE, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		Log.i("GlassWidgets", "DISABLE NEWS");
	}

	@Override
	public void onEnabled(Context context) {
		Log.i("GlassWidgets", "ENABLE NEWS");
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Clock and time zone changes are handled here and not passed to super. Every other
		// broadcast goes to super, which dispatches the standard widget actions to onUpdate,
		// onDeleted and the other callbacks.
		if (intent != null && intent.getAction() != null
				&& intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
			reinitializeWidgets(context);
		} else if (intent != null && intent.getAction() != null
				&& intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			reinitializeWidgets(context);
		} else {
			super.onReceive(context, intent);
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.i("GlassWidgets", "UPDATE NEWS" + Arrays.toString(appWidgetIds));
		if (appWidgetIds == null) {
			Log.i("GlassWidgets", "UPDATE NEWS ABORTED (no appWidgetIds)");
			return;
		}
		NewsService.sendServiceActionForIds(context, NewsService.ACTION_UPDATE, appWidgetIds);
	}

}
