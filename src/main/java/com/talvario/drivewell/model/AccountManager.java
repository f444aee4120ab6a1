/*
 * Keeps the user's account state in memory and in SharedPreferences: the profile, customer status,
 * expiration timestamp, user summary and competition mode. It also starts the network work that
 * reads or changes that state. PIN, preregister and register requests run as their own async
 * tasks, while fetches, updates and deauthorization go through the environment's remote task
 * scheduler. Login results arrive as event-bus subscriptions. saveProfile persists a profile and
 * then derives the customer mode, the drive detector and whether drive detection runs. Customer
 * status and competition mode are posted on the bus only when their value actually changes.
 */
package com.talvario.drivewell.model;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.TextUtils;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.util.StringUtils2;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthPinResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.BadgesResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.CompetitionMode;
import com.talvario.drivewell.model.types.CustomerStatus;
import com.talvario.drivewell.model.types.DeauthorizeDeviceRequest;
import com.talvario.drivewell.model.types.DeauthorizeDeviceResponse;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.DrivingTips;
import com.talvario.drivewell.model.types.LocationProviderChange;
import com.talvario.drivewell.model.types.LoginRegisterResponse;
import com.talvario.drivewell.model.types.MilesKmPreference;
import com.talvario.drivewell.model.types.PreregisterRequest;
import com.talvario.drivewell.model.types.PreregisterResponse;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.ProfilePhotoRequest;
import com.talvario.drivewell.model.types.ProfilePhotoResponse;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.model.types.RequestPinRequest;
import com.talvario.drivewell.model.types.RequestPinResponse;
import com.talvario.drivewell.model.types.UserSummary;
import com.talvario.drivewell.model.types.UserSummaryResponse;
import com.talvario.drivewell.service.CLog;

import java.util.Date;
import java.util.Locale;

public final class AccountManager extends PreferenceCache {

    /**
     * Expiration time in epoch milliseconds, loaded at construction and set by saveProfile; 0
     * means none stored. getDaysUntilExpiration reads the preference itself, not this field.
     */
    long profileExpirationTs;
    /**
     * Read from an int preference at load and kept in step with it by setCustomerMode; reset to
     * Trial on deregistration.
     */
    CustomerStatus customerStatus;
    UserSummary userSummary;

    /**
     * Set from the cached user summary at load and changed through setCompetitionActive.
     */
    CompetitionMode competitionMode = CompetitionMode.NOT_ACTIVE;

    /**
     * State is read from preferences here, so the getters answer before any network fetch has run.
     */
    AccountManager(ModelHost environment) {
        super(environment);

        loadFromPreferences();
    }

    @Override
    final void register() {
        super.register();

        // A ready but inactive environment is a headless start: profile, tips and badges are
        // queued with Delay.OK and no callback, and the initial location push is tried.
        if (environment.isReady() && !environment.isActive()) {
            // headless startup, need to figure stuff out on startup
            fetchProfile(Delay.OK, null);
            fetchDrivingTips(Delay.OK, null);
            fetchBadges(Delay.OK, null);

            pushInitialLocation();
        }
    }

    /** make an asynchronous rest request to the app server */
    public final void requestPin(RequestPinRequest request, Callback<RequestPinResponse> callback) {
        // A request without an email leaves the stored address as it is.
        if (request.email != null) {
            setUserEmail(request.email);
        }
        (new RequestPinTask(this, request, callback, environment)).execute();
    }

    public final void authenticatePin(AuthPinRequest request, Callback<AuthPinResponse> callback) {
        (new AuthPinTask(this, request, callback, environment)).execute();
    }

    public final void preregister(PreregisterRequest request, Callback<PreregisterResponse> callback) {
        (new PreregisterTask(this, request, callback, environment)).execute(new Void[0]);
    }

    /**
     * Unlike requestPin, a null email here removes the stored address through setUserEmail.
     */
    public final void register(Profile request, Callback<RegisterResponse> callback) {
        setUserEmail(request.email);
        (new RegisterTask(this, request, callback, environment)).execute();
    }

    /**
     * The fetch methods hand the caller's delay to the scheduler; the callback may be null, as the
     * startup and authentication paths pass it.
     */
    public final void fetchUserSummary(Delay delay, Callback<UserSummaryResponse> cb) {
        final GetUserSummaryTask fetchTask = new GetUserSummaryTask(this, environment, cb);
        environment.getRemoteTaskScheduler().enqueue(fetchTask, delay, cb);
    }

    public final void fetchDrivingTips(Delay delay, final Callback<DrivingTips> cb) {
        final GetDrivingTipsTask fetchTask = new GetDrivingTipsTask(this, cb, environment);
        environment.getRemoteTaskScheduler().enqueue(fetchTask, delay, cb);
    }

    public final void fetchBadges(Delay delay, Callback<BadgesResponse> cb) {
        final GetBadgesTask fetchTask = new GetBadgesTask(this, cb, environment);
        environment.getRemoteTaskScheduler().enqueue(fetchTask, delay, cb);
    }

    public final void fetchProfile(Delay delay, Callback<Profile> cb) {
        final GetProfileTask uiTask = new GetProfileTask(this, cb, environment);
        environment.getRemoteTaskScheduler().enqueue(uiTask, delay, cb);
    }

    /**
     * Changes go through enqueueForced and take no delay, unlike the fetch methods.
     */
    public final void updateProfile(Profile updateProfileRequest, Callback<Profile> cb) {
        final SetProfileTask updateTask = new SetProfileTask(this, updateProfileRequest, cb, environment);
        environment.getRemoteTaskScheduler().enqueueForced(updateTask, cb);
    }

    public final void uploadProfilePhoto(ProfilePhotoRequest request, Callback<ProfilePhotoResponse> cb) {
        SetProfilePhotoTask updateTask = new SetProfilePhotoTask(this, request, cb, environment);
        environment.getRemoteTaskScheduler().enqueueForced(updateTask, cb);
    }

    /**
     * Puts the photo address the server returned into the stored profile, then posts that profile.
     */
    final void updateProfilePhoto(ProfilePhotoResponse response) {
        // The profile is taken from its stored JSON; when none is stored the new photo address is
        // dropped, but the summary refresh still starts.
        final Profile profile = (Profile) readJson("AccountManager", "com.talvario.drivewell.PROFILE_JSON",
                new ProfileType(this).getType());
        if (profile != null) {
            profile.photoUrl = response.photoUrl;
            writeJson("AccountManager", "com.talvario.drivewell.PROFILE_JSON", profile, new ProfileType(this).getType());
        }
        refreshUserSummaryInBackground();
    }

    public final String getFacebookId() {
        SharedPreferences prefs = environment.getPreferences();
        return prefs.getString("com.talvario.drivewell.PROFILE_USER_FACEBOOK", null);
    }

    public final UserSummary getUserSummary() {
        return userSummary;
    }

    public final boolean isCompetitionActive() {
        return competitionMode == CompetitionMode.ACTIVE;
    }

    /**
     * Each call starts a new thread running LoadDrivingTipsRunnable.
     */
    public final void loadDrivingTipsInBackground() {
        new Thread(new LoadDrivingTipsRunnable(this)).start();
    }

    @com.squareup.otto.Subscribe
    public final void onAuthPinResponse(AuthPinResponse response) {
        // A successful PIN login marks the profile complete before the login follow-up starts; an
        // unsuccessful response is ignored.
        if (response.isSuccess) {
            setProfileComplete(true);
            onLoginSuccess(response);
        }

    }

    @com.squareup.otto.Subscribe
    public final void onRegisterResponse(RegisterResponse response) {
        if (response.isSuccess) {
            // a registrant gives only an email and a code: the profile is complete once it has a name
            setProfileComplete(response.profile != null && !TextUtils.isEmpty(response.profile.firstName));
            onLoginSuccess(response);
        }
    }

    /**
     * The follow-up work runs in LoginRegisterRunnable on its own thread; the log shows only a
     * truncated user ID.
     */
    private void onLoginSuccess(LoginRegisterResponse response) {
        new Thread(new LoginRegisterRunnable(this, response)).start();

        CLog.i("AccountManager", "User authenticated " + StringUtils2.truncate(response.userID));
    }

    /**
     * The expiration timestamp, profile JSON, terms handle and scoring flag go into one editor and
     * are applied together. Mode, detector and drive detection come after apply because
     * getDaysUntilExpiration reads the stored timestamp, and apply updates the in-memory
     * preferences at once.
     */
    final void saveProfile(Profile profile) {
        final Editor editor = environment.getPreferences().edit();

        // A profile without an expiration date keeps the previous timestamp instead of clearing
        // it.
        if(profile.expirationDate != null) {
            long ts = profile.expirationDate.getTime();
            editor.putLong("com.talvario.drivewell.PROFILE_EXPIRATION_TS", ts);
            profileExpirationTs = ts;
        }

        if(profile.effectiveDate != null) {
            environment.getStorage().setPolicyEffectiveDate(profile.effectiveDate);
        }

        // store profile object.
        final String profileJson = environment.getGson().toJson(profile, new ProfileType(this).getType());
        editor.putString("com.talvario.drivewell.PROFILE_JSON", profileJson);

        // For example, suffix "v2" is stored as "TERMS_v2"; a null or empty suffix keeps the
        // previous handle.
        if(!TextUtils.isEmpty(profile.handleSuffix)) {
            editor.putString("com.talvario.drivewell.TERMS_HANDLE", "TERMS_" + profile.handleSuffix);
        }

        // The email is written through setUserEmail, outside this editor.
        if (profile.email != null) {
            setUserEmail(profile.email);
        }

        saveTwScoring(profile.twScoring, editor);
        editor.apply();

        // The mode is set before updateDriveDetection so that it sees the new status, since a
        // PolicyHolder never counts as expired.
        setCustomerMode(profile.customerMode);
        setDriveDetector(profile.tagUser);
        updateDriveDetection();
    }

    private void loadFromPreferences() {
        final SharedPreferences prefs = environment.getPreferences();

        profileExpirationTs = prefs.getLong("com.talvario.drivewell.PROFILE_EXPIRATION_TS", 0);

        // A missing key reads as 0, so a fresh install starts as Trial; any non-zero value means
        // PolicyHolder, matching the 0/1 written by setCustomerMode.
        customerStatus = prefs.getInt("com.talvario.drivewell.PROFILE_CUSTOMER_STATUS", 0) == 0
                ? CustomerStatus.Trial : CustomerStatus.PolicyHolder;

        userSummary = (UserSummary) readJson("AccountManager",
                "com.talvario.drivewell.USER_SUMMARY_JSON",
                new UserSummaryToken(this).getType());
        // Without a cached summary, competition mode stays NOT_ACTIVE.
        if (userSummary != null) {
            competitionMode = userSummary.competitionMode ? CompetitionMode.ACTIVE : CompetitionMode.NOT_ACTIVE;
        }
    }

    public final void refreshUserSummaryInBackground() {
        new Thread(new LoadProfileTask(this)).start();
    }

    public final void refreshBadgesInBackground() {
        new Thread(new LoadBadgesRunnable(this)).start();
    }

    public final void setProfileComplete(boolean isComplete) {
        storeBoolean("com.talvario.drivewell.PREF_IS_PROFILE_COMPLETE", isComplete, "AccountManager");
    }

    /**
     * Has the user acknowledged their profile was complete.
     */
    public final boolean isProfileComplete() {
        SharedPreferences prefs = environment.getPreferences();
        // Defaults to true when never stored, so only an explicit false marks the profile
        // incomplete.
        return prefs.getBoolean("com.talvario.drivewell.PREF_IS_PROFILE_COMPLETE", true);
    }

    /**
     * suffix which identifies what version/type of terms we've accepted
     */
    public final String getTermsHandle() {
        SharedPreferences prefs = environment.getPreferences();
        // Null until a profile with a non-empty handleSuffix has been saved.
        String termsHandle = prefs.getString("com.talvario.drivewell.TERMS_HANDLE", null);
        return termsHandle;
    }

    /**
     * email address user has used with the app server
     */
    public final String getUserEmail() {
        SharedPreferences prefs = environment.getPreferences();
        String uEmail = prefs.getString("com.talvario.drivewell.PROFILE_USER_EMAIL", null);
        return uEmail;
    }

    final void setUserEmail(String email) {
        // Null removes the key; a non-null value is stored only when it differs from the stored
        // one.
        if (email == null) {
            removeKey("com.talvario.drivewell.PROFILE_USER_EMAIL", "AccountManager");
        } else {
            storeStringIfChanged("com.talvario.drivewell.PROFILE_USER_EMAIL", email, "AccountManager");
        }
    }

    /**
     *
     * @return a negative number if already expired, MaxValue if no expiry date
     */
    public final int getDaysUntilExpiration() {
        // MAX_VALUE covers both policy holders and a missing timestamp (stored as 0).
        int daysUntilExpiration = Integer.MAX_VALUE;
        if (customerStatus != CustomerStatus.PolicyHolder) {
            SharedPreferences prefs = environment.getPreferences();
            long ts = prefs.getLong("com.talvario.drivewell.PROFILE_EXPIRATION_TS", 0);

            if (ts != 0) {
                long currentTime = new Date().getTime();
                double msecondsUntilExpiration = ts - currentTime;
                // 8.64E07 ms is one day, and the result is rounded up. For example, 1.5 days ahead
                // gives 2, and 0.5 days past gives ceil(-0.5) = 0. Only a timestamp at least a
                // full day in the past gives -1 or lower, and only then does updateDriveDetection
                // treat the profile as expired.
                daysUntilExpiration = (int) Math.ceil(msecondsUntilExpiration / 8.64E07);
            }
        }
        return daysUntilExpiration;
    }

    final void setCustomerMode(String mode) {
        if (mode != null) {
            // Only TRIAL_USER and CLIENT_USER are accepted; other strings are logged and leave the
            // status alone, and null is ignored without a log.
            if (!"TRIAL_USER".equals(mode) && !"CLIENT_USER".equals(mode)) {
                CLog.e("AccountManager", "Unknown customer mode " + mode);
            } else {
                CustomerStatus targetCustomerMode;
                boolean isTrial = "TRIAL_USER".equals(mode);
                if(isTrial) {
                    targetCustomerMode = CustomerStatus.Trial;
                } else {
                    targetCustomerMode = CustomerStatus.PolicyHolder;
                }

                // The stored int (0 trial, 1 policy holder) and the field change, and the new
                // status is posted, only when the status really changes.
                if (targetCustomerMode != customerStatus) {
                    CLog.i("AccountManager", "Changing from " + customerStatus + " to " + targetCustomerMode);

                    final SharedPreferences prefs = environment.getPreferences();
                    Editor editor = prefs.edit();
                    editor.putInt("com.talvario.drivewell.PROFILE_CUSTOMER_STATUS", isTrial ? 0 : 1);
                    editor.apply();

                    customerStatus = targetCustomerMode;
                    BusProvider.getBus().post(customerStatus);
                }
            }
        }
    }

    // drive detection is only active when no tag device is associated and the profile has not expired
    private void updateDriveDetection() {
        // The device state's vehicle count serves as the test for associated tag devices.
        final boolean areAssociatedTagDevices = environment.getDeviceState().getVehicleCount() > 0;
        final boolean isExpired = getDaysUntilExpiration() < 0;

        final boolean isDriveDetectionOk = !areAssociatedTagDevices && !isExpired;

        environment.getConfiguration().setDriveDetectionActive(isDriveDetectionOk);
    }

    final void setCompetitionActive(boolean isCompetitionActive) {
        // The new mode is posted only when it differs from the current one.
        if (isCompetitionActive() != isCompetitionActive) {
            competitionMode = isCompetitionActive ? CompetitionMode.ACTIVE : CompetitionMode.NOT_ACTIVE;
            BusProvider.getBus().post(competitionMode);
        }
    }

    public final boolean isTwScoring() {
        return environment.getPreferences().getBoolean("com.talvario.drivewell.PROFILE_TW_SCORING", false);
    }

    private void saveTwScoring(Boolean isTwScoring, Editor editor) {
        // Null stands for no stored value. Because only true is ever written, a stored key always
        // reads as true.
        final Boolean oldTwScoring = environment.getPreferences().contains("com.talvario.drivewell.PROFILE_TW_SCORING") ? isTwScoring() : null;
        if (isTwScoring != oldTwScoring) {
            CLog.i("AccountManager", "changeTwScoringIfNecessary " + isTwScoring);
            // Both null and false remove the key, so isTwScoring reads false for them. The change
            // lands in the caller's editor and takes effect when that editor is applied.
            if (isTwScoring != null && isTwScoring) {
                editor.putBoolean("com.talvario.drivewell.PROFILE_TW_SCORING", true);
            } else {
                editor.remove("com.talvario.drivewell.PROFILE_TW_SCORING");
            }
        }
    }

    /**
     * if this is a tagUser, then the tag detector is being used; otherwise the GP detector is used.
     */
    private void setDriveDetector(Boolean tagUser) {
        // A null tagUser leaves the current detector untouched.
        if(tagUser != null) {
            if (tagUser) {
                // make sure tag driving detector is active
                if (environment.getConfiguration().getActiveDriveDetector() != DriveDetectorType.TAG) {
                    // Below API level 18 the Bluetooth LE APIs are missing, so only an error is
                    // logged and the detector stays as it is.
                    if(android.os.Build.VERSION.SDK_INT < 18)
                    {
                        CLog.e("AccountManager", "tag driving detector not active, but android version=" + Build.VERSION.SDK_INT);
                    }
                    else {
                        if (environment.getConfiguration().setActiveDriveDetector(DriveDetectorType.TAG)) {
                            BusProvider.getBus().post(DriveDetectorType.TAG);
                            CLog.i("AccountManager", "Changed to BTLE Tag");
                        } else {
                            CLog.e("AccountManager", "Failed to changed to BTLE Tag");
                        }

                        // Set only when the key is absent, so after clearStartingTagUser stores
                        // false, later switches to the tag detector do not set it again.
                        if(!getEnvironment().getPreferences().contains("com.talvario.drivewell.IS_STARTING_TAG_USER"))
                        {
                            storeBoolean("com.talvario.drivewell.IS_STARTING_TAG_USER", true, "AccountManager");
                        }
                    }
                }
            } else {
                // make sure we're using the GP drive detector
                if (environment.getConfiguration().getActiveDriveDetector() != DriveDetectorType.GP) {
                    if (environment.getConfiguration().setActiveDriveDetector(DriveDetectorType.GP)) {
                        BusProvider.getBus().post(DriveDetectorType.GP);
                        CLog.i("AccountManager", "Changed to GP Drive Detector");
                    } else {
                        CLog.e("AccountManager", "Failed to changed to GP Drive Detector");
                    }

                    // After the switch attempt, a configuration that reports OFF is also posted on
                    // the bus.
                    if (environment.getConfiguration().getActiveDriveDetector() == DriveDetectorType.OFF) {
                        BusProvider.getBus().post(DriveDetectorType.OFF);
                        CLog.i("AccountManager", "Turned Off Drive Detector");
                    }
                }
            }

        }
    }

    public final boolean isShowMilesPreference() {
        return environment.getPreferences().getBoolean("show_miles_preference", false);
    }

    /**
     * Runs on every AUTHENTICATED event, so it overwrites any earlier choice with the configured
     * default. MILES gives true, LOCALE gives true only when the default locale's country is "US",
     * and any other value gives false.
     */
    private void initMilesPreference() {
        MilesKmPreference milesDefault = this.getEnvironment().getModelConfiguration().getMilesKmDefault();

        boolean isMilesPreferred;
        switch(milesDefault) {
            case MILES:
                isMilesPreferred = true;
                break;
            case LOCALE:
                isMilesPreferred = "US".equals(Locale.getDefault().getCountry());
                break;
            default:
                isMilesPreferred = false;
        }

        setShowMilesPreference(isMilesPreferred);

        CLog.i("AccountManager","setDefaultIsMilesPreferred " + isMilesPreferred);
	}

    public final boolean isShowDiagnosticsPreference() {
        return environment.getPreferences().getBoolean("show_diagnostics_preference", false);
    }

    public final void setShowMilesPreference(final boolean isMilesPreferred) {
        storeBoolean("show_miles_preference", isMilesPreferred, "AccountManager");
    }

    public final void setShowDiagnosticsPreference(boolean isDiagnosticsPreferred) {
        storeBoolean("show_diagnostics_preference", isDiagnosticsPreferred, "AccountManager");
    }

    public final boolean isStartingTagUser()
    {
        // Reads false when never stored.
        final boolean isStartingTagUser = environment.getPreferences().getBoolean("com.talvario.drivewell.IS_STARTING_TAG_USER", false);
        return isStartingTagUser;
    }

    public final void clearStartingTagUser()
    {
        storeBoolean("com.talvario.drivewell.IS_STARTING_TAG_USER", false, "AccountManager");
    }

    public final void deauthorizeDevice(Callback<DeauthorizeDeviceResponse> cb)
    {
        // Built from the configured device ID and queued with Delay.NONE.
        String deviceId = environment.getConfiguration().getDeviceID();
        DeauthorizeDeviceRequest request = new DeauthorizeDeviceRequest(deviceId);
        final DeauthorizeDeviceTask networkTask = new DeauthorizeDeviceTask(this, request, cb, environment);
        environment.getRemoteTaskScheduler().enqueue(networkTask, Delay.NONE, cb);
    }

    private void pushInitialLocation() {
        final boolean doPush = environment.getModelConfiguration().isSendUsersInitialLocation();
        final SharedPreferences prefs = environment.getPreferences();
        // Only the presence of the marker key counts, not its value.
        final boolean done = prefs.contains("com.talvario.drivewell.PREF_PUSHED_INITIAL_LOCATION");

        // Called at headless startup, on authentication and on location provider changes. The task
        // starts only while the model configuration asks for it and the marker key is absent.
        if(doPush && !done) {
            new FindLocationTask(this).execute();
        }
    }

    @com.squareup.otto.Subscribe public final void onLocationProviderChange(LocationProviderChange dp) {
        pushInitialLocation();
    }

    @com.squareup.otto.Subscribe public final void onAuthStateChange(AuthStateChange change) {
        // AUTHENTICATED resets the miles preference and refetches badges and tips without delay.
        // DEREGISTERED resets the in-memory summary, status and timestamp and posts the GP
        // detector; this method leaves the stored preferences alone. Other states are ignored.
        switch(change) {
            case AUTHENTICATED:
                initMilesPreference();
                fetchBadges(Delay.NONE, null);
                fetchDrivingTips(Delay.NONE, null);
                pushInitialLocation();
                break;
            case DEREGISTERED:
                userSummary = null;
                customerStatus = CustomerStatus.Trial;
                profileExpirationTs = 0L;
                BusProvider.getBus().post(DriveDetectorType.GP);
                break;
            default:
                break;
        }
    }
}
