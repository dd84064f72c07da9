/*
 * Plain holder of one feed entry's title, link and text; the fields are public and set either
 * directly or through the three-argument constructor.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

/**
 * One parsed feed entry. The text of the entry (an RSS description, an Atom summary or content)
 * is held in content, which the cache stores and the widgets show.
 */
public class FeedItem {
	public String title;
	public String link;
	public String content;

	public FeedItem() {
	}

	public FeedItem(String title, String link, String content) {
		this.title = title;
		this.link = link;
		this.content = content;
	}
}
