/*
 * Captures the LoginRegisterResponse type so Gson can parse the register reply.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.LoginRegisterResponse;
import com.google.gson.reflect.TypeToken;

final class LoginRegisterResponseTypeToken extends TypeToken<LoginRegisterResponse> { }
