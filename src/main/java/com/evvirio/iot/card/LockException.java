package com.evvirio.iot.card;

/**
 * Represents an lock exception when lock a card to or unlock from a device,
 * indicates that the lock card non-active happened in the process of
 * manipulating the device.
 * 
 */
public class LockException extends Exception {

	/**
	 * The constructor of this class.
	 */
	public LockException() {
		super();
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param detailMessage
	 *            The detail message.
	 */
	public LockException(String detailMessage) {
		// WifiDevice.lock throws this with both card ids in the message when a different card
		// already holds the lock.
		super(detailMessage);
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param throwable
	 *            The throwable source.
	 */
	public LockException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param detailMessage
	 *            The detail message.
	 * @param throwable
	 *            The throwable source.
	 */
	public LockException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
