/*
 * Relays widget lifecycle events to AllInOneService: updates and deletions become service actions
 * carrying the affected widget ids, and a change of system time or time zone re-runs the update
 * for every instance of this provider. When the platform disables the provider, it cancels the
 * clock refresh alarms through AlarmScheduler and stops the service's observers.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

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
 * An AppWidgetProvider which bundles several panels in one widget,
 * such as weather, date/time, news and calendar.
 */
public class AllInOneAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Time and time-zone changes skip super.onReceive, so the base class never dispatches
        // them; both actions lead to the same full refresh.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
            reinitializeWidgets(context);
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            reinitializeWidgets(context);
        } else {
            super.onReceive(context, intent); // Only call super if not a time or timezone change
        }
    }

    /**
     * Looks up every placed instance of this provider and passes all of them through onUpdate, so
     * each widget gets the update action, not only the ids named by a system broadcast.
     */
    private void reinitializeWidgets(Context context) {
        Log.w("GlassWidgets", "TIME SETTINGS CHANGED - RE-INITIALIZING ALL-IN-ONE WIDGETS");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, AllInOneAppWidgetProvider.class);
        onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(componentName));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Only null is caught here; an empty array, for example when no instance is placed, still
        // reaches sendActionToWidgets.
        if (appWidgetIds == null) {
            Log.i("GlassWidgets", "UPDATE ALL-IN-ONE ABORTED (no appWidgetIds)");
        } else {
            AllInOneService.sendActionToWidgets(context, "dk.cynetia.buch.andersen.glasswidgets.update", appWidgetIds);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i("GlassWidgets", "DELETE ALL-IN-ONE WIDGET" + Arrays.toString(appWidgetIds));
        if (appWidgetIds == null) {
            Log.i("GlassWidgets", "DELETE ALL-IN-ONE WIDGET ABORTED (no appWidgetIds)");
        } else {
            AllInOneService.sendActionToWidgets(context, "dk.cynetia.buch.andersen.glasswidgets.remove", appWidgetIds);
        }
    }

    @Override
    public void onEnabled(Context context) {
        Log.i("GlassWidgets", "ENABLE ALL-IN-ONE WIDGET");
    }

    @Override
    public void onDisabled(Context context) {
        // The platform calls onDisabled when the last instance of this provider is removed, so
        // alarms and observers shared by all instances are stopped only here.
        Log.i("GlassWidgets", "DISABLE ALL-IN-ONE WIDGET");
        // The intent targets AllInOneService with the clock refresh action and is handed, together
        // with the AlarmManager, to AlarmScheduler.cancelTimeUpdates.
        Intent i = new Intent(context, AllInOneService.class);
        i.setAction("dk.cynetia.buch.andersen.appwidget.clock.refreshclock");
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmScheduler.cancelTimeUpdates(context, alarms, i);
        AllInOneService.stopObservers();
    }

}
