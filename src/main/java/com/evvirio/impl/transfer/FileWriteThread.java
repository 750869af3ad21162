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
		session.running = true;
		// retries are shared by the head and the file part
		int retry = FileTransfer.RETRY_LIMIT;
		boolean success = false;
		byte[] response = null;
		while (session.position < session.request.getHeadLength()) {
			if (!session.stopped) {
				try {
					byte[] payload = NfcCardSession
						.buildFileWriteCommandWithHeader(session.pendingBytes,
							session.fileStream);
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
						return;
					}
					// advance by the payload size without the command header
					int sentLength = payload.length - 14;
					session.position += sentLength;
					session.pendingBytes += sentLength;
					if (session.position > session.request.getHeadLength()) {
						session.position = session.request.getHeadLength();
					}
					if (session.progressListener != null) {
						session.progressListener.onWriteProgress(session.position, session.totalLength);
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
		if (session.position >= session.request.getHeadLength()) {
			try {
				if (session.fileStream != null) {
					session.fileStream.close();
					session.fileStream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			session.pendingBytes = session.position + session.request.getBodyAddress() -
				session.request.getHeadLength();
		}
		while (session.position < session.totalLength) {
			if (!session.stopped) {
				try {
					byte[] payload = NfcCardSession
						.buildFileWriteCommandWithHeader(session.pendingBytes,
							session.headStream);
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
					session.position += sentLength;
					session.pendingBytes += sentLength;
					if (session.progressListener != null) {
						session.progressListener.onWriteProgress(session.position, session.totalLength);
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
		if (session.position >= session.totalLength) {
			session.running = false;
			try {
				if (session.headStream != null) {
					session.headStream.close();
					session.headStream = null;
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
