/*
 * Sends one URI record to the card as a single command built in the constructor, then either asks
 * the listener to write the files or reports a pause. The packet is an 8-byte prefix followed by a
 * fixed 5-byte control block, a 2-byte record length, the NDEF bytes and zero padding.
 */
package com.evvirio.impl.transfer;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;

import java.io.IOException;

final class UriRecordThread extends Thread {
	private FileTransfer session;
	private byte[] packet;

	public UriRecordThread(FileTransfer session, String uri) {
		super();
		this.session = session;
		byte[] control = new byte[5];
		control[0] = 2;
		control[1] = 123;
		control[2] = 0;
		control[3] = 24;
		control[4] = 0;
		NdefRecord uriRecord = NdefRecord.createUri(uri);
		byte[] uriBytes;
		// On Jelly Bean and later the record is wrapped in an NdefMessage; older releases
		// serialize the bare record.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			NdefMessage msg = new NdefMessage(uriRecord);
			uriBytes = msg.toByteArray();
		} else {
			uriBytes = uriRecord.toByteArray();
		}
		byte[] uriLength = NfcCardSession.toTwoByteLength(uriBytes.length);
		// pad length field and record to a multiple of 4 bytes
		int remainder;
		// For example, 37 record bytes plus 2 give 39, which leaves a remainder of 3 and needs 1
		// padding byte; 38 bytes need none. The padding bytes stay zero from array creation.
		if ((remainder = (uriBytes.length + 2) % 4) != 0) {
			remainder = 4 - remainder;
		}
		byte[] writePayload = new byte[control.length + 2 + uriBytes.length +
			remainder];
		System.arraycopy(control, 0, writePayload, 0, control.length);
		System.arraycopy(uriLength, 0, writePayload, control.length, 2);
		System.arraycopy(uriBytes, 0, writePayload, control.length + 2, uriBytes
			.length);
		// 8-byte prefix: marker first, payload length last
		byte[] writePrefix = new byte[8];
		writePrefix[0] = (byte) 0xAA;
		// Prefix bytes 1 to 6 stay zero.
		writePrefix[7] = (byte) writePayload.length;
		byte[] writeCommand = new byte[writePrefix.length + writePayload.length];
		System.arraycopy(writePrefix, 0, writeCommand, 0, writePrefix.length);
		System.arraycopy(writePayload, 0, writeCommand, writePrefix.length, writePayload.length);
		packet = writeCommand;
	}

	@Override
	public final void run() {
		int retry = FileTransfer.RETRY_LIMIT;
		do {
			try {
				byte[] response = session.connection.transceive(packet);
				// Any unsuccessful reply reports a pause at once without a retry. Only an
				// IOException from transceive uses up a retry.
				if (response == null || response.length == 8 || !NfcCardSession.isSuccessStatus(response[9])) {
					if (session.progressListener != null) {
						session.progressListener.onWritePause();
					}
					return;
				}
				if (session.progressListener != null) {
					// A successful reply hands control to the listener's writeFiles, which starts
					// the file write.
					session.progressListener.writeFiles();
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
				retry--;
			}
		} while (retry > 0);
		// A pause is reported only after every retry has ended in an IOException.
		if (session.progressListener != null) {
			session.progressListener.onWritePause();
		}
		super.run();
	}
}
