/*
 * A TimerTask that fires the due entries of a TaskScheduler. Under the scheduler's lock it
 * subtracts the time elapsed since startTime, collects entries whose delay has passed, and keeps
 * the rest in a new set. It then reschedules itself for the nearest remaining entry.
 */
package app.remote.http;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.TreeSet;

public class ScheduledFireTask extends TimerTask {
	private TaskScheduler owner;
	
	public ScheduledFireTask(TaskScheduler owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		synchronized (owner) {
			TreeSet<TimerEntry> newEntries = new TreeSet<TimerEntry>(new TaskComparator());
			// Example: entries with delays 100 and 250, fired 100 ms after startTime; the first is
			// due and the second is kept with a delay of 150. Due entries with a null callback are
			// dropped without firing.
			int i = (int) (new Date().getTime() - this.owner.startTime.getTime());
			List<TimerEntry> triggers = new ArrayList<TimerEntry>();
			for (TimerEntry entry : owner.entries) {
				if (entry.delay <= i) {
					if (entry.callback != null) {
						triggers.add(entry);
					}
				}
				else {
					entry.delay -= i;
					newEntries.add(entry);
				}
			}
			owner.entries.clear();
			owner.entries = newEntries;
			owner.wakeWaiters();

			// start the timer again
			if (owner.entries.size() > 0) {
				owner.startTime = new Date();
				owner.timer.schedule(new ScheduledFireTask(owner), owner.entries.first().delay);
			}

			// notify the callbacks of the expired timers
			for (TimerEntry entry : triggers) {
				entry.callback.onTrigger(entry.target);
			}
		}
	}
}
