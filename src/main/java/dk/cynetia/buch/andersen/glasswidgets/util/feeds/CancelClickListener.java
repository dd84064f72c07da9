/*
 * Negative-button handler that does nothing, so closing the dialog defines no feed.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialog, int whichButton) {
	}
}
