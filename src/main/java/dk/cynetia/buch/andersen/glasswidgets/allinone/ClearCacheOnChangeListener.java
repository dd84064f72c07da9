/*
 * Clears the configuring widget's cached weather when a list preference gets a different value.
 * The comparison with the value before the change means re-picking the current entry keeps the
 * cache. It always returns true, so the new value is saved either way.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;

class ClearCacheOnChangeListener implements Preference.OnPreferenceChangeListener {
	final AllInOneConfigureActivity activity;
    final ListPreference preference;

    ClearCacheOnChangeListener(AllInOneConfigureActivity activity, ListPreference preference) {
        this.activity = activity;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object value) {
        // Before saving, the preference still holds its old value, so this compares the new choice
        // against the current one.
        if (!value.equals(preference.getValue())) {
            Log.i("GlassWidgets", "Clear weather cache for appWidgetId: " +activity.appWidgetId);
            CacheStore.setWeather(activity, activity.appWidgetId, null);
        }
        return true;
    }
}
