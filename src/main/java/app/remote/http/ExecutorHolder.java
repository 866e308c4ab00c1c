/*
 * Holds a thread pool and static counters; shutdown interrupts the pool's threads when an executor
 * is set and otherwise does nothing.
 */
package app.remote.http;

import java.util.concurrent.ThreadPoolExecutor;

public class ExecutorHolder {
	protected static int serverCount = 0;
	protected static int threadCount = 0;

	protected static Object threadLock = new Object();

	private ThreadPoolExecutor executor;

	public void shutdown() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}
}
