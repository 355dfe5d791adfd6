package com.prironex.hexnetconfig;

/**
 * Plain data holder filled by the controller when reading and consumed when writing; fields are
 * package-private and carry no validation.
 */
public final class HexNetInfo
{
	/** packed CB version: major, minor and API level */
	int cbVersion;
	/** hexnet firmware version */
	int fwVersion;
	/** currently set SSID */
	String ssid;
	/** 0=infra, 1=adhoc, 3=ap */
	byte mode;
	/** 0=static, 1=dhcp, 2=auto ip */
	byte ipMode;
	/** IP Address field */
	byte[] ipAddress;
	/** Subnet Mask field */
	byte[] subnetMask;
	/** Gateway Address field */
	byte[] gateway;
	/** 0=none, 1=wep, 2=wpa */
	byte securityType;
	/** WEP key index */
	byte keyIndex;
	/** WEP key or WPA passphrase */
	byte[] key;
	/** true if the WEP key is an ASCII passphrase, false if it is hex text */
	boolean passphrase;
	/** host name */
	byte[] hostname;
	/** profile number, 1 to 8 */
	byte profileNumber;
	/** profile priority */
	byte priority;
}
