/*
 * Ordered, mutable list of contacts with no duplicate check, so adding the same contact twice
 * stores it twice.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

/**
 * a list of contacts for social sharing candidates
 */

public class SimpleContacts {
    public final List<SimpleContact> contactList = new ArrayList<>();

    public void add(SimpleContact contact) {
        contactList.add(contact);
    }
    /**
     * ArrayList.addAll throws NullPointerException when given a null list.
     */
    public void addAll(List<SimpleContact> newContacts) {
        contactList.addAll(newContacts);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (contactList != null) {
            int count = 0;
            for (SimpleContact contact : contactList) {
                // Wraps each contact with its zero-based index, e.g. "Contacts=[[0:[Ann: e1 :
                // k1]][1:[Bo: e2 : k2]]]".
                sb.append("[" + count + ":" + contact.toString()+"]");
                count++;
            }
        }
        return "Contacts=[" + sb.toString() + "]";
    }

    public int size() {
        return contactList.size();
    }

    public SimpleContact get(int position) {
        // Throws IndexOutOfBoundsException when position is outside 0 to size()-1.
        return contactList.get(position);
    }
}
