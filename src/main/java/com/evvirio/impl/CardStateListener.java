package com.evvirio.impl;

public interface CardStateListener {

    void onConnected2();

    void onDisconnected();

}
