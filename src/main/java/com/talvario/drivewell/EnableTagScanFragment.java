/*
 * Lists tags found by a scan and links the one the user taps to a vehicle, using the nickname and
 * registration from its arguments. Scanning runs from onResume to onPause through the tag manager.
 * Scan results arrive as ScannedTags events that refill the adapter. Tapping an unlinked tag sends
 * an upsert request. The UpsertVehicleResponse event then shows either a success dialog, whose
 * button leads to the install screen, or an error dialog, and it starts a vehicle sync in both
 * cases. While navigationDisabled is set, the drawer is locked whenever the screen is in the
 * foreground.
 */
package com.talvario.drivewell;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.BluetoothStateChange;
import com.talvario.drivewell.model.types.ScannedTag;
import com.talvario.drivewell.model.types.ScannedTags;
import com.talvario.drivewell.model.types.TagsLinkStateResponse;
import com.talvario.drivewell.model.types.UpsertVehicleRequest;
import com.talvario.drivewell.model.types.UpsertVehicleResponse;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.ui.abstractdrawerapp.helpers.ErrorMessageDialog;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.squareup.otto.Subscribe;

public final class EnableTagScanFragment extends DriveWellFragment implements AdapterView.OnItemClickListener {
	/**
	 * Used as the log tag and passed to the error dialog.
	 */
	public static String TAG = "EnableTagScanFragment";
	/**
	 * Read from the arguments in onActivityCreated. It controls drawer locking and is handed on to
	 * the install screen.
	 */
	boolean navigationDisabled;
	EnableTagScanAdapter adapter;
	ListView tagsList;
	BluetoothWarningTextView warningView;

	public static EnableTagScanFragment newInstance(boolean navigationDisabled,
			String nickname, String registration) {

		EnableTagScanFragment fragment = new EnableTagScanFragment();
		Bundle arguments = new Bundle();
		arguments.putString("nickname", nickname);
		arguments.putString("registration", registration);
		arguments.putBoolean("is_navigation_disabled", navigationDisabled);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layoutId = R.layout.fragment_enable_tag_scan;
		titleResId = R.string.menu_enable_tag;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onActivityCreated runs before onResume, so this value is in place when onResume checks
		// it.
		navigationDisabled = getArguments().getBoolean("is_navigation_disabled");

		warningView = (BluetoothWarningTextView) fragmentView.findViewById(R.id.enableTagBluetoothWarning);
		// The main activity serves as the adapter's Context for inflating rows and formatting
		// strings.
		adapter = new EnableTagScanAdapter(this, mainActivity);
		tagsList = (ListView) fragmentView.findViewById(R.id.enableTagsList);
		tagsList.setAdapter(adapter);
		tagsList.setOnItemClickListener(this);
	}

	@Subscribe
	public void onBluetoothStateChanged(BluetoothStateChange event) {
		warningView.scheduleRefresh();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Locking here and unlocking in onPause keeps the two calls paired for each foreground
		// period.
		if (navigationDisabled) {
			mainActivity.lockDrawer();
		}

		// Paired with stopTagScan in onPause, so scanning runs only while this screen is resumed.
		appComponent.getTagManager().startTagScan(true);
		// Refreshed on every resume because the Bluetooth state may have changed while the screen
		// was paused.
		warningView.scheduleRefresh();
	}

	@Override
	public void onPause() {
		super.onPause();

		appComponent.getTagManager().stopTagScan();

		if (navigationDisabled) {
			mainActivity.unlockDrawer();
		}
	}

	@Subscribe
	public void onScannedTagsChanged(ScannedTags scannedTags) {
		// Each event replaces the whole list. A null or empty tag list leaves the adapter empty.
		adapter.clear();
		if (scannedTags.tags != null && scannedTags.tags.size() > 0) {
			adapter.addAll(scannedTags.tags);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		ScannedTag tag = adapter.getItem(position);


		// Both values come from newInstance and may be null.
		String nickname = getArguments().getString("nickname");
		String registration = getArguments().getString("registration");

		// There are three cases. An unlinked tag is linked through an upsert. A linked tag without
		// details shows the link-failed dialog. A linked tag with a nickname or registration skips
		// linking and goes on to the next screen.
		if (!tag.isLinked) {
			UpsertVehicleRequest req = new UpsertVehicleRequest(tag.mac, nickname, registration);
			// The result arrives later as an UpsertVehicleResponse, which is handled by
			// onUpsertVehicle.
			appComponent.getTagManager().upsertVehicle(false, req, null);
		}
		else if (tag.nickname == null && tag.registration == null) {
			mainActivity.showMessageDialog(R.string.tagLinkFailedTitle, R.string.tagLinkFailedBody, false);
		}
		else {
			CLog.i(TAG, "User selected already-linked tag " + tag.mac);
			openNextScreen();
		}
	}

	void openNextScreen() {
		// Starts a background refresh of the user summary, then replaces this screen with the
		// install step and passes on navigationDisabled.
		appComponent.getUserManager().refreshUserSummaryInBackground();
		String fragmentTag = EnableTagInstallFragment.fragmentTag;
		EnableTagInstallFragment newFragment = EnableTagInstallFragment.newInstance(navigationDisabled);
		mainActivity.commitFragment(fragmentTag, newFragment);
	}

	@Subscribe
	public void onUpsertVehicle(UpsertVehicleResponse event) {
		if (event.isSuccess) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setTitle(R.string.tagLinkSuccessTitle)
			.setMessage(R.string.tagLinkSuccessBody)
			.setPositiveButton(R.string.enableTagScanSuccessButton, new SuccessDialogClickListener(this));

			AlertDialog dialog = builder.create();
			// Touches outside the dialog do not dismiss it. The positive button's listener calls
			// openNextScreen.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			new ErrorMessageDialog<UpsertVehicleResponse>(TAG).showDialog(mainActivity,
					event,
					R.array.appserver_error_code_strings,
					R.string.ok,
					R.string.tagLinkFailedTitle,
					R.string.network_error_body);
		}

		// Runs after both success and failure.
		appComponent.getVehicleManager().syncVehicles();
	}

	@Subscribe
	public void onTagsLinkStateResponse(TagsLinkStateResponse event) {
		// Only a failed response is surfaced; success is ignored here.
		if (!event.isSuccess) {
			mainActivity.showMessageDialog(R.string.network_error_title, R.string.network_error_body, false);
		}
	}
}
