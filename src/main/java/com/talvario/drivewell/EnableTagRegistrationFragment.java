/*
 * Registration step of the enable-tag flow. Four text fields feed the same TextWatcher, and the
 * continue button is enabled only while none of them is empty. On click, the listener joins the
 * trimmed fields with "|" through getRegistration and moves on to activation with the nickname
 * carried in from the arguments. Like the other flow screens, it locks the drawer while resumed
 * when its navigation flag is set. It also refreshes the Bluetooth warning on resume and on
 * Bluetooth state events.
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

public final class EnableTagRegistrationFragment extends DriveWellFragment implements TextWatcher {

    public static String fragmentTag = "EnableTagNicknameFragment";

    // reference to the button helper so we can manipulate the state
    ButtonStateHelper buttonController;

    // special bluetooth warning to trigger the UI updates
    BluetoothWarningTextView bluetoothWarning;

    /**
     * The four registration parts, in the order getRegistration joins them; all four must be
     * non-empty for the button to enable.
     */
    EditText registrationField1;
    EditText registrationField2;
    EditText registrationField3;
    EditText registrationField4;

    // when set, the navigation drawer is locked while this screen is shown
    boolean navigationDisabled;

    public static EnableTagRegistrationFragment newInstance(boolean isNavigationDisabled, String deviceNickname) {
        EnableTagRegistrationFragment fragment = new EnableTagRegistrationFragment();
        Bundle args = new Bundle();
        args.putString("nickname", deviceNickname);
        args.putBoolean("is_navigation_disabled", isNavigationDisabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.fragment_enable_tag_registration;
        titleResId = R.string.menu_enable_tag;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        navigationDisabled = getArguments().getBoolean("is_navigation_disabled");

        // required for updating the UI when bluetooth adapter state changes
        bluetoothWarning = (BluetoothWarningTextView) fragmentView.findViewById(R.id.enableTagBluetoothWarning);

        registrationField1 = (EditText) fragmentView.findViewById(R.id.enableTagRegistrationField1);
        registrationField2 = (EditText) fragmentView.findViewById(R.id.enableTagRegistrationField2);
        registrationField3 = (EditText) fragmentView.findViewById(R.id.enableTagRegistrationField3);
        registrationField4 = (EditText) fragmentView.findViewById(R.id.enableTagRegistrationField4);

        // One watcher instance serves all four fields, which is why afterTextChanged ignores its
        // argument and rechecks every field.
        registrationField1.addTextChangedListener(this);
        registrationField2.addTextChangedListener(this);
        registrationField3.addTextChangedListener(this);
        registrationField4.addTextChangedListener(this);


        buttonController = new ButtonStateHelper(fragmentView, R.id.enableTagRegistrationButton, R.id.standardButtonText, R.id.standardButtonLoading);
        // Disabled at start, since the fields begin empty.
        buttonController.setButtonEnabled(false);

        // Nickname from the previous screen; it is fixed into the listener here rather than read
        // at click time.
        String deviceNickname = getArguments().getString("nickname");
        // bind click listener
        buttonController.setOnClickListener(new EnableTagRegistrationClickListener(this, deviceNickname));


    }

    /*
    takes all of the registration entries, and returns them as a | delimited string.
    */
    final public String getRegistration() {
        String r1 = registrationField1.getText().toString().trim();
        String r2 = registrationField2.getText().toString().trim();
        String r3 = registrationField3.getText().toString().trim();
        String r4 = registrationField4.getText().toString().trim();

        // Example: "AB ", "12", " C", "3" give "AB|12|C|3". This method does not check for empty
        // fields itself, so four empty fields give "|||".
        String registration = (r1+"|" + r2+"|" + r3+"|" + r4);
        return registration;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Drawer lock and unlock are paired between onResume and onPause.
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

    @Subscribe
    public final void onBluetoothStateChanged(BluetoothStateChange event) {
        bluetoothWarning.scheduleRefresh();
    }


    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }


    // the button is enabled once all four fields are filled in
    @Override
    public final void afterTextChanged(Editable editable) {

        // Uses untrimmed lengths. For example, three filled fields and one empty field keep the
        // button disabled; filling the last one enables it.
        boolean done = registrationField1.getText().length() > 0 && registrationField2.getText().length() > 0 && registrationField3.getText().length() > 0 && registrationField4.getText().length() > 0;

        buttonController.setButtonEnabled(done);

    }
}
