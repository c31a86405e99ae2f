/*
 * Keeps the InvMetroAppScanStatus table in step with each inventory batch. Computers whose agent
 * reports a metro app scan result of -1 get a row holding that code, and every other computer that
 * sent agent parameters has its row deleted. populateMetroAppScanStatus sorts the batch into a
 * store list, a computer-to-code map and a removal list. It loads the existing rows for the store
 * list, hands the map and those rows to addOrUpdateAppScanStatus, and passes the removal list to
 * removeMetroAppScanStatus. Loading first lets computers that already have a row be updated in
 * place rather than inserted again.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvMetroScanAppsPopulator {

    public InvMetroScanAppsPopulator() {
        super();
    }

    private static String sourceClass = "InvMetroScanAppsPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");

    //Removing metro app scan status of valid resources.
    public static void removeMetroAppScanStatus(final ArrayList rids) {
        try {
            // An empty list skips the delete entirely; a null list throws NullPointerException,
            // which escapes because only DataAccessException is caught.
            if (rids.size() > 0) {
                // 8 : IN comparator
                DataAccess.delete("InvMetroAppScanStatus", new Criteria(Column.getColumn("InvMetroAppScanStatus", "COMPUTER_ID"), rids.toArray(),
                        QueryConstants.IN));

            }

        } catch (DataAccessException e) {
            SyMLogger.error(logger, "InvDBUtil", "removeMetroAppScanStatus",
                    "Exception occurred while removing the metro app scan status from database..", e);
        }
    }

    public static DataObject getMetroAppScanStatusDO(final ArrayList rids) {
        DataObject dataObject = null;
        try {
            // Returns null both for an empty list and when the read fails, so callers must treat
            // null as having no existing rows.
            if (rids.size() > 0) {
                dataObject = DataAccess.get("InvMetroAppScanStatus", new Criteria(Column.getColumn("InvMetroAppScanStatus", "COMPUTER_ID"), rids.toArray(),
                        QueryConstants.IN));

            }

        } catch (Exception e) {
            SyMLogger.error(logger, InvMetroScanAppsPopulator.sourceClass, "getMetroAppScanStatusDO",
                    "Exception occurred while getting metro app scan status DO from database..", e);
        }
        return dataObject;
    }
    
    //Adding Metro App Scan Status to Database/Updating error code of resources existing in Database.
    public static void addOrUpdateAppScanStatus(final HashMap<Long, Long> ridErrorCodeMap, final DataObject appScanDO){
        
        DataObject additionDO = new WritableDataObject(); 
        try {
            // An empty map writes nothing, not even the update of appScanDO.
            if (ridErrorCodeMap.size() > 0) {
                for (final Long key : ridErrorCodeMap.keySet()) {
                    final Criteria ridCriteria = new Criteria(Column.getColumn("InvMetroAppScanStatus", "COMPUTER_ID"), (Object) key, QueryConstants.EQUAL);
                    // A null or empty appScanDO, or no loaded row for this computer, sends the
                    // entry to the insert set; otherwise the loaded row is changed in memory and
                    // written by the update below.
                    if (appScanDO != null && !appScanDO.isEmpty() &&  appScanDO.getRow("InvMetroAppScanStatus", ridCriteria)!=null) {
                        final Row row = appScanDO.getRow("InvMetroAppScanStatus", ridCriteria);
                        row.set("ERROR_CODE", (Object) ridErrorCodeMap.get(key));
                        appScanDO.updateRow(row);
                    }
                    else {
                        final Row row = new Row("InvMetroAppScanStatus");
                        row.set("COMPUTER_ID", (Object) key);
                        row.set("ERROR_CODE", (Object) ridErrorCodeMap.get(key));
                        additionDO.addRow(row);
                    }
                }
                // Inserts go through the DB handler only when at least one computer had no loaded
                // row.
                if (!additionDO.isEmpty()) {
                    DBHandlerFactoryProvider.getDBHandler().add(additionDO);
                }
                // appScanDO is written whenever it is non-null, even if none of its rows changed
                // in this loop.
                if(appScanDO!=null)
                {
                    DataAccess.update(appScanDO);
                }
            }
        } catch (DataAccessException e) {
            SyMLogger.error(logger, "InvDBUtil", "removeMetroAppScanStatus",
                    "Exception occurred while adding/updating the metro app scan status from database..", e);
        }

    }

    //Populating Metro App Scan Status
    public static void populateMetroAppScanStatus(ArrayList<InventoryData> invDataList) {
        ArrayList additionList = new ArrayList<>();
        HashMap ridErrorCodeMap = new HashMap<>();
        ArrayList removalList = new ArrayList<>();

        for (InventoryData invData : invDataList) {
            try {
                if (invData.isValidData()) {
                    // Records without AgentParams are left alone: their rows are neither stored
                    // nor removed.
                    if (invData.agentData.has("AgentParams")) {

                        JSONObject jsonObject = invData.agentData.getJSONObject("AgentParams");
                        // A missing result becomes "--", which falls into the removal branch
                        // below.
                        String metroAppScanStatus = jsonObject.optString("MetroAppScanResult", "--");

                        // Only the exact string -1 is kept, so the stored ERROR_CODE is always -1;
                        // for example, results -1, 0 and missing on three computers give one
                        // stored row and two deletes.
                        if ("-1".equalsIgnoreCase(metroAppScanStatus)) {
                            additionList.add(invData.resourceID);
                            ridErrorCodeMap.put(invData.resourceID, Long.valueOf(metroAppScanStatus));

                        }
                        else {
                            removalList.add(invData.resourceID);
                        }

                    }
                }
            } catch (Exception e) {
                // A failing record is logged and skipped, so the rest of the batch is still
                // processed.
                SyMLogger.error(logger, sourceClass, "populateMetroAppScanStatus", "Exception while populating metroAppScanDetails", e);
            }
        }
        // When no computer reported -1 this returns null and the map is empty, so the next call
        // writes nothing.
        DataObject metroAppScanStatusDO = getMetroAppScanStatusDO(additionList);
        addOrUpdateAppScanStatus(ridErrorCodeMap, metroAppScanStatusDO);
        removeMetroAppScanStatus(removalList);
    }
}
