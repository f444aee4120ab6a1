/*
 * Gson TypeToken capturing the SimpleLocation type for serialization, holding its owning
 * DriveManager.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.api.SimpleLocation;

final class SimpleLocationTypeToken extends com.google.gson.reflect.TypeToken < SimpleLocation >{

    final DriveManager owner;

    SimpleLocationTypeToken(DriveManager drivemanager)
    {
        owner = drivemanager;
    }
}
