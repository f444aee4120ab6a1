/*
 * Captures the generic type AwsTokens so Gson can serialize or parse it.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.AwsTokens;
import com.google.gson.reflect.TypeToken;

final class AwsTokensTypeToken extends TypeToken<AwsTokens> { }
