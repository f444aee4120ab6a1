/*
 * Queues app server tasks on the main thread and runs them on the AsyncTask thread pool. A per-tag
 * TaskState records whether a task with that tag is in flight and when it last finished. enqueue
 * refuses a tag that is in flight, or a Delay.OK task whose tag finished too recently, unless the
 * delay is FORCED; enqueueForced always queues. Each public call starts at most one pending task.
 * Every entry point asserts the main thread, which keeps access to the map and queue
 * single-threaded.
 */
package com.talvario.drivewell.model;

import android.os.AsyncTask;

import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public final class RemoteTaskScheduler
        extends PreferenceCache
{

    final int maxConcurrent;
    final Map<String, TaskState> taskStates;
    final Deque<AppServerAsyncTask<?, ?>> pendingTasks;
    int activeCount;


    RemoteTaskScheduler(ModelHost host)
    {
        super(host);
        maxConcurrent = 2;
        taskStates = new HashMap<>();
        pendingTasks = new ArrayDeque<>();
        activeCount = 0;
    }

    /**
     * Any caller other than the main (looper) thread throws.
     */
    private void assertMainThread() {
        if (Thread.currentThread() != android.os.Looper.getMainLooper().getThread()) {
            throw new IllegalStateException ("Must be on main thread");
        }
    }

    public final boolean enqueue (AppServerAsyncTask<?, ?> task, Delay delay, Callback<?> callback)
    {
        assertMainThread();

        // State is keyed by tag, so two tasks with the same tag share one record, and a second
        // task is refused while the first is in flight.
        TaskState taskState = taskStates.get(task.tag);

        // A tag seen for the first time is always queued, whatever the delay.
        if (taskState == null)
        {
            taskStates.put(task.tag, new TaskState (this));

        }
        else
        {
            if (delay != Delay.FORCED)
            {
                if (taskState.inFlight) {
                    if (callback != null) {
                        callback.skipped();
                    }

                    return Boolean.valueOf(false).booleanValue();
                }
                // Example: with lastRunTime 100000 and getTime 115000 the gap is 15000, below
                // 20000, so a Delay.OK task is skipped. Delay.NONE is subject only to the
                // in-flight check above.
                if ( delay == Delay.OK && environment.getTime() - taskState.lastRunTime < 20000L)
                {
                    if (callback != null)
                    {
                        callback.skipped();
                    }

                    return Boolean.valueOf(false).booleanValue();

                }
            }
        }

        pendingTasks.addLast(task);

        if (callback != null)
        {
            callback.enqueued();
        }

        runNext();
        return Boolean.valueOf(true).booleanValue();
    }

    public final void enqueueForced (AppServerAsyncTask<?, ?> task, Callback<?> callback)
    {
        assertMainThread();
        // Replacing the state discards this tag's lastRunTime and in-flight mark.
        taskStates.put(task.tag, new TaskState (this));
        pendingTasks.addLast(task);

        if (callback != null)
        {
            callback.enqueued();
        }

        runNext();
    }


    /**
     * When flag is true, lastRunTime is not updated, so the spacing only counts from runs that
     * finished with flag false. An unknown tag is ignored and does not lower activeCount.
     */
    final void onTaskFinished(String tag, boolean flag)
    {
        assertMainThread();
        TaskState taskState = taskStates.get(tag);

        if (taskState != null)
        {
            activeCount = activeCount - 1;
            if (activeCount < 0)
            {
                throw new IllegalStateException (new StringBuilder ("RemoteTaskScheduler has negative number of tasks ").append(activeCount).toString());
            }

            taskState.inFlight =   Boolean.valueOf(false).booleanValue();

            if (!flag)
            {
                taskState.lastRunTime = environment.getTime();
            }

            runNext();
        }


    }



    private void runNext()
    {
        if (maxConcurrent >= activeCount && pendingTasks.size() > 0)
        {
            // Tasks start in FIFO order, and the lookup relies on enqueue or enqueueForced having
            // registered each queued tag.
            AppServerAsyncTask task = pendingTasks.removeFirst();
            TaskState taskState = taskStates.get (task.tag);
            taskState.inFlight = Boolean.valueOf(true).booleanValue();

            // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of on AsyncTask's serial
            // executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

            activeCount = activeCount + 1;
        }
    }
}
