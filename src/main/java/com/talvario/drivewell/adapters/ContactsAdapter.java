/*
 * Two lists exist: addContacts fills the private source list, while the rows shown are the
 * ArrayAdapter's own items, which only ContactFilter replaces. So new contacts appear only after
 * the filter runs, and an empty query copies the whole source list. Filtering reads the source
 * list on the Filter's worker thread and publishes on the UI thread, so both addContacts and
 * performFiltering lock on allContacts.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.talvario.drivewell.InviteFriendsFromContactsFragment;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.PhoneNumber;
import com.talvario.drivewell.model.types.SimpleContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Device contacts for the invite screen. It keeps the full list and shows the contacts matching
 * the search text (name, email or phone, ignoring case). Each filter result is posted on the bus
 * as a Boolean (true when anything matched); tapping a row posts its SimpleContact.
 */
public final class ContactsAdapter extends ArrayAdapter<SimpleContact> {
    final InviteFriendsFromContactsFragment fragment;
    final LayoutInflater inflater;
    /**
     * Source list for filtering, separate from the displayed items; it is guarded by its own
     * monitor.
     */
    final List<SimpleContact> allContacts = new ArrayList<>();
    private Filter filter;

    public ContactsAdapter(InviteFriendsFromContactsFragment fragment) {
        super(fragment.getActivity(), android.R.layout.simple_list_item_2);
        this.fragment = fragment;
        this.inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the source list completely, so duplicates from earlier calls do not build up; the
     * visible rows stay as they are until getFilter().filter(...) runs again.
     */
    public final void addContacts(List<SimpleContact> contacts) {
        synchronized (allContacts) {
            allContacts.clear();
            allContacts.addAll(contacts);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        final SimpleContact contact = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(contact.displayName);
        // Second line shows the first email, or else the first phone, or else stays empty.
        String address = "";
        if (contact.emails != null && contact.emails.size() > 0) {
            address = contact.emails.get(0);
        } else if (contact.phones != null && contact.phones.size() > 0) {
            address = contact.phones.get(0).toString();
        }
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(address);
        // The listener is set on every bind, because a recycled row would otherwise post the
        // contact it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getBus().post(contact);
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so successive filter calls go through the same Filter instance.
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    /**
     * The query must already be trimmed and lowercased by the caller. For example, "ann" matches
     * the display name "Joanna".
     */
    static boolean matches(SimpleContact contact, String query) {
        if (contact.displayName != null && contact.displayName.toLowerCase(Locale.getDefault()).contains(query)) {
            return true;
        }
        if (contact.emails != null) {
            for (String email : contact.emails) {
                if (email != null && email.toLowerCase(Locale.getDefault()).contains(query)) {
                    return true;
                }
            }
        }
        if (contact.phones != null) {
            for (PhoneNumber phone : contact.phones) {
                // Phone numbers are compared exactly as stored, without lowercasing.
                if (phone.number != null && phone.number.contains(query)) {
                    return true;
                }
            }
        }
        return false;
    }

    final class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint becomes "", which keeps every contact; "  Ann " becomes "ann".
            String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
            List<SimpleContact> found = new ArrayList<>();
            // The lock is held while reading so that addContacts cannot change the list during the
            // loop.
            synchronized (allContacts) {
                for (SimpleContact contact : allContacts) {
                    if (query.length() == 0 || matches(contact, query)) {
                        found.add(contact);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Auto-notify is off here, so clear and addAll do not each refresh the list; a single
            // notifyDataSetChanged follows.
            setNotifyOnChange(false);
            clear();
            addAll((List<SimpleContact>) results.values);
            notifyDataSetChanged();
            // An empty result posts false, and any match posts true.
            BusProvider.getBus().post(Boolean.valueOf(results.count > 0));
        }
    }
}
