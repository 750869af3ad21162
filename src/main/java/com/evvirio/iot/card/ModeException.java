package com.evvirio.iot.card;

/**
 * Indicates the mode of the device is invalid or mode is not appropriate
 * when get the {@link CardFileReader} from or {@link CardFileWriter} 
 * to manipulating the card.
 * 
 */
public class ModeException extends Exception {

	/**
	 * The constructor of this class.
	 * 
	 * @param detailMessage
	 *            The detail message.
	 * @param throwable
	 *            The throwable source.
	 */
	public ModeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param detailMessage
	 *            The detail message.
	 */
	public ModeException(String detailMessage) {
		// A checked exception declared by getCardFileReader, getCardFileWriter, read and write.
		// The WifiDevice getters shown never throw it.
		super(detailMessage);
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param throwable
	 *            The throwable source.
	 */
	public ModeException(Throwable throwable) {
		super(throwable);
	}

}
