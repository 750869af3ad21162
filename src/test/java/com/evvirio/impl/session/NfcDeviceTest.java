/*
 * Tests the NFC device end to end with CardModel cards handed over through ShadowCardIsoDep. tap
 * sets the intent for the current card and waits for the nth change event. After every test,
 * cardLeaves takes that card away, removes the listener, unlocks the device and returns it to idle
 * mode. The tests cover reading and caching a written card, progress reports for a requested file,
 * writing to a blank card and appending, and the writer's refusals for lock, size and mode. They
 * also cover a tag set before initContext, failures at authentication or mid-read, and a header
 * with a bad checksum.
 */
package com.evvirio.impl.session;

import static com.evvirio.CardFiles.assertCachedAs;
import static com.evvirio.CardFiles.file;
import static com.evvirio.CardFiles.leavingOnceMeasured;
import static com.evvirio.CardFiles.refusingAuthentication;
import static com.evvirio.CardFiles.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.nfc.NdefMessage;

import com.evvirio.CardRecorder;
import com.evvirio.impl.card.NfcCard;
import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardEvent;
import com.evvirio.iot.card.CardFileReadEvent;
import com.evvirio.iot.card.CardFileWriter;
import com.evvirio.iot.card.Device;
import com.evvirio.iot.card.DriverFactory;
import com.evvirio.iot.card.LockException;
import com.evvirio.iot.card.ModeException;
import com.evvirio.iot.card.PackFormatException;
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
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NfcDeviceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final CardRecorder app = new CardRecorder();
	private NFCDevice nfc;
	private CardModel card;

	@Before
	public void loadDrivers() throws Exception {
		nfc = app.listenTo(Device.TYPE_NFC, context);
	}

	@After
	public void cardLeaves() {
		// Only tests that placed a card need it taken away; takeAway waits until the device sees
		// it gone.
		if (card != null) {
			app.takeAway(nfc, card);
		}
		nfc.removeCardListener(app);
		nfc.unlock();
		nfc.setMode(Device.MODE_IDLE);
	}

	private CardEvent tap(int changed) {
		nfc.setIntent(ShadowCardIsoDep.tap(card));
		// changed counts change events across the whole test, so a second tap in the same test
		// waits for 2.
		return app.await("changed", changed);
	}

	@Test
	public void tappedCardIsAuthenticatedReadAndCached() throws Exception {
		File photo = file(context, "photo.jpg", 3001);
		File note = file(context, "note.txt", 120);
		card = written(context, new byte[] { 4, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76 }, "Namecard",
				Card.TYPE_NAME_CARD, photo, note);

		Card read = tap(1).getNewCard();

		// The attached report comes first, before the change.
		assertEquals("attached", app.names().get(0));
		assertEquals("04213243546576", read.getId());
		assertEquals("Namecard", read.getName());
		assertEquals(Card.TYPE_NAME_CARD, read.getType());
		assertEquals(Card.CONTENT_READY, read.getContentStatus());
		assertCachedAs(read, photo, note);
		// Cached files lie under the external cache directory, in a folder named after the card
		// id.
		assertTrue(read.listFile().get(0).getFile().getPath()
				.startsWith(context.getExternalCacheDir() + "/ApexSdk/04213243546576/"));
		// Reading a card also makes it known to the card manager under its id.
		assertEquals("Namecard", DriverFactory.getCardManager().getCard(read.getId()).getName());
	}

	@Test
	public void readerReportsStartProgressAndFinishOfTheFileAsked() throws Exception {
		File video = file(context, "video.mp4", 60000);
		File song = file(context, "song.mp3", 2000);
		card = written(context, new byte[] { 4, 1, 2, 3, 4, 5, 6 }, "Party", Card.TYPE_GIFT_CARD, video, song);
		CardRecorder reads = new CardRecorder();
		app.readOnChange(nfc, 1, reads);

		tap(1);

		CardFileReadEvent finish = reads.await("readFinish", 1);
		assertEquals(Arrays.asList("readStart", "readProgress"), reads.names().subList(0, 2));
		assertEquals("song.mp3", finish.getCardFile().getName());
		// The total amount of the requested file is its full length of 2000 bytes.
		assertEquals(2000, finish.getTotalAmount());
		assertCachedAs(finish.getCard(), video, song);
	}

	@Test
	public void writesTwoFilesToABlankCardAndReadsThemBack() throws Exception {
		File first = file(context, "first.txt", 777);
		File second = file(context, "second.png", 5000);
		card = new CardModel(new byte[] { 4, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60 });

		Card blank = tap(1).getNewCard();
		assertEquals(Card.CONTENT_BLANK, blank.getContentStatus());
		blank.setName("Memo");
		blank.setType(Card.TYPE_MEMO_CARD);
		CardRecorder writes = new CardRecorder();
		CardFileWriter writer = nfc.getCardFileWriter(blank, null);
		writer.write(Arrays.asList(first, second), writes, false);
		writes.await("writeFinish", 1);
		assertEquals(Arrays.asList("writeStart", "writeProgress"), writes.names().subList(0, 2));
		// Writing also sets the card's NDEF message; its first record carries the URI checked here
		// for a memo card.
		assertEquals("http://nfc.cards.example/app/memocard/",
				new NdefMessage(card.getNdef()).getRecords()[0].toUri().toString());

		// The writer is closed and a reader requested before the card leaves, so the next tap
		// reads the card back.
		writer.close();
		nfc.getCardFileReader(null, null);
		app.takeAway(nfc, card);
		Card read = tap(2).getNewCard();

		assertEquals("Memo", read.getName());
		assertEquals(Card.TYPE_MEMO_CARD, read.getType());
		assertCachedAs(read, first, second);
	}

	@Test
	public void appendAddsAFileAndKeepsTheOthers() throws Exception {
		File first = file(context, "one.txt", 333);
		File second = file(context, "two.txt", 1500);
		File third = file(context, "three.txt", 41);
		card = written(context, new byte[] { 4, 9, 8, 7, 6, 5, 4 }, "Album", 0, first, second);
		// A writer is requested with no card before the tap; the append itself is started in the
		// change hook once the card has been read.
		nfc.getCardFileWriter(null, null);
		CardRecorder writes = new CardRecorder();
		app.onChanged = event -> {
			try {
				// true appends to the files already on the card, which the final check of all
				// three files confirms.
				nfc.getCardFileWriter(event.getNewCard(), null)
						.write(Collections.singletonList(third), writes, true);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		};

		tap(1);
		writes.await("writeFinish", 1);
		// Cleared so that the second tap does not append third again.
		app.onChanged = event -> {
		};
		nfc.getCardFileWriter(null, null).close();
		nfc.getCardFileReader(null, null);
		app.takeAway(nfc, card);
		Card read = tap(2).getNewCard();

		assertEquals("Album", read.getName());
		assertCachedAs(read, first, second, third);
	}

	@Test
	public void writerRefusesReadModeCardsTooSmallAndASecondCard() throws Exception {
		NfcCard locked = new NfcCard();
		locked.setId("04aabbccddeeff");
		NfcCard other = new NfcCard();
		other.setId("04112233445566");
		locked.setReadPassword("r");
		locked.setWritePassword("w");
		assertTrue(locked.hasReadPassword() && locked.hasWritePassword());

		// The writer locks the device to this card, so a reader for a different id is refused with
		// LockException.
		CardFileWriter writer = nfc.getCardFileWriter(locked, null);
		try {
			nfc.getCardFileReader(other, null);
			fail("a second card was locked");
		} catch (LockException expected) {
		}

		File huge = new File(context.getCacheDir(), "huge.bin");
		try (RandomAccessFile data = new RandomAccessFile(huge, "rw")) {
			// A file as large as the card's whole memory cannot fit after the header area, so
			// packing throws PackFormatException.
			data.setLength(CardModel.MEMORY_SIZE);
		}
		try {
			writer.write(Collections.singletonList(huge), new CardRecorder(), false);
			fail("more than the card holds was packed");
		} catch (PackFormatException expected) {
		}

		// A reader for the same card is allowed and puts the device in read mode, after which the
		// existing writer throws ModeException.
		nfc.getCardFileReader(locked, null);
		try {
			writer.write(Collections.singletonList(huge), new CardRecorder(), false);
			fail("written in read mode");
		} catch (ModeException expected) {
		}
	}

	@Test
	public void tagSetBeforeInitContextIsTaken() {
		// The card is kept in the field so the teardown takes it away.
		card = new CardModel(new byte[] { 4, 8, 8, 8, 8, 8, 8 });

		// A fresh device with no context must still accept the intent; the test passes if
		// setIntent does not throw.
		new NfcDeviceImpl().setIntent(ShadowCardIsoDep.tap(card));
	}

	@Test
	public void refusedAuthenticationOrACardLeavingMidReadIsAnException() throws Exception {
		// a card keyed otherwise: it refuses the authentication, and is not read after it
		int[] reads = { 0 };
		card = refusingAuthentication(new byte[] { 4, 3, 3, 3, 3, 3, 3 }, reads);
		nfc.setIntent(ShadowCardIsoDep.tap(card));
		app.await("exception", 1);
		// No read reached the card after the refused authentication.
		assertEquals(0, reads[0]);
		app.takeAway(nfc, card);

		// a written card that leaves the field once the length of its image is read
		byte[] uid = { 4, 5, 5, 5, 5, 5, 5 };
		byte[] image = written(context, uid, "Gone", 0, file(context, "g.txt", 10)).load(0, 10240);
		// ShadowCardIsoDep::takeAway lifts the card once its image length has been answered, so
		// the read fails midway and is reported as the second exception.
		card = leavingOnceMeasured(uid, image, ShadowCardIsoDep::takeAway);
		nfc.setIntent(ShadowCardIsoDep.tap(card));
		app.await("exception", 2);

		// Neither card produced a change event.
		assertEquals(0, app.count("changed"));
	}

	@Test
	public void imageWithABadChecksumReadsAsBlank() throws Exception {
		card = written(context, new byte[] { 4, 7, 7, 7, 7, 7, 7 }, "Broken", 0, file(context, "x.txt", 10));
		byte[] header = card.load(0, 2);
		// The first two header bytes hold the header's length, low byte first, and end is its last
		// index. Bytes 0x34, 0x01 give 308, so end is 307.
		int end = (header[0] & 0xff) + ((header[1] & 0xff) << 8) - 1;
		// Inverting every bit of that last byte breaks the checksum, so the card reads as blank
		// yet still gets an id.
		card.store(end, new byte[] { (byte) ~card.load(end, 1)[0] });

		Card read = tap(1).getNewCard();

		assertEquals(Card.CONTENT_BLANK, read.getContentStatus());
		assertNotNull(read.getId());
	}
}
