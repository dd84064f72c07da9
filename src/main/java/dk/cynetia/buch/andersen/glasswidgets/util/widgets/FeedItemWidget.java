/*
 * Shows one feed item as a single text line prefixed with its one-based position, plus back and
 * forward buttons. The caller supplies the item with setItem, the button intents with setIntents
 * and the display mode with setFilter. filter is read only when an item is present.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.FeedItem;

public class FeedItemWidget extends RemoteWidget {
	
	private FeedItem item;
	private int index;
	private int count;
	private String filter;
	private PendingIntent nextIntent;
	private PendingIntent prevIntent;

	public FeedItemWidget(Context context) {
		super(context);
	}

	@Override
	public RemoteViews createViews() {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (item != null) {
			// index is zero-based, so index 0 of 5 items reads "1/5: ".
			ssb.append((index+1) + "/" + count + ": ");
			if (filter.equals("headlines")) {
				ssb.append(item.title);
			} else if (filter.equals("content")) {
				ssb.append(item.content);
			} else {
				ssb.append(item.title);
				ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(" ");
				ssb.append(item.content);
			}
		} else {
			// With no item, the fixed "none" feed text is shown.
			ssb.append(context.getText(R.string.feed_none));
		}
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.include_feed);
		views.setOnClickPendingIntent(R.id.feed_buttonBack, prevIntent);
		views.setOnClickPendingIntent(R.id.feed_buttonForward, nextIntent);
		views.setTextColor(R.id.feed, textColor);
		views.setTextViewText(R.id.feed, ssb);
		return views;
	}

	public void setItem(int index, int count, FeedItem item) {
		this.index = index;
		this.count = count;
		this.item = item;
	}

	public void setIntents(PendingIntent prevIntent, PendingIntent nextIntent) {
		this.prevIntent = prevIntent;
		this.nextIntent = nextIntent;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}
}
