/*
 * Gson TypeToken capturing the SimpleLocation type for serialization, holding a reference to its
 * owning DriveManager.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.api.SimpleLocation;

final class SimpleLocationAltTypeToken extends com.google.gson.reflect.TypeToken < SimpleLocation >{

    final DriveManager owner;

    SimpleLocationAltTypeToken(DriveManager drivemanager)
    {
        owner = drivemanager;
    }
}
