package dk.cynetia.buch.andersen.glasswidgets.util.cache;

import android.net.Uri;

/**
 * A position table. For each widget and position type, it holds one position
 * value.
 */
public final class PositionTable implements CacheColumns {
	
	/**
	 * This is also the URI path segment. A widget has at most one row per position type, because
	 * insert deletes the previous one first.
	 */
	public static final String TABLE_NAME = "position";
	/**
	 * PROJECTION holds only the value column, which getPositionValue reads by index 0.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/dk.glasswidgets." + TABLE_NAME;
	
	/**
	 * The content URI for this table. The items of a widget are accessed by
	 * appending the app widget id.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ CacheContract.AUTHORITY + "/" + TABLE_NAME);
	
	/**
	 * The column used for storing the position type.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String ITEM_TYPE = "position_type";
	
	/**
	 * The column used for storing the position value.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String ITEM_VALUE = "position_value";
	
	/**
	 * A projection containing the value column.
	 */
	public static final String[] PROJECTION = {
		ITEM_VALUE
	};

}
