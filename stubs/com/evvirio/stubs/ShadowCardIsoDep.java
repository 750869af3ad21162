/*
 * Stand-in for the NFC card behind android.nfc.tech.IsoDep: a Robolectric shadow (registered in
 * robolectric.properties) that hands each transceive to the CardModel of its tag's UID. The
 * Android host's part is here too: tap() builds the Intent that the system would deliver, and
 * takeAway() drops the card's connections, as leaving the field would.
 */
package com.evvirio.stubs;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {

	private static final Map<String, CardModel> inField = new ConcurrentHashMap<>();
	private static final List<ShadowCardIsoDep> opened = new CopyOnWriteArrayList<>();

	private CardModel card;
	private volatile boolean connected;

	/** The card comes into the field: the Intent carrying its tag, for NFCDevice.setIntent. */
	public static Intent tap(CardModel card) {
		inField.put(HexFormat.of().formatHex(card.getUid()), card);
		Tag tag = Tag.createMockTag(card.getUid(), new int[] { TagTechnology.ISO_DEP },
				new Bundle[] { new Bundle() }, 0L);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	/** The card leaves the field: its connections drop and it loses power. */
	public static void takeAway(CardModel card) {
		inField.remove(HexFormat.of().formatHex(card.getUid()));
		for (ShadowCardIsoDep isoDep : opened) {
			if (isoDep.card == card) {
				isoDep.connected = false;
			}
		}
		card.reset();
	}

	@Override
	@Implementation
	protected void __constructor__(Tag tag) {
		card = inField.get(HexFormat.of().formatHex(tag.getId()));
		opened.add(this);
	}

	@Override
	@Implementation
	protected void connect() throws IOException {
		if (card == null || !inField.containsValue(card)) {
			throw new TagLostException("Tag was lost.");
		}
		card.reset();
		connected = true;
	}

	@Override
	@Implementation
	protected boolean isConnected() {
		return connected;
	}

	@Override
	@Implementation
	protected void close() {
		connected = false;
	}

	@Override
	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		if (!connected) {
			throw new TagLostException("Tag was lost.");
		}
		return card.transceive(data);
	}
}
