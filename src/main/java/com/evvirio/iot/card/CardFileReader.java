package com.evvirio.iot.card;

import java.util.List;

/**
 * A {@link CardFileReader} reads card file from the card.
 * 
 */
public interface CardFileReader {

	/**
	 * Reads the specific card file, data will be provided by
	 * CardFileReadListener listener.
	 * 
	 * @param cardFile
	 *            The card file to read.
	 * @param readListener
	 *            The callable listener of reading.
	 */
	public void read(CardFile cardFile, CardFileReadListener readListener) throws ModeException;

	/**
	 * Reads a series of card file, data will be provided by CardFileReadListener
	 * listener.
	 * 
	 * @param cardFileList
	 *            The card files to read.
	 * @param readListener
	 *            The callable listener of reading.
	 */
	public void read(List<CardFile> cardFileList, CardFileReadListener readListener) throws ModeException;

	/**
	 * Reads the specific card file, data will be provided by
	 * CardFileReadListener listener which is set by
	 * {@link #setCardFileReadListener(CardFileReadListener)} method.
	 * 
	 * @param cardFile
	 *            The card file to read.
	 */
	public void read(CardFile cardFile);

	/**
	 * Reads the specific card files, data will be provided by
	 * CardFileReadListener listener which is set by
	 * {@link #setCardFileReadListener(CardFileReadListener)} method.
	 * 
	 * @param cardFileList
	 *            The card files to read.
	 */
	public void read(List<CardFile> cardFileList);

	/**
	 * Sets the callable listener of the reading card file event.
	 * 
	 * @param readListener
	 *            The callable listener of the reading card file event.
	 */
	public void setCardFileReadListener(CardFileReadListener readListener);
	
	   /**
     * Close the reader.
     * 
     */
    public void close();
    
    /**
     * If the reader is closed.
     * 
     * @return {@code true} if the reader is closed then we can't use it any more.
     */
    public boolean isClosed();
}
