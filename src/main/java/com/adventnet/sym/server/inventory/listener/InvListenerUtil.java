/*
 * Static helpers that keep inventory data consistent after computers, users, technicians or custom
 * groups change. When computers go away, their rows are deleted from relation tables and the
 * per-application metering counts and per-license mapped counts are recomputed from the rows that
 * remain. For technicians, schedule e-mail, alert and alert-mail rows are replaced by copies of
 * another login's rows, or removed. For deleted users, their addresses are stripped from alert
 * settings. For custom groups, prohibited-software exclusion filters are rebuilt or deleted. Most
 * methods catch and log their own exceptions, so a normal return does not prove the work was
 * saved.
 */
package com.adventnet.sym.server.inventory.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.inventory.InvAlertsHandler;
import com.adventnet.sym.server.inventory.InvAutoUninstallSWUtils;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvProhibitedSWReqUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvSoMListenerImpl;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.inventory.InventoryConfigurationUtil;
import com.me.dc.inventory.constants.InvAlertConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvListenerUtil {

    /**
     * Logs under the name of InvSoMListenerImpl rather than this class, so messages from these
     * helpers appear in that listener's log category and follow its level settings.
     */
    private static Logger logger = Logger.getLogger(InvSoMListenerImpl.class.getName());

    /**
     * Marks the complete inventory summary as stale by writing the string "false" to
     * COMPLETE_SUMMARY_UPTODATE. Under MSP, only per-customer parameters are written, one for each
     * technician tied to the resource. Otherwise the global parameter is written, followed by one
     * parameter per non-admin technician. Any exception stops the loop and is only logged, and
     * writes already made are kept.
     */
    public static void updateInvSummaryParams(Long resourceID) {
        try {
            // The Boolean result is unboxed at the if below, so a null result would throw; the
            // catch logs it and nothing is marked.
            Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            List<Long> techIDS = null;
            if (isMSP) {
                // The customer is resolved from the same resource, so every technician row written
                // below is keyed under that one customer.
                techIDS = InvDBUtil.getMSPTechnicianIDS(resourceID);
                Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
                for (int j = 0; j < techIDS.size(); j++) {
                    InvDBUtil.addInvCustTechnicianParameter(customerID, techIDS.get(j), "COMPLETE_SUMMARY_UPTODATE", "false");
                }
            } else {
                InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
                techIDS = InvDBUtil.getNonAdminTechIDS(resourceID);
                for (int j = 0; j < techIDS.size(); j++) {
                    InvDBUtil.updateInvTechnicianParameter(techIDS.get(j), "COMPLETE_SUMMARY_UPTODATE", "false");
                }
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception while setting default client scan status", exp);
        }
    }

    /**
     * Recomputes SWM_DISCOVERED_COUNT in InvSWMeteringRulesSummary for the applications used on
     * the given computers, after those computers' usage rows are removed. Each count becomes the
     * number of usage rows left for that application definition. Summary rows for applications
     * with no usage rows left are deleted. The count query runs on a raw connection and a DataSet,
     * and the finally block closes both.
     */
    public static void regenerateSWMetering(List resourceIDs) {
        Connection connection = null;
        DataSet dataSet = null;
        // The affected application ids must be read before the next line deletes the usage rows.
        // Afterwards, the query would find nothing for these computers and the summary would never
        // be recalculated.
        List appdefids = InvListenerUtil.getAllModifiedAppDefIds(resourceIDs);
        InvListenerUtil.removeComputers("SystemAppDefUsageSummary", "RESOURCE_ID", resourceIDs);
        logger.log(Level.INFO, "going to re-generating software metering summary count if exists for " + resourceIDs);
        try {
            // With no affected applications, nothing is recomputed and the summary table is left
            // untouched.
            if (!appdefids.isEmpty()) {
                // Counts the remaining usage rows per application, limited to the affected ids.
                // For example, application 7 with rows for resources 1, 2 and 3 gives 2 once
                // resource 2's rows have been removed.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemAppDefUsageSummary"));
                Column resId = new Column("SystemAppDefUsageSummary","RESOURCE_ID");
                Column resCount = resId.count();
                resCount.setColumnAlias("MAPPED_COMPUTER_COUNT");
                Column appDefId = Column.getColumn("SystemAppDefUsageSummary", "APP_DEFINITION_ID");
                selectQuery.addSelectColumn(appDefId);
                selectQuery.addSelectColumn(resCount);
                selectQuery.addGroupByColumn(appDefId);
                Criteria criteria = new Criteria(new Column("SystemAppDefUsageSummary", "APP_DEFINITION_ID"), appdefids.toArray(), QueryConstants.IN);
                selectQuery.setCriteria(criteria);
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

                // Loads the current summary rows for the same applications; they are changed
                // inside this DataObject and saved in one call at the end.
                SelectQuery rulesSummarySQ = new SelectQueryImpl(Table.getTable("InvSWMeteringRulesSummary"));
                rulesSummarySQ.addSelectColumn(Column.getColumn("InvSWMeteringRulesSummary", "APP_DEFINITION_ID"));
                rulesSummarySQ.addSelectColumn(Column.getColumn("InvSWMeteringRulesSummary", "CUSTOMER_ID"));
                rulesSummarySQ.addSelectColumn(Column.getColumn("InvSWMeteringRulesSummary", "SWM_DISCOVERED_COUNT"));
                criteria = new Criteria(new Column("InvSWMeteringRulesSummary", "APP_DEFINITION_ID"), appdefids.toArray(), QueryConstants.IN);
                rulesSummarySQ.setCriteria(criteria);
                DataObject rulesSummaryDO = SyMUtil.getPersistence().get(rulesSummarySQ);

                // Maps each application id to its remaining count. The long key is autoboxed to
                // Long, so lookups with the Long read from a summary row match by value.
                Hashtable appIds = new Hashtable();
                if (dataSet != null) {
                    while (dataSet.next()) {
                        long appDefinitionId
                                = Long.parseLong(dataSet.getValue(1).toString());
                        int mappedCompCount
                                = Integer.parseInt(dataSet.getValue(2).toString());
                        appIds.put(appDefinitionId, mappedCompCount);
                    }
                }
                ArrayList idsToBeDel = new ArrayList();
                if (rulesSummaryDO != null && !rulesSummaryDO.isEmpty()) {
                    Iterator summaryIte = rulesSummaryDO.getRows("InvSWMeteringRulesSummary");
                    while (summaryIte.hasNext()) {
                    Row row = (Row) summaryIte.next();
                        if(row!=null){
                            Long sumAppId = (Long) row.get("APP_DEFINITION_ID");
                            Object count = appIds.get(sumAppId);
                            if (count != null) {
                                // The stored value is an Integer, so the cast unboxes it to int.
                                row.set("SWM_DISCOVERED_COUNT", (int) count);
                                rulesSummaryDO.updateRow(row);
                            } else {
                                // No usage rows remain for this application, so its summary row is
                                // queued for deletion instead of being set to zero.
                                idsToBeDel.add(sumAppId);
                            }
                        }
                    }
                }
                if (idsToBeDel.size() > 0) {
                    // Removes the queued rows from the loaded DataObject only; the database
                    // changes when the update below runs.
                    rulesSummaryDO.deleteRows("InvSWMeteringRulesSummary", new Criteria(new Column("InvSWMeteringRulesSummary", "APP_DEFINITION_ID"), idsToBeDel.toArray(), QueryConstants.IN));
                }
                // Saves the count updates and the deletions together.
                SyMUtil.getPersistence().update(rulesSummaryDO);
            } else {
                logger.log(Level.INFO, "appdefids List is empty!");
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,
                    "DataAccessException while re-generating software metering summary count", e);
        } catch (SQLException e) {
            logger.log(Level.SEVERE,
                    "SQLException while re-generating software metering summary count", e);
        } catch (QueryConstructionException e) {
            logger.log(Level.SEVERE,
                    "QueryConstructionException while re-generating software metering summary count", e);
        } finally {
            // The DataSet is closed before the connection it was read from; both may still be null
            // if the query was never reached.
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE,
                        "SQLException while re-generating software metering summary count", e);
            }
        }
        logger.log(Level.INFO, "completed re-generating software metering summary count if exists for " + resourceIDs);
    }

    /**
     * Returns the APP_DEFINITION_ID of every usage row belonging to the given resources. An id
     * repeats once for each resource or user row that carries it. The list is empty when there are
     * no rows or when reading fails, and the caller treats both cases the same way. The
     * resourceIDs list must not be null, because it is turned into an array for the IN criteria.
     */
    public static List getAllModifiedAppDefIds(List resourceIDs) {
        List appDefIds = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemAppDefUsageSummary"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SystemAppDefUsageSummary", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "APP_DEFINITION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "USER_RESOURCE_ID"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null) {
                Iterator iterator = dataObject.getRows("SystemAppDefUsageSummary");
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if(row!=null){
                            appDefIds.add(row.get("APP_DEFINITION_ID"));
                        }
                    }
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException while getting the list of license ids to be altered", e);
        }
        return appDefIds;
    }

    /**
     * Finds the "inventory_scheduled_scan" task whose scheduler class name matches the
     * technician-specific pattern and which is linked to the given user, then removes its schedule
     * through InventoryConfigurationUtil. TaskToUserRel is left-joined, but the USER_ID equality
     * on it drops tasks with no user link. Only the first matching task is removed, and a read
     * failure is logged and ignored.
     */
    public static void removeExistingSchedule(Long technicianID, Long userID) {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScheduledTaskDetails"));
        selectQuery.addJoin(new Join("ScheduledTaskDetails", "SchedulerClasses", new String[]{"SCHEDULER_CLASS_ID"}, new String[]{"SCHEDULER_CLASS_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ScheduledTaskDetails", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("TaskDetails", "TaskToUserRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "TASKNAME"), "inventory_scheduled_scan", QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("SchedulerClasses", "SCHEDULER_NAME"), "InvTechScanTaskScheduler*" + technicianID, QueryConstants.LIKE));
        criteria = criteria.and(new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userID, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column(null, "*"));
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                // When several tasks match, only the first TaskDetails row in the result is used.
                Long taskID = Long.parseLong(dataObject.getFirstRow("TaskDetails").get("TASK_ID").toString());
                if (taskID != null) {
                    InventoryConfigurationUtil.getInstance().removeScheduleDetails(taskID, true);
                }
            }
        } catch (DataAccessException exp) {
            logger.log(Level.WARNING, "Exception Occurred while removing schedule for the user : ", exp);
        }
    }

    /**
     * Builds the list of admin login ids. It starts from the All_Managed_Computer role list
     * returned by InvDBUtil, then adds the login ids of "IT Asset Manager" users who also hold
     * that role according to DMUserHandler. An id returned by both sources appears twice.
     */
    public static ArrayList getAssetAdminUsers() {
        ArrayList adminUsers = InvDBUtil.getLoginIDsForAAARoleName("All_Managed_Computer");
        ArrayList assetAdmins = DMUserHandler.getUserListForRole("IT Asset Manager");
        ArrayList returnList = new ArrayList();
        for (int i = 0; i < assetAdmins.size(); i++) {
            // Each entry from the role lookup is a Hashtable, and only its LOGIN_ID is kept.
            Object loginId = ((Hashtable) assetAdmins.get(i)).get("LOGIN_ID");
            returnList.add(loginId);
        }
        ArrayList allManagedUsers = DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
        // Keeps only the asset managers who also have All_Managed_Computer access.
        returnList.retainAll(allManagedUsers);
        adminUsers.addAll(returnList);
        return adminUsers;
    }

    /**
     * Returns the first login id in the list, unless it is the technician's own id; then the
     * second is returned. For example, with [5, 9], technician 5 gets 9 and technician 9 gets 5.
     * The list must hold Long values and must have a second entry whenever the first equals
     * technicianID, or get throws.
     */
    public static Long getAdminLoginID(ArrayList allManagedUsers, Long technicianID) {
        Long adminID = (Long) allManagedUsers.get(0); // retrieving admin view of the user
        if (adminID.equals(technicianID)) {
            adminID = (Long) allManagedUsers.get(1);
        }
        return adminID;
    }

    /**
     * Makes the technician's schedule e-mail links a copy of the given login's links. The
     * technician's existing EMailAddrToCustTechRel rows are deleted first, so the copy replaces
     * them rather than adding to them. Each source row is then cloned with LOGIN_ID changed. If
     * the source login has no rows, the technician is left with none. The delete is not undone
     * when a later step fails.
     */
    public static void copyScheduleToUser(Long technicianID, Long allManagedLoginID) {

        try {
            Criteria criteria = new Criteria(Column.getColumn("EMailAddrToCustTechRel", "LOGIN_ID"), technicianID, QueryConstants.EQUAL);
            SyMUtil.getPersistence().delete(criteria);
            criteria = new Criteria(Column.getColumn("EMailAddrToCustTechRel", "LOGIN_ID"), allManagedLoginID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("EMailAddrToCustTechRel", criteria);
            // New rows go into a fresh DataObject, so the source rows that were read stay
            // unchanged and only the copies are added.
            DataObject newDO = SyMUtil.getPersistence().constructDataObject();
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("EMailAddrToCustTechRel");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    Row newRow = new Row("EMailAddrToCustTechRel");
                    newRow.set("LOGIN_ID", technicianID);
                    newRow.set("EMAIL_ADDR_ID", row.get("EMAIL_ADDR_ID"));
                    newRow.set("CUSTOMER_ID", row.get("CUSTOMER_ID"));
                    newDO.addRow(newRow);
                }
                SyMUtil.getPersistence().add(newDO);
            }
        } catch (DataAccessException exp) {
            logger.log(Level.WARNING, "DataAccessException Occurred : ", exp);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception Occurred : ", exp);
        }
    }

    /**
     * Same delete-then-copy pattern for alert subscriptions in CustomerTechAlertTypeRel, keyed by
     * TECH_ID. ALERT_TYPE_ID, CUSTOMER_ID and EMAIL_ALERT are carried over from each of the source
     * technician's rows.
     */
    public static void copyAlertsToUser(Long technicianID, Long allManagedLoginID) {

        try {
            Criteria criteria = new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "TECH_ID"), technicianID, QueryConstants.EQUAL);
            SyMUtil.getPersistence().delete(criteria);
            criteria = new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "TECH_ID"), allManagedLoginID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerTechAlertTypeRel", criteria);
            DataObject newDO = SyMUtil.getPersistence().constructDataObject();
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("CustomerTechAlertTypeRel");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    Row newRow = new Row("CustomerTechAlertTypeRel");
                    newRow.set("TECH_ID", technicianID);
                    newRow.set("ALERT_TYPE_ID", row.get("ALERT_TYPE_ID"));
                    newRow.set("CUSTOMER_ID", row.get("CUSTOMER_ID"));
                    newRow.set("EMAIL_ALERT", row.get("EMAIL_ALERT"));
                    newDO.addRow(newRow);
                }
                SyMUtil.getPersistence().add(newDO);
            }
        } catch (DataAccessException exp) {
            logger.log(Level.WARNING, "DataAccessException Occurred : ", exp);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception Occurred : ", exp);
        }

    }

    /**
     * Same delete-then-copy pattern for alert mail content in CustomerTechEmailDCAlert. SUBJECT
     * and DESCRIPTION are copied along with the alert type and customer, so the technician gets
     * the source login's mail text as well as its subscriptions.
     */
    public static void copyAlertsMailDetailsToUser(Long technicianID, Long allManagedLoginID) {

        try {
            Criteria criteria = new Criteria(Column.getColumn("CustomerTechEmailDCAlert", "TECH_ID"), technicianID, QueryConstants.EQUAL);
            SyMUtil.getPersistence().delete(criteria);
            criteria = new Criteria(Column.getColumn("CustomerTechEmailDCAlert", "TECH_ID"), allManagedLoginID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerTechEmailDCAlert", criteria);
            DataObject newDO = SyMUtil.getPersistence().constructDataObject();
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("CustomerTechEmailDCAlert");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    Row newRow = new Row("CustomerTechEmailDCAlert");
                    newRow.set("TECH_ID", technicianID);
                    newRow.set("ALERT_TYPE_ID", row.get("ALERT_TYPE_ID"));
                    newRow.set("CUSTOMER_ID", row.get("CUSTOMER_ID"));
                    newRow.set("SUBJECT", row.get("SUBJECT"));
                    newRow.set("DESCRIPTION", row.get("DESCRIPTION"));
                    newDO.addRow(newRow);
                }
                SyMUtil.getPersistence().add(newDO);
            }
        } catch (DataAccessException exp) {
            logger.log(Level.WARNING, "DataAccessException Occurred : ", exp);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception Occurred : ", exp);
        }
    }

    /**
     * Deletes every EMailAddrToCustTechRel row of the technician. Failures are logged, not thrown.
     */
    public static void removeScheduleToUser(Long technicianID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("EMailAddrToCustTechRel", "LOGIN_ID"), technicianID, QueryConstants.EQUAL);
            SyMUtil.getPersistence().delete(criteria);
        } catch (DataAccessException exp) {
            logger.log(Level.WARNING, "DataAccessException Occurred : ", exp);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception Occurred : ", exp);
        }
    }

    /**
     * Deletes every CustomerTechAlertTypeRel row of the technician, by TECH_ID.
     */
    public static void removeAlertsToUser(Long technicianID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "TECH_ID"), technicianID, QueryConstants.EQUAL);
            SyMUtil.getPersistence().delete(criteria);
        } catch (DataAccessException exp) {
            logger.log(Level.WARNING, "DataAccessException Occurred : ", exp);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception Occurred : ", exp);
        }
    }

    /**
     * Deletes every CustomerTechEmailDCAlert row of the technician, by TECH_ID.
     */
    public static void removeAlertsMailDetailsToUser(Long technicianID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("CustomerTechEmailDCAlert", "TECH_ID"), technicianID, QueryConstants.EQUAL);
            SyMUtil.getPersistence().delete(criteria);
        } catch (DataAccessException exp) {
            logger.log(Level.WARNING, "DataAccessException Occurred : ", exp);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception Occurred : ", exp);
        }
    }

    /**
     * Reassigns inventory scheduler tasks from userID to allManagedUserID, setting both USER_ID
     * and LAST_MODIFIED_BY in TaskToUserRel. Only links owned by userID whose task belongs to one
     * of the listed scheduler names are changed. A null allManagedUserID leaves every link as it
     * is.
     */
    public static void updateScheduleToUser(Long allManagedUserID, Long userID) {
        try {
            if (allManagedUserID != null) {
                String schName = "InvScanTaskScheduler*";
                String fileSchName = "InvFileScanTaskScheduler*";
                // Task ids are collected from the scan, file-scan, HP warranty and
                // summary-generation schedulers. Three of the names carry a trailing asterisk and
                // two do not, and each is passed to InvDBUtil unchanged.
                ArrayList taskIDs = InvDBUtil.getTaskIdsForSchName(schName);
                taskIDs.addAll(InvDBUtil.getTaskIdsForSchName(fileSchName));
                taskIDs.addAll(InvDBUtil.getTaskIdsForSchName("InvHPWarrantyResultProcessingScheduler"));
                taskIDs.addAll(InvDBUtil.getTaskIdsForSchName("InvHPWarrantyScanTaskScheduler"));
                taskIDs.addAll(InvDBUtil.getTaskIdsForSchName("InvSummaryGenerationScheduler*"));

                UpdateQuery updateQuery = new UpdateQueryImpl("TaskToUserRel");
                updateQuery.setUpdateColumn("USER_ID", allManagedUserID);
                updateQuery.setUpdateColumn("LAST_MODIFIED_BY", allManagedUserID);

                Criteria criteria = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userID, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("TaskToUserRel", "TASK_ID"), taskIDs.toArray(), QueryConstants.IN);
                updateQuery.setCriteria(criteria);
                // A single bulk update applies the change to every matching link, without loading
                // the rows first.
                DataAccess.update(updateQuery);
            }
        } catch (DataAccessException exp) {
            logger.log(Level.WARNING, "DataAccessException Occurred : ", exp);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception Occurred : ", exp);
        }
    }

    /**
     * Removes a deleted user's addresses from inventory alert settings, putting alternateEmail in
     * their place where one is given. The contact details come through the queue as JSON, so the
     * additional addresses are a JSON array, and any of EMAILID, additionalEmailIDsList and
     * alternateEmail may be absent.
     */
    public static void deleteInvEmailNotification(Long userID, JSONObject userContactInfo) {
        try {
            logger.log(Level.INFO, "Entered deleteUserEmailNotification to delete email from Inventory Alerts for deleted user :"+userID);
            // With null as the default, a missing key gives null rather than an empty string.
            String emailID = userContactInfo.optString("EMAILID", null);
            JSONArray additionalEmails = userContactInfo.optJSONArray("additionalEmailIDsList");
            List additionalEmailList = additionalEmails == null ? null : additionalEmails.toList();
            String alternateEmail = userContactInfo.optString("alternateEmail", null);
            
            if(additionalEmailList == null)
            {
                additionalEmailList = new ArrayList();
            }
            // The primary address joins the additional ones, so the three removals below work from
            // one list; an empty primary address is skipped.
            if((emailID != null) && !emailID.equalsIgnoreCase(""))
            {
                additionalEmailList.add(emailID);
            }
            // Stored addresses are lowercased before a case-sensitive contains, so the entries of
            // this list are lowercased too.
            additionalEmailList.replaceAll(email -> String.valueOf(email).toLowerCase().trim());
            // With no addresses to remove, no alert setting is read or changed.
            if(!additionalEmailList.isEmpty())
            {
              // Three stores are cleaned in turn: the prohibited-software alert recipients, and
              // the address tables of the "Inventory" and "inventory-schedule" modules. Each call
              // catches its own errors, so a failure in one does not stop the others. The
              // alternate address is passed exactly as given, not lowercased.
              deleteProhibitedSWEmailConfig(additionalEmailList, alternateEmail);
              deleteUserEmailNotification("Inventory", additionalEmailList, alternateEmail);
              deleteUserEmailNotification("inventory-schedule", additionalEmailList, alternateEmail);
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception Occurred while deleting user email notification: ", exp);
        }
    }
    
    public static void deleteProhibitedSWEmailConfig(List additionalEmailList, String alternateEmail) {
        try {
            logger.log(Level.INFO, "Entered deleteProhibitedSWEmailConfig");
            DataObject prohibitedSWAlertConfigDO = InvDBUtil.getProhibitedSWAlertConfigDO();
            List<Row> deleteList = new ArrayList();
            if(prohibitedSWAlertConfigDO != null && !prohibitedSWAlertConfigDO.isEmpty()) {
                Iterator emailItr = prohibitedSWAlertConfigDO.getRows("EmailDetails");
                boolean isDOModified = false;
                while(emailItr.hasNext()) {
                    Row emailDetailsRow = (Row) emailItr.next();
                    String emailIDs = (String) emailDetailsRow.get("EMAIL_TO");
                    List<String> emailArrayList = null;
                    List<String> finalEmailArrayList;
                    StringBuilder finalEmailIDs = new StringBuilder();
                    boolean isModified = false;
                    if(!emailIDs.isEmpty()){                     
                        logger.log(Level.INFO, "Alert configuration configured for Prohibited SW");
                        // Splitting on commas gives the stored entries, and each is trimmed and
                        // lowercased below before the lookup. A rewritten row therefore keeps its
                        // remaining addresses in lowercase.
                        emailArrayList = new ArrayList<>(Arrays.asList(emailIDs.split(",")));
                        finalEmailArrayList = new ArrayList<String>();               
                        for (String dbEmail : emailArrayList) { 
                            dbEmail = dbEmail.trim().toLowerCase();  
                            if (!additionalEmailList.contains(dbEmail)) {
                                finalEmailArrayList.add(dbEmail);
                            } else {
                                logger.log(Level.INFO, "Email ID removed");     
                                isModified = true;
                            }                                
                        } 
                        if (isModified) {
                            isDOModified = true;
                            // The alternate is compared as given against the lowercased remaining
                            // entries, so only an exact match counts as already present.
                            if (alternateEmail != null && !alternateEmail.isEmpty() && !finalEmailArrayList.contains(alternateEmail)) {
                                finalEmailArrayList.add(alternateEmail);
                            }
                            for (String email : finalEmailArrayList) {
                                finalEmailIDs.append(email).append(",");
                            }
                            // The builder is empty only when every address was removed and no
                            // alternate was added, so the whole recipient row goes.
                            if(finalEmailIDs.length() == 0) {
                                deleteList.add(emailDetailsRow); 
                            } else {
                                logger.log(Level.INFO, "Updateing  Email ID");  
                                // Drops the trailing comma added by the join loop.
                                emailDetailsRow.set("EMAIL_TO", finalEmailIDs.substring(0, finalEmailIDs.length() -1));
                                prohibitedSWAlertConfigDO.updateRow(emailDetailsRow);
                            }                            
                        }
                    }
                }
                // Deletions are applied only after iteration ends, which avoids changing the rows
                // while they are being iterated; all changes are then saved in one update.
                if(isDOModified) {
                    for(Row row : deleteList) {
                        prohibitedSWAlertConfigDO.deleteRow(row);
                    }
                    SyMUtil.getPersistence().update(prohibitedSWAlertConfigDO);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception Occurred while deleting user email notification for Prohibited SW: ", exp);
        }
    }
        
    /**
     * Cleans one module's EMailAddr rows: rows whose address is in the removal list are deleted,
     * except that the first one is rewritten to the alternate address when an alternate is given
     * and no row holds it yet. The result has at most one row with the alternate address. For
     * example, [old@x, keep@y, old2@x] with alternate new@z becomes [new@z, keep@y]. If the rows
     * were [new@z, old@x], new@z stays and old@x is deleted.
     */
    public static void deleteUserEmailNotification(String module, List additionalEmailList, String alternateEmail) {
        logger.log(Level.INFO, "Entered deleteUserEmailNotification for module :"+module);
        try {
            DataObject emailAddrDO = SyMUtil.getEmailAddDO(module);
            List<Row> deleteList = new ArrayList();
            if(emailAddrDO != null && !emailAddrDO.isEmpty()) {
                Iterator emailItr = emailAddrDO.getRows("EMailAddr");
                boolean isDOModified = false;
                boolean isEmailUpdated = false;
                while(emailItr.hasNext()) {
                    Row emailAddrRow = (Row) emailItr.next();
                    String emailID = (String) emailAddrRow.get("EMAIL_ADDR");
                    // Lowercased to match the removal list, whose entries were lowercased by the
                    // caller; the row's stored value is not changed by this.
                    emailID = emailID.trim().toLowerCase(); //No I18N
                    // The first row already holding the alternate counts as the replacement, so no
                    // later match is rewritten to it. equalsIgnoreCase with a null alternate is
                    // false, so neither branch runs when there is no alternate.
                    if(emailID.equalsIgnoreCase(alternateEmail) && !isEmailUpdated) {
                        isEmailUpdated = true;
                    } else if(emailID.equalsIgnoreCase(alternateEmail) && isEmailUpdated) {
                        deleteList.add(emailAddrRow);
                        isDOModified = true;
                    }
                    if (additionalEmailList.contains(emailID)) {
                        isDOModified = true;
                        // The first match becomes the alternate address. Later matches, or all
                        // matches when there is no alternate, fall to the delete branch.
                        if(alternateEmail != null && !alternateEmail.isEmpty() && !isEmailUpdated) {
                            logger.log(Level.INFO, "Updateing  Email ID");
                            emailAddrRow.set("EMAIL_ADDR", alternateEmail);
                            emailAddrDO.updateRow(emailAddrRow);
                            isEmailUpdated = true;
                        } else {
                            logger.log(Level.INFO, "Email ID removed");
                            deleteList.add(emailAddrRow); 
                        }
                    }
                }
                // Queued rows are deleted only after iteration, and everything is saved in one
                // update, only when some row changed.
                if(isDOModified) {
                    for(Row row : deleteList) {
                        emailAddrDO.deleteRow(row);
                    }
                    SyMUtil.getPersistence().update(emailAddrDO);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception Occurred while deleting user email notification for module: "+module, exp);
        }
    }
    
    /**
     * Deletes the given computers' license links from InvSWLicToResourceRel, then recounts the
     * links left for every license, not only the affected ones. Each InvSWLicToResourceSummary row
     * gets MAPPED_RESOURCE_COUNT set to its license's count. Rows whose license has no links left
     * are deleted. As in regenerateSWMetering, the count runs on a raw connection that the finally
     * block closes.
     */
    public static void deleteUnAssociatedComputers(List resourceIDs){
        Connection connection = null;
        DataSet dataSet = null;
        logger.log(Level.INFO, "going to remove license resource relation in InvSWLicToResourceRel if exists for " + resourceIDs);
        try {
            // The delete runs first so the grouped count below no longer includes these computers.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("InvSWLicToResourceRel","RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicToResourceRel"));
            Column resId = new Column("InvSWLicToResourceRel","RESOURCE_ID");
            Column resCount = resId.count();
            resCount.setColumnAlias("MAPPED_COMPUTER_COUNT");
            Column licenseId = Column.getColumn("InvSWLicToResourceRel", "LICENSE_DETAILS_ID");
            selectQuery.addSelectColumn(licenseId);
            selectQuery.addSelectColumn(resCount);
            // Grouping by LICENSE_DETAILS_ID gives one row per license with at least one link, so
            // a license with no links gets no entry in the map.
            selectQuery.addGroupByColumn(licenseId);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            
            SelectQuery licSummarySQ = new SelectQueryImpl(Table.getTable("InvSWLicToResourceSummary"));
            licSummarySQ.addSelectColumn(Column.getColumn("InvSWLicToResourceSummary", "LICENSE_DETAILS_ID"));
            licSummarySQ.addSelectColumn(Column.getColumn("InvSWLicToResourceSummary", "MAPPED_RESOURCE_COUNT"));
            // The summary query has no criteria, so every license summary row is loaded and
            // checked against the new counts.
            DataObject licSummaryDO = SyMUtil.getPersistence().get(licSummarySQ);
            
            Hashtable licenseIds = new Hashtable();
            if (dataSet != null) {
                while (dataSet.next()) {
                    long appDefinitionId
                            = Long.parseLong(dataSet.getValue(1).toString());
                    int mappedCompCount
                            = Integer.parseInt(dataSet.getValue(2).toString());
                    licenseIds.put(appDefinitionId, mappedCompCount);
                }
            }
            if(licSummaryDO != null && !licSummaryDO.isEmpty()){                
                Iterator summaryIte = licSummaryDO.getRows("InvSWLicToResourceSummary");
                ArrayList licDetailsList = new ArrayList();
                while (summaryIte.hasNext()) {
                    Row row = (Row) summaryIte.next();
                    if(row!=null){
                    Long sumLicId = (Long)row.get("LICENSE_DETAILS_ID");
                    Object count = licenseIds.get(sumLicId);
                    // The count is set before the keep-or-delete decision, so rows about to be
                    // deleted briefly hold 0.
                    row.set("MAPPED_RESOURCE_COUNT",count==null?0:count);
                    // A missing count or a count of 0 queues the license's summary row for
                    // deletion; only rows with links left are updated.
                    if(count!=null && !"0".equalsIgnoreCase(String.valueOf(count))){
                        licSummaryDO.updateRow(row);
                    }else{
                        licDetailsList.add(sumLicId);
                    }
                    }
                }
                if(licDetailsList.size() > 0){
                    licSummaryDO.deleteRows("InvSWLicToResourceSummary", new Criteria(Column.getColumn("InvSWLicToResourceSummary", "LICENSE_DETAILS_ID"), licDetailsList.toArray(), QueryConstants.IN));
                }
            }
            // Saves the updated counts and deletions together.
            SyMUtil.getPersistence().update(licSummaryDO);
        }  catch (DataAccessException e) {
            logger.log(Level.SEVERE,
                    "DataAccessException while removing of license resource relation in InvSWLicToResourceRel", e);
        } catch (SQLException e) {
            logger.log(Level.SEVERE,
                    "SQLException while removing of license resource relation in InvSWLicToResourceRel", e);
        } catch (QueryConstructionException e) {
            logger.log(Level.SEVERE,
                    "QueryConstructionException while removing of license resource relation in InvSWLicToResourceRel", e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE,
                        "SQLException while removing of license resource relation in InvSWLicToResourceRel", e);
            }
        }
        logger.log(Level.INFO, "completed removing of license resource relation in InvSWLicToResourceRel if exists for " + resourceIDs);
    }
    
    /**
     * Deletes the rows of tableName whose columnName is in resourceIds. A null or empty list
     * returns at once, so no IN criteria with an empty array is built. A failure is logged and not
     * thrown.
     */
    public static void removeComputers(String tableName, String columnName, List resourceIds) {
        if (resourceIds != null && !resourceIds.isEmpty()) {
            Criteria deleteCriteria = new Criteria(new Column(tableName, columnName), resourceIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO, "going to remove the computers removed from SOM with the following criteria " + deleteCriteria.toString());
            try {
                SyMUtil.getPersistenceLite().delete(deleteCriteria);
            } catch (DataAccessException e) {
                logger.log(Level.SEVERE, "DataAccessException while removing computers from " + tableName, e);
            }
        }
    }
    
    /**
     * Returns the COLLECTION_ID of the "Inv Scan" collection that the group's filter is tied to
     * and that is audited for the given technician, or -1 when there is none. It follows the chain
     * from group to filter to collection to config data to audit relation. Read errors are thrown
     * to the caller.
     */
    public static Long getCollectionIDForCustomGroup(long customGroupID, Long technicianID) throws DataAccessException {
        Long collectionID = -1L;
        SelectQuery query = new SelectQueryImpl(new Table("FilterToCustomGroupRel"));
        query.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "InvScanCollectionToAuditRel", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_NAME"), "Inv Scan", QueryConstants.EQUAL, false));
        criteria = criteria.and(new Criteria(Column.getColumn("InvScanCollectionToAuditRel", "TECH_ID"), technicianID, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        // Sorting by MODIFIED_TIME in descending order puts the newest collection first, and the
        // first FilterToCollection row is the one returned.
        SortColumn sortColumn = new SortColumn(Column.getColumn("Collection", "MODIFIED_TIME"), false);
        query.addSortColumn(sortColumn);
        DataObject dataObject = DataAccess.get(query);
        if(dataObject!=null && !dataObject.isEmpty()){
            Row row = dataObject.getFirstRow("FilterToCollection");
            collectionID = (Long) row.get("COLLECTION_ID");
        }
        return collectionID;
    }
    
    /**
     * Runs only when some prohibited-software exclusion filter names this custom group. The
     * exclusion filters are rebuilt and the uninstall XML is regenerated. Then, if the
     * prohibited-software-installed alert is enabled, an asynchronous task is queued with
     * operation type 6138. The two steps have separate try blocks, so the alert step still runs
     * after the filter step fails.
     */
    public static void initiatePSWExclusionHandling(Long groupId, Long customerID, JSONObject properties) {
        if (InvListenerUtil.checkIfCustomGroupExcluded(properties, false,groupId)) {
            try {
                InvListenerUtil.updatePSWFiltersXML(groupId, customerID, properties);
                InvAutoUninstallSWUtils.getInstance().generateSWUnistallXML(customerID);
            } catch (Exception exp) {
                logger.log(Level.WARNING, "Exception Occurred while updating filter.xml : ", exp);
            }
            try {
                InvAlertsHandler alertsHandler = new InvAlertsHandler();
                // The enabled-alerts list must be loaded into the handler before isAlertEnabled is
                // asked, because that check reads this field.
                alertsHandler.alertsEnabledList = alertsHandler.getAlertsEnabledList(null, null);
                if (alertsHandler.isAlertEnabled(InvAlertConstants.PROHIBITED_SW_INSTALLED)) {
                    Properties props = new Properties();
                    props.put("operationType", 6138);
                    InvUtil.executeAsAsynTask(props);
                }
            } catch (SyMException exp) {
                logger.log(Level.WARNING, "SyMException Occurred : ", exp);
            } catch (Exception exp) {
                logger.log(Level.WARNING, "Exception Occurred : ", exp);
            }
        }
    }

	  /**
	   * Rebuilds the exclusion filters for every software excluded through this group. It first
	   * maps each domain id of the group's members to a comma-separated string of the group id.
	   * For each excluded software, the old "softwareExc" filters are deleted and recreated with
	   * that map, and the exclusion filter is regenerated along with the software's child ids.
	   * When the group is also part of a global exclusion, the "globalExc" filter under software
	   * id 0 is rebuilt the same way. Errors are thrown to the caller.
	   */
	  public static void updatePSWFiltersXML(Long groupID, Long customerID, JSONObject properties) throws Exception{
        Hashtable filterDetailHash = new Hashtable();
        Map<String,Long> domains = CustomGroupUtil.getDomainListByCGMembers(groupID);
        if(domains.size() > 0){
            Collection  domainIDs = domains.values();
            for(Object domain :domainIDs.toArray()){
                String groupids = ""+groupID;
                Long domainid = Long.parseLong(domain.toString());
                // A domain id that appears again among the map values gets the group id appended.
                // For example, two members in domain 3 with group 12 give 3 -> "12,12".
                if(filterDetailHash.containsKey(domainid)){
                     groupids =(String) filterDetailHash.get(domainid);
                     groupids = groupids + "," +groupID;
                }
                filterDetailHash.put(domainid, groupids);
            }
        }
        List softwareIDs = InvListenerUtil.getExcludedSoftwareForCG(groupID);
        if(softwareIDs.size() > 0){
            for(Object softwareID : softwareIDs.toArray()){
                Long swid = (Long) softwareID;
                // Deleting before adding means each call replaces the software's filter instead of
                // stacking a second one.
                InvProhibitedSWReqUtil.deleteFilters("softwareExc", swid, customerID);                
                InvAutoUninstallSWUtils.getInstance().addFilterForSW(swid, filterDetailHash, "softwareExc", customerID);
                List childSWIDs = InvSWUtils.getInstance().getChildSWIDs(swid);
                InvProhibitedSWReqUtil.generateExclusionFilter(swid, childSWIDs, customerID, false);
            }
        }
        // The true flag limits the check to filters with FILTER_TYPE 19, which the code treats as
        // the global exclusion.
        if(checkIfCustomGroupExcluded(properties, true, groupID)){
            InvProhibitedSWReqUtil.deleteFilters("globalExc", 0L, customerID);
            InvAutoUninstallSWUtils.getInstance().addFilterForSW(0L, filterDetailHash, "globalExc", customerID);
            new InvProhibitedSWReqUtil();
            InvProhibitedSWReqUtil.updateGlobalExclusionFilters(customerID, "globalExc", 0L, null);
        }
    }
      
  /**
   * Returns the distinct SOFTWARE_IDs of exclusion filters that have a component with
   * FILTER_CLASS_ID 16 whose value equals the group's name. The name is read from the Resource row
   * of groupID. The FilterToInvSW join is inner, so filters without a software link add nothing.
   * The list is empty when the group does not exist or on any error.
   */
  public static List getExcludedSoftwareForCG(Long groupID) {
        List softwareIDs = new ArrayList();
        try{
            DataObject dataObject = DataAccess.get("Resource", new Criteria(new Column("Resource","RESOURCE_ID"), groupID, QueryConstants.EQUAL));
            if(!dataObject.isEmpty()){
                String cgName = dataObject.getRow("Resource").get("NAME").toString();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
                selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Filter", "FilterToInvSW", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"),16, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_COMP_VALUE"), cgName, QueryConstants.EQUAL));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(new Column(null, "*"));
                DataObject dataObject1 = DataAccess.get(selectQuery);
                if(!dataObject1.isEmpty()){
                    Iterator iterator = dataObject1.getRows("FilterToInvSW", (Criteria)null);
                    while(iterator.hasNext()){
                        Row filterToInvSWRow = (Row) iterator.next();
                        // The contains check keeps each software id once, even when several
                        // filters exclude the same software.
                        if(!softwareIDs.contains(filterToInvSWRow.get("SOFTWARE_ID"))){
                            softwareIDs.add(filterToInvSWRow.get("SOFTWARE_ID"));
                        }
                    }
                }
            }
        } catch (DataAccessException e){
            logger.log(Level.SEVERE, "Caught DataAccessException while getting globally excluded computers list", e);
        } catch (Exception e){
            logger.log(Level.SEVERE, "Caught exception while getting globally excluded computers list", e);
        }
        return softwareIDs;
    }
    /**
     * Removes this group from the exclusion filters that name it. A filter in which the group is
     * the only component, and which has only one class-16 component in total, is deleted outright.
     * From any other filter, only this group's components are deleted. Exclusion XML is then
     * regenerated for the child software of every affected software, and the uninstall XML is
     * regenerated even when no filter matched.
     */
    public static void deletePSWFiltersXML(Long groupID, Long customerID, JSONObject properties) {
        try{
            // cgName is preferred over GroupName. If neither key exists, get throws, the catch
            // logs the error, and nothing is changed.
            Object groupName = properties.has("cgName")? properties.get("cgName") : properties.get("GroupName");
            if(groupName != null){
                String cgName = groupName.toString();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
                selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                // A left join here, unlike getExcludedSoftwareForCG, so filters with no software
                // link, such as the global one, are still found and cleaned.
                selectQuery.addJoin(new Join("Filter", "FilterToInvSW", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"),16, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_COMP_VALUE"), cgName, QueryConstants.EQUAL));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(new Column(null, "*"));
                List childSWIDs = new ArrayList();
                DataObject dataObject1 = DataAccess.get(selectQuery);
                if(!dataObject1.isEmpty()){
                    Iterator iterator = dataObject1.getRows("Filter");
                    while (iterator.hasNext()) {
                        Row filterRow = (Row) iterator.next();
                        List filterComponentExpressionIds = new ArrayList();
                        Long filterID = (Long) filterRow.get("FILTER_ID");
                        Criteria criteria1 = new Criteria(Column.getColumn("FilterToInvSW", "FILTER_ID"), filterID, QueryConstants.EQUAL);
                        // Child software ids are collected across all filters before any XML is
                        // regenerated, so each affected software is handled after every filter
                        // change.
                        Iterator iterator1 = dataObject1.getRows("FilterToInvSW", criteria1);
                        while(iterator1.hasNext()){
                            Row filterToInvSWRow = (Row) iterator1.next();
                            Long softwareID = (Long) filterToInvSWRow.get("SOFTWARE_ID");
                            childSWIDs.addAll(InvSWUtils.getInstance().getChildSWIDs(softwareID));
                        }
                        //updating the filter.xml file for excluded softwares for the domain
                        //need to check for the multi filter existing or not                                       
                        Iterator filterExpressionItr = dataObject1.getRows("FilterExpression", new Criteria(Column.getColumn("FilterExpression", "FILTER_ID"), filterID, QueryConstants.EQUAL));
                        ArrayList filterExpressionIDs = new ArrayList();
                        while (filterExpressionItr.hasNext()) {
                            Row filterExpressionRow = (Row) filterExpressionItr.next();
                            filterExpressionIDs.add(filterExpressionRow.get("FILTER_EXPRESSION_ID"));
                        }
                        // Only components of this filter's expressions that also passed the
                        // group-name criteria are loaded, so the ids collected here belong to this
                        // group alone.
                        Iterator iterator2 = dataObject1.getRows("FilterComponentExpr", new Criteria(Column.getColumn("FilterComponentExpr","FILTER_EXPRESSION_ID"),filterExpressionIDs.toArray() , QueryConstants.IN));
                        while (iterator2.hasNext()) {
                            Row row = (Row) iterator2.next();
                            filterComponentExpressionIds.add(row.get("FILTER_COMP_EXPR_ID"));
                        }
                        // When the group is the filter's only component, deleting the whole filter
                        // avoids leaving one with no components.
                        if (filterComponentExpressionIds.size() == 1 && checkOnlyOneDomainAvailable(filterID)) {
                            DataAccess.delete("Filter", new Criteria(Column.getColumn("Filter", "FILTER_ID"), filterID, QueryConstants.EQUAL));
                            // The component delete below is skipped because the filter row was
                            // just deleted as a whole.
                            continue;
                        }
                        if (filterComponentExpressionIds.size() > 0) {
                            DataAccess.delete("FilterComponentExpr", new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_COMP_EXPR_ID"), filterComponentExpressionIds.toArray(), QueryConstants.IN));
                        }
                    }
                    // When no FilterToInvSW table came back, no matched filter was tied to a
                    // software entry, so the global exclusion filters are refreshed instead.
                    boolean filtertoinvsw=dataObject1.containsTable("FilterToInvSW");
                    for(Object childSWID : childSWIDs){
                        InvAutoUninstallSWUtils.getInstance().generateExclusionFilterXML((Long) childSWID, true, customerID);
                    }
                    if(!filtertoinvsw) {
                        new InvProhibitedSWReqUtil();
                        InvProhibitedSWReqUtil.updateGlobalExclusionFilters(customerID, "globalExc", 0L, null);
                    }
                }
                InvAutoUninstallSWUtils.getInstance().generateSWUnistallXML(customerID);
            }
        } catch (DataAccessException e){
            logger.log(Level.SEVERE, "Caught DataAccessException while getting globally excluded computers list", e);
        } catch (Exception e){
            logger.log(Level.SEVERE, "Caught exception while getting globally excluded computers list", e);
        }
    }
    /**
     * Returns false only when the filter has class-16 components in an exclusion filter and their
     * number is not exactly one. No such rows, or exactly one, gives true. For example, a filter
     * naming two groups has two components and gives false.
     */
    public static boolean checkOnlyOneDomainAvailable(Long filterID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FilterExpression"));
                selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("FilterExpression", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"),16, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("FilterExpression", "FILTER_ID"), filterID, QueryConstants.EQUAL));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(new Column(null, "*"));
        DataObject dataObject=DataAccess.get(selectQuery);
        if (!dataObject.isEmpty()) {
            if(dataObject.size("FilterComponentExpr")!=1) {
                return false;
            }
           }
        return true;
    }

    /**
     * Returns true when at least one exclusion filter has a class-16 component whose value equals
     * the group's name. With isGloballyExcluded set, that filter must also have FILTER_TYPE 19. It
     * returns false when no name can be found, when nothing matches, and on any exception.
     */
    public static boolean checkIfCustomGroupExcluded(JSONObject properties, boolean isGloballyExcluded,Long groupID) {
        try {
            // With neither cgName nor GroupName in the JSON, get throws, and the catch below turns
            // that into false.
            Object groupName = properties.has("cgName") ? properties.get("cgName") : properties.get("GroupName");
            if(groupName == null)
            {
                DataObject dataObject = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource","RESOURCE_ID"), groupID,QueryConstants.EQUAL));
                if(dataObject != null && !dataObject.isEmpty())
                {
                    Row row = dataObject.getRow("Resource");
                    groupName = row.get("NAME").toString();
                }
            }
            if (groupName == null) {
                return false;
            }
            String cgName = groupName.toString();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
            selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            Criteria criteria1 = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), 16, QueryConstants.EQUAL);
            criteria1 = criteria1.and(new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_COMP_VALUE"), cgName, QueryConstants.EQUAL));
            if (isGloballyExcluded) {
                criteria1 = criteria1.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 19, QueryConstants.EQUAL));
            }
            selectQuery.setCriteria(criteria1);
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject1 = DataAccess.get(selectQuery);
            if (dataObject1.isEmpty()) {
                return false;
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Caught DataAccessException while getting globally excluded computers list", e);
            return false;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while getting globally excluded computers list", e);
            return false;
        }
        return true;
    }
    
    
    /**
     * Copies the custom-group change keys that are present from the JSON into a Properties object.
     * Scalar values are copied as they are; domain arrays become String[] and resource-id arrays
     * become Long[]. If any step throws, null is returned instead of a partly filled object.
     */
    protected Properties fillCGProperties(JSONObject jsonObject) {
        Properties properties = new Properties();
        try {
           if (jsonObject.has("activeDomains")) {
              properties.put("activeDomains", jsonObject.opt("activeDomains"));
           }
           if (jsonObject.has("newDomainAdded")) {
              properties.put("newDomainAdded", jsonObject.opt("newDomainAdded"));
           }
           if (jsonObject.has("domainRemoved")) {
              properties.put("domainRemoved", jsonObject.opt("domainRemoved"));
           }
           if (jsonObject.has("newlyAddedDomains")) {
                // optJSONArray gives null when the value is not a JSON array, and the length call
                // then throws, so the whole method returns null.
                JSONArray jsonArray = jsonObject.optJSONArray("newlyAddedDomains");
                List<String> addedDomains = new ArrayList<>();
                for(int iterator = 0; iterator < jsonArray.length(); iterator++)
                {
                    // optString turns non-string entries into their text form.
                    addedDomains.add(jsonArray.optString(iterator));
                }
              properties.put("newlyAddedDomains", addedDomains.toArray(new String[jsonArray.length()]));
           }
           if (jsonObject.has("removedDomains")) {
                JSONArray jsonArray = jsonObject.optJSONArray("removedDomains");
                List<String> removedDomains = new ArrayList<>();
                for(int iterator = 0; iterator < jsonArray.length(); iterator++)
                {
                    removedDomains.add(jsonArray.optString(iterator));
                }
              properties.put("removedDomains", removedDomains.toArray(new String[jsonArray.length()]));
           }
           if (jsonObject.has("cgName")) {
              properties.put("cgName", jsonObject.opt("cgName"));
           }
           if (jsonObject.has("newResourceAdded")) {
              properties.put("newResourceAdded", jsonObject.opt("newResourceAdded"));
           }
           if (jsonObject.has("resourcesRemoved")) {
              properties.put("resourcesRemoved", jsonObject.opt("resourcesRemoved"));
           }
           if (jsonObject.has("removedResources")) {
              properties.put("removedResources", jsonObject.get("removedResources"));
           }
           if (jsonObject.has("newlyAddedResources")) {
              properties.put("newlyAddedResources", jsonObject.get("newlyAddedResources"));
           }
           if (jsonObject.has("removedResourcesLongList")) {
                JSONArray jsonArray = jsonObject.optJSONArray("removedResourcesLongList");
                List<Long> removedResources = new ArrayList<>();
                for(int iterator = 0; iterator < jsonArray.length(); iterator++)
                {
                    // optLong yields 0 for entries that are not numeric.
                    removedResources.add(jsonArray.optLong(iterator));
                }
                // Converts the list to a boxed Long[]. Reparsing each value's text returns the
                // same number.
                properties.put("removedResourcesLongList", removedResources.stream().mapToLong(num -> Long.parseLong(num.toString())).boxed().toArray(Long[]::new));
           }
           if (jsonObject.has("newlyAddedResourcesLongList")) {
                JSONArray jsonArray = jsonObject.optJSONArray("newlyAddedResourcesLongList");
                List<Long> addedResources = new ArrayList<>();
                for(int iterator = 0; iterator < jsonArray.length(); iterator++)
                {
                    addedResources.add(jsonArray.optLong(iterator));
                }
                properties.put("newlyAddedResourcesLongList", addedResources.stream().mapToLong(num -> Long.parseLong(num.toString())).boxed().toArray(Long[]::new));
           }
        } catch (Exception ex) {
           logger.log(Level.WARNING, "InvListener Exception while forming cg properties", ex);
           properties = null;
        }
        return properties;
    }
    
    /**
     * Writes one InventoryDeviceAuditHistory row for a computer. Hardware and asset fields come
     * from invDetailsJSON; SERVICE_PACK and OS_NAME come from compDetailsJSON. Missing strings
     * become "--", LICENSE_STATUS_ID and WARRANTY_EXPIRY_DATE become -1, LAST_SUCCESSFUL_SCAN
     * becomes 0, and NO_OF_PROCESSORS becomes 1. Any failure, including a missing AUDIT_ID, is
     * logged and no row is written.
     */
    public void addComputersToInvHistory(JSONObject resourceProps) {
        try {
            // Both objects default to empty JSON, so a missing key skips the write or falls back
            // to defaults instead of throwing.
            JSONObject compDetails = resourceProps.optJSONObject("invDetailsJSON", new JSONObject());
            JSONObject servicePackJson = resourceProps.optJSONObject("compDetailsJSON", new JSONObject());
            
            // Only the inventory details decide whether a row is written; an empty compDetailsJSON
            // only leaves its two fields at "--".
            if (!compDetails.isEmpty()) {
                // AUDIT_ID arrives as an object whose "value" field holds the id. It is read as
                // text and parsed into a Long, so a number and a numeric string both work, and
                // anything else throws.
                JSONObject auditJSON = resourceProps.getJSONObject("AUDIT_ID");
                Row invResourceHistoryRow = new Row("InventoryDeviceAuditHistory");
                invResourceHistoryRow.set("AUDIT_ID", new Long(String.valueOf(auditJSON.get("value"))));
                invResourceHistoryRow.set("FQDN_NAME", resourceProps.optString("FQDN_NAME", "--"));
                invResourceHistoryRow.set("DEVICE_MANUFACTURER", compDetails.optString("DEVICE_MANUFACTURER", "--"));
                invResourceHistoryRow.set("DEVICE_MODEL", compDetails.optString("DEVICE_MODEL", "--"));
                invResourceHistoryRow.set("DEVICE_TYPE", compDetails.optString("DEVICE_TYPE", "--"));
                invResourceHistoryRow.set("ASSET_TAG", compDetails.optString("ASSET_TAG", "--"));
                invResourceHistoryRow.set("SERVICE_PACK", servicePackJson.optString("SERVICE_PACK", "--"));
                invResourceHistoryRow.set("SERVICE_TAG", compDetails.optString("SERVICE_TAG", "--"));
                invResourceHistoryRow.set("BUILD_NUMBER", compDetails.optString("BUILD_NUMBER", "--"));
                invResourceHistoryRow.set("LICENSE_STATUS_ID", compDetails.optLong("LICENSE_STATUS_ID", -1));
                invResourceHistoryRow.set("PRODUCT_NUMBER", compDetails.optString("PRODUCT_NUMBER", "--"));
                invResourceHistoryRow.set("SERIAL_NUMBER", compDetails.optString("SERIAL_NUMBER", "--"));
                invResourceHistoryRow.set("WARRANTY_EXPIRY_DATE", compDetails.optLong("WARRANTY_EXPIRY_DATE", -1));
                invResourceHistoryRow.set("OWNER", compDetails.optString("OWNER", "--"));
                invResourceHistoryRow.set("LOCATION", compDetails.optString("LOCATION", "--"));
                invResourceHistoryRow.set("SEARCH_TAG", compDetails.optString("SEARCH_TAG", "--"));
                invResourceHistoryRow.set("OWNER_EMAIL_ID", compDetails.optString("OWNER_EMAIL_ID", "--"));
                invResourceHistoryRow.set("Notes", compDetails.optString("Notes", "--"));
                invResourceHistoryRow.set("LAST_SUCCESSFUL_SCAN", compDetails.optLong("LAST_SUCCESSFUL_SCAN", 0));
                invResourceHistoryRow.set("BOOT_UP_STATE", compDetails.optString("BOOT_UP_STATE", "--"));
                invResourceHistoryRow.set("NO_OF_PROCESSORS", compDetails.optInt("NO_OF_PROCESSORS", 1));
                invResourceHistoryRow.set("OS_NAME", servicePackJson.optString("OS_NAME", "--"));
                invResourceHistoryRow.set("PRIMARY_OWNER_NAME", compDetails.optString("PRIMARY_OWNER_NAME", "--"));
                DataObject retiredComputersDO = SyMUtil.getPersistence().constructDataObject();
                retiredComputersDO.addRow(invResourceHistoryRow);
                if (!retiredComputersDO.isEmpty()) {
                    SyMUtil.getPersistence().add(retiredComputersDO);
                    logger.log(Level.INFO, "Deleted computers successfully added to InventoryDeviceAuditHistory");
                }
            } else {
                logger.log(Level.INFO, "Could not find jsonObject to update audit tables, so skipping");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "An Exception occurred when adding audit history : {0}", ex);
        }
    }
    
}
