/*
 * Downloads a feed over HTTP, parses it with FeedXmlHandler and turns the HTML in each item's
 * title and content into plain text; it can also open an item's link in a browser. getInstance
 * creates a single instance lazily, and that instance holds no state. fetchFeed returns null on
 * any failure, so callers must check the result.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import dk.cynetia.buch.andersen.glasswidgets.util.StringResourceIds;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NewsFeedFetcher {
	private static NewsFeedFetcher instance;

	private NewsFeedFetcher() {
	}

	public static NewsFeedFetcher getInstance() {
		if (instance == null) {
			instance = new NewsFeedFetcher();
		}
		return instance;
	}

	private List parseFeed(InputStream stream) throws IOException,
			ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness SAX passes the local name, which FeedXmlHandler matches on, so
		// prefixed tags still match.
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		FeedXmlHandler feedXmlHandler = new FeedXmlHandler();
		parser.parse(new InputSource(stream), feedXmlHandler);

		// Null when the document has neither a "channel" nor a "feed" element.
		return feedXmlHandler.getFeeds();
	}

	private void decodeHtmlFields(List items) {
		if (items != null) {
			for (Object item : items) {
				// Every item is treated as a FeedItem, which is the only type FeedXmlHandler adds.
				FeedItem feed = (FeedItem) item;
				feed.title = stripHtml(feed.title);
				feed.content = stripHtml(feed.content);
			}
		}
	}

	private String stripHtml(String value) {
		// Null becomes an empty string, so after decoding the title and content are never null.
		if (value == null) {
			return "";
		}
		Spanned spanned = Html.fromHtml(value, null, null);
		if (spanned == null) {
			return "";
		}
		String str = spanned.toString();
		// Drop object replacement characters left behind by embedded images
		str = str.replaceAll("\ufffc", "");
		return str.trim();
	}

	private void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	public List fetchFeed(String feedUrl) {
		List feeds = null;
		InputStream is = null;
		try {
			URLConnection conn = new URL(feedUrl).openConnection();
			// Timeouts are in milliseconds, so connecting and each read give up after four
			// seconds.
			conn.setConnectTimeout(4000);
			conn.setReadTimeout(4000);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			is = conn.getInputStream();
			feeds = parseFeed(is);
			decodeHtmlFields(feeds);
		} catch (MalformedURLException e) {
			feeds = null;
			Log.e("GlassWidgets", "Invalid URL: " + feedUrl, e);
		} catch (Exception e) {
			feeds = null;
			Log
					.e("GlassWidgets",
							"Fetching news failed for URL: " + feedUrl, e);
		} finally {
			closeQuietly(is);
		}

		return feeds;
	}

	public void openItem(Context context, FeedItem item) {
		if (item == null)
			return;
		openUrl(context, item.link);
	}

	public void openUrl(Context context, String url) {
		if (url == null || url.length() == 0) {
			Log.w("GlassWidgets",
					"Cannot open news. The link is empty.");
			return;
		}
		Uri uri = Uri.parse(url);
		Log.i("GlassWidgets", "Open news with URI: "
				+ uri.toString());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// The context may not be an activity, and starting an activity from outside one requires a
		// new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context,
					context.getString(StringResourceIds.news_error_no_browser),
					Toast.LENGTH_SHORT).show();
		}
	}
}
