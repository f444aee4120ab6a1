/*
 * Refilters the contacts adapter as the search text changes and records, in the fragment's
 * searchValid, whether the text is a valid email.
 */
package com.talvario.drivewell;

import android.text.Editable;
import android.text.TextWatcher;

import com.talvario.drivewell.model.util.EmailValidator;

final class SearchTextWatcher implements TextWatcher {
    String lastQuery;
    final InviteFriendsFromContactsFragment owner;

    SearchTextWatcher(InviteFriendsFromContactsFragment fragment) {
        this.owner = fragment;
        this.lastQuery = "";
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        String string = s.toString();
        // Refiltering is skipped when the text equals the last seen query. The adapter is cleared
        // before each new filter.
        if (!this.lastQuery.equals(string)) {
            this.owner.adapter.clear();
            this.owner.adapter.getFilter().filter(s.toString());
        }
        // Email validity is updated on every call, even when the filter is skipped.
        this.owner.searchValid = EmailValidator.isValidEmail(string);
        this.lastQuery = string;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
