package com.evvirio.iot.card;

/**
 * The listener of the {@link Card} event.
 * 
 */
public interface CardListener {

	/**
	 * Occurs when card attached to device.
	 * 
	 * @param event
	 *            The card event.
	 */
	public void onCardAttached(CardEvent event);

	/**
	 * Occurs when card is changed.
	 * 
	 * @param event
	 *            The card event.
	 */
	public void onCardChanged(CardEvent event);

	/**
	 * Occurs when card is not applicable.
	 * 
	 * @param event
	 *            The card event.
	 */
	public void onCardNotApplicable(CardEvent event);

	/**
	 * Occurs when card reach the timeout.
	 * 
	 * @param event
	 *            The card event.
	 */
	public void onCardTimeout(CardEvent event);

	/**
	 * Occurs when card detached.
	 * 
	 * @param event
	 *            The card event.
	 */
	public void onCardUnattached(CardEvent event);

	/**
	 * Occurs when exception happened.
	 * 
	 * @param event
	 *            The card event.
	 */
	public void onCardException(CardEvent event);
}
