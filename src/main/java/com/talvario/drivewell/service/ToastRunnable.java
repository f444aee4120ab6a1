/*
 * A Runnable posted to the main handler that shows one long toast with the stored text in the
 * manager's context.
 */
package com.talvario.drivewell.service;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final TelematicsManager owner;
    final String s;

    ToastRunnable(TelematicsManager owner_, String s_) {
        owner = owner_;
        s = s_;
    }

    @Override
    public void run() {
        Toast.makeText(owner.context, s, Toast.LENGTH_LONG).show();
    }
}
