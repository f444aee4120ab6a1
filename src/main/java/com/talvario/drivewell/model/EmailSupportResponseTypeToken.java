/*
 * Gson type token for EmailSupportResponse; EmailSupportTask passes its getType() as the expected
 * response type.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.EmailSupportResponse;
import com.google.gson.reflect.TypeToken;

final class EmailSupportResponseTypeToken extends TypeToken<EmailSupportResponse> {
    final EmailSupportManager manager;

    EmailSupportResponseTypeToken(EmailSupportManager manager) {
        this.manager = manager;
    }
}
