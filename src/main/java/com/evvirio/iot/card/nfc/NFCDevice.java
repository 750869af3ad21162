/*
 * A Device that also takes an intent, passed in as a plain Object.
 */
package com.evvirio.iot.card.nfc;

import com.evvirio.iot.card.Device;

public interface NFCDevice extends Device {
    void setIntent(final Object intent) ;
}
