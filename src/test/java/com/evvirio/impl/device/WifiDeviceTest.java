/*
 * Drives the Wi-Fi card device against Robolectric's Wi-Fi shadow and a ReaderBox listening on a
 * local port. Setup lists three networks, of which only READER is a reader, and points the device
 * at the box through the reader host and port system properties. connectTo puts a card in the box,
 * marks READER as joined, scans, hands the single reader found to setAdapter, and waits for the
 * connected report. Tests cover scanning, the TCP connection, reading and caching, writing and
 * reading back, a refused authentication, a card lifted mid-read, and failures to join or to reach
 * the reader.
 */
package com.evvirio.impl.device;

import static com.evvirio.CardFiles.assertCachedAs;
import static com.evvirio.CardFiles.file;
import static com.evvirio.CardFiles.leavingOnceMeasured;
import static com.evvirio.CardFiles.refusingAuthentication;
import static com.evvirio.CardFiles.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evvirio.CardRecorder;
import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardEvent;
import com.evvirio.iot.card.CardFileReadEvent;
import com.evvirio.iot.card.CardFileWriter;
import com.evvirio.iot.card.Device;
import com.evvirio.iot.card.adapter.Adapter;
import com.evvirio.iot.card.adapter.AdapterDevice;
import com.evvirio.iot.card.adapter.AdapterEvent;
import com.evvirio.stubs.CardModel;
import com.evvirio.stubs.ReaderBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiDeviceTest {

	private static final String READER = "WNFCRead-7F21";

	private final Context context = RuntimeEnvironment.getApplication();
	private final CardRecorder app = new CardRecorder();
	private AdapterDevice wifi;
	private ShadowWifiManager android;
	private ReaderBox box;

	@Before
	public void loadDriversAndStartTheReader() throws Exception {
		wifi = app.listenTo(Device.TYPE_WIFI, context);
		wifi.setAdapterListener(app);
		// the Wi-Fi of the context that the device keeps
		android = shadowOf((WifiManager) ((WifiDevice) wifi).getContext().getSystemService(Context.WIFI_SERVICE));
		android.setScanResults(Arrays.asList(network("HomeNet"), network(READER), network("Cafe-5G")));
		box = new ReaderBox();
		// Set before any connect, so the device's TCP connection goes to the box over loopback.
		System.setProperty("com.evvirio.reader.host", "127.0.0.1");
		System.setProperty("com.evvirio.reader.port", String.valueOf(box.getPort()));
	}

	@After
	public void disconnect() throws Exception {
		// Disconnects and closes the box first, then leaves the device without this listener,
		// unlocked and idle, for the next test.
		wifi.disconnect();
		box.close();
		wifi.removeCardListener(app);
		wifi.unlock();
		wifi.setMode(Device.MODE_IDLE);
	}

	private static android.net.wifi.ScanResult network(String ssid) {
		// The networks differ only in SSID; BSSID, capabilities, signal level and frequency are
		// the same for all.
		return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[ESS]", -50, 2412);
	}

	private void joined(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// Sets the network the device reads as the one currently joined.
		android.setConnectionInfo(info);
	}

	private Adapter scan() throws Exception {
		wifi.scanAdapter();
		List<Adapter> readers = app.await("scan", 1);
		// Of the three listed networks only READER is a reader, so exactly one adapter must be
		// reported.
		assertEquals(1, readers.size());
		return readers.get(0);
	}

	private void connectTo(CardModel card) throws Exception {
		box.put(card);
		joined(READER);
		wifi.setAdapter(scan());
		app.await("connected", 1);
	}

	@Test
	public void scanReportsOnlyTheReaders() throws Exception {
		assertEquals(READER, scan().getName());
	}

	@Test
	public void setAdapterJoinsTheReaderAndConnectsOverTcp() throws Exception {
		// null puts no card in the box, so only the connection is checked.
		connectTo(null);

		assertTrue(wifi.isConnected());
		wifi.disconnect();
		assertFalse(wifi.isConnected());
	}

	@Test
	public void cardOnTheReaderIsReadCachedAndReadOnRequest() throws Exception {
		File letter = file(context, "letter.txt", 40000);
		File stamp = file(context, "stamp.png", 999);
		CardModel card = written(context, new byte[] { 4, 0x5a, 0x11, 0x22, 0x33, 0x44, 0x55 }, "Post",
				Card.TYPE_BLESSING_CARD, letter, stamp);
		CardRecorder reads = new CardRecorder();
		app.readOnChange(wifi, 1, reads);

		connectTo(card);
		Card read = app.<CardEvent>await("changed", 1).getNewCard();

		assertTrue(app.names().indexOf("attached") < app.names().indexOf("changed"));
		assertEquals("045a1122334455", read.getId());
		assertEquals("Post", read.getName());
		assertEquals(Card.TYPE_BLESSING_CARD, read.getType());
		CardFileReadEvent finish = reads.await("readFinish", 1);
		// Only the first two names are compared, so any number of further entries may follow.
		assertEquals(Arrays.asList("readStart", "readProgress"), reads.names().subList(0, 2));
		// readOnChange asked for file index 1, which is stamp.png.
		assertEquals("stamp.png", finish.getCardFile().getName());
		assertCachedAs(read, letter, stamp);
	}

	@Test
	public void writesThroughTheReaderAndReadsBack() throws Exception {
		File first = file(context, "menu.pdf", 2500);
		File second = file(context, "logo.svg", 303);
		CardModel card = new CardModel(new byte[] { 4, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66 });
		connectTo(card);
		Card blank = app.<CardEvent>await("changed", 1).getNewCard();
		assertEquals(Card.CONTENT_BLANK, blank.getContentStatus());
		blank.setName("Menu");
		blank.setType(Card.TYPE_GIFT_CARD);

		CardFileWriter writer = wifi.getCardFileWriter(blank, null);
		CardRecorder failed = new CardRecorder();
		// A missing source file produces a single writeCancel, checked right away without waiting.
		writer.write(Arrays.asList(new File(context.getCacheDir(), "missing.txt")), failed, false);
		assertEquals(Arrays.asList("writeCancel"), failed.names());
		CardRecorder writes = new CardRecorder();
		writer.write(Arrays.asList(first, second), writes, false);
		writes.await("writeFinish", 1);
		assertEquals(Arrays.asList("writeStart", "writeProgress"), writes.names().subList(0, 2));
		writer.close();
		// After the writer is closed, a reader is requested with no card and no listener before
		// the card is lifted and put back.
		wifi.getCardFileReader(null, null);
		box.takeOff();
		app.await("unattached", 1);
		box.put(card);
		// Putting the card back yields the second change, now read from the image just written.
		Card read = app.<CardEvent>await("changed", 2).getNewCard();

		assertEquals("Menu", read.getName());
		assertEquals(Card.TYPE_GIFT_CARD, read.getType());
		assertCachedAs(read, first, second);
	}

	@Test
	public void refusedAuthenticationOrACardTakenOffMidReadIsAnException() throws Exception {
		// a card keyed otherwise: it refuses the authentication, and is not read after it
		int[] reads = { 0 };
		// The card answers the authentication with a refusal and counts its reads; zero reads
		// afterwards shows the device stopped after the refusal.
		connectTo(refusingAuthentication(new byte[] { 4, 0x71, 3, 3, 3, 3, 3 }, reads));
		app.await("exception", 1);
		assertEquals(0, reads[0]);
		box.takeOff();
		app.await("unattached", 1);

		// a written card taken off once the length of its image is read
		byte[] uid = { 4, 0x72, 5, 5, 5, 5, 5 };
		// load(0, 10240) copies only the header area, since packFiles places the body at 10240, so
		// the new card holds the header but no body.
		byte[] image = written(context, uid, "Gone", 0, file(context, "g.txt", 10)).load(0, 10240);
		// The card leaves the box as soon as its image length has been answered, so the read fails
		// partway and is reported as the second exception.
		box.put(leavingOnceMeasured(uid, image, card -> box.takeOff()));
		app.await("exception", 2);

		// Neither attempt produces a change event; both end in an exception.
		assertEquals(0, app.count("changed"));
	}

	@Test
	public void failingToJoinOrToReachTheReaderIsReported() throws Exception {
		joined("HomeNet");
		wifi.setAdapter(scan());
		AdapterEvent joinFailed = app.await("adapterException", 1);
		assertEquals("connect wifi failed", joinFailed.getErrorMessage());
		// The event type of a failed join is pinned along with its message.
		assertEquals(4, joinFailed.getEventType());

		joined(READER);
		// With the box closed nothing listens on the port, so the join succeeds but the TCP
		// connection fails.
		box.close();
		wifi.setAdapter(scan());
		assertEquals("tcp connect failed", app.<AdapterEvent>await("adapterException", 2).getErrorMessage());
	}
}
