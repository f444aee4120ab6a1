/*
 * Lets the push service's handler run unregister on the main thread when the 30-second hold
 * expires.
 */
package com.talvario.drivewell.model.push;

final class UnregisterRunnable implements Runnable {
    final PushMessageIntentService service;
    
    UnregisterRunnable(PushMessageIntentService service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        this.service.unregister();
    }
}
