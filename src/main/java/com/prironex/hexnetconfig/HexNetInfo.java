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
	/** wireless channel number */
	byte channel;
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
	/** true if dhcp is enabled */
	boolean dhcpEnabled;
	/** AP Password field */
	byte[] password;
	/** TX power */
	byte txPower;
	/** flags */
	byte flags;
}
