/*
 * Shows a long toast with the trip low-battery info string whenever the view is clicked, using the
 * context held by the TripAdapter passed in.
 */
package com.talvario.drivewell.adapters;

import android.view.View;
import android.widget.Toast;

import be.fleetanddrivercare.drivingapp.R;

final class LowBatteryClickListener implements View.OnClickListener {
	final TripAdapter tripAdapter;

	LowBatteryClickListener(TripAdapter tripAdapter) {
		this.tripAdapter = tripAdapter;
	}

	@Override
	public final void onClick(View v) {
		Toast.makeText(tripAdapter.context, tripAdapter.context.getString(R.string.trip_low_battery_info), Toast.LENGTH_LONG).show();
	}
}
