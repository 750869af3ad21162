/*
 * Encodes a URI as an NDEF write command when constructed and sends it once when run. It calls
 * writeFiles on success, and onWritePause on a failed status or an IOException.
 */
package com.evvirio.impl.transfer;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;

import java.io.IOException;

final class UriWriteTask extends Thread
{
	private CardTransfer owner;
	private byte[] encodedUri;

	public UriWriteTask(CardTransfer owner, String url)
	{
		super();
		this.owner = owner;

		byte[] cmd = new byte[] { (byte) 0x7b, (byte) 0x00, (byte) 0x18,
				(byte) 0x00 };

		NdefRecord record = NdefRecord.createUri(url);

		byte[] buffer = null;
		// From API 16 the record is wrapped in an NdefMessage; older versions serialize the bare
		// record.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			NdefMessage message = new NdefMessage(record);
			buffer = message.toByteArray();
		} else {
			buffer = record.toByteArray();
		}

		byte[] lengthBytes = NfcCardSession.toTwoByteLength(buffer.length);

		// Four fixed bytes, a two-byte length and the NDEF bytes: 20 NDEF bytes give a 26-byte
		// command before padToBlock.
		byte[] writeCommand = new byte[6 + buffer.length];
		System.arraycopy(cmd, 0, writeCommand, 0, 4);
		System.arraycopy(lengthBytes, 0, writeCommand, 4, 2);
		System.arraycopy(buffer, 0, writeCommand, 6, buffer.length);

		encodedUri = NfcCardSession.padToBlock(writeCommand);

	}

	public final void run()
	{

		try {

			byte[] rsp = owner.tag.transceive(encodedUri);
			if (!NfcCardSession.isSuccessStatus(rsp[0])) {
				if (owner.listener != null) {
					owner.listener.onWritePause();
				}
				return;
			}
			if (owner.listener != null) {
				owner.listener.writeFiles();
			}
			
		} catch (IOException e1) {
			e1.printStackTrace();
			if (owner.listener != null) {
				owner.listener.onWritePause();
			}
		}
		super.run();
	}
}
