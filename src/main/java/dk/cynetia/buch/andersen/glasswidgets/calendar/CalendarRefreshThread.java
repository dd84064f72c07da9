/*
 * Redraws one widget from cache on its own thread after a 200 ms pause; CalendarService starts it
 * after a full refresh.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

class CalendarRefreshThread extends Thread {
	final int appWidgetId;
	final CalendarService service;

	CalendarRefreshThread(CalendarService service, int appWidgetId) {
		this.service = service;
		this.appWidgetId = appWidgetId;
	}

	public void run() {
		try {
			sleep(200);
		} catch (InterruptedException e) {
		}
		CalendarWidgetUpdater.refreshWidget(service, false, appWidgetId);
	}
}
