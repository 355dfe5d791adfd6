/*
 * Drives HID devices through hid4java. scanDevices asks each matching device found by
 * enumerateDevices for an 8-byte identifier and records it in deviceMap, so it must run before any
 * other device call. Every other device method takes such an identifier, opens the device, and
 * sends a frame from buildFrame or buildSecureFrame through sendChunked in 60-byte reports. Where
 * a reply is expected it gathers it with readReport or readReportLong, then closes the device.
 * readRods and runPassthrough also relay traffic between the device and a Core channel, and
 * runPassthrough updates UpdateFrame and RegFrame from device messages. The shared timedOut flag
 * is cleared by each send and set when a read loop runs out of tries or the passthrough socket
 * closes.
 */
package com.prironex.hexnetconfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.filechooser.FileSystemView;

import org.hid4java.HidDevice;
import org.hid4java.HidDeviceInfo;
import org.hid4java.HidException;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.event.HidServicesEvent;

/**
 * The Class HexNetController.
 */
public class HexNetController implements HidServicesListener {
	/** The timed out. */
	public boolean timedOut = false;

	/** The device map. */
	private HashMap deviceMap = new HashMap();

	/** The net info. */
	HexNetInfo netInfo;

	/** The hid services. */
	private HidServices hidServices;

	/** The current device. */
	HidDevice currentDevice;

	/** The device attached. */
	boolean deviceAttached = false;

	/** The passthrough count. */
	int passthroughCount;

	/** The instance. */
	private static HexNetController instance = null;

	/**
	 * Instantiates a new hex net controller.
	 */
	public HexNetController() {
		new ArrayList();
		try {
			// A HidException is only logged, so hidServices stays null until enumerateDevices
			// fetches the services again. Registering the listener makes hidDeviceAttached,
			// hidDeviceDetached and hidFailure run on this controller.
			hidServices = HidManager.getHidServices();
			hidServices.addHidServicesListener(this);
		} catch (HidException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Gets the single instance of HexNetController.
	 *
	 * @return single instance of HexNetController
	 */
	public static HexNetController getInstance() {
		// Locking on the class makes the null check and the creation one step, so concurrent first
		// calls get the same controller. The constructor is public as well, so this shared
		// instance is only shared among callers that come through here.
		synchronized (HexNetController.class) {
			if (instance == null) {
				instance = new HexNetController();
			}
			return instance;
		}
	}

	/**
	 * Read mac address.
	 *
	 * @param identifier the identifier
	 * @return the string
	 */
	public final String readMacAddress(byte[] identifier) {
		HidDevice device = null;

		String ret = "";
		try {
			// deviceMap is keyed by byte arrays, which compare by identity, so only an array
			// object returned by scanDevices finds its device. Any other array, even with equal
			// contents, yields null; the cast-and-open then throws NullPointerException, the catch
			// logs it and the method returns its default, here an empty string. Every device
			// method below starts with this same lookup.
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();
			// The secure frame goes out as the four bytes 0x53, 4, 0xe2 and a checksum of 0x53 ^
			// 0x04 ^ 0xe2 = 0xB5.
			sendFrame(device, HexNetController.buildSecureFrame(new byte[] { (byte) 0xe2 }));

			int read = 0;
			byte[] buf = new byte[2000];

			// Only replies longer than 25 bytes are used, since the six address bytes come from
			// offsets 23 to 28; bytes 1, 2, 3, 4, 5, 6 there give "01:02:03:04:05:06". A shorter
			// or missing reply leaves the empty string.
			if ((read = HexNetController.readReportLong(device, buf)) > 25) {
				byte[] macId = Arrays.copyOfRange(buf, 23, 29);
				if (macId.length > 5)
					ret = String.format("%02X:%02X:%02X:%02X:%02X:%02X", macId[0] & 0xff, macId[1] & 0xff, macId[2] & 0xff, macId[3] & 0xff, macId[4] & 0xff, macId[5] & 0xff);

			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The device is closed inside the try and again here; the second close covers the path
		// where an exception skipped the first, and an error from closing an already closed handle
		// is ignored. The same double close ends most methods below.
		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return ret;
	}

	/**
	 * Read net info.
	 *
	 * @param identifier the identifier
	 * @return the hex net info
	 */
	public final HexNetInfo readNetInfo(byte[] identifier) {
		// Replaces the shared netInfo field, so a profile loaded earlier for writeNetInfo is
		// discarded; the object returned is that same field, also left in place for later calls.
		netInfo = new HexNetInfo();

		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			// Three secure queries run one after another on the same open device, each with its
			// own loop of at most 15 reads: command 2 for the firmware version, 0x15 for cbVersion
			// and 0xe1 for the network settings.
			byte[] sframe = HexNetController.buildSecureFrame(new byte[] { 2 });
			sendFrame(device, sframe);

			int timeoutcount = 0;
			int read = 0;

			byte[] buf = new byte[2000];

			boolean loop = true;
			// Each readReportLong call waits up to 300 ms for a report after a 10 ms pause, so a
			// silent device costs about 15 × 310 ms = 4.65 seconds per query before timedOut is
			// set.
			while (loop && timeoutcount < 15) {
				timeoutcount++;
				read = readReportLong(device, buf);
				if (read > 3)
					loop = false;
			}
			// The next sendFrame clears timedOut, so a timeout flagged for the first or second
			// query is wiped by the following send and the flag on return reflects only the third
			// query.
			if (timeoutcount == 15) {
				System.out.println("getv timeout");
				timedOut = true;
			}
			if (read > 0) {
				// A 24-bit big-endian value from bytes 3..5: bytes 1, 2, 3 give 0x010203 = 66051.
				netInfo.fwVersion = ((buf[3] & 0xff) << 16) | ((buf[4] & 0xff) << 8) | buf[5] & 0xff;
			}

			sframe = HexNetController.buildSecureFrame(new byte[] { 0x15 });
			sendFrame(device, sframe);

			timeoutcount = 0;
			read = 0;
			buf = new byte[2000];

			loop = true;
			while (loop && timeoutcount < 15) {
				timeoutcount++;
				read = readReportLong(device, buf);
				if (read > 4)
					loop = false;
			}
			if (timeoutcount == 15) {
				System.out.println("getv timeout");
				timedOut = true;
			}

			if (read > 0) {
				// Here byte 5 is the middle byte and byte 4 the low one, and the result is then
				// shifted left by 8: bytes 3..5 = 1, 2, 3 give 0x010302, stored as 0x01030200.
				netInfo.cbVersion = ((buf[3] & 0xff) << 16) | ((buf[5] & 0xff) << 8) | buf[4] & 0xff;
				netInfo.cbVersion = netInfo.cbVersion << 8;
			}

			sframe = HexNetController.buildSecureFrame(new byte[] { (byte) 0xe1 });
			sendFrame(device, sframe);

			timeoutcount = 0;
			read = 0;
			buf = new byte[2000];

			loop = true;
			while (loop && timeoutcount < 15) {
				timeoutcount++;
				read = readReportLong(device, buf);
				if (read > 4)
					loop = false;
			}
			if (timeoutcount == 15) {
				System.out.println("getv timeout");
				timedOut = true;
			}

			if (read > 0) {
				// The reply holds a 32-byte SSID at 3..34, decoded with the platform charset and
				// cut at the first NUL, then mode, IP mode, three 4-byte addresses at 37, 41 and
				// 45, the security type at 49, the key index at 50 and a 16-byte hostname at
				// 52..67.
				netInfo.ssid = new String(Arrays.copyOfRange(buf, 3, 35));
				int nulIndex = netInfo.ssid.indexOf(0);
				if (nulIndex > 0)
					netInfo.ssid = netInfo.ssid.substring(0, nulIndex);
				netInfo.mode = buf[35];
				netInfo.ipMode = buf[36];
				netInfo.ipAddress = Arrays.copyOfRange(buf, 37, 41);
				netInfo.subnetMask = Arrays.copyOfRange(buf, 41, 45);
				netInfo.gateway = Arrays.copyOfRange(buf, 45, 49);
				netInfo.securityType = buf[49];
				netInfo.keyIndex = buf[50];

				netInfo.hostname = Arrays.copyOfRange(buf, 52, 68);

			}

			System.out.println("got net info");

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return netInfo;
	}

	/**
	 * Sets the USB mode.
	 *
	 * @param identifier the identifier
	 * @param mode 1 for mass storage, 0 for HID
	 * @return the int
	 */
	public final int setUsbMode(byte[] identifier, byte mode) {
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			try {
				// A 50 ms pause separates opening the device from sending the mode frame.
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			// The secure frame is 0x53, 5, 0x61, mode and a checksum; no reply is read.
			byte[] sframe = HexNetController.buildSecureFrame(new byte[] { 0x61, mode });
			sendFrame(device, sframe);

			// Clearing the reference after a successful send makes the null check below skip
			// close, so the handle is left open. Only when the send itself throws is the handle
			// still set and closed below.
			device = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (device != null)
				device.close();
		} catch (Exception e) {
		}

		System.gc();

		// Returns 0 on every path, whether or not the frame went out.
		return 0;
	}

	/**
	 * Write serial number.
	 *
	 * @param identifier the identifier
	 * @param serial the serial
	 * @return the int
	 */
	public final int writeSerialNumber(byte[] identifier, int serial) {
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			// Layout used by the write commands: byte 0 is 1, bytes 1..2 the address, bytes 3..4
			// the command, bytes 5 and 6 both the payload length, and the payload from byte 7.
			// This 149-byte frame becomes 152 bytes after buildFrame and goes out as three reports
			// of 60, 60 and 32 bytes.
			byte[] frame = new byte[149];
			frame[0] = 1; //wframe
			frame[1] = 0; //address
			frame[2] = 0; //address
			frame[3] = 0x26; //command
			frame[4] = 0; //command
			frame[5] = 4; //datalen
			frame[6] = 4; //datalen
			//fill data
			frame[7] = (byte) (serial >>> 24);
			// The serial is stored big-endian in bytes 7..10: 0x01020304 gives 1, 2, 3, 4. The
			// remaining bytes up to 148 stay zero and are sent as well.
			frame[8] = (byte) (serial >> 16);
			frame[9] = (byte) (serial >> 8);
			frame[10] = (byte) (serial);

			sendFrame(device, HexNetController.buildFrame(frame));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			// Each write command ends with this seven-byte frame 3, 2, 0, 0, 0, 0, 0, sent 50 ms
			// after the request and followed by another 50 ms pause before the device is closed.
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		// Returns 0 on every path; a failure shows up only as a logged stack trace.
		return 0;
	}

	/**
	 * Write cloud profile.
	 *
	 * @param identifier the identifier
	 * @param username the user name
	 * @param email the email
	 * @param password the password
	 * @param featureCode the feature code
	 * @param level the account level
	 * @return the int
	 */
	public final int writeCloudProfile(byte[] identifier, String username, String email, char[] password, int featureCode, byte level) {
		int i, z;
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			// All strings are encoded as UTF-8 before sizing, so every length is in bytes, not
			// characters; the password chars are first turned into a String for this.
			byte[] usernameB = username.getBytes("UTF-8");
			byte[] emailB = email.getBytes("UTF-8");
			String passwordS = new String(password);
			byte[] passwordB = passwordS.getBytes("UTF-8");
			// Size budget: the three strings, three length bytes counted within 4+1, a 4-byte feature code
			// and a level byte. With username "ab", email "x" and password "k": len = 9, the frame is
			// 19 bytes, z ends at 19, and datalen = 12.
			int len = usernameB.length + emailB.length + passwordB.length + 4 + 1;

			byte[] frame = new byte[10 + len];
			frame[0] = 1; //wframe
			frame[1] = 0; //address
			frame[2] = 0; //address
			frame[3] = 0x32; //command
			frame[4] = 0; //command
			// Each string is written as a one-byte length followed by its bytes, the username
			// length sitting at byte 7; a string of 256 bytes or more wraps its length byte.
			frame[7] = (byte) (usernameB.length); //datalen

			z = 8;
			for (i = 0; i < usernameB.length; i++, z++)
				frame[z] = usernameB[i];

			frame[z] = (byte) (emailB.length);
			z++;
			for (i = 0; i < emailB.length; i++, z++)
				frame[z] = emailB[i];

			frame[z] = (byte) (passwordB.length);
			z++;
			for (i = 0; i < passwordB.length; i++, z++)
				frame[z] = passwordB[i];

			//feature code
			frame[z] = (byte) (featureCode >>> 24);
			z++;
			frame[z] = (byte) (featureCode >> 16);
			z++;
			frame[z] = (byte) (featureCode >> 8);
			z++;
			frame[z] = (byte) (featureCode);
			z++;
			//level
			frame[z] = level;
			z++;

			// z counts the bytes written, so z - 7 is the payload from the username length at 7
			// through the level byte. The frame is sized to fit exactly, so z here equals
			// frame.length.
			frame[5] = (byte) (z - 7); //datalen
			frame[6] = (byte) (z - 7); //datalen

			sendFrame(device, HexNetController.buildFrame(frame));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return 0;
	}

	/**
	 * Write name.
	 *
	 * @param identifier the identifier
	 * @param name the name
	 * @return the int
	 */
	public final int writeName(byte[] identifier, String name) {
		int z;
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			// The name is encoded as UTF-8 and only its first 16 bytes are kept.
			byte[] nameB = name.getBytes("UTF-8");
			int len = nameB.length;
			if (len > 16)
				len = 16;

			// The 26-byte frame is always sent whole: with the name "Lab", len is 3, bytes 8..10
			// hold it, datalen is 4 and bytes 11..25 stay zero.
			byte[] frame = new byte[26];
			frame[0] = 1; //wframe
			frame[1] = 0; //address
			frame[2] = 0; //address
			frame[3] = 0x39; //command
			frame[4] = 0; //command
			frame[7] = (byte) len; //datalen

			System.arraycopy(nameB, 0, frame, 8, len);
			z = 8 + len;

			frame[5] = (byte) (z - 7); //datalen
			frame[6] = (byte) (z - 7); //datalen

			sendFrame(device, HexNetController.buildFrame(frame));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return 0;
	}

	/**
	 * Write customer data.
	 *
	 * @param identifier the identifier
	 * @param name the name
	 * @param email the email
	 * @param phone the phone
	 * @param address2 the address2
	 * @param featureCode the feature code
	 * @return the int
	 */
	public final int writeCustomerData(byte[] identifier, String name, String email, String phone, String address2, int featureCode) {
		int i, z;
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			byte[] nameB = name.getBytes("UTF-8");
			byte[] emailB = email.getBytes("UTF-8");
			byte[] phoneB = phone.getBytes("UTF-8");
			byte[] address2B = address2.getBytes("UTF-8");
			// Each of the four strings is prefixed by a one-byte length. The feature code follows
			// as a 4-byte big-endian value.
			int len = nameB.length + emailB.length + phoneB.length + address2B.length + 5;

			// The frame is sized so that z ends exactly at its end: name "Al", email "a@b", phone
			// "1" and an empty address2 give a 21-byte frame, z of 21 and datalen 14.
			byte[] frame = new byte[10 + len];
			frame[0] = 1; //wframe
			frame[1] = 0; //address
			frame[2] = 0; //address
			frame[3] = 0x36; //command
			frame[4] = 0; //command
			frame[7] = (byte) nameB.length; //datalen

			z = 8;
			for (i = 0; i < nameB.length; i++, z++)
				frame[z] = nameB[i];

			System.out.println("nl1: " + name.length() + " nl2: " + nameB.length);
			frame[z] = (byte) emailB.length;
			z++;
			for (i = 0; i < emailB.length; i++, z++)
				frame[z] = emailB[i];

			frame[z] = (byte) phoneB.length;
			z++;
			for (i = 0; i < phoneB.length; i++, z++)
				frame[z] = phoneB[i];

			frame[z] = (byte) address2B.length;
			z++;
			for (i = 0; i < address2B.length; i++, z++)
				frame[z] = address2B[i];

			//feature code
			frame[z] = (byte) (featureCode >>> 24);
			z++;
			frame[z] = (byte) (featureCode >> 16);
			z++;
			frame[z] = (byte) (featureCode >> 8);
			z++;
			frame[z] = (byte) (featureCode);
			z++;

			// z - 7 covers everything from the name length at byte 7 through the last feature code
			// byte.
			frame[5] = (byte) (z - 7); //datalen
			frame[6] = (byte) (z - 7); //datalen

			sendFrame(device, HexNetController.buildFrame(frame));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return 0;
	}

	/**
	 * Write city info.
	 *
	 * @param identifier the identifier
	 * @param city the city
	 * @param state the state
	 * @param address the address
	 * @param postal the postal
	 * @param countryCode the country code
	 * @param company the company
	 * @param featureCode the feature code
	 * @return the int
	 */
	public final int writeCityInfo(byte[] identifier, String city, String state, String address, String postal, String countryCode, String company, int featureCode) {
		int i, z;
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			byte[] cityB = city.getBytes("UTF-8");
			byte[] stateB = state.getBytes("UTF-8");
			byte[] addressB = address.getBytes("UTF-8");
			byte[] postalB = postal.getBytes("UTF-8");
			byte[] companyB = company.getBytes("UTF-8");
			// len adds countryCode's character count, yet only two bytes of it are written below,
			// so the frame ends with that many zero bytes past z, which are sent but not counted
			// in datalen. City "A", state "B", address "C", postal "12", country "IT" and an empty
			// company give a 25-byte frame, z ending at 23 and datalen 16.
			int len = cityB.length + stateB.length + addressB.length + postalB.length + companyB.length + countryCode.length() + 5 + 3;

			byte[] frame = new byte[10 + len];
			frame[0] = 1; //wframe
			frame[1] = 0; //address
			frame[2] = 0; //address
			frame[3] = 0x37; //command
			frame[4] = 0; //command

			System.out.println("city:" + city);
			frame[7] = (byte) cityB.length; //datalen

			z = 8;
			for (i = 0; i < cityB.length; i++, z++)
				frame[z] = cityB[i];

			frame[z] = (byte) stateB.length;
			z++;
			for (i = 0; i < stateB.length; i++, z++)
				frame[z] = stateB[i];

			frame[z] = (byte) addressB.length;
			z++;
			for (i = 0; i < addressB.length; i++, z++)
				frame[z] = addressB[i];

			frame[z] = (byte) postalB.length;
			z++;
			for (i = 0; i < postalB.length; i++, z++)
				frame[z] = postalB[i];

			// The country code is encoded with the platform charset and written as exactly two
			// bytes without a length prefix. A code shorter than two bytes throws here; the catch
			// logs it and nothing is sent.
			byte[] countryCodeB = countryCode.getBytes();
			frame[z++] = countryCodeB[0];
			frame[z++] = countryCodeB[1];

			frame[z] = (byte) companyB.length;
			z++;
			for (i = 0; i < companyB.length; i++, z++)
				frame[z] = companyB[i];

			//feature code
			frame[z] = (byte) (featureCode >>> 24);
			z++;
			frame[z] = (byte) (featureCode >> 16);
			z++;
			frame[z] = (byte) (featureCode >> 8);
			z++;
			frame[z] = (byte) (featureCode);
			z++;

			frame[5] = (byte) (z - 7); //datalen
			frame[6] = (byte) (z - 7); //datalen

			sendFrame(device, HexNetController.buildFrame(frame));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return 0;
	}

	/**
	 * Write DS version.
	 *
	 * @param identifier the identifier
	 * @param dsVersion the dsVersion
	 * @return the int
	 */
	public final int writeDsVersion(byte[] identifier, int dsVersion) {
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			// Same 149-byte layout as writeSerialNumber under command 0x27, with dsVersion
			// big-endian in bytes 7..10.
			byte[] frame = new byte[149];
			frame[0] = 1; //wframe
			frame[1] = 0; //address
			frame[2] = 0; //address
			frame[3] = 0x27; //command
			frame[4] = 0; //command
			frame[5] = 4; //datalen
			frame[6] = 4; //datalen
			//fill data
			frame[7] = (byte) (dsVersion >>> 24);
			frame[8] = (byte) (dsVersion >> 16);
			frame[9] = (byte) (dsVersion >> 8);
			frame[10] = (byte) (dsVersion);

			sendFrame(device, HexNetController.buildFrame(frame));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return 0;
	}

	/**
	 * Update rod versions.
	 *
	 * @param identifier the identifier
	 * @return the int
	 */
	public final int updateRodVersions(byte[] identifier) {
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			// Command 0x2b with a payload length of zero; the 149-byte frame is still sent whole
			// as three reports.
			byte[] frame = new byte[149];
			frame[0] = 1; //wframe
			frame[1] = 0; //address
			frame[2] = 0; //address
			frame[3] = 0x2b; //command
			frame[4] = 0; //command
			frame[5] = 0; //datalen
			frame[6] = 0; //datalen
			sendFrame(device, HexNetController.buildFrame(frame));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return 0;
	}

	/**
	 * Find drive path by id.
	 *
	 * @param id the id
	 * @return the string
	 */
	public static String findDrivePathById(int id) {
		// Candidates are gathered in a fixed order, mounts from /proc/mounts, then entries of
		// /Volumes, then the JVM's root directories, and the first path whose idfile matches wins.
		ArrayList paths = new ArrayList();

		try {
			// /proc/mounts exists on Linux; elsewhere the FileReader throws, the catch logs it and
			// the search goes on with the next source.
			BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));

			String line = bufferedReader.readLine();

			while (line != null) {
				// Fields are space separated: device, mount point, file system type and an option
				// list. A mount point is kept only when the line names a /dev/block/vold device
				// and none of the excluded paths or tmpfs.
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");

					String unused = tokens.nextToken(); //device
					String mountPoint = tokens.nextToken(); //mount point
					unused = tokens.nextToken(); //file system
					List flags = Arrays.asList(tokens.nextToken().split(",")); //flags
					flags.contains("ro");

					if (line.contains("/dev/block/vold") && !line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs"))

					{
						paths.add(mountPoint);
					}
				}
				line = bufferedReader.readLine();
			}

			bufferedReader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			FileSystemView fsv = FileSystemView.getFileSystemView();
			// /Volumes is resolved against the first file system root; where it does not exist,
			// list() returns null, the loop throws and the catch logs it without adding anything.
			File thisComputer = fsv.getChild(fsv.getRoots()[0], "/Volumes");
			// iterate over the mounted volumes
			String volumes[] = thisComputer.list();
			for (String volume : volumes) {
				String path = "/Volumes/" + volume + "/";
				System.out.println(path);
				paths.add(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//java access roots
		FileSystem fs = FileSystems.getDefault();
		// Root directories are added as given, such as "/" or "C:\", so the idfile path below
		// becomes "//idfile" or "C:\/idfile".
		Iterable<Path> rootPaths = fs.getRootDirectories();
		for (Path path : rootPaths) {
			paths.add(path.toString());
		}

		for (int i = 0; i < paths.size(); i++) {
			try {
				String path = (String) paths.get(i);
				// Only the first line of idfile is parsed, as a decimal int; a missing file, empty
				// file or non-numeric text is logged and the next path is tried.
				BufferedReader buffer = new BufferedReader(new FileReader(path + "/idfile"));
				String idStr = buffer.readLine();
				buffer.close();
				int dt = Integer.parseInt(idStr);
				if (dt == id) {
					return path;
				}
				System.out.println("id wrong " + dt + " " + id);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		// null when no candidate's idfile holds id.
		return null;
	}

	/**
	 * Read current profile.
	 *
	 * @param identifier the identifier
	 * @return the int
	 */
	public final int readCurrentProfile(byte[] identifier) {
		HidDevice device = null;
		byte state = 0;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();
			// A plain request rather than a secure one: the seven bytes 1, 0, 0, 0x15, 0, 0, 0 are
			// wrapped by buildFrame into ten bytes.
			byte[] frame = new byte[7];
			frame[0] = 1; //wframe
			frame[3] = 0x15; //command
			sendFrame(device, HexNetController.buildFrame(frame));

			int timeoutcount = 0;
			int read = 0;

			byte[] buf = new byte[2000];
			boolean loop = true;
			while (loop && timeoutcount < 15) {
				timeoutcount++;
				read = readReportLong(device, buf);
				if (read > 9) {
					// Replies to plain frames carry the command in bytes 4..5 and the payload from
					// byte 9; a read of ten bytes or more with another command is skipped and
					// still uses up a try.
					int cmd = (buf[4] << 8) | buf[5] & 0xff;
					System.out.println(cmd);
					if (cmd == 0x15 && read > 7) {
						// The state byte is signed, so 0xFF is returned as -1; without a matching
						// reply the method returns 0.
						state = buf[9];
						loop = false;
					}
				}

			}
			if (timeoutcount == 15) {
				System.out.println("get wifi profile timeout");
				timedOut = true;
			} else
				System.out.println("got wifi profile");

			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return state;

	}

	/**
	 * Sets the current profile.
	 *
	 * @param identifier the identifier
	 * @param profile the profile
	 */
	public final void setCurrentProfile(byte[] identifier, int profile) {
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();
			// Command 0x16 with a payload length of 1 in bytes 5 and 6 and the profile number at
			// byte 7, keeping only its low eight bits.
			byte[] frame = new byte[8];
			frame[0] = 1; //wframe
			frame[3] = 0x16; //command
			frame[5] = 1;
			frame[6] = 1;
			frame[7] = (byte) profile;
			sendFrame(device, HexNetController.buildFrame(frame));

			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

	}

	/**
	 * Changes a profile's priority.
	 *
	 * @param identifier the identifier
	 * @param profile the profile
	 * @param delta the change of its priority
	 */
	public final void changePriority(byte[] identifier, int profile, int delta) {
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();
			// Command 0x22 with a two-byte payload, profile at byte 7 and delta at byte 8, each
			// cut to one byte, so a delta of -1 goes out as 0xFF.
			byte[] frame = new byte[9];
			frame[0] = 1; //wframe
			frame[3] = 0x22; //command
			frame[5] = 2;
			frame[6] = 2;
			frame[7] = (byte) profile;
			frame[8] = (byte) delta;
			sendFrame(device, HexNetController.buildFrame(frame));

			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

	}

	/**
	 * Read wifi list.
	 *
	 * @param identifier the identifier
	 * @return the array list
	 */
	public final ArrayList readWifiList(byte[] identifier) {
		// An empty list comes back when the device is not found or sends nothing; entries are
		// gathered in reply order and sorted only at the end.
		ArrayList ret = new ArrayList();
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();
			sendFrame(device, HexNetController.buildSecureFrame(new byte[] { (byte) 0xe3 }));

			WifiEntry entry;
			boolean loop = true;
			byte[] buf = new byte[2000];
			ret = new ArrayList();
			int timeoutcount = 0;
			int read = 0;

			// Up to 40 reads, more than the 15 of the other queries, since one reply per network
			// is expected; the loop stops early only when the record whose index is total - 1
			// arrives.
			while (loop && timeoutcount < 40) {
				timeoutcount++;
				read = readReportLong(device, buf);
				if (read > 9) {
					// Secure replies echo the command in byte 2, so anything but 0xe3 is skipped;
					// bytes 3 and 4 are read as the record count and this record's index.
					byte cmd = buf[2];
					System.out.println(cmd);
					if (cmd == (byte) 0xe3 && read > 12) {
						byte total = buf[3];
						byte index = buf[4];
						// the last record of the list ends the loop
						if (index + 1 == total)
							loop = false;
						entry = new WifiEntry();
						// Names are 32 ASCII bytes at 5..36, cut at the first NUL; security is
						// byte 38 and strength byte 39 is read unsigned, so 0..255.
						entry.name = new String(Arrays.copyOfRange(buf, 5, 37), "ASCII");
						if (entry.name.indexOf(0) >= 0)
							entry.name = entry.name.substring(0, entry.name.indexOf(0));
						entry.security = buf[38];
						entry.strength = buf[39] & 0xff;
						ret.add(entry);
					}
				}

			}
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(50);
		} catch (Exception e1) {
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		WifiEntry seed = new WifiEntry();
		// Sorts by signal strength, then reverses, so the list comes back in
		// descending order of strength.
		Collections.sort(ret, new WifiEntryStrengthComparator(seed));
		Collections.reverse(ret);
		
		return ret;
	}

	/**
	 * Read versions.
	 *
	 * @param identifier the identifier
	 * @param fwVersion the FW version
	 * @param type the type
	 * @param blVersion the BL version
	 * @param cfbVersion the CFB version
	 * @return the int
	 */
	public final int readVersions(byte[] identifier, int[] fwVersion, byte[] type, int[] blVersion, int[] cfbVersion) {
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();
			// A single read with no retry loop; if nothing arrives, all four output arrays keep
			// their previous contents.
			sendFrame(device, HexNetController.buildSecureFrame(new byte[] { 0x14 }));

			int read = 0;
			byte[] buf = new byte[2000];

			if ((read = HexNetController.readReportLong(device, buf)) > 0) {
				// Each version is a 24-bit value whose two low bytes arrive swapped: bytes 3..5 =
				// 1, 2, 3 give fwVersion 0x010302. type comes from byte 6, blVersion from 7..9 and
				// cfbVersion from 10..12, packed the same way.
				fwVersion[0] = ((buf[3] & 0xff) << 16) | ((buf[5] & 0xff) << 8) | buf[4] & 0xff;
				type[0] = buf[6];
				blVersion[0] = ((buf[7] & 0xff) << 16) | ((buf[9] & 0xff) << 8) | buf[8] & 0xff;
				cfbVersion[0] = ((buf[10] & 0xff) << 16) | ((buf[12] & 0xff) << 8) | buf[11] & 0xff;
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return 0;
	}

	/**
	 * Read CB version.
	 *
	 * @param identifier the identifier
	 * @param cbVersion the CB version
	 * @return the int
	 */
	public final int readCbVersion(byte[] identifier, int[] cbVersion) {
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();
			sendFrame(device, HexNetController.buildSecureFrame(new byte[] { 0x15 }));

			int read = 0;
			byte[] buf = new byte[2000];

			if ((read = HexNetController.readReportLong(device, buf)) > 0) {
				// Packed like readVersions, without the extra 8-bit shift readNetInfo applies to
				// the answer to the same command: bytes 1, 2, 3 give 0x010302.
				cbVersion[0] = ((buf[3] & 0xff) << 16) | ((buf[5] & 0xff) << 8) | buf[4] & 0xff;
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return 0;
	}

	/**
	 * Read ds version.
	 *
	 * @param identifier the identifier
	 * @param dsVersion the ds version
	 * @return the int
	 */
	public final int readDsVersion(byte[] identifier, int[] dsVersion) {
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();
			byte[] frame = new byte[7];
			frame[0] = 1; //wframe
			frame[3] = 0x25; //command
			sendFrame(device, HexNetController.buildFrame(frame));

			int timeoutcount = 0;
			int read = 0;

			byte[] buf = new byte[2000];
			boolean loop = true;
			while (loop && timeoutcount < 15) {
				timeoutcount++;
				read = readReportLong(device, buf);
				if (read > 9) {
					int cmd = (buf[4] << 8) | buf[5] & 0xff;
					System.out.println(cmd);
					if (cmd == 0x25 && read > 7) {
						// A full 32-bit big-endian value from bytes 9..12: bytes 0, 0, 1, 2 give
						// 258.
						dsVersion[0] = (buf[9] & 0xff) << 24 | (buf[10] & 0xff) << 16 | (buf[11] & 0xff) << 8 | (buf[12] & 0xff);
						loop = false;
					}
				}

			}
			if (timeoutcount == 15) {
				System.out.println("get ds ver timeout");
				timedOut = true;
			} else
				System.out.println("got ds ver");

			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return 0;
	}

	/**
	 * Read rods state.
	 *
	 * @param identifier the identifier
	 * @param rods the rods state
	 * @return the int
	 */
	public final int readRodsState(byte[] identifier, int[] rods) {
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();
			byte[] frame = new byte[7];
			frame[0] = 1; //wframe
			frame[3] = 0x2c; //command
			sendFrame(device, HexNetController.buildFrame(frame));

			int timeoutcount = 0;
			int read = 0;

			byte[] buf = new byte[2000];
			boolean loop = true;
			while (loop && timeoutcount < 15) {
				timeoutcount++;
				read = readReportLong(device, buf);
				if (read > 9) {
					int cmd = (buf[4] << 8) | buf[5] & 0xff;
					System.out.println(cmd);
					if (cmd == 0x2c && read > 7) {
						// One unsigned byte at offset 9, so 0..255; without a matching reply
						// rods[0] keeps its value.
						rods[0] = buf[9] & 0xff;
						loop = false;
					}
				}

			}
			if (timeoutcount == 15) {
				System.out.println("get rods timeout");
				timedOut = true;
			}

			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return 0;
	}

	/**
	 * Read rods.
	 *
	 * @param identifier the identifier
	 * @return 0 when data was received, -1 otherwise
	 */
	public final int readRods(byte[] identifier) {
		HidDevice device = null;
		int received = 0;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();
			// currentDevice is set before the DeviceReadLoop thread starts; that thread is handed
			// this controller and so can reach the open device through the field.
			currentDevice = device;

			byte[] frame = new byte[7];
			frame[0] = 1; //wframe
			frame[3] = 0x2a; //command
			sendFrame(device, HexNetController.buildFrame(frame));

			byte[] buf = new byte[2000];

			Thread forwarder = new Thread(new DeviceReadLoop(this));
			forwarder.start();

			int timeoutcount = 0;
			// Uses readReport, with a 4 ms read timeout and 1 ms pauses, so each pass is short.
			// Each forwarded packet pulls the counter back to 2 once it is above 4, so the loop
			// keeps running while packets arrive and ends after about 498 passes without one.
			while (timeoutcount < 500) {
				timeoutcount++;
				int read = readReport(device, buf);
				System.out.println("bytes read:" + read);
				if (read > 9) {
					int cmd = (buf[4] << 8) | buf[5] & 0xff;
					// Byte 8 holds the payload length counted from byte 9, so one read may carry a
					// second message: with 60 bytes read and datalen 40, end is 49, the first
					// packet's data is bytes 16..48 and bytes 49..59 are treated as the start of
					// the next message.
					int datalen = buf[8] & 0xff;
					int end = read;
					if (datalen + 9 < read)
						end = datalen + 9;
					System.out.println(cmd);
					if (cmd == 0x28 && read > 7) {
						Core channel = Core.get_instance();
						// The packet id is big-endian in bytes 11..12, and the data from byte 16
						// up to end goes to Core under that id.
						int packetId = ((buf[11] & 0xff) << 8) | buf[12] & 0xff;
						byte[] data = Arrays.copyOfRange(buf, 16, end);
						channel.send_packet_tcp(packetId, data, data.length);
						if (end < read) {
							byte[] next = Arrays.copyOfRange(buf, end, read);
							int nextCmd = (next[4] << 8) | next[5] & 0xff;
							// Only one trailing message is handled per read; bytes past its end
							// are not parsed.
							if (nextCmd == 0x28 && read > 7) {
								int secondId = ((next[11] & 0xff) << 8) | next[12] & 0xff;
								byte[] secondData = Arrays.copyOfRange(next, 16, (next[8] & 0xff) + 9);
								channel.send_packet_tcp(secondId, secondData, secondData.length);
							}
						}
						received = 1;
						if (timeoutcount > 4)
							timeoutcount = 2;
					}
				}
				// every 100th pass sends an empty type 8 packet to the proxy
				if (timeoutcount % 100 == 0)
					Core.get_instance().send_packet_tcp(8, new byte[0], 0);
			}
			// The forwarding thread is stopped as soon as the loop ends, before the closing frame
			// goes to the device.
			forwarder.stop();
			if (timeoutcount == 500)
				System.out.println("get rods timeout");
			else
				System.out.println("got rods ver");

			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		// -1 when no message with command 0x28 was forwarded, 0 otherwise.
		if (received == 0)
			return -1;

		return 0;
	}

	/**
	 * Read customer info.
	 *
	 * @param identifier the identifier
	 * @param firstLine the first line
	 * @param secondLine the second line
	 * @param thirdLine the third line
	 * @param fourthLine the fourth line
	 * @return the int
	 */
	public final int readCustomerInfo(byte[] identifier, String[] firstLine, String[] secondLine, String[] thirdLine, String[] fourthLine) {
		// Also resets the shared netInfo field, discarding any profile loaded for writeNetInfo.
		netInfo = new HexNetInfo();

		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			byte[] frame = new byte[7];
			frame[0] = 1; //wframe
			frame[3] = 0x34; //command
			sendFrame(device, HexNetController.buildFrame(frame));

			int timeoutcount = 0;
			int read = 0;

			byte[] buf = new byte[2000];
			while (timeoutcount < 15) {
				timeoutcount++;
				read = readReportLong(device, buf);
				// Replies of 24 bytes or less, or with another command, are skipped and still use
				// up a try; the first match fills the outputs and breaks out.
				if (read <= 24)
					continue;
				int cmd = (buf[4] << 8) | buf[5] & 0xff;
				System.out.println(cmd);
				if (cmd != 0x34 || read <= 3)
					continue;
				// The 40 bytes at 9..48 are decoded with the platform charset and split on
				// newlines into at most four lines. Each array's first element is set only when
				// that line exists, and the text is not cut at a NUL, so padding stays in the last
				// line read.
				String text = new String(Arrays.copyOfRange(buf, 9, 49));
				Scanner scanner = new Scanner(text);
				scanner.useDelimiter("\n");
				if (scanner.hasNext())
					firstLine[0] = scanner.next();
				if (scanner.hasNext())
					secondLine[0] = scanner.next();
				if (scanner.hasNext())
					thirdLine[0] = scanner.next();
				if (scanner.hasNext())
					fourthLine[0] = scanner.next();
				break;
			}
			if (timeoutcount == 15) {
				System.out.println("get cust timeout");
				timedOut = true;
			} else
				System.out.println("got cust");

			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return 0;
	}

	/**
	 * Read id.
	 *
	 * @param identifier the identifier
	 * @param id the device ID
	 * @param idLength the ID length
	 * @return the int
	 */
	public final int readId(byte[] identifier, byte[][] id, int[] idLength) {
		// Resets netInfo as readCustomerInfo does.
		netInfo = new HexNetInfo();

		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();
			
			byte[] frame = new byte[7];
			frame[0] = 1; //wframe
			frame[3] = 0x17; //command
			sendFrame(device, HexNetController.buildFrame(frame));

			int timeoutcount = 0;
			int read = 0;

			byte[] buf = new byte[2000];
			boolean loop = true;
			while (loop && timeoutcount < 15) {
				timeoutcount++;
				read = readReportLong(device, buf);
				if (read > 24) {
					int cmd = (buf[4] << 8) | buf[5] & 0xff;
					System.out.println(cmd);
					if (cmd == 0x17 && read > 12) {
						// id receives the 24 bytes at 9..32 as a new array, and idLength is 32-bit
						// big-endian from 33..36, so 0, 0, 0, 16 gives 16.
						id[0] = Arrays.copyOfRange(buf, 9, 33);
						idLength[0] = (buf[33] & 0xff) << 24 | (buf[34] & 0xff) << 16 | (buf[35] & 0xff) << 8 | (buf[36] & 0xff);
						loop = false;
					}
				}

			}
			if (timeoutcount == 15) {
				System.out.println("get id timeout");
				timedOut = true;
			} else
				System.out.println("got id");

			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();

		return 0;
	}

	/**
	 * Read wifi profile.
	 *
	 * @param identifier the identifier
	 * @param num the num
	 * @return the hex net info
	 */
	public final HexNetInfo readWifiProfile(byte[] identifier, int num) {
		this.netInfo = new HexNetInfo();

		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			byte[] frame = new byte[8];
			frame[0] = 1; //wframe
			frame[3] = 0x13; //command
			// Command 0x13 with the profile number as its one payload byte.
			frame[5] = 1;
			frame[6] = 1;
			frame[7] = (byte) num;
			sendFrame(device, HexNetController.buildFrame(frame));

			int timeoutcount = 0;
			int read = 0;

			byte[] buf = new byte[2000];
			boolean loop = true;
			while (loop && timeoutcount < 15) {
				timeoutcount++;
				read = readReportLong(device, buf);
				if (read > 9) {
					int cmd = (buf[4] << 8) | buf[5] & 0xff;
					System.out.println(cmd);
					if (cmd == 0x13 && read > 12) {
						// Each field sits one byte later than in the frame writeNetInfo builds:
						// SSID at 9..40, mode 41, IP mode 42, addresses at 43, 47 and 51, security
						// type 55, key index 69, hostname 134..149 and priority 150.
						netInfo.ssid = new String(Arrays.copyOfRange(buf, 9, 41));
						int nulIndex = netInfo.ssid.indexOf(0);
						if (nulIndex > 0)
							netInfo.ssid = netInfo.ssid.substring(0, nulIndex);
						netInfo.mode = buf[41];
						netInfo.ipMode = buf[42];
						netInfo.ipAddress = Arrays.copyOfRange(buf, 43, 47);
						netInfo.subnetMask = Arrays.copyOfRange(buf, 47, 51);
						netInfo.gateway = Arrays.copyOfRange(buf, 51, 55);
						netInfo.securityType = buf[55];

						// For type 1 the key length comes from byte 70 and that many bytes are
						// taken from 56, so a length of 5 yields bytes 56..60; other types take
						// all 63 bytes at 71..133 without trimming.
						if (netInfo.securityType == 1) {
							byte keyLength = buf[70];
							netInfo.key = Arrays.copyOfRange(buf, 56, keyLength + 47 + 9);
						} else {
							netInfo.key = Arrays.copyOfRange(buf, 71, 134);
						}

						netInfo.keyIndex = buf[69];

						netInfo.hostname = Arrays.copyOfRange(buf, 134, 150);

						// The requested number is stored, not one read from the reply.
						netInfo.profileNumber = (byte) num;
						netInfo.priority = buf[150];

						loop = false;
					}
				}

			}
			if (timeoutcount == 15) {
				System.out.println("get wifi profile timeout");
				timedOut = true;
			} else
				System.out.println("got wifi profile");

			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();
		return netInfo;
	}

	/**
	 * Write net info.
	 *
	 * @param identifier the identifier
	 * @param slot the slot
	 */
	public final void writeNetInfo(byte[] identifier, int slot) {
		int i;
		HidDevice device = null;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			byte[] frame = new byte[149];
			frame[0] = 1; //wframe
			frame[1] = 0; //address
			frame[2] = 0; //address
			frame[3] = 0x14; //command
			frame[4] = 0; //command
			// 0x8e = 142, the 149-byte frame minus its seven header bytes.
			frame[5] = (byte) 0x8e; //datalen
			frame[6] = (byte) 0x8e; //datalen
			//fill data
			frame[7] = (byte) slot; //slot
			// Everything comes from the shared netInfo field, so it must hold a filled-in profile;
			// readNetInfo, readWifiProfile, readCustomerInfo and readId each replace it. Byte 7 is
			// the slot and the SSID, in the platform charset, starts at 8 with room for 32 bytes
			// before mode at 40.
			byte[] ssid = netInfo.ssid.getBytes();
			System.arraycopy(ssid, 0, frame, 8, ssid.length);
			frame[40] = netInfo.mode;
			frame[41] = netInfo.ipMode;
			System.arraycopy(netInfo.ipAddress, 0, frame, 42, 4);
			System.arraycopy(netInfo.subnetMask, 0, frame, 46, 4);
			System.arraycopy(netInfo.gateway, 0, frame, 50, 4);
			frame[54] = netInfo.securityType;

			byte[] key = netInfo.key;

			// a key that is still hex text is converted to raw bytes
			if (netInfo.securityType == 1 && !netInfo.passphrase) {
				// With type 1 and passphrase false, key holds hex text and is packed two
				// characters per byte: "0A1B2C3D4E" becomes the 5 bytes 0x0A, 0x1B, 0x2C, 0x3D,
				// 0x4E.
				key = new byte[netInfo.key.length / 2];
				for (i = 0; i < netInfo.key.length / 2; i++)
					key[i] = (byte) Integer.parseInt((char) netInfo.key[2 * i] + "" + (char) netInfo.key[2 * i + 1], 16);
			}

			if (netInfo.securityType == 1) {
				System.arraycopy(key, 0, frame, 55, key.length);
				// Type 1 puts the key at 55, the key index at 68 and a length marker at 69 that is
				// 5 for a 5-byte key and 13 for any other length; type 2 puts the key at 70; other
				// types send no key.
				frame[68] = netInfo.keyIndex;
				if (key.length == 5)
					frame[69] = 5;
				else
					frame[69] = 13;
			}
			if (netInfo.securityType == 2) {
				System.arraycopy(key, 0, frame, 70, key.length);
			}

			// The hostname goes to 133; 16 bytes end exactly at the frame's last byte, 148.
			System.arraycopy(netInfo.hostname, 0, frame, 133, netInfo.hostname.length);

			// key and password bytes are left out of the dump
			for (i = 0; i < 55; i++) {
				String sHex = String.format("%02X", frame[i] & 0xff);
				System.out.print(sHex);
			}
			System.out.print("\n");

			sendFrame(device, HexNetController.buildFrame(frame));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));
			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			device.close();
		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Run passthrough.
	 *
	 * @param identifier the identifier
	 * @param protocol the protocol
	 * @return the int
	 */
	public final int runPassthrough(byte[] identifier, int protocol) {
		HidDevice device = null;
		// passthroughCount counts device reads that returned data during this run and restarts at
		// zero on each call.
		passthroughCount = 0;

		try {
			device = ((HidDeviceInfoWrapper) deviceMap.get(identifier)).open();

			//start passthrough
			Core channel = Core.get_instance();

			byte[] proxybuf = new byte[10000];
			byte[] devbuf = new byte[2000];

			// The reader thread keeps the 10000-byte proxybuf given here; the loop below rebinds
			// its local proxybuf to fresh 2000-byte arrays, which the reader never sees.
			DeviceResponseReader responseReader = new DeviceResponseReader(this, channel, proxybuf, device);

			Thread dr = new Thread(responseReader);
			dr.start();

			byte[] frame = new byte[7];
			frame[0] = 1; //wframe
			// The 16-bit protocol number goes big-endian into bytes 2..3, the address position of
			// the plain frame, while the command bytes stay zero.
			frame[2] = (byte) ((protocol >> 8) & 0xff); //address
			frame[3] = (byte) (protocol & 0xff); //address
			sendFrame(device, HexNetController.buildFrame(frame));

			int read = 0;
			int recBuffIndex = 0;
			byte[] recBuff = null;
			byte[] recBuffer = null;

			int timeoutcount = 0;

			// Only reads without data count toward the 2000-pass limit, since a pass with data
			// undoes its own increment. With readReportLong waiting up to 300 ms plus 10 ms, 2000
			// silent passes last about ten minutes. The loop also ends when the channel socket
			// closes or on command 1208.
			while (timeoutcount < 2000) {
				timeoutcount++;

				// A closed socket sets timedOut, which makes the method return -2.
				if (channel.socket.isClosed()) {
					timedOut = true;
					System.out.println("passthrough closed 1");
					break;
				}

				read = readReportLong(device, devbuf);
				
				if (read > 1) {
					timeoutcount--;
					passthroughCount++;
					System.out.println(passthroughCount);
					proxybuf = new byte[2000];
					// Drops the first two bytes and the last byte of the gathered read, so
					// proxybuf[0] is the message's type byte.
					System.arraycopy(devbuf, 2, proxybuf, 0, read - 3);

					// A high nibble of 0xC or 0xD marks data for the proxy: bytes 2 and 3 are this
					// part's number and the part count, bytes 4..5 the part length including its
					// 6-byte header.
					if ((proxybuf[0] & 0xf0) == 0xd0 || (proxybuf[0] & 0xf0) == 0xc0) {
						int pn = proxybuf[2]; //pn
						int pc = proxybuf[3]; //pc
						int datalen = (proxybuf[4] << 8) | (proxybuf[5] & 0xff);

						if (datalen >= 6) {
							// Parts before the last are gathered in recBuff. Part 0 is copied
							// whole, header included, and its byte 3 is set to 1 so the joined
							// message declares a single part; later parts add only their data
							// after the header, capped at 6456 bytes in total.
							if (pn < (pc - 1)) {
								if (pn == 0) {
									recBuff = new byte[6456];
									System.arraycopy(proxybuf, 0, recBuff, 0, datalen);
									recBuff[3] = 1;
									recBuffIndex = datalen;
								} else {
									int partLength = datalen - 6;
									if ((recBuffIndex + partLength) > 6456)
										partLength = 6456 - recBuffIndex;
									System.arraycopy(proxybuf, 6, recBuff, recBuffIndex, partLength);
									recBuffIndex += partLength;
								}

							} else {
								// Three parts of lengths 60, 60 and 30 move recBuffIndex to 60,
								// 114 and 138; bytes 4..5 become 0x00 and 0x8A and 138 bytes are
								// written. A message with one part skips gathering and is written
								// as is, datalen bytes.
								if (pc > 1) {
									int partLength = datalen - 6;
									if ((recBuffIndex + partLength) > 6456)
										partLength = 6456 - recBuffIndex;
									System.arraycopy(proxybuf, 6, recBuff, recBuffIndex, partLength);
									recBuffIndex += partLength;

									// The reassembled header gets the total collected length in
									// bytes 4..5 before the message is written to the proxy. A
									// failed write ends the passthrough and returns -4.
									recBuff[4] = (byte) (recBuffIndex >> 8);
									recBuff[5] = (byte) (recBuffIndex);
									recBuffer = new byte[recBuffIndex];
									System.arraycopy(recBuff, 0, recBuffer, 0, recBuffIndex);
									recBuffIndex = 0;
									try {
										channel.out.write(recBuffer);
									} catch (Exception ewr) {
										ewr.printStackTrace();
										dr.stop();
										channel.close();
										device.close();
										return -4;
									}
								} else {
									recBuffer = new byte[datalen];
									System.arraycopy(proxybuf, 0, recBuffer, 0, datalen);
									try {
										channel.out.write(recBuffer);
									} catch (Exception ewr) {
										ewr.printStackTrace();
										dr.stop();
										channel.close();
										device.close();
										return -4;
									}
								}

							}
						} else {
							System.out.println("bad read");
						}

					} else {
						// A high nibble of 0xB marks UI messages, with the command in bytes 2..3
						// and arguments from byte 7.
						if ((proxybuf[0] & 0xf0) == 0xB0 && read > 7) {

							int cmd = ((proxybuf[2] & 0xff)) << 8 | (proxybuf[3] & 0xff);
							System.out.println(cmd);

							if (cmd == 1201 && read > 9) {

								// Text commands give a byte count at 7..8 and the text at 9; a
								// count of 0 instead means a 32-bit code at 9..12 that
								// messageForCode turns into text.
								int datalen = (proxybuf[7] & 0xff) << 8 | (proxybuf[8] & 0xff);
								if (datalen > 0) {
									String data = new String(Arrays.copyOfRange(proxybuf, 9, datalen + 9));
									UpdateFrame.instance.appendLog(data);
								} else {
									int code = (proxybuf[9] & 0xff) << 24 | (proxybuf[10] & 0xff) << 16 | (proxybuf[11] & 0xff) << 8 | (proxybuf[12] & 0xff);
									String data = messageForCode(code);
									UpdateFrame.instance.appendLog(data);

								}
							} else if (cmd == 1202 && read > 9) {

								int datalen = (proxybuf[7] & 0xff) << 8 | (proxybuf[8] & 0xff);
								if (datalen > 0) {
									String data = new String(Arrays.copyOfRange(proxybuf, 9, datalen + 9));
									UpdateFrame.instance.stageLabel.setText(data);
								} else {
									int code = (proxybuf[9] & 0xff) << 24 | (proxybuf[10] & 0xff) << 16 | (proxybuf[11] & 0xff) << 8 | (proxybuf[12] & 0xff);
									String data = messageForCode(code);
									UpdateFrame.instance.stageLabel.setText(data);

								}
							} else if (cmd == 1203 && read > 7) {

								int value = (proxybuf[7] & 0xff);
								// Progress values are one unsigned byte, 0..255.
								UpdateFrame.instance.stepProgress.setValue(value);

							} else if (cmd == 1204 && read > 9) {

								int datalen = (proxybuf[7] & 0xff) << 8 | (proxybuf[8] & 0xff);
								if (datalen > 0) {
									String data = new String(Arrays.copyOfRange(proxybuf, 9, datalen + 9));
									UpdateFrame.instance.errorLabel.setText(data);
								} else {
									int code = (proxybuf[9] & 0xff) << 24 | (proxybuf[10] & 0xff) << 16 | (proxybuf[11] & 0xff) << 8 | (proxybuf[12] & 0xff);
									String data = messageForCode(code);
									UpdateFrame.instance.errorLabel.setText(data);

								}
							} else if (cmd == 1205 && read > 7) {

								int value = (proxybuf[7] & 0xff);
								UpdateFrame.instance.blockProgress.setValue(value);

							} else if (cmd == 1206 && read > 9) {

								// Five 32-bit big-endian versions fill bytes 7..26 in the order
								// cb, fw, cfb, bl and ds before the frame redraws them.
								int cb = (proxybuf[7] & 0xff) << 24 | (proxybuf[8] & 0xff) << 16 | (proxybuf[9] & 0xff) << 8 | (proxybuf[10] & 0xff);
								int fw = (proxybuf[11] & 0xff) << 24 | (proxybuf[12] & 0xff) << 16 | (proxybuf[13] & 0xff) << 8 | (proxybuf[14] & 0xff);
								int cfb = (proxybuf[15] & 0xff) << 24 | (proxybuf[16] & 0xff) << 16 | (proxybuf[17] & 0xff) << 8 | (proxybuf[18] & 0xff);
								int bl = (proxybuf[19] & 0xff) << 24 | (proxybuf[20] & 0xff) << 16 | (proxybuf[21] & 0xff) << 8 | (proxybuf[22] & 0xff);
								int ds = (proxybuf[23] & 0xff) << 24 | (proxybuf[24] & 0xff) << 16 | (proxybuf[25] & 0xff) << 8 | (proxybuf[26] & 0xff);

								UpdateFrame.instance.cbVersion = cb;
								UpdateFrame.instance.fwVersion = fw;
								UpdateFrame.instance.cfbVersion = cfb;
								UpdateFrame.instance.blVersion = bl;
								UpdateFrame.instance.dsVersion = ds;
								UpdateFrame.instance.showVersions();

							} else if (cmd == 1207 && read > 9) {

								// element picks one of four UI components, and other values pick
								// none. visible and enabled use 1 for true, 2 for leave unchanged
								// and any other value for false; pack() runs only after a
								// visibility change.
								int element = proxybuf[7] & 0xff;
								int visible = proxybuf[8] & 0xff;
								int enabled = proxybuf[9] & 0xff;

								JComponent comp = null;
								if (element == 1)
									comp = UpdateFrame.instance.newVersionsPanel;
								else if (element == 2)
									comp = UpdateFrame.instance.downloadButton;
								else if (element == 3)
									comp = UpdateFrame.instance.stepProgress;
								else if (element == 4)
									comp = UpdateFrame.instance.blockProgress;
								if (comp != null) {
									if (visible != 2) {
										comp.setVisible(visible == 1 ? true : false);
										UpdateFrame.instance.pack();
									}
									if (enabled != 2)
										comp.setEnabled(enabled == 1 ? true : false);
								}
							} else if (cmd == 1208) {
								// Command 1208 leaves the loop the same way the pass limit does,
								// with timedOut unchanged.
								break;
							} else if (cmd == 1209 && read > 7) {

								int mode = proxybuf[7] & 0xff;
								int value = proxybuf[8] & 0xff;

								// Mode 1 stores value 1 or 99 as is and any other value as 2 in
								// RegFrame.state, while mode 2 copies the raw value into
								// RegFrame.status; both are skipped while RegFrame.instance is
								// null.
								if (mode == 1) {
									if (RegFrame.instance != null) {
										if (value == 1)
											RegFrame.instance.state = 1;
										else if (value == 99)
											RegFrame.instance.state = 99;
										else
											RegFrame.instance.state = 2;
									}
								} else if (mode == 2) {
									if (RegFrame.instance != null) {
										RegFrame.instance.status = value;
										System.out.println("status:" + value);
									}
								}

							} else if (cmd == 1210 && read > 7) {

								int mode = proxybuf[7] & 0xff;
								// Byte 8 is the text length and the text at 9 goes to the first or
								// second value and label by mode; a zero length changes nothing.
								int valuelen = proxybuf[8] & 0xff;
								String value = null;
								if (valuelen > 0) {
									value = new String(Arrays.copyOfRange(proxybuf, 9, valuelen + 9));
									if (mode == 1) {
										RegFrame.instance.firstValue = value;
										RegFrame.instance.firstLabel.setText(value);
									} else if (mode == 2) {
										RegFrame.instance.secondValue = value;
										RegFrame.instance.secondLabel.setText(value);
									}
								}

							} else if (cmd == 1211 && read > 7) {

								int mode = proxybuf[7] & 0xff;
								// Mode 0 answers with a 12-byte frame: address 4, command 0xbb,
								// payload length 5, byte 8 set to 3 and
								// HexNetConfigMain.requiredVersion as 24 bits big-endian in 9..11,
								// so 0x010203 is sent as 1, 2, 3.
								if (mode == 0) {
									int requiredVersion = HexNetConfigMain.requiredVersion;
									byte[] versionFrame = new byte[12];
									versionFrame[0] = 1; //wframe
									versionFrame[2] = 4; //address
									versionFrame[3] = (byte) 0xbb; //command
									versionFrame[5] = 5; //datalen
									versionFrame[6] = 5; //datalen
									//fill data
									versionFrame[8] = 3;

									versionFrame[9] = (byte) (requiredVersion >> 16);
									versionFrame[10] = (byte) (requiredVersion >> 8);
									versionFrame[11] = (byte) (requiredVersion);
									sendFrame(device, HexNetController.buildFrame(versionFrame));
								}

							}

						}

					}
				}

			}
			if (timeoutcount == 2000) {
				System.out.println("passthrough timeout 5");
			} else
				System.out.println("passthrough exit");

			// The reader thread is stopped and the channel closed before the closing frame goes to
			// the device.
			dr.stop();

			channel.close();

			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}
			// sendFrame clears timedOut, so the value from the loop is saved and ORed back in; a
			// closed socket therefore still yields -2.
			boolean tempTimedOut = timedOut;
			byte[] sframe = new byte[7];
			sframe[0] = 3;
			sframe[1] = 2;
			sendFrame(device, HexNetController.buildFrame(sframe));

			timedOut |= tempTimedOut;

			try {
				Thread.sleep(50);
			} catch (Exception ee) {
			}

			device.close();
			// Nulling the reference after close makes the last block skip a second close.
			device = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (device != null)
				device.close();
		} catch (Exception e) {
		}

		System.gc();

		// -2 when the loop ended on a closed channel socket; a failed write to the proxy has
		// already returned -4, and 0 covers the rest.
		if (timedOut)
			return -2;

		return 0;
	}

	/**
	 * Message for code.
	 *
	 * @param code the code
	 * @return the string
	 */
	private static String messageForCode(int code) {
		// Maps status codes 1..20 to localized texts; codes 5 and 10 share one key and any other
		// code yields an empty string.
		String msg = "";
		if (code == 1) {
			msg = Messages.getMessage("HexNetConfigMain.updateready");
		} else if (code == 2) {
			msg = Messages.getMessage("HexNetConfigMain.uptodate");
		} else if (code == 3) {
			msg = Messages.getMessage("HexNetConfigMain.done");
		} else if (code == 4) {
			msg = Messages.getMessage("HexNetConfigMain.errstatus");
		} else if (code == 5) {
			msg = Messages.getMessage("HexNetConfigMain.error");
		} else if (code == 6) {
			msg = Messages.getMessage("HexNetConfigMain.applyingudpateel");
		} else if (code == 7) {
			msg = Messages.getMessage("HexNetConfigMain.applyingupdate");
		} else if (code == 8) {
			msg = Messages.getMessage("HexNetConfigMain.settingup");
		} else if (code == 9) {
			msg = Messages.getMessage("HexNetConfigMain.downloadbl");
		} else if (code == 10) {
			msg = Messages.getMessage("HexNetConfigMain.error");
		} else if (code == 11) {
			msg = Messages.getMessage("HexNetConfigMain.downloadcfb");
		} else if (code == 12) {
			msg = Messages.getMessage("HexNetConfigMain.updatingcfb");
		} else if (code == 13) {
			msg = Messages.getMessage("HexNetConfigMain.downloadfw");
		} else if (code == 14) {
			msg = Messages.getMessage("HexNetConfigMain.updatingfw");
		} else if (code == 15) {
			msg = Messages.getMessage("HexNetConfigMain.downloadcb");
		} else if (code == 16) {
			msg = Messages.getMessage("HexNetConfigMain.updatingcb");
		} else if (code == 17) {
			msg = Messages.getMessage("HexNetConfigMain.updatefound");
		} else if (code == 18) {
			msg = Messages.getMessage("HexNetConfigMain.rodupdateneeded");
		} else if (code == 19) {
			msg = Messages.getMessage("HexNetConfigMain.gettingupdateinfo");
		} else if (code == 20) {
			msg = Messages.getMessage("HexNetConfigMain.changelog");
		}
		return msg;
	}

	/**
	 * Scan devices.
	 *
	 * @return the array list
	 */
	public final ArrayList scanDevices() {
		// Clearing the map drops every identifier handed out before, so arrays from an earlier
		// scan no longer find a device.
		deviceMap.clear();
		ArrayList ret = new ArrayList();
		ArrayList devList = enumerateDevices();

		for (int i = 0; i < devList.size(); i++) {
			HidDevice device = null;
			try {
				// A device that cannot be opened is skipped and never gets an identifier.
				device = ((HidDeviceInfoWrapper) devList.get(i)).open();

				if (device == null) {
					System.out.println("Unable to open hex-net, it may be in use by another program");
					continue;
				}

				// Secure command 4 goes out as 0x53, 4, 4 and a checksum of 0x53 ^ 4 ^ 4 = 0x53.
				byte[] sframe = HexNetController.buildSecureFrame(new byte[] { 4 });
				sendFrame(device, sframe);

				int timeoutcount = 0;
				int read = 0;

				byte[] buf = new byte[2000];
				boolean loop = true;
				while (loop && timeoutcount < 15) {
					timeoutcount++;
					read = readReportLong(device, buf);
					if (read > 3) {
						int cmd = buf[2] & 0xff;
						System.out.println(cmd);
						if (cmd == 4) {
							// The 8 bytes at 3..10 become the device's identifier; the same array
							// object serves as map key and list entry, which is what later
							// identity lookups need.
							byte[] ch = Arrays.copyOfRange(buf, 3, 11);
							ret.add(ch);
							deviceMap.put(ch, (HidDeviceInfoWrapper) devList.get(i));
							loop = false;
						}
					}

				}
				// A device that gives no matching answer within 15 reads stays out of the map and
				// the result, yet the status exchange below still runs on it.
				if (timeoutcount == 15)
					System.out.println("gs timeout");

				// send a status request and read its reply
				byte[] frame = new byte[7];
				frame[0] = 1; //wframe
				frame[3] = 0x15; //command
				sendFrame(device, HexNetController.buildFrame(frame));
				readReportLong(device, buf);

				device.close();

				try {
					Thread.sleep(10);
				} catch (Exception ee) {
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				device.close();
			} catch (Exception e) {
			}

		}

		System.gc();
		return ret;
	}

	/**
	 * Builds the frame.
	 *
	 * @param data the data
	 * @return the byte[]
	 */
	public static byte[] buildFrame(byte[] data) {
		int i;
		// The result is 4, the total length, the data and a checksum; the length byte counts the
		// whole result, so data longer than 252 bytes wraps it. For the seven bytes 1, 0, 0, 0x15,
		// 0, 0, 0 the result is ten bytes with checksum 4 ^ 10 ^ 1 ^ 0x15 = 0x1A.
		byte[] ret = new byte[data.length + 3];
		ret[0] = 4;
		ret[1] = (byte) (ret.length);
		System.arraycopy(data, 0, ret, 2, data.length);
		//calculate csum
		byte checkSum = 0;
		// The last byte is still zero during the loop, so including it leaves the XOR unchanged.
		for (i = 0; i < ret.length; i++)
			checkSum = (byte) (checkSum ^ ret[i]);
		ret[ret.length - 1] = checkSum;
		return ret;
	}

	/**
	 * Builds the secure frame.
	 *
	 * @param data the data
	 * @return the byte[]
	 */
	private static byte[] buildSecureFrame(byte[] data) {
		int i;
		// Same layout and checksum as buildFrame with 0x53 as the first byte; replies to these
		// frames echo the command in byte 2, which scanDevices and readWifiList check.
		byte[] ret = new byte[data.length + 3];
		ret[0] = 0x53;
		ret[1] = (byte) (ret.length);
		System.arraycopy(data, 0, ret, 2, data.length);
		//calculate csum
		byte checkSum = 0;
		for (i = 0; i < ret.length; i++)
			checkSum = (byte) (checkSum ^ ret[i]);
		ret[ret.length - 1] = checkSum;
		return ret;
	}

	/**
	 * Send frame.
	 *
	 * @param device the device
	 * @param data the data
	 * @return the int
	 */
	public final int sendFrame(HidDevice device, byte[] data) {
		// A 10 ms pause per report, split into 5 ms before and 5 ms after each write.
		return sendChunked(device, data, 10);
	}

	/**
	 * Send chunked.
	 *
	 * @param device the device
	 * @param data the data
	 * @param pause the pause
	 * @return the int
	 */
	public final int sendChunked(HidDevice device, byte[] data, int pause) {
		// timedOut is cleared on every call, even for a null device, so a flag set by an earlier
		// read loop is lost once another frame is sent.
		timedOut = false;

		if (device == null) {
			System.err.println("null device error");
			return 0;
		}
		int sendLen = data.length;
		// tl is the report count, the length divided by 60 and rounded up: a 152-byte frame gives
		// 3 reports of 60, 60 and 32 bytes, and an empty frame gives 0 and sends nothing.
		int tl = sendLen / 60;
		if (sendLen > tl * 60)
			tl += 1;
		int sldata = 0;
		int remainder = sendLen;
		int seqn = 1;
		while (seqn <= tl) {
			int plen = remainder < 60 ? remainder : 60;
			// Each report carries the chunk length, a sequence number starting at 1 and the total
			// count, followed by up to 60 data bytes, 63 bytes at most.
			byte[] buffer = new byte[plen + 4];
			buffer[0] = 1; //frame wrapper
			buffer[1] = (byte) (plen); //chunk size
			buffer[2] = (byte) (seqn++); //sequence
			buffer[3] = (byte) (tl); //total count of frames
			System.arraycopy(data, sldata, buffer, 4, plen);

			try {
				Thread.sleep(pause / 2);
			} catch (Exception ee) {
			}

			// the leading wrapper byte is not written, report id 1 is passed instead
			byte[] sbuffer = new byte[buffer.length - 1];
			System.arraycopy(buffer, 1, sbuffer, 0, buffer.length - 1);

			device.write(sbuffer, sbuffer.length, (byte) 1);

			sldata += (buffer.length - 4);
			remainder -= (buffer.length - 4);

			try {
				Thread.sleep(pause / 2);
			} catch (Exception ee) {
			}

		}

		// Returns the number of data bytes handed to write, which is data.length once the loop has
		// run.
		return sldata;

	}

	/**
	 * Read report.
	 *
	 * @param device the device
	 * @param data the data
	 * @return the int
	 */
	private static int readReport(HidDevice device, byte[] data) {

		if (device == null) {
			System.err.println("null device error");
			return 0;
		}
		int stored = 0;
		long read = 0;
		// Replies come as 64-byte reports whose bytes 0..3 are a header and whose payload starts
		// at byte 4; bytes 2 and 3 are compared, and the report on which they are equal ends the
		// message.
		byte[] ret = new byte[64];

		try {
			Thread.sleep(1);
		} catch (Exception ex) {
			System.out.println(ex.getStackTrace());
		}

		// A 4 ms timeout makes this variant return quickly when the device is idle, which suits
		// the polling loop in readRods.
		read = device.read(ret, 4);
		if (read <= 0) {
			System.out.println("nothing read");
			return 0;
		}

		boolean loop = true;
		while (loop) {
			// The check runs before each copy and stops once another report could reach 2000
			// bytes, the size of every caller's buffer: with 64-byte reports, 33 are copied for
			// 1980 bytes and the 34th is dropped.
			if (stored + read >= 2000)
				return stored;
			// Everything after the header is copied, padding of the last report included, so the
			// count returned can exceed the message's own length; readRods uses the length byte
			// inside the message to find its end.
			System.arraycopy(ret, 4, data, stored, (int) read - 4);
			stored += read - 4;
			if (ret[2] == ret[3])
				loop = false;
			else {
				try {
					Thread.sleep(1);
				} catch (Exception ee) {
				}
				read = device.read(ret, 4);
				// A read that returns nothing before the final report ends the loop and returns
				// the partial message.
				if (read <= 0)
					loop = false;
			}
		}

		return stored;
	}

	/**
	 * Read report long.
	 *
	 * @param device the device
	 * @param data the data
	 * @return the int
	 */
	private static int readReportLong(HidDevice device, byte[] data) {

		if (device == null) {
			System.err.println("null device error");
			return 0;
		}
		int stored = 0;
		long read = 0;
		byte[] ret = new byte[64];

		try {
			Thread.sleep(10);
		} catch (Exception ex) {
			System.out.println(ex.getStackTrace());
		}

		// Same gathering as readReport but with a 300 ms timeout and 10 ms pauses, so it waits for
		// slower answers; every read outside readRods goes through it.
		read = device.read(ret, 300);
		if (read <= 0) {
			System.out.println("nothing read");
			return 0;
		}

		System.out.println("br:" + read);

		boolean loop = true;
		while (loop) {
			if (stored + read >= 2000)
				return stored;
			System.arraycopy(ret, 4, data, stored, (int) read - 4);
			stored += read - 4;
			if (ret[2] == ret[3])
				loop = false;
			else {
				try {
					Thread.sleep(10);
				} catch (Exception ee) {
				}
				read = device.read(ret, 300);
				if (read <= 0)
					loop = false;
			}
		}

		return stored;
	}

	/**
	 * Enumerate devices.
	 *
	 * @return the array list
	 */
	public final ArrayList enumerateDevices() {
		ArrayList res = new ArrayList();

		try {
			// HID services are fetched and this controller registered as listener again on each
			// call.
			hidServices = HidManager.getHidServices();
			hidServices.addHidServicesListener(this);

			try {
				Thread.sleep(10);
			} catch (Exception ex) {
			}

			// The attached devices are copied into a new list so the loop indexes a fixed
			// snapshot.
			ArrayList attachedList = new ArrayList(hidServices.getAttachedHidDevices());

			try {
				Thread.sleep(10);
			} catch (Exception ex) {
			}

			try {
				Thread.sleep(10);
			} catch (Exception ex) {
			}

			for (int i = 0; i < attachedList.size(); i++) {
				System.out.println(String.format("VID:%04x PID:%04x", ((HidDeviceInfo) attachedList.get(i)).getVendorId(), ((HidDeviceInfo) attachedList.get(i)).getProductId()));
				// Two product ids under vendor 0x483 are accepted and wrapped in
				// HidDeviceInfoWrapper; every other device is only logged.
				if (((HidDeviceInfo) attachedList.get(i)).getVendorId() == 0x483 && ((HidDeviceInfo) attachedList.get(i)).getProductId() == -24561) {
					System.out.println("^^ HEX-NET");
					res.add(new HidDeviceInfoWrapper(((HidDeviceInfo) attachedList.get(i))));
				} else if (((HidDeviceInfo) attachedList.get(i)).getVendorId() == 0x483 && ((HidDeviceInfo) attachedList.get(i)).getProductId() == -24294) {
					System.out.println("^^ HEX-NET MS");
					res.add(new HidDeviceInfoWrapper(((HidDeviceInfo) attachedList.get(i))));
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.gc();
		return res;
	}

	/**
	 * Hid device attached.
	 *
	 * @param event the event
	 */
	@Override
	public void hidDeviceAttached(HidServicesEvent event) {
		System.out.println("Device attached: " + event);
		// Same vendor and product test as enumerateDevices; deviceAttached is set under this
		// object's monitor, while the event is logged for every device.
		if (event.getHidDeviceInfo().getVendorId() == 0x483 && (event.getHidDeviceInfo().getProductId() == -24561 || event.getHidDeviceInfo().getProductId() == -24294)) {
			synchronized (this) {
				deviceAttached = true;
			}
		}

	}

	/**
	 * Hid device detached.
	 *
	 * @param event the event
	 */
	@Override
	public void hidDeviceDetached(HidServicesEvent event) {
		// Detach events are only logged; deviceMap keeps the entry until the next scanDevices
		// clears it.
		System.out.println("Device detached: " + event);

	}

	/**
	 * Hid failure.
	 *
	 * @param event the event
	 */
	@Override
	public void hidFailure(HidServicesEvent event) {
		// Failures are only written to standard error.
		System.err.println("HID failure: " + event);

	}
}
