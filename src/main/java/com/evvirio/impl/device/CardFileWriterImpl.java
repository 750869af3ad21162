/*
 * Writes local files to the card the host is locked on, using a FileTransfer. write accepts calls
 * only in write-only mode. It builds a CardInfo plan through CardStorage, packing the files or
 * appending them to existing content. If the card's type maps to a URL, a transfer to that URL
 * starts; otherwise the plan is uploaded directly. FileTransfer reports back through the
 * ReaderOperations callbacks, which become CardFileWriteEvents for the listener. close stops the
 * transfer and unlocks the host.
 */
package com.evvirio.impl.device;

import com.evvirio.impl.ReaderOperations;
import com.evvirio.impl.cache.CardInfo;
import com.evvirio.impl.cache.CardStorage;
import com.evvirio.impl.card.NfcCard;
import com.evvirio.impl.util.CardUrls;
import com.evvirio.impl.transfer.FileTransfer;
import com.evvirio.impl.transfer.TagConnection;
import com.evvirio.iot.card.CardFileWriteEvent;
import com.evvirio.iot.card.CardFileWriteListener;
import com.evvirio.iot.card.CardFileWriter;
import com.evvirio.iot.card.Device;
import com.evvirio.iot.card.ModeException;
import com.evvirio.iot.card.PackFormatException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class CardFileWriterImpl implements ReaderOperations, CardFileWriter {
    /**
     * Holds the plan built by the last write call. It is null until write succeeds and is what
     * writeFiles uploads.
     */
    private CardInfo writePlan;
    private WifiDevice host;
    private CardFileWriteListener listener = null;
    private FileTransfer writer;
    private boolean closed = false;

    public CardFileWriterImpl(WifiDevice activeDevice) {
        this.host = activeDevice;
        this.writer = new FileTransfer(this);
    }

    @Override
    public final void start() {
    }

    @Override
    public final void writeFiles() {
        if (writer != null) {
            writer.startUpload(writePlan);
        }
    }

    protected final void setConnection(TagConnection connection) {
        writer.setConnection(connection);
    }

    /**
     * At start the event carries 0 as its target and the overall size as its total.
     */
    @Override
    public final void onWriteStart(int total) {
        if (listener != null && host.getLocked() != null) {
            CardFileWriteEvent event = new CardFileWriteEvent(host.getLocked());
            event.setEventType(CardFileWriteEvent.TYPE_START);
            event.setTargetAmount(0);
            event.setTotalAmount(total);
            listener.onWriteStart(event);
        }
    }

    @Override
    public final void onWriteProgress(int amount, int total) {
        if (listener != null && host.getLocked() != null) {
            CardFileWriteEvent event = new CardFileWriteEvent(host.getLocked());
            event.setEventType(CardFileWriteEvent.TYPE_PROGRESS);
            // The overall size goes into targetAmount and the bytes done so far go into
            // totalAmount.
            event.setTargetAmount(total);
            event.setTotalAmount(amount);
            listener.onWriteProgress(event);
        }
    }

    /**
     * Unlike the other callbacks, this one does not require a locked card, so the event may carry
     * a null card.
     */
    @Override
    public final void onWriteFinish() {
        if (listener != null) {
            CardFileWriteEvent event = new CardFileWriteEvent(host.getLocked());
            event.setEventType(CardFileWriteEvent.TYPE_FINISH);
            listener.onWriteFinish(event);
        }
    }

    @Override
    public final void onWritePause() {
        if (listener != null && host.getLocked() != null) {
            CardFileWriteEvent event = new CardFileWriteEvent(host.getLocked());
            event.setEventType(CardFileWriteEvent.TYPE_PAUSE);
            listener.onWritePause(event);
        }
    }

    @Override
    public final void onWriteResume(int amount, int total) {
        if (listener != null && host.getLocked() != null) {
            CardFileWriteEvent event = new CardFileWriteEvent(host.getLocked());
            event.setEventType(CardFileWriteEvent.TYPE_RESUME);
            event.setTargetAmount(total);
            event.setTotalAmount(amount);
            listener.onWriteResume(event);
        }
    }

    @Override
    public final void write(List<File> files, CardFileWriteListener writeListener, boolean append) throws ModeException, PackFormatException {
        // Read-write mode is also rejected, and no listener is stored on rejection.
        if (host.getMode() != Device.MODE_WRITE_ONLY) {
            throw new ModeException("模式异常");
        }
        this.listener = writeListener;
        try {
            // Append adds the files to the card's existing content, while packing builds the
            // content from these files alone.
            if (append) {
                this.writePlan = CardStorage.appendFiles(files, (NfcCard) host.getLocked(), host.getContext());
            } else {
                this.writePlan = CardStorage.packFiles(files, (NfcCard) host.getLocked(), host.getContext());
            }
            // Without a locked card the plan is built but nothing is sent.
            if (writer != null && host.getLocked() != null) {
                String url = CardUrls.urlForType(host.getLocked().getType());
                if (url != null) {
                    writer.startTransfer(url);
                } else {
                    writeFiles();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            onWriteCancel();
        }
    }

    @Override
    public final void onWriteCancel() {
        if (listener != null && host.getLocked() != null) {
            CardFileWriteEvent event = new CardFileWriteEvent(host.getLocked());
            event.setEventType(CardFileWriteEvent.TYPE_CANCEL);
            listener.onWriteCancel(event);
        }
    }

    /**
     * Resumes only while the transfer is running and otherwise does nothing.
     */
    protected final void resumeIfPaused() {
        if (writer.isRunning()) {
            writer.resume();
        }
    }

    /**
     * Repeats the dispatch from write, reusing the existing plan instead of building a new one.
     */
    private void retryWrite() {
        if (writer != null && host.getLocked() != null) {
            String url = CardUrls.urlForType(host.getLocked().getType());
            if (url != null) {
                writer.startTransfer(url);
            } else {
                writeFiles();
            }
        }
    }

    @Override
    public final boolean isClosed() {
        return closed;
    }

    /**
     * Stops the transfer before unlocking the host. isClosed returns true afterwards.
     */
    @Override
    public final void close() {
        if (writer != null) {
            writer.stop();
        }
        if (host != null) {
            host.unlock();
        }
        closed = true;
    }
}
