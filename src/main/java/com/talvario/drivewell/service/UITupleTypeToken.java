/*
 * Gson TypeToken capturing the UITuple type, holding its owning DriveManager.
 */
package com.talvario.drivewell.service;

final class UITupleTypeToken extends com.google.gson.reflect.TypeToken < UITuple >{

    final DriveManager owner;

    UITupleTypeToken(DriveManager drivemanager)
    {
        owner = drivemanager;
    }
}
