/*
 * Loads the card's header image on its own thread. A first 2-byte read gives the total length.
 * Then the whole range from offset 0 is read into manager.buffer and handed to CardImageParser.
 * The listener gets the parser, or null when the length is outside 25..10240 or the parser reports
 * the image invalid. A failed read during the full pass leads to onError, while a null or 8-byte
 * first reply ends the thread silently.
 */
package com.evvirio.impl.transfer;

import com.evvirio.impl.card.CardImageParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

final class HeaderThread extends Thread {

	private ConnectionManager manager;

	public HeaderThread(ConnectionManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		super.run();
		ArrayList<byte[]> commands = NfcCardSession.splitIntoReadChunksWithHeader(0, 2, (byte) 0x00);
		byte[] result = null;
		try {
			result = manager.connection.transceive(commands.get(0));
			if (result == null) {
				return;
			} else if (result.length == 8) {
				return;
			}
			int totalLength = 0;
			if (result.length != 11) {
				totalLength = 0;
			} else {
				// The length is little-endian in the two bytes after the 9-byte reply header.
				// Bytes 0x10 0x02 give 0x0210 = 528. A reply of any length other than 11 leaves 0,
				// which the range check rejects.
				int lengthFlag = result[9] & 0xff;
				lengthFlag += (result[10] & 0xff) << 8;

				totalLength = lengthFlag;
			}

			if (totalLength <= 24 || totalLength > 10240) {
				if (manager.listener != null) {
					manager.listener.onCardLoaded(null);
				}
				return;
			}

			// Replaces any earlier buffer. The image read from offset 0 includes the two length
			// bytes themselves.
			manager.buffer = ByteBuffer.allocate(totalLength);

			ArrayList<byte[]> list = NfcCardSession.splitIntoReadChunksWithHeader(0, totalLength, (byte) 0x00);
			for (int i = 0; i < list.size(); ++i) {
				result = manager.connection.transceive(list.get(i));
				if (result == null || result.length == 8) {
					if (manager.listener != null) {
						manager.listener.onError();
					}
					return;
				}

				// Each reply's bytes after offset 9 are appended in order. The chunks must
				// together return at most totalLength bytes to fit the buffer.
				for (int j = 9; j < result.length; ++j) {
					manager.buffer.put(result[j]);
				}
			}

			CardImageParser parser = new CardImageParser(manager.buffer.array());
			if (manager.listener != null) {
				if (parser.isInvalid()) {
					manager.listener.onCardLoaded(null);
				} else {
					manager.listener.onCardLoaded(parser);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			if (manager.listener != null) {
				manager.listener.onError();
			}
		}
	}

}
