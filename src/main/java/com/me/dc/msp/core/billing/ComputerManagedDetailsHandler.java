/*
 * Keeps a history table, ComputerManagedDetails, with one row per managed period of a computer
 * (install time, uninstall time, branch office name and OS data) and turns it into billing unit
 * counts. A row whose UNINSTALLED_TIME is -1 is the resource's open row, and
 * deleteComputerHandling stamps that field with the current time. generateBillingHistoryJson
 * passes add, duplicate, delete and move events to private handlers that insert, reassign, close
 * or rename the open row, and updateBillingHistoryTable seeds rows from managed computers.
 * updateOsDetails refreshes the OS fields, counts servers and workstations in each billing period
 * and writes the totals to CustomerBillingDetails.
 */
package com.me.dc.msp.core.billing;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComputerManagedDetailsHandler {

	private static Logger logger = Logger
			.getLogger(ComputerManagedDetailsHandler.class.getName());

	/**
	 * Action names that generateBillingHistoryJson switches on; the match is exact and
	 * case-sensitive, and any other value does nothing.
	 */
	public static final String ADD = "add";
	public static final String DUPLICATE = "duplicate";
	public static final String DELETE = "delete";
	public static final String MOVE = "move";
	public static final Object LOCK = new Object();

	/**
	 * Runs three steps in order: it copies OS data into every history row, copies COST_PER_UNIT
	 * into COST_PER_SERVER on every ServicePlan row, and then recounts usage for each billing
	 * period. Any exception is logged and stops the remaining steps, but updates that have already
	 * been issued are not undone here.
	 */
	public void updateOsDetails() {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl(
					"ComputerManagedDetails");
			Criteria resourceCriteria = new Criteria(Column.getColumn(
					"ComputerManagedDetails", "RESOURCE_ID"), Column.getColumn(
					"Computer", "RESOURCE_ID"), 0);

			Join join = new Join("ComputerManagedDetails", "Computer",
					resourceCriteria, 2);
			updateQuery.addJoin(join);
			// OS fields are refreshed first so that the server/workstation split done later in
			// this method sees current OS names.
			updateQuery.setUpdateColumn("OS_NAME",
					Column.getColumn("Computer", "OS_NAME"));
			updateQuery.setUpdateColumn("IS_SERVER_OS",
					Column.getColumn("Computer", "IS_SERVER_OS"));
			SyMUtil.getPersistence().update(updateQuery);

			// This update has no criteria, so it touches every ServicePlan row.
			updateQuery = new UpdateQueryImpl("ServicePlan");
			updateQuery.setUpdateColumn("COST_PER_SERVER",
					Column.getColumn("ServicePlan", "COST_PER_UNIT"));
			SyMUtil.getPersistence().update(updateQuery);


			SelectQuery query = new SelectQueryImpl(
					Table.getTable("CustomerBillingDetails"));
			query.setCriteria(new Criteria(Column.getColumn(
					"CustomerBillingDetails", "END_DATE"), -1, 1));
			join = new Join("CustomerBillingDetails", "CustomerPlanMapping", new String[] {  "CUSTOMER_PLAN_ID" }, new String[] {  "CUSTOMER_PLAN_ID" }, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("CustomerBillingDetails",
					"CUSTOMER_PLAN_ID"));
			query.addSelectColumn(Column.getColumn("CustomerPlanMapping",
					"CUSTOMER_PLAN_ID"));
			query.addSelectColumn(Column.getColumn("CustomerBillingDetails",
					"START_DATE"));
			query.addSelectColumn(Column.getColumn("CustomerBillingDetails",
					"END_DATE"));
			query.addSelectColumn(Column.getColumn("CustomerPlanMapping",
					"CUSTOMER_ID"));
			query.addSelectColumn(Column.getColumn("CustomerBillingDetails",
					"CUSTOMER_BILLING_ID"));
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			List< UpdateQuery >  queries = new ArrayList< UpdateQuery >();
			
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator dataItr = dataObject
						.getRows("CustomerBillingDetails");
				// These starting values are overwritten for each row before they are used.
				Long serviceEndDate = (long) 0;
				Long serviceStartDate = (long) 0;
				while (dataItr.hasNext()) {
					Row customerBillingDetailsRow = (Row) dataItr.next();
					Criteria criteria = new Criteria(Column.getColumn(
							"CustomerPlanMapping", "CUSTOMER_PLAN_ID"),
							customerBillingDetailsRow.get("CUSTOMER_PLAN_ID"),
							0);
					// The plan mapping row is looked up in the same DataObject that the joined
					// query filled, so nothing extra is fetched from the database.
					Row customerPlanMappingRow = dataObject.getRow(
							"CustomerPlanMapping", criteria);
					Long customerId = (Long) customerPlanMappingRow.get("CUSTOMER_ID");
					Long customerPlanId = (Long) customerPlanMappingRow.get("CUSTOMER_PLAN_ID");
					serviceEndDate = (Long) customerBillingDetailsRow
							.get("END_DATE");
					serviceStartDate = (Long) customerBillingDetailsRow
							.get("START_DATE");

					// Three alternative conditions on INSTALLED_TIME and UNINSTALLED_TIME are
					// built against the period bounds and joined with OR, so that every history
					// row that overlaps the period in one of these ways is counted. The same
					// combination appears in computerManagedDetailsList.
					Criteria installCriteria = new Criteria(Column.getColumn(
							"ComputerManagedDetails", "INSTALLED_TIME"),
							serviceEndDate, 6);
					installCriteria = installCriteria.and(new Criteria(Column
							.getColumn("ComputerManagedDetails",
									"UNINSTALLED_TIME"), -1, 0));
					
					Criteria uninstallCriteria = new Criteria(Column.getColumn(
							"ComputerManagedDetails", "UNINSTALLED_TIME"),
							new Long[] { serviceStartDate, serviceEndDate },
							14);
					criteria = new Criteria(Column.getColumn(
							"ComputerManagedDetails", "UNINSTALLED_TIME"),
							serviceStartDate, 4);
					criteria = criteria.and(new Criteria(Column.getColumn(
							"ComputerManagedDetails", "INSTALLED_TIME"),
							serviceEndDate, 6));

					criteria = uninstallCriteria.or(installCriteria).or(criteria);
					// The customer filter uses the Resource table, which
					// getNoOfServerAndWorkStationsConsumed joins in.
					criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
					
					// If counting fails, the JSON has no keys and optLong returns 0, so that
					// period is written back as zero units rather than skipped.
					JSONObject noOfUnitsJSON = getNoOfServerAndWorkStationsConsumed(criteria);
					Long noOfComputersConsumed = noOfUnitsJSON.optLong("WORKSTATION_COUNT");
					Long noOfServersConsumed = noOfUnitsJSON.optLong("SERVER_COUNT");
					updateQuery = new UpdateQueryImpl("CustomerBillingDetails");
					updateQuery.setCriteria(new Criteria(Column.getColumn("CustomerBillingDetails", "CUSTOMER_PLAN_ID"), customerPlanId, 0));
					updateQuery.setCriteria(new Criteria(Column.getColumn("CustomerBillingDetails", "CUSTOMER_BILLING_ID"), (Long) customerBillingDetailsRow.get("CUSTOMER_BILLING_ID"), 0));
					updateQuery.setUpdateColumn("NO_OF_UNITS_CONSUMED", noOfComputersConsumed);
					updateQuery.setUpdateColumn("NO_OF_SERVERS_CONSUMED", noOfServersConsumed);					
					
					// Updates are collected and sent in one DataAccess.update call after the loop,
					// so nothing is written for a period until every row has been counted.
					queries.add(updateQuery);
				}
				
				DataAccess.update(queries);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING,
					"Exception in ComputerManagedDetailsHandler class - updateOsDetails :",
					ex);
		}
	}
	
	/**
	 * Builds a criteria that combines a period condition with the -1 open-row condition and a
	 * customer filter, then delegates the count. The times are turned into strings before the
	 * query, so a null start or end time throws here, outside any catch.
	 */
	public JSONObject getNoOfServerAndWorkStationsConsumed(Long customerID, Long startTime, Long endTime){
		
		String[] durationDate = new String[] { (startTime).toString(),(endTime).toString() };
		Criteria criteria = new Criteria(Column.getColumn("ComputerManagedDetails", "UNINSTALLED_TIME"), durationDate, 14);
		criteria = criteria.or(new Criteria(Column.getColumn("ComputerManagedDetails", "UNINSTALLED_TIME"), -1, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
		
		return getNoOfServerAndWorkStationsConsumed(criteria);
	}
	
	/**
	 * Counts distinct history rows grouped by IS_SERVER_OS and OS_NAME and returns SERVER_COUNT
	 * and WORKSTATION_COUNT. The criteria passed in may refer to Resource columns because Resource
	 * is joined on RESOURCE_ID. If an exception occurs, the JSON keeps only the keys put before
	 * the failure, which is usually none.
	 */
	public JSONObject getNoOfServerAndWorkStationsConsumed(Criteria criteria){		

		JSONObject unitsConsumed = new JSONObject();
		Connection conn = null;
		DataSet ds = null;
		try{
			Long serverCount = 0L;
			Long workstationCount = 0L;
			SelectQuery query = new SelectQueryImpl(Table.getTable("ComputerManagedDetails"));
			query.addJoin(new Join("ComputerManagedDetails", "Resource", new String[] {  "RESOURCE_ID" }, new String[] {  "RESOURCE_ID" }, 2));
			query.setCriteria(criteria);
			
			Column osNameColumn = Column.getColumn("ComputerManagedDetails", "OS_NAME");
			Column isServerOsColumn = Column.getColumn("ComputerManagedDetails", "IS_SERVER_OS");
			// The count is aliased and typed as BIGINT so that each group's total can be read back
			// by name below.
			Column computerCnt = new Column("ComputerManagedDetails", "RESOURCE_ID").count();
			computerCnt.setColumnAlias("COMPUTER_COUNT");
			computerCnt.setDataType("BIGINT");
			List groupColList = new ArrayList();
			groupColList.add(isServerOsColumn);
			groupColList.add(osNameColumn);
			GroupByClause groupByClause = new GroupByClause(groupColList);

			query.addSelectColumn(isServerOsColumn);
			query.addSelectColumn(osNameColumn);
			query.addSelectColumn(computerCnt);
			query.setGroupByClause(groupByClause);
			// The query runs on a raw connection, and the finally block closes both the DataSet
			// and the connection even when reading fails.
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			
			while (ds.next()) {
				Boolean serverOS = Boolean.valueOf(ds.getValue("IS_SERVER_OS").toString());
				String osName = (ds.getValue("OS_NAME").toString());
				int currentCount = Integer.parseInt(ds.getValue("COMPUTER_COUNT").toString());
				
				// A group counts as servers if its flag is true or its OS name contains "server"
				// in any case. For example, the groups (true, "A", 2), (false, "B Server", 3) and
				// (false, "C", 5) give 5 servers and 5 workstations.
				if (serverOS == true || osName.toLowerCase().contains("server")) {
					serverCount += currentCount;
				} else {
					workstationCount += currentCount;
				}
			}

			unitsConsumed.put("SERVER_COUNT", serverCount);
			unitsConsumed.put("WORKSTATION_COUNT", workstationCount);
			logger.log(Level.INFO,"Server Count "+serverCount+"  Workstation Count "+workstationCount);
		}catch (Exception e) {
			logger.log(Level.WARNING,"ComputerManagedDetailsHandler - getNoOfServerAndWorkStationsConsumed : ", e);
		}finally{
			try {
				if (ds != null) {
					ds.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING,"Exception while closing data set : ",ex);
			}
		}
		return unitsConsumed;
	}
	
	/**
	 * Returns one history row ID for each resource whose rows overlap the given period; the
	 * customerId parameter is not applied to the query.
	 */
	public ArrayList<Long> computerManagedDetailsList(Long customerId,Long serviceStartDate,Long serviceEndDate) {
		ArrayList<Long> list = new ArrayList<Long>();

		try {
			logger.log(Level.INFO,"Start of ComputerManagedDetailsHandler - computerManagedDetailsList...");
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComputerManagedDetails"));
			selectQuery.addSelectColumn(Column.getColumn("ComputerManagedDetails","ID"));
			selectQuery.addSelectColumn(Column.getColumn("ComputerManagedDetails","UNINSTALLED_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("ComputerManagedDetails","RESOURCE_ID"));

			Criteria installCriteria = new Criteria(Column.getColumn("ComputerManagedDetails", "INSTALLED_TIME"),serviceEndDate, 6);
			installCriteria = installCriteria.and(new Criteria(Column.getColumn("ComputerManagedDetails", "UNINSTALLED_TIME"), -1, 0));
			Criteria uninstallCriteria = new Criteria(Column.getColumn("ComputerManagedDetails", "UNINSTALLED_TIME"),new Long[] { serviceStartDate, serviceEndDate },14);
			Criteria criteria = new Criteria(Column.getColumn("ComputerManagedDetails","UNINSTALLED_TIME"), serviceStartDate, 4);
			criteria = criteria.and(new Criteria(Column.getColumn("ComputerManagedDetails", "INSTALLED_TIME"), serviceEndDate, 6));

			criteria = uninstallCriteria.or(installCriteria).or(criteria);
			selectQuery.setCriteria(criteria);
			
			// Sorting on RESOURCE_ID puts all rows of a resource next to each other, which the
			// single pass below needs in order to find where each group ends.
			SortColumn sortColumn = new SortColumn(Column.getColumn("ComputerManagedDetails", "RESOURCE_ID"),false);
			selectQuery.addSortColumn(sortColumn);

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ComputerManagedDetails");
				if (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long resourceID = (Long) row.get("RESOURCE_ID");
					Long tempTime = (Long) row.get("UNINSTALLED_TIME");
					Long uniqueId = (Long) row.get("ID");
					// Within a group, the chosen row switches to the next row when the current
					// pick is not -1 and the next row is either -1 or uninstalled later. Once -1
					// is chosen it is kept. For example, rows (ID 10, time 100), (ID 11, -1) and
					// (ID 12, 200) pick ID 11.
					while (iterator.hasNext()) {
						row = (Row) iterator.next();
						if (resourceID.equals(row.get("RESOURCE_ID"))) {
							Long dbTime = (Long) row.get("UNINSTALLED_TIME");
							if (tempTime != -1
									&& (tempTime < dbTime || dbTime == -1)) {
								tempTime = dbTime;
								uniqueId = (Long) row.get("ID");
							}
						} else {
							// A new RESOURCE_ID closes the previous group, so its chosen ID is
							// saved before tracking starts again from this row.
							list.add(uniqueId);
							resourceID = (Long) row.get("RESOURCE_ID");
							tempTime = (Long) row.get("UNINSTALLED_TIME");
							uniqueId = (Long) row.get("ID");
						}
					}
					// The last group has no following row to close it, so its ID is added after
					// the loop.
					list.add(uniqueId);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,"ComputerManagedDetailsHandler - ComputerManagedDetails : ", e);
		}
		return list;
	}

	/**
	 * Sends a computer event to the matching handler using values read from properties. The
	 * RESOURCE_ID and OLD_RESOURCE_ID values must be stored as Long objects with put, because they
	 * are cast directly. getProperty returns null for values that are not strings.
	 */
	public void generateBillingHistoryJson(String action, Properties properties) {
		JSONObject billingHistoryJson = new JSONObject();
		ApiFactoryProvider.getFileAccessAPI();

		try {

			logger.log(Level.INFO,"Start of ComputerManagedDetailsHandler - generateBillingHistoryJson...");

			String filePath = System.getProperty("server.home") + File.separator
					+ "webapps" + File.separator + "DesktopCentral"
					+ File.separator + "dc-queue" + File.separator
					+ "billingHistory.json";
			JSONObject data = new JSONObject();
			JSONObject existingBillingHistoryJson = new JSONObject();
		
			
			// A null action makes the switch on a string throw NullPointerException, and the catch
			// below logs it.
			switch (action) {
			case ADD:
				String remoteOfficeName = properties.getProperty("REMOTE_OFFICE_NAME");
				Long resourceId = (Long) properties.get("RESOURCE_ID");
				// toString lets IS_SERVER_OS be stored either as a Boolean or as a String; a
				// missing value throws and is logged.
				Boolean isServerOs = Boolean.valueOf(properties.get("IS_SERVER_OS").toString());
				String osName = properties.getProperty("OS_NAME");
				// The current time is used as the install time of the new row.
				addComputerHandling(resourceId, remoteOfficeName, System.currentTimeMillis(), isServerOs, osName);
				break;
			case DUPLICATE:
				 resourceId = (Long) properties.get("RESOURCE_ID");
				Long oldResourceId = (Long) properties.get("OLD_RESOURCE_ID");
				duplicateComputerHandling(oldResourceId, resourceId);
				break;
			case DELETE:
				// For DELETE, RESOURCE_ID holds an array of Long values; copying it into Long[0]
				// throws if any element is not a Long.
				Object object = properties.get("RESOURCE_ID");
				Object[] resourceIDs = (Object[]) object;
				Arrays.asList(resourceIDs).toArray(new Long[resourceIDs.length]);
				deleteComputerHandling(Arrays.asList(resourceIDs).toArray(new Long[0]));
				break;
			case MOVE:
				 remoteOfficeName = properties.getProperty("REMOTE_OFFICE_NAME");
				 resourceId = (Long) properties.get("RESOURCE_ID");
				moveComputerHandling(resourceId, remoteOfficeName);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,"ComputerManagedDetailsHandler - generateBillingHistoryJson : ", e);
		}
	}

	/**
	 * Adds a history row for each computer returned by the query below that has no open row yet,
	 * using the agent install time as INSTALLED_TIME. Because addComputerHandling skips resources
	 * that already have an open row, running this method again does not create duplicates.
	 */
	public void updateBillingHistoryTable() {
		try {

			logger.log(Level.INFO,"Start of generateBillingHistoryJson - updateBillingHistoryTable...");
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchMemberResourceRel"));
			selectQuery.addJoin(new Join("BranchMemberResourceRel","ManagedComputer",new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[] { "BRANCH_OFFICE_ID" },new String[] { "BRANCH_OFFICE_ID" }, 2));
			selectQuery.addJoin(new Join("BranchMemberResourceRel", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));

			
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
			
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer","RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer","AGENT_INSTALLED_ON"));
			
			selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_NAME"));
			
			selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "IS_SERVER_OS"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));
		


			// Only computers whose MANAGED_STATUS is 61 are seeded.
			Criteria criteria = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), 61, 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
				Iterator dataItr = dataObject.getRows("BranchMemberResourceRel");

				while (dataItr.hasNext()) {
					Row branchMemberResourceRelRow = (Row) dataItr.next();
					criteria = new Criteria(
							Column.getColumn("ManagedComputer", "RESOURCE_ID"),
							branchMemberResourceRelRow.get("RESOURCE_ID"), 0);
					Row managedComputerRow = dataObject.getRow("ManagedComputer", criteria);
					criteria = new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"),branchMemberResourceRelRow.get("BRANCH_OFFICE_ID"), 0);
					Row branchOfficeDetailsRow = dataObject.getRow("BranchOfficeDetails", criteria);
					criteria = new Criteria(Column.getColumn("Computer","RESOURCE_ID"),branchMemberResourceRelRow.get("RESOURCE_ID"), 0);
					Row computerRow = dataObject.getRow("Computer", criteria);
					// When no Computer row is found, the history row is stored with a false server
					// flag and the OS name "--".
					Boolean isServerOs = false;
					String osName="--";
					if(computerRow!=null) {
						isServerOs = (Boolean) computerRow.get("IS_SERVER_OS");
						osName = (String) computerRow.get("OS_NAME");
					}
					addComputerHandling((Long) managedComputerRow.get("RESOURCE_ID"),(String) branchOfficeDetailsRow.get("BRANCH_OFFICE_NAME"),(Long) managedComputerRow.get("AGENT_INSTALLED_ON"),isServerOs,osName);
				}
		}

		catch (Exception e) {
			logger.log(Level.WARNING,"ComputerManagedDetailsHandler - updateBillingHistoryTable : ", e);
		}
	}

	/**
	 * Inserts a new open row only when no row with UNINSTALLED_TIME -1 exists for the resource, so
	 * repeated add events for one computer keep its first open period.
	 */
	private void addComputerHandling(Long resourceID,String branchOfficeName, Long agentInstalledTime,Boolean isServerOs,String osName) {
		try {
			logger.log(Level.INFO,"Start of ComputerManagedDetailsHandler - addComputerHandling...");
			Criteria criteria = new Criteria(Column.getColumn("ComputerManagedDetails","RESOURCE_ID"), resourceID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ComputerManagedDetails","UNINSTALLED_TIME"), -1, 0));

			// The fetched DataObject is empty when no open row exists, and it is then reused to
			// carry the new row into add.
			DataObject dataObject = SyMUtil.getPersistence().get("ComputerManagedDetails", criteria);
			if (dataObject != null && dataObject.isEmpty()) {
				Row row = new Row("ComputerManagedDetails");
				row.set("RESOURCE_ID", resourceID);
				row.set("INSTALLED_TIME", agentInstalledTime);
				row.set("BRANCH_OFFICE_NAME", branchOfficeName);
				row.set("IS_SERVER_OS", isServerOs);
				row.set("OS_NAME", osName);

				dataObject.addRow(row);
				SyMUtil.getPersistence().add(dataObject);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,"ComputerManagedDetailsHandler - addComputerHandling : ", e);
		}
	}

	/**
	 * Closes the old resource's open row through deleteComputerHandling, then sets RESOURCE_ID to
	 * the new ID on rows that match a criteria built before that call, namely the old ID with
	 * UNINSTALLED_TIME -1.
	 */
	private void duplicateComputerHandling(Long oldResourceID,Long newResourceID) {
		try {
			logger.log(Level.INFO,"Start of ComputerManagedDetailsHandler - duplicateComputerHandling...");

			Criteria criteria = new Criteria(Column.getColumn("ComputerManagedDetails","RESOURCE_ID"), oldResourceID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ComputerManagedDetails","UNINSTALLED_TIME"), -1, 0));

			deleteComputerHandling(new Long[] { oldResourceID });
			UpdateQuery updateQuery = new UpdateQueryImpl("ComputerManagedDetails");
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("RESOURCE_ID", newResourceID);
			SyMUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			logger.log(Level.WARNING,"ComputerManagedDetailsHandler - duplicateComputerHandling : ", e);
		}
	}

	/**
	 * Renames the branch office only on the open row, so closed periods keep the office name they
	 * were recorded under.
	 */
	private void moveComputerHandling(Long resourceID,
			String branchOfficeName) {
		try {
			logger.log(Level.INFO,"Start of ComputerManagedDetailsHandler - moveComputerHandling...");

			Criteria criteria = new Criteria(Column.getColumn(
					"ComputerManagedDetails", "RESOURCE_ID"), resourceID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"ComputerManagedDetails", "UNINSTALLED_TIME"), -1, 0));
			UpdateQuery updateQuery = new UpdateQueryImpl(
					"ComputerManagedDetails");
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("BRANCH_OFFICE_NAME",
					branchOfficeName);
			SyMUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			logger.log(Level.WARNING,"ComputerManagedDetailsHandler - moveComputerHandling : ", e);
		}
	}

	/**
	 * Stamps the current time as UNINSTALLED_TIME on the open rows of every listed resource in a
	 * single update; rows that are already closed keep their earlier time.
	 */
	private void deleteComputerHandling(Long[] resourceList) {
		try {
			logger.log(Level.INFO,"Start of ComputerManagedDetailsHandler - deleteComputerHandling...");

			Criteria criteria = new Criteria(Column.getColumn(
					"ComputerManagedDetails", "RESOURCE_ID"), resourceList,
					8);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"ComputerManagedDetails", "UNINSTALLED_TIME"), -1, 0));

			UpdateQuery updateQuery = new UpdateQueryImpl(
					"ComputerManagedDetails");
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("UNINSTALLED_TIME",
					System.currentTimeMillis());
			
			SyMUtil.getPersistence().update(updateQuery);
			

		} catch (Exception e) {
			logger.log(Level.WARNING,"ComputerManagedDetailsHandler - deleteComputerHandling : ", e);
		}
	}

}
