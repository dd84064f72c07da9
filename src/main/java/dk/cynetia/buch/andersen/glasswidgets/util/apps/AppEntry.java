/*
 * Holds one picker row's icon, display label and the intent handed back when that row is chosen.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.apps;

import android.content.Intent;
import android.graphics.drawable.Drawable;

class AppEntry
{
    Drawable icon;
    String label;
    Intent intent;

    public AppEntry(Drawable icon, String label, Intent intent)
    {
        this.icon = icon;
        this.label = label;
        this.intent = intent;
    }
}
