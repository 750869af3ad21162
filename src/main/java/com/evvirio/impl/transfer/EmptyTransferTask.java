/*
 * A TransferTask that does nothing: run returns at once, it never reports stopped, and it has no
 * card file.
 */
package com.evvirio.impl.transfer;

import com.evvirio.impl.card.CardFileImpl;

/**
 * Empty task
 *
 */
final class EmptyTransferTask extends Thread implements TransferTask
{

	private NfcCardSession manager;

	private EmptyTransferTask(NfcCardSession manager)
	{
		
	}

	public final void run()
	{
		super.run();
	}

	public final void cancel()
	{
	}

	public final boolean isStopped()
	{
		return false;
	}

	public final CardFileImpl getCardFile()
	{
		return null;
	}
}
