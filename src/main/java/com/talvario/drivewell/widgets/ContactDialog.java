/*
 * Full-screen dialog fragment that invites a contact either by email or by connecting to Facebook,
 * chosen by a DialogType held in a static field. newInstance sets the tracker, title, message and
 * type, and setPrefilledEmail can seed the email field before onCreateDialog builds the views and
 * attaches the close, send, editor-action and Facebook listeners. While resumed, the fragment is
 * registered on the Otto bus and receives InviteFriendResponse results. It reports each result
 * through the tracker and through the activity's dialogs.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.DriveWellFragment;
import com.talvario.drivewell.MainDrawerActivity;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.InviteFriendResponse;
import com.talvario.drivewell.model.types.SimpleContact;
import com.talvario.drivewell.model.util.EmailValidator;
import com.squareup.otto.Subscribe;

import java.util.Locale;

public final class ContactDialog extends DialogFragment implements TextWatcher {

    /**
     * Selects which layout and badge icon the dialog shows.
     */
    public enum DialogType {
        FacebookDialog,
        EmailDialog
    }

    DriveWellFragment tracker;
    String title;
    String message;
    /**
     * Static, so every instance shares it, and creating a new dialog changes the type seen by any
     * dialog that already exists.
     */
    static DialogType dialogType;
    String prefilledEmail;
    TextView titleView;
    TextView messageView;
    android.widget.EditText emailEditText;
    TextView summaryView;
    View errorLayout;
    Button closeButton;
    Button sendEmailButton;
    ImageView badgeImage;
    /**
     * Label attached to every tracker event this dialog reports.
     */
    String analyticsLabel;

    /**
     * Keeps bus registration paired with the pause and resume calls, so the fragment is registered
     * only while resumed and never unregistered twice.
     */
    boolean registered = false;

    String TAG = "ContactDialog";
    MainDrawerActivity activity;

    @Override
    public void onPause() {
        super.onPause();
        if (registered) {
            BusProvider.getBus().unregister(this);
            registered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!registered) {
            BusProvider.getBus().register(this);
            registered = true;
        }

        // Runs on every resume, so coming back with Facebook sharing now possible records a
        // logged-in result, opens the leaderboard and closes the dialog. activity is set in
        // onCreateDialog, which the framework runs before onResume.
        if (activity.canShareOnFacebook() && dialogType == DialogType.FacebookDialog) {
            this.tracker.trackActionResultWithLabel(analyticsLabel, getString(R.string.analytics_result_facebook_loggedin),
                    1);
            activity.showFragment("LeaderboardFragment");
            dismiss();
        }
    }

    /**
     * A null title or message gets a placeholder string, and a non-null message is trimmed.
     */
    public static ContactDialog newInstance(final DriveWellFragment tracker, String title, String message, DialogType type, Context context) {
        final ContactDialog dialog = new ContactDialog();
        dialog.tracker = tracker;
        dialog.title = (title == null) ? "No titile" : title;
        dialog.message = (message == null) ? "No message" : message.trim();
        ContactDialog.dialogType = type;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (ContactDialog.dialogType == DialogType.EmailDialog) {
            analyticsLabel = getString(R.string.analytics_invite_dialog_facebook);
        } else {
            analyticsLabel = getString(R.string.analytics_invite_dialog_facebook);
        }

        activity = (MainDrawerActivity) getActivity();

        Dialog dialog = new Dialog(getActivity());
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        // The content view is set after the window feature is requested, because requestFeature
        // must come before any content is added.
        dialog.setContentView(R.layout.fragment_dialog_contact);
        // A transparent window background removes the default dialog frame so only the layout's
        // own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton = (Button) dialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new ContactCloseListener(this));

        badgeImage = (ImageView) dialog.findViewById(R.id.dialog_badge_image);
        titleView = (TextView) dialog.findViewById(R.id.title);
        titleView.setText(this.title);

        messageView = (TextView) dialog.findViewById(R.id.message_dialog);
        messageView.setText(this.message);

        summaryView = (TextView) dialog.findViewById(R.id.summaryDialog);
        errorLayout = (View) dialog.findViewById(R.id.errorLayout);

        emailEditText = (android.widget.EditText) dialog.findViewById(R.id.customEmailEditText);
        // The fragment itself is the TextWatcher, so every edit runs onTextChanged below.
        emailEditText.addTextChangedListener(this);
        emailEditText.setOnEditorActionListener(new ContactEditorActionListener(this));
        sendEmailButton = (Button) dialog.findViewById(R.id.send_email_button);
        sendEmailButton.setOnClickListener(new ContactSendListener(this));

        titleView.setBackgroundResource(R.drawable.badge_dialog_title);
        closeButton.setBackgroundResource(R.drawable.badge_dialog_close);

        // Connect to the Facebook button
        Button facebookConnect = (Button) dialog.findViewById(R.id.facebookConnect);
        facebookConnect.setOnClickListener(new ContactFacebookListener(this));

        View facebookLayout = dialog.findViewById(R.id.facebookLayout);
        View emailLayout = dialog.findViewById(R.id.emailLayout);

        // The email type shows the mail badge and the email layout. Any other type shows the
        // Facebook badge and the Facebook layout.
        if (ContactDialog.dialogType == DialogType.EmailDialog) {
            // Fill badgeImage icon accordingly
            badgeImage.setImageResource(R.drawable.mail_icon);
            // Shows the Email Layout
            emailLayout.setVisibility(View.VISIBLE);
            facebookLayout.setVisibility(View.GONE);
        } else {
            // Fill badgeImage icon accordingly
            badgeImage.setImageResource(R.drawable.friend_invite_facebook_icon);
            // Shows the facebook layout
            emailLayout.setVisibility(View.GONE);
            facebookLayout.setVisibility(View.VISIBLE);
        }

        // A prefilled email applies only if setPrefilledEmail was called before the dialog was
        // created. The cursor is placed after its last character.
        if (prefilledEmail != null) {
            emailEditText.setText(prefilledEmail);
            emailEditText.setSelection(prefilledEmail.length());
        }

        return dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears an error that is showing. The send button is only recolored, never
        // disabled: the theme color for a valid address and light gray otherwise.
        errorLayout.setVisibility(View.GONE);

        if (EmailValidator.isValidEmail(emailEditText.getText().toString())) {
            sendEmailButton.setBackgroundColor(getResources().getColor(R.color.apptheme_color));
        } else {
            sendEmailButton.setBackgroundColor(getResources().getColor(R.color.light_gray_1));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Receives invite results from the bus, but only while the fragment is registered. On success
     * it logs 1, shows a confirmation naming the contact, hides the keyboard and dismisses the
     * dialog. On failure it logs -1, shows an error and restores the send button's enabled state
     * and label.
     */
    @Subscribe
    public final void onContactInvited(InviteFriendResponse response) {

        // The contact's display name is read in both branches, so response.contact must be
        // non-null.
        SimpleContact contact = response.contact;

        if (response.success) {
            tracker.trackActionResultWithLabel(analyticsLabel, getString(R.string.analytics_result_invite_contact),
                    1);

            activity.showDialog(getString(R.string.contactsInvitedSuccessTitle),
                    String.format(Locale.getDefault(), getString(R.string.contactsInvitedSuccessBody), contact.displayName), false, false);

            hideKeyboard();
            dismiss();

        } else {
            tracker.trackActionResultWithLabel(analyticsLabel, getString(R.string.analytics_result_invite_contact),
                    -1);

            final String description = String.format(Locale.getDefault(), getString(R.string.contactsInvitedErrorBody), contact.displayName);

            activity.showDialog(getString(R.string.contactsInvitedErrorTitle), description, false, false);

            sendEmailButton.setEnabled(true);
            sendEmailButton.setText(getString(R.string.contactUsByEmailSend));
        }
    }

    /**
     * Hides the soft keyboard with the email field's window token. If the field was never created,
     * it syncs the tracker's drawer instead.
     */
    protected void hideKeyboard() {
        if (emailEditText != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        } else {
            tracker.syncDrawer();
        }
    }

    /**
     * All spaces are removed, and a null argument throws NullPointerException.
     */
    public final void setPrefilledEmail(String prefilledEmail) {
        this.prefilledEmail = prefilledEmail.replace(" ", "");
    }
}
