package com.prironex.hexnetconfig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The update server's encrypted packets as the program reads them from its socket. */
public class CorePacketTest {
	@Test
	public void aPacketThatFillsTheWholeReadBufferIsTaken() {
		Core core = new Core();
		byte[] plain = new byte[240];
		plain[0] = 0x02; // command 0x212
		plain[1] = 0x12;
		plain[4] = (byte) 235; // arguments: the rest of the 240 bytes
		plain[5] = 1;
		byte[][] cipher = new byte[1][];
		core.aes_encrypt_packet(plain, cipher, new int[] { 240 }, core.extract_aes_iv((byte) 0xE3));
		// 2 header bytes plus 240 cipher bytes leave 14 bytes in the buffer that belong to a
		// following packet.
		byte[] read = new byte[256]; // the receive buffer, full: this packet and the start of the next
		read[0] = read[1] = (byte) 0xE3;
		System.arraycopy(cipher[0], 0, read, 2, 240);

		// A return of 0 is success; the packet must then be in the queue under its command.
		assertEquals(0, core.control_packet_callback(read, (short) 256));
		Core.DataPacket packet = core.received_packet_queue.stream().filter(p -> p.command == 0x212).findFirst().get();
		assertEquals(235, packet.args.size());
		assertEquals(1, (int) packet.args.get(0));
	}
}
