package com.evvirio.iot.card;

/**
 * The read event of the {@link CardFile}.
 * 
 * The event may be: card file reading is started; the data of the card file is
 * received; the reading is finished.
 * 
 */
public class CardFileReadEvent extends DataExchangeEvent
{

    /**
     * The constructor of {@link CardFileReadEvent}.
     * 
     * @param cardFile The source card file of this event.
     */
    public CardFileReadEvent(CardFile cardFile)
    {
        // The super constructor already sets cardFile and card. These lines assign the same values
        // again.
        super(cardFile);
        this.cardFile = cardFile;
        this.card = cardFile == null ? null : cardFile.getCard();
    }

}
