/*
 * A task that does nothing: it never reports stopped, holds no file and ignores cancel. Its
 * private constructor stores nothing.
 */
package com.evvirio.impl.transfer;

import com.evvirio.impl.card.CardFileImpl;

final class NullCacheTask extends Thread implements TransferTask {

	private ConnectionManager manager;

	private NullCacheTask(ConnectionManager manager) {
	}

	@Override
	public void run() {
		super.run();
	}

	@Override
	public void cancel() {}

	@Override
	public boolean isStopped() {
		return false;
	}

	@Override
	public CardFileImpl getCardFile() {
		return null;
	}

}
