/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the SDK objects created and not yet disposed; dispose() may be called any number of times. */
abstract class Handle {

	private static final AtomicInteger LIVE = new AtomicInteger();

	private boolean disposed = false;

	Handle() {
		LIVE.incrementAndGet();
	}

	public synchronized void dispose() {
		if (!disposed) {
			disposed = true;
			LIVE.decrementAndGet();
		}
	}

	static int live() {
		return LIVE.get();
	}
}
