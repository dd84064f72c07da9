package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmScheduler;

import java.util.Arrays;

/**
 * Widget provider for the Clock widget. See onUpdate and onReceive methods.
 */
public class ClockAppWidgetProvider extends AppWidgetProvider {

    /**
     * A time or zone change shifts what every clock shows, so an update is sent for every instance
     * this provider has placed, not only one.
     */
    private void reinitializeClocks(Context context) {
        Log.w("GlassWidgets", "TIME SETTINGS CHANGED - RE-INITIALIZING CLOCK WIDGETS");
        AppWidgetManager mgmr = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, ClockAppWidgetProvider.class);
        int[] appWidgetIds = mgmr.getAppWidgetIds(thisWidget);
        ClockService.sendActionForWidgets(
                context,
                "com.example.appwidget.clock.update",
                appWidgetIds);
    }

    /**
     * Broadcasts an Intent to delete the given widgets.
     * This method is called when widgets are delete from the home screen.
     *
     * @param context      the context
     * @param appWidgetIds array of IDs
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Arrays.toString returns "null" for a null array, so this log line runs before the null
        // check without throwing.
        final String infoText = "DELETE CLOCK"
                + Arrays.toString(appWidgetIds);
        Log.i("GlassWidgets", infoText);

        if (appWidgetIds == null) {
            Log.i("GlassWidgets", "DELETE CLOCK ABORTED (no appWidgetIds)");
        } else {
            ClockService.sendActionForWidgets(
                    context,
                    "com.example.appwidget.clock.remove",
                    appWidgetIds);
        }
    }

    /**
     * Called when the last widget is deleted. At this point, the clock must be stopped.
     */
    @Override
    public void onDisabled(Context context) {
        // This runs only after the last clock widget is gone, so stopping ticks here affects no
        // remaining widget.
        Log.i("GlassWidgets", "DISABLE CLOCK");
        // Cancel the alarm for time ticks
        Intent timeIntent = new Intent(context, ClockService.class);
        timeIntent.setAction("com.example.appwidget.clock.refreshclock");
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmScheduler.cancelTimeUpdates(context, alarm, timeIntent);
        // Release the clock ticker
        ClockService.release();
    }

    /**
     * Called when the first widget is created.
     */
    @Override
    public void onEnabled(Context context) {
        // Nothing is started here; per-widget work begins in onUpdate.
        Log.i("GlassWidgets", "ENABLE CLOCK");
    }

    /**
     * Time-set and timezone broadcasts are handled here and not passed to the parent. A null
     * intent or action falls through to the parent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Deal with time/timezone change
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
            reinitializeClocks(context);
        } else if (intent != null && intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            reinitializeClocks(context);
        } else {
            // Forward to parent class
            super.onReceive(context, intent);
        }
    }

    /**
     * Called when widgets are being rendered.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A null id array is only logged; nothing is sent to the service.
        Log.i("GlassWidgets", "UPDATE CLOCK " + Arrays.toString(appWidgetIds));
        if (appWidgetIds == null) {
            Log.i("GlassWidgets", "UPDATE CLOCK ABORTED (no appWidgetIds)");
        } else {
            ClockService.sendActionForWidgets(
                    context,
                    "com.example.appwidget.clock.update",
                    appWidgetIds);
        }
    }
}
