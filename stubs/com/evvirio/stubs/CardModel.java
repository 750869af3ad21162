/*
 * Stand-in for the maker's NFC card, a device that is not rebuilt here: a 7-byte UID and its
 * memory (blank = zeros), answering the commands that NfcCardSession builds. The NFC shadow
 * (ShadowCardIsoDep) and the reader box stand-in (ReaderBox) hand their commands to it.
 */
package com.evvirio.stubs;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CardModel {

	/** The card's memory, as much as NfcCard.getSize() declares. */
	public static final int MEMORY_SIZE = 2041850;

	private static final byte READ = 0x75;
	private static final byte FILE_WRITE = 0x7a;
	private static final byte FILE_ACCESS = 0x7b;
	private static final byte AUTHENTICATE = 0x7c;
	private static final byte IDENTITY_FILE = 0x10;
	private static final byte NDEF_FILE = 0x18;
	private static final byte OK = 0x00;
	private static final byte REFUSED = 0x04;

	private final byte[] uid;
	private final byte[] memory = new byte[MEMORY_SIZE];
	private byte[] ndef = new byte[0];
	private byte[] challenge;
	private boolean authenticated;

	public CardModel(byte[] uid) {
		if (uid.length != 7) {
			throw new IllegalArgumentException("a card UID has 7 bytes");
		}
		this.uid = uid.clone();
	}

	public byte[] getUid() {
		return uid.clone();
	}

	/** Power lost (the card left the field): authentication must be done again. */
	public synchronized void reset() {
		authenticated = false;
		challenge = null;
	}

	/** Writes bytes to the memory directly, as another writer of the card would have. */
	public synchronized void store(int address, byte[] data) {
		System.arraycopy(data, 0, memory, address, data.length);
	}

	public synchronized byte[] load(int address, int length) {
		return Arrays.copyOfRange(memory, address, address + length);
	}

	/** The NDEF message last written to the card. */
	public synchronized byte[] getNdef() {
		return ndef.clone();
	}

	/** Answers one card command: data for a read, a status byte for the rest. */
	public synchronized byte[] transceive(byte[] command) {
		switch (command[0]) {
			case FILE_ACCESS:
				return fileAccess(command);
			case AUTHENTICATE:
				return authenticate(command);
			case READ:
				if (!authenticated || command.length != 7) {
					return status(REFUSED);
				}
				int address = readInt(command, 1, 4);
				int length = readInt(command, 5, 2);
				if (address + length > MEMORY_SIZE) {
					return status(REFUSED);
				}
				return load(address, length);
			case FILE_WRITE:
				if (!authenticated || command.length < 5) {
					return status(REFUSED);
				}
				int target = readInt(command, 1, 4);
				if (target + command.length - 5 > MEMORY_SIZE) {
					return status(REFUSED);
				}
				store(target, Arrays.copyOfRange(command, 5, command.length));
				return status(OK);
			default:
				return status(REFUSED);
		}
	}

	// 7b, 10 (read) or 00 (write), the file, 00, the length (2 bytes), the data to write
	private byte[] fileAccess(byte[] command) {
		if (command.length < 6) {
			return status(REFUSED);
		}
		int length = readInt(command, 4, 2);
		if (command[1] == 0x10 && command[2] == IDENTITY_FILE) {
			return Arrays.copyOf(identity(), Math.min(length, 15));
		}
		if (command[1] == 0x00 && command[2] == NDEF_FILE && authenticated
				&& command.length >= 6 + length) {
			ndef = Arrays.copyOfRange(command, 6, 6 + length);
			return status(OK);
		}
		return status(REFUSED);
	}

	// the UID in two cascade frames of 5 bytes (the tag 0x88 and a check byte), then 5 more
	private byte[] identity() {
		byte[] frames = new byte[15];
		frames[0] = (byte) 0x88;
		System.arraycopy(uid, 0, frames, 1, 3);
		frames[4] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
		System.arraycopy(uid, 3, frames, 5, 4);
		frames[9] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
		return frames;
	}

	// 7c 00 + the reader's 8 random bytes: answers the card's own 8 random bytes;
	// 7c 10 + those bytes DES-encrypted (CBC, zero IV) with the UID as the key: checks them
	private byte[] authenticate(byte[] command) {
		if (command.length != 10) {
			return status(REFUSED);
		}
		if (command[1] == 0x00) {
			challenge = new byte[8];
			new SecureRandom().nextBytes(challenge);
			authenticated = false;
			return challenge.clone();
		}
		if (command[1] == 0x10 && challenge != null) {
			authenticated = Arrays.equals(encrypt(challenge), Arrays.copyOfRange(command, 2, 10));
			challenge = null;
			return status(authenticated ? OK : REFUSED);
		}
		return status(REFUSED);
	}

	private byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(uid, 8), "DES"),
					new IvParameterSpec(new byte[8]));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int readInt(byte[] source, int offset, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value = (value << 8) | (source[offset + i] & 0xff);
		}
		return value;
	}

	private static byte[] status(byte status) {
		return new byte[] { status };
	}
}
