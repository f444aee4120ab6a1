/*
 * Last screen before scanning in the enable-tag flow. It reads the nickname, registration and
 * navigation flag from its arguments and wires the continue button to open the scan screen with
 * them. It refreshes the Bluetooth warning on resume and on every Bluetooth state event. When
 * navigation is disabled, the drawer is locked from onResume until onPause.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.BluetoothStateChange;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.squareup.otto.Subscribe;

public final class EnableTagActivateFragment extends DriveWellFragment {

    public static String fragmentTag = "EnableTagActivateFragment";

    boolean navigationDisabled;

    // special bluetooth warning to trigger the UI updates
    BluetoothWarningTextView bluetoothWarning;


    public static EnableTagActivateFragment newInstance(boolean isNavigationDisabled, String deviceNickname, String vehicleRegistrationInfo) {
        EnableTagActivateFragment fragment = new EnableTagActivateFragment();
        Bundle args = new Bundle();
        args.putString("nickname", deviceNickname);
        args.putString("registration", vehicleRegistrationInfo);
        args.putBoolean("is_navigation_disabled", isNavigationDisabled);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.fragment_enable_tag_activate;
        titleResId = R.string.menu_enable_tag;
    }


    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The registration argument is null when the nickname screen skips the registration step.
        String deviceNickname = getArguments().getString("nickname");
        String vehicleRegistrationInfo = getArguments().getString("registration");
        navigationDisabled = getArguments().getBoolean("is_navigation_disabled");

        View scanBtn = fragmentView.findViewById(R.id.enableTagContinue);
        scanBtn.setOnClickListener(new EnableTagContinueClickListener(this, deviceNickname, vehicleRegistrationInfo));

        // Assigned here, so onResume and the Bluetooth event handler both rely on
        // onActivityCreated having run.
        bluetoothWarning = (BluetoothWarningTextView) fragmentView.findViewById(R.id.enableTagBluetoothWarning);

    }

    @Override
    public final void onResume() {
        super.onResume();

        // Lock and unlock are paired across onResume and onPause, so the drawer is released
        // whenever this screen leaves the foreground.
        if (navigationDisabled) {
            mainActivity.lockDrawer();
        }

        // refresh the bluetooth warning
        bluetoothWarning.scheduleRefresh();

        syncDrawer();
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (navigationDisabled) {
            mainActivity.unlockDrawer();
        }

    }

    @Subscribe
    public final void onBluetoothStateChanged(BluetoothStateChange event) {
        bluetoothWarning.scheduleRefresh();
    }


}
