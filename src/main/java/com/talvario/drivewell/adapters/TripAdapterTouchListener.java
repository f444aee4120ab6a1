/*
 * Behaves exactly like TripAdapterTouchConsumer: every touch event is reported as handled, so the
 * view's own touch and click processing is skipped.
 */
package com.talvario.drivewell.adapters;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes all touch events.
 */
final class TripAdapterTouchListener implements View.OnTouchListener
{
    final TripAdapter adapter;

    TripAdapterTouchListener(TripAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return true;
    }
}
