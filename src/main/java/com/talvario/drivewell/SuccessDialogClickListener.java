/*
 * Positive-button handler of the tag link success dialog; it moves the scan screen on to the
 * install step through openNextScreen.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;

final class SuccessDialogClickListener implements DialogInterface.OnClickListener {
	final EnableTagScanFragment owner;

	SuccessDialogClickListener(EnableTagScanFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.openNextScreen();
	}
}
