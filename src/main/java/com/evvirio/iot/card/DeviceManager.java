package com.evvirio.iot.card;

import java.util.List;

/**
 * All device will register to the device manager, so other process can
 * get the device for use.
 */
interface DeviceManager 
{
	
	/**
	 * Package-private and reached through DriverFactory. DefaultDeviceManager stores the context
	 * and gives it to every device already registered and to each device added later, so the order
	 * of registration and context setup does not matter.
	 */
	public void initContext(Object context);
	
	/**
	 * Adds the device to the device manager.
	 * 
	 * @param device The device to do the register.
	 */
	public void addDevice(Device device);
	
	/**
	 * Gets the current registered default device (if exists).<br>
	 * Please register device by the {@link DriverFactory#registryDevice(Device)} 
	 * first.
	 * 
	 * @return the default device or {@code null}.
	 * @see Device
	 */
	public Device getDevice();
	
	
	/**
	 * Gets the current registered device via the device type(if exists), 
	 * which means the {@code deviceType} device is registered first. <br>
	 * Please register device by the {@link DriverFactory#registryDevice(Device)} 
	 * first.
	 * 
	 * @param deviceType The device type, like: {@link Device#TYPE_NFC} ...
	 * @return the first registered device with its type or {@code null}.
	 * @see Device
	 */
	public Device getDevice(String deviceType);

	/**
	 * Gets the current registered device list(if exists).<br>
	 * Please register device by the {@link DriverFactory#registryDevice(Device)} 
	 * first.
	 * 
	 * @return the devices registered or null.
	 * @see Device
	 */
	public List<Device> getDeviceList();
	
	/**
	 * Gets the current registered device list by device type(if exists).<br>
	 * Please register device by the {@link DriverFactory#registryDevice(Device)} 
	 * first.
	 * 
	 * @param deviceType The device type, like: {@link Device#TYPE_NFC} ...
	 * @return the devices registered with its type or null.
	 * @see Device
	 */
	public List<Device> getDeviceList(String deviceType);
}
