/*
 * Captures the Profile type so Gson can serialize the outgoing profile.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.Profile;
import com.google.gson.reflect.TypeToken;

final class ProfileTypeToken extends TypeToken<Profile> { }
