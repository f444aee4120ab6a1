/*
 * Fills the tag list. Each row shows whether the tag is connected, its address and the linked
 * vehicle's nickname or a placeholder. Its button is labelled link or rename depending on whether
 * a nickname exists. Rows are recycled through a VehicleTagViewHolder kept as the row view's tag.
 * Taps go to VehicleTagsFragment.onItemClick, and LinkClickListener finds the row's spinner to
 * mark a pending link.
 */
package com.talvario.drivewell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.VehicleTag;

final class VehicleTagAdapter extends ArrayAdapter<VehicleTag> {

    final VehicleTagsFragment fragment;
    final LayoutInflater inflater;
    final Context context;

    public VehicleTagAdapter(VehicleTagsFragment fragment, Context context) {
        super(context, R.layout.vehicle_tag_item);
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VehicleTagViewHolder holder;
        // Reached only for a new row: child views are looked up once and cached in the holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.vehicle_tag_item, null);
            holder = new VehicleTagViewHolder();
            holder.macText = (TextView)convertView.findViewById(R.id.tagMac);
            holder.vehicleText = (TextView)convertView.findViewById(R.id.tagVehicle);
            holder.linkButton = (TextView)convertView.findViewById(R.id.tagVehicleLinkButton);
            holder.connectedIcon = (ImageView)convertView.findViewById(R.id.tagConnectedImageView);
            holder.linkProgress = (ProgressBar)convertView.findViewById(R.id.tagVehicleLinkLoading);

            convertView.setTag(holder);
        }
        else
        {
            // A recycled row keeps its holder, so each bound field below must be reset for the
            // current tag.
            holder = (VehicleTagViewHolder)convertView.getTag();
        }

        final VehicleTag vehicleTag = getItem(position);
        // Visibility is set both ways because a recycled row may still carry another tag's
        // connected state.
        holder.connectedIcon.setVisibility(vehicleTag.isConnected ? View.VISIBLE : View.GONE);
        holder.macText.setText(String.format(context.getString(R.string.tagVehicleTagId), vehicleTag.tagMacAddress));
        // A tag with no nickname gets the link label and one with a nickname gets the rename
        // label. Both open the same dialog from onItemClick.
        holder.linkButton.setText(vehicleTag.nickname == null ? R.string.tagLinkVehicleLinkButton : R.string.tagLinkVehicleRenameButton);

        if (vehicleTag.nickname == null)
        {
            holder.vehicleText.setText(context.getString(R.string.tagLinkVehicleNoName));
        }
        else
        {
            holder.vehicleText.setText(vehicleTag.nickname);
        }
        return convertView;
    }
}
