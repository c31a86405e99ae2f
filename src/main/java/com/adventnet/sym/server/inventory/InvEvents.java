package com.adventnet.sym.server.inventory;

/**
 * Inventory event id constants. Each event is represented by a unique number.
 */
public class InvEvents {
	
	// Event for technician addition
	public static final int ADMIN_ADDITION	= 1;
	/**
	 * This value is a case label in InvEventHandler's switch, so it must stay a compile-time
	 * constant.
	 */
	public static final int TECHNICIAN_ADDITION	= 2;
	
	// Event for technician removal
	public static final int  ADMIN_REMOVAL	= 3;
	public static final int TECHNICIAN_REMOVAL	= 4;
	
	public static final int TECHNICIAN_MODIFIED	= 5;
	public static final int SCAN_SUCCESS_UPDATE = 6;
	public static final int SCAN_FAILED_UPDATE = 7;
	public static final int SW_TYPE_UPDATE = 8;
	public static final int SW_ACCESS_TYPE_UPDATE = 9;
	public static final int SW_LICENSE_UPDATE = 10;
	/**
	 * The _FROM_UI variants take their own ids (11 to 13), separate from 8 to 10.
	 */
	public static final int SW_TYPE_UPDATE_FROM_UI = 11;
	public static final int SW_ACCESS_TYPE_UPDATE_FROM_UI = 12;
	public static final int SW_LICENSE_UPDATE_FROM_UI = 13;
	
}
