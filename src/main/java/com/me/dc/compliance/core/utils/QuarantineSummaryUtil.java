/*
 * Writes quarantine state from a JSON payload into two tables. The "resource_status" entry becomes
 * one QuarantineResourceStatus row, which is updated when a matching row is found and added
 * otherwise. Every other top-level key is taken as a collection ID whose object holds that
 * collection's policy status, and all of these are applied in one pass to QuarantinePolicyStatus.
 * Field values must be JSON strings: they are cast to String and then parsed, so a JSON number
 * fails the cast. Any failure is logged on the queue logger and rethrown to the caller.
 */
package com.me.dc.compliance.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public class QuarantineSummaryUtil {

    private static Logger                      queueLogger = Logger.getLogger("QuarantineQueueLogger");
    private String sourceClass                             = "QuarantineSummaryUtil";

    /**
     * Returns a new instance on each call; the only state is the static logger and a constant
     * class name.
     */
    public static QuarantineSummaryUtil getInstance() {
        return new QuarantineSummaryUtil();
    }

    /**
     * The resource entry is written as soon as it is met in the key loop, so a failure there stops
     * the method before any collection rows are written. An empty object writes nothing.
     */
    public void populateQuarantineDetails(final JSONObject quarantineData) throws Exception {

        final ArrayList collectionArr = new ArrayList();
        for (final String key : quarantineData.keySet()) {
            if (!key.equalsIgnoreCase("resource_status")) {
                collectionArr.add(key);
            } else if (key.equalsIgnoreCase("resource_status")) {
                final JSONObject resourceData = quarantineData.getJSONObject("resource_status");
                updateResQuarantineData(resourceData);
            }
        }
        // Skipping an empty list avoids building a query with empty IN lists.
        if (!collectionArr.isEmpty()) {
            updateCollQuarantineData(quarantineData, collectionArr);
        }

    }

    public void updateResQuarantineData(final JSONObject resourceData) throws Exception {
        final String sourceMethod = "updateResQuarantineData";

        try {
            // A value such as "3" becomes 3L; non-numeric text throws NumberFormatException, which
            // the catch logs and rethrows.
            final Long quarantineStatus = Long.valueOf((String) resourceData.get("quarantine_status"));
            final String quarantineColl = (String) resourceData.get("quarantined_by_colln");
            final Long resourceId = Long.valueOf((String) resourceData.get("resource_id"));
            final Long lastUpdatedTime = Long.valueOf((String) resourceData.get("last_updated_time"));
            final Long excludedOn = Long.valueOf((String) resourceData.get("excluded_on"));
            final Long excludedTill = Long.valueOf((String) resourceData.get("excluded_till"));

            final Row quarantineResRow = new Row("QuarantineResourceStatus");
            quarantineResRow.set("QUARANTINE_STATUS", quarantineStatus);
            quarantineResRow.set("QUARANTINED_BY_COLLN", quarantineColl);
            quarantineResRow.set("RESOURCE_ID", resourceId);
            quarantineResRow.set("LAST_UPDATED_TIME", lastUpdatedTime);
            quarantineResRow.set("EXCLUDED_ON", excludedOn);
            quarantineResRow.set("EXCLUDED_TILL", excludedTill);
            // The fully filled row is passed as the lookup, and the result decides between
            // updating an existing record and inserting a new one.
            final DataObject dataObject = DataAccess.get("QuarantineResourceStatus", quarantineResRow);

            if (!dataObject.isEmpty()) {
                dataObject.updateRow(quarantineResRow);
                DataAccess.update(dataObject);
            } else {
                dataObject.addRow(quarantineResRow);
                DataAccess.add(dataObject);
            }
        } catch (Exception e) {
            SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while adding/updating new Data from quarantine JSON", e);
            throw e;
        }
    }

    public void updateCollQuarantineData(final JSONObject quarantineData, final ArrayList collectionArr) throws Exception {
        final String sourceMethod = "updateCollQuarantineData";

        try {
            JSONObject collData;
            DataObject dataObject = null;
            final ArrayList resourceArr = new ArrayList();

            // Resource IDs are gathered in the same order as the collection keys, one for each
            // key.
            for (int i = 0; i < collectionArr.size(); i++) {
                collData = quarantineData.getJSONObject((String) collectionArr.get(i));
                final Long resourceId = Long.valueOf((String) collData.get("resource_id"));
                resourceArr.add(resourceId);
            }

            // The two IN lists are matched independently, so the fetch can return rows for any
            // combination of listed collection and resource IDs.
            Criteria crit = new Criteria(new Column("QuarantinePolicyStatus", "COLLECTION_ID"), collectionArr.toArray(), QueryConstants.IN);
            crit = crit.and(new Column("QuarantinePolicyStatus", "RESOURCE_ID"), resourceArr.toArray(), 8);
            dataObject = DataAccess.get("QuarantinePolicyStatus", crit);

            // When nothing matching is stored, no rows are inserted, so this method only refreshes
            // policy status rows that already exist.
            if (!dataObject.isEmpty()) {

                for (int i = 0; i < collectionArr.size(); i++) {
                    collData = quarantineData.getJSONObject((String) collectionArr.get(i));

                    final Long collId = Long.parseLong((String) collectionArr.get(i));
                    final Long resource_id = Long.valueOf((String) collData.get("resource_id"));
                    final Integer complianceStatus = Integer.valueOf((String) collData.get("compliance_status"));
                    final String remarks = (String) collData.get("remarks");
                    final String remarks_en = (String) collData.get("remarks_en");
                    final String remarks_args = (String) collData.get("remarks_args");
                    final Long isolatedTime = Long.valueOf((String) collData.get("isolated_time"));
                    final Long tobeIsolatedTime = Long.valueOf((String) collData.get("to_be_isolated_time"));
                    final Long lastUpdatedTime = Long.valueOf((String) collData.get("last_updated_time"));

                    final Row collResRow = new Row("QuarantinePolicyStatus");
                    collResRow.set("COLLECTION_ID", collId);
                    collResRow.set("RESOURCE_ID", resource_id);
                    collResRow.set("LAST_UPDATED_TIME", lastUpdatedTime);
                    collResRow.set("COMPLIANCE_STATUS", complianceStatus);
                    collResRow.set("REMARKS", remarks);
                    collResRow.set("REMARKS_EN", remarks_en);
                    collResRow.set("REMARKS_ARGS", remarks_args);
                    collResRow.set("TO_BE_ISOLATED_TIME", tobeIsolatedTime);
                    collResRow.set("ISOLATED_TIME", isolatedTime);
                    // Each rebuilt row is applied to the matching row held in the fetched data
                    // object.
                    dataObject.updateRow(collResRow);
                }

            }
            // The fetched object is written back only when it held rows.
            if (dataObject != null && !dataObject.isEmpty()) {
                DataAccess.update(dataObject);
            }
        } catch (Exception e) {
            SyMLogger.error(queueLogger, sourceClass, sourceMethod, "Exception while adding/updating new Data from quarantine JSON", e);
            throw e;
        }
    }
}
