/*
 * Drives USB HID devices with vendor ID 0x0483 through one shared instance: get_all_hexnet_serials
 * asks each matching device for an 8-byte serial and maps that array to its HIDDeviceInfo, and
 * every other operation looks the device up by that same array, opens it, exchanges messages and
 * closes it again. Each payload gets a header byte, a length byte and an XOR checksum. send_d then
 * cuts it into 64-byte reports, and recv or recv_fast reassemble the reply so that fields can be
 * read at fixed offsets. The overview field carries a WiFi configuration from a read
 * (get_overview_info, get_profile_info) to a write (override_wifi_config, set_wifi_profile).
 */
package com.prironex.hexnetconfig;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * getInstance returns one shared object, so serial_map, overview, receive_timeout and m_readBuf
 * carry over between all calls made through it.
 */
public class HexNetCore {
	/**
	 * Size of every HID report written and read. The first 4 bytes are the fragment header built
	 * in send_d, which leaves 60 payload bytes per report.
	 */
	static final int OutputReportByteLength = 64;
	static final int CUSTOM_HID_HDR_SIZE = 4;
	/**
	 * Size of the reassembly buffers given to recv and recv_fast; a reply longer than this is cut
	 * short.
	 */
	static final int MAX_PACKET_SIZE = 2000;
	/**
	 * Millisecond timeout that recv passes to readTimeout for each report.
	 */
	static final int HID_READ_TIMEOUT = 300;
	
	/**
	 * Datalink command codes, each sent as the first payload byte of a build_hex_datalink_packet
	 * frame, except LINK_CMD_B_FW_UPGRADE, which goes in a bootloader frame. Serial and scan
	 * replies are matched by this byte echoed at buffer offset 2.
	 */
	static final byte LINK_CMD_GET_VERSION = 0x02;
	static final byte LINK_CMD_GET_SERIAL = 0x04;
	static final byte LINK_CMD_REQ_BOOTLDR = 0x06;
	static final byte LINK_CMD_B_FW_UPGRADE = 0x08;
	static final byte LINK_CMD_GET_VER_DETAIL =0x14;
	static final byte LINK_CMD_GET_CB_INFO = 0x15;
	static final byte LINK_CMD_USB_DEVICE = 0x61;
	static final byte LINK_CMD_GET_WIFI_CONFIG = (byte)0xe1;
	static final byte LINK_CMD_CONFIG_WIFI = (byte)0xe0;
	static final byte LINK_CMD_GET_NET_DETAIL = (byte)0xe2;
	static final byte LINK_CMD_SCAN_WIFI = (byte)0xe3;
		
	/**
	 * Codeblock command codes. Requests carry them in payload byte 3, and replies are matched by
	 * the 16-bit big-endian value at buffer offsets 4-5.
	 */
	static final int CMD_TERMINATE_CONNECTION = 0x00;
	static final int CMD_GET_CB_VERSION = 0x12;
	static final int CMD_GET_WIFI_PROFILE = 0x13;
	static final int CMD_SET_WIFI_PROFILE = 0x14;
	static final int CMD_GET_CURRENT_WIFI_PROFILE = 0x15;
	static final int CMD_SET_CURRENT_WIFI_PROFILE = 0x16;
	static final int CMD_GET_ID_INFO = 0x17;
	static final int CMD_CHANGE_PROFILE_PRIORITY = 0x22;
	static final int CMD_GET_DS_VERSION = 0x25;
	static final int CMD_SET_SD_ID = 0x26;
	static final int CMD_SET_SD_VERSION = 0x27;
	static final int CMD_FORWARD_CB = 0x28;
	static final int CMD_SEND_BACK_RODS = 0x2A;
	static final int CMD_UPDATE_ROD_VERSIONS = 0x2B;
	static final int CMD_CHECK_RODS_NEEDED = 0x2C;
	
	static final byte USB_MODE_HID = 0;
	static final byte USB_MODE_MASS_STORAGE = 1;
	
	/**
	 * Vendor and product IDs that get_all_hexnet_infos filters on; devices with either product ID
	 * are kept and later opened as HID.
	 */
	static final int HEX_NET_VID = 0x0483;
	static final int HEX_NET_PID_HID = 0xA00F;
	static final int HEX_NET_PID_MASS_STORAGE = 0xA122;
	
	/**
	 * Cleared at the start of every send_d and set when a reply-wait loop runs out of tries, so it
	 * only reflects what happened since the most recent send.
	 */
	public boolean receive_timeout = false;
	/**
	 * Keyed by byte[] identity, since arrays use Object equals and hashCode. A lookup only
	 * succeeds with the very array that get_all_hexnet_serials returned; an equal copy gets null,
	 * and the following open() throws into each method's catch.
	 */
	HashMap<byte[],HIDDeviceInfo> serial_map = new HashMap<byte[],HIDDeviceInfo>();
	/**
	 * Written by get_overview_info, get_ID_info and get_profile_info, and read by
	 * override_wifi_config and set_wifi_profile. Callers can edit it in between to change what
	 * gets written.
	 */
	OverviewInfo overview;

	/**
	 * Sends LINK_CMD_GET_NET_DETAIL, reads one reply and formats bytes 23-28 as six
	 * colon-separated upper-case hex pairs; 00 1A 2B 3C 4D 5E gives "00:1A:2B:3C:4D:5E". Returns
	 * an empty string when the reply has 25 bytes or fewer or any step throws.
	 */
	public String get_mac_address(byte[] serial){
		HIDDevice dev = null;
		String mac_address = "";
		try {
			dev = serial_map.get(serial).open();
			
			byte[] packet = new byte[1]; packet[0] = LINK_CMD_GET_NET_DETAIL;
			send(dev, build_hex_datalink_packet(packet));
			byte[] tmp_buf;
			tmp_buf = new byte[MAX_PACKET_SIZE];
			int bytes_read = recv(dev, tmp_buf);
			if(bytes_read > 25){
				byte[] mac = Arrays.copyOfRange(tmp_buf, 23, 29);
				if(mac.length > 5)
					mac_address = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
								(mac[0] & 0xFF), (mac[1] & 0xFF), (mac[2] & 0xFF),
								(mac[3] & 0xFF), (mac[4] & 0xFF), (mac[5] & 0xFF));
			}

			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		// Closes again after the catch so that a device opened before an exception is released
		// too; a null dev or a repeated close ends in the empty catch.
		try{dev.close();}catch(Exception e){}
		System.gc();
		return mac_address;
	}
	
	/**
	 * Replaces overview with a fresh object and fills it from three datalink queries on one open
	 * device. A query with an empty reply leaves its fields at their defaults. An exception stops
	 * the remaining queries, but the partly filled object is still returned.
	 */
	public OverviewInfo get_overview_info(byte[] serial){
		overview = new OverviewInfo();
		
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			// get the firmware version
			int bytes_read;
			byte[] packet = new byte[1]; packet[0] = LINK_CMD_GET_VERSION;
			send(dev, build_hex_datalink_packet(packet));
			byte[] tmp_buf;
			tmp_buf = new byte[MAX_PACKET_SIZE];
			bytes_read = recv(dev, tmp_buf);
			if(bytes_read > 0){
				// Firmware version is the 24-bit big-endian value in bytes 3-5: bytes 01 02 03
				// give 0x010203.
				overview.fw_version = ((tmp_buf[3]&0xFF)<<16)|((tmp_buf[4]&0xFF)<<8)|((tmp_buf[5]&0xFF));
			}
			
			// get codeblock version
			byte[] packet2 = new byte[1]; packet2[0] = LINK_CMD_GET_CB_INFO;
			send(dev, build_hex_datalink_packet(packet2));
			tmp_buf = new byte[MAX_PACKET_SIZE];
			bytes_read = recv(dev, tmp_buf);
			if(bytes_read > 0){
				// Takes byte 3 as the high byte, then byte 5 before byte 4, and the next line
				// shifts the result up 8 bits: bytes 01 02 03 give 0x010302, stored as 0x01030200.
				overview.cb_version = ((tmp_buf[3]&0xFF)<<16)|((tmp_buf[5]&0xFF)<<8)|((tmp_buf[4]&0xFF));
				overview.cb_version = overview.cb_version << 8;
			}
			
			// get net config
			byte[] netpacket = new byte[1]; netpacket[0] = LINK_CMD_GET_WIFI_CONFIG;
			send(dev, build_hex_datalink_packet(netpacket));
			tmp_buf = new byte[MAX_PACKET_SIZE];
			bytes_read = recv(dev, tmp_buf);
			if(bytes_read > 0){
				// SSID is the 32 bytes at offsets 3-34, decoded with the platform charset and cut
				// at the first NUL that follows at least one character.
				overview.ssid = new String(Arrays.copyOfRange(tmp_buf, 3, 35));
				int ind = overview.ssid.indexOf(0);
				if(ind > 0)
					overview.ssid = overview.ssid.substring(0, ind);				
				// Mode is at 35 and IP mode at 36. Address, netmask and gateway are 4 raw bytes
				// each from 37, 41 and 45. Encryption type is at 49, WEP index at 50, and a raw
				// 16-byte hostname starts at 52; byte 51 is skipped.
				overview.mode = tmp_buf[35];
				overview.ip_mode = tmp_buf[36];
				overview.ip_address = Arrays.copyOfRange(tmp_buf, 37, 41);
				overview.nm_address = Arrays.copyOfRange(tmp_buf, 41, 45);
				overview.gw_address = Arrays.copyOfRange(tmp_buf, 45, 49);
				overview.encrypt_type = tmp_buf[49];
				overview.wep_index = tmp_buf[50];
				overview.hostname = Arrays.copyOfRange(tmp_buf, 52, 68);
			}
			
			System.out.println("got net info");
			
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return overview;
	}
	
	/**
	 * Sends LINK_CMD_REQ_BOOTLDR without reading any reply; returns 0 even when the lookup, open
	 * or write fails.
	 */
	public int go_to_bootloader(byte[] serial){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] packet = new byte[1]; packet[0] = LINK_CMD_REQ_BOOTLDR;
			send(dev, build_hex_datalink_packet(packet));
			
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return 0;
	}
	
	/**
	 * Sends LINK_CMD_USB_DEVICE with mode as the second payload byte; no reply is read and the
	 * return value is always 0.
	 */
	public int set_usb_mode(byte[] serial, byte mode){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] packet = new byte[2]; packet[0] = LINK_CMD_USB_DEVICE; packet[1] = mode;
			send(dev, build_hex_datalink_packet(packet));

			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return 0;
	}
	
	/**
	 * Writes id to the device over the codeblock channel and returns 0 whatever happens. Only the
	 * first 11 of the 149 payload bytes are set; the rest stay zero.
	 */
	public int set_SD_ID(byte[] serial, int id){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] packet = new byte[9 + 140];
			// Codeblock request header: byte 0 is 1, the command goes in byte 3, and bytes 5 and 6
			// both hold the argument length (4 here); arguments start at byte 7.
			packet[0] = 1;  packet[1] = 0; packet[2] = 0; packet[3] = CMD_SET_SD_ID;
			packet[4] = 0; packet[5] = 0x04; packet[6] = 0x04;
			// id is sent big-endian, so 0x12345678 becomes 12 34 56 78 in bytes 7-10.
			packet[7] = (byte)((id>>24)&0xff);
			packet[8] = (byte)((id>>16)&0xff);
			packet[9] = (byte)((id>>8)&0xff);
			packet[10] = (byte)((id)&0xff);	
			send(dev, build_codeblock_channel_packet(packet));
			
			// force wait on sd program
			try{Thread.sleep(50);}catch(Exception e){}
	
			// Every codeblock request in this class except the probe in get_all_hexnet_serials is
			// followed by this fixed codeblock message, with 50 ms pauses before and after it.
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait on reset
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return 0;
	}
	
	/**
	 * Same exchange as set_SD_ID, but with CMD_SET_SD_VERSION, sending version big-endian in bytes
	 * 7-10.
	 */
	public int set_sd_version(byte[] serial, int version){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] packet = new byte[9 + 140];
			packet[0] = 1;  packet[1] = 0; packet[2] = 0; packet[3] = CMD_SET_SD_VERSION;
			packet[4] = 0; packet[5] = 0x04; packet[6] = 0x04;
			packet[7] = (byte)((version>>24)&0xff);
			packet[8] = (byte)((version>>16)&0xff);
			packet[9] = (byte)((version>>8)&0xff);
			packet[10] = (byte)((version)&0xff);	
			send(dev, build_codeblock_channel_packet(packet));
			
			// force wait on sd program
			try{Thread.sleep(50);}catch(Exception e){}
	
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait on reset
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return 0;
	}
	
	/**
	 * Sends CMD_UPDATE_ROD_VERSIONS with an argument length of zero, then the closing codeblock
	 * message; nothing is read back, and 0 is always returned.
	 */
	public int update_rod_versions(byte[] serial){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] packet = new byte[9 + 140];
			packet[0] = 1;  packet[1] = 0; packet[2] = 0; packet[3] = CMD_UPDATE_ROD_VERSIONS;
			packet[4] = 0; packet[5] = 0x00; packet[6] = 0x00;
			send(dev, build_codeblock_channel_packet(packet));
			
			// force wait on update rods
			try{Thread.sleep(50);}catch(Exception e){}
	
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait on reset
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return 0;
	}
	
	/**
	 * Returns the first candidate directory whose idfile has a first line that parses to
	 * target_id, or null if none does. Candidates are mount points taken from /proc/mounts
	 * followed by the JVM's root directories, tried in that order.
	 */
	public String get_root_path(int target_id){
		boolean found = false;
		ArrayList<String> paths = new ArrayList<String>();

		// try to get mounted devices by parsing /proc/mounts
		try{
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line = reader.readLine();
			while(line != null){
				// Only lines that mention vfat or /mnt are tokenized. A /proc/mounts line reads
				// device, mount point, filesystem type, options, so the second token is the mount
				// point.
				if(line.contains("vfat") || line.contains("/mnt")){
					StringTokenizer tokens = new StringTokenizer(line, " ");
					tokens.nextToken();
					String mount_point = tokens.nextToken();
					tokens.nextToken();
					String flags_str = tokens.nextToken();
			        List<String> flags = Arrays.asList(flags_str.split(","));
			        boolean ro = flags.contains("ro");
			        
			        // A mount point is kept only when its line names a device under
			        // /dev/block/vold and contains none of the excluded markers.
			        if(line.contains("/dev/block/vold") && !line.contains("/mnt/secure") && 
			           !line.contains("/mnt/asec") && !line.contains("/mnt/obb") &&
			           !line.contains("/dev/mapper") && !line.contains("tmpfs")){
			        	paths.add(mount_point);
			        }
				}
				line = reader.readLine();
			}
			reader.close();
		}catch(Exception e){
			// Where /proc/mounts can't be read, the exception is printed and only the Java roots
			// below are tried.
			e.printStackTrace();
		}
		
		// get some other path roots from Java
		FileSystem fileSystem = FileSystems.getDefault();
		Iterable<Path> rootDirectories = fileSystem.getRootDirectories();
		// On Unix-like systems this adds "/", and on Windows one root per drive letter.
		for (Path path : rootDirectories) {
			paths.add(path.toString());
		}
		
		// scan the roots we found to see if we can find the hexnet root
		BufferedReader reader;
		for(int i=0; i<paths.size(); i++){
			try{
				String path = paths.get(i);
				// A missing idfile, an empty first line (parseInt of null) or a non-numeric line
				// throws here; the catch prints it and moves on to the next candidate.
				reader = new BufferedReader(new FileReader(path + "/idfile"));
				String line = reader.readLine();
				reader.close();
				int id_code = Integer.parseInt(line);
				if(id_code == target_id){
					return path;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Sends key and sig in a bootloader frame and waits for a reply longer than 128 bytes. Returns
	 * the 128 bytes from offset 3 of that reply, or null when none arrives or any step throws.
	 */
	public byte[] set_for_fw_upgrade(byte[] serial, byte[] key, byte[] sig){
		HIDDevice dev = null;
		byte[] enc_key = null;
		try {
			dev = serial_map.get(serial).open();
			
			// send LINK_CMD_B_FW_UPGRADE with key and sig
			int bytes_read;
			// Payload layout: command at byte 0, key from byte 1, sig from byte 141. A key longer
			// than 140 bytes is partly overwritten by sig. A key longer than 172 bytes or a sig
			// longer than 32 makes arraycopy throw, and null is returned.
			byte[] packet = new byte[173];
			packet[0] = LINK_CMD_B_FW_UPGRADE;
			System.arraycopy(key, 0, packet, 1, key.length);
			System.arraycopy(sig, 0, packet, 141, sig.length);
			send(dev, build_hex_bootloader_packet(packet));
			
			byte[] tmp_buf = new byte[MAX_PACKET_SIZE];
			boolean waiting = true;
			bytes_read = 0;
			int stuck_count = 0;
			// Reads up to 15 times, each read waiting up to 300 ms; shorter replies are ignored
			// and reading goes on.
			while(waiting && stuck_count < 15){
				stuck_count += 1;
				bytes_read = recv(dev, tmp_buf);
				if(bytes_read > 128){
					enc_key = Arrays.copyOfRange(tmp_buf, 3, 3+128);
					waiting = false;
				}
			}
			if(stuck_count == 15){
				System.out.println("set u timeout");
				receive_timeout = true;
			}else
				System.out.println("set u");
			
			try{Thread.sleep(50);}catch(Exception e){}

			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return enc_key;
	}
	
	/**
	 * Asks for the current WiFi profile and returns the signed byte at offset 9 of the first
	 * matching reply. If no matching reply comes within 15 reads, it returns 0, the same value as
	 * profile 0.
	 */
	public int get_cur_profile(byte[] serial){
		HIDDevice dev = null;
		int profile = 0;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] cbpacket = {0x01, 0x00, 0x00, CMD_GET_CURRENT_WIFI_PROFILE, 0x00, 0x00, 0x00};
			send(dev, build_codeblock_channel_packet(cbpacket));
			
			byte[] tmp_buf = new byte[MAX_PACKET_SIZE];
			int bytes_read;
			boolean waiting = true;
			int stuck_count = 0;
			while(waiting && stuck_count < 15){
				stuck_count += 1;
				bytes_read = recv(dev, tmp_buf);
				if(bytes_read > 9){
					// The reply command is the big-endian value at offsets 4-5, which are payload
					// bytes 2-3 moved by the two framing bytes in front. In the same way, the
					// argument length is at 8 and the arguments start at 9.
					int recv_command = (tmp_buf[4]<<8)|(tmp_buf[5]&0xFF);
					System.out.println(recv_command);
					if(recv_command == CMD_GET_CURRENT_WIFI_PROFILE && bytes_read > 7){
						profile = tmp_buf[9];
						waiting = false;
					}
				}
			}
			if(stuck_count == 15){
				System.out.println("get wifi profile timeout");
				receive_timeout = true;
			}else
				System.out.println("got wifi profile");
			
			// force wait on sd program
			try{Thread.sleep(50);}catch(Exception e){}
	
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait on reset
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return profile;
	}
	
	/**
	 * Sends CMD_SET_CURRENT_WIFI_PROFILE with one argument byte, the low 8 bits of profile (257
	 * goes out as 1), without reading a reply.
	 */
	public void set_cur_profile(byte[] serial, int profile){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] cbpacket = {0x01, 0x00, 0x00, CMD_SET_CURRENT_WIFI_PROFILE, 0x00, 
  				               0x01, 0x01, (byte)(profile&0xFF)};
			send(dev, build_codeblock_channel_packet(cbpacket));
			
			// force wait on sd program
			try{Thread.sleep(50);}catch(Exception e){}
	
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait on reset
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
	}
	
	/**
	 * Two argument bytes: profile, then pri_change, each cut to its low 8 bits, so -1 goes out as
	 * 0xFF.
	 */
	public void change_profile_priority(byte[] serial, int profile, int pri_change){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] cbpacket = {0x01, 0x00, 0x00, CMD_CHANGE_PROFILE_PRIORITY, 0x00, 
  				               0x02, 0x02, (byte)(profile&0xFF), (byte)(pri_change&0xFF)};
			send(dev, build_codeblock_channel_packet(cbpacket));
			
			// force wait on sd program
			try{Thread.sleep(50);}catch(Exception e){}
	
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait on reset
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
	}
	
	/**
	 * Starts a WiFi scan and collects one WifiInfo per result reply. Collection stops when the
	 * device marks the last result or after 40 reads. The list is then sorted with WifiComparator
	 * and reversed. An exception still returns, sorted, whatever was collected before it.
	 */
	public ArrayList<WifiInfo> scan_wifi_networks(byte[] serial){
		ArrayList<WifiInfo> list = new ArrayList<WifiInfo>();
		
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			// send LINK_CMD_SCAN_WIFI
			int bytes_read;
			byte[] packet = new byte[1]; packet[0] = LINK_CMD_SCAN_WIFI;
			send(dev, build_hex_datalink_packet(packet));
			
			boolean waiting = true;
			byte[] tmp_buf = new byte[MAX_PACKET_SIZE];
			list = new ArrayList<WifiInfo>();
			int stuck_count = 0;
			while(waiting && stuck_count < 40){
				stuck_count += 1;
				bytes_read = recv(dev, tmp_buf);
				if(bytes_read > 9){
					byte recv_command = tmp_buf[2];
					System.out.println(recv_command);
					if(recv_command == LINK_CMD_SCAN_WIFI && bytes_read > 12){
						// Each result reply carries the total count at offset 3 and this result's
						// zero-based index at offset 4, so index 4 of a total of 5 ends the wait.
						byte total_results = tmp_buf[3];
						byte result_num = tmp_buf[4];
						if((result_num + 1) == total_results) waiting = false;
						WifiInfo info = new WifiInfo();
						// Per-result layout: a 32-byte SSID from offset 5, decoded as ASCII and
						// cut at the first NUL; one skipped byte at 37; encryption type at 38;
						// signal strength at 39, read as 0-255.
						int ind = 5;
						byte[] ssid_bytes = Arrays.copyOfRange(tmp_buf, ind, ind+32);
						info.ssid = new String(ssid_bytes, "ASCII");
						if(info.ssid.indexOf(0) >= 0)
							info.ssid = info.ssid.substring(0,info.ssid.indexOf(0));
						ind += 32 + 1;
						info.enc_type = tmp_buf[ind++];
						info.signal_strength = tmp_buf[ind++]&0xFF;
						list.add(info);
					}
				}
			}
			// force wait
			try{Thread.sleep(50);}catch(Exception e){}

			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{Thread.sleep(50);}catch(Exception e){}
		try{dev.close();}catch(Exception e){}

        // WifiInfo is created only to get its inner comparator; reversing afterwards turns the
        // comparator's order around.
        Collections.sort(list, new WifiInfo().new WifiComparator());
        Collections.reverse(list);
		return list;
	}
	
	/**
	 * Fills element 0 of each array argument from one LINK_CMD_GET_VER_DETAIL reply, so each array
	 * needs at least one element. The arrays are left unchanged on an empty reply, and 0 is
	 * returned in every case.
	 */
	public int get_detailed_versions(byte[] serial, int[] ma_version, byte[] hw_version, int[] bl_version, int[] cfb_version){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			// get the detailed versions
			int bytes_read;
			byte[] packet = new byte[1]; packet[0] = LINK_CMD_GET_VER_DETAIL;
			send(dev, build_hex_datalink_packet(packet));
			byte[] tmp_buf; 
			tmp_buf = new byte[MAX_PACKET_SIZE];
			bytes_read = recv(dev, tmp_buf);
			if(bytes_read > 0){
				// Each 24-bit version reads its three bytes in the order high, low, middle: bytes
				// 3-5 = 01 02 03 give ma_version 0x010302. Bootloader and cfb versions follow at
				// 7-9 and 10-12, and the hardware version is the single byte 6.
				ma_version[0] = ((tmp_buf[3]&0xFF)<<16)|((tmp_buf[5]&0xFF)<<8)|((tmp_buf[4]&0xFF));
				hw_version[0] = (byte) (tmp_buf[6]&0xFF);
				bl_version[0] = ((tmp_buf[7]&0xFF)<<16)|((tmp_buf[9]&0xFF)<<8)|((tmp_buf[8]&0xFF));
				cfb_version[0] = ((tmp_buf[10]&0xFF)<<16)|((tmp_buf[12]&0xFF)<<8)|((tmp_buf[11]&0xFF));
			}
			
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return 0;
	}
	
	/**
	 * Same query and byte order as the codeblock part of get_overview_info, but without the extra
	 * 8-bit shift, so bytes 01 02 03 give 0x010302.
	 */
	public int get_cb_version(byte[] serial, int[] cb_version){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			// get codeblock version
			int bytes_read;
			byte[] packet = new byte[1]; packet[0] = LINK_CMD_GET_CB_INFO;
			send(dev, build_hex_datalink_packet(packet));
			byte[] tmp_buf = new byte[MAX_PACKET_SIZE];
			bytes_read = recv(dev, tmp_buf);
			if(bytes_read > 0){
				cb_version[0] = ((tmp_buf[3]&0xFF)<<16)|((tmp_buf[5]&0xFF)<<8)|((tmp_buf[4]&0xFF));
			}
			
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return 0;
	}
	
	/**
	 * Stores the 32-bit big-endian value at reply offsets 9-12 in ds_version[0]; it stays
	 * unchanged if no matching reply comes within 15 reads.
	 */
	public int get_ds_version(byte[] serial, int[] ds_version){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] cbpacket = {0x01, 0x00, 0x00, CMD_GET_DS_VERSION, 0x00, 0x00, 0x00};
			send(dev, build_codeblock_channel_packet(cbpacket));
			
			byte[] tmp_buf = new byte[MAX_PACKET_SIZE];
			int bytes_read;
			boolean waiting = true;
			int stuck_count = 0;
			while(waiting && stuck_count < 15){
				stuck_count += 1;
				bytes_read = recv(dev, tmp_buf);
				if(bytes_read > 9){
					int recv_command = (tmp_buf[4]<<8)|(tmp_buf[5]&0xFF);
					System.out.println(recv_command);
					if(recv_command == CMD_GET_DS_VERSION && bytes_read > 7){
						ds_version[0] = ((tmp_buf[9]&0xFF)<<24)|((tmp_buf[10]&0xFF)<<16)|((tmp_buf[11]&0xFF)<<8)|(tmp_buf[12]&0xFF);
						waiting = false;
					}
				}
			}
			if(stuck_count == 15){
				System.out.println("get ds ver timeout");
				receive_timeout = true;
			}else
				System.out.println("got ds ver");
			
			// force wait on sd program
			try{Thread.sleep(50);}catch(Exception e){}
	
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait on reset
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return 0;
	}

	
	/**
	 * Stores reply argument byte 9, read as 0-255, in rods_needed[0]; it stays unchanged when no
	 * matching reply arrives.
	 */
	public int check_rods_needed(byte[] serial, int[] rods_needed){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] cbpacket = {0x01, 0x00, 0x00, CMD_CHECK_RODS_NEEDED, 0x00, 0x00, 0x00};
			send(dev, build_codeblock_channel_packet(cbpacket));
			
			byte[] tmp_buf = new byte[MAX_PACKET_SIZE];
			int bytes_read;
			boolean waiting = true;
			int stuck_count = 0;
			while(waiting && stuck_count < 15){
				stuck_count += 1;
				bytes_read = recv(dev, tmp_buf);
				if(bytes_read > 9){
					int recv_command = (tmp_buf[4]<<8)|(tmp_buf[5]&0xFF);
					System.out.println(recv_command);
					if(recv_command == CMD_CHECK_RODS_NEEDED && bytes_read > 7){
						rods_needed[0] = tmp_buf[9]&0xFF;
						waiting = false;
					}
				}
			}
			if(stuck_count == 15){
				System.out.println("get rods timeout");
				receive_timeout = true;
			}
			
			// force wait on sd program
			try{Thread.sleep(50);}catch(Exception e){}
	
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait on reset
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return 0;
	}
	
	/**
	 * Requests CMD_SEND_BACK_RODS and passes every CMD_FORWARD_CB reply on to
	 * Core.get_instance().send_packet_tcp. Returns 0 if at least one was passed on and -1
	 * otherwise.
	 */
	public int get_rods_info(byte[] serial){
		HIDDevice dev = null;
		boolean got_rods = false;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] cbpacket = {0x01, 0x00, 0x00, CMD_SEND_BACK_RODS, 0x00, 0x00, 0x00};
			send(dev, build_codeblock_channel_packet(cbpacket));
			
			byte[] tmp_buf = new byte[MAX_PACKET_SIZE];
			int bytes_read;
			boolean waiting = true;
			int stuck_count = 0;
			// The loop ends only when stuck_count reaches 20. Each forwarded reply lowers the
			// count by 2 when it is above 2, so a steady stream of replies keeps it reading. With
			// no replies at all it makes 20 reads of 4 ms each.
			while(waiting && stuck_count < 20){
				stuck_count += 1;
				bytes_read = recv_fast(dev, tmp_buf);
				System.out.println("bytes read:" + bytes_read);
				if(bytes_read > 9){
					int recv_command = (tmp_buf[4]<<8)|(tmp_buf[5]&0xFF);
					// One read can hold two messages. plen marks the first message's end, arg_len
					// + 9, capped at bytes_read; with arg_len 40 and 120 bytes read, plen is 49
					// and 71 bytes remain for a second message.
					int arg_len = tmp_buf[8]&0xFF;
					int plen = bytes_read;
					if((arg_len + 9) < bytes_read){
						plen = arg_len + 9;
					}
					System.out.println(recv_command);
					if(recv_command == CMD_FORWARD_CB && bytes_read > 7){
						Core core = Core.get_instance();
						// forward the packet(s) to the server
						int command = ((tmp_buf[11]&0xFF)<<8)|(tmp_buf[12]&0xFF);
						byte[] f_packet = Arrays.copyOfRange(tmp_buf, 16, plen);
						core.send_packet_tcp(command, f_packet, f_packet.length);

						if(plen < bytes_read){
							// The second message is parsed with the same offsets from its own
							// start and forwarded only if its command is also CMD_FORWARD_CB; a
							// third message in the same read is not looked at.
							byte[] tmp_buf2 = Arrays.copyOfRange(tmp_buf, plen, bytes_read);
							int recv_command2 = (tmp_buf2[4]<<8)|(tmp_buf2[5]&0xFF);
							if(recv_command2 == CMD_FORWARD_CB && bytes_read > 7){
								command = ((tmp_buf2[11]&0xFF)<<8)|(tmp_buf2[12]&0xFF);
								f_packet = Arrays.copyOfRange(tmp_buf2, 16, (tmp_buf2[8]&0xFF) + 9);
								core.send_packet_tcp(command, f_packet, f_packet.length);
							}
						}
						
						got_rods = true;
						if(stuck_count > 2) stuck_count -= 2;
					}
				}
			}
			if(stuck_count == 20){
				System.out.println("get rods timeout");
			}else
				System.out.println("got rods ver");
			
			// force wait on sd program
			try{Thread.sleep(50);}catch(Exception e){}
	
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait on reset
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		if(got_rods == false)
			return -1;
		
		return 0;
	}
	
	/**
	 * Also replaces overview with an empty object, dropping any configuration loaded earlier. On a
	 * matching reply longer than 24 bytes, ID[0] gets the 24 bytes at offsets 9-32 and sec_id[0]
	 * gets the big-endian int at 33-36.
	 */
	public int get_ID_info(byte[] serial, byte[][] ID, int[] sec_id){
		overview = new OverviewInfo();
		
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] cbpacket = {0x01, 0x00, 0x00, CMD_GET_ID_INFO, 0x00, 0x00, 0x00};
			send(dev, build_codeblock_channel_packet(cbpacket));
			
			byte[] tmp_buf = new byte[MAX_PACKET_SIZE];
			int bytes_read;
			boolean waiting = true;
			int stuck_count = 0;
			while(waiting && stuck_count < 15){
				stuck_count += 1;
				bytes_read = recv(dev, tmp_buf);
				if(bytes_read > 24){
					int recv_command = (tmp_buf[4]<<8)|(tmp_buf[5]&0xFF);
					System.out.println(recv_command);
					if(recv_command == CMD_GET_ID_INFO && bytes_read > 12){
						int ind = 9;
						byte[] compat_id = Arrays.copyOfRange(tmp_buf, ind, ind+24);
						ID[0] = compat_id;
						ind += 24;
						int secondary_id = ((tmp_buf[ind]&0xFF)<<24)|((tmp_buf[ind+1]&0xFF)<<16)|((tmp_buf[ind+2]&0xFF)<<8)|(tmp_buf[ind+3]&0xFF);
						sec_id[0] = secondary_id;

						waiting = false;
					}
				}
			}
			if(stuck_count == 15){
				System.out.println("get id timeout");
				receive_timeout = true;
			}else
				System.out.println("got id");
			
			// force wait on sd program
			try{Thread.sleep(50);}catch(Exception e){}
	
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait on reset
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return 0;
	}

	/**
	 * Reads stored profile number profile into a fresh overview and returns it. On a timeout or
	 * early failure, the returned object keeps its defaults.
	 */
	public OverviewInfo get_profile_info(byte[] serial, int profile){
		overview = new OverviewInfo();
		
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] cbpacket = {0x01, 0x00, 0x00, CMD_GET_WIFI_PROFILE, 0x00, 0x01, 0x01, (byte)(profile&0xFF)};
			send(dev, build_codeblock_channel_packet(cbpacket));
			
			byte[] tmp_buf = new byte[MAX_PACKET_SIZE];
			int bytes_read;
			boolean waiting = true;
			int stuck_count = 0;
			while(waiting && stuck_count < 15){
				stuck_count += 1;
				bytes_read = recv(dev, tmp_buf);
				if(bytes_read > 9){
					int recv_command = (tmp_buf[4]<<8)|(tmp_buf[5]&0xFF);
					System.out.println(recv_command);
					if(recv_command == CMD_GET_WIFI_PROFILE && bytes_read > 12){
						// Each reply field sits one byte above the offset where set_wifi_profile
						// writes the same field (SSID 9 vs 8, mode 41 vs 40, encryption 55 vs 54,
						// hostname 134 vs 133), so a profile read here can be written back there.
						overview.ssid = new String(Arrays.copyOfRange(tmp_buf, 9, 9+32));
						int ind = overview.ssid.indexOf(0);
						if(ind > 0)
							overview.ssid = overview.ssid.substring(0, ind);
						
						overview.mode = tmp_buf[41];
						overview.ip_mode = tmp_buf[42];
						overview.ip_address = Arrays.copyOfRange(tmp_buf, 43, 47);
						overview.nm_address = Arrays.copyOfRange(tmp_buf, 47, 51);
						overview.gw_address = Arrays.copyOfRange(tmp_buf, 51, 55);
						
						overview.encrypt_type = tmp_buf[55];
						// For encryption type 1, the key is wep_len bytes from offset 56, with the
						// length byte at 70. Any other type keeps the 63 bytes from 71. The WEP
						// index is at 69 and the priority at 150.
						if(overview.encrypt_type == 1){
							int wep_len = tmp_buf[70];
							// The end offset reduces to 56 + wep_len, so wep_len 13 copies bytes
							// 56-68.
							overview.key = Arrays.copyOfRange(tmp_buf, 56, 56+9-9+wep_len);
						}else{
							overview.key = Arrays.copyOfRange(tmp_buf, 71, 71+63);
						}
						overview.wep_index = tmp_buf[69];
						overview.hostname = Arrays.copyOfRange(tmp_buf, 134, 134+16);
						
						overview.profile_num = (byte)profile;
						overview.priority = tmp_buf[150];
						
						waiting = false;
					}
				}
			}
			if(stuck_count == 15){
				System.out.println("get wifi profile timeout");
				receive_timeout = true;
			}else
				System.out.println("got wifi profile");
			
			// force wait on sd program
			try{Thread.sleep(50);}catch(Exception e){}
	
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait on reset
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return overview;
	}
	
	/**
	 * Sends the configuration held in overview as a single LINK_CMD_CONFIG_WIFI datalink frame,
	 * with no reply read. If overview is still null, the first access throws inside the try and
	 * nothing is sent.
	 */
	public void override_wifi_config(byte[] serial){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			// send LINK_CMD_CONFIG_WIFI with config info inc ssid
			byte[] packet = new byte[142];
			packet[0] = LINK_CMD_CONFIG_WIFI;
			byte[] ssid_b = overview.ssid.getBytes();
			// Layout: SSID from 1, mode 33, IP mode 34, address, netmask and gateway at 35, 39 and
			// 43, encryption type 47, WEP key from 48 with index at 61 and key length at 62, WPA
			// key from 63, hostname from 126.
			System.arraycopy(ssid_b, 0, packet, 1, ssid_b.length);
			packet[33] = overview.mode;
			packet[34] = overview.ip_mode;
			System.arraycopy(overview.ip_address, 0, packet, 35, 4);
			System.arraycopy(overview.nm_address, 0, packet, 39, 4);
			System.arraycopy(overview.gw_address, 0, packet, 43, 4);
			packet[47] = overview.encrypt_type;
			byte[] key = overview.key;
			// A WEP key that is not a passphrase is held as ASCII hex digits and packed two per
			// byte, so "0A1B2C3D4E" becomes the 5 bytes 0A 1B 2C 3D 4E. A non-hex digit throws,
			// and the frame is not sent.
			if(overview.encrypt_type == 0x01 && overview.passphrase == false){
				key = new byte[overview.key.length/2];
				for(int i=0; i<(overview.key.length/2); i++){
					String str = "" + ((char)overview.key[2*i]) + ((char)overview.key[2*i+1]);
					key[i] = (byte) Integer.parseInt(str, 16);
				}
			}
			if(overview.encrypt_type == 0x01){
				System.arraycopy(key, 0, packet, 48, key.length);
				packet[61] = overview.wep_index;
				// Any key length other than 5 is announced as 13.
				if(key.length == 5) packet[62] = 5;
				else packet[62] = 13;
			}
			if(overview.encrypt_type == 0x02){
				// 48 + 15 puts the WPA key at 63, right after the WEP fields.
				System.arraycopy(key, 0, packet, 48 + 15, key.length);
			}
			System.arraycopy(overview.hostname, 0, packet, 126, overview.hostname.length);
			
			// Hex dump of the unframed payload to the console.
			for(int i=0; i<packet.length; i++)
				System.out.print(String.format("%02X", (packet[i]&0xFF)));
			System.out.print("\n");
			
			send(dev, build_hex_datalink_packet(packet));
			
			// force wait on config
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
	}
	
	/**
	 * Stores overview as profile number profile through CMD_SET_WIFI_PROFILE. The field packing
	 * matches override_wifi_config, moved 7 bytes later (SSID at 8, hostname at 133) to follow the
	 * codeblock header and the profile byte in 7.
	 */
	public void set_wifi_profile(byte[] serial, int profile){
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			byte[] packet = new byte[9 + 140];
			packet[0] = 1;  packet[1] = 0; packet[2] = 0; packet[3] = CMD_SET_WIFI_PROFILE;
			// Both length bytes hold 0x8e = 142 = 149 - 7, the argument length after the 7-byte
			// header.
			packet[4] = 0; packet[5] = (byte) 0x8e; packet[6] = (byte) 0x8e;
			packet[7] = (byte)(profile&0xff);
			byte[] ssid_b = overview.ssid.getBytes();
			System.arraycopy(ssid_b, 0, packet, 8, ssid_b.length);
			packet[40] = overview.mode;
			packet[41] = overview.ip_mode;
			System.arraycopy(overview.ip_address, 0, packet, 42, 4);
			System.arraycopy(overview.nm_address, 0, packet, 46, 4);
			System.arraycopy(overview.gw_address, 0, packet, 50, 4);
			packet[54] = overview.encrypt_type;
			byte[] key = overview.key;
			if(overview.encrypt_type == 0x01 && overview.passphrase == false){
				key = new byte[overview.key.length/2];
				for(int i=0; i<(overview.key.length/2); i++){
					String str = "" + ((char)overview.key[2*i]) + ((char)overview.key[2*i+1]);
					key[i] = (byte) Integer.parseInt(str, 16);
				}
			}
			if(overview.encrypt_type == 0x01){
				System.arraycopy(key, 0, packet, 55, key.length);
				packet[68] = overview.wep_index;
				if(key.length == 5) packet[69] = 5;
				else packet[69] = 13;
			}
			if(overview.encrypt_type == 0x02){
				System.arraycopy(key, 0, packet, 70, key.length);
			}
			System.arraycopy(overview.hostname, 0, packet, 133, overview.hostname.length);
			
			for(int i=0; i<packet.length; i++)
				System.out.print(String.format("%02X", (packet[i]&0xFF)));
			System.out.print("\n");
			
			send(dev, build_codeblock_channel_packet(packet));
			
			// force wait on config
			try{Thread.sleep(50);}catch(Exception e){}
			
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
	}
	
	static HexNetCore instance = null;
	/**
	 * Creates the shared instance lazily; holding the class lock makes concurrent first calls all
	 * receive the same object.
	 */
	public static HexNetCore getInstance() {
		synchronized(HexNetCore.class){
		  if (instance == null) {
		    instance = new HexNetCore();
		  }
		  return instance;
		}
	}
	
	/**
	 * Rebuilds serial_map from scratch, so serial arrays from an earlier call no longer find a
	 * device. Each matching device is asked for LINK_CMD_GET_SERIAL. Devices that can't be opened
	 * or don't answer within 15 reads are left out of both the list and the map.
	 */
	public ArrayList<byte[]> get_all_hexnet_serials(){
		serial_map.clear();
		ArrayList<byte[]> serials = new ArrayList<byte[]>();
		
		ArrayList<HIDDeviceInfo> dev_info_list = get_all_hexnet_infos();
		for(int i=0; i<dev_info_list.size(); i++){
			HIDDevice dev = null;
			try {
				dev = dev_info_list.get(i).open();
				
				// A null from open() is taken to mean that another program holds the device;
				// continue skips it.
				if(dev == null){
					System.out.println("Unable to open hex-net, it may be in use by another program");
					continue;
				}
				
				// send LINK_CMD_GET_SERIAL
				int bytes_read;
				byte[] packet = new byte[1]; packet[0] = LINK_CMD_GET_SERIAL;
				send(dev, build_hex_datalink_packet(packet));
				
				boolean waiting = true;
				byte[] tmp_buf = new byte[MAX_PACKET_SIZE];
				int stuck_count = 0;
				while(waiting && stuck_count < 15){
					stuck_count += 1;
					bytes_read = recv(dev, tmp_buf);
					// Serial replies are matched by the command echo at offset 2, read unsigned.
					if(bytes_read > 3){
						int recv_command = tmp_buf[2]&0xff;
						System.out.println(recv_command);
						if(recv_command == LINK_CMD_GET_SERIAL){
							// The serial is the 8 bytes from offset 3. This array object becomes
							// the serial_map key that callers must pass back.
							byte[] serial = Arrays.copyOfRange(tmp_buf, 3, 3+8);
							serials.add(serial);
							serial_map.put(serial, dev_info_list.get(i));
							waiting = false;
						}
					}
				}
				if(stuck_count == 15){
					System.out.println("gs timeout");
				}
				
				// Sends a current-profile codeblock request and reads one reply without using it;
				// the closing codeblock message is not sent here.
				byte[] cbpacket = {0x01, 0x00, 0x00, CMD_GET_CURRENT_WIFI_PROFILE, 0x00, 0x00, 0x00};
				send(dev, build_codeblock_channel_packet(cbpacket));
				
				recv(dev, tmp_buf);
				
		   		dev.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			try{dev.close();}catch(Exception e){}
		}
		return serials;
	}
	
	/**
	 * Frames a payload as header byte 4, total length, payload, then XOR checksum, 3 bytes longer
	 * than the input. The checksum slot is still 0 while the loop runs, so it holds the XOR of all
	 * bytes before it: {3,2,0,0,0,0,0} becomes 04 0A 03 02 00 00 00 00 00 0F. A total above 255
	 * wraps in the single length byte.
	 */
	public byte[] build_codeblock_channel_packet(byte[] packet){
		byte[] dest = new byte[packet.length + 3];
		dest[0] = 4;
		dest[1] = (byte) (packet.length + 3);
		System.arraycopy(packet, 0, dest, 2, packet.length);
		byte checksum = 0;
		for(int i=0; i<dest.length; i++)
			checksum ^= dest[i];
		dest[packet.length+2] = checksum;
		return dest;
	}
	
	/**
	 * Same framing with header byte 83 for datalink commands: {LINK_CMD_GET_VERSION} becomes 53 04
	 * 02 55.
	 */
	public byte[] build_hex_datalink_packet(byte[] packet){
		byte[] dest = new byte[packet.length + 3];
		dest[0] = 83;
		dest[1] = (byte) (packet.length + 3);
		System.arraycopy(packet, 0, dest, 2, packet.length);
		byte checksum = 0;
		for(int i=0; i<dest.length; i++)
			checksum ^= dest[i];
		dest[packet.length+2] = checksum;
		return dest;
	}
	
	/**
	 * Same framing with header byte 84, used by set_for_fw_upgrade, whose 173-byte payload gives a
	 * length of 176.
	 */
	public byte[] build_hex_bootloader_packet(byte[] packet){
		byte[] dest = new byte[packet.length + 3];
		dest[0] = 84;
		dest[1] = (byte) (packet.length + 3);
		System.arraycopy(packet, 0, dest, 2, packet.length);
		byte checksum = 0;
		for(int i=0; i<dest.length; i++)
			checksum ^= dest[i];
		dest[packet.length+2] = checksum;
		return dest;
	}
	
	/**
	 * Frames and sends a caller-built codeblock payload followed by the closing message. Returns
	 * the count send reported for the first frame, or 0 if the lookup or open failed.
	 */
	public int send_cb_by_serial(byte[] serial, byte[] packet){
		int bytes_written = 0;
		HIDDevice dev = null;
		try {
			dev = serial_map.get(serial).open();
			
			bytes_written = send(dev, build_codeblock_channel_packet(packet));
			
			// force wait on sd program
			try{Thread.sleep(50);}catch(Exception e){}
	
			byte[] cbpacket2 = {3, 2, 0, 0, 0, 0, 0};
			send(dev, build_codeblock_channel_packet(cbpacket2));
			
			// force wait on reset
			try{Thread.sleep(50);}catch(Exception e){}
	
			dev.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{dev.close();}catch(Exception e){}
		System.gc();
		return bytes_written;		
	}
	
	/**
	 * send_d with a 10 ms pause before each report.
	 */
	public int send(HIDDevice dev, byte[] packet) throws IOException {
		return send_d(dev, packet, 10);
	}
	
	/**
	 * Splits packet into 60-byte pieces, each sent in its own 64-byte report whose header holds 1,
	 * the piece size, the 1-based piece number and the piece count. A 152-byte frame becomes three
	 * reports of 60, 60 and 32 bytes, numbered 1/3, 2/3 and 3/3. Returns 0 for a null device.
	 */
	public int send_d(HIDDevice dev, byte[] packet, int delay) throws IOException {
		receive_timeout = false;
		if (dev == null) {
			System.err.println("null device error");
			return 0;
		}
		
		int num_packets = packet.length / (OutputReportByteLength - 4);
		// Ceiling division: 120 bytes is exactly 2 pieces, and 121 needs 3.
		if(packet.length > (num_packets * (OutputReportByteLength - 4))) num_packets += 1;
		
		int total_bytes_written = 0;
		int bytes_to_write = packet.length;
		int packet_counter = 1;
		while(packet_counter <= num_packets){
			int cur_frag_size = bytes_to_write < (OutputReportByteLength-4) ? bytes_to_write : (OutputReportByteLength-4);
			byte[] frag = new byte[OutputReportByteLength];
			frag[0] = 1;
			frag[1] = (byte)cur_frag_size;
			frag[2] = (byte)(packet_counter++);
			frag[3] = (byte)num_packets;
			System.arraycopy(packet, total_bytes_written, frag, 4, cur_frag_size);
			
			try{
				Thread.sleep(delay);
			}catch(Exception e){}
			
			int bytes_written = dev.write(frag);
			// The copy offset and the return value advance by what write reported minus the 4-byte
			// header, so they depend on write reporting the full 64-byte report.
			bytes_written -= 4;
			total_bytes_written += bytes_written;
			bytes_to_write -= bytes_written;
		}
		return total_bytes_written;
	}
	
	/**
	 * Same reassembly as recv, but with 1 ms pauses and a 4 ms read timeout per report, so an idle
	 * device ends the read quickly.
	 */
	public int recv_fast(HIDDevice dev, byte[] packet){
		if (dev == null) {
			System.err.println("null device error");
			return 0;
		}
		
		byte[] frag = new byte[OutputReportByteLength];
		try{Thread.sleep(1);}catch(Exception e){ System.out.println(e.getStackTrace()); }
		int bytes_read = dev.readTimeout(frag, 4);
		if(bytes_read == 0){
			System.out.println("nothing read");
			return 0;
		}
		
		int total_bytes_read = 0;
		while((total_bytes_read + bytes_read) < packet.length){
			System.arraycopy(frag, 4, packet, total_bytes_read, bytes_read - 4);
			total_bytes_read += bytes_read - 4;
			System.out.println("recv:");
			for(int i=0; i<bytes_read; i++)
				System.out.print(String.format("%02X ", frag[i]));
			System.out.println("");
			if(frag[2] == frag[3])
				return total_bytes_read;
			else{
				try{Thread.sleep(1);}catch(Exception e){}
				bytes_read = dev.readTimeout(frag, 4);
				if(bytes_read == 0){
					return total_bytes_read;
				}
			}
		}

		return total_bytes_read;
	}
	
	/**
	 * Reads reports until one has its piece number equal to its piece count, a read times out, or
	 * the next report would no longer fit, and returns the number of bytes stored. Each report's
	 * full 60 bytes after the header are appended regardless of its size byte, so callers' offsets
	 * count from the first report's payload and replies are followed by padding.
	 */
	public int recv(HIDDevice dev, byte[] packet){
		if (dev == null) {
			System.err.println("null device error");
			return 0;
		}
		
		byte[] frag = new byte[OutputReportByteLength];
		try{Thread.sleep(10);}catch(Exception e){ System.out.println(e.getStackTrace()); }
		int bytes_read = dev.readTimeout(frag, HID_READ_TIMEOUT);
		if(bytes_read == 0){
			System.out.println("nothing read");
			return 0;
		}
		
		int total_bytes_read = 0;
		// With a 2000-byte buffer, 33 full reports (1980 bytes) fit; the 34th fails the check and
		// is dropped.
		while((total_bytes_read + bytes_read) < packet.length){
			System.arraycopy(frag, 4, packet, total_bytes_read, bytes_read - 4);
			total_bytes_read += bytes_read - 4;
			System.out.println("recv:");
			for(int i=0; i<bytes_read; i++)
				System.out.print(String.format("%02X ", frag[i]));
			System.out.println("");
			// Bytes 2 and 3 are the piece number and the piece count, as send_d writes them, so
			// equality marks the last piece.
			if(frag[2] == frag[3])
				return total_bytes_read;
			else{
				try{Thread.sleep(10);}catch(Exception e){}
				bytes_read = dev.readTimeout(frag, HID_READ_TIMEOUT);
				if(bytes_read == 0){
					return total_bytes_read;
				}
			}
		}

		return total_bytes_read;
	}
	
	
	/**
	 * Holds received payload bytes that ReadL has not yet handed out; they persist across calls
	 * and are not tied to any one device.
	 */
	ArrayList<Byte> m_readBuf = new ArrayList<Byte>();
	/**
	 * Returns exactly numBytes from the front of m_readBuf, reading more reports with a 4-second
	 * timeout when needed, so surplus bytes wait for the next call. Returns 0 on a null device or
	 * a timeout, and any bytes already buffered stay for later. packet needs room for numBytes.
	 */
	public int ReadL(HIDDevice dev, byte[] packet, int numBytes)
	{
		if(dev == null)
		{
			System.err.println("null device error");
			return 0;
		}
			
		// check read buffer if enough bytes are available there to satisfy this request
		if(numBytes <= m_readBuf.size())
		{
			for(int i=0; i<numBytes; i++) { packet[i] = m_readBuf.remove(0); }
			return numBytes;
		}
			
		// read in the next package if buffer has less than requested # of bytes
		do
		{
			byte[] frag = new byte[OutputReportByteLength];
				
			int bytes_read = dev.readTimeout(frag, 4000);
			if(bytes_read == 0)
			{
				System.out.println("nothing read");
				return 0;
			}
				
			// and put them in read buffer
			for(int i=0; i<frag[1]; i++)
				m_readBuf.add(frag[i+4]);

		}while((numBytes > m_readBuf.size()));
		
		// check read buffer if enough bytes are available there to satisfy this request
		if(numBytes <= m_readBuf.size())
		{
			for(int i=0; i<numBytes; i++) { packet[i] = m_readBuf.remove(0); }
			return numBytes;
		}

		return 0;
	}

	/**
	 * Lists all HID devices and keeps, in enumeration order, those with vendor 0x0483 and either
	 * product ID. The manager is released right after listing; the released flag lets the later
	 * block release it only when an exception came first.
	 */
	public ArrayList<HIDDeviceInfo> get_all_hexnet_infos(){
		ArrayList<HIDDeviceInfo> list = new ArrayList<HIDDeviceInfo>();
		
		HIDManager hid_manager = null;
		boolean released = false;
		try {
			hid_manager = HIDManager.getInstance();
			HIDDeviceInfo[] devs = hid_manager.listDevices();
			hid_manager.release();
			released = true;
			if (devs != null) {
				for(int i=0;i<devs.length;i++){
					System.out.println(String.format("VID:%04x PID:%04x", devs[i].getVendor_id(), devs[i].getProduct_id()));
					if((devs[i].getVendor_id() == HEX_NET_VID && devs[i].getProduct_id() == HEX_NET_PID_HID)){
						System.out.println("^^ HEX-NET");
						list.add(devs[i]);
					}else if ((devs[i].getVendor_id() == HEX_NET_VID && devs[i].getProduct_id() == HEX_NET_PID_MASS_STORAGE)){
						System.out.println("^^ HEX-NET MS");
						list.add(devs[i]);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			// If getInstance itself failed, hid_manager is null and this release throws into the
			// printing catch.
			if(released == false)
				hid_manager.release();
		}catch(Exception e){ e.printStackTrace(); }
		System.gc();
		return list;
	}

	/**
	 * Prints java.library.path, where the JVM looks for native libraries such as hidapi's, and
	 * then every HID device the manager lists.
	 */
	static void listDevices() {
		String property = System.getProperty("java.library.path");
		System.out.println(property);
		HIDManager manager = null;
		try {
			manager = HIDManager.getInstance();
			HIDDeviceInfo[] devs = manager.listDevices();
			manager.release();

			System.out.println("Devices:\n\n");
			for(int i=0;i<devs.length;i++){
				System.out.println(i+".\t" + devs[i]);
				System.out.println("---------------------------------------------\n");
				}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try{
			manager.release();
		}catch(Exception ex){ ex.printStackTrace(); }
		System.gc();
	}
}
