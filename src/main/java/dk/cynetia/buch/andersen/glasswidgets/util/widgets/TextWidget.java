/*
 * Shows plain text set through setText in the text layout, using the shared colour, with the click
 * intent on the xclick view.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;

public class TextWidget extends RemoteWidget {
	
	private CharSequence text;

	public TextWidget(Context context) {
		super(context);
	}

	@Override
	protected RemoteViews createViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.include_text);
		views.setTextColor(R.id.text, textColor);
		views.setTextViewText(R.id.text, text);
		views.setOnClickPendingIntent(R.id.xclick, clickIntent);
		return views;
	}
	
	public void setText(CharSequence text) {
		this.text = text;
	}
}
