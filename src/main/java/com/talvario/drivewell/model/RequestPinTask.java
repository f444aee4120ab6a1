/*
 * Starts a login by POSTing a RequestPinRequest to /mobile/v3/login_step1 and parsing a
 * RequestPinResponse. It overrides no hooks, so the outcome reaches callers only through the event
 * bus and the supplied callback after the base class delivers it on the UI thread.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.RequestPinRequest;
import com.talvario.drivewell.model.types.RequestPinResponse;

final class RequestPinTask extends AppServerAsyncTask<RequestPinRequest, RequestPinResponse> {
    final AccountManager manager;

    RequestPinTask(AccountManager accountManager, RequestPinRequest loginRequest, Callback callback, ModelHost environment) {
        super(HttpMethod.POST, "/mobile/v3/login_step1", loginRequest, new RequestPinRequestTypeToken(accountManager).getType(),
                new RequestPinResponseTypeToken(accountManager).getType(),
                callback, "RequestPinTask", environment);
        this.manager = accountManager;
    }
}
