/*
 * Reads the part of a card file not yet stored locally and appends it to the file's local copy,
 * chunk by chunk, on its own thread. The read starts at fileId plus the bytes already on disk, so
 * an interrupted cache resumes where it stopped. Each reply loses its 9-byte header before being
 * written and passed to onFileRead. cancel() only sets a flag that is checked before each chunk.
 * At the end the file itself decides whether onFileCached or onFileReadFailed is sent.
 */
package com.evvirio.impl.transfer;

import com.evvirio.impl.card.CardFileImpl;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

final class CacheThread extends Thread implements TransferTask {

	private ConnectionManager manager;
	private CardFileImpl cardFile;
	/**
	 * Set by cancel(), by every early exit and at the end of run, so isStopped() turns true once
	 * this thread stops reading.
	 */
	private boolean cancelled = false;
	/**
	 * Counts consecutive short replies for the same command and is reset after each full block.
	 */
	private int retryCount = 0;

	public CacheThread(ConnectionManager manager, CardFileImpl cardFile) {
		this.manager = manager;
		this.cardFile = cardFile;
	}

	@Override
	public void run() {
		super.run();
		synchronized (this) {
			int fileLength = cardFile.getLength();
			// For example, length 1000 with 400 bytes already on disk gives readLength 600,
			// starting at fileId + 400.
			int readLength = (int) (fileLength - cardFile.getFileSize());
			int readStart = (int) (cardFile.getFileId() + cardFile.getFileSize());

			ArrayList<byte[]> commands = NfcCardSession.splitIntoReadChunksWithHeader(
					readStart, readLength, (byte) 0x00);

			if (manager.listener != null) {
				manager.listener.onFileReadStart(cardFile);
			}

			BufferedOutputStream bos = null;
			try {
				// Append mode keeps what earlier runs stored, with new data following it.
				bos = new BufferedOutputStream(new FileOutputStream(cardFile.getFile(), true));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				cancelled = true;
				if (manager.listener != null) {
					manager.listener.onError();
				}
				return;
			}

			int index = 0;
			while (index < commands.size()) {
				if (cancelled) {
					closeStream(bos);
					return;
				}
				try {
					byte[] result = manager.connection.transceive(commands.get(index));
					if (result == null) {
						cancelled = true;
						closeStream(bos);
						return;
					}

					if (result.length == 8) {
						cancelled = true;
						closeStream(bos);
						return;
					}

					if (result.length == 0) {
						cancelled = true;
						closeStream(bos);
						return;
					}

					// short block: retry the same command, re-authenticate after six failures
					if (result.length != 259
							&& index != commands.size() - 1) {
						++retryCount;
						if (retryCount == 6) {
							retryCount = 0;
							// startAuth runs on a separate thread, and this task returns instead
							// of waiting for it, so caching does not resume by itself.
							manager.startAuth();
							cancelled = true;
							closeStream(bos);
							return;
						}
						continue;
					}
					// Reached for a 259-byte reply or for the last command, whose reply may be
					// shorter and is written as it is.
					retryCount = 0;
					byte[] data = new byte[result.length - 9];
					for (int i = 9; i < result.length; ++i) {
						data[i - 9] = result[i];
					}
					bos.write(data);
					bos.flush();

					if (manager.listener != null) {
						manager.listener.onFileRead(
								cardFile,
								data);
					}

				} catch (IOException e) {
					e.printStackTrace();
					cancelled = true;
					closeStream(bos);
					return;
				}
				index++;
			}
			closeStream(bos);
			cancelled = true;

			if (manager.listener != null) {
				// Success is not tracked here, so the outcome rests on what CardFileImpl reports
				// about the stored file.
				if (cardFile.isCached()) {
					manager.listener.onFileCached(cardFile);
				} else {
					manager.listener.onFileReadFailed(cardFile);
				}
			}
		}
	}

	/**
	 * Closes even when the flush throws, and errors from either step are only printed.
	 */
	private static void closeStream(BufferedOutputStream bos) {
		try {
			bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void cancel() { cancelled = true;	}

	@Override
	public boolean isStopped() {
		return cancelled;
	}

	@Override
	public CardFileImpl getCardFile() {
		return cardFile;
	}

}
