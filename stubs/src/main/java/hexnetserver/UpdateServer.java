/* Stand-in for the vendor's update and registration server, which can't be had. It listens on TCP 11000
 * for the sockets the program relays between the interface and the server (passthrough) and answers the
 * simulated interfaces (org.hid4java.SimulatedHexNet) in a message form of its own:
 * [0xC0, kind, part, parts, length (2 bytes, with this 6-byte header), body]; a message from an interface
 * starts its body with the interface's 8-byte id. Kind 'C' (check) answers the offered CB, FW, CFB, BL and DS
 * versions, read from stubs/server/offer.properties. Run it with main, or start it in a test's own JVM. */
package hexnetserver;

import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Properties;

public class UpdateServer {
	public static final int TCP_PORT = 11000;
	static final String[] PARTS = { "cb", "fw", "cfb", "bl", "ds" };

	/** The offered CB, FW, CFB, BL and DS versions. */
	public final int[] offer = new int[5];
	private final ServerSocket tcp;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in update server on TCP " + TCP_PORT);
	}

	public static UpdateServer start() throws IOException {
		return new UpdateServer();
	}

	private UpdateServer() throws IOException {
		Properties p = new Properties();
		try (Reader r = new FileReader("stubs/server/offer.properties")) {
			p.load(r);
		}
		for (int i = 0; i < PARTS.length; i++)
			offer[i] = Long.decode(p.getProperty(PARTS[i])).intValue();
		tcp = new ServerSocket(TCP_PORT);
		accept(tcp);
	}

	public void stop() throws IOException {
		tcp.close();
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
			for (int first = in.read(); (first & 0xE0) == 0xC0; first = in.read()) {
				byte[] header = new byte[6];
				header[0] = (byte) first;
				in.readFully(header, 1, 5);
				byte[] body = new byte[(((header[4] & 0xff) << 8) | (header[5] & 0xff)) - 6];
				in.readFully(body);
				byte[] answer = answer(header[1], body);
				if (answer != null)
					out.write(message(header[1], answer));
			}
		} catch (IOException e) {
		}
	}

	/** The answer to one message from an interface, or null. */
	synchronized byte[] answer(int kind, byte[] body) {
		if (kind == 'C') {
			ByteBuffer b = ByteBuffer.allocate(20);
			for (int v : offer)
				b.putInt(v);
			return b.array();
		}
		return null;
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
}
