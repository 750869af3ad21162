/*
 * Runs the authentication exchange on its own thread over the session's IsoDep. It sends the
 * select command and turns the framed reply into key material with reassembleFrames. It then sends
 * a command carrying random bytes, encrypts the card's 8-byte reply with that key, and sends the
 * result. The first byte of the final reply chooses between onAuthenticated and onError, and an
 * IOException also reports onError.
 */
package com.evvirio.impl.transfer;

import java.io.IOException;

final class AuthTask extends Thread {
    private NfcCardSession reader;

    public AuthTask(NfcCardSession reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {
        super.run();
        try {
            byte[] cmd = NfcCardSession.getSelectApplicationCommand();
            byte[] res = reader.isoDep.transceive(cmd);
            // An unexpected first byte, or a reply that is not 8 bytes, ends the task without any
            // callback.
            if (res[0] != (byte) 0x88) {
                return;
            }
            byte[] id = reader.reassembleFrames(res);

            byte[] cmd1 = NfcCardSession.generateRandomChallenge();
            byte[] ran = reader.isoDep.transceive(cmd1);
            if (ran.length != 8) {
                return;
            }
            byte[] authCmd = NfcCardSession.encryptChallenge(ran, id);
            byte[] auth = reader.isoDep.transceive(authCmd);

            if (reader.callback == null) {
                return;
            }
            if (!NfcCardSession.isSuccessStatus(auth[0])) {
                reader.callback.onError();
                return;
            }
            reader.callback.onAuthenticated();
        } catch (IOException e) {
            e.printStackTrace();
            if (reader.callback != null) {
                reader.callback.onError();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
