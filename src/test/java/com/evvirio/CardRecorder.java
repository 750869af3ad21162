/*
 * Plays the app's part in the tests. It registers as card, file-read, file-write and adapter
 * listener, and each callback appends a short name and its event to two parallel lists under this
 * object's lock. Tests then poll those lists with await, which sleeps in 50 ms steps and advances
 * the Robolectric clock by the same amount, so the SDK's clock-based timing moves while the test
 * waits. The onChanged hook lets a test act on a changed card from inside the reporting callback.
 */
package com.evvirio;

import static org.junit.Assert.fail;

import android.content.Context;

import com.evvirio.impl.session.NfcDeviceImpl;
import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardEvent;
import com.evvirio.iot.card.CardFileReadEvent;
import com.evvirio.iot.card.CardFileReadListener;
import com.evvirio.iot.card.CardFileWriteEvent;
import com.evvirio.iot.card.CardFileWriteListener;
import com.evvirio.iot.card.CardListener;
import com.evvirio.iot.card.Device;
import com.evvirio.iot.card.DriverFactory;
import com.evvirio.iot.card.adapter.Adapter;
import com.evvirio.iot.card.adapter.AdapterEvent;
import com.evvirio.iot.card.adapter.AdapterListener;
import com.evvirio.iot.card.nfc.NFCDevice;
import com.evvirio.stubs.CardModel;
import com.evvirio.stubs.ShadowCardIsoDep;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The app's side in the tests: records what the SDK reports, in order. */
public class CardRecorder implements CardListener, CardFileReadListener, CardFileWriteListener,
		AdapterListener {

	/**
	 * Entry i of names and entry i of events come from the same callback, which await(name, nth)
	 * relies on to return the matching event. Both lists are only touched while holding this
	 * object's lock.
	 */
	private final List<String> names = new ArrayList<>();
	private final List<Object> events = new ArrayList<>();

	/** What the app does when a card changed, on the SDK's thread. */
	public volatile Consumer<CardEvent> onChanged = event -> {
	};

	/** Loads the drivers, then inits the device of that type and listens to it, as an app would. */
	@SuppressWarnings("unchecked")
	public <T extends Device> T listenTo(String type, Context context) throws ClassNotFoundException {
		// Only the loader class's static initialisation matters here; the returned Class object is
		// discarded.
		Class.forName("com.evvirio.iot.card.driver.MainDriverLoader");
		Device device = DriverFactory.getDevice(type);
		device.initContext(context);
		device.addCardListener(this);
		return (T) device;
	}

	/** The app asks the device to read that file of the card as soon as the card changed. */
	public void readOnChange(Device device, int file, CardFileReadListener reads) {
		// A Consumer cannot throw checked exceptions, so failures in getting the reader or listing
		// files are wrapped in AssertionError. They are thrown on the callback's thread, not the
		// test's.
		onChanged = event -> {
			try {
				Card card = event.getNewCard();
				device.getCardFileReader(card, null).read(card.listFile().get(file), reads);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		};
	}

	/** The card leaves the field, and the NFC device sees it gone. */
	public void takeAway(NFCDevice nfc, CardModel card) {
		ShadowCardIsoDep.takeAway(card);
		// Both must hold: the device has dropped its connection, and every attached report has its
		// unattached one. After two attached and one unattached reports, the wait goes on.
		await(() -> !((NfcDeviceImpl) nfc).isConnected() && count("unattached") >= count("attached"),
				"the card gone");
	}

	private synchronized void record(String name, Object event) {
		names.add(name);
		events.add(event);
	}

	public synchronized List<String> names() {
		// A copy, so callers can index or sublist it while callbacks keep appending.
		return new ArrayList<>(names);
	}

	public synchronized int count(String name) {
		int count = 0;
		for (String each : names) {
			count += each.equals(name) ? 1 : 0;
		}
		return count;
	}

	/** Waits for the n-th (from 1) event of that name and returns it. */
	@SuppressWarnings("unchecked")
	public <T> T await(String name, int nth) {
		// Names only grow, so once the count reaches nth, the scan below finds the nth match. With
		// names [attached, changed, changed], name changed and nth 2, it returns events.get(2).
		await(() -> count(name) >= nth, name + " #" + nth);
		synchronized (this) {
			for (int i = 0, seen = 0; i < names.size(); i++) {
				if (names.get(i).equals(name) && ++seen == nth) {
					return (T) events.get(i);
				}
			}
		}
		throw new AssertionError();
	}

	/** Waits while time passes, the clock that the SDK reads included. */
	public static void await(BooleanSupplier condition, String what) {
		// Up to 600 polls of 50 ms, about 30 seconds, before fail throws.
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Without advancing the shadow clock, anything the SDK times with SystemClock would
			// stand still while the test sleeps.
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		}
		fail("timed out waiting for " + what);
	}

	@Override
	public void onCardAttached(CardEvent event) {
		record("attached", event);
	}

	@Override
	public void onCardChanged(CardEvent event) {
		record("changed", event);
		// The event is recorded before the hook runs, so it is already countable when the hook
		// starts a read or write.
		onChanged.accept(event);
	}

	@Override
	public void onCardNotApplicable(CardEvent event) {
		record("notApplicable", event);
	}

	@Override
	public void onCardTimeout(CardEvent event) {
		record("timeout", event);
	}

	@Override
	public void onCardUnattached(CardEvent event) {
		record("unattached", event);
	}

	@Override
	public void onCardException(CardEvent event) {
		record("exception", event);
	}

	@Override
	public void onReadStart(CardFileReadEvent event) {
		record("readStart", event);
	}

	@Override
	public void onReadProgress(CardFileReadEvent event) {
		record("readProgress", event);
	}

	@Override
	public void onReadFinish(CardFileReadEvent event) {
		record("readFinish", event);
	}

	@Override
	public void onReadPause(CardFileReadEvent event) {
		record("readPause", event);
	}

	@Override
	public void onReadResume(CardFileReadEvent event) {
		record("readResume", event);
	}

	@Override
	public void onReadCancel(CardFileReadEvent event) {
		record("readCancel", event);
	}

	@Override
	public void onWriteStart(CardFileWriteEvent event) {
		record("writeStart", event);
	}

	@Override
	public void onWriteProgress(CardFileWriteEvent event) {
		record("writeProgress", event);
	}

	@Override
	public void onWriteFinish(CardFileWriteEvent event) {
		record("writeFinish", event);
	}

	@Override
	public void onWritePause(CardFileWriteEvent event) {
		record("writePause", event);
	}

	@Override
	public void onWriteResume(CardFileWriteEvent event) {
		record("writeResume", event);
	}

	@Override
	public void onWriteCancel(CardFileWriteEvent event) {
		record("writeCancel", event);
	}

	@Override
	public void onScanResult(List<Adapter> adapters) {
		// The adapter list itself is recorded, so await("scan", n) yields a List<Adapter>.
		record("scan", adapters);
	}

	@Override
	public void onConnected(AdapterEvent event) {
		record("connected", event);
	}

	@Override
	public void onDisconnect(AdapterEvent event) {
		record("disconnect", event);
	}

	@Override
	public void onException(AdapterEvent event) {
		record("adapterException", event);
	}
}
