/*
 * Checked exception thrown when scanning for or setting an adapter, with an optional message and
 * cause.
 */
package com.evvirio.iot.card.adapter;

/**
 * Adapter 错误
 */
public class AdapterException extends Exception {

    public AdapterException() {
    }

    public AdapterException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * With only a cause, the message becomes the cause's toString, as in Exception.
     */
    public AdapterException(Throwable throwable) {
        super(throwable);
    }

    public AdapterException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
