/* Stand-in for the HEX-NET device itself: a simulated interface on the stand-in HID bus. It answers the
 * frames the program sends (0x53 link commands and 0x04 codeblock messages) and keeps what is written
 * to it. Its fields are its state; tests and tries change them to give it another version, make it
 * silent or change what a network scan finds. In a passthrough it talks to the stand-in update server
 * (hexnetserver.UpdateServer) through the program's relay and reports to the program's windows. */
package org.hid4java;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimulatedHexNet {
	static final short VENDOR_ID = 0x0483;
	static final short PID_HID = (short) 0xA00F;
	static final short PID_MASS_STORAGE = (short) 0xA11A;

	/** One network that a scan finds. */
	public static class Network {
		public final String ssid;
		public final int security;
		public final int strength;

		public Network(String ssid, int security, int strength) {
			this.ssid = ssid;
			this.security = security;
			this.strength = strength;
		}
	}

	public final String path;
	/** Bytes 0-1 OEM code, 2-5 serial (both big-endian), 6-7 more id bits. */
	public final byte[] id;
	public final byte[] mac;
	public int fwMajor = 4, fwMinor = 1, fwPatch = 3;
	public int cbMajor = 0, cbMinor = 4300;
	public int blMajor = 1, blMinor = 5, cfbMajor = 2, cfbMinor = 7, hwType = 2;
	/** Profiles 1..8 as 142-byte records (index 0 unused); byte 141 is the priority. */
	public final byte[][] profiles = new byte[9][142];
	public int current = 1;
	public final List<Network> networks = new CopyOnWriteArrayList<Network>();
	/** Address a DHCP or AutoIP profile reports once it has joined its network. */
	public byte[] leasedIp;
	public int dsVersion = 0x00010002, sdId, rodsNeeded, usbMode;
	/** Its rod data, sent as 0x28 frames: bytes 2-3 the server command, payload from byte 7. */
	public final List<byte[]> rods = new CopyOnWriteArrayList<byte[]>();
	/** The SD card's files; made when the card is first presented as a volume. */
	public Path sdCard;
	/** The arguments last written with each codeblock command that is only stored. */
	public final Map<Integer, byte[]> written = new HashMap<Integer, byte[]>();
	/** When set, the interface answers nothing. */
	public volatile boolean silent;

	public SimulatedHexNet(int number) {
		path = "sim-hexnet-" + number;
		id = new byte[] { 0, 2, 0, 0, 0x30, (byte) (0x39 + number), 1, 2 };
		mac = new byte[] { (byte) 0xAB, (byte) 0xCD, 0x12, 0x34, 0x56, (byte) (0x78 + number) };
		leasedIp = new byte[] { (byte) 192, (byte) 168, 1, (byte) (100 + number) };
		writeProfile(1, "HEX-NET", 3, 0, new byte[] { (byte) 192, (byte) 168, 0, 1 }, new byte[] { (byte) 255, (byte) 255, (byte) 255, 0 }, new byte[] { (byte) 192, (byte) 168, 0, 1 }, 0);
		for (int p = 2; p <= 8; p++)
			writeProfile(p, "Not configured", 0, 1, new byte[4], new byte[4], new byte[4], 9 - p);
		networks.add(new Network("HomeNet", 2, 100));
		networks.add(new Network("CoffeeShop", 0, 80));
		networks.add(new Network("OldRouter", 1, 50));
		for (int r = 1; r <= 2; r++)
			rods.add(concat(new byte[] { 0, 0, 0x03, (byte) r, 0, 0, 0 }, ("rod " + r + " of " + path).getBytes(StandardCharsets.US_ASCII)));
	}

	private void writeProfile(int p, String ssid, int mode, int ipMode, byte[] ip, byte[] mask, byte[] gw, int priority) {
		byte[] r = profiles[p];
		byte[] s = ssid.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(s, 0, r, 0, s.length);
		r[32] = (byte) mode;
		r[33] = (byte) ipMode;
		System.arraycopy(ip, 0, r, 34, 4);
		System.arraycopy(mask, 0, r, 38, 4);
		System.arraycopy(gw, 0, r, 42, 4);
		System.arraycopy("hexnet".getBytes(StandardCharsets.US_ASCII), 0, r, 125, 6);
		r[141] = (byte) priority;
	}

	/** The SSID stored in profile p. */
	public String ssid(int p) {
		String s = new String(profiles[p], 0, 32, StandardCharsets.US_ASCII);
		return s.indexOf(0) >= 0 ? s.substring(0, s.indexOf(0)) : s;
	}

	short productId() {
		return usbMode == 1 ? PID_MASS_STORAGE : PID_HID;
	}

	/** Answers one complete frame with the reply frames, in order. */
	synchronized List<byte[]> answer(byte[] f) {
		List<byte[]> replies = new ArrayList<byte[]>();
		if (silent || f.length < 4)
			return replies;
		if (f[0] == 0x53)
			answerLink(f, replies);
		else if (f[0] == 4 && f[2] == 1 && f.length >= 10)
			answerCodeblock(((f[4] & 0xff) << 8) | (f[5] & 0xff), Arrays.copyOfRange(f, 9, f.length - 1), replies);
		else if (f[0] == 4 && (f[2] & 0xE0) == 0xC0 && f.length >= 9)
			answerServer(f[3], Arrays.copyOfRange(f, 8, f.length - 1), replies);
		return replies;
	}

	/** Its CB, FW, CFB, BL and DS versions as the program reads them: major << 16 | minor, DS raw. */
	public int[] versions() {
		return new int[] { cbMajor << 16 | cbMinor, fwMajor << 16 | fwMinor, cfbMajor << 16 | cfbMinor, blMajor << 16 | blMinor, dsVersion };
	}

	/** A message to the update server, which the program relays: 0xC0, kind, part 0 of 1, length, id, body. */
	private byte[] toServer(int kind, byte[] body) {
		byte[] m = concat(new byte[6], concat(id, body));
		m[0] = (byte) 0xC0;
		m[1] = (byte) kind;
		m[3] = 1;
		m[4] = (byte) (m.length >> 8);
		m[5] = (byte) m.length;
		return frame(4, m);
	}

	/** A message to the program's update window: 0xB0 0xB0, UI command, args from byte 7. */
	private static byte[] ui(int cmd, byte... args) {
		return frame(4, concat(new byte[] { (byte) 0xB0, (byte) 0xB0, (byte) (cmd >> 8), (byte) cmd, 0, 0, 0 }, args));
	}

	private static byte[] int32s(int[] values) {
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			for (int k = 0; k < 4; k++)
				b[i * 4 + k] = (byte) (values[i] >> (24 - 8 * k));
		return b;
	}

	/** Takes a server message relayed by the program and reports to the update window. */
	private void answerServer(int kind, byte[] body, List<byte[]> replies) {
		if (kind == 'C') {
			int[] offered = new int[5];
			boolean newer = false;
			for (int i = 0; i < 5; i++) {
				offered[i] = int32(Arrays.copyOfRange(body, i * 4, i * 4 + 4));
				newer |= Integer.compareUnsigned(offered[i], versions()[i]) > 0;
			}
			replies.add(ui(1206, int32s(offered)));
			if (newer) {
				replies.add(ui(1207, (byte) 1, (byte) 1, (byte) 1));
				replies.add(ui(1207, (byte) 2, (byte) 1, (byte) 1));
			}
			replies.add(ui(1201, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) (newer ? 17 : 2)));
			replies.add(ui(1208));
		} else if (kind == 'L') {
			reportRegistration(body, replies);
		} else if (kind == 'R' || kind == 'P') {
			replies.add(ui(1209, (byte) 2, body[0]));
			replies.add(ui(1208));
		} else if (kind == 'A') {
			// the update the server sent: the interface applies it, reporting each part, and runs it from now on
			int[] update = new int[5];
			byte[] stages = { 16, 14, 12, 7 }; // updating CB, FW, CFB, applying the update
			for (int i = 0; i < 4; i++) {
				update[i] = int32(Arrays.copyOfRange(body, i * 4, i * 4 + 4));
				replies.add(ui(1202, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, stages[i]));
				replies.add(ui(1203, (byte) (15 * i + 15)));
			}
			cbMajor = update[0] >>> 16;
			cbMinor = update[0] & 0xffff;
			fwMajor = update[1] >>> 16;
			fwMinor = update[1] & 0xffff;
			cfbMajor = update[2] >>> 16;
			cfbMinor = update[2] & 0xffff;
			blMajor = update[3] >>> 16;
			blMinor = update[3] & 0xffff;
			replies.add(ui(1208));
		}
	}

	/** Reports the registration the server sent to the registration window, and keeps the relay busy until the
	 * window has read ten messages. */
	private void reportRegistration(byte[] body, List<byte[]> replies) {
		int idLength = body[1] & 0xff;
		replies.add(ui(1209, (byte) 1, body[0]));
		replies.add(ui(1210, concat(new byte[] { 1 }, Arrays.copyOfRange(body, 1, 2 + idLength))));
		replies.add(ui(1210, concat(new byte[] { 2 }, Arrays.copyOfRange(body, 2 + idLength, body.length))));
		for (int i = 0; i < 6; i++)
			replies.add(toServer('K', new byte[0]));
		replies.add(ui(1208));
	}

	/** Presents the SD card as a volume under /Volumes (mode 1) or takes it away (mode 0). */
	private void massStorage(int mode) {
		try {
			Path volume = Paths.get("/Volumes", "HEXNET-" + path);
			Files.deleteIfExists(volume);
			if (mode != 1)
				return;
			if (sdCard == null)
				sdCard = Files.createTempDirectory("hexnet-sd");
			Files.write(sdCard.resolve("idfile"), (sdId + "\n").getBytes(StandardCharsets.US_ASCII));
			Files.createDirectories(volume.getParent());
			Files.createSymbolicLink(volume, sdCard);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void answerLink(byte[] f, List<byte[]> replies) {
		int cmd = f[2] & 0xff;
		byte[] r = profiles[current];
		switch (cmd) {
		case 0x04:
			replies.add(frame(0x53, concat(new byte[] { 4 }, id)));
			break;
		case 0x02:
			replies.add(frame(0x53, new byte[] { 2, (byte) fwMajor, (byte) fwMinor, (byte) fwPatch }));
			break;
		case 0x15:
			replies.add(frame(0x53, new byte[] { 0x15, (byte) cbMajor, (byte) cbMinor, (byte) (cbMinor >> 8), 0 }));
			break;
		case 0x14:
			replies.add(frame(0x53, new byte[] { 0x14, (byte) fwMajor, (byte) fwMinor, (byte) (fwMinor >> 8), (byte) hwType, (byte) blMajor, (byte) blMinor, (byte) (blMinor >> 8), (byte) cfbMajor, (byte) cfbMinor, (byte) (cfbMinor >> 8) }));
			break;
		case 0xE1:
			byte[] ip = r[33] != 0 && r[32] != 3 ? leasedIp : Arrays.copyOfRange(r, 34, 38);
			byte[] e1 = new byte[66];
			e1[0] = (byte) 0xE1;
			System.arraycopy(r, 0, e1, 1, 34); // ssid, mode, IP mode
			System.arraycopy(ip, 0, e1, 35, 4);
			System.arraycopy(r, 38, e1, 39, 9); // mask, gateway, security
			e1[48] = r[60];
			System.arraycopy(r, 125, e1, 50, 16);
			replies.add(frame(0x53, e1));
			break;
		case 0xE2:
			byte[] e2 = new byte[27];
			e2[0] = (byte) 0xE2;
			System.arraycopy(mac, 0, e2, 21, 6);
			replies.add(frame(0x53, e2));
			break;
		case 0xE3:
			for (int i = 0; i < networks.size(); i++) {
				Network n = networks.get(i);
				byte[] e3 = new byte[38];
				e3[0] = (byte) 0xE3;
				e3[1] = (byte) networks.size();
				e3[2] = (byte) i;
				byte[] s = n.ssid.getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(s, 0, e3, 3, Math.min(s.length, 32));
				e3[36] = (byte) n.security;
				e3[37] = (byte) n.strength;
				replies.add(frame(0x53, e3));
			}
			break;
		case 0x61:
			usbMode = f[3];
			massStorage(usbMode);
			break;
		default:
		}
	}

	private void answerCodeblock(int cmd, byte[] a, List<byte[]> replies) {
		switch (cmd) {
		case 0x15:
			replies.add(reply(cmd, new byte[] { (byte) current }));
			break;
		case 0x16:
			current = a[0];
			break;
		case 0x13:
			replies.add(reply(cmd, profiles[a[0]]));
			break;
		case 0x14:
			System.arraycopy(a, 1, profiles[a[0]], 0, 141);
			break;
		case 0x22:
			changePriority(a[0], a[1]);
			break;
		case 0x17:
			StringBuilder text = new StringBuilder();
			for (byte b : id)
				text.append(String.format("%02X", b));
			replies.add(reply(cmd, concat((text + "00000000").getBytes(StandardCharsets.US_ASCII), new byte[] { 1, 2, 3, 4 })));
			break;
		case 0x25:
			replies.add(reply(cmd, new byte[] { (byte) (dsVersion >> 24), (byte) (dsVersion >> 16), (byte) (dsVersion >> 8), (byte) dsVersion }));
			break;
		case 0x26:
			sdId = int32(a);
			break;
		case 0x27:
			dsVersion = int32(a);
			break;
		case 0x2C:
			replies.add(reply(cmd, new byte[] { (byte) rodsNeeded }));
			break;
		case 0x30:
			// check (passthrough 48): ask the update server, through the program, what it offers
			replies.add(toServer('C', int32s(versions())));
			break;
		case 0x31:
			// update (passthrough 49): ask the update server, through the program, for the update
			replies.add(toServer('A', int32s(versions())));
			break;
		case 0x2A:
			for (byte[] rod : rods)
				replies.add(reply(0x28, rod));
			break;
		case 0x35:
			// registration load (passthrough 53): ask the server for this interface's registration
			replies.add(toServer('L', new byte[0]));
			break;
		case 0x38:
			// customer registration request (passthrough 56): send the customer data written with 0x36 and 0x37
			replies.add(toServer('R', concat(written.getOrDefault(0x36, new byte[0]), written.getOrDefault(0x37, new byte[0]))));
			break;
		case 0x33:
			// cloud account (passthrough 51): send the cloud profile written with 0x32
			replies.add(toServer('P', written.getOrDefault(0x32, new byte[0])));
			break;
		case 0x3A:
			// a passthrough session: this interface has nothing to relay and ends it at once (UI message 1208)
			replies.add(frame(4, new byte[] { (byte) 0xB0, (byte) 0xB0, 0x04, (byte) 0xB8, 0, 0, 0 }));
			break;
		default:
			written.put(cmd, a);
		}
	}

	/** Moves profile p (2..8) by delta priority steps within 1..7, shifting the profiles in between. */
	private void changePriority(int p, int delta) {
		if (p < 2 || p > 8)
			return;
		int from = profiles[p][141];
		int to = Math.max(1, Math.min(7, from + delta));
		for (int q = 2; q <= 8; q++) {
			int prio = profiles[q][141];
			if (to > from && prio > from && prio <= to)
				profiles[q][141] = (byte) (prio - 1);
			else if (to < from && prio >= to && prio < from)
				profiles[q][141] = (byte) (prio + 1);
		}
		profiles[p][141] = (byte) to;
	}

	private static int int32(byte[] a) {
		return ((a[0] & 0xff) << 24) | ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8) | (a[3] & 0xff);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/** A codeblock reply: marker 1, command, 16-bit length, count, data. */
	private static byte[] reply(int cmd, byte[] data) {
		return frame(4, concat(new byte[] { 1, 0, (byte) (cmd >> 8), (byte) cmd, (byte) (data.length >> 8), (byte) data.length, (byte) data.length }, data));
	}

	/** lead, length, body, XOR of all bytes before it */
	private static byte[] frame(int lead, byte[] body) {
		byte[] f = new byte[body.length + 3];
		f[0] = (byte) lead;
		f[1] = (byte) f.length;
		System.arraycopy(body, 0, f, 2, body.length);
		for (int i = 0; i < f.length - 1; i++)
			f[f.length - 1] ^= f[i];
		return f;
	}
}
