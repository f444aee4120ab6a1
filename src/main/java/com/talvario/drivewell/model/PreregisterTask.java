/*
 * Sends a preregistration request as a POST to /mobile/v3/preregister and parses the reply as a
 * PreregisterResponse. On the worker thread, once the request finishes, a successful reply that
 * carries a profile is saved through the account manager. The base class then delivers the result
 * to the bus and the callback.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.PreregisterRequest;
import com.talvario.drivewell.model.types.PreregisterResponse;

final class PreregisterTask extends AppServerAsyncTask {

    final AccountManager manager;

    PreregisterTask(AccountManager accountManager, PreregisterRequest prereg, Callback callback, ModelHost environment) {
        super(HttpMethod.POST, "/mobile/v3/preregister", prereg, (new PreregisterRequestTypeToken(accountManager)).getType(),
                (new PreregisterResponseTypeToken(accountManager)).getType(),  callback, "PreregisterTask", environment);
        this.manager = accountManager;
    }

    @Override
    protected final void onResponse(AppServerResponse response) {
        // The class extends the raw base type, so this hook receives AppServerResponse and casts
        // it to the response type given to the constructor.
        handlePreregister((PreregisterResponse) response);
    }

    private void handlePreregister(PreregisterResponse response) {
        if (response.isSuccess && response.profile != null) {
            this.manager.saveProfile(response.profile);
        }
    }
}
