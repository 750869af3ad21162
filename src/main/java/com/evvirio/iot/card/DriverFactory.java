package com.evvirio.iot.card;

/**
 * The driver factory to get the card manager and devices, 
 * includes NFC, Bluetooth ...
 * <p>
 * Register the device before using it, like the code {@code 
 *  DriverFactory.registryDevice(new YourOwnDevice());}.
 * Read the {@link Device} to get the detail information.
 */
public class DriverFactory 
{
	
	/**
	 * Static, so it is shared by every caller in the process.
	 */
	private static DeviceManager deviceManager = new DefaultDeviceManager();
	private static CardManager cardManager=null;
	
	/**
	 * Registry the current existing devices to the manager.
	 * 
	 * @param device
	 *            The device to add.
	 */
	public final static void registryDevice(Device device)
	{
		getDeviceManager().addDevice(device);
	}
	
	
	
	/**
	 * Gets the registered device of the given type.
	 * 
	 * @param type the device type, like {@link Device#TYPE_NFC}.
	 * @return the device or {@code null}.
	 * @see #registryDevice(Device)
	 */
	public final static Device getDevice(String type)
	{
		return getDeviceManager().getDevice(type);
	}
	
	/**
	 * Gets the device manager.
	 * 
	 * @return the device manager.
	 */
	final static DeviceManager getDeviceManager() 
	{
		if(deviceManager==null)
		{
			// Rebuilds a default manager if setDeviceManager(null) cleared it, so callers never
			// get null.
			deviceManager = new DefaultDeviceManager();
		}
		return deviceManager;
	}

	final static void setDeviceManager(DeviceManager deviceManager) 
	{
		DriverFactory.deviceManager = deviceManager;
	}

	public final static CardManager getCardManager() {
		// Null until setCardManager is called. WifiDevice.initContext calls this result directly,
		// so a card manager must be set before a context is given.
		return cardManager;
	}



	public final static void setCardManager(CardManager cardManager) 
	{
		DriverFactory.cardManager = cardManager;
	}
}
