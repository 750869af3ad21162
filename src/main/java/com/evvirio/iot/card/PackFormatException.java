package com.evvirio.iot.card;

/**
 * Represents a pack format exception when write a collection of files,
 * indicates that the file non-active happened in the process of
 * manipulating the files.
 * 
 */
public class PackFormatException extends Exception {

	/**
	 * The constructor of this class.
	 */
	public PackFormatException() {
		super();
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param detailMessage
	 *            The detail message.
	 */
	public PackFormatException(String detailMessage) {
		// A checked exception declared by CardFileWriter.write alongside ModeException, so callers
		// of write must catch or declare both.
		super(detailMessage);
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param throwable
	 *            The throwable source.
	 */
	public PackFormatException(Throwable throwable) {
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
	public PackFormatException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
