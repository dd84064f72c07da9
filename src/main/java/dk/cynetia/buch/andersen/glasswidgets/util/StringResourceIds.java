/*
 * Integer string-resource identifiers, passed to Context.getString. TimeZones uses
 * default_timezone_label for its "Default" entry. ModernCalendarProvider uses
 * calendar_unnamed_calendar_entry as the label for calendars with no name.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

public final class StringResourceIds {

	/**
	 * Each value must match a string in the packaged resources. If it doesn't, getString throws
	 * Resources.NotFoundException.
	 */
	public final static int forecast_weather_source = 2131099778;
	public final static int forecast_location_gps = 2131099775;
	public final static int forecast_no_data_error = 2131099776;
	public final static int forecast_label = 2131099774;
	public final static int news_feed_picker_error_invalid_feed_url = 2131099797;
	public final static int news_feed_picker_delete_feed_button_symbol = 2131099796;
	public final static int news_feed_picker_default = 2131099648;
	public final static int news_feed_picker_title = 2131099801;
	public final static int news_feed_picker_local_feed_category = 2131099799;
	public final static int news_feed_picker_google_feed_category = 2131099798;
	public final static int news_feed_picker_other_feed_category = 2131099800;
	public final static int news_feed_picker_custom_feed_category = 2131099788;
	public final static int news_feed_picker_custom_feeds_separator = 2131099789;
	public final static int news_feed_picker_add_google_feed_buton_title = 2131099786;
	public final static int news_feed_picker_add_rss_feed_buton_title = 2131099787;
	public final static int news_feed_picker_custom_google_feed_title = 2131099792;
	public final static int news_feed_picker_custom_label_hint = 2131099793;
	public final static int news_feed_picker_custom_google_feed_hint = 2131099791;
	public final static int news_feed_picker_custom_rss_feed_title = 2131099795;
	public final static int news_feed_picker_custom_rss_feed_hint = 2131099794;
	public final static int news_feed_picker_custom_google_feed_base_url = 2131099790;
	public final static int news_feed_picker_add_feed_button_symbol = 2131099785;
	public final static int forecast_day1_contentDescription = 2131099769;
	public final static int forecast_day2_contentDescription = 2131099770;
	public final static int forecast_day3_contentDescription = 2131099771;
	public final static int forecast_day4_contentDescription = 2131099772;
	public final static int error_unable_to_open_market = 2131099768;
	public final static int forecast_fetching_weather_data = 2131099773;
	public final static int news_error_no_browser = 2131099784;
	public final static int app_picker_title = 2131099695;
	public final static int app_picker_item_contentdescription = 2131099694;
	public final static int forecast_no_location_error = 2131099777;

	/**
	 * Label of the "Default" entry that TimeZones.getTimeZoneOptions puts at the top of the list.
	 */
	public final static int default_timezone_label = 2131099766;

	/**
	 * A blank final assigned in the static block is not a compile-time constant. Callers therefore
	 * read it from this class when it runs, instead of having the number inlined the way the other
	 * fields are.
	 */
	public final static int calendar_unnamed_calendar_entry;
	public final static int locked_preference_summary = 2131099779;

	static {
		// Runs once, when the class is first initialised, before any caller can read the field.
		calendar_unnamed_calendar_entry = 2131099724;
	}
}
