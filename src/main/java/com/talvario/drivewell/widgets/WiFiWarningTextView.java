/*
 * Tappable warning shown while Wi-Fi is switched off, hosted by a MainDrawerActivity.
 * scheduleRefresh posts a WiFiRefreshTask one second later. updateVisibility, which needs the
 * configuration and a foreground activity, shows the view when WifiManager reports Wi-Fi disabled
 * and hides it otherwise. Tapping the view opens the system Wi-Fi settings.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.MainDrawerActivity;

public class WiFiWarningTextView extends TextView implements View.OnClickListener {
    final MainDrawerActivity activity;

    public WiFiWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);

        activity = (MainDrawerActivity) context;

        setText(Html.fromHtml(context.getString(R.string.dashWiFiWarning)));
    }

    public void scheduleRefresh() {
        activity.getHandler().postDelayed(new WiFiRefreshTask(this), 1000);
    }

    final void updateVisibility() {
        // When the lifecycle or configuration is missing, or the activity is in the background,
        // visibility stays as it is.
        if ((activity.getServiceLifecycle() != null) && (activity.getServiceLifecycle().getConfiguration() != null)
            && activity.isInForeground()) {
            int newVisibility = View.GONE;
            final WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            // isWifiEnabled reports whether the Wi-Fi radio is switched on, not whether a network
            // is connected.
            final boolean wifiActive = wifiManager.isWifiEnabled();
            if (!wifiActive) {
                newVisibility = View.VISIBLE;
            }

            if (getVisibility() != newVisibility) {
                setVisibility(newVisibility);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final Intent enablerIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        activity.startActivity(enablerIntent);
    }
}
