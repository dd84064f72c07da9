/*
 * Drops a widget's cached weather whenever a list preference is set to a different entry; every
 * change is accepted.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;

class ListPreferenceChangeListener implements OnPreferenceChangeListener
{
    final ClockConfigureActivity activity;
    final ListPreference preference;

    ListPreferenceChangeListener(ClockConfigureActivity activity, ListPreference preference)
    {
        this.activity = activity;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference listPreference, Object newValue)
    {
        // getValue still holds the old entry because the change is not yet stored; picking the
        // same entry again leaves the cache untouched, and returning true lets newValue be saved.
        if (!newValue.equals(preference.getValue()))
        {
            Log.i("GlassWidgets", "Clear weather cache for appWidgetId: " + activity.widgetId);

            CacheStore.setWeather(activity, activity.widgetId, null);
        }

        return true;
    }
}
