/*
 * Builds a pipe-separated feed definition from the dialog's label and URL fields when OK is
 * pressed, and hands it to the FeedInputListener.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;

import dk.cynetia.buch.andersen.glasswidgets.util.StringResourceIds;

final class CustomFeedClickListener implements DialogInterface.OnClickListener {
	final EditText labelField;
	final EditText urlField;
	final int feedType;
	final Context context;
	final FeedInputListener listener;

	CustomFeedClickListener(final EditText labelField,
			final EditText urlField, final int feedType, Context context,
			FeedInputListener feedListener) {
		this.labelField = labelField;
		this.urlField = urlField;
		this.feedType = feedType;
		this.context = context;
		this.listener = feedListener;
	}

	/**
	 * The fields are read at click time, so whatever prepareCustomFeedDialog set or the user typed
	 * is used; an empty label becomes "No Label".
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
		String label = CustomFeedDialogs.textOrDefault(this.labelField,
				"No Label");
		String url = CustomFeedDialogs.textOrDefault(this.urlField, "");
		String definition;

		// Type 1 is the Google dialog, where the field holds a subject rather than a URL; it is
		// encoded so that "new york" becomes "new+york" and is appended to the base URL resource.
		if (feedType == 1) {
			url = Uri.encode(url).replace("%20", "+");
			definition = label
					+ "|"
					+ label
					+ "|"
					+ context
							.getString(StringResourceIds.news_feed_picker_custom_google_feed_base_url)
					+ url;
		} else {
			definition = label + "|" + label + "|" + url;
		}

		if (this.listener != null) {
			this.listener.onFeedDefined(definition);
		}
	}
}
