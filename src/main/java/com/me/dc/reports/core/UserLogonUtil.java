/*
 * Reads, seeds and updates the per-customer user logon tracking configuration row in
 * ADUserLogonConfig, and counts stored logon records. getUserLogonSettings inserts a default row
 * through addUserLogonConfigRow when none exists and then calls enableUserLogonTracking, so
 * isUserLogonEnabled and getUserLogonHistory, which both read through it, can write to the
 * database. updateUserLogonSettings applies a settings map, toggles the power report, and on an
 * enabled/disabled change drives tracking metadata, history cleanup, UI messages and event log
 * entries. The class has no instance fields, so the shared instance carries no state between
 * calls.
 */
package com.me.dc.reports.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.adventnet.sym.webclient.reports.SYMReportUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class UserLogonUtil  {
    
    private static Logger logger = Logger.getLogger("UserLogonTrackerLogger");
    private static UserLogonUtil userLogonUtil=null;
    /**
     * Creates the instance on the first call without synchronization; because there are no
     * instance fields, every instance behaves the same.
     */
    public static UserLogonUtil getInstance()
    {
        if(userLogonUtil == null)
        {
            userLogonUtil = new UserLogonUtil();
        }
        return userLogonUtil;
    }
    
    /**
     * Returns null for a null customer ID; otherwise returns the customer's config rows, inserting
     * a default row first when the query finds none.
     */
    public DataObject getUserLogonSettings(Long customerID) throws DataAccessException, DCAPIException{
        DataObject dataObject=null;
        if(customerID!=null){
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADUserLogonConfig"));
            query.addSelectColumn(Column.getColumn("ADUserLogonConfig", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADUserLogonConfig", "CUSTOMER_ID"), customerID,QueryConstants.EQUAL);
            query.setCriteria(criteria);
            dataObject = SyMUtil.getPersistence().get(query);
            // The returned object on this path is the result of the insert, not a fresh query, and
            // tracking metadata is enabled only after the row is stored.
            if(dataObject.isEmpty()){
                dataObject=addUserLogonConfigRow(customerID);
                enableUserLogonTracking(customerID);
            }
        }
        return dataObject;
    }
    /**
     * Writes UserLogonTracking=ENABLED as metadata for each managed domain of the customer, keyed
     * by its NetBIOS name, then generates metadata once for the collected set of names. A
     * SyMException from either step is logged and rethrown as a DCAPIException with status 500.
     */
    public void enableUserLogonTracking(Long customerID) throws DCAPIException {
        try {
            String mdParamName = "UserLogonTracking";
            String mdParamValue = "ENABLED";
            Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
            List domainList = SoMUtil.getInstance().getAllManagedDomains(custCriteria);
            // With no managed domains, nothing is written and no metadata is generated, so the
            // call quietly succeeds.
            if (domainList == null || domainList.isEmpty()) {
                return;
            }
            int size = domainList.size();
            // The case-insensitive set merges names that differ only in case: "CORP" and "corp"
            // give one entry to generateMetaData, though addOrUpdateMetaDataParam still runs once
            // for each list entry.
            Set<String> domainNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            for (int s = 0; s < size; s++) {
                Properties domainProp = (Properties) domainList.get(s);
                String domainName = (String) domainProp.get("DOMAIN_NETBIOS_NAME");
                DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam(mdParamName, mdParamValue, domainName,customerID);
                domainNames.add(domainName);
            }
            DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, domainNames, Boolean.TRUE, Boolean.TRUE, new String[]{"UserLogonTracking"},"USER_LOGON");
            DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
        } catch (SyMException ex) {
            logger.log(Level.WARNING, "Caught exception while enabling user logon tracking. ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, com.me.dc.common.api.response.DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
        }
    }
    /**
     * Null and -1 return false without a query; any other ID goes through getUserLogonSettings and
     * may create the config row as a side effect.
     */
    public boolean isUserLogonEnabled(Long customerID) throws DataAccessException, DCAPIException{
        boolean isEnabled = false;
        if(customerID!=null && customerID!=-1){
            DataObject userLogonSettingsDO = getUserLogonSettings(customerID);
            Row userLogonSettingsRow = userLogonSettingsDO.getRow("ADUserLogonConfig");
            if(userLogonSettingsRow!=null){
                isEnabled = (Boolean)userLogonSettingsRow.get("IS_ENABLED");
            }
        }
        return isEnabled;
    }
    /**
     * Returns 0 for a null customer; unlike isUserLogonEnabled, -1 is not filtered out and is
     * passed to getUserLogonSettings. A DataAccessException is logged and rethrown as a
     * DCAPIException with status 500.
     */
    public int getUserLogonHistory(Long customerID) throws DCAPIException{
        int noOfDays = 0;
        try {
            if(customerID!=null){
                DataObject userLogonSettingsDO = getUserLogonSettings(customerID);
                Row userLogonSettingsRow = userLogonSettingsDO.getRow("ADUserLogonConfig");
                noOfDays = (Integer)userLogonSettingsRow.get("USER_LOGON_HISTORY");
            }
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE,"Exception occured while retrieving the data in getUserLogonHistory ",dae);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, com.me.dc.common.api.response.DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
        }
        return noOfDays;
    }
    /**
     * Sets only the tracking start time and customer ID on the new row, stores it through update,
     * and hides the "user logon report not enabled" message for that customer.
     */
    public DataObject addUserLogonConfigRow(Long customerID) throws DataAccessException{
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row userLogonSettings = new Row("ADUserLogonConfig");
        userLogonSettings.set("LOGON_TRACKING_START_TIME", System.currentTimeMillis());
        userLogonSettings.set("CUSTOMER_ID", customerID);
        dataObject.addRow(userLogonSettings);
        dataObject = SyMUtil.getPersistence().update(dataObject);
        MessageProvider.getInstance().hideMessage("USER_LOGON_REP_NOT_ENABLE",customerID);
        return dataObject;
    }
    /**
     * Adds the row count of UserLogonInfo to that of ADUserLogonInfo, each joined to Resource on
     * COMPUTER_RESOURCE_ID and limited to the customer; for example 5 matching UserLogonInfo rows
     * and 3 ADUserLogonInfo rows give 8. Null or -1 returns 0, and any exception is logged and
     * rethrown as a DCAPIException with status 500.
     */
    public int getUserLogonCount(Long customerID) throws DCAPIException{
        int count=0;
        try {
            if(customerID!=null && customerID!=-1){
                SelectQuery userLogonQuery = new SelectQueryImpl(Table.getTable("UserLogonInfo"));
                Join computerResourceJoin = new Join("UserLogonInfo", "Resource", new String[]{"COMPUTER_RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                userLogonQuery.addJoin(computerResourceJoin);
                Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                Boolean isAdmin = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
                Criteria userCriteria = null;
                // Users without the All_Managed_Computer role see only resources mapped to their
                // login through UserResourceMapping.
                if (!isAdmin) {
                    userLogonQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                }
                if(userCriteria!=null){
                    custCriteria= custCriteria.and(userCriteria);
                }
                userLogonQuery.setCriteria(custCriteria);
                count = DBUtil.getRecordCount(userLogonQuery, "UserLogonInfo", "RECORD_ID");
                // The second query reuses the variables but builds its criteria from the customer
                // alone, so the login-based restriction applies only to the UserLogonInfo count.
                userLogonQuery = new SelectQueryImpl(Table.getTable("ADUserLogonInfo"));
                computerResourceJoin = new Join("ADUserLogonInfo", "Resource", new String[]{"COMPUTER_RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                userLogonQuery.addJoin(computerResourceJoin);
                userLogonQuery.setCriteria(custCriteria);
                count = count + DBUtil.getRecordCount(userLogonQuery, "ADUserLogonInfo", "RECORD_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception occured while retrieving the data in isUserLogonEnabled ",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, com.me.dc.common.api.response.DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
        }
        return count;
    }
    /**
     * Returns true only when every step finishes; any exception, including a bad map value, is
     * logged and yields false. The map must hold a Boolean "enableUserLogonReport", a numeric
     * String "userLogonHistoryPeriod" and a Boolean "enablePowerReport".
     */
    public boolean updateUserLogonSettings(Map userLogonSettings, Long customerId){
        boolean updatestatus = false;
        try {
            Boolean userLogonOption = (Boolean) userLogonSettings.get("enableUserLogonReport");
            // A non-numeric period throws NumberFormatException here, before the power report is
            // toggled, so nothing is changed.
            Integer historyPeriod = Integer.valueOf((String) userLogonSettings.get("userLogonHistoryPeriod"));
            Boolean enablePowerReport = (Boolean) userLogonSettings.get("enablePowerReport");
            Long currentTime = System.currentTimeMillis();
            String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // The power report is toggled before the config row is read or saved, so its change
            // stays in place even if a later step fails.
            PowerHistoryHandler.getInstance().togglePowerReport(enablePowerReport,customerId,userName);
            Persistence persistence = SyMUtil.getPersistence();
            Criteria custCriteria = new Criteria(Column.getColumn("ADUserLogonConfig", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject dataObject = persistence.get("ADUserLogonConfig", custCriteria);
            // When no config row exists yet, the row is inserted with the requested values and
            // tracking metadata is generated only if the report is being saved as enabled. No
            // event is logged and no message is hidden or shown on this path.
            if (dataObject.isEmpty()) {
                Row userlogonconfigrow = new Row("ADUserLogonConfig");
                userlogonconfigrow.set("IS_ENABLED", userLogonOption);
                userlogonconfigrow.set("USER_LOGON_HISTORY", historyPeriod);
                userlogonconfigrow.set("LOGON_TRACKING_START_TIME", currentTime);
                userlogonconfigrow.set("CUSTOMER_ID", customerId);
                dataObject.addRow(userlogonconfigrow);
                persistence.add(dataObject);
                if (Boolean.TRUE.equals(userLogonOption)) {
                    enableUserLogonTracking(customerId);
                }
            } else {
                // On this path the previous enabled flag and history period are read before being
                // overwritten, so the steps below can compare old against new.
                Row userlogonconfigrow = dataObject.getRow("ADUserLogonConfig");
                Boolean existingUserLogonOption = (Boolean) userlogonconfigrow.get("IS_ENABLED");
                Integer existingUserLogonHistory = (Integer) userlogonconfigrow.get("USER_LOGON_HISTORY");
                userlogonconfigrow.set("IS_ENABLED", userLogonOption);
                userlogonconfigrow.set("USER_LOGON_HISTORY", historyPeriod);
                // XOR on the unboxed flags is true only when the enabled state changes; when it
                // turns on, the start time is reset and domain metadata is enabled before the row
                // is saved.
                if (existingUserLogonOption ^ userLogonOption) {
                    if (userLogonOption) {
                        userlogonconfigrow.set("LOGON_TRACKING_START_TIME", currentTime);
                        enableUserLogonTracking(customerId);
                    }
                }
                dataObject.updateRow(userlogonconfigrow);
                persistence.update(dataObject);
                // Turning tracking off happens after the row is saved: tracking is disabled,
                // history is cleaned up to the current time and the "not enabled" message is shown
                // again.
                if (existingUserLogonOption ^ userLogonOption) {
                    if (!userLogonOption) {
                        com.adventnet.sym.server.userlogon.UserLogonUtil.getInstance().disableUserLogonTracking(customerId);
                        com.adventnet.sym.server.userlogon.UserLogonUtil.getInstance().cleanUserLogonHistory(customerId, Long.valueOf(System.currentTimeMillis()));
                        com.adventnet.sym.server.userlogon.UserLogonUtil.getInstance().cleanOldUserLogonHistory(customerId, System.currentTimeMillis());
                        MessageProvider.getInstance().unhideMessage("USER_LOGON_REP_NOT_ENABLE",customerId);
                    } else {
                        MessageProvider.getInstance().hideMessage("USER_LOGON_REP_NOT_ENABLE",customerId);
                        // When tracking turns on, the workgroup message is shown or hidden
                        // according to SYMReportUtil.userlogonRepCheck for this customer.
                        Boolean isOldRepHandlingReqd = SYMReportUtil.userlogonRepCheck(customerId);
                        if (isOldRepHandlingReqd) {
                            MessageProvider.getInstance().unhideMessage("USER_LOGON_REP_FOR_WORKGROUP",customerId);
                        } else {
                            MessageProvider.getInstance().hideMessage("USER_LOGON_REP_FOR_WORKGROUP",customerId);
                        }
                    }
                }
                // Only a shorter period trims history: changing from 90 to 30 days cleans with 30,
                // while changing from 30 to 90 does nothing.
                if (existingUserLogonHistory > historyPeriod) {
                    com.adventnet.sym.server.userlogon.UserLogonUtil.getInstance().cleanUserLogonHistory(customerId, historyPeriod.intValue());
                }
                String userLogonReportEnabledI18N = "dc.reports.userLogon_reports_enabled";
                String userLogonReportDisabledI18N = "dc.reports.userLogon_reports_disabled";
                // Event 797 is logged when tracking turns on and 798 when it turns off; saving
                // with an unchanged flag logs no event.
                if (!existingUserLogonOption && userLogonOption) {
                    DCEventLogUtil.getInstance().addEvent(797, userName, null, userLogonReportEnabledI18N, "", true,customerId);
                } else if (existingUserLogonOption && !userLogonOption) {
                    DCEventLogUtil.getInstance().addEvent(798, userName, null, userLogonReportDisabledI18N, "", true,customerId);
                }
            }
            updatestatus = true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating UserLogon Report Settings ", e);
        }
        return updatestatus;
    }
}
