/*
 * Accepts text only if it is non-empty and fully matches the platform's email address pattern.
 */
package com.talvario.drivewell.model.util;

import android.text.TextUtils;
import android.util.Patterns;

public final class EmailValidator {

    public static final boolean isValidEmail(CharSequence value) {
        return !TextUtils.isEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }
}
