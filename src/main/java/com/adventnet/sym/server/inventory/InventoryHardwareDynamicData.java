package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataObject;

/**
 * Hardware rows to add and update for one scan. Both are null until assigned.
 */
class InventoryHardwareDynamicData {
	public DataObject hardwareAddDO = null;
	public DataObject hardwareUpdateDO = null;
}
