package com.norvelin.engine.server;

/**
 * Schedules delayed work that can be cancelled.
 */
public interface DelayScheduler extends AutoCloseable {
	/** @return handle that cancels the scheduled work. */
	Cancellable schedule(Runnable task, long delayMilliseconds);

	@Override
	void close();

	/** Handle for cancelling scheduled work. */
	interface Cancellable {
		void cancel();
	}
}
