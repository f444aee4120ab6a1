/*
 * Sends an EmailSupportRequest as a POST to the server's email support endpoint through
 * AppServerAsyncTask, giving the request and response Gson types from the two type tokens and
 * naming the task EmailSupportRequestTask.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.EmailSupportRequest;
import com.talvario.drivewell.model.types.EmailSupportResponse;

final class EmailSupportTask extends AppServerAsyncTask<EmailSupportRequest, EmailSupportResponse> {
    final EmailSupportManager manager;

    public EmailSupportTask(EmailSupportManager manager, EmailSupportRequest request, Callback callback, ModelHost environment) {
        super(HttpMethod.POST, "/mobile/v3/email_support", request, (new EmailSupportRequestTypeToken(manager)).getType(), (new EmailSupportResponseTypeToken(manager)).getType(), callback, "EmailSupportRequestTask", environment);
        this.manager = manager;
    }
}
