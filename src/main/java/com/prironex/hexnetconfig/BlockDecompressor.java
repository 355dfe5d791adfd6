package com.prironex.hexnetconfig;

public final class BlockDecompressor {

	static final char[] lookupTable = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 35, 48, 72, 128 };

	byte[] output = null;

	final int decompress(byte[] psSOBuf, int sizeOfSOB) {
		int nick, temp, alpha, beta, checksum1, checksum2, checksum4, dataOffset, dataStart, dataEnd;
		char kitMark1, kitMark2, kitMark3, kitMark4, command, extraCount;

		output = null;

		// Check for minimum length and buffer signature
		if ((sizeOfSOB < 16) || (sizeOfSOB > psSOBuf.length)
				|| (psSOBuf[0] != 'L') || (psSOBuf[1] != 'Z')
				|| (psSOBuf[2] != 'G'))
			return 0;

		temp = (((psSOBuf[11]) & 255) << 24)
				| (((psSOBuf[12]) & 255) << 16)
				| (((psSOBuf[13]) & 255) << 8)
				| ((psSOBuf[14]) & 255);
		checksum4 = temp;

		// Calculate checksum over the data
		dataStart = 16;
		dataEnd = sizeOfSOB;
		checksum1 = 1;
		checksum2 = 0;
		for (nick = dataStart; nick < dataEnd; nick++) {
			checksum1 = (checksum1 + ((psSOBuf[nick]) & 255)) & 0xFFFF;
			checksum2 = (checksum2 + checksum1) & 0xFFFF;
		}
		if ((checksum2 << 16 | checksum1) != checksum4)
			return 0;

		// Type 1 is compressed
		if (((char) ((psSOBuf[15]) & 0xFF)) == 1) {

			if (sizeOfSOB < 20)
				return 0;

			kitMark1 = (char) ((psSOBuf[16]) & 0xFF);
			kitMark2 = (char) ((psSOBuf[17]) & 0xFF);
			kitMark3 = (char) ((psSOBuf[18]) & 0xFF);
			kitMark4 = (char) ((psSOBuf[19]) & 0xFF);
			byte[] psUnpBuf = null;
			// Start Decompression
			int unpackedLength = readUnpackedLength(psSOBuf);
			if (unpackedLength < 0)
				return 0;
			psUnpBuf = new byte[unpackedLength];

			dataOffset = 20;
			alpha = 0; // Back-reference distance
			beta = 0; // Length of unpacked byte string (output)
			command = 0;
			dataStart = dataOffset;
			dataEnd = sizeOfSOB;

			for (nick = dataStart; nick < dataEnd;) {
				// Input Buffer -
				// read one byte ==> command field

				// Input Buffer -
				// read one bytes ==> data or counter field

				if (((command = (char) (((psSOBuf[nick++]) & 255))) == kitMark1)
						|| (command == kitMark2) || (command == kitMark3)
						|| (command == kitMark4)) {
					if (nick >= dataEnd)
						return 0;
					extraCount = (char) (((psSOBuf[nick++]) & 255));
					if (extraCount != 0) {
						if (command == kitMark1) {
							if (nick + 2 > dataEnd)
								return 0;
							temp = lookupTable[extraCount & 0x1F];
							alpha = (char) (((psSOBuf[nick++]) & 255));
							alpha = ((alpha << 8) | ((psSOBuf[nick++]) & 255))
									+ (((extraCount & 0xE0) << 11) + 0x808);
						} else if (command == kitMark2) {
							if (nick + 1 > dataEnd)
								return 0;
							temp = lookupTable[extraCount & 0x1F];
							alpha = (char) (((psSOBuf[nick++]) & 255));
							alpha += (((extraCount & 0xE0) << 3) + 0x8);
						} else if (command == kitMark3) {
							temp = (extraCount >> 6) + 0x3;
							alpha = (extraCount & 0x3F) + 0x8;
						} else
						{
							temp = lookupTable[extraCount & 0x1F];
							alpha = (extraCount >> 5) + 0x1;
						}

						if (alpha <= 0 || alpha > beta
								|| temp > psUnpBuf.length - beta)
							return 0;

						for (int count = 0; count < temp; count++) {
							psUnpBuf[beta] = psUnpBuf[beta - alpha];
							beta++;
						}
						continue;
					}
				}
				if (beta >= psUnpBuf.length)
					return 0;
				psUnpBuf[beta++] = (byte) command;
			}
			output = psUnpBuf;
			return beta;
		}

		else if ((((char) ((psSOBuf[15]) & 0xFF)) == 0)) { // uncompressed

			int unpackedLength = readUnpackedLength(psSOBuf);
			dataOffset = 16;
			dataEnd = sizeOfSOB;
			if (unpackedLength < 0 || dataEnd - dataOffset > unpackedLength)
				return 0;
			byte[] psUnpBuf = new byte[unpackedLength];

			beta = 0;
			System.out.println(dataEnd);
			for (nick = dataOffset; nick < dataEnd; nick++) {
				psUnpBuf[beta++] = (byte) psSOBuf[nick];
			}
			output = psUnpBuf;
			return beta;
		}

		return 0;
	}

	final int readUnpackedLength(byte[] buf) {
		if (buf.length < 7 || buf[0] != 0x4C || buf[1] != 0x5A || buf[2] != 0x47)
			return 0;
		int temp = (((buf[3]) & 255) << 24) | (((buf[4]) & 255) << 16)
				| (((buf[5]) & 255) << 8) | ((buf[6]) & 255);
		return temp;
	}
}
