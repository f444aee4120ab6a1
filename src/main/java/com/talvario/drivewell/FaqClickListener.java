/*
 * Click handler for the support screen's FAQ button. After logging analytics, it opens the
 * FAQ_LINK marketing material's URL through a VIEW intent when that material exists. When it does
 * not, it falls back to the in-app FAQ screen.
 */
package com.talvario.drivewell;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.MarketingMaterial;

final class FaqClickListener implements View.OnClickListener {
	final SupportFragment fragment;

	FaqClickListener(SupportFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.trackButtonPress(fragment.getString(R.string.analytics_action_help_faq));
		MarketingMaterial faq = fragment.appComponent.getMarketingManager().getMaterial("FAQ_LINK");

		if (faq == null) {
			fragment.mainActivity.showFragment("FaqFragment");
		} else {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(faq.url));
			fragment.startActivity(browserIntent);
		}
	}
}
