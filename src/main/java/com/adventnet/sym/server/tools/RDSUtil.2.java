package com.adventnet.sym.server.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.toolsgateway.rds.RDSSession;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RDSUtil implements SdpRequestConstants{
    
    private static Logger logger = Logger.getLogger("RDSLogger");
    
    public void updateRCOngoingMeetings(Properties prop) throws SyMException {
        String sourceMethod = "RDSUtil::updateRCOngoingMeetings";
        String tblName = "RCOnGoingMeetings";
        logger.log(Level.FINEST, "{0} prop: {1}", new Object[]{sourceMethod, prop});
        logger.log(Level.INFO, "{0} -> Update RCOngoingmeetings Table", sourceMethod);
        
        try {
            Long resourceID = (Long) prop.get("RESOURCE_ID");
            String computerName = (String) prop.get("COMPUTER_NAME");
            String domainName = (String) prop.get("DOMAIN_NETBIOS_NAME");
            boolean updateDB = Boolean.TRUE;

            Criteria resCrit = new Criteria(Column.getColumn(tblName, "RESOURCE_ID"), resourceID, 0);
            DataObject onGoingMeetingsDO = SyMUtil.getPersistence().get(tblName, resCrit);
            Row meetingRow = onGoingMeetingsDO.getRow(tblName, resCrit);
            
            Integer ignoreRDPDB = null;
            if(meetingRow != null){//If entry present
                ignoreRDPDB = (Integer) meetingRow.get("IGNORE_RDP");
            }
            if (meetingRow == null) {//If no entry present in db
                meetingRow = new Row(tblName);
                updateDB = Boolean.FALSE;
            }
            if (resourceID != null) {
                meetingRow.set("RESOURCE_ID", new Long(resourceID));
            }
            
            // If either name is missing, both are replaced from the resource map, so a supplied
            // computer name is overwritten too.
            if (computerName == null || domainName == null) {
                HashMap resPropMap = SoMUtil.getInstance().getResourceHashMap(resourceID);
                computerName = (String) resPropMap.get("NAME");
                domainName = (String) resPropMap.get("DOMAIN_NETBIOS_NAME");
            }
            
            meetingRow.set("CLIENT_NAME", computerName);
            meetingRow.set("CLIENT_DOMAIN", domainName);
            String meetingKey;
            long currentTime = System.currentTimeMillis();
            Integer meetingStatus = 7;            
            // This is read before any update, so it holds the stored status, which the reboot
            // reconnection check below compares against.
            int prevMeetingStatus = (Integer) meetingRow.get("MEETING_STATUS");
            
            if (prop.get("MEETING_STATUS") != null) {
                meetingStatus = (Integer) prop.get("MEETING_STATUS");

                if (meetingStatus == 1) {
                    Properties rdsConnectionsProp = getRdsConnectionsProp(resourceID);
                    String meetingKey1 = (String) rdsConnectionsProp.get("meetingKey");     
                    if(meetingKey1!=null){
                        logger.log(Level.INFO, "{0} -> Retrieving Session obj for : {1} in : {2}", new Object[]{sourceMethod, computerName,domainName});
                        logger.log(Level.INFO, "{0} -> CREATING SESSION IN GATEWAY FOR MEETING_KEY - {1}", new Object[]{sourceMethod, meetingKey1});
                    }
                    meetingRow.set("MEETING_STARTUP_TIME", currentTime);
                }
                if(meetingStatus == 0) {
                    meetingRow.set("MEETING_REQUEST_TIME", currentTime); 
                }                
                // The MEETING_STATUS column is written only when the notification service is
                // enabled. The status from prop still drives the remarks, the cache branch and the
                // session status either way.
                if (DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled()) {
                    meetingRow.set("MEETING_STATUS", new Integer(meetingStatus));  //setting meetingstatus
                }
            }      
            
            String ipAddress = (String) prop.get("IP_ADDRESS");
            if (prop.get("IP_ADDRESS") != null) {
                meetingRow.set("IP_ADDRESS", ipAddress);
            }
            int ignoreRDP = 0;
            if (prop.get("IGNORE_RDP") != null) {
                ignoreRDP = (Integer) prop.get("IGNORE_RDP");
                meetingRow.set("IGNORE_RDP", new Integer(ignoreRDP));
            }else if(ignoreRDPDB != null && ignoreRDPDB == 100){//Reset a stored value of 100 to 0
                meetingRow.set("IGNORE_RDP", new Integer(ignoreRDP));
            }
            Long userID = 0l;
            if (prop.get("LOGIN_ID") != null) {
                userID = (Long) prop.get("LOGIN_ID");
                meetingRow.set("LOGIN_ID", userID);
            }
            String remarks = null;
            if (prop.get("REMARKS") != null) {
                remarks = (String) prop.get("REMARKS");
                meetingRow.set("REMARKS", remarks);
                // REMARKS_ARGS is copied as given, even when absent from prop, so it overwrites
                // any earlier arguments.
                meetingRow.set("REMARKS_ARGS", prop.get("REMARKS_ARGS"));
            } else if (prop.get("MEETING_STATUS") != null) {
                // When SHADOW_SESSION_FAILED is present, the status-based remarks are skipped
                // entirely. Only the value 2 writes a remark. toString lets the flag arrive as
                // either an Integer or a String.
                if(prop.get("SHADOW_SESSION_FAILED") != null) {
                    int shadowSesStatus = Integer.parseInt(prop.get("SHADOW_SESSION_FAILED").toString());
                    if(shadowSesStatus == 2) {//When Session Terminated
                        remarks = "dc.tools.rds.shadow_sess_terminated";
                        meetingRow.set("REMARKS", remarks);
                    }
                } else {
                    // Going from a stored 22 to an incoming 1 keeps the existing REMARKS and
                    // REMARKS_ARGS. The 6/22 timestamp and the 9 error code below still apply in
                    // that case.
                    if(prevMeetingStatus == 22 && meetingStatus == 1) {
                        logger.log(Level.INFO, "{0} -> Not updating remarks args due to reboot reconnection..!!", sourceMethod);
                    } else {
                        HashMap remarkStatusMap = getRemarkStatusMap();
                        remarks = (String) remarkStatusMap.get(meetingStatus);
                        meetingRow.set("REMARKS", remarks);
                        if (meetingStatus == 18) {
                            String agentConsoleUser = (String) prop.get("AGENT_CONSOLE_USER");
                            // With no AGENT_CONSOLE_USER in prop, the string concatenation
                            // produces "null@@@" followed by the time.
                            String remarksArgs = agentConsoleUser + "@@@" + getCurrentTime();
                            meetingRow.set("REMARKS_ARGS", remarksArgs);
                        }
                    }
                    if (meetingStatus == 6 || meetingStatus == 22) {
                        String remarksArgs = getCurrentTime();
                        meetingRow.set("REMARKS_ARGS", remarksArgs);
                    } else if (meetingStatus == 9) {
                        updateErrorCode(resourceID,3010);
                    }
                }
            }
            meetingKey = null;
            if (prop.get("MEETING_KEY") != null) {
                meetingKey = (String) prop.get("MEETING_KEY");
                // "NotAvailable" is compared ignoring case and is never stored as the key.
                if(!meetingKey.equalsIgnoreCase("NotAvailable")){
                    meetingRow.set("MEETING_KEY", meetingKey);
                }
            }
            
            // New rows get a fresh key when the caller sent none or sent "NotAvailable". The null
            // check comes first, so meetingKey is never dereferenced while null.
            if (!updateDB) {
                if(prop.get("MEETING_KEY") == null || meetingKey.equalsIgnoreCase("NotAvailable")){
                    meetingKey = KeyGenerator.generateSessionId(1);
                    meetingRow.set("MEETING_KEY", meetingKey);
                }
                // Only new rows are inserted. The cache refresh, session status, activity log,
                // tools action status and version bump below all run only when a row already
                // existed.
                onGoingMeetingsDO.addRow(meetingRow);  //If row is not present it will add
                SyMUtil.getPersistence().add(onGoingMeetingsDO);
                logger.log(Level.FINEST, "{0} -> Added row : {1}", new Object[]{sourceMethod, meetingRow});
            } else {//If meeting entry is present then need to update
                // An existing row keeps its stored key unless it is missing or "NotAvailable". A
                // key passed in prop has already been written to the row above, so it wins here.
                if(meetingRow.get("MEETING_KEY") != null && !((String) meetingRow.get("MEETING_KEY")).equalsIgnoreCase("NotAvailable")){
                    meetingKey = (String) meetingRow.get("MEETING_KEY");
                } else {
                    meetingKey = KeyGenerator.generateSessionId(1);
                    meetingRow.set("MEETING_KEY", meetingKey);
                }
                
                onGoingMeetingsDO.updateRow(meetingRow);
                SyMUtil.getPersistence().update(onGoingMeetingsDO);
                logger.log(Level.FINEST, "{0} -> Updated row : {1}", new Object[]{sourceMethod, meetingRow});
                
                // Statuses outside this list drop the meeting from the cache; the listed ones refresh it
                if(meetingStatus != 17 && meetingStatus != 300 && meetingStatus != 301 && 
                        meetingStatus != 1 && meetingStatus != 8 &&
                        meetingStatus != 3 && meetingStatus != 12 &&
                        meetingStatus != 15 && meetingStatus != 16 &&
                        meetingStatus != 20 && meetingStatus != 22 &&
                        meetingStatus != 19 && meetingStatus != 23 &&
                        meetingStatus != 4 && meetingStatus != 123 &&
                        meetingStatus != 32 && meetingStatus != 30 &&
                        meetingStatus != 33 && meetingStatus != 31 &&
                        meetingStatus != 35) {
                    ServiceUtil.getInstance().deleteRCMeetingsForResFromCache(resourceID.toString());
                }else{
                    ServiceUtil.getInstance().updateMeetingDOInCache(resourceID,currentTime,meetingStatus);
                    // This uses the key settled above, so an existing row's stored key is the one
                    // looked up in the gateway.
                    setRDSMeetingStatusInSession(meetingStatus, meetingKey);
                }
                if (meetingStatus == 18) {
                    // This is read back from the row, so a stored login is used when this call
                    // carried no LOGIN_ID.
                    userID = (Long) meetingRow.get("LOGIN_ID");
                    updateEndUserDisconnectionInActivityLog(resourceID, getLoginName(userID), userID, ipAddress, (String) prop.get("AGENT_CONSOLE_USER"));
                }
                ToolsCommonUtil.getInstance().setToolsActionStatus(resourceID, 1, currentTime);
                // Every update of an existing row bumps the cached version by one. Inserts do not.
                setUpdateVersion();
            }
            logger.log(Level.INFO,"{0} -> RCOngoingmeetings updated Successfully..!!", sourceMethod);
        } catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod+" --> Caught exception while updating RCOnGoingMeetings table .. ", ex);
            // Any failure, including a bad cast of a prop value, surfaces as SyMException 1002.
            throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
        }
    }
    
    /**
     * This does nothing when the gateway holds no session for the key.
     */
    private void setRDSMeetingStatusInSession(Integer meetingStatus,String meetingKey){
        RDSSession rdsSession = (RDSSession)GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
        if(rdsSession != null){
            rdsSession.setMeetingStatus(meetingStatus);
        }
    }
    
    /**
     * This builds a fresh map from every RCOnGoingMeetings row, keyed by resource ID with the
     * status as the value. A failure is logged and whatever was collected so far is returned,
     * which may be empty. Synchronized so that concurrent callers build their snapshots one at a
     * time.
     */
    public synchronized Hashtable getResourceStatusHash(){
        String sourceMethod = "RDSUtil::getResourceStatusHash";
        String tblName = "RCOnGoingMeetings";
        Hashtable newResourceStatusHash = new Hashtable();
        try{
            Criteria crit = null;
            DataObject onGoingMeetingsDO = SyMUtil.getPersistence().get(tblName, crit);
            if (!onGoingMeetingsDO.isEmpty()) {
                Iterator it = onGoingMeetingsDO.getRows(tblName);
                while (it.hasNext()) {
                    Row meetingRow = (Row) it.next();
                    int meetingStatus = (Integer) meetingRow.get("MEETING_STATUS");
                    long resourceID = (Long) meetingRow.get("RESOURCE_ID");
                    newResourceStatusHash.put(resourceID, meetingStatus);
                }
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, sourceMethod+" --> Caught exception..", ex);
        }
        logger.log(Level.INFO, "{0} -> newResourceStatusHash : {1}", new Object[]{sourceMethod, newResourceStatusHash});
        return newResourceStatusHash;
    }
    /**
     * This sets the cached counter back to 0. setUpdateVersion counts up from there.
     */
    public void resetUpdateVersion() {
        int updatedVersion=0;
        setRCUpdatedVersionToCache(updatedVersion);
    }
    public void setUpdateVersion() throws Exception{
        logger.log(Level.FINE,"Entering setUpdateVersion ");
        int updatedVersion = getRCUpdatedVersionFromCache();
        updatedVersion++;
        setRCUpdatedVersionToCache(updatedVersion);
        logger.log(Level.FINE,"Exit setUpdateVersion ");
    }
    
    public int getUpdateVersion() throws Exception{
        logger.log(Level.FINE,"Exit getUpdateVersion ");
        int updatedVersion = getRCUpdatedVersionFromCache();
        logger.log(Level.FINE,"Exit getUpdateVersion ");
        return updatedVersion;
    }
    
    /**
     * This returns the first matching row, or null when the lookup fails.
     */
    public Row getFileTransferSettingsRow(Long customerId){
        Row row = null;
        try {
            String tableName = "FileTransferSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId, 0);
            
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            row  = resultDO.getRow(tableName);
        }catch(Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting FileTransferSettings Row ", ex);
        }
        return row;
    }
    
    public Row getRCConnectionDetailsRow(){
        Row row = null;
        try {
            String tableName = "RCConnectionDetails";
            
            // The null criteria fetches the whole table, and only its first row is returned.
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, (Criteria)null);
            row  = resultDO.getRow(tableName);
        }catch(Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting RDSSetting Row ", ex);
        }
        return row;
    }
    
    public Row getRCSettingsRow(Long customerId){
        Row row = null;
        try {
            String tableName = "RCSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId, 0);
            
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            row  = resultDO.getRow(tableName);
        }catch(Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting RDSSetting Row ", ex);
        }
        return row;
    }
    
    public Row getRCScrRecSettingsRow(Long customerId){
        Row row = null;
        try {
            String tableName = "RCScrRecSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId, 0);
            
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            row  = resultDO.getRow(tableName);
        }catch(Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting RCScrRecSettings Row ", ex);
        }
        return row;
    }
    
    public Row getIdleSessionDetailRow(Long customerId){
        Row row = null;
        try {
            String tableName = "RCIdleSessionSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId, 0);
            
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            row  = resultDO.getRow(tableName);
        }catch(Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting RCIdleSessionSettings Row ", ex);
        }
        return row;
    }

    /**
     * The last row wins if the customer matches several. On a query or JSON error, whatever was
     * collected so far is returned. A null column value is left out, because org.json's put
     * removes the key for null.
     */
    public JSONObject getPerformanceSettingsJson(Long customerId) {
        String sourceMethod = "RDSUtil::getPerformanceSettingsRow - ";
        JSONObject perfJson = new JSONObject();
        DataSet settingsDataSet = null;
        Connection conn = null;
        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RCPerformanceSettings"));
            Join branchOfficeJoin = new Join("RCPerformanceSettings", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2);
            Criteria customerCri = new Criteria(Column.getColumn("RCPerformanceSettings", "CUSTOMER_ID"), customerId, 0);
            selectQuery.addJoin(branchOfficeJoin);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(customerCri);

            conn = RelationalAPI.getInstance().getConnection();
            settingsDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);

            while (settingsDataSet.next()) {
                Integer compressionType = (Integer) settingsDataSet.getValue("COMPRESSION_TYPE");
                perfJson.put("COMPRESSION_TYPE", compressionType);
                Integer colorQuality = (Integer) settingsDataSet.getValue("COLORQUALITY_TYPE");
                perfJson.put("COLOR_QUALITY", colorQuality);
                Long branchOfficeId = (Long) settingsDataSet.getValue("BRANCH_OFFICE_ID");
                perfJson.put("BRANCH_OFFICE_ID", branchOfficeId);
                String branchOfficeName = (String) settingsDataSet.getValue("BRANCH_OFFICE_NAME");
                perfJson.put("BRANCH_OFFICE_NAME", branchOfficeName);
            }
        } catch (QueryConstructionException | SQLException | JSONException ex) {
            logger.log(Level.SEVERE, sourceMethod + "Exception while getting performance settings", ex);
        }finally{
            // The DataSet is closed before the connection it reads from. Each close is guarded
            // separately so that one failure does not skip the other.
            if (settingsDataSet != null) {
                try {
                    settingsDataSet.close();
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, sourceMethod + "Exception while closing DataSet", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, sourceMethod + "Exception while closing DB connection", ex);
                }
            }
        }
        return perfJson;
    }
    /**
     * This copies every column of the row into a map. The map is empty when there is no row.
     */
    public HashMap getRCConnectionDetailsHash(){
        HashMap rcConnDetailsHash = new HashMap();
        Row row = getRCConnectionDetailsRow();
        if( row != null){
            List colList = row.getColumns();
            for( int i=0 ; i< colList.size() ; i++){
                String colName = (String)colList.get(i);
                rcConnDetailsHash.put(colName, row.get(colName));
            }
        }
        logger.log(Level.INFO, "In getRCConnectionDetailsHash - RCConnectionDetails : {0}",rcConnDetailsHash);
        return rcConnDetailsHash;
    }
    
    public HashMap getRCSettingsHash(Long customerId){
        HashMap rcSettingsHash = new HashMap();
        Row row = getRCSettingsRow(customerId);
        if( row != null){
            List colList = row.getColumns();
            for( int i=0 ; i< colList.size() ; i++){
                String colName = (String)colList.get(i);
                rcSettingsHash.put(colName, row.get(colName));
            }
        }
        logger.log(Level.INFO, " In getRCSettingsHash - rcSettingsHash: {0}",rcSettingsHash);
        return rcSettingsHash;
    }
    
    public HashMap getRCTechSettingHash(Long customerId, Long techId){
        HashMap rcTechSettingsHash = new HashMap();
        Row row = getRCTechSettings(customerId, techId);
        if(row != null){
            List colList = row.getColumns();
            for( int i=0 ; i< colList.size() ; i++){
                String colName = (String)colList.get(i);
                rcTechSettingsHash.put(colName, row.get(colName));
            }
        }
        logger.log(Level.FINE,"RDSUtil::getRCSettingsHash -> RcSettings Row: {0}",rcTechSettingsHash);
        return rcTechSettingsHash;
    }
    
    /**
     * This returns the first row for the resource, or null when the lookup fails.
     */
    public Row getRCOngoingMeetingRow(Long resourceID) {
        Row row = null;
        try {
            String tblName = "RCOnGoingMeetings";
            Criteria resCrit = new Criteria(Column.getColumn(tblName, "RESOURCE_ID"), resourceID, 0);
            DataObject onGoingMeetingsDO = SyMUtil.getPersistence().get(tblName, resCrit);
            row = onGoingMeetingsDO.getRow(tblName);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting RcOngoing Meeting Row ", ex);
        }
        return row;
    }
}
