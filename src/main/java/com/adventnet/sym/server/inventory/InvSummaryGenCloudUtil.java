/*
 * Runs database statements that maintain inventory summaries for a set of customers, optionally
 * narrowed to a set of technicians. Each public method picks one of two SQL IDs, depending on
 * whether technicianID is null, and passes it to one of four private executeSummaryQuery
 * overloads. The overload is chosen by whether technician IDs and a last-summary time take part.
 * Each overload fetches SQL text by ID from SQLProvider, screens it with
 * InvUtil.isSQLInjectionAttempted, binds BIGINT arrays and times by position for that ID, runs it
 * on its own connection and logs the time taken. Failures are logged and rethrown.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.sql.SQLProvider;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Has no instance fields, so calls share only the two static logging values below; each query call
 * gets and closes its own connection.
 */
public class InvSummaryGenCloudUtil implements InvSummaryGenUtil {

	/**
	 * Passed as the class name to every SyMLogger call, so log records show this text rather than
	 * the runtime class name.
	 */
	private static String sourceClass = "InvSummaryGenCloudUtil";
	/**
	 * Logger.getLogger returns the same instance for the same name, so this writes to the
	 * summary-generation log shared with any other code using that name.
	 */
	private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
	
	@Override
	public void upsertDomainSWSummary(Long[] technicianID, Long[] customerID,Long lastFullSummaryGenTime) throws Exception 
	{
		String sourceMethod = "upsertDomainSWSummary";
		// A null technicianID selects the customer-wide statement. Any non-null array, even an
		// empty one, selects the technician variant, which also binds the technician IDs.
		if(technicianID!=null){
			// lastFullSummaryGenTime is unboxed by setLong inside the overload, so a null value
			// throws NullPointerException there, which is logged and rethrown.
			executeSummaryQuery(31048, customerID, technicianID, lastFullSummaryGenTime, sourceMethod, "INV_TECH_SW_DOMAIN_BATCH_UPSERT");
		}else{
			executeSummaryQuery(31054, customerID, lastFullSummaryGenTime, sourceMethod, "INV_SW_DOMAIN_BATCH_UPSERT");
		}
	}

	@Override
	public void upsertBranchSWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception 
	{
		String sourceMethod = "upsertBranchSWSummary";
		if(technicianID!=null){
			executeSummaryQuery(31049, customerID, technicianID, lastFullSummaryGenTime, sourceMethod, "INV_TECH_SW_BRANCH_BATCH_UPSERT");
		}else{
			executeSummaryQuery(31055, customerID, lastFullSummaryGenTime, sourceMethod, "INV_SW_BRANCH_BATCH_UPSERT");
		}
	}

	@Override
	public void upsertDomainHWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception 
	{
		String sourceMethod = "upsertDomainHWSummary";
		if(technicianID!=null){
			executeSummaryQuery(31051, customerID, technicianID, lastFullSummaryGenTime, sourceMethod, "INV_TECH_HW_DOMAIN_BATCH_UPSERT");
		}else{
			executeSummaryQuery(31057, customerID, lastFullSummaryGenTime, sourceMethod, "INV_HW_DOMAIN_BATCH_UPSERT");
		}
	}

	@Override
	public void upsertBranchHWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception 
	{
		String sourceMethod = "upsertBranchHWSummary";
		if(technicianID!=null){
			executeSummaryQuery(31052, customerID, technicianID, lastFullSummaryGenTime, sourceMethod, "INV_TECH_HW_BRANCH_BATCH_UPSERT");
		}else{
			executeSummaryQuery(31058, customerID, lastFullSummaryGenTime, sourceMethod, "INV_HW_BRANCH_BATCH_UPSERT");
		}
	}

	@Override
	public void upsertSWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception 
	{
		String sourceMethod = "upsertSWSummary";
		// Of all the non-technician upserts, only the statement for 31056 also binds the current
		// time, as its first parameter.
		if(technicianID!=null){
			executeSummaryQuery(31050, 
					customerID, technicianID, lastFullSummaryGenTime, sourceMethod, "INV_TECH_SW_BATCH_UPSERT");
		}else{
			executeSummaryQuery(31056, 
					customerID, lastFullSummaryGenTime, sourceMethod, "INV_SW_BATCH_UPSERT");
		}
	}

	@Override
	public void upsertHWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception 
	{
		String sourceMethod = "upsertHWSummary";
		if(technicianID!=null){
			executeSummaryQuery(31053, 
					customerID, technicianID, lastFullSummaryGenTime, sourceMethod, "INV_TECH_HW_BATCH_UPSERT");
		}else{
			executeSummaryQuery(31059, 
					customerID, lastFullSummaryGenTime, sourceMethod, "INV_HW_BATCH_UPSERT");
		}
	}

	/**
	 * The column updates take no time argument, so they go to the overloads that bind only
	 * customer and technician arrays.
	 */
	@Override
	public void updateDomainSummarySWCol(Long[] technicianID, Long[] customerID) throws Exception 
	{
		String sourceMethod = "updateDomainSummarySWCol";
		if(technicianID!=null){
			executeSummaryQuery(31060, 
					customerID, technicianID, sourceMethod, "INV_TECH_DOMAIN_SUMMARY_SW_COL_UPDATE");
		}else{
			executeSummaryQuery(31063, 
					customerID, sourceMethod, "INV_DOMAIN_SUMMARY_SW_COL_UPDATE");
		}
	}

	@Override
	public void updateBranchSummarySWCol(Long[] technicianID, Long[] customerID) throws Exception 
	{
		String sourceMethod = "updateBranchSummarySWCol";
		if(technicianID!=null){
			executeSummaryQuery(31061, 
					customerID, technicianID, sourceMethod, "INV_TECH_BRANCH_SUMMARY_SW_COL_UPDATE");
		}else{
			executeSummaryQuery(31064, 
					customerID, sourceMethod, "INV_BRANCH_SUMMARY_SW_COL_UPDATE");
		}
	}

	@Override
	public void updateCompleteSummarySWCol(Long[] technicianID, Long[] customerID) throws Exception 
	{
		String sourceMethod = "updateCompleteSummarySWCol";
		if(technicianID!=null){
			executeSummaryQuery(31062, 
					customerID, technicianID, sourceMethod, "INV_TECH_COMPLETE_SUMMARY_SW_COL_UPDATE");
		}else{
			executeSummaryQuery(31065, 
					customerID, sourceMethod, "INV_COMPLETE_SUMMARY_SW_COL_UPDATE");
		}
	}

	/**
	 * Unlike the column updates, the expiry-count statements also bind a cutoff one day before the
	 * current time, computed inside the overloads.
	 */
	@Override
	public void updateDomainExpirySWCount(Long[] technicianID, Long[] customerID) throws Exception 
	{
		String sourceMethod = "updateDomainExpirySWCount";
		if(technicianID!=null){
			executeSummaryQuery(31066, 
					customerID, technicianID, sourceMethod, "INV_TECH_DOMAIN_SUMMARY_SW_EXPIRY_COL_UPDATE");
		}else{
			executeSummaryQuery(31069, 
					customerID, sourceMethod, "INV_DOMAIN_SUMMARY_SW_EXPIRY_COL_UPDATE");
		}
	}

	@Override
	public void updateBranchExpirySWCount(Long[] technicianID, Long[] customerID) throws Exception 
	{
		String sourceMethod = "updateBranchExpirySWCount";
		if(technicianID!=null){
			executeSummaryQuery(31067, 
					customerID, technicianID, sourceMethod, "INV_TECH_BRANCH_SUMMARY_SW_EXPIRY_COL_UPDATE");
		}else{
			executeSummaryQuery(31070, 
					customerID, sourceMethod, "INV_BRANCH_SUMMARY_SW_EXPIRY_COL_UPDATE");
		}
	}

	@Override
	public void updateCompleteExpirySWCount(Long[] technicianID, Long[] customerID) throws Exception 
	{
		String sourceMethod = "updateCompleteExpirySWCount";
		if(technicianID!=null){
			executeSummaryQuery(31068, 
					customerID, technicianID, sourceMethod, "INV_TECH_COMPLETE_SUMMARY_SW_EXPIRY_COL_UPDATE");
		}else{
			executeSummaryQuery(31071, 
					customerID, sourceMethod, "INV_COMPLETE_SUMMARY_SW_EXPIRY_COL_UPDATE");
		}
	}

	/**
	 * Has no technician variant. It always runs 31090 with the customer array bound at position 1
	 * and nothing else.
	 */
	@Override
	public void updateLicenceCounts(Long[] customerID) throws Exception 
	{
		String sourceMethod = "updateLicenceCounts";
		executeSummaryQuery(31090, 
				customerID, sourceMethod, "INV_COMPLETE_LICENCE_COUNT_UPDATE");
	}

	@Override
	public void deleteDomainSWSummary(Long[] technicianID, Long[] customerID,Long lastFullSummaryGenTime) throws Exception 
	{
		String sourceMethod = "deleteDomainSWSummary";
		if(technicianID!=null){
			executeSummaryQuery(31078, 
					customerID, technicianID, lastFullSummaryGenTime, sourceMethod, "INV_TECH_SW_DOMAIN_BATCH_DELETE");
		}else{
			executeSummaryQuery(31081, 
					customerID, lastFullSummaryGenTime, sourceMethod, "INV_SW_DOMAIN_BATCH_DELETE");
		}
	}

	@Override
	public void deleteBranchSWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception 
	{
		String sourceMethod = "deleteBranchSWSummary";
		if(technicianID!=null){
			executeSummaryQuery(31079, 
					customerID, technicianID, lastFullSummaryGenTime, sourceMethod, "INV_TECH_SW_BRANCH_BATCH_DELETE");
		}else{
			executeSummaryQuery(31082, 
					customerID, lastFullSummaryGenTime, sourceMethod, "INV_SW_BRANCH_BATCH_DELETE");
		}
	}

	@Override
	public void deleteDomainHWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception 
	{
		String sourceMethod = "deleteDomainHWSummary";
		if(technicianID!=null){
			executeSummaryQuery(31084, 
					customerID, technicianID, lastFullSummaryGenTime, sourceMethod, "INV_TECH_HW_DOMAIN_BATCH_DELETE");
		}else{
			executeSummaryQuery(31087, 
					customerID, lastFullSummaryGenTime, sourceMethod, "INV_HW_DOMAIN_BATCH_DELETE");
		}
	}

	@Override
	public void deleteBranchHWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception 
	{
		String sourceMethod = "deleteBranchHWSummary";
		if(technicianID!=null){
			executeSummaryQuery(31085, 
					customerID, technicianID, lastFullSummaryGenTime, sourceMethod, "INV_TECH_HW_BRANCH_BATCH_DELETE");
		}else{
			executeSummaryQuery(31088, 
					customerID, lastFullSummaryGenTime, sourceMethod, "INV_HW_BRANCH_BATCH_DELETE");
		}
	}

	@Override
	public void deleteSWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception 
	{
		String sourceMethod = "deleteSWSummary";
		if(technicianID!=null){
			executeSummaryQuery(31080, 
					customerID, technicianID, lastFullSummaryGenTime, sourceMethod, "INV_TECH_SW_BATCH_DELETE");
		}else{
			executeSummaryQuery(31083, 
					customerID, lastFullSummaryGenTime, sourceMethod, "INV_SW_BATCH_DELETE");
		}
	}

	@Override
	public void deleteHWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception 
	{
		String sourceMethod = "deleteHWSummary";
		if(technicianID!=null){
			executeSummaryQuery(31086, 
					customerID, technicianID, lastFullSummaryGenTime, sourceMethod, "INV_TECH_HW_BATCH_DELETE");
		}else{
			executeSummaryQuery(31089, 
					customerID, lastFullSummaryGenTime, sourceMethod, "INV_HW_BATCH_DELETE");
		}
	}
	
	
	/**
	 * Handles the customer-plus-time statements. The bind order for each ID is fixed in the switch
	 * below, and the caller's lastSummaryGenTime fills every time placeholder.
	 */
	private void executeSummaryQuery(int sqlID,Long[]CUSTOMER_IDS,
								   	 Long lastSummaryGenTime,String sourceMethod, String operationName) throws Exception{
		PreparedStatement ps = null;
		String query = null;
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		
		// try-with-resources closes the connection when the block exits, including before the
		// catch clause runs on failure.
		try (Connection connection = relationalAPI.getConnection()) {
			query = SQLProvider.getInstance().getSQLString(sqlID,null);
			// When the check reports true, nothing is prepared or executed. The method only logs a
			// warning and returns normally, so the caller sees the same outcome as a success.
			if(!InvUtil.isSQLInjectionAttempted(query)){
            ps = connection.prepareStatement(query);
            // One Array object is reused for every customer placeholder, so all positions see the
            // same ID list.
            Array custIds = connection.createArrayOf("BIGINT", CUSTOMER_IDS);
            // The setter positions must match the placeholder order in the SQL text stored for
            // each ID, so a change to either side needs the same change on the other. Every ID
            // passed by the public methods has a case here. An ID without a case reaches default
            // and runs with nothing bound.
            switch(sqlID){
				 case 31054:
				 case 31057:
				 	 ps.setArray(1, custIds);
				 	 ps.setLong(2, lastSummaryGenTime);
					 ps.setArray(3, custIds);
					 break;					 
				 case 31055:
				 case 31058:
				 case 31059:
					 ps.setLong(1, lastSummaryGenTime);
					 ps.setArray(2, custIds);
					 break;					 
				 case 31056:
					 // The current time is read when it is bound. It is a separate reading from
					 // the startTime used for the duration log.
					 ps.setLong(1, System.currentTimeMillis());
					 ps.setLong(2, lastSummaryGenTime);
					 ps.setArray(3, custIds);
					 break;
				 // Trace for 31081: position 1 gets the customers, 2 the time, 3 the customers, 4
				 // the time and 5 the customers, which is five parameters in all.
				 case 31081:
				 case 31087:
				 	 ps.setArray(1, custIds);
				 	 ps.setLong(2, lastSummaryGenTime);
					 ps.setArray(3, custIds);
					 ps.setLong(4, lastSummaryGenTime);
					 ps.setArray(5, custIds);
					 break;
				 case 31082:
				 case 31083:
				 case 31088:
				 case 31089:
					 ps.setLong(1, lastSummaryGenTime);
					 ps.setArray(2, custIds);
					 ps.setLong(3, lastSummaryGenTime);
					 ps.setArray(4, custIds);
					 break;
				 default:
					 break;					 
			 }
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to execute {0},  query: {1}", new Object[]{sourceMethod,ps.toString()});
			
			// The measured duration covers only execute. Fetching the SQL, preparing it and
			// binding happen before startTime is read.
			long startTime = System.currentTimeMillis();
			ps.execute();
			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Time taken to execute {0} query (customer ID: {1}, lastsummarygentime: {2}) : {3} ms. ",
					new Object[] { operationName, Arrays.toString(CUSTOMER_IDS), lastSummaryGenTime, (System.currentTimeMillis() - startTime) });
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Query Executed Successfully!");
		}else {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection attempted! Customer ID: {0} , Query ID: {1}", new Object[] { Arrays.toString(CUSTOMER_IDS) , sqlID });
        }
		}catch(Exception e){
			// Logs the customer IDs and SQL ID with the exception and then rethrows the same
			// exception, so callers still see the original failure.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating the summary! Customer ID:"+Arrays.toString(CUSTOMER_IDS)+"Query ID:"+Integer.toString(sqlID),e);
			throw e;
		}
	}

		
	/**
	 * The technician-aware counterpart of the overload above. It builds a second BIGINT array from
	 * techIDs and binds both arrays plus the time in the order each ID needs.
	 */
	private void executeSummaryQuery(int sqlID,Long[]CUSTOMER_IDS,
								     Long[]techIDs,Long lastSummaryGenTime,String sourceMethod, String operationName) throws Exception{
		PreparedStatement ps = null;
		String query = null;
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		
		try (Connection connection = relationalAPI.getConnection()) {
			query = SQLProvider.getInstance().getSQLString(sqlID,null);
			if(!InvUtil.isSQLInjectionAttempted(query)){
            ps = connection.prepareStatement(query);
            
            Array custIds = connection.createArrayOf("BIGINT", CUSTOMER_IDS);
            Array tecIds = connection.createArrayOf("BIGINT", techIDs);
            switch(sqlID){
				 // For 31048 and 31051 the technician array fills positions 1 and 3, around the
				 // time at 2, and the customers come last at 4.
				 case 31048:
				 case 31051:
				 	 ps.setArray(1, tecIds);
				 	 ps.setLong(2, lastSummaryGenTime);
					 ps.setArray(3, tecIds);
					 ps.setArray(4, custIds);
					 break;					 
				 case 31049:
				 case 31050:
				 case 31052:
				 case 31053:
					 ps.setLong(1, lastSummaryGenTime);
					 ps.setArray(2, tecIds);
					 ps.setArray(3, custIds);
					 break;					 
				 // Trace for 31078: technicians, time, technicians, customers, time, technicians
				 // fill positions 1 to 6, so the technician array is bound three times.
				 case 31078:
				 case 31084:
				 	 ps.setArray(1, tecIds);
				 	 ps.setLong(2, lastSummaryGenTime);
					 ps.setArray(3, tecIds);
					 ps.setArray(4, custIds);
					 ps.setLong(5, lastSummaryGenTime);
					 ps.setArray(6, tecIds);
					 break;
				 case 31079:
				 case 31085:
					 ps.setLong(1, lastSummaryGenTime);
					 ps.setArray(2, tecIds);
					 ps.setArray(3, custIds);
					 ps.setLong(4, lastSummaryGenTime);
					 ps.setArray(5, tecIds);
					 break;
				 // Here the customer array comes before the technician array in each pair, the
				 // reverse of 31079 and 31085, so these two IDs cannot share that case.
				 case 31080:	
				 case 31086:	
					 ps.setLong(1, lastSummaryGenTime);
					 ps.setArray(2, custIds);
					 ps.setArray(3, tecIds);
					 ps.setLong(4, lastSummaryGenTime);
					 ps.setArray(5, custIds);
					 ps.setArray(6, tecIds);
					 break;
				 default:
					 break;
					 
			 }
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to execute {0},  query: {1}", new Object[]{sourceMethod,ps.toString()});
			
			long startTime = System.currentTimeMillis();
			ps.execute();
			// The logged time is the caller's lastSummaryGenTime, not any time bound inside the
			// switch.
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to execute {0} query (customer ID: {1}, technician ID: {2}, lastsummarygentime: {3}) : {4} ms. ",
										   new Object[]{operationName, Arrays.toString(CUSTOMER_IDS), Arrays.toString(techIDs), lastSummaryGenTime ,(System.currentTimeMillis() - startTime)});
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Query Executed Successfully!");
		}else {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection attempted! (Customer ID: {0} , technicianID: {1}), Query ID: {2}", new Object[] { Arrays.toString(CUSTOMER_IDS), Arrays.toString(techIDs) , sqlID });
        }
		}catch(Exception e){
			// Uses the same log-and-rethrow handling as the other overloads, adding the technician
			// IDs to the message.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating the summary! Customer ID:"+Arrays.toString(CUSTOMER_IDS)+"` Technician ID: "+Arrays.toString(techIDs)+"  Query ID:"+Integer.toString(sqlID),e);
			throw e;
		}
	}
		
	/**
	 * Binds only the customer array, plus a one-day-back cutoff for the expiry IDs. Unlike the
	 * other overloads, it keeps the statement and query as locals inside the try.
	 */
	private void executeSummaryQuery(int sqlID,Long[] CUSTOMER_IDS, String sourceMethod, String operationName) throws Exception{
		
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		
		try (Connection connection = relationalAPI.getConnection()) {
			String query = SQLProvider.getInstance().getSQLString(sqlID,null);
			if(!InvUtil.isSQLInjectionAttempted(query)){
		    PreparedStatement ps = connection.prepareStatement(query);
		    
		    Array custIds = connection.createArrayOf("BIGINT", CUSTOMER_IDS);
			   	switch(sqlID){
						 // 31090 from updateLicenceCounts shares this single-parameter case with
						 // the three column updates.
						 case 31063:
						 case 31064:
						 case 31065:
						 case 31090:
						 	 ps.setArray(1, custIds);
							 break;					 
						 // Example cutoff: if currentTimeMillis returns 90,061,789, dividing by
						 // 1000 and multiplying back gives 90,061,000. Subtracting 86,400,000 then
						 // gives 3,661,000, which is bound at position 2.
						 case 31069:
						 case 31070:
						 case 31071:
							 ps.setArray(1, custIds);
							 // current time truncated to whole seconds, one day back
							 ps.setLong(2, (System.currentTimeMillis() / 1000L) * 1000L - 86400000L);
							 break;					 
						 default:
							 break;					 
					 }
					// Logs ps.toString(), so what appears depends on how the JDBC driver renders a
					// prepared statement.
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to execute {0},  query: {1}", new Object[]{sourceMethod,ps.toString()});
					
					long startTime = System.currentTimeMillis();
					ps.execute();
					SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to execute {0} query (customer ID: {1}) : {2} ms. ",
												   new Object[]{operationName, Arrays.toString(CUSTOMER_IDS) ,(System.currentTimeMillis() - startTime)});
					
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Query Executed Successfully!");	
		} else {
			// As in the other overloads, a failed screen skips execution and the method returns
			// without an exception.
			SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection attempted! Customer ID: {0} , Query ID: {1}", new Object[] { Arrays.toString(CUSTOMER_IDS) , sqlID });
        }
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating the summary! Customer ID:"+Arrays.toString(CUSTOMER_IDS)+"Query ID:"+Integer.toString(sqlID),e);
			throw e;
		}
	}

	/**
	 * Binds customer and technician arrays for the technician column and expiry updates. The
	 * expiry IDs add the same day-back cutoff as a third parameter.
	 */
	private void executeSummaryQuery(int sqlID,Long[] CUSTOMER_IDS,Long[] techIDs,
			String sourceMethod, String operationName) throws Exception{
		PreparedStatement ps = null;
		String query = null;
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		
		try (Connection connection = relationalAPI.getConnection()) {
			query = SQLProvider.getInstance().getSQLString(sqlID,null);
			if(!InvUtil.isSQLInjectionAttempted(query)){
	            ps = connection.prepareStatement(query);
	            
	            Array custIds = connection.createArrayOf("BIGINT", CUSTOMER_IDS);
	            Array tecIds = connection.createArrayOf("BIGINT", techIDs);
	            switch(sqlID){
				 // These three column-update IDs bind customers at 1 and technicians at 2, with no
				 // time parameter.
				 case 31060:
				 case 31061:
				 case 31062:
				 	 ps.setArray(1, custIds);
				 	 ps.setArray(2, tecIds);
					 break;					 
				 case 31066:
				 case 31067:
				 case 31068:
					 // The cutoff is computed the same way as in the customer-only overload, so
					 // the technician and customer-wide expiry counts use the same day boundary
					 // for calls made within the same second.
					 ps.setArray(1, custIds);
					 ps.setArray(2, tecIds);
					 // current time truncated to whole seconds, one day back
					 ps.setLong(3, (System.currentTimeMillis() / 1000L) * 1000L - 86400000L);
					 break;					 
				 default:
					 break;					 
				 }
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to execute {0},  query: {1}", new Object[]{sourceMethod,ps.toString()});
				
				long startTime = System.currentTimeMillis();
				// Any SQLException from execute, or a failure in creating either array, is caught
				// below, logged with both ID lists and rethrown.
				ps.execute();
				SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to execute {0} query (customer ID: {1}, technician ID: {2}) : {3} ms. ",
											   new Object[]{operationName, Arrays.toString(CUSTOMER_IDS), Arrays.toString(techIDs) ,(System.currentTimeMillis() - startTime)});
				
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Query Executed Successfully!");
			}else {
	            SyMLogger.warning(logger, sourceClass, sourceMethod, "SQL Injection attempted! (Customer ID: {0} , technicianID: {1}), Query ID: {2}", new Object[] { Arrays.toString(CUSTOMER_IDS), Arrays.toString(techIDs) , sqlID });
	        }
		}catch(Exception e){
			// The message joins the customer and technician lists with Arrays.toString, which
			// prints "null" for a null array rather than failing.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating the summary! Customer ID:"+Arrays.toString(CUSTOMER_IDS)+"` Technician ID: "+Arrays.toString(techIDs)+"  Query ID:"+Integer.toString(sqlID),e);
			throw e;
		}
	}	

}
