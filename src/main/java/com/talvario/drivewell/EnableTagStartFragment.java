/*
 * First screen of the tag setup flow. It wires the continue button, a contact link and, when
 * allowed, a skip link, each to its own listener class that reads this fragment's package-visible
 * fields. The navigationDisabled argument locks the drawer while the screen is in the foreground.
 * Together with the enableTagCanBeSkipped resource, it also decides whether the skip link is
 * shown.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

public final class EnableTagStartFragment extends DriveWellFragment {
	public static String TAG = "EnableTagStartFragment";
	/**
	 * Read by ContinueClickListener at click time and passed on to the next step.
	 */
	boolean navigationDisabled;

	public static EnableTagStartFragment newInstance(boolean navigationDisabled) {
		EnableTagStartFragment fragment = new EnableTagStartFragment();
		Bundle arguments = new Bundle();
		arguments.putBoolean("is_navigation_disabled", navigationDisabled);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layoutId = R.layout.fragment_enable_tag_start;
		titleResId = R.string.menu_enable_tag;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		navigationDisabled = getArguments().getBoolean("is_navigation_disabled");

		fragmentView.findViewById(R.id.enableTagContinue).setOnClickListener(new ContinueClickListener(this));

		TextView contactUs = (TextView) fragmentView.findViewById(R.id.enableTagHelp);
		// The string is parsed as HTML so the link text can carry markup.
		contactUs.setText(Html.fromHtml(mainActivity.getString(R.string.enableTagGetStartedHelp)));
		contactUs.setOnClickListener(new ContactUsClickListener(this));

		boolean configIsParticipating = getResources().getBoolean(R.bool.enableTagCanBeSkipped);
		// Example: the config allows skipping but navigation is enabled, so no skip link is shown.
		// Only when both are true is the view made visible and wired, otherwise it keeps its
		// layout visibility.
		final boolean isSkippable = configIsParticipating && navigationDisabled;

		if (isSkippable) {
			TextView continueWithout = (TextView) fragmentView.findViewById(R.id.enableTagSkip);
			continueWithout.setVisibility(View.VISIBLE);
			continueWithout.setText(Html.fromHtml(mainActivity.getString(R.string.enableTagGetStartedSkip)));
			continueWithout.setOnClickListener(new SkipClickListener(this));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with unlockDrawer in onPause.
		if (navigationDisabled) {
			mainActivity.lockDrawer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (navigationDisabled) {
			mainActivity.unlockDrawer();
		}
	}
}
