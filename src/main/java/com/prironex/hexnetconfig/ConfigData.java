/*
 * Plain holder of configuration fields with package access and no behaviour; every field starts at
 * its Java default.
 */
package com.prironex.hexnetconfig;

public final class ConfigData {

	int sequence;
	int total;

	String name;

	byte mode;
	byte channel;
	byte[] key;
	byte[] hash;
	byte[] salt;
	byte flags;
	byte security;
	byte[] password;
	boolean enabled;
	byte[] payload;
	byte status;
	byte level;
}
