/*
 * Lists device lifecycle events, each tied to a fixed integer code from 0 to 10 that fromValue
 * maps back to its constant.
 */
package com.adventnet.sym.server.mdm.core;

public enum DeviceEventType {
    DEVICE_PRE_REGISTER(0),
    DEVICE_REGISTERED(1),
    DEVICE_MANAGED(2),
    DEVICE_PRE_DELETE(3),
    DEVICE_DELETED(4),
    DEVICE_UNMANAGED(5),
    DEVICE_DETAILS_CHANGED(6),
    DEVICE_DEPROVISIONED(7),
	DEVICE_PRE_USER_ASSIGNED(8),
	DEVICE_USER_ASSIGNED(9),
	DEVICE_POST_SCAN(10),
	;
    
    private final int type;
    
    private DeviceEventType(final int type) {
        this.type = type;
    }
    
    public int getType() {
        return type;
    }
    
    /**
     * Scans values() in declaration order. An unknown code such as 11 or -1 throws
     * IllegalArgumentException instead of returning null.
     */
    public static DeviceEventType fromValue(final int value) {
        for (DeviceEventType deviceEventType : DeviceEventType.values()) {
            if (deviceEventType.getType() == value) {
                return deviceEventType;
            }
        }
            
        throw new IllegalArgumentException("No DeviceEventType instance available for the given value " + value);
    }
}
