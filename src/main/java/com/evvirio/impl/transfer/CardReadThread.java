/*
 * Reads a whole card image on a background thread. It fetches a two-byte little-endian length from
 * offset 0 and checks it, then reads that many bytes from offset 0 into the session's buffer,
 * parses them, and reports through the session callback; a rejected or invalid image is reported
 * as null.
 */
package com.evvirio.impl.transfer;

import com.evvirio.impl.card.CardImageParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Thread that reads the card image over NFC.
 */
final class CardReadThread extends Thread 
{

	private NfcCardSession manager;

	public CardReadThread(NfcCardSession manager)
	{
		super();
		this.manager = manager;
	}

	public final void run()
	{
		super.run();
		
		ArrayList<byte[]> cmds = NfcCardSession.splitIntoReadChunks(0, 2);
		
		try
		{
			byte[] bytes = manager.isoDep.transceive(cmds.get(0));
			
			if(bytes.length!=2)
			{
				if (manager.callback != null) 
				{
					manager.callback.onCardLoaded(null);
				}
				return;
			}
			// Little-endian: bytes 0x00, 0x04 give 0 + (4 << 8) = 1024.
			int bufferSize = (0xff & bytes[0]) + ((0xff & bytes[1]) << 8);
			// Only lengths 25 to 10240 are read; anything else reports a null card.
			if((bufferSize<=24)||(bufferSize>10240))
			{
				if (manager.callback != null) {
					manager.callback.onCardLoaded(null);
				}
				return;
			}
			
			manager.buffer = ByteBuffer.allocate(bufferSize);
		
			ArrayList<byte[]> cmds2 = NfcCardSession.splitIntoReadChunks(0, bufferSize);
		
			for (int i = 0; i < cmds2.size(); i++) 
			{
				byte[] moreBytes = manager.isoDep.transceive(cmds2.get(i));
				manager.buffer.put(moreBytes);
			}
			
			CardImageParser p = new CardImageParser(manager.buffer.array());
				
			if (manager.callback != null) 
			{
				if(p.isInvalid())
				{
					manager.callback.onCardLoaded(null);
				}
				else
				{
					manager.callback.onCardLoaded(p);
				}
			}

		} catch (Exception ex)
		{
			// Any exception, including a transceive failure, goes to onError instead of
			// onCardLoaded.
			ex.printStackTrace();
			if (manager.callback != null) {
				manager.callback.onError();
			}
		}
	}
}
