package com.evvirio.iot.card;

/**
 * A device which reads and writes files on cards.
 * 
 */
public interface Device
{
    /** The TYPE for this device is {@code NFC}. */
    public final static String TYPE_NFC = "NFC";
    /** The TYPE for this device is {@code BLE}. */
    public final static String TYPE_BLE = "BLE";
    /** The TYPE for this device is {@code WIFI}. */
    public final static String TYPE_WIFI = "WIFI";
	
    /** The MODE for this device is read only. */
	public final static int MODE_READ_ONLY = 0x15;
	/** The MODE for this device is write only. */
	public final static int MODE_WRITE_ONLY = 0x16;
	/** The MODE for this device is both (read and write). */
	public final static int MODE_READ_WRITE = 0x17;
	/** The MODE for this device is idle(not working). */
	public final static int MODE_IDLE = 0x18;
	
	/**
	 * Init the context for the device, eg: the Android context.
	 * 
	 * @param context the context of the device.
	 */
	public void initContext(Object context);
	
	/**
	 * Locks the card to let the device work only with this card.
	 * 
	 * @param card The card to lock.
	 * @param timeout Lock timeout in millisecond.
	 * @throws LockException If fail to lock 
	 */
	public void lock(Card card, long timeout) throws LockException;
	
	/**
	 * Unlocks the card which previous locked by {@link #lock(Card, long)}.
	 */
	public void unlock();
	
	/**
	 * Returns the card which locked by this device.
	 * Return {@code null} if no card locked.
	 * 
	 * @return The locked card or {@code null} 
	 */
	public Card getLocked();
	
	/**
	 * Sets the timeout in millisecond to read card data.
	 * 
	 * @param timeout The timeout to set.
	 */
	public void setTimeout(long timeout);

	/**
	 * Returns the timeout in millisecond to read card data.
	 * 
	 * @return The timeout to get.
	 */
	public long getTimeout();
	
	/**
	 * Adds card listener to the device.
	 * 
	 * @param cardListener The card listener to add.
	 */
	public void addCardListener(CardListener cardListener);
	
	/**
	 * Removes the card listener from the device.
	 * 
	 * @param cardListener The card listener to removed.
	 */
	public void removeCardListener(CardListener cardListener);
	
	/**
	 * Returns the type of the device, like {@link #TYPE_NFC}, 
	 * {@link #TYPE_WIFI} or {@link #TYPE_BLE}.
	 * 
	 * @return The type of the device, like {@link #TYPE_NFC}, 
	 * {@link #TYPE_WIFI} or {@link #TYPE_BLE}.
	 */
	public String getType();
		
	/**
	 * Set the device mode.
	 * 
	 * @param mode {@link #MODE_READ_ONLY} or {@link #MODE_WRITE_ONLY}.
	 */
	public void setMode(int mode);
	
	/**
	 * Get the mode of the current device, {@link #MODE_READ_ONLY}, 
	 * {@link #MODE_WRITE_ONLY} ... 
	 * 
	 * @return the device mode.
	 */
	public int getMode();

	/**
	 * Returns if the device is enabled or not.
	 * 
	 * @return {@code true} if is enabled, false if disabled
	 */
	public boolean isEnabled();

	/**
	 * Set the device is enable or not.
	 * 
	 * @param enabled {@code true} if is enabled, false if disabled
	 */
	public void setEnabled(boolean enabled);
	
	/**
	 * Returns the card file reader to read the file in card. 
	 * 
	 * @param card The card to read, if {@code null} means any card.
	 * @param password The access password for read.
	 * @return the card file reader.
	 * @throws ModeException if not under read mode.
	 * @throws UnauthorizedException if read password is invalid.
	 * @throws LockException if the desired card is locked by another reader.
	 */
	public CardFileReader getCardFileReader(Card card, String password) throws ModeException, UnauthorizedException, LockException;
	
	/**
	 * Returns the {@link CardFileWriter} to write the file to card.
	 * 
	 * @param card The card to write, if {@code null} means any card.
	 * @param password The access password for writing.
	 * @return the card file writer
	 * @throws ModeException if not under write mode.
	 * @throws UnauthorizedException if write password is invalid.
	 * @throws LockException if current card is locked by another writer.
	 */
	public CardFileWriter getCardFileWriter(Card card, String password) throws ModeException, UnauthorizedException, LockException;
	
}
