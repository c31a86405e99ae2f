/*
 * Applies two kinds of queued MDM updates to the inventory tables, each read from the JSON form of
 * a DCQueueData payload. updateMDMManagedAppListStatus marks each loaded installed-software row of
 * a computer as installed by MDM (3) or not (0), depending on whether its app identifier is in the
 * managed list. That work runs under the population summary fair lock named in InvDataPopulator.
 * getManagedAppBundleIdentifier builds the managed list, and getSWInstalledDO loads the rows it is
 * matched against. updateMDMDeviceScanTime forwards a completed scan's time to
 * InvClientScanStatusPopulator without taking the lock.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvModernMgmtDataPopulator {

    static Logger logger = Logger.getLogger("InventoryLog");

    public static void updateMDMManagedAppListStatus(final DCQueueData dcQueueData) {

        // The whole body, JSON parsing included, runs inside the lambda, so it executes while the
        // lock is held; anything it throws reaches the catch below and is only logged.
        FairLockImpAPI fairLockImpAPI = lockContext -> {

                final JSONObject data = new JSONObject(dcQueueData.queueData.toString());

                logger.log(Level.INFO, "*********************** Updating MDM managed apps status ***********************");
                logger.log(Level.INFO, "Resource ID : {0}, Customer ID : {1}",
                        new Object[] { data.getLong("RESOURCE_ID"), data.getLong("CUSTOMER_ID") });

                // Only apps with AppStatus 2 count as managed; every other loaded row is set to 0
                // further down.
                ArrayList<String> managedBundleIdentifierList = getManagedAppBundleIdentifier(
                        data.getJSONArray("ManagedApplicationList"));

                DataObject dataObject = getSWInstalledDO(data.getLong("RESOURCE_ID"));

                // 8 : IN comparator
                Criteria managedAppCriteria = new Criteria(Column.getColumn("InvSWToOSRel", "APP_IDENTIFIER"),
                        managedBundleIdentifierList.toArray(), QueryConstants.IN);

                Iterator iterator = dataObject.getRows("InvSWInstalled", managedAppCriteria);

                // 3 : installed by MDM
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    row.set("APP_INSTALLED_BY", Integer.valueOf(3));
                    row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                    dataObject.updateRow(row);

                }

                // The negated criterion picks the InvSWInstalled rows not matched above, so an app
                // dropped from the managed list goes back to 0.
                Iterator unManagedAppIterator = dataObject.getRows("InvSWInstalled", managedAppCriteria.negate());
                while (unManagedAppIterator.hasNext()) {
                    Row row = (Row) unManagedAppIterator.next();
                    row.set("APP_INSTALLED_BY", Integer.valueOf(0));
                    row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                    dataObject.updateRow(row);
                }

                // A single persistence update writes the rows changed by both passes.
                SyMUtil.getPersistence().update(dataObject);
                logger.log(Level.INFO, "*********************** Updating MDM managed apps status - completed ***********************");
                return null;
        };

        try {
            FairLockInvocationHandler.execute(InvDataPopulator.POPULATION_SUMMARY_LOCK, fairLockImpAPI);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating MDM managed app status in DC.", e);
        }

    }

    public static void updateMDMDeviceScanTime(final DCQueueData dcQueueData) {

        // This method has no lock or try block, so a missing RESOURCE_ID, SCAN_STATUS or
        // LAST_SUCCESSFUL_SCAN key makes org.json throw to the caller.
        final JSONObject data = new JSONObject(dcQueueData.queueData.toString());

        logger.log(Level.INFO, "*********************** Updating MDM device last successful scan time ***********************");
        logger.log(Level.INFO, "Resource ID : {0}", new Object[] { data.getLong("RESOURCE_ID") });

        Long resourceID = data.getLong("RESOURCE_ID");
        Integer scanStatus = data.getInt("SCAN_STATUS");
        Long scanTime = data.getLong("LAST_SUCCESSFUL_SCAN");

        // 2 : scan completed
        if (scanStatus == 2) {
            InvClientScanStatusPopulator.updateMDMDeviceScanSuccessfulTime(resourceID, scanTime);
        }

        logger.log(Level.INFO, "*********************** Updating MDM device last successful scan time - completed ***********************");

    }

    private static ArrayList<String> getManagedAppBundleIdentifier(JSONArray managedApplicationList) {

        logger.log(Level.INFO, "Size of managed application list received from MDM : {0}", managedApplicationList.length());

        ArrayList<String> managedBundleIdentifierList = new ArrayList<>();
        // Each element is cast to JSONObject, so a non-object entry throws ClassCastException and
        // aborts the locked update. For example, entries {AppStatus 2, IDENTIFIER a} and
        // {AppStatus 1, IDENTIFIER b} yield [a].
        for (Object object : managedApplicationList) {
            JSONObject managedApp = (JSONObject) object;
            if (managedApp.getInt("AppStatus") == 2) {
                managedBundleIdentifierList.add(managedApp.getString("IDENTIFIER"));
            }
        }

        logger.log(Level.INFO, "Size of managed application list having AppStatus=2 (Managed) : {0}", managedBundleIdentifierList.size());

        return managedBundleIdentifierList;
    }

    /**
     * Exceptions propagate to the locked lambda, where they are logged by its caller.
     */
    private static DataObject getSWInstalledDO(Long resourceID) throws Exception {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
        Criteria joinCriteria = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"),
                Column.getColumn("InvSWToOSRel", "SOFTWARE_ID"), QueryConstants.EQUAL);

        Criteria computerCriteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), resourceID,
                QueryConstants.EQUAL);

        // The computer filter is part of the inner join condition, so only this computer's rows
        // that also have an InvSWToOSRel match are loaded; installed software without a matching
        // relation row is never updated.
        Join joinWithCriteria = new Join("InvSWInstalled", "InvSWToOSRel", joinCriteria.and(computerCriteria),
                Join.INNER_JOIN);

        selectQuery.addJoin(joinWithCriteria);
        // Selects every column of both tables, so the loaded rows can be filtered on
        // APP_IDENTIFIER and written back in full.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        return SyMUtil.getPersistence().get(selectQuery);

    }
}
