/*
 * Holds fixed integer ids for view ids, each meant to equal the id the resource build assigns to
 * the name in its trailing comment. Views found with these ids get the wrong view, or none, if a
 * constant drifts from the real id.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

/**
 * Resource ids for R.id values
 */
public final class IdResources
{
	/**
	 * Ids for the forecast screen's header: background, location, current temperature and
	 * condition, timestamp and source.
	 */
	public static final int forecast_background                      =        2131361821; // <id name="forecast_background">
	public static final int forecast_location                        =        2131361822; // <id name="forecast_location">
	public static final int forecast_current_weather_temperature     =        2131361823; // <id name="forecast_current_weather_temperature">
	public static final int forecast_current_weather_condition       =        2131361824; // <id name="forecast_current_weather_condition">
	public static final int forecast_weather_timestamp               =        2131361825; // <id name="forecast_weather_timestamp">
	public static final int forecast_weather_source                  =        2131361826; // <id name="forecast_weather_source">
	/**
	 * A view switcher, a progress bar and a status view, whose ids come right after the header
	 * ids.
	 */
	public static final int forecast_view_switcher                   =        2131361827; // <id name="forecast_view_switcher">
	public static final int progressbar                              =        2131361828; // <id name="progressbar">
	public static final int forecast_status                          =        2131361829; // <id name="forecast_status">
	/**
	 * Three repeated day slots, each with day, temperature and condition ids numbered 1 to 3; the
	 * three ids for one slot are consecutive.
	 */
	public static final int day1                                     =        2131361830; // <id name="day1">
	public static final int temperature1                             =        2131361831; // <id name="temperature1">
	public static final int condition1                               =        2131361832; // <id name="condition1">
	public static final int day2                                     =        2131361833; // <id name="day2">
	public static final int temperature2                             =        2131361834; // <id name="temperature2">
	public static final int condition2                               =        2131361835; // <id name="condition2">
	public static final int day3                                     =        2131361836; // <id name="day3">
	public static final int temperature3                             =        2131361837; // <id name="temperature3">
	public static final int condition3                               =        2131361838; // <id name="condition3">
	/**
	 * Icon and label ids for one app entry, declared with lower numbers than the forecast ids
	 * above them.
	 */
	public static final int app_icon                                 =        2131361808; // <id name="app_icon">
	public static final int app_label                                =        2131361809; // <id name="app_label">
	public static final int title                                    =        2131361846; // <id name="title">
	/**
	 * Ids for the news add button and its title; the constant name is spelled news_add_buton_title
	 * and must be used as written.
	 */
	public static final int news_add_button                          =        2131361844; // <id name="news_add_button">
	public static final int news_add_buton_title                     =        2131361845; // <id name="news_add_buton_title">
	public static final int news_feed_delete_button                  =        2131361849; // <id name="news_feed_delete_button">
	public static final int news_custom_feed_label                   =        2131361851; // <id name="news_custom_feed_label">
	/**
	 * The title id is one below the label id, though it is declared after it.
	 */
	public static final int news_custom_feed_title                   =        2131361850; // <id name="news_custom_feed_title">
	public static final int news_custom_feed_url                     =        2131361852; // <id name="news_custom_feed_url">
	public static final int news_custom_feed_radio                   =        2131361853; // <id name="news_custom_feed_radio">
	/**
	 * Label and url-or-subject ids, whose numbers fall just below news_feed_delete_button.
	 */
	public static final int custom_label                             =        2131361847; // <id name="custom_label">
	public static final int custom_url_or_subject                    =        2131361848; // <id name="custom_url_or_subject">
}
