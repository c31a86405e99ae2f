package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holder bundling software DataObjects, an installed-software list and a list for app
 * definitions. All fields are public and start null except swListForAppDef, which starts empty.
 */
class InvSoftwareDynamicData {
	public DataObject softwareDO = null;
	public DataObject softwareAddDO = null;
	public List installedSW = null;
	public ArrayList swListForAppDef = new ArrayList();
}
