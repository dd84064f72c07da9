/*
 * Renders up to four upcoming calendar events as text lines, with back and forward buttons whose
 * intents come from setIntents. createViews asks buildEventText for slots 0 to 3. buildEventText
 * picks one of four formatters by where the event's start falls, and each formatter prefixes the
 * summary with an upper-cased, bold date or time. setFormats and setEvents supply the patterns and
 * the list before rendering.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.DateFormats;
import dk.cynetia.buch.andersen.glasswidgets.util.calendar.CalendarEvent;

import java.util.List;
import java.util.Locale;

public class EventWidget extends RemoteWidget {
	
	private String dateFormat;
	private String timeFormat;
	private boolean localized;
	private boolean showTimeForAllEvents;
	private PendingIntent prevIntent;
	private PendingIntent nextIntent;
	/**
	 * This is a raw list. Each element is cast to CalendarEvent, so any other type throws
	 * ClassCastException when its slot is built.
	 */
	private List events;

	public EventWidget(Context context) {
		super(context);
	}

	/**
	 * Used for events starting today. Timed events get only their time and all-day events get no
	 * prefix. Unlike the other formatters, the bold span covers the whole line, summary included.
	 */
	private CharSequence formatEvent(Locale locale, String summary, Time start) {
		String text = start.allDay ? "" : DateFormats.formatTime(locale, timeFormat, start) + " ";
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(text.toUpperCase());
		ssb.append(summary);
		ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	private void setLine(RemoteViews views, int viewId, CharSequence text) {
		views.setTextColor(viewId, textColor);
		views.setTextViewText(viewId, text);
	}

	private CharSequence buildEventText(int i) {
		// Slots past the end of the list yield null, so with two events line3 and line4 are set to
		// null.
		if (events == null  ||  events.size() <= i) {
			return null;
		}

		CalendarEvent event =(CalendarEvent) events.get(i);
		Locale locale = localized ? Locale.getDefault() : Locale.US;
		String summary = event.title;
		// A missing title becomes empty, so no formatter appends a null summary.
		if (summary == null) {
			summary = "";
		}
		Time start = event.startTime;
		CharSequence text;
		if (start == null) {
			// Events without a start time get a placeholder in place of a time.
			text = "??.?? " + summary;
		} else {
			// The checks run in order, so only the first test that matches chooses the format.
			if (DateFormats.isToday(start)) {
				text = formatEvent(locale, summary, start);
			} else if (DateFormats.isWithinWeek(start)) {
				text = formatTimedEvent(locale, summary, start);
			} else if (DateFormats.isSameYear(start)) {
				text = formatDateEvent(locale, summary, start);
			} else {
				text = formatShortDateEvent(locale, summary, start);
			}
		}
		return text;
	}

	/**
	 * For events within a week, the prefix is the short weekday name plus the time for timed
	 * events. Only the prefix is bold.
	 */
	private CharSequence formatTimedEvent(Locale locale, String summary, Time start) {
		String dateStr;
		if (start.allDay) {
			dateStr = DateFormats.formatWeekdayShort(locale, start) + " ";
		} else {
			dateStr = DateFormats.formatWeekdayShort(locale, start) + " "
					+ DateFormats.formatTime(locale, timeFormat, start)
					+ " ";
		}

		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(dateStr.toUpperCase());
		ssb.append(summary);
		ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, dateStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	/**
	 * Same year: formatDate with false, plus the time when the event is not all-day and
	 * showTimeForAllEvents is set.
	 */
	private CharSequence formatDateEvent(Locale locale, String summary, Time start) {
		String dateStr = DateFormats.formatDate(locale,dateFormat, false,start) + " ";
		if (!start.allDay  &&  showTimeForAllEvents) {
			dateStr += DateFormats.formatTime(locale, timeFormat, start) + " ";
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(dateStr.toUpperCase());
		ssb.append(summary);
		ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, dateStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	/**
	 * For events in other years, this works like formatDateEvent but calls formatDate with true
	 * instead of false.
	 */
	private CharSequence formatShortDateEvent(Locale locale, String summary, Time start) {
		String dateStr = DateFormats.formatDate(locale,dateFormat, true, start) + " ";
		if (!start.allDay  &&  showTimeForAllEvents) {
			dateStr += DateFormats.formatTime(locale, timeFormat, start) + " ";
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(dateStr.toUpperCase());
		ssb.append(summary);
		ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, dateStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	@Override
	public RemoteViews createViews() {
		CharSequence line1;
		CharSequence line2;
		CharSequence line3;
		CharSequence line4;

		// A null or empty list shows the "no events" text on the second line, with the other three
		// lines blank.
		if (events == null  ||  events.isEmpty()) {
			line1 = "";
			line2 = context.getString(R.string.event_none);
			line3 = "";
			line4 = "";
		} else {
			line1 = buildEventText(0);
			line2 = buildEventText(1);
			line3 = buildEventText(2);
			line4 = buildEventText(3);
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.include_four_lines);
		views.setOnClickPendingIntent(R.id.buttonBack, prevIntent);
		views.setOnClickPendingIntent(R.id.buttonForward, nextIntent);
		setLine(views, R.id.line1, line1);
		setLine(views, R.id.line2, line2);
		setLine(views, R.id.line3, line3);
		setLine(views, R.id.line4, line4);
		return views;
	}

	public void setIntents(PendingIntent prevIntent, PendingIntent nextIntent) {
		this.prevIntent = prevIntent;
		this.nextIntent = nextIntent;
	}

	public void setFormats(String timeFormat, String dateFormat, boolean localized, boolean showTimeForAllEvents) {
		this.timeFormat = timeFormat;
		this.dateFormat = dateFormat;
		this.localized = localized;
		this.showTimeForAllEvents = showTimeForAllEvents;
	}

	public void setEvents(List events) {
		this.events = events;
	}
}
