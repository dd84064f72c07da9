/*
 * Static helpers that let a Robolectric test play the launcher. They start the StandInServer,
 * register the calendar provider, place widgets through ShadowAppWidgetManager, and open and leave
 * settings screens. They also drain the service intents the app starts, running each through its
 * IntentService's onHandleIntent on the calling thread. Reading back walks the host's view for a
 * widget depth-first and collects the texts of visible TextViews. The server lives in one static
 * field for the whole JVM, while calendars, widgets and queued intents belong to the current
 * test's application.
 */
package dk.cynetia.buch.andersen.glasswidgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standins.CalendarStandInProvider;
import standins.StandInServer;

/**
 * Does the host's part for tests and the start: places widgets, runs the service intents the app
 * queued through the real IntentServices, and reads what a placed widget shows.
 */
public final class WidgetHost {

	/**
	 * Shared by every test in the JVM; it is set once, under the class lock, in server().
	 */
	private static StandInServer server;

	private WidgetHost() {
	}

	/** Starts the weather and feed stand-in server once per JVM and points the app at it. */
	public static synchronized StandInServer server() {
		// Only the first call starts the server; every later call returns the same instance.
		if (server == null) {
			try {
				// The File is relative to the process working directory.
				server = StandInServer.start(new File("stubs"));
			} catch (Exception e) {
				// A failed start becomes an AssertionError, so the calling test fails instead of
				// running without the server.
				throw new AssertionError("stand-in server did not start", e);
			}
			server.useAsProxy();
		}
		return server;
	}

	/** Registers the calendar stand-in under com.android.calendar; returns the new calendar's id. */
	public static long calendar(String name) {
		// The provider is registered only when no client exists for its authority. Repeated calls
		// in one test therefore add calendars to the same provider.
		if (app().getContentResolver().acquireContentProviderClient(CalendarStandInProvider.AUTHORITY) == null) {
			Robolectric.setupContentProvider(CalendarStandInProvider.class, CalendarStandInProvider.AUTHORITY);
		}
		ContentValues values = new ContentValues();
		values.put("name", name);
		Uri uri = app().getContentResolver().insert(CalendarStandInProvider.CALENDARS_URI, values);
		// The new calendar's id is parsed from the last path segment of the URI the insert
		// returns.
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** Adds an event to a calendar of the stand-in; times in milliseconds. */
	public static void event(long calendarId, String title, long start, long end, boolean allDay) {
		ContentValues values = new ContentValues();
		// The keys are the calendar event column names, and allDay is stored as 1 or 0.
		values.put("calendar_id", calendarId);
		values.put("title", title);
		values.put("allDay", allDay ? 1 : 0);
		values.put("dtstart", start);
		values.put("dtend", end);
		app().getContentResolver().insert(CalendarStandInProvider.EVENTS_URI, values);
	}

	/**
	 * Sets the framework's clock (android.* code such as Time.setToNow reads Robolectric's fixed
	 * clock, which starts in 1970) to the wall clock, as on a device; returns that time.
	 */
	public static long syncClock() {
		// Callers use the returned value as the base for their event times, so the events and the
		// framework clock agree.
		long now = System.currentTimeMillis();
		SystemClock.setCurrentTimeMillis(now);
		return now;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Looked up on every call, so it always reflects the current test's application.
	 */
	public static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	/** Places one widget of the provider (its onUpdate runs) and returns its id. */
	public static int place(Class<? extends AppWidgetProvider> provider, int initialLayout) {
		return widgets().createWidget(provider, initialLayout);
	}

	/** Opens a widget's settings screen as the host does, with the widget id in its intent. */
	public static <T extends Activity> ActivityController<T> settings(Class<T> type, int appWidgetId) {
		// EXTRA_APPWIDGET_ID in the starting intent is how a configure activity learns which
		// widget it is for.
		Intent intent = new Intent(app(), type).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// setup drives the activity through create and resume, so the screen is fully shown when
		// the controller is returned.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Leaves a settings screen with back, as a user does; true when the host keeps the widget (OK with its id). */
	public static boolean leave(ActivityController<? extends Activity> settings, int appWidgetId) {
		// Back lets the activity set its result and finish. Pause and stop then run as when a
		// screen is left, and the result is read only afterwards.
		settings.get().onBackPressed();
		settings.pause().stop();
		Intent result = shadowOf(settings.get()).getResultIntent();
		// All three conditions must hold: the activity is finishing, the result is RESULT_OK, and
		// the result carries the same widget id. A missing id extra reads as INVALID_APPWIDGET_ID
		// and so never matches.
		return settings.get().isFinishing() && shadowOf(settings.get()).getResultCode() == Activity.RESULT_OK
				&& result.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) == appWidgetId;
	}

	/** Runs every queued service intent, and those they queue, until none is left; returns how many ran. */
	public static int runServices() {
		int count = 0;
		Intent intent;
		// Intents that a running service starts are queued too and picked up by this same loop.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			run(intent);
			count++;
		}
		return count;
	}

	/** Runs one intent through the real IntentService it names. */
	@SuppressWarnings("unchecked")
	public static void run(Intent intent) {
		try {
			// The intent must be explicit, with a component naming an IntentService subclass,
			// because the class is loaded from that name.
			Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			// create runs onCreate without onStartCommand. onHandleIntent is then invoked directly
			// on this thread, so its work is finished when run returns.
			IntentService service = Robolectric.buildIntentService(type, intent).create().get();
			// getMethod sees only public methods, so onHandleIntent has to be declared public in
			// the service class or a superclass.
			Method handle = type.getMethod("onHandleIntent", Intent.class);
			handle.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			// A missing method and any exception from onHandleIntent both end up here. An
			// exception from onHandleIntent arrives wrapped in InvocationTargetException, which is
			// a ReflectiveOperationException.
			throw new AssertionError("cannot run " + intent, e);
		}
	}

	/** The views the host shows for a placed widget. */
	public static View view(int appWidgetId) {
		// The view the shadow manager holds for the widget, as last updated.
		return widgets().getViewFor(appWidgetId);
	}

	/** The texts of the visible TextViews under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> result = new ArrayList<>();
		collect(view, result);
		return result;
	}

	/** The texts of the visible TextViews of a placed widget's child view with the given id. */
	public static List<String> texts(int appWidgetId, int viewId) {
		// If viewId is not in the widget's view, findViewById returns null; collect then adds
		// nothing and the list is empty.
		return texts(view(appWidgetId).findViewById(viewId));
	}

	private static void collect(View view, List<String> result) {
		// A view that is not VISIBLE hides its whole subtree, so panels set to GONE contribute
		// nothing.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextView is checked before ViewGroup, so TextView subclasses such as Button are read as
		// text. Empty texts are skipped.
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			if (!text.isEmpty()) {
				result.add(text);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited in index order, which gives the layout order the tests compare
			// against.
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), result);
			}
		}
	}
}
