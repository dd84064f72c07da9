package dk.cynetia.buch.andersen.glasswidgets.util.prefs;

import android.preference.ListPreference;
import android.preference.Preference;

import dk.cynetia.buch.andersen.glasswidgets.R;

/**
 * Disables/enables a preference according to the new value of a list
 * preference. This implementation is written specifically for a list
 * preference with a hide-value and another preference that should be disabled
 * if this is set.
 */
public class HideOptionListener implements Preference.OnPreferenceChangeListener {
	private Preference preference;
	int defaultSummary;
	ListPreference listPreference;
	ListPreference otherListPreference;

	/**
	 * Without the two list preferences, only the target preference's enabled state and summary
	 * change, and no other list is reset.
	 */
	public HideOptionListener(Preference preference, int defaultSummary) {
		this(preference, defaultSummary, null, null);
	}

	public HideOptionListener(Preference preference, int defaultSummary,
			ListPreference listPreference, ListPreference otherListPreference) {
		this.preference = preference;
		this.defaultSummary = defaultSummary;
		this.listPreference = listPreference;
		this.otherListPreference = otherListPreference;
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object value) {
		// The three special value groups disable the preference with a fixed summary. Any other
		// value enables it again and restores the default summary.
		if (value.equals("hide")) {
			preference.setEnabled(false);
			preference.setSummary(R.string.panel_app_summary_hidden);
		} else if (value.equals("label")) {
			preference.setEnabled(false);
			preference.setSummary(R.string.panel_app_summary_label);
		} else if (value.equals("calendar_events")
				|| value.equals("news_items")) {
			preference.setEnabled(false);
			preference.setSummary(R.string.panel_app_summary_items);
		} else {
			preference.setEnabled(true);
			preference.setSummary(defaultSummary);
		}

		// Make sure only one instance of non-hide is possible at a given time
		if (listPreference != null) {
			String otherListValue = listPreference.getValue();
			if (value.equals(otherListValue)) {
				listPreference.setValue("hide");
			}
		}
		if (otherListPreference != null) {
			String otherListValue = otherListPreference.getValue();
			if (value.equals(otherListValue)) {
				otherListPreference.setValue("hide");
			}
		}

		// Returning true lets the new value be saved.
		return true;
	}

}
