/*
 * Drops a widget's cached weather whenever its text preference is given a new value, and always
 * lets the change be saved.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;

class EditTextChangeListener implements OnPreferenceChangeListener
{
    final ClockConfigureActivity activity;
    final EditTextPreference preference;

    EditTextChangeListener(ClockConfigureActivity activity, EditTextPreference preference)
    {
        this.activity = activity;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Compares against the text still stored, since the listener runs before the new value is
        // saved; re-entering the same text keeps the cache.
        if (!newValue.equals(this.preference.getText()))
        {
            Log.i("GlassWidgets", "Clear weather cache for appWidgetId: " + activity.widgetId);

            CacheStore.setWeather(activity, activity.widgetId, null);
        }

        return true;
    }
}
