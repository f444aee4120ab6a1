/*
 * Event bus subscriber that SettingsFragment registers in onResume and unregisters in onPause. It
 * shows an error dialog when a deauthorization response reports failure. It also shows the standby
 * end date as a banner on the settings screen, or hides the banner when there is no end date.
 */
package com.talvario.drivewell;

import android.view.View;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.DeauthorizeDeviceResponse;
import com.talvario.drivewell.model.types.StandbyEndDate;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.Locale;

import org.joda.time.Days;
import org.joda.time.LocalDate;

final class StandbyDateSubscriber {
  final SettingsFragment fragment;

  StandbyDateSubscriber(SettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Subscribe
  public void onDeauthorizeDeviceResponse(DeauthorizeDeviceResponse deauthorizeDeviceResponse) {
    // A successful response produces no UI change here.
    if (!deauthorizeDeviceResponse.isSuccess) {
      fragment.mainActivity.showMessageDialog(R.string.deregister, R.string.network_error_body, false);
    }
  }

  @Subscribe
  public void onSuspendEndDate(StandbyEndDate standbyEndDate) {
    // The banner is looked up in the fragment's view on every event, so this subscriber relies on
    // being registered only while fragmentView exists.
    TextView suspendText = (TextView) fragment.fragmentView.findViewById(R.id.settingsSuspendTextView);
    if (standbyEndDate.endDate != null) {
      LocalDate ld = new LocalDate();
      DateFormat df;
      // always use short length date and time
      Days daysFromNow = Days.daysBetween(new LocalDate(standbyEndDate.endDate), ld);
      if (daysFromNow.getDays() == 0) {
        // today, just show the time
        df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
      } else {
        df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
      }

      String dateString = df.format(standbyEndDate.endDate);
      // The formatted time or date is inserted into the dashSuspendBanner format string.
      dateString = String.format(fragment.getString(R.string.dashSuspendBanner), dateString);
      suspendText.setText(dateString);

      suspendText.setVisibility(View.VISIBLE);
      // A new click listener is attached on each event; tapping the banner asks the activity to
      // show the settings screen.
      suspendText.setOnClickListener(new SuspendBannerClickListener(this));
    } else {
      suspendText.setVisibility(View.GONE);
    }
  }
}
