/*
 * Keeps the request-PIN submit button enabled only while the field holds an email that
 * EmailValidator accepts, and hides the error box on any edit.
 */
package com.talvario.drivewell;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.talvario.drivewell.model.util.EmailValidator;

final class RequestPinTextWatcher implements TextWatcher {

    final RequestPinFragment fragment;

    RequestPinTextWatcher(final RequestPinFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.errorSummaryLayout.setVisibility(View.GONE);

        // Validity is rechecked on every keystroke, so the button turns off again as soon as an
        // edit makes the text invalid.
        if (EmailValidator.isValidEmail(s)) {
            fragment.progressButton.setEnabled(true);
        } else {
            fragment.progressButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
