/*
 * Shows the next alarm as one line of upper-case text. The value is read from the system setting
 * that holds the already formatted next alarm time, and the line uses the shared text colour and
 * click intent from RemoteWidget.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.widgets;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.R;

public class AlarmWidget extends RemoteWidget {

	public AlarmWidget(Context context) {
		super(context);
	}

	@Override
	protected RemoteViews createViews() {
		ContentResolver cr = context.getContentResolver();
		String nextAlarm = Settings.System.getString(cr, Settings.System.NEXT_ALARM_FORMATTED);
		
		String msg;
		// A missing or empty setting means no alarm is set, so the fixed "none" string is shown
		// instead.
		if (nextAlarm == null  ||  nextAlarm.length() == 0) {
			msg = context.getString(R.string.next_alarm_none);
		} else {
			msg = context.getString(R.string.next_alarm_some) + nextAlarm;
		}
		msg = msg.toUpperCase();

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.include_singleline);
		views.setTextColor(R.id.date_line3, textColor);
		views.setTextViewText(R.id.date_line3, msg);
		views.setOnClickPendingIntent(R.id.xclick, clickIntent);
		return views;
	}
}
