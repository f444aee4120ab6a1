/*
 * Sends an email invite from the contact dialog after checking the typed address with
 * EmailValidator; a valid address is invited through the friends manager, and an invalid one shows
 * the error layout.
 */
package com.talvario.drivewell.widgets;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.SimpleContact;
import com.talvario.drivewell.model.util.EmailValidator;

final class ContactSendListener implements View.OnClickListener
{
    final ContactDialog dialog;

    ContactSendListener(ContactDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        String email = dialog.emailEditText.getText().toString();
        if (EmailValidator.isValidEmail(email))
        {
            // The tracked value marks the outcome: 1 for a valid address here, -1 for an invalid
            // one below.
            dialog.tracker.trackButtonPressWithLabel(dialog.analyticsLabel, dialog.getString(R.string.analytics_action_send_email_invite), 1);
            dialog.sendEmailButton.setText(dialog.getString(R.string.inviteSending));
            // The same address fills both arguments of getInviteByEmail, and the contact carries
            // only the email.
            InviteFriendRequest data = InviteFriendRequest.getInviteByEmail(email, email);
            SimpleContact contact = new SimpleContact(email, null, null, null);
            (dialog.activity.getServiceLifecycle().getFriendsManager()).inviteFriend(data, contact, null);
            dialog.hideKeyboard();
            // Disabling the button keeps a second tap or Done press from sending the same invite
            // again.
            dialog.sendEmailButton.setEnabled(false);
            dialog.getView();
        }
        else
        {
            dialog.tracker.trackButtonPressWithLabel(dialog.analyticsLabel, dialog.getString(R.string.analytics_action_send_email_invite), -1);
            dialog.errorLayout.setVisibility(View.VISIBLE);
        }
    }
}
