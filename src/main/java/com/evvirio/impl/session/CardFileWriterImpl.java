/*
 * Writes local files to the locked card through a CardTransfer and turns the transfer's callbacks
 * into CardFileWriteEvents for one CardFileWriteListener. write packs or appends the files into a
 * CardInfo plan through CardStorage. It then either sends a URI record for the card's type or
 * starts writing the plan at once; writeFiles is the step that hands the plan to the transfer.
 * Each event is sent only when both a listener and a locked card exist, and is dropped otherwise.
 */
package com.evvirio.impl.session;

import android.nfc.tech.IsoDep;

import com.evvirio.impl.ReaderOperations;
import com.evvirio.impl.card.NfcCard;
import com.evvirio.impl.cache.CardInfo;
import com.evvirio.impl.cache.CardStorage;
import com.evvirio.impl.util.CardUrls;
import com.evvirio.impl.transfer.CardTransfer;
import com.evvirio.iot.card.CardFileWriteEvent;
import com.evvirio.iot.card.CardFileWriteListener;
import com.evvirio.iot.card.CardFileWriter;
import com.evvirio.iot.card.Device;
import com.evvirio.iot.card.ModeException;
import com.evvirio.iot.card.PackFormatException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class CardFileWriterImpl
	implements ReaderOperations, CardFileWriter {
	private NfcDeviceImpl controller;
	private CardTransfer writer = null;
	private CardFileWriteListener writeListener = null;
	private CardInfo writePlan;
	private boolean closed = false;

	public CardFileWriterImpl(NfcDeviceImpl controller) {
		this.controller = controller;
		// The transfer is created once, with this object as its callback target, so it already
		// exists when open sets the tag.
		writer = new CardTransfer(this);
	}

	public final void open(IsoDep tag) {
		writer.setTag(tag);
	}

	@Override
	public final void write(List<File> list, CardFileWriteListener listener, boolean append)
		throws ModeException, PackFormatException {
		// Writing is allowed only in write-only mode; in any other mode a ModeException is thrown
		// before the listener is stored.
		if (controller.getMode() != Device.MODE_WRITE_ONLY) {
			throw new ModeException("模式异常");
		}
		writeListener = listener;
		try {
			// append chooses appendFiles over packFiles. Both build the plan from the locked card.
			if (append) {
				writePlan = CardStorage.appendFiles(list, (NfcCard)controller.getLocked(),
					controller.getContext());
			} else {
				writePlan = CardStorage.packFiles(list, (NfcCard)controller.getLocked(), controller
					.getContext());
			}
			if ((writer != null) && (controller.getLocked() != null)) {
				// A card type that has a URL gets a URI record sent first; with no URL the plan is
				// written at once.
				String uri = CardUrls.urlForType(controller.getLocked().getType());
				if (uri != null) {
					writer.sendUri(uri);
				} else {
					writeFiles();
				}
			}
		} catch (IOException e) {
			// A packing failure is passed to the listener as a cancel, which carries TYPE_PAUSE,
			// and nothing is sent to the card.
			e.printStackTrace();
			onWriteCancel();
		}
	}

	protected final void resumeWrite() {
		// Only a transfer that is still active is resumed.
		if (writer.isActive()) {
			writer.resume();
		}
	}

	/**
	 * Makes the same URI-or-files choice as write, using the plan already built and without
	 * repacking.
	 */
	private void retryWrite() {
		if ((writer != null) && (controller.getLocked() != null)) {
			String uri = CardUrls.urlForType(controller.getLocked().getType());
			if (uri != null) {
				writer.sendUri(uri);
			} else {
				writeFiles();
			}
		}
	}

	@Override
	public final void writeFiles() {
		if (writer != null) {
			writer.startWrite(writePlan);
		}
	}

	@Override
	public final void onWriteCancel() {
		if (writeListener != null) {
			if (controller.getLocked() != null) {
				CardFileWriteEvent event = new CardFileWriteEvent(controller.getLocked());
				event.setEventType(CardFileWriteEvent.TYPE_PAUSE);
				writeListener.onWriteCancel(event);
			}
		}
	}

	@Override
	public final void close() {
		closed = true;
		if (writer != null) {
			writer.cancel();
		}
		if (controller != null) {
			controller.unlock();
		}
	}

	/**
	 * A start event carries the total length as its target and zero as the amount sent.
	 */
	@Override
	public final void onWriteStart(int totalLength) {
		if (writeListener != null) {
			if (controller.getLocked() != null) {
				CardFileWriteEvent event = new CardFileWriteEvent(controller.getLocked());
				event.setEventType(CardFileWriteEvent.TYPE_START);
				event.setTargetAmount(totalLength);
				event.setTotalAmount(0);
				writeListener.onWriteStart(event);
			}
		}
	}

	@Override
	public final void onWriteProgress(int sentBytes, int totalLength) {
		if (writeListener != null) {
			if (controller.getLocked() != null) {
				CardFileWriteEvent event = new CardFileWriteEvent(controller.getLocked());
				event.setEventType(CardFileWriteEvent.TYPE_PROGRESS);
				event.setTargetAmount(totalLength);
				event.setTotalAmount(sentBytes);
				writeListener.onWriteProgress(event);
			}
		}
	}

	/**
	 * A resume event uses TYPE_PAUSE but carries the bytes already sent, so a listener can show
	 * where the write picks up.
	 */
	@Override
	public final void onWriteResume(int sentBytes, int totalLength) {
		if (writeListener != null) {
			if (controller.getLocked() != null) {
				CardFileWriteEvent event = new CardFileWriteEvent(controller.getLocked());
				event.setEventType(CardFileWriteEvent.TYPE_PAUSE);
				event.setTotalAmount(sentBytes);
				event.setTargetAmount(totalLength);
				writeListener.onWriteResume(event);
			}
		}
	}

	@Override
	public final void onWritePause() {
		if (writeListener != null) {
			if (controller.getLocked() != null) {
				CardFileWriteEvent event = new CardFileWriteEvent(controller.getLocked());
				event.setEventType(CardFileWriteEvent.TYPE_PAUSE);
				writeListener.onWritePause(event);
			}
		}
	}

	@Override
	public final void onWriteFinish() {
		if (writeListener != null) {
			if (controller.getLocked() != null) {
				CardFileWriteEvent event = new CardFileWriteEvent(controller.getLocked());
				event.setEventType(CardFileWriteEvent.TYPE_FINISH);
				writeListener.onWriteFinish(event);
				// Unlocking happens only on this path, so with no listener or no locked card a
				// finished write leaves the controller locked.
				controller.unlock();
			}
		}
	}

	@Override
	public final void start() {
	}

	@Override
	public final boolean isClosed() {
		return closed;
	}
}
