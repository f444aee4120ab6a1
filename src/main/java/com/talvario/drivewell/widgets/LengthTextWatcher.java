package com.talvario.drivewell.widgets;

import android.text.Editable;
import android.text.TextWatcher;

//
// Represents a listener object to verify length of an edit box.
//
public final class LengthTextWatcher implements TextWatcher
{
    /**
     * A value of -1 turns off the matching bound. Both bounds are inclusive.
     */
    final int minLength;
    final int maxLength;
    final ButtonStateHelper listener;

    //
    // Checks length of char sequence.
    //
    // PARAMETERS
    //  minLength: min length of the string, -1 for none.
    //  maxLength: max length of the string, -1 for none.
    //  listener: if specified, notify the listener of the state.
    //
    public LengthTextWatcher(final int minLength, final int maxLength, final ButtonStateHelper listener)
    {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.listener = listener;
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
    {

    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
        if (s == null)
        {
            setValid(false);
        }

        final int length = s.length();

        // For example, with min 3 and max -1, "ab" is invalid and "abc" is valid.
        if ((this.minLength == -1 || length >= this.minLength) && (this.maxLength == -1 || length <= this.maxLength))
        {
            setValid(true);
        }
        else
        {
            setValid(false);
        }
    }

    @Override
    public final void afterTextChanged(final Editable s)
    {

    }

    //
    // Notifies of change of valid state.
    //
    private void setValid(boolean valid)
    {
        // The listener is optional.
        if (listener != null) {
            listener.setValid(valid);
        }
    }
}
