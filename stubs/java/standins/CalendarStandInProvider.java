/*
 * Stand-in for Android's calendar provider (content://com.android.calendar), which belongs to the
 * device. A plain SQLite-backed ContentProvider that the start and the tests register under that
 * authority (Robolectric.setupContentProvider) and fill with their own calendars and events:
 * - calendars: insert and query (_id, name);
 * - events: insert (calendar_id, title, eventLocation, allDay, dtstart, dtend in milliseconds);
 *   each insert notifies content://com.android.calendar/events;
 * - instances/when/<begin>/<end>: one instance per event that overlaps the window, with the
 *   columns of CalendarContract.Instances (event_id, begin, end, startDay, startMinute, endDay,
 *   endMinute as local Julian days and minutes), filtered by the caller's selection and ordered by
 *   its sort order, which may end in "limit offset,count". Recurring events are not expanded.
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.TimeZone;

public class CalendarStandInProvider extends ContentProvider {

	public static final String AUTHORITY = "com.android.calendar";
	public static final Uri CALENDARS_URI = Uri.parse("content://" + AUTHORITY + "/calendars");
	public static final Uri EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/events");

	private static final int CALENDARS = 1;
	private static final int EVENTS = 2;
	private static final int INSTANCES = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(AUTHORITY, "events", EVENTS);
		MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
						+ " eventLocation TEXT, allDay INTEGER, dtstart INTEGER, dtend INTEGER,"
						+ " startDay INTEGER, startMinute INTEGER, endDay INTEGER, endMinute INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String columns = projection == null ? "*" : TextUtils.join(", ", projection);
		String table;
		String where = selection;
		String[] args = selectionArgs;
		switch (MATCHER.match(uri)) {
		case CALENDARS:
			table = "calendars";
			break;
		case EVENTS:
			table = "events";
			break;
		case INSTANCES:
			// An instance overlaps the window [begin, end) given by the last two path segments.
			table = "(SELECT _id AS event_id, calendar_id, title, eventLocation, allDay,"
					+ " dtstart AS begin, dtend AS end, startDay, startMinute, endDay, endMinute FROM events"
					+ " WHERE dtstart < ? AND dtend > ?)";
			String[] window = { uri.getPathSegments().get(3), uri.getPathSegments().get(2) };
			args = selectionArgs == null ? window : concat(window, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String sql = "SELECT " + columns + " FROM " + table
				+ (TextUtils.isEmpty(where) ? "" : " WHERE " + where)
				+ (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
		Cursor cursor = db.rawQuery(sql, args);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	private static String[] concat(String[] first, String[] second) {
		String[] result = new String[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		switch (MATCHER.match(uri)) {
		case CALENDARS:
			id = db.insert("calendars", null, values);
			break;
		case EVENTS:
			ContentValues row = new ContentValues(values);
			putDayAndMinute(row, "start", row.getAsLong("dtstart"));
			putDayAndMinute(row, "end", row.getAsLong("dtend"));
			id = db.insert("events", null, row);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/** Local Julian day and minute of the day, as the device's provider stores them. */
	private static void putDayAndMinute(ContentValues row, String prefix, long millis) {
		long gmtoff = TimeZone.getDefault().getOffset(millis) / 1000;
		Time time = new Time();
		time.set(millis);
		row.put(prefix + "Day", Time.getJulianDay(millis, gmtoff));
		row.put(prefix + "Minute", time.hour * 60 + time.minute);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = MATCHER.match(uri) == CALENDARS ? "calendars" : "events";
		int count = helper.getWritableDatabase().delete(table, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The stand-in calendar is filled by inserts only");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
