/*
 * Declares an empty package-private class with no members or behaviour.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.apps;

class AppPickerPlaceholder { }
