/*
 * Lets the user type a support message and submit it as an EmailSupportRequest through the session
 * state, then reports the outcome when an EmailSupportResponse arrives on the event bus. The
 * sending flag and the send item's icon are kept in step by setSending. Resume, a response and a
 * back press each reset them to not sending. While the screen is resumed the drawer is locked and
 * the toolbar shows a back button and a clear logo; onPause undoes these. The send item is only
 * known once onPrepareOptionsMenu has run, so code that touches it checks for null first.
 */
package com.talvario.drivewell;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.EmailSupportRequest;
import com.talvario.drivewell.model.types.EmailSupportResponse;
import com.talvario.drivewell.ui.abstractdrawerapp.helpers.ErrorMessageDialog;
import com.talvario.drivewell.widgets.EditText;
import com.squareup.otto.Subscribe;

public final class ContactUsByEmailFragment
extends DriveWellFragment {
    /**
     * Send action from the options menu; null until onPrepareOptionsMenu runs, so each use checks
     * it first.
     */
    MenuItem sendMenuItem;
    EditText emailEditText;
    /**
     * True from the moment a request is sent until a response, back press, resume or second tap on
     * the send item clears it.
     */
    boolean sending = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutId = R.layout.fragment_contact_us_by_email;
        this.titleResId = R.string.menu_contact_us;
        this.analyticsScreenName = this.getString(R.string.analytics_emailus);
    }

    public static ContactUsByEmailFragment newInstance() {
        return new ContactUsByEmailFragment();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.emailEditText = (EditText) this.fragmentView.findViewById(R.id.contactUsEmailEditText);
        this.emailEditText.setOnClickListener(new NoOpClickListener(this));
        this.emailEditText.setOnTouchListener(new ContactUsTouchListener(this));
        this.emailEditText.setOnEditorActionListener(new ContactUsEditorActionListener(this));
        this.emailEditText.setOnKeyListener(new ContactUsByEmailKeyListener(this));
        ViewGroup emailLayout = (ViewGroup) this.fragmentView.findViewById(R.id.contactUsEmailLayout);
        emailLayout.setOnClickListener(new ContactUsByEmailSendClickListener(this));
    }

    /**
     * Sets the flag and swaps the send item's icon: a done icon while a request is pending, the
     * send icon otherwise. The icon change is skipped while the menu has not been prepared yet.
     */
    final void setSending(boolean b) {
        if(b) {
            this.sending = true;
            if(this.sendMenuItem != null) {
                this.sendMenuItem.setIcon(R.drawable.ic_done_white_24dp);
            }
        }
        else {
            this.sending = false;
            if(this.sendMenuItem != null) {
                this.sendMenuItem.setIcon(R.drawable.ic_send_white_24dp);
            }
        }
    }

    /**
     * Event-bus handler for an EmailSupportResponse. It clears the pending state first, so the
     * icon returns to send whatever the outcome. Success shows a confirmation dialog with an OK
     * button. Failure records an analytics result and shows an error dialog built from the
     * response, the app-server error code string array and the ok, sorry and network-error string
     * resources.
     */
    @Subscribe
    public final void onEmailSupportResponse(EmailSupportResponse response) {
        this.setSending(false);
        if(response.isSuccess) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
            builder.setTitle(R.string.supportEmailSuccessTitle).setMessage(R.string.supportEmailSuccessBody).setPositiveButton(R.string.OK, new ContactUsByEmailDialogListener(this));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else {
            this.trackActionResult(this.getString(R.string.analytics_response_emailus_failed));
            new ErrorMessageDialog<EmailSupportResponse>("ContactUsByEmailFragment").showDialog(this.mainActivity, response, R.array.appserver_error_code_strings, R.string.ok, R.string.sorry, R.string.network_error_body);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.setSending(false);
        this.mainActivity.lockDrawer();
        this.mainActivity.showBackButton();
        this.mainActivity.getToolbar().setLogo(R.drawable.ic_clear_white_24dp);
        // Picks the toolbar's child at index 2 by position, so this click listener depends on the
        // toolbar's child order.
        this.mainActivity.getToolbar().getChildAt(2).setOnClickListener(new ContactUsByEmailDisableClickListener(this));
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Removes the logo and back button set in onResume and unlocks the drawer, so the next
        // screen gets the normal toolbar.
        this.mainActivity.getToolbar().setLogo(null);
        this.mainActivity.hideBackButton();
        this.syncDrawer();
        this.mainActivity.unlockDrawer();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_send_message, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Caches the send item each time the menu is prepared, so setSending and
        // updateAnalyticsButtonsAndValidate can change it later.
        this.sendMenuItem = menu.findItem(R.id.menu_send_message);
    }

    /**
     * A tap on the send item while a request is pending only resets the pending state and syncs
     * the drawer, instead of sending again. Otherwise the tap sends. Every item, handled or not,
     * is then passed to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_send_message) {
            if(this.sending) {
                this.syncDrawer();
                this.setSending(false);
            }
            else {
                handleSendClick();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the typed message; an empty message only shows a warning.
     */
    final void handleSendClick() {
        // Example: an empty box has length 0 and takes the toast branch, so no request and no
        // analytics press are produced.
        if(this.emailEditText.getText().length() > 0) {
            this.trackButtonPress(this.getString(R.string.analytics_action_emailus_send));
            String userMessage = this.emailEditText.getText().toString();
            EmailSupportRequest request = new EmailSupportRequest(userMessage);
            // The pending state is set before the call, so a reply handled while the call is still
            // running ends with setSending(false), not true.
            this.setSending(true);
            this.appComponent.getSessionState().sendEmailSupport(request, null);
        }
        else {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this.mainActivity, this.getString(R.string.contactUsByEmailNoMessageWarning), 0).show();
        }
    }

    /**
     * Called when the message box is touched (editing starts) and when it is finished with the
     * Done key: the send item is enabled while editing or while there is text to send, and
     * finishing hides the keyboard.
     */
    final void updateAnalyticsButtonsAndValidate(boolean editing) {
        if(this.sendMenuItem != null) {
            // Example: when editing is false and the text is empty, the item is disabled; any text
            // or editing true enables it.
            this.sendMenuItem.setEnabled(editing || this.emailEditText.getText().length() > 0);
        }
        if(!editing) {
            this.syncDrawer();
        }
    }

    /**
     * Event-bus handler for KeyEvent posts; it only clears the pending state so the send icon is
     * restored.
     */
    @Subscribe
    public final void onBackPressed(KeyEvent event) {
        this.setSending(false);
    }
}
