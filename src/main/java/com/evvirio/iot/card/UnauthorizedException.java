package com.evvirio.iot.card;

/**
 * Represents an authority exception when manipulating the file in the card,
 * indicates that the access was unauthorized, and access may not be permit
 * when set the "readPassword" or "writePassword" to the card.
 * 
 */
public class UnauthorizedException extends Exception {

	/**
	 * The constructor of this class.
	 */
	public UnauthorizedException() {
		super();
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param detailMessage
	 *            The detail message.
	 */
	public UnauthorizedException(String detailMessage) {
		// A checked exception declared by getCardFileReader and getCardFileWriter for an invalid
		// read or write password.
		super(detailMessage);
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param throwable
	 *            The throwable source.
	 */
	public UnauthorizedException(Throwable throwable) {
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
	public UnauthorizedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
