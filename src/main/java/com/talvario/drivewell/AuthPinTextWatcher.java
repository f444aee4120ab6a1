/*
 * Keeps the PIN submit button enabled only while the field holds exactly four characters, and
 * hides the error box on any edit.
 */
package com.talvario.drivewell;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class AuthPinTextWatcher implements TextWatcher {

    final AuthPinFragment fragment;

    AuthPinTextWatcher(final AuthPinFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        fragment.errorSummaryLayout.setVisibility(View.GONE);

        // Only the character count is checked: "123" disables, "1234" enables, "12345" disables
        // again, and "abcd" would also enable.
        if (s.length() == 4) {
            fragment.progressButton.setEnabled(true);
        } else {
            fragment.progressButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // we will dismiss the error anyway on any text change (above)
    }

}
