/*
 * Gson TypeToken capturing the ConfigTuple type, holding its owning DriveManager.
 */
package com.talvario.drivewell.service;

final class ConfigTupleTypeToken extends com.google.gson.reflect.TypeToken < ConfigTuple >{

    final DriveManager owner;

    ConfigTupleTypeToken(DriveManager drivemanager)
    {
        owner = drivemanager;
    }
}
