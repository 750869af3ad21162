package com.evvirio.iot.card;

import java.io.IOException;

/**
 * Represents the wafer level error
 * 
 */
public class WaferException extends IOException {

	/**
	 * The constructor of this class.
	 */
	public WaferException() {
		super();
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param detailMessage
	 *            The detail message.
	 */
	public WaferException(String detailMessage) {
		// A subclass of IOException, so any handler that catches IOException also catches it.
		// Being checked, it must be declared or caught.
		super(detailMessage);
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param throwable
	 *            The throwable source.
	 */
	public WaferException(Throwable throwable) {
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
	public WaferException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
