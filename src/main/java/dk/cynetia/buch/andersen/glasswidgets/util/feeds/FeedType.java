/*
 * Feed format, chosen by the root element the parser meets.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

enum FeedType {
	RSS, ATOM
}
