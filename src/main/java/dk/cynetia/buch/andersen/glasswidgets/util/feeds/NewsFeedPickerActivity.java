/*
 * Lets the user pick one news feed and returns its definition in the "newsFeedDefinition" result
 * extra. onStart loads the current selection from the launching intent, the saved custom feeds
 * from private preferences and the built-in groups from resources, then builds a fresh
 * NewsFeedAdapter. onStop writes the custom feeds back. The add buttons open the custom-feed
 * dialog, whose id doubles as the feed type: 0 for RSS and 1 for Google.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import dk.cynetia.buch.andersen.glasswidgets.util.ArrayResources;
import dk.cynetia.buch.andersen.glasswidgets.util.StringResourceIds;

public class NewsFeedPickerActivity extends ListActivity {
	/**
	 * The class name serves as the name of the preferences file.
	 */
	private static final String prefsName = NewsFeedPickerActivity.class
			.getName();

	/**
	 * Filled in onStart; a null customFeeds means no custom feeds were saved.
	 */
	String[] customFeeds;
	String[] googleFeeds;
	String[] otherFeeds;
	String[] localFeeds;

	/**
	 * Definition of the feed shown as checked; null when the intent carries none.
	 */
	String selectedFeed;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(dk.cynetia.buch.andersen.glasswidgets.util.LayoutResources.news_feed_picker_layout);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog id is passed on as the feed type, so the OK button builds an RSS or a Google
		// definition to match.
		return CustomFeedDialogs.createCustomFeedDialog(this, id,
				new ActivityFeedListener(this));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		CustomFeedDialogs.prepareCustomFeedDialog(id, dialog, args);
	}

	public void onDeleteFeedClick(View view) {
		if (view == null) return;
		
		NewsFeedAdapter adapter = (NewsFeedAdapter) getListAdapter();
		// The tag is the list position set by NewsFeedAdapter.getFeedView; only custom feeds are
		// removed, and built-in rows are left alone.
		int position = ((Integer) view.getTag()).intValue();
		Object item = adapter.getItem(position);
		if (item != null && item instanceof NewsFeed) {
			NewsFeed feed = (NewsFeed) item;
			if (feed.custom) {
				adapter.removeItem(position);
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ListAdapter adapter = l.getAdapter();
		Object item = adapter.getItem(position);
		if (item == null)
			return;

		if (item instanceof AddButtonItem) {
			AddButtonItem feedAdder = (AddButtonItem) item;
			if (feedAdder.titleId == StringResourceIds.news_feed_picker_add_rss_feed_buton_title) {
				showDialog(0);
			} else if (feedAdder.titleId == StringResourceIds.news_feed_picker_add_google_feed_buton_title) {
				showDialog(1);
			}
		} else if (item instanceof NewsFeed) {
			NewsFeed feed = (NewsFeed) item;
			if (feed.isValid() == false) {
				Toast
						.makeText(
								this,
								getString(StringResourceIds.news_feed_picker_error_invalid_feed_url),
								Toast.LENGTH_LONG).show();
			} else {
				Intent result = new Intent();
				result.putExtra("newsFeedDefinition", feed.definition);
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		if (intent != null) {
			this.selectedFeed = intent.getStringExtra("newsFeedDefinition");
		}
		SharedPreferences prefs = getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		String customFeedsStr = prefs.getString(
				"preferences_custom_feeds_key",
				null);
		this.customFeeds = null;
		if (customFeedsStr != null) {
			// split treats the separator resource as a regular expression.
			this.customFeeds = customFeedsStr
					.split(getString(StringResourceIds.news_feed_picker_custom_feeds_separator));
		}
		this.googleFeeds = getResources().getStringArray(
				ArrayResources.google_news_feeds);
		this.otherFeeds = getResources().getStringArray(
				ArrayResources.other_news_feeds);
		this.localFeeds = getResources().getStringArray(
				ArrayResources.local_news_feeds);
		// A new adapter on each start rebuilds the list from the freshly loaded arrays and
		// replaces the previous one.
		setListAdapter(new NewsFeedAdapter(this, this));
	}

	@Override
	protected void onStop() {
		super.onStop();
		String customFeedsStr = null;
		String customFeedSeparator = getString(StringResourceIds.news_feed_picker_custom_feeds_separator);
		NewsFeedAdapter adapter = (NewsFeedAdapter) getListAdapter();
		for (Object item : adapter.items) {
			if (item instanceof NewsFeed) {
				NewsFeed feed = (NewsFeed) item;
				if (feed.custom) {
					// Custom feeds are joined in list order, so feeds added this session come
					// first, using the separator that onStart splits on; customFeedsStr stays null
					// when no custom feed remains.
					customFeedsStr = customFeedsStr == null ? feed.definition
							: (customFeedsStr + customFeedSeparator + feed.definition);
				}
			}
		}
		SharedPreferences prefs = getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor
				.putString(
						"preferences_custom_feeds_key",
						customFeedsStr);
		prefsEditor.commit();
	}
}
