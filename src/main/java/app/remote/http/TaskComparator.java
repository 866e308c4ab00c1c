/*
 * Orders timer entries by delay, then by target hash code, and treats entries with equal hash
 * codes as equal, so a TreeSet keeps only one entry per target hash.
 */
package app.remote.http;

import java.util.Comparator;

public class TaskComparator implements Comparator<Object> {
	public int compare(Object o1, Object o2) {
		return compareEntries((TimerEntry)o1, (TimerEntry)o2);
	}

	public int compareEntries(TimerEntry e1, TimerEntry e2) {
		int result;
		if (e1.hashCode() == e2.hashCode()) {
			result = 0;
		}
		else {
			if (e1.delay == e2.delay) {
				result = Integer.compare(e1.hashCode(), e2.hashCode());
			}
			else {
				result = Integer.compare(e1.delay, e2.delay);
			}
		}
		return result;
	}
}
