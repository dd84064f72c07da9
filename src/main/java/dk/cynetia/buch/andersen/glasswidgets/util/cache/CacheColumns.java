package dk.cynetia.buch.andersen.glasswidgets.util.cache;

import android.provider.BaseColumns;

/**
 * Columns shared by the cache tables.
 */
public interface CacheColumns extends BaseColumns {

	/**
	 * The column used for storing the app widget id that a row belongs to.
	 * <P>
	 * Type: INTEGER
	 * </P>
	 */
	String APP_WIDGET_ID = "appwidgetid";

}
