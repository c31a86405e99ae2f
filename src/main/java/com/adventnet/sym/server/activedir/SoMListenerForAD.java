/*
 * Domain events from the scope of management arrive as arrays and are handled one by one.
 * domainsAdded passes the NetBIOS name of each AD domain to ADUpdateScopeProvider. domainsDeleted
 * runs one delete query per table, ADDomainToSync and then ADChangeSummary, matched on that name.
 * Each event has its own try, so one failing domain does not stop the rest.
 */
package com.adventnet.sym.server.activedir;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.dc.reports.core.ADUpdateScopeProvider;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the domains the AD reports sync (ADDomainToSync) in step with the scope of management: an
 * added Active Directory domain joins the sync scope; a deleted domain leaves it together with its
 * AD change summary.
 */
public class SoMListenerForAD extends AbstractSoMListenerImpl {

    private static Logger logger = SyMLogger.getADLogger();

    @Override
    public void domainsAdded(SoMEvent[] somEvents) {
        if (somEvents == null) {
            return;
        }
        for (SoMEvent event : somEvents) {
            Properties domainProps = event.resourceProperties;
            // Only events whose IS_AD_DOMAIN property reads "true", in any letter case, go on. A
            // missing property becomes the string "null" through String.valueOf and is skipped, as
            // are events without properties.
            if (domainProps == null || !"true".equalsIgnoreCase(String.valueOf(domainProps.get("IS_AD_DOMAIN")))) {
                continue;
            }
            String domainName = (String) domainProps.get("DOMAIN_NETBIOS_NAME");
            try {
                if (domainName != null) {
                    // The cast on null fixes which addOrUpdateADUpdateScope overload is called.
                    ADUpdateScopeProvider.getInstance().addOrUpdateADUpdateScope(domainName, (Integer) null);
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Cannot add the domain " + domainName + " to the AD update scope", ex);
            }
        }
    }

    @Override
    public void domainsDeleted(SoMEvent[] somEvents) {
        if (somEvents == null) {
            return;
        }
        for (SoMEvent event : somEvents) {
            Properties domainProps = event.resourceProperties;
            // Without properties or a domain name there is nothing to match the deletes on, so the
            // event is skipped.
            String domainName = domainProps == null ? null : (String) domainProps.get("DOMAIN_NETBIOS_NAME");
            if (domainName == null) {
                continue;
            }
            try {
                // Both deletes share one try: if the ADDomainToSync delete fails, ADChangeSummary
                // is left as it is and only the warning is logged.
                for (String tableName : new String[]{"ADDomainToSync", "ADChangeSummary"}) {
                    DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
                    deleteQuery.setCriteria(new Criteria(Column.getColumn(tableName, "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
                    SyMUtil.getPersistence().delete(deleteQuery);
                }
                logger.log(Level.INFO, "Domain {0} removed from the AD update scope", domainName);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Cannot remove the domain " + domainName + " from the AD update scope", ex);
            }
        }
    }
}
