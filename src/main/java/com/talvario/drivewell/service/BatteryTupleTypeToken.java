/*
 * Gson TypeToken capturing the BatteryTuple type, holding its owning DriveManager.
 */
package com.talvario.drivewell.service;

final class BatteryTupleTypeToken extends com.google.gson.reflect.TypeToken < BatteryTuple >{

    final DriveManager owner;

    BatteryTupleTypeToken(DriveManager drivemanager)
    {
        owner = drivemanager;
    }
}
