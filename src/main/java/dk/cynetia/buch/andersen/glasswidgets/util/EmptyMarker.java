/*
 * Declares a package-private class with no members, used only in-package.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

class EmptyMarker
{
}
