package com.adventnet.sym.server.activedir;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What follows an Active Directory sync: the summary of the changes found per domain (the
 * ADChangeSummary counts that ADListenerImpl keeps) and of the domains that could not be synced.
 */
public class ADPostUpdateActionsHandler {

    private static Logger logger = SyMLogger.getADLogger();

    /** Whether no AD change of the domain was ever counted, i.e. the domain was never synced. */
    public boolean isAdchangeSummaryEmpty(String domainName) {
        try {
            return getChangeSummary(domainName).isEmpty();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the AD change summary of " + domainName, ex);
            return true;
        }
    }

    /**
     * Logs the counted changes of each domain synced (status 5002) since the sync started, and
     * sets its added, modified and deleted counts back to 0 so that the next sync counts its own.
     */
    public void generateADChangesSummary(Map domainsWithStatus, Long startTime) {
        for (Object entry : domainsWithStatus.entrySet()) {
            Map.Entry domainStatus = (Map.Entry) entry;
            String domainName = (String) domainStatus.getKey();
            if (!Integer.valueOf(5002).equals(domainStatus.getValue())) {
                logger.log(Level.INFO, "AD changes of {0}: not synced (status {1})", new Object[]{domainName, domainStatus.getValue()});
                continue;
            }
            try {
                DataObject summaryDO = getChangeSummary(domainName);
                Iterator rows = summaryDO.getRows("ADChangeSummary");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    logger.log(Level.INFO, "AD changes of {0}, resource type {1}: total {2}, added {3}, modified {4}, deleted {5}",
                            new Object[]{domainName, row.get("RESOURCE_TYPE"), row.get("TOTAL_COUNT"), row.get("ADDED_COUNT"), row.get("MODIFIED_COUNT"), row.get("DELETED_COUNT")});
                    row.set("ADDED_COUNT", 0);
                    row.set("MODIFIED_COUNT", 0);
                    row.set("DELETED_COUNT", 0);
                    summaryDO.updateRow(row);
                }
                SyMUtil.getPersistence().update(summaryDO);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Cannot read the AD change summary of " + domainName, ex);
            }
        }
    }

    /** Logs the domains whose domain controller could not be reached. */
    public void generateADSyncFailureSummary(List syncFailedForDomains) {
        logger.log(Level.WARNING, "AD sync failed for the domains {0}: domain controller not reachable", syncFailedForDomains);
    }

    private DataObject getChangeSummary(String domainName) throws Exception {
        return SyMUtil.getPersistence().get("ADChangeSummary", new Criteria(Column.getColumn("ADChangeSummary", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
    }
}
