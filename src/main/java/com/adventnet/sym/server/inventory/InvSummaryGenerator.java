/*
 * Regenerates the inventory summary tables at network, domain, branch-office and technician scope:
 * hardware and software counts, scan-status counts, OS breakdowns, recently installed software and
 * license compliance. Count tables are refreshed by stored SQL fetched from SQLProvider by numeric
 * ID and run as delete, insert, update triples. Summary rows are assembled from SelectQuery counts
 * gathered into a Hashtable or a DataObject row and then written through DataAccess or the
 * persistence layer. generateCompleteSummaryAndCounts, generateSummaryForHomePage and
 * generateTechnicianSummary are the main entry points, and they set InvDBUtil in-progress and
 * up-to-date flags around the work. The only static state is the two loggers, the source-class
 * name and a lock object.
 */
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
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.sql.SQLException;
import java.util.logging.Level;
import com.adventnet.ds.query.GroupByClause;
import java.util.Collections;
import java.util.stream.Collectors;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.Enumeration;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;

/**
 * Most entry points are static, but generateCompleteROSummary, generateModifiedROSummaryCounts,
 * generateProhibitedSWCounts and the two domain lookup methods need an instance. The class
 * declares no instance fields, so a fresh instance works as well as any other.
 */
public class InvSummaryGenerator {

    /**
     * Receives the detailed step-by-step log of each generation run, including the executed
     * statements and the query text. summaryLogger, declared below, gets only the start and finish
     * lines of the complete run and the remote-office run.
     */
    private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
    private static Logger summaryLogger = Logger.getLogger("InvReportGenLog");
    /**
     * Passed as the class name to each SyMLogger call, so every log line is tagged
     * InvSummaryGenerator whichever of the two loggers receives it.
     */
    private static String sourceClass = "InvSummaryGenerator";

    public static final Integer SUMMARY_LOCK = new Integer(1);

    /**
     * Full regeneration for one customer. The HW and SW count tables are rebuilt first, then the
     * complete, domain-wise, branch-wise and recent-software summaries, then license usage. After
     * that come the up-to-date flags, cache removal, the licensed-software reset and the software
     * group update. Only the license step is wrapped in its own try. An exception from any other
     * step propagates to the caller, and the steps after it do not run.
     */
    public static void generateCompleteSummaryAndCounts(Long customerID) throws Exception {
        Long startTime = System.currentTimeMillis();
        String startTimeStr = Utils.getTime(startTime);
        SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "\n\n********************************************************************************\n\tSUMMARY GENETATION STARTED AT\t:\t" + startTimeStr + "\n********************************************************************************\n\n");
        SyMLogger.info(summaryLogger, sourceClass, "generateCompleteSummaryAndCounts", "Inventory Summary Generation Started");
        // Raised before any table is touched. It is lowered only after the license usage step
        // below, so the flag stays true for the whole count and summary rebuild.
        InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_GEN_IN_PROGRESS", "true");
        // Counts run before the summaries, and each runs network first, then per domain, then per
        // branch. The hardware and software generators catch and log their own SQL errors, so one
        // failing scope does not stop the others.
        generateCompleteHWCounts(customerID);
        generateCompleteSWCounts(customerID);
        // The customer-level summary and its OS summary are delegated to
        // CustomerInvSummaryGenerator. The domain and branch summaries that follow are computed
        // here, with the same scan, software and OS counting helpers for every domain and branch.
        generateCompleteSummary(customerID);
        generateDomainWiseSummary(customerID);
        generateBranchWiseSummary(customerID);
        // Replaces this customer's recently installed software rows. The old rows are kept when
        // the new query finds nothing.
        generateRecentSWSummary(customerID);
        InvSWLicenseHandler licenseHandler = new InvSWLicenseHandler();
        try {
            SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "Going to generate license compliance status");
            // Failure here is logged and swallowed, so the in-progress flag is still lowered and
            // the later clean-up steps still run.
            licenseHandler.generateSWLicenseUsage();
            SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "Successfully generated license compliance status");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "generateCompleteSummaryAndCounts", "exception while generating license compliance status", ex);
        }
        InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_GEN_IN_PROGRESS", "false");
        // The end time is taken here, before the prohibited-software handling, the flag updates
        // and the licensed-software reset. The logged completion time therefore leaves those steps
        // out.
        Long endTime = System.currentTimeMillis();
        String endTimeStr = Utils.getTime(endTime);
        // Re-adds tech software summary entries for prohibited software that no InvTechSWSummary
        // row refers to. See uninstalledProhSWHandler near the end of the class.
        uninstalledProhSWHandler();

        // In MSP mode the up-to-date flag is stored per customer. Otherwise it is set once
        // globally and then for the technicians through updateInvTechParameterBlindly.
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        if (isMSP) {
            InvDBUtil.updateInvCustTechnicianParameter(customerID, "COMPLETE_SUMMARY_UPTODATE", "true");
        } else {
            InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "true");
            InvDBUtil.updateInvTechParameterBlindly("COMPLETE_SUMMARY_UPTODATE", "true");
        }

        String cacheName = "SHOW_2000_OS_MSG";
        // Removed after regeneration, so that a later lookup of this cache cannot return a value
        // computed before the new summaries existed.
        ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName, 2);
        // Called with false, so the zero-count reset covers only licensed software whose
        // InvSW.IS_IN_USE is false.
        updateLicensedSoftwareIDs(false);
        InvDBUtil.updateSoftwareGroup(customerID);
        SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "\n\n********************************************************************************\n\tSUMMARY GENETATION COMPLETED AT\t:\t" + endTimeStr + "\n********************************************************************************\n\n");
        SyMLogger.info(summaryLogger, sourceClass, "generateCompleteSummaryAndCounts", "Inventory Summary Generation Completed");
        SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "\n\n*************** INVENTORY SUMMARY GENERATION ***************\n\tSTARTED AT\t:\t" + startTimeStr + "\n\tCOMPLETED AT\t:\t" + endTimeStr + "\n************************************************************\n\n");

    }
    /**
     * Remote-office counterpart of the complete run. It rebuilds one branch's HW and SW count
     * tables, its InvBranchSummary row and its InvBranchOSSummary rows, then marks the summary up
     * to date. Domain summaries, recent software and license usage are not touched. The method has
     * no catch of its own, so an exception leaves COMPLETE_SUMMARY_GEN_IN_PROGRESS true and
     * propagates to the caller.
     */
    public void generateCompleteROSummary(Long customerID,Long remoteOfficeID) throws Exception {
        String sourceMethod = "generateCompleteROSummary";
        Long startTime = System.currentTimeMillis();
        String startTimeStr = Utils.getTime(startTime);
        // Log entries reuse generateCompleteSummaryAndCounts as the method name, so remote-office
        // runs appear under that name. The summaryLogger line adds For RemoteOffice to tell the
        // two apart.
        SyMLogger.info(logger, sourceClass, "generateCompleteSummaryAndCounts", "\n\n********************************************************************************\n\tSUMMARY GENETATION STARTED AT\t:\t" + startTimeStr + "\n********************************************************************************\n\n");
        SyMLogger.info(summaryLogger, sourceClass, "generateCompleteSummaryAndCounts", "Inventory Summary Generation Started For RemoteOffice");
        InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_GEN_IN_PROGRESS", "true");
        // Two Long arguments select the branch overloads of generateHWCounts and generateSWCounts.
        // The domain overloads take a String first.
        generateHWCounts(customerID,remoteOfficeID);
        generateSWCounts(customerID,remoteOfficeID);

        // generateOSSummary only adds rows, so this branch's previous OS rows have to be cleared
        // before it runs, or old and new rows would coexist.
        DataAccess.delete("InvBranchOSSummary",new Criteria(Column.getColumn("InvBranchOSSummary", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            Hashtable summaryInfoHash = new Hashtable();
            summaryInfoHash.put("BRANCH_OFFICE_ID", remoteOfficeID);
            // Domain and customer are passed as null, so the audit and software counts are
            // filtered only by the scope criteria and branch membership.
            summaryInfoHash = generateAuditSummary(summaryInfoHash, null, remoteOfficeID, null);
            summaryInfoHash = generateSWSummary(summaryInfoHash, null, remoteOfficeID, null);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "summaryInfoHash for branch " + remoteOfficeID + " : " + summaryInfoHash);
            SyMLogger.info(logger, sourceClass, sourceMethod, "going to add/update inventory summary for branch " + remoteOfficeID);
            // Updates the existing InvBranchSummary row in place, or adds one if the branch has
            // none. Keys missing from the hash leave their columns unchanged.
            populateBranchSummaryTable(summaryInfoHash);
            Hashtable primaryHash = new Hashtable();
            primaryHash.put("BRANCH_OFFICE_ID", remoteOfficeID);
            // primaryHash holds only BRANCH_OFFICE_ID. That column is copied into every OS row,
            // and each row also gets its OS_TYPE and OS_COUNT.
            generateOSSummary(null, remoteOfficeID, null, null, null, "InvBranchOSSummary", primaryHash);

        // Lowered before the up-to-date flags are set, in the same order as the complete run.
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
     * Synchronized variant with no arguments. For each licensed software row the query below
     * returns, it adds an InvSWSummary row with SW_COUNT 0 and one zero-count InvTechSWSummary row
     * for every Inventory_Read login. Existing tech rows for those software IDs are deleted first.
     * Exceptions are logged, not thrown.
     */
    public static synchronized void updateLicensedSoftwareIDs() {
        String sourceMethod = "updateLicensedSoftwareIDs";
        try {
            // Logins are fetched before the query. An empty list blocks every write below,
            // including the InvSWSummary rows, even though those rows do not depend on logins.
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

            // Both the query result and the login list must be non-empty. Otherwise softwareIDs
            // stays empty and the method ends without deleting or adding anything.
            if (!dataObject.isEmpty() && !adminList.isEmpty()) {
                iterator = dataObject.getRows("InvLicenseToSWRel");
                while (iterator.hasNext()) {
                    licRow = (Row) iterator.next();
                    softwareIDs.add(licRow.get("MANAGED_SW_ID"));
                }
            }
            if (softwareIDs.size() > 0) {
                // Tech rows for the collected IDs are removed before the zero-count rows are
                // built, so the rows added afterwards are the only tech rows left for these
                // software IDs.
                DataAccess.delete("InvTechSWSummary", new Criteria(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), softwareIDs.toArray(), 8));
                // A single timestamp is shared by all InvSWSummary rows created in this call.
                Long currentTime = System.currentTimeMillis();
                for (int j = 0; j < softwareIDs.size(); j++) {
                    // Unboxing a null MANAGED_SW_ID throws NullPointerException. The outer catch
                    // logs it, and nothing is added because the single add call comes last.
                    long softwareID = (Long) softwareIDs.get(j);
                    Row sumRow = new Row("InvSWSummary");
                    sumRow.set("SOFTWARE_ID", softwareID);
                    sumRow.set("SW_COUNT", 0);
                    sumRow.set("DB_UPDATED_TIME", currentTime);
                    writableData.addRow(sumRow);
                    // One tech row per login per software. For example, three software IDs and two
                    // logins give three InvSWSummary rows and six InvTechSWSummary rows.
                    for (int i = 0; i < adminList.size(); i++) {
                        Row techSumRow = new Row("InvTechSWSummary");
                        techSumRow.set("SOFTWARE_ID", softwareID);
                        techSumRow.set("TECH_ID", adminList.get(i));
                        techSumRow.set("SW_COUNT", 0);
                        writableData.addRow(techSumRow);
                    }
                }
                // Every summary and tech row built above goes into one add call. This add only
                // runs when at least one software ID was collected.
                DBHandlerFactoryProvider.getDBHandler().add(writableData);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while populating licensed software ids", ex);
        }
    }

    /**
     * Resets licensed software to zero counts. For every licensed software joined to InvSW,
     * limited to IS_IN_USE false unless isInUse is true, it deletes the existing InvSWSummary and
     * InvTechSWSummary rows and adds fresh rows with SW_COUNT 0. Tech rows are created only for
     * Inventory_Read logins that do not also hold All_Managed_Computer. Errors are logged, not
     * thrown.
     */
    public static void updateLicensedSoftwareIDs(boolean isInUse) {
        String sourceMethod = "updateLicensedSoftwareIDs";
        try {
            ArrayList adminList = DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
            List<Long> invUsers = DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read");
            // invUsers keeps only the inventory users without access to all managed computers
            List common = new ArrayList(adminList);
            // adminList becomes the logins that hold both roles, and invUsers then keeps only the
            // Inventory_Read logins outside that set. For example, All_Managed_Computer {1,2} and
            // Inventory_Read {2,3} give adminList {2} and invUsers {3}.
            common.retainAll(invUsers);
            adminList = (ArrayList) common;
            invUsers.removeAll(adminList);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));
            selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            // With isInUse true no IS_IN_USE filter is added, so every licensed software is reset
            // whether or not it is in use.
            if (!isInUse) {
                selectQuery.setCriteria(new Criteria(new Column("InvSW", "IS_IN_USE"), false, 0));
            }
            // The wildcard select brings back full rows, which the loop needs because it reads
            // MANAGED_SW_ID from the InvLicenseToSWRel rows.
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator iterator;
            Row licRow;
            DataObject writableData = new WritableDataObject();
            List softwareids = new ArrayList();


            // adminList serves only as a gate. If no login holds both roles, nothing is deleted or
            // rebuilt, even when invUsers still has logins.
            if (dataObject != null && adminList != null && !dataObject.isEmpty() && !adminList.isEmpty()) {
                Long currenttime = System.currentTimeMillis();
                iterator = dataObject.getRows("InvLicenseToSWRel");
                while (iterator.hasNext()) {
                    licRow = (Row) iterator.next();
                    long softwareid = (Long) licRow.get("MANAGED_SW_ID");
                    softwareids.add(softwareid);
                    Row sumRow = new Row("InvSWSummary");
                    sumRow.set("SOFTWARE_ID", softwareid);
                    sumRow.set("SW_COUNT", 0);
                    sumRow.set("DB_UPDATED_TIME", currenttime);
                    writableData.addRow(sumRow);
                    // Logins that hold both roles get no InvTechSWSummary rows here; only the
                    // restricted Inventory_Read logins in invUsers get zero-count rows.
                    for (Long techid : invUsers) {
                        Row techSWRow = new Row("InvTechSWSummary");
                        techSWRow.set("TECH_ID", techid);
                        techSWRow.set("SOFTWARE_ID", softwareid);
                        techSWRow.set("SW_COUNT", 0);
                        writableData.addRow(techSWRow);
                    }
                }
                // The deletes run after all rows are built but before they are added, so the
                // zero-count rows replace the old ones instead of colliding with them.
                DBHandlerFactoryProvider.getDBHandler().delete(new Criteria(Column.getColumn("InvSWSummary", "SOFTWARE_ID"), softwareids.toArray(), 8));
                DataAccess.delete("InvTechSWSummary", new Criteria(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), softwareids.toArray(), 8));
            }
            // Runs outside the guard, so when the guard fails it is called with an empty data
            // object.
            DBHandlerFactoryProvider.getDBHandler().add(writableData);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while populating licensed software ids", ex);
        }
    }

    /**
     * Network-wide hardware counts. Three stored statements run in order to delete old rows,
     * insert new entries and update counts in InvHWSummary, with the customer ID bound to each
     * placeholder. A statement whose SQL text fails the InvUtil check is skipped with a warning,
     * and the later statements still run. Any exception ends the sequence and is logged but not
     * rethrown. The connection is closed in finally.
     */
    public static void generateHWCounts(Long customerID) {
        String sourceMethod = "generateHWCounts";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating Hardware Counts for complete network");
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection connection = null;
        try {
            connection = relapi.getConnection();
            // Delete statement with two placeholders, both bound to the customer ID.
            String stringSQL = SQLProvider.getInstance().getSQLString(31021, null);
            PreparedStatement preparedStatement1 = null;
            // The check inspects the SQL text returned by SQLProvider, not the bound values.
            if (!InvUtil.isSQLInjectionAttempted(stringSQL)) {
                preparedStatement1 = connection.prepareStatement(stringSQL);
                preparedStatement1.setLong(1, customerID);
                preparedStatement1.setLong(2, customerID);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Going to delete old hardware summary entries by executing query : " + preparedStatement1.toString());
                preparedStatement1.execute();
                SyMLogger.info(logger, sourceClass, sourceMethod, "Old hardware summary entries has been deleted");
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_HW_DELETE_SUMMARY Query");
            }

            // The insert runs even when the delete above was skipped. The three steps share only
            // the connection.
            stringSQL = SQLProvider.getInstance().getSQLString(31022, null);
            if (!InvUtil.isSQLInjectionAttempted(stringSQL)) {
                PreparedStatement preparedStatement2 = connection.prepareStatement(stringSQL);
                preparedStatement2.setLong(1, customerID);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate new entries in InvHWSummary by executing the query : " + preparedStatement2.toString());
                preparedStatement2.execute();
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_HW_INSERT_SUMMARY Query");
            }

            // Runs last, filling updated counts into the InvHWSummary rows that exist after the
            // insert.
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
            // A failing prepare or execute lands here and the remaining statements are skipped.
            // Nothing is rethrown, so callers such as generateCompleteHWCounts go on with the next
            // scope.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while generating hardware summary for complete network", ex);
        } finally {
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
     * Same delete, insert, update sequence for one domain, writing InvHWDomainSummary.
     * Placeholders are bound by position in the order each stored statement expects. Swapping two
     * arguments of the same type here would bind the wrong value with no compile error.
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
                // Delete binding order is customer, name, name, domain ID, customer, domain ID.
                // The generateSWCounts domain overload binds its delete in the same order.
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

                // Insert and update both bind domain ID, customer, name, name, an order that
                // differs from the delete above.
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

    /*
     * Regenerates hardware and software summary counts for the network, domains and branch offices.
     */
	public static void generateHWCounts(Long customerID, Long branchOfficeID) {
		// Branch variant writing InvHWBranchSummary. The delete binds branch, customer, branch,
		// while the insert and update bind the branch ID twice. The customer ID is used only by
		// the delete.
		String sourceMethod = "generateHWCounts";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating Hardware Counts for branch office with ID : " + branchOfficeID);
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection connection = null;
		try {
			connection = relapi.getConnection();	//get a new database connection
			//Delete the old hardware summary entries for the branch office
			String stringSQL = SQLProvider.getInstance().getSQLString(31027, null);
			if(!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement1 = connection.prepareStatement(stringSQL);
				preparedStatement1.setLong(1, branchOfficeID);
				preparedStatement1.setLong(2, customerID);
				preparedStatement1.setLong(3, branchOfficeID);
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to delete old hardware summary entries by executing query : " + preparedStatement1.toString());
				preparedStatement1.execute();
				SyMLogger.info(logger, sourceClass, sourceMethod, "Old hardware summary entries has been deleted");
			} else {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_HW_BRANCH_DELETE_SUMMARY Query");
			}
			
			//Populates new entries in InvHWBranchSummary for the branch office
			stringSQL = SQLProvider.getInstance().getSQLString(31028, null);
			if(!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement2 = connection.prepareStatement(stringSQL);
				preparedStatement2.setLong(1, branchOfficeID);
				preparedStatement2.setLong(2, branchOfficeID);
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate new entries in InvHWBranchSummary by executing the query : " + preparedStatement2.toString());
				preparedStatement2.execute();
			} else {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_HW_BRANCH_INSERT_SUMMARY Query");
			}
			
			//Updates the counts in InvHWBranchSummary
			stringSQL = SQLProvider.getInstance().getSQLString(31029, null);
			if(!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement3 = connection.prepareStatement(stringSQL);
				preparedStatement3.setLong(1, branchOfficeID);
				preparedStatement3.setLong(2, branchOfficeID);
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate updated hardware counts in InvHWBranchSummary by executing the query : " + preparedStatement3.toString());
				preparedStatement3.execute();
				SyMLogger.info(logger, sourceClass, sourceMethod, "New counts has been updated to InvHWBranchSummary successfully");
			} else {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_HW_BRANCH_UPDATE_SUMMARY Query");
			}
			
		} catch (Exception ex) {
			// Errors are logged with the branch ID and not rethrown, so generateBranchWiseHWCounts
			// carries on with the next branch.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error while generating hardware summary for branch "+branchOfficeID, ex);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while closing the connection", ex);
			}
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating Hardware Counts for branch office with ID : " + branchOfficeID);
	}

	/**
	 * Runs the domain overload once per domain from getRealManagedDomainsForCustomer. CUSTOMER_ID
	 * and RESOURCE_ID are parsed from their string form, so they work whether stored as Long or
	 * String. There is no try here, so a missing key throws NullPointerException out of this
	 * method and skips the remaining domains.
	 */
	public static void generateDomainWiseHWCounts(Long customerID) {
		String sourceMethod = "generateDomainWiseHWCounts";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating domain-wise Hardware Summary for all managed domains");
		List managedDomains = InvDBUtil.getRealManagedDomainsForCustomer(customerID);
		if (managedDomains != null && !managedDomains.isEmpty()) {
			for (int i = 0; i < managedDomains.size(); i++) {
				Properties domainProps = (Properties) managedDomains.get(i);
				generateHWCounts(domainProps.get("DOMAIN_NETBIOS_NAME").toString(), Long.valueOf(Long.parseLong(domainProps.get("CUSTOMER_ID").toString())), Long.valueOf(Long.parseLong(domainProps.get("RESOURCE_ID").toString())));
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating domain-wise Hardware Summary for all managed domains");
		} else {
			// A null or empty domain list only logs. The finished line is not logged in this case.
			SyMLogger.info(logger, sourceClass, sourceMethod, "Managed Domains List is null.  Cant Create Domain-Wise hardware summary.");
		}
	}

	/**
	 * getBranchesForCustomer returns a map from customer name to a list of HashMaps with id and
	 * customerID keys. Each branch is regenerated with the customerID from its own entry; the
	 * argument only selects which branches come back. A null map, a null value or a failed cast is
	 * caught below and stops the remaining branches.
	 */
	public static void generateBranchWiseHWCounts(Long customerID) {
		String sourceMethod = "generateBranchWiseHWCounts";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating branch-wise Hardware Summary for all branch offices");
		try {
			Map branchOfficeMap = InvDBUtil.getBranchesForCustomer(customerID);
			Set set = branchOfficeMap.keySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				String customerName = iterator.next().toString();
				ArrayList branchOfficeLists = (ArrayList) branchOfficeMap.get(customerName);
				for (int i = 0; i < branchOfficeLists.size(); i++) {
					// Unboxing a null id or customerID throws NullPointerException, which ends the
					// loop through the catch below.
					long branchOfficeID = (Long) ((HashMap) branchOfficeLists.get(i)).get("id");
					long customerIDFromMap = (Long) ((HashMap) branchOfficeLists.get(i)).get("customerID");
					generateHWCounts(Long.valueOf(customerIDFromMap), Long.valueOf(branchOfficeID));
				}
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating branch-wise hardware summary", ex);
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating branch-wise Hardware Summary for all branch offices");
	}

	/**
	 * Network-wide software counts, using the same three-step pattern as generateHWCounts but
	 * writing InvSWSummary. The delete binds the customer ID twice, and the insert and update bind
	 * it once.
	 */
	public static void generateSWCounts(Long customerID) {
		String sourceMethod = "generateSWCounts";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating Software Counts for complete network");
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection connection = null;
		try {
			connection = relapi.getConnection();	//get a new database connection

			String stringSQL = SQLProvider.getInstance().getSQLString(31012, null);
			if (!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement1 = connection.prepareStatement(stringSQL);
				preparedStatement1.setLong(1, customerID);
				preparedStatement1.setLong(2, customerID);
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to delete old software summary entries by executing query : " + preparedStatement1.toString());
				preparedStatement1.execute();
				SyMLogger.info(logger, sourceClass, sourceMethod, "Old software summary entries has been deleted");
			} else {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_SW_DELETE_SUMMARY Query");
			}
		
			stringSQL = SQLProvider.getInstance().getSQLString(31013, null);
			if (!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement2 = connection.prepareStatement(stringSQL);
				preparedStatement2.setLong(1, customerID);
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate new entries in InvSWSummary by executing the query : " + preparedStatement2.toString());
				preparedStatement2.execute();
			} else {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_SW_INSERT_SUMMARY Query");
			}
		
			stringSQL = SQLProvider.getInstance().getSQLString(31014, null);
			if (!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement3 = connection.prepareStatement(stringSQL);
				preparedStatement3.setLong(1, customerID);
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate updated software counts in InvSWSummary by executing the query : " + preparedStatement3.toString());
				preparedStatement3.execute();
				SyMLogger.info(logger, sourceClass, sourceMethod, "New counts has been updated to InvSWSummary successfully");
			} else {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_SW_UPDATE_SUMMARY Query");
			}
			
			// Logged after the update statement whether or not any of the three statements was
			// skipped by the check.
			SyMLogger.info(logger, sourceClass, sourceMethod, "IS_IN_USE flag of InvSW has been set successfully");
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error while generating software summary for complete network", ex);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while closing the connection", ex);
			}
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating Software Counts for complete network");
	}

	/**
	 * Domain software counts, writing InvSWDomainSummary. The binding order matches the hardware
	 * domain overload: six values for the delete, and domain ID, customer, name, name for the
	 * insert and update.
	 */
	public static void generateSWCounts(String domainName, Long customerId, Long domainID) {
		String sourceMethod = "generateSWCounts";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating Software Counts for domain : " + domainName);
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection connection = null;
		try {
			connection = relapi.getConnection();	//get a new database connection
			
			//Delete the old software summary entries for the domainName and customerId
			String stringSQL = SQLProvider.getInstance().getSQLString(31015, null);
			// The delete binds customer, name, name, domain ID, customer, domain ID. Changing the
			// stored statement means updating this order too.
			if(!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement1 = connection.prepareStatement(stringSQL);
				preparedStatement1.setLong(1, customerId);
				preparedStatement1.setString(2, domainName);
				preparedStatement1.setString(3, domainName);
				preparedStatement1.setLong(4, domainID);
				preparedStatement1.setLong(5, customerId);
				preparedStatement1.setLong(6, domainID);
			
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to delete old software summary entries by executing query : " + preparedStatement1.toString());
				preparedStatement1.execute();
				SyMLogger.info(logger, sourceClass, sourceMethod, "Old software summary entries has been deleted");
			} else {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_SW_DOMAIN_DELETE_SUMMARY Query");
			}
			
			//Populates new entries in InvSWDomainSummary for the domainName and customerId
			stringSQL = SQLProvider.getInstance().getSQLString(31016, null);
			if(!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement2 = connection.prepareStatement(stringSQL);
				preparedStatement2.setLong(1, domainID);
				preparedStatement2.setLong(2, customerId);
				preparedStatement2.setString(3, domainName);
				preparedStatement2.setString(4, domainName);
				
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate new entries in InvSWDomainSummary by executing the query : " + preparedStatement2.toString());
				preparedStatement2.execute();
			} else {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_SW_DOMAIN_INSERT_SUMMARY Query");
			}
			
			//Updates the counts in InvSWDomainSummary
			stringSQL = SQLProvider.getInstance().getSQLString(31017, null);
			if(!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement3 = connection.prepareStatement(stringSQL);
				preparedStatement3.setLong(1, domainID);
				preparedStatement3.setLong(2, customerId);
				preparedStatement3.setString(3, domainName);
				preparedStatement3.setString(4, domainName);
				
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate updated software counts in InvSWDomainSummary by executing the query : " + preparedStatement3.toString());
				preparedStatement3.execute();
				SyMLogger.info(logger, sourceClass, sourceMethod, "New counts has been updated to InvSWDomainSummary successfully");
			} else {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_SW_DOMAIN_UPDATE_SUMMARY Query");
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error while generating software summary for domain "+domainName, ex);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while closing the connection", ex);
			}
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating Software Counts for domain : " + domainName);
	}

	/**
	 * Branch software counts, writing InvSWBranchSummary. The delete binds branch, customer,
	 * branch, and the insert and update bind the branch ID twice, as in the hardware branch
	 * overload.
	 */
	public static void generateSWCounts(Long customerID, Long branchOfficeID) {
		String sourceMethod = "generateSWCounts";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating Software Counts for branch office with ID : " + branchOfficeID);
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection connection = null;
		try {
			connection = relapi.getConnection();	//get a new database connection
			//Delete the old software summary entries for the branch office
			String stringSQL = SQLProvider.getInstance().getSQLString(31018, null);
			if(!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement1 = connection.prepareStatement(stringSQL);
				preparedStatement1.setLong(1, branchOfficeID);
				preparedStatement1.setLong(2, customerID);
				preparedStatement1.setLong(3, branchOfficeID);
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to delete old software summary entries by executing query : " + preparedStatement1.toString());
				preparedStatement1.execute();
				SyMLogger.info(logger, sourceClass, sourceMethod, "Old software summary entries has been deleted");
			} else {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_SW_BRANCH_DELETE_SUMMARY Query");
			}
			
			//Populates new entries in InvSWBranchSummary for the branch office
			stringSQL = SQLProvider.getInstance().getSQLString(31019, null);
			if(!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement2 = connection.prepareStatement(stringSQL);
				preparedStatement2.setLong(1, branchOfficeID);
				preparedStatement2.setLong(2, branchOfficeID);
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate new entries in InvSWBranchSummary by executing the query : " + preparedStatement2.toString());
				preparedStatement2.execute();
			} else {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_SW_BRANCH_INSERT_SUMMARY Query");
			}
			
			//Updates the counts in InvSWBranchSummary
			stringSQL = SQLProvider.getInstance().getSQLString(31020, null);
			if(!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement3 = connection.prepareStatement(stringSQL);
				preparedStatement3.setLong(1, branchOfficeID);
				preparedStatement3.setLong(2, branchOfficeID);
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate updated software counts in InvSWBranchSummary by executing the query : " + preparedStatement3.toString());
				preparedStatement3.execute();
				SyMLogger.info(logger, sourceClass, sourceMethod, "New counts has been updated to InvSWBranchSummary successfully");
			} else {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in INV_SW_BRANCH_UPDATE_SUMMARY Query");
			}
			
		} catch (Exception ex) {
			// Errors are logged and swallowed, so the caller moves on to the next branch.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error while generating Software summary for branch "+branchOfficeID, ex);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while closing the connection", ex);
			}
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating Software Counts for branch office with ID : " + branchOfficeID);
	}

	/**
	 * Unlike the hardware variant, CUSTOMER_ID and RESOURCE_ID are cast straight to Long. A value
	 * stored as another type throws ClassCastException out of this method, since there is no try,
	 * and the remaining domains are skipped.
	 */
	public static void generateDomainWiseSWCounts(Long customerID) {
		String sourceMethod = "generateDomainWiseSWCounts";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating domain-wise Software counts for all managed domains");
		List managedDomains = InvDBUtil.getRealManagedDomainsForCustomer(customerID);
		if (managedDomains != null && !managedDomains.isEmpty()) {
			for (int i = 0; i < managedDomains.size(); i++) {
				Properties domainProps = (Properties) managedDomains.get(i);
				generateSWCounts(domainProps.get("DOMAIN_NETBIOS_NAME").toString(), (Long) domainProps.get("CUSTOMER_ID"), (Long) domainProps.get("RESOURCE_ID"));
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating domain-wise Software Counts for all managed domains");
		} else {
			SyMLogger.info(logger, sourceClass, sourceMethod, "Managed Domains List is null.  Cant Create Domain-Wise software summary.");
		}
	}

	/**
	 * Software counterpart of generateBranchWiseHWCounts, using the same map shape and the
	 * per-branch customer ID. Failures are caught once around the whole loop, so one bad entry
	 * stops the rest.
	 */
	public static void generateBranchWiseSWCounts(Long customerID) {
		String sourceMethod = "generateBranchWiseSWCounts";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating branch-wise Software counts for all branch offices");
		try {
			Map branchOfficeMap = InvDBUtil.getBranchesForCustomer(customerID);
			Set set = branchOfficeMap.keySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				String customerName = iterator.next().toString();
				ArrayList branchOfficeLists = (ArrayList) branchOfficeMap.get(customerName);
				for (int i = 0; i < branchOfficeLists.size(); i++) {
					long branchOfficeID= (Long) ((HashMap) branchOfficeLists.get(i)).get("id");
					long customerIDFromMap= (Long) ((HashMap) branchOfficeLists.get(i)).get("customerID");
					generateSWCounts(Long.valueOf(customerIDFromMap), Long.valueOf(branchOfficeID));
				}
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating branch-wise software summary", ex);
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating branch-wise Software for all branch offices");
	}

	/**
	 * Hardware counts for the whole network, then per domain, then per branch, all for one
	 * customer.
	 */
	public static void generateCompleteHWCounts(Long customerID) {
		generateHWCounts(customerID);
		generateDomainWiseHWCounts(customerID);
		generateBranchWiseHWCounts(customerID);
	}

    /**
     * Software counts in the same order as generateCompleteHWCounts: network, domains, branches.
     */
    public static void generateCompleteSWCounts(Long customerID)
    {
        generateSWCounts(customerID);
        generateDomainWiseSWCounts(customerID);
        generateBranchWiseSWCounts(customerID);
    }

    /**
     * Delegates to the CustomerInvSummaryGenerator singleton. The customer summary is built first,
     * then its OS summary.
     */
    public static void generateCompleteSummary(Long customerID)
    {
        String sourceMethod = "generateCompleteSummary";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Started generating inventory complete summary");
        CustomerInvSummaryGenerator.getInstance().generateCustomerInventorySummary(customerID);

        CustomerInvSummaryGenerator.getInstance().generateOSSummaryForCustomer(customerID);
        SyMLogger.info(logger, sourceClass, sourceMethod, "Finished generating inventory complete summary");
    }

    /**
     * Three paths, checked in the order MSP, admin, technician. MSP and admin rebuild recent
     * software and the complete summary, and rebuild the HW/SW count tables only when the customer
     * has no software summary row. The technician path rebuilds that technician's complete summary
     * row, recent software and, if absent, the technician count tables. Each path lowers
     * COMPLETE_SUMMARY_UPTODATE and raises an in-progress flag first, then reverses both. An
     * exception skips the reversal and is only logged.
     */
    public static void generateSummaryForHomePage(Long customerID, Long technicianID, boolean isAdmin, boolean isMSP){
    	String sourceMethod = "generateSummaryForHomePage";
    	try{
    		// The MSP flags are stored per customer, the admin flags as global parameters, and the
    		// technician flags per technician.
    		if(isMSP){
    			InvDBUtil.updateInvCustTechnicianParameter(customerID, "HOME_PAGE_SUMMARY_GEN_IN_PROGRESS", "true");
    			InvDBUtil.updateInvCustTechnicianParameter(customerID, "COMPLETE_SUMMARY_UPTODATE", "false");
    			generateRecentSWSummary(customerID);
    			generateCompleteSummary(customerID);
       			checkAndGenerateSummaryHWSWSummary(customerID);
    			InvDBUtil.updateInvCustTechnicianParameter(customerID, "COMPLETE_SUMMARY_UPTODATE", "true");
    			InvDBUtil.updateInvCustTechnicianParameter(customerID, "HOME_PAGE_SUMMARY_GEN_IN_PROGRESS", "false");
    		}
    		else if(isAdmin)	{
    			InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
    			InvDBUtil.updateInvParameter("HOME_PAGE_SUMMARY_GEN_IN_PROGRESS", "true");
    			generateRecentSWSummary(customerID);
    			generateCompleteSummary(customerID);
    			checkAndGenerateSummaryHWSWSummary(customerID);
    			InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "true");
    			InvDBUtil.updateInvParameter("HOME_PAGE_SUMMARY_GEN_IN_PROGRESS", "false");
    		}
    		else{
    			InvDBUtil.updateInvTechnicianParameter(technicianID, "HOME_PAGE_SUMMARY_GEN_IN_PROGRESS", "true");
    			InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_UPTODATE", "false");
    			// Builds the technician's InvTechCompleteSummary row for this customer and
    			// replaces the technician's complete OS rows.
    			generateCompleteSummaryCounts(technicianID,customerID);
    			generateRecentSWSummary(customerID,technicianID);
       			checkAndGenerateSummaryHWSWSummary(customerID,technicianID);
    			InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_UPTODATE", "true");
    			InvDBUtil.updateInvTechnicianParameter(technicianID, "HOME_PAGE_SUMMARY_GEN_IN_PROGRESS", "false");
    		}
    	}
    	catch(Exception e){
    		SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating home page inventory summary", e);
    	}
    }

    /**
     * Checks whether any InvSWSummary row exists for this customer's software. The range caps the
     * fetch, since only existence matters. Only when nothing is found are the full HW and SW count
     * tables regenerated, so a customer with any summary row is not refreshed here.
     */
    private static void checkAndGenerateSummaryHWSWSummary(Long customerID) throws DataAccessException{
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWSummary"));
        selectQuery.addJoin(new Join("InvSWSummary","InvSW", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("InvSW","CUSTOMER_ID"),customerID ,QueryConstants.EQUAL));
        selectQuery.setRange(new Range(0, 1));
        selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
        SortColumn sortColumn=new SortColumn("InvSW","SOFTWARE_ID",true);
        selectQuery.addSortColumn(sortColumn);
        DataObject dataObject = DataAccess.get(selectQuery);
        if(dataObject == null || dataObject.isEmpty()){
        	generateCompleteHWCounts(customerID);
        	generateCompleteSWCounts(customerID);
        }
    }

    /**
     * Runs the customer-level check first, then looks for an InvSWSummary row that also has an
     * InvTechSWSummary row for this technician. If none is found it rebuilds the technician's
     * network count tables and, outside MSP mode, the branch and then the domain count tables.
     */
    private static void checkAndGenerateSummaryHWSWSummary(Long customerID,Long technicianID) throws Exception{
    	 Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    	 checkAndGenerateSummaryHWSWSummary(customerID);
         SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWSummary"));
         selectQuery.addJoin(new Join("InvSWSummary","InvSW", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, Join.INNER_JOIN));
         selectQuery.addJoin(new Join("InvSWSummary","InvTechSWSummary", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, Join.INNER_JOIN));
         selectQuery.setCriteria(new Criteria(Column.getColumn("InvSW","CUSTOMER_ID"),customerID ,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvTechSWSummary","TECH_ID"),technicianID ,QueryConstants.EQUAL)));
         selectQuery.setRange(new Range(0, 1));
         selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
         SortColumn sortColumn=new SortColumn("InvSW","SOFTWARE_ID",true);
         selectQuery.addSortColumn(sortColumn);
         DataObject dataObject = DataAccess.get(selectQuery);
         if((dataObject == null) || dataObject.isEmpty()){
             generateHwSwCounts(technicianID,customerID);
             if(!isMSP){
            	 generateBranchHwSwCounts(technicianID, customerID);
            	 generateDomainHwSwCounts(technicianID, customerID);
             }
         }
    }

    /**
     * Returns a new list of the given LOGIN_IDs that still have an AaaLogin row. Order follows the
     * rows returned, not the input, and an ID repeated in the input appears once per matching row.
     * On DataAccessException the stack trace is printed and the original list is returned
     * unchanged.
     */
    public static ArrayList removeDeletedUsers(ArrayList usersList){
    	try{
    		DataObject dataObject = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),usersList.toArray(), QueryConstants.IN));
    		Iterator iterator = dataObject.getRows("AaaLogin");
    		usersList = new ArrayList();
    		while(iterator.hasNext()){
    			usersList.add((Long)((Row)iterator.next()).get("LOGIN_ID"));
    		}
    	}catch(DataAccessException e){
    		e.printStackTrace();
    	}
    	return usersList;
    }

    /**
     * Scheduled driver. Outside MSP mode it regenerates the summary for each live Inventory_Read
     * login without All_Managed_Computer, then the admin summary once. In MSP mode it regenerates
     * only customers whose COMPLETE_SUMMARY_UPTODATE parameter is false. The technician argument
     * passed in that loop is ignored by the MSP path of generateSummaryForHomePage.
     */
    public static void generateScheduleSummaryForHomePage() {
    	String sourceMethod = "generateScheduleSummaryForHomePage";
    	Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    	try{
    		if(!isMSP){
    			Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
    			//Generate Summary for All techs.
    			ArrayList invUsers = DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read");
    			ArrayList allManagedCompUsers = DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");    			
    			invUsers.removeAll(allManagedCompUsers); //Admin Summary is generated at the end.
    			// Deleted logins are dropped after the subtraction. The result is the same as
    			// filtering first, because removing deleted IDs from both sets does not change
    			// their difference.
    			invUsers = removeDeletedUsers(invUsers);
    			allManagedCompUsers = removeDeletedUsers(allManagedCompUsers);
    			for (int i = 0; i < invUsers.size(); i++) {
    				Long techID = (Long) invUsers.get(i);
    				InvSummaryGenerator.generateSummaryForHomePage(customerID, techID, false, isMSP);
    			}
    			// The first live All_Managed_Computer login stands in for the admin. With no such
    			// login, get(0) throws IndexOutOfBoundsException, which is caught below after the
    			// technician loop has already run.
    			InvSummaryGenerator.generateSummaryForHomePage(customerID, (Long)allManagedCompUsers.get(0), true, isMSP);
    		}
    		else    	{
    			//Generate Summary for Customers whose summary is not up to date.
    			Long[] customerIDList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
    			// Only customers with a COMPLETE_SUMMARY_UPTODATE parameter set to the string
    			// false are selected. Customers with no such parameter row are skipped.
    			ArrayList<Long> customerList = getCustomerIDsSummaryToBeGenerated(customerIDList);
    			for(Long cusID : customerList){
    				InvSummaryGenerator.generateSummaryForHomePage(cusID, new Long(1), false, isMSP);
    			}
    		}
    	}
    	catch(Exception e){
    		SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating home page inventory summary", e);
    	}
    }

    /**
     * Selects InvCustTechParams rows for the given customers where COMPLETE_SUMMARY_UPTODATE
     * equals the string false. Each customer ID is returned once, in first-seen row order. Several
     * matching rows for one customer collapse through the contains check. Any other stored value,
     * or no row at all, leaves the customer out.
     */
    private static ArrayList<Long> getCustomerIDsSummaryToBeGenerated(Long[] customerIDList) throws DataAccessException{
    	ArrayList<Long> customersList = new ArrayList<Long>();
    	Criteria criteria = new Criteria(Column.getColumn("InvCustTechParams", "CUSTOMER_ID"), customerIDList, QueryConstants.IN);
    	criteria = criteria.and(new Criteria(Column.getColumn("InvCustTechParams", "PARAM_NAME"), "COMPLETE_SUMMARY_UPTODATE", QueryConstants.EQUAL));
    	criteria = criteria.and(new Criteria(Column.getColumn("InvCustTechParams", "PARAM_VALUE"), "false", QueryConstants.EQUAL));
    	DataObject dataObject = DataAccess.get("InvCustTechParams", criteria);
    	if(dataObject!=null && !dataObject.isEmpty()){
    		Iterator iterator = dataObject.getRows("InvCustTechParams");
    		while(iterator.hasNext()){
    			Row row = (Row)iterator.next();
    			// Parsed through toString, so the ID is read correctly whether the column arrives
    			// as Long or as another numeric type.
    			Long customerID = Long.parseLong(row.get("CUSTOMER_ID").toString());
    			if(!customersList.contains(customerID))
    				customersList.add(customerID);
    		}
    	}
    	return customersList;
    }

	/**
	 * For each real managed domain it clears the domain's InvDomainOSSummary rows, gathers audit
	 * and software counts into a Hashtable keyed by summary column, and upserts the
	 * InvDomainSummary row. Fresh OS rows are then added. An empty or null domain list returns
	 * early, skipping the finished log. Any exception aborts the remaining domains and is logged
	 * to a logger named after the class, not the inventory logger.
	 */
	public static void generateDomainWiseSummary(Long customerID) {
		String sourceMethod = "generateDomainWiseSummary";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating domain-wise inventory summary for all managed domains");
		try {
			List managedDomains = InvDBUtil.getRealManagedDomainsForCustomer(customerID);
			if (managedDomains == null || managedDomains.isEmpty()) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "Managed Domains List is null.  Cant Create Domain-Wise software summary.");
				return;
			}

			for (int i = 0; i < managedDomains.size(); i++) {
				Properties domainProps = (Properties) managedDomains.get(i);
				// RESOURCE_ID and CUSTOMER_ID are cast directly to Long. A different stored type
				// throws ClassCastException, which the generic catch below handles.
				Long domainID = (Long) domainProps.get("RESOURCE_ID");
				Long customerIdFromRes = (Long) domainProps.get("CUSTOMER_ID");
				Hashtable summaryInfoHash = new Hashtable();
				summaryInfoHash.put("RESOURCE_ID", domainID);
				String domainName = domainProps.get("DOMAIN_NETBIOS_NAME").toString();
				// Deleted before the counts are computed, because generateOSSummary only adds
				// rows.
				DataAccess.delete("InvDomainOSSummary", new Criteria(Column.getColumn("InvDomainOSSummary", "RESOURCE_ID"), domainID, QueryConstants.EQUAL));
				// The domain's own customer ID is passed, so every count is limited to resources
				// of that customer whose DOMAIN_NETBIOS_NAME matches the domain name.
				summaryInfoHash = generateAuditSummary(summaryInfoHash, domainName, null, customerIdFromRes);
				summaryInfoHash = generateSWSummary(summaryInfoHash, domainName, null, customerIdFromRes);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "summaryInfoHash for domain " + domainName + " : " + summaryInfoHash);
				SyMLogger.info(logger, sourceClass, sourceMethod, "going to add/update inventory summary for domain " + domainName);
				populateDomainSummaryTable(summaryInfoHash, domainName);
				Hashtable primaryHash = new Hashtable();
				primaryHash.put("RESOURCE_ID", domainID);
				// primaryHash carries only RESOURCE_ID, and each OS row gets that column plus
				// OS_TYPE and OS_COUNT.
				generateOSSummary(domainName, null, customerIdFromRes, null, null, "InvDomainOSSummary", primaryHash);
				SyMLogger.info(logger, sourceClass, sourceMethod, "successfully added/updated inventory summary for domain " + domainName);
			}
		} catch (DataAccessException ex) {
			Logger.getLogger(InvSummaryGenerator.class.getName()).log(Level.SEVERE, null, ex);
		} catch (SyMException ex) {
			Logger.getLogger(InvSummaryGenerator.class.getName()).log(Level.SEVERE, null, ex);
		} catch (Exception ex) {
			Logger.getLogger(InvSummaryGenerator.class.getName()).log(Level.SEVERE, null, ex);
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating domain-wise inventory summary for all managed domains");
	}

	/**
	 * Branch counterpart of generateDomainWiseSummary. Each branch's OS rows are cleared and its
	 * audit and software counts computed without a customer filter, so branch membership and the
	 * scope criteria alone decide which computers count. The summary row is then upserted and new
	 * OS rows added. One exception stops all remaining branches.
	 */
	public static void generateBranchWiseSummary(Long customerID) {
		String sourceMethod = "generateBranchWiseSummary";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating branch-wise inventory summary for all branch offices");
		try {
			Map branchOfficeMap = InvDBUtil.getBranchesForCustomer(customerID);
			Set set = branchOfficeMap.keySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				String customerName = iterator.next().toString();
				ArrayList branchOfficeLists = (ArrayList) branchOfficeMap.get(customerName);
				for (int i = 0; i < branchOfficeLists.size(); i++) {
					long branchID = (Long) ((HashMap) branchOfficeLists.get(i)).get("id");
					DataAccess.delete("InvBranchOSSummary", new Criteria(Column.getColumn("InvBranchOSSummary", "BRANCH_OFFICE_ID"), Long.valueOf(branchID), QueryConstants.EQUAL));
					Hashtable summaryInfoHash = new Hashtable();
					// branchID is a primitive long and is boxed to Long here.
					// populateBranchSummaryTable casts this entry back to Long.
					summaryInfoHash.put("BRANCH_OFFICE_ID", branchID);
					summaryInfoHash = generateAuditSummary(summaryInfoHash, null, branchID, null);
					summaryInfoHash = generateSWSummary(summaryInfoHash, null, branchID, null);
					SyMLogger.debug(logger, sourceClass, sourceMethod, "summaryInfoHash for branch " + branchID + " : " + summaryInfoHash);
					SyMLogger.info(logger, sourceClass, sourceMethod, "going to add/update inventory summary for branch " + branchID);
					populateBranchSummaryTable(summaryInfoHash);
					Hashtable primaryHash = new Hashtable();
					primaryHash.put("BRANCH_OFFICE_ID", branchID);
					generateOSSummary(null, branchID, null, null, null, "InvBranchOSSummary", primaryHash);
					SyMLogger.info(logger, sourceClass, sourceMethod, "successfully added/updated inventory summary for branch " + branchID);
				}
			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating branch-wise inventory summary", ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating branch-wise inventory summary", ex);
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating branch-wise inventory summary for all branch offices");
	}

    /**
     * Puts the managed, scan-succeeded, scan-failed and not-scanned computer counts into summaryInfoHash.
     */
    private static Hashtable generateAuditSummary(Hashtable summaryInfoHash, String domainName, Long branchOfficeID, Long customerID){
        // Four count queries share one filter set. A null status counts every managed computer in
        // scope. Status 2 feeds SCAN_SUCCESS_COUNT. Status 0, which also matches 4, feeds
        // SCAN_FAILED_COUNT. Status -1, which also matches a null status, feeds NOT_SCANNED_COUNT.
        // All puts come after the four queries, so one failure leaves none of the keys set.
        String sourceMethod = "generateAuditSummary";
        try {
            SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateAuditSummary started");
            int managedComp_count = getAuditSummaryCount(domainName, branchOfficeID, null, customerID, null);
            int scanSuccess_count = getAuditSummaryCount(domainName, branchOfficeID, Integer.valueOf(2), customerID, null);
            int scanFail_count = getAuditSummaryCount(domainName, branchOfficeID, Integer.valueOf(0), customerID, null);
            // Example: 10 managed computers, 6 with status 2, 1 with 0, 1 with 4 and 2 without a
            // scan-status row give success 6, failed 2 and not scanned 2, which sum back to 10.
            int notScaned_Count = getAuditSummaryCount(domainName, branchOfficeID, Integer.valueOf(-1), customerID, null);
            summaryInfoHash.put("MANAGED_COMPUTER", managedComp_count);
            summaryInfoHash.put("SCAN_FAILED_COUNT", scanFail_count);
            summaryInfoHash.put("NOT_SCANNED_COUNT", notScaned_Count);
            summaryInfoHash.put("SCAN_SUCCESS_COUNT", scanSuccess_count);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "summaryInfoHash after setting audit summary" + summaryInfoHash);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateAuditSummary Ended");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
        }

        return summaryInfoHash;
    }

    /**
     * Counts distinct managed computers, starting from the scope criteria. Each null argument
     * drops its filter. The optional filters are domain name, branch membership, technician
     * (through customer mapping in MSP mode, resource mapping otherwise), scan status and
     * customer. Returns 0 when the query yields no row. Query and SQL errors are logged and
     * rethrown.
     */
    public static int getAuditSummaryCount(String domainName, Long branchOfficeID, Integer scanStatus, Long customerID, Long technicianID) throws Exception {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String sourceMethod = "getAuditSummaryCount";
        Connection conn = null;
        DataSet ds = null;
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getAuditSummaryCount started");
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Left outer join, so computers without an InvClientScanStatus row stay in the count
            // and can match the null branch of the -1 status filter.
            query.addJoin(new Join("Resource", "InvClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_OUTER_JOIN));
            Criteria criteria = SoMUtil.getInstance().getScopeCriteria();

            if (domainName != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
            }

            if (branchOfficeID != null) {
                // The join is left outer, but the equality filter on BRANCH_OFFICE_ID that follows
                // drops computers that belong to no branch.
                query.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_OUTER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL));
            }

            if (technicianID != null) {
            	// In MSP mode a technician counts every computer of the customers linked to their
            	// user through LoginUserCustomerMapping. Otherwise only computers mapped to the
            	// login in UserResourceMapping are counted.
            	if(isMSP) {
            		query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.INNER_JOIN));
                	query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[] {"DC_USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
                	criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
            	}
            	else {
            		query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
            	}
            }

            if (scanStatus != null) {
                Criteria scanCrit = new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), scanStatus, QueryConstants.EQUAL);
                // -1 is widened to also accept a null SCAN_STATUS, which is how a computer without
                // a scan-status row appears through the left join. 0 is widened to also accept 4.
                if (scanStatus.intValue() == -1) {
                    scanCrit = scanCrit.or(new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), null, QueryConstants.EQUAL));
                }
                if (scanStatus.intValue() == 0) {
                    scanCrit = scanCrit.or(new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), Integer.valueOf(4), QueryConstants.EQUAL));
                }
                // The or-group is built before being anded in, so the widened status test stays
                // grouped rather than applying only to its last term.
                criteria = criteria.and(scanCrit);
            }
            
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }

            query.setCriteria(criteria);
            // A distinct count, because joins to mapping tables can repeat one computer across
            // several rows.
            Column selectCol = new Column("ManagedComputer", "RESOURCE_ID").distinct().count();
            query.addSelectColumn(selectCol);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get audit summary count : " + query);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            if (ds.next()) {
                count = (Integer) ds.getValue(1);
            }

            SyMLogger.debug(logger, sourceClass, sourceMethod, "count obtained after query : " + count);
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting audit summary", ex);
            throw ex;
        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting audit summary", ex);
            throw ex;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
                throw e;
            }
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getAuditSummaryCount ended returning " + count);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Audit Summary : SCAN_STATUS " + scanStatus + " : " + count);
        return count;
    }

  private void getAuditSummaryCount(boolean isDomain, boolean isBranch, Long customerID){
    String sourceMethod = "getAuditSummaryCount";
    Connection conn = null;
    DataSet ds = null;
    try {
      SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
      query.addJoin(new Join("ManagedComputer","Resource", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.INNER_JOIN));
      query.addJoin(new Join("Resource","InvClientScanStatus", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.LEFT_JOIN));
      
      Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
      
      if(isBranch)
      {
        query.addJoin(new Join("Resource","BranchMemberResourceRel", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.LEFT_JOIN));
      }
   
      if(customerID!=null){
        Criteria customerCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        criteria = criteria.and(customerCrit);
      }
     
      RelationalAPI relapi = RelationalAPI.getInstance();
      conn = relapi.getConnection();
      ds = relapi.executeQuery(query, conn);
      
    }
    catch(QueryConstructionException ex){
      SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting audit summary", ex);
    }
    catch(SQLException ex){
    	SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting audit summary", ex);
    }
    finally {
      try{
        if(conn!=null){
          conn.close();
        }
        if(ds!=null){
          ds.close();
        }
      }
      catch(Exception e){
        SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!",e);
      }
    }
  }

  /**
   * Groups managed computers in scope by Computer.OS_NAME and folds each raw name into one of the
   * default OS types from InvDBUtil. With a null tableName it returns the type-to-count map.
   * Otherwise it writes one row per type into tableName, copying the primaryHash columns, and
   * returns the same map. Names matching no type add to an Unknown count. Errors are logged, not
   * thrown, so callers may get an empty or partial map.
   */
  public static Hashtable generateOSSummary(String domainName, Long branchOfficeID, Long customerID, Long technicianID, Long customGroupID, String tableName, Hashtable primaryHash) throws Exception{

    String sourceMethod = "generateOSSummary";
    Long startTime = System.currentTimeMillis();
    DataSet ds = null;
    Connection conn = null;
    Hashtable osSummHash = new Hashtable();

    try {
    	RelationalAPI relapi = RelationalAPI.getInstance();
      conn = relapi.getConnection();
		SelectQuery selectQuery = getComputerCountByOS(domainName, branchOfficeID, customerID, technicianID, customGroupID);
      
      ds = relapi.executeQuery(selectQuery, conn);
      ArrayList osList = new ArrayList();
      
      // Copied into a local list, so the removals below do not change the list InvDBUtil returned.
      osList.addAll(InvDBUtil.getDefaultOSList());
      
      // Unknown is taken out so that the contains test never assigns a raw name to it. Its count
      // is recomputed below as the remainder.
      osList.remove("Unknown");
      
      /**
       * Copy of the OS list without the plain "Server" entry, used to check whether an OS name that
       * contains "Server" already matches a more specific OS type.
       */
      ArrayList osListWithoutServer = new ArrayList();
      osListWithoutServer.addAll(osList);
      osListWithoutServer.remove("Server");
      
      // totalCnt counts every computer returned, while summaryCnt counts only those assigned to a
      // type. Their difference becomes the Unknown count.
      int totalCnt = 0;
      int summaryCnt = 0;

      while(ds.next()){
        // Concatenation turns a null OS_NAME into the text null, which usually matches no type and
        // so ends up in Unknown.
        String osType = ""+ds.getValue(1);
        Integer count = (Integer)ds.getValue(2);
          totalCnt += count;
        osType = osType.toLowerCase();
        // Normalization examples: mac os x server 10.6 becomes Mac OS Server, Mac OS X 10.15
        // becomes Mac OS X, and red hat enterprise linux becomes Redhat. Any name containing
        // solaris becomes Solaris before the oracle test is reached. Names not caught here keep
        // their lower-cased text for the type matching below.
        if((osType.contains("mac") || osType.contains("os x")) && osType.contains("server"))
        {
          osType = "Mac OS Server";
        }
        else if(osType.contains("mac") || (osType.contains("os x") && !osType.contains("server")))
        {
          osType = "Mac OS X";
        }
        else if(osType.toLowerCase().contains("red hat") || osType.toLowerCase().contains("redhat")){
          osType = "Redhat";
        }
        else if(osType.toLowerCase().contains("solaris")){
          osType = "Solaris";
        }
        //To Avoid Oracle and Solaris to merge like a case - Solaris and Solaris Oracle
        else if (osType.contains("oracle") && !osType.contains("solaris")){
        	osType = "Oracle";
        }
        
        // The first type in list order whose lower-cased name occurs in the OS name is accepted,
        // subject to the skips below. The break after an accepted type means list order settles
        // overlaps between type names.
        for(int y=0;y<osList.size();y++){
          String type = (String)osList.get(y);
          
          if(osType.toLowerCase().contains(type.toLowerCase())){
                      
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking if its a server and if it is Mac..");
            
            String finalOsType = osType.toLowerCase();
            
            // Collects the lower-cased types other than Server that occur in the OS name. Only
            // whether the list is empty is used.
            ArrayList matchedElements = (ArrayList<String>)osListWithoutServer.stream().map(i -> i.toString().toLowerCase()).filter(str -> finalOsType.contains((CharSequence) str)).collect(Collectors.toList());
            
            // The generic Server type is used only when no more specific type matches. For
            // example, with both Server and Windows Server 2012 in the list, windows server 2012
            // datacenter skips Server and is counted under Windows Server 2012.
            if(type.equals("Server") && matchedElements.size() > 0){
              continue;
            }
            // The R2 guards keep R2 and non-R2 apart: a Windows Server type without R2 is skipped
            // for a name containing r2, and an R2 type is skipped for a name without it.
            if(type.toLowerCase().contains("windows server") && !type.toLowerCase().contains("r2") && osType.toLowerCase().contains("r2")){
              continue;
            }
            if(type.toLowerCase().contains("windows server") && type.toLowerCase().contains("r2") && !osType.toLowerCase().contains("r2")){
              continue;
            }
           
            
            // Counts accumulate because several raw OS names can fold into one type, such as two
            // Mac OS X versions.
            int oldCnt = 0;
            if(osSummHash.get(type)!=null){
              oldCnt = (Integer) osSummHash.get(type);
            }
            
            int tempCount = count.intValue() + oldCnt;
            
            osSummHash.put(type,tempCount);
            summaryCnt += count;
            break;
          }
        }
      }

      // Example: rows windows 10 pro 5, mac os x 10.14 3 and freebsd 2, with Windows 10 and Mac OS
      // X in the list, give totalCnt 10 and summaryCnt 8, so Unknown gets 2. A zero remainder adds
      // no Unknown entry.
      int unknownCount = totalCnt - summaryCnt;
      if(unknownCount > 0){
        osSummHash.put("Unknown",unknownCount);
      }
      if(tableName!=null){
        String primaryCol = "";
        Long primaryColVal = null;

          // Every primaryHash value is cast to Long, so a key column with another type fails with
          // ClassCastException and is caught below.
          List primaryKeys = Collections.list(primaryHash.keys());
          Row newRow = new Row(tableName);

          for (int a=0; a<primaryKeys.size(); a++){
            primaryCol =  (String)primaryKeys.get(a);
            primaryColVal = (Long)primaryHash.get(primaryCol);
            newRow.set(primaryCol,primaryColVal);
          }


          List osTypes = Collections.list(osSummHash.keys());
          DataObject newAddDobj = DataAccess.constructDataObject();

          for (int a=0; a<osTypes.size(); a++){                
            // The same Row object is reused on every pass. It is re-set and written in its own
            // DataObject before the next pass changes it, so each add carries one OS type.
            Row addRow = newRow;
            String osType = (String) osTypes.get(a);
            int osCount = (Integer) osSummHash.get(osType);
            addRow.set("OS_TYPE",osType);
            addRow.set("OS_COUNT",osCount);
            newAddDobj.addRow(addRow);
            // One add per OS type. A failing add ends the loop through the catch, and types
            // already written stay written.
            DataAccess.add(newAddDobj);
            newAddDobj =  DataAccess.constructDataObject();
          }
      }
      else{
        // With no table name the map is returned at once. The finally block still logs the elapsed
        // time and closes the data set and connection.
        return osSummHash;
      }
    }

    catch(DataAccessException ex){
      SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccess Exception", ex);
    }
    catch(QueryConstructionException ex){
      SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException", ex);
    }
    catch(SQLException ex){
    	SyMLogger.error(logger, sourceClass, sourceMethod, "SQLException", ex);
    }catch (Exception e) {
      SyMLogger.error(logger, sourceClass, sourceMethod, "exception when trying to generate OS Summary for domain/branch : ", e);
    }
    finally {
      try{

         SyMLogger.info(logger, sourceClass, sourceMethod, "time taken in ms : "+(System.currentTimeMillis()-startTime));

        if(ds!=null){
          ds.close();
        }
        if(conn!=null){
          conn.close();
        }
      
      }
      catch(Exception e){
        SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!",e);
      }
    }

     SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateOSSummary ended returning..");
    return osSummHash;

  }

  /**
   * Builds the OS grouping query without running it. It selects Computer.OS_NAME and a count of
   * Resource.RESOURCE_ID grouped by OS_NAME, so callers read column 1 as the name and column 2 as
   * the count. Inner joins to InvComputer and Computer leave out computers missing either row.
   */
  private static SelectQuery getComputerCountByOS(String domainName, Long branchOfficeID, Long customerID, Long technicianID, Long customGroupID) throws Exception{

	CustomerInfoUtil.getInstance().isMSP();
    String sourceMethod = "getComputerCountByOS";
    SyMLogger.debug(logger, sourceClass, sourceMethod, "method getComputerCountByOS started");

    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
    selectQuery.addJoin(new Join("ManagedComputer","Resource", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.INNER_JOIN));
    selectQuery.addJoin(new Join("Resource","InvComputer", new String [] {"RESOURCE_ID"} , new String []{"COMPUTER_ID"} , Join.INNER_JOIN));
    selectQuery.addJoin(new Join("Resource","Computer", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.INNER_JOIN));
    Criteria criteria = SoMUtil.getInstance().getScopeCriteria();

    if(domainName!=null){
      Criteria domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL,false);
      criteria = criteria.and(domainCrit);
    }

    if(branchOfficeID!=null){
      selectQuery.addJoin(new Join("Resource","BranchMemberResourceRel", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.LEFT_JOIN));
      Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL);
      criteria = criteria.and(branchCrit);
    }

    // Unlike the count methods, the technician filter is skipped for users managing all computers,
    // and MSP mode gets no customer-mapping join.
    if(technicianID!=null && !InvDBUtil.isUserManagingAllComputers(technicianID)){
    	selectQuery.addJoin(new Join("Resource","UserResourceMapping", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.INNER_JOIN));
    	criteria=criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),technicianID,QueryConstants.EQUAL));
    }
    
    // Every call in this class passes null here, so the custom group join is never added by them.
    if(customGroupID != null){
      selectQuery.addJoin(new Join("Resource","CustomGroupMemberRel", new String [] {"RESOURCE_ID"} , new String []{"MEMBER_RESOURCE_ID"} , Join.LEFT_JOIN));
      criteria=criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),customGroupID,QueryConstants.EQUAL));
    }
    Column softwareName = Column.getColumn("Computer", "OS_NAME");
    selectQuery.addSelectColumn(softwareName);

    List grpByCol = new ArrayList();
    grpByCol.add(softwareName);

    selectQuery.setGroupByClause(new GroupByClause(grpByCol));

    if(customerID!=null){
      Criteria customerCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
      criteria = criteria.and(customerCrit);
    }

    selectQuery.setCriteria(criteria);
    // A plain count, not distinct: each joined Resource row per OS name is counted once.
    Column selectCol = new Column("Resource", "RESOURCE_ID").count();
    selectQuery.addSelectColumn(selectCol);
   

    return selectQuery;

  }

  /**
   * Fills TOTAL_SW, COMMERCIAL_SW (SW_TYPE 1), NON_COMMERCIAL_SW (SW_TYPE 2) and PROHIBITED_SW
   * (IS_USAGE_PROHIBITED 2) for a domain or branch. TOTAL_SW has no type filter, so it can exceed
   * the sum of the two typed counts. The puts follow all four queries, so one failure leaves none
   * set, and the populate step then keeps the row's old values for those columns.
   */
  private static Hashtable generateSWSummary(Hashtable summaryInfoHash, String domainName, Long branchOfficeID, Long customerID){
    String sourceMethod = "generateSWSummary";

    try{
    int totalSoftware = getSWCountbyType(domainName, branchOfficeID, null, customerID, null);
    int commercialSW = getSWCountbyType(domainName, branchOfficeID, 1, customerID, null);
    int nonCommSW = getSWCountbyType(domainName, branchOfficeID, 2, customerID, null);
    int prohibSW = getSWCountByAccessType(domainName, branchOfficeID, 2, customerID, null);

    summaryInfoHash.put("TOTAL_SW",new Integer(totalSoftware));
    summaryInfoHash.put("COMMERCIAL_SW",new Integer(commercialSW));
    summaryInfoHash.put("NON_COMMERCIAL_SW",new Integer(nonCommSW));
    summaryInfoHash.put("PROHIBITED_SW",new Integer(prohibSW));
}catch(Exception e){
  SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured : ",e);
}
    return summaryInfoHash;
  }

     /**
      * Counts distinct InvManagedSW.MANAGED_SW_ID values installed on managed computers in scope.
      * Filters are as in getAuditSummaryCount, plus InvSW.IS_USAGE_PROHIBITED equal to accessType.
      * Several InvSW rows that share one managed ID count once. Query and SQL errors are logged
      * and rethrown.
      */
     private static int getSWCountByAccessType(String domainName, Long branchOfficeID, Integer accessType, Long customerID, Long technicianID) throws Exception{

     boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    String sourceMethod = "getSWCountByAccessType";
    Connection conn = null;
    DataSet ds = null;

    SyMLogger.debug(logger, sourceClass, sourceMethod, "method getSWCountByAccessType started");
    int count = 0;

    try {
      SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
      query.addJoin(new Join("ManagedComputer","Resource", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.INNER_JOIN));
      // Inner joins through the installed-software tables, so only computers with installed
      // software that has an InvManagedSW row contribute.
      query.addJoin(new Join("Resource","InvSWInstalled", new String [] {"RESOURCE_ID"} , new String []{"COMPUTER_ID"} , Join.INNER_JOIN));
      query.addJoin(new Join("InvSWInstalled","InvSW", new String [] {"SOFTWARE_ID"} , new String []{"SOFTWARE_ID"} , Join.INNER_JOIN));
      query.addJoin(new Join("InvSW","InvManagedSW", new String [] {"SOFTWARE_ID"} , new String []{"SOFTWARE_ID"} , Join.INNER_JOIN));

      Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
      
      if(domainName!=null){
        Criteria domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL,false);
        criteria = criteria.and(domainCrit);
      }

      if(branchOfficeID!=null){
        query.addJoin(new Join("Resource","BranchMemberResourceRel", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.LEFT_JOIN));
        Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL);
        criteria = criteria.and(branchCrit);
      }

      if(technicianID!=null){
    	  if(isMSP){
        query.addJoin(new Join("Resource","LoginUserCustomerMapping", new String [] {"CUSTOMER_ID"} , new String []{"CUSTOMER_ID"} , Join.INNER_JOIN));

        query.addJoin(new Join("LoginUserCustomerMapping","AaaLogin", new String [] {"DC_USER_ID"} , new String []{"USER_ID"} , Join.INNER_JOIN));
        criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),technicianID,QueryConstants.EQUAL));
    	  }
    	  else{
    	    query.addJoin(new Join("Resource","UserResourceMapping", new String [] {"RESOURCE_ID"} , new String []{"RESOURCE_ID"} , Join.INNER_JOIN));
    	    criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),technicianID,QueryConstants.EQUAL));
    	  }
      }

      if(accessType!=null){
        Criteria swTypeCrit = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), accessType, QueryConstants.EQUAL);
        criteria = criteria.and(swTypeCrit);
      }
      
      if(customerID!=null){
        Criteria customerCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        criteria = criteria.and(customerCrit);
      }

      query.setCriteria(criteria);
      Column selectCol = new Column("InvManagedSW", "MANAGED_SW_ID").distinct().count();
      query.addSelectColumn(selectCol);

       SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get audit summary count : " + query);
      
      RelationalAPI relapi = RelationalAPI.getInstance();
      conn = relapi.getConnection();
      ds = relapi.executeQuery(query, conn);
      

      if(ds.next()){
        count = (Integer) ds.getValue(1);
      }
      
       SyMLogger.debug(logger, sourceClass, sourceMethod, "count obtained after query : " + count);
    }
    catch(QueryConstructionException ex){
      SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting software count by type", ex);
      throw ex;
    }
    catch(SQLException ex){
      SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting software count by type", ex);
      throw ex;
    }
    finally {
      try{
        if(conn!=null){
          conn.close();
        }
        if(ds!=null){
          ds.close();
        }
      }
      catch(Exception e){
        SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!",e);
        throw e;
      }
    }

    SyMLogger.debug(logger, sourceClass, sourceMethod, "Software Count for ACCESS_TYPE = " + accessType + " is : " + count);
    
     SyMLogger.debug(logger, sourceClass, sourceMethod, "method getSWCountbyType ended returning " + count);

    return count;

  }

    /**
     * Same query shape as getSWCountByAccessType, filtered instead on InvSW.SW_TYPE when swType is
     * given. A null swType counts every managed software in scope. Query and SQL errors are logged
     * and rethrown, and the count is also logged at info level.
     */
    private static int getSWCountbyType(String domainName, Long branchOfficeID, Integer swType, Long customerID, Long technicianID) throws Exception {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String sourceMethod = "getSWCountbyType";
        Connection conn = null;
        DataSet ds = null;
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getSWCountbyType started");
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
            query.addJoin(new Join("Resource","InvSWInstalled",new String[]{"RESOURCE_ID"},new String[]{"COMPUTER_ID"},2));
            query.addJoin(new Join("InvSWInstalled","InvSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},2));
            query.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
            if(domainName != null){
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL,false));
            }
            if(branchOfficeID != null){
                query.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL));
            }
            if(technicianID != null){
                if(isMSP){
                    query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
                    query.addJoin(new Join("LoginUserCustomerMapping","AaaLogin",new String[]{"DC_USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
                    criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), technicianID, QueryConstants.EQUAL));
                } else{
                    query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
                }
            }
            if(swType != null){
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW","SW_TYPE"),swType,QueryConstants.EQUAL));
            }

            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            Column selectCol = new Column("InvManagedSW", "MANAGED_SW_ID").distinct().count();
            query.addSelectColumn(selectCol);
            RelationalAPI relapi = RelationalAPI.getInstance();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get audit summary count : " + relapi.getSelectSQL(query));
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            if(ds.next()){
                count = (Integer) ds.getValue(1);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "count obtained after query : " + count);
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting software count by type", ex);
            throw ex;
        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting software count by type", ex);
            throw ex;
        }finally{
            try {
                if(conn!=null){
                    conn.close();
                }
                if(ds!=null){
                    ds.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
                throw e;
            }
        }
        SyMLogger.info(logger, sourceClass, sourceMethod, "Software Count for SW_TYPE = " + swType + " is : " + count);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getSWCountbyType ended returning " + count);
        return count;
    }

    private Hashtable generateLicenseSummary(Hashtable completeSummaryHash) {
        int inCompliance = getSWCountByComplianceType(2);
        int overLicensed = getSWCountByComplianceType(1);
        int underLicensed = getSWCountByComplianceType(0);
        int expiredLicense = getExpiredLicensesCount();
        completeSummaryHash.put("UNDER_LICENSED", new Integer(underLicensed));
        completeSummaryHash.put("OVER_LICENSED", new Integer(overLicensed));
        completeSummaryHash.put("IN_COMPLIANCE", new Integer(inCompliance));
        completeSummaryHash.put("LIC_EXPIRED", new Integer(expiredLicense));
        return completeSummaryHash;
    }

    private int getExpiredLicensesCount() {
        String sourceMethod = "getExpiredLicensesCount";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getExpiredLicensesCount started");
        int count = 0;
        try {
            // licenses whose expiry date is set and lies at least one day in the past
            long timeNow = System.currentTimeMillis();
            timeNow = timeNow - (1000 * 60 * 60 * 24);//reducing 1 day from curr time
            Criteria criteria = new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), new Long(timeNow), 6);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), new Long(0l), 5));
            DataObject dobj = SyMUtil.getPersistence().get("InvSWLicenseDetails", criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject obtained for license expired count : " + dobj);
            if(dobj.containsTable("InvSWLicenseDetails")){
                count = dobj.size("InvSWLicenseDetails");
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting expired license count", ex);
        }
        SyMLogger.info(logger, sourceClass, sourceMethod, "Total no of expired licenses is : " + count);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getExpiredLicensesCount ended returning " + count);
        return count;
    }

    private int getSWCountByComplianceType(int complianceType) {
        String sourceMethod = "getSWCountByComplianceType";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getSWCountByComplianceType started");
        int count = 0;
        try {
            //select * from InvSWLicenseUsage where COMPLIANT_STATUS = ?
            Criteria criteria = new Criteria(Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"), new Integer(complianceType), QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("InvSWLicenseUsage", criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject obtained for license compliance summary for compliance status " + complianceType + " : " +dobj);
            if(dobj.containsTable("InvSWLicenseUsage")){
                count = dobj.size("InvSWLicenseUsage");
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while getting sw compliance count", ex);
        }
        SyMLogger.info(logger, sourceClass, sourceMethod, "Total no of licenses for compliance type "+ complianceType +" is : " + count);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getSWCountByComplianceType ended returning " + count);
        return count;
    }

    /**
     * Replaces the customer's InvCustRecentlyInstalledSW rows with the latest installs from
     * getRecentSoftwareDetails. The old rows are deleted only when the new list is non-empty, so a
     * customer with no qualifying installs keeps its previous rows. With a null customerID the
     * delete receives a null criterion.
     */
    public static void generateRecentSWSummary(Long customerID) {
        String sourceMethod = "generateRecentSWSummary";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateRecentSWSummary started");
        try {
            List recentSWSummaryHash = getRecentSoftwareDetails(customerID);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "recentSWSummaryHash obtained " + recentSWSummaryHash);
            Criteria criteria = null;
            if (customerID != null) {
                criteria = new Criteria(Column.getColumn("InvCustRecentlyInstalledSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            }
            if (recentSWSummaryHash.size() > 0) {
            DataAccess.delete("InvCustRecentlyInstalledSW", criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleted all the rows from InvCustTechRecentlyInstalledSW for the customer id : " + customerID);
            }
            DataObject dobj = new WritableDataObject();
            // Each entry becomes one row keyed by customer and software, carrying the install time
            // and computer name from the query.
            Iterator iterator = recentSWSummaryHash.iterator();
            while(iterator.hasNext()){
                Hashtable recentSWHash = (Hashtable) iterator.next();
                Row row = new Row("InvCustRecentlyInstalledSW");
                row.set("CUSTOMER_ID", customerID);
                row.set("SOFTWARE_ID", recentSWHash.get("SOFTWARE_ID"));
                row.set("INSTALLED_TIME", recentSWHash.get("INSTALLED_TIME"));
                row.set("INSTALLED_COMPUTER", recentSWHash.get("INSTALLED_COMPUTER"));
                dobj.addRow(row);
            }

            SyMUtil.getPersistence().update(dobj);
            SyMLogger.info(logger, sourceClass, sourceMethod, "successfully updated InvRecentlyInstalledSW with new software");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateRecentSWSummary ends");
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while generating recent sw summary", ex);
        }
    }

    /**
     * Technician variant. The old rows for the customer and technician pair are deleted
     * unconditionally, so an empty result clears them, unlike the customer variant.
     */
    public static void generateRecentSWSummary(Long customerID, Long technicianID) {
        String sourceMethod = "generateRecentSWSummary";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateRecentSWSummary started");
        try {
            List recentSWSummaryHash = getRecentSoftwareDetails(customerID, technicianID);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "recentSWSummaryHash obtained " + recentSWSummaryHash);
            Criteria criteria = new Criteria(Column.getColumn("InvCustTechRecentlyInstalledSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvCustTechRecentlyInstalledSW", "TECH_ID"), technicianID, QueryConstants.EQUAL));
            DataAccess.delete("InvCustTechRecentlyInstalledSW", criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleted all the rows from InvCustTechRecentlyInstalledSW for the customer id : " + customerID);
            DataObject dobj = new WritableDataObject();
            Iterator iterator = recentSWSummaryHash.iterator();
            while(iterator.hasNext()){
                Hashtable recentSWHash = (Hashtable) iterator.next();
                Row row = new Row("InvCustTechRecentlyInstalledSW");
                row.set("CUSTOMER_ID", customerID);
                row.set("TECH_ID", technicianID);
                row.set("SOFTWARE_ID", recentSWHash.get("SOFTWARE_ID"));
                row.set("INSTALLED_TIME", recentSWHash.get("INSTALLED_TIME"));
                row.set("INSTALLED_COMPUTER", recentSWHash.get("INSTALLED_COMPUTER"));
                dobj.addRow(row);
            }
            SyMUtil.getPersistence().update(dobj);
            SyMLogger.info(logger, sourceClass, sourceMethod, "successfully updated InvCustTechRecentlyInstalledSW with new software");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateRecentSWSummary ends");
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while generating recent sw summary", ex);
        }
    }

    /**
     * Runs the grouped query sketched in the comment above. It returns one Hashtable per software
     * and computer name, with SOFTWARE_ID, INSTALLED_TIME (the latest install date) and
     * INSTALLED_COMPUTER, newest first and capped by the range. The same software on two computers
     * yields two entries. Query and SQL errors are logged, and the entries read so far are
     * returned.
     */
    private static List getRecentSoftwareDetails(Long customerID) {
        String sourceMethod = "getRecentSoftwareDetails";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getRecentSoftwareDetails started");
        List recentSWDetails = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            //select InvSW.SOFTWARE_ID,max(InvSWInstalled.INSTALLED_DATE),Resource.NAME from InvSW inner join InvSWInstalled 
            //on InvSW.SOFTWARE_ID=InvSWInstalled.SOFTWARE_ID 
            //inner join ManagedComputer on InvSWInstalled.COMPUTER_ID=ManagedComputer.RESOURCE_ID 
            //inner join Resource on ManagedComputer.RESOURCE_ID=Resource.RESOURCE_ID 
            //where InvSWInstalled.INSTALLED_DATE > ? and InvSW.CUSTOMER_ID=? and ManagedComputer.MANAGED_STATUS = ? 
            //group by InvSW.SOFTWARE_ID,Resource.NAME order by max(InvSWInstalled.INSTALLED_DATE) desc limit 0,5
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            selectQuery.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvSWInstalled", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            Column installedDate = new Column("InvSWInstalled", "INSTALLED_DATE");
            // The maximum install date is named and aliased as its own result column. The sort
            // below builds its own maximum() on the same column.
            Column installedDateMax = installedDate.maximum();
            installedDateMax.setColumnName("Installed_Date_Maximum");
            installedDateMax.setColumnAlias("Installed_Date_Maximum");
            selectQuery.addSelectColumn(installedDateMax);
            Column compColumn = Column.getColumn("Resource", "NAME");
            selectQuery.addSelectColumn(compColumn);
            Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "INSTALLED_DATE"), new Long(1), 5);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            Column groupByCol = Column.getColumn("InvSW", "SOFTWARE_ID");
            List groupColList = new ArrayList();
            groupColList.add(groupByCol);
            // Grouping by computer name as well as software ID keeps one entry per software and
            // computer pair instead of one per software.
            groupColList.add(compColumn);
            GroupByClause groupByClause = new GroupByClause(groupColList);
            selectQuery.setGroupByClause(groupByClause);
            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSWInstalled", "INSTALLED_DATE").maximum(), false);
            selectQuery.addSortColumn(sortColumn);
            Range range = new Range(1, 5);
            selectQuery.setRange(range);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to recent sw installed : " + selectQuery);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            while(ds.next()){
                Long swID = (Long) ds.getValue(1);
                Long date = (Long) ds.getValue(2);
                // A null computer name throws NullPointerException here. The two catch clauses do
                // not handle it, so it propagates after the finally block closes the connection.
                String computerName = ds.getValue(3).toString();
                Hashtable recentSWHash = new Hashtable();
                recentSWHash.put("SOFTWARE_ID", swID);
                recentSWHash.put("INSTALLED_TIME", date);
                recentSWHash.put("INSTALLED_COMPUTER", computerName);
                recentSWDetails.add(recentSWHash);
            }
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while getting recent software details", ex);
        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while getting recent software details", ex);
        }finally{
            try {
                if(conn!=null){
                    conn.close();
                }
                if(ds!=null){
                    ds.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
            }
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getRecentSoftwareDetails ended returning " + recentSWDetails);
        return recentSWDetails;
    }

    /**
     * Technician variant. It starts from InvComputer and keeps only computers mapped to the
     * technician in UserResourceMapping. SOFTWARE_NAME is also selected and grouped, so the
     * computer name is column 3 and the date column 4. Two software IDs sharing a name stay
     * separate because the ID is grouped too.
     */
    private static List getRecentSoftwareDetails(Long customerID, Long technicianID) {
        String sourceMethod = "getRecentSoftwareDetails";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getRecentSoftwareDetails started");
        List recentSWDetails = new ArrayList();
        Connection conn = null;
        DataSet ds = null;

        try  {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
            selectQuery.addJoin(new Join("InvComputer","ManagedComputer",new String[] {"COMPUTER_ID"},new String[] {"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("InvComputer","UserResourceMapping",new String[] {"COMPUTER_ID"},new String[] {"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("InvComputer","InvSWInstalled",new String[] {"COMPUTER_ID"},new String[] {"COMPUTER_ID"},2));
            selectQuery.addJoin(new Join("InvComputer","Resource",new String[] {"COMPUTER_ID"},new String[] {"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("InvSWInstalled","InvSW",new String[] {"SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},2));

            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource","NAME"));
            Column installedDate = new Column("InvSWInstalled","INSTALLED_DATE");
            Column installedDateMax = installedDate.maximum();
            installedDateMax.setColumnName("Installed_Date_Maximum");
            installedDateMax.setColumnAlias("Installed_Date_Maximum");
            selectQuery.addSelectColumn(installedDateMax);

            Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "INSTALLED_DATE"), Long.valueOf("1"),  5);
            criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61),0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"),customerID,0));
            selectQuery.setCriteria(criteria);

            List groupColList = new ArrayList();
            groupColList.add(Column.getColumn("InvSW","SOFTWARE_ID"));
            groupColList.add(Column.getColumn("InvSW","SOFTWARE_NAME"));
            groupColList.add(Column.getColumn("Resource","NAME"));
            GroupByClause groupByClause = new GroupByClause(groupColList);
            selectQuery.setGroupByClause(groupByClause);

            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSWInstalled","INSTALLED_DATE").maximum(),false);
            selectQuery.addSortColumn(sortColumn);
            Range range = new Range(1,5);
            selectQuery.setRange(range);

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to recent sw installed : "+selectQuery);

            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);

            while (ds.next()) {
                Long swID = (Long)ds.getValue(1);
                // Column 4 holds the date here because SOFTWARE_NAME occupies column 2, unlike the
                // customer variant.
                Long date = (Long)ds.getValue(4);
                String computerName = ds.getValue(3).toString();
                Hashtable recentSWHash = new Hashtable();
                recentSWHash.put("SOFTWARE_ID",swID);
                recentSWHash.put("INSTALLED_TIME",date);
                recentSWHash.put("INSTALLED_COMPUTER",computerName);
                recentSWDetails.add(recentSWHash);
            }

        }
        catch(QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while getting recent software details", ex);
        }
        catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while getting recent software details", ex);
        }
         finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                  ds.close();
                }
            }
            catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
            }
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getRecentSoftwareDetails ended returning "+recentSWDetails);
        return recentSWDetails;
    }

    /**
    * Populates the InvCompleteSummary table with the given counts, adding the row if it does not exist yet.
    * @param completeSummaryHash
    * A hashtable mapping column names to Integer counts.
    */
    private void populateCompleteSummaryTable(Hashtable completeSummaryHash)
    {
        String sourceMethod = "populateCompleteSummaryTable";
        try
        {
            DataObject dobj = SyMUtil.getPersistence().get("InvCompleteSummary",(Criteria)null);
            boolean summaryExists = true;
            Row summaryRow = null;
            if(dobj.containsTable("InvCompleteSummary"))
            {
                summaryRow = dobj.getFirstRow("InvCompleteSummary");
            }
            if(summaryRow == null)
            {
                summaryExists = false;
                summaryRow = new Row("InvCompleteSummary");
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Complete Summary Row before updation : "+summaryRow);

            Enumeration keys = completeSummaryHash.keys();

            while(keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                Integer value = (Integer)completeSummaryHash.get(key);
                summaryRow.set(key,value);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Complete Summary Row after updation : "+summaryRow);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Complete Summary data object before updation : "+dobj);
            if(summaryExists)
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "going to update inventory complete summary info");
                summaryRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
                dobj.updateRow(summaryRow);
            }
            else
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "going to add inventory complete summary info ");
                summaryRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
                dobj.addRow(summaryRow);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Complete Summary data object after updation : "+dobj);
            SyMUtil.getPersistence().update(dobj);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Complete Summary info has been updated successfully");
        }
        catch(DataAccessException ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating InvCompleteSummary table", ex);
        }
    }

    /**
    * Populates the InvBranchSummary row of one branch with the given counts, adding the row if it does not exist yet.
    * @param summaryInfoHash
    * A hashtable mapping column names to Integer counts, with the branch id under BRANCH_OFFICE_ID.
    */
    private static void populateBranchSummaryTable(Hashtable summaryInfoHash)
    {
        // Upsert keyed by the hash's BRANCH_OFFICE_ID. It fetches that branch's row, updates it if
        // present or adds a new one, and copies every other hash entry as an Integer column value.
        // Only the first matching row is updated. A non-Integer value makes the cast throw
        // ClassCastException, which the DataAccessException catch does not handle.
        String sourceMethod = "populateBranchSummaryTable";
        try
        {
            Long branchID = (Long)summaryInfoHash.get("BRANCH_OFFICE_ID");
            Criteria criteria = new Criteria(Column.getColumn("InvBranchSummary", "BRANCH_OFFICE_ID"), branchID, 0);
            DataObject dobj = SyMUtil.getPersistence().get("InvBranchSummary",criteria);
            boolean summaryExists = true;
            Row summaryRow = null;
            if(dobj.containsTable("InvBranchSummary"))
            {
                summaryRow = dobj.getFirstRow("InvBranchSummary");
            }
            if(summaryRow == null)
            {
                summaryExists = false;
                summaryRow = new Row("InvBranchSummary");
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Branch Summary Row before updation : "+summaryRow);

            // Set on both paths; for a new row this is the only place the key is assigned.
            summaryRow.set("BRANCH_OFFICE_ID",branchID);

            Enumeration keys = summaryInfoHash.keys();

            while(keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                // The key entry is a Long and is skipped here, so the Integer cast below applies
                // only to count entries.
                if(!"BRANCH_OFFICE_ID".equals(key))
                {
                    Integer value = (Integer)summaryInfoHash.get(key);
                    summaryRow.set(key,value);
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Branch Summary Row after updation : "+summaryRow);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Branch Summary data object before updation : "+dobj);
            if(summaryExists)
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "going to update inventory branch summary info");
                dobj.updateRow(summaryRow);
            }
            else
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "going to add inventory complete summary info ");
                dobj.addRow(summaryRow);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Complete Summary data object after updation : "+dobj);
            SyMUtil.getPersistence().update(dobj);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Complete Summary info has been updated successfully");
        }
        catch(DataAccessException ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating InvCompleteSummary table", ex);
        }
    }

   /**
   * Populates the InvDomainSummary row of one domain with the given counts, adding the row if it does not exist yet.
   * @param summaryInfoHash
   * A hashtable mapping column names to Integer counts, with the domain id under RESOURCE_ID.
   */
    private static void populateDomainSummaryTable(Hashtable summaryInfoHash,String domainName){

        // Same upsert for InvDomainSummary, keyed by the hash's RESOURCE_ID. The same
        // ClassCastException rule applies to non-Integer values.
        String sourceMethod = "populateDomainSummaryTable";
        try
        {
            Long domainID = (Long)summaryInfoHash.get("RESOURCE_ID");
            Criteria criteria = new Criteria(Column.getColumn("InvDomainSummary", "RESOURCE_ID"), domainID, 0);
            DataObject dobj = SyMUtil.getPersistence().get("InvDomainSummary",criteria);
            boolean summaryExists = true;
            Row summaryRow = null;
            if(dobj.containsTable("InvDomainSummary"))
            {
                summaryRow = dobj.getFirstRow("InvDomainSummary");
            }
            if(summaryRow == null)
            {
                summaryExists = false;
                summaryRow = new Row("InvDomainSummary");
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Domain Summary Row before updation : "+summaryRow);

            summaryRow.set("RESOURCE_ID",domainID);

            Enumeration keys = summaryInfoHash.keys();

            while(keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                if(!"RESOURCE_ID".equals(key))
                {
                    Integer value = (Integer)summaryInfoHash.get(key);
                    summaryRow.set(key,value);
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Domain Summary Row after updation : "+summaryRow);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Domain Summary data object before updation : "+dobj);
            if(summaryExists)
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "going to update inventory domain summary info");
                dobj.updateRow(summaryRow);
            }
            else
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "going to add inventory domain summary info ");

                dobj.addRow(summaryRow);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Domain Summary data object after updation : "+dobj);
            SyMUtil.getPersistence().update(dobj);
            SyMLogger.info(logger, sourceClass, sourceMethod, "domain Summary info has been updated successfully");
        }
        catch(DataAccessException ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating InvCompleteSummary table", ex);
        }
    }

    /**
     * Looks up ManagedDomain resources whose Resource.NAME is in the given list. It returns
     * Properties with RESOURCE_ID and DOMAIN_NETBIOS_NAME, the latter taken from NAME. It returns
     * null rather than an empty list when the input is null or empty, when no Resource rows come
     * back, or on an error before the loop, so callers must null-check.
     */
    public List getDomainDetails(List lisDomains)
    {
        String sourceMethod = "getDomainDetails";

        List domainDetails = null;
        try
        {
            if(lisDomains != null && lisDomains.size() != 0)
            {
                int size = lisDomains.size();
                String[] domains = new String[size];

                for(int i=0;i<size;i++)
                {
                    // A non-String element throws ClassCastException. The catch below logs it, and
                    // null is returned.
                    domains[i] = (String)lisDomains.get(i);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "domains to give in criteria "+domains);
                SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
                query.addJoin(new Join("ManagedDomain","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
                query.addSelectColumn(Column.getColumn(null,"*"));
                Criteria criteria = new Criteria(Column.getColumn("Resource","NAME"),domains,8);
                query.setCriteria(criteria);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "query to obtain domain details "+query);
                DataObject dobj = SyMUtil.getPersistence().get(query);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "dataObject retrieved "+dobj);
                if(dobj.containsTable("Resource"))
                {
                    Iterator dobjIter = dobj.getRows("Resource");
                    domainDetails = new ArrayList();
                    while(dobjIter.hasNext())
                    {
                        Row row = (Row)dobjIter.next();
                        Long resourceId = (Long)row.get("RESOURCE_ID");
                        String domainName = (String)row.get("NAME");
                        Properties domainProps = new Properties();
                        domainProps.put("RESOURCE_ID",resourceId);
                        domainProps.put("DOMAIN_NETBIOS_NAME",domainName);
                        domainDetails.add(domainProps);
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "domain properties"+domainProps);
                    }
                }
            }
        }
        catch(Exception exp)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting domain details", exp);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getDomainDetails returning "+domainDetails);
        return domainDetails;
    }

    /**
     * For the given computer resource IDs, it joins Resource to itself under the alias
     * ResourceDomain. The result is Properties built from the domain rows: the domain's
     * RESOURCE_ID and its NAME. The null-return rules are the same as in getDomainDetails.
     */
    public List getDomainDetailsFromResource(List lisResoueceID)
    {
        String sourceMethod = "getDomainDetailsFromResource";

        List domainDetails = null;
        try
        {
            if(lisResoueceID != null && lisResoueceID.size() != 0)
            {
                int size = lisResoueceID.size();
                Long[] resources = new Long[size];

                for(int i=0;i<size;i++)
                {
                    resources[i] = (Long)lisResoueceID.get(i);
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "domains to give in criteria "+resources);
                SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
                // self join: the computer's domain name matches the domain resource's name
                query.addJoin(new Join("Resource","Resource",new String[]{"DOMAIN_NETBIOS_NAME"},new String[]{"NAME"},"Resource","ResourceDomain",2));
                query.addSelectColumn(Column.getColumn(null,"*"));
                Criteria criteria = new Criteria(Column.getColumn("Resource","RESOURCE_ID"),resources,8);
                query.setCriteria(criteria);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "query to obtain domain details "+query);
                DataObject dobj = SyMUtil.getPersistence().get(query);
                SyMLogger.info(logger, sourceClass, sourceMethod, "dataObject retrieved "+dobj);
                // Rows are read from the alias, so the returned IDs and names belong to the domain
                // resources, not to the computers passed in.
                if(dobj.containsTable("ResourceDomain"))
                {
                    Iterator dobjIter = dobj.getRows("ResourceDomain");
                    domainDetails = new ArrayList();
                    while(dobjIter.hasNext())
                    {
                        Row row = (Row)dobjIter.next();
                        Long resourceId = (Long)row.get("RESOURCE_ID");
                        String domainName = (String)row.get("NAME");
                        Properties domainProps = new Properties();
                        domainProps.put("RESOURCE_ID",resourceId);
                        domainProps.put("DOMAIN_NETBIOS_NAME",domainName);
                        domainDetails.add(domainProps);
                        SyMLogger.info(logger, sourceClass, sourceMethod, "domain properties"+domainProps);
                    }
                }
            }
        }
        catch(Exception exp)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting domain details", exp);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getDomainDetails returning "+domainDetails);
        return domainDetails;
    }

    /**
     * Collects prohibited-software summary updates for each managed computer in scope from
     * InvProhibitedSWReqUtil and writes them with one DataAccess.update at the end. Nothing is
     * written when every result is empty. Any exception is logged and nothing is written.
     */
    public void generateProhibitedSWCounts(){
        String sourceMethod = "generateProhibitedSWCounts";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating Prohibited SW related Counts for the network");

        try {
            DataObject dObj = SyMUtil.getPersistence().get("ManagedComputer",SoMUtil.getInstance().getScopeCriteria());
            Iterator iter = dObj.getRows("ManagedComputer");

            DataObject dobj = DataAccess.constructDataObject();

            while(iter.hasNext()) {
            Row row = (Row)iter.next();
            Long resID = (Long)row.get("RESOURCE_ID");

            // While the accumulator is empty, each computer's result replaces it. Once it holds
            // rows, every later result is merged in.
            if (dobj != null && dobj.isEmpty()) {
                dobj = new InvProhibitedSWReqUtil().updateProhibitedSWSummary(resID);
                continue;
            } 
            DataObject newDo = new InvProhibitedSWReqUtil().updateProhibitedSWSummary(resID);
            dobj.merge(newDo);
            }
            if (!dobj.isEmpty()) {
            DataAccess.update(dobj);
            }
        }
        catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while generating prohibited sw count ", ex);
        }

        SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating prohibited sw count");
    }

    private ArrayList getUnusedSoftwareList(){
        ArrayList list = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
        selectQuery.addJoin(new Join("InvSW","InvSWSummary",new String[] {"SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},1));
        selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("InvSWSummary","SOFTWARE_ID"),null,0));
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            java.util.Iterator<Row> iterator = dataObject.getRows("InvSW");
            while(iterator.hasNext()){
                Row row = iterator.next();
                list.add(row.get("SOFTWARE_ID"));
            }
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, "getUnusedSoftwareList", "Error while getting list of unused softwares ", e);
        }
        SyMLogger.debug(logger, sourceClass, "getUnusedSoftwareList", "Final list = "+list);
        return list;
    }

    private String getUnusedSWCri(List list){
        String criteria = "";
        for(int i = 0; i < list.size(); i ++){
            if(i != 0){
                criteria += ",";
            }
            criteria += list.get(i);
            }
        SyMLogger.debug(logger, sourceClass, "getUnusedSoftwareList", "Final Criteria = "+criteria);
        return criteria;
    }

    /**
     * Regenerates all summaries for one technician, but only when the LOGIN_ID exists in AaaLogin;
     * otherwise it does nothing and raises no event. After the counts it re-adds entries for
     * uninstalled prohibited software and resets licensed software whose IS_IN_USE is false. It
     * then logs the elapsed time and raises an InvEventHandler technician event.
     */
    public static void generateTechnicianSummary(Long technicianID, Long customerID) throws DataAccessException {
        DataObject dataObject = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
        if (!dataObject.isEmpty()) {
            String sourceMethod = "generateTechnicianSummary";
            SyMLogger.info(logger, sourceClass, sourceMethod, "====================================================================");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to start technician summary for technician : " + DMUserHandler.getDCUser(technicianID));
            SyMLogger.info(logger, sourceClass, sourceMethod, "====================================================================");
            Long startTime = System.currentTimeMillis();
            generateTechnicianSummaryCounts(technicianID, customerID);
            uninstalledProhSWHandler();
            updateLicensedSoftwareIDs(false);
            Long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "====================================================================");
            // Long integer division truncates, so a run of 2500 ms is logged as 2 Sec.
            SyMLogger.info(logger, sourceClass, sourceMethod, "     Time taken for summary generation is : " + (endTime - startTime) / 1000 + " Sec.");
            SyMLogger.info(logger, sourceClass, sourceMethod, "====================================================================");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Technician added : " + technicianID);
            InvEventHandler.addInvTechnicianEvent(2, technicianID);
        }
    }

    /**
     * Raises the in-progress flag, then rebuilds the technician's network HW/SW count tables (and,
     * outside MSP mode, the domain and branch tables). The complete, branch and domain summary
     * rows follow, then recent software. The finishing parameters differ: MSP adds a per-customer
     * up-to-date parameter, while otherwise the generation time is stored, in-progress cleared and
     * up-to-date set. An exception is logged and skips the remaining steps.
     */
    private static void generateTechnicianSummaryCounts(Long technicianID, Long customerID) {
        String sourceMethod = "generateTechnicianSummaryCounts";
        try {
            Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_GEN_IN_PROGRESS", "true");
            generateHwSwCounts(technicianID, customerID);
            if (!isMSP) {
                generateDomainHwSwCounts(technicianID, customerID);
                generateBranchHwSwCounts(technicianID, customerID);
            }
            generateCompleteSummaryCounts(technicianID, customerID);
            // Branch and domain summary rows are rebuilt in both modes, even though the matching
            // count statements above ran only outside MSP.
            generateCompleteBranchSummaryCounts(technicianID);
            generateCompleteDomainSummaryCounts(technicianID);
            generateRecentSWSummary(customerID, technicianID);
            if (CustomerInfoUtil.getInstance().isMSP()) {
                InvDBUtil.addInvCustTechnicianParameter(customerID, technicianID, "COMPLETE_SUMMARY_UPTODATE", "true");
            } else {
                InvDBUtil.updateInvTechnicianParameter(technicianID, "FULL_SUMMARY_GEN_TIME", String.valueOf(System.currentTimeMillis()));
                InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_GEN_IN_PROGRESS", "false");
                InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_UPTODATE", "true");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating technician wise summary.. " + "Going to rollback..", ex);
        }
    }

    /**
     * Remote-office variant for one technician. It reruns the technician's network SW and HW
     * statements and, outside MSP mode, the branch statements for this office, then rebuilds this
     * office's InvTechBranchSummary and OS rows. The network statements bind only technician and
     * customer, so they are not narrowed to the office. Errors are logged and end the method.
     */
    private void generateTechnicianROSummaryCounts(Long technicianID, Long customerID, Long remoteOfficeID) {
        String sourceMethod = "generateTechnicianROSummaryCounts";
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        try {
            InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_GEN_IN_PROGRESS", "true");
            HashMap variableProps = new HashMap();
            variableProps.put("TECHNICIAN_ID", technicianID);
            variableProps.put("CUSTOMER_ID", customerID);
            variableProps.put("BRANCH_OFFICE_ID", remoteOfficeID);
            executeSummaryQuery(31030, variableProps, "INV_TECH_SW_DELETE_SUMMARY");
            executeSummaryQuery(31031, variableProps, "INV_TECH_SW_INSERT_SUMMARY");
            executeSummaryQuery(31032, variableProps, "INV_TECH_SW_UPDATE_SUMMARY");
            executeSummaryQuery(31039, variableProps, "INV_TECH_HW_DELETE_SUMMARY");
            executeSummaryQuery(31040, variableProps, "INV_TECH_HW_INSERT_SUMMARY");
            executeSummaryQuery(31041, variableProps, "INV_TECH_HW_UPDATE_SUMMARY");
            if (!isMSP) {
                executeSummaryQuery(31036, variableProps, "INV_TECH_SW_BRANCH_DELETE_SUMMARY");
                executeSummaryQuery(31037, variableProps, "INV_TECH_SW_BRANCH_INSERT_SUMMARY");
                executeSummaryQuery(31038, variableProps, "INV_TECH_SW_BRANCH_UPDATE_SUMMARY");
                executeSummaryQuery(31045, variableProps, "INV_TECH_HW_BRANCH_DELETE_SUMMARY");
                executeSummaryQuery(31046, variableProps, "INV_TECH_HW_BRANCH_INSERT_SUMMARY");
                executeSummaryQuery(31047, variableProps, "INV_TECH_HW_BRANCH_UPDATE_SUMMARY");
            }
            Criteria criteria = null;
            // The branch summary and branch OS deletes are keyed by TECH_ID only, so they cover
            // every branch of the technician. Only this office's rows are added back.
            criteria = new Criteria(Column.getColumn("InvTechBranchSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            DataAccess.delete("InvTechBranchSummary", criteria);
            criteria = new Criteria(Column.getColumn("InvTechBranchOSSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            DataAccess.delete("InvTechBranchOSSummary", criteria);
            Hashtable summaryInfoHash = new Hashtable();
            summaryInfoHash.put("BRANCH_OFFICE_ID", remoteOfficeID);
            summaryInfoHash = generateAuditSummaryForTechnician(summaryInfoHash, null, remoteOfficeID, customerID, technicianID);
            summaryInfoHash = generateSWSummaryForTechnician(summaryInfoHash, null, remoteOfficeID, customerID, technicianID);
            // All three generators rethrow, so a failed count skips populateSummaryTable and
            // leaves the technician with no branch summary rows after the deletes.
            summaryInfoHash = generateSWByComplianceForTechnician(summaryInfoHash, null, remoteOfficeID, customerID, technicianID);
            Hashtable primaryTableHash = new Hashtable();
            primaryTableHash.put("BRANCH_OFFICE_ID", remoteOfficeID);
            primaryTableHash.put("TECH_ID", technicianID);
            populateSummaryTable(summaryInfoHash, "InvTechBranchSummary", primaryTableHash);
            generateOSSummary(null, remoteOfficeID, customerID, technicianID, null, "InvTechBranchOSSummary", primaryTableHash);
            if (CustomerInfoUtil.getInstance().isMSP()) {
                InvDBUtil.addInvCustTechnicianParameter(customerID, technicianID, "COMPLETE_SUMMARY_UPTODATE", "true");
            } else {
                InvDBUtil.updateInvTechnicianParameter(technicianID, "FULL_SUMMARY_GEN_TIME", String.valueOf(System.currentTimeMillis()));
                InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_GEN_IN_PROGRESS", "false");
                InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_UPTODATE", "true");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating technician wise summary.. " + "Going to rollback..", ex);
        }
    }

    /**
     * Reruns the six technician-scope statements, software then hardware, each as delete, insert,
     * update. Each statement opens its own connection, so a failure midway leaves the earlier ones
     * applied. The exception is logged and rethrown.
     */
    private static void generateHwSwCounts(Long technicianID, Long customerID) throws Exception {
        String sourceMethod = "generateHwSwCounts";
        try {
            HashMap variableProps = new HashMap();
            variableProps.put("TECHNICIAN_ID", technicianID);
            variableProps.put("CUSTOMER_ID", customerID);
            executeSummaryQuery(31030, variableProps, "INV_TECH_SW_DELETE_SUMMARY");
            executeSummaryQuery(31031, variableProps, "INV_TECH_SW_INSERT_SUMMARY");
            executeSummaryQuery(31032, variableProps, "INV_TECH_SW_UPDATE_SUMMARY");
            executeSummaryQuery(31039, variableProps, "INV_TECH_HW_DELETE_SUMMARY");
            executeSummaryQuery(31040, variableProps, "INV_TECH_HW_INSERT_SUMMARY");
            executeSummaryQuery(31041, variableProps, "INV_TECH_HW_UPDATE_SUMMARY");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating hardware and software summary..", e);
            throw e;
        }
    }

    /**
     * For each domain that DCCoreUserHandler maps to the technician, runs the six domain
     * statements with domain ID and name added to the bindings. In MSP mode the loop still walks
     * the domains but executes nothing. A null domain list throws NullPointerException, which is
     * logged and rethrown.
     */
    private static void generateDomainHwSwCounts(Long technicianID, Long customerID) throws Exception {
        String sourceMethod = "generateHwSwCounts";
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        try {
            Long domainID;
            String domainName;
            List managedDomains = DCCoreUserHandler.getUserMappingDomainName(technicianID);
            for (int i = 0; i < managedDomains.size(); i++) {
                Properties domainProps = (Properties) managedDomains.get(i);
                domainID = (Long) domainProps.get("RESOURCE_ID");
                domainName = domainProps.get("DOMAIN_NETBIOS_NAME").toString();
                HashMap variableProps = new HashMap();
                variableProps.put("TECHNICIAN_ID", technicianID);
                variableProps.put("CUSTOMER_ID", customerID);
                variableProps.put("DOMAIN_ID", domainID);
                variableProps.put("DOMAIN_NAME", domainName);
                if (!isMSP) {
                    executeSummaryQuery(31033, variableProps, "INV_TECH_SW_DOMAIN_DELETE_SUMMARY");
                    executeSummaryQuery(31034, variableProps, "INV_TECH_SW_DOMAIN_INSERT_SUMMARY");
                    executeSummaryQuery(31035, variableProps, "INV_TECH_SW_DOMAIN_UPDATE_SUMMARY");
                    executeSummaryQuery(31042, variableProps, "INV_TECH_HW_DOMAIN_DELETE_SUMMARY");
                    executeSummaryQuery(31043, variableProps, "INV_TECH_HW_DOMAIN_INSERT_SUMMARY");
                    executeSummaryQuery(31044, variableProps, "INV_TECH_HW_DOMAIN_UPDATE_SUMMARY");
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating hardware and software summary..", e);
            throw e;
        }
    }

    /**
     * Fallback list of branch offices for a technician, built from UserResourceMapping joined
     * through branch membership to BranchOfficeDetails. Each entry is a Hashtable with
     * REMOTE_OFF_ID, CUSTOMER_ID, REMOTE_OFF_NAME, agentLoc and hasDS. generateBranchHwSwCounts
     * reads REMOTE_OFF_ID from it. Returns an empty list when nothing matches, and rethrows errors
     * after logging.
     */
    public static List getBranchOfficeList(Long technicianID) throws Exception {
        String sourceMethod = "generateHwSwCounts";
        List branchList = new ArrayList();
        List roList = new ArrayList();
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("UserResourceMapping"));
            query.addJoin(new Join("UserResourceMapping", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            query.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dO = DataAccess.get(query);
            if (!dO.isEmpty()) {
                if (dO.containsTable("BranchOfficeDetails")) {
                    Iterator iterator = dO.getRows("BranchOfficeDetails");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        Hashtable customGpHash = new Hashtable();
                        customGpHash.put("REMOTE_OFF_ID", row.get("BRANCH_OFFICE_ID"));
                        customGpHash.put("CUSTOMER_ID", row.get("CUSTOMER_ID"));
                        customGpHash.put("REMOTE_OFF_NAME", row.get("BRANCH_OFFICE_NAME"));
                        customGpHash.put("agentLoc", row.get("AGENT_ARC_LOC"));
                        customGpHash.put("hasDS", row.get("HAS_MASTERAGENT"));
                        roList.add(customGpHash);
                    }
                }
            }
            return roList;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating hardware and software summary..", e);
            throw e;
        }
    }

    /**
     * The branch list comes from SoMUserHandler.getUserMappingRO. getBranchOfficeList is used only
     * when that returns null; an empty list does not trigger the fallback. The six branch
     * statements run per office, and each element must be a Hashtable with a Long REMOTE_OFF_ID.
     */
    private static void generateBranchHwSwCounts(Long technicianID, Long customerID) throws Exception {
        String sourceMethod = "generateHwSwCounts";
        try {
            List branchNameList = SoMUserHandler.getUserMappingRO(technicianID);
            if (branchNameList == null) {
                branchNameList = getBranchOfficeList(technicianID);
            }
            if (branchNameList != null) {
                for (int i = 0; i < branchNameList.size(); i++) {
                    Hashtable hashtable = (Hashtable) branchNameList.get(i);
                    HashMap variableProps = new HashMap();
                    variableProps.put("TECHNICIAN_ID", technicianID);
                    variableProps.put("CUSTOMER_ID", customerID);
                    variableProps.put("BRANCH_OFFICE_ID", (Long) hashtable.get("REMOTE_OFF_ID"));
                    executeSummaryQuery(31036, variableProps, "INV_TECH_SW_BRANCH_DELETE_SUMMARY");
                    executeSummaryQuery(31037, variableProps, "INV_TECH_SW_BRANCH_INSERT_SUMMARY");
                    executeSummaryQuery(31038, variableProps, "INV_TECH_SW_BRANCH_UPDATE_SUMMARY");
                    executeSummaryQuery(31045, variableProps, "INV_TECH_HW_BRANCH_DELETE_SUMMARY");
                    executeSummaryQuery(31046, variableProps, "INV_TECH_HW_BRANCH_INSERT_SUMMARY");
                    executeSummaryQuery(31047, variableProps, "INV_TECH_HW_BRANCH_UPDATE_SUMMARY");
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating hardware and software summary..", e);
            throw e;
        }
    }

    /**
     * Rebuilds the technician's InvTechCompleteSummary row for one customer. It fetches or creates
     * the row, zeroes every count, adds audit, software and compliance counts into it, and writes
     * it with one update. Then it replaces the technician's complete OS rows. The reset must come
     * first, because the audit and software generators add to MANAGED_COMPUTER, SCAN_FAILED_COUNT
     * and TOTAL_SW, and skipping it would add onto old values.
     */
    protected static void generateCompleteSummaryCounts(Long technicianID, Long customerID) throws Exception {
        String sourceMethod = "generateCompleteSummaryCounts";
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvTechCompleteSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvTechCompleteSummary", "CUSTOMER_ID"), new Long(customerID.longValue()), QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get("InvTechCompleteSummary", criteria);
            dataObject = resetSummaryCount(dataObject, "InvTechCompleteSummary", "CUSTOMER_ID", customerID, technicianID);
            dataObject = generateAuditCountsForTechnician(dataObject, technicianID, customerID);
            dataObject = generateSWCountForTechnicianFromSummary(dataObject, technicianID, customerID);
            dataObject = generateSWComplianceCountForTechnician(dataObject, technicianID, customerID);
            SyMUtil.getPersistence().update(dataObject);
            Hashtable primaryTableHash = new Hashtable();
            primaryTableHash.put("CUSTOMER_ID", customerID);
            primaryTableHash.put("TECH_ID", technicianID);
            // This OS delete is keyed by TECH_ID only, so it clears the technician's complete OS
            // rows for every customer before this customer's rows are added.
            criteria = new Criteria(Column.getColumn("InvTechCompleteOSSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            DataAccess.delete("InvTechCompleteOSSummary", criteria);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Deleted complete OS Summary tale..");
            generateOSSummary(null, null, customerID, technicianID, null, "InvTechCompleteOSSummary", primaryTableHash);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Complete Summary updated successfully..");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating complete summary..", e);
            throw e;
        }
    }

    private void generateCompleteSummaryCounts(Long technicianID, List<Long> customerIDS) throws Exception {
        String sourceMethod = "generateCompleteSummaryCounts";
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvTechCompleteSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvTechCompleteSummary", "CUSTOMER_ID"), customerIDS.toArray(), QueryConstants.IN));
            DataAccess.delete("InvTechCompleteSummary", criteria);
            criteria = new Criteria(Column.getColumn("InvTechCompleteOSSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            DataAccess.delete("InvTechCompleteOSSummary", criteria);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Deleted InvTechCompleteOSSummary table rows for the technician : " + technicianID);
            DataObject dataObject = DataAccess.constructDataObject();
            dataObject = initializeInvTechCompleteSummaryRows(dataObject, "InvTechCompleteSummary", customerIDS, technicianID);
            for (Long customerID : customerIDS) {
                dataObject = generateAuditCountsForTechnician(dataObject, technicianID, customerID);
                dataObject = generateSWCountForTechnicianFromSummary(dataObject, technicianID, customerID);
                dataObject = generateSWComplianceCountForTechnician(dataObject, technicianID, customerID);
                SyMUtil.getPersistence().update(dataObject);
                Hashtable primaryTableHash = new Hashtable();
                primaryTableHash.put("CUSTOMER_ID", customerID);
                primaryTableHash.put("TECH_ID", technicianID);
                generateOSSummary(null, null, customerID, technicianID, null, "InvTechCompleteOSSummary", primaryTableHash);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Complete Summary updated successfully for the technician: " + technicianID);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating complete summary..", e);
            throw e;
        }
    }

    /**
     * Clears all of the technician's domain summary and domain OS rows. Then, for each mapped
     * domain, it computes audit, software and compliance counts filtered by domain name and that
     * domain's customer, and adds fresh rows. populateSummaryTable and generateOSSummary only add,
     * so the deletes must run first. Errors are logged and rethrown.
     */
    private static void generateCompleteDomainSummaryCounts(Long technicianID) throws Exception {
        String sourceMethod = "generateCompleteDomainSummaryCounts";
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvTechDomainSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            DataAccess.delete("InvTechDomainSummary", criteria);
            criteria = new Criteria(Column.getColumn("InvTechDomainOSSummary", "TECH_ID"), new Long(technicianID.longValue()), QueryConstants.EQUAL);
            DataAccess.delete("InvTechDomainOSSummary", criteria);
            List domainIDs = DCCoreUserHandler.getUserMappingDomainName(technicianID);
            if (domainIDs != null && !domainIDs.isEmpty()) {
                for (int i = 0; i < domainIDs.size(); i++) {
                    Properties somProps = (Properties) domainIDs.get(i);
                    Long resourceID = (Long) somProps.get("RESOURCE_ID");
                    Long customerID = (Long) somProps.get("CUSTOMER_ID");
                    Hashtable summaryInfoHash = new Hashtable();
                    summaryInfoHash.put("RESOURCE_ID", resourceID);
                    String domainName = (String) somProps.get("DOMAIN_NETBIOS_NAME");
                    summaryInfoHash = generateAuditSummaryForTechnician(summaryInfoHash, domainName, null, customerID, technicianID);
                    summaryInfoHash = generateSWSummaryForTechnician(summaryInfoHash, domainName, null, customerID, technicianID);
                    summaryInfoHash = generateSWByComplianceForTechnician(summaryInfoHash, domainName, null, customerID, technicianID);
                    Hashtable primaryTableHash = new Hashtable();
                    primaryTableHash.put("RESOURCE_ID", resourceID);
                    primaryTableHash.put("TECH_ID", technicianID);
                    populateSummaryTable(summaryInfoHash, "InvTechDomainSummary", primaryTableHash);
                    generateOSSummary(domainName, null, customerID, technicianID, null, "InvTechDomainOSSummary", primaryTableHash);
                }
            } else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "No domains mapped for the technician..");
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating complete summary..", e);
            throw e;
        }
    }

    /*
     * Class to generate inventory data summary
     */
    /**
     * Method to generate the branch office summary counts
     * for every branch office mapped to the technician
     *
     * @param currentTechnicianID --> Technician ID
     * @throws Exception
     */
    private static void generateCompleteBranchSummaryCounts(Long currentTechnicianID) throws Exception {
        // A null or empty result from getUserMappingRO only logs. Unlike generateBranchHwSwCounts,
        // there is no getBranchOfficeList fallback here.
        String sourceMethod = "generateCompleteBranchSummaryCounts";
        try {
            // Delete the existing summary data of the specified technician
            Criteria crit = new Criteria(Column.getColumn("InvTechBranchSummary","TECH_ID"),new Long(currentTechnicianID),0);
            // Both deletes are keyed by technician alone and run before the list is fetched, so a
            // technician with no mapped offices ends with no branch rows at all.
            DataAccess.delete("InvTechBranchSummary",crit);

            crit = new Criteria(Column.getColumn("InvTechBranchOSSummary","TECH_ID"),new Long(currentTechnicianID),0);
            DataAccess.delete("InvTechBranchOSSummary",crit);

            List branchOfficeIDs = SoMUserHandler.getUserMappingRO(currentTechnicianID);
            if(branchOfficeIDs != null && !branchOfficeIDs.isEmpty()) {
                for(int i=0; i < branchOfficeIDs.size(); i++) {
                    Hashtable branchOfficeHash = (Hashtable) branchOfficeIDs.get(i);
                    Long newBranchOfficeID = (Long) branchOfficeHash.get("REMOTE_OFF_ID");
                    // The customer comes from each office entry, so one technician's offices may
                    // span several customers.
                    Long customerID = (Long) branchOfficeHash.get("CUSTOMER_ID");
                    Hashtable summaryInfoHash = new Hashtable();
                    summaryInfoHash.put("BRANCH_OFFICE_ID",newBranchOfficeID);
                    summaryInfoHash = generateAuditSummaryForTechnician(summaryInfoHash, null, newBranchOfficeID, customerID, currentTechnicianID);  //No I18N
                    summaryInfoHash = generateSWSummaryForTechnician(summaryInfoHash, null, newBranchOfficeID, customerID, currentTechnicianID);
                    summaryInfoHash = generateSWByComplianceForTechnician(summaryInfoHash, null, newBranchOfficeID, customerID, currentTechnicianID);
                    Hashtable primaryTableHash = new Hashtable();
                    primaryTableHash.put("BRANCH_OFFICE_ID",newBranchOfficeID);
                    primaryTableHash.put("TECH_ID",currentTechnicianID);
                    populateSummaryTable(summaryInfoHash,"InvTechBranchSummary",primaryTableHash);                   //No I18N
                    generateOSSummary(null, newBranchOfficeID, customerID, currentTechnicianID, null, "InvTechBranchOSSummary", primaryTableHash);
                }
            }
            else {
                SyMLogger.info(logger,sourceClass,sourceMethod,"No branch office is mapped to the technician..");      //No I18N
            }
        }
        catch(Exception e) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while generating complete summary..",e);  //No I18N
            throw e;
        }
    }

    /**
     * To reset the summary count value for the given value and summary table name
     */
    private static DataObject resetSummaryCount(DataObject dataObject, String tableName, String primaryColumnName, Long primaryColumnID, Long technicianID) throws Exception {
        // Only the first row of tableName is reset, so the caller's criterion is expected to match
        // at most one row. An empty object gets a new row keyed by primaryColumnName and TECH_ID.
        // All thirteen count columns are zeroed so the additive generators that follow start from
        // zero.
        String sourceMethod = "resetSummaryCount";
        try {
        	 boolean isNewRow = false;
            Row row = null;
            if(dataObject.isEmpty()) {
                row = new Row(tableName);
                row.set(primaryColumnName,primaryColumnID);
                row.set("TECH_ID",technicianID);
                isNewRow = true;
            }else{
            	row =dataObject.getFirstRow(tableName);
            }
            row.set("MANAGED_COMPUTER",0);                                   //No I18N
            row.set("SCAN_SUCCESS_COUNT",0);                                 //No I18N
            row.set("SCAN_FAILED_COUNT",0);                                  //No I18N
            row.set("NOT_SCANNED_COUNT",0);                                  //No I18N
            row.set("TOTAL_SW",0);                                           //No I18N
            row.set("COMMERCIAL_SW",0);                                      //No I18N
            row.set("NON_COMMERCIAL_SW",0);                                  //No I18N
            row.set("PROHIBITED_SW",0);                                      //No I18N
            row.set("UNDER_LICENSED",0);                                     //No I18N
            row.set("OVER_LICENSED",0);                                      //No I18N
            row.set("IN_COMPLIANCE",0);                                      //No I18N
            row.set("LIC_EXPIRED",0);                                        //No I18N
            row.set("TOTAL_SW_INSTALLATIONS",0);
            // The new-row flag decides between addRow and updateRow on the data object. The caller
            // writes it with persistence update.
            if(isNewRow){
            	dataObject.addRow(row);
            }else{
            	dataObject.updateRow(row);
            }
            return dataObject;
        }
        catch(DataAccessException e) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"DataAccessException occurred while resetting summary count..",e);   //No I18N
            throw e;
        }
        catch(Exception e) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while resetting summary count..",e);   //No I18N
            throw e;
        }
    }

    /**
     * Method to initialize the summary rows in InvTechCompleteSummary
     * for the specified customer IDs
     *
     * @param customerIDS --> Customer IDs for which rows are added
     * @param technicianID --> Technician ID
     * @throws DataAccessException
     */
    private DataObject initializeInvTechCompleteSummaryRows(DataObject dataObject, String tableName, List<Long> customerIDS, Long technicianID) throws DataAccessException {
        Iterator<Long> customerIDIterator = customerIDS.iterator();
        while(customerIDIterator.hasNext()) {
            long customerID = customerIDIterator.next();
            Row summaryRow = new Row("InvTechCompleteSummary");
            summaryRow.set("CUSTOMER_ID",new Long(customerID));
            summaryRow.set("TECH_ID", technicianID);
            summaryRow.set("MANAGED_COMPUTER",0);                                   //No I18N
            summaryRow.set("SCAN_SUCCESS_COUNT",0);                                 //No I18N
            summaryRow.set("SCAN_FAILED_COUNT",0);                                  //No I18N
            summaryRow.set("NOT_SCANNED_COUNT",0);                                  //No I18N
            summaryRow.set("TOTAL_SW",0);                                           //No I18N
            summaryRow.set("COMMERCIAL_SW",0);                                      //No I18N
            summaryRow.set("NON_COMMERCIAL_SW",0);                                  //No I18N
            summaryRow.set("PROHIBITED_SW",0);                                      //No I18N
            summaryRow.set("UNDER_LICENSED",0);                                     //No I18N
            summaryRow.set("OVER_LICENSED",0);                                      //No I18N
            summaryRow.set("IN_COMPLIANCE",0);                                      //No I18N
            summaryRow.set("LIC_EXPIRED",0);                                        //No I18N
            summaryRow.set("TOTAL_SW_INSTALLATIONS",0);
            dataObject.addRow(summaryRow);
        }
        return dataObject;
    }

    /**
     * To generate audit summary count for the managed computers for the given
     * customer ID and technician ID
     *
     * @param customerID --> Customer for which the audit summary is to be generated
     * @param technicianID --> Technician ID who can access the specified customer
     * @throws Exception
     */
    private static DataObject generateAuditCountsForTechnician(DataObject dataObject, Long technicianID, Long customerID) throws Exception {
        // Fills the audit columns of the summary row from one grouped query: distinct managed
        // computers per customer, scan status and login. In MSP mode it picks the row for
        // customerID and filters by customer. Otherwise it uses the first row with no customer
        // filter. Per group, status 2 sets SCAN_SUCCESS_COUNT, -1 sets NOT_SCANNED_COUNT, 0 and 4
        // add into SCAN_FAILED_COUNT, and every group adds into MANAGED_COMPUTER.
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String sourceMethod = "generateAuditCountsForTechnician";
        Connection conn = null;
        DataSet ds = null;
        try {
            Row summaryCountRow;
            if(isMSP) {
                summaryCountRow = dataObject.getRow("InvTechCompleteSummary", new Criteria(Column.getColumn("InvTechCompleteSummary", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            else {
                summaryCountRow = dataObject.getFirstRow("InvTechCompleteSummary");
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));                                 //No I18N
            query.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));    //No I18N
            // Left join, so computers with no scan-status row form a group whose SCAN_STATUS is
            // null.
            query.addJoin(new Join("Resource","InvClientScanStatus",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));  //No I18N
            
            Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();

            Column groupByColumn3 = null;
            if(isMSP) {
                query.addJoin(new Join("Resource","LoginUserCustomerMapping",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.INNER_JOIN));    //No I18N
                query.addJoin(new Join("LoginUserCustomerMapping","AaaLogin",new String[]{"DC_USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));          //No I18N
                scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), new Long(technicianID), QueryConstants.EQUAL));  //No I18N
                scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),new Long(customerID),QueryConstants.EQUAL));    //No I18N
                groupByColumn3 = new Column("AaaLogin","LOGIN_ID");     //No I18N
            }
            else {
                query.addJoin(new Join("Resource","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));          //No I18N
                scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), new Long(technicianID), QueryConstants.EQUAL)); //No I18N
                groupByColumn3 = new Column("UserResourceMapping","LOGIN_ID");  //No I18N
            }

            query.setCriteria(scopeCriteria);

            Column selectCol = new Column("ManagedComputer","RESOURCE_ID").distinct().count();          //No I18N
            Column groupByColumn1 = new Column("Resource","CUSTOMER_ID");                               //No I18N
            Column groupByColumn2 = new Column("InvClientScanStatus","SCAN_STATUS");                     //No I18N
            List list = new ArrayList();
            list.add(groupByColumn1);
            list.add(groupByColumn2);
            // The login column is grouped and selected as the third column, so the count sits in
            // column 4.
            list.add(groupByColumn3);
            query.addSelectColumn(groupByColumn1);
            query.addSelectColumn(groupByColumn2);
            query.addSelectColumn(groupByColumn3);
            query.addSelectColumn(selectCol);
            GroupByClause groupByClause = new GroupByClause(list);
            query.setGroupByClause(groupByClause);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Query to get audit summary count : "+relationalAPI.getSelectSQL(query));     //No I18N
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query,conn);
            while(ds.next()) {
                // A null status group is treated as -1. Its count is fetched again with
                // getAuditSummaryCount for status -1, and that filter matches both null and -1
                // statuses.
                int scanStatus = ds.getValue(2) != null ? (Integer) ds.getValue(2) : -1;
                Integer count = ds.getValue(2) != null ? (Integer) ds.getValue(4) : getAuditSummaryCount(null,null,scanStatus,customerID,technicianID);
                // Example, starting from the reset zeros: groups 2 with 7, 0 with 2, 4 with 1, and
                // null re-queried as 3 give success 7, failed 3, not scanned 3 and managed 13.
                switch(scanStatus) {
                    case -1:
                        summaryCountRow.set("NOT_SCANNED_COUNT", count);    //No I18N
                        break;
                    case 2:
                        summaryCountRow.set("SCAN_SUCCESS_COUNT", count);   //No I18N
                        break;
                    case 0:
                    case 4:
                        Integer scanFailedCount = (Integer) summaryCountRow.get("SCAN_FAILED_COUNT"); // Additive: both statuses are counted as failed
                        // Additions happen only when the column already holds a value, as it does
                        // after resetSummaryCount. A null column stays null.
                        if (scanFailedCount != null){
                            summaryCountRow.set("SCAN_FAILED_COUNT",(count + scanFailedCount));
                        }
                        break;
                }
                
                Integer managedCount = (Integer) summaryCountRow.get("MANAGED_COMPUTER");   //No I18N
                if (managedCount != null){
                    summaryCountRow.set("MANAGED_COMPUTER",(count + managedCount));
                }
                dataObject.updateRow(summaryCountRow);
            }
            return dataObject;
        } catch(DataAccessException ex) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"DataAccessException occurred while generating audit summary count for technicians..",ex);
            throw ex;
        } catch(QueryConstructionException ex) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"QueryConstructionException occurred while generating audit summary count for technicians..",ex);
            throw ex;
        } catch(SQLException ex) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"SQLException occurred while generating audit summary count for technicians..",ex);
            throw ex;
        } catch(Exception e) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while generating audit summary count for technicians..",e);
            throw e;
        }
        finally {
            try {
                if(conn != null) {
                    conn.close();
                }
                if(ds != null) {
                    ds.close();
                }
            } catch(Exception e) {
                SyMLogger.error(logger,sourceClass,sourceMethod,"Could not close the connection!!",e);                          
            }
        }
    }

	private DataObject generateSWCountForTechnician(DataObject dataObject, Long technicianID) throws Exception {
        String sourceMethod = "generateSWCountForTechnician";
        Connection conn = null;
        DataSet ds = null;
        try {
            Row summaryCountRow = dataObject.getFirstRow("InvTechCompleteSummary");
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));     //No I18N
            query.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));   //No I18N
            query.addJoin(new Join("Resource","InvSWInstalled",new String[]{"RESOURCE_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN));    //No I18N
            query.addJoin(new Join("Resource","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));   //No I18N
            query.addJoin(new Join("InvSWInstalled","InvSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));           //No I18N
            query.addJoin(new Join("InvSW","InvManagedSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));             //No I18N

            Criteria updatedScopeCriteria = SoMUtil.getInstance().getScopeCriteria();
            updatedScopeCriteria = updatedScopeCriteria.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), new Long(technicianID), QueryConstants.EQUAL));   //No I18N
            updatedScopeCriteria = updatedScopeCriteria.and(new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL));         //No I18N
            query.setCriteria(updatedScopeCriteria);

            Column selectCol = new Column("InvManagedSW","MANAGED_SW_ID").distinct().count();            //No I18N
            Column groupByColumn1 = new Column("Resource","CUSTOMER_ID");                                //No I18N
            Column groupByColumn2 = new Column("InvSW","SW_TYPE");                                       //No I18N
            Column groupByColumn3 = new Column("UserResourceMapping","LOGIN_ID");           //No I18N

            List list = new ArrayList();
            list.add(groupByColumn1);
            list.add(groupByColumn2);
            list.add(groupByColumn3);
            GroupByClause groupByClause = new GroupByClause(list);
            query.setGroupByClause(groupByClause);

            query.addSelectColumn(groupByColumn1);                            //No I18N
            query.addSelectColumn(groupByColumn2);                            //No I18N
            query.addSelectColumn(groupByColumn3);                            //No I18N
            query.addSelectColumn(selectCol);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get software count by sw type : "+relationalAPI.getSelectSQL(query));     //No I18N
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query,conn);
            while(ds.next()) {
                int swType =  (Integer) ds.getValue(2);
                Integer count =  (Integer) ds.getValue(4);
                switch(swType) {
                    case 1:
                        summaryCountRow.set("COMMERCIAL_SW",count);     //No I18N
                        break;
                    case 2:
                        summaryCountRow.set("NON_COMMERCIAL_SW",count); //No I18N
                        break;
                }
                Integer updatedCount = (Integer) summaryCountRow.get("TOTAL_SW");           //No I18N
                if(updatedCount != null) {
                    summaryCountRow.set("TOTAL_SW", (updatedCount + count));                //No I18N
                }

                //Queries to get prohibited software count
                updatedScopeCriteria = updatedScopeCriteria.and(new Criteria(Column.getColumn("InvSW","IS_USAGE_PROHIBITED"), new Integer(2), QueryConstants.EQUAL));
                query.setCriteria(updatedScopeCriteria);
                query.removeSelectColumn(groupByColumn2);
                list = new ArrayList();
                list.add(groupByColumn1);
                list.add(groupByColumn3);
                groupByClause = new GroupByClause(list);
                query.setGroupByClause(groupByClause);
                relationalAPI = RelationalAPI.getInstance();
                SyMLogger.info(logger, sourceClass, sourceMethod, "Query to get software count by access type : "+relationalAPI.getSelectSQL(query));  //No I18N
                Connection connection = relationalAPI.getConnection();
                DataSet accessTypeDs = null;
                try {
                    accessTypeDs = relationalAPI.executeQuery(query,connection);
                    while(accessTypeDs.next()) {
                        summaryCountRow.set("PROHIBITED_SW",(Integer)accessTypeDs.getValue(3));     //No I18N
                    }
                }
                catch(Exception e) {
                    SyMLogger.error(logger,sourceClass,sourceMethod, "Exception : ", e);
                    if(accessTypeDs == null) {
                        throw e;
                    }
                } finally {
                    try {
                        if(connection != null) {
                            connection.close();
                        }
                        if(accessTypeDs != null) {
                            accessTypeDs.close();
                        }
                    } catch(Exception e) {
                        SyMLogger.error(logger,sourceClass,sourceMethod,"Could not close the connection!!",e);                          
                    }
                }
                dataObject.updateRow(summaryCountRow);
            }
            return dataObject;
        }
        catch(DataAccessException ex) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"DataAccessException occurred while getting software summary for technician..",ex);
            throw ex;
        } catch(QueryConstructionException ex) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"QueryConstructionException occurred while getting software summary for technician..",ex);
            throw ex;
        } catch(SQLException ex) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"SQLException occurred while getting software summary for technician..",ex);
            throw ex;
        } catch(Exception e) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while getting software summary for technician..",e);
            throw e;
        }
        finally {
            try {
                if(conn != null) {
                    conn.close();
                }
                if(ds != null) {
                    ds.close();
                }
            } catch(Exception e) {
                SyMLogger.error(logger,sourceClass,sourceMethod,"Could not close the connection!!",e);                          
            }
        }
    }

    /**
     * Counts distinct MANAGED_SW_ID per customer, SW_TYPE and login, restricted to this technician
     * and customer. Type 1 sets COMMERCIAL_SW, type 2 sets NON_COMMERCIAL_SW, and every type adds
     * into TOTAL_SW. A second query then sets PROHIBITED_SW. For example, types 1, 2 and 3 with
     * 12, 30 and 4 give commercial 12, non-commercial 30 and total 46.
     */
    private static DataObject generateSWCountForTechnicianFromSummary(DataObject dataObject, Long technicianID, Long customerID) throws Exception {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String sourceMethod = "generateSWCountForTechnician";

        Connection conn = null;
        DataSet ds = null;
        try {
            Row summaryCountRow;
            if (isMSP) {
                summaryCountRow = dataObject.getRow("InvTechCompleteSummary", new Criteria(Column.getColumn("InvTechCompleteSummary", "CUSTOMER_ID"), customerID, 0));
            }
            else {
                summaryCountRow = dataObject.getFirstRow("InvTechCompleteSummary");
            }
            SelectQuery query = new SelectQueryImpl(new Table("InvManagedSW"));
            query.addJoin(new Join("InvManagedSW", "InvSWInstalled", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
            // InvSW is joined on MANAGED_SW_ID, so SW_TYPE and IS_USAGE_PROHIBITED are read from
            // the InvSW row whose SOFTWARE_ID equals the managed ID.
            query.addJoin(new Join("InvManagedSW", "InvSW", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 2));
            query.addJoin(new Join("InvSWInstalled", "Resource", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, 2));
            query.addJoin(new Join("Resource", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
            Column swCountCol = new Column("InvManagedSW", "MANAGED_SW_ID").distinct().count();
            Column customerIDCol = new Column("Resource", "CUSTOMER_ID");
            Column swTypeCol = new Column("InvSW", "SW_TYPE");

            Column loginIDCol;
            if (isMSP) {
                query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, 2));
                query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[] {"DC_USER_ID"}, new String[] {"USER_ID"}, 2));
                loginIDCol = new Column("AaaLogin", "LOGIN_ID");
            }
            else {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
                loginIDCol = new Column("UserResourceMapping", "LOGIN_ID");
            }
            // Customer and login are fixed by the criterion, so the grouping by those columns can
            // yield at most one group per SW_TYPE.
            Criteria criteria = SoMUtil.getInstance().getScopeCriteria().and(new Criteria(loginIDCol, technicianID, 0)).and(new Criteria(customerIDCol, customerID, 0));

            query.setCriteria(criteria);
            List groupByColsList = new ArrayList();
            groupByColsList.add(customerIDCol);
            groupByColsList.add(swTypeCol);
            groupByColsList.add(loginIDCol);
            GroupByClause groupByClause = new GroupByClause(groupByColsList);
            query.setGroupByClause(groupByClause);

            query.addSelectColumn(customerIDCol);
            query.addSelectColumn(swTypeCol);
            query.addSelectColumn(loginIDCol);
            query.addSelectColumn(swCountCol);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get software count by sw type : " + relationalAPI.getSelectSQL(query));
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            while (ds.next()) {
                int swType = (Integer) ds.getValue(2);
                Integer count = (Integer) ds.getValue(4);
                switch (swType) {
                case 1:
                    summaryCountRow.set("COMMERCIAL_SW", count);
                    break;
                case 2:
                    summaryCountRow.set("NON_COMMERCIAL_SW", count);
                    break;
                }
                Integer totalSW = (Integer) summaryCountRow.get("TOTAL_SW");
                if (totalSW != null) {
                    summaryCountRow.set("TOTAL_SW", count + totalSW);
                }
            }
            // The same query object is reused: the prohibited filter is anded in and the type
            // column dropped, so the count moves to column 3.
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), Integer.valueOf(2), 0));
            query.setCriteria(criteria);
            query.removeSelectColumn(swTypeCol);
            groupByColsList = new ArrayList();
            groupByColsList.add(customerIDCol);
            groupByColsList.add(loginIDCol);
            groupByClause = new GroupByClause(groupByColsList);
            query.setGroupByClause(groupByClause);

            relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Query to get software count by access type : " + relationalAPI.getSelectSQL(query));
            Connection connection = relationalAPI.getConnection();
            DataSet prohibitedDs = null;
            try {
                prohibitedDs = relationalAPI.executeQuery(query, connection);
                while (prohibitedDs.next()) {
                    summaryCountRow.set("PROHIBITED_SW", (Integer) prohibitedDs.getValue(3));
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
                // A failure before the data set exists is rethrown. A failure while reading rows
                // is only logged, and PROHIBITED_SW keeps whatever value was set.
                if (prohibitedDs == null) {
                    throw e;
                }
            } finally {
                try {
                    if (connection != null) {

                        connection.close();
                    }
                    if (prohibitedDs != null) {

                        prohibitedDs.close();
                    }
                } catch (Exception e) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
                }
            }
            dataObject.updateRow(summaryCountRow);
        }catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while getting software summary for technician..", ex);
            throw ex;
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException occurred while getting software summary for technician..", ex);
            throw ex;
        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SQLException occurred while getting software summary for technician..", ex);
            throw ex;
        }catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting software summary for technician..", e);
            throw e;
        } finally {
            try {
                if (conn != null) {

                    conn.close();
                }
                if (ds != null) {

                    ds.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
            }
        }
        return dataObject;
    }

    /**
     * Counts distinct licenses per license customer, compliance status and login for software on
     * the technician's computers. Status 0 sets UNDER_LICENSED, 1 sets OVER_LICENSED and 2 sets
     * IN_COMPLIANCE. In MSP mode the count is filtered by InvSWLicense.CUSTOMER_ID, and otherwise
     * there is no customer filter. Licenses of software with SW_COUNT 0 are then added to the same
     * row.
     */
    private static DataObject generateSWComplianceCountForTechnician(DataObject dataObject, Long technicianID, Long customerID) throws Exception {

        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String sourceMethod = "generateSWComplianceCountForTechnician";

        Connection conn = null;
        DataSet ds = null;
        try {
            Row summaryCountRow;
            if (isMSP) {
                summaryCountRow = dataObject.getRow("InvTechCompleteSummary", new Criteria(Column.getColumn("InvTechCompleteSummary", "CUSTOMER_ID"), customerID, 0));
            }
            else {
                summaryCountRow = dataObject.getFirstRow("InvTechCompleteSummary");
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvLicenseToSWRel", new String[] {"SOFTWARE_ID"}, new String[] {"MANAGED_SW_ID"}, 2));
            selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWLicense", new String[] {"LICENSE_ID"}, new String[] {"LICENSE_ID"}, 2));
            selectQuery.addJoin(new Join("InvSWLicense", "InvSWLicenseDetails", new String[] {"LICENSE_ID"}, new String[] {"LICENSE_ID"}, 2));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSW", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
            selectQuery.addJoin(new Join("InvSW", "InvSWInstalled", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
            Column groupByColumn3;
            Criteria criteria = SoMUtil.getInstance().getScopeCriteria();


            if (isMSP) {
                selectQuery.addJoin(new Join("InvSWInstalled", "Resource", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, 2));
                selectQuery.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, 2));
                selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
                selectQuery.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[] {"DC_USER_ID"}, new String[] {"USER_ID"}, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), new Long(technicianID.longValue()), 0));
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicense", "CUSTOMER_ID"), new Long(customerID.longValue()), 0));
                groupByColumn3 = new Column("AaaLogin", "LOGIN_ID");

            }
            else {
                selectQuery.addJoin(new Join("InvSWInstalled", "UserResourceMapping", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, 2));
                
                selectQuery.addJoin(new Join("UserResourceMapping", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), new Long(technicianID.longValue()), 0));
                groupByColumn3 = new Column("UserResourceMapping", "LOGIN_ID");
            }

            selectQuery.setCriteria(criteria);
            Column selectCol = new Column("InvSWLicense", "LICENSE_ID").distinct().count();
            Column groupByColumn1 = new Column("InvSWLicense", "CUSTOMER_ID");
            Column groupByColumn2 = new Column("InvSWLicenseUsage", "COMPLIANT_STATUS");
            List list = new ArrayList();

            list.add(groupByColumn1);
            list.add(groupByColumn2);
            list.add(groupByColumn3);
            GroupByClause groupByClause = new GroupByClause(list);
            selectQuery.setGroupByClause(groupByClause);

            selectQuery.addSelectColumn(groupByColumn1);
            selectQuery.addSelectColumn(groupByColumn2);
            selectQuery.addSelectColumn(groupByColumn3);
            selectQuery.addSelectColumn(selectCol);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Query to get sw compliance type count : " + relationalAPI.getSelectSQL(selectQuery));
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(selectQuery, conn);

            while (ds.next()) {
                int complaintStatus = (Integer) ds.getValue(2);
                Integer count = (Integer) ds.getValue(4);
                switch (complaintStatus) {
                case 0:
                    summaryCountRow.set("UNDER_LICENSED", count);
                    break;
                case 1:
                    summaryCountRow.set("OVER_LICENSED", count);
                    break;
                case 2:
                    summaryCountRow.set("IN_COMPLIANCE", count);
                    break;
                }
                // This block runs inside the loop, once per compliance group returned. It reworks
                // the query the loop came from into an expired-license count.
                long timeNow = System.currentTimeMillis();
                timeNow -= (24*60*60*1000L);
                // licenses whose expiry date lies more than a day back, leaving out unset (0) dates
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), new Long(timeNow), 6));
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), new Long(0), 5));
                selectQuery.setCriteria(criteria);
                // With the status column removed, the expired count sits in column 3, after
                // customer and login.
                selectQuery.removeSelectColumn(groupByColumn2);
                list = new ArrayList();
                list.add(groupByColumn1);
                list.add(groupByColumn3);
                groupByClause = new GroupByClause(list);
                selectQuery.setGroupByClause(groupByClause);

                relationalAPI = RelationalAPI.getInstance();
                SyMLogger.info(logger, sourceClass, sourceMethod, "Query to get expired license count by access type : " + relationalAPI.getSelectSQL(selectQuery));
                Connection connection = relationalAPI.getConnection();
                DataSet expiredDs = null;
                try {
                    expiredDs = relationalAPI.executeQuery(selectQuery, connection);
                    while (expiredDs.next()) {
                        summaryCountRow.set("LIC_EXPIRED", (Integer) expiredDs.getValue(3));
                    }
                } catch (Exception e) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
                    if (expiredDs == null) {
                        throw e;
                    }
                } finally {
                    try {
                        if (connection != null) {

                            connection.close();
                        }
                        if (expiredDs != null) {

                            expiredDs.close();
                        }
                    } catch (Exception e) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
                    }
                }
            }
            // Runs even when no compliance groups came back, so the uninstalled-software licenses
            // are added in every case.
            addLicenseCountForUninstalledSoftwares(summaryCountRow, customerID);
            dataObject.updateRow(summaryCountRow);
        }catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while getting software summary for technician..", ex);
            throw ex;
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException occurred while getting software summary for technician..", ex);
            throw ex;
        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SQLException occurred while getting software summary for technician..", ex);
            throw ex;
        }catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting software summary for technician..", e);
            throw e;
        } finally {
            try {
                if (conn != null) {

                    conn.close();
                }
                if (ds != null) {

                    ds.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
            }

        }
        return dataObject;
    }

	/**
	 * Adds counts to the summary row: distinct licenses of this customer whose software has
	 * SW_COUNT 0 in InvSWSummary, split by compliance status, plus one expired-license count. It
	 * reads the current column values and adds to them, so they must hold Integers.
	 * resetSummaryCount sets them to 0. A null column throws NullPointerException.
	 */
	private static void addLicenseCountForUninstalledSoftwares(Row summaryRow, Long customerID) throws  DataAccessException,QueryConstructionException, SQLException{
		String sourceMethod = "addLicenseCountForUninstalledSoftwares";
		Connection conn = null;
		DataSet ds = null;
		try{
			  //Query build
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
	        selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSW", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, Join.INNER_JOIN));
	        selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvLicenseToSWRel", new String[] {"SOFTWARE_ID"}, new String[] {"MANAGED_SW_ID"}, Join.INNER_JOIN));
	        selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWLicense", new String[] {"LICENSE_ID"}, new String[] {"LICENSE_ID"}, Join.INNER_JOIN));
	        selectQuery.addJoin(new Join("InvSWLicense", "InvSWLicenseDetails", new String[] {"LICENSE_ID"}, new String[] {"LICENSE_ID"}, Join.INNER_JOIN)); 

	        // The inner join to InvSWSummary, together with the SW_COUNT 0 filter, keeps only
	        // software whose summary row shows no installations.
	        selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN)); 
	        
		    Criteria criteria  = new Criteria(Column.getColumn("InvSWLicense", "CUSTOMER_ID"), new Long(customerID), QueryConstants.EQUAL);
		    criteria = criteria.and(new Criteria(Column.getColumn("InvSWSummary", "SW_COUNT"), 0, QueryConstants.EQUAL));
		    selectQuery.setCriteria(criteria);
		    //Select Columns
		    long timeNow;
		    boolean expiredCountAdded = false;
		    Column selectCol = (new Column("InvSWLicense", "LICENSE_ID")).distinct().count();
	        Column groupByColumn = new Column("InvSWLicenseUsage", "COMPLIANT_STATUS");
	        List list = new ArrayList();
	        list.add(groupByColumn);
	        GroupByClause groupByClause = new GroupByClause(list);
	        selectQuery.setGroupByClause(groupByClause);
	        selectQuery.addSelectColumn(groupByColumn);
	        selectQuery.addSelectColumn(selectCol);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(selectQuery,conn);

	        while(ds.next()){
	            int complaintStatus = ((Integer)ds.getValue(1)).intValue();
	            Integer count = ((Integer)ds.getValue(2)).intValue();
	           
	            // Example: groups 0 with 2 licenses and 2 with 3 add 2 to UNDER_LICENSED and 3 to
	            // IN_COMPLIANCE, leaving OVER_LICENSED unchanged.
	            switch(complaintStatus){
	            case 0:
	            	summaryRow.set("UNDER_LICENSED", Integer.valueOf(count.intValue()+((Integer)summaryRow.get("UNDER_LICENSED")).intValue()));
	            	break;
	            case 1:
	            	summaryRow.set("OVER_LICENSED", Integer.valueOf(count.intValue()+((Integer)summaryRow.get("OVER_LICENSED")).intValue()));
	            	break;
	            case 2:
	            	summaryRow.set("IN_COMPLIANCE", Integer.valueOf(count.intValue()+((Integer)summaryRow.get("IN_COMPLIANCE")).intValue()));
	            	break;
	            }
	            
	            // The expired query is built and run only on the first group row, because it
	            // rewrites the shared query object.
	            if (expiredCountAdded) {
	                continue;
	            }
	            expiredCountAdded = true;
	            timeNow = System.currentTimeMillis();
	    		timeNow = timeNow - 24*60*60*1000; // one day before now
	            
	            // licenses that expired at least a day ago, ignoring those without an expiry date
	            criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), timeNow, 6));
	            criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), Long.valueOf("0"), 5));
	        
	            selectQuery.setCriteria(criteria);
	            selectQuery.removeSelectColumn(groupByColumn);
	            // Grouping is cleared, so the expired query returns one overall count in column 1.
	            selectQuery.setGroupByClause(new GroupByClause(new ArrayList()));
	            relationalAPI = RelationalAPI.getInstance();
	            SyMLogger.info(logger, sourceClass, sourceMethod, "Query to get expired license count by access type : "+relationalAPI.getSelectSQL(selectQuery));
	            // Runs on the same connection while the outer data set is still open. ds1 is
	            // closed in its own finally.
	            DataSet ds1 = relationalAPI.executeQuery(selectQuery,conn);

	            try {
	            	while(ds1.next()){
	                    summaryRow.set("LIC_EXPIRED", Integer.valueOf(((Integer)ds1.getValue(1)).intValue()+((Integer)summaryRow.get("LIC_EXPIRED")).intValue()));
	                }
	            } catch (Exception e) {
	            	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
	            } finally {
	            	try {
		                if (ds1 != null) {
		                    ds1.close();
		                }
		            } catch (Exception e) {
		            	SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
		            }
	            }
            }
		}catch (QueryConstructionException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException occurred while getting software summary for technician..", ex);
			throw ex;
		} catch (SQLException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SQLException occurred while getting software summary for technician..", ex);
			throw ex;
		} catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting software summary for technician..", ex);
			throw ex;
		}finally {
		
			try{
				if(conn!=null){
					conn.close();
				}if(ds!=null){
					ds.close();
				}
			}catch(Exception e){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
			}

		}
		
	}

	/**
	 * Technician version of generateAuditSummary. The same four counts are computed with the
	 * technician filter, and any exception is logged and rethrown instead of swallowed.
	 */
	private static Hashtable generateAuditSummaryForTechnician(Hashtable summaryInfoHash,String domainName,Long branchOfficeID,Long customerID,Long technicianID) throws Exception {
		String sourceMethod = "generateAuditSummaryForTechnician";
		try {
			int managedComputerCount = getAuditSummaryCount(domainName, branchOfficeID, null,customerID,technicianID);
			int scanSuccessCount = getAuditSummaryCount(domainName, branchOfficeID, 2,customerID,technicianID);
			int scanFailedCount = getAuditSummaryCount(domainName, branchOfficeID, 0,customerID,technicianID);
			int notScannedCount = getAuditSummaryCount(domainName, branchOfficeID, -1, customerID,technicianID);

			summaryInfoHash.put("MANAGED_COMPUTER", managedComputerCount);
			summaryInfoHash.put("SCAN_SUCCESS_COUNT", scanSuccessCount);
			summaryInfoHash.put("SCAN_FAILED_COUNT", scanFailedCount);
			summaryInfoHash.put("NOT_SCANNED_COUNT", notScannedCount);

			return summaryInfoHash;

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
			throw e;

		}
		
	}

	/**
	 * Technician version of generateSWSummary, using the same four counts and keys. Exceptions are
	 * logged and rethrown, so a failed count stops the caller's summary for that scope.
	 */
	private static Hashtable generateSWSummaryForTechnician(Hashtable summaryInfoHash,String domainName,Long branchOfficeID,Long customerID,Long technicianID) throws Exception{
		String sourceMethod = "generateSWSummaryForTechnician";
		try {
			int totalSoftware = getSWCountbyType(domainName, branchOfficeID, null,customerID,technicianID);
			int commercialSW = getSWCountbyType(domainName, branchOfficeID, 1,customerID,technicianID);
			int nonCommercialSoftware = getSWCountbyType(domainName, branchOfficeID, 2,customerID,technicianID);
			int prohibitedSoftware = getSWCountByAccessType(domainName, branchOfficeID, 2,customerID,technicianID);
			
			summaryInfoHash.put("TOTAL_SW", new Integer(totalSoftware));
			summaryInfoHash.put("COMMERCIAL_SW", new Integer(commercialSW));
			summaryInfoHash.put("NON_COMMERCIAL_SW", new Integer(nonCommercialSoftware));
			summaryInfoHash.put("PROHIBITED_SW", new Integer(prohibitedSoftware));

			return summaryInfoHash;

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
			throw e;
		}
	}

	/**
	 * IN_COMPLIANCE, OVER_LICENSED and UNDER_LICENSED come from getSWCountByComplianceType with
	 * statuses 2, 1 and 0. LIC_EXPIRED comes from getExpiredLicensesCountForTechnician. Exceptions
	 * are rethrown.
	 */
	private static Hashtable generateSWByComplianceForTechnician(Hashtable summaryInfoHash,String domainName,Long branchOfficeID,Long customerID,Long technicianID) throws Exception{
		String sourceMethod = "generateSWByComplianceForTechnician";
		try {
			int inCompliance = getSWCountByComplianceType(2, domainName, branchOfficeID,customerID,technicianID);
			
			int overLicensed = getSWCountByComplianceType(1, domainName, branchOfficeID,customerID,technicianID);
			
			int underLicensed = getSWCountByComplianceType(0, domainName, branchOfficeID,customerID,technicianID);
			
			int expiredLicense = getExpiredLicensesCountForTechnician(domainName, branchOfficeID,customerID,technicianID);

			summaryInfoHash.put("IN_COMPLIANCE", new Integer(inCompliance));
			summaryInfoHash.put("OVER_LICENSED", new Integer(overLicensed));
			summaryInfoHash.put("UNDER_LICENSED", new Integer(underLicensed));
			summaryInfoHash.put("LIC_EXPIRED", new Integer(expiredLicense));

			return summaryInfoHash;

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
			throw e;
		}
	}

	/**
	 * Counts distinct InvSWLicenseUsage.SOFTWARE_ID with the given COMPLIANT_STATUS among software
	 * installed on managed computers in scope. The optional domain, branch, technician and
	 * customer filters match the audit count. This counts software, whereas the complete-summary
	 * path counts distinct licenses.
	 */
	private static int getSWCountByComplianceType(int complianceType,String domainName,Long branchOfficeID,Long customerID,Long technicianID) throws Exception{
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		String sourceMethod = "getSWCountByComplianceType";
		DataSet ds=null;
		Connection conn=null;
		int count;
		try {
			count = 0;

			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			query.addJoin(new Join("ManagedComputer", "Resource",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("Resource", "InvSWInstalled",
					new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("InvSWInstalled", "InvSW", new String[] {
					"SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("InvSW", "InvManagedSW", new String[] {
					"SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("InvSW",	"InvSWLicenseUsage", 
					new String[] { "SOFTWARE_ID" },	new String[] { "SOFTWARE_ID" },	Join.INNER_JOIN));
			Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvSWLicenseUsage", "COMPLIANT_STATUS"),complianceType, QueryConstants.EQUAL));
			
			if (domainName != null) {
				Criteria domainCrit = new Criteria(Column.getColumn(
						"Resource", "DOMAIN_NETBIOS_NAME"), domainName,QueryConstants.EQUAL,false);
				criteria = criteria.and(domainCrit);
			}
			if (branchOfficeID != null) {
				query.addJoin(new Join("Resource", "BranchMemberResourceRel",
						new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				Criteria branchCrit = new Criteria(Column.getColumn(
						"BranchMemberResourceRel", "BRANCH_OFFICE_ID"),
						branchOfficeID, QueryConstants.EQUAL);
				criteria = criteria.and(branchCrit);
			}
			if(technicianID != null) {
				if (isMSP) {	
					query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String [] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.INNER_JOIN));
					query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String [] {"DC_USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
					criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
				} else {
					query.addJoin(new Join("Resource", "UserResourceMapping", new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
					criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
				}
			}
			if(customerID != null) {
				Criteria customerCrit = new Criteria(Column.getColumn(
						"Resource", "CUSTOMER_ID"), customerID,
						QueryConstants.EQUAL);
				criteria = criteria.and(customerCrit);
			}
	        query.setCriteria(criteria);
	        Column selectCol = (new Column("InvSWLicenseUsage", "SOFTWARE_ID")).distinct().count();
	        query.addSelectColumn(selectCol);
	        RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query,conn);
			if (ds.next()) {
				count = ((Integer) ds.getValue(1)).intValue();

			}
		} catch (SQLException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SQLException occurred while getting sw compliance count", ex);
			throw ex;
		} catch (QueryConstructionException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException occurred while getting sw compliance count", ex);
			throw ex;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting sw compliance count", ex);
			throw ex;
		} finally {
		
			try{
				if(conn!=null){
					conn.close();
				}if(ds!=null){
					ds.close();
				}
			}catch(Exception e){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
			}

		}

		SyMLogger.info(logger, sourceClass, sourceMethod, "Total no of licenses for compliance type "+complianceType+" is : " + count);
		
		return count;
	}

	/**
	 * First counts every InvSWLicenseDetails row past expiry, with no filters. Then it runs the
	 * filtered query below, counting distinct software IDs with expired licenses on in-scope
	 * computers. When that query returns a row, its value replaces the first count. A failure in
	 * the first part is only logged, while the second part rethrows.
	 */
	private static int getExpiredLicensesCountForTechnician(String domainName,Long branchOfficeID,Long customerID,Long technicianID) throws Exception{
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		String sourceMethod = "getExpiredLicensesCountForTechnician";
		int count = 0;
		Connection conn = null;
		DataSet ds = null;
		try {
			long timeNow = System.currentTimeMillis();
			long licExpiryColumnRangeVar = timeNow - 86400000L; // licenses that expired at least a day ago
			Criteria criteria = new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"),licExpiryColumnRangeVar, 6);
			criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"),Long.valueOf("0"), 5));
			DataObject dobj = SyMUtil.getPersistence().get("InvSWLicenseDetails", criteria);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject obtained for license expired count : "+dobj);
			if (dobj.containsTable("InvSWLicenseDetails")) {
				count = dobj.size("InvSWLicenseDetails");
			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting expired license count", ex);
		}
		
		
		try {
		
			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			query.addJoin(new Join("ManagedComputer", "Resource",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("Resource", "InvSWInstalled",
					new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("InvSWInstalled", "InvSW", new String[] {
					"SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("InvSW", "InvSWLicenseUsage", 
					new String[] { "SOFTWARE_ID" },	new String[] { "SOFTWARE_ID" },	Join.INNER_JOIN));
			query.addJoin(new Join("InvSWLicenseUsage", "InvLicenseToSWRel", 
					new String[] { "SOFTWARE_ID" },	new String[] { "MANAGED_SW_ID" },	Join.INNER_JOIN));
			query.addJoin(new Join("InvLicenseToSWRel", "InvSWLicenseDetails",  new String[] {"LICENSE_ID"},
					  new String[] { "LICENSE_ID"}, Join.INNER_JOIN));


			long timeNow = System.currentTimeMillis();
			long licExpiryColumnRangeVar = timeNow - 86400000L; // licenses that expired at least a day ago
			Criteria criteria = new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"),licExpiryColumnRangeVar, 6);
			criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"),Long.valueOf("0"), 5));
			
			if (domainName != null) {
				Criteria domainCrit = new Criteria(Column.getColumn(
						"Resource", "DOMAIN_NETBIOS_NAME"), domainName,QueryConstants.EQUAL,false);
				criteria = criteria.and(domainCrit);
			}
			if (branchOfficeID != null) {
				query.addJoin(new Join("Resource", "BranchMemberResourceRel",
						new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				Criteria branchCrit = new Criteria(Column.getColumn(
						"BranchMemberResourceRel", "BRANCH_OFFICE_ID"),
						branchOfficeID, QueryConstants.EQUAL);
				criteria = criteria.and(branchCrit);
			}
			if(technicianID != null) {
				if (isMSP) {	
					query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String [] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.INNER_JOIN));
					query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String [] {"DC_USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
					criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
				} else {
					query.addJoin(new Join("Resource", "UserResourceMapping", new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
					criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
				}
			}
			if(customerID != null) {
				Criteria customerCrit = new Criteria(Column.getColumn(
						"Resource", "CUSTOMER_ID"), customerID,
						QueryConstants.EQUAL);
				criteria = criteria.and(customerCrit);
			}
			// The scope criteria are anded last here, after the other filters, instead of being
			// the starting criterion.
			criteria = criteria.and(SoMUtil.getInstance().getScopeCriteria());
	        query.setCriteria(criteria);
	        Column selectCol = (new Column("InvSWLicenseUsage", "SOFTWARE_ID")).distinct().count();
	        query.addSelectColumn(selectCol);
	        RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query,conn);
			if (ds.next()) {
				count = ((Integer) ds.getValue(1)).intValue();

			}
		} catch (SQLException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SQLException occurred while getting sw compliance count", ex);
			throw ex;
		} catch (QueryConstructionException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException occurred while getting sw compliance count", ex);
			throw ex;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting sw compliance count", ex);
			throw ex;
		} finally {
		
			try{
				if(conn!=null){
					conn.close();
				}if(ds!=null){
					ds.close();
				}
			}catch(Exception e){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
			}

		}
		return count;
		
	}

	/**
	 * Builds one new row from the primary-key hash plus every other summary entry. RESOURCE_ID and
	 * BRANCH_OFFICE_ID are skipped from the summary hash because the key hash supplies them.
	 * Values pass through toString and Integer.valueOf, so Integer or numeric-string values both
	 * work. The method only adds, so each caller deletes the old rows first.
	 */
	private static void populateSummaryTable(Hashtable summaryInfoHash, String summaryTableName, Hashtable primaryColumnHash) throws Exception {
		final String sourceMethod = "populateSummaryTable";
		try {
			DataObject dataObject = DataAccess.constructDataObject();
			Row summaryRow = new Row(summaryTableName);
			List primaryKeys = Collections.list(primaryColumnHash.keys());
			SyMLogger.info(logger, sourceClass, sourceMethod, "primaryColumns : "+primaryKeys);
			for(int i=0; i<primaryKeys.size(); i++) {
				summaryRow.set((String)primaryKeys.get(i), primaryColumnHash.get(primaryKeys.get(i)));
			}
			for(Enumeration e= summaryInfoHash.keys() ; e.hasMoreElements(); ) {
				String key=(String)e.nextElement();
				if("RESOURCE_ID".equals(key) || "BRANCH_OFFICE_ID".equals(key))
				{
					continue;
				}
				// A value that is not a whole-number text, such as 1.5, throws
				// NumberFormatException, which is logged and rethrown.
				Integer value=Integer.valueOf(summaryInfoHash.get(key).toString())	;
				summaryRow.set(key, value);
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Summary Row after updating : "+summaryRow);
			dataObject.addRow(summaryRow);
			SyMUtil.getPersistence().add(dataObject);
			SyMLogger.info(logger, sourceClass, sourceMethod, summaryTableName+" table has been updated successfully");
		} catch(DataAccessException e)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating summary table", e);
			throw e;
		}
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating summary table", e); 
			throw e;
		}
	}

	 /*
	  * Binds the parameters needed by the given SQL identifier
	  * and executes the summary query.
	  */
	private static void executeSummaryQuery(int sqlIdentifier, HashMap variableProps, String sourceMethod) throws Exception{
			 RelationalAPI relationalAPI = RelationalAPI.getInstance();
			 Connection connection = null;
			 try{
				 connection = relationalAPI.getConnection();
				 String sql = SQLProvider.getInstance().getSQLString(sqlIdentifier, null );
				 if( !InvUtil.isSQLInjectionAttempted(sql) )
				{
					PreparedStatement preparedStatement = connection.prepareStatement(sql);
					// The bindings for each statement ID must match the placeholder order of the
					// stored SQL. An ID not listed here falls to default and runs with nothing
					// bound. A missing map key gives a null that throws NullPointerException on
					// unboxing; it is logged and rethrown after the connection closes.
					switch(sqlIdentifier){
						// The network SW delete binds technician, customer, customer, technician.
						// The HW delete (31039) binds technician, customer, technician, customer,
						// so the two cases cannot share a binding block.
						case 31030 :
							preparedStatement.setLong(1, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						case 31031 :
							preparedStatement.setLong(1, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							break;
						case 31032 : 
							preparedStatement.setLong(1, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							break;
						// The domain deletes take nine values: customer, name, name, technician,
						// domain, technician, customer, domain, technician.
						case 31033 : 
							preparedStatement.setLong(1, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setString(2, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setString(3, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(5, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(6, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(7, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(8, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(9, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						// The domain inserts bind domain, technician, customer, name, name, while
						// the domain updates below bind domain, customer, technician, name, name.
						case 31034 : 
							preparedStatement.setLong(1, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setString(4, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setString(5, variableProps.get("DOMAIN_NAME").toString());
							break;
						case 31035 : 
							preparedStatement.setLong(1, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setString(4, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setString(5, variableProps.get("DOMAIN_NAME").toString());
							break;
						// The branch deletes bind branch, technician, customer, branch, while the
						// branch inserts and updates bind branch, customer, branch, technician.
						case 31036 : 
							preparedStatement.setLong(1, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							break;
						case 31037 : 
							preparedStatement.setLong(1, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						case 31038 : 
							preparedStatement.setLong(1, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						case 31039 :
							preparedStatement.setLong(1, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("CUSTOMER_ID"));
							break;
						case 31040 : 
							preparedStatement.setLong(1, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							break;
						case 31041 : 
							preparedStatement.setLong(1, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							break;
						case 31042 : 
							preparedStatement.setLong(1, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setString(2, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setString(3, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(5, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(6, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(7, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(8, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(9, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						case 31043 : 
							preparedStatement.setLong(1, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setString(4, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setString(5, variableProps.get("DOMAIN_NAME").toString());
							break;
						case 31044 : 
							preparedStatement.setLong(1, (Long)variableProps.get("DOMAIN_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setString(4, variableProps.get("DOMAIN_NAME").toString());
							preparedStatement.setString(5, variableProps.get("DOMAIN_NAME").toString());
							break;
						case 31045 : 
							preparedStatement.setLong(1, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("TECHNICIAN_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							break;
						case 31046 : 
							preparedStatement.setLong(1, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						case 31047 : 
							preparedStatement.setLong(1, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(2, (Long)variableProps.get("CUSTOMER_ID"));
							preparedStatement.setLong(3, (Long)variableProps.get("BRANCH_OFFICE_ID"));
							preparedStatement.setLong(4, (Long)variableProps.get("TECHNICIAN_ID"));
							break;
						default :break;
					}
					SyMLogger.info(logger, sourceClass, sourceMethod, "Going to execute the query : " + preparedStatement.toString());
				 preparedStatement.execute();
				 SyMLogger.info(logger, sourceClass, sourceMethod, "Executed " + sourceMethod + " query successfully..");
				}
				else
				{
					// A statement that fails the check is skipped with only a warning. The caller
					// is not told and goes on with the next statement.
					SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection Attempted in  Query ID :" + sqlIdentifier);
				
				}
			 }
			 catch(Exception e){
				 SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating summary..", e);
				 throw e;
			 }
			 finally{
				 try{
					 if(connection != null){
					 connection.close();
					 }
				 }
				 catch(Exception e){
					 SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while closing the connection", e);
				 }
			 }
		 }

	private void copySummaryForTechnicians(DataObject dataObject, String fromTable, String toTable, List adminList) throws Exception{
		final String sourceMethod = "copySummaryForTechnicians";
		Thread.dumpStack();
		try{
				List columnNames = MetaDataUtil.getTableDefinitionByName(toTable).getColumnNames();
				Iterator iterator = dataObject.getRows(fromTable);
				while(iterator.hasNext()){
					DataObject newDataObject = SyMUtil.getPersistence().constructDataObject();
					Row row = (Row)iterator.next();
					Map map = new HashMap();
					for (int i=0 ; i<columnNames.size(); i++){
						String columnName = columnNames.get(i).toString();
						if (!columnName.equalsIgnoreCase("TECH_ID")){  //No I18N
							map.put(columnName, row.get(columnName));
						}
					}
					for (int i=0 ; i<adminList.size(); i++ ){ 
						Row newRow = new Row(toTable);
						Long technicianID = Long.valueOf(adminList.get(i).toString());
						newRow.setAll(map);
						newRow.set("TECH_ID", technicianID); //No I18N
						newDataObject.addRow(newRow);
					}
					DataAccess.add(newDataObject);		
				}
		}
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while copying summary..", e); 
			throw e;
		}
	}

	/**
	 * This method copies the rows of fromTable<br>
	 * into toTable for the given technician
	 */
	private boolean populateSummaryDOToTechnicianTable(DataObject dataObject, String fromTable, String toTable, Long technicianID) throws Exception{
		final String sourceMethod = "populateSummaryDOToTechnicianTable";
		boolean updated = false;
		try{
				List columnNames = MetaDataUtil.getTableDefinitionByName(toTable).getColumnNames();
				Iterator iterator = dataObject.getRows(fromTable);
				DataObject newDataObject = SyMUtil.getPersistence().constructDataObject();

				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					Row newRow = new Row(toTable);
					newRow.set("TECH_ID", technicianID);  //No I18N
					for (int i=0 ; i<columnNames.size(); i++){
						String columnName = columnNames.get(i).toString();
						if (!columnName.equalsIgnoreCase("TECH_ID")){
							newRow.set(columnName, row.get(columnName));
						}
					}
					newDataObject.addRow(newRow);
					updated = true;
				}
					SyMUtil.getPersistence().add(newDataObject);
					return updated;
		}
		catch(DataAccessException e)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while copying summary..", e); 
			throw e;
		}
		catch(MetaDataException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "MetaDataException occurred while copying summary..", e); 
			throw e;
		}
	}

	private boolean isTechSWSummaryEntryPresent(long softwareId, long techId) {
		SelectQuery query = new SelectQueryImpl(new Table("InvTechSWSummary"));
		Column softIdCol = new Column("InvTechSWSummary", "SOFTWARE_ID");
		Column techIdCol = new Column("InvTechSWSummary", "TECH_ID");
		Criteria criteria = new Criteria(softIdCol, Long.valueOf(softwareId), 0);
		query.addSelectColumn(softIdCol);
		query.addSelectColumn(techIdCol);
		query.setCriteria(criteria);
		
		try {
			DataObject dObj = DataAccess.get(query);
			if(dObj == null || dObj.isEmpty()) {
				return false;
			} else {
				return true;
			}
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Inventory Management : Exception occured in isTechSWSummaryEntryPresent() method", e);
		}
		return false;
	}

	private List getProhibitedSWId() {
		long softId = 0;
		SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
		Column isProhibitedCol = new Column("InvSW", "IS_USAGE_PROHIBITED");
		Column softwareIdCol = new Column("InvSW", "SOFTWARE_ID");
		Criteria criteria = new Criteria(isProhibitedCol, Integer.valueOf(2), 0);
		query.addSelectColumn(isProhibitedCol);
		query.addSelectColumn(softwareIdCol);
		query.setCriteria(criteria);
		List prohibitedSoftIdList = new ArrayList();
		try {
			DataObject dObj = DataAccess.get(query);
			Iterator rowIterator = dObj.getRows("InvSW");
			while(rowIterator.hasNext()) {
				Row row = (Row)rowIterator.next();
				softId = (Long) row.get("SOFTWARE_ID");
				prohibitedSoftIdList.add(softId);
			}
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Inventory Management : Exception occured in getProhibitedSWId() method", e);
		}
		return prohibitedSoftIdList;
	}

	/**
	 * Finds prohibited software (IS_USAGE_PROHIBITED 2) whose joined InvTechSWSummary.SOFTWARE_ID
	 * is null, and calls InvSWUtils.updateLicensedSoftwareIDs for each such ID. A query error or
	 * empty result gives null, and nothing is done.
	 */
	private static void uninstalledProhSWHandler() {
		DataObject dObj = getProhitedSWUninstalledDO();
		if(dObj != null) {
			updateTechSWSummary(getProhibiteSWUninstalledList(dObj));
		}
	}

	/**
	 * Returns null, never an empty object, both for no rows and on a query error. The caller
	 * treats null as the signal to skip.
	 */
	private static DataObject getProhitedSWUninstalledDO() {
		DataObject dObj = null;
		SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
		Column softIdCol = new Column("InvSW", "SOFTWARE_ID");
		Column isUsageProhibitedCol = new Column("InvSW", "IS_USAGE_PROHIBITED");
		Column techSoftIdCol = new Column("InvTechSWSummary", "SOFTWARE_ID");
		Column techIdCol = new Column("InvTechSWSummary", "TECH_ID");
		
		Join join1 = new Join("InvSW", "InvTechSWSummary",
				new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"},
				1);
		Criteria isUsageProhCriteria = new Criteria(isUsageProhibitedCol, Integer.valueOf(2), 0);
		Criteria softwareIdCriteria = new Criteria(techSoftIdCol, null, 0);
		Criteria criteria = isUsageProhCriteria.and(softwareIdCriteria);
		query.addSelectColumn(softIdCol);
		query.addSelectColumn(isUsageProhibitedCol);
		query.addSelectColumn(techIdCol);
		query.addSelectColumn(techSoftIdCol);
		query.addJoin(join1);
		query.setCriteria(criteria);
		
		try {
			dObj = DataAccess.get(query);
			if(dObj == null || dObj.isEmpty()) {
				return null;
			} else {
				return dObj;
			}
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Inventory Management : Exception occured in getProhibitedSWUninstalledDO() method", e);
		}
		return null;
	}

	/**
	 * One ID per InvSW row in the object. An error while iterating returns the IDs read so far.
	 */
	private static List<Long> getProhibiteSWUninstalledList(DataObject dObj) {
		long softId = 0;
		List<Long> prohSWUninstalledList = new ArrayList<Long>();
		if(dObj != null && !dObj.isEmpty()) {
			try {
				Iterator rowIterator = dObj.getRows("InvSW");
				while(rowIterator.hasNext()) {
					Row row = (Row)rowIterator.next();
					softId = (Long) row.get("SOFTWARE_ID");
					prohSWUninstalledList.add(softId);
				}
			} catch (DataAccessException e) {
				logger.log(Level.WARNING, "Inventory Management : Exception occured in getProhibitedSWUninstalledList() method", e);
			}
		}
		return prohSWUninstalledList;
	}

	/**
	 * One InvSWUtils call per software ID. Exceptions from those calls are not caught here.
	 */
	private static void updateTechSWSummary(List<Long> swList) {
		for(long softId: swList) {	
			InvSWUtils.updateLicensedSoftwareIDs(softId);
		}
	}

	/**
	 * Regenerates remote-office summaries that changed since OVERALL_SUMMARY_GENERATION_TIME,
	 * which counts as 0 when the parameter is unset. In MSP mode each office runs
	 * generateCompleteROSummary with its own customer, taken from one BranchOfficeDetails fetch.
	 * Otherwise the default customer is used, and each office's technician counts are rebuilt for
	 * its logins that hold Inventory_Read but not All_Managed_Computer.
	 */
	public void generateModifiedROSummaryCounts()throws Exception
	{
		Boolean isMSP=CustomerInfoUtil.getInstance().isMSP();
		String overallSummGenTime = InvDBUtil.getInvParameter("OVERALL_SUMMARY_GENERATION_TIME");
		Long sumGentime = overallSummGenTime==null?0L : Long.parseLong(overallSummGenTime);		
		List<Long> modifiedROs = InvDBUtil.getROModifiedROs(sumGentime);
		if(modifiedROs.size()>0){
			// Fetched once before the loop and passed to getCustomerIDForRemoteOffice, so offices
			// are resolved without a query per office.
			DataObject dataObject = DataAccess.get("BranchOfficeDetails", (Criteria)null); 	
			if(isMSP)
			{
				for(Long modifiedRO: modifiedROs)
				{
					Long customerID= InvDBUtil.getCustomerIDForRemoteOffice(modifiedRO,dataObject);
					generateCompleteROSummary(customerID,modifiedRO);
				}
			}
			else
			{								
				Long customerID=CustomerInfoUtil.getInstance().getDefaultCustomer();
				ArrayList adminList = DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer"); //No I18N
	    	    List<Long> invUsers= DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read");   //No I18N
	    	    // Same role arithmetic as updateLicensedSoftwareIDs: invUsers ends with the
	    	    // Inventory_Read logins that lack All_Managed_Computer.
	    	    List common=new ArrayList(adminList);
	    	    common.retainAll(invUsers);
	    	    adminList=(ArrayList)common;
	    	    invUsers.removeAll(adminList);
				for(Long modifiedRO: modifiedROs)
				{
					generateCompleteROSummary(customerID,modifiedRO);
					List<Long> loginids = InvDBUtil.getLoginIDSForRemoteOffices(modifiedRO);
					// retainAll keeps only the office's logins that are restricted Inventory_Read
					// users, so all-computer administrators get no per-office technician rows.
					loginids.retainAll(invUsers);
					for(Long loginID:loginids)
					{
						generateTechnicianROSummaryCounts(loginID,customerID,modifiedRO);
					}
				}
			}
		}
	}

    /**
     * Sets SCAN_STATUS 4 and the agent-connection-failed remarks on scan-status rows selected by
     * DB_UPDATED_TIME against the last scheduled scan time and SCAN_STATUS against -1. It also
     * sets status 1 on the matching InvAuditToComputerRel rows of the scheduled audit. Admins read
     * customer-wide parameters, and technicians read their own.
     */
    public static void updateScanOnHoldSummary(final Long userID, final Long technicianID, final Long customerID) {
        final boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        final boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        Long scheduleScanTime = 0L;
        Long auditID = 0L;
        final boolean isIntegratedSDPAE = SolutionUtil.getInstance().isIntegrationMode() || SolutionUtil.getInstance().isAEIntegrationMode();
        try {
            if (isAdmin) {
                // A missing parameter makes Long.valueOf throw NumberFormatException. The outer
                // catch logs it, and nothing is updated.
                scheduleScanTime = Long.valueOf(InvDBUtil.getInvParameter("LAST_SCHEDULED_SCAN_TIME_" + customerID));
                auditID = Long.valueOf(InvDBUtil.getInvParameter("SCHEDULED_AUDIT_ID_" + customerID));
            } else {
                scheduleScanTime = Long.valueOf(InvDBUtil.getInvParameter(technicianID, "LAST_SCHEDULED_SCAN_TIME_" + customerID));
                // Technicians read SCHEDULED_AUDIT_ID without the customer suffix that the admin
                // key carries.
                auditID = Long.valueOf(InvDBUtil.getInvParameter(technicianID, "SCHEDULED_AUDIT_ID"));
            }
            if (scheduleScanTime != null && auditID != null) {
                InvSummaryGenerator.logger.log(Level.INFO, "Updating OnHold status of Computers in InvClientScanStatus for the Technician : {0}", technicianID);
                final UpdateQuery query = new UpdateQueryImpl("InvClientScanStatus");
                final Join invClientScanStatus_ComputerJoin = new Join("InvClientScanStatus", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
                query.addJoin(invClientScanStatus_ComputerJoin);
                query.setUpdateColumn("SCAN_STATUS", Integer.valueOf(4));
                query.setUpdateColumn("REMARKS", "dc.inventory.remark.db.agent_connection_failed");
                query.setUpdateColumn("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.inventory.remark.db.agent_connection_failed", null));
                Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
                if (isIntegratedSDPAE) {
                    // In integration mode the integration scope replaces the default scope
                    // criterion rather than narrowing it.
                    criteria = SolutionUtil.getInstance().getIntegManagedScope();
                }
                final UpdateQuery auditQuery = new UpdateQueryImpl("InvAuditToComputerRel");
                final Join invClientScanStatusRelJoin = new Join("InvAuditToComputerRel", "InvClientScanStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
                auditQuery.addJoin(invClientScanStatusRelJoin);
                auditQuery.setUpdateColumn("SCAN_STATUS", Integer.valueOf(1));
                // MSP narrows by the caller's DC user mapping and customerID, using userID rather
                // than technicianID. A non-admin technician is narrowed by UserResourceMapping. An
                // admin outside MSP gets only the scope criterion.
                if (isMSP) {
                    final Join invClientScanStatus_resourceJoin = new Join("InvClientScanStatus", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
                    query.addJoin(invClientScanStatus_resourceJoin);
                    final Join resource_CustomerUserJoin = new Join("Resource", "LoginUserCustomerMapping", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2);
                    query.addJoin(resource_CustomerUserJoin);
                    Criteria userCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userID, 0);
                    criteria = criteria.and(userCriteria);
                    userCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
                    criteria = criteria.and(userCriteria);
                } else if (!isAdmin) {
                    final Join invClientScanStatusUserJoin = new Join("InvClientScanStatus", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
                    query.addJoin(invClientScanStatusUserJoin);
                    final Criteria technicianCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), new Long(technicianID.longValue()), 0);
                    criteria = criteria.and(technicianCriteria);
                }
                Criteria updateTimeCriteria = new Criteria(Column.getColumn("InvClientScanStatus", "DB_UPDATED_TIME"), scheduleScanTime, 7);
                updateTimeCriteria = updateTimeCriteria.and(new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), Integer.valueOf(-1), 1));
                final Criteria auditCriteria = new Criteria(Column.getColumn("InvAuditToComputerRel", "AUDIT_ID"), auditID, 0);
                criteria = criteria.and(updateTimeCriteria);
                query.setCriteria(criteria);
                // The audit update gets only the time, status and audit conditions, without the
                // scope or user filters.
                auditQuery.setCriteria(updateTimeCriteria.and(auditCriteria));
                try {
                    // Order matters: the audit update's conditions read InvClientScanStatus after
                    // the first update has already set SCAN_STATUS to 4 on the rows it touched, so
                    // swapping the two calls can change which audit rows match.
                    SyMUtil.getPersistence().update(query);
                    SyMUtil.getPersistence().update(auditQuery);
                    InvSummaryGenerator.logger.log(Level.INFO, "OnHold status update completed..");
                    if (isIntegratedSDPAE) {
                        // The follow-up task is scheduled only in integration mode and only when
                        // both updates succeeded.
                        assetFailedStatusToSDP(auditID, 4);
                    }
                } catch (DataAccessException e) {
                    InvSummaryGenerator.logger.log(Level.WARNING, "Caught DataAccessException while updating on Hold summary in InvClientScanStatus: ", e);
                }
            }
        } catch (Exception e) {
            InvSummaryGenerator.logger.log(Level.WARNING, "Caught exception while updating on Hold summary in InvClientScanStatus: ", e);
        }
    }

    /**
     * Schedules an asynchronous task by class name, 10000 ms after now. Its properties carry the
     * audit ID, the status and a marker flag. Failures are logged and swallowed, so the caller's
     * updates stand either way.
     */
    private static void assetFailedStatusToSDP(Long auditID, int scanStatus) {
        try {
            InvSummaryGenerator.logger.log(Level.INFO, "assetFailedStatusToSDP task creation");
            Properties prop = new Properties();
            HashMap taskInfoMap = new HashMap();
            
            prop.put("auditID", auditID);
            prop.put("errorStatus", scanStatus);
            prop.put("assetFailedStatusToSDP", true);
            taskInfoMap.put("taskName", "assetFailedStatusToSDP");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis() + 10000L);
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.galderel.webclient.sdp.SDPSyncTask", taskInfoMap, prop);
            InvSummaryGenerator.logger.log(Level.INFO, "assetFailedStatusToSDP task created");
        } catch (Exception e) {
            InvSummaryGenerator.logger.log(Level.WARNING, "Exception while assetFailedStatusToSDP task creation ", e);
        }
    }

}
