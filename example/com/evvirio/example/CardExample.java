/*
 * Drives the NFC device end to end in one test: a card listener feeds changed cards into a queue
 * and a write listener releases a latch, so run can block on each asynchronous step in turn. The
 * order matters: the device gets its context and listener before any tap, the write finishes
 * before the card is taken away, and the second tap happens only after the device has seen it
 * leave.
 */
package com.evvirio.example;

import android.content.Context;

import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardEvent;
import com.evvirio.iot.card.CardFile;
import com.evvirio.iot.card.CardFileWriteEvent;
import com.evvirio.iot.card.CardFileWriteListener;
import com.evvirio.iot.card.CardListener;
import com.evvirio.iot.card.Device;
import com.evvirio.iot.card.DriverFactory;
import com.evvirio.iot.card.nfc.NFCDevice;
import com.evvirio.stubs.CardModel;
import com.evvirio.stubs.ShadowCardIsoDep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK as an app uses it, under Robolectric, with the stand-in card of stubs/: tap a blank card,
 * write two files to it, tap it again and print what was read back from the cache.
 * Run it with {@code mvn -B test -Dtest=CardExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class CardExample {

	/**
	 * Changes fills this queue from the device's callbacks, and run takes the cards in tap order:
	 * the blank card first, then the one read back.
	 */
	private final BlockingQueue<Card> changedCards = new LinkedBlockingQueue<>();
	/**
	 * Its count is one, so the single onWriteFinish call is enough to release run.
	 */
	private final CountDownLatch written = new CountDownLatch(1);

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Loading the class by name runs its static initializer before DriverFactory is asked for
		// the NFC device.
		Class.forName("com.evvirio.iot.card.driver.MainDriverLoader");
		NFCDevice nfc = (NFCDevice) DriverFactory.getDevice(Device.TYPE_NFC);
		nfc.initContext(context);
		nfc.addCardListener(new Changes());

		CardModel card = new CardModel(new byte[] { 4, 0x3c, 0x5d, 0x12, 0x6e, 0x71, 0x08 });
		nfc.setIntent(ShadowCardIsoDep.tap(card));
		// The card reported by the first tap is still blank; its name and type are set before it
		// is written.
		Card blank = changedCards.poll(30, TimeUnit.SECONDS);
		blank.setName("Greetings");
		blank.setType(Card.TYPE_BLESSING_CARD);
		nfc.getCardFileWriter(blank, null).write(Arrays.asList(
				text(context, "hello.txt", "Hello from the card SDK."),
				text(context, "wish.txt", "Best wishes for the new year!")), new Writes(), false);
		written.await(30, TimeUnit.SECONDS);

		nfc.getCardFileWriter(null, null).close();
		nfc.getCardFileReader(null, null);
		// This removes the card from the field map, marks its open connections as dropped and
		// resets the card, so the next tap starts from a fresh connect.
		ShadowCardIsoDep.takeAway(card);
		// 500 ms spans at least two full 200 ms polls (400 ms), so the loss is noticed before the
		// card comes back.
		Thread.sleep(500); // the device polls the connection every 200 ms
		nfc.setIntent(ShadowCardIsoDep.tap(card));
		Card read = changedCards.poll(30, TimeUnit.SECONDS);
		System.out.println("Card " + read.getId() + ": " + read.getName() + ", type " + read.getType());
		for (CardFile file : read.listFile()) {
			// Files are cached asynchronously after the read, so this checks every 50 ms; the loop
			// has no timeout.
			while (!file.isCached()) {
				Thread.sleep(50);
			}
			System.out.println("  " + file.getName() + ": "
					+ new String(Files.readAllBytes(file.getFile().toPath()), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Files.write with no options creates the file or truncates an existing one of that name.
	 */
	private static File text(Context context, String name, String content) throws Exception {
		File file = new File(context.getFilesDir(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Only onCardChanged acts, so any other card event leaves run waiting until its poll times
	 * out.
	 */
	private class Changes implements CardListener {
		@Override
		public void onCardChanged(CardEvent event) {
			changedCards.add(event.getNewCard());
		}

		@Override
		public void onCardAttached(CardEvent event) {
		}

		@Override
		public void onCardNotApplicable(CardEvent event) {
		}

		@Override
		public void onCardTimeout(CardEvent event) {
		}

		@Override
		public void onCardUnattached(CardEvent event) {
		}

		@Override
		public void onCardException(CardEvent event) {
		}
	}

	/**
	 * Only a finished write releases the latch; on a cancel, run waits out the full 30 seconds.
	 */
	private class Writes implements CardFileWriteListener {
		@Override
		public void onWriteFinish(CardFileWriteEvent event) {
			written.countDown();
		}

		@Override
		public void onWriteStart(CardFileWriteEvent event) {
		}

		@Override
		public void onWriteProgress(CardFileWriteEvent event) {
		}

		@Override
		public void onWritePause(CardFileWriteEvent event) {
		}

		@Override
		public void onWriteResume(CardFileWriteEvent event) {
		}

		@Override
		public void onWriteCancel(CardFileWriteEvent event) {
		}
	}
}
