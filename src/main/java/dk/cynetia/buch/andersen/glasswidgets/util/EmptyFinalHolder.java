/*
 * Declares a final class with no members at all.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

public final class EmptyFinalHolder
{
}
