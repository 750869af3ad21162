/*
 * Connects the session's tag on its own thread and sets a 3000 ms timeout. Any failure is printed
 * and sent to onError when a callback exists.
 */
package com.evvirio.impl.transfer;

final class ConnectTask implements Runnable {
    private NfcCardSession reader;

    ConnectTask(NfcCardSession reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {
        try {
            System.out.println("connect");
            reader.isoDep.connect();
            reader.isoDep.setTimeout(3000);
        } catch (Exception e) {
            e.printStackTrace();
            if (reader.callback != null) {
                reader.callback.onError();
            }
        }
    }
}
