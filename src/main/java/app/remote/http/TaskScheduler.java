/*
 * Keeps one-shot callbacks per target in a set ordered by remaining delay, with a single Timer set
 * for the nearest one; each ScheduledFireTask trims the elapsed time, runs the due callbacks and
 * reschedules itself. Delays count from startTime, so every change that restarts the timer first
 * subtracts the elapsed time from all entries. All state is guarded by this object's monitor,
 * which waitUntilEmpty also waits on and wakeWaiters signals.
 */
package app.remote.http;

import android.util.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TreeSet;

public class TaskScheduler {
	protected Timer timer; // not set to null when the last entry fires
	TreeSet<TimerEntry> entries;
	Date startTime;
	
	public TaskScheduler() {
		timer = null;
		entries = new TreeSet<TimerEntry>(new TaskComparator());
	}
	
	public void cancelAll() {
		synchronized (this) {
			if (timer != null) {
				// remove all timer entries
				timer.cancel();
				entries.clear();
				wakeWaiters();
			}
		}
	}
	
	public void waitUntilEmpty() throws InterruptedException {
		// Loops so that a wake-up for any change rechecks emptiness; wait releases the lock so
		// timers and callers can proceed.
		while (true) {
			synchronized (this) {
				if (entries.isEmpty()) {
					Log.d("RemotePhone", "SmartTimerEmpty -> return");
					return;
				}
				else {
					Log.d("RemotePhone", "waiting for SmartTimerEmpty...");
					this.wait();
				}
			}
		}
	}
	
	private void elapseDelays() {
		synchronized (this) {
			// get number of milliseconds since last activity
			int i = (int) (new Date().getTime() - startTime.getTime());
			// walk through the list and adjust the delay count
			for (TimerEntry entry : entries) {
				entry.delay -= i;
				if (entry.delay < 0) {
					entry.delay = 0;
				}
			}
		}
	}

	public void schedule(Object target, int delay, TimerCallback callback) {
		synchronized (this) {
			if (delay <= 0) {
				delay = 1; // 0 or less results in Timer not triggering the "run"
			}
			// Scheduling a target that already has an entry replaces that entry.
			cancel(target);
			if (timer != null) {
				// The old Timer is cancelled and delays are brought up to date before adding, so
				// the new entry is ordered against the remaining times. For example, an entry at
				// 500 with 200 ms elapsed becomes 300, and a new entry of 100 goes ahead of it.
				timer.cancel();
				elapseDelays();
			}
			TimerEntry entry = new TimerEntry(target, delay, callback);
			entries.add(entry);
			wakeWaiters();

			// A fresh Timer is needed because a cancelled Timer rejects further schedule calls.
			timer = new Timer();
			startTime = new Date();
			timer.schedule(new ScheduledFireTask(this), entries.first().delay);
		}
	}

	public void cancel(Object target) {
		synchronized (this) {
			if (entries.size() != 0) {
				// check the first element first
				if (entries.first().hashCode() == target.hashCode()) {
					// stop running timer
					timer.cancel();
					// remove entry from list
					TimerEntry entry = entries.first();
					entries.remove(entry);
					wakeWaiters();
					// compute how much was elapsed. this will mark any expired items as 0
					elapseDelays();
					// restart the timer
					if (entries.size() > 0) {
						timer = new Timer();
						startTime = new Date();
						timer.schedule(new ScheduledFireTask(this), entries.first().delay);
					}
					else {
						timer = null;
					}
				}
				else {
					// take the linear search hit
					for (TimerEntry entry : entries) {
						// Entries are matched by target hash code; removing an entry that is not
						// first leaves the running timer as it is.
						if (entry.hashCode() == target.hashCode()) {
							entries.remove(entry);
							wakeWaiters();
							break;
						}
					}
				}
			}
		}
	}

	void wakeWaiters() {
		synchronized (this) {
			// something changed, so notify waiters;
			this.notifyAll();
		}
	}
}
