/*
 * Skip link handler: stores ENABLE_TAG_SKIPPED as true through the fragment's preference helper,
 * then shows the dashboard instead of continuing tag setup.
 */
package com.talvario.drivewell;

import android.view.View;

final class SkipClickListener implements View.OnClickListener {
	final EnableTagStartFragment fragment;

	SkipClickListener(EnableTagStartFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.saveBooleanPreference("ENABLE_TAG_SKIPPED", true, EnableTagStartFragment.TAG);
		fragment.mainActivity.showFragment("DashboardFragment");
	}
}
