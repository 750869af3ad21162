/*
 * Calls checkTag on the connection once more than 400 ms have passed since its lastReceiveTime.
 */
package com.evvirio.impl.transfer;

import java.util.TimerTask;

final class TimeoutCheckTask extends TimerTask {

	private TagConnection connection;

	TimeoutCheckTask(TagConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		long currentTime = System.currentTimeMillis();
		long time = currentTime - connection.lastReceiveTime;

		if (time > 400L) {
			connection.checkTag();
		}
	}

}
