/*
 * Names each new thread with a base name and a running number and creates it as a TrackedThread,
 * so interrupting the thread calls stopThread. Runnables register themselves against their current
 * thread; stopThread removes that entry and, if the runnable is Stoppable, closes it, so an
 * interrupt also releases blocking I/O.
 */
package app.remote.http;

import java.util.Hashtable;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
	protected String name;
	private int threadNumber;
	private Hashtable<Thread, Runnable> runnables;
	
	protected void stopThread(Thread t) {
		Runnable r;
		synchronized (this) {
			r = runnables.get(t);
			runnables.remove(t);
		}

		if (r != null && r instanceof Stoppable) {
			((Stoppable)r).close();
		}
	}
	
	public NamedThreadFactory(String name) {
		this.name = name;
		threadNumber = 1;
		runnables = new Hashtable<Thread, Runnable>(); 
	}
	
	public void register(Runnable r) {
		synchronized (this) {
			runnables.put(Thread.currentThread(), r);			
		}
	}

	public void unregister() {
		synchronized (this) {
			runnables.remove(Thread.currentThread());			
		}
	}

	public Thread newThread(Runnable r) {
		synchronized (this) {
			Thread thread = new TrackedThread(this, r);
			// With the hub's default name, the first thread is "FakeAsyncMulticastSocket - Thread
			// #1" and the next is #2.
			thread.setName(String.format("%s - Thread #%d", this.name, threadNumber++));
			return thread;
		}
	}
}
