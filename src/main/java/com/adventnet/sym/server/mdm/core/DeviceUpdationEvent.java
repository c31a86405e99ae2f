/*
 * Carries the resource ids of updated devices plus flags saying whether the device name or the
 * device user changed, in public fields set by the constructor.
 */
package com.adventnet.sym.server.mdm.core;

import java.util.List;

public class DeviceUpdationEvent {
	public List resourceIdsList;
	public boolean isDeviceNameChanged;
	public boolean isDeviceUserChanged;
	
	public DeviceUpdationEvent(List resourceIdsList, boolean isDeviceNameChanged, boolean isDeviceUserChanged){
		this.resourceIdsList = resourceIdsList;
		this.isDeviceNameChanged = isDeviceNameChanged;
		this.isDeviceUserChanged = isDeviceUserChanged;
	}
	

}
