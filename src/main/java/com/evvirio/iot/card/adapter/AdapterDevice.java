/*
 * A device that scans for adapters, reports results and connection changes to its AdapterListener,
 * and connects through a chosen adapter with a settable timeout. setAdapter also accepts any
 * Object and returns an Adapter.
 */
package com.evvirio.iot.card.adapter;

import com.evvirio.iot.card.Device;

public interface AdapterDevice extends Device {
    void setAdapterListener(final AdapterListener adapterListener) ;
    Adapter getAdapter() ;
    public boolean isConnected();
    void scanAdapter() throws AdapterException;
    void setAdapter(Adapter adapter) throws AdapterException ;
    Adapter setAdapter(Object adapter) throws AdapterException ;
    public boolean reconnect() ;
    public void disconnect() ;
    AdapterListener getAdapterListener() ;
    void setTimeout(int timeout) ;
}
