/*
 * Takes the domain name from the text after the task prefix in the task name and the customer from
 * customerID, then checks the database for a managed domain of that name. A domain that is managed
 * again is left untouched; otherwise its rows and client data folder go first, and the customer's
 * master meta data is generated last. Whatever happens, the scheduler named in the task properties
 * is removed in the finally block.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one-time cleanup of a domain that left the scope of management, scheduled (by the server's
 * start and by UnmanagedDomainCleanupListener) as UnmanagedDomainCleanupTask_domain for the
 * customer (customerID). When the domain is still not managed, its meta data (MetaDataParams), its
 * master repository entry (MasterRepository, meta-data.xml) and its folder under the customer's
 * client data (domains/domain) are removed and the customer's master meta data is generated again.
 * The once-only schedule is removed afterwards.
 */
public class UnmanagedDomainCleanupTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    private static final String TASK_PREFIX = "UnmanagedDomainCleanupTask_";

    @Override
    public void executeTask(Properties taskProps) {
        // getProperty finds only String values, so the default reads the raw value for any other
        // type; with no taskName at all the default is the text "null", which fails the prefix
        // check below.
        String taskName = taskProps.getProperty("taskName", String.valueOf(taskProps.get("taskName")));
        Object customer = taskProps.get("customerID");
        if (taskName == null || !taskName.startsWith(TASK_PREFIX) || customer == null) {
            LOGGER.log(Level.WARNING, "UnmanagedDomainCleanupTask: no domain or customer in {0}", taskProps);
            return;
        }
        // For "UnmanagedDomainCleanupTask_CORP" this gives the domain name "CORP".
        String domainName = taskName.substring(TASK_PREFIX.length());
        // Parsing the value's text accepts a Long, an Integer or a numeric String for the
        // customer.
        Long customerID = Long.valueOf(String.valueOf(customer));
        try {
            // The check is made when the task runs, not when it was scheduled, so a domain brought
            // back under management in between keeps all its data.
            if (isManagedDomain(domainName, customerID)) {
                LOGGER.log(Level.INFO, "UnmanagedDomainCleanupTask: domain {0} of customer {1} is managed again; nothing removed", new Object[]{domainName, customerID});
            } else {
                DeleteQuery metaQuery = new DeleteQueryImpl("MetaDataParams");
                // The false argument makes the domain name match case-insensitive here, while the
                // MasterRepository criteria below compare REPOSITORY_NAME with its case as given.
                metaQuery.setCriteria(new Criteria(Column.getColumn("MetaDataParams", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false)
                        .and(new Criteria(Column.getColumn("MetaDataParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
                SyMUtil.getPersistence().delete(metaQuery);
                DeleteQuery repoQuery = new DeleteQueryImpl("MasterRepository");
                repoQuery.setCriteria(new Criteria(Column.getColumn("MasterRepository", "REPOSITORY_NAME"), domainName, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("MasterRepository", "REPOSITORY_FILE_NAME"), "meta-data.xml", QueryConstants.EQUAL))
                        .and(new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
                SyMUtil.getPersistence().delete(repoQuery);
                // Lowercasing with Locale.ROOT gives the same folder name on any default locale;
                // for example, "CORP" becomes domains/corp under the customer's client data
                // directory.
                String domainDir = DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "domains" + File.separator + domainName.toLowerCase(Locale.ROOT);
                // A domain that never had a folder is skipped rather than passed to
                // deleteDirectory.
                if (ApiFactory.getFileAccessAPI().isFileExists(domainDir)) {
                    ApiFactory.getFileAccessAPI().deleteDirectory(domainDir);
                }
                // This step runs after the deletions, so the master meta data is built without the
                // removed domain's entries.
                DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
                LOGGER.log(Level.INFO, "UnmanagedDomainCleanupTask: data of unmanaged domain {0} of customer {1} removed", new Object[]{domainName, customerID});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "UnmanagedDomainCleanupTask: cleanup of domain " + domainName + " of customer " + customerID + " failed", ex);
        } finally {
            // The scheduler is removed even when the cleanup threw or the domain was managed
            // again, so a failed cleanup stays logged but is not scheduled again here.
            Object schedulerName = taskProps.get("schedulerName");
            if (schedulerName != null) {
                ApiFactoryProvider.getSchedulerAPI().removeScheduler(String.valueOf(schedulerName));
            }
        }
    }

    /**
     * A domain counts as managed only when a Resource of the customer with that name, in any case,
     * has a ManagedDomain row; the inner join drops resources without one.
     */
    private boolean isManagedDomain(String domainName, Long customerID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        return !SyMUtil.getPersistence().get(query).isEmpty();
    }
}
