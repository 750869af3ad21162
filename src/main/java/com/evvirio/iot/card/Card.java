package com.evvirio.iot.card;

import java.util.List;

/**
 * A card holding a file system of {@link CardFile}s.
 * 
 */
public interface Card {

	/** The content status: blank. */
	public final int CONTENT_BLANK = 0x01;
	/** The content status: ready. */
	public final int CONTENT_READY = 0x02;
	/** The content status: is processing. */
	public final int CONTENT_PROCESS = 0x03;
	/** The type value: name card. */
	public final static int TYPE_NAME_CARD = 0x01;
	/** The url for queue which named as {@code name card}. */
	public final static String TYPE_NAME_URL = "nfc.cards.example/app/namecard/";
	/** The type value: vip card. */
	public final static int TYPE_VIP_CARD = 0x0101;
	/** The url for queue which named as {@code vip card}. */
	public final static String TYPE_VIP_URL = "nfc.cards.example/app/vipcard/";

	/** The type value: birthday card. */
	public final static int TYPE_BIRTHDAY_CARD = 0x0201;
	/** The url for queue which named as {@code birthday card}. */
	public final static String TYPE_BIRTHDAY_URL = "nfc.cards.example/app/birthday/";
	/** The type value: wedding card. */
	public final static int TYPE_WEDDING_CARD = 0x0202;
	/** The url for queue which named as {@code wedding card}. */
	public final static String TYPE_WEDDING_URL = "nfc.cards.example/app/wedding/";
	/** The type value: christmas card. */
	public final static int TYPE_CHRISTMAS_CARD = 0x0203;
	/** The url for queue which named as {@code christmas card}. */
	public final static String TYPE_CHRISTMAS_URL = "nfc.cards.example/app/christmas/";

	/** The type value: pet card. */
	public final static int TYPE_PET_CARD = 0x0301;
	/** The url for queue which named as {@code pet card}. */
	public final static String TYPE_PET_URL = "nfc.cards.example/app/petcard/";
	/** The type value: growing card. */
	public final static int TYPE_GROWING_CARD = 0x0302;
	/** The url for queue which named as {@code growing card}. */
	public final static String TYPE_GROWING_URL = "nfc.cards.example/app/growing/";
	/** The type value: growmemo card. */
	public final static int TYPE_GROWMEMO_CARD = 0x0303;
	/** The url for queue which named as {@code growmemo card}. */
	public final static String TYPE_GROWMEMO_URL = "nfc.cards.example/app/growmemo/";

	/** The type value: school card. */
	public final static int TYPE_SCHOOL_CARD = 0x0402;
	/** The url for queue which named as {@code school card}. */
	public final static String TYPE_SCHOOL_URL = "nfc.cards.example/app/school/";
	/** The type value: memo card. */
	public final static int TYPE_MEMO_CARD = 0x0401;
	/** The url for queue which named as {@code memo card}. */
	public final static String TYPE_MEMO_URL = "nfc.cards.example/app/memo/";

	/** The type value: medicine card. */
	public final static int TYPE_MEDICINE_CARD = 0x0503;
	/** The url for queue which named as {@code medicine card}. */
	public final static String TYPE_MEDICINE_URL = "nfc.cards.example/app/medicine/";
	/** The type value: package card. */
	public final static int TYPE_PACKAGE_CARD = 0x0501;
	/** The url for queue which named as {@code package card}. */
	public final static String TYPE_PACKAGE_URL = "nfc.cards.example/app/package/";
	/** The type value: gift card. */
	public final static int TYPE_GIFT_CARD = 0x0502;
	/** The url for queue which named as {@code gift card}. */
	public final static String TYPE_GIFT_URL = "nfc.cards.example/app/gift/";

	/** The type value: blessing card. */
	public final static int TYPE_BLESSING_CARD = 0x0601;
	/** The url for queue which named as {@code blessing card}. */
	public final static String TYPE_BLESSING_URL = "nfc.cards.example/app/blessing/";
	
	/**
	 * Returns the content status of this card.
	 * 
	 * @return {@link #CONTENT_BLANK}, {@link #CONTENT_READY} or
	 *         {@link #CONTENT_PROCESS}.
	 */
	public int getContentStatus();
	
	/**
     * Returns the total size in bytes of the card.
     * @return the size in bytes.
     */
    public int getSize();
    
	/**
	 * If there is a {@code read password}.
	 * 
	 * @return {@code true} if there is a {@code read password}.
	 */
	public boolean hasReadPassword();
	
	/**
	 * Set the {@code read password}.
	 * 
	 * @param readPassword
	 *            {@code read password}
	 */
	public void setReadPassword(String readPassword);
	
	/**
	 * If there is a {@code write password}.
	 * 
	 * @return {@code true} if there is a {@code write password}.
	 */
	public boolean hasWritePassword();
	
	/**
	 * Set the {@code write password}.
	 * 
	 * @param writePassword
	 *            {@code write password}
	 */
	public void setWritePassword(String writePassword);
	
	/**
	 * Returns the type of this card.
	 * 
	 * @return The type of this card.
	 */
	public int getType();	

	/**
	 * Set the type to this card.
	 * 
	 * @param type
	 *            The type to set.
	 */
	public void setType(int type);
	
	/**
	 * Returns the name of this card.
	 * 
	 * @return The name of this card.
	 */
	public String getName();

	/**
	 * Set the name to this card.
	 * 
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name);

	/**
	 * Returns the created time of this card.
	 * 
	 * @return The created time of this card.
	 */
	public long getCreatedTime();

	/**
	 * Returns the identifier of this card.
	 * 
	 * @return The identifier of this card.
	 * @see #getCID()
	 */
	public String getId();

	/**
	 * Returns the card identifier, similar to {@link #getId()}.
	 * 
	 * @return The card identifier.
	 * @see #getId()
	 */
	public CardIdentifier getCID();

	/**
	 * Returns the number of the files in this card.
	 * 
	 * @return The number of the files.
	 */
	public int getFileCount();

	/**
	 * Returns a list of the files in this card.
	 * 
	 * @return The files in this card.
	 */
	public List<CardFile> listFile();

	/**
	 * Returns the file of this card by name.
	 * 
	 * @param fileName
	 *            The name of the file.
	 * @return The file by name.
	 */
	public CardFile getCardFile(String fileName);

	/**
	 * Returns the total bytes of all files in this card.
	 * 
	 * @return The total bytes of all files in this card.
	 */
	public int getFileAmount();

	/**
	 * Returns the length of the files in this card, in bytes.
	 * 
	 * @return The length in bytes.
	 */
	public int getFileLength();
}
