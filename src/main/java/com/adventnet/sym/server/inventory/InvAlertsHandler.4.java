package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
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
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds inventory alert queries and writes per audit, customer and technician summary rows for
 * scan status, software and hardware alerts.
 */
public class InvAlertsHandler implements SdpRequestConstants 
{
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAlertsHandler";
    
    /**
     * Returns "-" when the agent has no contact row. Returns "--" when no InvSystemUsers caption
     * for the computer contains the logged on user value, and the value itself otherwise.
     */
    public String getLoggedOnUsers(Long resID)throws DataAccessException{
    	String loggedOnUsers="-";
    	Column resIdCol = Column.getColumn("AgentContact", "RESOURCE_ID");
    	Column loggedOnUsersCol = Column.getColumn("AgentContact", "LOGGED_ON_USERS");
    	Criteria c=new Criteria(resIdCol,resID,QueryConstants.EQUAL);
        SelectQueryImpl sq = new SelectQueryImpl(new Table("AgentContact"));
    	sq.addSelectColumn(loggedOnUsersCol);
    	sq.addSelectColumn(resIdCol);
    	sq.setCriteria(c);
		DataObject dObj=DataAccess.get(sq);
        if(dObj != null && ! dObj.isEmpty()) {
	            Row row = dObj.getFirstRow("AgentContact");
	            if(row != null) {
	            	loggedOnUsers = row.get("LOGGED_ON_USERS").toString();
	            }
        }
        // Runs even when no contact row was found, in which case it searches for captions
        // containing "-".
        DataObject dataObject = DataAccess.get("InvSystemUsers",
        		new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"), resID, QueryConstants.EQUAL).and
        		(new Criteria(Column.getColumn("InvSystemUsers", "CAPTION"), "*" + loggedOnUsers + "*", QueryConstants.LIKE,false)));
        if(dataObject.isEmpty()){
        	return "--";
        }
		return loggedOnUsers;
    }
    
    
    
    /**
     * return the select query fired for acquiring software alert data
     * @param auditID
     * @param operType
     * @throws Exception
     */
    private SelectQuery getSWAlertQuery(Long auditID, int operType, Long customerID, Long technicianID, Long resID, List validSoftwareList) throws Exception {
        try {
            //the select query will look like this :-        
        /* select INVAUDITHISTORY.COMPUTER_ID,INVCOMPUTER.CAPTION,INVSW.SOFTWARE_NAME,INVSW.SOFTWARE_VERSION,
         * INVSW.IS_USAGE_PROHIBITED,RESOURCE.DOMAIN_NETBIOS_NAME,INVSW.CUSTOMER_ID,INVSW.SW_TYPE,INVSW.SOFTWARE_ID
          from INVAUDITHISTORY INNER JOIN INVSWAUDITHISTORY ON
          INVAUDITHISTORY.INV_AUDIT_HISTORY_ID=INVSWAUDITHISTORY.INV_AUDIT_HISTORY_ID INNER JOIN INVCOMPUTER ON
          INVAUDITHISTORY.COMPUTER_ID=INVCOMPUTER.COMPUTER_ID inner join INVSW on INVSWAUDITHISTORY.SOFTWARE_ID=INVSW.SOFTWARE_ID
          left join RESOURCE on INVCOMPUTER.COMPUTER_ID=RESOURCE.RESOURCE_ID where INVAUDITHISTORY.AUDIT_ID = 1 and INVAUDITHISTORY.OPERATION_TYPE = 1
          and RESOURCE.CUSTOMER_ID = 1 and user check... and resource check . and sw_family != 2
          and sw id is in our collection
          */
            
            Column col1 = Column.getColumn("InvAuditHistory", "AUDIT_ID");
            Criteria crit1 = new Criteria(col1, auditID,QueryConstants.EQUAL);
            Column col2 = Column.getColumn("InvAuditHistory", "OPERATION_TYPE");
            Criteria crit2 = new Criteria(col2,new Integer(operType),QueryConstants.EQUAL);
            Criteria criteria  = crit1.and(crit2);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));
            
            String id1 = "INV_AUDIT_HISTORY_ID";
            String id2 = "SOFTWARE_ID";
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            query.addJoin(new Join("InvAuditHistory","InvSWAuditHistory",new String[]{id1},new String[]{id1},Join.INNER_JOIN));
            query.addJoin(new Join("InvAuditHistory","InvComputer",new String[]{"COMPUTER_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("InvSWAuditHistory","InvSW",new String[]{id2},new String[]{id2},Join.INNER_JOIN));
            query.addJoin(new Join("InvComputer","Resource",new String[]{"COMPUTER_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
            
            // The nine select columns are read by position in getSWAlertData, which reorders them,
            // so adding, removing or moving a column here shifts every value it builds.
            query.addSelectColumn(Column.getColumn("InvAuditHistory","COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("InvComputer","CAPTION"));
            query.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION"));
            query.addSelectColumn(Column.getColumn("InvSW","IS_USAGE_PROHIBITED"));
            query.addSelectColumn(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW","CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("InvSW","SW_TYPE"));
            query.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_ID"));
            
            boolean isAdmin=InvDBUtil.isUserManagingAllComputers(technicianID);
            // A null technician or one managing all computers sees every computer of the customer.
            // Any other technician is limited by an inner join to computers mapped to their login.
            if(technicianID != null && !isAdmin)
            {
                query.addJoin(new Join("Resource","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"),technicianID,QueryConstants.EQUAL));
            }

            if(resID!=null){
                criteria = criteria.and(new Criteria(Column.getColumn("Resource","RESOURCE_ID"),resID,QueryConstants.EQUAL));
            }
            //for sw_id
            criteria = criteria.and(new Criteria(Column.getColumn("InvSWAuditHistory","SOFTWARE_ID"),validSoftwareList.toArray(),QueryConstants.IN));
            //exclude sw_family 2
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW","SW_FAMILY"),Integer.valueOf(2),QueryConstants.NOT_EQUAL));

            query.setCriteria(criteria);
            return query;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
    
    
    /**
     * return the list containing details of the software's to be displayed in the software alert.
     * @param query
     * @throws Exception
     */
    public List getSWAlertData(SelectQuery query) throws Exception
    {
        String sourceMethod = "getSWAlertData";
        
        try
        {
            //the list shld look like :-
            /*
             *  arraylist contains multiple objects, each object being an array containing the following fields in the following order
             *  compID,compName,softName,isUsageProhibited,domainName,softVersion,custID,sw_type,softID
             */
            
            
            List arrList = new ArrayList();
            RelationalAPI relapi = RelationalAPI.getInstance();
            
            
            Connection conn = null;
            try
            {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(query,conn);
                while(ds.next())
                {
                    Object[] value = new Object[9];
                    value[0] = ds.getValue(1);
                    value[1] = ds.getValue(2);
                    value[2] = ds.getValue(3);
                    // Result positions are not taken in select order: slot 3 takes column 5 (usage
                    // prohibited), slot 4 takes column 6 (domain) and slot 5 takes column 4
                    // (version).
                    value[3] = ds.getValue(5);
                    value[4] = ds.getValue(6);
                    value[5] = ds.getValue(4);
                    value[6] = ds.getValue(7);
                    value[7] = ds.getValue(8);
                    value[8] = ds.getValue(9);
                    
                    arrList.add(value);
                }
                ds.close();
            }
            catch(Exception ex)
            {
                throw ex;
            }
            finally
            {
                // Errors on close are only logged, so the result or the original exception from
                // the query is what reaches the caller.
                try
                {
                    if(conn!=null)
                        conn.close();
                }
                catch(Exception ex)
                {
                    logger.log(Level.SEVERE," Exception while closing conneciton ",ex);
                }
            }
            return arrList;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
    
    /**
     * this method will return a list of domain names for the current audited interval
     * @param auditID
     * @param customerID
     * @throws Exception
     */
    
    private List getDomainsInCurrAudit(Long auditID, Long customerID, Long technicianID) throws Exception
    {
        String sourceMethod = "getDomainsInCurrAudit";
        try
        {
            Column col = Column.getColumn("InvAuditToComputerRel", "AUDIT_ID");
            Criteria crit = new Criteria(col,auditID,QueryConstants.EQUAL);
            crit= crit.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));
             
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditToComputerRel"));
            query.addJoin(new Join("InvAuditToComputerRel","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            query.addSelectColumn((new Column("Resource","DOMAIN_NETBIOS_NAME")).distinct());
            
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            
            if(technicianID != null && !isAdmin)
            {
                query.addJoin(new Join("Resource","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
                crit = crit.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"),technicianID,QueryConstants.EQUAL));
            }
            query.setCriteria(crit);
             
            List lisDomains = new ArrayList();
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try
            {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(query,conn);
                while(ds.next())
                {
                    // The cast assumes DOMAIN_NETBIOS_NAME is returned as a String.
                    lisDomains.add((String)ds.getValue(1));
                }
                ds.close();
            }
            catch(Exception ex)
            {
                throw ex;
            }
            finally
            {
                try
                {
                    if(conn!=null)
                        conn.close();
                }
                catch(Exception ex)
                {
                    logger.log(Level.SEVERE," Exception while closing conneciton ",ex);
                }
            }
            return lisDomains;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
        
    //alert summarisation for one audit
    public void summarizeAlerts(Long taskID, String domainName, Row auditIDRow, boolean isNotify, Long customerID, Long technicianID, Long mailAlertTime) throws SyMException {
        String sourceMethod = "summarizeAlerts";
        try {
            // auditIDRow must hold a Long AUDIT_ID, or the cast fails before any summary is
            // written.
            Long auditID = (Long)auditIDRow.get("AUDIT_ID");
            
            SyMLogger.debug(logger,sourceClass,sourceMethod,"Audit Row : " + auditIDRow);
			//generate summary of not done, success, failed
			summarizeClientScan(domainName,auditID,customerID,technicianID);
            		           
  		 	// mailAlertTime is only logged and is not passed to any summary.
  		 	SyMLogger.info(logger,sourceClass,sourceMethod,"Mail Alert Time to Summarize : "+mailAlertTime);
		     //summarize prohibited software
            summarizeProhibitedSW(taskID,domainName,auditID,customerID,technicianID);

			//summarize newly detected software
			summarizeNewlyDetectedSW(auditID,domainName,customerID,technicianID);
			
			//summarize newly detected hardware
            summarizeNewlyDetectedHW(auditID,domainName,customerID,technicianID);
			
			//summarize newly installed software
			summarizeNewlyInstalledSW(domainName,auditID,customerID,technicianID);
        } catch(SyMException ex) {
            SyMLogger.error( logger, sourceClass, sourceMethod, "Caught Exception while generating Summary alerts : ", ex);
            throw new SyMException( 1001, ex);
        }
    }
    
    /**
     * clears out the summary table entries of the given customer (and technician, where the table is per technician)
     * @param customerID
     * @param technicianID
     * @throws SyMException
     */
    private void clearSummaryAlerts(Long customerID, Long technicianID) throws SyMException {
        try {
			// Scan summary and per-technician tables are cleared only for this technician, while
			// the unlicensed and expired licence tables are cleared for the whole customer.
			deleteTableEntries("InvCustTechScanSummary",customerID,technicianID);

			//clear out unlicensed alert software summary
			deleteTableEntries("InvCustTechUnderLicSWAlert",customerID,null);

			//clear out expired alert software summary
			deleteTableEntries("InvCustTechExpiredLicAlert",customerID,null);
          
           //clear out data of table InvCustTechPSWSummary
           deleteTableEntries("InvCustTechPSWSummary",customerID,technicianID);
        
			//clear out data of table InvCustTechNewlyDetectedSW
			deleteTableEntries("InvCustTechNewlyDetectedSW",customerID,technicianID);
        
			//clear out data of table InvCustTechNewlyIdentifiedHW
			deleteTableEntries("InvCustTechNewlyIdentifiedHW",customerID,technicianID);

			//clear out data of table InvCustTechRemovedHW
			deleteTableEntries("InvCustTechRemovedHW",customerID,technicianID);

			//clear out data of table InvCustTechNewlyInstalledSW
			deleteTableEntries("InvCustTechNewlyInstalledSW",customerID,technicianID);

          //clear out data of table InvCustTechUnInstalledSW
          deleteTableEntries("InvCustTechUnInstalledSW",customerID,technicianID);
              }
              catch(Exception ex) {
                  SyMLogger.error( logger, sourceClass, "", "Caught Exception while clearing Summary alerts : ", ex);
                  // A failed delete stops the remaining deletes and is rethrown as SyMException
                  // 1001.
                  throw new SyMException( 1001, ex);
              }
    }
    
    private void deleteTableEntries(String tableName, Long customerID, Long technicianID) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName,"CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
			// Without a technician, every row of the customer in the table is deleted; with one,
			// the table must have a TECH_ID column.
			if (technicianID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(tableName,"TECH_ID"),technicianID,QueryConstants.EQUAL));
			}
			SyMLogger.debug(logger,sourceClass,"deleteTableEntries", "Delete Table:"+tableName+" with criteria : "+criteria);
            DataAccess.delete(tableName,criteria);
        }
		catch (Exception ex) {
		   throw ex;
		}
    }

	/**
	 * records the current audit time for the audit id, keeping the previous audit time of the customer's technicians
	 * @param auditID
	 * @param customerID
	 * @param technicianID
	 * @throws SyMException
	 */
	public void populateAuditInterval(Long auditID, Long customerID, Long technicianID) throws SyMException {
		String sourceMethod = "populateAuditInterval";
        try {
                //get the isScheduledScan Value
                boolean isScheduledScan = InvDataPopulator.isScheduledScan(auditID);
                Boolean scheduledScan = Boolean.FALSE;
                if(isScheduledScan){
                	scheduledScan=Boolean.TRUE;
                }
                ArrayList admList=new ArrayList();
				        boolean isAdmin=InvDBUtil.isUserManagingAllComputers(technicianID);
                // A technician who manages all computers shares audit times with every login of
                // that role, so all of them get rows; any other technician gets only their own
                // row.
                if(isAdmin){
                	admList=InvDBUtil.getLoginIDsForAAARoleName("All_Managed_Computer");
                }else{
                	admList.add(technicianID);
                }
				//fetch the latest previous audit time :-
				String lastAuditTime = null;
                SelectQuery query = new SelectQueryImpl(Table.getTable("InvCustTechAuditTimeInt"));
                query.addSelectColumn(Column.getColumn(null, "*"));
                Criteria userCriteria = new Criteria(Column.getColumn("InvCustTechAuditTimeInt", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                userCriteria=userCriteria.and(new Criteria(Column.getColumn("InvCustTechAuditTimeInt", "TECH_ID"),admList.toArray(), QueryConstants.IN));
                query.setCriteria(userCriteria);
                
                // Sorting newest first and keeping one row gives the latest CURR_AUDIT_TIME across
                // all listed technicians. This runs before this audit's rows are written or
                // refreshed.
                SortColumn sortColumn = new SortColumn(Column.getColumn("InvCustTechAuditTimeInt","CURR_AUDIT_TIME_LONG"),false);
                query.addSortColumn(sortColumn);
                query.setRange(new Range(0, 1));
                DataObject oldDObj = SyMUtil.getPersistence().get(query);
                Row oldRow=null;
                if(oldDObj != null && !oldDObj.isEmpty()) {
                	oldRow=oldDObj.getFirstRow("InvCustTechAuditTimeInt");
                	lastAuditTime=(String)oldRow.get("CURR_AUDIT_TIME");
                }
                Row row=null;
                Long time = System.currentTimeMillis();
                Criteria criteria = new Criteria(new Column("InvCustTechAuditTimeInt", "AUDIT_ID"), auditID, QueryConstants.EQUAL);
                criteria=criteria.and(new Criteria(Column.getColumn("InvCustTechAuditTimeInt", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                criteria=criteria.and(new Criteria(Column.getColumn("InvCustTechAuditTimeInt", "TECH_ID"),admList.toArray(), QueryConstants.IN));
                
                DataObject dataObject=SyMUtil.getPersistence().get("InvCustTechAuditTimeInt",criteria);
                 Iterator it=null;
                 Row auditRow=null;

                // If any listed technician already has a row for this audit, only the existing
                // rows get the new current time. No rows are added for the other technicians, and
                // PREV_AUDIT_TIME and IS_SCHEDULED_SCAN stay as they were.
                if(dataObject != null && !dataObject.isEmpty()) {
                    it = dataObject.getRows("InvCustTechAuditTimeInt");
                        if(it != null) {
                            while (it.hasNext()) {
                                auditRow = (Row) it.next();
                                if(auditRow != null) {
                                    auditRow.set("CURR_AUDIT_TIME_LONG", time);
                                    auditRow.set("CURR_AUDIT_TIME", SyMUtil.getDate(time));
                                    dataObject.updateRow(auditRow);
                                }
                            }
                         SyMUtil.getPersistence().update(dataObject);
                        }
                }else {
                    DataObject dobj = SyMUtil.getPersistence().constructDataObject();
                    for(int index = 0; index < admList.size(); index++) {
                        row = new Row("InvCustTechAuditTimeInt");
                        row.set("AUDIT_ID", auditID);
                        row.set("CUSTOMER_ID", customerID);
                        // Converting through the string form accepts any numeric element type in
                        // the list.
                        row.set("TECH_ID", Long.valueOf(admList.get(index).toString()));
                        row.set("IS_SCHEDULED_SCAN", scheduledScan);
                        row.set("CURR_AUDIT_TIME_LONG", time);
                        // PREV_AUDIT_TIME is left unset when no earlier row exists for the
                        // customer and technicians.
                        if(lastAuditTime != null){
                            row.set("PREV_AUDIT_TIME", lastAuditTime);
                        }
                        row.set("CURR_AUDIT_TIME", SyMUtil.getDate(time));
                        dobj.addRow(row);
                    }
                 SyMUtil.getPersistence().update(dobj);
                }
		} catch (Exception ex) {
              SyMLogger.error(logger, sourceClass, sourceMethod, "Caught Exception while populating Audit Interval.", ex);
              throw new SyMException( 1001, ex);
		}
	}
    
 
   
  

	/**
	 * this method is called for a particular audit id to summarize the domain wise scan status count
	 * @param auditID
	 * @param customerID
	 * @param technicianID
	 * @throws SyMException
	 */
	public void summarizeClientScan(String domainName, Long auditID, Long customerID, Long technicianID) throws SyMException {
		//this method will summarize 4 Kinds of Client Scan Messages :-
		//Success, Failure, Not Done, Agent Connection Failed
		String sourceMethod = "summarizeClientScan";
		try {
			//The hash will have the scan status as the key and the count as the value
			HashMap hash = getScanCount(domainName,auditID,customerID, technicianID);
			// Lookups use boxed Integer keys, so they only match if SCAN_STATUS comes back as
			// Integer; the casts also assume the count comes back as Integer.
			Integer successCount = (Integer) hash.get(2);
			Integer failureCount = (Integer) hash.get(0);
			Integer notDoneCount = (Integer) hash.get(-1);
			Integer agentConnFailed = (Integer) hash.get(1);
			//add not done and agent conn failed and call it not done
			if (successCount == null) {
			successCount = 0;
			}
			if (failureCount == null) {
			failureCount = 0;
			}
			if (notDoneCount == null) {
			notDoneCount = 0;
			}
			if (agentConnFailed == null) {
			agentConnFailed = 0;
			}
			// Agent connection failures are reported as not done. With success 5, failed 2, not
			// done 1 and connection failed 3, the row holds not done 4 and total 11.
			notDoneCount += agentConnFailed;
	 
			Integer total = (successCount + failureCount + notDoneCount);
	 
			Row scanSummaryRow = new Row("InvCustTechScanSummary");
			scanSummaryRow.set("CUSTOMER_ID", customerID);
			scanSummaryRow.set("TECH_ID", technicianID);
			scanSummaryRow.set("DOMAIN_NETBIOS_NAME", domainName);
			scanSummaryRow.set("TOTAL_COMPUTERS_COUNT", total);
			scanSummaryRow.set("SCAN_SUCCESS_COUNT", successCount);
			scanSummaryRow.set("SCAN_FAILED_COUNT", failureCount);
			scanSummaryRow.set("SCAN_NOT_DONE_COUNT", notDoneCount);
	 
			DataObject dobj = SyMUtil.getPersistence().constructDataObject();
			dobj.addRow(scanSummaryRow);
			SyMLogger.debug(logger,sourceClass,sourceMethod, "DataObject : "+dobj);
			// This adds a new row on every call and never updates one, so clearSummaryAlerts is
			// what removes rows from earlier runs.
			SyMUtil.getPersistence().add(dobj);
		}
		catch (Exception ex) {
		SyMLogger.error( logger, sourceClass, sourceMethod, "Caught Exception while generating Scan Summary alerts.", ex);
              throw new SyMException( 1001, ex);
		}
	}
	
	/**
	 * Returns scan status mapped to the number of computers with that status for the audit and
	 * domain. The scope criteria and the join to ManagedComputer limit it to managed computers in
	 * scope.
	 */
	private HashMap getScanCount(String domainName, Long auditID, Long customerID, Long technicianID) throws Exception {
		String sourceMethod = "getScanCount";
		try {
            Column col = Column.getColumn("InvAuditToComputerRel", "AUDIT_ID");
			Criteria criteria1 = new Criteria(col,auditID,QueryConstants.EQUAL);

			Column col1 = Column.getColumn("InvAuditToComputerRel","SCAN_STATUS");
			Column col2 = Column.getColumn("Resource","DOMAIN_NETBIOS_NAME");
			Criteria criteria2 = new Criteria(col2,domainName,QueryConstants.EQUAL,false);
			Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
            criteria = criteria.and(criteria1.and(criteria2));
			criteria = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));

			List groupColList = new ArrayList();
			groupColList.add(col1);
			GroupByClause groupByClause = new GroupByClause(groupColList);

			SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditToComputerRel"));
			query.addJoin(new Join("InvAuditToComputerRel","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("Resource","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("InvAuditToComputerRel", "SCAN_STATUS"));
			query.addSelectColumn((new Column("InvAuditToComputerRel","RESOURCE_ID")).count());
      
            boolean isAdmin=InvDBUtil.isUserManagingAllComputers(technicianID);
			
			if(technicianID != null && !isAdmin)
			{
				query.addJoin(new Join("Resource","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
				criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"),technicianID,QueryConstants.EQUAL));
			}

			query.setCriteria(criteria);
			query.setGroupByClause(groupByClause);

			return getKeyValuePairData(query);
		} catch(Exception ex) {
			throw ex;
		}
	}

	/**
	 * Maps the first column of each result row to the second. If a key repeats, the later row
	 * wins.
	 */
	public HashMap getKeyValuePairData(SelectQuery query) throws Exception
	{
		String sourceMethod = "getKeyValuePairData";
        try
        {
			// Builds the SQL text for the debug log on every call, whatever the log level.
			SyMLogger.debug(logger,sourceClass,sourceMethod, "Received query : "+RelationalAPI.getInstance().getSelectSQL(query));
			 HashMap hash = new HashMap();
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			try
			{
				conn = relapi.getConnection();
				DataSet ds = relapi.executeQuery(query,conn);
				while(ds.next())
				{
					Object key = ds.getValue(1);
					Object value = ds.getValue(2);
					hash.put(key,value);
				}
				ds.close();
			}
			catch(Exception ex)
			{
				throw ex;
			}
			finally
			{
				try
				{
					if(conn!=null)
						conn.close();
				}
				catch(Exception ex)
				{
					
					logger.log(Level.SEVERE," Exception while closing conneciton ",ex);
				}
			}
			return hash;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
    
	
}
