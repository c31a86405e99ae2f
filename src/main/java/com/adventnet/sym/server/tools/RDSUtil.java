package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.server.websockets.TCPServerEndpoint;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSUtil implements SdpRequestConstants
{ 
	private static RDSUtil rdsUtil = null;
	private static Logger logger = Logger.getLogger("RDSLogger");
	public static final String RDS_METRACK_CLASSNAME = "com.adventnet.sym.server.medc.MEDCTrackerRDSImpl";
	/**
	 * Gateway port check results. They share values with the session status codes below (0 is both
	 * YET_TO_DETERMINE and YET_TO_START), so a code is read according to the field it came from.
	 */
	public static final int YET_TO_DETERMINE = 0;
	public static final int GW_PORT_IN_USE = 1;
	public static final int GW_PORT_BLOCKED = 2;
	public static final int GW_PORT_FINE = 3;
	public static final int YET_TO_START = 0;
	public static final int STARTED = 1;
	public static final int FAILED = 2;
	public static final int USER_DENIED_ACCESS = 3;
	public static final int PROMPT_TIMED_OUT = 4;
	public static final int PROMPT_SHOWN = 123;
	public static final int YET_TO_STOP = 5;
	public static final int STOPPED = 6;
	public static final int NOT_YET_INITIATED = 7;
	public static final int RDP_RUNNING = 8;
	public static final int RDS_PORT_NOT_REACHABLE_FROM_AGENT = 9;
	public static final int RDS_REC_ERROR = 10;
	public static final int DISCONNECTED_IDLE_SES_TIMEOUT = 11;
	public static final int NEED_REBOOT = 12;
	public static final int CONNECTION_FAILED = 15;
	public static final int JAVA_NOT_INSTALLED = 16;
	public static final int IP_MISMATCH = 100;
	public static final int PROMPT_ENABLED = 1;
	public static final int PROMPT_DISABLED = 0;
	public static final int RDS_PORT_NOT_REACHABLE_FROM_AGENT_KB = 3010;
	public static final int ASSIST_NOT_REACHABLE = 40;
	public static final int ASSIST_COMPONENTS_DOWNLOAD_STARTED = 30;
	public static final int ASSIST_COMPONENTS_UPDATE_STARTED = 31;
	public static final int ASSIST_COMPONENTS_DOWNLOAD_FAILED = 32;
	public static final int ASSIST_COMPONENTS_DOWNLOAD_SUCCESS = 33;
	public static final int ASSIST_COMPONENTS_DOWNLOAD_TIMEOUT = 34;
	public static final int RDSOD_DMS_NOT_REACHABLE = 35;
	public static final int LINUX_GUI_ERROR = 300;
	public static final int LINUX_WAYLAND = 301;
	public static final int MAC_PERMISSION_ERROR = 17;
	public static final int MAC_SCREEN_CAP_ERROR = 19;
	public static final int MAC_BOTH_PRIVACY_DISABLED = 23;
	public static final int ENDUSER_DISCONNECTED_SESSION = 18;
	public static final int LINUX_GUI_ERROR_CODE = 14002;
	public static final int MAC_ERROR_CODE = 14003;
	public static final String RDS_SETTINGS_CONF_FILE = "conf" + File.separator + "rdssettings.conf";
	public static final String WEB_SETTINGS_CONF_FILE = "conf" + File.separator + "websettings.conf";
	public static final String RDS_SCRREC_FOLDER = "rds" + File.separator + "scr-rec";
	/**
	 * Nested under the recording folder, e.g. rds\scr-rec\temp on Windows and rds/scr-rec/temp
	 * elsewhere.
	 */
	public static final String RDS_SCRREC_TEMP_FOLDER = RDSUtil.RDS_SCRREC_FOLDER + File.separator + "temp";
	public static final String SCR_REC_VID_PREFIX = "RC_VID_";
	public static final String WS_PORT_NAME = "ws.port";
	public static final String WSS_PORT_NAME = "wss.port";
	public static final String RDS_DEFAULT_SSL_PORT_NAME = "rds.default.https.port";
	public static final String RDS_DEFAULT_NON_SSL_PORT_NAME = "rds.default.http.port";
	public static final String WS_DEFAULT_SSL_PORT = "ws.default.https.port";
	public static final String WS_DEFAULT_NON_SSL_PORT = "ws.default.http.port";
	public static final String USE_SSL = "USE_SSL";
	public static final String GATEWAY_SSL_PORT = "GATEWAY_SSL_PORT";
	public static final String GATEWAY_NONSSL_PORT = "GATEWAY_NONSSL_PORT";
	private static final String IS_TCP_ENABLED = "IS_TCP_ENABLED";
	public static final String TCP_SSL_PORT = "TCP_SSL_PORT";
	public static final String TCP_NONSSL_PORT = "TCP_NONSSL_PORT";
	public static final String WS_SSL_PORT = "WS_SSL_PORT";
	public static final String WS_NONSSL_PORT = "WS_NONSSL_PORT";
	public static final String USE_OLD_GATEWAY = "USE_OLD_GATEWAY";
	public static final int LINUX = 3;
	public static final int MAC = 2;
	public static final int WINDOWS_OS = 1;
	public static final String STATUS = "STOPMEET";
	public static final String RDS_LOGON_USER_STATUS = "RdsLoggedOnUserStatus";
	public static final String RDS_MEETING_STATUS = "RdsMeetingStatus";
	
	private TCPServerEndpoint tcpServer;
	
	protected boolean isTcpEnabled = false;
	private static boolean isRtcEnabled = false;
        
        protected static boolean disableFTPort = false;
	
	protected static boolean excludeServerOSUCP = false;
        
        private static final Integer RDS_SETTINGS_CACHE_LOCK = new Integer(1);
        
        /**
         * Null when the server.home system property is not set.
         */
        protected static String serverHome = System.getProperty("server.home");
        
        public static final int REBOOT_INIT = 20;
        public static final int REBOOT_RECONNECT = 22;
        public static final String REBOOT_INITIATED = "REBOOT INIT";

	
	public static final String MM_MESSAGE = "SHOW_MM_MESSAGE";
        public static final String USER_CONFIRMATION_DYN_VAR = "$user_name$";
        public static final String REASON_MESSAGE_DYN_VAR = "$reason$";
	public static final String IS_RTC_ENABLED = "IsRTCEnabled";
	public static final String MAC_MOJAVE_MESSAGE = "SHOW_MAC_MOJAVE_MESSAGE";
	public static final String DISABLE_FT_PORT = "DisableFTPort";
	public static final String EXCLUDE_SERVEROS_UCP = "ExcludeServerOSUCP";
	public static final String WINDOWS_OS_NAME = "Windows";
	public static final String MAC_OS_NAME = "Mac";
	public static final String LINUX_OS_NAME = "Linux";
	
	private static final Long CONNECTION_ID_INITIAL_VALUE = 100000L;
	
        public RDSUtil()
        {
            try
            {
                    Properties wsSettingsProps = WebServerUtil.getWSSettingsProps();
                    String strIsRtcEnabled = wsSettingsProps.getProperty(RDSUtil.IS_RTC_ENABLED);
                    // Compared case-sensitively, so only the exact text true enables RTC. The two
                    // flags below also accept TRUE or True.
                    if(strIsRtcEnabled != null && "true".equals(strIsRtcEnabled)){
                        // These static flags are only ever switched on here; nothing in this class
                        // turns them back off.
                        isRtcEnabled = true;
                    }
                    
                    String disableFTPortStr = wsSettingsProps.getProperty(RDSUtil.DISABLE_FT_PORT);
                    if(disableFTPortStr != null && "true".equalsIgnoreCase(disableFTPortStr)){
                        disableFTPort = true;
                    }
                    // This and the ExcludeServerOSUCP read below are skipped when any earlier line
                    // in this block throws, which leaves the connection ID counter unset.
                    lastAllocatedConnectionID = getLastAllocatedConnectionID();
					
					String excludeServerOSUCPStr = wsSettingsProps.getProperty(RDSUtil.EXCLUDE_SERVEROS_UCP);
                    if(excludeServerOSUCPStr != null && "true".equalsIgnoreCase(excludeServerOSUCPStr)){
                        excludeServerOSUCP = true;
                    }
            }
            catch(Exception ex)
            {
                logger.log(Level.SEVERE,"RDSUtil: Exception while reading value from wsSettings Conf file... Starting with MyComputerGateway");
            }
            // Runs outside the try, so default ports are refreshed even when the web server
            // settings could not be read.
            updateDefaultRDSPort();
        }
	
        /**
         * The first call builds the instance, which reads the settings and rewrites the default
         * gateway ports. Later calls return that same object without rereading anything.
         */
        public static RDSUtil getInstance()
	{
            if( rdsUtil == null )
            {
                rdsUtil = new RDSUtil();
            }
            return rdsUtil;
	}
	
	/**
	 * Always false, so callers take the Tomcat WebSocket gateway path, as the log line in
	 * updateDefaultRDSPort states.
	 */
	public boolean isMyComputerGatewayEnabled()
	{
            return false;
	}
    
    
   public boolean isRtcEnabled(){
       return isRtcEnabled;
    }
    
    public boolean isFileTransferDisabled(){
		return disableFTPort;
    }
	
	public boolean excludedServerOSUCP(){
		return excludeServerOSUCP;
    }
    
    	

    
        private class RDSSettingsCacheConstants
        {
                private static final String CUSTOMER_RESOURCE = "CUSTOMER_RESOURCE"; // NO I18N
                private static final String BRANCH_RESOURCE = "BRANCH_RESOURCE"; // NO I18N
               
        }
       
  
  private volatile AtomicLong lastAllocatedConnectionID;
 
  private void updateDefaultRDSPort()
        {
            try
            {
                    Properties rcConnectionProps = new Properties();
                    getRCConnectionPropsFromConf(RDS_SETTINGS_CONF_FILE);
                    Properties propsFromWebSettings = getRCConnectionPropsFromConf(WEB_SETTINGS_CONF_FILE);
                    HashMap connDetailsMap = getRCConnectionDetailsHash();
                    Integer gwSslPort = (Integer)connDetailsMap.get(RDSUtil.GATEWAY_SSL_PORT);
                    Integer gwNonSslPort = (Integer)connDetailsMap.get(RDSUtil.GATEWAY_NONSSL_PORT);
                    Integer wsSslPort = (Integer)connDetailsMap.get(RDSUtil.WS_SSL_PORT);
                    Integer wsNonSslPort = (Integer)connDetailsMap.get(RDSUtil.WS_NONSSL_PORT);
                    Integer tcpFlag = (Integer) connDetailsMap.get(IS_TCP_ENABLED);
                    logger.log(Level.INFO, "updateDefaultRDSPort - useMyComputerGateway flag not Set ... Proceeding with Tomcat WebSocket Gateway");
                    // TCP mode is turned on only when the stored flag is exactly 1. A null or any
                    // other value leaves it off.
                    if(tcpFlag != null && tcpFlag.intValue() == 1){
                      this.isTcpEnabled=true;
                    }
                    
                    // The wss.port entry from websettings.conf becomes the gateway SSL port and
                    // ws.port becomes the non-SSL port. A missing entry leaves that port out of
                    // the update.
                    String rdsSslPort = propsFromWebSettings.getProperty(WSS_PORT_NAME);
                    if(rdsSslPort != null)
                    {
                            // The value must be a plain integer. Anything else throws, the catch
                            // below logs it, and no ports are written at all, not even a valid
                            // non-SSL port.
                            rcConnectionProps.put(GATEWAY_SSL_PORT,new Integer(rdsSslPort));
                    }
                    
                    String rdsNonSslPort = propsFromWebSettings.getProperty(WS_PORT_NAME);
                    if(rdsNonSslPort != null)
                    {
                            rcConnectionProps.put(GATEWAY_NONSSL_PORT,new Integer(rdsNonSslPort));
                    }
                    // Only the ports found above are passed on, so with neither entry present the
                    // map is empty.
                    updateRCConnectionDetails(rcConnectionProps);
                    logger.log(Level.INFO,"RDSUtil::updateDefaultRDSPort -> New Port details - {0}",rcConnectionProps);
                    logger.log(Level.INFO,"RDSUtil::updateDefaultRDSPort -> Updated default ports");
            }
            catch(Exception e)
            {
                logger.log(Level.WARNING,"RDSUtil.updateDefaultRDSPort :: Exception : ",e);
            }
        }
    
    
    public void updateOngoingMeetingsRemarks(Long resourceID, String userName)
    {
        String sourceMethod = "RDSUtil::updateOngoingMeetingsRemarks";

        String tblName = "RCOnGoingMeetings";
       String time = RDSUtil.getInstance().getCurrentTime();
        String remarks = "desktopcentral.webclient.tools.rds.joinedAt"; // NO I18N
        // Arguments for the remarks key are joined with @@@. User admin yields admin@@@ followed
        // by the current time.
        String remarksArgs = userName+"@@@"+time; // NO I18N
        
        logger.log(Level.INFO, "{0} -> resourceID : {1}", new Object[]{sourceMethod, resourceID});
        logger.log(Level.INFO, "{0} -> remarks : {1}", new Object[]{sourceMethod, remarks});
        try
        {
            Criteria crit = new Criteria(Column.getColumn(tblName, "RESOURCE_ID"), resourceID, 0);
            
            DataObject onGoingMeetingsDO = SyMUtil.getPersistence().get(tblName, crit);
            // With no meeting rows for the resource, nothing is written, and the action status and
            // update version stay as they were.
            if(!onGoingMeetingsDO.isEmpty())
            {
                
                Iterator it = onGoingMeetingsDO.getRows(tblName);
                while(it.hasNext())
                {
                    Row meetingRow = (Row)it.next();
                    
                    meetingRow.set(REMARKS, remarks);
                    meetingRow.set(REMARKS+"_ARGS", remarksArgs);
                    onGoingMeetingsDO.updateRow(meetingRow);
                    logger.log(Level.FINE, "{0} -> Updated row : {1}", new Object[]{sourceMethod, meetingRow});
                   
                }
                // All rows are saved in one update after the loop. The action status and version
                // change only once this succeeds, since an exception jumps to the catch.
                SyMUtil.getPersistence().update(onGoingMeetingsDO);
                ToolsCommonUtil.getInstance().setToolsActionStatus(resourceID, 1, System.currentTimeMillis());
                setUpdateVersion();
            }
            else
            {
                logger.log(Level.WARNING, "{0} -> No rows available in the DB to update remarks", sourceMethod);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, sourceMethod+" --> Caught exception while updating OnGoingMeetings table for given resourceid : "+resourceID, ex);
        }
    }
    
   public void sendAgentMessage(Long resourceID, String message) throws Exception{
        String sourceMethod = "RDSUtil::sendAgentMessage";
        // The meeting key stored in the connection properties identifies the gateway session to
        // end.
        Properties rdsConnectionsProp = getRdsConnectionsProp(resourceID);
        String meetingKey = (String)rdsConnectionsProp.get("meetingKey");
        logger.log(Level.FINE, "{0} -> systemID : {1}", new Object[]{sourceMethod, meetingKey});
        GatewaySessionManager.getInstance().terminateSession(1,meetingKey);
        Logger.getLogger("RDSAPILogger").log(Level.INFO, "RDS Session {0} Ended at -> {1}", new Object[]{meetingKey,System.currentTimeMillis()});	
        GatewaySessionManager.getInstance().terminateSession(1,meetingKey);	
   }
   
   
     /**
      * Removes every error row for the resource. Failures are logged, not thrown.
      */
     public void deleteErrorCode(Long resID) {
         try {
             Column col = new Column("RCConnectionError", "RESOURCE_ID");
             Criteria criteria = new Criteria(col, resID, 0);
             SyMUtil.getPersistence().delete(criteria);
         }catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception occured while updating scan failed error code for : "+resID, ex);
        }
    }
    
    /**
     * Keeps one error row per resource: an existing row gets the new code, otherwise a row is
     * added. Failures are logged, not thrown.
     */
    public void updateErrorCode(Long resID, int errorCode) {
         try {
             Column col = new Column("RCConnectionError", "RESOURCE_ID");
             Criteria criteria = new Criteria(col, resID, 0);
  
             SelectQuery query = new SelectQueryImpl(new Table("RCConnectionError"));
             query.addSelectColumn(new Column(null, "*"));
             query.setCriteria(criteria);
  
             DataObject dobj = SyMUtil.getPersistence().get(query);
             
            // When rows were loaded, the object is saved with update, with the row added there if
            // the criteria match none. An empty result is saved with add instead.
            if(!dobj.isEmpty()){
                 Row row = dobj.getRow("RCConnectionError", criteria);
                 if(row!=null){
                     row.set("ERROR_CODE", new Integer(errorCode));
                     dobj.updateRow(row);
                 }
                 else{
                     row = new Row("RCConnectionError");
                     row.set("RESOURCE_ID",resID);
                     row.set("ERROR_CODE", new Integer(errorCode));
                     dobj.addRow(row);
                 }
                 SyMUtil.getPersistence().update(dobj);
             }
             else{
                 Row row = new Row("RCConnectionError");
                 row.set("RESOURCE_ID",resID);
                 row.set("ERROR_CODE", new Integer(errorCode));
                 dobj.addRow(row);
                 SyMUtil.getPersistence().add(dobj);
             }
             
         } 
        
        catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception occured while updating scan failed error code for : "+resID, ex);
        }
    }
     
     public static void updateEndUserDisconnectionInActivityLog(long resourceID, String userName, long userID,String ipAddress,String disconnectedBy) throws Exception {
        String sourceMethod = "RDSUtil::updateRecentActivityLog"; // NO I18N
        try{
            String eventRemarks = "";
            String eventRemarksArgs = "";
            String computerName = "";
            String domainName = "";
            // The customer from the current context wins. The customer owning the resource is used
            // only when that is null.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            if(customerId == null){
                customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
            }
            HashMap resMap=getInstance().getResourceMap(resourceID);
            HashMap settingsHash = getInstance().getRCSettingsHash(customerId);
            // A missing IS_PROMPT_ENABLED entry throws on unboxing. The catch below logs it and no
            // event is added, so callers see no exception despite the throws clause.
            int promptUser = (Integer) settingsHash.get("IS_PROMPT_ENABLED"); 
            // Passed on as text, e.g. 1 becomes "1".
            String promptStatus = Integer.toString(promptUser);
            logger.log(Level.INFO, "{0}@@@@ res ID - {1} : UserID - {2}: name -{3}", new Object[]{sourceMethod,Long.toString(resourceID),Long.toString(userID),userName});
            
            computerName = (String)resMap.get("computerName");
            domainName = (String)resMap.get("domainName");
            resMap.put("promptStatus",promptStatus);
            resMap.put("computerName",computerName);
            resMap.put("domainName",domainName);
            eventRemarks = "desktopcentral.webclient.tools.remotecontrol.connection_discon_eventlog"; // NO I18N
            
            // E.g. computer PC01 disconnected by user1 gives PC01@@@end user (user1).
            eventRemarksArgs = computerName + "@@@" + "end user (" + disconnectedBy+")"; // NO I18N

            DCEventLogUtil.getInstance().addEventforRDS(402, userName, resMap, eventRemarks, eventRemarksArgs, Boolean.TRUE, customerId);

        } 
        catch (Exception e) {
            logger.log(Level.INFO, "{0} -> Exception in  RecentActivity log--res ID : {1}", new Object[]{sourceMethod, e});
        }
    }
     
     public static final String CONNCTION_ID = "CONNCTION_ID";
    public static final String SDP_TICKET_ID = "SDP_TICKET_ID";
    public static final String REMARKS = "REMARKS";
     
}
