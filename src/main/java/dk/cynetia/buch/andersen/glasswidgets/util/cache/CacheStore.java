/*
 * Gives widgets a static API for their cached weather, news items and position values. Each method
 * appends the widget id to a table's CONTENT_URI and goes through the ContentResolver, where
 * CacheProvider confines the call to that widget's rows. Setters replace earlier data rather than
 * add to it. Getters return null or 0 when nothing is stored, and they close their cursor in a
 * finally block.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.cache;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import dk.cynetia.buch.andersen.glasswidgets.util.feeds.FeedItem;

import java.util.List;

/**
 * This class provides a convenient interface for the cached data of widgets:
 * <ul>
 * <li>Weather ({@link ContentValues})</li>
 * <li>News items ({@link FeedItem})</li>
 * <li>Position values</li>
 * </ul>
 */
public class CacheStore {

	/**
	 * Returns a copy of the widget's single weather row, keyed by WeatherTable column names, or
	 * null when the row or cursor is missing.
	 */
	public static ContentValues getWeather(Context c, int widgetId) {
		Cursor cursor = null;
		try {
			Uri uri = ContentUris.withAppendedId(WeatherTable.CONTENT_URI, widgetId);
			cursor = c.getContentResolver().query(uri, WeatherTable.PROJECTION, null, null, null);
			if (cursor == null) {
				return null;
			}
			if (!cursor.moveToFirst()) {
				return null;
			}
			// The indexes 0 to 11 follow the order of WeatherTable.PROJECTION, so that array and
			// these reads must change together.
			Long timestamp = cursor.getLong(0);
			String temp = cursor.getString(1);
			String condition = cursor.getString(2);
			String f1Day = cursor.getString(3);
			String f1Temp = cursor.getString(4);
			String f1Condition = cursor.getString(5);
			String f2Day = cursor.getString(6);
			String f2Temp = cursor.getString(7);
			String f2Condition = cursor.getString(8);
			String f3Day = cursor.getString(9);
			String f3Temp = cursor.getString(10);
			String f3Condition = cursor.getString(11);
			
			ContentValues cv = new ContentValues();
			cv.put(WeatherTable.TIMESTAMP, timestamp);
			cv.put(WeatherTable.TEMP, temp);
			cv.put(WeatherTable.CONDITION, condition);
			cv.put(WeatherTable.F1_DAY, f1Day);
			cv.put(WeatherTable.F1_TEMP, f1Temp);
			cv.put(WeatherTable.F1_CONDITION, f1Condition);
			cv.put(WeatherTable.F2_DAY, f2Day);
			cv.put(WeatherTable.F2_TEMP, f2Temp);
			cv.put(WeatherTable.F2_CONDITION, f2Condition);
			cv.put(WeatherTable.F3_DAY, f3Day);
			cv.put(WeatherTable.F3_TEMP, f3Temp);
			cv.put(WeatherTable.F3_CONDITION, f3Condition);
			return cv;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Looks up the item stored at the zero-based index; an index past the stored count finds no
	 * row and returns null.
	 */
	public static FeedItem getNewsItem(Context c, int widgetId, int index) {
		Cursor cursor = null;
		try {
			Uri uri = ContentUris.withAppendedId(NewsItemsTable.CONTENT_URI, widgetId);
			String where = NewsItemsTable.ITEM_INDEX + "=" + index;
			cursor = c.getContentResolver().query(uri, NewsItemsTable.PROJECTION, where, null, null);
			if (cursor == null) {
				return null;
			}
			if (!cursor.moveToFirst()) {
				return null;
			}
			String title = cursor.getString(0);
			String link = cursor.getString(1);
			String content = cursor.getString(2);
			return new FeedItem(title, link, content);
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * The provider deletes the widget's earlier row of the same type before inserting, so each
	 * type keeps its latest value only.
	 */
	public static void setPosition(Context c, int widgetId, int type, int value) {
		ContentValues cv = new ContentValues();
		cv.put(PositionTable.ITEM_TYPE, type);
		cv.put(PositionTable.ITEM_VALUE, value);
		Uri uri = ContentUris.withAppendedId(PositionTable.CONTENT_URI, widgetId);
		c.getContentResolver().insert(uri, cv);
	}

	/**
	 * A null cv clears the widget's weather instead of storing it.
	 */
	public static void setWeather(Context c, int widgetId, ContentValues cv) {
		if (cv != null) {
			Uri uri = ContentUris.withAppendedId(WeatherTable.CONTENT_URI, widgetId);
			c.getContentResolver().insert(uri, cv);
		} else {
			Uri uri = ContentUris.withAppendedId(WeatherTable.CONTENT_URI, widgetId);
			c.getContentResolver().delete(uri, null, null);
		}
	}
	
	/**
	 * Sets the news items of a widget. If {@code items} is {@code null}, the
	 * existing news items are removed rather than updated.
	 */
	public static void setNewsItems(Context c, int widgetId, List items) {
		if (items == null) {
			Uri uri = ContentUris.withAppendedId(NewsItemsTable.CONTENT_URI, widgetId);
			c.getContentResolver().delete(uri, null, null);
		} else {
			// Each item's list position becomes its ITEM_INDEX, which getNewsItem uses to find it.
			// An empty list still goes through bulkInsert, which deletes all of the widget's items
			// and inserts none.
			ContentValues[] cvArray = new ContentValues[items.size()];
			for (int i=0; i<cvArray.length; i++) {
				FeedItem item = (FeedItem) items.get(i);
				cvArray[i] = new ContentValues();
				cvArray[i].put(NewsItemsTable.ITEM_INDEX, i);
				cvArray[i].put(NewsItemsTable.ITEM_TITLE, item.title);
				cvArray[i].put(NewsItemsTable.ITEM_LINK, item.link);
				cvArray[i].put(NewsItemsTable.ITEM_CONTENT, item.content);
			}
			Uri uri = ContentUris.withAppendedId(NewsItemsTable.CONTENT_URI, widgetId);
			c.getContentResolver().bulkInsert(uri, cvArray);
		}
	}
	
	private static void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * The provider turns _count into COUNT(*), so the single row holds the item count; for
	 * example, five stored items return 5.
	 */
	public static int countNewsItems(Context c, int widgetId) {
		Cursor cursor = null;
		try {
			Uri uri = ContentUris.withAppendedId(NewsItemsTable.CONTENT_URI, widgetId);
			cursor = c.getContentResolver().query(uri, new String[] { BaseColumns._COUNT }, null, null, null);
			if (!cursor.moveToFirst()) {
				return 0;
			}
			return cursor.getInt(0);
		} finally {
			closeCursor(cursor);
		}
	}
	
	/**
	 * Returns 0 when no value of this type is stored, so a caller cannot tell an unset position
	 * from a stored 0.
	 */
	public static int getPositionValue(Context c, int widgetId, int type) {
		Cursor cursor = null;
		try {
			Uri uri = ContentUris.withAppendedId(PositionTable.CONTENT_URI, widgetId);
			String where = PositionTable.ITEM_TYPE + "=" + type;
			cursor = c.getContentResolver().query(uri, PositionTable.PROJECTION, where, null, null);
			if (cursor == null) {
				return 0;
			}
			if (!cursor.moveToFirst()) {
				return 0;
			}
			return cursor.getInt(0);
		} finally {
			closeCursor(cursor);
		}
	}
	
	/**
	 * Clears all cached data associated with a widget: weather, news items and
	 * position values.
	 */
	public static void clearWidget(Context c, int widgetId) {
		// Each delete has a null selection, so every row of the widget in each table is removed,
		// and each table's URI is notified.
		Uri uri;
		uri = ContentUris.withAppendedId(WeatherTable.CONTENT_URI, widgetId);
		c.getContentResolver().delete(uri, null, null);
		uri = ContentUris.withAppendedId(NewsItemsTable.CONTENT_URI, widgetId);
		c.getContentResolver().delete(uri, null, null);
		uri = ContentUris.withAppendedId(PositionTable.CONTENT_URI, widgetId);
		c.getContentResolver().delete(uri, null, null);
	}
}
