/*
 * Unpacks an LZG-signed block: bytes 3 to 6 give the unpacked size, 11 to 14 a checksum, and 15
 * the method. decompress verifies the checksum over bytes 16 onward, then either copies the stored
 * data (method 0) or expands marker-coded back-references (method 1). On success it stores the
 * result in output and returns the byte count. Any malformed or unknown input returns 0 and leaves
 * output null.
 */
package com.prironex.hexnetconfig;

public final class BlockDecompressor {

	/**
	 * Maps a 5-bit length code to a copy length: codes 0 to 27 give 2 to 29, and codes 28 to 31
	 * give 35, 48, 72 and 128.
	 */
	static final char[] lookupTable = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 35, 48, 72, 128 };

	byte[] output = null;

	final int decompress(byte[] input, int inputSize) {
		int pos, length, offset, written, checksum1, checksum2, expectedChecksum, dataOffset, dataStart, dataEnd;
		char marker1, marker2, marker3, marker4, symbol, extraCount;

		output = null;

		// Check for minimum length and buffer signature
		if ((inputSize < 16) || (inputSize > input.length)
				|| (input[0] != 'L') || (input[1] != 'Z')
				|| (input[2] != 'G'))
			return 0;

		expectedChecksum = (((input[11]) & 255) << 24)
				| (((input[12]) & 255) << 16)
				| (((input[13]) & 255) << 8)
				| ((input[14]) & 255);

		// Calculate checksum over the data
		dataStart = 16;
		dataEnd = inputSize;
		checksum1 = 1;
		checksum2 = 0;
		for (pos = dataStart; pos < dataEnd; pos++) {
			// Two running sums seeded with 1 and 0, each masked to 16 bits, packed as sum2 in the
			// high half and sum1 in the low half.
			checksum1 = (checksum1 + ((input[pos]) & 255)) & 0xFFFF;
			checksum2 = (checksum2 + checksum1) & 0xFFFF;
		}
		if ((checksum2 << 16 | checksum1) != expectedChecksum)
			return 0;

		// Type 1 is compressed
		if (((char) ((input[15]) & 0xFF)) == 1) {

			if (inputSize < 20)
				return 0;

			// Four bytes chosen by the block itself act as command markers; any other byte in the
			// stream is a literal.
			marker1 = (char) ((input[16]) & 0xFF);
			marker2 = (char) ((input[17]) & 0xFF);
			marker3 = (char) ((input[18]) & 0xFF);
			marker4 = (char) ((input[19]) & 0xFF);
			byte[] unpacked = null;
			// Start Decompression
			int unpackedLength = readUnpackedLength(input);
			if (unpackedLength < 0)
				return 0;
			unpacked = new byte[unpackedLength];

			dataOffset = 20;
			offset = 0; // Back-reference distance
			written = 0; // Length of unpacked byte string (output)
			symbol = 0;
			dataStart = dataOffset;
			dataEnd = inputSize;

			for (pos = dataStart; pos < dataEnd;) {
				// Input Buffer -
				// read one byte ==> command field

				// Input Buffer -
				// read one bytes ==> data or counter field

				if (((symbol = (char) (((input[pos++]) & 255))) == marker1)
						|| (symbol == marker2) || (symbol == marker3)
						|| (symbol == marker4)) {
					if (pos >= dataEnd)
						return 0;
					extraCount = (char) (((input[pos++]) & 255));
					// A zero count after a marker means the marker byte itself is a literal, which
					// is written below.
					if (extraCount != 0) {
						if (symbol == marker1) {
							if (pos + 2 > dataEnd)
								return 0;
							// Long form: length from the low 5 bits, and offset from the next two
							// bytes plus the top 3 bits shifted, plus 2056; for example count 0x03
							// with bytes 0x01, 0x00 gives length 5 and offset 2312.
							length = lookupTable[extraCount & 0x1F];
							offset = (char) (((input[pos++]) & 255));
							offset = ((offset << 8) | ((input[pos++]) & 255))
									+ (((extraCount & 0xE0) << 11) + 0x808);
						} else if (symbol == marker2) {
							if (pos + 1 > dataEnd)
								return 0;
							// Count 0x41 with offset byte 5 gives length 3 and offset 5 + 512 + 8
							// = 525.
							length = lookupTable[extraCount & 0x1F];
							offset = (char) (((input[pos++]) & 255));
							offset += (((extraCount & 0xE0) << 3) + 0x8);
						} else if (symbol == marker3) {
							// Short form with no extra bytes: count 0x85 gives length 2 + 3 = 5
							// and offset 5 + 8 = 13.
							length = (extraCount >> 6) + 0x3;
							offset = (extraCount & 0x3F) + 0x8;
						} else
						{
							// Near form: offset 1 to 8 from the top 3 bits.
							length = lookupTable[extraCount & 0x1F];
							offset = (extraCount >> 5) + 0x1;
						}

						// Rejects copies that reach before the start of the output or past its
						// declared size.
						if (offset <= 0 || offset > written
								|| length > unpacked.length - written)
							return 0;

						// Copies byte by byte, so an offset shorter than the length repeats recent
						// output; offset 1 with length 4 repeats the last byte four times.
						for (int count = 0; count < length; count++) {
							unpacked[written] = unpacked[written - offset];
							written++;
						}
						continue;
					}
				}
				if (written >= unpacked.length)
					return 0;
				unpacked[written++] = (byte) symbol;
			}
			output = unpacked;
			return written;
		}

		else if ((((char) ((input[15]) & 0xFF)) == 0)) { // uncompressed

			int unpackedLength = readUnpackedLength(input);
			dataOffset = 16;
			dataEnd = inputSize;
			// The stored bytes must fit in the declared unpacked size.
			if (unpackedLength < 0 || dataEnd - dataOffset > unpackedLength)
				return 0;
			byte[] unpacked = new byte[unpackedLength];

			written = 0;
			System.out.println(dataEnd);
			for (pos = dataOffset; pos < dataEnd; pos++) {
				unpacked[written++] = (byte) input[pos];
			}
			output = unpacked;
			return written;
		}

		return 0;
	}

	/**
	 * Returns 0 when the signature is absent; with the signature, a top byte of 0x80 or above
	 * gives a negative value, which decompress rejects.
	 */
	final int readUnpackedLength(byte[] buf) {
		if (buf.length < 7 || buf[0] != 0x4C || buf[1] != 0x5A || buf[2] != 0x47)
			return 0;
		return (((buf[3]) & 255) << 24) | (((buf[4]) & 255) << 16)
				| (((buf[5]) & 255) << 8) | ((buf[6]) & 255);
	}
}
