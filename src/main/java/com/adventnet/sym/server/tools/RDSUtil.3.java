package com.adventnet.sym.server.tools;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.admin.WANUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.toolsgateway.rds.RDSGatewayUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * These are helpers for remote sessions tracked in RCOnGoingMeetings, plus a map of the last agent
 * contact times kept in a cache.
 */
public class RDSUtil implements SdpRequestConstants{
    
    private static Logger logger=Logger.getLogger("RDSLogger");
    
	/**
	 * To get the RDS service status of the agent from RCOnGoingMeetings table
	 * @param domainName
	 * @param computerName
	 * @param userID
	 * @return
	 */
   public int getRDSServiceStatusFromDB(String domainName,String computerName,Long userID)
     {	
    	String sourceMethod = "RDSUtil::getRDSServiceStatusFromDB";
    	logger.log(Level.FINE, "{0} -> computerName : {1}, domainName : {2} userID : {3}", new Object[]{sourceMethod, computerName, domainName, userID});
	int meetingStatus=0;
	String tblName = "RCOnGoingMeetings";
    	Criteria criteria = null;
    	Criteria compCri = null;
    	Criteria domainCri = null;
    	try {
	    	compCri = new Criteria(Column.getColumn(tblName, "CLIENT_NAME"), computerName,0,false);
	    	domainCri = new Criteria(Column.getColumn(tblName, "CLIENT_DOMAIN"),domainName,0,false);
	    	criteria = compCri.and(domainCri);
		DataObject resultDO = SyMUtil.getPersistence().get(tblName, criteria);
		// When several rows match the name and domain, getRow gives the first one. The method
		// returns 0 when no row matches or on any error, including a null MEETING_STATUS failing
		// to unbox.
		if(!resultDO.isEmpty() && resultDO.containsTable(tblName)){
    			Row row = resultDO.getRow(tblName);
    			meetingStatus = (Integer)row.get("MEETING_STATUS");
		}
    	} catch (Exception ex) {
    	    logger.log(Level.WARNING, sourceMethod+" --> Caught exception while updating OnGoingMeetings table for give computerName : "+computerName+", domainName : "+domainName, ex);
		}
    	logger.log(Level.FINEST, "{0} -> meetingStatus : {1}", new Object[]{sourceMethod, meetingStatus});
	return meetingStatus;
}

    /**
     * Function to get the Encoded Meeting Key
     * @param resourceID
     * @return
     */
    public String getEncodedMeetingKey(Long resourceID){
        String sourceMethod = "RDSUtil::getMeetingKey";
        logger.log(Level.INFO, "{0} ------------- Getting MeetingKey details ----------- ", sourceMethod);
        logger.log(Level.INFO, "{0} For resourceID - {1}", new Object[]{sourceMethod, resourceID});
        Properties rdsConnectionsProp = getRdsConnectionsProp(resourceID);
        String meetingKey = (String) rdsConnectionsProp.get("meetingKey");
        // A new random ID is made on every call, so the encoded key differs between calls even for
        // the same meeting key.
        String randomId = KeyGenerator.generateRandomID();
        String encodedMeetingKey = null;
        // Returns null when the resource has no meeting key. rdsConnectionsProp is never null
        // here, because getRdsConnectionsProp always returns a Properties object.
        if(meetingKey!=null && randomId!=null){
            encodedMeetingKey = RDSGatewayUtil.getEncodedMeetingKey(meetingKey, randomId);
            logger.log(Level.INFO, "{0} -> Meeting Key encoded with a new Random ID", sourceMethod);
        }else{
            logger.log(Level.INFO, "{0} -> MeetingKey is not found in MCSystems table", sourceMethod);
        }
        logger.log(Level.INFO, "{0} -> Encoded MeetingKey available : {1}", new Object[]{sourceMethod, encodedMeetingKey != null});
        logger.log(Level.INFO, "{0}----------------------------------------------------", sourceMethod);
        return encodedMeetingKey;
    }
    
    public String getOriginalMeetingKey(Long resourceID){
        String meetingKey = null;
        Properties rdsConnectionsProp = getRdsConnectionsProp(resourceID);
        if(rdsConnectionsProp!=null){
            meetingKey = (String) rdsConnectionsProp.get("meetingKey");
        }else{
            logger.log(Level.WARNING, "RDSUtil::getOriginalMeetingKey -> Unable to get RCOngoingMeetings row for Resource Id - {0}", resourceID.toString());
        }
        return meetingKey;
    }
    
    /**
     * To get the meeting key of the resource from RCOnGoingMeetings table as properties
     * @param resourceID
     * @return
     */
    private Properties getRdsConnectionsProp(Long resourceID){
        String sourceMethod = "RDSUtil::getRdsConnectionsProp";
        // An empty Properties object is returned when there is no row or on error, never null.
        Properties rdsConnectionsProp = new Properties();
        try {
            DataObject dataObject = getRcOngoingMeetingsDO(resourceID);
            if(!dataObject.isEmpty()){
                Iterator rcRows = dataObject.getRows("RCOnGoingMeetings");
                // If several rows match, the last meeting key read wins. A null MEETING_KEY throws
                // on toString, which ends the loop through the catch below.
                while(rcRows.hasNext()){
                    Row rcRow = (Row)rcRows.next();
                    String meetingKey = rcRow.get("MEETING_KEY").toString();
                    rdsConnectionsProp.put("meetingKey", meetingKey);
                }
            }else{
                logger.log(Level.INFO, "{0} -->  No entry in RCONGOINGMEETINGS table for the resource ID - '{1}", new Object[]{sourceMethod, resourceID});
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceMethod+" --> Caught exception while retrieving RCONGOINGMEETINGS DO from DB: ", ex);
        }
        logger.log(Level.FINEST, "{0} --> rdsConnectionsProp : {1}", new Object[]{sourceMethod, rdsConnectionsProp});
        return rdsConnectionsProp;
    }
    
    private DataObject getRcOngoingMeetingsDO(Long resourceID){
        String sourceMethod = "RDSUtil::getRcOngoingMeetingsDO";
        Criteria criteria = new Criteria(Column.getColumn("RCOnGoingMeetings", "RESOURCE_ID"), resourceID, 0); 
        SelectQuery query = new SelectQueryImpl(Table.getTable("RCOnGoingMeetings"));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject resultDO = null;
        // Returns null when the query fails, so callers that use the result directly fail on a
        // null DataObject.
        try {
	    resultDO = SyMUtil.getPersistence().get(query);
    	} catch (Exception ex) {
    	    logger.log(Level.SEVERE, sourceMethod+" --> Caught exception while retrieving RCONGOINGMEETINGS DO from DB: ", ex);
        }
        return resultDO;
    }
    
    
    public Long getResourceIDFromMeetingKey(String meetingKey)
    {
    	String sourceMethod = "RDSUtil::getResourceIDFromSysID";
    	logger.log(Level.FINE, "{0} -> Method starts here, for meetingKey : {1}", new Object[]{sourceMethod, meetingKey});
    	Long resourceID = null;
    	try {			
			Criteria criteria = new Criteria(Column.getColumn("RCOnGoingMeetings","MEETING_KEY"), meetingKey,0);
			DataObject dataObject = SyMUtil.getPersistence().get("RCOnGoingMeetings", criteria);
			logger.log(Level.FINE, "{0} -> DataObject : {1}", new Object[]{sourceMethod, dataObject});
			// Returns null when no row has this key or when the lookup fails.
			if(!(dataObject.isEmpty()))
			{
				Row row = dataObject.getRow("RCOnGoingMeetings", criteria);
				resourceID = (Long)row.get("RESOURCE_ID");
				logger.log(Level.FINE, "{0} -> Row : {1}", new Object[]{sourceMethod, row});
			}
    	} catch (Exception ex) {
    	    logger.log(Level.SEVERE, sourceMethod+" --> Caught exception while retrieving resourceID from meetingKey : ", ex);
        }
    	logger.log(Level.INFO, "{0} -> MeetingKey - {1} -> Resource ID - {2}", new Object[]{sourceMethod, meetingKey, resourceID});
    	logger.log(Level.FINE, "{0} -> Method ends here, for meetingKey : {1}", new Object[]{sourceMethod, meetingKey});
    	return resourceID;
    }
    
    
	public void setAgentContactTime(String key) throws Exception
	{
		String sourceMethod = "RDSUtil::setAgentContactTime";
		logger.log(Level.FINEST, "{0} -> key : {1}", new Object[]{sourceMethod, key});
		HashMap agentContactHash = getAgentContactDetailFromCache();
		// Any earlier time for the key is overwritten with the current epoch milliseconds, and the
		// whole map is stored back.
		long timeNow = System.currentTimeMillis();
		agentContactHash.put(key, timeNow);
		setAgentContactToCache(agentContactHash);
	}
	
	/**
	 * To get the last rds contact time with the agent
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public Long getAgentContactTime(String key) throws Exception
	{
		String sourceMethod = "RDSUtil::getAgentContactTime";
		logger.log(Level.FINEST, "{0} -> key : {1}", new Object[]{sourceMethod, key});
		// Returns 0 when the key has no recorded contact.
		long startTime = 0;
		HashMap agentContactHash = getAgentContactDetailFromCache();
		if(agentContactHash.get(key)!=null){
			startTime = (Long)agentContactHash.get(key);
		}
		return startTime;
	}
	
	public void clearTimedOutAgentContact() throws Exception
	{
		String sourceMethod = "RDSUtil::clearTimedOutAgentContact";
		try {
			logger.log(Level.FINEST, "{0} method starts here .. ", sourceMethod);
			List removeList = new ArrayList();
			HashMap branchPollingInvtMap = WANHandler.getInstance().getBranchPollingInvtMap();
			logger.log(Level.FINEST, "{0} branchPollingInvtMap : {1}", new Object[]{sourceMethod, branchPollingInvtMap});
			HashMap agentContactHash = getAgentContactDetailFromCache();
		    if(!agentContactHash.isEmpty()){
		    	Set set = agentContactHash.keySet();
		            for (Iterator itr = set.iterator(); itr.hasNext();) {
		            	String key = (String)itr.next();
		            	Long contactTime = (Long)agentContactHash.get(key);
		            	// Keys must contain ":DC:" with the domain after it. A key without it
		            	// throws here, which ends the whole sweep through the outer catch, and
		            	// nothing is written back.
		            	String[] keyArr = key.split(":DC:");
		            	String domainName = keyArr[1];
		            	logger.log(Level.FINEST, "{0} domainName : {1}", new Object[]{sourceMethod, domainName});
					   	String pollingIntStr = (String)branchPollingInvtMap.get(domainName);
					   	long pollingIntLong = 0;
					   	if(pollingIntStr!=null){
					   		pollingIntLong = Long.parseLong(pollingIntStr);
					   	}
					   	// polling interval in minutes plus one minute of grace
					   	Long expectedContact = (contactTime + (pollingIntLong*60L*1000L) + 60000L);
					    long timeNow = System.currentTimeMillis();
					    logger.log(Level.FINEST, "{0} expectedContact : {1}", new Object[]{sourceMethod, expectedContact});
			    	    logger.log(Level.FINEST, "{0} timeNow : {1}", new Object[]{sourceMethod, timeNow});
					    if(expectedContact<timeNow){
					    	removeList.add(key);
					    }
		            }
		    }
		    // Keys are removed only after the key-set iteration ends, because removing during it
		    // would break the iterator.
		    for(int i=0;i<removeList.size();i++)
		    {
		    	logger.log(Level.INFO, "{0} removed from agent contact hash : {1}", new Object[]{sourceMethod, removeList.get(i)});
		    	agentContactHash.remove(removeList.get(i));
		    }
			// The map is written back even when nothing expired.
			setAgentContactToCache(agentContactHash);
			logger.log(Level.FINEST, "{0} method ends  .. ", sourceMethod);
		} catch (Exception exp) {
			logger.log(Level.WARNING, sourceMethod+" --> caught exception while clearing timed out connections ...", exp);
		}
	}
	
    /**
     * Marks the entries of the OnGoingMeetings table whose request time is older than the
     * branch polling interval plus one minute as timed out
     * @throws SyMException
     */
    public void clearTimedOutConn() throws SyMException
    {
    	String sourceMethod = "RDSUtil::clearTimedOutConn";
    	logger.log(Level.FINEST, "{0} method starts here .. ", sourceMethod);
	try {
	    	// This is the default polling interval in minutes, used until a branch entry is found.
	    	int pollingInvtMap = 2;
			List removeList = new ArrayList();
			int meeting_status=0;
			DataObject resourceOperationDO = WANHandler.getInstance().getResOperationDOFromCache();
			HashMap branchPollingInvtMap=WANUtil.getInstance().getBranchPollingInvtMap();
			// Only the cached resource-operation data is scanned here. The database row is read
			// later, only for expired IDs.
			if(!resourceOperationDO.isEmpty()){
				if(resourceOperationDO.containsTable("RCOnGoingMeetings")){
					for (Iterator itr = resourceOperationDO.getRows("RCOnGoingMeetings"); itr.hasNext();) {
                                                Row rcRow = (Row)itr.next();
						Long resourceID = (Long)rcRow.get("RESOURCE_ID");
						String branchName = (String) rcRow.get("CLIENT_DOMAIN"); 
						meeting_status=(Integer) rcRow.get("MEETING_STATUS"); 
					    if(branchPollingInvtMap.get(branchName) != null){
					    	pollingInvtMap = (Integer)branchPollingInvtMap.get(branchName);
						}
						logger.log(Level.FINEST, "{0}pollingInvtMap :  {1}", new Object[]{sourceMethod, pollingInvtMap});
						pollingInvtMap++;
						long startTime = (Long) rcRow.get("MEETING_REQUEST_TIME");
						logger.log(Level.FINEST, "{0}startTime :  {1}", new Object[]{sourceMethod, startTime});
						// The deadline is the request time plus pollingInvtMap minutes, taken
						// after the increment above. On the first row, with no branch entry, the
						// default 2 becomes 3, so a request at T times out once T + 180000 ms is
						// in the past. The value is declared outside the loop and is not reset for
						// each row.
						startTime = startTime +(pollingInvtMap*60L*1000L);
						logger.log(Level.FINEST, "{0}startTime with polling inv :  {1}", new Object[]{sourceMethod, startTime});
						long timeNow = System.currentTimeMillis();
						logger.log(Level.FINEST, "{0}timeNow :  {1}", new Object[]{sourceMethod, timeNow});
						if(startTime <timeNow){
							removeList.add(resourceID);
						}
					}
				}
			}
			if(!removeList.isEmpty()){
				try {
					for (int i = 0; i < removeList.size(); i++) {
					Long resourceID = (Long)removeList.get(i);
					Properties rcProp = new Properties();
					rcProp.put("RESOURCE_ID", resourceID);
					logger.log(Level.FINEST, "{0} Meeting Status from the cache {1}", new Object[]{sourceMethod, meeting_status});
					rcProp.put("MEETING_STATUS", 2);
					rcProp.put("REMARKS", "dc.tools.rds.CONN_TIMED_OUT");
					rcProp.put("REMARKS_ARGS", "");
				       
					// keep the stored remarks when the row in the DB already has status 2
					Row meetingRow = getRCOngoingMeetingRow(resourceID);
					Integer status = (Integer) meetingRow.get("MEETING_STATUS");
					String remarks = (String) meetingRow.get("REMARKS");
					if(meeting_status != 2 && status == 2){
					   rcProp.put("REMARKS", remarks);
					}
                                       updateRCOngoingMeetings(rcProp);
					logger.log(Level.INFO, "{0} resource cleared from memory - resourceID : {1}", new Object[]{sourceMethod, resourceID});
					}
				} catch (Exception ex) {
					logger.log(Level.WARNING, sourceMethod+" --> Exception while clearing TimedOutConn from memory "
					,ex);
					// Any failure stops the updates for the remaining IDs. The SyMException thrown
					// here is caught by the outer handler below and only logged, so the caller
					// does not see it.
					throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
				}
			}
					           
    	} catch (Exception exp) {
    		logger.log(Level.WARNING, sourceMethod+" --> caught exception while clearing timed out connections ...", exp);
		}
    	logger.log(Level.FINEST, "{0} method ends  .. ", sourceMethod);
    }
    
    
    /**
     * To get the show agent value from the user parameters
     * @return
     */
    public String getShowAgentValue(long userID)
    {
    	String domainName = "";
    	try {
    		// Returns an empty string when the parameter is unset or cannot be read.
    		domainName = SyMUtil.getUserParameter(userID, "RDS_SHOWAGENT");
    		if(domainName==null){
    			domainName = "";
    		}
		} catch (Exception exp) {
		    logger.log(Level.WARNING, "RDS : Exception while getting domain filter value in userparams ...", exp);
		}
		return domainName;
    }
    
    /**
     * To get the domain name that has to be filtered 
     * @return
     */
    public String getDomainFilterValue(long userID)
    {
    	String domainName = "";
    	try {
    		// Returns an empty string when no filter is stored or the read fails.
    		domainName = SyMUtil.getUserParameter(userID, "RDS_DOMAIN_FILTER");
    		if(domainName==null){
    			domainName = "";
    		}
		} catch (Exception exp) {
		    logger.log(Level.WARNING, "RDS : Exception while getting domain filter value in userparams ...", exp);
		}
		return domainName;
   }
    
  /**
     * To get the current time of the server
     * @return
     */
    public  String getCurrentTime(){
    	long timeNow = System.currentTimeMillis();
    	String time = "";
		String date_Format ="hh:mm:ss a";
		// SAS returns raw epoch milliseconds as text. Otherwise the server's local time is
		// formatted on a 12-hour clock without a date, for example "03:07:09 PM".
		if(CustomerInfoUtil.isSAS){
			time = Long.toString(timeNow);
		} else { 
			Date dt = new Date(timeNow);
			SimpleDateFormat dateFormat = new SimpleDateFormat( date_Format );
			time = dateFormat.format (dt);
		}
		return time;
    }
    
    /**
     * To update the table with newly added SoM computer 
     * @throws SyMException
     */
    public void updateSoMCompToOnGMeetings(List resIDList) throws SyMException
    {
    	String sourceMethod = "RDSUtil::updateWithSoMComputer";
    	boolean settingsUpdateFlag = false;
    	int rcOnGMeetingCount = 0;
    	logger.log(Level.INFO, "{0} ->  Method starts here ... ", sourceMethod);
    	try {
    		DataObject resultDO = null;
    		rcOnGMeetingCount = getRcOngoingMeetingsDO(null).size("RCOnGoingMeetings");
    		if(rcOnGMeetingCount==-1 && CustomerInfoUtil.isSAS() && CustomerInfoUtil.getInstance().isRAP()){
    			settingsUpdateFlag = true;
    		}
    		// A null or empty list means no filter, so every managed computer is considered.
    		if(resIDList==null || resIDList.size()==0){
    			resultDO = getManagedComputerDO((Criteria) null);
    		} else {
				int size = resIDList.size();
	    		Long resources[] = new Long[size];
	    		for(int i=0;i<size;i++){
	    			resources[i] = (Long)resIDList.get(i);
	    		}
				logger.log(Level.FINEST, "{0} -> resource list to be updated in ongoingmeetings table : {1}", new Object[]{sourceMethod, resIDList.toString()});
	    		// This restricts the query to the given IDs and to resources of type 1.
	    		Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resources, 8);
	    		Criteria typeCri = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(1), 0);
	    		criteria = criteria.and(typeCri);
	    		resultDO = getManagedComputerDO(criteria);
    		}
    		logger.log(Level.FINEST, "{0} --> ManagedComputerDO : {1}", new Object[]{sourceMethod, resultDO});
    		// The whole RCOnGoingMeetings table is loaded once, so each resource is matched in
    		// memory rather than with one query per resource.
    		DataObject dataObject = SyMUtil.getPersistence().get("RCOnGoingMeetings", (Criteria) null);
    		Persistence persistence = SyMUtil.getPersistence();
    		if(!resultDO.isEmpty()){
    			Iterator it = resultDO.getRows("Resource");
    			while(it.hasNext()){
    				Row row = (Row)it.next();
    				Long resourceID = (Long)row.get("RESOURCE_ID");
    				Criteria resCrit = new Criteria(Column.getColumn("RCOnGoingMeetings", "RESOURCE_ID"), resourceID, 0);
    				Row ogmRow = (Row) dataObject.getRow("RCOnGoingMeetings", resCrit);
    				// A row is added only for resources that have none. Existing rows keep their
    				// status and remarks, so repeated calls do not duplicate entries.
    				if (ogmRow == null){
    					ogmRow = new Row("RCOnGoingMeetings");
    					ogmRow.set("RESOURCE_ID", resourceID);
    					ogmRow.set("CLIENT_NAME", row.get("NAME"));
    					ogmRow.set("CLIENT_DOMAIN", row.get("DOMAIN_NETBIOS_NAME"));
    					dataObject.addRow(ogmRow);
    				}
    				logger.log(Level.FINEST, "{0} -> ongoingmeetings row : {1}", new Object[]{sourceMethod, ogmRow});
    			}
    			// One update writes all new rows together. Any failure, including a null
    			// DataObject from the lookups, is rethrown as SyMException 1002.
    			persistence.update(dataObject);
    		}
    	} catch (Exception ex) {
    		logger.log(Level.WARNING, sourceMethod+" --> Exception while updating data from som listener ", ex);
		throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
    	}
    	logger.log(Level.INFO, "{0} ->  Method ends here ... ", sourceMethod);
    	
    }
    
    
    
	/**
	 * To get the managed computer DO from db 
	 * @param criteria
	 * @return
	 */
    private DataObject getManagedComputerDO(Criteria criteria)
    {
    	String sourceMethod = "RDSUtil::getManagedComputerDO";
    	DataObject dataObject = null;
    	try {
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("ManagedComputer"));
    	// Resource is joined so that its columns (RESOURCE_ID, RESOURCE_TYPE) can be used in
    	// criteria and its rows read by the caller.
    	Join resJoin = new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2);
    	selectQuery.addJoin(resJoin);
    	selectQuery.addSelectColumn(Column.getColumn(null, "*"));
    	// A null criteria selects every managed computer.
    	selectQuery.setCriteria(criteria);
    	dataObject = SyMUtil.getPersistence().get(selectQuery);
    	} catch (Exception ex) {
    		logger.log(Level.WARNING, sourceMethod+" --> Exception while getting getManagedComputerDO ", ex);
    	}
    	return dataObject;
	}


    	
}
