/*
 * Holds a list of TagSummary values, stored as given and printed through the list's own toString.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.TagSummary;

import java.util.List;

public class TagSummaries {
    public List<TagSummary> tags;

    public TagSummaries(List<TagSummary> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "TagSummaries{" +
                "tags=" + tags +
                '}';
    }
}
