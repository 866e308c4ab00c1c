/*
 * Called by ScheduledFireTask with the scheduled target once its delay has passed.
 */
package app.remote.http;

public interface TimerCallback {
	public abstract void onTrigger(Object state);
}
