/*
 * Binds NavigationDrawerItem entries to drawer list rows built from main_drawer_list_item_common.
 * Each row shows an icon and a title, plus an optional background and an optional counter badge.
 * Rows handed back by the list are reused instead of being inflated again.
 */
package com.talvario.drivewell.ui.abstractdrawerapp.navigation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.ui.abstractdrawerapp.DrawerLayouts;
import com.talvario.drivewell.ui.abstractdrawerapp.IdIds;

import java.util.List;

public final class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {
    public static String TAG = "NavigationDrawerListAdapter";

    final Activity activity;

    public NavigationDrawerAdapter(Activity context, List<NavigationDrawerItem> navigationDrawerEntries) {
        super(context, DrawerLayouts.main_drawer_list_item_common, navigationDrawerEntries);
        this.activity = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View convertView = view;
        // A new row is inflated with a null parent, so layout attributes on the row's root are not
        // resolved against the list.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(DrawerLayouts.main_drawer_list_item_common, null);
        }
        ImageView imageView = (ImageView) convertView.findViewById(IdIds.icon);
        TextView txtTitle = (TextView) convertView.findViewById(IdIds.title);
        TextView txtCounter = (TextView) convertView.findViewById(IdIds.counter);
        NavigationDrawerItem entry = getItem(position);

        imageView.setImageResource(entry.getIconId());
        txtTitle.setText(entry.getTitle());
        // The row background changes only when the entry has a background id.
        if (entry.getBackgroundId() != null) {
            convertView.setBackgroundResource(entry.getBackgroundId());
        }
        // A null counter hides the badge with GONE so the title can take its space. A reused row
        // gets the badge shown again when its new entry has a counter.
        if(entry.getCounter() != null) {
            txtCounter.setText(entry.getCounter());
            txtCounter.setVisibility(View.VISIBLE);
        } else {
            txtCounter.setVisibility(View.GONE);
        }

        return convertView;
    }
}
