/*
 * Receives the outcome of a connection: connected, failed or closed.
 */
package com.evvirio.impl.transfer;

public interface ConnectionCallback {

	public void onConnected();

	public void onFailed();

	public void onClosed();

}
