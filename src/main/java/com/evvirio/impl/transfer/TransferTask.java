package com.evvirio.impl.transfer;

import com.evvirio.impl.card.CardFileImpl;

/**
 * Contract for a cancellable background task that processes a card file.
 */
public interface TransferTask
{

	/**
	 * Stops the task
	 */
	void cancel();

	/**
	 * Is this task stopped
	 * 
	 * @return true if stopped
	 */
	boolean isStopped();

	/**
	 * Gets the file this task is processing.
	 * 
	 * @return file being processed
	 */
	CardFileImpl getCardFile();
}
