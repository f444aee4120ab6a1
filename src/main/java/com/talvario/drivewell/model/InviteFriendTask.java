/*
 * Posts a friend invitation to /mobile/v3/invite_friends. onResponse always posts an
 * InviteFriendResponse bus event with the contact, the success flag and whether the request
 * carried a mobile number. On success, onFinished reports the sent requests to settings. If the
 * invite had a mobile number, it also opens an SMS composer for each server-supplied text
 * addressed to that exact number.
 */
package com.talvario.drivewell.model;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.widget.Toast;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.FriendMobileText;
import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.InviteFriendResponse;
import com.talvario.drivewell.model.types.InviteFriendsResponse;
import com.talvario.drivewell.model.types.SimpleContact;
import com.talvario.drivewell.service.CLog;

import java.util.List;

final class InviteFriendTask extends AppServerAsyncTask<InviteFriendRequest, InviteFriendsResponse>
{
    final SimpleContact contact;
    /**
     * Set in handleResponse from the request before the bus event is built, and false until then.
     */
    boolean hasMobile;
    final InviteFriendRequest request;
    
    public InviteFriendTask(final InviteFriendRequest a_request, final SimpleContact a_contact, final Callback<InviteFriendsResponse> a_callback, final ModelHost a_context) {
        super(HttpMethod.POST, "/mobile/v3/invite_friends", a_request, new InviteFriendRequestToken().getType(), new InviteFriendsResponseToken().getType(), a_callback, "InviteFriendTask", a_context);
        this.hasMobile = false;
        this.contact = a_contact;
        this.request = a_request;
    }
    
    @Override
    protected final void onFinished(final InviteFriendsResponse appServerResponse) {
        this.handleMobileTexts((InviteFriendsResponse)appServerResponse);
    }
    
    @Override
    protected final void onResponse(final InviteFriendsResponse appServerResponse) {
        this.handleResponse((InviteFriendsResponse)appServerResponse);
    }
    
    /**
     * Only texts whose mobile equals the request's number exactly, as strings, are used, so a
     * differently formatted number is skipped. Several matching texts each open their own
     * composer, and a null or empty list opens none.
     */
    private void handleMobileTexts(final InviteFriendsResponse inviteFriendsResponse) {
        if (inviteFriendsResponse.isSuccess) {
            this.environment.getSettings().onFriendRequestsSent(inviteFriendsResponse);
            final String mobile = this.request.getMobile();
            if (mobile != null) {
                final List<FriendMobileText> mobileTexts = inviteFriendsResponse.mobileTexts;
                if (mobileTexts != null && mobileTexts.size() > 0) {
                    for (final FriendMobileText friendMobileText : mobileTexts) {
                        if (mobile.equals(friendMobileText.mobile)) {
                            this.sendSms(friendMobileText.text, friendMobileText.mobile);
                        }
                    }
                }
            }
        }
    }
    
    private void handleResponse(final InviteFriendsResponse inviteFriendsResponse) {
        if (inviteFriendsResponse.isSuccess) {}
        // The event is posted for failed invites too, so listeners get the outcome from its
        // success flag.
        this.hasMobile = (this.request.getMobile() != null);
        BusProvider.getBus().post(new InviteFriendResponse(this.contact, inviteFriendsResponse.isSuccess, this.hasMobile));
    }
    
    /**
     * Opens an SMS composer prefilled with the given body for number s. On API 19 and later it
     * uses SENDTO with a text/plain type; older versions use VIEW with the number also in an
     * address extra. Any exception shows a long toast asking for email instead and is logged, not
     * thrown.
     */
    private void sendSms(final String extra, final String s) {
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                final String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this.environment.getContext());
                final Intent intent = new Intent("android.intent.action.SENDTO");
                intent.setType("text/plain");
                intent.putExtra("sms_body", extra);
                // The smsto: URI names the recipient, and the sms_body extra carries the message
                // text.
                intent.setData(Uri.parse("smsto:" + s));
                intent.putExtra("exit_on_sent", true);
                // With no default SMS package reported, the intent stays open to any app that
                // handles it.
                if (defaultSmsPackage != null) {
                    intent.setPackage(defaultSmsPackage);
                }
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not
                // an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.environment.getContext().startActivity(intent);
            }
            else {
                final Intent smsIntent = new Intent("android.intent.action.VIEW");
                smsIntent.putExtra("address", s);
                smsIntent.putExtra("sms_body", extra);
                smsIntent.putExtra("exit_on_sent", true);
                smsIntent.setData(Uri.parse("smsto:" + s));
                smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.environment.getContext().startActivity(smsIntent);
            }
        }
        catch (Exception ex) {
            Toast.makeText(this.environment.getContext(), "Error sending SMS.  Please send an email instead.", 1).show();
            CLog.e("InviteFriendTask", "sendSms", ex);
        }
    }
}
