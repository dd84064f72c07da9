/*
 * Shows a single block of text set through setText in the message layout. The text uses the shared
 * colour, and the click intent goes on the view with id clock.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;

public class MessageWidget extends RemoteWidget {

	private CharSequence text;

	public MessageWidget(Context context) {
		super(context);
	}

	@Override
	protected RemoteViews createViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.include_message);
		views.setTextColor(R.id.message_text, textColor);
		views.setTextViewText(R.id.message_text, text);
		views.setOnClickPendingIntent(R.id.clock, clickIntent);
		return views;
	}

	public void setText(CharSequence text) {
		this.text = text;
	}
}
