/*
 * Caches one list row's icon and label views as that row's tag, so AppListAdapter refills recycled
 * rows without looking the views up again.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.apps;

import android.widget.ImageView;
import android.widget.TextView;

class AppViewHolder
{
    final AppPickerActivity activity;

    ImageView icon;
    TextView label;

    public AppViewHolder(AppPickerActivity activity, ImageView icon, TextView label)
    {
        this.activity = activity;
        this.icon = icon;
        this.label = label;
    }
}
