/*
 * Connects the connection's socket to the configured host and port. It retries every 500 ms until
 * a connect succeeds or 20 attempts have failed. On success it sets a 2-second read timeout, marks
 * the connection connected and sets its streams before polling begins. After 20 failures the
 * callback, if set, gets onFailed.
 */
package com.evvirio.impl.transfer;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.TimerTask;

final class SocketConnectTask extends TimerTask {

	private TagConnection connection;

	SocketConnectTask(TagConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		int count = 0;

		while (true) {
			try {

				connection.socket = new Socket(TagConnection.serverHost(), TagConnection.serverPort());
				connection.socket.setSoTimeout(2000);

				connection.connected = true;

				connection.inputStream = connection.socket.getInputStream();
				connection.outputStream = connection.socket.getOutputStream();

				connection.startPolling();

				break;

			} catch (UnknownHostException e) {
				e.printStackTrace();
				count++;
			} catch (IOException e) {
				e.printStackTrace();
				count++;
			}

			if (count == 20) {
				if (connection.callback != null) {
					connection.callback.onFailed();
				}
				break;
			}

			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
