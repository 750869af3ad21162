/*
 * Listener told when a card becomes attached or unattached.
 */
package com.evvirio.impl;

public interface CardStateListener {

    void onCardAttached();

    void onCardUnattached();

}
