/*
 * Captures the PanicAlert type so Gson can serialize the alert body.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.PanicAlert;
import com.google.gson.reflect.TypeToken;

final class PanicAlertTypeToken extends TypeToken<PanicAlert> { }
