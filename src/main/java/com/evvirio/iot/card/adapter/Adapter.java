/*
 * Read-only description of one adapter: its name, numeric id and address.
 */
package com.evvirio.iot.card.adapter;

public interface Adapter {
    String getName() ;
    int getId() ;
    String getAddress() ;
}
