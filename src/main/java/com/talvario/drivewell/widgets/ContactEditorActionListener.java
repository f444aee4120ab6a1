/*
 * Lets the keyboard's Done action send the invite by clicking the send button programmatically, so
 * validation and tracking run just as for a tap.
 */
package com.talvario.drivewell.widgets;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class ContactEditorActionListener implements TextView.OnEditorActionListener
{
    final ContactDialog dialog;

    ContactEditorActionListener(ContactDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            dialog.sendEmailButton.performClick();
            return true;
        }

        // Other actions return false so the default editor handling still runs.
        return false;
    }
}
