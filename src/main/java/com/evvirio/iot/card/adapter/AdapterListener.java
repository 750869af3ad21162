/*
 * Callbacks that report scan results and connection, disconnection and connection-error events.
 */
package com.evvirio.iot.card.adapter;

import java.util.List;

public interface AdapterListener {
    void onScanResult(final List<Adapter> adapters) ;
    void onConnected(AdapterEvent event); // 连接成功
    void onDisconnect(AdapterEvent event); // 断开连接
    void onException(AdapterEvent event); // 连接异常
}
