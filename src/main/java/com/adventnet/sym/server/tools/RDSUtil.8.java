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
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.toolsgateway.rds.RDSSession;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySession;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RDSUtil implements SdpRequestConstants {
    
    /**
     * All RDS logging in this class goes to the shared "RDSLogger" logger.
     */
    private static Logger logger = Logger.getLogger("RDSLogger");
    
    public boolean isServerOS(Long resId) {
    Row row = null;
    boolean isServerOS= false;
    try {
            Criteria custCrit     = new Criteria(new Column("Computer","RESOURCE_ID"), resId, 0);
            DataObject resultDO   = SyMUtil.getPersistence().get("Computer",custCrit );
            row                   = resultDO.getRow("Computer");
            if (row != null) 
            {
                // A null IS_SERVER_OS throws during unboxing and is caught, so a missing row, a
                // null flag and a lookup failure all return false.
                isServerOS  = ((Boolean) row.get("IS_SERVER_OS")).booleanValue();  
            }
    }
    catch (Exception ex)
    {
        logger.log(Level.WARNING, "Exception got while getting whether the resource id is server os ", ex);
    }
    return isServerOS;
    }
    
    /**
     * Returns FIRST_NAME from AaaUser, not the login name (see getLoginName). Returns null when no
     * user matches or the lookup fails.
     */
    public String getUserName(Long userID){
        Criteria criteria = null;
        String userName = null;
        try{
    	criteria = new Criteria(new Column("AaaUser", "USER_ID"),userID,0);
        DataObject dataObject = SyMUtil.getPersistence().get("AaaUser",criteria);
        if(!dataObject.isEmpty()){
            Row loginrow = dataObject.getRow("AaaUser");
            userName = (String) loginrow.get("FIRST_NAME");
        }
	} catch(Exception e){
            logger.log(Level.SEVERE, "Error in getting Help desk user details");
            e.printStackTrace();
        }
        return userName;
    }
    
    /**
     * Returns null when no AaaLogin row exists for the user or the lookup fails.
     */
    public String getLoginName(Long userId) {
        logger.log(Level.INFO, "Entered into RDSUtil::getLoginName() for user ID{0}", userId);
        String loginName = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
            DataObject dataObject = SyMUtil.getPersistence().get("AaaLogin", criteria);
            if(!dataObject.isEmpty()) {
                Row row = dataObject.getRow("AaaLogin");
                loginName = (String) row.get("NAME");
            }
            logger.log(Level.INFO, "Login name : {0} for user ID : {1}", new Object[]{loginName, userId});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting login name for user ID : "+userId, e);
        }
        return loginName;
    }
    /**
     * Errors are not caught here; they propagate to the caller.
     */
    public void deleteRDSExcludeComputer(Long resourceId) throws Exception{
       
        Column col = new Column("RDSExcludeComputers", "RESOURCE_ID");
        Criteria criteria =new Criteria(col, (Object)resourceId, 0);
        SyMUtil.getPersistence().delete(criteria);
    }
    
     public void addOrUpdateRDSExclueComputer(Long resourceId) throws Exception{
        
        Criteria checkComputer = new Criteria(new Column("RDSExcludeComputers","RESOURCE_ID"),resourceId, 0);
        DataObject checkdObj= SyMUtil.getPersistence().get("RDSExcludeComputers",checkComputer);
        Long currentTime= System.currentTimeMillis();
        // Only inserts. If a row already exists it is left unchanged, including its
        // DB_UPDATED_TIME.
        if (checkdObj.isEmpty()) {
            Row excludeRow = new Row("RDSExcludeComputers");
            excludeRow.set("RESOURCE_ID", resourceId);
            excludeRow.set("DB_UPDATED_TIME", currentTime);
            checkdObj.addRow(excludeRow);
            SyMUtil.getPersistence().add(checkdObj);
        } 
    }

    public static void updateOsPlatformDetails(HttpServletRequest request) {
        try {            
            Map<String, Object> platformDetails = updateOsPlatformDetails();
            // If building the details fails, none of the three request attributes are set.
            request.setAttribute("OS_PLATFORM_LIST_SIZE", (Integer) platformDetails.get("os_list_size"));
            request.setAttribute("OS_ID_LIST", (List)platformDetails.get("os_ids"));
            request.setAttribute("OS_PLATFORM_LIST", (List) platformDetails.get("os_list"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in upadating os platform details ", ex);
        }
    }
    
    public static  Map<String, Object> updateOsPlatformDetails() {
        Map<String, Object> platformDetails = new HashMap<String, Object>();
        try {            
            // osList and osIds are parallel by index: Windows=1, Mac=2, Linux=3. Keep both lists
            // in the same order when adding a platform.
            List osList = new ArrayList();
            List osIds = new ArrayList();
            osList.add("Windows");
            osList.add("Mac");
            osList.add("Linux");
            osIds.add(Integer.valueOf(1));
            osIds.add(Integer.valueOf(2));
            osIds.add(Integer.valueOf(3));
            platformDetails.put("os_list_size", osList.size());
            platformDetails.put("os_ids", osIds);
            platformDetails.put("os_list", osList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in upadating mac details ", ex);
        }
        return platformDetails;
    }
     /**
     * Disables all the enabled screen recording settings.
     */
    public void disableRDSScrRecSettings() {
        try {
            logger.log(Level.INFO,"RDSUtil::disableRDSScrRecSettings --> Entering");
            String tableName = "RCScrRecSettings";
            // Matches rows in every customer, not just one. All matching rows are changed in
            // memory and then saved by a single update call.
            Criteria criteria  = new Criteria(Column.getColumn(tableName, "RECORDING_ENABLED"),new Integer(1),0); 
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, criteria);
            if(!resultDO.isEmpty()) {
                Iterator itr = resultDO.getRows(tableName);
                while (itr.hasNext()) {
                    Row scrRecRow = (Row)itr.next();
                    scrRecRow.set("RECORDING_ENABLED", new Integer(0));
                    resultDO.updateRow(scrRecRow);
                }
                SyMUtil.getPersistence().update(resultDO);
            }
            logger.log(Level.INFO,"RDSUtil::disableRDSScrRecSettings --> Exiting");
        }
        catch(Exception ex) {
            logger.log(Level.WARNING, "RDSUtil::disableRDSScrRecSettings -> Exception got while updating RDSScrRec Row {0}", ex);
        }
    }
    
    
    public String getRDSViewerEventLogRemarks(Integer conStatus){// No I18N
        String remarks=null;
        // Codes 3 and 4 get viewer-side keys here and every other code is delegated. Switching on
        // a null Integer throws NullPointerException, which is not caught.
        switch(conStatus){
            case 3:
                remarks = "dc.tools.rds.prompt_declined_event";
                break;
            case 4:
                remarks = "dc.tools.rds.prompt_timedout_event";
                break;
            default:
                remarks = getEventLogRemarks(conStatus);
        }
        return remarks;
    }
    
    public String getEventLogRemarks(Integer conStatus){// No I18N
        String remarks=null;
        switch(conStatus){
            case 1:
                remarks="dc.tools.rds.prompt_accepted_event";
                break;
            case 3:
                remarks="dc.tools.rds.prompt_declined_event_usr";
                break;
            case 4:
                remarks="dc.tools.rds.prompt_timedout_event_usr";
                break;
            case 15:
            case 100:
                remarks="desktopcentral.webclient.tools.remotecontrol.connection_failed_eventlog";
                break;
            case 70001:
                remarks="desktopcentral.webclient.tools.remotecontrol.agent_not_reach";// No I18N
                break;
            case 1122:
                remarks =  "desktopcentral.webclient.tools.remotecontrol.agent_ver_incomp";//No I18N
                break;
            case 300:
            case 301:
                remarks = "dc.tools.rds.linux_gui_err";
                break;
            // Unknown codes fall back to the same connection-failed key as 15 and 100, so this
            // method never returns null.
            default:
                remarks="desktopcentral.webclient.tools.remotecontrol.connection_failed_eventlog";
        }
        return remarks;
    }
    
    public void updateFileTransferSettings(Long customerId){
        try {            
            boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
            boolean isSAS = CustomerInfoUtil.isSAS();
            // Defaults are written only for MSP or SAS setups, and only when this customer has no
            // row yet. Existing settings are never overwritten.
            if (isMsp|| isSAS) {
                Criteria custCrit     = new Criteria(new Column("FileTransferSettings","CUSTOMER_ID"), customerId, 0);
                DataObject dataObject   = SyMUtil.getPersistence().get("FileTransferSettings",custCrit );
                if(dataObject.isEmpty()){
                    Row row = new Row("FileTransferSettings");
                    row.set("CUSTOMER_ID", customerId);
                    row.set("LAN_NUMBER_OF_THREADS",Integer.valueOf(4));
                    row.set("WAN_NUMBER_OF_THREADS",Integer.valueOf(1));
                    row.set("WAN_COMPRESSION_TYPE",Integer.valueOf(9));
                    dataObject.addRow(row);
                    SyMUtil.getPersistence().update(dataObject);
                }
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception in adding updateFileTransferSettings default values",ex);
        }
    }
    
    
    public Integer getAuthenticationSettings(Long customerId){
      // Returns 0 when no settings row exists, when IS_AUTHENTICATION_ENABLED is null, or on any
      // other error.
      Integer isAuthenticated=0;//No I18N
      try {
      Criteria criteria = new Criteria(Column.getColumn("RCScrRecSettings","CUSTOMER_ID"), customerId, 0);
      DataObject dataObject=SyMUtil.getPersistence().get("RCScrRecSettings", criteria);
      if(!dataObject.isEmpty()){
          // Only the first settings row for the customer is read.
          Row row= dataObject.getFirstRow("RCScrRecSettings");
          isAuthenticated=Integer.valueOf(row.get("IS_AUTHENTICATION_ENABLED").toString());//No I18N
          }
      }
      catch (Exception ex) {
            logger.log(Level.WARNING,"Exception in getting Screen Recording authentication details", ex);
        }
      return isAuthenticated;
   }
    
  /**
   * Returns null when there is no ongoing meeting row or when the lookup throws. Both cases are
   * logged as warnings.
   */
  public Long getLoginIDForResIDFromRCTable(Long resID){
      String sourceMethod = "getLoginIDForResID";
      Long loginID = null;
      try {
          Row rcOngoingMeetingsRow = getRCOngoingMeetingRow(resID);
          if(rcOngoingMeetingsRow != null){
             loginID = (Long) rcOngoingMeetingsRow.get("LOGIN_ID");
          }else{
              logger.log(Level.WARNING, "{0} - RcOngoingMeetings entry not found for ResID - {1}", new Object[]{sourceMethod, resID});
          }          
      } catch (Exception ex) {
          logger.log(Level.WARNING, "{0} - {1}", new Object[]{sourceMethod, ex});
      }
      return loginID;
  }
  
  /**
   * Any value outside 0 to 3 maps to "UNKNOWN_STATUS", so the result is never empty.
   */
  public String getGatewayPortStatusString(int gwPortStatus) {
      String statusString = "";
      switch(gwPortStatus) {
          case 0:
              statusString = "YET_TO_DETERMINE";
              break;
          case 1:
              statusString = "GW_PORT_IN_USE";
              break;
          case 2:
              statusString = "GW_PORT_BLOCKED";
              break;
          case 3:
              statusString = "GW_PORT_FINE";
              break;
          default :
              statusString = "UNKNOWN_STATUS";
      }
      return statusString;
  }

    public void updateWsSessionTrackingStatusForResId(long resourceId, RDSSession.WsSessionStatus status) {
        try {
            // A null meeting key is logged as SEVERE and the status is not updated. A missing
            // session is logged only as INFO.
            String meetingKey = RDSUtil.getInstance().getOriginalMeetingKey(resourceId);
            if (meetingKey != null) {
                GatewaySession session = GatewaySessionManager.getInstance().getSessionObject(
                        1, meetingKey);
                // The cast assumes the session stored under type 1 is an RDSSession. A
                // ClassCastException would be caught and logged below.
                if (session != null) {
                    ((RDSSession) session).updateSessionTrackingStatus(status);
                } else {
                    logger.log(Level.INFO, "updateWsSessionTrackingStatusForResId: Unable to find session object for session Id - {0}",
                            meetingKey);
                }
            } else {
                logger.log(Level.SEVERE, "updateWsSessionTrackingStatusForResId: Unable to get meeting key for given resource Id - {0}",
                        resourceId);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "updateWsSessionTrackingStatusForResId: Exception while updating session tracking status.{0}", ex);
        }
    }
    
    public static void incrementMETrackParamValues(String paramValue) {
        Properties meTrackProps = new Properties();
        meTrackProps.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerRDSImpl");
        meTrackProps.put("meTrackParamName", paramValue);
        METrackParamManager.incrementMETrackParams(meTrackProps);
    }
  
    /**
     * Returns an empty map when no meeting row exists. Otherwise "isError" is always present,
     * while "rdsRemarks" and "kbURL" appear only when their source values exist.
     */
    public Map<String, String> getRdsStatusForResourceId(Long resourceId) {
        String sourceMethod = "RDSUtil::getRdsStatusForResourceId - ";
        Map<String, String> rdsRemarksMap = new HashMap<String, String>();
        Connection conn = null;
        DataSet statusDataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RCOnGoingMeetings"));
            Criteria criteria = new Criteria(Column.getColumn("RCOnGoingMeetings", "RESOURCE_ID"), resourceId, 0);            
            Criteria productCodeCriteria = EMSProductUtil.constructProductCodeCriteria("ErrorCodeToKBUrl", "PRODUCT_CODE");
            Criteria noProductCode = new Criteria(Column.getColumn("ErrorCodeToKBUrl", "PRODUCT_CODE"), null, 0);
            // The product code test is ORed with a null product code so that KB rows with no
            // product code are accepted as well as rows for the current product; the resource
            // match is always required.
            selectQuery.setCriteria(criteria.and(productCodeCriteria.or(noProductCode)));
            Join rcConnErrJoin = new Join("RCOnGoingMeetings", "RCConnectionError",
                    new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
            Join errorCodeJoin = new Join("RCConnectionError", "ErrorCodeToKBUrl",
                    new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, 1);
            selectQuery.addJoin(rcConnErrJoin);
            selectQuery.addJoin(errorCodeJoin);
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "REMARKS"));
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "REMARKS_ARGS"));
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "MEETING_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "IP_ADDRESS"));
            selectQuery.addSelectColumn(Column.getColumn("ErrorCodeToKBUrl", "KB_URL"));
            conn = RelationalAPI.getInstance().getConnection();
            statusDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            // Only the first row is read. If several rows match, the remaining rows are ignored
            // and no ordering is set on the query.
            if (statusDataSet.next()) {
                String remarks = (String) statusDataSet.getValue("REMARKS");
                String remarksArgs = (String) statusDataSet.getValue("REMARKS_ARGS");
                Integer meetingStatus = (Integer) statusDataSet.getValue("MEETING_STATUS");
                // A missing MEETING_STATUS falls back to 7 before it reaches getRenderableRemarks,
                // so that call never gets a null status.
                if(meetingStatus == null){
                    meetingStatus = 7;
                }
                if (remarks != null) {
                    String renderableRemarks = getRenderableRemarks(remarks, remarksArgs, meetingStatus);
                    rdsRemarksMap.put("rdsRemarks", renderableRemarks);
                }
                String ipAddress = (String) statusDataSet.getValue("IP_ADDRESS");
                // isError is "true" only when the status is 2 and an IP address is present. Any
                // other combination, including status 2 without an IP, gives "false".
                if (meetingStatus == 2 && ipAddress != null) {
                    rdsRemarksMap.put("isError", String.valueOf(Boolean.TRUE));
                } else {
                    rdsRemarksMap.put("isError", String.valueOf(Boolean.FALSE));
                }
                String kbUrl = (String) statusDataSet.getValue("KB_URL");
                // Empty and "--" KB URLs are treated as absent, so the "kbURL" key is set only for
                // a usable URL.
                if(kbUrl != null && !kbUrl.equals("") && !kbUrl.equals("--")) {
                    kbUrl = UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbUrl);
                    rdsRemarksMap.put("kbURL", kbUrl);
                }
            }
            logger.log(Level.FINE, "{0}RDS remarks for Resource ID: {1} -> {2}", new Object[]{sourceMethod, resourceId, rdsRemarksMap});
        } catch (SQLException | QueryConstructionException | ParseException ex) {
            logger.log(Level.SEVERE, sourceMethod+"Exception while fetching rds status info", ex);
        } finally {
            // The data set is closed before the connection it was read through. A failed close is
            // logged and does not stop the connection from being closed.
            if (statusDataSet != null) {
                try {
                    statusDataSet.close();
                } 
                catch (SQLException ex) {
                    logger.log(Level.WARNING, "Exception in  statusDataSet.close()", ex);
                }
                finally{
                    logger.log(Level.INFO, "Finally in statusDataSet.close()");
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(SQLException ex) {
                    logger.log(Level.SEVERE, sourceMethod+"Exception while closing db connection", ex);
                }
            }
        }
        return rdsRemarksMap;
    }
}
