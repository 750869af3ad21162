/*
 * Runs on a Timer thread to join the network named after the device's adapter, checking the
 * current SSID three seconds after each request. On success it registers the device as the tag
 * connection's callback; otherwise it reports an event of type 4 to the adapter listener.
 */
package com.evvirio.impl.device;

import com.evvirio.iot.card.adapter.AdapterEvent;

import java.util.TimerTask;

final class ConnectTask extends TimerTask {

	private WifiDevice device;
	
	ConnectTask(WifiDevice device){
		this.device=device;
	}

	@Override
	public final void run()
	{
		// up to 4 attempts to join the adapter's network
		for (int i = 0; i < 4; i++) {
			this.device.wifiController
					.connectToNetwork(this.device.adapter.getName());	
			//等待3秒；
			try
			{
				Thread.sleep(3000);
			}
			catch (InterruptedException e)
			{	
				e.printStackTrace();
			}
			// connected once the current SSID matches the adapter name
			if (this.device.wifiController.getSsid().equals(
					this.device.adapter.getName())) {
				this.device.connection.setCallback(this.device);
				return;
			}
		}
		// Reached only after all four tries fail, about 12 seconds of waiting in total; with no
		// adapter listener the failure goes unreported.
		if (this.device.adapterListener != null) {
			AdapterEvent event = new AdapterEvent(this.device);
			event.setErrorMessage("connect wifi failed");
			event.setEventType(4);
			this.device.adapterListener.onException(event);
		}
	}
}
