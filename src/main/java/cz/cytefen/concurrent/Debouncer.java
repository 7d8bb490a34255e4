/*
 * Runs the latest added task on one named worker thread after the delay has passed without a
 * newer task; a task added during the delay replaces the waiting one.
 */
package cz.cytefen.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Debouncer {
	private final long delayMillis;

	private final ScheduledExecutorService executor;

	private ScheduledFuture<?> pending;

	public Debouncer(long delayMillis, String threadName) {
		this.delayMillis = delayMillis;
		this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, threadName);
			thread.setDaemon(true);
			return thread;
		});
	}

	public synchronized void addTask(Runnable task) {
		if (pending != null) {
			pending.cancel(false);
		}
		pending = executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}

	public void shutdown() {
		executor.shutdownNow();
	}
}
