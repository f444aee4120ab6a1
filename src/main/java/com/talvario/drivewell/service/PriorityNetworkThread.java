/*
 * Runs a background thread that sleeps until woken and then keeps calling the pending senders
 * until none reports remaining work. The constructor registers a PriorityReceiver for an explicit
 * start action and for connectivity changes. The receiver calls wakeUp, and when the network
 * returns it also sets wakeRequested so the next pass waits five seconds first. unregisterReceiver
 * undoes the registration, and interrupting the thread ends the loop.
 */
package com.talvario.drivewell.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.format.DateUtils;

import com.talvario.drivewell.api.IntentResolver;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class PriorityNetworkThread extends Thread {
    final Context context;
    final TagStatusManager tracker;
    final PriorityWorkChecker priorityChecker;
    final LocationTracker uploadChecker;
    final SyncedClock activityTracker;
    /**
     * Set by PriorityReceiver when connectivity returns and cleared by run after it has been read.
     */
    boolean wakeRequested = false;

    private final ReentrantLock stateLock;
    private final Condition wakeCondition;

    private BroadcastReceiver connectivityReceiver = new PriorityReceiver(this);

    public PriorityNetworkThread(Context ctx, SyncedClock act, TagStatusManager sn,
                                 PriorityWorkChecker pn, LocationTracker upl) {
        this.context = ctx;
        this.tracker = sn;
        this.priorityChecker = pn;
        this.uploadChecker = upl;
        this.activityTracker = act;
        this.stateLock = new ReentrantLock();
        this.wakeCondition = this.stateLock.newCondition();
        // listen to wake requests and network connectivity changes
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentResolver.qualifyAction(context, "action.START_PRIORITY_NETWORK_THREAD"));
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(this.connectivityReceiver, filter);
    }

    /**
     * Uses the non-short-circuit |= so every sender runs on each pass, even when an earlier one
     * has already reported work.
     */
    private boolean hasWork() {
        boolean haveWork = this.tracker.sendImpactAlerts();
        haveWork |= this.tracker.sendRecentlyConnectedTags();
        haveWork |= this.tracker.sendTagLocations();
        haveWork |= this.priorityChecker.sendPending();
        haveWork |= this.uploadChecker.hasWork();
        return haveWork;
    }

    /**
     * Condition requires the signal to be sent while holding stateLock; the signal releases run
     * from its await.
     */
    final void wakeUp() {
        this.stateLock.lock();
        try {
            this.wakeCondition.signal();
        } finally {
            this.stateLock.unlock();
        }
    }

    @Override
    public final void run() {
        Thread.currentThread().setName("PriorityNetworkThread");
        try {
            while (!Thread.interrupted()) {
                // wait for someone to wake us
                this.stateLock.lock();
                try {
                    // Waits with no timeout, so the thread stays idle until wakeUp signals or the
                    // thread is interrupted.
                    this.wakeCondition.await();
                } finally {
                    this.stateLock.unlock();
                }

                // after a connectivity change, wait 5 seconds before working
                boolean nudged;
                synchronized (this) {
                    nudged = this.wakeRequested;
                }
                this.wakeRequested = false;
                if (nudged) {
                    Thread.sleep(5 * DateUtils.SECOND_IN_MILLIS);
                }

                boolean retry = hasWork();
                int iteration = 0;

                // retry up to 6 times, 10 seconds apart, while work remains
                while (iteration < 6 && retry) {
                    Thread.sleep(10 * DateUtils.SECOND_IN_MILLIS);
                    retry = hasWork();
                    iteration++;
                }
            }
        } catch (InterruptedException e) {}
        CLog.i("PriorityNetworkThread", "exiting network thread");
    }

    public final void unregisterReceiver() {
        context.unregisterReceiver(this.connectivityReceiver);
    }

}
