/*
 * Carries one immutable tag string as a request body; toString labels it TaskCompleted.
 */
package com.talvario.drivewell.model.types;

public class RemoteTaskRequest {
    public final String tag;

    public RemoteTaskRequest(final String pTag) {
        tag = pTag;
    }

    @Override
    public String toString() {
        return "TaskCompleted{" +
                "tag='" + tag + '\'' +
                '}';
    }
}
