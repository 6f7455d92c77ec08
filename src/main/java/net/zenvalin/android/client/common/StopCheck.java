package net.zenvalin.android.client.common;

/** helper interface to intercept and terminate long running
 * (blocking) waits through other means
 */
public interface StopCheck {
	/**
	 * Polled between wait slices, so a stop ends SessionPool.take within about 500 ms.
	 */
	abstract boolean isStopped();
}
