package com.evvirio.iot.card;

/**
 * The event of the card file writer.
 * 
 */
public interface CardFileWriteListener {

	/**
	 * Occurs when the card file writing is started.
	 * 
	 * @param event
	 *            The event occurred during the task of the write.
	 */
	public void onWriteStart(CardFileWriteEvent event);

	/**
	 * Occurs when the card file writing is in progress.
	 * 
	 * @param event
	 *            The event occurred during the task of the write.
	 */
	public void onWriteProgress(CardFileWriteEvent event);

	/**
	 * Occurs when the card file writing is finished.
	 * 
	 * @param event
	 *            The event occurred during the task of the write.
	 */
	public void onWriteFinish(CardFileWriteEvent event);

	
    /**
     * Occurs when the card file writing is paused.
     * 
     * @param event
     *            The card file writing event.
     */
    public void onWritePause(CardFileWriteEvent event);
    
    /**
     * Occurs when the card file writing is resumed.
     * 
     * @param event
     *            The card file writing event.
     */
    public void onWriteResume(CardFileWriteEvent event);
    
    /**
     * Occurs when the card file writing is canceled.
     * 
     * @param event
     *            The card file writing event.
     */
    public void onWriteCancel(CardFileWriteEvent event);
}
