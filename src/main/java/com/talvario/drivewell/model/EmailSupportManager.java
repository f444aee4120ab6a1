/*
 * Fills in the stored user email when a support request has none, then queues an EmailSupportTask
 * on the remote task scheduler with no delay; the callback is passed to both the task and the
 * scheduler.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.EmailSupportRequest;
import com.talvario.drivewell.model.types.EmailSupportResponse;

public final class EmailSupportManager extends PreferenceCache {

    EmailSupportManager(ModelHost environment) {
        super(environment);
    }

    public final void sendEmailSupport(EmailSupportRequest request, Callback<EmailSupportResponse> callback) {
        if(request.email == null) {
            request.email = this.environment.getTaskStore().getUserEmail();
        }

        EmailSupportTask task = new EmailSupportTask(this, request, callback, this.environment);
        this.environment.getRemoteTaskScheduler().enqueue(task, Delay.NONE, callback);
    }
}
