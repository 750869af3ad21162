/*
 * Writes from the owner's head stream alone until sentBytes reaches totalLength, with the same
 * shared retry budget and rollback as WriteTask.
 */
package com.evvirio.impl.transfer;

final class SingleWriteTask extends Thread
{
	private CardTransfer owner;

	private SingleWriteTask(CardTransfer owner)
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
						owner.headStream);
				
				boolean proceed = false;
				
				byte[] rsp = null;
				// continue jumps to the loop test, so a failed status resends the same command
				// while budget remains.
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
				// ends without onWriteFinish.
				if (writeErrors == 0) {
					owner.rollbackAfterFailure();
					break;
				}
				
				// Counters advance by the command length minus five: a 1029-byte command adds
				// 1024.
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
		// After a pause or failure transferring stays true, so resume can pick the write up again.
		if (owner.totalLength <= owner.sentBytes) {
			owner.transferring = false;
			if (owner.listener != null) {
				owner.listener.onWriteFinish();
			}
		} 
	}
	
	private static final int RETRY_LIMIT = 3;
	
}
