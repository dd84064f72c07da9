/*
 * Builds and refreshes the dialog for entering a custom RSS or Google feed. createCustomFeedDialog
 * inflates the layout once and wires the OK button to a CustomFeedClickListener bound to the same
 * two EditTexts. prepareCustomFeedDialog then sets the title, hint and field contents before each
 * showing. Both methods key off the feed type, where 1 means Google and any other value means RSS.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import dk.cynetia.buch.andersen.glasswidgets.util.StringResourceIds;

public class CustomFeedDialogs {
	public static AlertDialog createCustomFeedDialog(Context context, int id,
			FeedInputListener feedListener) {
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory
				.inflate(
						dk.cynetia.buch.andersen.glasswidgets.util.LayoutResources.news_feed_picker_edit_custom_feed_dialog_layout,
						null);

		final EditText labelView = (EditText) textEntryView
				.findViewById(dk.cynetia.buch.andersen.glasswidgets.util.IdResources.custom_label);
		final EditText urlView = (EditText) textEntryView
				.findViewById(dk.cynetia.buch.andersen.glasswidgets.util.IdResources.custom_url_or_subject);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(textEntryView);
		// The real title depends on the feed type and is set in prepareCustomFeedDialog each time
		// the dialog is shown.
		builder.setTitle("?");
		builder.setPositiveButton("OK", new CustomFeedClickListener(labelView,
				urlView, id, context, feedListener));
		builder.setNegativeButton("Cancel", new CancelClickListener());

		return builder.create();
	}

	public static void prepareCustomFeedDialog(int feedType, Dialog dialog,
			Bundle args) {
		final EditText labelView = (EditText) dialog
				.findViewById(dk.cynetia.buch.andersen.glasswidgets.util.IdResources.custom_label);
		final EditText urlView = (EditText) dialog
				.findViewById(dk.cynetia.buch.andersen.glasswidgets.util.IdResources.custom_url_or_subject);

		if (feedType == 1) {
			dialog
					.setTitle(dialog
							.getContext()
							.getString(
									StringResourceIds.news_feed_picker_custom_google_feed_title));
			urlView
					.setHint(StringResourceIds.news_feed_picker_custom_google_feed_hint);
		} else {
			dialog
					.setTitle(dialog
							.getContext()
							.getString(
									StringResourceIds.news_feed_picker_custom_rss_feed_title));
			urlView
					.setHint(StringResourceIds.news_feed_picker_custom_rss_feed_hint);
		}

		// Both fields are cleared first so that a reused dialog does not show the previous entry.
		labelView.setText("");
		urlView.setText("");

		if (args != null) {
			String definition = args.getString("newsFeedDefinition");
			if (definition != null) {
				// An existing definition is parsed so that its label and URL prefill the fields; a
				// malformed one shows "ERROR" in both.
				NewsFeed feed = new NewsFeed(definition);
				labelView.setText(feed.label);
				urlView.setText(feed.url);
			}
		}
	}

	/**
	 * Returns the field's text, or defaultText when the text is null or empty; text made only of
	 * whitespace counts as content and is kept.
	 */
	static String textOrDefault(EditText view, String defaultText) {
		Editable text = view.getText();
		if (text != null) {
			String str = text.toString();
			if (str != null && str.equals("") == false) {
				defaultText = str;
			}
		}
		return defaultText;
	}
}
