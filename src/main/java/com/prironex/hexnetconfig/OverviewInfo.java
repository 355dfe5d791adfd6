/*
 * Plain mutable record of firmware versions and one WiFi profile's settings, with package-private
 * fields and no range checks.
 */
package com.prironex.hexnetconfig;

public class OverviewInfo
{
	int cb_version;
	int fw_version;
	
    String ssid;
    byte mode;
    byte ip_mode;
    byte[] ip_address;
    byte[] nm_address;
    byte[] gw_address;
    byte encrypt_type;
    byte wep_index;
    byte[] key;
    boolean passphrase;
    byte[] hostname;
    byte profile_num;
    byte priority;
}
