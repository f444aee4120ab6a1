/*
 * Captures the generic type HashMap<String, String> for Gson and keeps a DriveWellConfiguration
 * reference.
 */
package com.talvario.drivewell.service;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

final class MapTypeToken extends TypeToken<HashMap<String, String>> {
    final DriveWellConfiguration subServer;

    MapTypeToken(DriveWellConfiguration ctx) {
        this.subServer = ctx;
    }
}
