package app.remote.http;

/**
 * A scheduled item; delay is the milliseconds left as of the scheduler's startTime, and the hash
 * code is the target's, which both the scheduler and the comparator use to identify the entry.
 */
public class TimerEntry {
	protected Object target;
	protected int delay;
	protected TimerCallback callback;
	
	public TimerEntry(Object target, int delay, TimerCallback callback) {
		this.target = target;
		this.delay = delay;
		this.callback = callback;
	}
	
	@Override
	public int hashCode() {
		return this.target.hashCode();
	}
}
