/*
 * Hand-builds an LZG1 container, growing the packed stream and its expected output side by side.
 * It checks the unpacked length, the unpacked bytes, and that a changed byte is rejected.
 */
package com.prironex.hexnetconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The SD-card data's LZG1 containers, as the update unpacks them. */
public class BlockDecompressorTest {
	@Test
	public void lzg1UsesAllFourMarkersAndTheLengthTable() {
		final int m1 = 0xF1, m2 = 0xF2, m3 = 0xF3, m4 = 0xF4;
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		packed.writeBytes(new byte[] { (byte) m1, (byte) m2, (byte) m3, (byte) m4 });
		packed.writeBytes("ABCDEFGH".getBytes(StandardCharsets.US_ASCII));
		expected.writeBytes("ABCDEFGHABCD".getBytes(StandardCharsets.US_ASCII));
		packed.writeBytes(new byte[] { (byte) m3, 0x40 }); // short copy: 4 bytes from 8 back
		packed.writeBytes(new byte[] { (byte) m4, 31 }); // near copy: table length 128 from 1 back
		expected.writeBytes("D".repeat(128).getBytes(StandardCharsets.US_ASCII));
		packed.writeBytes(new byte[] { (byte) m1, 0 }); // a marker byte as a literal
		expected.write(m1);
		// The output so far is 12 + 128 + 1 = 141 bytes, so a copy from 141 back starts at the
		// first byte, 'A'.
		packed.writeBytes(new byte[] { (byte) m2, 6, (byte) (141 - 8) }); // medium copy: 8 bytes from 141 back
		expected.writeBytes("ABCDEFGH".getBytes(StandardCharsets.US_ASCII));
		for (int i = 0; i < 15; i++)
			packed.writeBytes(new byte[] { (byte) m4, 31 });
		expected.writeBytes("H".repeat(1920).getBytes(StandardCharsets.US_ASCII));
		packed.writeBytes(new byte[] { (byte) m1, 6, 0, (byte) (2069 - 2056) }); // distant copy: 8 bytes from 2069 back
		expected.writeBytes("ABCDEFGH".getBytes(StandardCharsets.US_ASCII));

		byte[] data = packed.toByteArray();
		// Sums for the header checksum: a starts at 1, b adds each new a, both are masked to 16
		// bits, and the header stores b << 16 | a.
		int a = 1, b = 0;
		for (byte x : data) {
			a = (a + (x & 0xff)) & 0xFFFF;
			b = (b + a) & 0xFFFF;
		}
		byte[] container = ByteBuffer.allocate(16 + data.length).put("LZG".getBytes(StandardCharsets.US_ASCII)).putInt(expected.size()).putInt(data.length).putInt(b << 16 | a).put((byte) 1).put(data).array();

		BlockDecompressor decompressor = new BlockDecompressor();
		// 2077 is 12 + 128 + 1 + 8 + 1920 + 8, read back from the header's unpacked length.
		assertEquals(2077, decompressor.readUnpackedLength(container));
		assertEquals(2077, decompressor.decompress(container, container.length));
		assertArrayEquals(expected.toByteArray(), decompressor.output);
		// Offset 20 lies past the 16-byte header and the four markers, so this flips the first
		// literal.
		container[20] ^= 1;
		assertEquals(0, decompressor.decompress(container, container.length)); // checksum no longer matches
	}
}
