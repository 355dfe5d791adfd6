package com.prironex.hexnetconfig;

/**
 * One wifi network with its name, type byte and sort priority.
 */
public final class WifiEntry {
	String name;
	byte type;
	int priority;
}
