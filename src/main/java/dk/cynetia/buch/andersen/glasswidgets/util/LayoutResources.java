/*
 * Holds fixed integer ids for layout resources: an app picker list row, the forecast screen, and
 * the news feed picker with its rows, add button and custom feed dialog. Each value is meant to
 * match the build-assigned id named in its comment.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

/**
 * Resource ids for R.layout values
 */
public final class LayoutResources
{
	public static final int app_picker_list_item                     =        2130903041; // <layout name="app_picker_list_item">
	public static final int forecast_activity_layout                 =        2130903044; // <layout name="forecast_activity_layout">
	public static final int news_feed_picker_add_button_layout       =        2130903046; // <layout name="news_feed_picker_add_button_layout">
	public static final int news_feed_picker_category_item_layout    =        2130903047; // <layout name="news_feed_picker_category_item_layout">
	/**
	 * Layout for the dialog that edits a custom feed, numbered between the category and feed item
	 * layouts.
	 */
	public static final int news_feed_picker_edit_custom_feed_dialog_layout        =        2130903048; // <layout name="news_feed_picker_edit_custom_feed_dialog_layout">
	public static final int news_feed_picker_feed_item_layout        =        2130903049; // <layout name="news_feed_picker_feed_item_layout">
	public static final int news_feed_picker_layout                  =        2130903050; // <layout name="news_feed_picker_layout">
}
