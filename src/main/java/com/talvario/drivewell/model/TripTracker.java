package com.talvario.drivewell.model;

import android.content.Context;

/**
 * Runs a headless FetchNewResultsModel while a new-results push is handled, so the new trips are
 * fetched without the app's screens; its trip manager posts the trip list change when they arrive.
 */
public final class TripTracker {
    final FetchNewResultsModel model;

    public TripTracker(Context context) {
        this.model = new FetchNewResultsModel(context);
    }

    public final void start() {
        model.restore(null);
        model.resume();
        model.start();
    }

    public final void stop() {
        model.stop();
        model.pause();
        model.destroy();
    }
}
