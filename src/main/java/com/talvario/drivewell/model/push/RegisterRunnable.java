/*
 * Lets the push service's main-thread handler run register when a results hold begins.
 */
package com.talvario.drivewell.model.push;

final class RegisterRunnable implements Runnable {
    final PushMessageIntentService service;
    
    RegisterRunnable(PushMessageIntentService service) {
        this.service = service;
    }
    
    @Override
    public final void run() {
        this.service.register();
    }
}
