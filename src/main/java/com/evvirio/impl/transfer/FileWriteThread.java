/*
 * Sends a write plan to the card from a background thread in two phases: first the head stream,
 * then the body stream. Each phase sends chunked write commands built by NfcCardSession through
 * the session's connection. The thread reads and updates the FileTransfer's shared fields
 * (sentBytes, position, running, stopped and the streams) with no synchronization here. sentBytes
 * counts head and body together, so the head phase ends at getHeadLength and the body phase at
 * totalLength.
 */
package com.evvirio.impl.transfer;

import java.io.IOException;

final class FileWriteThread extends Thread {
	private FileTransfer session;

	public FileWriteThread(FileTransfer session) {
		super();
		this.session = session;
	}

	@Override
	public final void run() {
		super.run();
		// running is cleared only after the whole body is sent; a pause, failure or early return
		// leaves it true.
		session.running = true;
		// retries are shared by the head and the file part
		int retry = FileTransfer.RETRY_LIMIT;
		boolean success = false;
		byte[] response = null;
		// sentBytes lives on the session, so a later run skips whatever an earlier run already
		// sent.
		while (session.sentBytes < session.request.getHeadLength()) {
			if (!session.stopped) {
				try {
					byte[] payload = NfcCardSession
						.buildFileWriteCommandWithHeader(session.position,
							session.headStream);
					do {
						response = session.connection.transceive(payload);
						if (response == null) {
							return;
						}
						// A null response ends the thread silently. An 8-byte response is treated
						// as a pause, not a failure.
						if (response.length == 8) {
							if (session.progressListener != null) {
								session.progressListener.onWritePause();
							}
							return;
						}
						// The status sits at index 9. A failed status resends the same payload,
						// and each failure uses one of the retries shared by both phases.
						if (!NfcCardSession.isSuccessStatus(response[9])) {
							success = false;
							retry--;
						} else {
							success = true;
						}
						if (retry == 0) {
							session.handleFailure();
							return;
						}
					} while (!success);
					if (retry == 0) {
						session.handleFailure();
						return;
					}
					// advance by the payload size without the command header
					int sentLength = payload.length - 14;
					session.sentBytes += sentLength;
					session.position += sentLength;
					// The last head chunk can overshoot, so sentBytes is clamped. For example,
					// with a 100-byte head and 60-byte chunks, 120 becomes 100 and the body starts
					// from its first byte.
					if (session.sentBytes > session.request.getHeadLength()) {
						session.sentBytes = session.request.getHeadLength();
					}
					if (session.progressListener != null) {
						session.progressListener.onWriteProgress(session.sentBytes, session.totalLength);
					}
				} catch (Exception e) {
					e.printStackTrace();
					session.handleFailure();
					return;
				}
			} else {
				if (session.progressListener != null) {
					session.progressListener.onWritePause();
				}
				return;
			}
		}
		if (session.sentBytes >= session.request.getHeadLength()) {
			try {
				if (session.headStream != null) {
					session.headStream.close();
					session.headStream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The card address is the body address plus the body bytes already sent. With a head
			// of 100, a body address of 4096 and sentBytes of 160, writing continues at 4156.
			session.position = session.sentBytes + session.request.getBodyAddress() -
				session.request.getHeadLength();
		}
		while (session.sentBytes < session.totalLength) {
			if (!session.stopped) {
				try {
					byte[] payload = NfcCardSession
						.buildFileWriteCommandWithHeader(session.position,
							session.bodyStream);
					do {
						response = session.connection.transceive(payload);
						if (response == null) {
							return;
						}
						if (response.length == 8) {
							if (session.progressListener != null) {
								session.progressListener.onWritePause();
							}
							return;
						}
						if (!NfcCardSession.isSuccessStatus(response[9])) {
							success = false;
							retry--;
						} else {
							success = true;
						}
						if (retry == 0) {
							session.handleFailure();
							return;
						}
					} while (!success);
					if (retry == 0) {
						session.handleFailure();
						break;
					}
					int sentLength = payload.length - 14;
					session.sentBytes += sentLength;
					session.position += sentLength;
					if (session.progressListener != null) {
						session.progressListener.onWriteProgress(session.sentBytes, session.totalLength);
					}
				} catch (Exception e) {
					e.printStackTrace();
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
		// Finish is reported only when every byte is counted; only then are running cleared and
		// the body stream closed.
		if (session.sentBytes >= session.totalLength) {
			session.running = false;
			try {
				if (session.bodyStream != null) {
					session.bodyStream.close();
					session.bodyStream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (session.progressListener != null) {
				session.progressListener.onWriteFinish();
			}
		}
	}
}
