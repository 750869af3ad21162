/*
 * Reads files from an NFC card through a ConnectionManager, reporting per-file progress to a
 * CardFileReadListener and card-level events to the host WifiDevice. Requested files sit on a
 * stack whose top is the one being read: a cached file is reported finished at once, and any other
 * file is handed to the connection manager, whose callbacks later remove it and start the next.
 * onCardIdRead must run before onCardLoaded, because onCardLoaded reads the id from the card that
 * onCardIdRead creates. onCardLoaded then matches the header against stored data and decides
 * whether reading goes on. When the stack is empty, reading moves on to the card's first uncached
 * file.
 */
package com.evvirio.impl.device;

import com.evvirio.impl.CardCallback;
import com.evvirio.impl.card.CardFileImpl;
import com.evvirio.impl.card.CardImageParser;
import com.evvirio.impl.card.NfcCard;
import com.evvirio.impl.cache.CardStorage;
import com.evvirio.impl.transfer.ConnectionManager;
import com.evvirio.impl.transfer.TagConnection;
import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardEvent;
import com.evvirio.iot.card.CardFile;
import com.evvirio.iot.card.CardFileReadEvent;
import com.evvirio.iot.card.CardFileReadListener;
import com.evvirio.iot.card.CardFileReader;
import com.evvirio.iot.card.Device;
import com.evvirio.iot.card.DriverFactory;
import com.evvirio.iot.card.ModeException;

import java.io.File;
import java.util.List;
import java.util.Stack;

public final class CardFileReaderImpl implements CardCallback, CardFileReader {
    private ConnectionManager reader;
    private boolean closed = false;
    private CardFileReadListener readListener = null;
    private WifiDevice host;
    private NfcCard nfcCard;
    /**
     * The top entry is the file being read. Every read method removes an equal entry before
     * pushing, so each file appears at most once.
     */
    private Stack<CardFileImpl> pendingFiles = new Stack<CardFileImpl>();

    public CardFileReaderImpl(WifiDevice activeDevice) {
        this.host = activeDevice;
        this.reader = new ConnectionManager(this);
    }

    public final void setConnection(TagConnection connection) {
        reader.setConnection(connection);
    }

    /**
     * Replaces the listener even when the call then returns early because the file is already on
     * top.
     */
    @Override
    public final void read(CardFile cardFile, CardFileReadListener listener) throws ModeException {
        readListener = listener;
        // A file already on top is already being read, so nothing is restarted.
        if (pendingFiles.contains(cardFile) && cardFile.equals(pendingFiles.peek())) {
            return;
        }
        if (pendingFiles.contains(cardFile)) {
            int index = pendingFiles.indexOf(cardFile);
            if (index != -1) {
                pendingFiles.remove(index);
            }
        }
        // The cast makes any CardFile that is not a CardFileImpl fail with ClassCastException.
        pendingFiles.push((CardFileImpl) cardFile);
        startRead(pendingFiles.peek());
    }

    /**
     * A cached file goes straight to onFileCached, which reports it and continues with the next
     * file. Any other file is cached by the connection manager, which answers through the
     * callbacks below.
     */
    private void startRead(CardFileImpl cardFile) {
        if (cardFile.isCached()) {
            onFileCached(cardFile);
        } else {
            reader.startCaching(cardFile);
        }
    }

    /**
     * Uses the same stacking as the listener overload but keeps whatever listener was set earlier.
     */
    @Override
    public final void read(CardFile cardFile) {
        if (pendingFiles.contains(cardFile) && cardFile.equals(pendingFiles.peek())) {
            return;
        }
        if (pendingFiles.contains(cardFile)) {
            int index = pendingFiles.indexOf(cardFile);
            if (index != -1) {
                pendingFiles.remove(index);
            }
        }
        pendingFiles.push((CardFileImpl) cardFile);
        startRead(pendingFiles.peek());
    }

    @Override
    public final void read(List<CardFile> files) {
        if (files == null) {
            return;
        }
        if (files.size() == 0) {
            return;
        }
        // Walking backwards leaves the first list element on top, so it is read first. For
        // example, [A, B, C] on an empty stack pushes C, B and then A, and A starts.
        for (int i = files.size() - 1; i >= 0; i--) {
            CardFileImpl cardFile = (CardFileImpl) files.get(i);
            if (!pendingFiles.contains(cardFile)) {
                pendingFiles.push(cardFile);
            } else if (!cardFile.equals(pendingFiles.peek())) {
                int index = pendingFiles.indexOf(cardFile);
                if (index != -1) {
                    pendingFiles.remove(index);
                }
                pendingFiles.push(cardFile);
            }
        }
        // Only the top file starts. The others wait until onFileCached removes the finished one.
        startRead(pendingFiles.peek());
    }

    @Override
    public final void setCardFileReadListener(CardFileReadListener listener) {
        readListener = listener;
    }

    /**
     * Unlocks the host, drops all pending files and cancels the running task. isClosed returns
     * true afterwards.
     */
    @Override
    public final void close() {
        if (host != null) {
            host.unlock();
        }
        if (pendingFiles != null) {
            pendingFiles.clear();
        }
        reader.cancelTask();
        closed = true;
    }

    /**
     * Handles the parsed card header. It attaches each listed file to local storage, fills in the
     * card fields, saves the card, and then branches on the host's lock state.
     */
    @Override
    public final void onCardLoaded(CardImageParser parser) {
        CardEvent cardEvent = null;
        if (parser != null) {
            String cardId = nfcCard.getId();
            List<CardFile> remoteFiles = parser.getFiles();
            long remoteTime = parser.getCreatedTime();
            String remoteTimeStr = String.valueOf(remoteTime);
            Card existingCard = DriverFactory.getCardManager().getCard(cardId);
            String localTimeStr = "";
            if (existingCard != null) {
                localTimeStr = String.valueOf(existingCard.getCreatedTime());
            }
            int fileStorage = 0;
            int totalAmount = 0;
            // Equal creation times mean the stored copy matches the card, so existing local files
            // are reused. When no card with this id is stored, the else branch runs.
            if (remoteTimeStr.equals(localTimeStr)) {
                for (int i = 0; i < remoteFiles.size(); i++) {
                    CardFileImpl remoteFile = (CardFileImpl) remoteFiles.get(i);
                    remoteFile.setFile(CardStorage.getCardFile(host.getContext(), cardId, remoteFile.getName()));
                    // A local file longer than the declared length cannot belong to this content,
                    // so it is recreated.
                    if (remoteFile.getFile().length() > remoteFile.getLength()) {
                        CardStorage.recreateCardFile(host.getContext(), cardId, remoteFile.getName());
                    }
                    // fileStorage sums the bytes already on disk, and totalAmount sums the
                    // declared lengths. For example, files declared as 100 and 50 bytes with 100
                    // and 20 bytes on disk give 150 and 120.
                    fileStorage += (int) remoteFile.getFile().length();
                    totalAmount += remoteFile.getLength();
                    remoteFiles.set(i, remoteFile);
                }
            } else {
                // The content differs, so pending requests refer to old files and are dropped, and
                // every file is recreated.
                pendingFiles.clear();
                for (int i = 0; i < remoteFiles.size(); i++) {
                    CardFileImpl remoteFile = (CardFileImpl) remoteFiles.get(i);
                    remoteFile.setFile(CardStorage.recreateCardFile(host.getContext(), cardId, remoteFile.getName()));
                    fileStorage += (int) remoteFile.getFile().length();
                    totalAmount += remoteFile.getLength();
                    remoteFiles.set(i, remoteFile);
                }
            }
            // The declared total goes into fileLength and the bytes on disk go into fileAmount.
            nfcCard.setFileLength(totalAmount);
            nfcCard.setFileAmount(fileStorage);
            nfcCard.setContentStatus(Card.CONTENT_READY);
            nfcCard.setName(parser.getName());
            nfcCard.setType(parser.getType());
            nfcCard.setFiles(parser.getFiles());
            nfcCard.setCreatedTime(parser.getCreatedTime());
            CardStorage.saveCard(host.getContext(), nfcCard);
            // 0 means the host is locked to this same card, 1 means nothing is locked, and 2 means
            // a different card is locked.
            int lockState = 0;
            if (host.getLocked() == null) {
                lockState = 1;
            } else if (!host.getLocked().equals(nfcCard)) {
                lockState = 2;
            }
            switch (lockState) {
                case 0:
                    // In either writing mode the writer is reset for the reloaded card.
                    if (host.getMode() == Device.MODE_READ_WRITE || host.getMode() == Device.MODE_WRITE_ONLY) {
                        host.resetWriter();
                    }
                    if (pendingFiles.isEmpty()) {
                        readNextUncached();
                    } else {
                        startRead(pendingFiles.peek());
                    }
                    break;
                case 1:
                    // With nothing locked, the old card in the event is null, and reading starts
                    // with the first uncached file.
                    cardEvent = new CardEvent(nfcCard);
                    cardEvent.setEventType(CardEvent.TYPE_CHANGED);
                    cardEvent.setOldCard(host.getLocked());
                    cardEvent.setNewCard(nfcCard);
                    readNextUncached();
                    break;
                case 2:
                    cardEvent = new CardEvent(nfcCard);
                    cardEvent.setEventType(CardEvent.TYPE_NOT_APPLICABLE);
                    cardEvent.setOldCard(host.getLocked());
                    cardEvent.setNewCard(nfcCard);
                    // A different card is locked, so nothing is read and every pending request is
                    // discarded.
                    pendingFiles.clear();
                    break;
            }
        } else {
            // A null parser means the card has no readable content, so the card is marked blank
            // and a change event is sent.
            cardEvent = new CardEvent(nfcCard);
            cardEvent.setEventType(CardEvent.TYPE_CHANGED);
            cardEvent.setOldCard(host.getLocked());
            nfcCard.setContentStatus(Card.CONTENT_BLANK);
            cardEvent.setNewCard(nfcCard);
        }
        // Case 0 creates no event, so the same locked card is reloaded silently.
        if (cardEvent != null) {
            host.dispatchCardEvent(cardEvent);
        }
    }

    /**
     * Starts only the first uncached file in the card's list order and does nothing in write-only
     * mode. Files started here are not on the stack, so their listener events are skipped, while
     * onFileCached still calls back here to continue.
     */
    private void readNextUncached() {
        if (host.getMode() != Device.MODE_WRITE_ONLY && nfcCard.listFile() != null) {
            for (CardFile file : nfcCard.listFile()) {
                if (!file.isCached()) {
                    startRead((CardFileImpl) file);
                    return;
                }
            }
        }
    }

    /**
     * Adds every chunk to the card's fileAmount. The listener hears only about files that were
     * requested through a read method.
     */
    @Override
    public final void onFileRead(CardFileImpl cardFile, byte[] data) {
        if (nfcCard != null) {
            nfcCard.setFileAmount(nfcCard.getFileAmount() + data.length);
        }
        if (pendingFiles.contains(cardFile) && readListener != null) {
            CardFileReadEvent event = new CardFileReadEvent(cardFile);
            event.setCardFile(cardFile);
            event.setCard(nfcCard);
            event.setData(data);
            event.setFileName(cardFile.getName());
            event.setTargetAmount(cardFile.getLength());
            // totalAmount is the current size on disk and targetAmount is the declared length, so
            // progress equals total divided by target.
            event.setTotalAmount((int) cardFile.getFile().length());
            readListener.onReadProgress(event);
        }
    }

    /**
     * Reports a requested file as finished and takes it off the stack. It then starts the new top
     * file, or the next uncached file if no requests remain.
     */
    @Override
    public final void onFileCached(CardFileImpl cardFile) {
        if (pendingFiles.contains(cardFile)) {
            if (readListener != null) {
                CardFileReadEvent event = new CardFileReadEvent(cardFile);
                event.setCardFile(cardFile);
                event.setCard(nfcCard);
                event.setFileName(cardFile.getName());
                event.setTotalAmount((int) cardFile.getFile().length());
                event.setTargetAmount(cardFile.getLength());
                readListener.onReadFinish(event);
            }
            int index = pendingFiles.indexOf(cardFile);
            if (index != -1) {
                pendingFiles.remove(index);
            }
        }
        if (pendingFiles.isEmpty()) {
            readNextUncached();
        } else {
            startRead(pendingFiles.peek());
        }
    }

    @Override
    public final void onFileReadStart(CardFileImpl cardFile) {
        if (pendingFiles.contains(cardFile) && readListener != null) {
            CardFileReadEvent event = new CardFileReadEvent(cardFile);
            event.setCardFile(cardFile);
            event.setCard(nfcCard);
            event.setFileName(cardFile.getName());
            event.setTotalAmount((int) cardFile.getFile().length());
            event.setTargetAmount(cardFile.getLength());
            readListener.onReadStart(event);
        }
    }

    /**
     * Repeats the header matching from onCardLoaded, setting only the card's two size counters and
     * not its status, stored copy or events.
     */
    private void restoreCache(String cardId, List<CardFile> remoteFiles, String remoteTimeStr) {
        String localTimeStr = "";
        Card existingCard = DriverFactory.getCardManager().getCard(cardId);
        if (existingCard != null) {
            localTimeStr = String.valueOf(existingCard.getCreatedTime());
        }
        int fileStorage = 0;
        int totalAmount = 0;
        if (remoteTimeStr.equals(localTimeStr)) {
            for (int i = 0; i < remoteFiles.size(); i++) {
                CardFileImpl remoteFile = (CardFileImpl) remoteFiles.get(i);
                remoteFile.setFile(CardStorage.getCardFile(host.getContext(), cardId, remoteFile.getName()));
                if (remoteFile.getFile().length() > remoteFile.getLength()) {
                    CardStorage.recreateCardFile(host.getContext(), cardId, remoteFile.getName());
                }
                fileStorage += (int) remoteFile.getFile().length();
                totalAmount += remoteFile.getLength();
                remoteFiles.set(i, remoteFile);
            }
        } else {
            pendingFiles.clear();
            for (int i = 0; i < remoteFiles.size(); i++) {
                CardFileImpl remoteFile = (CardFileImpl) remoteFiles.get(i);
                remoteFile.setFile(CardStorage.recreateCardFile(host.getContext(), cardId, remoteFile.getName()));
                fileStorage += (int) remoteFile.getFile().length();
                totalAmount += remoteFile.getLength();
                remoteFiles.set(i, remoteFile);
            }
        }
        nfcCard.setFileLength(totalAmount);
        nfcCard.setFileAmount(fileStorage);
    }

    /**
     * Replaces any previous card object, so every later callback works on the newly detected card.
     */
    @Override
    public final void onCardIdRead(String cardId) {
        nfcCard = new NfcCard();
        nfcCard.setId(cardId);
    }

    /**
     * Sets the listener before the null and empty checks, so it is replaced even when no file is
     * queued.
     */
    @Override
    public final void read(List<CardFile> files, CardFileReadListener listener) throws ModeException {
        readListener = listener;
        if (files == null) {
            return;
        }
        if (files.size() == 0) {
            return;
        }
        for (int i = files.size() - 1; i >= 0; i--) {
            CardFileImpl cardFile = (CardFileImpl) files.get(i);
            if (!pendingFiles.contains(cardFile)) {
                pendingFiles.push(cardFile);
            } else if (!cardFile.equals(pendingFiles.peek())) {
                int index = pendingFiles.indexOf(cardFile);
                if (index != -1) {
                    pendingFiles.remove(index);
                }
                pendingFiles.push(cardFile);
            }
        }
        startRead(pendingFiles.peek());
    }

    /**
     * Restarts from authentication. onAuthenticated then fetches the header again.
     */
    public final void restartReader() {
        reader.startAuth();
    }

    @Override
    public final void onError() {
        CardEvent cardEvent = new CardEvent(nfcCard);
        cardEvent.setEventType(CardEvent.TYPE_EXCEPTION);
        host.dispatchCardEvent(cardEvent);
    }

    @Override
    public final void onCardLost() {
    }

    @Override
    public final boolean isClosed() {
        return closed;
    }

    /**
     * Resets the failed file's local copy and retries. The failed file stays on the stack, so if
     * it is still on top it is read again.
     */
    @Override
    public final void onFileReadFailed(CardFileImpl cardFile) {
        File file = cardFile.getFile();
        ConnectionManager.recreateFile(file);
        try {
            // Blocks the calling thread for half a second before the retry.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (pendingFiles.isEmpty()) {
            readNextUncached();
        } else {
            startRead(pendingFiles.peek());
        }
    }

    /**
     * The header is fetched only after authentication succeeds.
     */
    @Override
    public final void onAuthenticated() {
        reader.fetchHeader();
    }
}
