/*
 * Removes duplicate installed-software and hardware inventory rows, and hardware rows with no
 * components, tracking pending work in string parameters. Duplicate finders group rows and return
 * every COMPONENT_ID except each group's largest, capped at 200000. clearComponentDuplicates
 * deletes those IDs from InvComponent in batches of 5000 and returns "true" only when the cap was
 * reached. For software, invokeSoftwareCleanUp and checkIfDuplicatesCleanupRequired then add
 * missing InvSWToOSRel rows before updateParams stores the flag and resets FULL_SUMMARY_GEN_TIME.
 * invokeStaleEntriesCleanUp runs on a stored schedule, staggered by customer ID and then every 30
 * days, and ends by starting duplicate cleanup when none is pending.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.DBUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class InvCleanUpUtil {
  private static final Logger logger = Logger.getLogger("InventoryLog");
  /**
   * Parameter name whose stored value is the string "true" while software duplicates remain to be
   * removed; the entry points below read it and rewrite it.
   */
  private static final String INV_SOFTWARE_INSTALLED_CLEANUP = "INV_SOFTWARE_INSTALLED_CLEANUP";
  /**
   * Parameter name for the same "true"/"false" flag on the hardware side.
   */
  private static final String INV_HARDWARE_INSTALLED_CLEANUP = "INV_HARDWARE_INSTALLED_CLEANUP";
  /**
   * Parameter name holding the next allowed run of the stale-entry cleanup as a decimal string of
   * epoch milliseconds; unset or blank means no run has been scheduled yet.
   */
  private static final String INV_CLEAN_UP_NEXT_EXECUTION_TIME =
      "INV_CLEAN_UP_NEXT_EXECUTION_TIME";

  /** 
   * <p> invokeSoftwareCleanUp method is used to trigger the SW duplicates clean up
   *    when the INV_SOFTWARE_INSTALLED_CLEANUP param is true
   *    1. Get the component ids of the duplicate installed software
   *    2. Delete them in batches, at most duplicatesProcessPerScheduler per run
   *    3. If the fetched duplicates reached duplicatesProcessPerScheduler, keep the param true for the next scheduler
   *    4. populateSWOSMapping();
   *    5. Update params
   * </p>
   */
  public static void invokeSoftwareCleanUp() {
    logger.log(Level.INFO,
        "******************** Going to start software duplicates cleanup *************");
    try {
      String paramValue = InvDBUtil.getInvParameter(INV_SOFTWARE_INSTALLED_CLEANUP);
      // A null value, or anything other than a case-insensitive "true", means there is no pending
      // work, so the run only logs.
      if (paramValue != null && paramValue.equalsIgnoreCase("true")) {
        // The finder fetches at most 200000 IDs, so the returned flag is "true" only when the
        // fetch hit that cap and more duplicates may remain for the next run.
        paramValue = clearComponentDuplicates(5000, 200000,
            getSWInstalledDuplicatesID((200000)), INV_SOFTWARE_INSTALLED_CLEANUP);
        // Runs after the deletes so that software installed on a computer whose OS platform has no
        // InvSWToOSRel row gets one.
        populateSWOSMapping();
        updateParams(paramValue, INV_SOFTWARE_INSTALLED_CLEANUP);
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while software clean up", e);
      // Any failure clears the flag, so this method does nothing on later calls until something
      // sets the flag to "true" again.
      InvDBUtil.updateInvParameter(INV_SOFTWARE_INSTALLED_CLEANUP, "false");
    }
    logger.log(Level.INFO,
        "******************** software duplicates cleanup task completed *************");
  }

  public static void invokeHardwareCleanUp() {
    logger.log(Level.INFO,
        "******************** Going to start hardware duplicates cleanup *************");
    try {
      String paramValue = InvDBUtil.getInvParameter(INV_HARDWARE_INSTALLED_CLEANUP);
      // Same gate as the software path; the hardware path has no OS mapping step.
      if (paramValue != null && paramValue.equalsIgnoreCase("true")) {
        paramValue = clearComponentDuplicates(5000, 200000,
            getHWInstalledDuplicatesID((200000)), INV_HARDWARE_INSTALLED_CLEANUP);
        updateParams(paramValue, INV_HARDWARE_INSTALLED_CLEANUP);
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while hardware clean up", e);
      InvDBUtil.updateInvParameter(INV_HARDWARE_INSTALLED_CLEANUP, "false");
    }
    logger.log(Level.INFO,
        "******************** hardware duplicates cleanup task completed *************");
  }

  /**
   * Deletes up to duplicatesProcessPerScheduler of the given IDs from InvComponent, in slices of
   * batchSize, and returns the flag value for the next run as a string. A null or empty list
   * returns "false". A DataAccessException on any batch is logged and also returns "false".
   */
  private static String clearComponentDuplicates(int batchSize, int duplicatesProcessPerScheduler,
      ArrayList<Long> duplicatesIds, String cleanUpTask) {
    JSONObject logData = new JSONObject();
    try {
      String paramValue;
      if (duplicatesIds != null && !duplicatesIds.isEmpty()) {
        int duplicateSize = duplicatesIds.size();
        int limit = Math.min(duplicateSize, duplicatesProcessPerScheduler);
        // Equality is enough because the finders cap their result at the same number, so a full
        // page means more duplicates may be waiting. With 200000 fetched the flag is "true"; with
        // 199999 it is "false".
        paramValue = (duplicateSize == duplicatesProcessPerScheduler) ? "true" : "false";
        long startTime = System.currentTimeMillis();
        // Example with 12000 IDs and batchSize 5000: the deletes cover indexes 0-4999, 5000-9999
        // and 10000-11999, three IN queries in total. Keeping each IN list at batchSize bounds the
        // size of a single delete statement.
        for (int i = 0; i < limit; i += batchSize) {
          int endIndex = Math.min(i + batchSize, limit);
          // subList is a view backed by duplicatesIds, so the list must not be changed while the
          // loop runs.
          List<Long> subList = duplicatesIds.subList(i, endIndex);
          Criteria criteria =
              new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), subList.toArray(),
                  QueryConstants.IN);
          DataAccess.delete("InvComponent", criteria);
          // endIndex is the running total deleted so far, and the elapsed time is measured from
          // the first batch, not per batch.
          logger.log(Level.FINEST, "Successfully cleaned up {0} duplicates in {1} milliseconds",
              new Object[] {endIndex, (System.currentTimeMillis() - startTime)});
        }
        logData.put("paramValue", paramValue);
        // duplicatesCount is the full list size; it differs from the number deleted only when the
        // list is longer than duplicatesProcessPerScheduler.
        logData.put("duplicatesCount", duplicateSize);
        logData.put("cleanUpTask", cleanUpTask);
        logData.put("TotalTime(MS)", System.currentTimeMillis() - startTime);
        SecurityOneLineLogger.log("Inventory", "CleanUpTask", logData.toString(), Level.INFO);
      } else {
        logger.log(Level.INFO, "No Duplicates found, skipping clean up");
        paramValue = "false";
      }
      return paramValue;
    } catch (DataAccessException e) {
      logger.log(Level.SEVERE, "Exception occurred while clean up ", e);
    }
    return "false";
  }

  /**
   * Returns, in ascending order, up to duplicatesProcessPerScheduler COMPONENT_IDs of
   * installed-software rows that are not the largest ID in their group, or null if the query
   * fails. A group is one computer, software, architecture and user SID. The largest ID in each
   * group is kept, and every other row in it is reported.
   */
  private static ArrayList<Long> getSWInstalledDuplicatesID(int duplicatesProcessPerScheduler) {
    // Subquery to get max COMPONENT_ID for each group of duplicates
    SelectQuery subQuery = new SelectQueryImpl(new Table("InvSWInstalled"));
    Column maxComponentId = Column.getColumn("InvSWInstalled", "COMPONENT_ID").maximum();
    maxComponentId.setColumnAlias("MAX_COMPONENT_ID");
    subQuery.addSelectColumn(maxComponentId);
    subQuery.addGroupByColumn(Column.getColumn("InvSWInstalled", "COMPUTER_ID"));
    subQuery.addGroupByColumn(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"));
    // ARCHITECTURE comes through the inner join to InvSWExtn, so only rows with a matching
    // extension row contribute a group maximum.
    subQuery.addGroupByColumn(Column.getColumn("InvSWExtn", "ARCHITECTURE"));
    // SID comes through two left joins, so rows with no user relation are grouped under a null
    // SID.
    subQuery.addGroupByColumn(Column.getColumn("InvSystemUsers", "SID"));
    subQuery.addJoin(new Join("InvSWInstalled", "InvSWExtn", new String[] {"SOFTWARE_EXTN_ID"},
        new String[] {"SOFTWARE_EXTN_ID"}, Join.INNER_JOIN));
    subQuery.addJoin(new Join("InvSWInstalled", "InvSWInstalledToUserRel",
        new String[] {"COMPONENT_ID"}, new String[] {"SW_INSTALLED_ID"}, Join.LEFT_JOIN));
    subQuery.addJoin(new Join("InvSWInstalledToUserRel", "InvSystemUsers",
        new String[] {"USER_COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.LEFT_JOIN));

    DerivedTable subQueryTable = new DerivedTable("SubQuery", subQuery);
    // Main query
    SelectQuery selectQuery = new SelectQueryImpl(new Table("InvSWInstalled"));
    selectQuery.addSelectColumn(Column.getColumn("InvSWInstalled", "COMPONENT_ID"));

    // Join main table with subquery
    Criteria joinCriteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"),
        Column.getColumn(subQueryTable.getTableAlias(), "MAX_COMPONENT_ID"), QueryConstants.EQUAL);
    // The left join keeps every installed row; a row gets a non-null MAX_COMPONENT_ID only when
    // its own ID is some group's maximum.
    selectQuery.addJoin(new Join(new Table("InvSWInstalled"), subQueryTable, joinCriteria, Join.LEFT_JOIN));

    // Filter only rows that are not the maximum COMPONENT_ID for their group
    selectQuery.setCriteria(new Criteria(Column.getColumn("SubQuery", "MAX_COMPONENT_ID"), null, QueryConstants.EQUAL));

    // Caps the page at duplicatesProcessPerScheduler rows; clearComponentDuplicates compares the
    // returned size with the same number to decide whether another run is needed.
    Range pagingRange = new Range(1, duplicatesProcessPerScheduler);
    selectQuery.setRange(pagingRange);
    // Sorting by ID makes each run start with the lowest remaining duplicate IDs.
    selectQuery.addSortColumn(new SortColumn("InvSWInstalled", "COMPONENT_ID", true));
    long startTime = System.currentTimeMillis();

    // try-with-resources closes the record stream. Any exception yields null, which
    // clearComponentDuplicates treats the same as finding no duplicates.
    try (Stream<Record> records = Records.query(selectQuery).stream()) {
      ArrayList<Long> duplicatesIds = (ArrayList<Long>) records
          .map(record -> record.getAsLong("COMPONENT_ID"))
          .collect(Collectors.toList());
      logger.log(Level.FINEST, "Fetched software installed duplicates component ids in {0} milliseconds", new Long[] {(System.currentTimeMillis() - startTime)});
      return duplicatesIds;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while getting the software installed duplicates component ids ", e);
    }
    return null;
  }

  /**
   * Adds an InvSWToOSRel row for each installed but unmapped pair of software and OS platform. It
   * loads the rows already stored for the affected software IDs and adds only what the diff
   * against the newly built rows returns. Failures are logged and never thrown to the caller.
   */
  private static void populateSWOSMapping() {
    logger.log(Level.INFO,
        "********************** Going to populate InvSWToOSRel table for missing software entries *************** ");
    try {
      Hashtable hash = getSWOSMapping();
      // getSWOSMapping returns an empty table only when its query failed; on success it holds both
      // entries, even when no rows were found.
      if (!hash.isEmpty()) {
        List swList = (List) hash.get("SWList");
        DataObject newDO = (DataObject) hash.get("DataObject");
        DataObject existingDO =
            DataAccess.get("InvSWToOSRel", new Criteria(Column.getColumn("InvSWToOSRel", "SOFTWARE_ID"), swList.toArray(), QueryConstants.IN));
        // Limiting the add to this diff keeps rows already stored for these software IDs from
        // being added again.
        DataObject insertDO = existingDO.diff(newDO);
        long startTime = System.currentTimeMillis();
        // Add the additional entries
        if (insertDO != null && !insertDO.isEmpty()) {
          logger.log(Level.FINE, "DO to be added to DB : " + insertDO);
          DBHandlerFactoryProvider.getDBHandler().add(insertDO);
        }
        logger.log(Level.INFO, "Time taken to add entries to InvSWToOSRel : {0} milliseconds", new Long[] {(System.currentTimeMillis() - startTime)});
      }
    } catch (DataAccessException e) {
      logger.log(Level.SEVERE, "Exception Occurred While Populating InvSWToOSRel  ", e);
    }
    logger.log(Level.INFO,
        "********************** Finished populating InvSWToOSRel table *************** ");

  }

  /**
   * Finds each distinct pair of installed software ID and computer OS platform that has no
   * InvSWToOSRel row. It returns them under two keys: "DataObject", with one new InvSWToOSRel row
   * per pair, and "SWList", with the matching software IDs. On any exception the table is returned
   * empty.
   */
  private static Hashtable getSWOSMapping() {
    Connection connection = null;
    Hashtable returnHash = new Hashtable();
    try {
      SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
      query.addJoin(new Join("InvSWInstalled", "Computer", new String[] {"COMPUTER_ID"},
          new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

      Criteria joinCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),
          Column.getColumn("InvSWToOSRel", "OS_PLATFORM"), QueryConstants.EQUAL);
      joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"),
          Column.getColumn("InvSWToOSRel", "SOFTWARE_ID"), QueryConstants.EQUAL));
      // The left join on both platform and software ID, together with the null check on the joined
      // SOFTWARE_ID below, selects only pairs with no mapping row.
      query.addJoin(new Join("InvSWInstalled", "InvSWToOSRel", joinCriteria, Join.LEFT_JOIN));

      query.addSelectColumn(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"));
      query.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
      // Grouping on both columns yields each pair once, even when many computers share it.
      query.addGroupByColumn(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"));
      query.addGroupByColumn(Column.getColumn("Computer", "OS_PLATFORM"));
      query.setCriteria(new Criteria(Column.getColumn("InvSWToOSRel", "SOFTWARE_ID"), null,
          QueryConstants.EQUAL));

      RelationalAPI relationalAPI = RelationalAPI.getInstance();
      connection = relationalAPI.getConnection();
      DataSet ds = relationalAPI.executeQuery(query, connection);
      ArrayList swList = new ArrayList();
      DataObject dataObject = new WritableDataObject();
      while (ds.next()) {
        // Positions 1 and 2 follow the order of the two addSelectColumn calls, and going through
        // toString lets whatever numeric type the driver returns be parsed. A software ID that
        // appears with two platforms is added to swList twice.
        Long softwareId = Long.valueOf(ds.getValue(1).toString());
        Integer osPlatform = Integer.valueOf(ds.getValue(2).toString());
        Row newRow = new Row("InvSWToOSRel");
        newRow.set("SOFTWARE_ID", softwareId);
        newRow.set("OS_PLATFORM", osPlatform);
        newRow.set("APP_IDENTIFIER", "--");
        dataObject.addRow(newRow);
        swList.add(softwareId);
      }
      returnHash.put("DataObject", dataObject);
      returnHash.put("SWList", swList);
      // ds is closed only on the success path; the connection is closed in finally either way.
      ds.close();
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception in populateSWOSMapping..", e);
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (SQLException ex) {
        logger.log(Level.SEVERE, "SQLException while closing connection", ex);
      }
    }
    return returnHash;
  }

  /**
   * Writes the cleanup flag, then sets FULL_SUMMARY_GEN_TIME to -1 in the inventory parameters.
   * Depending on isMSP, it also sets it in the technician parameters or in the technician
   * parameters of every customer ID read from the database.
   */
  private static void updateParams(String paramValue, String paramName) {
    logger.log(Level.INFO,
        "********************** Going to update cleanup and summary generation params *************** ");
    InvDBUtil.updateInvParameter(paramName, paramValue);
    InvDBUtil.updateInvParameter("FULL_SUMMARY_GEN_TIME", "-1");
    if (!CustomerInfoUtil.getInstance().isMSP()) {
      InvDBUtil.updateInvTechParameterBlindly("FULL_SUMMARY_GEN_TIME", "-1");
    } else {
      try {
        Long[] customerIDList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
        InvDBUtil.updateInvCustTechnicianParameter(customerIDList, "FULL_SUMMARY_GEN_TIME", "-1");
      } catch (SyMException e) {
        logger.log(Level.SEVERE,
            "Customer technician summary generation parameter is not updated properly", e);
      }
    }
    logger.log(Level.INFO,
        "********************** Successfully updated cleanup and summary generation params *************** ");
  }

  /**
   * Hardware counterpart of getSWInstalledDuplicatesID. It groups InvHWComponent rows by computer,
   * hardware ID, device ID and related user component, keeps the largest COMPONENT_ID of each
   * group, and returns up to duplicatesProcessPerScheduler of the others in ascending order, or
   * null on failure.
   */
  private static ArrayList<Long> getHWInstalledDuplicatesID(int duplicatesProcessPerScheduler) {
    // Subquery to get max COMPONENT_ID for each group of duplicates
    SelectQuery subQuery = new SelectQueryImpl(new Table("InvHWComponent"));
    Column maxComponentId = Column.getColumn("InvHWComponent", "COMPONENT_ID").maximum();
    maxComponentId.setColumnAlias("MAX_COMPONENT_ID");
    subQuery.addSelectColumn(maxComponentId);
    subQuery.addGroupByColumn(Column.getColumn("InvHWComponent", "COMPUTER_ID"));
    subQuery.addGroupByColumn(Column.getColumn("InvHWComponent", "HW_ID"));
    subQuery.addGroupByColumn(Column.getColumn("InvHWComponent", "DEVICE_ID"));
    // USER_COMPONENT_ID comes through a left join, so components with no user relation form groups
    // with a null user.
    subQuery.addGroupByColumn(Column.getColumn("InvHWInstalledToUserRel", "USER_COMPONENT_ID"));
    subQuery.addJoin(new Join("InvHWComponent", "InvHWInstalledToUserRel",
        new String[] {"COMPONENT_ID"}, new String[] {"HW_INSTALLED_ID"}, Join.LEFT_JOIN));
    DerivedTable subQueryTable = new DerivedTable("SubQuery", subQuery);
    // Main query
    SelectQuery selectQuery = new SelectQueryImpl(new Table("InvHWComponent"));
    selectQuery.addSelectColumn(Column.getColumn("InvHWComponent", "COMPONENT_ID"));

    // Join main table with subquery
    Criteria joinCriteria = new Criteria(Column.getColumn("InvHWComponent", "COMPONENT_ID"),
        Column.getColumn(subQueryTable.getTableAlias(), "MAX_COMPONENT_ID"), QueryConstants.EQUAL);
    selectQuery.addJoin(new Join(new Table("InvHWComponent"), subQueryTable, joinCriteria, Join.LEFT_JOIN));

    // A null MAX_COMPONENT_ID marks a row that is not the maximum of any group, exactly as in the
    // software query.
    selectQuery.setCriteria(new Criteria(Column.getColumn("SubQuery", "MAX_COMPONENT_ID"), null, QueryConstants.EQUAL));
    Range pagingRange = new Range(1, duplicatesProcessPerScheduler);
    selectQuery.setRange(pagingRange);
    selectQuery.addSortColumn(new SortColumn("InvHWComponent", "COMPONENT_ID", true));
    long startTime = System.currentTimeMillis();
    try (Stream<Record> records = Records.query(selectQuery).stream()) {
      ArrayList<Long> duplicatesIds = (ArrayList<Long>) records
          .map(record -> record.getAsLong("COMPONENT_ID"))
          .collect(Collectors.toList());
      logger.log(Level.FINEST, "Fetched hardware installed duplicates component ids in {0} milliseconds", new Long[] {(System.currentTimeMillis() - startTime)});
      return duplicatesIds;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while getting the hardware installed duplicates component ids ", e);
    }
    return null;
  }

  /**
   * Decides whether the stale-entry cleanup may run now. With no stored time it spreads first runs
   * over 30 days by customer ID: MSP setups use 0 and run at once, and others wait customerID % 30
   * days. Example: customer ID 47 gives day 17, so the stored time is now plus 17 * 86400000 =
   * 1468800000 ms, and the method returns false.
   */
  private static boolean checkIfCleanCanBeDone() {
    String cleanNextExecutionTimeStr = InvDBUtil.getInvParameter(INV_CLEAN_UP_NEXT_EXECUTION_TIME);
    if (cleanNextExecutionTimeStr == null || cleanNextExecutionTimeStr.trim().isEmpty()) {
      Long customerID = CustomerInfoUtil.getInstance().isMSP() ? Long.valueOf(0L) : CustomerInfoUtil.getInstance().getCustomerId();
      //First cleanup is spread over the next 30 days based on customer id % 30
      int day = (int) (customerID % 30);
      // Day 0 runs immediately without storing a time; invokeStaleEntriesCleanUp stores the next
      // one after the run.
      if (day == 0) {
        return true;
      }
      // The 24L factor keeps the product in long arithmetic; an int product would overflow from
      // day 25 on.
      long nextExecutionTime = System.currentTimeMillis() + day * 24L * 60L * 60L * 1000L;
      InvDBUtil.updateInvParameter(INV_CLEAN_UP_NEXT_EXECUTION_TIME,
          String.valueOf(nextExecutionTime));
      return false;
    } else {
      // A stored value that is not a decimal number makes parseLong throw NumberFormatException to
      // the caller.
      return System.currentTimeMillis() >= Long.parseLong(cleanNextExecutionTimeStr);
    }
  }

  /**
   * 
   * <p>
   * invokeStaleEntriesCleanUp method is used to trigger the Duplicates and Stale Entries clean up
   * <p>
   * 1. Delete the hardware entries which don't have any hardware component entries.
   * <p>
   * 2. Schedule the next execution after 30 days
   * <p>
   * 3. Run the duplicates clean up if required
   * <p>
   * 
   */
  public static void invokeStaleEntriesCleanUp() {
    // When the stored time is not yet due, nothing else here runs.
    if (checkIfCleanCanBeDone()) {
      // Deletes at most 500000 stale InvHW rows in this run on the databases where a cap is
      // applied.
      deleteStaleHardwareEntries(500000);
      //Adding 30 days for next execution time
      long nextExecutionTime = System.currentTimeMillis() + 30L * 24L * 60L * 60L * 1000L;
      // 30 days is 2592000000 ms. The next time is stored even if the delete failed, because
      // deleteStaleHardwareEntries logs its errors instead of throwing.
      InvDBUtil.updateInvParameter(INV_CLEAN_UP_NEXT_EXECUTION_TIME,
          String.valueOf(nextExecutionTime));
      // The duplicate checks run after the schedule is saved, so an exception from them does not
      // make the stale delete repeat on the next call.
      checkIfDuplicatesCleanupRequired();
    }
  }

  // Runs the duplicates clean up when it is not already pending and duplicates exist
  private static void checkIfDuplicatesCleanupRequired() {
    // This runs only when the parameter is unset or reads exactly "false"; "true" means the
    // scheduled cleanup is already working through duplicates.
    String swCleanupParam = InvDBUtil.getInvParameter(INV_SOFTWARE_INSTALLED_CLEANUP);
    if (swCleanupParam == null || swCleanupParam.equals("false")) {
      ArrayList<Long> softwareDuplicatesCount = getSWInstalledDuplicatesID((200000));
      if (softwareDuplicatesCount != null && !softwareDuplicatesCount.isEmpty()) {
        // Because the flag is set before deleting, it stays "true" if this block stops with an
        // unchecked exception, and invokeSoftwareCleanUp treats that as pending work. Otherwise
        // updateParams overwrites it with the result.
        InvDBUtil.updateInvParameter(INV_SOFTWARE_INSTALLED_CLEANUP, "true");
        String paramValue = clearComponentDuplicates(5000, 200000,
            softwareDuplicatesCount, INV_SOFTWARE_INSTALLED_CLEANUP);
        populateSWOSMapping();
        updateParams(paramValue, INV_SOFTWARE_INSTALLED_CLEANUP);
      }
    }
    String hwCleanupParam = InvDBUtil.getInvParameter(INV_HARDWARE_INSTALLED_CLEANUP);
    if (hwCleanupParam == null || hwCleanupParam.equals("false")) {
      ArrayList<Long> hardwareDuplicateCount =
          getHWInstalledDuplicatesID((200000));
      if (hardwareDuplicateCount != null && !hardwareDuplicateCount.isEmpty()) {
        InvDBUtil.updateInvParameter(INV_HARDWARE_INSTALLED_CLEANUP, "true");
        // Hardware repeats the software steps without the OS mapping refresh.
        String paramValue = clearComponentDuplicates(5000, 200000,
            hardwareDuplicateCount, INV_HARDWARE_INSTALLED_CLEANUP);
        updateParams(paramValue, INV_HARDWARE_INSTALLED_CLEANUP);
      }
    }
  }

  /**
   * Deletes InvHW rows that no InvHWComponent row references, found by a left join with a null
   * component HW_ID. The cap depends on the database: postgres applies it through the subquery
   * range, and mssql through a sorted limit on the delete itself. For any other database name,
   * every matching row is deleted in one statement. The outcome, with status Success or Failure,
   * is written to the one-line log in both cases.
   */
  public static void deleteStaleHardwareEntries(int limit) {
    JSONObject logData = new JSONObject();
    try {
      Long startTime = System.currentTimeMillis();
      String dbName = DBUtil.getActiveDBName();
      SelectQuery subQuery = new SelectQueryImpl(Table.getTable("InvHW"));
      subQuery.addJoin(new Join("InvHW", "InvHWComponent", new String[] {"HW_ID"},
          new String[] {"HW_ID"}, Join.LEFT_JOIN));
      subQuery.setCriteria(
          new Criteria(Column.getColumn("InvHWComponent", "HW_ID"), null, QueryConstants.EQUAL));
      subQuery.addSelectColumn(Column.getColumn("InvHW", "HW_ID"));
      if (dbName.equals("postgres")) {
        subQuery.setRange(new Range(0, limit));
      }
      DeleteQuery staleHardwareDelQuery = new DeleteQueryImpl("InvHW");
      Column derivedColumn = new DerivedColumn("HW_ID", subQuery);
      staleHardwareDelQuery.setCriteria(
          new Criteria(Column.getColumn("InvHW", "HW_ID"), derivedColumn, QueryConstants.IN));
      if (dbName.equals("mssql")) {
        staleHardwareDelQuery.addSortColumn(
            new SortColumn(new Column("InvHW", "HW_ID"), Boolean.TRUE));
        staleHardwareDelQuery.setLimit(limit);
      }
      // affectedRows is the number of InvHW rows removed, at most limit on postgres and mssql.
      int affectedRows = DataAccess.delete(staleHardwareDelQuery);
      Long endTime = System.currentTimeMillis();
      logData.put("cleanUp", "HardwareStaleEntries");
      logData.put("affectedRows", affectedRows);
      logData.put("TimeTaken", endTime - startTime);
      logData.put("Status", "Success");
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception in deleteStaleHardwareEntries", e);
      logData.put("Status", "Failure");
    }
    SecurityOneLineLogger.log("Inventory", "StaleCleanUpTask", logData.toString(), Level.INFO);
  }

  /**
   * Runs one software duplicate pass whatever the stored flag says, then stores the returned flag.
   * Unlike the other entry points, it does not refresh InvSWToOSRel or reset
   * FULL_SUMMARY_GEN_TIME. A full page of 200000 leaves the flag "true" for invokeSoftwareCleanUp
   * to continue.
   */
  public static void invokeDailyCleanup() {
    String paramValue = clearComponentDuplicates(5000, 200000,
        getSWInstalledDuplicatesID(200000), INV_SOFTWARE_INSTALLED_CLEANUP);
    InvDBUtil.updateInvParameter(INV_SOFTWARE_INSTALLED_CLEANUP, paramValue);
  }
}
