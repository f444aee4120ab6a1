package com.talvario.drivewell.model.push;

/**
 * Receives the GCM push broadcasts and passes them to the app's push service, ScreenRouter.
 */
public class GcmPushReceiver extends PushReceiver {

    @Override
    public String getServiceClassName() {
        return "com.talvario.drivewell.ScreenRouter";
    }
}
