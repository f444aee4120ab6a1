/*
 * Click handler on the tag setup start screen that asks the main activity to show the email
 * contact screen by its name.
 */
package com.talvario.drivewell;

import android.view.View;

final class ContactUsClickListener implements View.OnClickListener {
	final EnableTagStartFragment fragment;

	ContactUsClickListener(EnableTagStartFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.mainActivity.showFragment("ContactUsByEmailFragment");
	}
}
