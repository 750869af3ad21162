/*
 * Carries a second copy of the card image layout constants, together with the little-endian,
 * checksum and file-entry helpers that CardImageParser uses, as static members with no parsing
 * state. Several helpers here call CardImageParser.readLittleEndianInt and readLittleEndianLong
 * rather than the local copies, so both classes must keep the same layout to agree.
 */
package com.evvirio.impl.card;

public final class CardImageUtil {

	// 卡片基本信息偏移
	private static int imageLengthOffset = 0;
	private static int fileCountOffset = 2;
	private static int kindOffset = 4;
	private static int createdTimeOffset = 6;
	private static int headerReservedOffset = 14;
	private static int nameLengthOffset = 22;
	private static int nameOffset = 24;
	private static int createdTimeLength = 8;
	private static int checksumLength = 8;
	private static int headerLength = 24;

	// 文件列表项偏移
	private static int entryLengthOffset = 0;
	private static int entryCreatedTimeOffset = 2;
	private static int entryNameLengthOffset = 10;
	private static int entryFileIdOffset = 12;
	private static int entryFileLengthOffset = 16;
	private static int entryRightsOffset = 20;
	private static int entryReservedOffset = 28;
	private static int entryNameOffset = 36;
	private static int entryHeaderLength = 36;
	private static int entryInfoLength = 32;

	private static int bufferSize = 10240;
	private static int blockSize = 10240;

	/**
	 * Least significant byte first: count 2 over 0x10, 0x00 yields 16.
	 */
	static int readLittleEndianInt(byte[] source, int pos, final int count) {
		int res = 0;
		int end = pos + count - 1;
		for (int i = 0; i < count; i++) {
			res <<= 8;
			res += 0x0ff & source[end - i];
		}
		return res;
	}

	/**
	 * Four-byte reads into the long are never negative, unlike the int variant when the top byte
	 * is 0x80 or more.
	 */
	static long readLittleEndianLong(byte[] source, int pos, final int count) {
		long res = 0;
		for (int i = count - 1; i >= 0; i--) {
			res <<= 8;
			res += 0x0ff & source[pos + i];
		}
		return res;
	}
	
	// 从content开头累加count个byte，与checksum中offset2处的8个byte比较
	static boolean matchesChecksum(final byte[] content, final int offset,
			final int count, final byte[] checksum, final int offset2) {
		// With bytes 3, 4 the weighted sum is 3*1 + 4*2 = 11 and the plain sum is 7; after eight
		// bytes the weight restarts at 1.
		long[] sum = { 0, 0 };
		long weight = 0;
		byte[] buff = new byte[8];
		for (int i = 0; i < count; i++) {
			sum[1] += ((0x0ff) & content[i]) * (1L << weight++);
			sum[0] += (0x0ff) & content[i];
			if (weight == 8) {
				weight = 0;
			}
		}
		// The expected bytes are the low four bytes of each sum, little-endian, weighted sum
		// first: 0B 00 00 00 07 00 00 00 for the example.
		for (int i = 0; i < 4; i++) {
			buff[i] = (byte) (0x0ff & (sum[1] >> (i << 3)));
			buff[i + 4] = (byte) (0x0ff & (sum[0] >> (i << 3)));
		}
		for (int i = 0; i < 8; i++) {
			if (buff[i] != checksum[i + offset2]) {
				return false;
			}
		}
		return true;
	}

	private static boolean hasValidChecksum(byte[] content) {
		// An image needs at least 32 bytes and a two-byte length prefix equal to its real length.
		if (content == null || content.length < headerLength + checksumLength) {
			return false;
		}
		int count = content.length;
		if (CardImageParser.readLittleEndianInt(content, 0, 2) != count) {
			return false;
		}
		// The trailing 8 bytes are the checksum of all bytes before them.
		return CardImageUtil.matchesChecksum(content, 0, count - 8, content,
				count - 8);
	}

	/**
	 * Entry fields are read at fixed offsets: ID at 12, length at 16, creation time at 2, rights
	 * at 20, data offset at 24, and the name from 36 in two-byte characters.
	 */
	private static CardFileImpl readFileEntry(final byte[] data, int offset,
			int numBytes) {

		CardFileImpl file = new CardFileImpl();
		file.setFileId(CardImageParser.readLittleEndianInt(data, offset + entryFileIdOffset, 4));
		file.setLength(CardImageParser.readLittleEndianInt(data, offset + entryFileLengthOffset, 4));

		char[] entryName = new char[CardImageParser.readLittleEndianInt(data,
				offset + entryNameLengthOffset, 2) >> 1];
		for (int index = 0; index < entryName.length; index++) {
			entryName[index] = (char) (((data[offset + entryNameOffset + (index << 1)]) & 0xff) + ((data[offset
					+ entryNameOffset + (index << 1) + 1] & 0xff) << 8));
		}
		String fileName = new String(entryName);
		file.setName(fileName);

		long createdTime = CardImageParser.readLittleEndianLong(data, offset + entryCreatedTimeOffset, 8);
		file.setCreatedTime(createdTime);

		long offFileData = CardImageParser.readLittleEndianLong(data, offset + entryRightsOffset
				+ 4, 4);
		file.setOffset(offFileData);

		long rights = CardImageParser.readLittleEndianLong(data, offset + entryRightsOffset, 4);
		file.setRights(rights);

		return file;
	}
	
}
