package com.evvirio.iot.card;

/**
 * An {@link CardIdentifier} used to identify the instance of the
 * {@link Card}.
 * 
 */
public interface CardIdentifier {

	/**
	 * Returns the int value of this identifier.
	 * 
	 * @return The int value of this identifier.
	 */
	public int getIntValue();
	
	/**
	 * Returns the bytes array of this identifier.
	 * 
	 * @return The bytes array of this identifier.
	 */
	public byte[] toBytes();
}
