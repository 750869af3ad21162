/*
 * Checks that initializing the driver loader class registers an NFC device, a Wi-Fi device and a
 * card manager with DriverFactory. It also checks that a context handed to the device manager
 * afterwards reaches the NFC device that is already registered.
 */
package com.evvirio.iot.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvirio.impl.session.NfcDeviceImpl;
import com.evvirio.iot.card.adapter.AdapterDevice;
import com.evvirio.iot.card.nfc.NFCDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainDriverLoaderTest {

	@Test
	public void loadingTheDriversRegistersBothDevicesAndTheCardManager() throws Exception {
		// Class.forName runs the loader's static initializer only on its first load, so the
		// registrations are left in DriverFactory's shared state.
		Class.forName("com.evvirio.iot.card.driver.MainDriverLoader");

		Device nfc = DriverFactory.getDevice(Device.TYPE_NFC);
		Device wifi = DriverFactory.getDevice(Device.TYPE_WIFI);
		assertTrue(nfc instanceof NFCDevice);
		assertEquals(Device.TYPE_NFC, nfc.getType());
		assertTrue(wifi instanceof AdapterDevice);
		assertEquals(Device.TYPE_WIFI, wifi.getType());
		assertNotNull(DriverFactory.getCardManager());
	}

	@Test
	public void contextGivenToTheManagerReachesTheDevicesAlreadyRegistered() throws Exception {
		Class.forName("com.evvirio.iot.card.driver.MainDriverLoader");
		Context context = RuntimeEnvironment.getApplication();

		// The context is given only after registration, so this shows it is passed on to existing
		// devices.
		DriverFactory.getDeviceManager().initContext(context);

		// The cast fails with ClassCastException if the registered NFC device is not an
		// NfcDeviceImpl.
		assertSame(context, ((NfcDeviceImpl) DriverFactory.getDevice(Device.TYPE_NFC)).getContext());
	}
}
