/*
 * Reads device responses from the connection's input stream on its own thread and forwards
 * complete 0xC or 0xD messages to the device on endpoint 5, split into fragments. It polls in a
 * loop that allows 2000 unproductive passes. Any read of two or more bytes refunds the pass and
 * resets the idle clock, and 15 seconds without such a read disconnects the source. A 0xC or 0xD
 * message is gathered until its declared length has arrived. Its payload after the 6-byte header
 * is then cut into fragments of at most 220 bytes, and each fragment gets a fresh 6-byte header.
 */
package com.prironex.hexnetconfig;

import java.io.EOFException;

import org.hid4java.HidDevice;

final class HidResponseReader implements Runnable {

	private HexNetConnection source;
	private HidDevice device;
	private DeviceInterface protocol;
	private byte[] buffer;

	HidResponseReader(DeviceInterface protocol, HexNetConnection source,
			byte[] buffer, HidDevice device) {
		this.protocol = protocol;
		this.source = source;
		this.buffer = buffer;
		this.device = device;
	}

	public final void run() {

		// Counts loop passes rather than milliseconds, and every pass ends with a 21 ms sleep.
		int timeout_ms = 2000;
		// Time of the last read of two or more bytes, used as the start of the 15000 ms idle
		// limit.
		long startstamp = System.currentTimeMillis();

		while (timeout_ms-- > 0) {

			try {
				int transferred = 0;

				transferred = source.input.read(buffer); // >0 success

				// A read of zero or one byte counts as nothing read and goes to the idle check.
				if (transferred > 1) {

					// successful reads don't use up a retry
					timeout_ms++;

					startstamp = System.currentTimeMillis();

					/* skip 0xB0 messages */
					if ((buffer[0] & 0xF0) != 0xB0) {

						if ((buffer[0] & 0xF0) == 0xC0
								|| (buffer[0] & 0xF0) == 0xD0) {

							// Total message length, big-endian from header bytes 4 and 5; for
							// example 0x01, 0xF4 gives 500.
							int size = (buffer[4] & 0xFF) << 8
									| (buffer[5] & 0xFF);

							/* read the rest of the message */
							while (transferred < size) {

								// Each extra read needed to finish the message uses up one pass of
								// the budget.
								timeout_ms--;
								byte[] temp = new byte[10000];
								int actual_length;
								if ((actual_length = source.input.read(temp)) > 0) {
									System.arraycopy(temp, 0, buffer,
											transferred, actual_length);
									transferred += actual_length;
								} else if (actual_length < 0) {
									throw new EOFException();
								}
							}

							System.out.println("recvd " + transferred);

							/* send on ep5 */
							try {
								int max_packet_size = 220;
								int overhead = 6;
								int max_frag_data = max_packet_size - overhead;
								// Worked example: with transferred 500, (500 - 6 - 1) / 214 + 1
								// gives 3 fragments, carrying 214, 214 and 66 payload bytes.
								int total_packets = (int) ((transferred
										- overhead - 1) / max_frag_data) + 1;
								int src_ptr = 0;
								int frag_sequence = 0;
								byte[] head = new byte[3]; // shared preamble
								// The first two header bytes of the received message are repeated
								// at the start of every fragment.
								System.arraycopy(buffer, 0, head, 0, 2);
								// Skips the original 6-byte header, so only the payload after it
								// is split.
								src_ptr += overhead;
								transferred -= overhead;

								int packet_size;
								do {// there's one to process

									packet_size = transferred;

									if (packet_size + overhead > max_packet_size) {
										packet_size = max_frag_data;
									}

									/* prepare fragment's per packet fields */
									byte[] packet = new byte[packet_size
											+ overhead];
									packet[0] = head[0];
									packet[1] = head[1];

									// Sequence number and fragment count are each stored in a
									// single byte.
									packet[2] = (byte) frag_sequence++;
									packet[3] = (byte) total_packets;

									int data_length = packet_size + overhead;

									// The big-endian length field counts this fragment's own
									// 6-byte header, so a full fragment carries 220.
									packet[4] = (byte) (data_length >> 8);
									packet[5] = (byte) data_length;

									/* copy payload slice */
									System.arraycopy(buffer, src_ptr, packet,
											overhead, packet_size);

									/* send on ep5 */
									protocol.sendPacket(
											device,
											DeviceInterface.framePacket(packet),
											5);
									src_ptr += packet_size;

								} while ((transferred -= packet_size) > 0);

							}

							catch (Exception ex) {
								// If any fragment fails to send, the reader disconnects and stops.
								ex.printStackTrace();
								source.disconnect();
								return;
							}
						}
					}
				}

				else { // nothing read

					long timestamp = System.currentTimeMillis();
					if (timestamp - startstamp > 15000) {
						System.out.println("timeout");
						source.disconnect();
						return;
					}
				}

				// Pause between polls of the input stream.
				Thread.sleep(21);
			}

			catch (Exception ex) {

				ex.printStackTrace();

				// Exceptions end the reader only once 15 seconds have passed since the last
				// successful read; before that the loop keeps retrying.
				long timestamp = System.currentTimeMillis();
				if (timestamp - startstamp > 15000) {
					System.out.println("timeout");
					source.disconnect();
					return;
				}
			}
		}

		// Reached when the pass budget runs out; the source is not disconnected on this path.
		System.out.println("timeout");
	}
}
