/*
 * Request listing tag MAC addresses; the single-address constructor builds a new one-element list,
 * while the list constructor keeps the caller's list, so later changes to that list show up here.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class TagsLinkStateRequest {
    final List<String> tags;

    public TagsLinkStateRequest(String tagMacAddress) {
        tags = new ArrayList<>();
        this.tags.add(tagMacAddress);
    }
    public TagsLinkStateRequest(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "TagsLinkStateRequest{" +
                "tags=" + tags +
                '}';
    }
}
