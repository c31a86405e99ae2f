/*
 * Records the outcome of an inventory scan for each resource in the InvClientScanStatus table and
 * removes related error rows. setClientScanStatus loads the batch's existing status rows in one
 * query and marks each resource as succeeded (error code -1) or failed, skipping resources that
 * carry the agent-data error code. It then writes new rows and changed rows in two bulk calls. For
 * resources that succeeded, it deletes their InvClientScanError rows and records in a system
 * parameter whether any scan succeeded. updateMDMDeviceScanSuccessfulTime separately inserts or
 * updates the MDM last-successful-scan time for one resource. Every method logs failures instead
 * of throwing them.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvClientScanStatusPopulator {

	/**
	 * Class label passed to SyMLogger with each log entry.
	 */
	private static String sourceClass = "InvClientScanStatusPopulator";

	private static Logger loggernew = Logger.getLogger("InventoryLog");

	/**
	 * Value written to SCAN_STATUS when the resource's error code is -1.
	 */
	private static final int SCAN_STATUS_SUCCESS = 2;

	private static final int SCAN_STATUS_FAILURE = 0;

	/**
	 * Deletes the InvClientScanError rows whose RESOURCE_ID is in rids. Errors are logged and
	 * swallowed, so the caller continues either way. setClientScanStatus calls this with the
	 * successful ids even when that list is empty.
	 */
	public static void deleteScanError(ArrayList<Long> rids) {
		try {
			DeleteQuery query = new DeleteQueryImpl("InvClientScanError");
			Criteria deleteCriteria = new Criteria(new Column("InvClientScanError", "RESOURCE_ID"), rids.toArray(), QueryConstants.IN);
			query.setCriteria(deleteCriteria);
			DataAccess.delete(query);
		} catch (Exception e) {
			SyMLogger.error(loggernew, sourceClass, "deleteScanError", "Exception while deleting data from InvClientScanError table", e);
		}
	}

	/**
	 * Writes only while the stored inventory_scan value does not parse as true.
	 * Boolean.parseBoolean gives false for null or any text other than "true" (ignoring case), so
	 * a missing parameter counts as not yet successful. Once "true" is stored, later calls never
	 * change it. Example: if "false" is stored, calling with "true" stores "true"; if "true" is
	 * stored, calling with "false" does nothing.
	 */
	public static void updateScanStatusFlag(String scanStatus) {
        try {
            boolean isInvScanSuccessfulFromDB = Boolean.parseBoolean(SyMUtil.getSyMParameter("inventory_scan"));
            if(!isInvScanSuccessfulFromDB) {
                SyMUtil.updateSyMParameter("inventory_scan", scanStatus);
            }
        } catch (Exception e) {
            SyMLogger.error(loggernew, sourceClass, "updateScanStatusFlag", "Exception while updating scan status in system params", e);
        }
    }

	/**
	 * Update inv client scan status table
	 * 
	 * @param invDataList
	 */
	public static void setClientScanStatus(ArrayList<InventoryData> invDataList) {
		String sourceMethod = "setClientScanStatus";
		try {
			// Becomes "true" as soon as one resource in the batch succeeds, and never goes back to
			// "false".
			String isInvScanSuccess = "false";
			Criteria criteria;
			Row clientScanRow;
			DataObject clientScanDO, addDataObject;
			ArrayList<Long> successFullRidList = new ArrayList();
			// Collects the rows for resources that have no status row yet; they are inserted
			// together after the loop.
			addDataObject = new WritableDataObject();

			// One select for every resource id in the batch, so the loop can find existing rows in
			// memory instead of querying once per resource.
			criteria = new Criteria(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"), InvDataPopulatorUtil.getAllResourceIDs(invDataList)
					.toArray(), QueryConstants.IN);
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvClientScanStatus"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			clientScanDO = DataAccess.get(query);

			for (InventoryData invData : invDataList) {
				try {
					// Resources carrying the agent-data error code are skipped entirely: no status
					// row is added or updated for them.
					if (invData.errorCode != InventoryDataPopulationConstants.AGENT_DATA_ERROR_CODE) {
						boolean isAdd = Boolean.FALSE;
						criteria = new Criteria(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"), invData.resourceID, QueryConstants.EQUAL);
						// If no stored row matches this resource, a new row is created and flagged
						// for insertion instead of update.
						if ((clientScanDO != null) && !clientScanDO.isEmpty() && (clientScanDO.getRow("InvClientScanStatus", criteria) != null)) {
							clientScanRow = clientScanDO.getRow("InvClientScanStatus", criteria);
						} else {
							isAdd = Boolean.TRUE;
							clientScanRow = new Row("InvClientScanStatus");
						}
						// The same timestamp goes into the end time, the update time and, on
						// success, the last successful scan time.
						Long time = System.currentTimeMillis();
						clientScanRow.set("RESOURCE_ID", invData.resourceID);
						clientScanRow.set("PROCESS_END_TIME", time);
						clientScanRow.set("DB_UPDATED_TIME", time);
						// Only -1 counts as success; any other code except the skipped agent-data
						// code is a failure. On failure LAST_SUCCESSFUL_SCAN is not touched, so an
						// existing row keeps its previous success time.
						if (invData.errorCode == -1) {
							clientScanRow.set("SCAN_STATUS", SCAN_STATUS_SUCCESS);
							clientScanRow.set("REMARKS", "dc.common.SCANNING_COMPLETED");
							clientScanRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.common.SCANNING_COMPLETED", null));
							clientScanRow.set("LAST_SUCCESSFUL_SCAN", time);
							successFullRidList.add(invData.resourceID);
							isInvScanSuccess = "true";
						} else {
							clientScanRow.set("SCAN_STATUS", SCAN_STATUS_FAILURE);
							clientScanRow.set("REMARKS", "dc.common.SCANNING_FAILED");
							clientScanRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.common.SCANNING_FAILED", null));
						}

						// New rows go into addDataObject; existing rows are changed inside
						// clientScanDO, which is saved as a whole after the loop.
						if (isAdd) {
							addDataObject.addRow(clientScanRow);
						} else {
							clientScanDO.updateRow(clientScanRow);
						}
					}
				} catch (Exception e) {
					SyMLogger.error(loggernew, sourceClass, sourceMethod, "Exception while updating client scan status for computer "
							+ invData.computerName, e);
				}

			}
			// Both writes happen only after every resource has been processed, so each batch costs
			// one insert call and one update call.
			DBHandlerFactoryProvider.getDBHandler().add(addDataObject);
			DBHandlerFactoryProvider.getDBHandler().update(clientScanDO);
			// Error rows are cleared only for resources that scanned successfully.
			deleteScanError(successFullRidList);
			updateScanStatusFlag(isInvScanSuccess);
		} catch (Exception e) {
			SyMLogger.error(loggernew, sourceClass, sourceMethod, "Exception while updating client scan status", e);
		}
	}
	
	/**
	 * Inserts or updates one resource's MDM last successful scan time. Errors are logged with the
	 * resource id and the time, not thrown.
	 */
	public static void updateMDMDeviceScanSuccessfulTime(Long resourceID,Long lastSuccessfulScan) {
		try
		{
			DataObject dataObject = SyMUtil.getData("InvClientScanStatus", "RESOURCE_ID",resourceID,null,false);
			Row row = dataObject.getRow("InvClientScanStatus");
			// An existing row keeps all its other columns; only the MDM time and DB_UPDATED_TIME
			// change.
			if(row != null){
				row.set("MDM_LAST_SUCCESSFUL_SCAN", lastSuccessfulScan);
				row.set("DB_UPDATED_TIME", System.currentTimeMillis());
				dataObject.updateRow(row);
				SyMUtil.getPersistence().update(dataObject);
			}
			else
			{
				// With no stored row, a new row is inserted that holds only the resource id, the
				// MDM time and the update time.
				dataObject = new WritableDataObject();
				
				row = new Row("InvClientScanStatus");
				row.set("RESOURCE_ID", resourceID);
				row.set("MDM_LAST_SUCCESSFUL_SCAN", lastSuccessfulScan);
				row.set("DB_UPDATED_TIME", System.currentTimeMillis());
				dataObject.addRow(row);
				SyMUtil.getPersistence().add(dataObject);
			}
		}
		catch(Exception ex)
		{
			loggernew.log(Level.SEVERE,
					"Exception while updating MDM device last successful scan time. dcResourceID : {0}, Scan time : {1}",
					new Object[] { resourceID, lastSuccessfulScan });
		}
	}

}
