/*
 * Orders AppEntry rows by label so the picker can sort launcher apps before adding its fixed
 * entries.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.apps;

import java.util.Comparator;

class AppLabelComparator implements Comparator
{
    final AppPickerActivity activity;

    AppLabelComparator(AppPickerActivity activity)
    {
        this.activity = activity;
    }

    public int compareByLabel(AppEntry appEntry1, AppEntry appEntry2)
    {
        // Plain String order is case-sensitive, so "Zoo" sorts before "apple".
        return appEntry1.label.compareTo(appEntry2.label);
    }

    public int compare(Object left, Object right)
    {
        return compareByLabel((AppEntry)left, (AppEntry)right);
    }
}
