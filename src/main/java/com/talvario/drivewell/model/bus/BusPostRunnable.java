/*
 * Carries one event and its bus so the post can be replayed later on the main thread's handler.
 */
package com.talvario.drivewell.model.bus;

final class BusPostRunnable implements Runnable {
    final MainThreadBus bus;
    final Object event;

    BusPostRunnable(MainThreadBus bus, Object event) {
        this.bus = bus;
        this.event = event;
    }
    
    @Override
    public final void run() {
        bus.post(this.event);
    }
}
