/*
 * Holds the latest contact list and starts the background query that fills it. ContactsQueryTask
 * calls addContactIfValid once per contact while it scans its cursor, then stores the result in
 * contacts and posts it on the bus. The two column arrays are the projections that task queries
 * with.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.PhoneNumber;
import com.talvario.drivewell.model.types.SimpleContact;
import com.talvario.drivewell.model.types.SimpleContacts;

import java.util.ArrayList;
import java.util.List;

public final class ContactLoader extends PreferenceCache {

    final int timeoutMillis = 5000;
    /**
     * Null until the first query finishes; each run replaces the list instead of merging into it.
     */
    SimpleContacts contacts = null;
    int contactIdIndex = -1;
    int lookupColumnIndex = -1;
    int data1Index = -1;
    int data2Index = -1;

    /**
     * Projection for the combined data query, which also needs the mimetype column.
     */
    String[] dataProjection = { "mimetype",
            "contact_id",
            "display_name",
            "data1",
            "data2",
            "data7",
            "lookup" };
    /**
     * Projection for the email-only and phone-only queries.
     */
    static final String [] contactColumns = {
            "contact_id",
            "display_name",
            "lookup",
            "data1",
            "data1",
            "data2",
            "data7",
    };

    ContactLoader(ModelHost environment) {
        super(environment);
    }

    public final void loadContacts(final boolean hasEmails, final boolean hasPhones, String selfNumber)
	{
        // Each call starts a new thread; the result arrives as a bus event, not a return value.
        new Thread(new ContactsQueryTask(this, hasEmails, hasPhones, selfNumber)).start();
	}

    final void addContactIfValid(List<String> emails, List<PhoneNumber> phones,
                           boolean hasEmails, boolean hasPhones, String displayName, String lookup, String categoryName,
                           SimpleContacts contacts)
    {
        // A contact needs at least one entry. When only emails are requested it needs an email,
        // and when only phones are requested it needs a phone.
        if(!emails.isEmpty() || !phones.isEmpty())
        {
            boolean valid = true;

            if(hasEmails && !hasPhones && emails.isEmpty())
            {
                valid = false;
            }
            if(!hasEmails && hasPhones && phones.isEmpty())
            {
                valid = false;
            }
            if(hasEmails && hasPhones && phones.isEmpty() && emails.isEmpty())
            {
                valid = false;
            }

            if(valid)
            {
                // Copies are stored because the caller reuses these lists for the next contact.
                List<String> emailsCopy = new ArrayList(emails);
                List<PhoneNumber> phonesCopy = new ArrayList(phones);
                contacts.add(new SimpleContact(displayName, lookup, emailsCopy, phonesCopy, categoryName));
            }
        }
        // Cleared whether or not the contact was kept, so the next contact starts empty.
        emails.clear();
        phones.clear();
    }
}
