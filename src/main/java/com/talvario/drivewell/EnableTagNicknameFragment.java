/*
 * First input screen of the enable-tag flow, where the user types a device nickname. The continue
 * button stays disabled until the trimmed text has at least two characters. The fragment watches
 * its own text field as a TextWatcher and hands the field to the click listener that moves on. It
 * locks the drawer while resumed if its arguments say so, and refreshes the Bluetooth warning on
 * resume and on each Bluetooth state event.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.BluetoothStateChange;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.drivewell.widgets.ButtonStateHelper;
import com.squareup.otto.Subscribe;

public final class EnableTagNicknameFragment extends DriveWellFragment implements TextWatcher {

    public static String fragmentTag = "EnableTagNicknameFragment";

    // reference to the button helper so we can manipulate the state
    ButtonStateHelper buttonController;

    // special bluetooth warning to trigger the UI updates
    BluetoothWarningTextView bluetoothWarning;

    // when set, the navigation drawer is locked while this screen is shown
    boolean navigationDisabled;

    public static EnableTagNicknameFragment newInstance(boolean isNavigationDisabled) {
        EnableTagNicknameFragment fragment = new EnableTagNicknameFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_navigation_disabled", isNavigationDisabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.fragment_enable_tag_nickname;
        titleResId = R.string.menu_enable_tag;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        navigationDisabled = getArguments().getBoolean("is_navigation_disabled");

        // required for updating the UI when bluetooth adapter state changes
        bluetoothWarning = (BluetoothWarningTextView) fragmentView.findViewById(R.id.enableTagBluetoothWarning);

        buttonController = new ButtonStateHelper(fragmentView, R.id.enableTagNicknameButton, R.id.standardButtonText, R.id
                .standardButtonLoading);
        // Starts disabled because the field is empty when the screen is built; afterTextChanged
        // takes over from then on.
        buttonController.setButtonEnabled(false);

        EditText nicknameEditText = (EditText) fragmentView.findViewById(R.id.enableTagNickname);

        buttonController.setOnClickListener(new EnableTagNicknameClickListener(this, nicknameEditText));
        // Registered only after buttonController exists, since afterTextChanged uses it.
        nicknameEditText.addTextChangedListener(this);


    }

    @Override
    public final void onResume() {
        super.onResume();

        if (navigationDisabled) {
            mainActivity.lockDrawer();
        }

        // refresh the bluetooth warning
        bluetoothWarning.scheduleRefresh();

    }

    @Override
    public final void onPause() {
        super.onPause();

        if (navigationDisabled) {
            mainActivity.unlockDrawer();
        }

    }

    /**
     * bluetoothWarning is assigned in onActivityCreated, so this handler needs that to have run.
     */
    @Subscribe
    public final void onBluetoothStateChanged(BluetoothStateChange event) {
        bluetoothWarning.scheduleRefresh();
    }


    /**
     * Only afterTextChanged is used; the other two TextWatcher callbacks stay empty.
     */
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public final void afterTextChanged(Editable editable) {

        // the nickname needs at least two characters
        boolean done = (editable.toString().trim().length() > 1);
        // For example, "  A " trims to "A" (length 1), so the button stays off. "AB" has length 2
        // and enables it. Deleting back to one character disables it again.
        buttonController.setButtonEnabled(done);

    }


}
