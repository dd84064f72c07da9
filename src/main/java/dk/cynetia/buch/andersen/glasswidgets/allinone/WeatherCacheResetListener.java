/*
 * Clears the weather cache of the widget being configured when the edited preference receives a
 * value that differs from its current text. It returns true, so the preference accepts the new
 * value.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;

/**
 * Clear the widget's weather cache when the preference value changes
 * 
 */
class WeatherCacheResetListener implements Preference.OnPreferenceChangeListener {
	final AllInOneConfigureActivity activity;

	final EditTextPreference preference;

	WeatherCacheResetListener(AllInOneConfigureActivity activity,
			EditTextPreference preference) {
		this.activity = activity;
		this.preference = preference;

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Object oldLocation = this.preference.getText();
		if (!newValue.equals(oldLocation)) {
			Log.i("GlassWidgets", "Clear weather cache for appWidgetId: " + activity.appWidgetId);
			CacheStore.setWeather(activity, activity.appWidgetId, null);
		}

		return true;
	}
}
