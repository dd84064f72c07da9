/*
 * Shows a title whose text size depends on its length. setText must be called before createViews,
 * or textSize stays 0.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;

public class TitleWidget extends RemoteWidget {
	
	private String text;
	private int textSize;

	public TitleWidget(Context context) {
		super(context);
	}

	@Override
	protected RemoteViews createViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.include_title);
		views.setTextColor(R.id.title_text, textColor);
		views.setFloat(R.id.title_text, "setTextSize", textSize);
		views.setTextViewText(R.id.title_text, text);
		views.setOnClickPendingIntent(R.id.xclick, clickIntent);
		return views;
	}
	
	public void setText(String text) {
		this.text = text;
		// Texts under five characters use the large integer resource, so "Home" (4 characters) is
		// large and "Today" (5) is small.
		if (text.length() < 5)
			textSize = context.getResources().getInteger(R.integer.textsize_large);
		else
			textSize = context.getResources().getInteger(R.integer.textsize_small);
	}
}
