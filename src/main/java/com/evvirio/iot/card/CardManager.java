package com.evvirio.iot.card;

import java.util.List;

/**
 * A {@link CardManager} manages all the card. <br>
 * 
 * 
 */
public interface CardManager 
{
	
	/**
	 * Receives the platform context as an Object. WifiDevice passes its Android Context here
	 * during its own initContext.
	 */
	public void initContext(Object context);

	/**
	 * Returns the card.
	 * 
	 * @param cid
	 *            The card identifier.
	 * @return The card.
	 */
	public Card getCard(CardIdentifier cid);
	
	/**
	 * Returns the card.
	 * 
	 * @param cardId
	 *            The card id.
	 * @return The card.
	 */
	public Card getCard(String cardId);

	
	/**
	 * Returns the current number of the cache card.
	 * 
	 * @return The current number of the cache card.
	 * @see #getCardList()
	 */
	public int getCardCount();

	/**
	 * Returns a list of the cache card.
	 * 
	 * @return The cache card list.
	 * @see #getCardCount()
	 */
	public List<Card> getCardList();

	
	/**
	 * Clears all the cache card.
	 */
	public void clearCache();

	/**
	 * Sets the max number of cache capacity.
	 * 
	 * @param cacheCapacity
	 *            The max number of cache capacity.
	 */
	public void setCacheSize(int cacheCapacity);

	/**
	 * Add the card to the manager.
	 * 
	 * @param card
	 *            The card to add.
	 */
	public void addCard(Card card);

	/**
	 * Removes the card from the manager.
	 * 
	 * @param card
	 *            The card to remove.
	 */
	public void removeCard(Card card);
}
