/*
 * Writes one stream to the card from a background thread, chunk by chunk. It takes the chunks from
 * the session's head stream and counts up to totalLength. Unlike the two-phase writer, it reads
 * the status at index 10 and advances by the payload length minus 5. An exception reports a pause
 * before the failure is handled.
 */
package com.evvirio.impl.transfer;

final class PayloadWriteThread extends Thread {
	private FileTransfer session;

	private PayloadWriteThread(FileTransfer session) {
		super();
		this.session = session;
	}

	@Override
	public final void run() {
		super.run();
		session.running = true;
		int retry = FileTransfer.RETRY_LIMIT;
		boolean success;
		byte[] response;
		while (session.sentBytes < session.totalLength) {
			if (!session.stopped) {
				try {
					byte[] payload = NfcCardSession.buildFileWriteCommandWithHeader(session.position, session.headStream);
					do {
						response = session.connection.transceive(payload);
						// An 8-byte response ends the thread as a pause.
						if (response.length == 8) {
							if (session.progressListener != null) {
								session.progressListener.onWritePause();
							}
							return;
						}
						if (!NfcCardSession.isSuccessStatus(response[10])) {
							success = false;
							retry--;
						} else {
							success = true;
						}
						// With no retries left, the inner loop stops and the check below reports
						// the failure.
						if (retry == 0) {
							break;
						}
					} while (!success);
					if (retry == 0) {
						session.handleFailure();
						break;
					}
					// For example, a 69-byte command counts as 64 bytes written.
					int sentBytes = payload.length - 5;
					session.sentBytes += sentBytes;
					session.position += sentBytes;
					if (session.progressListener != null) {
						session.progressListener.onWriteProgress(session.sentBytes, session.totalLength);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (session.progressListener != null) {
						session.progressListener.onWritePause();
					}
					session.handleFailure();
					break;
				}
			} else {
				if (session.progressListener != null) {
					session.progressListener.onWritePause();
				}
				break;
			}
		}
		if (session.sentBytes >= session.totalLength) {
			session.running = false;
			if (session.progressListener != null) {
				session.progressListener.onWriteFinish();
			}
		}
	}
}
