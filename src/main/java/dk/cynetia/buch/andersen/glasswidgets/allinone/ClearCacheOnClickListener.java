/*
 * Handles clicks on a check box whose checked state controls a linked text preference. Each click
 * empties that text, disables it while the box is checked, and removes the widget's cached
 * weather.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;

class ClearCacheOnClickListener implements Preference.OnPreferenceClickListener {
	final AllInOneConfigureActivity activity;
    final EditTextPreference preference;

    ClearCacheOnClickListener(AllInOneConfigureActivity activity, EditTextPreference preference) {
        this.activity = activity;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        // The cast requires this listener to be attached to a CheckBoxPreference; by click time
        // its checked state is already updated.
        final boolean gps = ((CheckBoxPreference) pref).isChecked();
        preference.setText("");
        preference.setEnabled(!gps);
        Log.i("GlassWidgets", "Clear weather cache for appWidgetId: " +activity.appWidgetId);
        CacheStore.setWeather(activity, activity.appWidgetId, null);
        // Returning true marks the click as handled.
        return true;
    }
}
