/*
 * Profile editing screen. It builds a list of ProfileRow fields chosen by boolean resources and
 * fills them from the first cached Profile delivered through an Otto subscription. Saving is
 * enabled only while every row is valid and at least one row has changed. SaveProfileClickListener
 * writes the rows into the held profile and sets savePending, and the next non-cached Profile
 * event either reloads the rows with a success message or shows the server error inline.
 * Text-change callbacks clear messages and revalidate the form, and photo permission and activity
 * results go to the photo handler only when profile pictures are enabled.
 */
package com.talvario.drivewell;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.ui.abstractdrawerapp.helpers.ErrorMessageDialog;
import com.talvario.drivewell.widgets.ButtonStateHelper;
import com.talvario.drivewell.widgets.ProfilePhotoHandler;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for Profile contents.
 */
public final class ProfileFragment extends DriveWellFragment implements TextWatcher {
    ProfilePhotoHandler photoWidget;
    ScrollView editScroll;
    ButtonStateHelper saveButtonWidget;
    /**
     * Rows in creation order. The list is rebuilt in onActivityCreated and iterated to load,
     * validate and save.
     */
    List<ProfileRow> fields;
    LinearLayout fieldContainer;
    Button facebookLogoutButton;
    /**
     * The profile being edited. It is null until the first cached profile arrives, and onPause
     * resets it to null so the rows reload after resuming.
     */
    Profile profile;
    private TextView errorSummaryText;
    RelativeLayout errorSummaryLayout;
    private TextView successMessage;
    /**
     * Set once a save request is sent. Only while it is set do non-cached profile events update
     * the rows or show errors.
     */
    boolean savePending = false;
    private TextView summaryHeaderText;
    private LinearLayout vehiclesList;
    private LinearLayout vehiclesLayout;
    /**
     * Reference to this fragment, handed to the photo handler.
     */
    ProfileFragment self;
    /**
     * Read from a resource in onCreate. When it is false, photoWidget stays null and photo results
     * are ignored.
     */
    boolean profilePictureEnabled = false;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.fragment_profile;
        titleResId = R.string.menu_profile;
        analyticsScreenName = getString(R.string.analytics_leaderboard);
        profilePictureEnabled = getBooleanResource(R.bool.isProfilePictureEnabled);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // photoWidget exists only when profile pictures are enabled, so this check keeps the
        // forwarding from hitting a null handler.
        if (profilePictureEnabled) {
            photoWidget.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (profilePictureEnabled) {
            photoWidget.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean getBooleanResource(int resId) {
        return getResources().getBoolean(resId);
    }

    private void inflateProfileImage(ViewGroup containerView) {
        LayoutInflater inflater = mainActivity.getLayoutInflater();
        // With attachToRoot true, inflate returns the container itself, so the lookups below
        // search the whole container.
        View profileImageLayout = inflater.inflate(R.layout.fragment_profile_image, containerView, true);
        RoundedImageView profilePhotoImageView = (RoundedImageView) profileImageLayout.findViewById(R.id.registerProfilePhotoImageView);
        TextView profilePhotoOptionalTextView = (TextView) profileImageLayout.findViewById(R.id.registerOptionalProfilePhotoTextView);
        photoWidget.bind(profilePhotoImageView, profilePhotoOptionalTextView);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        self = this;
        if (profilePictureEnabled) {
            photoWidget = new ProfilePhotoHandler(self);
            photoWidget.setDefaultPhoto(R.drawable.photo_default_male);
        }
        editScroll = (ScrollView) fragmentView.findViewById(R.id.profileEditScroll);
        fieldContainer = (LinearLayout) fragmentView.findViewById(R.id.profileContainerLayout);
        // make sure we're starting from scratch
        fieldContainer.removeAllViews();
        fields = new ArrayList<>();
        if (profilePictureEnabled) {
            inflateProfileImage(fieldContainer);
        }
        // Rows are created in this fixed order, each only if its resource flag is set. The same
        // order is used for loading, validating and saving.
        if (getBooleanResource(R.bool.isProfileFirstNameEnabled)) {
            fields.add(new FirstNameProfileField(this));
        }
        if (getBooleanResource(R.bool.isProfileLastNameEnabled)) {
            fields.add(new LastNameProfileField(this));
        }
        if (getBooleanResource(R.bool.isProfileNamePrimaryEnabled)) {
            fields.add(new ProfileNamePrimaryRow(this));
        }
        if (getBooleanResource(R.bool.isProfileNameSecondaryEnabled)) {
            fields.add(new ProfileNameSecondaryRow(this));
        }
        if (getBooleanResource(R.bool.isProfileUsernameEnabled)) {
            fields.add(new UsernameRow(this));
        }
        if (getBooleanResource(R.bool.isProfileMobileEnabled)) {
            fields.add(new MobileProfileField(this));
        }
        if (getBooleanResource(R.bool.isProfileEmailEnabled)) {
            fields.add(new EmailProfileField(this));
        }
        if (getBooleanResource(R.bool.enableRegToken)) {
            fields.add(new RegCodeRow(this));
        }
        if (getBooleanResource(R.bool.isProfileGroupIdEnabled)) {
            fields.add(new GroupIdProfileField(this));
        }
        if (getBooleanResource(R.bool.isProfilePolicyNumberEnabled)) {
            fields.add(new PolicyNumberRow(this));
        }
        errorSummaryLayout = (RelativeLayout) fragmentView.findViewById(R.id.errorSummaryLayout);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The summary box is inflated without a parent and then placed inside the error summary
        // layout, which starts hidden and hides itself again when tapped.
        View summary = inflater.inflate(R.layout.error_summary_box, null);
        errorSummaryLayout.addView(summary);
        errorSummaryLayout.setOnClickListener(new ErrorSummaryClickListener(this));
        errorSummaryLayout.setVisibility(View.GONE);
        errorSummaryText = (TextView) summary.findViewById(R.id.errorSummaryTextView);
        successMessage = (TextView) fragmentView.findViewById(R.id.successMessage);
        summaryHeaderText = (TextView) summary.findViewById(R.id.summaryHeaderText);
        saveButtonWidget = new ButtonStateHelper(fragmentView, R.id.saveProfileLayout, R.id.saveProfileText, R.id.saveProfileProgress);
        saveButtonWidget.setClickListener(new SaveProfileClickListener(this));
        // Save stays disabled until afterTextChanged finds a form that is both valid and changed.
        saveButtonWidget.setEnabled(false);
        vehiclesLayout = (LinearLayout) fragmentView.findViewById(R.id.profileVehiclesLayout);
        vehiclesList = (LinearLayout) fragmentView.findViewById(R.id.profileVehiclesList);
        facebookLogoutButton = (Button)fragmentView.findViewById(R.id.facebook_logout);
        facebookLogoutButton.setOnClickListener(new FacebookLogoutClickListener(this));
        // The logout button is shown only when Facebook is enabled and a session is logged in.
        if (mainActivity.isFacebookEnabled() && mainActivity.getFacebookWidget().isLoggedIn()) {
            facebookLogoutButton.setVisibility(View.VISIBLE);
        } else {
            facebookLogoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The profile is requested on every resume. The reply arrives through onProfileChanged,
        // which fills the rows because onPause cleared profile.
        appComponent.getProfileManager().fetchProfile(Delay.OK, null);
        appComponent.getProfileManager().refreshUserSummaryInBackground();
        if (photoWidget != null) {
            photoWidget.register();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        syncDrawer();
        // Clearing the profile makes the next cached event reload every row, which replaces any
        // unsaved text.
        profile = null;
        if (photoWidget != null) {
            photoWidget.unregister();
        }
    }

    @Subscribe
    public final void onProfileChanged(Profile newProfile) {
        // Cached profiles seed the form only once. While profile is non-null, later cached events
        // are ignored so they cannot overwrite edits in progress.
        if (newProfile.isCached()) {
            if (profile == null) {
                profile = newProfile;
                for (ProfileRow row : fields) {
                    row.loadFrom(newProfile);
                }
                if (photoWidget != null) {
                    photoWidget.showPhoto(profile.photoUrl);
                }
            }
        } else {
            // Any non-cached event ends the save button's loading state, whether or not a save is
            // pending.
            saveButtonWidget.setLoading(false);
            if (newProfile.isSuccess) {
                // A successful reply is applied only when it answers this screen's save. Otherwise
                // the rows keep their current text.
                if (savePending) {
                    savePending = false;
                    profile = newProfile;
                    for (ProfileRow row : fields) {
                        row.loadFrom(newProfile);
                    }
                    successMessage.setVisibility(View.VISIBLE);
                }
            } else {
                if (savePending) {
                    // A failed save is reported inline in the error summary views, with the app
                    // server error code and title string arrays and the network error text passed
                    // for building the message.
                    new ErrorMessageDialog<>("ProfileFragment").showInline(mainActivity, newProfile, errorSummaryLayout, summaryHeaderText,
                            errorSummaryText, R.array.appserver_error_code_strings,
                            R.string.network_error_body, R.array.appserver_error_title_strings);
                    savePending = false;
                }
            }
            // Every non-cached event scrolls the form back to its top.
            editScroll.smoothScrollTo(0, 0);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Any keystroke clears the previous error and success messages, because they describe the
        // last save and not the current text.
        errorSummaryLayout.setVisibility(View.GONE);
        errorSummaryText.setText("");
        successMessage.setVisibility(View.GONE);
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // For example, one changed, valid name with all other rows untouched enables Save, while
        // that same change plus one invalid email disables it.
        boolean allValid = true;
        boolean anyDirty = false;
        for (ProfileRow row : fields) {
            // validate() runs on every row, not only the edited one, so each row's validity is
            // current before it is read.
            row.validate();
            if (!row.isValid()) {
                allValid = false;
            }
            if (row.dirty) {
                anyDirty = true;
            }
        }
        saveButtonWidget.setEnabled(allValid && anyDirty);
    }

}
