/*
 * Help screen that wires the email, FAQ and terms buttons to listeners, each given this fragment
 * for analytics and navigation. The contest button appears only when a CONTESTS_LINK marketing
 * material exists, and that material is handed to its listener. A powered-by logo is toggled by
 * comparing the running package name with a fixed name.
 */
package com.talvario.drivewell;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.MarketingMaterial;

public final class SupportFragment extends DriveWellFragment {
	/**
	 * Returns a new instance of this fragment.
	 */
	public static SupportFragment newInstance() {
		return new SupportFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layoutId = R.layout.fragment_support;
		titleResId = R.string.menu_help;
		analyticsScreenName = getString(R.string.analytics_help);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		fragmentView.findViewById(R.id.emailUsButton).setOnClickListener(new EmailUsClickListener(this));
		fragmentView.findViewById(R.id.faqButton).setOnClickListener(new FaqClickListener(this));
		fragmentView.findViewById(R.id.termsButton).setOnClickListener(new TermsClickListener(this));

		final ViewGroup contestInfoButton = (ViewGroup) fragmentView.findViewById(R.id.contestInfoButton);
		// Read once during setup. If the material only becomes available later, the button stays
		// hidden until this screen is created again.
		final MarketingMaterial contestInfo = appComponent.getMarketingManager().getMaterial("CONTESTS_LINK");
		if (contestInfo == null) {
			contestInfoButton.setVisibility(View.GONE);
		}
		else {
			contestInfoButton.setVisibility(View.VISIBLE);
			contestInfoButton.setOnClickListener(new ContestInfoClickListener(this, contestInfo));
		}

		// The logo is hidden only when running under the base package name
		ViewGroup poweredByLogo = (ViewGroup) fragmentView.findViewById(R.id.poweredByLogo);
		poweredByLogo.setVisibility(isDrivewellPackage(mainActivity) ? View.GONE : View.VISIBLE);
	}

	private boolean isDrivewellPackage(Context context) {
		// Example: any build whose package name differs from this string returns false, so the
		// logo is shown.
		return "com.talvario.drivewell".equals(context.getPackageName());
	}
}
