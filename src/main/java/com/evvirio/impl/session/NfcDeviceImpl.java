/*
 * Implements the NFC device on Android. It takes the tag from an NFC intent, opens the card file
 * reader and writer on the tag's IsoDep channel, tracks a single locked card, and fans card events
 * out to registered listeners. initContext prepares storage and the card manager. setIntent opens
 * the reader and writer for each new tag and starts one CardPollThread, which watches the
 * connection and feeds events back through dispatchEvent. Reader and writer access goes through
 * lock, so only the locked card, or one equal to it by ID, can be used until unlock.
 */
package com.evvirio.impl.session;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.evvirio.impl.cache.CardStorage;
import com.evvirio.impl.card.NfcCard;
import com.evvirio.impl.transfer.FileTransfer;
import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardEvent;
import com.evvirio.iot.card.CardFileReader;
import com.evvirio.iot.card.CardFileWriter;
import com.evvirio.iot.card.CardListener;
import com.evvirio.iot.card.Device;
import com.evvirio.iot.card.DriverFactory;
import com.evvirio.iot.card.LockException;
import com.evvirio.iot.card.ModeException;
import com.evvirio.iot.card.UnauthorizedException;
import com.evvirio.iot.card.nfc.NFCDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * NFC设备的接口的实现
 * 
 * 
 */
public final class NfcDeviceImpl implements NFCDevice {

	/**
	 * Package-visible so CardPollThread can start authentication on attach.
	 */
	CardFileReaderImpl fileReader = null;
	private CardFileWriterImpl fileWriter = null;

	private Context context;
	private IsoDep isoDep;
	private boolean enabled;

	private int reserved;
	private int mode = Device.MODE_IDLE;
	private long timeout = 0;

	private CardPollThread pollThread = null;

	private Card pendingCard;
	private Card lockedCard = null;
	/**
	 * Copy-on-write list, because the poll thread dispatches events while callers may add or
	 * remove listeners.
	 */
	private List<CardListener> cardListeners = new CopyOnWriteArrayList<CardListener>();

	public final boolean isConnected() {
		// Returns false until setIntent has stored an IsoDep.
		if (this.isoDep == null) {
			return false;
		}
		return this.isoDep.isConnected();
	}

	@Override
	public final void initContext(Object context) {
		// Non-Context arguments are ignored, leaving the reader and writer unset.
		if (!(context instanceof Context)) {
			return;
		}
		this.context = (Context) context;
		CardStorage.createIniDir(this.context);
		DriverFactory.getCardManager().initContext(this.context);

		// The reader and writer are created once and reused; setIntent creates them too if it runs
		// first.
		if (this.fileReader == null) {
			this.fileReader = new CardFileReaderImpl(this);
		}
		if (this.fileWriter == null) {
			this.fileWriter = new CardFileWriterImpl(this);
		}
	}

	public final Context getContext() {
		return this.context;
	}

	@Override
	public final CardFileReader getCardFileReader(Card card, String password)
			throws ModeException, UnauthorizedException, LockException {
		// A null card skips locking. Otherwise lock throws LockException for a different locked
		// card before the mode changes, and on success resets the timeout to 0.
		if (card != null) {
			this.lock(card, 0);
			this.lockedCard = card;
		}

		this.setMode(Device.MODE_READ_ONLY);
		return this.fileReader;
	}

	@Override
	public final CardFileWriter getCardFileWriter(Card card, String password)
			throws ModeException, UnauthorizedException, LockException {
		if (card != null) {
			this.lock(card, 0);
			this.lockedCard = card;
		}

		this.setMode(Device.MODE_WRITE_ONLY);
		return this.fileWriter;
	}

	@Override
	public final void setIntent(Object intent) {
		if (!(intent instanceof Intent)) {
			return;
		}
		Intent _intent = (Intent) intent;
		// Intents without a tag, or tags lacking IsoDep support, leave the device unchanged.
		Tag tag = _intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			return;
		}
		IsoDep isoDep = IsoDep.get(tag);
		if (isoDep == null) {
			return;
		}
		this.isoDep = isoDep;
		// The tag UID in hex is the card ID compared with the locked card and passed to the
		// reader.
		String id = FileTransfer.toHex(tag.getId());
		if (this.lockedCard != null) {
			// A different tag while a card is locked raises a not-applicable event naming both
			// cards. The lock stays, and the reader and writer are still opened on the new tag.
			if (!this.lockedCard.getId().equals(id)) {	// change card
				CardEvent event = new CardEvent(lockedCard);
				event.setEventType(CardEvent.TYPE_NOT_APPLICABLE);
				NfcCard newCard = new NfcCard();
				newCard.setId(id);
				event.setNewCard(newCard);
				event.setOldCard(this.lockedCard);
				this.dispatchEvent(event);
			}
		}

		if (this.fileReader == null) {
			this.fileReader = new CardFileReaderImpl(this);
		}
		if (this.fileWriter == null) {
			this.fileWriter = new CardFileWriterImpl(this);
		}
		this.fileReader.open(this.isoDep, id);
		this.fileWriter.open(this.isoDep);

		// Only one poll thread is started per device, on the first usable tag.
		if (this.pollThread == null) {
			this.pollThread = new CardPollThread(this, this);
			this.pollThread.start();
		}
	}

	@Override
	public final String getType() {
		return Device.TYPE_NFC;
	}

	protected final void resumeWrite() {
		// No-op before a writer exists.
		if (this.fileWriter == null) {
			return;
		}
		this.fileWriter.resumeWrite();
	}

	private void handleEvent(CardEvent event) {
		if (event.getEventType() == CardEvent.TYPE_ATTACHED) {
			fileReader.startAuthentication();
		}
		this.dispatchEvent(event);
	}

	public final void dispatchEvent(CardEvent event) {
		if (this.cardListeners == null) {
			return;
		}
		// Each listener gets the callback matching the event type; types not listed here reach no
		// listener.
		for (int i = 0; i < this.cardListeners.size(); i++) {
			switch (event.getEventType()) {
			case CardEvent.TYPE_ATTACHED:
				cardListeners.get(i).onCardAttached(event);
				break;
			case CardEvent.TYPE_CHANGED:
				cardListeners.get(i).onCardChanged(event);
				break;
			case CardEvent.TYPE_NOT_APPLICABLE:
				cardListeners.get(i).onCardNotApplicable(event);
				break;
			case CardEvent.TYPE_TIMEOUT:
				cardListeners.get(i).onCardTimeout(event);
				break;
			case CardEvent.TYPE_UNATTACHED:
				cardListeners.get(i).onCardUnattached(event);
				break;
			case CardEvent.TYPE_EXCEPTION:
				cardListeners.get(i).onCardException(event);
				break;
			}
		}
	}

	@Override
	public final boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public final void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public final int getMode() {
		return this.mode;
	}

	@Override
	public final void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public final long getTimeout() {
		return this.timeout;
	}

	@Override
	public final void lock(Card card, long timeout) throws LockException {
		// Relocking the same card, or one equal to it by ID, is allowed and only updates the
		// timeout. A different card throws and keeps the current lock and timeout.
		if (this.lockedCard != null) {
			if (this.lockedCard == card
					|| this.lockedCard.equals(card)) {

			} else {
				throw new LockException("Current locked card: "
						+ this.lockedCard.getId() + ", try to lock card: "
						+ card.getId());
			}
		} else {
			this.lockedCard = card;
		}

		this.timeout = timeout;

	}

	@Override
	public final void unlock() {
		// Clears the lock without touching mode or timeout.
		this.lockedCard = null;
	}

	@Override
	public final Card getLocked() {
		return this.lockedCard;
	}

	@Override
	public final void addCardListener(CardListener listener) {
		this.cardListeners.add(listener);
	}

	@Override
	public final void removeCardListener(CardListener listener) {
		this.cardListeners.remove(listener);
	}

}
