/*
 * Holds fixed integer ids for array resources, each meant to equal the id the resource build
 * assigns to the array named in its trailing comment, so lookups break if the two drift apart.
 * Most arrays come as a display list paired with a values list, the shape a ListPreference reads
 * as entries and entry values. If a pair feeds ListPreferenceMultiSelect, both lists must be
 * non-null and the same length, or its dialog throws IllegalStateException. The ids do not follow
 * declaration order, so one constant never tells you the value of its neighbour.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

/**
 * Resource ids for R.array values
 */
public final class ArrayResources
{
	/**
	 * Display list and values list for the empty choice are separate ids; here the values id is
	 * one above the display id.
	 */
	public static final int empty_list                               =        2131034129; // <array name="empty_list">
	public static final int empty_list_values                        =        2131034130; // <array name="empty_list_values">
	/**
	 * For scroll intervals the values id is one below the display id, the reverse of empty_list,
	 * so copy each id exactly rather than by pattern.
	 */
	public static final int scroll_intervals                         =        2131034142; // <array name="scroll_intervals">
	public static final int scroll_interval_values                   =        2131034141; // <array name="scroll_interval_values">
	/**
	 * Refresh intervals have their own pair, again with the values id one below the display id.
	 */
	public static final int refresh_intervals                        =        2131034140; // <array name="refresh_intervals">
	public static final int refresh_interval_values                  =        2131034139; // <array name="refresh_interval_values">
	/**
	 * Weather refresh intervals are a separate pair from the general refresh intervals above, so
	 * each can list different choices.
	 */
	public static final int weather_refresh_intervals                =        2131034148; // <array name="weather_refresh_intervals">
	public static final int weather_refresh_interval_values          =        2131034147; // <array name="weather_refresh_interval_values">
	/**
	 * Temperature unit names and their stored values.
	 */
	public static final int temperature_units                        =        2131034144; // <array name="temperature_units">
	public static final int temperature_unit_values                  =        2131034143; // <array name="temperature_unit_values">
	/**
	 * Each widget gets four ids: entries and values for the left panel, then the same for the
	 * right panel.
	 */
	public static final int clock_left_panel_content_entries         =        2131034123; // <array name="clock_left_panel_content_entries">
	public static final int clock_left_panel_content_values          =        2131034124; // <array name="clock_left_panel_content_values">
	public static final int clock_right_panel_content_entries        =        2131034125; // <array name="clock_right_panel_content_entries">
	public static final int clock_right_panel_content_values         =        2131034126; // <array name="clock_right_panel_content_values">
	public static final int allinone_left_panel_content_entries      =        2131034113; // <array name="allinone_left_panel_content_entries">
	public static final int allinone_left_panel_content_values       =        2131034114; // <array name="allinone_left_panel_content_values">
	public static final int allinone_right_panel_content_entries     =        2131034115; // <array name="allinone_right_panel_content_entries">
	public static final int allinone_right_panel_content_values      =        2131034116; // <array name="allinone_right_panel_content_values">
	public static final int news_left_panel_content_entries          =        2131034134; // <array name="news_left_panel_content_entries">
	public static final int news_left_panel_content_values           =        2131034135; // <array name="news_left_panel_content_values">
	public static final int news_right_panel_content_entries         =        2131034136; // <array name="news_right_panel_content_entries">
	public static final int news_right_panel_content_values          =        2131034137; // <array name="news_right_panel_content_values">
	public static final int calendar_left_panel_content_entries      =        2131034119; // <array name="calendar_left_panel_content_entries">
	public static final int calendar_left_panel_content_values       =        2131034120; // <array name="calendar_left_panel_content_values">
	public static final int calendar_right_panel_content_entries     =        2131034121; // <array name="calendar_right_panel_content_entries">
	public static final int calendar_right_panel_content_values      =        2131034122; // <array name="calendar_right_panel_content_values">
	/**
	 * Detail-level choices, as a display list and values list for calendar and then for news.
	 */
	public static final int calendar_details                         =        2131034117; // <array name="calendar_details">
	public static final int calendar_details_values                  =        2131034118; // <array name="calendar_details_values">
	public static final int news_details                             =        2131034132; // <array name="news_details">
	public static final int news_details_values                      =        2131034133; // <array name="news_details_values">
	/**
	 * Format pairs list the display id first, but its number is one above the values id.
	 */
	public static final int time_formats                             =        2131034146; // <array name="time_formats">
	public static final int time_format_values                       =        2131034145; // <array name="time_format_values">
	public static final int date_formats                             =        2131034128; // <array name="date_formats">
	public static final int date_format_values                       =        2131034127; // <array name="date_format_values">
	/**
	 * Feed lists stand alone, with no matching values array declared here.
	 */
	public static final int google_news_feeds                        =        2131034131; // <array name="google_news_feeds">
	public static final int other_news_feeds                         =        2131034138; // <array name="other_news_feeds">
	public static final int local_news_feeds                         =        2131034112; // <array name="local_news_feeds">
}
