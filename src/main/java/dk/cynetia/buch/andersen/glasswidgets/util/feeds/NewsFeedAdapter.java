/*
 * Presents the feed picker as one flat list that mixes three kinds of row: AddButtonItem,
 * CategoryItem and NewsFeed. buildItems lays out the RSS and Google add buttons, the custom-feeds
 * header and the saved custom feeds, then a header plus its feeds for each non-empty built-in
 * group. getView and getItemViewType dispatch on the class of each item, and the activity's
 * selectedFeed decides which radio button is checked. The activity reads the items list back when
 * it saves custom feeds.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.util.StringResourceIds;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedAdapter extends BaseAdapter {
	final NewsFeedPickerActivity activity;

	/**
	 * Raw list holding all three kinds of row; index order is on-screen order.
	 */
	List items = new ArrayList();
	private Context context;

	public NewsFeedAdapter(NewsFeedPickerActivity activity, Context context) {
		super();
		this.activity = activity;
		this.context = context;
		// Built once from the activity's arrays, so onStart must load them before it constructs
		// the adapter.
		buildItems();
	}

	private View getFeedView(NewsFeed item, int position, View convertView) {
		View view = convertView;
		// Inflates only when no recycled view is given; getItemViewType ensures that any
		// convertView came from a feed row.
		if (view == null) {
			view = View
					.inflate(context,
							dk.cynetia.buch.andersen.glasswidgets.util.LayoutResources.news_feed_picker_feed_item_layout,
							null);
		}
		
		TextView deleteButtonView = (TextView) view.findViewById(dk.cynetia.buch.andersen.glasswidgets.util.IdResources.news_feed_delete_button);
		TextView title = (TextView) view
				.findViewById(dk.cynetia.buch.andersen.glasswidgets.util.IdResources.news_custom_feed_title);
		TextView label = (TextView) view
				.findViewById(dk.cynetia.buch.andersen.glasswidgets.util.IdResources.news_custom_feed_label);
		TextView url = (TextView) view
				.findViewById(dk.cynetia.buch.andersen.glasswidgets.util.IdResources.news_custom_feed_url);
		RadioButton radio = (RadioButton) view
		.findViewById(dk.cynetia.buch.andersen.glasswidgets.util.IdResources.news_custom_feed_radio);
		
		// Only custom feeds show the delete symbol and carry their position as a tag, which
		// onDeleteFeedClick reads to remove the row; built-in feeds get empty text.
		if (item.custom) {
			deleteButtonView.setText(StringResourceIds.news_feed_picker_delete_feed_button_symbol);
			deleteButtonView.setTag(position);
		} else {
			deleteButtonView.setText("");
		}
		
		title.setText(item.title);
		// Newlines are dropped so that the label shows as a single line.
		label.setText(item.label.replaceAll("\n", ""));
		url.setText(item.url);
		
		// Matches on the full definition, so a feed is checked only when its title, label and URL
		// all equal the activity's selectedFeed.
		radio.setChecked(item.definition.equals(activity.selectedFeed));
		
		return view;
	}

	private View getAddButtonView(AddButtonItem item, View convertView) {
		View view = convertView;
		if (view == null) {
			view = View
					.inflate(
							context,
							dk.cynetia.buch.andersen.glasswidgets.util.LayoutResources.news_feed_picker_add_button_layout,
							null);
		}
		TextView title = (TextView) view
				.findViewById(dk.cynetia.buch.andersen.glasswidgets.util.IdResources.news_add_buton_title);
		title.setText(item.titleId);
		return view;
	}

	private View getCategoryView(CategoryItem item, View convertView) {
		View view = convertView;
		if (view == null) {
			view = View
					.inflate(
							context,
							dk.cynetia.buch.andersen.glasswidgets.util.LayoutResources.news_feed_picker_category_item_layout,
							null);
		}
		TextView title = (TextView) view
				.findViewById(dk.cynetia.buch.andersen.glasswidgets.util.IdResources.title);
		title.setText(item.titleId);
		return view;
	}

	private void buildItems() {
		this.items.add(new AddButtonItem(
				StringResourceIds.news_feed_picker_add_rss_feed_buton_title));
		this.items.add(new AddButtonItem(
				StringResourceIds.news_feed_picker_add_google_feed_buton_title));
		this.items.add(new CategoryItem(
				StringResourceIds.news_feed_picker_custom_feed_category));
		// Custom feeds start at index 3, right after the two buttons and their header, which
		// addCustomFeed relies on; the custom header is always present, while built-in groups get
		// a header only when they are non-empty.
		if (activity.customFeeds != null && activity.customFeeds.length != 0) {
			for (String line : activity.customFeeds) {
				this.items.add(new NewsFeed(line, true));
			}
		}

		if (activity.googleFeeds != null && activity.googleFeeds.length != 0) {
			this.items
					.add(new CategoryItem(
							StringResourceIds.news_feed_picker_google_feed_category));
			for (String line : activity.googleFeeds) {
				this.items.add(new NewsFeed(line));
			}
		}
		
		if (activity.otherFeeds != null && activity.otherFeeds.length != 0) {
			this.items
					.add(new CategoryItem(
							StringResourceIds.news_feed_picker_other_feed_category));
			for (String line : activity.otherFeeds) {
				this.items.add(new NewsFeed(line));
			}
		}
		
		if (activity.localFeeds != null && activity.localFeeds.length != 0) {
			this.items
					.add(new CategoryItem(
							StringResourceIds.news_feed_picker_local_feed_category));
			for (String line : activity.localFeeds) {
				this.items.add(new NewsFeed(line));
			}
		}
		
	}

	/**
	 * Removes by list index and refreshes the list, which rebinds the views and renews the
	 * position tags on the delete buttons.
	 */
	public void removeItem(int position) {
		items.remove(position);
		this.notifyDataSetChanged();
	}

	public void addCustomFeed(String definition) {
		// The new feed is flagged custom, so it can be deleted and onStop saves it; a definition
		// that does not split into three parts is still added and shows "ERROR".
		NewsFeed feed = new NewsFeed(definition, true);
		// Custom feeds are listed right below the two add buttons and their category header
		this.items.add(3, feed);
		this.notifyDataSetChanged();
	}

	/**
	 * Returns false because category headers are disabled; isEnabled decides row by row.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * These values must stay below getViewTypeCount (3) so that the ListView recycles a view only
	 * into a row of the same kind.
	 */
	public int getItemViewType(int position) {
		Object item = this.items.get(position);
		if (item instanceof CategoryItem) {
			return 0;
		}
		if (item instanceof AddButtonItem) {
			return 1;
		}
		if (item instanceof NewsFeed) {
			return 2;
		}
		throw new IllegalStateException("Invalid item type at position '"
				+ position + "' in NewsAdapter");
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View result;
		Object item = this.items.get(position);
		if (item instanceof CategoryItem) {
			result = getCategoryView((CategoryItem) item, convertView);
		} else if (item instanceof AddButtonItem) {
			result = getAddButtonView((AddButtonItem) item, convertView);
		} else if (item instanceof NewsFeed) {
			result = getFeedView((NewsFeed) item, position, convertView);
		} else {
			throw new IllegalStateException("Invalid item type at position '"
					+ position + "' in NewsAdapter");
		}

		return result;
	}

	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Headers cannot be clicked, while add buttons and feeds can.
	 */
	public boolean isEnabled(int position) {
		Object item = this.items.get(position);
		return (item instanceof CategoryItem) == false;
	}

}
