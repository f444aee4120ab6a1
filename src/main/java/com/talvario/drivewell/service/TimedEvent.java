package com.talvario.drivewell.service;

/**
 * Base for events stamped with a time ts. The no-argument constructor leaves ts at 0.
 */
abstract class TimedEvent {
	public final long ts; 
	
	public TimedEvent() {
		this.ts = 0;
	}

	public TimedEvent(long ts) {
		this.ts = ts;
	}

	public TimedEvent(SyncedClock clock) {
		this.ts = clock.now();
	}
}
