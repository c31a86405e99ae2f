package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.devicemanagement.framework.server.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class InvSummaryGenerator {

    private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
    private static Logger summaryLogger = Logger.getLogger("InvReportGenLog");
    private static String sourceClass = "InvSummaryGenerator";

    /**
     * new Integer(1) always creates a distinct object, so synchronizing on it cannot collide with
     * locks taken on cached boxed Integer values.
     */
    public static final Integer SUMMARY_LOCK = new Integer(1);

    /**
     * Rebuilds all hardware and software counts and summaries for a customer, in a fixed order:
     * counts first, then the summaries built from them, then license usage.
     */
    public static void generateCompleteSummaryAndCounts(Long customerID) throws Exception {
        Long startTime = System.currentTimeMillis();
        String startTimeStr = Utils.getTime(startTime);
        SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "\n\n********************************************************************************\n\tSUMMARY GENETATION STARTED AT\t:\t" + startTimeStr + "\n********************************************************************************\n\n");
        SyMLogger.info(summaryLogger, sourceClass, "generateCompleteSummaryAndCounts", "Inventory Summary Generation Started");
        // The in-progress flag is cleared only after every step below returns. An exception from
        // any generator propagates, skipping the reset and all later steps; license usage is the
        // one step whose failure is caught here.
        InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_GEN_IN_PROGRESS", "true");
        generateCompleteHWCounts(customerID);
        generateCompleteSWCounts(customerID);
        generateCompleteSummary(customerID);
        generateDomainWiseSummary(customerID);
        generateBranchWiseSummary(customerID);
        generateRecentSWSummary(customerID);
        InvSWLicenseHandler licenseHandler = new InvSWLicenseHandler();
        try {
            SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "Going to generate license compliance status");
            licenseHandler.generateSWLicenseUsage();
            SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "Successfully generated license compliance status");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "generateCompleteSummaryAndCounts", "exception while generating license compliance status", ex);
        }
        InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_GEN_IN_PROGRESS", "false");
        // The end time is taken before the prohibited-software, cache and licensed-ID steps, so
        // the logged completion time does not include them.
        Long endTime = System.currentTimeMillis();
        String endTimeStr = Utils.getTime(endTime);
        uninstalledProhSWHandler();

        // MSP setups mark only this customer's technician parameter as up to date; otherwise both
        // the global and the technician parameters are set.
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        if (isMSP) {
            InvDBUtil.updateInvCustTechnicianParameter(customerID, "COMPLETE_SUMMARY_UPTODATE", "true");
        } else {
            InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "true");
            InvDBUtil.updateInvTechParameterBlindly("COMPLETE_SUMMARY_UPTODATE", "true");
        }

        String cacheName = "SHOW_2000_OS_MSG";
        ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName, 2);
        // Runs after the counts are regenerated; with false only software not in use has its
        // summary rows reset to zero, leaving the fresh counts of software in use alone.
        updateLicensedSoftwareIDs(false);
        InvDBUtil.updateSoftwareGroup(customerID);
        SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "\n\n********************************************************************************\n\tSUMMARY GENETATION COMPLETED AT\t:\t" + endTimeStr + "\n********************************************************************************\n\n");
        SyMLogger.info(summaryLogger, sourceClass, "generateCompleteSummaryAndCounts", "Inventory Summary Generation Completed");
        SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "\n\n*************** INVENTORY SUMMARY GENERATION ***************\n\tSTARTED AT\t:\t" + startTimeStr + "\n\tCOMPLETED AT\t:\t" + endTimeStr + "\n************************************************************\n\n");

    }
    /**
     * Unlike the static methods, this needs an instance. It regenerates counts and summaries for
     * one remote office only and skips the domain, recent-software and license steps; its log
     * lines still carry the generateCompleteSummaryAndCounts name.
     */
    public void generateCompleteROSummary(Long customerID,Long remoteOfficeID) throws Exception {
        String sourceMethod = "generateCompleteROSummary";
        Long startTime = System.currentTimeMillis();
        String startTimeStr = Utils.getTime(startTime);
        SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "\n\n********************************************************************************\n\tSUMMARY GENETATION STARTED AT\t:\t" + startTimeStr + "\n********************************************************************************\n\n");
        SyMLogger.info(summaryLogger, sourceClass, "generateCompleteSummaryAndCounts", "Inventory Summary Generation Started For RemoteOffice");
        InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_GEN_IN_PROGRESS", "true");
        generateHWCounts(customerID,remoteOfficeID);
        generateSWCounts(customerID,remoteOfficeID);

        // The branch's OS summary rows are removed first, so generateOSSummary below writes a
        // fresh set instead of adding to old rows.
        DataAccess.delete("InvBranchOSSummary",new Criteria(Column.getColumn("InvBranchOSSummary", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            Hashtable summaryInfoHash = new Hashtable();
            summaryInfoHash.put("BRANCH_OFFICE_ID", remoteOfficeID);
            // Each generator's returned hash replaces the local one, so the next step and
            // populateBranchSummaryTable see the values gathered so far.
            summaryInfoHash = generateAuditSummary(summaryInfoHash, null, remoteOfficeID, null);
            summaryInfoHash = generateSWSummary(summaryInfoHash, null, remoteOfficeID, null);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "summaryInfoHash for branch " + remoteOfficeID + " : " + summaryInfoHash);
            SyMLogger.info(logger, sourceClass, sourceMethod, "going to add/update inventory summary for branch " + remoteOfficeID);
            populateBranchSummaryTable(summaryInfoHash);
            Hashtable primaryHash = new Hashtable();
            primaryHash.put("BRANCH_OFFICE_ID", remoteOfficeID);
            generateOSSummary(null, remoteOfficeID, null, null, null, "InvBranchOSSummary", primaryHash);

        InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_GEN_IN_PROGRESS", "false");
        Long endTime = System.currentTimeMillis();
        String endTimeStr = Utils.getTime(endTime);

        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        if (isMSP) {
            InvDBUtil.updateInvCustTechnicianParameter(customerID, "COMPLETE_SUMMARY_UPTODATE", "true");
        } else {
            InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "true");
            InvDBUtil.updateInvTechParameterBlindly("COMPLETE_SUMMARY_UPTODATE", "true");
        }

        String cacheName = "SHOW_2000_OS_MSG";
        ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName, 2);
        SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "\n\n********************************************************************************\n\tSUMMARY GENETATION COMPLETED AT\t:\t" + endTimeStr + "\n********************************************************************************\n\n");
        SyMLogger.info(summaryLogger, sourceClass, "generateCompleteSummaryAndCounts", "Inventory Summary Generation Completed For RemoteOffice");
        SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "\n\n*************** INVENTORY SUMMARY GENERATION ***************\n\tSTARTED AT\t:\t" + startTimeStr + "\n\tCOMPLETED AT\t:\t" + endTimeStr + "\n************************************************************\n\n");

    }
    /**
     * Adds zero-count rows for licensed software that has no InvSWSummary entry yet. Being static
     * synchronized, it excludes only other static synchronized methods of this class, not the
     * unsynchronized overload below.
     */
    public static synchronized void updateLicensedSoftwareIDs() {
        String sourceMethod = "updateLicensedSoftwareIDs";
        try {
            ArrayList adminList = DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read");
            // licensed software that has no entry in InvSWSummary yet
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));
            selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWSummary", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            selectQuery.setCriteria(new Criteria(Column.getColumn("InvSWSummary", "SOFTWARE_ID"), null, 0));
            selectQuery.addSelectColumn(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvLicenseToSWRel", "LICENSE_ID"));
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator iterator;
            Row licRow;
            DataObject writableData = new WritableDataObject();
            ArrayList softwareIDs = new ArrayList();

            if (!dataObject.isEmpty() && !adminList.isEmpty()) {
                iterator = dataObject.getRows("InvLicenseToSWRel");
                while (iterator.hasNext()) {
                    licRow = (Row) iterator.next();
                    softwareIDs.add(licRow.get("MANAGED_SW_ID"));
                }
            }
            if (softwareIDs.size() > 0) {
                // Only technician rows are deleted: the query picked IDs absent from InvSWSummary,
                // so there is nothing there to remove. An ID is collected once per license row it
                // appears in.
                DataAccess.delete("InvTechSWSummary", new Criteria(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), softwareIDs.toArray(), 8));
                Long currentTime = System.currentTimeMillis();
                for (int j = 0; j < softwareIDs.size(); j++) {
                    long softwareID = (Long) softwareIDs.get(j);
                    Row sumRow = new Row("InvSWSummary");
                    sumRow.set("SOFTWARE_ID", softwareID);
                    sumRow.set("SW_COUNT", 0);
                    sumRow.set("DB_UPDATED_TIME", currentTime);
                    writableData.addRow(sumRow);
                    // One zero-count row per Inventory_Read login, whatever computers that login
                    // can see.
                    for (int i = 0; i < adminList.size(); i++) {
                        Row techSumRow = new Row("InvTechSWSummary");
                        techSumRow.set("SOFTWARE_ID", softwareID);
                        techSumRow.set("TECH_ID", adminList.get(i));
                        techSumRow.set("SW_COUNT", 0);
                        writableData.addRow(techSumRow);
                    }
                }
                DBHandlerFactoryProvider.getDBHandler().add(writableData);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while populating licensed software ids", ex);
        }
    }

    /**
     * Recreates zero-count summary rows for licensed software. Errors are logged and swallowed, so
     * callers never see a failure.
     */
    public static void updateLicensedSoftwareIDs(boolean isInUse) {
        String sourceMethod = "updateLicensedSoftwareIDs";
        try {
            ArrayList adminList = DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
            List<Long> invUsers = DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read");
            // invUsers keeps only the inventory users without access to all managed computers
            List common = new ArrayList(adminList);
            // Example: if All_Managed_Computer holds logins 1, 2, 3 and Inventory_Read holds 2, 3,
            // 4, adminList becomes 2, 3 and invUsers becomes 4, so technician rows are written
            // only for login 4.
            common.retainAll(invUsers);
            adminList = (ArrayList) common;
            invUsers.removeAll(adminList);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));
            selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            // With isInUse false the query is limited by the IS_IN_USE column against false; with
            // true every licensed software that has an InvSW row is taken, and all of them get
            // their counts reset.
            if (!isInUse) {
                selectQuery.setCriteria(new Criteria(new Column("InvSW", "IS_IN_USE"), false, 0));
            }
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator iterator;
            Row licRow;
            DataObject writableData = new WritableDataObject();
            List softwareids = new ArrayList();


            // Rows are built only when at least one login holds both roles; a non-empty invUsers
            // alone is not enough.
            if (dataObject != null && adminList != null && !dataObject.isEmpty() && !adminList.isEmpty()) {
                Long currenttime = System.currentTimeMillis();
                iterator = dataObject.getRows("InvLicenseToSWRel");
                while (iterator.hasNext()) {
                    licRow = (Row) iterator.next();
                    // MANAGED_SW_ID must come back as a Long; unboxing a null here throws and ends
                    // the whole update through the catch below.
                    long softwareid = (Long) licRow.get("MANAGED_SW_ID");
                    softwareids.add(softwareid);
                    Row sumRow = new Row("InvSWSummary");
                    sumRow.set("SOFTWARE_ID", softwareid);
                    sumRow.set("SW_COUNT", 0);
                    sumRow.set("DB_UPDATED_TIME", currenttime);
                    writableData.addRow(sumRow);
                    // Technician rows go only to users without All_Managed_Computer access; with
                    // invUsers empty each software gets just its InvSWSummary row.
                    for (Long techid : invUsers) {
                        Row techSWRow = new Row("InvTechSWSummary");
                        techSWRow.set("TECH_ID", techid);
                        techSWRow.set("SOFTWARE_ID", softwareid);
                        techSWRow.set("SW_COUNT", 0);
                        writableData.addRow(techSWRow);
                    }
                }
                // Old summary rows for the collected IDs are deleted before the add below, so the
                // fresh zero-count rows replace them instead of sitting beside them. Nothing is
                // deleted when no row matched or adminList is empty, and the add then gets an
                // empty data object.
                DBHandlerFactoryProvider.getDBHandler().delete(new Criteria(Column.getColumn("InvSWSummary", "SOFTWARE_ID"), softwareids.toArray(), 8));
                DataAccess.delete("InvTechSWSummary", new Criteria(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), softwareids.toArray(), 8));
            }
            DBHandlerFactoryProvider.getDBHandler().add(writableData);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while populating licensed software ids", ex);
        }
    }

    /**
     * Runs three statements on one connection in a fixed order: delete old rows, insert new ones,
     * update their counts. A statement whose text fails the injection check is skipped alone while
     * the others still run. Any exception stops the remaining steps and is logged, not thrown; a
     * null customerID fails on unboxing and is handled the same way.
     */
    public static void generateHWCounts(Long customerID) {
        String sourceMethod = "generateHWCounts";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating Hardware Counts for complete network");
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection connection = null;
        try {
            connection = relapi.getConnection();
            String stringSQL = SQLProvider.getInstance().getSQLString(31021, null);
            PreparedStatement preparedStatement1 = null;
            if (!InvUtil.isSQLInjectionAttempted(stringSQL)) {
                preparedStatement1 = connection.prepareStatement(stringSQL);
                // The same customer ID is bound to both placeholders; the binding order must match
                // the SQL text.
                preparedStatement1.setLong(1, customerID);
                preparedStatement1.setLong(2, customerID);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Going to delete old hardware summary entries by executing query : " + preparedStatement1.toString());
                preparedStatement1.execute();
                SyMLogger.info(logger, sourceClass, sourceMethod, "Old hardware summary entries has been deleted");
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_HW_DELETE_SUMMARY Query");
            }

            stringSQL = SQLProvider.getInstance().getSQLString(31022, null);
            if (!InvUtil.isSQLInjectionAttempted(stringSQL)) {
                PreparedStatement preparedStatement2 = connection.prepareStatement(stringSQL);
                preparedStatement2.setLong(1, customerID);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate new entries in InvHWSummary by executing the query : " + preparedStatement2.toString());
                preparedStatement2.execute();
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_HW_INSERT_SUMMARY Query");
            }

            stringSQL = SQLProvider.getInstance().getSQLString(31023, null);
            if (!InvUtil.isSQLInjectionAttempted(stringSQL)) {
                PreparedStatement preparedStatement3 = connection.prepareStatement(stringSQL);
                preparedStatement3.setLong(1, customerID);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate updated hardware counts in InvHWSummary by executing the query : " + preparedStatement3.toString());
                preparedStatement3.execute();
                SyMLogger.info(logger, sourceClass, sourceMethod, "New counts has been updated to InvHWSummary successfully");
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_HW_UPDATE_SUMMARY Query");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while generating hardware summary for complete network", ex);
        } finally {
            // Closing in finally releases the connection even when a step throws; a failure to
            // close is only logged.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while closing the connection", ex);
            }
        }

        SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating Hardware Counts for complete network");

    }

    /**
     * Domain-level counterpart of the method above, writing to InvHWDomainSummary with the same
     * delete, insert, update order and the same error handling.
     */
    public static void generateHWCounts(String domainName, Long customerId, Long domainID) {
        String sourceMethod = "generateHWCounts";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating Hardware Counts for domain : " + domainName);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection connection = null;
        try {
            connection = relapi.getConnection();
            String stringSQL = SQLProvider.getInstance().getSQLString(31024, null);
            PreparedStatement preparedStatement1 = null;
            if (!InvUtil.isSQLInjectionAttempted(stringSQL)) {
                preparedStatement1 = connection.prepareStatement(stringSQL);
                // The delete binds six values: customer, name, name, domain ID, customer, domain
                // ID. The insert and update below bind domain ID, customer, name, name. Any change
                // to placeholder order in the SQL needs the same change here.
                preparedStatement1.setLong(1, customerId);
                preparedStatement1.setString(2, domainName);
                preparedStatement1.setString(3, domainName);
                preparedStatement1.setLong(4, domainID);
                preparedStatement1.setLong(5, customerId);
                preparedStatement1.setLong(6, domainID);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Going to delete old hardware summary entries by executing query : " + preparedStatement1.toString());
                preparedStatement1.execute();
                SyMLogger.info(logger, sourceClass, sourceMethod, "Old hardware summary entries has been deleted");
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_HW_DOMAIN_DELETE_SUMMARY Query");
            }


            stringSQL = SQLProvider.getInstance().getSQLString(31025, null);
            if (!InvUtil.isSQLInjectionAttempted(stringSQL)) {
                PreparedStatement preparedStatement2 = connection.prepareStatement(stringSQL);

                preparedStatement2.setLong(1, domainID);
                preparedStatement2.setLong(2, customerId);
                preparedStatement2.setString(3, domainName);
                preparedStatement2.setString(4, domainName);

                SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate new entries in InvHWDomainSummary by executing the query : " + preparedStatement2.toString());
                preparedStatement2.execute();
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_HW_DOMAIN_INSERT_SUMMARY Query");
            }


            stringSQL = SQLProvider.getInstance().getSQLString(31026, null);
            if (!InvUtil.isSQLInjectionAttempted(stringSQL)) {
                 PreparedStatement preparedStatement3 = connection.prepareStatement(stringSQL);

                preparedStatement3.setLong(1, domainID);
                preparedStatement3.setLong(2, customerId);
                preparedStatement3.setString(3, domainName);
                preparedStatement3.setString(4, domainName);

                SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate updated hardware counts in InvHWDomainSummary by executing the query : " + preparedStatement3.toString());
                preparedStatement3.execute();
                SyMLogger.info(logger, sourceClass, sourceMethod, "New counts has been updated to InvHWDomainSummary successfully");
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_HW_DOMAIN_UPDATE_SUMMARY Query");
            }

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while generating hardware summary for domain " + domainName, ex);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while closing the connection", ex);
            }
        }

        SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating Hardware Counts for domain : " + domainName);
    }

}
