/* Stand-in for the hid4java library (old API shape): the native handle of one open simulated interface.
 * It joins the output reports of a frame, hands the frame to the interface and queues the reply reports;
 * replies not read are thrown away when the handle closes. */
package org.hid4java;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HidDeviceStructure {
	private final SimulatedHexNet device;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private final LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<byte[]>();
	private volatile boolean closed;

	HidDeviceStructure(SimulatedHexNet device) {
		this.device = device;
	}

	synchronized int write(byte[] message, int packetLength) {
		if (closed)
			return -1;
		// message is [chunk length, sequence (1-based), total chunks, payload]
		frame.write(message, 3, message[0] & 0xff);
		if (message[1] == message[2]) {
			for (byte[] reply : device.answer(frame.toByteArray())) {
				int total = (reply.length + 59) / 60;
				for (int seq = 1; seq <= total; seq++) {
					byte[] report = new byte[64];
					int len = Math.min(60, reply.length - (seq - 1) * 60);
					report[0] = 1;
					report[1] = (byte) len;
					report[2] = (byte) seq;
					report[3] = (byte) total;
					System.arraycopy(reply, (seq - 1) * 60, report, 4, len);
					reports.add(report);
				}
			}
			frame.reset();
		}
		return packetLength;
	}

	int read(byte[] data, int timeoutMillis) {
		try {
			byte[] report = closed ? null : reports.poll(timeoutMillis, TimeUnit.MILLISECONDS);
			if (report == null)
				return 0;
			// This copies all 64 bytes whatever the size of data, so a shorter buffer throws;
			// hidapi stops at the buffer's length.
			System.arraycopy(report, 0, data, 0, report.length);
			return report.length;
		} catch (InterruptedException e) {
			return 0;
		}
	}

	void close() {
		closed = true;
		reports.clear();
	}
}
