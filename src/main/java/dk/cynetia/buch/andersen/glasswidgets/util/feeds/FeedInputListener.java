/*
 * Callback that receives a finished "title|label|url" feed definition from the custom-feed dialog.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

public interface FeedInputListener {
	void onFeedDefined(String definition);
}
