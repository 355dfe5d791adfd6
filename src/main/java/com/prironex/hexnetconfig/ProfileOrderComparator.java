package com.prironex.hexnetconfig;

import java.util.Comparator;

/**
 * compares two ConfigData objects to compare level attributes and return an int value for list order
 *
 */
@SuppressWarnings("rawtypes")
public final class ProfileOrderComparator implements Comparator{

	/**
	 * The owner frame is accepted but not used.
	 */
	public ProfileOrderComparator(ProfileSelectFrame owner) {
		
	}
	
	/**
	 * Return less-greater value on the level fields of two ConfigData objects.
	 * @param obj1, obj2 input data objects
	 * @return comparison result of the two level values
	 */
	@Override
	public final int compare(Object obj1, Object obj2) {
		HexNetInfo first = (HexNetInfo) obj1;
		HexNetInfo second = (HexNetInfo) obj2;
		// Orders profiles by priority, lowest first; a non-HexNetInfo argument throws
		// ClassCastException.
		return Integer.compare(first.flags, second.flags);
		}

}
