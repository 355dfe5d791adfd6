package com.prironex.hexnetconfig;

import java.util.Comparator;

/**
 * compares two HexNetInfo profiles by priority and returns an int value for list order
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
	 * Return less-greater value on the priority fields of two HexNetInfo profiles.
	 * @param obj1, obj2 input data objects
	 * @return comparison result of the two priority values
	 */
	@Override
	public final int compare(Object obj1, Object obj2) {
		HexNetInfo first = (HexNetInfo) obj1;
		HexNetInfo second = (HexNetInfo) obj2;
		// Orders profiles by priority, lowest first; a non-HexNetInfo argument throws
		// ClassCastException.
		return Integer.compare(first.priority, second.priority);
		}

}
