/*
 * Receives card events: loss, authentication, errors, the card id, a parsed card image, and each
 * file's read start, data, caching or failure.
 */
package com.evvirio.impl;

import com.evvirio.impl.card.CardFileImpl;
import com.evvirio.impl.card.CardImageParser;

public interface CardCallback {
    void onCardLost();

    void onAuthenticated();

    void onError();

    void onCardLoaded(CardImageParser parser);

    void onFileCached(CardFileImpl file);

    void onFileRead(CardFileImpl file, byte[] data);

    void onFileReadStart(CardFileImpl file);

    void onCardIdRead(String id);

    void onFileReadFailed(CardFileImpl file);

}
