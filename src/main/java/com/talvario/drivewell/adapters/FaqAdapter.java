package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import java.util.List;

/**
 * FAQ list rows: an icon and a title. The row layout holds @id/icon and @id/title.
 */
public final class FaqAdapter extends ArrayAdapter<FaqEntry> {
    final int layoutRes;
    final LayoutInflater inflater;

    public FaqAdapter(Context context, int layoutRes, List<FaqEntry> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
        }
        FaqEntry entry = getItem(position);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
        TextView titleView = (TextView) convertView.findViewById(R.id.title);
        // A missing icon entry in the resource array comes as -1: no icon is shown then.
        if (entry.iconResId > 0) {
            // A recycled row may have had its icon hidden, so the icon is made visible again here.
            iconView.setImageResource(entry.iconResId);
            iconView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay in line with rows
            // that have icons.
            iconView.setVisibility(View.INVISIBLE);
        }
        titleView.setText(entry.title);
        return convertView;
    }
}
