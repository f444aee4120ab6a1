/*
 * Click handler on a vehicle row's registration text. It opens the fragment's registration dialog
 * for the vehicle captured when the adapter bound the row, reaching the fragment through the
 * adapter's field.
 */
package com.talvario.drivewell;

import android.view.View;

import com.talvario.drivewell.model.types.Vehicle;

final class VehicleRegistrationClickListener implements View.OnClickListener {
    final VehicleAdapter adapter;
    final Vehicle vehicle;

    VehicleRegistrationClickListener(VehicleAdapter adapter, Vehicle vehicle) {
        this.adapter = adapter;
        this.vehicle = vehicle;
    }

    @Override
    public void onClick(View view)
    {
        adapter.fragment.showRegistrationDialog(vehicle);
    }
}
