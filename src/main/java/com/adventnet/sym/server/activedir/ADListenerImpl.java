/*
 * Three listener callbacks route every change into one synchronized countChange. Each names the
 * counter column to raise and a signed step for TOTAL_COUNT. countChange reads the ADChangeSummary
 * row keyed by the changed object's domain and resource type, creates the row when it is absent,
 * and writes it back. Exceptions are logged rather than passed to the caller.
 */
package com.adventnet.sym.server.activedir;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the changes to Active Directory objects per domain and object type in ADChangeSummary:
 * an added object counts in ADDED_COUNT and TOTAL_COUNT, a modified one in MODIFIED_COUNT, a
 * deleted one in DELETED_COUNT and leaves TOTAL_COUNT. The AD changes summary of a sync is read
 * from there.
 */
public class ADListenerImpl implements ADListener {

    private static Logger logger = SyMLogger.getADLogger();

    @Override
    public void objectAdded(DataObject resourceDO) {
        countChange(resourceDO, "ADDED_COUNT", 1);
    }

    @Override
    public void objectModified(DataObject resourceDO) {
        // A modification passes 0, so TOTAL_COUNT keeps its value.
        countChange(resourceDO, "MODIFIED_COUNT", 0);
    }

    @Override
    public void objectDeleted(DataObject resourceDO) {
        countChange(resourceDO, "DELETED_COUNT", -1);
    }

    /**
     * Synchronized so that the read, increment and write of a summary row run one at a time in
     * this instance; two overlapping calls could otherwise read the same count, and one increment
     * would be lost.
     */
    private synchronized void countChange(DataObject resourceDO, String countColumn, int totalChange) {
        try {
            Row resourceRow = resourceDO == null ? null : resourceDO.getRow("Resource");
            // Without a domain or a resource type there is no key for a summary row, so the change
            // is skipped.
            if (resourceRow == null || resourceRow.get("DOMAIN_NETBIOS_NAME") == null || resourceRow.get("RESOURCE_TYPE") == null) {
                logger.log(Level.FINE, "No domain or resource type in the changed AD object: {0}", resourceDO);
                return;
            }
            String domainName = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
            Integer resourceType = (Integer) resourceRow.get("RESOURCE_TYPE");
            Criteria criteria = new Criteria(Column.getColumn("ADChangeSummary", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("ADChangeSummary", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL));
            DataObject summaryDO = SyMUtil.getPersistence().get("ADChangeSummary", criteria);
            Row summaryRow = summaryDO.getRow("ADChangeSummary");
            // First change for this domain and type: every counter starts at 0 and then the named
            // one is set to 1. TOTAL_COUNT is max(totalChange, 0), so an add gives 1 while a
            // modify or delete gives 0.
            if (summaryRow == null) {
                summaryRow = new Row("ADChangeSummary");
                summaryRow.set("DOMAIN_NETBIOS_NAME", domainName);
                summaryRow.set("RESOURCE_TYPE", resourceType);
                summaryRow.set("TOTAL_COUNT", Math.max(totalChange, 0));
                summaryRow.set("ADDED_COUNT", 0);
                summaryRow.set("MODIFIED_COUNT", 0);
                summaryRow.set("DELETED_COUNT", 0);
                summaryRow.set(countColumn, 1);
                DataObject newDO = new WritableDataObject();
                newDO.addRow(summaryRow);
                SyMUtil.getPersistence().add(newDO);
            } else {
                summaryRow.set(countColumn, count(summaryRow, countColumn) + 1);
                // The total is clamped at 0. A delete with total 3 leaves 2, and a delete with
                // total 0 stays at 0 instead of -1.
                summaryRow.set("TOTAL_COUNT", Math.max(count(summaryRow, "TOTAL_COUNT") + totalChange, 0));
                summaryDO.updateRow(summaryRow);
                SyMUtil.getPersistence().update(summaryDO);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot count the " + countColumn + " change of the AD object " + resourceDO, ex);
        }
    }

    /**
     * A null column value counts as 0, so a row with unset counters can still be incremented.
     */
    private static int count(Row row, String column) {
        Object value = row.get(column);
        return value == null ? 0 : ((Number) value).intValue();
    }
}
