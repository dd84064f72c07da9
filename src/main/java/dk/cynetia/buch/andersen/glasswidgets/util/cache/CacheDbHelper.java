/*
 * Creates the SQLite file that holds the weather, news item and position cache tables, and
 * rebuilds them when the schema version rises. Every table has an INTEGER PRIMARY KEY _id and a
 * NOT NULL appwidgetid column, and CacheProvider fills appwidgetid from the URI on each insert.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A helper for creating tables and upgrading them (dropping and then
 * regenerating them). The database is version 3.
 */
class CacheDbHelper extends SQLiteOpenHelper {
	
	public CacheDbHelper(Context c) {
		// Raising the version above 3 makes the next open run onUpgrade, which discards all cached
		// rows.
		super(c, "dk.example.glasswidgets.cache.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here is free, because readers select columns by name through each table's
		// PROJECTION and read them by position in that array.
		db.execSQL("CREATE TABLE " + WeatherTable.TABLE_NAME + " ("
				+ WeatherTable._ID + " INTEGER PRIMARY KEY,"
				+ WeatherTable.APP_WIDGET_ID + " INTEGER NOT NULL,"
				+ WeatherTable.TIMESTAMP + " INTEGER,"
				+ WeatherTable.TEMP + " TEXT,"
				+ WeatherTable.CONDITION + " TEXT,"
				+ WeatherTable.F1_DAY + " TEXT,"
				+ WeatherTable.F1_TEMP + " TEXT,"
				+ WeatherTable.F1_CONDITION + " TEXT,"
				+ WeatherTable.F2_DAY + " TEXT,"
				+ WeatherTable.F2_TEMP + " TEXT,"
				+ WeatherTable.F2_CONDITION + " TEXT,"
				+ WeatherTable.F3_DAY + " TEXT,"
				+ WeatherTable.F3_TEMP + " TEXT,"
				+ WeatherTable.F3_CONDITION + " TEXT)");
		db.execSQL("CREATE TABLE " + NewsItemsTable.TABLE_NAME + " ("
				+ NewsItemsTable._ID + " INTEGER PRIMARY KEY,"
				+ NewsItemsTable.APP_WIDGET_ID + " INTEGER NOT NULL,"
				+ NewsItemsTable.ITEM_INDEX + " INTEGER,"
				+ NewsItemsTable.ITEM_TITLE + " TEXT,"
				+ NewsItemsTable.ITEM_LINK + " TEXT,"
				+ NewsItemsTable.ITEM_CONTENT + " TEXT)");
		db.execSQL("CREATE TABLE " + PositionTable.TABLE_NAME + " ("
				+ PositionTable._ID + " INTEGER PRIMARY KEY,"
				+ PositionTable.APP_WIDGET_ID + " INTEGER NOT NULL,"
				+ PositionTable.ITEM_TYPE + " TEXT,"
				+ PositionTable.ITEM_VALUE + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int vOld, int vNew) {
		// Upgrading from any older version drops all three tables, so cached data is lost and must
		// be written again; onCreate then builds the current schema.
		db.execSQL("DROP TABLE IF EXISTS " + WeatherTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + NewsItemsTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + PositionTable.TABLE_NAME);
		onCreate(db);
	}

}
