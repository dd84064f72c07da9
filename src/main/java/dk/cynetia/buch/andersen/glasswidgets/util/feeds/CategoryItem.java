/*
 * Header row in the feed list, holding its title string resource.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

class CategoryItem {
	public final int titleId;

	public CategoryItem(int titleId) {
		this.titleId = titleId;
	}
}
