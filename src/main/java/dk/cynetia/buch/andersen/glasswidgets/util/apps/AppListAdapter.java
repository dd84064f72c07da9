/*
 * Feeds the picker's ListView from a list of AppEntry objects. It inflates a row layout only when
 * needed and keeps the row's icon and label views in an AppViewHolder stored as the row's tag.
 * Each bind fills those views from the entry at that position.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.util.IdResources;
import dk.cynetia.buch.andersen.glasswidgets.util.LayoutResources;

import java.util.List;

class AppListAdapter extends BaseAdapter
{
    final AppPickerActivity activity;

    private LayoutInflater inflater;
    private List entries;

    public AppListAdapter(AppPickerActivity activity, Context context, List entries)
    {
        super();
        this.activity = activity;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.entries = entries;
    }

    public int getCount()
    {
        // A null list counts as empty, giving zero rows.
        return entries != null ? entries.size() : 0;
    }

    public Object getItem(int i)
    {
        return entries != null ? entries.get(i) : null;
    }

    public long getItemId(int i)
    {
        // Ids are just positions, since entries carry no id of their own.
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        AppEntry appEntry = (AppEntry)entries.get(position);

        if (appEntry == null)
            return null;

        // Only a fresh row is inflated and has its views looked up; a recycled convertView already
        // carries its holder.
        if (convertView == null)
        {
            convertView = inflater.inflate(LayoutResources.app_picker_list_item, parent, false);
            ImageView icon = (ImageView)convertView.findViewById(IdResources.app_icon);
            TextView label = (TextView)convertView.findViewById(IdResources.app_label);
            convertView.setTag(new AppViewHolder(activity, icon, label));
        }

        // Both views are overwritten on every bind, so a recycled row keeps no earlier text or
        // icon. A null icon, as on the two fixed entries, clears the image.
        AppViewHolder appViewHolder = (AppViewHolder)convertView.getTag();
        appViewHolder.label.setText(appEntry.label);
        appViewHolder.icon.setImageDrawable(appEntry.icon);
        return convertView;
    }
}
