/*
 * Supplies the service library's settings from the activity's string resources. Backend system,
 * region and release flag are read on every call, and the API key is returned as null.
 */
package com.talvario.drivewell;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.api.ServiceConfiguration;

final class AppServiceConfiguration extends ServiceConfiguration {
    final MainDrawerActivity activity;

    AppServiceConfiguration(MainDrawerActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final String getCmtApiKey() {
        return null;
    }

    @Override
    public final String getBackendSystem() {
        return this.activity.getString(R.string.cmt_backend_system);
    }

    @Override
    public final String getAwsRegion() {
        return this.activity.getString(R.string.cmt_aws_region);
    }

    @Override
    public final boolean isReleaseMode() {
        // The check is exact and case-sensitive, so only "release" gives true. "Release" or
        // "debug" give false.
        return this.activity.getString(R.string.cmt_release_mode).equals("release");
    }
}
