/*
 * Parses a card image byte array into card-level fields and a list of CardFileImpl entries, using
 * the layout in the class comment. The constructor first validates the whole image with
 * hasValidChecksum. It then reads kind, creation time and card name from the fixed 24-byte header,
 * and walks the file entries one after another, each starting where the previous one ended. Every
 * bound check is made against the start of the trailing 8-byte checksum. Any failure sets invalid
 * and returns early, leaving files null, so callers must check isInvalid before using getFiles.
 */
package com.evvirio.impl.card;

import com.evvirio.iot.card.CardFile;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡映像解析。卡片基本信息固定长度为24个byte，其后依次是卡片名和文件列表，映像最后8个byte为校验和；多字节数值低位在前。
 * 卡片基本信息：偏移0为映像长度（2字节），偏移2为文件数（2字节），偏移4为卡片类型kind（2字节），
 * 偏移6为createdTime（8字节），偏移22为卡片名的字节长度（2字节），偏移24起为卡片名（每字符2字节）。
 * 文件列表项：偏移0为列表项长度（2字节），偏移2为文件生成时间（8字节），偏移10为文件名的字节长度（2字节），
 * 偏移12为文件ID（4字节），偏移16为文件长度（4字节），偏移20为文件的权限rights（4字节），
 * 偏移24为偏移offset（4字节），偏移36起为文件名（每字符2字节）。
 */
public class CardImageParser {

	private long createdTime;
	private int kind;
	private String cardName;
	
	private List<CardFile> files;
	private boolean invalid;

	public final List<CardFile> getFiles() {
		return this.files;
	}

	private void setFiles(List<CardFile> files) {
		this.files = files;
	}

	public final boolean isInvalid() {
		return this.invalid;
	}

	private void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	public final int getType() {
		return kind;
	}

	private void setKind(int kind) {
		this.kind = kind;
	}

	public final long getCreatedTime() {
		return createdTime;
	}

	private void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public final String getName() {
		return cardName;
	}

	private void setCardName(String cardName) {
		this.cardName = cardName;
	}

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

	public CardImageParser(final byte[] data) {

		this.invalid = false;
		// 有效性检查
		if (!CardImageParser.hasValidChecksum(data)) {
			this.invalid = true;
			return;
		}
		
		int kind = CardImageParser.readLittleEndianInt(data, kindOffset, 2);
		this.setKind(kind);

		long createdTime = CardImageParser.readLittleEndianLong(data, createdTimeOffset, createdTimeLength);
		this.setCreatedTime(createdTime);

		// limit is the index of the first checksum byte; the header, name and every entry must end
		// at or before it.
		int limit = data.length - checksumLength;
		int nameLength = CardImageParser.readLittleEndianInt(data, nameLengthOffset, 2);
		// Example: a 100-byte image gives limit 92, so the card name may take at most 92 - 24 = 68
		// bytes.
		if (nameLength > limit - nameOffset) {
			this.invalid = true;
			return;
		}
		// Each character is two bytes, low byte first; an odd byte length drops its last byte, so
		// nameLength 5 yields two characters.
		char[] finalCardName = new char[nameLength >> 1];
		for (int index = 0; index < finalCardName.length; index++) {
			finalCardName[index] = (char) (((data[nameOffset + (index << 1)]) & 0xff) + ((data[nameOffset
					+ (index << 1) + 1] & 0xff) << 8));
		}

		String cardName = new String(finalCardName);
		this.setCardName(cardName);

		// 包括基本信息部分
		int fileItemBeginIndex = headerLength + nameLength;
		// Entries start right after the name, for example at 34 for a 10-byte name; count is the
		// declared entry total from header offset 2.
		int count = CardImageParser.readLittleEndianInt(data, fileCountOffset, 2);
		List<CardFile> files = new ArrayList<CardFile>();
		for (int num = 0; num < count; num++) {
			// Checked before len is read, so that the 36-byte fixed part of the entry lies wholly
			// before the checksum.
			if (entryHeaderLength > limit - fileItemBeginIndex) {
				this.invalid = true;
				return;
			}
			int len = CardImageParser.readLittleEndianInt(data, fileItemBeginIndex,
					2);
			int entryNameLength = CardImageParser.readLittleEndianInt(data,
					fileItemBeginIndex + entryNameLengthOffset, 2);
			// len must cover the fixed part, stay before the checksum and leave room for the entry
			// name. Requiring at least 36 also guarantees that fileItemBeginIndex advances on
			// every pass.
			if (len < entryHeaderLength || len > limit - fileItemBeginIndex
					|| entryNameLength > len - entryNameOffset) {
				this.invalid = true;
				return;
			}
			CardFile file = CardImageParser.readFileEntry(data,
					fileItemBeginIndex, len);
			fileItemBeginIndex += len;
			files.add(file);
		}
		this.setFiles(files);
	}

	public CardImageParser(){}

	/**
	 * Reads count bytes from pos with the byte at pos least significant, scanning from the last
	 * byte backwards; bytes 0x34, 0x12 give 0x1234. With count 4 and a top byte of 0x80 or more,
	 * the int result is negative.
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
	 * Same little-endian read into a long. For count 4 the result lies between 0 and 2^32 - 1, so
	 * offset and rights read this way are never negative.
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
		// sum[1] is a weighted sum whose weights cycle 1, 2, 4 … 128 every eight bytes, and sum[0]
		// is a plain byte sum; bytes 1, 2 give 5 and 3.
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
		// The expected checksum is the low four bytes of each sum, little-endian, weighted sum
		// first: 05 00 00 00 03 00 00 00 for the example above.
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
		// Rejects null and anything shorter than a bare header plus checksum, 32 bytes.
		if (content == null || content.length < headerLength + checksumLength) {
			return false;
		}
		int count = content.length;
		// The first two bytes must state the exact array length, for example 0x20 0x01 for 288
		// bytes, so any image over 65535 bytes fails here.
		if (CardImageParser.readLittleEndianInt(content, 0, 2) != count) {
			return false;
		}
		// All bytes before the last 8 are summed and compared with those last 8 bytes.
		return CardImageParser.matchesChecksum(content, 0, count - 8, content,
				count - 8);
	}

	/**
	 * Builds one CardFileImpl from the entry starting at offset, relying on the constructor's
	 * bounds checks for the name bytes.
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

		// The data offset is the 4-byte field just after rights, at entry offset 24.
		long offFileData = CardImageParser.readLittleEndianLong(data, offset + entryRightsOffset
				+ 4, 4);
		file.setOffset(offFileData);

		long rights = CardImageParser.readLittleEndianLong(data, offset + entryRightsOffset, 4);
		file.setRights(rights);

		return file;
	}
	
}
