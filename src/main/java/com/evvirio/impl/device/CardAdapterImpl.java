/*
 * Holds an adapter's name, which the constructor sets, and returns it through the Adapter getters
 * along with an id and an address that nothing in this class assigns.
 */
package com.evvirio.impl.device;

import com.evvirio.iot.card.adapter.Adapter;

public final class CardAdapterImpl implements Adapter {
    private String address;
    private String name;
    private int id;

    public CardAdapterImpl(String name) {
        this.name = name;
    }

    @Override
    public final int getId() {
        return id;
    }

    @Override
    public final String getAddress() {
        return address;
    }

    @Override
    public final String getName() {
        return name;
    }
}
