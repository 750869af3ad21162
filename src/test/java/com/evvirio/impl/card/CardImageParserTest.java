/*
 * Checks the image header that CardStorage.packFiles and appendFiles write and CardImageParser
 * reads back from the head file's bytes. The tests pin the layout: the body starts at 10240, and
 * each entry keeps its name, length and address. Appended files go after the last file, and files
 * of the same name are renumbered. An append may fill the card to its size, and one flipped bit at
 * the header's end makes it invalid.
 */
package com.evvirio.impl.card;

import static com.evvirio.CardFiles.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvirio.impl.cache.CardInfo;
import com.evvirio.impl.cache.CardStorage;
import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardImageParserTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static CardImageParser parse(CardInfo info) throws Exception {
		return new CardImageParser(Files.readAllBytes(new File(info.getHeadFile()).toPath()));
	}

	@Test
	public void packedHeaderParsesBackAndAppendKeepsTheFilesBefore() throws Exception {
		NfcCard card = new NfcCard();
		card.setName("Namecard");
		card.setType(Card.TYPE_VIP_CARD);
		// The creation time is only known to fall between the two clock readings, so it is checked
		// as a range.
		long before = new Date().getTime();
		CardInfo info = CardStorage.packFiles(Arrays.asList(file(context, "a.txt", 301), file(context, "b.bin", 1200)), card, context);
		long after = new Date().getTime();

		CardImageParser parser = parse(info);
		assertFalse(parser.isInvalid());
		assertEquals("Namecard", parser.getName());
		assertEquals(Card.TYPE_VIP_CARD, parser.getType());
		assertTrue(parser.getCreatedTime() >= before && parser.getCreatedTime() <= after);
		assertEquals(10240, info.getBodyAddress());
		List<CardFile> files = parser.getFiles();
		assertEquals(2, files.size());
		assertEntry(files.get(0), "a.txt", 301, 10240);
		// After the 301-byte a.txt at 10240, b.bin is expected at 10240 + 302.
		assertEntry(files.get(1), "b.bin", 1200, 10240 + 302);

		card.setFiles(files);
		info = CardStorage.appendFiles(Arrays.asList(file(context, "c.txt", 5)), card, context);
		parser = parse(info);
		assertFalse(parser.isInvalid());
		assertEquals("Namecard", parser.getName());
		files = parser.getFiles();
		assertEquals(3, files.size());
		assertEntry(files.get(0), "a.txt", 301, 10240);
		assertEntry(files.get(1), "b.bin", 1200, 10240 + 302);
		// appended after the last file, aligned to 1024
		assertEntry(files.get(2), "c.txt", 5, 12288);
		// The returned body address is where the appended data starts: b.bin ends at 10240 + 302 +
		// 1200 = 11742, and the next multiple of 1024 is 12288.
		assertEquals(12288, info.getBodyAddress());

		// The head and body file names of a CardInfo round-trip through their setters.
		CardInfo named = new CardInfo();
		named.setHeadFile("head");
		named.setBodyFile("payload");
		assertEquals("head", named.getHeadFile());
		assertEquals("payload", named.getBodyFile());
	}

	@Test
	public void filesOfTheSameNameAreNumberedWithOrWithoutAnExtension() throws Exception {
		// The subfolder lets two source files share the names a.txt and readme.
		new File(context.getCacheDir(), "other").mkdirs();
		NfcCard card = new NfcCard();
		card.setName("Twins");
		CardInfo info = CardStorage.packFiles(Arrays.asList(file(context, "a.txt", 10), file(context, "other/a.txt", 7),
				file(context, "readme", 5), file(context, "other/readme", 3)), card, context);
		card.setFiles(parse(info).getFiles());
		info = CardStorage.appendFiles(Arrays.asList(file(context, "readme", 4)), card, context);

		List<CardFile> files = parse(info).getFiles();
		// The second a.txt becomes a1.txt, with the number before the extension. The readme twins
		// at indexes 3 and 4 become readme3 and readme4, so the suffix matches the entry's index
		// in the list.
		String[] names = { "a.txt", "a1.txt", "readme", "readme3", "readme4" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], files.get(i).getName());
		}
	}

	@Test
	public void appendFillsTheCardUpToItsSize() throws Exception {
		NfcCard card = new NfcCard();
		card.setFiles(new ArrayList<>());
		// The file takes exactly the space left after the 10240-byte header area, so the append
		// must accept a body that ends at the card's size.
		File rest = file(context, "rest.bin", card.getSize() - 10240);

		CardInfo info = CardStorage.appendFiles(Arrays.asList(rest), card, context);

		assertEquals(10240, info.getBodyAddress());
		assertEquals(card.getSize() - 10240, new File(info.getBodyFile()).length());
	}

	private static void assertEntry(CardFile file, String name, int length, int address) {
		assertEquals(name, file.getName());
		assertEquals(length, file.getLength());
		// A CardFileImpl's file id is checked against the address the header gives the file.
		assertEquals(address, ((CardFileImpl) file).getFileId());
	}

	@Test
	public void damagedChecksumMakesTheImageInvalid() throws Exception {
		NfcCard card = new NfcCard();
		card.setName("Memo");
		CardInfo info = CardStorage.packFiles(Arrays.asList(file(context, "memo.txt", 40)), card, context);
		byte[] header = Files.readAllBytes(new File(info.getHeadFile()).toPath());
		assertFalse(new CardImageParser(header).isInvalid());

		// Flipping the lowest bit of the header's last byte must make the parser report the image
		// invalid.
		header[header.length - 1] ^= 0x01;
		assertTrue(new CardImageParser(header).isInvalid());
	}
}
