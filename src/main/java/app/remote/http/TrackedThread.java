/*
 * A thread whose interrupt also has its factory close the Stoppable registered for it, which wakes
 * blocking sockets.
 */
package app.remote.http;

public class TrackedThread extends Thread {	
	private NamedThreadFactory factory;
	
	public TrackedThread(NamedThreadFactory factory, Runnable r) {
		super(r);
		this.factory = factory;
	}
	
	@Override
	public void interrupt() {
		super.interrupt();
		this.factory.stopThread(this);
	}
}
