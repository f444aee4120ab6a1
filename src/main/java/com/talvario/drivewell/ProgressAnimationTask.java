/*
 * Counts the dashboard's ticket digits from a start value to an end value one step at a time. It
 * sleeps between steps on a worker thread, and each value goes through publishProgress to the
 * fragment on the UI thread. The raw AsyncTask overrides hand their arrays to the typed helpers
 * below.
 */
package com.talvario.drivewell;

import android.os.AsyncTask;

final class ProgressAnimationTask extends AsyncTask {
    final DashboardFragment fragment;
    long delayMillis;
    int endValue;
    int startValue;

    @Override
    protected final Object doInBackground(Object aobj[]) {
        return animate((Void[])aobj);
    }

    @Override
    protected final void onProgressUpdate(Object aobj[]) {
        updateProgress((Integer[])aobj);
    }

    ProgressAnimationTask(DashboardFragment dashboardfragment, int i, int j) {
        fragment = dashboardfragment;
        startValue = i;
        endValue = j;
        // Spreads about five seconds across the steps, so 0 to 10 gives 500 ms per step. The
        // max(1, ...) avoids division by zero when start equals end.
        delayMillis = 5000 / Math.max(1, Math.abs(i - j));
    }

    private Void animate(Void... avoid) {
        boolean flag = endValue >= startValue;
        int i = startValue;
        while (i != endValue) {
            publishProgress(new Integer[] {
                Integer.valueOf(i)
            });
            if (isCancelled())
                return null;
            long l = delayMillis;
            // the first step is held longer
            if (i == startValue)
                l = 1000L;
            try {
                // Example, 0 to 10: 1000 ms on the first step, then nine waits of 500 ms, about
                // 5.5 s in all. An interrupt only cuts the current wait short.
                Thread.sleep(l);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (flag)
                i++;
            else
                i--;
        }
        // Publishes endValue after the loop, or the start value once when start already equals
        // end.
        publishProgress(new Integer[] {
            Integer.valueOf(i)
        });
        return null;
    }

    private void updateProgress(Integer... ainteger) {
        // If the fragment is no longer attached, the task is cancelled without interrupting the
        // thread, and the loop returns at its next isCancelled check.
        if (!fragment.isAdded())
            cancel(false);
        else
            fragment.updateTicketDigits(ainteger[0].intValue());
    }
}
