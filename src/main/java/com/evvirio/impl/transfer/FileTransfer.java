/*
 * Holds the state of an upload that sends a head file followed by a body file. It tracks sentBytes
 * so that a halted transfer can be resumed. startUpload opens both streams from a CardInfo and
 * starts a FileWriteThread on this object. resume reopens the streams and skips them to sentBytes,
 * either within the head or past it into the body. handleFailure rounds the offsets down to a
 * 1024-byte boundary and closes the streams. Static helpers produce lowercase hex and
 * low-byte-first UTF-16 bytes.
 */
package com.evvirio.impl.transfer;

import com.evvirio.impl.ReaderOperations;
import com.evvirio.impl.cache.CardInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileTransfer {

	ReaderOperations progressListener = null;

	TagConnection				connection;
	volatile boolean			running = false;			// 是否正在进行任务
	InputStream 				headStream;
	InputStream 				bodyStream;

	CardInfo request;					// 写文件请求

	int 						position = 0;					// 上次的偏移量
	int 						totalLength = 0;				// 资源总大小
	int 						sentBytes = 0;			// 传输的总大小

	volatile boolean 			stopped = false;			// 手动停止

	/**
	 * 文件发送失败次数限制
	 */
	static final int RETRY_LIMIT = 3;


	public FileTransfer(ReaderOperations listener) {
		progressListener = listener;
	}

	public FileTransfer() {}

	/**
	 * 设置连接对象
	 */
	public final void setConnection(TagConnection connection) {
		this.connection = connection;
	}


	/**
	 * 任务处理失败了
	 */
	void handleFailure() {
		// Rewinds position to the last 1024-byte boundary and takes the same amount off sentBytes.
		// For example, with head length 2100 and both position and sentBytes at 2500, mod is 452.
		// Position becomes 2048, and sentBytes would drop to 2048, inside the head although the
		// body had been reached, so it is clamped back to 2100.
		int mod = position % 1024;
		position -= mod;

		if (sentBytes < request.getHeadLength()) {
			sentBytes -= mod;
		} else {
			sentBytes -= mod;
			if (sentBytes < request.getHeadLength()) {
				sentBytes = request.getHeadLength();
			}
		}

		if (headStream != null) {
			try {
				headStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (bodyStream != null) {
			try {
				bodyStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 启动任务
	 */
	public final void startTransfer(String url) {
		// Only clears the stop flag, and UriRecordThread does the rest with this object.
		stopped = false;
		new UriRecordThread(this, url).start();
	}

	/**
	 * 启动传输任务
	 */
	public final void startUpload(CardInfo writeRecord) {
		stopped = false;
		// The offsets are reset before the streams open, so a new upload starts from zero.
		position = 0;
		this.sentBytes = 0;
		this.request = writeRecord;

		try {
			headStream = new FileInputStream(writeRecord.getHeadFile());
			bodyStream = new FileInputStream(writeRecord.getBodyFile());
			totalLength = writeRecord.getLength();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (progressListener != null) {
				progressListener.onWriteCancel();
			}
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (progressListener != null) {
			progressListener.onWriteStart(totalLength);
		}

		new FileWriteThread(this).start();
	}

	/**
	 * Performs the same steps as startUpload.
	 */
	private void startAppendUpload(CardInfo writeRecord) {
		stopped = false;
		position = 0;
		this.sentBytes = 0;
		this.request = writeRecord;

		try {
			headStream = new FileInputStream(writeRecord.getHeadFile());
			bodyStream = new FileInputStream(writeRecord.getBodyFile());

			totalLength = writeRecord.getLength();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (progressListener != null) {
				progressListener.onWriteCancel();
			}
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (progressListener != null) {
			progressListener.onWriteStart(totalLength);
		}


		new FileWriteThread(this).start();
	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * 继续传输任务
	 */
	public final void resume() {
		// Does nothing unless running is true. Once the head is fully sent, only the body is
		// reopened: with head length 2100 and sentBytes 3000, it skips 900. Otherwise the head
		// skips sentBytes and the body restarts from its beginning.
		if (!running) return;
		if (sentBytes >= request.getHeadLength()) {
			try {
				bodyStream = new FileInputStream(request.getBodyFile());
				bodyStream.skip(sentBytes - request.getHeadLength());
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (progressListener != null) {
				progressListener.onWriteResume(sentBytes, totalLength);
			}
		} else {
			try {
				headStream = new FileInputStream(request.getHeadFile());
				headStream.skip(sentBytes);

				bodyStream = new FileInputStream(request.getBodyFile());
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (progressListener != null) {
				progressListener.onWriteResume(sentBytes, totalLength);
			}
		}
		new FileWriteThread(this).start();
	}

	/**
	 * 暂停
	 */
	private void pause() {
		// Sets only stopped, so running stays as it was and resume can still continue.
		stopped = true;
	}

	/**
	 * 停止传输任务
	 */
	public final void stop() {
		// Unlike pause, this also clears running, so a later resume() returns at once.
		running = false;
		stopped = true;
	}
	/**
	 * Gives two lowercase hex digits per byte. The 0xFF mask keeps negative bytes from sign
	 * extension, so {0x0A, (byte) 0xFF} gives "0aff".
	 */
	public static String toHex(byte[] buffer) {
		StringBuilder sb = new StringBuilder();
		for(byte b : buffer) {
			String s = Integer.toString(b & 0xFF, 16);
			// 当十六进制数字为一位的时候,比如0,4,9等
			if (s.length() == 1) {
				s = "0" + s;
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Gives the same two-digit form for a single byte, so 5 becomes "05".
	 */
	public static String toHexByte(byte b) {
		String s = Integer.toString(b & 0xFF, 16);
		// 当十六进制数字为一位的时候,比如0,4,9等
		if (s.length() == 1) {
			s = "0" + s;
		}
		return s;

	}

	/**
	 * Writes each char low byte first, then the high byte, so "A" becomes 41 00.
	 */
	public static byte[] toUtf16Bytes(String content) {
		int length = content.length();
		byte[] result = new byte[length << 1];
		for (int i = 0; i < length; ++i) {
			char chr = content.charAt(i);
			int index = i << 1;
			result[index] = (byte) chr;
			result[index + 1] = (byte) (chr >> 8);
		}
		return result;
	}
}
