/*
 * Adds each feed definition confirmed in the custom-feed dialog to the picker's list, reaching the
 * NewsFeedAdapter through the activity's ListView.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.widget.ListView;

class ActivityFeedListener implements FeedInputListener {
	final NewsFeedPickerActivity activity;

	ActivityFeedListener(NewsFeedPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFeedDefined(String definition) {
		ListView listView = activity.getListView();
		NewsFeedAdapter newsFeedAdapter = (NewsFeedAdapter) listView.getAdapter();
		newsFeedAdapter.addCustomFeed(definition);
	}
}
