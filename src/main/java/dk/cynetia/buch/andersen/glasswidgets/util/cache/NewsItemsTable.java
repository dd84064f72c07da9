package dk.cynetia.buch.andersen.glasswidgets.util.cache;

import android.net.Uri;

/**
 * A news item table. Each row holds one news item of a widget. Updating the
 * news items of a widget is done by bulk-inserting all of them, which replaces
 * the existing ones.
 */
public final class NewsItemsTable implements CacheColumns {
	
	/**
	 * This name is both the SQL table name and the URI path segment the provider matches on.
	 * Renaming it changes both the schema and the content URIs.
	 */
	public static final String TABLE_NAME = "news_items";
	/**
	 * A "dir" type, because a widget URI yields all of that widget's items. PROJECTION's order
	 * matters: getNewsItem reads title, link and content by index 0, 1 and 2.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/dk.glasswidgets.newsitems";
	
	/**
	 * The content URI for this table. The items of a widget are accessed by
	 * appending the app widget id.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ CacheContract.AUTHORITY + "/" + TABLE_NAME);
	
	/**
	 * The column used for storing the zero-based index of a news item.
	 * <P>
	 * Type: INTEGER
	 * </P>
	 */
	public static final String ITEM_INDEX = "news_item_index";

	/**
	 * The column used for storing the title of a news item.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String ITEM_TITLE = "news_item_title";
	
	/**
	 * The column used for storing the link of a news item.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String ITEM_LINK = "news_item_link";
	
	/**
	 * The column used for storing the content of a news item.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String ITEM_CONTENT = "news_item_content";
	
	/**
	 * A projection containing the title, link and content columns.
	 */
	public static final String[] PROJECTION = {
		ITEM_TITLE,
		ITEM_LINK,
		ITEM_CONTENT
	};
	
}
