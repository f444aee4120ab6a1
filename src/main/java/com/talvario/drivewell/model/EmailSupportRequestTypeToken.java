/*
 * Gson type token for EmailSupportRequest; EmailSupportTask passes its getType() alongside the
 * request.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.EmailSupportRequest;
import com.google.gson.reflect.TypeToken;

final class EmailSupportRequestTypeToken extends TypeToken<EmailSupportRequest> {
    final EmailSupportManager manager;

    EmailSupportRequestTypeToken(EmailSupportManager manager) {
        this.manager = manager;
    }
}
