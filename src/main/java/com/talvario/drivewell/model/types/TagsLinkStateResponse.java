/*
 * Response holding one entry per tag, each pairing a MAC address with an isLinked flag; toString
 * appends the AppServerResponse part.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class TagsLinkStateResponse extends AppServerResponse  {
    public List<TagLinkState> tags;

    @Override
    public String toString() {
        return "TagsLinkStateResponse{" +
                "tags=" + tags +
                "} " + super.toString();
    }

    /**
     * Inner class that is not static, so each instance is bound to an enclosing
     * TagsLinkStateResponse.
     */
    public class TagLinkState {
        public String tagMacAddress;
        public boolean isLinked;

        @Override
        public String toString() {
            return "TagLinkState{" +
                    "tagMacAddress='" + tagMacAddress + '\'' +
                    ", isLinked=" + isLinked +
                    '}';
        }
    }
}
