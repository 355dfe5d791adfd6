/*
 * Plain data holder: public mutable fields with no behavior, constructor or validation of their
 * own.
 */
package com.prironex.hexnetconfig;

public class Hex_net_data {
	public String ID;
	public long secret_ID;
	public int server_instance_num;
	public long boot_counter;
	public int idle;
	public String ip;
	public byte status;
	public byte comm_stat;
	public byte last_comm_stat;
}
