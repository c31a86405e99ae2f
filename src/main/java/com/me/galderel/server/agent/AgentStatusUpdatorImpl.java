/*
 * Writes batches of agent status into the database through scratch tables, so each batch reaches
 * its target table in one joined UPDATE or DELETE rather than one statement per resource. Contact
 * times are staged in AgentContactTemp and copied into AgentContact. SSL error codes for resources
 * that already have a ManagedComputerToErrCode row are staged in AgentSSLErrorTemp, and codes for
 * the other resources are bulk-inserted straight into ManagedComputerToErrCode. Each scratch table
 * is emptied before loading and again after its joined query, and every failure is logged rather
 * than thrown to the caller.
 */
package com.me.galderel.server.agent;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.BulkLoad;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.AgentConstants;
import com.adventnet.sym.server.agent.AgentStatusUpdatorAPI;
import com.adventnet.sym.server.util.SyMUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentStatusUpdatorImpl implements AgentStatusUpdatorAPI  {
	Logger liveStatusLogger =Logger.getLogger("LiveStatusLogger");
	Logger agentStatusUpdateLogger = Logger.getLogger("AgentStatusUpdateLogger");
	/**
	 * Expects map to hold Long resource ids mapped to a HashMap with "LCT" and "LDCT" as Long
	 * seconds. Rows with LCT above zero are staged, then one UPDATE joined on RESOURCE_ID copies
	 * both times into AgentContact and stamps DB_UPDATED_TIME. AgentContact rows with no staged
	 * row are left unchanged, and no row is inserted for a resource missing from AgentContact.
	 */
	public void updateAgentContactFromMap(HashMap map){
		try {
			// Emptied first so rows left from an earlier run cannot be joined into this update.
			RelationalAPI.getInstance().truncateTable("AgentContactTemp");
			BulkLoad load=new BulkLoad("AgentContactTemp");
			List resList = new ArrayList(map.keySet());

			int totalSize = resList.size();
			long startTime = System.currentTimeMillis();
			try{
				for(int i=0;i<totalSize;i++){
					Long resId = (Long)resList.get(i);
					HashMap subHash = (HashMap)map.get(resId);
					Long contactTime = (Long)subHash.get("LCT");
					Long contactTimeDS = (Long)subHash.get("LDCT");
					// Entries with an LCT of zero or less are skipped, so their stored contact
					// times stay as they are.
					if(contactTime > 0){
						// This try sits inside the loop, so a row that fails to load is logged and
						// the remaining rows are still staged.
						try{
							load.setLong("RESOURCE_ID",resId);
							// Seconds to milliseconds: an LCT of 120 is stored as 120000.
							load.setLong("LAST_CONTACT_TIME",contactTime*1000L);//converting to millis
							load.setLong("LAST_DS_CONTACT_TIME",contactTimeDS*1000L);//converting to millis
							load.flush();// This loads the data to the database and clears the memory.
						}
						catch(IOException e){
							liveStatusLogger.log(Level.SEVERE,"IOException: "+e);
							e.printStackTrace();
						}
						catch(SQLException e){
							liveStatusLogger.log(Level.SEVERE,"SQLException: "+e);
							e.printStackTrace();
						}
						catch(Exception e){
							liveStatusLogger.log(Level.SEVERE,"Exception: "+e);
							e.printStackTrace();
						}
					}
				}
			}
			finally{
				if(null != load){
					load.close();
				}
			}
			long endTime = System.currentTimeMillis();
			long totalTime = endTime - startTime ; 
			liveStatusLogger.log(Level.INFO, "Total Time taken for bulkload: " + totalTime);
			Long currentTime = SyMUtil.getCurrentTimeInMillis();
			UpdateQuery uq=new UpdateQueryImpl("AgentContact");
			// The inner join limits the update to resources present in both tables.
			Join join=new Join("AgentContact","AgentContactTemp", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
			uq.addJoin(join);
			uq.setUpdateColumn("LAST_CONTACT_TIME",new Column("AgentContactTemp","LAST_CONTACT_TIME"));
			uq.setUpdateColumn("LAST_DS_CONTACT_TIME",new Column("AgentContactTemp","LAST_DS_CONTACT_TIME"));
			// Every row in the batch gets the same server timestamp, taken after the bulk load
			// finished.
			uq.setUpdateColumn("DB_UPDATED_TIME", currentTime);
			SyMUtil.getPersistence().update(uq);
			long updateEndTime = System.currentTimeMillis();
			totalTime = updateEndTime - endTime;
			liveStatusLogger.log(Level.INFO, "Total Time taken for update query: " + totalTime);
			// Emptied again so the staged rows do not outlive this call.
			RelationalAPI.getInstance().truncateTable("AgentContactTemp");
		} catch (SQLException ex) {
			liveStatusLogger.log(Level.SEVERE,"SQLException: "+ex);
		} catch (MetaDataException ex) {
			liveStatusLogger.log(Level.SEVERE,"MetaDataException: "+ex);
		}
		   catch (Exception ex) {
			liveStatusLogger.log(Level.SEVERE,"Exception: "+ex);
		}
	}	

	/**
	 * sslErrorMap maps a Long resource id to an Integer code, where 0 means no error. Resources
	 * that already have a row are reconciled through AgentSSLErrorTemp, and resources without one
	 * get a new row only for a code in SSL_ERROR_SET. Example: rows exist for 5 and 7, and the map
	 * is {5=0, 7=s, 9=t} with s and t in the set. Row 5 is deleted if its stored code is an SSL
	 * one, row 7 takes s, and a row for 9 is inserted with t.
	 */
	public void addOrUpdateSSLErrorToMCErrorCode(HashMap sslErrorMap){		
		//Two Resource Id set is being maintain to avoid iteration over list
		agentStatusUpdateLogger.log(Level.INFO, "addOrUpdateSSLErrorToMCErrorCode method started");
		// A copy of the map's keys. Ids handled in the reconcile step are removed from it, leaving
		// only the ids to insert.
		HashSet<Long> resourceIdSetFromErrorMap = new HashSet<Long>(sslErrorMap.keySet());
		/*
		 *  .RESULT ERROR_CODES = { Success, Failure(SSL ,NW ) } 
		 *  .NW errors are ignored. 
		 *  .SSL errors are constant defined in the com.adventnet.sym.server.agent.AgentConstants.SSL_ERROR_SET
		 */
		HashSet<Integer> definedSSLErrorCodes = AgentConstants.SSL_ERROR_SET;
		// Holds every RESOURCE_ID in ManagedComputerToErrCode, whatever its code; the HashSet
		// collapses repeated ids.
		HashSet<Long> existingTableResourceIdEntries = new HashSet<Long>();
		//Network Error code will be ignored
		SelectQuery selectExistingErrorEntries = new SelectQueryImpl(Table.getTable("ManagedComputerToErrCode"));
		selectExistingErrorEntries.addSelectColumn(Column.getColumn("ManagedComputerToErrCode", "RESOURCE_ID"));
		try{
			//Fetching the RESOURCE_IDs of existing error entries
			DataObject existingEntriesDO = SyMUtil.getPersistence().get(selectExistingErrorEntries);
			if(!existingEntriesDO.isEmpty()){
				Iterator<Row> rowIterator = existingEntriesDO.getRows("ManagedComputerToErrCode");
				while(rowIterator.hasNext()){
					Row tableRow = rowIterator.next();
					//Adding the RESOURCE_ID of each row to the HashSet
					existingTableResourceIdEntries.add((Long)tableRow.get("RESOURCE_ID"));
				}
			}else{
				agentStatusUpdateLogger.log(Level.INFO, "No existing entries in MANAGEDCOMPUTERTOERRCODE table.");
			}
		}catch(DataAccessException dae){
			agentStatusUpdateLogger.log(Level.SEVERE,"Data Access Exception when retrieving SSLError from MANAGEDCOMPUTERTOERRCODE",dae);
		}catch(Exception e){
			agentStatusUpdateLogger.log(Level.SEVERE,"Exception when retrieving SSLError from MANAGEDCOMPUTERTOERRCODE",e);
		}
		//Comparing the Resource ID from existing entries and resource Id from the ErrorMap
		if(!existingTableResourceIdEntries.isEmpty()){
			long startTime = System.currentTimeMillis();
			try {
				RelationalAPI.getInstance().truncateTable("AgentSSLErrorTemp");
				//Error codes of resources already in the table are staged in the temp table
				BulkLoad updateLoad = new BulkLoad("AgentSSLErrorTemp");
				// The whole loop is in one try, so a load failure stops further staging, yet the
				// update and delete below still run on the rows already flushed.
				try{
					// .If a non-zero error code is absent in defined AgentConstants.SSL_ERROR_SET,
					//  it is only logged and dropped
					for(Long resourceId : existingTableResourceIdEntries){
						// Only ids reported in this batch are touched; existing rows for resources
						// that were not reported stay as they are.
						if(resourceIdSetFromErrorMap.contains(resourceId)){
							Integer errorCode = (Integer)sslErrorMap.get(resourceId);
							int errCodeValue = errorCode.intValue();
							//Validating errorcode 
							if(definedSSLErrorCodes.contains(errorCode) || (errCodeValue == 0)){
								// Zero is staged as well, so the delete below can find errors that
								// have been resolved.
								updateLoad.setLong("RESOURCE_ID",resourceId);
								updateLoad.setInt("ERROR_CODE",errorCode);
								// 52 is the same OPERATION_TYPE that the insert step writes for
								// new rows.
								updateLoad.setInt("OPERATION_TYPE",52);
								updateLoad.flush();
								// The id is removed in both branches, so a resource that already
								// has a row is never bulk-inserted later, even when its new code
								// is rejected.
								resourceIdSetFromErrorMap.remove(resourceId);
							}else{
								resourceIdSetFromErrorMap.remove(resourceId);
								agentStatusUpdateLogger.log(Level.INFO,"Invalid:"+errorCode+", received from resourceId: "+resourceId);
							}
						}
					}
				}
				catch(IOException e){
					agentStatusUpdateLogger.log(Level.SEVERE,"IOException during BulkLoad into AGENTSSLERRORTEMP: ",e);
				}
				catch(SQLException e){
					agentStatusUpdateLogger.log(Level.SEVERE,"SQLException during BulkLoad into AGENTSSLERRORTEMP: ",e);
				}
				catch(Exception e){
					agentStatusUpdateLogger.log(Level.SEVERE,"Exception during BulkLoad into AGENTSSLERRORTEMP: ",e);
				}finally{
					if(null != updateLoad){
						updateLoad.close();
					}
				}
				long bulkUpdateEndTime = System.currentTimeMillis();
				long totalTime = bulkUpdateEndTime - startTime;
				agentStatusUpdateLogger.log(Level.INFO, "----Total Time taken for bulkload in AGENTSSLERRORTEMP----> "+totalTime);
				//UPDATE query to update the error code from AgentSSLErrorTemp to ManagedComputerToErrCode
				UpdateQuery updateSSLError=new UpdateQueryImpl("ManagedComputerToErrCode");
				Join updateJoin=new Join("ManagedComputerToErrCode","AgentSSLErrorTemp", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
				updateSSLError.addJoin(updateJoin);
				//error entries which are not 0 are updated in MANAGEDCOMPUTERTOERRCODE table.
				Criteria tempTableErrorNotZero = new Criteria(new Column("AgentSSLErrorTemp","ERROR_CODE"), 0, QueryConstants.NOT_EQUAL);
				updateSSLError.setCriteria(tempTableErrorNotZero);
				updateSSLError.setUpdateColumn("ERROR_CODE",Column.getColumn("AgentSSLErrorTemp", "ERROR_CODE"));
				updateSSLError.setUpdateColumn("OPERATION_TYPE",Column.getColumn("AgentSSLErrorTemp", "OPERATION_TYPE"));
				// Every updated row gets the time at which staging finished.
				updateSSLError.setUpdateColumn("DB_UPDATED_TIME",bulkUpdateEndTime);
				SyMUtil.getPersistence().update(updateSSLError);
				long updateEndTime = System.currentTimeMillis();
				totalTime = updateEndTime - bulkUpdateEndTime;
				agentStatusUpdateLogger.log(Level.INFO, "----Total Time taken for UPDATING existing SSLError to MCErrorCode----> "+totalTime);
				//Deleting resolved SSL Errors
				DeleteQuery deleteZeroError = new DeleteQueryImpl("ManagedComputerToErrCode");
				Join deleteJoin=new Join("ManagedComputerToErrCode","AgentSSLErrorTemp", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
				deleteZeroError.addJoin(deleteJoin);
				// A row is deleted only when the new code is 0 and the stored code is an SSL one,
				// so a zero report leaves rows holding other error codes in place.
				Criteria tempTableErrorIsZero = new Criteria(new Column("AgentSSLErrorTemp","ERROR_CODE"), 0, QueryConstants.EQUAL);
				Criteria McErrorTableHasSSL = new Criteria(new Column("ManagedComputerToErrCode","ERROR_CODE"), definedSSLErrorCodes.toArray(),QueryConstants.IN);
				Criteria tempErrorIsZeroAndMcErrorIsSsl = tempTableErrorIsZero.and(McErrorTableHasSSL);
				deleteZeroError.setCriteria(tempErrorIsZeroAndMcErrorIsSsl);
				SyMUtil.getPersistence().delete(deleteZeroError);
				long deleteEndTime = System.currentTimeMillis();
				totalTime = deleteEndTime - updateEndTime;
				agentStatusUpdateLogger.log(Level.INFO, "----Total Time taken for DELETING resolved SSLError to MCErrorCode----> "+totalTime);
				// Emptied after use so the next call's join sees no stale rows.
				RelationalAPI.getInstance().truncateTable("AgentSSLErrorTemp");
			} catch (SQLException ex) {
				agentStatusUpdateLogger.log(Level.SEVERE,"SQLException when updating SSLError to MANAGEDCOMPUTERTOERRCODE",ex);
			} catch (MetaDataException ex) {
				agentStatusUpdateLogger.log(Level.SEVERE,"MetaDataException when updating SSLError to MANAGEDCOMPUTERTOERRCODE ",ex);
			}catch (Exception ex) {
				agentStatusUpdateLogger.log(Level.SEVERE,"Exception when updating SSLError to MANAGEDCOMPUTERTOERRCODE ",ex);
			}
		}
		// Taken once and written as DB_UPDATED_TIME on every inserted row, so all rows from this
		// batch share one timestamp.
		long bulkAddStartTime = System.currentTimeMillis();
		if(!resourceIdSetFromErrorMap.isEmpty()){
			BulkLoad load;
			try {
				load = new BulkLoad("ManagedComputerToErrCode");
				try{
					for(Long resourceId :  resourceIdSetFromErrorMap){
						Integer errorCode = (Integer)sslErrorMap.get(resourceId);
						// Unlike the reconcile step, zero is not accepted here: a resource with no
						// row and no error gets no row, and codes outside the set are skipped
						// without being logged.
						if(definedSSLErrorCodes.contains(errorCode)){
							load.setLong("RESOURCE_ID",resourceId);
							load.setInt("ERROR_CODE",errorCode);
							load.setInt("OPERATION_TYPE",52);
							load.setLong("DB_UPDATED_TIME",bulkAddStartTime);
							load.flush();	
						}
					}
				}
				catch(IOException e){
					agentStatusUpdateLogger.log(Level.SEVERE,"IOException during bulkAdd of SSLError: ",e);
				}
				catch(SQLException e){
					agentStatusUpdateLogger.log(Level.SEVERE,"SQLException during bulkAdd of SSLError: ",e);
				}
				catch(Exception e){
					agentStatusUpdateLogger.log(Level.SEVERE,"Exception during bulkAdd of SSLError: ",e);
				}finally{
					if(null != load){
						load.close(); 
					}
				}
				long bulkAddEndTime = System.currentTimeMillis();
				long totalAddTime = bulkAddEndTime - bulkAddStartTime;
				agentStatusUpdateLogger.log(Level.INFO, "----Total Time taken for ADDING new SSLError to MCErrorCode----> "+totalAddTime);
			} catch (SQLException ex) {
				agentStatusUpdateLogger.log(Level.SEVERE,"SQLException during bulk Load of SSLError: ",ex);
			} catch (MetaDataException ex) {
				agentStatusUpdateLogger.log(Level.SEVERE,"MetaDataException during bulk Load of SSLError: ",ex);
			}catch (Exception e) {
				agentStatusUpdateLogger.log(Level.SEVERE,"Exception during bulk Load of SSLError: ",e);
			}
		}else{
			agentStatusUpdateLogger.log(Level.INFO,"No new SSLError codes to add to MCErrorCode ");
		}
	}
}
