/*
 * Polls the device connection every 200 ms and turns each change into an attached or unattached
 * CardEvent carrying a fresh empty NfcCard. On attach it starts authentication through the
 * device's file reader before dispatching, so listeners are notified after authentication has
 * begun. An interrupt during sleep ends the loop.
 */
package com.evvirio.impl.session;

import com.evvirio.impl.card.NfcCard;
import com.evvirio.iot.card.CardEvent;

/**
 * 卡状态变化事件侦听线程
 * 
 */
final class CardPollThread extends Thread {

	private boolean running;
	private NfcDeviceImpl device;
	private boolean cardPresent = false;
	private NfcDeviceImpl owner;

	public CardPollThread(NfcDeviceImpl owner, NfcDeviceImpl device) {
		this.device = device;
		this.running = true;
	}

	private void checkDevice() {
		if (device == null) {
			return;
		}

	}

	private void pollOnce() {
		// cardPresent starts false, so a tag already connected when polling begins yields one
		// attached event.
		if (cardPresent != device.isConnected()) { // connection state changed
			cardPresent = device.isConnected();
			CardEvent event = new CardEvent(new NfcCard());
			if (cardPresent) {
				event.setEventType(CardEvent.TYPE_ATTACHED);
			} else {
				event.setEventType(CardEvent.TYPE_UNATTACHED);
			}
			if (event.getEventType() == CardEvent.TYPE_ATTACHED) {
				device.fileReader.startAuthentication();
			}
			device.dispatchEvent(event);
		}
	}

	private void stopPolling() {
		this.running = false;
	}

	public final void run() {
		while (running) {
			try {
				this.pollOnce();

				sleep(200); // ms
			} catch (InterruptedException e) {
				e.printStackTrace();
				stopPolling();
			}
		}
	}
}
