/* Stand-in for the vendor's update and registration server, which can't be had. It listens on TCP 11000
 * and HTTP 80 and holds an RSA-1024 key pair of its own (the program embeds the real server's public keys,
 * whose private halves only that server has: a test or try copies publicKeyDer() into them first).
 * - Passthrough sockets, which the program relays between an interface and the server, in a message form of
 *   the simulated interfaces (org.hid4java.SimulatedHexNet): [0xC0, kind, part, parts, length (2 bytes, with
 *   this 6-byte header), body]; an interface's body starts with its 8-byte id. Kind 'C' (check) and 'A'
 *   (apply) are answered with the offered CB, FW, CFB, BL and DS versions (stubs/server/offer.properties);
 *   kind 'L' (load) with the interface's registration, which the server keeps per interface id; 'R' (customer
 *   request) and 'P' (cloud profile) with 1 when taken, 99 when the user name is taken, else 0.
 * - The program's own command socket: the session key (EF EF + RSA-OAEP block), then AES packets; it answers
 *   0x212 with the block and file counts of the SD-card data, built from the files under stubs/server/sd.
 * - HTTP /cgi-bin/server_main.cgi?pg=sdupdatedata&block=n: that data as LZG1 blocks, then its RSA-PSS
 *   signature. */
package hexnetserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import com.prironex.hexnetconfig.Core;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
	public static final int TCP_PORT = 11000, HTTP_PORT = 80;
	static final String[] PARTS = { "cb", "fw", "cfb", "bl", "ds" };
	static final byte[] MARK = "*#*#*#*#*#*#*#*".getBytes(StandardCharsets.US_ASCII);
	static final int[] LENGTHS = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 35, 48, 72, 128 };

	/** The offered CB, FW, CFB, BL and DS versions. */
	public final int[] offer = new int[5];
	/** The SD-card data as served: the data blocks, then the signature. */
	final List<byte[]> blocks = new ArrayList<byte[]>();
	int files;
	private final KeyPair keys;
	private final byte[][] ivs;
	private final ServerSocket tcp;
	private final HttpServer http;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in update server on TCP " + TCP_PORT + " and HTTP " + HTTP_PORT);
	}

	public static UpdateServer start() throws Exception {
		return new UpdateServer();
	}

	private UpdateServer() throws Exception {
		Properties p = new Properties();
		try (Reader r = new FileReader("stubs/server/offer.properties")) {
			p.load(r);
		}
		for (int i = 0; i < PARTS.length; i++)
			offer[i] = Long.decode(p.getProperty(PARTS[i])).intValue();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		// the AES IV table both ends share is the program's own
		Field table = Core.class.getDeclaredField("aes_ivs");
		table.setAccessible(true);
		ivs = (byte[][]) table.get(new Core());
		buildSdData(Paths.get("stubs/server/sd"));
		tcp = new ServerSocket(TCP_PORT);
		http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
		http.createContext("/cgi-bin/server_main.cgi", exchange -> {
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			int block = Integer.parseInt(query.replaceAll(".*[?&]?block=(\\d+).*", "$1"));
			byte[] body = query.contains("pg=sdupdatedata") && block >= 1 && block <= blocks.size() ? blocks.get(block - 1) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
		});
		http.start();
		accept(tcp);
	}

	/** Its public key as the program embeds one: PKCS#1 RSAPublicKey DER, 140 bytes. */
	public byte[] publicKeyDer() {
		byte[] spki = keys.getPublic().getEncoded();
		return Arrays.copyOfRange(spki, spki.length - 140, spki.length);
	}

	public void stop() throws IOException {
		tcp.close();
		http.stop(0);
	}

	private void accept(ServerSocket server) {
		new Thread(() -> {
			while (!server.isClosed())
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
				}
		}).start();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(120000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			int first = in.read();
			if (first == 0xEF)
				commands(in, out);
			for (; (first & 0xE0) == 0xC0; first = in.read()) {
				byte[] header = new byte[6];
				header[0] = (byte) first;
				in.readFully(header, 1, 5);
				byte[] body = new byte[(((header[4] & 0xff) << 8) | (header[5] & 0xff)) - 6];
				in.readFully(body);
				byte[] answer = answer(header[1], body);
				if (answer != null)
					out.write(message(header[1], answer));
			}
		} catch (Exception e) {
		}
	}

	/** One interface's registration: the state of its customer request (1 = pending), its customer id and
	 * the name of its cloud account. */
	public static class Registration {
		public int state = 99;
		public String customerId = "", account = "";
		/** The customer request: name, company, address, address 2, city, state, postal code, country, phone, email. */
		public String[] customer;
	}

	/** Registrations by interface id (its 8 bytes in hex); none at first. */
	public final Map<String, Registration> registrations = new HashMap<String, Registration>();
	/** Cloud accounts by user name: e-mail and password. */
	public final Map<String, String[]> accounts = new HashMap<String, String[]>();

	private static String text(ByteBuffer b) {
		byte[] s = new byte[b.get() & 0xff];
		b.get(s);
		return new String(s, StandardCharsets.UTF_8);
	}

	/** The answer to one message from an interface, or null. */
	synchronized byte[] answer(int kind, byte[] body) {
		if (kind == 'C' || kind == 'A') {
			ByteBuffer b = ByteBuffer.allocate(20);
			for (int v : offer)
				b.putInt(v);
			return b.array();
		}
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 8; i++)
			id.append(String.format("%02X", body[i]));
		Registration r = registrations.get(id.toString());
		if (kind == 'L') {
			// the registration: state (99 = none), customer id and account name, each with its length
			byte[] customerId = r == null ? new byte[0] : r.customerId.getBytes(StandardCharsets.UTF_8);
			byte[] account = r == null ? new byte[0] : r.account.getBytes(StandardCharsets.UTF_8);
			return ByteBuffer.allocate(3 + customerId.length + account.length).put((byte) (r == null ? 99 : r.state)).put((byte) customerId.length).put(customerId).put((byte) account.length).put(account).array();
		}
		if (r == null)
			r = new Registration();
		ByteBuffer b = ByteBuffer.wrap(body, 8, body.length - 8);
		try {
			if (kind == 'R') {
				// the customer data as the interface keeps it from 0x36 and 0x37
				String name = text(b), email = text(b), phone = text(b), address2 = text(b);
				b.getInt();
				String city = text(b), state = text(b), address = text(b), postal = text(b);
				String country = new String(new byte[] { b.get(), b.get() }, StandardCharsets.US_ASCII);
				String company = text(b);
				if (name.isEmpty() || email.isEmpty() || address.isEmpty() || city.isEmpty() || !country.matches("[A-Z]{2}") || state.isEmpty() && postal.isEmpty())
					return new byte[] { 0 };
				r.customer = new String[] { name, company, address, address2, city, state, postal, country, phone, email };
				r.state = 1;
			} else if (kind == 'P') {
				// the cloud profile as the interface keeps it from 0x32; level 1 makes a new account, 2 uses one
				String user = text(b), email = text(b), password = text(b);
				b.getInt();
				String[] account = accounts.get(user);
				if (b.get() == 1) {
					if (account != null)
						return new byte[] { 99 };
					accounts.put(user, new String[] { email, password });
				} else if (account == null || !account[1].equals(password))
					return new byte[] { 0 };
				r.account = user;
			} else
				return null;
		} catch (RuntimeException e) {
			return new byte[] { 0 };
		}
		registrations.put(id.toString(), r);
		return new byte[] { 1 };
	}

	static byte[] message(int kind, byte[] body) {
		byte[] m = new byte[body.length + 6];
		m[0] = (byte) 0xC0;
		m[1] = (byte) kind;
		m[3] = 1;
		m[4] = (byte) (m.length >> 8);
		m[5] = (byte) m.length;
		System.arraycopy(body, 0, m, 6, body.length);
		return m;
	}

	/** The program's command socket, after its first byte: the session key, then AES packets until the release. */
	private void commands(DataInputStream in, OutputStream out) throws Exception {
		byte[] sealed = new byte[129];
		in.readFully(sealed);
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		// sealed with another key, this fails and the connection closes
		SecretKeySpec key = new SecretKeySpec(rsa.doFinal(sealed, 1, 128), "AES");
		while (true) {
			int h = in.readUnsignedByte();
			if (in.readUnsignedByte() != h || (h & 0xF0) != 0xE0)
				return; // the plain release packet
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivs[((h & 0xF) + 1) & 0xF]));
			byte[] packet = new byte[16];
			in.readFully(packet);
			byte[] plain = aes.update(packet);
			packet = Arrays.copyOf(packet, ((plain[4] & 0xff) + 5 + 15) / 16 * 16);
			in.readFully(packet, 16, packet.length - 16);
			aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivs[((h & 0xF) + 1) & 0xF]));
			plain = aes.doFinal(packet);
			int command = ((plain[0] & 0xff) << 8) | (plain[1] & 0xff);
			// forwarded rods packets and pings need no answer
			if (command == 0x212)
				// sent three times: a stopped reader of the program may swallow one
				for (int i = 0; i < 3; i++) {
					out.write(packet(key, 0x212, ByteBuffer.allocate(9).put((byte) 1).putInt(blocks.size()).putInt(files).array()));
					Thread.sleep(200);
				}
		}
	}

	/** An AES packet as the program's own: [H, H, E(command, total length, length, args, zero padding)]. */
	private byte[] packet(SecretKeySpec key, int command, byte[] args) throws Exception {
		byte[] plain = new byte[(args.length + 5 + 15) / 16 * 16];
		ByteBuffer.wrap(plain).putShort((short) command).putShort((short) args.length).put((byte) args.length).put(args);
		int h = 0xE0 | new SecureRandom().nextInt(16);
		Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivs[((h & 0xF) + 1) & 0xF]));
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(h);
		p.write(h);
		p.write(aes.doFinal(plain));
		return p.toByteArray();
	}

	/** The SD-card data: MARK name MARK content per file, in blocks of at most 45000 bytes, then the signature. */
	private void buildSdData(Path root) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(root)) {
			paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		for (Path file : paths) {
			stream.write(MARK);
			stream.write(("/" + root.relativize(file).toString().replace('\\', '/')).getBytes(StandardCharsets.US_ASCII));
			stream.write(MARK);
			stream.write(Files.readAllBytes(file));
		}
		files = paths.size();
		byte[] data = stream.toByteArray();
		for (int at = 0; at < data.length; at += 45000) {
			byte[] container = lzg(Arrays.copyOfRange(data, at, Math.min(data.length, at + 45000)));
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			block.write(blocks.size() + 1 >> 8);
			block.write(blocks.size() + 1);
			block.write(container);
			block.write(MessageDigest.getInstance("SHA-256").digest(container));
			blocks.add(block.toByteArray());
		}
		Signature signer = Signature.getInstance("RSASSA-PSS");
		signer.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 0, 1));
		signer.initSign(keys.getPrivate());
		signer.update(data);
		blocks.add(signer.sign());
	}

	/** An LZG container, method 1: the four rarest bytes mark copies, found by a greedy search back. */
	static byte[] lzg(byte[] in) {
		int[] count = new int[256];
		for (byte b : in)
			count[b & 0xff]++;
		Integer[] order = new Integer[256];
		for (int i = 0; i < 256; i++)
			order[i] = i;
		Arrays.sort(order, (a, b) -> count[a] - count[b]);
		int m1 = order[0], m2 = order[1], m3 = order[2], m4 = order[3];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(m1);
		out.write(m2);
		out.write(m3);
		out.write(m4);
		for (int i = 0; i < in.length;) {
			int best = 0, offset = 0;
			for (int back = 1; back <= Math.min(i, 526343); back++) {
				int n = 0;
				while (n < 128 && i + n < in.length && in[i + n] == in[i + n - back])
					n++;
				if (n > best) {
					best = n;
					offset = back;
				}
			}
			int code = 0;
			while (code < 31 && LENGTHS[code + 1] <= best)
				code++;
			if (best < 3 || offset > 2055 && best < 4) {
				int b = in[i++] & 0xff;
				out.write(b);
				if (b == m1 || b == m2 || b == m3 || b == m4)
					out.write(0);
				continue;
			}
			if (offset <= 8) {
				out.write(m4);
				out.write((offset - 1) << 5 | code);
			} else if (offset <= 71 && best <= 6) {
				out.write(m3);
				out.write((best - 3) << 6 | (offset - 8));
				code = best - 2;
			} else if (offset <= 2055) {
				out.write(m2);
				out.write((offset - 8) >> 8 << 5 | code);
				out.write(offset - 8);
			} else {
				out.write(m1);
				out.write((offset - 2056) >> 16 << 5 | code);
				out.write((offset - 2056) >> 8);
				out.write(offset - 2056);
			}
			i += LENGTHS[code];
		}
		byte[] packed = out.toByteArray();
		int a = 1, b = 0;
		for (byte x : packed) {
			a = (a + (x & 0xff)) & 0xFFFF;
			b = (b + a) & 0xFFFF;
		}
		return ByteBuffer.allocate(16 + packed.length).put("LZG".getBytes(StandardCharsets.US_ASCII)).putInt(in.length).putInt(packed.length).putInt(b << 16 | a).put((byte) 1).put(packed).array();
	}
}
