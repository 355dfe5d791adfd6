package com.prironex.hexnetconfig;

import java.util.Comparator;

/**
 * Sorts WifiEntry by ascending signal strength; the constructor argument is ignored.
 */
public final class WifiEntryStrengthComparator implements Comparator {

	public WifiEntryStrengthComparator(WifiEntry entry) {
	}

	@Override
	public final int compare(Object o1, Object o2) {
		WifiEntry p1 = (WifiEntry) o1;
		WifiEntry p2 = (WifiEntry) o2;

		// Ascending order: the weaker entry sorts first, and equal strengths return 0.
		return new Integer(p1.strength).compareTo(p2.strength);
	}
}
