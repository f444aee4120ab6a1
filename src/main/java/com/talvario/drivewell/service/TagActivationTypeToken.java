/*
 * Gson TypeToken that captures the TagActivationTuple type for deserialization; the controller
 * field is only stored.
 */
package com.talvario.drivewell.service;

import com.google.gson.reflect.TypeToken;

final class TagActivationTypeToken extends TypeToken<TagActivationTuple> {
    final BtController controller;

    TagActivationTypeToken(BtController controller) {
        this.controller = controller;
    }
}
