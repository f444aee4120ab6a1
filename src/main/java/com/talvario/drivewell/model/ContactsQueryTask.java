/*
 * Reads the device's contacts on a background thread and turns the rows into SimpleContacts, with
 * emails and phone numbers collected separately for each contact. The table queried depends on
 * which kinds the caller asked for. Rows are gathered until the contact ID changes, then handed to
 * ContactLoader.addContactIfValid, which filters and copies them. The finished list is stored on
 * the loader and posted on the bus, and it is empty when no cursor came back.
 */
package com.talvario.drivewell.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Patterns;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.PhoneNumber;
import com.talvario.drivewell.model.types.SimpleContacts;

import java.util.ArrayList;
import java.util.List;

final class ContactsQueryTask implements Runnable {
    final ContactLoader loader;
    /**
     * Used only by the combined query, to keep the email and phone rows of the Data table.
     */
    String selection = "mimetype in (?, ?)";
    String[] selectionArgs = { "vnd.android.cursor.item/email_v2", "vnd.android.cursor.item/phone_v2" };
    final boolean hasEmails;
    final boolean hasPhones;
    final String selfNumber;

	ContactsQueryTask(ContactLoader loader, boolean hasEmails, boolean hasPhones, String selfNumber) {
        this.loader = loader;
        this.hasEmails = hasEmails;
        this.hasPhones = hasPhones;
        this.selfNumber = selfNumber;
    }

    @Override
    public final void run() {
        Uri contactUri = ContactsContract.Contacts.CONTENT_URI;

        ContentResolver cr = loader.environment.getContext().getContentResolver();

        Cursor cursor = null;

        // Emails only uses the Email table, phones only uses the Phone table, and both or neither
        // uses the Data table filtered by mimetype. The single-kind queries skip rows with a null
        // or empty display name, and all three sort by display_name.
        if (hasEmails && !hasPhones) {
            cursor = cr.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    ContactLoader.contactColumns,
                    "((display_name NOTNULL) AND (display_name != '' ))",
                    null,
                    "display_name");
        } else if (!hasEmails && hasPhones) {
            cursor = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ContactLoader.contactColumns,
                    "((display_name NOTNULL) AND (display_name != '' ))",
                    null,
                    "display_name");

        } else {
            cursor = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    loader.dataProjection,
                    selection,
                    selectionArgs,
                    "display_name");
        }

        final SimpleContacts retval = new SimpleContacts();

        if (cursor != null) {
            try {
                final int contactIdIndex;
                final int displayNameIndex;
                final int data1Index;
                final int data2Index;
                final int categoryIndex;

                contactIdIndex = cursor.getColumnIndex("contact_id");
                displayNameIndex = cursor.getColumnIndex("display_name");
                data1Index = cursor.getColumnIndex("data1");
                cursor.getColumnIndex("data1");
                data2Index = cursor.getColumnIndex("data2");
                categoryIndex = cursor.getColumnIndex("data7");
                // Stored on the loader and used below to read each row's lookup key.
                loader.lookupColumnIndex = cursor.getColumnIndex("lookup");

                List<String> emailAddresses = new ArrayList<>();
                List<PhoneNumber> phoneNumbers = new ArrayList<>();

                String currentDisplayName = "";
                String currentLookup = "";
                String currentCategory = "";

                // -1 marks that no contact has been seen yet, so the first row does not flush an
                // empty group.
                int previousContactId = -1;

                while (cursor.moveToNext()) {

                    int contactId = cursor.getInt(contactIdIndex);
                    final String contactData = cursor.getString(data1Index);
                    currentCategory = cursor.getString(categoryIndex);

                    boolean isEmail = false;
                    boolean isPhoneNumber = false;

                    if (contactData != null) {
                        // A value that matches both patterns counts as an email, because the email
                        // branch is tried first.
                        isEmail = Patterns.EMAIL_ADDRESS.matcher(contactData).matches();
                        isPhoneNumber = Patterns.PHONE.matcher(contactData).matches();
                    }

                    // data2 supplies the phone type kept with each PhoneNumber.
                    int contactType = cursor.getInt(data2Index);
                    String lookup = cursor.getString(loader.lookupColumnIndex);
                    String displayName = cursor.getString(displayNameIndex);

                    // A new contact ID means the previous contact's rows are complete; grouping
                    // relies on one contact's rows arriving next to each other.
                    if (previousContactId != contactId && previousContactId != -1) {
                        loader.addContactIfValid(emailAddresses, phoneNumbers, hasEmails, hasPhones, currentDisplayName, currentLookup, currentCategory, retval);
                    }

                    // entries containing the caller's own number are skipped
                    if (contactData != null && contactData.replace(" ", "").length() != 0
                            && (selfNumber == null || !contactData.contains(selfNumber))) {
                        // An email string repeated within one contact is kept only once.
                        if (isEmail && !emailAddresses.contains(contactData)) {
                            emailAddresses.add(contactData);
                        }

                        else if (isPhoneNumber && !phoneNumbers.contains(contactData)) {
                            phoneNumbers.add(new PhoneNumber(contactData, contactType));
                        }
                    }

                    // These are recorded after the flush, so they describe the row just read and
                    // are used when its group is flushed.
                    previousContactId = contactId;
                    currentDisplayName = displayName;
                    currentLookup = lookup;
                }
                // Flushes the last contact; with no rows the lists are empty and nothing is added.
                loader.addContactIfValid(emailAddresses, phoneNumbers, hasEmails, hasPhones, currentDisplayName, currentLookup, currentCategory, retval);
            } finally {
                // Closing in finally releases the cursor even if reading a row throws.
                cursor.close();
            }
        }

        synchronized (this) {
            loader.contacts = retval;
        }

        // Posted even when empty, so listeners always receive a result.
        BusProvider.getBus().post(loader.contacts);
    }
}
