/*
 * Invite screen offering contacts, email and, when available, Facebook invites. Each button is
 * wired in onActivityCreated to its own listener class, which receives this fragment. The Facebook
 * button is shown only when the main activity enables Facebook and its widget is not restricted,
 * and the auto_facebook_friends resource picks between two Facebook listeners. A granted
 * permission result for request code 201 schedules the contacts invite after a short delay.
 */
package com.talvario.drivewell;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

public final class InviteFriendsFragment extends DriveWellFragment {
	/**
	 * Returns a new instance of this fragment.
	 */
	public static InviteFriendsFragment newInstance() {
		return new InviteFriendsFragment();
	}

	public InviteFriendsFragment self;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		self = this;
		layoutId = R.layout.fragment_invite_friends;
		titleResId = R.string.menu_invite;
		analyticsScreenName = getString(R.string.analytics_invite);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((TextView) fragmentView.findViewById(R.id.road_trip_title))
				.setText(String.format(getString(R.string.road_trip), getString(R.string.app_name)));

		((TextView) fragmentView.findViewById(R.id.road_trip_description))
				.setText(String.format(getString(R.string.road_trip_description), getString(R.string.app_name)));

		fragmentView.findViewById(R.id.contact_book_button)
				.setOnClickListener(new InviteFromContactsClickListener(this));

		fragmentView.findViewById(R.id.mail_button)
				.setOnClickListener(new EmailInviteClickListener(this));


		View facebookButton = fragmentView.findViewById(R.id.facebook_button);
		// If either condition fails, the button is set to GONE, so it takes no space in the
		// layout.
		if (mainActivity.isFacebookEnabled() && !mainActivity.getFacebookWidget().isRestricted()) {
			facebookButton.setVisibility(View.VISIBLE);

			boolean autoFriends = getResources().getBoolean(R.bool.auto_facebook_friends);

			if (autoFriends) {
				facebookButton.setOnClickListener(new FacebookInviteClickListener(this));
			}
			else {
				facebookButton.setOnClickListener(new ViewActionClickListener(this));
			}
		} else {
			facebookButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 201 is handled; other codes and denied or empty results do nothing.
		if (requestCode == 201) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// new Handler() binds to the calling thread's looper. InviteFromContactsRunnable
				// runs there 200 ms later.
				new Handler().postDelayed(new InviteFromContactsRunnable(this), 200);
			}
		}
	}
}
