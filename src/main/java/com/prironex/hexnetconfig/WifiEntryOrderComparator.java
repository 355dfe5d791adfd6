package com.prironex.hexnetconfig;

import java.util.Comparator;

/**
 * Sorts HexNetInfo by ascending priority; the constructor argument is ignored.
 */
public final class WifiEntryOrderComparator implements Comparator {

	public WifiEntryOrderComparator(WifiSelectFrame frame) {
	}

	@Override
	public final int compare(Object o1, Object o2) {
		HexNetInfo d1 = (HexNetInfo) o1;
		HexNetInfo d2 = (HexNetInfo) o2;

		return Integer.compare(d1.priority, d2.priority);
	}
}
