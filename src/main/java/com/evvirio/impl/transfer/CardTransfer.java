/*
 * Holds the state of a card write and starts the threads that perform it. WriteTask and
 * UriWriteTask read and update its package-level fields directly: both streams, the card position,
 * sentBytes and totalLength. startWrite resets the counters, opens both files and launches a
 * WriteTask. cancel clears transferring and sets paused so the task stops before its next chunk.
 * resume reopens the streams skipped to sentBytes and starts a new WriteTask.
 */
package com.evvirio.impl.transfer;

import android.nfc.tech.IsoDep;

import com.evvirio.impl.ReaderOperations;
import com.evvirio.impl.cache.CardInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Forms correct byte sequences for commands to
 * card and sends them over reader connection
 * 
 */
public class CardTransfer {

	public CardTransfer(ReaderOperations listener)
	{
		this.listener = listener;
	}

	public CardTransfer()
	{
	}

	private String label;
	
	InputStream headStream;
	
	InputStream bodyStream;

	private static final int RETRY_LIMIT = 3;

	ReaderOperations listener = null;

	IsoDep tag;
	
	int sentBytes = 0;
	
	int totalLength = 0;
	
	int position = 0;
	
	/**
	 * Checked by the write thread before each chunk; set by cancel, cleared by startWrite and
	 * sendUri.
	 */
	volatile boolean paused = false;

	CardInfo info;
	
	public final void setTag(IsoDep tag)
	{
		this.tag = tag;
	}

	void rollbackAfterFailure()
	{
		// Drops the partly written 1024-byte block: position 2600 leaves 552, so position becomes
		// 2048 and sentBytes falls by the same 552.
		int remains = position % 1024;
		position = position - remains;
		
		if(sentBytes<info.getHeadLength())
		{
			sentBytes = sentBytes-remains;
		}
		else
		{
			// If this pulls a body-phase count back into the head, it is held at the head length:
			// head 2500 and sentBytes 2700 give 2148, raised to 2500.
			sentBytes = sentBytes-remains;
			if(sentBytes<info.getHeadLength())
			{
				sentBytes = info.getHeadLength();
			}
		}
		
		// Both streams are closed here, so resume must reopen and skip them.
		if( headStream!= null)
		{
			try {
				headStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(bodyStream!=null)
		{
			try {
				bodyStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}

	public final void sendUri(String uri)
	{
		paused = false;
		if ((tag != null) && tag.isConnected())
		{
			new UriWriteTask(this, uri).start();
		}
	}

	/**
	 * Set true by the write thread, cleared when it finishes or on cancel; resume does nothing
	 * while it is false.
	 */
	boolean transferring = false;
	
	public final void startWrite(CardInfo info)
	{
		paused = false;
		position = 0;
		sentBytes = 0;
		
		this.info = info;
		
		try {
			headStream = new FileInputStream(info.getHeadFile());
			bodyStream = new FileInputStream(info.getBodyFile());
			totalLength = info.getLength();
		} catch (FileNotFoundException e) {
			// A missing file cancels the write before any task starts; other IOExceptions are only
			// printed and the write goes on.
			e.printStackTrace();
			if(listener!=null)
			{
				listener.onWriteCancel();
			}
			return;
		}catch ( IOException e) {
			e.printStackTrace();
		}
		
		if(listener!=null)
		{
			listener.onWriteStart(totalLength);
		}
		
		new WriteTask(this).start();
	}

	private void appendWrite(CardInfo info) {
		paused = false;
		position = 0;
		sentBytes = 0;
		
		this.info = info;
		
		try {
			headStream = new FileInputStream(info.getHeadFile());
			bodyStream = new FileInputStream(info.getBodyFile());
			totalLength = info.getLength();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if(listener!=null)
			{
				listener.onWriteCancel();
			}
			return;
		}catch ( IOException e) {
			e.printStackTrace();
		}
		
		if(listener!=null)
		{
			listener.onWriteStart(totalLength);
		}
		
		new WriteTask(this).start();
	}
	

	public final boolean isActive() {
		return transferring;
	}

	public final void resume()
	{
		
		if(transferring == false)
		{
			return;
		}
	
				
		if(sentBytes>=info.getHeadLength())
		{
			try {
				bodyStream = new FileInputStream(info.getBodyFile());
				// Skips the body bytes already sent; WriteTask then recomputes the body position
				// from sentBytes.
				bodyStream.skip(sentBytes-info.getHeadLength());
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(listener!=null)
			{
				listener.onWriteResume(sentBytes, totalLength);
			}
		}
		else
		{
			try {
				headStream = new FileInputStream(info.getHeadFile());
				headStream.skip(sentBytes);
				bodyStream = new FileInputStream(info.getBodyFile());
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(listener!=null)
			{
				listener.onWriteResume(sentBytes, totalLength);
			}
		}
		new WriteTask(this).start();
	}

	private void closeTag() {
		paused = true;
		if(tag.isConnected())
		{
			try {
				tag.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void cancel()
	{
		transferring = false;
		closeTag();
	}

	private static String extractSerial(byte[] bytes) {
		return FileTransfer.toHex(new byte[] { bytes[10], bytes[11], bytes[12],
				bytes[14], bytes[15], bytes[16], bytes[17]

		});
	}

	protected static int parseLength(byte[] bytes) {
		if (bytes.length != 11) {
			return 0;
		}

		return (0xff & bytes[9]) + ((0xff & bytes[10]) << 8);
	}

}
