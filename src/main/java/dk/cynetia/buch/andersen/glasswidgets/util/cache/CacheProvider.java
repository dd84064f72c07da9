/*
 * Serves the three cache tables through URIs of the form table/widgetId. Every operation is
 * limited to the widget id in the last path segment: each method maps the URI to a table and adds
 * an appwidgetid filter before touching the database. Writes replace rather than append, every
 * write notifies observers, and queries register their cursor on the same URI.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.cache;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class CacheProvider extends ContentProvider {
	
	private static final int WEATHER = 1;
	private static final int NEWS_ITEMS = 3;
	private static final int POSITION = 4;
	
	private static final UriMatcher URI_MATCHER = buildUriMatcher();
	private static final HashMap PROJECTION_MAP = buildProjectionMap();
	private CacheDbHelper dbHelper;
	
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(CacheContract.AUTHORITY, WeatherTable.TABLE_NAME + "/#", WEATHER);
		matcher.addURI(CacheContract.AUTHORITY, NewsItemsTable.TABLE_NAME + "/#", NEWS_ITEMS);
		matcher.addURI(CacheContract.AUTHORITY, PositionTable.TABLE_NAME + "/#", POSITION);
		return matcher;
	}
	
	/**
	 * Only news item queries use this map, and SQLiteQueryBuilder rejects columns missing from it.
	 * A request for _count becomes COUNT(*), which returns one row holding the number of items.
	 */
	private static HashMap buildProjectionMap() {
		HashMap map = new HashMap();
		map.put(NewsItemsTable._ID, NewsItemsTable._ID);
		map.put(BaseColumns._COUNT, "COUNT(*) as _count");
		map.put(NewsItemsTable.ITEM_INDEX, NewsItemsTable.ITEM_INDEX);
		map.put(NewsItemsTable.ITEM_TITLE, NewsItemsTable.ITEM_TITLE);
		map.put(NewsItemsTable.ITEM_LINK, NewsItemsTable.ITEM_LINK);
		map.put(NewsItemsTable.ITEM_CONTENT, NewsItemsTable.ITEM_CONTENT);
		return map;
	}

	/**
	 * Replaces all of the widget's rows with values; for example, three items for widget 7 delete
	 * every row where appwidgetid=7 and then insert three rows. An exception midway rolls back to
	 * the old rows. The return value is values.length, not the number of rows db.insert wrote.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String table;
		switch (URI_MATCHER.match(uri)) {
		case WEATHER:
			table = WeatherTable.TABLE_NAME;
			break;
		case NEWS_ITEMS:
			table = NewsItemsTable.TABLE_NAME;
			break;
		case POSITION:
			table = PositionTable.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			long widgetId = ContentUris.parseId(uri);
			
			// Replace all rows of the widget in a single transaction
			db.delete(table, NewsItemsTable.APP_WIDGET_ID + "=" + widgetId, null);
			for (ContentValues cv : values) {
				// Stamps each row with the widget id from the URI, which also satisfies the NOT
				// NULL column; this changes the caller's ContentValues objects.
				cv.put(NewsItemsTable.APP_WIDGET_ID, widgetId);
				db.insert(table, null, cv);
			}
			// Without this mark, endTransaction rolls back the delete and all inserts.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return values.length;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table;
		switch (URI_MATCHER.match(uri)) {
		case WEATHER:
			table = WeatherTable.TABLE_NAME;
			break;
		case NEWS_ITEMS:
			table = NewsItemsTable.TABLE_NAME;
			break;
		case POSITION:
			table = PositionTable.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		String where = NewsItemsTable.APP_WIDGET_ID + "=" + ContentUris.parseId(uri);
		// The caller's selection is wrapped in parentheses so an OR inside it cannot widen the
		// match beyond this widget's rows.
		if (selection != null) {
			where += " AND (" + selection + ")";
		}
		int numAffected = db.delete(table, where, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return numAffected;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case WEATHER:
			return WeatherTable.CONTENT_TYPE;
		case NEWS_ITEMS:
			return NewsItemsTable.CONTENT_TYPE;
		case POSITION:
			return PositionTable.CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Deletes the matching row before inserting, which keeps one row per widget for weather, and
	 * one per widget and type for positions. For news items this removes all of the widget's
	 * items, so several items must go through bulkInsert.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long widgetId = ContentUris.parseId(uri);
		String table;
		String where;
		switch (URI_MATCHER.match(uri)) {
		case WEATHER:
			table = WeatherTable.TABLE_NAME;
			where = NewsItemsTable.APP_WIDGET_ID + "=" + widgetId;
			break;
		case NEWS_ITEMS:
			table = NewsItemsTable.TABLE_NAME;
			where = NewsItemsTable.APP_WIDGET_ID + "=" + widgetId;
			break;
		case POSITION:
			table = PositionTable.TABLE_NAME;
			// getAsInteger returns null when ITEM_TYPE is absent, and unboxing then throws
			// NullPointerException, so position inserts must carry a type.
			int type = values.getAsInteger(PositionTable.ITEM_TYPE);
			where = PositionTable.APP_WIDGET_ID + "=" + widgetId
					+ " AND " + PositionTable.ITEM_TYPE + "=" + type;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(table, where, null);
		values.put(NewsItemsTable.APP_WIDGET_ID, widgetId);
		long rowId = db.insert(table, null, values);
		// SQLiteDatabase.insert returns -1 on failure. On success, row 42 of widget 7 yields a URI
		// like .../position/7/42, and that URI is notified.
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new CacheDbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case WEATHER:
			queryBuilder.setTables(WeatherTable.TABLE_NAME);
			break;
		case NEWS_ITEMS:
			queryBuilder.setTables(NewsItemsTable.TABLE_NAME);
			// The projection map is set only for news items, which is what lets countNewsItems ask
			// for _count.
			queryBuilder.setProjectionMap(PROJECTION_MAP);
			break;
		case POSITION:
			queryBuilder.setTables(PositionTable.TABLE_NAME);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String where = NewsItemsTable.APP_WIDGET_ID + "=" + ContentUris.parseId(uri);
		if (selection != null) {
			where += " AND (" + selection + ")";
		}
		Cursor cursor = queryBuilder.query(db, projection, where, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table;
		switch (URI_MATCHER.match(uri)) {
		case WEATHER:
			table = WeatherTable.TABLE_NAME;
			break;
		case NEWS_ITEMS:
			table = NewsItemsTable.TABLE_NAME;
			break;
		case POSITION:
			table = PositionTable.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		String where = NewsItemsTable.APP_WIDGET_ID + "=" + ContentUris.parseId(uri);
		if (selection != null) {
			where += " AND (" + selection + ")";
		}
		int numAffected = db.update(table, values, where, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return numAffected;
	}

}
