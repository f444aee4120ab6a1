/*
 * Posts a device deauthorization to /mobile/v3/deauthorize_device and, when the reply reports
 * success, logs it and posts AuthStateChange.DEREGISTERED on the shared event bus; an unsuccessful
 * reply posts nothing.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.DeauthorizeDeviceRequest;
import com.talvario.drivewell.model.types.DeauthorizeDeviceResponse;
import com.talvario.drivewell.service.CLog;

final class DeauthorizeDeviceTask extends AppServerAsyncTask {
    final AccountManager accountManager;

    DeauthorizeDeviceTask(final AccountManager accountManager, final DeauthorizeDeviceRequest deauthorizeDeviceRequest, final Callback callback, final ModelHost modelHost) {
        super(HttpMethod.POST, "/mobile/v3/deauthorize_device", deauthorizeDeviceRequest, new DeauthorizeDeviceRequestType(accountManager).getType(), new DeauthorizeDeviceResponseType(accountManager).getType(), callback, "DeauthorizeDeviceTask", modelHost);
        this.accountManager = accountManager;
    }
    
    private void handleDeauthorizeResponse(final DeauthorizeDeviceResponse deauthorizeDeviceResponse) {
        // Only a successful reply changes auth state; bus subscribers learn of the deregistration
        // solely from this post.
        if (deauthorizeDeviceResponse.isSuccess) {
            CLog.i("DeauthorizeDeviceTask", "User deauthorized");
            BusProvider.getBus().post(AuthStateChange.DEREGISTERED);
        }
    }
    
    @Override
    protected final void onResponse(final AppServerResponse appServerResponse) {
        // The cast relies on the DeauthorizeDeviceResponse type given to the constructor for
        // decoding the reply.
        this.handleDeauthorizeResponse((DeauthorizeDeviceResponse) appServerResponse);
    }
}
