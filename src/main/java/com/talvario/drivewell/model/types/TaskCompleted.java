/*
 * Event holding one tag string, fixed at construction and printed in quotes by toString.
 */
package com.talvario.drivewell.model.types;

public class TaskCompleted {
    public final String tag;

    public TaskCompleted(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "TaskCompleted{" +
                "tag='" + tag + '\'' +
                '}';
    }
}
