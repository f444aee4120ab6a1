/*
 * A Gson TypeToken subclass that keeps the generic type Deque<TagLocationRequest>, used when
 * writing the location queue to preferences.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.TagLocationRequest;

import java.util.Deque;

final class TagLocationRequestSerializeType extends com.google.gson.reflect.TypeToken<Deque<TagLocationRequest>> {
    final TagStatusManager owner;

    TagLocationRequestSerializeType(TagStatusManager owner_) {
        owner = owner_;
    }
}
