/*
 * Tests the card manager against cards that the NFC device has read. Setup registers the recorder
 * on the NFC device and fetches the manager. Each read taps a prepared card, waits for its change
 * event and its cached files, then takes the card away so the next tap is a new card. The tests
 * check listing, sizes, lookup, removal and cache clearing, and that an .ini file holding an
 * unrelated serialised object yields no card.
 */
package com.evvirio.impl.cache;

import static com.evvirio.CardFiles.assertCachedAs;
import static com.evvirio.CardFiles.file;
import static com.evvirio.CardFiles.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvirio.CardRecorder;
import com.evvirio.impl.card.NfcCard;
import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardEvent;
import com.evvirio.iot.card.CardManager;
import com.evvirio.iot.card.Device;
import com.evvirio.iot.card.DriverFactory;
import com.evvirio.iot.card.nfc.NFCDevice;
import com.evvirio.stubs.CardModel;
import com.evvirio.stubs.ShadowCardIsoDep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.RandomAccessFile;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CardManagerImplTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final CardRecorder app = new CardRecorder();
	private NFCDevice nfc;
	private CardManager manager;

	@Before
	public void loadDrivers() throws Exception {
		nfc = app.listenTo(Device.TYPE_NFC, context);
		manager = DriverFactory.getCardManager();
	}

	@After
	public void stopListening() {
		nfc.removeCardListener(app);
	}

	private Card read(CardModel card, int changed, File... files) throws Exception {
		nfc.setIntent(ShadowCardIsoDep.tap(card));
		// changed is the running count of change events in the test, so the second card read waits
		// for the 2nd one.
		Card read = app.<CardEvent>await("changed", changed).getNewCard();
		assertCachedAs(read, files);
		app.takeAway(nfc, card);
		return read;
	}

	@Test
	public void cardsReadAreListedWithTheirSizesThenRemovedAndCleared() throws Exception {
		File a = file(context, "a.txt", 300);
		File b = file(context, "b.txt", 4001);
		File c = file(context, "c.txt", 50);
		Card first = read(written(context, new byte[] { 4, 1, 1, 1, 1, 1, 1 }, "First", 0, a, b), 1, a, b);
		Card second = read(written(context, new byte[] { 4, 2, 2, 2, 2, 2, 2 }, "Second", 0, c), 2, c);
		// Shrinking the cached copy of b.txt to 1000 bytes separates the amount cached from the
		// length on the card. getFileAmount then sums 300 + 1000, while getFileLength still sums
		// 300 + 4001.
		try (RandomAccessFile cached = new RandomAccessFile(first.listFile().get(1).getFile(), "rw")) {
			cached.setLength(1000);
		}

		assertEquals(2, manager.getCardCount());
		for (Card listed : manager.getCardList()) {
			boolean isFirst = listed.getId().equals(first.getId());
			assertEquals(isFirst ? "First" : "Second", listed.getName());
			assertEquals(isFirst ? 2 : 1, listed.getFileCount());
			assertEquals(isFirst ? 300 + 1000 : 50, listed.getFileAmount());
			assertEquals(isFirst ? 300 + 4001 : 50, listed.getFileLength());
		}
		assertEquals("Second", manager.getCard(second.getId()).getName());

		manager.removeCard(first);
		assertNull(manager.getCard(first.getId()));
		// Removing a card also deletes its cached files, checked here on the first one.
		assertFalse(first.listFile().get(0).getFile().exists());
		assertEquals(1, manager.getCardCount());

		// the written images (filedata.bin, headdata.bin) lie in the cache folder too
		manager.clearCache();
		assertEquals(0, manager.getCardCount());
		assertTrue(manager.getCardList().isEmpty());
		assertFalse(second.listFile().get(0).getFile().exists());
	}

	@Test
	public void addedCardIsFoundById() {
		NfcCard card = new NfcCard();
		card.setId("04a1b2c3d4e5f6");
		card.setName("Gift");
		card.setFiles(new ArrayList<>());

		// A card added by hand with an id and an empty file list, never read from a device.
		manager.addCard(card);

		assertEquals("Gift", manager.getCard("04a1b2c3d4e5f6").getName());
		// no file of it was ever cached
		manager.removeCard(card);
		assertNull(manager.getCard("04a1b2c3d4e5f6"));
	}

	/** Not part of a card: reading it back must not bring it to life. */
	static class Foreign implements Serializable {
		/**
		 * Set only from readObject, so it flips to true only if deserialisation of the stored
		 * object actually runs.
		 */
		static volatile boolean read;

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			read = true;
			in.defaultReadObject();
		}
	}

	@Test
	public void iniFileHoldingAnotherObjectIsNoCard() throws Exception {
		new File(CardStorage.getIniDir(context)).mkdirs();
		// The file is named after a card id, with the .ini extension, in the directory that
		// CardStorage reports, so getCard for that id opens it.
		try (ObjectOutputStream out = new ObjectOutputStream(
				new FileOutputStream(CardStorage.getIniDir(context) + "04999999999999.ini"))) {
			out.writeObject(new Foreign());
		}

		assertNull(manager.getCard("04999999999999"));
		// false shows that getCard refused the stream before Foreign's readObject ran.
		assertFalse(Foreign.read);
	}
}
