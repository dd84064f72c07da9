package dk.cynetia.buch.andersen.glasswidgets.util.prefs;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import dk.cynetia.buch.andersen.glasswidgets.util.apps.AppPickerActivity;

/**
 * A click listener for preferences that launch an app picker activity. The
 * result is delivered to the calling activity (see
 * {@link Activity#onActivityResult(int, int, android.content.Intent)}) with
 * the request code passed to this listener.
 */
public class AppPickerLauncher implements Preference.OnPreferenceClickListener {
	private final Activity activity;
	private int requestCode;

	/**
	 * Creates a new app picker launcher in the context of the specified
	 * {@link Activity activity}, using the specified request code.
	 */
	public AppPickerLauncher(Activity activity, int code) {
		this.activity = activity;
		this.requestCode = code;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		// Launch activity picker on click. The result will be handled in the
		// parent activity
		Intent appPickerIntent = new Intent(activity, AppPickerActivity.class);
		// The request code lets the caller's onActivityResult tell this picker's result apart from
		// other results started by the same activity.
		activity.startActivityForResult(appPickerIntent, this.requestCode);
		// Returning true marks the click as handled.
		return true;
	}

}
