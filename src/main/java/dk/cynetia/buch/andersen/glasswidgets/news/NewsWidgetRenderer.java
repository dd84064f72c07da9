/*
 * Draws a news widget from its saved settings and cached news. updateWidget builds a fresh
 * RemoteViews from the split layout, lets renderWidget fill it, and pushes it to AppWidgetManager,
 * replacing the widget's whole view. renderWidget picks a hint, a feed title or a hidden state for
 * the left panel, and a hint, a news item or a hidden state for the right. It then applies the
 * background colour and the config and reload buttons, whose clicks go back to NewsService as
 * pending intents.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.WidgetIntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheStore;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.FeedItem;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.FeedItemWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.MessageWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.TextWidget;
import dk.cynetia.buch.andersen.glasswidgets.util.widgets.TitleWidget;

public class NewsWidgetRenderer {

	public static void renderWidget(Context context, SharedPreferences prefs, WidgetIntentFactory intentFactory, RemoteViews views, boolean isWorking, int appWidgetId) {

		String leftPanel = prefs.getString("left_panel_content_key" + appWidgetId, "hint");
		String rightPanel = prefs.getString("right_panel_content_key" + appWidgetId, "hint");
		String details = prefs.getString("details_key" + appWidgetId, "headlines_and_content");

		// Default colours come from resources when the widget has none saved, matching the
		// defaults the configuration screen loads.
		int backgroundColor = prefs.getInt("background_color_key" + appWidgetId, context.getResources().getColor(R.color.default_background));
		int textColor = prefs.getInt("text_color_key" + appWidgetId, context.getResources().getColor(R.color.default_text));

		PendingIntent configIntent = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.open.preferences");
		PendingIntent reloadIntent = intentFactory.createPendingIntent(NewsService.ACTION_REFRESH_USER);
		PendingIntent initIntent = intentFactory.createPendingIntent(NewsService.ACTION_INIT);
		PendingIntent backwardIntent = intentFactory.createPendingIntent(NewsService.ACTION_SCROLL_BACK);
		PendingIntent forwardIntent = intentFactory.createPendingIntent(NewsService.ACTION_SCROLL_FORWARD);

		// The reload icon stays blank (0) unless a refresh is running or a hint is shown.
		// configIcon is likewise set to the config drawable only by the hint branches.
		int reloadIcon = 0;
		
		if (isWorking) {
			reloadIcon = R.drawable.ic_widget_refresh;
		}

		// Prevent bad combinations - fall back to hints when both panels are
		// hidden.
		if (leftPanel.equals("hide") && rightPanel.equals("hide")) {
			// Turning both panels into 'hint' also makes the config and reload icons appear
			// through the hint branches.
			leftPanel = "hint";
			rightPanel = "hint";
		}

		int configIcon;

		if (leftPanel.equals("hint")) {
			// Show default configuration hint.
			TextWidget hintWidget = new TextWidget(context);
			hintWidget.setTextColor(textColor);
			// Tapping a hint sends ACTION_INIT, which fills in default panels and starts a
			// refresh.
			hintWidget.setClickIntent(initIntent);
			hintWidget.setText(context.getText(R.string.hint_read_left));
			hintWidget.fillContainer(views, R.id.LeftPanel);
			configIcon = R.drawable.ic_widget_config;
			reloadIcon = R.drawable.ic_widget_refresh;

		} else if (leftPanel.equals("label")) {

			String feedLabel = NewsConfigureActivity.getFeedLabel(context, prefs, appWidgetId);
			PendingIntent openIntent = intentFactory.createPendingIntent(NewsService.ACTION_OPEN);

			TitleWidget titleWidget = new TitleWidget(context);
			titleWidget.setTextColor(textColor);
			titleWidget.setClickIntent(openIntent);
			titleWidget.setText(feedLabel);
			titleWidget.fillContainer(views, R.id.LeftPanel);
			configIcon = 0;

		} else {

			// Hide the left panel
			views.setViewVisibility(R.id.LeftPanel, View.GONE);
			configIcon = 0;

		}

		// The right panel is handled after the left, so a right-side hint shows the config icon
		// even when the left branch cleared it. Other right-side choices leave the left panel's
		// icon choice in place.
		if (rightPanel.equals("hint")) {

			// Show default configuration hint.
			MessageWidget hintWidget = new MessageWidget(context);
			hintWidget.setTextColor(textColor);
			hintWidget.setClickIntent(initIntent);
			hintWidget.setText(context.getText(R.string.hint_read_right));
			hintWidget.fillContainer(views, R.id.RightPanel);
			configIcon = R.drawable.ic_widget_config;
			reloadIcon = R.drawable.ic_widget_refresh;

		} else if (rightPanel.equals("news_items")) {

			int newsItemCount = CacheStore.countNewsItems(context, appWidgetId);
			// Position and items come from the cache that NewsService refreshes and scrolls.
			// FeedItemWidget receives the count and position along with the item, and its back and
			// forward taps send the scroll actions.
			int position = CacheStore.getPositionValue(context, appWidgetId, NewsService.PANEL_RIGHT);

			FeedItem item = CacheStore.getNewsItem(context, appWidgetId, position);

			FeedItemWidget feedItemWidget = new FeedItemWidget(context);
			feedItemWidget.setTextColor(textColor);
			feedItemWidget.setIntents(backwardIntent, forwardIntent);
			feedItemWidget.setFilter(details);
			feedItemWidget.setItem(position, newsItemCount, item);
			feedItemWidget.fillContainer(views, R.id.RightPanel);

		} else {

			// Hide the right panel
			views.setViewVisibility(R.id.RightPanel, View.GONE);

		}

		// Both panels get the same colour, including one that was hidden.
		views.setInt(R.id.LeftPanel, "setBackgroundColor", backgroundColor);
		views.setInt(R.id.RightPanel, "setBackgroundColor", backgroundColor);

		views.setImageViewResource(R.id.ConfigButton, configIcon);
		views.setImageViewResource(R.id.ReloadButton, reloadIcon);

		views.setOnClickPendingIntent(R.id.ConfigButton, configIntent);
		views.setOnClickPendingIntent(R.id.ReloadButton, reloadIntent);

	}

	public static void updateWidget(Context context, boolean isRefreshing, int appWidgetId) {

		SharedPreferences settings = context.getSharedPreferences(NewsConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);
		WidgetIntentFactory widgetFactory = new WidgetIntentFactory(context, appWidgetId, NewsConfigureActivity.PREFS_NAME, NewsService.class);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_split);

		// isRefreshing selects the refresh icon: NewsService passes true before fetching and false
		// afterwards.
		renderWidget(context, settings, widgetFactory, views, isRefreshing, appWidgetId);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}
}
