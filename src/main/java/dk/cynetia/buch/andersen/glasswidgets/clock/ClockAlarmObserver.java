package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

/**
 * Observer interrested in events about changes to the next scheduled alarm.
 */
public class ClockAlarmObserver extends ContentObserver
{
    /** Context used for registering this observer and starting the service. */
    private Context context;
    /** Widget manager used for fetching list of all clock widgets. */
    private AppWidgetManager widgetManager;
    /** Component used for finding the correct widget id. */
    private ComponentName widgetComponent;
    /** Class of the clock widget service. */
    private Class serviceClass;
    /** The action to send to the service.*/
    private String action;

    /**
     * Create an alarm observer for all widgets in the context.
     *
     * @param handler Handler called when event is received
     * @param context Context for widget
     * @param widgetManager Widget manager listing the widgets
     * @param widgetComponent Component of the widgets
     * @param serviceClass Class of service for sending events for
     * @param action Action to be sent to the service
     */
    public ClockAlarmObserver(Handler handler, Context context, AppWidgetManager widgetManager, ComponentName widgetComponent, Class serviceClass, String action)
    {
        // The handler decides which thread onChange runs on.
        super(handler);
        this.context = context;
        this.widgetManager = widgetManager;
        this.widgetComponent = widgetComponent;
        this.serviceClass = serviceClass;
        this.action = action;
    }

    /**
     * Begin observing alarms.
     */
    public void register()
    {
        Uri alarmUri;
        ContentResolver resolver;
        
        resolver = context.getContentResolver();
        // This watches the system setting that holds the next alarm as formatted text. The value
        // true also reports changes to descendant URIs.
        alarmUri = Uri.withAppendedPath(Settings.System.CONTENT_URI, Settings.System.NEXT_ALARM_FORMATTED);
        resolver.registerContentObserver(alarmUri, true, this);
    }
    
    /**
     * Stop observing alarms.
     */
    public void unregister()
    {
        ContentResolver resolver;

        resolver = context.getContentResolver();
        // This removes the registration made in register. The observer can then be dropped.
        resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange)
    {
        int[] appWidgetIds;
        Intent updateIntent;
        
        Log.i("GlassWidgets", "ClockAlarmObserver.onChange");

        // The ids are read on every change, so widgets added after registration are included.
        appWidgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        updateIntent = new Intent(context, serviceClass);
        updateIntent.setAction(action);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // The service reschedules alarms and repaints each listed widget.
        context.startService(updateIntent);
    }
}
