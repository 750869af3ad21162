/*
 * Registers the built-in NFC and WiFi device drivers and sets the card manager in DriverFactory,
 * in that order, once when the class is initialized. Each step has its own try block, so a failed
 * step prints its error and the later steps still run.
 */
package com.evvirio.iot.card.driver;

import com.evvirio.impl.cache.CardManagerImpl;
import com.evvirio.impl.session.NfcDeviceImpl;
import com.evvirio.impl.device.WifiDevice;
import com.evvirio.iot.card.DriverFactory;

public class MainDriverLoader {

    static {
        try {
            NfcDeviceImpl device = new NfcDeviceImpl();
            DriverFactory.registryDevice(device);
            System.out.println("成功加载官方NFC设备驱动。");
        } catch (Exception e) {
            System.out.println("加载官方NFC设备驱动失败。");
            e.printStackTrace();
        }

        try {
            WifiDevice device = new WifiDevice();
            DriverFactory.registryDevice(device);
            System.out.println("成功加载官方WIFI设备驱动。");
        } catch (Exception e) {
            System.out.println("加载官方Wifi设备驱动失败。");
            e.printStackTrace();
        }

        try {
            CardManagerImpl cardManager = new CardManagerImpl();
            DriverFactory.setCardManager(cardManager);
            System.out.println("成功加载官方CardManager设备驱动。");
        } catch (Exception e) {
            System.out.println("加载官方CardManager设备驱动失败。");
            e.printStackTrace();
        }
    }
}
