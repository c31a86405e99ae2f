/*
 * Records one SSP action as a row in SSPUsageReport and, when the action is an install, adds its
 * cost and duration into running totals in SSPPackagewiseSummary (keyed by customer and package)
 * and SSPCustomerwiseSummary (keyed by customer). addOrUpdateInSSPTables is the only public entry
 * point. It prices the action from the customer's hourly ROI rate, then calls the private writers
 * inside one user transaction, so the usage row and both totals are committed or rolled back
 * together. Each summary writer reads the existing row and either adds to it or inserts a new one.
 */
package com.me.dc.softwaredeployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.softwaredeployment.api.v1.service.RoiCostSSPSettings;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSPDataPopulator
{	
	/**
	 * The same logger name is used by the cleanup scheduler, so both classes write to one named
	 * logger.
	 */
	private static Logger logger = Logger.getLogger("SSPDataPopulatorLogger");
	
	/**
	 * actionDuration goes to secondsToHours for pricing and is stored unchanged, so callers give
	 * it in seconds. Any exception from the lookup, the conversions or the writes reaches the
	 * caller.
	 */
	public void addOrUpdateInSSPTables(long customerId, long computerResourceId, long userResourceId,
			long packageId, long actionDuration, long actionLaunchTime, long actionType)
					throws Exception
	{	
		 SSPUsageReportUtils sspUsageReportUtils = new SSPUsageReportUtils();
		 RoiCostSSPSettings roiCostSSPSettings = new RoiCostSSPSettings();
		 
		 // These lookups run before the transaction begins, so a failure here throws without a
		 // rollback and nothing has been written.
		 long roiCostPerHour = roiCostSSPSettings.getRoiForCustomer(customerId);
		 double timeInHour = sspUsageReportUtils.secondsToHours(actionDuration);
		 Timestamp launchTime = sspUsageReportUtils.longToTimestamp(actionLaunchTime);
		 
		 try {
			 SyMUtil.getUserTransaction().begin();
			 addSSPUsageReport(packageId, computerResourceId, userResourceId, actionType, actionDuration, launchTime);  
			 if(actionType == SSPUsageReportUtils.installAction) {
			 	// Cost is the hourly ROI times the hours. Example: with a rate of 40 and
			 	// secondsToHours giving 1.5 for 5400 seconds, both summaries get 60.0 added, while
			 	// their time totals get the raw 5400.
			 	addOrUpdateSSPPackagewiseSummary(customerId, packageId, (roiCostPerHour * timeInHour), actionDuration);
				addOrUpdateSSPCustomerwiseSummary(customerId, (roiCostPerHour * timeInHour), actionDuration);
			 }
			 SyMUtil.getUserTransaction().commit();
		 } catch (Exception e) {
			 // Rolling back drops the usage row and any summary change already made, so the report
			 // and the totals stay consistent. The exception is rethrown so the caller still sees
			 // the failure.
			 SyMUtil.getUserTransaction().rollback();
			 throw e;
		}
	}
	
	private void addSSPUsageReport(long packageId, long computerResourceId, long userResourceId,
			long actionType, long actionDuration, Timestamp launchTime)
			throws Exception
	{	
		logger.log(Level.INFO, "Going to add entry in SSPUsageReport table with values packageId = {0}, computerResourceId = {1}, "
				+ "userResourceId = {2}, actionType = {3}, actionDuration = {4}, actionLaunchTime = {5}", 
				new Object[]{packageId, computerResourceId, userResourceId, actionType, actionDuration, launchTime});
		
		// A fresh DataObject holds one new row, and add inserts it, so each call creates a
		// separate usage record even when the values repeat an earlier call.
		DataObject sspUsageReportDO = DataAccess.constructDataObject();
		Row row = new Row("SSPUsageReport");
		row.set("PACKAGE_ID", packageId);
		row.set("COMPUTER_RESOURCE_ID", computerResourceId);
		row.set("USER_RESOURCE_ID", userResourceId);
		row.set("ACTION_TYPE", actionType);
		row.set("ACTION_DURATION", actionDuration);
		row.set("ACTION_LAUNCH_TIME", launchTime);
		sspUsageReportDO.addRow(row);
		SyMUtil.getPersistence().add(sspUsageReportDO);
		
		logger.log(Level.INFO, "Successfully added entry in SSPUsageReport table with values packageId = {0}, "
				+ "computerResourceId = {1}, userResourceId = {2}, actionType = {3}, actionDuration = {4}, actionLaunchTime = {5}", 
				new Object[]{packageId, computerResourceId, userResourceId, actionType, actionDuration, launchTime});
	}
	
	/**
	 * Adds one install to the row for this customer and package. If the row exists, its three
	 * totals are increased; otherwise a row is inserted that starts at the given cost, the
	 * duration and a ticket count of one.
	 */
	private void addOrUpdateSSPPackagewiseSummary(long customerId, long packageId, double cost, long actionDuration) throws Exception {
		// The row carries only the key columns at first, so updateRow can match the fetched row by
		// them and overwrite its totals.
		Row row = new Row("SSPPackagewiseSummary");
		row.set("CUSTOMER_ID", customerId);
		row.set("PACKAGE_ID", packageId);
		Criteria criteria = new Criteria(Column.getColumn("SSPPackagewiseSummary", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SSPPackagewiseSummary", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get("SSPPackagewiseSummary", criteria);
		if(dataObject.size("SSPPackagewiseSummary") > 0) {
			logger.log(Level.INFO,"Going to update entry in SSPPackagewiseSummary table for values customerId = {0}, "
					+ "duration = {1}", new Object[] { customerId, packageId });
			// The casts unbox, so the stored values must be a Double and Longs, and only the first
			// matching row is used. Example: totals of 100.0, 3600 and 4, plus a cost of 60.0 and
			// a duration of 5400, become 160.0, 9000 and 5.
			double costSaved = (double) dataObject.getFirstValue("SSPPackagewiseSummary", "TOTAL_COST_SAVED");
			long timeSaved = (long) dataObject.getFirstValue("SSPPackagewiseSummary", "TOTAL_TIME_SAVED");
			long ticketCount = (long) dataObject.getFirstValue("SSPPackagewiseSummary", "TICKET_COUNT");
			row.set("TOTAL_COST_SAVED", costSaved+cost);
			row.set("TOTAL_TIME_SAVED", timeSaved+actionDuration);
			row.set("TICKET_COUNT", ticketCount+1);
			dataObject.updateRow(row);
			SyMUtil.getPersistence().update(dataObject);
			logger.log(Level.INFO,"Successfully updated entry in SSPPackagewiseSummary table for values customerId = {0}, "
					+ "duration = {1}", new Object[] { customerId, packageId });
		}
		else {
			logger.log(Level.INFO, "Going to add entry in SSPPackagewiseSummary table for values customerId = {0}, "
					+ "duration = {1}", new Object[] { customerId, packageId });
			row.set("TOTAL_COST_SAVED", cost);
			row.set("TOTAL_TIME_SAVED", actionDuration);
			row.set("TICKET_COUNT", 1);
			dataObject.addRow(row);
			SyMUtil.getPersistence().add(dataObject);
			logger.log(Level.INFO, "Successfully added entry in SSPPackagewiseSummary table for values customerId = {0}, "
					+ "duration = {1}", new Object[] { customerId, packageId });
		}
	}

	/**
	 * Uses the same read-then-add-or-insert pattern as the package summary, keyed by customer
	 * alone, so it sums installs across all of that customer's packages.
	 */
	private void addOrUpdateSSPCustomerwiseSummary(long customerId, double cost, long actionDuration) throws Exception {
		Row row = new Row("SSPCustomerwiseSummary");
		row.set("CUSTOMER_ID", customerId);
		Criteria criteria = new Criteria(Column.getColumn("SSPCustomerwiseSummary", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		DataObject dataObject = DataAccess.get("SSPCustomerwiseSummary", criteria);
		if(dataObject.size("SSPCustomerwiseSummary") > 0) {
			logger.log(Level.INFO, "Going to update entry in SSPCustomerwiseSummary table for values customerId = {0}", new Object[] { customerId });
			double costSaved = (double) dataObject.getFirstValue("SSPCustomerwiseSummary", "TOTAL_COST_SAVED");
			long timeSaved = (long) dataObject.getFirstValue("SSPCustomerwiseSummary", "TOTAL_TIME_SAVED");
			long ticketCount = (long) dataObject.getFirstValue("SSPCustomerwiseSummary", "TICKET_COUNT");
			row.set("TOTAL_COST_SAVED", costSaved+cost);
			row.set("TOTAL_TIME_SAVED", timeSaved+actionDuration);
			row.set("TICKET_COUNT", ticketCount+1);
			dataObject.updateRow(row);
			SyMUtil.getPersistence().update(dataObject);
			logger.log(Level.INFO, "Successfully updated entry in SSPCustomerwiseSummary table for values customerId = {0}", new Object[] { customerId });
		}
		else {
			logger.log(Level.INFO, "Going to add entry in SSPCustomerwiseSummary table for values customerId = {0}", new Object[] { customerId  });
			row.set("TOTAL_COST_SAVED", cost);
			row.set("TOTAL_TIME_SAVED", actionDuration);
			row.set("TICKET_COUNT", 1);
			dataObject.addRow(row);
			SyMUtil.getPersistence().add(dataObject);
			logger.log(Level.INFO, "Successfully added entry in SSPCustomerwiseSummary table for values customerId = {0}", new Object[] { customerId });
		}
	}
}
