/*
 * Keeps registered devices grouped by their type string and remembers the last context given, so
 * devices added earlier receive it in initContext and devices added later receive it when
 * registered.
 */
package com.evvirio.iot.card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DefaultDeviceManager implements DeviceManager 
{
	
	Map<String,List<Device>> deviceMap = new HashMap<String, List<Device>>();
	Object context=null;

	@Override
	public Device getDevice()
	{
		return null;
	}

	@Override
	public Device getDevice(String deviceType)
	{
		Device device = null;
		List<Device> list = deviceMap.get(deviceType);
		if (list != null) 
		{
			// A list is created only when a device is added, so any stored list has at least one
			// entry; the first device registered for the type is returned.
			device = list.get(0);
		}
		return device;
	}

	@Override
	public List<Device> getDeviceList()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Device> getDeviceList(String deviceType) 
	{
		return deviceMap.get(deviceType);
	}

	@Override
	public void addDevice(Device device) 
	{
		List<Device> list = deviceMap.get(device.getType());
		if(list==null)
		{
			list = new ArrayList<Device>();
			deviceMap.put(device.getType(), list);
		}
		if(context!=null)
		{
			device.initContext(context);
		}
		list.add(device);
	}

	@Override
	public void initContext(Object context) 
	{
		this.context = context;
		for (List<Device> list : deviceMap.values())
		{
			for (Device device : list)
			{
				device.initContext(context);
			}
		}
	}
}
