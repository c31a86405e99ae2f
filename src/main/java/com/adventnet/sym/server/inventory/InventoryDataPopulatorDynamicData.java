/*
 * Mutable holder of per-scan values in public fields: scan flags and times, the raw inventory
 * JSON, computer, domain, customer and resource identifiers, and four data objects that start null
 * and must be assigned before use. Defaults mirror InventoryData, except that customerID starts at
 * 1.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

class InventoryDataPopulatorDynamicData {
	public Long computerOffsetTime = 0l;
	public boolean isFirstScan=false;
	public boolean isUserScan = false;
	public boolean isDiffScan=false;
	public String trimColumnValues=null;
	public JSONObject inventoryData = null;
	public String domainName = "";
	public String computerName = "";
	public Long auditID = 0l;
	public Long currentScanTime = 0l;
	public Long previousScanTime = 0l;
	public Long customerID = 1l;
	public String uniqueValue  = "";
	public Long resourceID = 0l;
	public int osType = 0;
	public DataObject inventoryCompAddDO = null;
	public DataObject inventoryUpdateDO = null;
	public DataObject inventoryNWAddDO = null;
	public DataObject inventoryAddDO = null;
	public Boolean isAlertGenNeeded=Boolean.FALSE;
	public String loggedOnUsers = "";
	public boolean isHistoryNeeded=true;
	public Long resourceIDInSOM=0L;
	
}
