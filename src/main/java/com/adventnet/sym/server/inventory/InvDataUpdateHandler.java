/*
 * Tracks each managed computer's inventory scan state in the InvClientScanStatus table and starts
 * scans for chosen computers. setDefaultScanStatus uses isTableAlreadyPopulated to insert a row
 * for each managed computer that has none yet. initiateClientsScan walks a map of resource id to
 * scan type, writes status transitions through populateScanStatus (insert or update), checks the
 * agent's installation status, calls RemoteResourceUtil to run the inventory and records any
 * failure on the row. A boolean that RemoteResourceUtil holds can stop the loop at any computer,
 * and the method resets it to false afterwards. The other public methods are read-only lookups of
 * client names, server name and port, managed computer names and in-progress rows.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.RemoteResourceUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvDataUpdateHandler 
{
	Logger log = Logger.getLogger("InvDataUpdateHandler");
	/**
	 * Every method logs through this "InventoryLog" logger, and sourceClass labels the entries.
	 */
	Logger logger = Logger.getLogger("InventoryLog");
	private InventoryBasePopulator inventoryBasePopulator = null;

    public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator)
    {
    	// The field is assigned only while it is still null, so the first non-null populator
    	// sticks and later calls are ignored.
    	if(this.inventoryBasePopulator == null)
    	{
    		this.inventoryBasePopulator = inventoryBasePopulator;
    	}
    }
    
    private static String sourceClass = "InvDataUpdateHandler";
    
    /**
     * Updates InvClientScanStatus table with default values
     *
     */
    
    public void setDefaultScanStatus()throws SyMException,DataAccessException,Exception
    {
       
        SyMLogger.debug(logger, sourceClass, "setDefaultScanStatus", "Function started");
    	// A single DataObject collects every new row, so all inserts go to persistence in one add
    	// call.
    	DataObject dobj = SyMUtil.getPersistence().constructDataObject();
    	
    	
    	Row row = null;
    	// A null result means SoM is not defined yet. Both null and an empty list leave the table
    	// untouched.
    	List resids = isTableAlreadyPopulated(); 
    	if (resids != null && resids.size() != 0)
    		{
    		for(int i=0;i<resids.size();i++)
    			{
    				row = new Row("InvClientScanStatus");
    				row.set("RESOURCE_ID",resids.get(i));
    				// Only the resource id and update time are set here; every other column is
    				// left unset on the new row.
    				row.set("DB_UPDATED_TIME",System.currentTimeMillis());
    				dobj.addRow(row);
    			}
    		SyMUtil.getPersistence().add(dobj);
    		}
  
        SyMLogger.debug(logger, sourceClass, "setDefaultScanStatus", "Function ended");
    }
    
    
    /**
     * Finds the SoM computers which are not yet present in the table "InvClientScanStatus"
     * 
     * @return resource ids of the computers to be added, or null if SoM is not defined yet
     */
    
    private List isTableAlreadyPopulated()throws SyMException,DataAccessException,Exception
    {
        
        SyMLogger.debug(logger, sourceClass, "isTableAlreadyPopulated", "Function started");
    	Table table = Table.getTable("InvClientScanStatus");
        SelectQuery query = new SelectQueryImpl(table);
        // Reads the whole table, because each stored RESOURCE_ID is needed for the comparison
        // below.
        query.addSelectColumn(Column.getColumn(null,"*"));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        List resids = new ArrayList();
        List somresids = SoMUtil.getInstance().getManagedComputerResourceIDs((Criteria)null);
        // Null is returned instead of an empty list so the caller can tell "SoM not defined" apart
        // from "nothing to add".
        if(somresids == null)
        {
        	SyMLogger.warning(logger, sourceClass, "isTableAlreadyPopulated", "SoM not defined yet!!");
        	return null;
        }   
        List invresids = new ArrayList();
        SyMLogger.debug(logger, sourceClass, "isTableAlreadyPopulated", "SoM computers resids : "+somresids);
        Long somresid;
        Long invresid;
        Row row;
        Iterator iter = dobj.getRows("InvClientScanStatus");
        while(iter.hasNext())
        {
        	row = (Row)iter.next();
        	invresids.add((Long)row.get("RESOURCE_ID"));
        }
        SyMLogger.debug(logger, sourceClass, "isTableAlreadyPopulated", "InvScanStatus resids : "+invresids);
        // With a non-empty table, only managed ids missing from it are kept. For example, SoM ids
        // [5, 7, 9] and stored ids [7] return [5, 9]. An empty table returns every SoM id, and an
        // empty SoM list returns an empty list.
        if(invresids.size()>0 && somresids.size()>0)
        {
        for(int index = 0;index < somresids.size(); index++)
        {
        	boolean bPresent = false;
            somresid = (Long)somresids.get(index);
            for(int i=0; i<invresids.size();i++)
            {
            	invresid = (Long)invresids.get(i);
            	// Compares primitive long values, so two distinct Long objects holding the same id
            	// still match.
            	if(invresid.longValue() == somresid.longValue())
            	{
            		bPresent = true;
            		break;
            	}
            }
            if(!bPresent)
            {
            	resids.add(somresid);
            }
        }
        }
        else
        {
        	for(int i=0;i<somresids.size();i++)
        	{
        		resids.add(somresids.get(i));
        	}
        }
        SyMLogger.debug(logger, sourceClass, "isTableAlreadyPopulated", "Returned resids : "+resids);
        SyMLogger.debug(logger, sourceClass, "isTableAlreadyPopulated","Function started");
        return resids;
    }
   
	/**
	 * Issues commands to initiate inventory for the given computers.
	 *
	 * @param auditID audit id of the scan
	 * @param clientsList map of computer resource id to scan type
	 * @param actionToCall action passed on to the inventory execution
	 * @return false if the list is empty, otherwise true
	 */

	public boolean initiateClientsScan(Long auditID, HashMap clientsList, int actionToCall)throws SyMException,DataAccessException,Exception
	{
    	String sourceMethod = "initiateClientsScan";
		SyMLogger.info(logger, sourceClass, sourceMethod,"initiateClientsScan is called.");
		// An empty map returns false at once, before the shared scan-stop flag is read or reset.
		if(clientsList.size() <=0)
		{
			SyMLogger.warning(logger, sourceClass, sourceMethod, "List is empty. No computers present.");
			return false;
		}
    	String strResponse = null;
    	try {
	    	int nRequestCount = 0;
	    	
	    	String errorMessage = null;
			Set keys = clientsList.keySet();
			Iterator keyIte = keys.iterator();
	    	
			if(keyIte != null)
	    	{
	    		while(keyIte.hasNext())
	    		{
					boolean executed=false;
					boolean scanLoged = false;
					Long resid = (Long)keyIte.next();
					// Each map value must be an Integer; any other type makes this cast throw
					// before any status is written.
					int scanType = ((Integer)clientsList.get(resid)).intValue();
					// One Row per computer is reused for every status transition, so each later
					// populateScanStatus call sends the overwritten fields for the same resource.
					Row row = new Row("InvClientScanStatus");
	
	    			// Checked again before every computer. Once it reads true, the remaining
	    			// computers are skipped, every row still at SCAN_STATUS 1 is marked failed and
	    			// the loop ends.
	    			if(!RemoteResourceUtil.getInstance().getInventoryScanStatus())
	    			{
	    				if(resid == null)
	    				{
	    					SyMLogger.warning(logger, sourceClass, sourceMethod, "Client computers list : "+clientsList);
	    					SyMLogger.warning(logger, sourceClass, sourceMethod, "Client computer in the list at index " + resid + " is null.");
	    					continue;
	    				}
	    		   		
	    				try {
	    					// Clears any earlier scan error for this computer before the new
	    					// attempt records its own outcome.
	    					InvDBUtil.deleteScanError(resid);
	    					// Demo mode only simulates a scan. It writes status 1, waits three
	    					// seconds, writes status 2 with start and end set to now, and
	    					// refreshes the current audit's time. No inventory executable is run.
	    					if(ApiFactoryProvider.getDemoUtilAPI().isDemoMode())
	    					{
	    						 //START SCANNING
	    						row.set("RESOURCE_ID",resid);
	    						row.set("PROCESS_START_TIME",System.currentTimeMillis());
	    						row.set("SCAN_STATUS",new Integer(1));
	    						row.set("REMARKS","dc.inventory.remark.db.scanning_inprogress");
	    						row.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.inventory.remark.db.scanning_inprogress", null));
	    						populateScanStatus(row);
	    						Thread.sleep(3000);
	    						
	    						 //SCANNING COMPLETED 
	    						row.set("RESOURCE_ID",resid);
	    						row.set("PROCESS_START_TIME",System.currentTimeMillis());
	    						row.set("PROCESS_END_TIME",System.currentTimeMillis());
	    						row.set("SCAN_STATUS",new Integer(2));
	    						row.set("REMARKS","dc.inventory.remark.db.scanning_completed");
	    						row.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.inventory.remark.db.scanning_completed", null));
	    						populateScanStatus(row);
	    						updateLastScanStaus(resid);
	    					}
	    					else
	    					{
	    					//take inventory
	    					row.set("RESOURCE_ID",resid);
	    					row.set("PROCESS_START_TIME",System.currentTimeMillis());
	    					// -1 marks the end time as unset. populateScanStatus then keeps an
	    					// existing row's stored end time, while a newly inserted row stores
	    					// -1.
	    					row.set("PROCESS_END_TIME",new Long(-1));
	    					row.set("SCAN_STATUS",new Integer(1));
	    					row.set("REMARKS","dc.common.SCANNING_INITIATED");
	    					row.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.common.SCANNING_INITIATED", null));
	    					
	    					// A failure to record "initiated" is only logged, so the scan itself
	    					// is still attempted.
	    					try {
	    					populateScanStatus(row);
	    					}catch(Exception ex)
	    					{
	    						SyMLogger.error(logger, sourceClass, sourceMethod,"Error in populating scan status for computer : "+ resid + " Exception occured is : \n" , ex);
	    					}
	    					try {
	    						// If the device is not a managed computer no need to take Inventory
	    						boolean agentInstalled = isAgentInstalled(resid);
	    						if(agentInstalled)
	    						{
	    							Hashtable applicationDetailHash = new Hashtable();
	    							applicationDetailHash.put("RESOURCE_ID",resid);
	    							applicationDetailHash.put("OPERATION_TYPE",new Integer(99));
	    							// executed holds the result of the remote call. If the call
	    							// throws, the catch below sets the row's failure status.
	    							executed = RemoteResourceUtil.getInstance().executeInventoryExe(resid,auditID,scanType,actionToCall);
	    						}
	    						else
	    						{ 
	    							errorMessage = "AGENT_NOT_INSTALLED";//No I18N
	    							// Status -1 records that the agent is missing, and the end
	    							// time is set to now because no scan will follow.
	    							row.set("SCAN_STATUS",new Integer(-1));
	    							row.set("PROCESS_END_TIME",System.currentTimeMillis());
	    							row.set("REMARKS","dc.common.AGENT_NOT_INSTALLED");
	    							row.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish("dc.common.AGENT_NOT_INSTALLED", null));
	    							try {
	    							populateScanStatus(row);
	    							InvAuditPopulator.updateAuditToComputerRel(auditID,resid, new Integer(0));
	    							// Only for scan type 1, and only when the pre-scan is recorded
	    							// as failed, are the scan parameters refreshed with these
	    							// fixed arguments.
	    							if(scanType ==1 && InvDBUtil.isPreScanFailed(resid))
	    							{
	    								InventoryDataPopulator.getInstance().updateScanParams(InventoryDataPopulator.computerName, InventoryDataPopulator.domainName, resid, 1, false, 0, 0, true, true , false);
	    							}
	    							}catch ( Exception exp)
	    							{
	    								SyMLogger.error(logger, sourceClass, sourceMethod,"Error in populating scan status for computer : "+ resid + " Exception occured is : \n" , exp); 
	    							}
	    						}
	    					}
	    					catch(Exception ex)
	    					{
	    						SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured. Scanning cannot be initiated for client : "+resid+"\n" , ex);
	    						// The exception message doubles as the remark key. A null message
	    						// falls back to toString so the remark is never null.
	    						strResponse = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
	    						
	    						// Chooses the status from the message.
	    						// "dc.common.AGENT_NOT_REACHABLE" gives 4, and any other failure
	    						// gives 0.
	    						if(strResponse.equals("dc.common.AGENT_NOT_REACHABLE"))
	    						{
	    							row.set("SCAN_STATUS",Integer.valueOf(4));								
	    						}
	    						else
	    						{
	    							row.set("SCAN_STATUS",Integer.valueOf(0));
	    						}
	    						
	    						row.set("PROCESS_END_TIME",System.currentTimeMillis());
	    						row.set("REMARKS",strResponse);
	    						row.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(strResponse, null));
	    						
	    						try {
	    						populateScanStatus(row);
	    						InvAuditPopulator.updateAuditToComputerRel(auditID,resid, new Integer(0));
	    						if(scanType ==1 && InvDBUtil.isPreScanFailed(resid))
	    						{
	    							InventoryDataPopulator.getInstance().updateScanParams(InventoryDataPopulator.computerName, InventoryDataPopulator.domainName, resid, 1, false, 0, 0, true, true , false);
	    						}
	    						}catch ( Exception exp)
	    						{
	    							SyMLogger.error(logger, sourceClass, sourceMethod,"Error in populating scan status for computer : "+ resid + " Exception occured is : \n" , exp); 
	    						}
	    						errorMessage = strResponse;
	    						ArrayList<Long> computerList = new ArrayList<Long>();
	    						computerList.add(resid);
	    						// Removes the failed computer from InvModernMgmtUtil's
	    						// scan-by-server list.
	    						InvModernMgmtUtil.removeFromInvScanByServerList(computerList);
	    					}
	    					
	    					// Throttles requests in the non-demo path. Successes and failures both
	    					// count, so with 25 computers it pauses ten seconds after the 10th and
	    					// 20th. Computers with a null id, or whose exception reaches the outer
	    					// catch, are not counted.
	    					nRequestCount = nRequestCount+1;
	    					if(nRequestCount == 10)
	    					{
	    						Thread.sleep(10000);
	    						nRequestCount =0;
	    					}
	    					}
	    				}
	    				catch(Exception ex)
	    				{
	    					// Catches errors not handled inside, such as from deleteScanError or
	    					// the demo path. Their message becomes errorMessage for the
	    					// integration log below.
	    					SyMLogger.error(logger, sourceClass, sourceMethod,"Error while initiating scan for computer : "+resid+"Exception ooccured is : \n" , ex);
	    					errorMessage = ex.getMessage();
	    				}
	    			
	    				// SDP integration access log
					   if(SolutionUtil.getInstance().isIntegrationMode() || SolutionUtil.getInstance().isAEIntegrationMode())
	    				{
						   try{
							      if(!executed)
								  {
								  SDPInvDataPopulator.getInstance().setSdpAccessLog(4, String.valueOf(resid), String.valueOf(auditID), String.valueOf(scanType), errorMessage);
								  }
							  else
							  {
							  SDPInvDataPopulator.getInstance().setSdpAccessLog(1, String.valueOf(resid), String.valueOf(auditID), String.valueOf(scanType),null);
							  }
						      
						   }catch(Exception exp)
						   {
                               // Logging failures go to a separate logger and never stop the loop.
                               Logger.getLogger("SDPIntegrationLogger").log(Level.WARNING, "Exception while SDPLogger updation : ", exp);	    		 
						   }
	    				}
	    			}
	    			else
	    			{
	    				// SCAN_STATUS 1 is the in-progress state written when a scan starts, so
	    				// all such rows are moved to failed.
	    				Criteria scanStatusCriteria = new Criteria(Column.getColumn("InvClientScanStatus","SCAN_STATUS"),new Integer(1),QueryConstants.EQUAL);
	    				new InvUtil().updateScanStatusToFail(scanStatusCriteria);
	    				break;
	    			}
	    		}
	    	}
	    	
	    	// Runs when the loop finishes or breaks. An exception that reaches the outer catch
	    	// skips this reset.
	    	RemoteResourceUtil.getInstance().setInvetoryScanStatus(false);
    	}
    	catch(Exception ex)
    	{
    		SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured.",ex);
    	}
    	// Returns true whether every computer succeeded, failed or was skipped by the stop flag.
    	// Only an empty map gives false.
    	return true;
    }
	
	   // Checks whether the agent is installed in the computer
	   
	   private boolean isAgentInstalled(Long resid)
	   {
		   // Defaults to installed, so a computer with no ManagedComputer row counts as having an
		   // agent.
		   boolean installed = true;
		   Criteria criteria =   new  Criteria(Column.getColumn("ManagedComputer","RESOURCE_ID"),resid,QueryConstants.EQUAL);
		   try {
			DataObject dobj = SyMUtil.getPersistence().get("ManagedComputer",criteria);
			if(!dobj.isEmpty())
				{
				// Example: a stored status of 21 returns false, and 22 keeps true.
				int status = (Integer)dobj.getFirstValue("ManagedComputer","INSTALLATION_STATUS");
				// 22 : agent installed
				if(status != 22)
					installed = false;
				}
		} catch (DataAccessException e) {
				// A failed lookup is treated as installed, which lets the scan proceed.
				return true;
				
		}
		return installed;
   }
    
    /**
     * Updates the scan status table for clients
     * 
     * @param row InvClientScanStatus row
     */
    
    private void populateScanStatus(Row row)throws SyMException,DataAccessException,Exception
    {
    	
    	String sourceMethod = "populateScanStatus";
    	SyMLogger.debug(logger, sourceClass, sourceMethod,"Function called!!");
        Table table = Table.getTable("InvClientScanStatus");
        Column col = Column.getColumn("InvClientScanStatus","RESOURCE_ID");
        // The row must carry a Long RESOURCE_ID, which selects the existing scan status row, if
        // there is one.
        Criteria cri = new Criteria(col,(Long)row.get("RESOURCE_ID"),QueryConstants.EQUAL);
        SyMLogger.debug(logger, sourceClass, sourceMethod,"Criteria "+cri);

        SelectQuery query = new SelectQueryImpl(table);
        query.addSelectColumn(Column.getColumn(null,"*"));
        query.setCriteria(cri);
        DataObject dobj = SyMUtil.getPersistence().get(query);
        SyMLogger.debug(logger, sourceClass, sourceMethod,"DataObject retrieved : "+dobj );
        // No stored row means an insert. The caller's row is added as is, with DB_UPDATED_TIME set
        // to now.
        if(dobj.isEmpty())
        {
        	row.set("DB_UPDATED_TIME",System.currentTimeMillis());
            dobj.addRow(row);
            synchronized (dobj)
            {
            	  SyMUtil.getPersistence().add(dobj);
            }
      
            SyMLogger.info(logger, sourceClass, sourceMethod,"Row added to DB : "+ row);
        }
        else
        {
            // Otherwise only the first matching row is updated, by copying the status, start time,
            // remarks and English remarks from the caller's row.
            Row dbRow = dobj.getRow("InvClientScanStatus");
            dbRow.set("SCAN_STATUS",row.get("SCAN_STATUS"));
            dbRow.set("PROCESS_START_TIME",row.get("PROCESS_START_TIME"));
            Long processEndTime=(Long) row.get("PROCESS_END_TIME");
            // an unset end time (null or -1) keeps the stored value
            if(processEndTime != null && processEndTime!=-1){
            	dbRow.set("PROCESS_END_TIME",processEndTime);	
            }
            dbRow.set("REMARKS",row.get("REMARKS"));
            dbRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
            dbRow.set("REMARKS_EN", row.get("REMARKS_EN"));
            dobj.updateRow(dbRow);
            synchronized (dobj)
            {
                 SyMUtil.getPersistence().update(dobj);
            }
            SyMLogger.info(logger, sourceClass, sourceMethod,"Updated DB with row : "+dbRow);
        }
        
        SyMLogger.debug(logger, sourceClass, sourceMethod,"Function ended!!");
     
    }
    
    
    /**
     * Updates the audit time of the computer's current audit in the InvAudit table.
     * @param resid
     * @throws DataAccessException
     * @throws Exception
     */
    
    private void updateLastScanStaus(Long resid)throws DataAccessException,Exception
    {
     String sourceMethod = "updateLastScanStaus";
     SyMLogger.debug(logger, sourceClass, sourceMethod,"Function called!!");
     DataObject dobj;
     
      Column col = Column.getColumn("InvCurrentAudit","RESOURCE_ID");
      Criteria crit = new Criteria(col,(Object)resid,QueryConstants.EQUAL);
      SelectQuery query = new SelectQueryImpl(Table.getTable("InvAudit"));
      // Joins on AUDIT_ID, so the InvAudit row found is the one InvCurrentAudit links to this
      // resource.
      query.addJoin(new Join("InvAudit","InvCurrentAudit",new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},Join.INNER_JOIN));
      query.addSelectColumn(Column.getColumn(null,"*"));
      query.setCriteria(crit);
      dobj =   SyMUtil.getPersistence().get(query);
      SyMLogger.debug(logger, sourceClass, sourceMethod,"DataObject retrieved : "+dobj );
      if (!dobj.isEmpty()) {
    	// Only the first joined InvAudit row gets its AUDIT_TIME set to now.
    	Row dbRow = dobj.getRow("InvAudit");
    	dbRow.set("AUDIT_TIME",System.currentTimeMillis());
      	SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated Row : "+ dbRow);
      	dobj.updateRow(dbRow);
     	SyMUtil.getPersistence().update(dobj);
     	SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated DB with row : "+dbRow);
      }
      else
      	SyMLogger.warning(logger, sourceClass, sourceMethod,"DataObject is empty for query : "+query);
      SyMLogger.debug(logger, sourceClass, sourceMethod,"Function ended!!");
    }
    
    
    /**
     * 
     * @param resid
     * @return client host name
     * @throws SyMException,DataAccessException,Exception
     */
    public String getClientName(Long resid)throws SyMException,DataAccessException,Exception
    {
        String sourceMethod = "getClientName";
		SyMLogger.debug(logger, sourceClass, sourceMethod,"Function Started!!");
		Table adresTable = Table.getTable("Resource");
        Column col1 = Column.getColumn("Resource" ,"RESOURCE_ID");
        Column col2 = Column.getColumn("Resource" ,"RESOURCE_TYPE");
        Criteria cri1 = new Criteria(col1,resid,QueryConstants.EQUAL);
        // Also matches RESOURCE_TYPE 1, so a resource of another type is reported as absent.
        Criteria cri2 = new Criteria(col2,new Integer("1"),QueryConstants.EQUAL);
        cri1 = cri1.and(cri2);
        SyMLogger.debug(logger, sourceClass, sourceMethod,"Criteria "+cri1);

        SelectQuery query = new SelectQueryImpl(adresTable);
        query.addSelectColumn(Column.getColumn(null,"*"));
        query.setCriteria(cri1);
        DataObject adresDO = SyMUtil.getPersistence().get(query);
        SyMLogger.debug(logger, sourceClass, sourceMethod,"DataObject retrieved : "+adresDO);
        // A missing row throws rather than returning null, so callers must handle the exception.
        if (adresDO.isEmpty())
        	throw new Exception("Entry for "+resid+" is not present in Resource");
		 
        SyMLogger.debug(logger, sourceClass, sourceMethod,"Resource dataobject "+adresDO);
        Row adres = adresDO.getRow("Resource");
        SyMLogger.debug(logger, sourceClass, sourceMethod,"Resource row : "+adres);
        if(adres == null)
        	throw new Exception("Resource row is absent in DO : "+adresDO); 
        
        // Returns the stored NAME, which can still be null if the column is empty.
        String strCompName = (String)adres.get("NAME");
        SyMLogger.debug(logger, sourceClass, sourceMethod,"Function Ended!!");
    return strCompName;
    }
    
    /**
     * 
     * @return Server name
     * @throws SyMException,DataAccessException,Exception
     */
    public String getServerName()throws SyMException,DataAccessException,Exception
    {
    	SyMLogger.debug(logger, sourceClass, "getServerName","Function Started!!");
    	// Reads through SyMUtil's DCServerInfo accessor, while getServerPort queries the table
    	// directly.
    	DataObject dobj = SyMUtil.getDCServerInfoDO();
        SyMLogger.debug(logger, sourceClass, "getServerName","DataObject retrieved : "+dobj);

        if(!dobj.isEmpty())
        {
            Row row = dobj.getRow("DCServerInfo");
            SyMLogger.debug(logger, sourceClass, "getServerPort","DCServerInfo Row : "+row);
            // Takes SERVER_MAC_NAME from the first DCServerInfo row. Null is returned when the
            // table is empty.
            String strServerName = (String)row.get("SERVER_MAC_NAME");
            SyMLogger.debug(logger, sourceClass, "getServerName","Function Ended!!");
            return strServerName;
        }
        SyMLogger.debug(logger, sourceClass, "getServerName","Function Ended!!");
        return null;
    }
    
    /**
     * 
     * @return Server port 
     * @throws SyMException,DataAccessException,Exception
     */
    
    public String getServerPort()throws SyMException,DataAccessException,Exception
    {
    	SyMLogger.debug(logger, sourceClass, "getServerPort","Function Started!!");
        Table serverInfo = Table.getTable("DCServerInfo");
        SelectQuery query = new SelectQueryImpl(serverInfo);
        query.addSelectColumn(Column.getColumn(null,"*"));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        SyMLogger.debug(logger, sourceClass, "getServerPort","DataObject retrieved : "+dobj);

        if(!dobj.isEmpty())
        {
            Row row = dobj.getRow("DCServerInfo");
            SyMLogger.debug(logger, sourceClass, "getServerPort","DCServerInfo Row : "+row);
            // The port is stored as an Integer and returned as text, so 8020 becomes "8020". A
            // null port here would throw on toString.
            Integer port = (Integer)row.get("SERVER_PORT");
            String strServerPort = port.toString();
        	SyMLogger.debug(logger, sourceClass, "getServerPort","Function Ended!!");
           return strServerPort;
        }
        SyMLogger.debug(logger, sourceClass, "getServerPort","Function Ended!!");
        return null;
    }

   private boolean pingComputer(String strClient)throws java.net.UnknownHostException,IOException
    {
       String sourceMethod = "pingComputer";
		SyMLogger.debug(logger, sourceClass, sourceMethod,"Function Started!!");
		boolean isReachable = false; 
	try
	{
        	InetAddress address = InetAddress.getByName(strClient);
        	// Waits at most 3000 ms for InetAddress's reachability check.
        	isReachable = address.isReachable(3000);
		return isReachable;
	}
	catch (UnknownHostException ex)
	{
		// A lookup or I/O failure is logged and ends as false rather than being thrown.
		SyMLogger.error(logger, sourceClass, sourceMethod,"Unable to lookup "+strClient,ex);

    	}
	catch (IOException ex)
	{
		SyMLogger.error(logger, sourceClass, sourceMethod,"Unable to reach "+strClient,ex);

    	}
	SyMLogger.debug(logger, sourceClass, sourceMethod,"Function Ended!!");
	return isReachable;
    }
    
    /**
     * 
     * Returns the list of computer names of all clients in SOM
     * 
     * @return computer names
     * @throws SyMException,DataAccessException,Exception
     */
   
    public List getSOMComputers()throws SyMException,DataAccessException,Exception
    {
    	String sourceMethod = "getSOMComputers";
        SyMLogger.debug(logger, sourceClass, sourceMethod,"Function Started!!");
        List resIdList = SoMUtil.getInstance().getManagedComputerResourceIDs((Criteria)null);
        Table resourceTable = Table.getTable("Resource");
        SelectQuery query = new SelectQueryImpl(resourceTable);
        query.addSelectColumn(Column.getColumn(null,"*"));
        SyMLogger.debug(logger, sourceClass, sourceMethod,"Query : "+query);
        
        // Loads the whole Resource table once, then matches each managed id in memory rather than
        // querying per id.
        DataObject dobj = SyMUtil.getPersistence().get(query);
        SyMLogger.debug(logger, sourceClass, sourceMethod,"Retrieved dobj : "+dobj);
        Long resID ;
        Column col;
        Criteria cri;
        Row row ;
        List listSOMComputers = new ArrayList();
        if(resIdList != null && resIdList.size() >0 )
        {
            for(int index = 0; index < resIdList.size(); index++)
            {
                resID = (Long)resIdList.get(index);
                if(!dobj.isEmpty())
                {
                    col = Column.getColumn("Resource","RESOURCE_ID");
                    cri = new Criteria(col,resID,QueryConstants.EQUAL);
                    // Ids with no Resource row are skipped silently. For ids [3, 4] with only 3
                    // present, the list holds just 3's name, in resIdList order.
                    row = dobj.getRow("Resource",cri);
                    if(row != null )
                    {
                		String computerName = (String) row.get("NAME");
                		listSOMComputers.add(computerName);
                    }
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod,"Formed list of SoM computers : "+listSOMComputers);
        	SyMLogger.debug(logger, sourceClass, sourceMethod,"Function Ended!!");
        	return listSOMComputers;
        }
      	SyMLogger.debug(logger, sourceClass, sourceMethod,"Function Ended!!");
        // Null, not an empty list, is returned when there are no managed computers or SoM is
        // undefined.
        return null;
    }
    
    /**
     * 
     * @return DataObject containing the scan status rows of computers for which scanning is in progress
     * @throws SyMException,DataAccessException,Exception
     */
    
    public DataObject getScanInProgressClients()throws SyMException,DataAccessException,Exception
    {
    	String sourceMethod = "getScanInProgressClients";
        SyMLogger.debug(logger, sourceClass, sourceMethod,"Function Started!!");
        Table  scopeComputers = Table.getTable("InvClientScanStatus");
        Column col = Column.getColumn("InvClientScanStatus","SCAN_STATUS");
        // Status 1 is the value initiateClientsScan writes when a scan starts. The returned
        // DataObject may be empty.
        Criteria cri = new Criteria(col,new Integer(1),QueryConstants.EQUAL);
        SelectQuery query = new SelectQueryImpl(scopeComputers);
        query.addSelectColumn(Column.getColumn(null,"*"));
        query.setCriteria(cri);
        DataObject dobj = SyMUtil.getPersistence().get(query);
        SyMLogger.debug(logger, sourceClass, sourceMethod,"DataObject retrieved : "+dobj);
        SyMLogger.debug(logger, sourceClass, sourceMethod,"Function Ended!!");
       return dobj; 	
    }
    
}
