/*
 * Writes a card's head file and then its body file in chunks. It continues from the owner's
 * sentBytes and position, so the same code serves both a fresh start and a resume. Head chunks go
 * to the current position, and body chunks go to the body address plus the body bytes already
 * sent. On pause or failure the task stops without onWriteFinish and leaves transferring true.
 */
package com.evvirio.impl.transfer;

import java.io.IOException;

final class WriteTask extends Thread
{
	private CardTransfer owner;

	public WriteTask(CardTransfer owner)
	{
		super();
		this.owner = owner;
	}

	public final void run()
	{
		super.run();
		
		// one retry budget shared by every chunk of the transfer
		int writeErrors = RETRY_LIMIT;
		
		owner.transferring = true;
		while (owner.sentBytes < owner.info.getHeadLength())
		{
			if(owner.paused)
			{
				if(owner.listener!=null)
				{
					owner.listener.onWritePause();
				}
				
				// Returning here skips the body phase entirely.
				return;
			}
			try {
				byte[] cmd = NfcCardSession.buildFileWriteCommand(owner.position,
						owner.headStream);
				
				boolean proceed = false;
				
				byte[] rsp = null;
				do {
					rsp = owner.tag.transceive(cmd);
					if (NfcCardSession.isSuccessStatus(rsp[0]) == false)
					{
						writeErrors--;
						continue;
					}
					proceed = true;
				} while (writeErrors != 0 && !proceed);

				// Budget exhausted: the counters are trimmed back to a block boundary and the task
				// ends.
				if (writeErrors == 0) {
					owner.rollbackAfterFailure();
					return;
				}
				
				owner.sentBytes += cmd.length - 5;
				owner.position += cmd.length - 5;
				
				// The head count is capped at the head length so the body offset below starts at
				// zero: 2048 + 1024 against a 2500-byte head gives 2500.
				if(owner.sentBytes > owner.info.getHeadLength())
				{
					owner.sentBytes = owner.info.getHeadLength();
				}
				
				if (owner.listener != null) {
					
					owner.listener.onWriteProgress(owner.sentBytes,
							owner.totalLength);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				if (owner.listener != null) {
					owner.listener.onWritePause();
				}
				owner.rollbackAfterFailure();
				return;
			}
		}
		
		if(owner.sentBytes>=owner.info.getHeadLength())
		{
			try {
				if(owner.headStream!=null){
					owner.headStream.close();
					owner.headStream = null;
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			// With body address 8192 and head length 2500, this gives 8192 right after the head,
			// or 9216 on a resume at sentBytes 3524.
			owner.position = owner.info.getBodyAddress() + owner.sentBytes
					- owner.info.getHeadLength();
		}
		
		while (owner.sentBytes < owner.totalLength)
		{
			if(owner.paused)
			{
				if(owner.listener!=null)
				{
					owner.listener.onWritePause();
				}
			
				break;
			}
		
			try {
				byte[] cmd = NfcCardSession.buildFileWriteCommand(owner.position,
						owner.bodyStream);
				
				boolean proceed = false;
				
				byte[] rsp = null;
				do {
					rsp = owner.tag.transceive(cmd);
					if (NfcCardSession.isSuccessStatus(rsp[0]) == false)
					{
						writeErrors--;
						continue;
					}
					proceed = true;
				} while (writeErrors != 0 && !proceed);

				if (writeErrors == 0) {
					owner.rollbackAfterFailure();
					break;
				}
				
				owner.sentBytes += cmd.length - 5;
				owner.position += cmd.length - 5;
				
				if (owner.listener != null) {
					owner.listener.onWriteProgress(owner.sentBytes,
							owner.totalLength);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				if (owner.listener != null) {
					owner.listener.onWritePause();
				}
				owner.rollbackAfterFailure();
				break;
			}
		}
		// Only a finished write closes the body stream and clears transferring; after a pause or
		// failure both are left for resume.
		if (owner.totalLength <= owner.sentBytes) {
			owner.transferring = false;
			try {
				if(owner.bodyStream!=null){
					owner.bodyStream.close();
					owner.bodyStream = null;
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (owner.listener != null) {
				owner.listener.onWriteFinish();
			}
		} 
	}
	
	private static final int RETRY_LIMIT = 3;
}
