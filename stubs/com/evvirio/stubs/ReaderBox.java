/*
 * Stand-in for the maker's Wi-Fi NFC reader box, a device that is not rebuilt here: a TCP server
 * on loopback, started in-process, holding one CardModel. Each command comes framed (an 8-byte
 * header: 0xaa, ..., the command's type at 5, the length of what follows at 6 and 7; then 0x02
 * and the card command) and is answered with one whole frame: the same kind of header, 0x02, and
 * the card's answer from byte 9. While no card lies on the box it answers 8 bytes with 1 at byte 1.
 */
package com.evvirio.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReaderBox implements Closeable {

	private static final byte CARD_PRESENT = 0;
	private static final byte NO_CARD = 1;
	private static final byte BAD_FRAME = 3;

	private final ServerSocket server;
	private final List<Socket> phones = new CopyOnWriteArrayList<>();
	private volatile CardModel card;

	public ReaderBox() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accepting = new Thread(this::accept, "reader box");
		accepting.setDaemon(true);
		accepting.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** A card is laid on the box. */
	public void put(CardModel card) {
		this.card = card;
	}

	/** The card is taken off the box: it loses power. */
	public void takeOff() {
		CardModel taken = card;
		card = null;
		if (taken != null) {
			taken.reset();
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket phone = server.accept();
				phones.add(phone);
				Thread serving = new Thread(() -> serve(phone), "reader box connection");
				serving.setDaemon(true);
				serving.start();
			} catch (IOException closed) {
				return;
			}
		}
	}

	private void serve(Socket phone) {
		try (Socket socket = phone) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] header = new byte[8];
				in.readFully(header);
				byte[] data = new byte[((header[6] & 0xff) << 8) | (header[7] & 0xff)];
				in.readFully(data);
				out.write(answer(header, data));
				out.flush();
			}
		} catch (IOException gone) {
			// the phone closed the connection, or the box was closed
		}
	}

	private byte[] answer(byte[] header, byte[] data) {
		CardModel onBox = card;
		if (header[0] != (byte) 0xaa || data.length < 2 || data[0] != 0x02) {
			return new byte[] { (byte) 0xaa, BAD_FRAME, 0, 0, 0, header[5], 0, 0 };
		}
		if (onBox == null) {
			return new byte[] { (byte) 0xaa, NO_CARD, 0, 0, 0, header[5], 0, 0 };
		}
		byte[] reply = onBox.transceive(Arrays.copyOfRange(data, 1, data.length));
		byte[] frame = new byte[9 + reply.length];
		frame[0] = (byte) 0xaa;
		frame[1] = CARD_PRESENT;
		frame[5] = header[5];
		frame[6] = (byte) ((reply.length + 1) >> 8);
		frame[7] = (byte) (reply.length + 1);
		frame[8] = 0x02;
		System.arraycopy(reply, 0, frame, 9, reply.length);
		return frame;
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Socket phone : phones) {
			phone.close();
		}
	}
}
