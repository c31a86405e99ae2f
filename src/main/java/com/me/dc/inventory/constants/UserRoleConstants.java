/*
 * Adds inventory-related role name strings to those inherited from DCUserConstants, so code can
 * reach both through UserRoleConstants. Values are case-sensitive, e.g. Inventory_Read.
 */
package com.me.dc.inventory.constants;

import com.me.devicemanagement.framework.server.authentication.DCUserConstants;

public class UserRoleConstants extends DCUserConstants {
	
	public static final String CA_READ = "CA_Read";
	public static final String SETTINGS_READ = "Settings_Read";
	public static final String INVENTORY_READ = "Inventory_Read";
	public static final String INVENTORY_WRITE = "Inventory_Write";
	public static final String REPORT_READ = "Report_Read";
}
