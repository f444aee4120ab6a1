/*
 * Captures the TagConnectionRequest type so Gson can serialize the request body.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.TagConnectionRequest;
import com.google.gson.reflect.TypeToken;

final class TagConnectionRequestTypeToken extends TypeToken<TagConnectionRequest> { }
