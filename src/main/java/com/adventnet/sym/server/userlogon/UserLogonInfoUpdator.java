package com.adventnet.sym.server.userlogon;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.som.RequestConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the logons and logoffs that agents report (UserLogonDataProcessor) as the logon history that the user logon
 * reports read: one UserLogonInfo record per logon of a user on a computer, closed by the logoff, and the computer's
 * current logon (CurrentComputerLogon). The agent's parameter names are not held in the tree; this takes the columns'
 * names: USER_NAME and DOMAIN_NAME of the user (the computer's domain when no DOMAIN_NAME is given), LOGON_TIME and
 * LOGOFF_TIME (milliseconds), with the computer's RESOURCE_ID and CUSTOMER_ID.
 */
public class UserLogonInfoUpdator {

    private static final Logger LOGGER = Logger.getLogger("UserLogonTrackerLogger");

    /** Resource type of a user. */
    private static final int USER_RESOURCE_TYPE = 2;

    private static UserLogonInfoUpdator updator = null;

    public static synchronized UserLogonInfoUpdator getInstance() {
        if (updator == null) {
            updator = new UserLogonInfoUpdator();
        }
        return updator;
    }

    /**
     * A logon (LOGON_TIME) adds a record and makes it the computer's current logon; a logoff alone (LOGOFF_TIME)
     * closes the user's latest open record on the computer. An open record's LOGOFF_TIME is 0, as the reports read it. Data without a computer or a user is skipped.
     */
    public void updateUserLogonInfo(Properties props) throws Exception {
        Long computerID = toLong(props.get(RequestConstants.RESOURCE_ID.getCommonKey()));
        String userName = (String) props.get("USER_NAME");
        if (computerID == null || userName == null || userName.trim().isEmpty()) {
            LOGGER.log(Level.INFO, "User logon data without a computer or user skipped: {0}", props);
            return;
        }
        Row computerRow = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), computerID, QueryConstants.EQUAL)).getRow("Resource");
        if (computerRow == null) {
            LOGGER.log(Level.INFO, "User logon data of unknown computer {0} skipped", computerID);
            return;
        }
        String domain = (String) props.get("DOMAIN_NAME");
        if (domain == null || domain.trim().isEmpty()) {
            domain = (String) computerRow.get("DOMAIN_NETBIOS_NAME");
        }
        Long customerID = toLong(props.get("CUSTOMER_ID"));
        if (customerID == null) {
            customerID = (Long) computerRow.get("CUSTOMER_ID");
        }
        Long userID = getOrAddUserResource(userName.trim(), domain, customerID);
        Long logonTime = toLong(props.get("LOGON_TIME"));
        Long logoffTime = toLong(props.get("LOGOFF_TIME"));
        if (logonTime != null) {
            DataObject recordDO = SyMUtil.getPersistence().constructDataObject();
            Row record = new Row("UserLogonInfo");
            record.set("COMPUTER_RESOURCE_ID", computerID);
            record.set("USER_RESOURCE_ID", userID);
            record.set("LOGON_TIME", logonTime);
            record.set("LOGOFF_TIME", logoffTime == null ? 0L : logoffTime);
            recordDO.addRow(record);
            SyMUtil.getPersistence().add(recordDO);
            setCurrentLogon(computerID, (Long) record.get("RECORD_ID"));
        } else if (logoffTime != null) {
            Criteria open = new Criteria(Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID"), computerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("UserLogonInfo", "USER_RESOURCE_ID"), userID, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("UserLogonInfo", "LOGOFF_TIME"), 0L, QueryConstants.EQUAL));
            DataObject openDO = SyMUtil.getPersistence().get("UserLogonInfo", open);
            openDO.sortRows("UserLogonInfo", new SortColumn[]{new SortColumn(Column.getColumn("UserLogonInfo", "LOGON_TIME"), false)});
            Row latest = openDO.getFirstRow("UserLogonInfo");
            if (latest != null) {
                latest.set("LOGOFF_TIME", logoffTime);
                openDO.updateRow(latest);
                SyMUtil.getPersistence().update(openDO);
            }
        }
    }

    private Long getOrAddUserResource(String userName, String domain, Long customerID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), userName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), USER_RESOURCE_TYPE, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, false));
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        DataObject userDO = SyMUtil.getPersistence().get("Resource", criteria);
        if (!userDO.isEmpty()) {
            return (Long) userDO.getFirstRow("Resource").get("RESOURCE_ID");
        }
        long now = System.currentTimeMillis();
        Row userRow = new Row("Resource");
        userRow.set("NAME", userName);
        userRow.set("DOMAIN_NETBIOS_NAME", domain);
        userRow.set("RESOURCE_TYPE", USER_RESOURCE_TYPE);
        userRow.set("CUSTOMER_ID", customerID);
        userRow.set("DB_ADDED_TIME", now);
        userRow.set("DB_UPDATED_TIME", now);
        userDO.addRow(userRow);
        SyMUtil.getPersistence().add(userDO);
        return (Long) userRow.get("RESOURCE_ID");
    }

    private void setCurrentLogon(Long computerID, Long recordID) throws Exception {
        DataObject currentDO = SyMUtil.getPersistence().get("CurrentComputerLogon", new Criteria(Column.getColumn("CurrentComputerLogon", "COMPUTER_RESOURCE_ID"), computerID, QueryConstants.EQUAL));
        Row current = currentDO.getRow("CurrentComputerLogon");
        if (current == null) {
            current = new Row("CurrentComputerLogon");
            current.set("COMPUTER_RESOURCE_ID", computerID);
            current.set("RECORD_ID", recordID);
            currentDO.addRow(current);
            SyMUtil.getPersistence().add(currentDO);
        } else {
            current.set("RECORD_ID", recordID);
            currentDO.updateRow(current);
            SyMUtil.getPersistence().update(currentDO);
        }
    }

    private static Long toLong(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return Long.valueOf(value.toString().trim());
    }
}
