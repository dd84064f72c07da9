/*
 * Content observer that watches the calendar provider's events URI, including its descendants. On
 * any change it starts a configured service with a configured action and the ids of every widget
 * belonging to a given provider. CalendarService creates one on a background handler thread with
 * ACTION_WIDGET_UPDATE, so calendar edits redraw all calendar widgets. register and unregister
 * must be called on the same instance.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.calendar.CalendarProvider;

public class CalendarObserver extends ContentObserver {
	private Context context;
	private AppWidgetManager appWidgetManager;
	private ComponentName componentName;
	private Class serviceClass;
	private String action;

	public CalendarObserver(Handler handler,
			Context context,
			AppWidgetManager appWidgetManager,
			ComponentName componentName,
			Class serviceClass,
			String action) {
		super(handler);
		this.context = context;
		this.appWidgetManager = appWidgetManager;
		this.componentName = componentName;
		this.serviceClass = serviceClass;
		this.action = action;
	}

	public void register() {
		// Passing true also matches descendant URIs, so changes to individual event rows reach
		// onChange.
		context.getContentResolver()
				.registerContentObserver(CalendarProvider.getInstance().getEventsUri(), true, this);
	}

	public void unregister() {
		context.getContentResolver().unregisterContentObserver(this);
	}

	@Override
	public void onChange(boolean selfChange) {
		Log.i("GlassWidgets", "CalendarObserver.onChange");
		// Ids are fetched at change time rather than stored, so widgets added after registration
		// are included.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

		Intent intent = new Intent(context, serviceClass);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

		context.startService(intent);
	}
}
