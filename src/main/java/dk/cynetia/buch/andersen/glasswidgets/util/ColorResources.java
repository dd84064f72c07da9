package dk.cynetia.buch.andersen.glasswidgets.util;

/**
 * Resource ids for R.color values
 */
public final class ColorResources
{
	/**
	 * These are hard-coded ids, inlined into callers; update them by hand if the color resources
	 * change.
	 */
	public static final int button_color                             =      2131296256; // <color name="button_color">
	public static final int default_background_color                 =      2131296257; // <color name="default_background_color">
	public static final int default_text_color                       =      2131296258; // <color name="default_text_color">
}
