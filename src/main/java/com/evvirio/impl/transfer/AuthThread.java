/*
 * Runs the card login exchange on its own thread over the manager's connection, in three steps. A
 * select command's 24-byte reply yields the card id, which goes to the listener as hex. An auth
 * request then yields eight bytes of random data. An auth command built from that data and the id
 * finishes the exchange. A null or 8-byte reply at any step ends the thread without telling the
 * listener, and only the last reply's status byte leads to onAuthenticated or onError.
 */
package com.evvirio.impl.transfer;

import java.io.IOException;

final class AuthThread extends Thread {

	private ConnectionManager manager;

	public AuthThread(ConnectionManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		super.run();

		try {
			byte[] result;
			result = manager.connection.transceive(NfcCardSession.buildSelectFileCommand());

			if (result == null) {
				return;
			}
			if (result.length == 8) {
				return;
			}

			if (result.length != 24) {
				return;
			}

			// Bytes 9..23 of the reply, 15 bytes in all, are three 5-byte records for
			// extractPayload.
			byte[] idBytes = new byte[15];
			for (int i = 9; i < 24; ++i) {
				idBytes[i - 9] = result[i];
			}

			if (idBytes[0] != (byte) 0x88) {
				return;
			}

			byte[] cardId = manager.extractPayload(idBytes);
			if (manager.listener != null) {
				manager.listener.onCardIdRead(FileTransfer.toHex(cardId));
			}

			result = manager.connection.transceive(NfcCardSession.buildAuthRequest());
			if (result == null) {
				return;
			} else if (result.length == 8) {
				return;
			} else if (result.length == 17) {
				// random data is already in this response
			} else {
				// Any other length is accepted only when byte 5 is 0x08. Then transceive(null)
				// fetches a follow-up reply, which must hold at least 17 bytes.
				if (result[5] == 0x08) {
					result = manager.connection.transceive(null);
					if (result == null) {
						return;
					} else if (result.length < 17) {
						return;
					}
				} else {
					return;
				}
			}

			// The bytes at offsets 9..16 of whichever reply was kept feed buildAuthCommand
			// together with the card id.
			byte[] initData = new byte[8];
			for (int i = 9; i < 17; ++i) {
				initData[i - 9] = result[i];
			}

			result = manager.connection.transceive(NfcCardSession.buildAuthCommand(initData, cardId));
			if (result == null) {
				return;
			} else if (result.length == 8) {
				return;
			}

			if (manager.listener != null) {
				if (!NfcCardSession.isSuccessStatus(result[9])) {
					manager.listener.onError();
					return;
				}
				manager.listener.onAuthenticated();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
