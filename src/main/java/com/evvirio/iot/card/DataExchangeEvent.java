package com.evvirio.iot.card;

import java.io.File;
import java.util.EventObject;

/**
 * The base data exchange of {@code read/write}.
 * 
 */
public class DataExchangeEvent extends EventObject
{

    /** The constant for the event of {@link #getEventType()}: start. */
    public static final int TYPE_START = 1;
    /** The constant for the event of {@link #getEventType()}: in progress. */
    public static final int TYPE_PROGRESS = 2;
    /** The constant for the event of {@link #getEventType()}: finished. */
    public static final int TYPE_FINISH = 3;

    /** The constant for the event of {@link #getEventType()}: paused. */
    public static final int TYPE_PAUSE = 4;
    /** The constant for the event of {@link #getEventType()}: resumed. */
    public static final int TYPE_RESUME = 5;
    /** The constant for the event of {@link #getEventType()}: canceled. */
    public static final int TYPE_CANCEL = 6;
    
    /**
     * Defaults to 0, which matches no TYPE_ constant until it is set.
     */
    int eventType;

    private long startTime;
    private long endTime;
    private byte[] data;
    private int amount;
    private int totalAmount;
    private int targetAmount;
    protected CardFile cardFile;
    protected Card card;
    private String fileName;

    private String errorMessage;

    public int getEventType()
    {
        return eventType;
    }

    /**
     * Sets the type of the event.
     * 
     * @param eventType
     *            Event type: {@link #TYPE_START}, {@link #TYPE_PROGRESS}
     *            or {@link #TYPE_FINISH}.
     */
    public void setEventType(int eventType)
    {
        this.eventType = eventType;
    }

    /**
     * The constructor of {@link DataExchangeEvent}.
     * 
     * @param cardFile The source card file of this event.
     */
    public DataExchangeEvent(CardFile cardFile)
    {
        // EventObject rejects a null source, so "NULL" is used. card is then null too.
        super(cardFile == null ? "NULL" : cardFile);
        this.cardFile = cardFile;
        this.card = cardFile == null ? null : cardFile.getCard();
    }

    /**
     * The constructor of {@link DataExchangeEvent}.
     * 
     * @param card The source card of this event.
     */
    public DataExchangeEvent(Card card)
    {
        super(card == null ? "NULL" : card);
        this.card = card;
    }

    /**
     * @return the startTime
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * @param startTime
     *            the startTime to set
     */
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    /**
     * @return the endTime
     */
    public long getEndTime()
    {
        return endTime;
    }

    /**
     * @param endTime
     *            the endTime to set
     */
    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    /**
     * @return the amount, or the data length if no amount was set
     */
    public int getAmount()
    {
        // Zero means unset, so the data length is cached into amount. For example, setData(new
        // byte[512]) with no setAmount gives 512. An explicit 0 is also replaced, and a later
        // setData does not change a cached value.
        if(amount==0)
        {
        	if(data!=null)
        	{
        		amount = data.length;
        	}
        }
        return amount;
    }

    /**
     * @param amount
     *            the amount to set
     */
    public void setAmount(int amount)
    {
        this.amount = amount;
    }

    /**
     * Sets the data to this event.
     * 
     * @param data The data of the event
     */
    public void setData(byte[] data)
    {
        this.data = data;
    }

    /**
     * @return the data
     */
    public byte[] getData()
    {
        return data;
    }

    /**
     * Sets the error message.
     * 
     * @param errorMessage the error message
     */
    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the error message.
     * 
     * @return the error message
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Returns {@code true} if with error.
     * 
     * @return {@code true} if an error message is set
     */
    public boolean hasError()
    {
        if(errorMessage!=null)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the target amount of this action.
     * 
     * @return the amount
     */
    public int getTargetAmount()
    {
        return targetAmount;
    }

    /**
     * Sets the target amount of this action.
     * 
     * @param targetAmount the targetAmount to set
     */
    public void setTargetAmount(int targetAmount)
    {
        this.targetAmount = targetAmount;
    }

    /**
     * @return the totalAmount
     */
    public int getTotalAmount()
    {
        return totalAmount;
    }

    /**
     * @param totalAmount the totalAmount to set
     */
    public void setTotalAmount(int totalAmount)
    {
        this.totalAmount = totalAmount;
    }

    /**
     * @return the fileName
     */
    public String getFileName()
    {
        // The absolute path is cached on first use. setCardFile stores only the file's name, so
        // the form returned depends on which ran first.
        if(fileName==null)
        {
            if(cardFile!=null)
            {
                File f = cardFile.getFile();
                if(f!=null)
                {
                    fileName = f.getAbsolutePath();
                }
            }
        }
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

	/**
	 * @return the card
	 */
	public Card getCard() {
		// The card is filled in from cardFile on first call when it was not set.
		if(card==null)
		{
			if(cardFile!=null)
			{
				card= cardFile.getCard();
			}
		}
		return card;
	}

	/**
	 * @param card the card to set
	 */
	public void setCard(Card card) {
		this.card = card;
	}

	/**
	 * @return the cardFile
	 */
	public CardFile getCardFile() {
		return cardFile;
	}

	/**
	 * @param cardFile the cardFile to set
	 */
	public void setCardFile(CardFile cardFile) {
		this.cardFile = cardFile;
		// A null card file, or one with no local file, leaves fileName as it was.
		if(cardFile!=null)
		{
			if(cardFile.getFile()!=null)
			{
				this.setFileName(cardFile.getFile().getName());
			}
		}
	}
	
	/**
	 * Speed in KiB per second: amount / (1024 * ms / 1000). For example, 2048 bytes in 500 ms
	 * gives 2048 / 512 = 4.0.
	 */
	public float getSpeed()
	{
		float speed = 0.0f;
		long useTime = endTime-startTime;
		// Zero or negative elapsed time returns 0 instead of dividing by zero.
		if (useTime <= 0)
		{
			return speed;
		}
		float temp = 1024f*useTime/1000f;
		speed =getAmount()/temp;
		return speed;
	}

}
