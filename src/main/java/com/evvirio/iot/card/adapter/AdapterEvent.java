package com.evvirio.iot.card.adapter;

import java.util.EventObject;

/**
 * The event of the {@link AdapterListener}: connected, disconnected or an
 * exception with its message.
 */
public class AdapterEvent extends EventObject {

	/**
	 * 0 until setEventType is called.
	 */
	private int eventType;

	private String errorMessage;

	/**
	 * The constructor of this class.
	 * 
	 * @param source
	 *            The source object of the adapter event.
	 */
	public AdapterEvent(Object source) {
		// EventObject throws IllegalArgumentException on a null source, so a null source is
		// replaced with the string "NULL".
		super(source == null ? "NULL" : source);
	}

	/**
	 * Returns the type of the adapter event.
	 * 
	 * @return the adapter event type.
	 */
	public int getEventType() {
		return eventType;
	}

	/**
	 * Sets the type of the adapter event.
	 * 
	 * @param eventType
	 *            The adapter event type.
	 */
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	/**
	 * Returns the error message in this adapter event.
	 * 
	 * @return the error message, or {@code null} if none.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sets the error message to this adapter event.
	 * 
	 * @param errorMessage
	 *            the error message to set.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
