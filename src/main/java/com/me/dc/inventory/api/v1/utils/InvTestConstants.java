/*
 * Collects fixed strings as compile-time constants: a status key, the words success, succeeded and
 * failure, inventoryScan, the X-Customer name and InventoryAutomation.
 */
package com.me.dc.inventory.api.v1.utils;

public class InvTestConstants {

	public static final String STATUS = "status";
	public static final String SUCCESS = "success";
	public static final String SUCCEEDED = "succeeded";
	public static final String FAILURE = "failure";
	public static final String INVENTORY_SCAN = "inventoryScan";
	public static final String X_CUSTOMER = "X-Customer";
	public static final String INVENTORY_LOG = "InventoryAutomation";
	
}
