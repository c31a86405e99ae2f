/*
 * Keeps the ADDomainToSync table and the "ADUpdateScheduler" job in step with the domain events
 * passed in as SoMEvent arrays. Each handler reads DOMAIN_NETBIOS_NAME and IS_AD_DOMAIN from an
 * event's properties and then calls addDomainToSync or removeDomainFromSync. Those helpers write
 * the domain's enabled state through ADUpdateScopeProvider, then re-read the list of enabled
 * domains to decide whether the scheduler should run. domainsUpdated can instead wipe the table
 * and rebuild it from every managed AD domain. Scope and persistence exceptions are logged inside
 * the helpers and not rethrown, so the event loops carry on.
 */
package com.me.uems.patch_mgmt.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.activedir.provider.ADUpdateScopeProvider;
import com.me.devicemanagement.framework.server.admin.DomainListener;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PMPSoMADListenerImpl implements DomainListener {

    /**
     * Only the warnings for null event properties go here; errors from the helpers go to a logger
     * named after this class.
     */
    private static Logger somLogger = Logger.getLogger("SoMLogger");

    @Override
    public void domainsAdded(SoMEvent[] somEvents) {
        for (int i = 0; i < somEvents.length; i++) {
            SoMEvent e = somEvents[i];
            Properties domainProps = e.resourceProperties;
            // A null resourceProperties skips only that event, so the remaining events in the
            // array are still handled. The other handlers do the same.
            if (domainProps == null) {
                SyMLogger.warning(somLogger, "SoMAdSyncListener", "domainsUpdated", "SoMEvent.resourceProperties is set as null " + e);
                continue;
            }
            String isADDomain = domainProps.getProperty("IS_AD_DOMAIN");
            // The check is case-sensitive, so "TRUE" or a missing flag leaves the event ignored.
            // Inside this branch the scheduler is enabled even when the NetBIOS name is null and
            // nothing was added to the scope.
            if (isADDomain != null && isADDomain.equals("true")) {
                String domainName = (String) domainProps.get("DOMAIN_NETBIOS_NAME");
                if (domainName != null) {
                    addDomainToSync(domainName);
                }
                if (!isADSyncSchedulerEnabled()) {
                    enableOrDisableADScheduler(Boolean.TRUE);
                }
            }
        }
    }

    private Boolean isADSyncSchedulerEnabled() {
        Boolean isEnabled = com.adventnet.sym.server.util.SyMUtil.getADSchedulersettings("IS_SCHEDULER_ENABLE");
        return isEnabled;
    }

    /**
     * The stored IS_SCHEDULER_ENABLE setting is written before the scheduler state is changed, so
     * both record the same value; value is unboxed, and both branches name the same job.
     */
    private void enableOrDisableADScheduler(Boolean value) {
        com.adventnet.sym.server.util.SyMUtil.updateADSchedulersettings("IS_SCHEDULER_ENABLE", value);
        if (value) {
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), "ADUpdateScheduler");
        } else {
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), "ADUpdateScheduler");
        }
    }

    @Override
    public void domainsDeleted(SoMEvent[] somEvents) {
        // Removal does not depend on IS_AD_DOMAIN, so any deleted domain with a NetBIOS name is
        // disabled in the scope.
        for (int i = 0; i < somEvents.length; i++) {
            SoMEvent e = somEvents[i];
            Long resourceId = e.resourceID;
            Properties domainProps = e.resourceProperties;
            if (domainProps == null) {
                SyMLogger.warning(somLogger, "SoMAdSyncListener", "domainsDeleted", "SoMEvent.resourceProperties is set as null for resourceId: " + resourceId + " for the somevent: " + e);
                continue;
            }
            String domainName = domainProps.getProperty("DOMAIN_NETBIOS_NAME");
            if (domainName != null) {
                removeDomainFromSync(domainName);
            }
        }
    }

    @Override
    public void domainsUpdated(SoMEvent[] somEvents) {
        for (int i = 0; i < somEvents.length; i++) {
            SoMEvent e = somEvents[i];
            Long resourceId = e.resourceID;
            Properties domainProps = e.resourceProperties;
            if (domainProps == null) {
                SyMLogger.warning(somLogger, "SoMAdSyncListener", "domainsUpdated", "SoMEvent.resourceProperties is set as null for resourceId: " + resourceId + " for the somevent: " + e);
                continue;
            }
            String domainName = domainProps.getProperty("DOMAIN_NETBIOS_NAME");
            String isADDomain = domainProps.getProperty("IS_AD_DOMAIN");
            // A domain not found as enabled triggers a full rebuild, whatever its IS_AD_DOMAIN
            // value; an enabled domain is removed only when its flag is exactly "false"; an
            // enabled domain flagged "true" or unflagged is left as is. Example: "CORP" is enabled
            // and arrives with "false", so it is removed, and if no enabled domain remains the
            // scheduler is switched off.
            if (domainName != null) {
                if (!isPresentInADDomainSync(domainName)) {
                    // The truncate must come first so rows for domains that are no longer managed
                    // do not survive the rebuild.
                    truncateDomainSync();
                    addAllDomainToSync();
                } else if (isADDomain != null && isADDomain.equals("false")) {
                    removeDomainFromSync(domainName);
                }
            }
        }
    }

    @Override
    public void domainsManaged(SoMEvent[] somEvents) {
        for (int i = 0; i < somEvents.length; i++) {
            SoMEvent e = somEvents[i];
            Long resourceId = e.resourceID;
            Properties domainProps = e.resourceProperties;
            if (domainProps == null) {
                SyMLogger.warning(somLogger, "SoMAdSyncListener", "domainsManaged", "SoMEvent.resourceProperties is set as null for resourceId: " + resourceId + " for the somevent: " + e);
                continue;
            }
            String domainName = domainProps.getProperty("DOMAIN_NETBIOS_NAME");
            String isADDomain = domainProps.getProperty("IS_AD_DOMAIN");
            // Adds only domains flagged IS_AD_DOMAIN "true" that are not already enabled in
            // scope, the same flag as domainsAdded.
            if ((domainName != null) && (isADDomain != null && isADDomain.equals("true")) && !isPresentInADDomainSync(domainName)) {
                addDomainToSync(domainName);
            }
        }
    }

    @Override
    public void domainsNotManaged(SoMEvent[] somEvents) {
        // This mirrors domainsDeleted: removal happens without checking IS_AD_DOMAIN.
        for (int i = 0; i < somEvents.length; i++) {
            SoMEvent e = somEvents[i];
            Long resourceId = e.resourceID;
            Properties domainProps = e.resourceProperties;
            if (domainProps == null) {
                SyMLogger.warning(somLogger, "SoMAdSyncListener", "domainsManaged", "SoMEvent.resourceProperties is set as null for resourceId: " + resourceId + " for the somevent: " + e);
                continue;
            }
            String domainName = domainProps.getProperty("DOMAIN_NETBIOS_NAME");
            if (domainName != null) {
                removeDomainFromSync(domainName);
            }
        }
    }

    /**
     * The scope row is written as enabled before the emptiness check, so that check normally sees
     * at least this domain. If the scope write throws, the scheduler step is skipped.
     */
    private void addDomainToSync(String domainName) {
        try {
            ADUpdateScopeProvider.getInstance().addOrUpdateADUpdateScope(domainName, 5001, true);
            if (!isADDomainSyncEmpty()) {
                enableOrDisableADScheduler(Boolean.TRUE);
            }
        } catch (SyMException ex) {
            Logger.getLogger(PMPSoMADListenerImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The domain is disabled first, then the scheduler is switched off only when no enabled domain
     * is left. Example: with "A" and "B" enabled, removing "A" leaves ["B"], so the scheduler
     * keeps running.
     */
    private void removeDomainFromSync(String domainName) {
        try {
            ADUpdateScopeProvider.getInstance().addOrUpdateADUpdateScope(domainName, 5001, false);
            if (isADDomainSyncEmpty()) {
                enableOrDisableADScheduler(Boolean.FALSE);
            }
        } catch (SyMException ex) {
            Logger.getLogger(PMPSoMADListenerImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A lookup failure returns FALSE, so it counts as "not empty". The add path then enables the
     * scheduler and the remove path leaves it unchanged.
     */
    private Boolean isADDomainSyncEmpty() {
        try {
            List domainsToSync = ADUpdateScopeProvider.getInstance().getDomainNamesFromADUpdateScope(Boolean.TRUE);
            if (domainsToSync.isEmpty()) {
                return Boolean.TRUE;
            }
        } catch (SyMException ex) {
            Logger.getLogger(PMPSoMADListenerImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Boolean.FALSE;
    }

    private void truncateDomainSync() {
        try {
            // No criteria is set, so the delete removes every row of the table.
            DeleteQuery dquery = new DeleteQueryImpl("ADDomainToSync");
            SyMUtil.getPersistence().delete(dquery);
        } catch (DataAccessException ex) {
            Logger.getLogger(PMPSoMADListenerImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each add repeats the emptiness check and may enable the scheduler again. Because the loop
     * sits inside the try, an exception on one domain stops the adds for the domains after it.
     */
    private void addAllDomainToSync() {
        try {
            List<String> domainNames = SoMADUtil.getInstance().getADManagedDomainNames();
            for (int i = 0; i < domainNames.size(); i++) {
                addDomainToSync(domainNames.get(i));
            }
        } catch (Exception ex) {
            Logger.getLogger(PMPSoMADListenerImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The default is TRUE, so a failed query reads as "present". domainsUpdated then skips its
     * rebuild and domainsManaged skips its add.
     */
    private Boolean isPresentInADDomainSync(String domainName) {
        Boolean isPresent = Boolean.TRUE;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ADDomainToSync"));
            Criteria domainCrit = new Criteria(Column.getColumn("ADDomainToSync", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
            // A row that exists but has IS_SCH_UPDATE_ENABLED false does not match, so a disabled
            // domain counts as absent.
            Criteria schCrit = new Criteria(Column.getColumn("ADDomainToSync", "IS_SCH_UPDATE_ENABLED"), true, QueryConstants.EQUAL);
            selectQuery.setCriteria(domainCrit.and(schCrit));
            selectQuery.addSelectColumn(new Column("ADDomainToSync", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                isPresent = false;
            }
        } catch (DataAccessException ex) {
            Logger.getLogger(PMPSoMADListenerImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return isPresent;
    }

}
