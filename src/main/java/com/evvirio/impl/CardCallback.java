package com.evvirio.impl;

import com.evvirio.impl.card.CardFileImpl;
import com.evvirio.impl.card.CardImageParser;

public interface CardCallback {
    void onStart();

    void onAuthenticated();

    void onError();

    void onCardLoaded(CardImageParser parser);

    void onFileSelected(CardFileImpl file);

    void onFileRead(CardFileImpl file, byte[] data);

    void onFileWritten(CardFileImpl file);

    void onCardIdRead(String id);

    void onFileDeleted(CardFileImpl file);

}
