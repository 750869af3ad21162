package com.evvirio.iot.card;

/**
 * The write event of the {@link CardFile}.
 * 
 * <p>
 * The event may be: card file writing is started; the data of the card file is
 * received; the writing is finished.
 * 
 */
public class CardFileWriteEvent extends DataExchangeEvent {

	/**
	 * The constructor of this class.
	 * 
	 * @param card
	 *            The source card of this newly created card file event.
	 */
	public CardFileWriteEvent(Card card) {
		// No card file is set, so getFileName returns null unless setFileName or setCardFile is
		// called.
		super(card);
		this.card = card;
	}

}
