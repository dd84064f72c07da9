/*
 * Holds the authority from which every cache table's content URI is built.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.cache;

public final class CacheContract {
	
	public static final String AUTHORITY = "dk.example.glasswidgets.cache";

}
