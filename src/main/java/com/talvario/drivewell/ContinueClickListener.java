/*
 * Moves the tag setup flow from the start screen to the next step. When offline it shows a network
 * error dialog and stops. Otherwise a boolean resource chooses the nickname step or goes straight
 * to registration, and the navigationDisabled flag is passed on.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class ContinueClickListener implements View.OnClickListener {
	final EnableTagStartFragment fragment;

	ContinueClickListener(EnableTagStartFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Checked before any navigation, so the flow never advances while offline.
		if (!fragment.appComponent.isOnline()) {
			fragment.mainActivity.showMessageDialog(R.string.network_error_title, R.string.network_error_body, false);
			return;
		}

		if (fragment.getResources().getBoolean(R.bool.isVehicleNicknameEditable)) {
			fragment.mainActivity.commitFragment(EnableTagNicknameFragment.fragmentTag, EnableTagNicknameFragment.newInstance(fragment.navigationDisabled));
		}
		else {
			fragment.mainActivity.commitFragment(EnableTagRegistrationFragment.fragmentTag,
					EnableTagRegistrationFragment.newInstance(fragment.navigationDisabled, null));
		}
	}
}
