/*
 * Wraps the raw bytes of a card identifier and renders them as hex text via FileTransfer.toHex.
 */
package com.evvirio.impl.card;

import com.evvirio.impl.transfer.FileTransfer;
import com.evvirio.iot.card.CardIdentifier;

import java.io.Serializable;

public class CardIdentifyImpl implements CardIdentifier, Serializable {

	private byte[] bytes;

	private CardIdentifyImpl(byte[] value) {
		this.bytes = value;
	}

	@Override
	public int getIntValue() {
		return 0;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show through.
	 */
	@Override
	public byte[] toBytes() {
		return this.bytes;
	}

	@Override
	public String toString() {
		if (this.bytes == null) {
			return null;
		}
		return FileTransfer.toHex(this.bytes);
	}
}
