/*
 * Lists the device contacts so the user can pick one to invite, with a search box that filters the
 * list. onResume shows a spinner and starts a contacts sync through the friends manager once
 * READ_CONTACTS is granted, asking for it otherwise. Loaded contacts arrive as event-bus messages
 * and fill ContactsAdapter, and the filter result then decides whether the list, an empty state or
 * a typed-in address row is shown. Choosing a contact opens an invite dialog whose listener
 * classes share state with this fragment through selectedEmail and selectedPhone. Invite results
 * come back through onContactInvited.
 */
package com.talvario.drivewell;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.ContactsAdapter;
import com.talvario.drivewell.model.types.InviteFriendResponse;
import com.talvario.drivewell.model.types.PhoneNumber;
import com.talvario.drivewell.model.types.SimpleContact;
import com.talvario.drivewell.model.types.SimpleContacts;
import com.talvario.drivewell.widgets.ContactDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class InviteFriendsFromContactsFragment extends DriveWellFragment {
    ContactsAdapter adapter;
    ContactDialog contactDialog;
    ListView contactList;
    ViewGroup noContactsLayout;
    /**
     * Set by SearchTextWatcher on each text change to whether the search text passes
     * EmailValidator.
     */
    boolean searchValid = false;
    EditText searchEdit;
    /**
     * Address for the current invite dialog, set by inviteContact and EmailPhoneChoiceListener and
     * read by InviteConfirmListener; both setters leave at most one of selectedEmail and
     * selectedPhone non-null.
     */
    String selectedEmail;
    PhoneNumber selectedPhone;
    /**
     * Row that offers the typed search text as an address to invite when no contact matches it.
     */
    RelativeLayout pseudoResultLayout;
    ProgressBar loadingView;
    TextView suggestedEmailView;

    public static InviteFriendsFromContactsFragment newInstance() {
        return new InviteFriendsFromContactsFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutId = R.layout.fragment_invite_friends_from_contacts;
        this.titleResId = R.string.menu_invite_friends_from_contacts;
        this.analyticsScreenName = getString(R.string.analytics_invite_from_contacts);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.searchEdit = (EditText) this.fragmentView.findViewById(R.id.contactsSearchEditText);
        this.searchEdit.addTextChangedListener(new SearchTextWatcher(this));
        this.contactList = (ListView) this.fragmentView.findViewById(R.id.contactsList);
        this.loadingView = (ProgressBar) this.fragmentView.findViewById(R.id.contactsLoading);
        this.noContactsLayout = (ViewGroup) this.fragmentView.findViewById(R.id.contactsNoContactsFoundLayout);
        this.pseudoResultLayout = (RelativeLayout) this.fragmentView.findViewById(R.id.contactsPseudoResult);
        this.pseudoResultLayout.setOnClickListener(new PseudoResultClickListener(this));
        this.suggestedEmailView = (TextView) this.fragmentView.findViewById(R.id.suggestedEmailAddress);
        this.adapter = new ContactsAdapter(this);
        this.contactList.setAdapter(this.adapter);
        // Pressing Enter or Done in the search box invites either the pseudo result or a single
        // matching contact.
        this.searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_invite_friends, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The menu action opens the free-form email invite dialog, prefilled with the search text.
        if (item.getItemId() == R.id.menu_invite_friends) {
            showInviteDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Until contacts load, the search box is disabled and only the spinner shows (0 is
        // View.VISIBLE, 8 is View.GONE); onContactsLoaded re-enables the box.
        this.searchEdit.setEnabled(false);
        this.loadingView.setVisibility(0);
        this.contactList.setVisibility(8);
        this.noContactsLayout.setVisibility(8);
        // A result of 0 is PackageManager.PERMISSION_GRANTED. The inviteContactsEmail and
        // inviteContactsPhone resource flags are passed straight to syncFriends.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this.mainActivity, "android.permission.READ_CONTACTS") == 0) {
            this.appComponent.getFriendsManager().syncFriends(getResources().getBoolean(R.bool.inviteContactsEmail), getResources().getBoolean(R.bool.inviteContactsPhone));
        } else {
            // Request code 203 ties the answer to the check in onRequestPermissionsResult.
            requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 203);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] strArr, int[] grantResults) {
        if (requestCode == 203) {
            // An empty result array or a non-granted first entry counts as denial: a long toast,
            // the empty state, then a switch to InviteFriendsFragment.
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                Toast.makeText(this.mainActivity, getString(R.string.contactsPermissionRequired), 1).show();
                this.loadingView.setVisibility(8);
                this.noContactsLayout.setVisibility(0);
                this.contactList.setVisibility(8);
                this.mainActivity.showFragment("InviteFriendsFragment");
                return;
            }
            // On a grant, the same sync starts that onResume starts when the permission already
            // exists.
            this.appComponent.getFriendsManager().syncFriends(getResources().getBoolean(R.bool.inviteContactsEmail), getResources().getBoolean(R.bool.inviteContactsPhone));
        }
    }

    @com.squareup.otto.Subscribe
    public final void onContactInvited(InviteFriendResponse response) {
        syncDrawer();
        SimpleContact contact = response.contact;
        // A result dialog is shown only when the free-form ContactDialog was never opened or is
        // hidden. Otherwise the search text is cleared, which makes SearchTextWatcher refilter the
        // list.
        if (this.contactDialog == null || this.contactDialog.isHidden()) {
            if (response.success) {
                // The contact's display name is formatted into the success or error body using the
                // default locale.
                this.mainActivity.showDialog(getString(R.string.contactsInvitedSuccessTitle), String.format(Locale.getDefault(), getString(R.string.contactsInvitedSuccessBody), new Object[]{contact.displayName}), false, false);
            } else {
                this.mainActivity.showDialog(getString(R.string.contactsInvitedErrorTitle), String.format(Locale.getDefault(), getString(R.string.contactsInvitedErrorBody), new Object[]{contact.displayName}), false, false);
            }
        } else {
            this.searchEdit.setText("");
        }
    }

    @com.squareup.otto.Subscribe
    public final void onContactsLoaded(SimpleContacts contacts) {
        // A null payload leaves the search box disabled and shows the empty state instead of the
        // list.
        if (contacts == null) {
            this.loadingView.setVisibility(8);
            this.noContactsLayout.setVisibility(0);
            this.contactList.setVisibility(8);
            return;
        }
        this.searchEdit.setEnabled(true);
        // Contacts replace the adapter contents and are filtered at once by the current search
        // text, so text typed earlier still applies. The list itself is made visible by
        // onFriendsFiltered, not here.
        this.adapter.clear();
        this.adapter.addContacts(contacts.contactList);
        this.adapter.getFilter().filter(this.searchEdit.getText());
    }

    final void inviteContact(SimpleContact contact) {
        // Preselect the first address; emails are preferred over phone numbers
        this.selectedEmail = null;
        this.selectedPhone = null;
        // With no emails, the first phone is taken. The contact must therefore have at least one
        // email or phone, or get(0) fails.
        if (contact.emails.size() > 0) {
            this.selectedEmail = (String) contact.emails.get(0);
        } else {
            this.selectedPhone = (PhoneNumber) contact.phones.get(0);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
        // With more than one address in total, a single-choice list is shown; its initial check at
        // index 0 matches the preselection above. With exactly one address, the dialog simply
        // names it.
        if (contact.emails.size() + contact.phones.size() > 1) {
            List<CharSequence> items = new ArrayList();
            items.addAll(contact.emails);
            for (PhoneNumber number : contact.phones) {
                items.add(number.toString());
            }
            CharSequence[] itemsArray = (CharSequence[]) items.toArray(new CharSequence[items.size()]);
            String title = getString(R.string.inviteChooseEmail);
            // The title is email-or-phone when both lists are non-empty, phone-only when there are
            // no emails, and otherwise the email title; for example, 0 emails and 2 phones gives
            // inviteChoosePhone.
            if (contact.emails.size() <= 0 || contact.phones.size() <= 0) {
                if (contact.emails.size() == 0) {
                    title = getString(R.string.inviteChoosePhone);
                }
            } else {
                title = getString(R.string.inviteChooseEmailOrPhone);
            }
            builder.setTitle(title).setSingleChoiceItems(itemsArray, 0, new EmailPhoneChoiceListener(this, contact));
        } else {
            String message = new StringBuilder(String.valueOf(contact.displayName)).append(" (").append(this.selectedEmail != null ? this.selectedEmail : this.selectedPhone).append(")").toString();
            builder.setTitle(R.string.inviteContact).setMessage(message);
        }
        builder.setPositiveButton(R.string.contactsInvite, new InviteConfirmListener(this, contact));
        builder.setNegativeButton(R.string.cancel, new InviteCancelListener(this));
        builder.show();
    }

    @com.squareup.otto.Subscribe
    public final void onFriendsFiltered(Boolean filterString) {
        this.loadingView.setVisibility(8);
        if (filterString.booleanValue()) {
            this.contactList.setVisibility(0);
            this.noContactsLayout.setVisibility(8);
            this.pseudoResultLayout.setVisibility(8);
        } else if (this.searchEdit.getText().toString().length() == 0) {
            this.noContactsLayout.setVisibility(0);
            this.contactList.setVisibility(8);
            this.pseudoResultLayout.setVisibility(8);
        } else {
            this.contactList.setVisibility(8);
            this.noContactsLayout.setVisibility(8);
            this.pseudoResultLayout.setVisibility(0);
            this.suggestedEmailView.setText(this.searchEdit.getText().toString());
        }
    }

    @com.squareup.otto.Subscribe
    public final void onContactInviteClick(SimpleContact contact) {
        // Each SimpleContact event opens the same invite dialog that Enter opens for a single
        // match.
        inviteContact(contact);
    }

    final void showInviteDialog() {
        android.support.v4.app.FragmentManager transaction = this.mainActivity.getSupportFragmentManager();
        // The dialog is kept in contactDialog so onContactInvited can tell whether it is still
        // showing.
        this.contactDialog = ContactDialog.newInstance(this, getString(R.string.contactsSendEmailInviteDialogTitle), getString(R.string.contactsSendEmailInviteDialogText), ContactDialog.DialogType.EmailDialog, this.mainActivity.getApplicationContext());
        this.contactDialog.show(transaction, "InviteFriendsFromContactsFragment");
        // The prefill is applied after show() and uses whatever was typed in the search box, for
        // example a partial address.
        this.contactDialog.setPrefilledEmail(this.searchEdit.getText().toString());
    }
}
