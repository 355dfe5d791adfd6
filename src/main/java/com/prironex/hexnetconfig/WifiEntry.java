package com.prironex.hexnetconfig;

/**
 * One wifi network with its name, security type and signal strength.
 */
public final class WifiEntry {
	String name;
	byte security;
	int strength;
}
