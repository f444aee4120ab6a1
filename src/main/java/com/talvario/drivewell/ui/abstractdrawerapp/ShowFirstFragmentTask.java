package com.talvario.drivewell.ui.abstractdrawerapp;

/**
 * Delayed step after the splash; showFirstFragment does nothing if the activity is paused or
 * finishing.
 */
final class ShowFirstFragmentTask implements Runnable {
    final AbstractDrawerActivity activity;

    ShowFirstFragmentTask(AbstractDrawerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showFirstFragment();
    }

}
