/*
 * Click handler for the support screen's email button. It records an analytics action, then asks
 * the main activity to show the email contact screen by name.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class EmailUsClickListener implements View.OnClickListener {
	final SupportFragment fragment;

	EmailUsClickListener(SupportFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.trackButtonPress(fragment.getString(R.string.analytics_action_help_email));
		fragment.mainActivity.showFragment("ContactUsByEmailFragment");
	}
}
