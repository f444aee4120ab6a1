/*
 * Sends the PIN login step as a POST to /mobile/v3/login_step2 and overrides no hooks of the base
 * task, leaving the reply to the base task and the callback.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthPinResponse;
import com.talvario.drivewell.model.types.Callback;

final class AuthPinTask extends AppServerAsyncTask<AuthPinRequest, AuthPinResponse> {
    final AccountManager accountManager;

    AuthPinTask(final AccountManager accountManager, final AuthPinRequest authPinRequest, final Callback callback, final ModelHost modelHost) {
        // The two token types set how the request body is encoded and the reply decoded; the
        // string is this task's tag.
        super(HttpMethod.POST, "/mobile/v3/login_step2", authPinRequest, new AuthPinRequestType(accountManager).getType(), new AuthPinResponseType(accountManager).getType(), callback, "AuthPinTask", modelHost);
        this.accountManager = accountManager;
    }
}
