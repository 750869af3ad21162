/*
 * Reads files off an NFC card through an NfcCardSession and reports progress to a
 * CardFileReadListener. open attaches the tag, onAuthenticated asks the session for the header,
 * and onCardLoaded compares the card's creation time with the cached card to decide whether local
 * copies can be kept, then dispatches a card event to the controller and starts reading. Requested
 * files wait on readStack, and the top file is the one passed to the session next. The session
 * callbacks onFileCached and onFileReadFailed move on to the new stack top, or to the first
 * uncached file once the stack is empty. close disconnects, clears the stack and unlocks the
 * controller.
 */
package com.evvirio.impl.session;

import android.nfc.tech.IsoDep;

import com.evvirio.impl.CardCallback;
import com.evvirio.impl.card.CardFileImpl;
import com.evvirio.impl.card.CardImageParser;
import com.evvirio.impl.card.NfcCard;
import com.evvirio.impl.cache.CardStorage;
import com.evvirio.impl.transfer.ConnectionManager;
import com.evvirio.impl.transfer.NfcCardSession;
import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardEvent;
import com.evvirio.iot.card.CardFile;
import com.evvirio.iot.card.CardFileReadEvent;
import com.evvirio.iot.card.CardFileReadListener;
import com.evvirio.iot.card.CardFileReader;
import com.evvirio.iot.card.Device;
import com.evvirio.iot.card.DriverFactory;
import com.evvirio.iot.card.ModeException;

import java.util.List;
import java.util.Stack;

public final class CardFileReaderImpl implements CardCallback, CardFileReader {
	private NfcDeviceImpl controller;
	private NfcCardSession driver = null;
	private NfcCard card;
	private CardFileReadListener readListener = null;
	private boolean closed = false;
	/**
	 * Holds pending read requests. The latest request sits on top and is read first, and a file
	 * leaves the stack once it is cached.
	 */
	private Stack<CardFileImpl> readStack = new Stack<CardFileImpl>();

	public CardFileReaderImpl(NfcDeviceImpl controller) {
		this.controller = controller;
	}

	final void startAuthentication() {
		if (driver != null) {
			driver.startAuthentication();
		}
	}

	/**
	 * The session object is kept across tags, but each tag gets a new NfcCard, so the id and
	 * counters of an earlier card are not carried over.
	 */
	protected final void open(IsoDep tag, String id) {
		if (driver == null) {
			driver = new NfcCardSession(this);
		}
		card = new NfcCard();
		card.setId(id);
		driver.attachTag(tag);
	}

	@Override
	public final void onAuthenticated() {
		System.out.println("read head");
		if (driver != null) {
			driver.readHeader();
		}
	}

	@Override
	public final void onCardLoaded(CardImageParser parser) {
		// With a null parser the card is marked blank and announced in a TYPE_CHANGED event
		// against the locked card, and no read starts.
		if (parser == null) {
			CardEvent event = new CardEvent(card);
			event.setEventType(CardEvent.TYPE_CHANGED);
			event.setOldCard(controller.getLocked());
			card.setContentStatus(Card.CONTENT_BLANK);
			event.setNewCard(card);
			controller.dispatchEvent(event);
		} else {
			final List<CardFile> files = parser.getFiles();
			// Stamps are compared as strings. A match means this is the card seen before, so bytes
			// already on disk are kept and counted as read.
			final String cardStamp = String.valueOf(parser.getCreatedTime());
			String id = card.getId();
			String cacheStamp = "";
			Card cachedCard = DriverFactory.getCardManager().getCard(id);
			if (cachedCard != null) {
				cacheStamp = String.valueOf(cachedCard.getCreatedTime());
			}
			int haveRead = 0;
			int total = 0;
			// cached files are reused only when the creation time matches the known card
			if (cardStamp.equals(cacheStamp)) {
				for (int i = 0; i < files.size(); i++) {
					CardFileImpl file = (CardFileImpl) files.get(i);
					file.setFile(CardStorage.getCardFile(controller.getContext(), id, file.getName()));
					if (file.getFile().length() > file.getLength()) {
						CardStorage.recreateCardFile(controller.getContext(), id, file.getName());
					}
					// haveRead sums the bytes already on disk and total sums the declared lengths.
					// For example, files of 100 and 50 bytes with 30 and 0 bytes cached give 30 of
					// 150.
					haveRead += file.getFile().length();
					total += file.getLength();
					files.set(i, file);
				}
			} else {
				// A card with a different stamp drops every pending request and recreates each
				// local copy.
				readStack.clear();
				for (int i = 0; i < files.size(); i++) {
					CardFileImpl file = (CardFileImpl) files.get(i);
					file.setFile(CardStorage.recreateCardFile(controller.getContext(), id, file.getName
						()));
					haveRead += file.getFile().length();
					total += file.getLength();
					files.set(i, file);
				}
			}
			// The file length takes the declared total and the file amount takes the bytes already
			// present; onFileRead adds to the amount as chunks arrive.
			card.setFileLength(total);
			card.setFileAmount(haveRead);
			card.setContentStatus(Card.CONTENT_READY);
			card.setName(parser.getName());
			card.setType(parser.getType());
			card.setFiles(parser.getFiles());
			card.setCreatedTime(parser.getCreatedTime());
			CardStorage.saveCard(controller.getContext(), card);
			CardEvent event = null;
			// With no locked card, the new card is announced as changed and reading of uncached
			// files begins. A different locked card yields TYPE_NOT_APPLICABLE and drops pending
			// requests. If the same locked card returns, reading resumes at the stack top or at
			// the next uncached file, and in the two write modes the interrupted write is resumed.
			if (controller.getLocked() == null) {
				event = new CardEvent(card);
				event.setEventType(CardEvent.TYPE_CHANGED);
				event.setOldCard(controller.getLocked());
				event.setNewCard(card);
				readNext();
			} else {
				if (!controller.getLocked().equals(card)) {
					event = new CardEvent(card);
					event.setEventType(CardEvent.TYPE_NOT_APPLICABLE);
					event.setOldCard(controller.getLocked());
					event.setNewCard(card);
					readStack.clear();
				} else {
					if (readStack.isEmpty()) {
						readNext();
					} else {
						readFile(readStack.peek());
					}
					if (controller.getMode() == Device.MODE_READ_WRITE ||
						controller.getMode() == Device.MODE_WRITE_ONLY) {
						controller.resumeWrite();
					}
				}
			}
			// The event goes out after any read has been started. A returning locked card produces
			// no event.
			if (event != null) {
				controller.dispatchEvent(event);
			}
		}
	}

	/**
	 * Repeats the stamp comparison and counter logic of onCardLoaded for a given list, setting
	 * only the card's length and amount.
	 */
	private void updateCachedFiles(String id, List<CardFile> files, String cardStamp) {
		String cacheStamp = "";
		Card cachedCard = DriverFactory.getCardManager().getCard(id);
		if (cachedCard != null) {
			cacheStamp = String.valueOf(cachedCard.getCreatedTime());
		}
		int haveRead = 0;
		int total = 0;
		if (cardStamp.equals(cacheStamp)) {
			for (int i = 0; i < files.size(); i++) {
				CardFileImpl file = (CardFileImpl) files.get(i);
				file.setFile(CardStorage.getCardFile(controller.getContext(), id, file.getName()));
				if (file.getFile().length() > file.getLength()) {
					CardStorage.recreateCardFile(controller.getContext(), id, file.getName());
				}
				haveRead += file.getFile().length();
				total += file.getLength();
				files.set(i, file);
			}
		} else {
			readStack.clear();
			for (int i = 0; i < files.size(); i++) {
				CardFileImpl file = (CardFileImpl) files.get(i);
				file.setFile(CardStorage.recreateCardFile(controller.getContext(), id, file.getName()));
				haveRead += file.getFile().length();
				total += file.getLength();
				files.set(i, file);
			}
		}
		card.setFileLength(total);
		card.setFileAmount(haveRead);
	}

	/**
	 * Asking again for the file on top only replaces the listener. A file lower in the stack is
	 * moved to the top, a new file is pushed, and in both cases reading starts on it.
	 */
	@Override
	public final void read(final CardFile file, final CardFileReadListener listener) throws ModeException {
		readListener = listener;
		boolean pushing = true;
		if (readStack.contains(file)) {
			if (file.equals(readStack.peek())) {
				pushing = false;
			} else {
				if (readStack.indexOf(file) != -1) {
					readStack.remove(readStack.indexOf(file));
				}
			}
		}
		if (pushing) {
			pushRead((CardFileImpl) file);
		}
	}

	/**
	 * Same stack handling as the listener overload, but keeps the current listener.
	 */
	@Override
	public final void read(CardFile file) {
		if (readStack.contains(file)) {
			if (file.equals(readStack.peek())) {
				return;
			}
			readStack.remove(readStack.indexOf(file));
		}
		pushRead((CardFileImpl) file);
	}

	/**
	 * Walks the list backwards so its first file ends on top and is read first; for example, [a,
	 * b, c] is read a, then b, then c. A file already on top is left where it is, and after the
	 * loop the top file is read.
	 */
	@Override
	public final void read(List<CardFile> fileList) {
		if (fileList == null) {
			return;
		}
		if (fileList.size() == 0) {
			return;
		}
		for (int i = fileList.size() - 1; i >= 0; i--) {
			CardFileImpl file = (CardFileImpl) fileList.get(i);
			if (readStack.contains(file)) {
				if (file.equals(readStack.peek())) {
					continue;
				}
				if (readStack.indexOf(file) != -1) {
					readStack.remove(readStack.indexOf(file));
				}
				readStack.push(file);
			} else {
				readStack.push(file);
			}
		}
		readFile(readStack.peek());
	}

	@Override
	public final void read(List<CardFile> list, CardFileReadListener listener) throws
		ModeException {
		readListener = listener;
		read(list);
	}

	@Override
	public final void onCardIdRead(String id) {
	}

	@Override
	public final void close() {
		// Unlocking the controller releases the locked card, so a later onCardLoaded treats the
		// next card as new.
		if (driver != null) {
			driver.disconnect();
		}
		closed = true;
		if (readStack != null) {
			readStack.clear();
		}
		if (controller != null) {
			controller.unlock();
		}
	}

	@Override
	public final boolean isClosed() {
		return closed;
	}

	// reads the first file not cached yet; closes once every file is cached
	private void readNext() {
		// In write-only mode, or with no file list, nothing is read and the reader stays open.
		if ((controller.getMode() != Device.MODE_WRITE_ONLY) && (card.listFile() != null)) {
			for (CardFile file : card.listFile()) {
				if (!file.isCached()) {
					readFile((CardFileImpl) file);
					return;
				}
			}
			controller.unlock();
			close();
		}
	}

	private void readFile(CardFileImpl file) {
		// An already cached file completes at once through onFileCached, which removes it and
		// moves on without using the session.
		if (file.isCached()) {
			onFileCached(file);
		} else {
			driver.readFile(file);
		}
	}

	/**
	 * Issues the same header read as onAuthenticated.
	 */
	private void readHead() {
		System.out.println("read head");
		if (driver != null) {
			driver.readHeader();
		}
	}

	@Override
	public final void onCardLost() {
		// Tag loss and session errors are only reported. The stack is kept, so when the same
		// locked card is loaded again, reading resumes from the stack top.
		CardEvent event = new CardEvent(card);
		event.setEventType(CardEvent.TYPE_UNATTACHED);
		controller.dispatchEvent(event);
	}

	@Override
	public final void onError() {
		CardEvent event = new CardEvent(card);
		event.setEventType(CardEvent.TYPE_EXCEPTION);
		controller.dispatchEvent(event);
	}

	@Override
	public final void onFileRead(CardFileImpl file, final byte[] buffer) {
		if (card != null) {
			// Every chunk adds to the card-wide byte count, but listener events are sent only for
			// files on the stack. The event's total is the local file's size on disk and its
			// target is the declared length.
			card.setFileAmount(card.getFileAmount() + buffer.length);
		}
		if (readStack.contains(file)) {
			if (readListener != null) {
				CardFileReadEvent event = new CardFileReadEvent(file);
				event.setCardFile(file);
				event.setCard(card);
				event.setFileName(file.getFile().getName());
				event.setData(buffer);
				event.setTargetAmount(file.getLength());
				event.setTotalAmount((int) file.getFile().length());
				readListener.onReadProgress(event);
			}
		}
	}

	@Override
	public final void onFileCached(final CardFileImpl file) {
		// A requested file that completes is reported and removed. Reading then goes to the next
		// stack top, or to the next uncached file, so reads chain on until every file is cached.
		if (readStack.contains(file)) {
			if (readListener != null) {
				CardFileReadEvent event = new CardFileReadEvent(file);
				event.setCardFile(file);
				event.setCard(card);
				event.setFileName(file.getFile().getName());
				event.setTotalAmount((int) file.getFile().length());
				event.setTargetAmount(file.getLength());
				readListener.onReadFinish(event);
			}
			if (readStack.indexOf(file) != -1) {
				readStack.remove(readStack.indexOf(file));
			}
		}
		if (readStack.isEmpty()) {
			readNext();
		} else {
			readFile(readStack.peek());
		}
	}

	@Override
	public final void onFileReadFailed(final CardFileImpl file) {
		// A failed read resets the local copy and waits half a second. The failed file stays on
		// the stack, so if it is on top it is read again.
		ConnectionManager.recreateFile(file.getFile());
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (readStack.isEmpty()) {
			readNext();
		} else {
			readFile(readStack.peek());
		}
	}

	@Override
	public final void onFileReadStart(CardFileImpl file) {
		if (readStack.contains(file)) {
			if (readListener != null) {
				CardFileReadEvent event = new CardFileReadEvent(file);
				event.setCardFile(file);
				event.setCard(card);
				event.setFileName(file.getFile().getName());
				event.setTotalAmount((int) file.getFile().length());
				event.setTargetAmount(file.getLength());
				readListener.onReadStart(event);
			}
		}
	}

	private void pushRead(CardFileImpl file) {
		readStack.push(file);
		readFile(readStack.peek());
	}

	@Override
	public final void setCardFileReadListener(CardFileReadListener listener) {
		readListener = listener;
	}
}
