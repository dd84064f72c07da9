/*
 * Opens the feed picker when the feed preference is clicked, handing it the activity's current
 * feed definition and asking for a result under PICK_FEED.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import android.content.Intent;
import android.preference.Preference;

import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeedPickerActivity;

class FeedPickerClickListener implements Preference.OnPreferenceClickListener {

	final NewsConfigureActivity activity;
	/**
	 * NewsConfigureActivity.onActivityResult matches this request code to store the picked
	 * definition, so it must differ from the app picker codes 0 and 1.
	 */
	public static final int PICK_FEED = 2;
	
	FeedPickerClickListener(NewsConfigureActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Pass the current feed definition on to the picker.
		final Intent intent = new Intent(activity, NewsFeedPickerActivity.class);
		intent.putExtra("newsFeedDefinition", activity.feedDefinition);
		activity.startActivityForResult(intent, PICK_FEED);

		return true;

	}
}
