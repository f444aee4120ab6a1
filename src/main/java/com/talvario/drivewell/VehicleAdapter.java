/*
 * Fills the vehicles list: each row shows a vehicle's tag address, nickname and registration.
 * Tapping a registration opens the fragment's registration dialog through
 * VehicleRegistrationClickListener. The fragment's nicknameEditable and registrationEditable flags
 * decide whether a missing value shows placeholder text or hides the field. Rows are recycled
 * through a VehicleViewHolder stored as the row view's tag.
 */
package com.talvario.drivewell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Vehicle;

final class VehicleAdapter extends ArrayAdapter<Vehicle> {

    final VehiclesFragment fragment;
    final LayoutInflater inflater;
    final Context context;

    public VehicleAdapter(VehiclesFragment fragment, Context context) {
        // The layout id passed to the super constructor is only used by ArrayAdapter's own
        // getView, which this class overrides.
        super(context, R.layout.vehicle_item);
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VehicleViewHolder holder;
        if (convertView == null) {
            // Reached only when the list has no recycled row to reuse. The holder then caches the
            // child views so findViewById runs once per row view.
            convertView = inflater.inflate(R.layout.vehicle_item, null);
            holder = new VehicleViewHolder();
            holder.macText = (TextView)convertView.findViewById(R.id.vehicleMac);
            holder.nicknameText = (TextView)convertView.findViewById(R.id.vehicleNickname);
            holder.registrationText = (TextView)convertView.findViewById(R.id.vehicleRegistration);
            holder.editProgress = (ProgressBar)convertView.findViewById(R.id.vehicleEditLoading);

            convertView.setTag(holder);
        }
        else
        {
            // A recycled row reuses its cached holder, and each field below is set again because
            // it may still show another vehicle.
            holder = (VehicleViewHolder)convertView.getTag();
        }

        final Vehicle vehicle = getItem(position);
        holder.macText.setText(String.format(context.getString(R.string.tagVehicleTagId), vehicle.tagMacAddress));
        // A missing nickname shows placeholder text when nicknames are editable and hides the
        // field otherwise.
        if (vehicle.nickname == null)
        {
            if (fragment.nicknameEditable)
            {
                holder.nicknameText.setText(context.getString(R.string.vehicleNoNickname));
            }
            else
            {
                holder.nicknameText.setVisibility(View.GONE);
            }
        }
        else
        {
            // The nickname is made visible again because a recycled row may have had it hidden for
            // a vehicle without one.
            holder.nicknameText.setText(vehicle.nickname);
            holder.nicknameText.setVisibility(View.VISIBLE);
        }
        // Only rows with a registration get the click listener; a recycled row has any earlier
        // listener cleared.
        if (vehicle.registration == null)
        {
            holder.registrationText.setOnClickListener(null);
            if (fragment.registrationEditable)
            {
                // When registrations are editable, a missing registration gets placeholder text,
                // but the click listener above has already been cleared for this row.
                holder.registrationText.setText(context.getString(R.string.vehicleNoRegistration));
            }
            else
            {
                holder.registrationText.setVisibility(View.GONE);
            }
        }
        else
        {
            // The stored form keeps '|' between the four parts, which is removed for display. For
            // example "1|ABC|123|x" shows as "1ABC123x".
            holder.registrationText.setText(vehicle.registration.replace("|", ""));
            holder.registrationText.setVisibility(View.VISIBLE);
            // A new listener is created on each bind so it holds this position's vehicle, not the
            // one that last used the recycled row.
            holder.registrationText.setOnClickListener(new VehicleRegistrationClickListener(this, vehicle));
        }
        return convertView;
    }


}
