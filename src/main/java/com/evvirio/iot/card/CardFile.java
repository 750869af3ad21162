package com.evvirio.iot.card;

import java.io.File;

/**
 * A {@link CardFile} represents a file in the file system of a card. A file is
 * defined by the file name.
 * 
 */
public interface CardFile 
{
   
    /**
     * Returns the name of this card file.
     * 
     * @return The name of this card file.
     */
    public String getName();

    /** Returns the file size. */
    public int getLength();

    /** Returns the created time. */
    public long getCreatedTime();

    /** @return Returns {@code true} if the file is cached locally. */
    public boolean isCached();

    /**
     * Returns the mapped file instance if the file is cached locally.
     * 
     * @return The mapped file instance, or {@code null} if the file is not
     *         cached.
     */
    public File getFile();

    /**
     * Returns the card which has this file.
     * 
     * @return The card which has this file.
     */
    public Card getCard();

	/**
	 * Returns the amount of the file, unit: byte.
	 * 
	 * @return The amount of the file.
	 */
	public int getAmount();
}
