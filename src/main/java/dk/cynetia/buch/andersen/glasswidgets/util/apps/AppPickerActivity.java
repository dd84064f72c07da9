/*
 * Lets the user pick a launchable app or one of two fixed actions, and returns that choice's
 * intent as the activity result. onCreate builds the sorted list and attaches the adapter. A tap
 * returns the tapped entry's intent and closes the screen.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.apps;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AppPickerActivity extends ListActivity
{
    /**
     * Substring test on an action string: it is true if either weather marker appears and false
     * for null.
     */
    public static boolean isWeatherAction(String action)
    {
        return action != null && (action.contains("action=com.example.glasswidgets.open.weatherforecast")
                || action.contains("action=com.example.glasswidgets.util.apps.weather_forecast"));
    }

    public static boolean isPreferencesAction(String action)
    {
        return action != null && (action.contains("action=com.example.glasswidgets.open.preferences"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        List appEntries = new ArrayList();
        PackageManager manager = getPackageManager();
        // MAIN plus LAUNCHER matches the activities shown in the home-screen launcher, one
        // ResolveInfo each.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List apps = manager.queryIntentActivities(intent, 0);

        for(Iterator iterator = apps.iterator(); iterator.hasNext();)
        {
            ResolveInfo resolveInfo = (ResolveInfo)iterator.next();
            Drawable icon = resolveInfo.loadIcon(manager);
            CharSequence label = resolveInfo.loadLabel(manager);
            // An explicit intent naming package and activity class, so the result targets exactly
            // that activity.
            Intent launchIntent = new Intent();
            launchIntent.setClassName(resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.name);
            AppEntry appEntry = new AppEntry(icon, label.toString(), launchIntent);
            appEntries.add(appEntry);
        }

        // Sorting happens before the fixed entries go in, so they stay on top whatever their
        // labels.
        Collections.sort(appEntries, new AppLabelComparator(this));
        AppEntry weatherForecastItem = new AppEntry(null, "Open Weather Forecast", new Intent("com.example.glasswidgets.open.weatherforecast"));
        appEntries.add(0, weatherForecastItem);

        AppEntry chooseWidgetPageItem = new AppEntry(null, "Open Widget Preferences", new Intent("com.example.glasswidgets.open.preferences"));
        // Inserting at 0 again pushes the weather entry down: [A, B] becomes [Weather, A, B], then
        // [Preferences, Weather, A, B].
        appEntries.add(0, chooseWidgetPageItem);

        ListAdapter listAdapter = new AppListAdapter(this, this, appEntries);
        setListAdapter(listAdapter);
    }

    @Override
    protected void onListItemClick(ListView parent, View view, int position, long id)
    {
        ListAdapter listAdapter = getListAdapter();
        AppEntry appEntry = (AppEntry)listAdapter.getItem(position);
        // The intent is returned, not started; the caller decides what to do with it.
        setResult(Activity.RESULT_OK, appEntry.intent);
        finish();
    }
}
