package com.me.dc.dpodashboard.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The counts of the data protection dashboard, from the computers' inventory, for the customer of
 * the request (every customer when none is chosen). Each count is of computers, as the inventory
 * reports the dashboard leads to list them; a count that cannot be read is 0.
 */
public class DPODashboardCoreUtil {

    private static final Logger LOGGER = Logger.getLogger("SecurityLogger");

    /** Computers whose Windows firewall has the standard, domain or public profile disabled (the firewall report's "windowsOnly"). */
    public static int getWindowsFWCount() {
        Criteria disabled = new Criteria(Column.getColumn("InvWindowsFirewallStatus", "STANDARD_PROFILE_STATUS"), "Disabled", QueryConstants.EQUAL, false)
                .or(new Criteria(Column.getColumn("InvWindowsFirewallStatus", "DOMAIN_PROFILE_STATUS"), "Disabled", QueryConstants.EQUAL, false))
                .or(new Criteria(Column.getColumn("InvWindowsFirewallStatus", "PUBLIC_PROFILE_STATUS"), "Disabled", QueryConstants.EQUAL, false));
        return countComputers("InvWindowsFirewallStatus", "COMPUTER_ID", disabled);
    }

    /** Computers with a firewall whose protection is disabled (the firewall report's "externalOnly"). */
    public static int getExternalFWCount() {
        return countComputers("InvFirewallStatus", "COMPUTER_ID", new Criteria(Column.getColumn("InvFirewallStatus", "PROTECTION_STATUS"), "Disabled", QueryConstants.EQUAL, false));
    }

    /** Computers with a BitLocker volume that is not fully encrypted. */
    public static int getBitlockerCount() {
        return countComputers("InvBitlockerStatus", "COMPUTER_ID", new Criteria(Column.getColumn("InvBitlockerStatus", "ENCRYPTION_STATUS"), "Fully Encrypted", QueryConstants.NOT_EQUAL, false));
    }

    /** Computers running an operating system or service pack of the end-of-life lists; either list may be null. */
    public static int getEOLCount(String[] osList, String[] serviceList) {
        Criteria eol = null;
        if (osList != null && osList.length > 0) {
            eol = new Criteria(Column.getColumn("Computer", "OS_NAME"), osList, QueryConstants.IN, false);
        }
        if (serviceList != null && serviceList.length > 0) {
            Criteria servicePack = new Criteria(Column.getColumn("Computer", "SERVICE_PACK"), serviceList, QueryConstants.IN, false);
            eol = eol == null ? servicePack : eol.or(servicePack);
        }
        return eol == null ? 0 : countComputers("Computer", "RESOURCE_ID", eol);
    }

    /**
     * The computers with an enabled local account that needs no password
     * ("passwordNotRequiredCount") and with one whose password never expires
     * ("passwordNeverExpiresCount").
     */
    public static HashMap getUserAccessControl() {
        HashMap<String, Integer> userAccessControl = new HashMap<String, Integer>();
        Criteria enabledLocal = new Criteria(Column.getColumn("InvSystemUsers", "IS_LOCAL_ACCOUNT"), true, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("InvSystemUsers", "IS_DISABLED"), true, QueryConstants.NOT_EQUAL));
        userAccessControl.put("passwordNotRequiredCount", countComputers("InvSystemUsers", "COMPUTER_ID",
                enabledLocal.and(new Criteria(Column.getColumn("InvSystemUsers", "IS_PASSWORD_REQUIRED"), false, QueryConstants.EQUAL))));
        userAccessControl.put("passwordNeverExpiresCount", countComputers("InvSystemUsers", "COMPUTER_ID",
                enabledLocal.and(new Criteria(Column.getColumn("InvSystemUsers", "PASSWORD_EXPIRES"), false, QueryConstants.EQUAL))));
        return userAccessControl;
    }

    /** The computers that share folders on the network, leaving out the hidden ("$") administrative shares ("sharedFoldersCount"). */
    public static HashMap getDataAccessControl() {
        HashMap<String, Integer> dataAccessControl = new HashMap<String, Integer>();
        dataAccessControl.put("sharedFoldersCount", countComputers("InvShares", "COMPUTER_ID",
                new Criteria(Column.getColumn("InvShares", "NAME"), "$", QueryConstants.ENDS_WITH).negate()));
        return dataAccessControl;
    }

    /** Adds the number of prohibited software ("prohibitedSWCount") from the customers' inventory summary. */
    public static void getProhibitedSoftwareCountDetails(Map details) {
        int prohibitedCount = 0;
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria criteria = customerID == null ? null : new Criteria(Column.getColumn("InvCompleteSummary", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            DataObject summaryDO = SyMUtil.getPersistence().get("InvCompleteSummary", criteria);
            for (Iterator rows = summaryDO.getRows("InvCompleteSummary"); rows.hasNext(); ) {
                Object count = ((Row) rows.next()).get("PROHIBITED_SW");
                prohibitedCount += count == null ? 0 : ((Number) count).intValue();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Prohibited software count not read", ex);
        }
        details.put("prohibitedSWCount", prohibitedCount);
    }

    /** Computers on which USB devices were used (InvUSBDeviceEvents). */
    public static int getUSBCount() {
        return countComputers("InvUSBDeviceEvents", "RESOURCE_ID", null);
    }

    /** The distinct computers (computerColumn of the table) of the request's customer with rows meeting the criteria. */
    private static int countComputers(String tableName, String computerColumn, Criteria criteria) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addJoin(new Join(tableName, "Resource", new String[]{computerColumn}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (customerID != null) {
                Criteria customer = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                criteria = criteria == null ? customer : criteria.and(customer);
            }
            query.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Set<Object> computers = new HashSet<Object>();
            for (Iterator rows = dataObject.getRows(tableName); rows.hasNext(); ) {
                computers.add(((Row) rows.next()).get(computerColumn));
            }
            return computers.size();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Count of " + tableName + " not read", ex);
            return 0;
        }
    }
}
