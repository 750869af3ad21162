package com.evvirio.iot.card;

/**
 * The listener of the {@link CardFile} event.
 * 
 */
public interface CardFileReadListener {

	/**
	 * Occurs when the card file reading is started.
	 * 
	 * @param event
	 *            The card file reading event.
	 */
	public void onReadStart(CardFileReadEvent event);

	/**
	 * Occurs when the card file reading is in progress.
	 * 
	 * @param event
	 *            The card file reading event.
	 */
	public void onReadProgress(CardFileReadEvent event);

	/**
	 * Occurs when the card file reading is finished.
	 * 
	 * @param event
	 *            The card file reading event.
	 */
	public void onReadFinish(CardFileReadEvent event);
	
	   /**
     * Occurs when the card file reading is paused.
     * 
     * @param event
     *            The card file reading event.
     */
    public void onReadPause(CardFileReadEvent event);
    
    /**
     * Occurs when the card file reading is resumed.
     * 
     * @param event
     *            The card file reading event.
     */
    public void onReadResume(CardFileReadEvent event);
    
    /**
     * Occurs when the card file reading is canceled.
     * 
     * @param event
     *            The card file reading event.
     */
    public void onReadCancel(CardFileReadEvent event);
}
