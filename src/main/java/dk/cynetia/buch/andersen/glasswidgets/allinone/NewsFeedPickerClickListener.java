/*
 * Opens the news feed picker for the configuring widget, passing the activity's current feed
 * definition as an extra.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import android.content.Intent;
import android.preference.Preference;

import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeedPickerActivity;

class NewsFeedPickerClickListener implements Preference.OnPreferenceClickListener {
    final AllInOneConfigureActivity activity;

    NewsFeedPickerClickListener(AllInOneConfigureActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        Intent intent = new Intent(activity, NewsFeedPickerActivity.class);
        intent.putExtra("newsFeedDefinition", activity.newsFeedDefinition);
        // request code for the news feed picker result
        activity.startActivityForResult(intent, 6);
        return true;
    }
}
