package com.talvario.drivewell.service;

import com.talvario.FilterEngine.FilterEngineStub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app hands its FilterEngine as JSON list entries (the dataset's "ui", "fraud", ... lists),
 * read off at the engine's door: the stub engine keeps none of it.
 * Use with {@code @Config(shadows = EngineInput.class, instrumentedPackages = "com.talvario.FilterEngine")}.
 */
@Implements(FilterEngineStub.class)
public class EngineInput {
    /**
     * Shared by every test in the JVM, so entries stay until clear() is called. Each entry is the
     * list tag, one space, then the JSON text.
     */
    private static final List<String> entries = new ArrayList<>();

    @Implementation
    protected int pushJSONListEntry(String tag, String jsonText) {
        // Pushes can come from the service's own thread while a test reads the list.
        synchronized (entries) {
            entries.add(tag + " " + jsonText);
        }
        return 0;
    }

    static void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /** The events of the entries under the given list tag, in the order the app pushed them. */
    static List<String> events(String tag) {
        List<String> events = new ArrayList<>();
        synchronized (entries) {
            for (String entry : entries) {
                // The trailing space keeps tag "ui" from also matching entries of a tag such as
                // "uix".
                if (entry.startsWith(tag + " ")) {
                    com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(entry.substring(tag.length() + 1)).getAsJsonObject();
                    // An entry without an "event" field is listed as its whole JSON text.
                    events.add(json.has("event") ? json.get("event").getAsString() : json.toString());
                }
            }
        }
        return events;
    }
}
