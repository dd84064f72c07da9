/*
 * Marker row for an add-feed button, keyed by its title string resource.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

class AddButtonItem {
	public final int titleId;

	public AddButtonItem(int titleId) {
		this.titleId = titleId;
	}
}
