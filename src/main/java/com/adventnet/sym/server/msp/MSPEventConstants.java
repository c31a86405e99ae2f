/*
 * Holds the event codes for the two license limit alerts and the $customer.…$ placeholder key
 * strings for allocated and managed computers and devices and the specified percentage.
 */
package com.adventnet.sym.server.msp;

public class MSPEventConstants {
	
	public static final Long LICENSE_LIMIT_REACHED_ALERT      = 2900L;
    public static final Long LICENSE_LIMIT_EXCEED_ALERT      = 2901L;
	
	public static final String ALLOCATED_COMPUTER_LIMIT = "$customer.allocatedcomputer$";
    public static final String ALLOCATED_DEVICE_LIMIT = "$customer.allocateddevice$";
    public static final String MANAGED_COMPUTER = "$customer.managedcomputer$";
    public static final String MANAGED_DEVICE = "$customer.manageddevice$";
    public static final String SPECIFIED_PERCENTAGE = "$customer.specifiedpercent$";
}
