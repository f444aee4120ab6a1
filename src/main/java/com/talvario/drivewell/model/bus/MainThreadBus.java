package com.talvario.drivewell.model.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Bus whose posts are always delivered on the main thread, whatever thread posts them.
 */
public final class MainThreadBus extends Bus {

    private final Handler handler =
        new Handler(Looper.getMainLooper());

    // events posted from other threads are handed over to the main thread first
    @Override public final void post(Object event) {
        // Already on the main thread, so the event is dispatched at once instead of waiting a
        // looper turn.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            handler.post(new BusPostRunnable(this, event));
        }
    }
}
