/*
 * Rebuilds the inventory summary tables for a whole customer (admin scope) and for individual
 * technicians, covering software, hardware, domain, branch, complete, OS and recently installed
 * software figures. Entry points such as generateSummaryAndCounts open a user transaction and run
 * populateSWSummary, populateHWSummary or their technician counterparts, which call the generate
 * methods in a fixed order; they then commit, or roll back and report failure as a flag. Software
 * and hardware summary rows are upserted and deleted through an InvSummaryGenUtil picked at
 * construction by CustomerInfoUtil.isSAS(). The count tables are rebuilt here by a delete followed
 * by INSERT ... SELECT. Every step adds its elapsed time to the shared InvSummaryLogger singleton
 * when a log object exists, and only the entry call that created that object persists it.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.deletionfw.DeletionFramework;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;

public class InvSummaryGeneration {

	/**
	 * The same name string is passed as the first argument to InvSummaryLogger.persistLog by the
	 * entry methods, so the logger and the persisted timing log carry one label.
	 */
	private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
	/**
	 * Passed as the class label to every SyMLogger call, together with a per-method sourceMethod
	 * string.
	 */
	private static String sourceClass = "InvSummaryGeneration";
	/**
	 * Set once by the constructor and never reassigned. Every SW and HW summary upsert and delete
	 * goes through it, as do the software column and expiry-count updates. It receives null as the
	 * technician array for admin scope and the technician array otherwise.
	 */
	private InvSummaryGenUtil invSummaryGenUtil;
	
	
	/**
	 * The implementation is chosen here, so a failure to load it surfaces as a RuntimeException
	 * from the constructor itself.
	 */
	public InvSummaryGeneration() {
		this.invSummaryGenUtil = getInvSummaryGenUtil();
	}

	/**
	 * Picks the implementation by fully qualified class name through reflection:
	 * InvSummaryGenCloudUtil when CustomerInfoUtil.isSAS() is true, InvSummaryGenOPUtil otherwise.
	 * Any failure, such as a missing class, a failed instantiation or a class that is not an
	 * InvSummaryGenUtil, is wrapped in a RuntimeException, so the field is never left null by a
	 * caught error. Each call builds a new instance.
	 */
	public InvSummaryGenUtil getInvSummaryGenUtil() {
		try {
			InvSummaryGenUtil instance = null;
			if (!CustomerInfoUtil.isSAS()) {
				instance = (InvSummaryGenUtil) Class.forName("com.adventnet.sym.server.inventory.InvSummaryGenOPUtil").newInstance();
			} else {
				instance = (InvSummaryGenUtil) Class.forName("com.adventnet.sym.server.inventory.InvSummaryGenCloudUtil").newInstance();
			}
			return instance;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Static factory that only calls the constructor; the only failure the constructor can raise
	 * is the unchecked RuntimeException from getInvSummaryGenUtil.
	 */
	public static InvSummaryGeneration newInstance() throws Exception {
		return new InvSummaryGeneration();
	}
	
	/**
	 * Removes the technician-scoped summary rows of one technician from the thirteen tables listed
	 * below, including the recently installed software table. A null ID only logs a warning and
	 * deletes nothing.
	 */
	public void removeTechnicianSummary(Long technicianID) throws DataAccessException {
		String sourceMethod = "removeTechnicianSummary";
		
		if(technicianID != null) {
			List<String> tablesList = new ArrayList<String>();
			tablesList.add("InvTechSWSummary");
			tablesList.add("InvTechSWBranchSummary");
			tablesList.add("InvTechSWDomainSummary");
			tablesList.add("InvTechHWSummary");
			tablesList.add("InvTechHWBranchSummary");
			tablesList.add("InvTechHWDomainSummary");
			tablesList.add("InvTechCompleteSummary");
			tablesList.add("InvTechCompleteOSSummary");
			tablesList.add("InvTechDomainSummary");
			tablesList.add("InvTechDomainOSSummary");
			tablesList.add("InvTechBranchSummary");	
			tablesList.add("InvTechBranchOSSummary");	
			tablesList.add("InvCustTechRecentlyInstalledSW");	
			
			// The column is built with table "*" so that one TECH_ID criteria can be applied to
			// every table in the list. The deletion is handed to DeletionFramework.asyncDelete,
			// and this method checks no outcome before logging.
			Criteria criteria = new Criteria(new Column("*", "TECH_ID"), technicianID, QueryConstants.EQUAL);
			DeletionFramework.asyncDelete(tablesList, criteria);
			
			SyMLogger.info(logger, sourceClass, sourceMethod, "Removing Summary for technician: {0}", technicianID.toString());
		} else {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Technician ID is null!");
		}
	}
	
	/**
	 * Reads the batch size from the SUMMARY_GEN_BATCH_SIZE inventory parameter and falls back to
	 * 50 when it is absent. A value that is not an integer makes Integer.parseInt throw
	 * NumberFormatException. generateSummaryAndCounts advances its batch loop by this amount, so
	 * it relies on the value being positive.
	 */
	public int getSummaryGenBatchSize() {
		String batchSize = InvDBUtil.getInvParameter("SUMMARY_GEN_BATCH_SIZE");
		if(batchSize != null) return Integer.parseInt(batchSize);
		return 50;
	}

	/**
	 * Regenerates the admin summaries of one customer, with software and hardware inside a single
	 * transaction, so a failure in either rolls back both. Such failures are logged and rolled
	 * back but not rethrown, and the COMPLETE_SUMMARY_UPTODATE update is reached only after a
	 * successful commit. A null customer ID only logs a warning.
	 */
	public void generateAdminSummaryAndCounts(Long customerID, Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateAdminSummaryAndCounts";
		
		if(customerID != null) {
			Long[] custID = new Long[]{customerID};

			// performanceLog records whether this call created the shared log object. Only then
			// does the finally block persist it; when an outer caller has already started a log,
			// this call just adds its timing to that log.
			boolean performanceLog = false;
			InvSummaryLogger logModel = InvSummaryLogger.getInstance();
			if(logModel.getLogObject() == null) {
				logModel.initializeLogObject();
				// The nested entry key is the array's text form; for example, customer 7 gives
				// "[7]". Every generate method uses the same Arrays.toString key, so their timings
				// land under this entry.
				logModel.addNestedObject(Arrays.toString(custID));
				
				performanceLog = true;
			}
			
			try {
				SyMLogger.info(logger, sourceClass, sourceMethod, "Going to generate admin summary for customer IDs : "+"{0}, lastFullSummaryGenTime : {1}", 
						new Object[]{customerID, lastFullSummaryGenTime});
				
				Long startTime = System.currentTimeMillis();
				try {
					// Both populate calls share this one transaction, whereas the technician
					// methods below open separate transactions for software and hardware.
					SyMUtil.getUserTransaction().begin();
							
					populateSWSummary(custID, lastFullSummaryGenTime);
					populateHWSummary(custID, lastFullSummaryGenTime);
					
					SyMUtil.getUserTransaction().commit();
					
					// When isMSP() is false, the single global COMPLETE_SUMMARY_UPTODATE parameter
					// is set to "true". When it is true, the customer's technician rows are
					// flipped instead, through the single-customer overload that leaves out
					// technicians with their own Inventory_Read scope.
					if(!CustomerInfoUtil.getInstance().isMSP()) {
						InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "true");
					} else {
						updateCompleteSummaryUpToDateParamForMSP(customerID);
					}
				} catch(Exception e) {
					// Failures from begin, from either populate call, from commit and from the
					// parameter update that follows commit all land here. Rollback is attempted,
					// and a failure of the rollback itself is only logged.
					SyMLogger.error(logger, sourceClass,sourceMethod, "Exception while generating admin summary and counts! Rolling back changes.. "
							+ "Customer ID: ".concat(customerID.toString()), e);
					
					try {
						//Rolling back the transactions
						SyMUtil.getUserTransaction().rollback();
					} catch (Exception ex) {
						SyMLogger.error(logger, sourceClass,sourceMethod, "Exception while rolling back.", ex);
					}
				}
				
				Long endTime = System.currentTimeMillis();
				
				if(logModel.getLogObject() != null) {
					// Adds the elapsed time under key "AS" in the customer entry. This runs
					// whether or not the transaction succeeded, since the inner catch does not
					// leave the method.
					logModel.addOrIncrementDataToNestedObject(Arrays.toString(custID), "AS", (endTime - startTime));
				}
				
				SyMLogger.info(logger, sourceClass, sourceMethod, "Time Taken to Generate Admin Summary : {0} ms.", (endTime-startTime) );
			}
			catch(Exception e) {
				SyMLogger.error(logger, sourceClass,sourceMethod, "Exception while generating admin summary and counts!",e);
				throw e;
			}
			finally {
				// The log is persisted only by the call that created it, so nested calls never
				// persist a half-filled log of an outer run.
				if(InvSummaryLogger.getInstance().getLogObject() != null && performanceLog) {
					logModel.persistLog("InvSummaryGenerationLog", "AdminSummary");
				}
			}
		}else{
			SyMLogger.warning(logger, sourceClass,sourceMethod, "AdminSummary : Customer ID Can't be null!");
		}
	}

	/**
	 * Regenerates one technician's summaries for one customer in two independent transactions,
	 * software first and then hardware. The hardware run is still attempted after a software
	 * failure, and isSuccess becomes false if either part rolled back. Either ID being null only
	 * logs a warning.
	 */
	public void generateTechnicianSummaryAndCounts(Long technicianID, Long customerID, Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateTechnicianSummaryAndCounts";
		
		if(technicianID != null && customerID != null) {
			Long[] custID = new Long[]{customerID};
			Long[] techID = new Long[]{technicianID};

			boolean performanceLog = false;
			boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			boolean isSuccess = true;		//Whether both sw and hw summaries were generated without errors
			InvSummaryLogger logModel = InvSummaryLogger.getInstance();
			if(logModel.getLogObject() == null) {
				logModel.initializeLogObject();
				logModel.addNestedObject(Arrays.toString(custID));
				// Creates a technician entry under the customer entry, for example "[42]" under
				// "[7]", matching the keys the technician generate methods use for their timings.
				logModel.addNestedObject(Arrays.toString(custID), Arrays.toString(techID));
				
				performanceLog = true;
			}
			
			try {
				SyMLogger.info(logger, sourceClass,sourceMethod, "Going to generate technician summary for technician IDs : {0}, customer ID : {1}, lastFullSummaryGenTime : {2}", 
						new Object[]{technicianID, customerID, lastFullSummaryGenTime});

				Long startTime = System.currentTimeMillis();
				
				//populate sw summary and counts
				try {
					SyMUtil.getUserTransaction().begin();
					
					populateTechnicianSWSummary(techID, custID, lastFullSummaryGenTime);
					
					SyMUtil.getUserTransaction().commit();
				} catch(Exception e) {
					SyMLogger.error(logger, sourceClass, sourceMethod,
							"Exception while generating technician sw summary and counts! Rolling back changes.. Customer ID: "
							.concat(String.valueOf(customerID)).concat("  TechnicianID: ")
							.concat(Long.toString(technicianID)), e);

					try {
						//Rolling back the transaction
						SyMUtil.getUserTransaction().rollback();
					} catch (Exception ex) {
						SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while rolling back.", ex);
					}
					isSuccess = false;
				}
				
				
				//populate hw summary and counts
				try {
					SyMUtil.getUserTransaction().begin();

					//populate summary
					populateTechnicianHWSummary(techID, custID, lastFullSummaryGenTime);
					
					SyMUtil.getUserTransaction().commit();
				} catch(Exception e) {
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating technician hw summary and counts! Rolling back changes.. "
							+ "Customer ID: "+String.valueOf(customerID)+"  TechnicianID: "+Long.toString(technicianID), e);
					
					try {
						//Rolling back the transaction
						SyMUtil.getUserTransaction().rollback();
					} catch (Exception ex) {
						SyMLogger.error(logger, sourceClass,sourceMethod, "Exception while rolling back.", ex);
					}

					isSuccess = false;
				}

				Long endTime = System.currentTimeMillis();
				
				// The parameters are written only when both transactions committed.
				// FULL_SUMMARY_GEN_TIME receives startTime, taken before generation began, not
				// endTime. When isMSP() is false they go to the technician's own parameters;
				// otherwise they are added for the customer and technician pair.
				if(isSuccess && !isMSP) {
					InvDBUtil.updateInvTechnicianParameter(technicianID, "FULL_SUMMARY_GEN_TIME", startTime.toString());
					InvDBUtil.updateInvTechnicianParameter(technicianID, "COMPLETE_SUMMARY_UPTODATE", "true");
				} else if(isSuccess) {
					InvDBUtil.addInvCustTechnicianParameter(customerID, technicianID, "FULL_SUMMARY_GEN_TIME", startTime.toString());
					InvDBUtil.addInvCustTechnicianParameter(customerID, technicianID, "COMPLETE_SUMMARY_UPTODATE", "true");
				}
				
				if(logModel.getLogObject() != null) {
					// The "TS" timing is recorded under the customer and technician entries even
					// when a transaction failed.
					logModel.addOrIncrementDataToNestedObject(Arrays.toString(custID), Arrays.toString(techID), "TS", (endTime - startTime));
				}
			}
			catch(Exception e) {
				SyMLogger.error(logger, sourceClass,sourceMethod, "Exception while generating technician summary and counts! Customer ID: "
							.concat(String.valueOf(customerID)).concat("  TechnicianID: ").concat(Long.toString(technicianID)),e);
				throw e;
			}
			finally {
				if(InvSummaryLogger.getInstance().getLogObject() != null && performanceLog) {
					logModel.persistLog("InvSummaryGenerationLog", "TechnicianSummary");
				}
			}
		}else{
			SyMLogger.warning(logger, sourceClass,sourceMethod, "TechnicianSummary : Technician or Customer ID Should not be null.. CustomerID: {0}, TechnicianID: {1}", new Object[]{customerID, technicianID});
		}

	}
	
	/**
	 * Sets FULL_SUMMARY_GEN_TIME for each technician in InvTechParams, updating existing rows and
	 * adding missing ones. All existing rows are fetched in one query, changed in the returned
	 * DataObject and written back by a single DataAccess.update. An empty array only logs a
	 * warning, and a null array throws NullPointerException at the length check, which is outside
	 * the try. Errors inside the try are logged and not rethrown.
	 */
	public void addOrUpdateInvTechnicianFullSummaryGenTime(Long[] technicianIDs, String fullSummaryGenTime){
		String sourceMethod = "updateInvTechnicianFullSummaryGenTime";
		if(technicianIDs.length > 0) {
			try{
				Criteria criteria = new Criteria(Column.getColumn("InvTechParams", "PARAM_NAME"), "FULL_SUMMARY_GEN_TIME", QueryConstants.EQUAL, false);
				criteria = criteria.and(new Criteria(Column.getColumn("InvTechParams", "TECH_ID"), technicianIDs, QueryConstants.IN));
				DataObject invParamDO = DataAccess.get("InvTechParams", criteria);
				for(Long technicianID : technicianIDs){
					// Looks the technician up within the already fetched DataObject. A technician
					// with no stored row yields null and gets a new row below.
					Row row = invParamDO.getRow("InvTechParams", new Criteria(Column.getColumn("InvTechParams", "TECH_ID"), technicianID, QueryConstants.EQUAL));
					if(row != null){
						row.set("PARAM_VALUE", fullSummaryGenTime);
						invParamDO.updateRow(row);
					}else{
						row = new Row("InvTechParams");
						row.set("TECH_ID", technicianID);
						row.set("PARAM_NAME", "FULL_SUMMARY_GEN_TIME");
						row.set("PARAM_VALUE", fullSummaryGenTime);
						invParamDO.addRow(row);
					}
				}
				DataAccess.update(invParamDO);
				SyMLogger.info(logger, sourceClass, sourceMethod, "addOrUpdateInvTechnicianFullSummaryGenTime completed for technicians: {0}, lastFullSummaryGenTime: {1}", new Object[] {Arrays.toString(technicianIDs), fullSummaryGenTime});
			}catch(Exception ex){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating full summary generation time", ex);
			}
		}else {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "addOrUpdateInvTechnicianFullSummaryGenTime - Empty Technician ID Array is passed!");
		}
	}

	/**
	 * Unlike addOrUpdateInvTechnicianFullSummaryGenTime, this runs a single UPDATE that changes
	 * only rows already in InvCustTechParams for these technicians, for every customer they have
	 * rows for. Technicians with no row get none. An empty array only logs a warning, and errors
	 * are logged, not rethrown.
	 */
	public void updateFullSummaryGenTimeForScopedTechnicians(Long[] technicianIDs, String fullSummaryGenTime) {
		String sourceMethod = "updateFullSummaryGenTimeForScopedTechnicians";
		if (technicianIDs.length > 0) {
			try {
				Criteria criteria = new Criteria(Column.getColumn("InvCustTechParams", "PARAM_NAME"), "FULL_SUMMARY_GEN_TIME", QueryConstants.EQUAL, false);
				criteria = criteria.and(new Criteria(Column.getColumn("InvCustTechParams", "TECH_ID"), technicianIDs, QueryConstants.IN));
				UpdateQuery updateQuery = new UpdateQueryImpl("InvCustTechParams");
				updateQuery.setUpdateColumn("PARAM_VALUE", fullSummaryGenTime);
				updateQuery.setCriteria(criteria);
				DataAccess.update(updateQuery);
				SyMLogger.info(logger, sourceClass, sourceMethod, "updateFullSummaryGenTimeForScopedTechnicians completed for technicians: {0}, lastFullSummaryGenTime: {1}", new Object[]{Arrays.toString(technicianIDs), fullSummaryGenTime});
			} catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating full summary generation time", ex);
			}
		} else {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "updateFullSummaryGenTimeForScopedTechnicians - Empty Technician ID Array is passed!");
		}
	}
	
	
	/**
	 * Uses the same fetch, update-or-add and single write as
	 * addOrUpdateInvTechnicianFullSummaryGenTime, but for COMPLETE_SUMMARY_UPTODATE with the fixed
	 * value "true". Example: for technicians 5 and 6 where only 5 has a row, 5's row is updated
	 * and a new row is added for 6, and one DataAccess.update writes both.
	 */
	public void addOrUpdateInvTechnicianCompleteSummaryUpToDate(Long[] technicianIDs) {
		String sourceMethod = "addOrUpdateInvTechnicianCompleteSummaryUpToDate";
		if(technicianIDs.length > 0) {
			try{
				Criteria criteria = new Criteria(Column.getColumn("InvTechParams", "PARAM_NAME"), "COMPLETE_SUMMARY_UPTODATE", QueryConstants.EQUAL, false);
				criteria = criteria.and(new Criteria(Column.getColumn("InvTechParams", "TECH_ID"), technicianIDs, QueryConstants.IN));
				DataObject invParamDO = DataAccess.get("InvTechParams", criteria);
				for(Long technicianID : technicianIDs){
					Row row = invParamDO.getRow("InvTechParams", new Criteria(Column.getColumn("InvTechParams", "TECH_ID"), technicianID, QueryConstants.EQUAL));
					if(row != null){
						row.set("PARAM_VALUE", "true");
						invParamDO.updateRow(row);
					}else{
						row = new Row("InvTechParams");
						row.set("TECH_ID", technicianID);
						row.set("PARAM_NAME", "COMPLETE_SUMMARY_UPTODATE");
						row.set("PARAM_VALUE", "true");
						invParamDO.addRow(row);
					}
				}
				DataAccess.update(invParamDO);
				SyMLogger.info(logger, sourceClass, sourceMethod, "addOrUpdateInvTechnicianCompleteSummaryUpToDate completed for technicians: {0}", Arrays.toString(technicianIDs));
			}catch(Exception ex){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating complete summary upto date param", ex);
			}
		}else {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "addOrUpdateInvTechnicianCompleteSummaryUpToDate - Empty Technician ID Array is passed!");
		}
	}
	
	/**
	 * Flips COMPLETE_SUMMARY_UPTODATE from "false" to "true" for every technician row of the given
	 * customers. Rows already "true" and technicians without a row are not touched, since an
	 * UPDATE has no insert path. Errors are logged and not rethrown.
	 */
	public void updateCompleteSummaryUpToDateParamForMSP(Long[] customerIDs) {
		String sourceMethod = "updateCompleteSummaryUpToDateParamForMSP";
		if(customerIDs.length > 0) {
			try{
				Criteria criteria = new Criteria(Column.getColumn("InvCustTechParams", "PARAM_NAME"), "COMPLETE_SUMMARY_UPTODATE", QueryConstants.EQUAL, false);
				criteria = criteria.and(new Criteria(Column.getColumn("InvCustTechParams", "CUSTOMER_ID"), customerIDs, QueryConstants.IN));
				criteria = criteria.and(new Criteria(Column.getColumn("InvCustTechParams", "PARAM_VALUE"), "false", QueryConstants.EQUAL));
				UpdateQuery updateQuery = new UpdateQueryImpl("InvCustTechParams");
				updateQuery.setUpdateColumn("PARAM_VALUE", "true");
				updateQuery.setCriteria(criteria);
				DataAccess.update(updateQuery);
				SyMLogger.info(logger, sourceClass, sourceMethod, "updateCompleteSummaryUpToDateParamForMSP completed for customer IDs: {0}", Arrays.toString(customerIDs));
			}catch(Exception ex){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating complete summary upto date param", ex);
			}
		}else {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "updateCompleteSummaryUpToDateParamForMSP - Empty customer ID Array is passed!");
		}
	}
	
	/**
	 * Called after a successful admin summary commit when isMSP() is true. It flips the customer's
	 * "false" rows to "true", except for the technicians returned by getTechnicianIDs; their flag
	 * is set by generateTechnicianSummaryAndCounts after their own run. Example: technicians 5, 6
	 * and 8 have "false" rows and getTechnicianIDs returns [6], so 5 and 8 become "true" and 6
	 * stays "false".
	 */
	public void updateCompleteSummaryUpToDateParamForMSP(Long customerID) {
		String sourceMethod = "updateCompleteSummaryUpToDateParamForMSP";
		if(customerID != null) {
			try{
				Criteria criteria = new Criteria(Column.getColumn("InvCustTechParams", "PARAM_NAME"), "COMPLETE_SUMMARY_UPTODATE", QueryConstants.EQUAL, false);
				criteria = criteria.and(new Criteria(Column.getColumn("InvCustTechParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
				// getTechnicianIDs is evaluated at call time, so the excluded set follows the role
				// assignments current at that moment.
				criteria = criteria.and(new Criteria(Column.getColumn("InvCustTechParams", "TECH_ID"), getTechnicianIDs(), QueryConstants.NOT_IN));
				criteria = criteria.and(new Criteria(Column.getColumn("InvCustTechParams", "PARAM_VALUE"), "false", QueryConstants.EQUAL));
				UpdateQuery updateQuery = new UpdateQueryImpl("InvCustTechParams");
				updateQuery.setUpdateColumn("PARAM_VALUE", "true");
				updateQuery.setCriteria(criteria);
				DataAccess.update(updateQuery);
				SyMLogger.info(logger, sourceClass, sourceMethod, "updateCompleteSummaryUpToDateParamForMSP completed for customer ID: {0}", customerID);
			}catch(Exception ex){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating complete summary upto date param", ex);
			}
		}else {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "updateCompleteSummaryUpToDateParamForMSP - Empty customer ID Array is passed!");
		}
	}
	
	/**
	 * Stamps the current time into InvSW.DB_UPDATED_TIME for the software rows reached through
	 * InvManagedSW from the given IDs. The update is restricted by a DB_UPDATED_TIME condition
	 * against the last full summary generation time, which is -1 when none is stored. An empty
	 * array only logs, a null array throws NullPointerException, and database errors propagate to
	 * the caller.
	 */
	public void updateDBUpdatedTimeForSW(Long[] softwareIDs) throws Exception {
		String sourceMethod = "updateDBUpdatedTimeForSW";
		if(softwareIDs.length > 0) {
			Long dbUpdatedTime = System.currentTimeMillis();
			Long lastFullSummaryGenTime = getLastFullSummaryGenTime();
			
			UpdateQuery updateQuerySW = new UpdateQueryImpl("InvSW");
			// The join pairs InvSW.SOFTWARE_ID with InvManagedSW.MANAGED_SW_ID. The given IDs are
			// matched against InvManagedSW.SOFTWARE_ID, and the stamp lands on the InvSW row each
			// one maps to.
			updateQuerySW.addJoin(new Join("InvSW", "InvManagedSW", new String[] { "SOFTWARE_ID" }, new String[] { "MANAGED_SW_ID" }, 2));
			Criteria updateCriteriaSW = new Criteria(Column.getColumn("InvManagedSW", "SOFTWARE_ID"), softwareIDs, QueryConstants.IN);
			// Rows that fail this comparison with lastFullSummaryGenTime keep their existing
			// DB_UPDATED_TIME.
			updateCriteriaSW = updateCriteriaSW.and(new Criteria(Column.getColumn("InvSW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 6));
			updateQuerySW.setCriteria(updateCriteriaSW);
			updateQuerySW.setUpdateColumn("DB_UPDATED_TIME", dbUpdatedTime);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "InvSW DB_UPDATED_TIME UPDATE QUERY USING SOFTWARE IDS : {0}", RelationalAPI.getInstance().getUpdateSQL(updateQuerySW));
			DataAccess.update(updateQuerySW);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SUCCESSFULLY UPDATED DB_UPDATED_TIME for Software IDS:  {0}, Current Time: {1}, Last Full Summary Generation Time : {2}", new Object[]{Arrays.toString(softwareIDs), dbUpdatedTime, lastFullSummaryGenTime});
		} else {
			SyMLogger.info(logger, sourceClass, sourceMethod, "Empty Software ID Array is passed.");
		}
	}
	
	
	/**
	 * Hardware counterpart of updateDBUpdatedTimeForSW. It filters InvHW directly by HW_ID with no
	 * join and uses the same time comparison and the same empty-array and null handling.
	 */
	public void updateDBUpdatedTimeForHW(Long[] hardwareIDs) throws Exception {
		String sourceMethod = "updateDBUpdatedTimeForHW";
		if(hardwareIDs.length > 0) {
			Long dbUpdatedTime = System.currentTimeMillis();
			Long lastFullSummaryGenTime = getLastFullSummaryGenTime();
			
			UpdateQuery updateQueryHW = new UpdateQueryImpl("InvHW");
			Criteria updateCriteriaHW = new Criteria(Column.getColumn("InvHW", "HW_ID"), hardwareIDs, QueryConstants.IN);
			updateCriteriaHW = updateCriteriaHW.and(new Criteria(Column.getColumn("InvHW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 6));
			updateQueryHW.setCriteria(updateCriteriaHW);
			updateQueryHW.setUpdateColumn("DB_UPDATED_TIME", dbUpdatedTime);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "InvHW DB_UPDATED_TIME UPDATE QUERY USING Hardware IDS : {0}", RelationalAPI.getInstance().getUpdateSQL(updateQueryHW));
			DataAccess.update(updateQueryHW);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SUCCESSFULLY UPDATED DB_UPDATED_TIME for Hardware IDS:  {0}, Current Time: {1}, Last Full Summary Generation Time : {2}", new Object[]{Arrays.toString(hardwareIDs), dbUpdatedTime, lastFullSummaryGenTime});
		} else {
			SyMLogger.info(logger, sourceClass, sourceMethod, "Empty Hardware ID Array is passed.");
		}
	}
	
	/**
	 * Stamps DB_UPDATED_TIME for the software and then the hardware touched by one audit of one
	 * computer. The two updates are separate calls with no transaction opened here, so if the
	 * software update throws, the hardware update never runs. A null resource or audit ID only
	 * logs a warning.
	 */
	public void updateDBUpdatedTimeForSWAndHW(Long resourceID, Long auditID) throws Exception {
		String sourceMethod = "updateDBUpdatedTimeForSWAndHW";

		if(resourceID != null && auditID != null) {
			Long dbUpdatedTime = System.currentTimeMillis();
			Long lastFullSummaryGenTime = getLastFullSummaryGenTime();
			
			UpdateQuery updateQuerySW = new UpdateQueryImpl("InvSW");
			updateQuerySW.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"}, 2));
			// Software is reached from the audit through InvSWAuditHistory and InvManagedSW,
			// matching InvAuditHistory.COMPUTER_ID and AUDIT_ID. The hardware query below follows
			// the same audit through InvHWAuditHistory and InvHWComponent.
			updateQuerySW.addJoin(new Join("InvManagedSW", "InvSWAuditHistory", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
			updateQuerySW.addJoin(new Join("InvSWAuditHistory", "InvAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, 2));
			Criteria updateCriteriaSW = new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
			updateCriteriaSW = updateCriteriaSW.and(new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), auditID, QueryConstants.EQUAL));
			updateCriteriaSW = updateCriteriaSW.and(new Criteria(Column.getColumn("InvSW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 6));
			updateQuerySW.setCriteria(updateCriteriaSW);
			updateQuerySW.setUpdateColumn("DB_UPDATED_TIME", dbUpdatedTime);
			SyMLogger.info(logger, sourceClass, sourceMethod, "InvSW DB_UPDATED_TIME UPDATE QUERY USING RESOURCE_ID AND AUDIT_ID: {0}", RelationalAPI.getInstance().getUpdateSQL(updateQuerySW));
			DataAccess.update(updateQuerySW);
			SyMLogger.info(logger, sourceClass, sourceMethod, "SUCCESSFULLY UPDATED DB_UPDATED_TIME for SW, Resource ID: {0}, Audit ID: {1}, Current Time: {2}, Last Full Summary Generation Time : {3}", new Object[]{resourceID, auditID, dbUpdatedTime, lastFullSummaryGenTime});
			
			UpdateQuery updateQueryHW = new UpdateQueryImpl("InvHW");
			updateQueryHW.addJoin(new Join("InvHW", "InvHWComponent", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
			updateQueryHW.addJoin(new Join("InvHWComponent", "InvHWAuditHistory", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
			updateQueryHW.addJoin(new Join("InvHWAuditHistory", "InvAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, 2));
			Criteria updateCriteriaHW = new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
			updateCriteriaHW = updateCriteriaHW.and(new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), auditID, QueryConstants.EQUAL));
			updateCriteriaHW = updateCriteriaHW.and(new Criteria(Column.getColumn("InvHW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 6));
			updateQueryHW.setCriteria(updateCriteriaHW);
			updateQueryHW.setUpdateColumn("DB_UPDATED_TIME", dbUpdatedTime);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "InvHW DB_UPDATED_TIME UPDATE QUERY USING RESOURCE_ID AND AUDIT_ID : {0}", RelationalAPI.getInstance().getUpdateSQL(updateQueryHW));
			DataAccess.update(updateQueryHW);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SUCCESSFULLY UPDATED DB_UPDATED_TIME for HW, Resource ID: {0}, Audit ID: {1}, Current Time: {2}, Last Full Summary Generation Time : {3}", new Object[]{resourceID, auditID, dbUpdatedTime, lastFullSummaryGenTime});
		} else {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "updateDBUpdatedTimeForSWAndHW - Resource ID or audit ID should not be null");
		}
	}
	
	/**
	 * Stamps DB_UPDATED_TIME on all software installed on the given computers and all their
	 * hardware components, using the current InvSWInstalled and InvHWComponent links rather than
	 * audit history. The software update runs first, and its failure stops the hardware update. An
	 * empty array only logs a warning.
	 */
	public void updateDBUpdatedTimeForSWAndHW(Long[] resourceID) throws Exception {
		String sourceMethod = "updateDBUpdatedTimeForSWAndHW";
		
		if(resourceID.length > 0) {
			Long dbUpdatedTime = System.currentTimeMillis();
			Long lastFullSummaryGenTime = getLastFullSummaryGenTime();

			UpdateQuery updateQuerySW = new UpdateQueryImpl("InvSW");
			updateQuerySW.addJoin(new Join("InvSW", "InvManagedSW", new String[] { "SOFTWARE_ID" }, new String[] { "MANAGED_SW_ID" }, 2));
			updateQuerySW.addJoin(new Join("InvManagedSW", "InvSWInstalled", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
			Criteria updateCriteriaSW = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), resourceID, QueryConstants.IN);
			updateCriteriaSW = updateCriteriaSW.and(new Criteria(Column.getColumn("InvSW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 6));
			updateQuerySW.setCriteria(updateCriteriaSW);
			updateQuerySW.setUpdateColumn("DB_UPDATED_TIME", dbUpdatedTime);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "InvSW DB_UPDATED_TIME UPDATE QUERY USING RESOURCE_ID: {0}", RelationalAPI.getInstance().getUpdateSQL(updateQuerySW));
			DataAccess.update(updateQuerySW);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SUCCESSFULLY UPDATED DB_UPDATED_TIME for SW, Resource ID: {0}, Current Time: {1}, Last Full Summary Generation Time : {2}", new Object[]{Arrays.toString(resourceID), dbUpdatedTime, lastFullSummaryGenTime});

			UpdateQuery updateQueryHW = new UpdateQueryImpl("InvHW");
			updateQueryHW.addJoin(new Join("InvHW", "InvHWComponent", new String[] { "HW_ID" }, new String[] { "HW_ID" }, 2));
			Criteria updateCriteriaHW = new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), resourceID, QueryConstants.IN);
			updateCriteriaHW = updateCriteriaHW.and(new Criteria(Column.getColumn("InvHW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 6));
			updateQueryHW.setCriteria(updateCriteriaHW);
			updateQueryHW.setUpdateColumn("DB_UPDATED_TIME", dbUpdatedTime);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "InvHW DB_UPDATED_TIME UPDATE QUERY USING RESOURCE_ID: {0}", RelationalAPI.getInstance().getUpdateSQL(updateQueryHW));
			DataAccess.update(updateQueryHW);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SUCCESSFULLY UPDATED DB_UPDATED_TIME for HW, Resource ID: {0}, Current Time: {1}, Last Full Summary Generation Time : {2}", new Object[]{Arrays.toString(resourceID), dbUpdatedTime, lastFullSummaryGenTime});
		} else {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "updateDBUpdatedTimeForSWAndHW - Empty resource array passed!");
		}
	}
	
	/**
	 * Regenerates a customer's admin software and hardware summaries and then the summaries of the
	 * given technicians in batches, each part in its own transaction. A failed part is rolled
	 * back, logged and makes the result false, but later parts still run, so true means every
	 * transaction committed. No summary parameters are written here. A null technician array
	 * throws NullPointerException before any work, and an empty one skips the technician part.
	 */
	public Boolean generateSummaryAndCounts(Long[] technicianIDs, Long customerID, Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateSummaryAndCounts";

		boolean performanceLog = false;
		boolean generateTechnicianSummary = (technicianIDs.length > 0) ? true : false;
		Long[] custID = new Long[]{customerID};
		
		if (InvSummaryLogger.getInstance().getLogObject() == null) {
			InvSummaryLogger.getInstance().initializeLogObject();
			InvSummaryLogger.getInstance().addNestedObject(Arrays.toString(custID));
			
			performanceLog = true;
		}
		
		try {
			Long startTime = System.currentTimeMillis();
			
			boolean isSuccess = true;
			//populate sw summary and counts
			try {
				SyMUtil.getUserTransaction().begin();
				
				populateSWSummary(custID, lastFullSummaryGenTime);
				
				SyMUtil.getUserTransaction().commit();
			} catch(Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating admin sw summary and counts! Rolling back changes.. Customer ID: "
							.concat(String.valueOf(customerID)), e);

				try {
					//Rolling back the transaction
					SyMUtil.getUserTransaction().rollback();
				} catch (Exception ex) {
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while rolling back.", ex);
				}
				isSuccess = false;
			}


			//populate hw summary and counts
			try {
				SyMUtil.getUserTransaction().begin();
				
				//populate summary
				populateHWSummary(custID, lastFullSummaryGenTime);
				
				SyMUtil.getUserTransaction().commit();
			} catch(Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating admin hw summary and counts! Rolling back changes.. Customer ID: "
						.concat(String.valueOf(customerID)), e);
				
				try {
					//Rolling back the transaction
					SyMUtil.getUserTransaction().rollback();
				} catch (Exception ex) {
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while rolling back.", ex);
				}

				isSuccess = false;
			}

			// Example: 120 technicians with batch size 50 give batches over indices 0 to 49, 50 to
			// 99 and 100 to 119, of sizes 50, 50 and 20. Math.min keeps the last batch from
			// running past the array.
			if (generateTechnicianSummary) {
				int batchSize = getSummaryGenBatchSize();
				int totalTechnicians = technicianIDs.length;
				int startIndex = 0;
				while (startIndex < totalTechnicians) {
					// Calculate the end index for the current batch
					int endIndex = Math.min(startIndex + batchSize, totalTechnicians);

					// Create a temporary array for the current batch of technician IDs
					Long[] technicianBatch = new Long[endIndex - startIndex];
					System.arraycopy(technicianIDs, startIndex, technicianBatch, 0, endIndex - startIndex);
					// A nested entry is made per batch, keyed like "[11, 12, 13]". The technician
					// generate methods record timings under Arrays.toString of the array they
					// receive, which here is the batch.
					InvSummaryLogger.getInstance().addNestedObject(Arrays.toString(custID),
							Arrays.toString(technicianBatch));
					// tech sw summary and counts
					try {
						// Each batch commits its software and hardware parts separately, so a
						// failure rolls back only that part of that batch, and earlier batches
						// stay committed.
						SyMUtil.getUserTransaction().begin();

						//populate summary
						populateTechnicianSWSummary(technicianBatch, custID, lastFullSummaryGenTime);

						SyMUtil.getUserTransaction().commit();
					} catch (Exception e) {
						SyMLogger.error(logger, sourceClass, sourceMethod,
								"Exception while generating technician sw summary and counts! Rolling back changes.. Customer ID:"
										.concat(String.valueOf(customerID))
										.concat("  TechnicianID: ").concat(Arrays.toString(technicianIDs)), e);

						try {
							//Rolling back the transaction
							SyMUtil.getUserTransaction().rollback();
						} catch (Exception ex) {
							SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while rolling back.", ex);
						}
						isSuccess = false;
					}

					// tech hw summary and counts
					try {
						SyMUtil.getUserTransaction().begin();

						//populate summary
						populateTechnicianHWSummary(technicianBatch, custID, lastFullSummaryGenTime);

						SyMUtil.getUserTransaction().commit();
					} catch (Exception e) {
						SyMLogger.error(logger, sourceClass, sourceMethod,
								"Exception while generating technician hw summary and counts! Rolling back changes.. Customer ID: "
										.concat(String.valueOf(customerID)).concat("  TechnicianID: ")
										.concat(Arrays.toString(technicianIDs)), e);

						try {
							//Rolling back the transaction
							SyMUtil.getUserTransaction().rollback();
						} catch (Exception ex) {
							SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while rolling back.", ex);
						}

						isSuccess = false;
					}
					// Update start index for the next iteration
					startIndex = endIndex;
				}
			}
			
			Long endTime = System.currentTimeMillis();
			
			if (InvSummaryLogger.getInstance().getLogObject() != null && performanceLog) {
				// The overall "GSAC" time is put directly on the top-level log object, and only
				// when this call created that object.
				InvSummaryLogger.getInstance().getLogObject().put("GSAC", (endTime - startTime));
			}
			
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time Taken to Generate Summary and Counts : {0} ms.", (endTime - startTime));
			
			return isSuccess;
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating overall summary! CustomerID: "
							.concat(String.valueOf(customerID)).concat("  TechnicianID: ").concat(Arrays.toString(technicianIDs)), e);
			throw e;
		} finally {
			if (InvSummaryLogger.getInstance().getLogObject() != null && performanceLog) {
				InvSummaryLogger.getInstance().persistLog("InvSummaryGenerationLog", "generateSummaryAndCounts");
			}
		}
	}
	
	/**
	 * Technician counterpart for MSP use. All technicians go through one software transaction and
	 * one hardware transaction, with no batching and no timing-log setup. The result is false if
	 * either part rolled back.
	 */
	public boolean generateTechnicianSummaryForMSP(Long[] technicianIDs, Long customerID, Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateTechnicianSummaryForMSP";
		boolean isSuccess = true;
		
		try {
			SyMUtil.getUserTransaction().begin();
			
			populateTechnicianSWSummary(technicianIDs, new Long[]{customerID}, lastFullSummaryGenTime);
			
			SyMUtil.getUserTransaction().commit();
		} catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating technician sw summary and counts! Rolling back changes.. "
						+ "Customer ID: "+String.valueOf(customerID)+"  TechnicianID: "+Arrays.toString(technicianIDs), e);
			
			try {
				//Rolling back the transaction
				SyMUtil.getUserTransaction().rollback();
			} catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while rolling back.", ex);
			}

			isSuccess = false;
		}
		
		try {
			SyMUtil.getUserTransaction().begin();
			
			//populate summary
			populateTechnicianHWSummary(technicianIDs, new Long[]{customerID}, lastFullSummaryGenTime);
			
			SyMUtil.getUserTransaction().commit();
		} catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating technician hw summary and counts! Rolling back changes.. "
					+ "Customer ID: "+String.valueOf(customerID)+"  TechnicianID: "+Arrays.toString(technicianIDs), e);
			
			try {
				//Rolling back the transaction
				SyMUtil.getUserTransaction().rollback();
			} catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while rolling back.", ex);
			}

			isSuccess = false;
		}
		
		return isSuccess;
	}

	/**
	 * Admin counterpart for several customers at once. The whole customer array goes to
	 * populateSWSummary and populateHWSummary in two separate transactions, and the flag is false
	 * if either rolled back. No parameters or log entries are set up here.
	 */
	public boolean generateAdminSummaryForMSP(Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
		boolean isSuccess = true;
		String sourceMethod = "generateAdminSummaryForMSP";
		
		try {
			SyMUtil.getUserTransaction().begin();
			
			populateSWSummary(customerID, lastFullSummaryGenTime);
			
			SyMUtil.getUserTransaction().commit();
		} catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating admin sw summary and counts! Rolling back changes.. Customer ID: "
						+ Arrays.toString(customerID), e);
			
			try {
				//Rolling back the transaction
				SyMUtil.getUserTransaction().rollback();
			} catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while rolling back.", ex);
			}

			isSuccess = false;
		}
		
		try {
			SyMUtil.getUserTransaction().begin();
			
			//populate summary
			populateHWSummary(customerID, lastFullSummaryGenTime);
			
			SyMUtil.getUserTransaction().commit();
		} catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating admin hw summary and counts! Rolling back changes.. "
					+ "Customer ID: "+Arrays.toString(customerID), e);
			
			try {
				//Rolling back the transaction
				SyMUtil.getUserTransaction().rollback();
			} catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while rolling back.", ex);
			}

			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * Runs inside the caller's transaction, and the first exception stops the sequence and
	 * propagates. The order matters: generateInvCompleteSummary sums InvBranchSummary rows, so
	 * generateBranchSummary must rebuild them first. The OS summaries and the recently installed
	 * software follow the count summaries.
	 */
	public void populateSWSummary(Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
		generateSWDomainSummary(customerID, lastFullSummaryGenTime);
		generateSWBranchSummary(customerID, lastFullSummaryGenTime);
		generateInvSWSummary(customerID, lastFullSummaryGenTime);
		generateDomainSummary(customerID);
		generateBranchSummary(customerID);
		generateInvCompleteSummary(customerID);
		generateCompleteDomainOSSummary(customerID);
		generateCompleteBranchOSSummary(customerID);
		generateCompleteOSSummary(customerID);
		generateRecentSoftwareSummary(customerID);
	}

	/**
	 * Hardware has only the domain, branch and overall summaries, each delegated to
	 * invSummaryGenUtil with a null technician array.
	 */
	public void populateHWSummary(Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
		generateHWDomainSummary(customerID, lastFullSummaryGenTime);
		generateHWBranchSummary(customerID, lastFullSummaryGenTime);
		generateInvHWSummary(customerID, lastFullSummaryGenTime);
	}
	
	/**
	 * Technician mirror of populateSWSummary with the same ordering rule:
	 * generateTechCompleteSummary sums InvTechBranchSummary, so generateTechBranchSummary runs
	 * before it. customerID is expected to hold one customer, since several steps read only
	 * customerID[0].
	 */
	public void populateTechnicianSWSummary(Long[] technicianID, Long[] customerID,Long lastFullSummaryGenTime) throws Exception {
		generateTechnicianSWDomainSummary(technicianID, customerID, lastFullSummaryGenTime);
		generateTechnicianSWBranchSummary(technicianID, customerID, lastFullSummaryGenTime);
		generateTechnicianSWSummary(technicianID, customerID, lastFullSummaryGenTime);
		generateTechDomainSummary(technicianID, customerID);
		generateTechBranchSummary(technicianID, customerID);
		generateTechCompleteSummary(technicianID, customerID);
		generateInvTechDomainOSSummary(technicianID, customerID);
		generateInvTechBranchOSSummary(technicianID, customerID);
		generateInvTechCompleteOSSummary(technicianID, customerID);
		generateRecentSoftwareSummary(technicianID, customerID);
	}
	
	/**
	 * Hardware steps for technicians. It is private, so it is reached only through the technician
	 * entry methods of this class.
	 */
	private void populateTechnicianHWSummary(Long[] technicianID, Long[] customerID,Long lastFullSummaryGenTime) throws Exception {
		generateTechnicianHWDomainSummary(technicianID, customerID, lastFullSummaryGenTime);
		generateTechnicianHWBranchSummary(technicianID, customerID, lastFullSummaryGenTime);
		generateTechnicianHWSummary(technicianID, customerID, lastFullSummaryGenTime);
	}
	
	/**
	 * Passes the technician array where the admin version passes null and records its time as
	 * "ITSDS" under the customer and technician entries. Errors are logged and rethrown, so the
	 * caller rolls back the surrounding transaction.
	 */
	private void generateTechnicianSWDomainSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateTechnicianSWDomainSummary";
		try {
			long startTime = System.currentTimeMillis();
			// upsert technician and domain based sw summary
			invSummaryGenUtil.upsertDomainSWSummary(technicianID, customerID,lastFullSummaryGenTime);
			// delete summary for computers not in their domain
			invSummaryGenUtil.deleteDomainSWSummary(technicianID, customerID,lastFullSummaryGenTime);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ITSDS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician and domain based software summary", e);
			throw e;
		}
	}
	
	
	/**
	 * Hardware domain step for technicians, recorded as "ITHDS". Like the other steps, it times
	 * only the two util calls, and failures propagate unchanged.
	 */
	private void generateTechnicianHWDomainSummary(Long[] technicianID, Long[] customerID,Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateTechnicianHWDomainSummary";
		try {
			long startTime = System.currentTimeMillis();
			//upsert technician and domain based hw summary
			invSummaryGenUtil.upsertDomainHWSummary(technicianID, customerID,lastFullSummaryGenTime);
			// delete summary for computers not in their domain
			invSummaryGenUtil.deleteDomainHWSummary(technicianID, customerID,lastFullSummaryGenTime);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ITHDS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician and domain based hardware summary", e);
			throw e;
		}
	}

	
	/**
	 * Runs the same upsert-then-delete pair as generateSWBranchSummary, with the technician array
	 * in place of null, and is timed as "ITSBS".
	 */
	private void generateTechnicianSWBranchSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateTechnicianSWBranchSummary";
		try {
			long startTime = System.currentTimeMillis();
			invSummaryGenUtil.upsertBranchSWSummary(technicianID, customerID,lastFullSummaryGenTime);
			// delete summary for computers not in their branch
			invSummaryGenUtil.deleteBranchSWSummary(technicianID, customerID,lastFullSummaryGenTime);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ITSBS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician and branch based software summary", e);
			throw e;
		}
	}
	
	/**
	 * Technician hardware branch step, timed as "ITHBS" under the customer and technician entries.
	 */
	private void generateTechnicianHWBranchSummary(Long[] technicianID, Long[] customerID,Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateTechnicianHWBranchSummary";
		try {
			long startTime = System.currentTimeMillis();
			invSummaryGenUtil.upsertBranchHWSummary(technicianID, customerID,lastFullSummaryGenTime);
			// delete summary for computers not in their branch
			invSummaryGenUtil.deleteBranchHWSummary(technicianID, customerID,lastFullSummaryGenTime);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ITHBS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician and branch based hardware summary", e);
			throw e;
		}
	}
	
	/**
	 * Technician overall software step, timed as "ITSS". The two util calls receive identical
	 * arguments, upsert first and delete second.
	 */
	private void generateTechnicianSWSummary(Long[] technicianID, Long[] customerID,Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateTechnicianSWSummary";
		try {
			long startTime = System.currentTimeMillis();
			//upsert sw summary
			invSummaryGenUtil.upsertSWSummary(technicianID, customerID,lastFullSummaryGenTime);
			//delete sw summary
			invSummaryGenUtil.deleteSWSummary(technicianID, customerID,lastFullSummaryGenTime);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ITSS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician software summary", e);
			throw e;
		}
	}
	
	/**
	 * Technician overall hardware step, timed as "ITHS".
	 */
	private void generateTechnicianHWSummary(Long[] technicianID, Long[] customerID,Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateTechnicianHWSummary";
		try {
			long startTime = System.currentTimeMillis();
			invSummaryGenUtil.upsertHWSummary(technicianID, customerID,lastFullSummaryGenTime);
			invSummaryGenUtil.deleteHWSummary(technicianID, customerID,lastFullSummaryGenTime);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ITHS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician hardware summary", e);
			throw e;
		}
	}
	
	/**
	 * A failure is logged and rethrown, so the surrounding transaction rolls back.
	 */
	private void generateSWDomainSummary(Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateSWDomainSummary";
		try {
			// upsert domain based sw summary
			long startTime = System.currentTimeMillis();
			invSummaryGenUtil.upsertDomainSWSummary(null, customerID,lastFullSummaryGenTime);
			// delete summary for computers not in their domain
			invSummaryGenUtil.deleteDomainSWSummary(null, customerID,lastFullSummaryGenTime);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				// Admin steps record under the customer entry alone, here as "ISDS", since there
				// is no technician level.
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "ISDS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating domain based software summary", e);
			throw e;
		}
	}

	/**
	 * Failures are logged and rethrown, so the HW transaction rolls back.
	 */
	private void generateHWDomainSummary(Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateHWDomainSummary";
		try {
			// upsert domain based hw summary
			long startTime = System.currentTimeMillis();
			invSummaryGenUtil.upsertDomainHWSummary(null, customerID,lastFullSummaryGenTime);
			// delete summary for computers not in their domain
			invSummaryGenUtil.deleteDomainHWSummary(null, customerID,lastFullSummaryGenTime);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "IHDS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating domain based hardware summary", e);
			throw e;
		}
	}
	
	/**
	 * Admin branch software step, with a null technician array, timed as "ISBS" under the customer
	 * entry.
	 */
	private void generateSWBranchSummary(Long[] customerID,Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateSWBranchSummary";
		try {
			// upsert branch based sw summary
			long startTime = System.currentTimeMillis();
			invSummaryGenUtil.upsertBranchSWSummary(null, customerID,lastFullSummaryGenTime);
			// delete summary for computers not in their branch
			invSummaryGenUtil.deleteBranchSWSummary(null, customerID,lastFullSummaryGenTime);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "ISBS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating branch based software summary", e);
			throw e;
		}
	}
	
	/**
	 * Admin branch hardware step, timed as "IHBS".
	 */
	private void generateHWBranchSummary(Long[] customerID,Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateHWBranchSummary";
		try {
			// upsert branch based hw summary
			long startTime = System.currentTimeMillis();
			invSummaryGenUtil.upsertBranchHWSummary(null, customerID,lastFullSummaryGenTime);
			// delete summary for computers not in their branch
			invSummaryGenUtil.deleteBranchHWSummary(null, customerID,lastFullSummaryGenTime);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "IHBS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician and branch based hardware summary", e);
			throw e;
		}
	}

	/**
	 * Admin overall software step, timed as "ISS".
	 */
	private void generateInvSWSummary(Long[] customerID,Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateInvSWSummary";
		try {
			// upsert sw summary
			long startTime = System.currentTimeMillis();
			invSummaryGenUtil.upsertSWSummary(null, customerID,lastFullSummaryGenTime);
			// delete sw summary
			invSummaryGenUtil.deleteSWSummary(null, customerID,lastFullSummaryGenTime);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "ISS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating software summary", e);
			throw e;
		}
	}

	/**
	 * Admin overall hardware step, timed as "IHS".
	 */
	private void generateInvHWSummary(Long[] customerID,Long lastFullSummaryGenTime) throws Exception {
		String sourceMethod = "generateInvHWSummary";
		try {
			// upsert hw summary
			long startTime = System.currentTimeMillis();
			invSummaryGenUtil.upsertHWSummary(null, customerID,lastFullSummaryGenTime);
			// delete hw summary
			invSummaryGenUtil.deleteHWSummary(null, customerID,lastFullSummaryGenTime);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "IHS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating hardware summary", e);
			throw e;
		}
	}
	
	/**
	 * Deletes the domain summary rows of these technicians for the managed domains of the given
	 * customers, and then inserts rows for those customers.
	 */
	private void generateTechDomainSummary(Long[] technicianID, Long[] customerID) throws Exception {
		String sourceMethod = "generateTechDomainSummary";
		try {
			long startTime = System.currentTimeMillis();
			// The delete is limited to the managed domains of the given customers.
			Criteria deleteCriteria = new Criteria(Column.getColumn("InvTechDomainSummary", "TECH_ID"), technicianID, QueryConstants.IN);
			deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("InvTechDomainSummary", "RESOURCE_ID"), getManagedDomainIDs(customerID), QueryConstants.IN));
			DataAccess.delete("InvTechDomainSummary", deleteCriteria);
			// After the delete, the insert rebuilds the counts from managed computers, and the two
			// util calls then run with the same arrays. The whole step is timed as "ITDS".
			insertDomainSummary(technicianID,customerID);
			invSummaryGenUtil.updateDomainSummarySWCol(technicianID,customerID);
			invSummaryGenUtil.updateDomainExpirySWCount(technicianID,customerID);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ITDS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician and domain based summary", e);
			throw e;
		}
	}
	
	/**
	 * Deletes the technicians' InvTechBranchSummary rows for the branch offices of the given
	 * customers, inserts fresh counts and runs the branch software column and expiry updates,
	 * timed as "ITBS". Rows of these technicians for other customers' branches stay in place.
	 */
	private void generateTechBranchSummary(Long[] technicianID,Long[] customerID) throws Exception {
		String sourceMethod = "generateTechBranchSummary";
		try {
			long startTime = System.currentTimeMillis();
			Criteria deleteCriteria = new Criteria(Column.getColumn("InvTechBranchSummary", "TECH_ID"), technicianID, QueryConstants.IN);
			deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("InvTechBranchSummary", "BRANCH_OFFICE_ID"), getBranchOfficeIDs(customerID), QueryConstants.IN));
			DataAccess.delete("InvTechBranchSummary", deleteCriteria);
			insertBranchSummary(technicianID,customerID);
			invSummaryGenUtil.updateBranchSummarySWCol(technicianID,customerID);
			invSummaryGenUtil.updateBranchExpirySWCount(technicianID,customerID);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ITBS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician and branch based summary", e);
			throw e;
		}
	}

	/**
	 * Deletes these technicians' InvTechCompleteSummary rows for customerID[0], rebuilds them by
	 * summing InvTechBranchSummary, then runs the complete software column and expiry updates,
	 * timed as "ITCS". Only the first customer in the array is used, and each caller in this class
	 * passes a one-element array.
	 */
	private void generateTechCompleteSummary(Long[] technicianID,Long[] customerID) throws Exception {
		String sourceMethod = "generateTechCompleteSummary";
		try {
			long startTime = System.currentTimeMillis();
			// The table is named only through the criteria's columns, so this delete applies to
			// InvTechCompleteSummary.
			DataAccess.delete(new Criteria(Column.getColumn("InvTechCompleteSummary", "TECH_ID"), technicianID, QueryConstants.IN).and(new Criteria(Column.getColumn("InvTechCompleteSummary", "CUSTOMER_ID"), customerID[0], QueryConstants.EQUAL)));
			insertCompleteSummary(technicianID,customerID);
			invSummaryGenUtil.updateCompleteSummarySWCol(technicianID,customerID);
			invSummaryGenUtil.updateCompleteExpirySWCount(technicianID,customerID);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ITCS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician based summary", e);
			throw e;
		}
	}

	/**
	 * Deletes InvDomainSummary rows whose RESOURCE_ID is in the subquery of the customers' managed
	 * domains, so domains of other customers are untouched.
	 */
	private void deleteDomainSummary(Long[] customerID) throws DataAccessException {
		DataAccess.delete("InvDomainSummary", new Criteria(Column.getColumn("InvDomainSummary","RESOURCE_ID"), getManagedDomainIDs(customerID), QueryConstants.IN));
	}

	/**
	 * Subquery of the RESOURCE_IDs of the managed domains of the given customers.
	 */
	private DerivedColumn getManagedDomainIDs(Long[] customerID) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		selectQuery.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.IN));
		selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
		return new DerivedColumn("RESOURCE_ID", selectQuery);
	}
	
	/**
	 * Admin domain step: deletes the customers' domain rows, inserts fresh counts with a null
	 * technician array, then runs the util software column and expiry updates, timed as "IDS".
	 */
	private void generateDomainSummary(Long[] customerID) throws Exception {
		String sourceMethod = "generateDomainSummary";
		try {
			long startTime = System.currentTimeMillis();
			deleteDomainSummary(customerID);
			insertDomainSummary(null,customerID);
			invSummaryGenUtil.updateDomainSummarySWCol(null,customerID);
			invSummaryGenUtil.updateDomainExpirySWCount(null,customerID);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "IDS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating domain based summary", e);
			throw e;
		}
	}
	
	/**
	 * Same subquery-based delete for InvBranchSummary, limited to the customers' branch offices.
	 */
	private void deleteBranchSummary(Long[] customerID) throws DataAccessException {
		DataAccess.delete("InvBranchSummary", new Criteria(Column.getColumn("InvBranchSummary","BRANCH_OFFICE_ID"), getBranchOfficeIDs(customerID), QueryConstants.IN));
	}

	/**
	 * Subquery of the BRANCH_OFFICE_IDs of the given customers.
	 */
	private DerivedColumn getBranchOfficeIDs(Long[] customerID) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerID, QueryConstants.IN));
		selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
		return new DerivedColumn("BRANCH_OFFICE_ID", selectQuery);
	}
	
	/**
	 * Admin branch step with the same four calls as generateDomainSummary, timed as "IBS".
	 * insertCompleteSummary later reads the rows inserted here.
	 */
	private void generateBranchSummary(Long[] customerID) throws Exception {
		String sourceMethod = "generateBranchSummary";
		try {
			long startTime = System.currentTimeMillis();
			deleteBranchSummary(customerID);
			insertBranchSummary(null, customerID);
			invSummaryGenUtil.updateBranchSummarySWCol(null, customerID);
			invSummaryGenUtil.updateBranchExpirySWCount(null, customerID);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "IBS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating branch based summary", e);
			throw e;
		}
	}
	
	/**
	 * Admin complete step: deletes the customers' InvCompleteSummary rows and sums
	 * InvBranchSummary into new rows. It then runs the complete software column, licence count and
	 * expiry updates in that order, timed as "ICS". updateLicenceCounts is called only in this
	 * admin path.
	 */
	private void generateInvCompleteSummary(Long[] customerID) throws Exception {
		String sourceMethod = "generateInvCompleteSummary";
		try {
			long startTime = System.currentTimeMillis();
			DataAccess.delete(new Criteria(Column.getColumn("InvCompleteSummary", "CUSTOMER_ID"), customerID, QueryConstants.IN));
			insertCompleteSummary(null,customerID);
			invSummaryGenUtil.updateCompleteSummarySWCol(null, customerID);
			invSummaryGenUtil.updateLicenceCounts(customerID);
			invSummaryGenUtil.updateCompleteExpirySWCount(null, customerID);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "ICS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician based summary", e);
			throw e;
		}
	}

	/**
	 * Builds inline the same managed-domain subquery as getManagedDomainIDs and deletes the
	 * matching InvDomainOSSummary rows before generateCompleteDomainOSSummary rewrites them.
	 */
	private void deleteDomainOSSummary(Long[] customerID) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		selectQuery.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.IN));
		selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
		DerivedColumn derivedColumn = new DerivedColumn("RESOURCE_ID", selectQuery);
		DataAccess.delete("InvDomainOSSummary", new Criteria(Column.getColumn("InvDomainOSSummary","RESOURCE_ID"), derivedColumn, QueryConstants.IN));
	}
	
	/**
	 * Admin recently installed software: deletes the customers' rows and inserts them again
	 * through insertRecentSWSummary. It then checks each customer, and when the insert produced no
	 * row for one, calls InvSummaryGenerator.generateRecentSWSummary for that customer alone.
	 * Example: for customers [3, 4] where only 3 got rows, the fallback runs once, for 4. Timed as
	 * "ICRIS".
	 */
	public void generateRecentSoftwareSummary(Long[] customerID) throws Exception {
		String sourceMethod = "generateRecentSoftwareSummary";
		try {
			long startTime = System.currentTimeMillis();
			DataAccess.delete(new Criteria(Column.getColumn("InvCustRecentlyInstalledSW", "CUSTOMER_ID"), customerID, QueryConstants.IN));
			insertRecentSWSummary(null, customerID);
			for (Long custID : customerID) {
			    DataObject dataObject = DataAccess.get("InvCustRecentlyInstalledSW", new Criteria(Column.getColumn("InvCustRecentlyInstalledSW", "CUSTOMER_ID"), custID, QueryConstants.EQUAL));

			    if (dataObject.isEmpty()) {
			        InvSummaryGenerator.generateRecentSWSummary(custID);
			    }
			}
			
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "ICRIS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception while generating recently installed sw..", e);
			throw e;
		}
	}

	private void deleteBranchOSSummary(Long[] customerID) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerID, QueryConstants.IN));
		selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
		DerivedColumn derivedColumn = new DerivedColumn("BRANCH_OFFICE_ID", selectQuery);
		DataAccess.delete("InvBranchOSSummary", new Criteria(Column.getColumn("InvBranchOSSummary","BRANCH_OFFICE_ID"), derivedColumn, QueryConstants.IN));
	}
	
	/**
	 * Technician recently installed software: deletes the rows for customerID[0] and these
	 * technicians, then reinserts through insertRecentSWSummary. Unlike the admin overload, it has
	 * no per-customer fallback. Timed as "ICTRIS".
	 */
	public void generateRecentSoftwareSummary(Long[] technicianID, Long[] customerID) throws Exception {
		String sourceMethod = "generateRecentSoftwareSummary";
		try {
			long startTime = System.currentTimeMillis();
			DataAccess.delete(new Criteria(Column.getColumn("InvCustTechRecentlyInstalledSW", "CUSTOMER_ID"), customerID[0], QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvCustTechRecentlyInstalledSW", "TECH_ID"), technicianID, QueryConstants.IN)));
			insertRecentSWSummary(technicianID, customerID);
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ICTRIS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception while generating recently installed sw..", e);
			throw e;
		}
	}


	/**
	 * Subquery of the distinct DOMAIN_NETBIOS_NAME values of computers mapped to the technicians
	 * in UserResourceMapping, with grouping by the name removing duplicates. LOGIN_ID is given
	 * type BIGINT, matching the Long technician IDs it is compared with.
	 */
	private DerivedColumn getDomainNames(Long[] technicianID) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		selectQuery.addJoin(new Join("Resource","UserResourceMapping",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		Column techID = new Column("UserResourceMapping","LOGIN_ID");
		techID.setType(Types.BIGINT);
		selectQuery.setCriteria(new Criteria(techID, technicianID, QueryConstants.IN));
		Column domainName = new Column("Resource","DOMAIN_NETBIOS_NAME");
		List groupByColumns = new ArrayList();
		groupByColumns.add(domainName);
		GroupByClause groupByClause = new GroupByClause(groupByColumns);
		selectQuery.addSelectColumn(domainName);
		selectQuery.setGroupByClause(groupByClause);
		return new DerivedColumn("DOMAIN_NETBIOS_NAME",selectQuery);
	}

	/**
	 * Managed domains as a derived table named MANAGED_DOMAINS. For technicians it is filtered by
	 * the technicians' domain names. Otherwise it is filtered by customer. CUSTOMER_ID is
	 * exposed for the join in both cases.
	 */
	private DerivedTable getManagedDomainTable(Long[] technicianID,Long[] customerId) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		selectQuery.addJoin(new Join("Resource","ManagedDomain",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2));
		selectQuery.addSelectColumn(new Column("Resource","RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("Resource","NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Resource","CUSTOMER_ID"));
		if(technicianID != null){
			selectQuery.setCriteria(new Criteria(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"),getDomainNames(technicianID),QueryConstants.IN,false));
		}else{
			selectQuery.setCriteria(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerId,QueryConstants.IN));
		}
		return new DerivedTable("MANAGED_DOMAINS",selectQuery);
	}
	
	/**
	 * Reads the global FULL_SUMMARY_GEN_TIME from InvParams, returning -1 when there is no row and
	 * taking the first row when there are several. A stored value that is not a number makes
	 * Long.parseLong throw NumberFormatException. The DB_UPDATED_TIME stamping methods use this
	 * value as their bound.
	 */
	public Long getLastFullSummaryGenTime() throws DataAccessException {
		DataObject dataObject = DataAccess.get("InvParams", new Criteria(Column.getColumn("InvParams", "PARAM_NAME"), "FULL_SUMMARY_GEN_TIME", QueryConstants.EQUAL));
		
		if(!dataObject.isEmpty()) {
			return Long.parseLong(dataObject.getFirstRow("InvParams").getString("PARAM_VALUE"));
		}
		
		return -1L;
	}

	/**
	 * Per-technician variant that reads InvTechParams with the same -1 default and the same
	 * parsing rule.
	 */
	public Long getLastFullSummaryGenTime(Long technicianID) throws DataAccessException {
		DataObject dataObject = DataAccess.get("InvTechParams", new Criteria(Column.getColumn("InvTechParams", "PARAM_NAME"), "FULL_SUMMARY_GEN_TIME", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvTechParams", "TECH_ID"), technicianID, QueryConstants.EQUAL)));
		
		if(!dataObject.isEmpty()) {
			return Long.parseLong(dataObject.getFirstRow("InvTechParams").getString("PARAM_VALUE"));
		}
		
		return -1L;
	}
	
	/**
	 * Builds an INSERT ... SELECT that counts managed computers per managed domain, and per
	 * technician too when an array is given, into InvTechDomainSummary or InvDomainSummary. A
	 * computer belongs to a domain when its DOMAIN_NETBIOS_NAME and CUSTOMER_ID match the domain's
	 * NAME and CUSTOMER_ID. Failures are logged and rethrown.
	 */
	private void insertDomainSummary(Long[] technicianID,Long[] customerID) throws Exception {
		String sourceMethod = "insertDomainSummary";
		try {
			long startTime = System.currentTimeMillis();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			selectQuery.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
			// The left join keeps computers that have no scan status row. Their SCAN_STATUS is
			// null, which addComputerColumns turns into -1, so they count as not scanned.
			selectQuery.addJoin(new Join("Resource", "InvClientScanStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, QueryConstants.LEFT_JOIN));
			// The same MANAGED_STATUS value 61 filters computers in insertBranchSummary and
			// insertRecentSWSummary. Changing it in only one place would make the summaries count
			// different sets of computers.
			Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61L, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.IN));
			// Select order matters because the insert's column list is matched to the select
			// columns by position. The domain ID comes first, LOGIN_ID second when present, then
			// the four count columns from addComputerColumns.
			selectQuery.addSelectColumn(new Column("MANAGED_DOMAINS","RESOURCE_ID"));
			List groupByColumns = new ArrayList();
			if(technicianID != null){
				selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, 2));
				// Joins each computer's DOMAIN_NETBIOS_NAME to a managed domain NAME. The derived
				// table is limited to domains whose names occur among the technicians' mapped
				// computers. The join also matches CUSTOMER_ID, so a name is matched only within
				// the computer's own customer.
				selectQuery.addJoin(new Join(Table.getTable("Resource"), getManagedDomainTable(technicianID,customerID),new String[] { "CUSTOMER_ID", "DOMAIN_NETBIOS_NAME" }, new String[] { "CUSTOMER_ID", "NAME" }, 2));
				selectQuery.addSelectColumn(new Column("UserResourceMapping", "LOGIN_ID"));
				criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.IN));
				// Grouping by LOGIN_ID and domain gives one row per technician and domain.
				// Example: domain D has 3 managed computers, 2 mapped to technician 5 and all 3 to
				// technician 6, so the insert writes (D, 5, 2, ...) and (D, 6, 3, ...). A computer
				// mapped to both technicians counts in both rows.
				groupByColumns.add(new Column("UserResourceMapping", "LOGIN_ID"));
			}else{
				selectQuery.addJoin(new Join(Table.getTable("Resource"), getManagedDomainTable(technicianID,customerID),
						new String[] { "CUSTOMER_ID", "DOMAIN_NETBIOS_NAME" }, new String[] { "CUSTOMER_ID", "NAME" }, 2));
			}
			selectQuery.setCriteria(criteria);
			addComputerColumns(selectQuery);
			groupByColumns.add(new Column("MANAGED_DOMAINS","RESOURCE_ID"));
			GroupByClause groupByClause = new GroupByClause(groupByColumns);
			selectQuery.setGroupByClause(groupByClause);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			SyMLogger.info(logger, sourceClass,sourceMethod, "QUERY : {0}", relationalAPI.getSelectSQL(selectQuery));

			InsertQueryImpl insertQuery;
			if(technicianID != null){
				insertQuery = new InsertQueryImpl("InvTechDomainSummary", new String[] { "RESOURCE_ID","TECH_ID","MANAGED_COMPUTER",
						"SCAN_SUCCESS_COUNT", "SCAN_FAILED_COUNT", "NOT_SCANNED_COUNT"}, selectQuery);
			} else {
				insertQuery = new InsertQueryImpl("InvDomainSummary", new String[] { "RESOURCE_ID", "MANAGED_COMPUTER",
						"SCAN_SUCCESS_COUNT", "SCAN_FAILED_COUNT", "NOT_SCANNED_COUNT" }, selectQuery);
			}

			DataAccess.add(insertQuery);
			Long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Time taken to insert : {0} ms.", (endTime-startTime));
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Error occurred while populating domain complete summary! ", e);
			throw e;
		}
	}
	
	/**
	 * Counts managed computers per branch office, and per technician too when an array is given,
	 * through BranchMemberResourceRel; the inner join drops computers that belong to no branch.
	 * Writes into InvTechBranchSummary or InvBranchSummary, and logs and rethrows failures.
	 */
	private void insertBranchSummary(Long[] technicianID,Long[] customerID) throws Exception {
		String sourceMethod = "insertBranchSummary";
		try {
			long startTime = System.currentTimeMillis();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			selectQuery.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
			selectQuery.addJoin(new Join("Resource", "InvClientScanStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, QueryConstants.LEFT_JOIN));
			selectQuery.addJoin(new Join("ManagedComputer","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
			Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61L, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.IN));
			selectQuery.addSelectColumn(new Column("BranchMemberResourceRel","BRANCH_OFFICE_ID"));
			List groupByColumns = new ArrayList();
			if(technicianID != null){
				// The technician mapping is joined on the branch member's RESOURCE_ID, which is
				// the computer itself. LOGIN_ID is selected right after BRANCH_OFFICE_ID to line
				// up with TECH_ID in the insert column list.
				selectQuery.addJoin(new Join("BranchMemberResourceRel", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
				Column techID = Column.getColumn("UserResourceMapping", "LOGIN_ID");
				techID.setType(Types.BIGINT);
				criteria = criteria.and(techID, technicianID, QueryConstants.IN);
				selectQuery.addSelectColumn(techID);
				groupByColumns.add(techID);
			}
			selectQuery.setCriteria(criteria);
			addComputerColumns(selectQuery);
			groupByColumns.add(new Column("BranchMemberResourceRel","BRANCH_OFFICE_ID"));
			GroupByClause groupByClause = new GroupByClause(groupByColumns);
			selectQuery.setGroupByClause(groupByClause);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			SyMLogger.info(logger, sourceClass,sourceMethod, "QUERY : {0}", relationalAPI.getSelectSQL(selectQuery));
			InsertQueryImpl insertQuery;
			if(technicianID != null){
				insertQuery = new InsertQueryImpl("InvTechBranchSummary", new String[] { "BRANCH_OFFICE_ID","TECH_ID",
						"MANAGED_COMPUTER", "SCAN_SUCCESS_COUNT", "SCAN_FAILED_COUNT", "NOT_SCANNED_COUNT"}, selectQuery);
			} else {
				insertQuery = new InsertQueryImpl("InvBranchSummary", new String[] { "BRANCH_OFFICE_ID",
						"MANAGED_COMPUTER", "SCAN_SUCCESS_COUNT", "SCAN_FAILED_COUNT", "NOT_SCANNED_COUNT"}, selectQuery);
			}
			DataAccess.add(insertQuery);
			Long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Time taken to insert : {0} ms.", (endTime-startTime));
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Error occurred while populating branch complete summary! ", e);
			throw e;
		}
	}
	
	/**
	 * Builds the complete summary by summing branch summary rows per customer, and per technician
	 * too when an array is given. It must therefore run after the matching branch summary is
	 * rebuilt, and computers outside every branch are left out. Example: customer 7 with branches
	 * holding 10 and 5 managed computers, of which 7 and 3 scanned successfully, yields one row
	 * with MANAGED_COMPUTER 15 and SCAN_SUCCESS_COUNT 10.
	 */
	private void insertCompleteSummary(Long[] technicianID,Long[] customerID) throws Exception {
		String sourceMethod = "insertCompleteSummary";
		try {
			long startTime = System.currentTimeMillis();
			String primaryTable = technicianID!=null ? "InvTechBranchSummary" : "InvBranchSummary";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(primaryTable));
			selectQuery.addJoin(new Join(primaryTable,"BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},2));
			Column managedComputer = new Column(primaryTable, "MANAGED_COMPUTER").summation();
			managedComputer.setColumnAlias("MANAGED_COMPUTER");
			Column scanSuccess = new Column(primaryTable, "SCAN_SUCCESS_COUNT").summation();
			scanSuccess.setColumnAlias("SCAN_SUCCESS_COUNT");
			Column scanFailed = new Column(primaryTable, "SCAN_FAILED_COUNT").summation();
			scanFailed.setColumnAlias("SCAN_FAILED_COUNT");
			Column notScannedCount = new Column(primaryTable, "NOT_SCANNED_COUNT").summation();
			notScannedCount.setColumnAlias("NOT_SCANNED_COUNT");
			Column cusID = new Column("BranchOfficeDetails","CUSTOMER_ID");
			selectQuery.addSelectColumn(cusID);
			Criteria criteria;
			List groupByColumn = new ArrayList();
			if(technicianID != null){
				Column techID = Column.getColumn("InvTechBranchSummary", "TECH_ID");
				techID.setType(Types.BIGINT);
				// For technicians only customerID[0] is matched, while the admin path below
				// accepts the whole array.
				criteria = new Criteria(techID, technicianID, QueryConstants.IN).and(new Criteria(cusID, customerID[0], QueryConstants.EQUAL));
				selectQuery.addSelectColumn(techID);
				groupByColumn.add(techID);
			}else{
				// In the admin path the customer column is added to the select a second time,
				// opposite SUMMARY_ID in the insert list. It is followed by a DUMMY_COL function
				// column built from the current time and aliased DB_UPDATED_TIME, which sits
				// opposite DB_UPDATED_TIME.
				criteria = new Criteria(cusID, customerID, QueryConstants.IN);
				selectQuery.addSelectColumn(cusID);
				Column dbUpdatedTime = Column.createFunction("DUMMY_COL", new Object[]{System.currentTimeMillis()});
				dbUpdatedTime.setColumnAlias("DB_UPDATED_TIME");
				selectQuery.addSelectColumn(dbUpdatedTime);
			}
			// Grouping is by customer, plus TECH_ID for technicians, so each customer or
			// customer-technician pair gets one row.
			groupByColumn.add(cusID);
			selectQuery.addSelectColumn(managedComputer);
			selectQuery.addSelectColumn(scanSuccess);
			selectQuery.addSelectColumn(scanFailed);
			selectQuery.addSelectColumn(notScannedCount);
			selectQuery.setCriteria(criteria);
			GroupByClause groupByClause = new GroupByClause(groupByColumn);
			selectQuery.setGroupByClause(groupByClause);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			SyMLogger.info(logger, sourceClass,sourceMethod, "QUERY : {0}", relationalAPI.getSelectSQL(selectQuery));
			
			InsertQueryImpl insertQuery;
			if(technicianID != null){
				insertQuery = new InsertQueryImpl("InvTechCompleteSummary", new String[] { "CUSTOMER_ID","TECH_ID","MANAGED_COMPUTER", "SCAN_SUCCESS_COUNT",
					"SCAN_FAILED_COUNT", "NOT_SCANNED_COUNT" }, selectQuery);
			} else {
				insertQuery = new InsertQueryImpl("InvCompleteSummary", new String[] { "CUSTOMER_ID","SUMMARY_ID","DB_UPDATED_TIME","MANAGED_COMPUTER", "SCAN_SUCCESS_COUNT",
					"SCAN_FAILED_COUNT", "NOT_SCANNED_COUNT" }, selectQuery);
			}
			
			DataAccess.add(insertQuery);
			Long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Time taken to insert : {0} ms.", (endTime-startTime));
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Error occurred while populating complete summary! ", e);
			throw e;
		}
		}
	
	/**
	 * Appends the four count columns used by the domain and branch inserts: total computers, then
	 * the success, failed and not-scanned counts. Each CASE yields 1 for a matching status and,
	 * with no ELSE branch added, NULL otherwise; COUNT skips NULLs, so it counts the matching
	 * computers. Example: statuses 2, 2, 0, none and 3 give 5, 2, 1 and 1, and status 3 appears
	 * only in the total.
	 */
	private void addComputerColumns(SelectQuery selectQuery) {
		Column computerCount = new Column("ManagedComputer", "RESOURCE_ID").count();
		computerCount.setColumnAlias("COMPUTER_COUNT");
		Column scanStatus =  Column.createFunction("COALESCE", new Object[]{new Column("InvClientScanStatus", "SCAN_STATUS"), -1});
		scanStatus.setType(Types.BIGINT);
		CaseExpression scanSuccess = new CaseExpression("SCAN_SUCCESS");
		scanSuccess.addWhen(new Criteria(scanStatus, 2, QueryConstants.EQUAL), 1);		//Scan status 2 counts as success
		CaseExpression scanFailed = new CaseExpression("SCAN_FAILED");
		scanFailed.addWhen(new Criteria(scanStatus, 0, QueryConstants.EQUAL).or(new Criteria(scanStatus, 4, QueryConstants.EQUAL)), 1);	//Scan status 0 or 4 counts as failed
		CaseExpression notScanned = new CaseExpression("NOT_SCANNED");
		notScanned.addWhen(new Criteria(scanStatus, -1, QueryConstants.EQUAL), 1);		//No scan status row counts as not scanned
		Column scanSuccessCount = scanSuccess.count();
		scanSuccessCount.setColumnAlias("SCAN_SUCCESS");
		Column scanFailedCount = scanFailed.count();
		scanFailedCount.setColumnAlias("SCAN_FAILED");
		Column notScannedCount = notScanned.count();
		notScannedCount.setColumnAlias("NOT_SCANNED");
		selectQuery.addSelectColumn(computerCount);
		selectQuery.addSelectColumn(scanSuccessCount);
		selectQuery.addSelectColumn(scanFailedCount);
		selectQuery.addSelectColumn(notScannedCount);
	}

	/**
	 * Builds the recently installed software rows from three nested queries. SUBQ takes the latest
	 * INSTALLED_DATE per customer, technician when given, software and computer, from the audit
	 * history of managed computers. RANKED_DATA adds each computer's Resource NAME and an RN
	 * function column over the technician or customer column, aliased rn. The final select keeps
	 * rows whose rn meets the condition with 5. Failures are logged and rethrown.
	 */
	private void insertRecentSWSummary(Long[] technicianID,Long[] customerID) throws Exception {
		String sourceMethod = "insertRecentSWSummary";
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			selectQuery.addJoin(new Join("ManagedComputer","InvAuditHistory",new String[]{"RESOURCE_ID"},new String[]{"COMPUTER_ID"},2));
			selectQuery.addJoin(new Join("InvAuditHistory","InvSWAuditHistory",new String[]{"INV_AUDIT_HISTORY_ID"},new String[]{"INV_AUDIT_HISTORY_ID"},2));
			selectQuery.addJoin(new Join("InvSWAuditHistory","InvSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},2));
			Column installedDateMax = new Column("InvSWAuditHistory","INSTALLED_DATE").maximum();
			installedDateMax.setColumnAlias("MAX_DATE");
			Column customerCol = Column.getColumn("InvSW","CUSTOMER_ID");
			selectQuery.addSelectColumn(customerCol);
			Criteria criteria = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"),61L,QueryConstants.EQUAL).and(
					new Criteria(Column.getColumn("InvSWAuditHistory","INSTALLED_DATE"),1L,5));
			criteria = criteria.and(new Criteria(customerCol,customerID,QueryConstants.IN));
			criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory","OPERATION_TYPE"),3,1));
			List groupByColumns = new ArrayList();
			if(technicianID != null){
				// The technician path joins UserResourceMapping on the audited computer, so a
				// computer's software appears once for each technician mapped to that computer.
				selectQuery.addJoin(new Join("InvAuditHistory","UserResourceMapping",new String[]{"COMPUTER_ID"},new String[]{"RESOURCE_ID"},2));
				Column techID = new Column("UserResourceMapping","LOGIN_ID");
				criteria = criteria.and(new Criteria(techID,technicianID,QueryConstants.IN));
				selectQuery.addSelectColumn(techID);
				groupByColumns.add(techID);
			}
			// Grouping by customer, software and computer, with LOGIN_ID first for technicians,
			// makes MAX_DATE the latest install date of one software on one computer.
			groupByColumns.add(customerCol);
			Column softwareID = Column.getColumn("InvSWAuditHistory","SOFTWARE_ID");
			Column computerID = Column.getColumn("InvAuditHistory","COMPUTER_ID");
			groupByColumns.add(softwareID);
			groupByColumns.add(computerID);
			selectQuery.addSelectColumn(softwareID);
			selectQuery.addSelectColumn(computerID);
			selectQuery.addSelectColumn(installedDateMax);
			selectQuery.setCriteria(criteria);
			GroupByClause groupByClause = new GroupByClause(groupByColumns);
			selectQuery.setGroupByClause(groupByClause);
			
			DerivedTable derivedTable = new DerivedTable("SUBQ", selectQuery);
			
			SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("Resource"));
			// Joining Resource on COMPUTER_ID brings in the computer NAME that ends up in the
			// final rows.
			mainQuery.addJoin(new Join(Table.getTable("Resource"),derivedTable,new String[]{"RESOURCE_ID"},new String[]{"COMPUTER_ID"},2));
			Column maxDate = Column.getColumn("SUBQ","MAX_DATE");
			Column custCol = Column.getColumn("SUBQ","CUSTOMER_ID");
			mainQuery.addSelectColumn(custCol);
			if(technicianID != null) {
				Column techID = Column.getColumn("SUBQ","LOGIN_ID");
				mainQuery.addSelectColumn(techID);
				Column rn = Column.createFunction("RN", new Object[]{techID});
				rn.setType(Types.BIGINT);
				rn.setColumnAlias("rn");
				mainQuery.addSelectColumn(rn);
			} else {
				Column rn = Column.createFunction("RN", new Object[]{custCol});
				rn.setType(Types.BIGINT);
				rn.setColumnAlias("rn");
				mainQuery.addSelectColumn(rn);
			}
			mainQuery.addSelectColumn(Column.getColumn("SUBQ","SOFTWARE_ID"));
			mainQuery.addSelectColumn(maxDate);
			mainQuery.addSelectColumn(Column.getColumn("Resource","NAME"));
			
			DerivedTable mainTable = new DerivedTable("RANKED_DATA", mainQuery);
			
			SelectQuery finalSelect = new SelectQueryImpl(mainTable);
			// The final column order is CUSTOMER_ID, LOGIN_ID for technicians, SOFTWARE_ID,
			// MAX_DATE and NAME. The inserts below receive exactly these columns, since they name
			// no target columns.
			finalSelect.addSelectColumn(new Column(mainTable.getTableAlias(), "CUSTOMER_ID"));
			if(technicianID != null) {
				finalSelect.addSelectColumn(new Column(mainTable.getTableAlias(), "LOGIN_ID"));
			}
			finalSelect.addSelectColumn(new Column(mainTable.getTableAlias(), "SOFTWARE_ID"));
			finalSelect.addSelectColumn(new Column(mainTable.getTableAlias(), "MAX_DATE"));
			finalSelect.addSelectColumn(new Column(mainTable.getTableAlias(), "NAME"));
			
			Criteria finalCriteria = new Criteria(Column.getColumn(mainTable.getTableAlias(), "rn"), 5, 6);
			
			finalSelect.setCriteria(finalCriteria);
			
			SyMLogger.info(logger, sourceClass,sourceMethod, "RECENTLY INSTALLED SW QUERY: {0}", RelationalAPI.getInstance().getSelectSQL(finalSelect));
			
			// With no column list, the insert relies on the target table's own column order
			// matching the final select.
			InsertQueryImpl insertQuery;
			if(technicianID != null) {
				insertQuery = new InsertQueryImpl("InvCustTechRecentlyInstalledSW", finalSelect);
			} else {
				insertQuery = new InsertQueryImpl("InvCustRecentlyInstalledSW", finalSelect);
			}
			
			DataAccess.add(insertQuery);
			SyMLogger.info(logger, sourceClass, sourceMethod, "Recently installed software successfully inserted!");
		} catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error while generating recently installed software..", e);
			throw e;
		}
	}
	
	/**
	 * Returns the technicians who get their own summaries: login IDs holding Inventory_Read minus
	 * those holding All_Managed_Computer, then filtered by InvSummaryGenerator.removeDeletedUsers.
	 * Example: readers [1, 2, 3] and admins [2] give [1, 3] before deleted users are removed.
	 */
	public Long[] getTechnicianIDs() {
		ArrayList invUsers = DCCoreUserHandler.getLoginIDsForAAARoleName("Inventory_Read");
		ArrayList adminList = DCCoreUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
		invUsers.removeAll(adminList);
		invUsers = InvSummaryGenerator.removeDeletedUsers(invUsers);
		return (Long[]) invUsers.toArray(new Long[invUsers.size()]);
	}

    /**
     * Inverts technician-to-customers into customer-to-technicians using
     * CustomerInfoUtil.getCustomerIDsForLogIn. Example: technician 5 in customers 10 and 11 and
     * technician 6 in customer 10 give {10: [5, 6], 11: [5]}. A technician repeated in the input
     * is added again to each of its lists, and errors are logged and rethrown.
     */
    public HashMap<Long, ArrayList<Long>> getCustomersAndScopedTechnicianMapping(Long[] scopedTechnicians) throws Exception {
        String sourceMethod = "getCustomersAndScopedTechnicians";
		HashMap<Long, ArrayList<Long>> hashMap = new HashMap<Long, ArrayList<Long>>();
		try {
			for(Long techID: scopedTechnicians) {
				ArrayList<Long> customerID = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(techID);
				for(Long cusID: customerID) {
					if (hashMap.containsKey(cusID)) {
						hashMap.get(cusID).add(techID);
					} else {
						ArrayList<Long> arrayList = new ArrayList<Long>();
						arrayList.add(techID);
						hashMap.put(cusID, arrayList);
					}
				}
			}
			return hashMap;
		}catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error while fetching customers and scoped technicians", e);
			throw e;
		}
    }
	
	/**
	 * A null array gives an empty array. Otherwise each element is read with JSONArray.getLong,
	 * which throws JSONException when an element cannot be converted to a long.
	 */
	public Long[] jsonArrayToLongArray(JSONArray jsonArray) {
		if(jsonArray != null) {
			Long[] result = new Long[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				result[i] = jsonArray.getLong(i);
			}
			return result;
       }
		return new Long[0];
	}
	
	/**
	 * Converts each element through its text form, so both 12 and "12" become 12L. A null array
	 * gives an empty list, and a non-numeric element throws NumberFormatException.
	 */
	public ArrayList jsonArrayToLongArrayList(JSONArray jsonArray) {
		ArrayList result = new ArrayList();
		if(jsonArray != null) {
			for (Object techID: jsonArray) {
				result.add(Long.parseLong(techID.toString()));
		}
		}
		return result;
	}
	
	/**
	 * True only when CustomGroup has a row with this RESOURCE_ID, GROUP_TYPE 1 and GROUP_CATEGORY
	 * 5. No matching row returns false, and any exception is logged and also returns false.
	 */
	public boolean isUniqueStaticCG(Long customGroupID) {
		String sourceMethod = "isUniqueStaticCG";

		try{
			Criteria cgType = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL);
			cgType = cgType.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 5, QueryConstants.EQUAL));
			cgType = cgType.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupID, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get("CustomGroup", cgType);
			
			if( dataObject == null ||  dataObject.isEmpty()){
				return false;
			}else{
				return true;
			}
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while checking the CG Type and Category : ", e);
			return false;
		}

	}
    
    /**
     * Keeps only the requested technicians that getTechnicianIDs would also return, computing the
     * same role-based set inline. retainAll preserves the input order and any duplicates of the
     * JSON array. Example: input [3, 9, 1] against scoped users [1, 3] gives [3, 1].
     */
    public ArrayList filterTechnicianWithInvReadScope(JSONArray jsonArray) {
		ArrayList invUsers = DCCoreUserHandler.getLoginIDsForAAARoleName("Inventory_Read");
		ArrayList adminList = DCCoreUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
		invUsers.removeAll(adminList);
		invUsers = InvSummaryGenerator.removeDeletedUsers(invUsers);
		ArrayList technicianIDs = jsonArrayToLongArrayList(jsonArray);
		technicianIDs.retainAll(invUsers);
		return technicianIDs;    	
    }
	
	/**
	 * Deletes every InvTechDomainOSSummary row of these technicians, for all customers. It then
	 * generates one OS summary per domain mapped to each technician through
	 * InvSummaryGenerator.generateOSSummary, keyed by the domain's RESOURCE_ID and the technician
	 * ID. A technician with no mapped domain only gets an info log. Timed as "ITDOS".
	 */
	public void generateInvTechDomainOSSummary(Long[] technicianID,Long[] customerID) throws Exception {
		String sourceMethod = "generateInvTechDomainOSSummary";
		try {
			long startTime = System.currentTimeMillis();
			Criteria criteria = new Criteria(Column.getColumn("InvTechDomainOSSummary", "TECH_ID"), technicianID, QueryConstants.IN);
			DataAccess.delete("InvTechDomainOSSummary", criteria);
			for(Long techID : technicianID){
				List domainIDs = DCCoreUserHandler.getUserMappingDomainName(techID);
				if(domainIDs != null && !domainIDs.isEmpty()) {
					for(Object domainID : domainIDs) {
						// Each element of the mapping list is a Properties object whose
						// RESOURCE_ID, CUSTOMER_ID and DOMAIN_NETBIOS_NAME feed the call. The
						// customer passed on comes from the domain, not from the customerID
						// argument.
						Properties somProps = (Properties)domainID;
						Long resourceID = (Long)somProps.get("RESOURCE_ID");
						Long custID = (Long)somProps.get("CUSTOMER_ID");
						String domainName = (String)somProps.get("DOMAIN_NETBIOS_NAME");
						Hashtable primaryTableHash = new Hashtable();
						primaryTableHash.put("RESOURCE_ID", resourceID);	
						primaryTableHash.put("TECH_ID",techID);
						InvSummaryGenerator.generateOSSummary(domainName, null,custID,techID, null, "InvTechDomainOSSummary", primaryTableHash);
					}
				}else {
					SyMLogger.info(logger, sourceClass, sourceMethod, "No domains mapped for the technician..");
				}
			}
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ITDOS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician and domain based OS Summary", e);
			throw e;
		}
	}

	/**
	 * Follows the same delete-then-regenerate pattern per technician over the branch offices from
	 * InvSummaryGenerator.getBranchOfficeList. It reads each branch ID from REMOTE_OFF_ID and the
	 * customer from the same entry, and keys rows by BRANCH_OFFICE_ID and TECH_ID. Timed as
	 * "ITBOS".
	 */
	public void generateInvTechBranchOSSummary(Long[] technicianID,Long[] customerID) throws Exception {
		String sourceMethod = "generateCompleteBranchOSSummary";
		try {
			long startTime = System.currentTimeMillis();
			DataAccess.delete("InvTechBranchOSSummary", new Criteria(Column.getColumn("InvTechBranchOSSummary", "TECH_ID"), technicianID, QueryConstants.IN));
			for(Long techID : technicianID){
				List branchOfficeList = InvSummaryGenerator.getBranchOfficeList(techID);
				if(branchOfficeList != null && !branchOfficeList.isEmpty()) {
					for(int i=0;i<branchOfficeList.size();i++) {
						Hashtable branchOfficeHash = (Hashtable)branchOfficeList.get(i);
						Long branchOfficeID = (Long)branchOfficeHash.get("REMOTE_OFF_ID");
						Long custID = (Long)branchOfficeHash.get("CUSTOMER_ID");
						Hashtable primaryTableHash = new Hashtable();
						primaryTableHash.put("BRANCH_OFFICE_ID", branchOfficeID);	
						primaryTableHash.put("TECH_ID",techID);
						InvSummaryGenerator.generateOSSummary(null, branchOfficeID,custID,techID, null, "InvTechBranchOSSummary", primaryTableHash);
					}
				}else {
					SyMLogger.info(logger, sourceClass, sourceMethod, "No branch office is mapped to the technician..");
				}
			}
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ITBOS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician and branch based OS Summary", e);
			throw e;
		}
	}

	/**
	 * Deletes these technicians' complete OS rows for customerID[0] and generates one summary per
	 * technician for that customer, keyed by CUSTOMER_ID and TECH_ID. Timed as "ITCOS".
	 */
	public void generateInvTechCompleteOSSummary(Long[] technicianID, Long[] customerID) throws Exception {
		String sourceMethod = "generateTechnicianCompleteOSSummary";
		try {
			long startTime = System.currentTimeMillis();
			DataAccess.delete(new Criteria(Column.getColumn("InvTechCompleteOSSummary", "TECH_ID"), technicianID, QueryConstants.IN).and(new Criteria(Column.getColumn("InvTechCompleteOSSummary", "CUSTOMER_ID"), customerID[0], QueryConstants.EQUAL)));
			for(Long techID : technicianID){
				Hashtable primaryTableHash = new Hashtable();
				primaryTableHash.put("CUSTOMER_ID", customerID[0]);	
				primaryTableHash.put("TECH_ID",techID);
				InvSummaryGenerator.generateOSSummary(null, null,customerID[0],techID, null, "InvTechCompleteOSSummary", primaryTableHash);
			}
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), Arrays.toString(technicianID), "ITCOS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician based OS Summary", e);
			throw e;
		}
	}
	
	//IDOS
	public void generateCompleteDomainOSSummary(Long[] customerID) throws Exception {
		String sourceMethod = "generateInvDomainOSSummary";
		try {
			long startTime = System.currentTimeMillis();
			deleteDomainOSSummary(customerID);
			for(Long custID : customerID) {
				List managedDomains = InvDBUtil.getRealManagedDomainsForCustomer(custID);
				if (managedDomains == null || managedDomains.isEmpty()) {
					SyMLogger.info(logger, sourceClass, sourceMethod, "Managed Domains List is null.  Cant Create Domain-Wise software summary.");
					continue;
				}
				for (int i = 0; i < managedDomains.size(); i++) {
					Properties domainProps = (Properties) managedDomains.get(i);
					Long domainID = (Long) domainProps.get("RESOURCE_ID");
					Long customerIdFromRes = (Long) domainProps.get("CUSTOMER_ID");
					String domainName = domainProps.get("DOMAIN_NETBIOS_NAME").toString();
					Hashtable primaryHash = new Hashtable();
					primaryHash.put("RESOURCE_ID", domainID);
					InvSummaryGenerator.generateOSSummary(domainName, null, customerIdFromRes, null, null, "InvDomainOSSummary", primaryHash);
					SyMLogger.info(logger, sourceClass, sourceMethod, "successfully added/updated inventory summary for domain " + domainName);
				}
			}
			long endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[] { sourceMethod, endTime - startTime });
			if (InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "IDOS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while generating technician and domain based OS Summary", e);
			throw e;
		}
	}
	//IBOS
	public void generateCompleteBranchOSSummary(Long[] customerID) throws Exception {
		String sourceMethod = "generateInvBranchOSSummary";
		try {
			long startTime = System.currentTimeMillis();
			deleteBranchOSSummary(customerID);
			for(Long custID : customerID) {
				Map branchOfficeMap  =InvDBUtil.getBranchesForCustomer(custID);
		 		Set set = branchOfficeMap.keySet();
		 		Iterator iterator = set.iterator();
		 		while(iterator.hasNext()) {
		 			String customerName = iterator.next().toString();
		 			ArrayList branchOfficeLists = (ArrayList)branchOfficeMap.get(customerName);
		 			for(int i=0;i<branchOfficeLists.size();i++) {
		 				long branchID = (long) ((HashMap)(branchOfficeLists.get(i))).get("id");
		 				Hashtable primaryHash = new Hashtable();
		 				primaryHash.put("BRANCH_OFFICE_ID",branchID);
		 				InvSummaryGenerator.generateOSSummary(null, branchID, null, null, null, "InvBranchOSSummary", primaryHash);
		 				SyMLogger.info(logger, sourceClass, sourceMethod, "successfully added/updated inventory summary for branch "+branchID);
		 			}
		 		}
			}
			 long endTime=System.currentTimeMillis(); 
			 SyMLogger.info(logger,sourceClass,sourceMethod,"Successfully executed {0} ! time taken: {1}",new Object[]{sourceMethod,endTime-startTime});
			 if(InvSummaryLogger.getInstance().getLogObject() != null) {
				 InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "IBOS", (endTime - startTime));
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating technician and branch based OS Summary", e);
			throw e;
		}
	}
	
	/**
	 * Deletes the customers' InvCompleteOSSummary rows and has CustomerInvSummaryGenerator rebuild
	 * them one customer at a time. A failure stops the loop and is logged and rethrown. Timed as
	 * "ICOS".
	 */
	public void generateCompleteOSSummary(Long[] customerID) throws DataAccessException {
		   String sourceMethod="generateInvCompleteOSSummary";
		   try{
				long startTime=System.currentTimeMillis();
				DataAccess.delete(new Criteria(Column.getColumn("InvCompleteOSSummary", "CUSTOMER_ID"), customerID, QueryConstants.IN));
				for (Long custID: customerID) {			
					CustomerInvSummaryGenerator.getInstance().generateOSSummaryForCustomer(custID);
				}
				long endTime = System.currentTimeMillis();
				SyMLogger.info(logger, sourceClass,sourceMethod, "Successfully executed {0} ! time taken: {1}", new Object[]{sourceMethod, endTime - startTime});
				if(InvSummaryLogger.getInstance().getLogObject() != null) {
					InvSummaryLogger.getInstance().addOrIncrementDataToNestedObject(Arrays.toString(customerID), "ICOS", (endTime - startTime));
				}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while generating OS Summary", e);
				throw e;
			}
		}
}
