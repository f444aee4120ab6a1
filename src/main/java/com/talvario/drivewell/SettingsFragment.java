/*
 * Builds the settings screen in two steps. onCreate sets the layout, title and analytics name;
 * then onActivityCreated, once fragmentView exists, shows or hides rows from boolean resources and
 * the release mode, fills the controls from stored settings and attaches one small listener object
 * per control. Those listeners reach back through package-private fields such as suspendIndex and
 * deregisterButton. While the fragment is resumed, a StandbyDateSubscriber is registered on the
 * event bus so standby end dates and deauthorization results update the screen, and onPause
 * unregisters it. onResume also refreshes the version, user, device and drive detector labels.
 */
package com.talvario.drivewell;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.util.StringUtils2;

public final class SettingsFragment extends DriveWellFragment {


  /* package */ int suspendIndex = -1;
  /* package */ Button deregisterButton;

  /**
   * Created once in onCreate and reused, so onPause unregisters the same instance that onResume
   * registered on the bus.
   */
  private StandbyDateSubscriber standbyDateSubscriber;

  public static SettingsFragment newInstance() {
    SettingsFragment fragment = new SettingsFragment();

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    layoutId = R.layout.fragment_settings;
    titleResId = R.string.menu_settings;
    analyticsScreenName = getString(R.string.analytics_settings);
    // Built in onCreate so it exists before the first onResume registers it.
    standbyDateSubscriber = new StandbyDateSubscriber(this);
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Which rows appear is decided by boolean resource values, not by user settings.
    boolean enableRepComponent = getResources().getBoolean(R.bool.enableAddFriends);
    boolean enableWiFiSetting = getResources().getBoolean(R.bool.enableWiFiOnlySetting);
    boolean enableUnitSetting = getResources().getBoolean(R.bool.enableUnitsSetting);
    boolean enableStandbySetting;

    boolean enableUpdateNotification = getResources().getBoolean(R.bool.enableUpdateNotification);
    boolean enableForegroundServiceSetting = getResources().getBoolean(R.bool.enableForegroundServiceSetting);

    // Don't allow suspend for TAG
    enableStandbySetting = appComponent.getDriveDetectorSettings().getActiveDriveDetector() != DriveDetectorType.TAG
        && getResources().getBoolean(R.bool.enableStandbySetting);

    // The standby row is shown only when its resource flag is set and the active detector is not
    // TAG. Otherwise the row is hidden and its spinner gets no listener.
    ViewGroup suspendModeLayout = (ViewGroup) fragmentView.findViewById(R.id.settingsSuspendModeLayout);
    if (enableStandbySetting) {
      suspendModeLayout.setVisibility(View.VISIBLE);
      Spinner suspendSpinner = (Spinner) fragmentView.findViewById(R.id.settingsSuspend);
      suspendSpinner.setOnItemSelectedListener(new SuspendSpinnerListener(this));

      // A stored duration of zero or less leaves the spinner at its default position and
      // suspendIndex at -1. A positive one is mapped to its array position, e.g. a stored value
      // found at position 2 gives suspendIndex 2. Because suspendIndex is set first,
      // SuspendSpinnerListener treats a selection callback for that same position as unchanged.
      if (appComponent.getSuspendSettings().getStandbyDurationMinutes() > 0) {
        suspendIndex = findSuspendIndex(appComponent.getSuspendSettings().getStandbyDurationMinutes());
        suspendSpinner.setSelection(suspendIndex);
      }
      // Asks the suspend settings to refresh every time the screen is set up, even when no
      // duration changed.
      appComponent.getSuspendSettings().refreshStandby();
    } else {
      suspendModeLayout.setVisibility(View.GONE);
    }

    // The WiFi-only checkbox is filled and wired only when the flag is set, but the row's
    // visibility is set below in both cases.
    if (enableWiFiSetting) {
      CompoundButton wiFiOnlyCheckbox = (CompoundButton) fragmentView.findViewById(R.id.settingsWiFiOnly);
      // Each checkbox gets its checked state before its listener is attached, so filling it from
      // stored values does not write back or log an analytics event. The same order is kept for
      // every checkbox below.
      wiFiOnlyCheckbox.setChecked(configuration.isUploadOnWifiOnly());
      wiFiOnlyCheckbox.setOnCheckedChangeListener(new WifiOnlyCheckListener(this));

      View wiFiOnlyAboutLayout = fragmentView.findViewById(R.id.settingsWiFiOnlyAbout);
      wiFiOnlyAboutLayout.setOnClickListener(new WifiOnlyAboutListener(this));
    }
    ViewGroup wiFiOnlyLayout = (ViewGroup) fragmentView.findViewById(R.id.settingsWiFiOnlyLayout);
    wiFiOnlyLayout.setVisibility(enableWiFiSetting ? View.VISIBLE : View.GONE);

    // Unlike the WiFi row, the foreground-service row is only ever made visible here and never
    // hidden, so when the flag is off it keeps the visibility given in the layout.
    if (enableForegroundServiceSetting) {
      CompoundButton foregroundServiceCheckbox = (CompoundButton) fragmentView.findViewById(R.id.settingsForegroundService);
      // No setting, directly interact with the preferences
      foregroundServiceCheckbox.setChecked(configuration.isServiceForeground());
      foregroundServiceCheckbox.setOnCheckedChangeListener(new ForegroundServiceCheckListener(this));

      View foregroundServiceAboutLayout = fragmentView.findViewById(R.id.settingsForegroundServiceAbout);
      foregroundServiceAboutLayout.setOnClickListener(new ForegroundServiceAboutListener(this));

      View foregroundServiceLayout = fragmentView.findViewById(R.id.settingsForegroundServiceLayout);
      foregroundServiceLayout.setVisibility(View.VISIBLE);
    }

    CompoundButton unitsCheckbox = (CompoundButton) fragmentView.findViewById(R.id.settingsUnits);
    // The units checkbox is inverted: checked means miles are not shown. UnitsCheckListener stores
    // !isChecked to match.
    unitsCheckbox.setChecked(!appComponent.getDeviceSettings().isShowMilesPreference());
    unitsCheckbox.setOnCheckedChangeListener(new UnitsCheckListener(this));
    ViewGroup unitsLayout = (ViewGroup) fragmentView.findViewById(R.id.settingsUnitsLayout);
    // The units checkbox is filled and wired even when its row is hidden.
    unitsLayout.setVisibility(enableUnitSetting ? View.VISIBLE : View.GONE);

    CompoundButton diagnosticCheckbox = (CompoundButton) fragmentView.findViewById(R.id.settingsDiagnostic);
    diagnosticCheckbox.setChecked(appComponent.getDeviceSettings().isShowDiagnosticsPreference());
    diagnosticCheckbox.setOnCheckedChangeListener(new DiagnosticCheckListener(this));

    CompoundButton notifyNewFriendRequestsCheckbox = (CompoundButton) fragmentView.findViewById(R.id.settingsNotifyNewFriendRequests);

    notifyNewFriendRequestsCheckbox.setChecked(appComponent.getNotificationSettings().getPushFriendRequestsEnabled());
    notifyNewFriendRequestsCheckbox.setOnCheckedChangeListener(new FriendRequestsCheckListener(this));

    ViewGroup notifyNewFriendRequestsLayout = (ViewGroup) fragmentView.findViewById(R.id.settingsNotifyNewFriendRequestsLayout);

    // The friend-request row depends on the enableAddFriends resource. The new-results checkbox
    // below has no such flag and its row is never hidden here.
    notifyNewFriendRequestsLayout.setVisibility(enableRepComponent ? View.VISIBLE : View.GONE);

    CompoundButton notifyNewResultsCheckbox = (CompoundButton) fragmentView.findViewById(R.id.settingsNotifyNewResults);
    notifyNewResultsCheckbox.setChecked(appComponent.getNotificationSettings().getPushNewResultsEnabled());
    notifyNewResultsCheckbox.setOnCheckedChangeListener(new NewResultsCheckListener(this));

    // Kept in a field so DeregisterConfirmListener can disable it after the user confirms.
    deregisterButton = (Button) fragmentView.findViewById(R.id.deregisterButton);

    deregisterButton.setOnClickListener(new DeregisterClickListener(this));


    // Outside release mode, the drive detector label and the diagnostics row are made visible. In
    // release mode they keep the visibility given in the layout.
    if (!configuration.isReleaseMode()) {
      // advanced options, visible when not release mode
      fragmentView.findViewById(R.id.settingsAboutDriveDetector).setVisibility(View.VISIBLE);

      fragmentView.findViewById(R.id.settingsDiagnosticLayout).setVisibility(View.VISIBLE);
    }

  }

  /* package */ int getSuspendMinutesAt(int index) {
    // Maps a spinner position to its minute value from the same integer array that
    // findSuspendIndex searches. Positions must line up with that array; an index outside it
    // throws ArrayIndexOutOfBoundsException.
    int[] suspendModes = getResources().getIntArray(R.array.settingsSuspendModeValuesMinutes);
    int ret = suspendModes[index];
    return ret;
  }

  /**
   * Linear search that returns the first matching position, or 0 when the value is absent. For
   * example, with values {30, 60, 120}, 60 returns 1 and 45 returns 0.
   */
  private int findSuspendIndex(int suspendMinutes) {
    // convert from minutes value to index
    int ret = 0;

    int[] suspendModes = getResources().getIntArray(R.array.settingsSuspendModeValuesMinutes);
    for (int i = 0; i < suspendModes.length; i++) {
      if (suspendModes[i] == suspendMinutes) {
        ret = i;
        break;
      }
    }
    return ret;
  }

  /* package */ void confirmDeregister() {

    // Without network, no confirmation dialog is shown. Instead an error message appears and the
    // attempt is logged with -1, the same value the cancel button sends.
    if (isNetworkConnected()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

      builder.setTitle(getMarketingText("DEAUTHORIZE_DEVICE_POPUP_TITLE", R.string.deregister))
          .setMessage(getMarketingText("DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION", R.string.deregisterContent))
          .setPositiveButton(R.string.OK, new DeregisterConfirmListener(this))
          .setNegativeButton(R.string.Cancel, new DeregisterCancelListener(this));
      AlertDialog dialog = builder.create();
      // Tapping outside the dialog dismisses it without calling either button listener, so that
      // case logs no analytics event.
      dialog.setCanceledOnTouchOutside(true);
      dialog.show();
    } else {
      mainActivity.showMessageDialog(R.string.deregister, R.string.network_error_body, true);
      trackButtonPressWithValue(getString(R.string.analytics_action_settings_deregister_confirm), -1);
    }
  }


  @Override
  public void onResume() {
    super.onResume();
    // Paired with the unregister in onPause, so bus events reach the subscriber only while the
    // fragment is resumed and its views exist.
    BusProvider.getBus().register(standbyDateSubscriber);

    // Refreshed on every resume, so the labels reflect the configuration at that moment.
    updateAboutInfo();
  }

  @Override
  public void onPause() {
    super.onPause();
    BusProvider.getBus().unregister(standbyDateSubscriber);
  }


  private void updateAboutInfo() {
    setTextViewText(R.id.aboutVersionValue, configuration.getVersion());

    String userId = configuration.getUserID();
    // A null user ID is replaced by an empty string before truncation.
    if (userId == null) {
      userId="";
    }
    userId = StringUtils2.truncate(userId);
    setTextViewText(R.id.aboutUserIdValue, userId);

    String deviceId = configuration.getDeviceID();
    deviceId = StringUtils2.truncate(deviceId);
    setTextViewText(R.id.aboutDeviceIdValue, deviceId);

    String driveDetectorName;
    DriveDetectorType detectorType = appComponent.getDriveDetectorSettings().getActiveDriveDetector();
    // Any detector other than GP, TAG included, is labelled with the tag detector name.
    if (detectorType == DriveDetectorType.GP) {
      driveDetectorName = getString(R.string.driveDetectorGp);
    } else {
      driveDetectorName = getString(R.string.driveDetectorTag);
    }

    setTextViewText(R.id.aboutDriveDetectorValue, driveDetectorName);
  }
}
