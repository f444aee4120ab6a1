package com.talvario.drivewell;

import com.talvario.drivewell.service.ServiceLocator;

/**
 * Provides the app's service class to the library.
 */
public class ServiceClassProvider extends ServiceLocator {
    /**
     * Returns the same class as MainDrawerActivity.captureScreen by default.
     */
    @Override
    public Class getServiceClass() {
        return DriveWellService.class;
    }
}
