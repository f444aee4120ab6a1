/*
 * Click handler for the support screen's contest button. It logs an analytics action, then opens
 * the contest material's URL through a VIEW intent.
 */
package com.talvario.drivewell;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.MarketingMaterial;

final class ContestInfoClickListener implements View.OnClickListener {
	final SupportFragment fragment;
	/**
	 * Captured when the support screen is set up; its url is read only at click time.
	 */
	final MarketingMaterial contestInfo;

	ContestInfoClickListener(SupportFragment fragment, MarketingMaterial contestInfo) {
		this.fragment = fragment;
		this.contestInfo = contestInfo;
	}

	@Override
	public void onClick(View v) {
		fragment.trackButtonPress(fragment.getString(R.string.analytics_action_contest_info));
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contestInfo.url));
		fragment.startActivity(browserIntent);
	}
}
