/*
 * Captures the ImpactAlert type so Gson can serialize the alert body.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.ImpactAlert;
import com.google.gson.reflect.TypeToken;

final class ImpactAlertTypeToken extends TypeToken<ImpactAlert> { }
