/*
 * Runnables that NamedThreadFactory closes when their tracked thread is interrupted.
 */
package app.remote.http;

public interface Stoppable {
	public void close();
}
