/*
 * Scheduling record for one tag, holding an in-flight flag and the time of its last counted
 * completion.
 */
package com.talvario.drivewell.model;

final class TaskState
{

    final RemoteTaskScheduler owner;
    boolean inFlight;
    long lastRunTime;

    TaskState(RemoteTaskScheduler scheduler) {
        owner = scheduler;
        inFlight = true;
        lastRunTime = 0;
    }
}
