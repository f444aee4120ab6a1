/*
 * A Gson TypeToken subclass that keeps the generic type Deque<TagLocationRequest>, used when
 * reading the persisted location queue.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.TagLocationRequest;

import java.util.Deque;

final class TagLocationRequestDeserializeType extends com.google.gson.reflect.TypeToken<Deque<TagLocationRequest>> {
    final TagStatusManager owner;

    TagLocationRequestDeserializeType(TagStatusManager owner_) {
        owner = owner_;
    }
}
