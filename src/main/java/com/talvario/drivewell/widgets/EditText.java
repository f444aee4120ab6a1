/*
 * EditText that posts the KeyEvent on the Otto bus when Back is released, before the input method
 * handles the key. Subscribers can then react to the keyboard being dismissed with Back.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.talvario.drivewell.model.bus.BusProvider;

public class EditText extends android.widget.EditText {

    public EditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                BusProvider.getBus().post(event);
            }
        }

        // The event is not consumed, so the default Back handling still runs after the post.
        return super.onKeyPreIme(keyCode, event);
    }
}
