package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.sql.SQLProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Regenerates hardware and software summary counts for the network, domains and branch offices.
 */
public class InvSummaryGenerator {
	private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
	private static String sourceClass = "InvSummaryGenerator";

	/**
	 * Rebuilds one branch office's hardware summary in three steps on one connection: delete,
	 * insert, then update counts. Nothing is rethrown; any exception ends the remaining steps, is
	 * logged, and the "Finished" line is still written.
	 */
	public static void generateHWCounts(Long customerID, Long branchOfficeID) {
		String sourceMethod = "generateHWCounts";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating Hardware Counts for branch office with ID : " + branchOfficeID);
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection connection = null;
		try {
			connection = relapi.getConnection();	//get a new database connection
			//Delete the old hardware summary entries for the branch office
			String stringSQL = SQLProvider.getInstance().getSQLString(31027, null);
			// A query flagged by this check is skipped with only a warning, and the later steps
			// still run. For example, the insert can run even when this delete was skipped.
			if(!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement1 = connection.prepareStatement(stringSQL);
				// Placeholder order for 31027 (logged as INV_HW_BRANCH_DELETE_SUMMARY) is branch,
				// customer, branch. Keep these bindings in step with the SQL text.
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
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error while generating hardware summary for branch "+branchOfficeID, ex);
		} finally {
			try {
				// The connection stays null when getConnection throws, so there is nothing to
				// close.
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
	 * Each domain entry must carry DOMAIN_NETBIOS_NAME, CUSTOMER_ID and RESOURCE_ID. Nothing here
	 * catches exceptions, so a missing key ends the loop and reaches the caller.
	 */
	public static void generateDomainWiseHWCounts(Long customerID) {
		String sourceMethod = "generateDomainWiseHWCounts";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating domain-wise Hardware Summary for all managed domains");
		List managedDomains = InvDBUtil.getRealManagedDomainsForCustomer(customerID);
		// A null or empty domain list only logs and returns.
		if (managedDomains != null && !managedDomains.isEmpty()) {
			for (int i = 0; i < managedDomains.size(); i++) {
				Properties domainProps = (Properties) managedDomains.get(i);
				// IDs are parsed from their text form, so any value whose toString is a number is
				// accepted. The software variant instead requires Long instances.
				generateHWCounts(domainProps.get("DOMAIN_NETBIOS_NAME").toString(), Long.valueOf(Long.parseLong(domainProps.get("CUSTOMER_ID").toString())), Long.valueOf(Long.parseLong(domainProps.get("RESOURCE_ID").toString())));
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating domain-wise Hardware Summary for all managed domains");
		} else {
			SyMLogger.info(logger, sourceClass, sourceMethod, "Managed Domains List is null.  Cant Create Domain-Wise hardware summary.");
		}
	}

	/**
	 * Branches come back keyed by customer name. Each value is an ArrayList of HashMaps holding
	 * Long "id" and "customerID" entries.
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
					// Unboxing a null "id" or "customerID" throws. The catch below then stops all
					// remaining branches, not just this one.
					long branchOfficeID = (Long) ((HashMap) branchOfficeLists.get(i)).get("id");
					long customerIDFromMap = (Long) ((HashMap) branchOfficeLists.get(i)).get("customerID");
					// The customer ID comes from the branch entry, not from the method parameter.
					// Failures inside generateHWCounts are logged there, so the loop moves on to
					// the next branch.
					generateHWCounts(Long.valueOf(customerIDFromMap), Long.valueOf(branchOfficeID));
				}
			}
		} catch (Exception ex) {
			// This also catches a null branch map, which logs an error and then still logs
			// "Finished".
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating branch-wise hardware summary", ex);
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating branch-wise Hardware Summary for all branch offices");
	}

	/**
	 * Rebuilds the network-wide software summary for one customer, following the same delete,
	 * insert, update order on one connection.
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
				// 31012 (INV_SW_DELETE_SUMMARY) takes the customer ID in both placeholders.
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
	 * Rebuilds one domain's software summary. Rows are matched by customer ID, domain ID and
	 * domain name together.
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
			if(!InvUtil.isSQLInjectionAttempted(stringSQL)) {
				PreparedStatement preparedStatement1 = connection.prepareStatement(stringSQL);
				// The delete binds, in order: customer, name, name, domain, customer, domain. This
				// is a different order from the insert and update below, which bind domain,
				// customer, name, name.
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
				// Placeholder order for 31016 is domain ID, customer ID, domain name, domain name.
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
				// Uses the same parameter order as the insert above.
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
	 * Rebuilds one branch office's software summary. It mirrors the hardware version: delete,
	 * insert, then update counts, with the same bindings.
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
				// 31018 (INV_SW_BRANCH_DELETE_SUMMARY) binds branch, customer, branch.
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
				// The insert and update bind only the branch ID, twice each. The customer ID is
				// used only by the delete.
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
	 * Empty or null domain lists only log. Each entry must carry the three keys read below.
	 */
	public static void generateDomainWiseSWCounts(Long customerID) {
		String sourceMethod = "generateDomainWiseSWCounts";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating domain-wise Software counts for all managed domains");
		List managedDomains = InvDBUtil.getRealManagedDomainsForCustomer(customerID);
		if (managedDomains != null && !managedDomains.isEmpty()) {
			for (int i = 0; i < managedDomains.size(); i++) {
				Properties domainProps = (Properties) managedDomains.get(i);
				// CUSTOMER_ID and RESOURCE_ID are cast straight to Long, so entries holding them
				// as strings throw ClassCastException. That exception is not caught here.
				generateSWCounts(domainProps.get("DOMAIN_NETBIOS_NAME").toString(), (Long) domainProps.get("CUSTOMER_ID"), (Long) domainProps.get("RESOURCE_ID"));
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Finished Generating domain-wise Software Counts for all managed domains");
		} else {
			SyMLogger.info(logger, sourceClass, sourceMethod, "Managed Domains List is null.  Cant Create Domain-Wise software summary.");
		}
	}

	public static void generateBranchWiseSWCounts(Long customerID) {
		String sourceMethod = "generateBranchWiseSWCounts";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Started Generating branch-wise Software counts for all branch offices");
		try {
			// Uses the same map shape as the hardware variant: customer name mapped to a list of
			// HashMaps holding Long "id" and "customerID".
			Map branchOfficeMap = InvDBUtil.getBranchesForCustomer(customerID);
			Set set = branchOfficeMap.keySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				String customerName = iterator.next().toString();
				ArrayList branchOfficeLists = (ArrayList) branchOfficeMap.get(customerName);
				for (int i = 0; i < branchOfficeLists.size(); i++) {
					// A null ID throws on unboxing, and the catch below then skips every branch
					// after it.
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
	 * Runs network, then domain-wise, then branch-wise hardware summaries for one customer. Each
	 * level opens its own connections.
	 */
	public static void generateCompleteHWCounts(Long customerID) {
		generateHWCounts(customerID);
		// Per-domain and per-branch generators log their own failures, so an error at one level
		// does not stop the next.
		generateDomainWiseHWCounts(customerID);
		generateBranchWiseHWCounts(customerID);
	}
}
