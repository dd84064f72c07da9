/*
 * Checks the news feed picker: its list of add buttons, custom feeds and built-in feeds; adding
 * and deleting custom feeds across openings; rejecting a bad address; and handing a chosen
 * definition back to the news and all-in-one settings screens. Rows are identified by their texts:
 * rows turns each one into a key, click finds a row by that key and clicks it, and add drives an
 * add button's dialog. pickFrom follows a settings screen's request into a picker built from the
 * same intent and returns its result. The tests then close the screen and check the stored
 * preference and the widget.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.app;
import static dk.cynetia.buch.andersen.glasswidgets.WidgetHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.WidgetHost;
import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneConfigureActivity;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsConfigureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedPickerActivityTest {

	static final String TECH = "Tech News|Tech|http://feeds.example/tech.atom";

	static ActivityController<NewsFeedPickerActivity> open(String current) {
		// The current definition goes in the newsFeedDefinition extra, which the picker uses to
		// check the matching row.
		Intent intent = new Intent(app(), NewsFeedPickerActivity.class).putExtra("newsFeedDefinition", current);
		return Robolectric.buildActivity(NewsFeedPickerActivity.class, intent).setup();
	}

	static View row(NewsFeedPickerActivity picker, int position) {
		ListView list = picker.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	/** Each row's add button or first text, in list order. */
	static List<String> rows(NewsFeedPickerActivity picker) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < picker.getListAdapter().getCount(); i++) {
			List<String> texts = texts(row(picker, i));
			// Add-button rows start with a + text, so their key is + and their label, as in + Add
			// RSS feed; other rows are keyed by their first text, which is the title for a feed
			// and the header text for a header.
			result.add(texts.get(0).equals("+") ? "+ " + texts.get(1) : texts.get(0));
		}
		return result;
	}

	static void click(NewsFeedPickerActivity picker, String firstText) {
		// indexOf gives the first row with that key, so if two rows share a title the earlier one
		// is clicked.
		int position = rows(picker).indexOf(firstText);
		picker.getListView().performItemClick(row(picker, position), position, position);
	}

	/** Adds a feed through the add button's dialog. */
	static void add(NewsFeedPickerActivity picker, String button, String label, String urlOrTerms) {
		click(picker, button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.custom_label)).setText(label);
		((EditText) dialog.findViewById(R.id.custom_url_or_subject)).setText(urlOrTerms);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the positive button's work and any list update finish before
		// the caller reads the rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the picker a settings screen asked for, picks the feed and returns the result to the screen. */
	static void pickFrom(Activity settings, String title, int requestCode, String current) {
		PreferenceActivity screen = (PreferenceActivity) settings;
		screen.findPreference("news_feeds_key").performClick(screen.getPreferenceScreen());
		IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		// The request code tells which screen asked (2 for news, 6 for all-in-one in the tests
		// below), and the extra carries the currently stored definition.
		assertEquals(requestCode, started.requestCode);
		assertEquals(current, started.intent.getStringExtra("newsFeedDefinition"));

		NewsFeedPickerActivity picker = Robolectric.buildActivity(NewsFeedPickerActivity.class, started.intent).setup().get();
		click(picker, title);
		// A valid pick finishes the picker at once; its result intent is then handed to the
		// settings screen.
		assertTrue(picker.isFinishing());
		shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	@Test
	public void listsAddButtonsCustomAndArrayFeedsWithTheCurrentOneChecked() {
		NewsFeedPickerActivity picker = open(TECH).get();

		// The order is the two add buttons, the Your feeds header, then built-in groups each under
		// its own header; Tech News at row 7 matches the current definition, so its radio is
		// checked, while Local News at row 9 is not.
		assertEquals(Arrays.asList("+ Add RSS feed", "+ Add news search", "Your feeds", "News topics", "Top Stories",
				"Science", "Other feeds", "Tech News", "Local news", "Local News"), rows(picker));
		// A feed row shows its title, label and address in that order.
		assertEquals(Arrays.asList("Tech News", "Tech", "http://feeds.example/tech.atom"), texts(row(picker, 7)));
		assertTrue(((RadioButton) row(picker, 7).findViewById(R.id.news_custom_feed_radio)).isChecked());
		assertFalse(((RadioButton) row(picker, 9).findViewById(R.id.news_custom_feed_radio)).isChecked());
	}

	@Test
	public void customFeedsAreAddedThroughTheDialogsDeletedAndKeptAcrossOpenings() {
		ActivityController<NewsFeedPickerActivity> first = open(TECH);
		add(first.get(), "+ Add RSS feed", "Mine", "http://feeds.example/local.rss");
		// Newer custom feeds go first under Your feeds, so the later Bikes sits at row 3 above
		// Mine, and custom rows add an X delete button; a news search turns its terms into a
		// search address with spaces as +.
		add(first.get(), "+ Add news search", "Bikes", "electric bikes");
		assertEquals(Arrays.asList("Bikes", "Bikes", "http://news.example/rss/search?q=electric+bikes", "X"), texts(row(first.get(), 3)));
		assertEquals(Arrays.asList("Mine", "Mine", "http://feeds.example/local.rss", "X"), texts(row(first.get(), 4)));
		// Destroying the activity and reopening it shows that the custom feeds are kept beyond one
		// activity instance.
		first.pause().stop().destroy();

		ActivityController<NewsFeedPickerActivity> second = open(TECH);
		assertEquals(Arrays.asList("Your feeds", "Bikes", "Mine", "News topics"), rows(second.get()).subList(2, 6));
		// Row 3 is Bikes; its delete button removes it at once, and the third opening confirms the
		// deletion was stored.
		row(second.get(), 3).findViewById(R.id.news_feed_delete_button).performClick();
		assertEquals(Arrays.asList("Your feeds", "Mine", "News topics"), rows(second.get()).subList(2, 5));
		second.pause().stop().destroy();

		assertEquals(Arrays.asList("Your feeds", "Mine", "News topics"), rows(open(TECH).get()).subList(2, 5));
	}

	@Test
	public void pickingAnInvalidFeedToastsAndAValidOneReturnsItsDefinition() {
		NewsFeedPickerActivity picker = open(TECH).get();
		// The dialog accepts an address without a scheme, but picking that feed shows a toast and
		// leaves the picker open.
		add(picker, "+ Add RSS feed", "Broken", "feeds.example/world.rss");

		click(picker, "Broken");
		assertEquals("Invalid feed address", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		click(picker, "Local News");
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The result joins title, label and address with pipes.
		assertEquals("Local News|Local|http://feeds.example/local.rss", shadowOf(picker).getResultIntent().getStringExtra("newsFeedDefinition"));
	}

	@Test
	public void newsSettingsStoreThePickedFeedAndTheWidgetShowsIt() {
		WidgetHost.server();
		int id = WidgetHost.place(NewsAppWidgetProvider.class, R.layout.widget_split);
		ActivityController<NewsConfigureActivity> settings = WidgetHost.settings(NewsConfigureActivity.class, id);

		// Nothing has been chosen yet, so the screen starts the picker with the default feed as
		// the current definition.
		pickFrom(settings.get(), "Tech News", 2, app().getString(R.string.default_news_feed));
		settings.pause().stop();
		WidgetHost.runServices();

		assertEquals(TECH, app().getSharedPreferences(NewsConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE).getString("news_feeds_key" + id, null));
		assertEquals(Arrays.asList("Tech"), texts(id, R.id.LeftPanel));
		assertEquals("1/2: Battery lasts a week A new cell chemistry doubles capacity.", texts(id, R.id.feed).get(0));
	}

	@Test
	public void allInOneSettingsStoreThePickedFeedAndTheWidgetShowsIt() {
		WidgetHost.server();
		int id = WidgetHost.place(AllInOneAppWidgetProvider.class, R.layout.all_in_one_widget);
		ActivityController<AllInOneConfigureActivity> settings = WidgetHost.settings(AllInOneConfigureActivity.class, id);

		pickFrom(settings.get(), "Science", 6, app().getString(R.string.default_news_feed));
		settings.pause().stop();
		WidgetHost.runServices();

		String stored = app().getSharedPreferences(AllInOneConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE).getString("news_feeds_key" + id, null);
		// The all-in-one widget shows the feed's label in its bottom-left panel and the first item
		// in its feed line.
		assertEquals("Science|Science|http://news.example/rss/science.xml", stored);
		assertEquals(Arrays.asList("Science"), texts(id, R.id.panelBottomLeft));
		assertEquals("1/2: Science: first headline First story of the Science feed.", texts(id, R.id.feed).get(0));
	}
}
