package dk.cynetia.buch.andersen.glasswidgets.util.cache;

import android.net.Uri;

/**
 * A weather forecast table. It holds the weather data of each widget.
 */
public final class WeatherTable implements CacheColumns {
	
	/**
	 * This is also the URI path segment. A widget has at most one weather row, because each insert
	 * deletes the existing one. PROJECTION's order is relied on: getWeather reads columns by index
	 * 0 to 11 in exactly that order. Adding or reordering a column means changing PROJECTION,
	 * getWeather and the CREATE TABLE together.
	 */
	public static final String TABLE_NAME = "weather";
	/**
	 * A "dir" type, like the other tables, even though a widget holds at most one weather row.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/dk.glasswidgets." + TABLE_NAME;
	
	/**
	 * The content URI for this table. The items of a widget are accessed by
	 * appending the app widget id.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ CacheContract.AUTHORITY + "/" + TABLE_NAME);
	
	/**
	 * The column used for storing the time stamp of the weather information.
	 * <P>
	 * Type: INTEGER (long)
	 * </P>
	 */
	public static final String TIMESTAMP = "timestamp";
	
	/**
	 * The column used for storing the current temperature.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String TEMP = "current_temperature";
	
	/**
	 * The column used for storing the current condition.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String CONDITION = "current_condition";
	
	/**
	 * The column used for storing the first weekday.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String F1_DAY = "forecast_1_day";
	
	/**
	 * The column used for storing the temperature of the first weekday.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String F1_TEMP = "forecast_1_temp";
	
	/**
	 * The column used for storing the condition of the first weekday.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String F1_CONDITION = "forecast_1_condition";
	
	/**
	 * The column used for storing the second weekday.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String F2_DAY = "forecast_2_day";
	
	/**
	 * The column used for storing the temperature of the second weekday.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String F2_TEMP = "forecast_2_temp";
	
	/**
	 * The column used for storing the condition of the second weekday.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String F2_CONDITION = "forecast_2_condition";
	
	/**
	 * The column used for storing the third weekday.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String F3_DAY = "forecast_3_day";
	
	/**
	 * The column used for storing the temperature of the third weekday.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String F3_TEMP = "forecast_3_temp";
	
	/**
	 * The column used for storing the condition of the third weekday.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String F3_CONDITION = "forecast_3_condition";
	
	/**
	 * A projection containing all weather data columns.
	 */
	public static final String[] PROJECTION = {
		TIMESTAMP,
		TEMP,
		CONDITION,
		F1_DAY,
		F1_TEMP,
		F1_CONDITION,
		F2_DAY,
		F2_TEMP,
		F2_CONDITION,
		F3_DAY,
		F3_TEMP,
		F3_CONDITION
	};

}
