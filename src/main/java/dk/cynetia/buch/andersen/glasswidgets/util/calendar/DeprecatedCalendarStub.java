/*
 * Declares an empty final class marked deprecated, with no members.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendar;

@Deprecated
public final class DeprecatedCalendarStub
{
}
