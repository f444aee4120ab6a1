/*
 * Captures the TagLocationRequest type so Gson can serialize the location body.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.TagLocationRequest;
import com.google.gson.reflect.TypeToken;

final class TagLocationTypeToken extends TypeToken<TagLocationRequest> { }
