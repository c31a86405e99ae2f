package com.adventnet.sym.server.userlogon;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User logon tracking of the product: the reports' UserLogonUtil (settings, enabling) with turning
 * the tracking off on the domains' agents and the purge of the logon history (UserLogonInfo).
 */
public class UserLogonUtil extends com.me.dc.reports.core.UserLogonUtil {

    private static Logger logger = Logger.getLogger("UserLogonTrackerLogger");

    private static UserLogonUtil userLogonUtil = null;

    public static synchronized UserLogonUtil getInstance() {
        if (userLogonUtil == null) {
            userLogonUtil = new UserLogonUtil();
        }
        return userLogonUtil;
    }

    /**
     * Tells the agents of every domain of the customer to track logons, as the reports'
     * UserLogonUtil does; a failure is logged here rather than thrown, as the product's callers
     * (license handlers, the DLP metadata API) go on without the tracking.
     */
    @Override
    public void enableUserLogonTracking(Long customerID) {
        try {
            super.enableUserLogonTracking(customerID);
        } catch (DCAPIException ex) {
            logger.log(Level.WARNING, "Exception while enabling user logon tracking of customer " + customerID, ex);
        }
    }

    /** Tells the agents of every domain of the customer to stop tracking logons (metadata UserLogonTracking DISABLED). */
    public void disableUserLogonTracking(Long customerID) {
        try {
            List domains = SoMUtil.getInstance().getAllManagedDomains(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            if (domains == null || domains.isEmpty()) {
                return;
            }
            Set<String> domainNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            for (Object domain : domains) {
                String domainName = (String) ((Properties) domain).get("DOMAIN_NETBIOS_NAME");
                DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam("UserLogonTracking", "DISABLED", domainName, customerID);
                domainNames.add(domainName);
            }
            DCMetaDataUtil.getInstance().generateMetaData(new DcMetaDataObject(customerID, domainNames, Boolean.TRUE, Boolean.TRUE, new String[]{"UserLogonTracking"}, "USER_LOGON"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while disabling user logon tracking of customer " + customerID, ex);
        }
    }

    /**
     * At the start of the server, keeps the logon history of every customer that tracks logons
     * within its history period (ADUserLogonConfig.USER_LOGON_HISTORY days); a period of 0 keeps
     * everything. Failures are logged per customer.
     */
    public void enableUserLogonScheduler() {
        try {
            Iterator rows = SyMUtil.getPersistence().get("CustomerInfo", (Criteria) null).getRows("CustomerInfo");
            while (rows.hasNext()) {
                Long customerID = (Long) ((Row) rows.next()).get("CUSTOMER_ID");
                try {
                    if (isUserLogonEnabled(customerID)) {
                        int historyDays = getUserLogonHistory(customerID);
                        if (historyDays > 0) {
                            cleanUserLogonHistory(customerID, historyDays);
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception while keeping the logon history period of customer " + customerID, ex);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while keeping the logon history periods", ex);
        }
    }

    /** Turns the tracking off for every customer. */
    public void disableUserLogonTracking() {
        try {
            Iterator rows = SyMUtil.getPersistence().get("CustomerInfo", (Criteria) null).getRows("CustomerInfo");
            while (rows.hasNext()) {
                disableUserLogonTracking((Long) ((Row) rows.next()).get("CUSTOMER_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while disabling user logon tracking", ex);
        }
    }

    /** When the customer's tracking started (ADUserLogonConfig.LOGON_TRACKING_START_TIME); 0 when it never did. */
    public long getDataAvailableFromTime(Long customerID) {
        try {
            DataObject settings = getUserLogonSettings(customerID);
            Row row = settings == null ? null : settings.getRow("ADUserLogonConfig");
            if (row != null && row.get("LOGON_TRACKING_START_TIME") != null) {
                return ((Number) row.get("LOGON_TRACKING_START_TIME")).longValue();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the logon tracking start of customer " + customerID, ex);
        }
        return 0L;
    }

    /** Deletes the customer's logon records older than the history period (days). */
    public void cleanUserLogonHistory(Long customerID, int historyDays) {
        cleanOldUserLogonHistory(customerID, System.currentTimeMillis() - historyDays * 24L * 60 * 60 * 1000);
    }

    /** Deletes the customer's logon records that began before the time. */
    public void cleanUserLogonHistory(Long customerID, Long beforeTime) {
        cleanOldUserLogonHistory(customerID, beforeTime);
    }

    /** Deletes the customer's logon records (UserLogonInfo of its computers) that began before the time. */
    public void cleanOldUserLogonHistory(Long customerID, long beforeTime) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UserLogonInfo"));
            query.addJoin(new Join("UserLogonInfo", "Resource", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("UserLogonInfo", "RECORD_ID"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("UserLogonInfo", "LOGON_TIME"), beforeTime, com.adventnet.ds.query.QueryConstants.LESS_THAN)));
            List recordIDs = com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get(query).getRows("UserLogonInfo"), "RECORD_ID");
            if (!recordIDs.isEmpty()) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("UserLogonInfo", "RECORD_ID"), recordIDs.toArray(), QueryConstants.IN));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while purging the logon history of customer " + customerID, ex);
        }
    }
}
