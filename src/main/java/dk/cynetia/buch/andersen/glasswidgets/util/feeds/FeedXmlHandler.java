/*
 * SAX handler that turns an RSS or Atom document into a list of FeedItem objects. A "channel" or
 * "feed" element fixes the format and creates the list. Each "item" or "entry" starts a FeedItem,
 * which is appended to the list when it closes.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class FeedXmlHandler extends DefaultHandler {
	List feeds = null;
	FeedType feedType;

	FeedItem currentItem = null;
	StringBuilder text = null;
	/**
	 * True while inside a "source" element, so that the source's title and links are not copied
	 * into the entry.
	 */
	private boolean inSource;

	public List getFeeds() {
		return this.feeds;
	}

	public void characters(char[] buffer, int start, int length) {
		String str = new String(buffer, start, length);
		text.append(str);
	}

	public void endElement(String uri, String localName, String qName) {
		if (localName.equals("item") || localName.equals("entry")) {
			feeds.add(currentItem);
			currentItem = null;
		} else if (inSource == false && localName.equals("title")) {
			if (this.currentItem != null) {
				this.currentItem.title = text.toString().trim();
			}
		} else if (feedType == FeedType.RSS && localName.equals("link")) {
			// Only the first RSS link is kept.
			if (this.currentItem != null && this.currentItem.link == null) {
				this.currentItem.link = text.toString().trim();
			}
		} else if (localName.equals("description") || localName.equals("summary")) {
			if (this.currentItem != null) {
				this.currentItem.content = text.toString().trim();
			}
		} else if (feedType == FeedType.ATOM && localName.equals("content")) {
			// Atom content fills only an empty slot, while description or summary always overwrite
			// it, so a summary wins whichever order they come in.
			if (currentItem != null && currentItem.content == null) {
				currentItem.content = text.toString().trim();
			}
		} else if (localName.equals("source")) {
			inSource = false;
		}
	}

	public void startElement(String uri, String localName, String qName,
		Attributes attrs) {

		if (localName.equals("channel")) {
			feedType = FeedType.RSS;
			this.feeds = new ArrayList();
		} else if (localName.equals("feed")) {
			feedType = FeedType.ATOM;
			this.feeds = new ArrayList();
		} else if (localName.equals("item") || localName.equals("entry")) {
			this.currentItem = new FeedItem();
		} else if (feedType == FeedType.ATOM && inSource == false && localName.equals("link")) {
			if (currentItem != null
					&& (attrs.getValue("rel") == null || attrs.getValue("rel").equals("self") || attrs
					    .getValue("rel").equals("alternate"))) {
				currentItem.link = attrs.getValue("href");
			}
		} else if (localName.equals("source")) {
			inSource = true;
		}

		// The buffer is reset at every start tag, so at an end tag it holds only the text since
		// the last opening tag, which is the content of a leaf element.
		this.text = new StringBuilder();
	}
}
