package com.evvirio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evvirio.impl.cache.CardInfo;
import com.evvirio.impl.cache.CardStorage;
import com.evvirio.impl.card.NfcCard;
import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardFile;
import com.evvirio.stubs.CardModel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** Files for the tests, cards that already hold some, and the check that a card's files came back. */
public final class CardFiles {

	private CardFiles() {
	}

	public static File file(Context context, String name, int length) throws Exception {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// The bytes depend on both name and position, so two files of different names differ
			// and a shifted byte fails the comparison. The values wrap modulo 256.
			data[i] = (byte) (i * 31 + name.hashCode());
		}
		File file = new File(context.getCacheDir(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	/** A card written elsewhere: the image that CardStorage packs, at the addresses it names. */
	public static CardModel written(Context context, byte[] uid, String name, int type, File... files)
			throws Exception {
		NfcCard card = new NfcCard();
		card.setName(name);
		card.setType(type);
		CardInfo info = CardStorage.packFiles(Arrays.asList(files), card, context);
		CardModel model = new CardModel(uid);
		// The header image goes at address 0 and the body at the address that packFiles returns.
		model.store(0, Files.readAllBytes(new File(info.getHeadFile()).toPath()));
		model.store(info.getBodyAddress(), Files.readAllBytes(new File(info.getBodyFile()).toPath()));
		return model;
	}

	/** A card keyed otherwise: it refuses the authentication; reads[0] counts the reads it is sent. */
	public static CardModel refusingAuthentication(byte[] uid, int[] reads) {
		return new CardModel(uid) {
			@Override
			public synchronized byte[] transceive(byte[] command) {
				// Only commands that start with 0x75 are counted. A command starting 0x7c 0x10 is
				// answered with the single byte 0x04 and never reaches the model.
				reads[0] += command[0] == 0x75 ? 1 : 0;
				return command[0] == 0x7c && command[1] == 0x10 ? new byte[] { 0x04 } : super.transceive(command);
			}
		};
	}

	/** A card holding that image that leaves (as leave does) once the length of its image is read. */
	public static CardModel leavingOnceMeasured(byte[] uid, byte[] image, Consumer<CardModel> leave) {
		CardModel card = new CardModel(uid) {
			@Override
			public synchronized byte[] transceive(byte[] command) {
				byte[] answer = super.transceive(command);
				// A two-byte answer to a 0x75 command is taken as the length. The card leaves
				// after giving it, so the reader gets the length but fails on its next command.
				if (command[0] == 0x75 && answer.length == 2) {
					leave.accept(this);
				}
				return answer;
			}
		};
		card.store(0, image);
		return card;
	}

	/** Waits until every file of the card is cached, then compares each with its original. */
	public static void assertCachedAs(Card card, File... originals) throws Exception {
		List<CardFile> files = card.listFile();
		// The count is checked first, so files.get(i) stays in range.
		assertEquals(originals.length, files.size());
		for (int i = 0; i < originals.length; i++) {
			CardFile file = files.get(i);
			assertEquals(originals[i].getName(), file.getName());
			// Caching runs on another thread, so each file is awaited before its bytes are
			// compared.
			CardRecorder.await(file::isCached, file.getName() + " cached");
			assertArrayEquals(Files.readAllBytes(originals[i].toPath()), Files.readAllBytes(file.getFile().toPath()));
		}
	}
}
