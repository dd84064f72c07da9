/*
 * Reacts to clicks on a checkbox preference in the clock configuration screen: it empties the
 * paired text preference, enables or disables it, then drops the cached weather of the widget
 * being configured.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;

class CheckBoxClickListener implements OnPreferenceClickListener
{
    final ClockConfigureActivity activity;
    final EditTextPreference preference;

    CheckBoxClickListener(ClockConfigureActivity activity, EditTextPreference preference)
    {
        this.activity = activity;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        CheckBoxPreference checkBox;
        boolean checked;

        // The parameter is the clicked checkbox, while this.preference is the paired text field;
        // the cast throws if the listener is attached to any other preference type.
        checkBox = (CheckBoxPreference)preference;
        checked = checkBox.isChecked();

        // checked box disables manual entry
        this.preference.setText("");
        this.preference.setEnabled(!checked);

        Log.i("GlassWidgets", "Clear weather cache for appWidgetId: " + activity.widgetId);

        CacheStore.setWeather(activity, activity.widgetId, null);

        return true;
    }
}
