/*
 * Exposes one static main-thread bus that every getBus caller shares.
 */
package com.talvario.drivewell.model.bus;

import com.squareup.otto.Bus;

public final class BusProvider {
    private static final MainThreadBus bus = new MainThreadBus();
    
    public static Bus getBus() {
        return bus;
    }
}
