/*
 * Holds one operating system data object, null until a caller sets it.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataObject;

class InventoryDataPopulatorUtilDynamicData {
	public DataObject operatingSystemDO = null;
}
