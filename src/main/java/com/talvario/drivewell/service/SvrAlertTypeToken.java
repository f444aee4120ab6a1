/*
 * Captures the SVRAlert type so Gson can serialize the alert body.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.SVRAlert;
import com.google.gson.reflect.TypeToken;

final class SvrAlertTypeToken extends TypeToken<SVRAlert> { }
