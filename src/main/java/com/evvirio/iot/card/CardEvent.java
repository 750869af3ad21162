package com.evvirio.iot.card;

import java.util.EventObject;

/**
 * The event of the {@code card}.
 * 
 * The event may be: card is attached.
 * 
 * <p>
 * The event of the {@link CardListener#onCardChanged(CardEvent)}, old event
 * mean not nullable, and new event nullable when old card is not null; the
 * event of the {@link CardListener#onCardAttached(CardEvent)}, old event
 * nullable, and new event nullable; the event of the
 * {@link CardListener#onCardUnattached(CardEvent)}, old event nullable, and new
 * event nullable.
 * 
 */
public class CardEvent extends EventObject {

	/**
	 * The constant for the event of {@link #getEventType()}: the content of the
	 * card is changed.
	 * 
	 * <p>
	 * The event may be: updated content in file; added file; deleted file.
	 */
	public static final int TYPE_CHANGED = 1;
	/**
	 * The constant for the event of {@link #getEventType()}: the card is not
	 * applicable, neither can get device nor read/write file.
	 */
	public static final int TYPE_NOT_APPLICABLE = 2;
	/** The constant for the event of {@link #getEventType()}: the card time out. */
	public static final int TYPE_TIMEOUT = 3;
	/** The constant for the event of {@link #getEventType()}: the card attached. */
	public static final int TYPE_ATTACHED = 4;
	/** The constant for the event of {@link #getEventType()}: the card unattached. */
	public static final int TYPE_UNATTACHED = 5;
	/** The constant for the event of {@link #getEventType()}: the exception happened. */
	public static final int TYPE_EXCEPTION = 6;

	/**
	 * An event whose type is never set reports TYPE_CHANGED.
	 */
	private int eventType = TYPE_CHANGED;

	/**
	 * The fields are package-visible. No constructor sets message.
	 */
	Card oldCard;
	Card newCard;
	String message;

	/**
	 * Returns the type of the card event.
	 * 
	 * @return Card event type: {@link #TYPE_CHANGED}, {@link #TYPE_ATTACHED} or
	 *         {@link #TYPE_UNATTACHED}.
	 */
	public int getEventType() {
		return eventType;
	}

	/**
	 * Sets the type of the card event.
	 * 
	 * @param eventType
	 *            Card event type: {@link #TYPE_CHANGED}, {@link #TYPE_ATTACHED}
	 *            or {@link #TYPE_UNATTACHED}.
	 */
	public void setEventType(int eventType) {
		// The value is not checked, so any int may be set.
		this.eventType = eventType;
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param source
	 *            The source object of the card event.
	 */
	public CardEvent(Object source) {
		// EventObject rejects a null source, so the string "NULL" is used instead, and getSource
		// then returns that String.
		super(source == null ? "NULL" : source);
	}

	/**
	 * The constructor of this class, which is commonly used for
	 * {@link CardListener#onCardAttached(CardEvent)} and
	 * {@link CardListener#onCardUnattached(CardEvent)}.
	 * 
	 * @param card
	 *            The card.
	 */
	public CardEvent(Card card) {
		super(card == null ? "NULL" : card);
		// The single card becomes newCard. oldCard stays null until setOldCard is called.
		this.newCard = card;
	}

	/**
	 * The constructor of this class, which is commonly used for
	 * {@link CardListener#onCardChanged(CardEvent)}.
	 * 
	 * @param newCard
	 *            The new card, it can be {@code null} when read
	 *            {@link CardEvent#TYPE_NOT_APPLICABLE}.
	 * @param oldCard
	 *            The old card, never can be {@code null}.
	 */
	public CardEvent(Card newCard, Card oldCard) {
		// The source is newCard, not oldCard. A null newCard gives the "NULL" source, while
		// oldCard is still stored.
		super(newCard == null ? "NULL" : newCard);
		this.newCard = newCard;
		this.oldCard = oldCard;
	}

	/**
	 * Returns the old card in this card event.
	 * 
	 * @return the oldCard The old card in this card event.
	 */
	public Card getOldCard() {
		return oldCard;
	}

	/**
	 * Sets the old card to this card event.
	 * 
	 * @param oldCard
	 *            The old card to set.
	 */
	public void setOldCard(Card oldCard) {
		this.oldCard = oldCard;
	}

	/**
	 * Returns the new card in this card event.
	 * 
	 * @return the newCard The new card in this card event.
	 */
	public Card getNewCard() {
		return newCard;
	}

	/**
	 * Sets the new card to this card event.
	 * 
	 * @param newCard
	 *            The new card to set.
	 */
	public void setNewCard(Card newCard) {
		this.newCard = newCard;
	}

	/**
	 * Returns the message in this card event.
	 * 
	 * @return the message in this card event.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the message to this card event.
	 * 
	 * @param message
	 *            the message to set.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

}
