/*
 * Captures the TagConnectionResponse type so Gson can parse the reply.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.TagConnectionResponse;
import com.google.gson.reflect.TypeToken;

final class TagConnectionResponseTypeToken extends TypeToken<TagConnectionResponse> { }
