/*
 * Shows a tappable HTML warning while the active drive detector is TAG and the device's Bluetooth
 * adapter is switched off. Tapping the warning asks the system to turn Bluetooth on. The view must
 * be inflated inside a MainDrawerActivity, whose handler, service lifecycle and foreground state
 * it uses. scheduleRefresh posts a BluetoothWarningRefresher one second later.
 */
package com.talvario.drivewell.widgets;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.MainDrawerActivity;
import com.talvario.drivewell.api.DriveDetectorType;

public class BluetoothWarningTextView extends TextView implements View.OnClickListener {
    final MainDrawerActivity activity;
    private BluetoothAdapter adapter;

    public BluetoothWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);

        // The cast throws ClassCastException if the view is inflated with any other Context.
        this.activity = (MainDrawerActivity) context;

        setText(Html.fromHtml(context.getString(R.string.dashBluetoothWarning)));
    }

    public void scheduleRefresh() {

            activity.getHandler().postDelayed(new BluetoothWarningRefresher(this), 1000);

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    final void updateVisibility() {
        // When the lifecycle or configuration is missing, or the activity is not in the
        // foreground, visibility is left unchanged.
        if ((activity.getServiceLifecycle() != null) && (activity.getServiceLifecycle().getConfiguration() != null)
            && activity.isInForeground()) {
            int newVisibility = View.GONE;
            boolean canUseTag = activity.getServiceLifecycle().getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG;
            if (canUseTag) {
                // The adapter is cached after the first lookup. When no Bluetooth service exists,
                // the method returns early without changing visibility and looks again on the next
                // call.
                if (adapter == null) {
                    BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bm == null) {
                        adapter = null;
                        return;
                    }
                    adapter = bm.getAdapter();
                }
            }

            // Short-circuit on canUseTag guards against adapter being null. The adapter check
            // covers getAdapter returning null on devices without Bluetooth.
            if (canUseTag && (adapter != null) && (!adapter.isEnabled())) {
                newVisibility = View.VISIBLE;
            }

            // Visibility is written only when it differs from the current value.
            if (getVisibility() != newVisibility) {
                setVisibility(newVisibility);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // ACTION_REQUEST_ENABLE shows the system prompt to turn Bluetooth on. It is started
        // without asking for a result.
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivity(enableBtIntent);
    }

}
