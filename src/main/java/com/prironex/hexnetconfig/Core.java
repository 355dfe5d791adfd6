/*
 * Implements the client end of an encrypted TCP request/reply protocol, plus HTTP file downloads
 * and version-number helpers. A connect method opens the socket, and send_server_key replaces
 * comms_temp_key with 16 random bytes and sends them RSA-OAEP encrypted. Each request method then
 * frames its arguments through send_packet_tcp, which AES/CBC-encrypts everything after the two
 * clear header bytes. Replies are polled from the socket and passed to control_packet_callback,
 * which decrypts them, splits off any second frame in the same read and appends a DataPacket to
 * received_packet_queue; the request method takes the head of that queue and copies decoded fields
 * into one-element arrays the caller supplied.
 */
package com.prironex.hexnetconfig;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Each instance holds at most one socket and its streams at a time, and every request method
 * depends on a connect call and key exchange made on the same object.
 */
public class Core {
/*************  TCP packet protocol **********************************************************************

		0   1   2   3   4   5   6   7  
		+---+---+---+---+---+---+---+---+
		|MN |RN |Command (big end)    |  TX size (big end)| AL| <args>
		+---+---+---+---+---+---+---+---+
		
		MN, RN: 	header bytes, 0xE0 | low nibble selecting the AES IV; sent with both bytes equal
		Command: 	command number to be handled. Some number of arguments may be included depending on command number
		TX size: 	total length of the arguments, sent in fragments of at most FRAGMENT_SIZE bytes
		AL: 		arg length: length of args in this fragment
		<args>: 	additional arguments depending on command number
	
		Everything following MN and RN is encrypted with AES/CBC using the session key.
		
**************************************************************************************************************/
	
	class DataPacket {
		/**
		 * These are the clear header bytes 0 and 1 as received. For an encrypted frame they are
		 * the 0xE0-plus-nibble bytes that chose the IV.
		 */
		byte message_number;
		byte response_number;
		/**
		 * Big-endian bytes 2 and 3 of the frame; the waiting request methods compare this against
		 * CMD_* values.
		 */
		short command;
		/**
		 * Total argument length announced for the whole message, which can be larger than the args
		 * of this one fragment.
		 */
		short TX_size;
		/**
		 * Only the arguments carried by this frame, one boxed Byte each, in wire order; request
		 * methods read them by index.
		 */
		ArrayList<Byte> args;
		boolean close_after_send;
		boolean encrypted;
		/**
		 * Set by control_packet_callback when the frame arrived in the 0xE0 form and was decrypted
		 * before parsing.
		 */
		boolean weak_encrypted;
		byte last_message_num;
		
		public DataPacket() {
			message_number = 0;
			response_number = 0;
			command = 0;
			TX_size = 0;
			args = new ArrayList<Byte>();
			close_after_send = false;
			encrypted = false;
			weak_encrypted = false;
		}
	}
	
	/**
	 * Single-bit values, so several can be ORed into one mask and tested with &.
	 */
	final int K1_BIT = 1;
	final int K2_BIT = 2;
	final int CAN_BIT = 4;
	final int VPW_BIT = 8;
	final int PWM_BIT = 16;
	
	/**
	 * Reuses the values 1 to 32 from the set above, so a mask built from one set cannot be told
	 * apart from the other.
	 */
	final int KW1281_BIT = 1;
	final int KW2000_BIT = 2;
	final int TP16_BIT = 4;
	final int TP20_BIT = 8;
	final int UDS_BIT = 16;
	final int CAN_OBD_BIT = 32;
	
	final int MAX_ECU_DATA_STRING = 26;
	/**
	 * Width of the id field that opens every request taking an id. Shorter ids are zero-padded
	 * because the request buffers are freshly zeroed; longer ids make System.arraycopy throw.
	 */
	final int MAX_ID_SIZE = 24;
	/**
	 * Most argument bytes per frame. 220 plus the 5 encrypted header bytes pads to 240, and with
	 * the 2 clear bytes the frame is 242, which fits one COMM_BLOCK_SIZE buffer.
	 */
	final int FRAGMENT_SIZE = 220;
	/**
	 * Size of every send, receive and cipher work buffer, so one socket read returns at most 256
	 * bytes.
	 */
	final int COMM_BLOCK_SIZE = 256;
	
	static final int UPDATE_TYPE_CB = 0;
	static final int UPDATE_TYPE_FW = 1;
	static final int UPDATE_TYPE_DS = 2;
	static final int UPDATE_TYPE_CFB = 3;
	static final int UPDATE_TYPE_BL = 4;
	
	static final int UPDATE_BLOCK_SIZE = 45456;
	static final int MAX_BLOCK_RETRIES = 10;
	
	static final int ENC_BUF_SIZE=UPDATE_BLOCK_SIZE;
	static final int MAX_BLOCK_SIZE=45000;
	
	final int CONN_STATUS_NORMAL = 0;
	final int CONN_STATUS_IDLE = 1;
	final int CONN_STATUS_RED_FLAG_SEC = 2;
	final int CONN_STATUS_RED_FLAG_IP_SEC = 3;
	final int CONN_STATUS_RED_FLAG_IP_BOOT_SEC = 4;
	final int CONN_STATUS_RED_FLAG_BOOT_SEC = 5;
	
	/**
	 * Command numbers are 16 bits, written big-endian into frame bytes 2 and 3. A reply carrying
	 * CMD_ERROR makes each request method return -1.
	 */
	final int CMD_TERMINATE_CONNECTION = 0x0;
	final int CMD_ERROR = 0x4;
	final int CMD_PING = 0x8;
	
	final int CMD_ID_INFO = 0x206;
	final int CMD_SWITCH_SERVER = 0x207;
	
	/**
	 * Each of these has a request method below. That method accepts only a reply with the same
	 * command number.
	 */
	final int CMD_GET_UPDATE_INFO = 0x20e;
	final int CMD_GET_UPDATE_DESC = 0x20f;
	final int CMD_GET_SIGNED_PUB_KEY = 0x210;
	final int CMD_BUILD_FW_UPDATE_PC = 0x211;
	final int CMD_BUILD_SD_UPDATE_PC = 0x212;
	
	final int CMD_HTTP_TCP_GET_ECU_INFO = 0x3eb;
	
	final int CMD_DIAG_CONNECTED_HEX_NETS = 0x44d;
	final int CMD_DIAG_CONNECTION_STATS = 0x44e;
	final int CMD_DIAG_CONNECTED_INTERNAL = 0x44f;
	final int CMD_DIAG_CONNECTED_VCDS = 0x450;
	final int CMD_DIAG_BASIC_HEXNET_STATS = 0x451;
	final int CMD_DIAG_SET_CPU_HOG = 0x452;
	final int CMD_DIAG_GET_DEBUG_STREAM = 0x453;
	final int CMD_DIAG_GET_LOG_FILE = 0x454;
	final int CMD_DIAG_GENERATE_LICENSE = 0x455;
	final int CMD_DIAG_RETRIEVE_LICENSE = 0x456;
	final int CMD_DIAG_GET_LICENSE_RESPONSE = 0x457;
	final int CMD_DIAG_ACTIVATE_HEX_NET = 0x458;
	
	final int ERROR_UNKNOWN_HEXNET = 0x6;
	
	/**
	 * Sixteen CBC initialisation vectors, one for each index 0 to 15 that extract_aes_iv can
	 * produce. Each row must stay exactly AES_BLOCK_SIZE bytes, or cipher set-up fails and the
	 * send or receive is abandoned.
	 */
	byte [] aes_ivs [] = {
		{(byte)0xb, (byte)0x97, (byte)0xb8, (byte)0x33, (byte)0x5d, (byte)0x80, (byte)0xd6, (byte)0xcb, (byte)0xea, (byte)0x5f, (byte)0x88, (byte)0xa6, (byte)0x59, (byte)0x3b, (byte)0x8b, (byte)0x3f},
		{(byte)0xa6, (byte)0xd1, (byte)0xcc, (byte)0xbe, (byte)0xd6, (byte)0xa1, (byte)0x10, (byte)0xb2, (byte)0xe4, (byte)0x98, (byte)0x66, (byte)0xfa, (byte)0x2f, (byte)0x2b, (byte)0x14, (byte)0x4a},		
		{(byte)0x41, (byte)0xbc, (byte)0x6f, (byte)0x9f, (byte)0x43, (byte)0xe4, (byte)0x98, (byte)0x2a, (byte)0x3f, (byte)0xe3, (byte)0x8c, (byte)0x2a, (byte)0x2a, (byte)0x5c, (byte)0xc4, (byte)0x51},
		{(byte)0x49,  (byte)0x99, (byte)0x8e, (byte)0x0e, (byte)0xb2, (byte)0xca, (byte)0x9b, (byte)0xdf, (byte)0xfc, (byte)0x55, (byte)0x97, (byte)0xb7, (byte)0x3c, (byte)0x5c, (byte)0xa9, (byte)0x1d},
		{(byte)0x2c, (byte)0x48, (byte)0x99, (byte)0x8a, (byte)0xdc, (byte)0xd1, (byte)0x25, (byte)0xa7, (byte)0xf9, (byte)0xd5, (byte)0xc2, (byte)0x1e, (byte)0xa3, (byte)0x73, (byte)0x36, (byte)0x10},
		{(byte)0x24, (byte)0xfd, (byte)0x83, (byte)0x8f, (byte)0x24, (byte)0x5d, (byte)0xcf, (byte)0xaf, (byte)0xd7, (byte)0x58, (byte)0x6a, (byte)0x36, (byte)0x9c, (byte)0xa6, (byte)0x33, (byte)0x49},
		{(byte)0x33, (byte)0xfb, (byte)0x1f, (byte)0x2, (byte)0x41, (byte)0x0, (byte)0xe2, (byte)0x79, (byte)0xc9, (byte)0x5b, (byte)0xf1, (byte)0x2c, (byte)0xb7, (byte)0x10, (byte)0x7c, (byte)0x4b},
		{(byte)0x7a, (byte)0x7c, (byte)0x65, (byte)0x34, (byte)0x1e, (byte)0xaa, (byte)0x3b, (byte)0xd4, (byte)0x4d, (byte)0xa2, (byte)0x11, (byte)0x9b, (byte)0xb8, (byte)0xd9, (byte)0xb8, (byte)0x29},
		{(byte)0x26, (byte)0x1c, (byte)0xf9, (byte)0x2b, (byte)0x21, (byte)0xa5, (byte)0x94, (byte)0x8a, (byte)0x14, (byte)0xac, (byte)0x60, (byte)0x66, (byte)0x49, (byte)0x4f, (byte)0x34, (byte)0x36},
		{(byte)0x7c, (byte)0xf2, (byte)0x7d, (byte)0xba, (byte)0x4, (byte)0x35, (byte)0xf5, (byte)0x8c, (byte)0xeb, (byte)0x39, (byte)0x71, (byte)0x15, (byte)0xf6, (byte)0x7a, (byte)0xda, (byte)0xe8},
		{(byte)0x71, (byte)0x82, (byte)0x61, (byte)0xd6, (byte)0xb6, (byte)0xb3, (byte)0x2, (byte)0x41, (byte)0x0, (byte)0xc0, (byte)0x2a, (byte)0x59, (byte)0xd2, (byte)0x5d, (byte)0x73, (byte)0x1c},
		{(byte)0xf3, (byte)0xf3, (byte)0xf3, (byte)0x38, (byte)0x93, (byte)0x62, (byte)0xda, (byte)0x10, (byte)0xd8, (byte)0x6b, (byte)0xf1, (byte)0xb9, (byte)0xbb, (byte)0x6b, (byte)0xd3, (byte)0x7c},
		{(byte)0x14, (byte)0x54, (byte)0x97, (byte)0xca, (byte)0x2d, (byte)0xd5, (byte)0x85, (byte)0x85, (byte)0xd3, (byte)0xdb, (byte)0xe1, (byte)0x6a, (byte)0x43, (byte)0xe7, (byte)0xb5, (byte)0xc4},
		{(byte)0x4a, (byte)0x7f, (byte)0x33, (byte)0x44, (byte)0xf5, (byte)0x90, (byte)0x6e, (byte)0x95, (byte)0xfc, (byte)0xa4, (byte)0xc5, (byte)0x96, (byte)0xd7, (byte)0x49, (byte)0xe8, (byte)0x65},
		{(byte)0x65, (byte)0x62, (byte)0xde, (byte)0x39, (byte)0x36, (byte)0x91, (byte)0xe2, (byte)0xac, (byte)0xcb, (byte)0x2, (byte)0x41, (byte)0x0, (byte)0x8d, (byte)0xac, (byte)0x4b, (byte)0xc7},
		{(byte)0x45, (byte)0x3e, (byte)0x88, (byte)0xa2, (byte)0x3a, (byte)0x6e, (byte)0xe9, (byte)0x7, (byte)0x8a, (byte)0x33, (byte)0xa9, (byte)0x7f, (byte)0x2a, (byte)0x80, (byte)0x2b, (byte)0xb4}
	};
	
	/**
	 * send_server_key parses these bytes as an ASN.1 RSA key sequence of modulus and public
	 * exponent, then uses the key to encrypt the session key.
	 */
	static final byte [] serverPublicKeyBytes = {
		(byte) 0x30, (byte) 0x81, (byte) 0x89, (byte) 0x02, (byte) 0x81, (byte) 0x81, (byte) 0x00, (byte) 0xa6, 
		(byte) 0x3b, (byte) 0xf4, (byte) 0x7c, (byte) 0x71, (byte) 0x87, (byte) 0x05, (byte) 0xfc, (byte) 0x4a, 
		(byte) 0x95, (byte) 0x62, (byte) 0xf8, (byte) 0x24, (byte) 0xf8, (byte) 0x3d, (byte) 0xcd, (byte) 0xc3, 
		(byte) 0xbe, (byte) 0x4f, (byte) 0x54, (byte) 0xa9, (byte) 0x59, (byte) 0x3d, (byte) 0xcc, (byte) 0x95, 
		(byte) 0x95, (byte) 0xd8, (byte) 0x48, (byte) 0xc8, (byte) 0xea, (byte) 0xe6, (byte) 0x7f, (byte) 0x50, 
		(byte) 0x75, (byte) 0x45, (byte) 0xbb, (byte) 0x73, (byte) 0x9c, (byte) 0x49, (byte) 0xbf, (byte) 0xf3, 
		(byte) 0xc4, (byte) 0x0a, (byte) 0x50, (byte) 0xe9, (byte) 0x2d, (byte) 0x6c, (byte) 0x67, (byte) 0xdb, 
		(byte) 0x9e, (byte) 0xf3, (byte) 0x2e, (byte) 0xb9, (byte) 0x79, (byte) 0x66, (byte) 0xea, (byte) 0x7f, 
		(byte) 0x88, (byte) 0xf2, (byte) 0xbb, (byte) 0xce, (byte) 0xd5, (byte) 0xe6, (byte) 0xc6, (byte) 0x9c, 
		(byte) 0x22, (byte) 0x3f, (byte) 0x26, (byte) 0x4c, (byte) 0xda, (byte) 0x6b, (byte) 0xc3, (byte) 0x57, 
		(byte) 0xf7, (byte) 0xff, (byte) 0xf9, (byte) 0x2c, (byte) 0xd0, (byte) 0xf6, (byte) 0x21, (byte) 0x80, 
		(byte) 0xe9, (byte) 0x7b, (byte) 0xed, (byte) 0x33, (byte) 0x52, (byte) 0x01, (byte) 0xcd, (byte) 0xf7, 
		(byte) 0x87, (byte) 0x72, (byte) 0x34, (byte) 0x0b, (byte) 0x56, (byte) 0xd1, (byte) 0xe7, (byte) 0xbf, 
		(byte) 0xc0, (byte) 0x68, (byte) 0x26, (byte) 0x41, (byte) 0xf2, (byte) 0xb1, (byte) 0x23, (byte) 0x7e, 
		(byte) 0x46, (byte) 0x53, (byte) 0xec, (byte) 0x9d, (byte) 0x92, (byte) 0x09, (byte) 0xbb, (byte) 0x57, 
		(byte) 0x74, (byte) 0xdc, (byte) 0x66, (byte) 0xb3, (byte) 0x12, (byte) 0xf5, (byte) 0xa8, (byte) 0x5f, 
		(byte)0x89, (byte)0x0F, (byte)0x24, (byte)0xf2, (byte)0x02, (byte)0x0C, (byte)0xf3, (byte)0x02, (byte)0x03, (byte)0x01, (byte)0x00, (byte)0x01
	};
	
	static final byte [] server_sig_key_bin = {
		(byte) 0x30, (byte) 0x81, (byte) 0x89, (byte) 0x02, (byte) 0x81, (byte) 0x81, (byte) 0x00, (byte) 0xcf, 
		(byte) 0x0d, (byte) 0x51, (byte) 0x8f, (byte) 0xcd, (byte) 0x2b, (byte) 0x19, (byte) 0x4b, (byte) 0x04, 
		(byte) 0x71, (byte) 0xe4, (byte) 0xb8, (byte) 0x7c, (byte) 0xa4, (byte) 0x24, (byte) 0x7a, (byte) 0x84, 
		(byte) 0xd5, (byte) 0x66, (byte) 0x9e, (byte) 0xe4, (byte) 0xb9, (byte) 0x00, (byte) 0xc7, (byte) 0x23, 
		(byte) 0x68, (byte) 0xcb, (byte) 0xb9, (byte) 0x15, (byte) 0xfe, (byte) 0x40, (byte) 0xc8, (byte) 0x18, 
		(byte) 0x41, (byte) 0xa0, (byte) 0xa4, (byte) 0x54, (byte) 0x09, (byte) 0xbd, (byte) 0x16, (byte) 0x73, 
		(byte) 0x20, (byte) 0x50, (byte) 0xc6, (byte) 0xa5, (byte) 0x49, (byte) 0x9d, (byte) 0x03, (byte) 0x4e, 
		(byte) 0xab, (byte) 0x48, (byte) 0x0b, (byte) 0xf4, (byte) 0x47, (byte) 0xa9, (byte) 0xe3, (byte) 0x43, 
		(byte) 0x4f, (byte) 0x54, (byte) 0xd2, (byte) 0xb2, (byte) 0xc1, (byte) 0xcf, (byte) 0x33, (byte) 0x86, 
		(byte) 0x1b, (byte) 0x6f, (byte) 0xa6, (byte) 0x5c, (byte) 0xd2, (byte) 0x12, (byte) 0x9f, (byte) 0xf2, 
		(byte) 0x60, (byte) 0x78, (byte) 0x73, (byte) 0x5a, (byte) 0x2b, (byte) 0xcc, (byte) 0x65, (byte) 0xeb, 
		(byte) 0x60, (byte) 0xe7, (byte) 0x8d, (byte) 0x91, (byte) 0x3e, (byte) 0x69, (byte) 0x70, (byte) 0xb6, 
		(byte) 0xa3, (byte) 0xbd, (byte) 0xf9, (byte) 0xa4, (byte) 0x27, (byte) 0x21, (byte) 0x2d, (byte) 0x72, 
		(byte) 0x76, (byte) 0xde, (byte) 0x72, (byte) 0xa7, (byte) 0x49, (byte) 0xe2, (byte) 0xd4, (byte) 0x03, 
		(byte) 0x6a, (byte) 0x02, (byte) 0xd6, (byte) 0x10, (byte) 0x66, (byte) 0xcc, (byte) 0xa0, (byte) 0xcf, 
		(byte) 0xdf, (byte) 0xbe, (byte) 0x8c, (byte) 0x13, (byte) 0xb7, (byte) 0x6a, (byte) 0x9c, (byte) 0x49, 
		(byte) 0xd9, (byte) 0x70, (byte) 0xd1, (byte) 0x46, (byte) 0x16, (byte) 0x9b, (byte) 0xa7, (byte) 0x02, 
		(byte) 0x03, (byte) 0x01, (byte) 0x00, (byte) 0x01
	};
	
	/**
	 * Each connect call replaces socket, out and in. Every request method reads its replies
	 * directly from in.
	 */
	Socket socket;
	String address;
	Connection dbconn;
	/**
	 * connect and connect_as_hexnet overwrite this from the server instance number.
	 */
	int port;
	/**
	 * Exclusive upper bound on the server instance number the connect methods accept.
	 */
	int num_servers;
	DataOutputStream out;
	InputStream in;
	
	/**
	 * Created on the first get_instance call and returned by every later one.
	 */
	static Core instance;
	
	static final private boolean encrypt_access = true;
	
	final boolean encrypt_packet = true;
	
	final int AES_BLOCK_SIZE = 16;
	final int AES_KEY_SIZE = 32;
	final int AES_WEAK_KEY_SIZE = 16;
	
	final int CRYPT_BLOCK_SIZE = 6456;
	
	/**
	 * Session key for both directions. It is 16 bytes, so the ciphers run AES-128. send_server_key
	 * overwrites it in place with random bytes.
	 */
	byte[] comms_temp_key;
	
	/**
	 * Becomes true only after send_server_key writes the key. Both connect methods and a
	 * successful close clear it.
	 */
	boolean sent_server_key = false;
	
	/**
	 * Synchronized because control_packet_callback can run on a second thread when one read holds
	 * two frames. Request methods always remove index 0, so replies are consumed oldest first.
	 */
	List<DataPacket> received_packet_queue = Collections.synchronizedList(new ArrayList<DataPacket>());
	
	/**
	 * Download progress from 0 to 100, written by download_file. It is public so another thread
	 * can poll it while the download blocks.
	 */
	public int percent = 0;
	
	/**
	 * The hexnet.server system property chooses the host when set; otherwise a built-in default is
	 * used. connect resets the port anyway.
	 */
	public Core() {
		address = System.getProperty("hexnet.server", "192.168.5.95");
		port = 12000;
		num_servers = 2;
		comms_temp_key = new byte[16];
	}
	
	/**
	 * The address argument is only a fallback, because a set hexnet.server property still wins.
	 * The port argument is kept until a connect call overwrites it.
	 */
	public Core(String address, int port) {
		this.address = "192.168.5.95";
		this.port = 12000;
		num_servers = 2;
		comms_temp_key = new byte[16];
		
		this.address = System.getProperty("hexnet.server", address);
		this.port = port;
	}
	
	static Core get_instance() {
		if(instance == null) {
			instance = new Core();
		}
		return instance;
	}
	
	/**
	 * address and port matter only if this call creates the shared object; otherwise the existing
	 * instance is returned unchanged.
	 */
	static Core get_instance(String address, int port) {
		if(instance == null) {
			instance = new Core(address, port);
		}
		return instance;
	}
	
	/**
	 * Packs a version string as major<<16 | minor<<8 | suffix character. For "V2.10.b", 2 gives
	 * 0x20000, 10 gives 0xA00 and 'b' adds 0x62, for 0x20A62. A missing "V" is allowed, so "2.10"
	 * gives 0x20A00. Parse errors are swallowed and the bits set so far are returned: "V2.x"
	 * yields 0x20000, and a string without a dot yields 0.
	 */
	public static long parse_fw_version(String version) {
		long ver_num = 0;

		try {

			int ind1 = version.indexOf("V");

			if (ind1 < 0)
				ind1 = -1;

			int ind2 = version.indexOf(".");

			// A missing "V" leaves ind1 at -1, so the major number starts at index 0. A missing
			// dot makes ind2 -1, and substring throws.
			String major = version.substring(ind1 + 1, ind2);

			ver_num |= Long.parseLong(major) << 16;

			// This index is relative to the text after the first dot and is turned into an
			// absolute index below.
			int ind3 = version.substring(ind2 + 1).indexOf(".");

			if (ind3 < 0) {
				String minor = version.substring(ind2 + 1);
				ver_num |= Long.parseLong(minor) << 8;
			} else {
				ind3 = ind2 + 1 + ind3;
				String minor = version.substring(ind2 + 1, ind3);
				ver_num |= Long.parseLong(minor) << 8;
				String c = version.substring(ind3 + 1);
				// Only the first character after the second dot is kept. An empty suffix such as
				// "V2.10." throws here, which leaves 0x20A00.
				ver_num |= (long) (c.charAt(0) & 0xff);
			}

		} catch (Exception e) {
		}

		return ver_num;

	}

	/**
	 * Packs "Vmajor.minor" as major<<24 | minor<<8, so "V3.12" gives 0x3000000 | 0xC00 =
	 * 0x3000C00. Everything after the first dot must parse as one number: "V3.1.2" throws after
	 * the major is set and returns 0x3000000.
	 */
	public static long parse_cb_version(String version) {
		long ver_num = 0;

		try {

			int ind1 = version.indexOf("V");

			if (ind1 < 0)
				ind1 = -1;

			int ind2 = version.indexOf(".");

			String major = version.substring(ind1 + 1, ind2);

			ver_num |= Long.parseLong(major) << 24;

			String minor = version.substring(ind2 + 1);
			ver_num |= Long.parseLong(minor) << 8;

		} catch (Exception e) {
		}

		return ver_num;

	}

	public static String format_fw_version(long ver_num) {

		// Inverse of parse_fw_version. 0x20A62 has low byte 0x62, so it formats as "V2.10.b". Each
		// field is masked to 8 bits, so only values 0 to 255 round-trip.
		if ((ver_num & 0xff) != 0) // alpha version number
			return String.format("V%d.%d.%c", (ver_num >> 16) & 0xff, (ver_num >> 8) & 0xff, (char) (ver_num & 0xff));
		else
			return String.format("V%d.%d", (ver_num >> 16) & 0xff, (ver_num >> 8) & 0xff);

	}

	/**
	 * Inverse of parse_cb_version, with a 16-bit minor field: 0x3000C00 gives "V3.12".
	 */
	public static String format_cb_version(long ver_num) {
		return String.format("V%d.%d", (ver_num >> 24) & 0xff, (ver_num >> 8) & 0xffff);
	}
	
	/**
	 * Instance 0 uses port 12000 and instance n uses 12010 + n, so with num_servers at 2 the
	 * choices are 12000 and 12011. Returns 0, or -1 for a bad instance number or any connection
	 * error, which is printed.
	 */
	public int connect(int server_instance_num) {
		
		try {
		
			// A new socket needs a new key exchange, so the flag is cleared first, even when the
			// instance check then fails.
			sent_server_key = false;
			
			if(server_instance_num >= num_servers)
				return -1;
			
			if(server_instance_num == 0)
				port = 12000;
			else
				port = 12010 + server_instance_num;
			
			InetAddress iaddress = InetAddress.getByName(address);
			
			socket = new Socket(iaddress, port);
			// A read that waits 5 s throws SocketTimeoutException. The polling loops catch it and
			// count it as one attempt.
			socket.setSoTimeout(5000);
			socket.setReuseAddress(true);
			
			out = new DataOutputStream(socket.getOutputStream());
			in = socket.getInputStream();

			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Same as connect on another port range: instance 0 uses 11000 and instance n uses 11010 + n.
	 */
	public int connect_as_hexnet(int server_instance_num) {
		
		try {
		
			sent_server_key = false;
			
			if(server_instance_num >= num_servers)
				return -1;
			
			if(server_instance_num == 0)
				port = 11000;
			else
				port = 11010 + server_instance_num;
			
			InetAddress iaddress = InetAddress.getByName(address);
			
			socket = new Socket(iaddress, port);
			socket.setSoTimeout(5000);
			socket.setReuseAddress(true);

			out = new DataOutputStream(socket.getOutputStream());
			in = socket.getInputStream();

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Sends CMD_PING with no arguments and makes up to 10 read attempts, each blocking up to the
	 * socket timeout and followed by a 21 ms pause. Returns 0 when a CMD_PING reply is dequeued.
	 * Returns -1 on a CMD_ERROR reply or when the queue is still empty after the attempts. Replies
	 * with other command numbers are dropped.
	 */
	int ping_server() {
		int stuck_count=0;
		byte [] inbuf = new byte[COMM_BLOCK_SIZE];
		byte [] tmp = new byte[0];
		send_packet_tcp(CMD_PING, tmp, 0);
		DataPacket dpacket;
		
		while(true) {
			
			if(stuck_count>=10)
				break;

			
			// Every pass counts as an attempt, whether the read returned data, nothing, or a
			// timeout.
			while(received_packet_queue.size() == 0 && stuck_count < 10) {
				
				stuck_count++;

				try {
					int res = in.read(inbuf);
					
					if(res > 0)
						control_packet_callback(inbuf, (short) res);
					
					Thread.sleep(21);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(received_packet_queue.size() == 0)
				return -1;
			
			// Taking the head means a reply queued earlier for a different request is consumed and
			// discarded here.
			dpacket = received_packet_queue.remove(0);
			
			if(dpacket.command == CMD_ERROR)
				return -1;
			else if(dpacket.command == CMD_PING) {
				System.out.println("ping");
				return 0;
			}
		}
		
		return 0;
	}
	
	/**
	 * Requests the key and signature for id, zero-padded to 24 bytes, with only two read attempts.
	 * The reply is read as 140 key bytes followed by 32 signature bytes. Returns -1 on CMD_ERROR
	 * or no reply. Returns 0 both on success and on a reply shorter than 172 bytes; in the short
	 * case key[0] and sig[0] keep what the caller put there.
	 */
	int get_signed_pub_key(byte [] id, byte [][] key, byte [][] sig) {
		int stuck_count=0;
		byte [] inbuf = new byte[COMM_BLOCK_SIZE];
		byte [] tmp = new byte[24];
		System.arraycopy(id, 0, tmp, 0, id.length);
		send_packet_tcp(CMD_GET_SIGNED_PUB_KEY, tmp, 24);
		DataPacket dpacket;
		
		while(true) {
			
			if(stuck_count>=2)
				break;

			
			while(received_packet_queue.size() == 0 && stuck_count < 2) {
				
				stuck_count++;

				try {
					int res = in.read(inbuf);
					
					if(res > 0)
						control_packet_callback(inbuf, (short) res);
					
					Thread.sleep(21);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(received_packet_queue.size() == 0)
				return -1;
			
			dpacket = received_packet_queue.remove(0);
			
			if(dpacket.command == CMD_ERROR)
				return -1;
			else if(dpacket.command == CMD_GET_SIGNED_PUB_KEY) {
				
				if(dpacket.args.size() < 140+32)
					return 0;
				
				byte [] keybytes = new byte[140];
				
				for(int i=0; i<140; i++)
					keybytes[i] = dpacket.args.get(i);
				
				byte [] sigbytes = new byte[32];
				
				for(int i=0; i<32; i++)
					sigbytes[i] = dpacket.args.get(i+140);
				
				key[0] = keybytes;
				
				sig[0] = sigbytes;
				
				return 0;
				
			}
		}
		
		return 0;
	}
	
	/**
	 * The request is the 24-byte id, bl_ver as 4 big-endian bytes, the type byte, update_ver as 4
	 * bytes and the first 128 bytes of enc_key, 161 in all, so one frame suffices. Returns 1 on
	 * success, -2 for any other status, -1 on CMD_ERROR or no reply, and 0 for a reply of 4 or
	 * fewer argument bytes.
	 */
	int build_fw_update_pc(byte[] id, int bl_ver, int update_type, int update_ver, byte[] enc_key, int[] file_size,
			byte[][] file_hash) {
		int stuck_count = 0;
		byte[] inbuf = new byte[COMM_BLOCK_SIZE];
		byte[] tmp = new byte[MAX_ID_SIZE + 4 + 1 + 4 + 128];
		int ind = 0;
		
		System.arraycopy(id, 0, tmp, 0, id.length);
		ind += MAX_ID_SIZE;
		
		tmp[ind++] = (byte) ((bl_ver >> 24) & 0xff);
		tmp[ind++] = (byte) ((bl_ver >> 16) & 0xff);
		tmp[ind++] = (byte) ((bl_ver >> 8) & 0xff);
		tmp[ind++] = (byte) ((bl_ver >> 0) & 0xff);
		
		tmp[ind++] = (byte) update_type;
		
		tmp[ind++] = (byte) ((update_ver >> 24) & 0xff);
		tmp[ind++] = (byte) ((update_ver >> 16) & 0xff);
		tmp[ind++] = (byte) ((update_ver >> 8) & 0xff);
		tmp[ind++] = (byte) ((update_ver >> 0) & 0xff);
		
		System.arraycopy(enc_key, 0, tmp, ind, 128);
		ind += 128;
		
		send_packet_tcp(CMD_BUILD_FW_UPDATE_PC, tmp, ind);
		DataPacket dpacket;

		while (true) {

			if (stuck_count >= 2)
				break;

			while (received_packet_queue.size() == 0 && stuck_count < 2) {

				stuck_count++;

				try {
					int res = in.read(inbuf);

					if (res > 0)
						control_packet_callback(inbuf, (short) res);

					Thread.sleep(21);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if(received_packet_queue.size() == 0)
				return -1;
			
			dpacket = received_packet_queue.remove(0);

			if (dpacket.command == CMD_ERROR)
				return -1;
			else if (dpacket.command == CMD_BUILD_FW_UPDATE_PC) {

				if (dpacket.args.size() <= 4)
					return 0;
				
				// The signed byte widens to int, so 0xFF becomes -1. Any value other than 1 is
				// reported as -2.
				int status = dpacket.args.get(0);
				
				if(status != 1)
					return -2;
				
				// Bytes 1 to 4 form a big-endian size; for example, 00 01 86 A0 gives 100000.
				file_size[0] = ((dpacket.args.get(1) & 0xff) << 24) | ((dpacket.args.get(2) & 0xff) << 16)
						| ((dpacket.args.get(3) & 0xff) << 8) | ((dpacket.args.get(4) & 0xff) << 0);
				
				// Writes into the caller's array, which must already hold 32 bytes. A shorter
				// reply leaves the remaining bytes unchanged.
				for(int i=0; i<32 && i+5 < dpacket.args.size(); i++)
					file_hash[0][i] = dpacket.args.get(i+5); 
				

				return status;
				
				
			}
		}
		
		return 0;
	}
	
	/**
	 * Sends the id and two big-endian versions, then reads a status byte and two big-endian
	 * counts, allowing 250 read attempts. Returns 1 on success, -2 for another status, -1 on
	 * CMD_ERROR or no reply, and 0 for a reply of 8 or fewer argument bytes, which leaves the
	 * outputs untouched.
	 */
	int build_sd_update_pc(byte[] id, int sd_data_ver, int required_ver, int[] num_update_blocks, int[] num_update_files) {
		int stuck_count = 0;
		byte[] inbuf = new byte[COMM_BLOCK_SIZE];
		byte[] tmp = new byte[161];
		int ind = 0;
		
		System.arraycopy(id, 0, tmp, 0, id.length);
		ind += MAX_ID_SIZE;
		
		tmp[ind++] = (byte) ((sd_data_ver >> 24) & 0xff);
		tmp[ind++] = (byte) ((sd_data_ver >> 16) & 0xff);
		tmp[ind++] = (byte) ((sd_data_ver >> 8) & 0xff);
		tmp[ind++] = (byte) ((sd_data_ver >> 0) & 0xff);
		
		tmp[ind++] = (byte) ((required_ver >> 24) & 0xff);
		tmp[ind++] = (byte) ((required_ver >> 16) & 0xff);
		tmp[ind++] = (byte) ((required_ver >> 8) & 0xff);
		tmp[ind++] = (byte) ((required_ver >> 0) & 0xff);
		
		// ind is 32 here (24 + 4 + 4), so only that much of the buffer is sent.
		send_packet_tcp(CMD_BUILD_SD_UPDATE_PC, tmp, ind);
		DataPacket dpacket;

		while (true) {

			if (stuck_count >= 250)
				break;

			while (received_packet_queue.size() == 0 && stuck_count < 250) {

				stuck_count++;

				try {
					int res = in.read(inbuf);

					if (res > 0)
						control_packet_callback(inbuf, (short) res);

					Thread.sleep(21);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if(received_packet_queue.size() == 0)
				return -1;
			
			dpacket = received_packet_queue.remove(0);

			if (dpacket.command == CMD_ERROR)
				return -1;
			else if (dpacket.command == CMD_BUILD_SD_UPDATE_PC) {

				if (dpacket.args.size() <= 8)
					return 0;
				
				int status = dpacket.args.get(0);
				
				if(status != 1)
					return -2;
				
				num_update_blocks[0] = ((dpacket.args.get(1) & 0xff) << 24) | ((dpacket.args.get(2) & 0xff) << 16)
						| ((dpacket.args.get(3) & 0xff) << 8) | ((dpacket.args.get(4) & 0xff) << 0);
				
				num_update_files[0] = ((dpacket.args.get(5) & 0xff) << 24) | ((dpacket.args.get(6) & 0xff) << 16)
						| ((dpacket.args.get(7) & 0xff) << 8) | ((dpacket.args.get(8) & 0xff) << 0);

				return status;

			}
		}

		return 0;
	}
	
	/**
	 * Fetches url into the caller's file_buffer[0] and compares its SHA-256 with the first 32
	 * bytes of file_hash. Reading stops at file_size bytes or after 120 passes, each preceded by a
	 * 500 ms pause. The hash covers the whole buffer, so it must be exactly file_size long to
	 * match. Returns 0 on a match and -1 on a non-200 status or a mismatch. Returns -2 on any
	 * exception, including file_size 0, where computing percent divides by zero.
	 */
	int download_file(final String url, final String user_agent, int file_size, byte[] file_hash, byte[][] file_buffer) {
		try {
			
			percent = 0;

			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);

			request.addHeader("User-Agent", user_agent);
			request.addHeader("Accept-Language", "en-US,en;q=0.5");
			request.addHeader("Connection", "Keep-Alive");

			HttpResponse response = client.execute(request);

			System.out.println("\nSending 'GET' request to URL : " + url);
			System.out.println("Response Code : " + response.getStatusLine().getStatusCode());

			if(response.getStatusLine().getStatusCode() != 200)
				return -1;
			
			InputStream in = response.getEntity().getContent();

			int stuck_count = 0;
			
			int ind = 0;
			
			do {
				
				stuck_count++;
				
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// At end of stream read returns -1, which is not added, so a short body uses up
				// the remaining passes and then fails the hash check.
				int read = in.read(file_buffer[0], ind, file_size - ind);

				if (read > 0)
					ind += read;
				
				System.out.println("ind:" + ind + " size:" + file_size);
				
				// For example, 22728 of 45456 bytes gives 50.
				percent = (ind * 100) / file_size;

			} while (ind < file_size && stuck_count < 120);

			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(file_buffer[0]);
			byte[] hash = digest.digest();

			for (int i = 0; i < 32; i++) {
				if (hash[i] != file_hash[i]) {
					System.out.println("check error");
					return -1;
				}
			}
			
			return 0;

		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
	}
	
	/**
	 * Like download_file, but with no hash check. Reads until the announced length, max_size, or
	 * 75 passes, pausing 105 ms before the first pass and 25 ms before the rest. Returns the bytes
	 * read, which may be fewer than announced. Returns -1 for a non-200 status and -2 on an
	 * exception.
	 */
	int download_file_nh(final String url, final String user_agent, int max_size, byte[][] file_buffer) {
		try {

			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);

			request.addHeader("User-Agent", user_agent);
			request.addHeader("Accept-Language", "en-US,en;q=0.5");
			request.addHeader("Connection", "Keep-Alive");

			HttpResponse response = client.execute(request);

			System.out.println("\nSending 'GET' request to URL : " + url);
			System.out.println("Response Code : " + response.getStatusLine().getStatusCode());

			if(response.getStatusLine().getStatusCode() != 200)
				return -1;
			
			InputStream in = response.getEntity().getContent();

			long content_length = response.getEntity().getContentLength();

			System.out.println("content length:" + content_length);

			// An unknown content length comes back negative, and max_size then becomes the target.
			if (content_length < 0)
				content_length = max_size;

			int stuck_count = 0;
			
			int ind = 0;
			
			do {
				
				stuck_count++;
				
				try {
					if(stuck_count < 2)
						Thread.sleep(105);
					else
						Thread.sleep(25);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				int read = in.read(file_buffer[0], ind, max_size - ind);

				if (read > 0)
					ind += read;
				
				System.out.println("ind:" + ind);

			} while (ind < content_length && ind < max_size && stuck_count < 75);

			return ind;

		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}

	}
	
	/**
	 * Sends the 24-byte id, the type byte and up_ver as 4 big-endian bytes (29 bytes). The reply
	 * is a length byte followed by text, which goes to desc[0]. Returns -1 on CMD_ERROR or no
	 * reply, and 0 otherwise. When the reply has 2 or fewer argument bytes, desc[0] is left
	 * unchanged.
	 */
	int get_update_desc(byte [] id, byte update_type, int up_ver, String [] desc) {
		int stuck_count=0;
		byte [] inbuf = new byte[COMM_BLOCK_SIZE];
		byte [] tmp = new byte[41];
		int ind = 0;
		System.arraycopy(id, 0, tmp, 0, id.length);
		ind += MAX_ID_SIZE;
		tmp[ind++] = update_type;
		tmp[ind++] = (byte) ((up_ver >> 24) & 0xff);
		tmp[ind++] = (byte) ((up_ver >> 16) & 0xff);
		tmp[ind++] = (byte) ((up_ver >> 8) & 0xff);
		tmp[ind++] = (byte) ((up_ver >> 0) & 0xff);
		send_packet_tcp(CMD_GET_UPDATE_DESC, tmp, ind);
		DataPacket dpacket;
		
		while(true) {
			
			if(stuck_count>=2)
				break;

			
			while(received_packet_queue.size() == 0 && stuck_count < 2) {
				
				stuck_count++;

				try {
					int res = in.read(inbuf);
					
					if(res > 0)
						control_packet_callback(inbuf, (short) res);
					
					Thread.sleep(21);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
			if(received_packet_queue.size() == 0)
				return -1;
			
			dpacket = received_packet_queue.remove(0);
			
			if(dpacket.command == CMD_ERROR)
				return -1;
			else if(dpacket.command == CMD_GET_UPDATE_DESC) {
				
				if(dpacket.args.size() <= 2)
					return 0;
				
				// Read as unsigned, so the length is 0 to 255.
				short desc_len = (short) (dpacket.args.get(0) & 0xff);
				
				byte [] pbytes = new byte[desc_len];
				
				// If fewer bytes arrive than declared, the rest of pbytes stays zero and becomes
				// NUL characters in the string, decoded with the platform default charset.
				for(int i=0; i<desc_len && i+1 < dpacket.args.size(); i++) 
					pbytes[i] = dpacket.args.get(i+1);
				
				String update_desc = new String(pbytes);
				
				System.out.println("Desc:" + update_desc);
				
				desc[0] = update_desc;
				
				return 0;
				
			}
		}
		
		return 0;
	}
	
	/**
	 * Sends the id and five 4-byte big-endian versions (44 bytes), with two read attempts. Returns
	 * -10 when no reply arrives, -1 on CMD_ERROR, and otherwise the status byte. Status 0 leaves
	 * the outputs untouched; a nonzero status fills them only when more than 10 argument bytes
	 * arrived.
	 */
	int get_update_info(byte [] id, int dp_ver, int cb_ver, int fw_ver, int cfb_ver, int bl_ver, 
								int [] new_cfb_version, int [] new_bl_version, String [] path) {
		int stuck_count=0;
		byte [] inbuf = new byte[COMM_BLOCK_SIZE];
		byte [] tmp = new byte[MAX_ID_SIZE+20];
		int ind = 0;
		System.arraycopy(id, 0, tmp, 0, id.length);
		ind += MAX_ID_SIZE;
		tmp[ind++] = (byte) ((dp_ver >> 24) & 0xff);
		tmp[ind++] = (byte) ((dp_ver >> 16) & 0xff);
		tmp[ind++] = (byte) ((dp_ver >> 8) & 0xff);
		tmp[ind++] = (byte) ((dp_ver >> 0) & 0xff);
		tmp[ind++] = (byte) ((cb_ver >> 24) & 0xff);
		tmp[ind++] = (byte) ((cb_ver >> 16) & 0xff);
		tmp[ind++] = (byte) ((cb_ver >> 8) & 0xff);
		tmp[ind++] = (byte) ((cb_ver >> 0) & 0xff);
		tmp[ind++] = (byte) ((fw_ver >> 24) & 0xff);
		tmp[ind++] = (byte) ((fw_ver >> 16) & 0xff);
		tmp[ind++] = (byte) ((fw_ver >> 8) & 0xff);
		tmp[ind++] = (byte) ((fw_ver >> 0) & 0xff);
		tmp[ind++] = (byte) ((cfb_ver >> 24) & 0xff);
		tmp[ind++] = (byte) ((cfb_ver >> 16) & 0xff);
		tmp[ind++] = (byte) ((cfb_ver >> 8) & 0xff);
		tmp[ind++] = (byte) ((cfb_ver >> 0) & 0xff);
		tmp[ind++] = (byte) ((bl_ver >> 24) & 0xff);
		tmp[ind++] = (byte) ((bl_ver >> 16) & 0xff);
		tmp[ind++] = (byte) ((bl_ver >> 8) & 0xff);
		tmp[ind++] = (byte) ((bl_ver >> 0) & 0xff);
		send_packet_tcp(CMD_GET_UPDATE_INFO, tmp, ind);
		DataPacket dpacket;
		
		while(true) {
			
			if(stuck_count>=2)
				return -10;

			
			while(received_packet_queue.size() == 0 && stuck_count < 2) {
				
				stuck_count++;

				try {
					int res = in.read(inbuf);
					
					if(res > 0)
						control_packet_callback(inbuf, (short) res);
					
					Thread.sleep(21);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
			if(received_packet_queue.size() == 0)
				return -10;
			
			dpacket = received_packet_queue.remove(0);
			
			if(dpacket.command == CMD_ERROR)
				return -1;
			else if(dpacket.command == CMD_GET_UPDATE_INFO) {
				
				byte status = dpacket.args.get(0);
						
				if(status != 0) {
					
					if(dpacket.args.size() <= 10)
						return status;
					
					// After the status come the CFB version (bytes 1-4), the bootloader version
					// (bytes 5-8), and a 2-byte big-endian path length (bytes 9-10). The path
					// starts at byte 11.
					new_cfb_version[0] = ((dpacket.args.get(1) & 0xff) << 24) | ((dpacket.args.get(2) & 0xff) << 16)
							| ((dpacket.args.get(3) & 0xff) << 8) | ((dpacket.args.get(4) & 0xff) << 0);
					
					new_bl_version[0] = ((dpacket.args.get(5) & 0xff) << 24) | ((dpacket.args.get(6) & 0xff) << 16)
							| ((dpacket.args.get(7) & 0xff) << 8) | ((dpacket.args.get(8) & 0xff) << 0);
					
					// For example, bytes 00 1A give a path length of 26.
					short path_len = (short) ( ((dpacket.args.get(9) & 0xff) << 8) | (dpacket.args.get(10) & 0xff));
					byte [] pbytes = new byte[path_len];
					
					for(int i=0; i<path_len && i+11<dpacket.args.size(); i++) 
						pbytes[i] = dpacket.args.get(i+11);
					
					String update_path = new String(pbytes);

					System.out.println("Path:" + update_path);

					path[0] = update_path;
				}
				
				return status;
				
			}
		}
	}
	
	/**
	 * Each frame is two equal clear bytes 0xE0 | r, with r a random nibble, followed by command,
	 * total length, fragment length and arguments, all encrypted from byte 2. For example, 10
	 * arguments make 15 bytes, padded to 16, so 18 bytes are written. Returns 0, -8 if encryption
	 * fails, or -5 or -4 if a write fails on the fragmented or single path.
	 */
	int send_packet_tcp(int command, byte [] packet, int len) {
		byte [] buf = new byte[COMM_BLOCK_SIZE];
		buf[0] = (byte) 0xef;
		buf[1] = buf[0];
		buf[2] = (byte) (((byte) (command >> 8)) & 0xff);
		buf[3] = (byte) (command & 0xff);
		buf[4] = (byte) (((byte) (len >> 8)) & 0xff);
		buf[5] = (byte) (len & 0xff);
		
		// low nibble of the header byte selects the AES IV
		byte [] randbuf = new byte[2];
		// extract_aes_iv adds one to r, so header 0xE3 uses IV row 4 and 0xEF uses row 0. Every
		// fragment of one call shares this header and therefore this IV.
		new Random().nextBytes(randbuf);
	    
	    buf[0] = (byte) (0xe0 | (randbuf[0] & 0xf));
	    
	    buf[1] = buf[0];
	    
	    System.out.println(String.format("send tcp msg:%d resp:%d command:%d TX_size:%d\n", buf[0], buf[1], command, len));
		
		short psize = (short) len;
	        
	    // Longer messages are split; 500 bytes go out as fragments of 220, 220 and 60. Each frame
	    // repeats the command and the total of 500, while byte 6 holds that fragment's size.
	    if (len > FRAGMENT_SIZE) {

			psize = (short) FRAGMENT_SIZE;
	    	   short ind = 0;

			while (ind < len) {
				
				buf[2] = (byte) (((byte) (command >> 8)) & 0xff);
				buf[3] = (byte) (command & 0xff);
				buf[4] = (byte) (((byte) (len >> 8)) & 0xff);
				buf[5] = (byte) (len & 0xff);

				// 220 does not fit a signed byte and is stored as 0xDC. The receiver reads byte 6
				// as unsigned.
				buf[6] = (byte) psize;

				// Saved because psize is overwritten with the padded length below. This way ind
				// advances by argument bytes, not encrypted bytes.
				short sent_amount = (short) psize;

				System.arraycopy(packet, ind, buf, 7, psize);

				byte [][] dest = new byte[1][];
				// src is a new zeroed array for each frame, so the bytes added to reach a multiple
				// of 16 are zeros.
				byte [] src = new byte[COMM_BLOCK_SIZE];
				int [] elen=new int[1];
				elen[0] = psize+5;
				
				// Starting at buf[2] leaves the two header bytes outside the encryption.
				System.arraycopy(buf, 2, src, 0, elen[0]);
				
				if(aes_encrypt_packet(src, dest, elen, extract_aes_iv(buf[0])) < 0 ){
					System.out.println("packet encryption failed");
					return -8;
				}
				
				System.arraycopy(dest[0], 0, buf, 2, elen[0]);
				
				// elen now holds the padded length, so psize + 7 is 2 plus that length. A 220-byte
				// fragment becomes 225 bytes, pads to 240, and 242 bytes are written.
				psize = (short) (elen[0]-5);
				
				System.out.print(String.format("psize:%d\n", psize+7));
				
				for(int n=0; n<psize+7; n++)
					System.out.print(String.format("%02X", (int) buf[n]));
				
				byte [] tempbuf = new byte[psize+7];
				
				System.arraycopy(buf, 0, tempbuf, 0, psize+7);
				
				try {
					out.write(tempbuf);
				} catch (Exception e) {
					e.printStackTrace();
					return -5;
				}
				
				inc_message_num();

				ind += sent_amount;

				// After two 220-byte fragments of a 500-byte message, 60 bytes remain and the last
				// frame carries them.
				short temp = (short) (len - ind);

				if (temp > FRAGMENT_SIZE)
					psize = (short) FRAGMENT_SIZE;
				else
					psize = temp;
			}

	    } else {

			buf[6] = (byte) psize;

			System.arraycopy(packet, 0, buf, 7, psize & 0xff);
	    	   
	    	   byte [][] dest = new byte[1][];
	    	   byte [] src = new byte[COMM_BLOCK_SIZE];
	    	   int [] elen=new int[1];
	    	   elen[0] = (psize & 0xff)+5;
	    	   
	    	   System.arraycopy(buf, 2, src, 0, elen[0]);
	    	   
	    	   if(aes_encrypt_packet(src, dest, elen, extract_aes_iv(buf[0])) < 0 ){
	    		   System.out.println("packet encryption failed");
	    		   return -8;
	    		   }
	    		   
	    	   System.arraycopy(dest[0], 0, buf, 2, elen[0]);
	    	   
	    	   // The padded length minus 5 can exceed 127. 220 arguments give 235, stored as a
	    	   // negative byte, so the & 0xff masks below restore it.
	    	   psize = (byte) (elen[0]-5);


			byte[] tempbuf = new byte[(psize & 0xff) + 7];

			System.arraycopy(buf, 0, tempbuf, 0, (psize & 0xff) + 7);

	    	   try {
				out.write(tempbuf);
			} catch (Exception e) {
				e.printStackTrace();
				return -4;
			}
	    	   
	    	   inc_message_num();
	    	   return 0;
		}
		
		return 0;
		
	}
	
	/**
	 * Turns one socket read into a queued DataPacket and returns 0. Returns -1 for a frame shorter
	 * than its header or failing the argument-count check. If the first two bytes are equal with
	 * high nibble 0xE, the frame is treated as encrypted: the bytes after the header are decrypted
	 * in place with that header's IV. Any further frame in the same read is passed to a new thread
	 * that calls this method again.
	 */
	int control_packet_callback(byte[] packet, short len) {
		
		int i=0;
		byte [][] dest = new byte[1][];
		byte [] src = new byte[COMM_BLOCK_SIZE];
		int [] dec_len = new int[1];
		
		System.out.println("got control packet\n");
		
		boolean encrypted_packet = false;
		
		if(len > 2 && packet[0] == packet[1] && (packet[0] & (byte)0xf0) == (byte)0xe0) {
			// Capped at COMM_BLOCK_SIZE so decryption never reads past src.
			dec_len[0] = len-2;
			
			if(dec_len[0] > COMM_BLOCK_SIZE)
				dec_len[0] = COMM_BLOCK_SIZE;
			
			System.out.print("enc data:\n");
			
			for(i=0; i<dec_len[0]+2; i++)
				System.out.print(String.format("%02X, ", packet[i]));
			
			System.out.print("\n");
			
			src = new byte[COMM_BLOCK_SIZE];
			
			encrypted_packet = true;
			
			System.arraycopy(packet, 2, src, 0, len-2);
			
			// The whole read is decrypted as one CBC stream, rounded up to 16 bytes. A second
			// frame's bytes come out garbled here, which is why that frame is later copied from
			// the still-encrypted src and decrypted on its own.
			aes_decrypt_packet(src, dest, dec_len, extract_aes_iv(packet[0]));
			
			// Copies back no more than was received, so the write at offset 2 stays inside packet.
			if(dec_len[0] > len-2) {
				dec_len[0] = len-2;
				System.out.print(String.format("len:%d\n", len));
				}
			
			System.arraycopy(dest[0], 0, packet, 2, dec_len[0]);
			len = (short) (dec_len[0]+2);
			
			byte arg_len = packet[6];
			
			// Works out how much ciphertext this frame used from its argument count. arg_len 10
			// gives 15, which rounds up to 16.
			int enc_length = ((arg_len & 0xff) + 5);
			
			int div = enc_length/AES_BLOCK_SIZE;
			
			int mod = enc_length % AES_BLOCK_SIZE;
			
			if(mod != 0)
				div++;
			
			enc_length = div*AES_BLOCK_SIZE;
			
			// a further packet follows in the same read; handle it separately
			if(enc_length + 2 < len) {
				System.out.print(String.format("s encl:%d\n", enc_length));
				System.out.print(String.format("s rl:%d\n", len-enc_length));
				System.out.print("s:\n");
				
				for(i=0; i<dec_len[0]; i++)
					System.out.print(String.format("%02X, ", src[i]));
				System.out.print("\n");

				final byte [] packet2 = new byte[COMM_BLOCK_SIZE]; 
						
						System.arraycopy(src, enc_length, packet2, 0, len-enc_length);	
				
				final short nlen = (short) (len-(enc_length+2));
				
				// The second frame is parsed asynchronously, so its DataPacket may be queued after
				// this call returns. The waiting loops see it on a later check.
				new Thread(
					      new Runnable() { 
					         public void run() {
					            try {
					               Thread.sleep(1);
					            } catch (InterruptedException e) {
					               e.printStackTrace();
					            }
								control_packet_callback(packet2, nlen);
					         }
					      }
					   ).start();	
				
			}
			
		}
		
		if(len < 7) {
			
			for(i=0; i<len; i++)
				System.out.print(String.format("%02x", packet[i]));
			System.out.print("\n");
			
			return -1;
		}
		
		byte message_num = packet[0];
		byte resp_num = packet[1];
		short command = (short) (((short)packet[2] & 0xff) << 8 | ((short)packet[3] & 0xff));
		short TX_size = (short) (((short)packet[4] & 0xff) << 8 | ((short)packet[5] & 0xff));
		byte arg_len = packet[6];
		
		System.out.print(String.format("rcv msg: %d resp:%d command:%d TX_size:%d arg_len:%d\n", message_num, resp_num, command, TX_size, arg_len));
		
		for(i=0; i<(arg_len&0xff) && i<len-7; i++) {
			System.out.print(String.format("%02X", packet[7+i]));
			}
		
		System.out.println("");
	
		// Compares the signed byte, so only counts up to 127 are rejected here. The copy loop
		// below is also capped by len - 7.
		if(arg_len > len-7) {
			System.out.println("bad packet size");
			return -1;
		}
		
		// The received number becomes the counter base, and inc_message_num then moves
		// next_message_num one past it.
		last_message_num = (byte) message_num;
		next_message_num = (byte) message_num;
		
		inc_message_num();
		
		DataPacket dpacket = new DataPacket();
		
		dpacket.message_number = message_num;
		dpacket.response_number = resp_num;
		dpacket.command = command;
		dpacket.TX_size = TX_size;
		dpacket.weak_encrypted = encrypted_packet;
		
		for(i=0; i<(arg_len&0xff) && i<len-7; i++)
			dpacket.args.add(packet[i+7]);

		received_packet_queue.add(dpacket);
		
		return 0;
	}
	
	private byte next_message_num;
	private byte last_message_num;
	
	/**
	 * Wraps around the byte range but skips zero. 0xFF (-1) is followed by 1, and 0x7F by 0x80.
	 */
	void inc_message_num() {
		
		next_message_num++;
		
		if(next_message_num == 0)
			next_message_num = 1;
		
	}
	
	/**
	 * Written by aes_encrypt_packet and aes_decrypt_packet just before each creates its cipher.
	 */
	private byte aes_iv_ind;
	
	/**
	 * The IV row is (low nibble + 1) mod 16: 0xE0 gives 1, 0xEE gives 15, and 0xEF wraps to 0. The
	 * result is always 0 to 15, one of the sixteen rows of aes_ivs.
	 */
	byte extract_aes_iv(byte hd) {
		byte iv_ind = (byte) ((((hd & 0xf) + 1) ) & 0xf);
		
		return iv_ind;
	}
	
	/**
	 * Encrypts len[0] bytes of src, rounded up to a multiple of 16, with a new AES/CBC/NoPadding
	 * cipher keyed by comms_temp_key. len[0] is set to the rounded length and dest[0] receives a
	 * new array. src must hold at least the rounded length. Returns 0, -1 if the cipher cannot be
	 * set up, or -2 if encryption fails.
	 */
	int aes_encrypt_packet(byte [] src, byte [][] dest, int [] len, byte iv_ind) {
		int res = 0;

		aes_iv_ind = iv_ind;
		
		Cipher cipher;
		
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			
			SecretKeySpec kspec = new SecretKeySpec(comms_temp_key, "AES");

			cipher.init(Cipher.ENCRYPT_MODE, kspec, new IvParameterSpec(aes_ivs[aes_iv_ind]));
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		int enc_length = len[0];
		
		int div = enc_length/AES_BLOCK_SIZE;
		
		int mod = enc_length % AES_BLOCK_SIZE;
		
		if(mod != 0)
			div++;
		
		// For example, 15 bytes need one 16-byte block and 225 need 240. NoPadding accepts only
		// whole blocks.
		enc_length = div*AES_BLOCK_SIZE;
		
		len[0] = enc_length;
		
		byte [] src_tmp = new byte[enc_length];
		
		// The padding bytes are whatever src holds beyond the data; the callers pass zeroed
		// buffers.
		System.arraycopy(src, 0, src_tmp, 0, enc_length);
		
		try {
			dest[0] = cipher.doFinal(src_tmp);
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
		
		return res;
	}
	
	/**
	 * Decryption counterpart of aes_encrypt_packet, with the same rounding, key and IV row. len[0]
	 * comes back rounded up, so control_packet_callback trims it to the bytes received.
	 */
	int aes_decrypt_packet(byte [] src, byte [][] dest, int [] len, byte iv_ind) {
		int res = 0;
		
		aes_iv_ind = iv_ind;
		
		Cipher cipher;
		
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			
			SecretKeySpec kspec = new SecretKeySpec(comms_temp_key, "AES");

			cipher.init(Cipher.DECRYPT_MODE, kspec, new IvParameterSpec(aes_ivs[aes_iv_ind]));
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		int enc_length = len[0];
		
		int div = enc_length/AES_BLOCK_SIZE;
		
		int mod = enc_length % AES_BLOCK_SIZE;
		
		if(mod != 0)
			div++;
		
		enc_length = div*AES_BLOCK_SIZE;
		
		len[0] = enc_length;
		
		
		byte [] src_tmp = new byte[enc_length];
		
		System.arraycopy(src, 0, src_tmp, 0, enc_length);
		
		try {
			dest[0] = cipher.doFinal(src_tmp);
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
		
		return res;
	}
	
	int encrypt_packet(byte [] src, byte[] dest, long [] elen ) {
		
		return -1;
	}
	
	int decrypt_packet(byte [] src, byte[] dest, long [] elen ) {
		
		return -1;
	}
	
	/**
	 * Puts 16 fresh random bytes into comms_temp_key and encrypts them with RSA-OAEP (SHA-256,
	 * MGF1) under serverPublicKeyBytes through the BouncyCastle provider. It then writes 0xEF,
	 * 0xEF and the ciphertext to out. An open connection is required. Returns 0 and sets
	 * sent_server_key, or -1 after printing the exception. The local key is replaced before
	 * sending, so a failed send still leaves the new key in place.
	 */
	int send_server_key() {
		
		byte [] packet = new byte[16];
		
		try {
			new SecureRandom().nextBytes(comms_temp_key);
			
			System.arraycopy(comms_temp_key, 0, packet, 0, 16);

			// Security.addProvider ignores a provider that is already installed, so repeated calls
			// add no second copy.
			Security.addProvider(new BouncyCastleProvider());

			
			Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA256AndMGF1Padding", "BC");
			SecureRandom random = new SecureRandom();

			
	        // The key bytes are parsed as a bare RSA sequence of modulus and exponent, which
	        // KeyFactory then turns into an RSAPublicKey.
	        RSAPublicKeyStructure asn1PubKey = new RSAPublicKeyStructure((ASN1Sequence) ASN1Sequence.fromByteArray(serverPublicKeyBytes));
	        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(asn1PubKey.getModulus(), asn1PubKey.getPublicExponent());
	        KeyFactory kf = KeyFactory.getInstance("RSA");
	        RSAPublicKey pubKey = (RSAPublicKey) kf.generatePublic(rsaPublicKeySpec);
	        
	        cipher.init(Cipher.ENCRYPT_MODE, pubKey, random);
	        byte[] cipherText = cipher.doFinal(packet);

			// The OAEP output is as long as the key's modulus in bytes. No length field is sent,
			// only the two header bytes.
			byte [] dst_packet = new byte[cipherText.length + 2];
			
			System.arraycopy(cipherText, 0, dst_packet, 2, cipherText.length);

			dst_packet[0] = (byte) 0xef;
			dst_packet[1] = dst_packet[0];
			
			out.write(dst_packet);
			sent_server_key = true;

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
	    }
		
		return 0;
	}
	
	/**
	 * Writes, unencrypted, a 7-byte frame with command 0 and zero lengths, using header bytes 1
	 * and 0 rather than the 0xE0 form, then closes the socket. If anything throws, closing the
	 * socket is still tried, and sent_server_key keeps its value.
	 */
	public void close() {
		try {
	        byte [] buffer = new byte[7];
	        
	        buffer[0] = 1;
	        buffer[1] = 0;
	        
	        int command = 0;
	        
	        buffer[2] = (byte) (((byte) (command >> 8)) & 0xff);
			buffer[3] = (byte) (command & 0xff);
	        
	        buffer[4] = 0;
	        
	        buffer[5] = 0;
	        
	        buffer[6] = 0;
	        
			out.write(buffer);

			socket.close();
			sent_server_key=false;

		} catch (Exception e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (Exception e2) {
			}
		}
	}
	
}
