/*
 * Base of the widgets in this package. Subclasses build their own RemoteViews in createViews from
 * the shared context, text colour and click intent, and fillContainer places the result inside a
 * container of a larger RemoteViews.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

public abstract class RemoteWidget {

	protected Context context;
	protected int textColor;
	protected PendingIntent clickIntent;
	
	public RemoteWidget(Context context) {
		this.context = context;
	}

	protected abstract RemoteViews createViews();

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setClickIntent(PendingIntent clickIntent) {
		this.clickIntent = clickIntent;
	}
	
	// Replaces the container's children with this widget's views and makes it visible
	public void fillContainer(RemoteViews views, int containerId) {
		// createViews runs on each call, so values set since the last fill show up.
		RemoteViews widgetViews = createViews();
		views.removeAllViews(containerId);
		views.addView(containerId, widgetViews);
		views.setViewVisibility(containerId, View.VISIBLE);
	}
}
