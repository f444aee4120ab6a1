/*
 * Contact with display name, lookup key, emails, phones and home city. The four-argument
 * constructor sets homeCity to "" and the five-argument one turns null into "", so homeCity is
 * never null; emails and phones are kept as given and may be null.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class SimpleContact {
    public final String displayName;
    public final String lookupKey;
    public final List<String> emails;
    public final List<PhoneNumber> phones;
    public final String homeCity;

    public SimpleContact(String displayName, String lookupKey, List<String> emails, List<PhoneNumber> phones) {
        this.displayName = displayName;
        this.lookupKey = lookupKey;
        this.emails = emails;
        this.phones = phones;
        this.homeCity = "";
    }
    public SimpleContact(String displayName, String lookupKey, List<String> emails, List<PhoneNumber> phones, String homeCity) {
        this.displayName = displayName;
        this.lookupKey = lookupKey;
        this.emails = emails;
        this.phones = phones;
        this.homeCity = homeCity == null ? "" : homeCity;
    }

    @Override
    public String toString() {
        String s = "";
        // Appends each email and then each phone number with a leading space, skipping null or
        // empty lists; name Ann, email e1, phone p1 and key k1 give "[Ann: e1 p1 : k1]".
        if (emails != null && emails.size() != 0) {
            for (String e : emails)
                s += " " + e;
        }
        if (phones != null && phones.size() != 0) {
            for (PhoneNumber phone : phones)
                s += " " + phone.number;
        }
        return "[" + displayName + ":" + s + " : " + this.lookupKey + "]";
    }
}
