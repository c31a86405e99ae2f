/*
 * Keeps the server-side state of remote desktop sessions: one RCOnGoingMeetings row per resource,
 * the per-customer and per-branch remote control settings tables, and several shared cache
 * entries. A single instance, built lazily by getInstance, reads feature flags from the web server
 * settings, seeds the connection ID counter from RCHistoryConnection and refreshes the gateway
 * ports in RCConnectionDetails. Status changes go through updateRCOngoingMeetings, which picks
 * remarks and a meeting key and saves the row. When the row already exists, it also refreshes the
 * service cache, the live gateway session and the shared update version. Settings for one resource
 * are staged in the RDS_SETTINGS cache map by addOrUpdateRDSSettingsInCache and handed out once as
 * a DataObject by getRDSSettingsAsDOFromCache, both under RDS_SETTINGS_CACHE_LOCK, while
 * per-connection details live in RC_CONNECTION_DETAILS_MAP keyed by the resource ID as a string.
 */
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
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.toolsgateway.rds.RDSSession;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.admin.WANUtil;
import com.adventnet.sym.server.toolsgateway.rds.RDSGatewayUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import com.adventnet.sym.server.agent.AgentUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.tools.rds.RDSShadowUserSesHandler;
import com.me.dc.common.util.CoreDBUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import java.security.SecureRandom;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySession;
import java.text.ParseException;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.webclient.tools.RDSConnectionHandler;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import java.util.TimeZone;

public class RDSUtil implements SdpRequestConstants
{ 
	/**
	 * Holds the lazily built shared instance; through getInstance the constructor's flag reads,
	 * connection ID seeding and port refresh run once.
	 */
	private static RDSUtil rdsUtil = null;
    private static Logger logger = Logger.getLogger("RDSLogger");
	public static final String RDS_METRACK_CLASSNAME = "com.adventnet.sym.server.medc.MEDCTrackerRDSImpl";
	/**
	 * Gateway port status codes, the same numbers getGatewayPortStatusString names;
	 * isWSGatewayRestartNeeded treats values below 2, that is YET_TO_DETERMINE and GW_PORT_IN_USE,
	 * as needing a restart.
	 */
	public static final int YET_TO_DETERMINE = 0;
	public static final int GW_PORT_IN_USE = 1;
	public static final int GW_PORT_BLOCKED = 2;
	public static final int GW_PORT_FINE = 3;
	/**
	 * Meeting status codes stored in RCOnGoingMeetings.MEETING_STATUS. getRemarkStatusMap turns
	 * most of them into I18N remark keys, and the long status list in updateRCOngoingMeetings
	 * decides which ones keep a meeting in the service cache. updateConnectionStoppedStatus moves
	 * rows in 0, 1 or 5 to 6 after a server restart.
	 */
	public static final int YET_TO_START = 0;
	public static final int STARTED = 1;
	public static final int FAILED = 2;
	public static final int USER_DENIED_ACCESS = 3;
	public static final int PROMPT_TIMED_OUT = 4;
	/**
	 * 123 is a meeting status like the others around it; updateRCOngoingMeetings keeps meetings
	 * with it in the service cache, and the remark map gives it the Prompt_Shown key.
	 */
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
	/**
	 * getEventLogRemarks reports 100 with the same connection-failed key as 15.
	 */
	public static final int IP_MISMATCH = 100;
	public static final int PROMPT_ENABLED = 1;
	public static final int PROMPT_DISABLED = 0;
	/**
	 * Error code written to RCConnectionError by updateRCOngoingMeetings when a meeting reports
	 * status 9; getRdsStatusForResourceId joins it to ErrorCodeToKBUrl to find a KB link.
	 */
	public static final int RDS_PORT_NOT_REACHABLE_FROM_AGENT_KB = 3010;
	public static final int ASSIST_NOT_REACHABLE = 40;
	/**
	 * Statuses 30, 31 and 33 make getConnectionStatus return the localized progress message
	 * instead of connection details. 34 is missing from the cache keep list in
	 * updateRCOngoingMeetings, so a download timeout drops the meeting from the service cache.
	 */
	public static final int ASSIST_COMPONENTS_DOWNLOAD_STARTED = 30;
	public static final int ASSIST_COMPONENTS_UPDATE_STARTED = 31;
	public static final int ASSIST_COMPONENTS_DOWNLOAD_FAILED = 32;
	public static final int ASSIST_COMPONENTS_DOWNLOAD_SUCCESS = 33;
	public static final int ASSIST_COMPONENTS_DOWNLOAD_TIMEOUT = 34;
	public static final int RDSOD_DMS_NOT_REACHABLE = 35;
	/**
	 * 300 and 301 share the Linux GUI remark key in both getRemarkStatusMap and
	 * getEventLogRemarks.
	 */
	public static final int LINUX_GUI_ERROR = 300;
	public static final int LINUX_WAYLAND = 301;
	public static final int MAC_PERMISSION_ERROR = 17;
	public static final int MAC_SCREEN_CAP_ERROR = 19;
	public static final int MAC_BOTH_PRIVACY_DISABLED = 23;
	public static final int ENDUSER_DISCONNECTED_SESSION = 18;
	public static final int LINUX_GUI_ERROR_CODE = 14002;
	public static final int MAC_ERROR_CODE = 14003;
	/**
	 * Both paths are relative to the server.home directory; getRCConnectionPropsFromConf puts the
	 * canonical form of that directory in front, giving for example <home>/conf/websettings.conf.
	 */
	public static final String RDS_SETTINGS_CONF_FILE = "conf" + File.separator + "rdssettings.conf";
	public static final String WEB_SETTINGS_CONF_FILE = "conf" + File.separator + "websettings.conf";
    /**
     * Relative to the per-customer server data directory; getScreenRecFolderPath appends it with a
     * trailing separator, and the temp folder sits one level below it.
     */
    public static final String RDS_SCRREC_FOLDER = "rds"+File.separator+"scr-rec";
	public static final String RDS_SCRREC_TEMP_FOLDER = RDSUtil.RDS_SCRREC_FOLDER + File.separator + "temp";
	public static final String SCR_REC_VID_PREFIX = "RC_VID_";
	/**
	 * Keys read from websettings.conf by updateDefaultRDSPort: wss.port becomes GATEWAY_SSL_PORT
	 * and ws.port becomes GATEWAY_NONSSL_PORT in RCConnectionDetails.
	 */
	public static final String WS_PORT_NAME = "ws.port";
	public static final String WSS_PORT_NAME = "wss.port";
	public static final String RDS_DEFAULT_SSL_PORT_NAME = "rds.default.https.port";
	public static final String RDS_DEFAULT_NON_SSL_PORT_NAME = "rds.default.http.port";
	public static final String WS_DEFAULT_SSL_PORT = "ws.default.https.port";
	public static final String WS_DEFAULT_NON_SSL_PORT = "ws.default.http.port";
	/**
	 * Column names of the single RCConnectionDetails row; getRDSPortDetails and
	 * updateRCConnectionDetails use the same names as literal strings, so a rename has to touch
	 * both.
	 */
	public static final String USE_SSL = "USE_SSL";
	public static final String GATEWAY_SSL_PORT = "GATEWAY_SSL_PORT";
	public static final String GATEWAY_NONSSL_PORT = "GATEWAY_NONSSL_PORT";
	/**
	 * Read in updateDefaultRDSPort; a stored value of 1 turns isTcpEnabled on.
	 */
	private static final String IS_TCP_ENABLED = "IS_TCP_ENABLED";
	public static final String TCP_SSL_PORT = "TCP_SSL_PORT";
	public static final String TCP_NONSSL_PORT = "TCP_NONSSL_PORT";
	public static final String WS_SSL_PORT = "WS_SSL_PORT";
	public static final String WS_NONSSL_PORT = "WS_NONSSL_PORT";
	public static final String USE_OLD_GATEWAY = "USE_OLD_GATEWAY";
	/**
	 * OS platform ids, matching the id and name lists built by updateOsPlatformDetails;
	 * getOSPlatform falls back to 1 when no Computer row is found.
	 */
	public static final int LINUX = 3;
	public static final int MAC = 2;
	public static final int WINDOWS_OS = 1;
	public static final String STATUS = "STOPMEET";
	public static final String RDS_LOGON_USER_STATUS = "RdsLoggedOnUserStatus";
	public static final String RDS_MEETING_STATUS = "RdsMeetingStatus";
	
	private TCPServerEndpoint tcpServer;
	
	/**
	 * Set only by updateDefaultRDSPort during construction, when
	 * RCConnectionDetails.IS_TCP_ENABLED is 1; nothing in this class clears it afterwards.
	 */
	protected boolean isTcpEnabled = false;
	/**
	 * Static flags filled by the constructor from the web server settings. They are only ever
	 * switched on, never reset, so they keep the values read when the singleton was built.
	 */
	private static boolean isRtcEnabled = false;
        
        protected static boolean disableFTPort = false;
	
	protected static boolean excludeServerOSUCP = false;
        
    /**
     * Lock object passed to FairLockInvocationHandler for every read-modify-write of the
     * RDS_SETTINGS cache map, so that staging, clearing and fetching of per-resource settings do
     * not interleave.
     */
    private static final Integer RDS_SETTINGS_CACHE_LOCK = new Integer(1);
        
    /**
     * Read once when the class loads; getRCConnectionPropsFromConf reads the system property again
     * through its own local variable.
     */
    protected static String serverHome = System.getProperty("server.home");
        
        /**
         * Reboot flow statuses: 20 is shown as agent restarting and 22 as reconnecting.
         * updateRCOngoingMeetings keeps the stored remarks when a meeting goes from 22 back to 1.
         */
        public static final int REBOOT_INIT = 20;
        public static final int REBOOT_RECONNECT = 22;
        public static final String REBOOT_INITIATED = "REBOOT INIT";

	
	public static final String MM_MESSAGE = "SHOW_MM_MESSAGE";
        /**
         * Placeholders in the prompt message that are replaced when settings are staged in the
         * RDS_SETTINGS cache: $user_name$ by the technician's first name and $reason$ by the
         * cached reason, or by nothing when none is cached.
         */
        public static final String USER_CONFIRMATION_DYN_VAR = "$user_name$";
        public static final String REASON_MESSAGE_DYN_VAR = "$reason$";
	/**
	 * Property names the constructor looks up in the web server settings; IsRTCEnabled needs
	 * exactly lower-case true, while DisableFTPort and ExcludeServerOSUCP accept true in any
	 * letter case.
	 */
	public static final String IS_RTC_ENABLED = "IsRTCEnabled";
	public static final String MAC_MOJAVE_MESSAGE = "SHOW_MAC_MOJAVE_MESSAGE";
	public static final String DISABLE_FT_PORT = "DisableFTPort";
	public static final String EXCLUDE_SERVEROS_UCP = "ExcludeServerOSUCP";
	public static final String WINDOWS_OS_NAME = "Windows";
	public static final String MAC_OS_NAME = "Mac";
	public static final String LINUX_OS_NAME = "Linux";
	
	/**
	 * Starting point for connection IDs when RCHistoryConnection holds none; getConnectionId then
	 * adds random steps of 1 to 98, so the first ID lies between 100001 and 100098.
	 */
	private static final Long CONNECTION_ID_INITIAL_VALUE = 100000L;
	
        /**
         * Reads three feature flags from the web server settings properties, then seeds the
         * connection ID counter and rewrites the default gateway ports in the database.
         */
        public RDSUtil()
        {
            try
            {
                    Properties wsSettingsProps = WebServerUtil.getWSSettingsProps();
                    String strIsRtcEnabled = wsSettingsProps.getProperty(RDSUtil.IS_RTC_ENABLED);
                    // A missing property or any value other than true leaves the flag as it was.
                    if(strIsRtcEnabled != null && "true".equals(strIsRtcEnabled)){
                        isRtcEnabled = true;
                    }
                    
                    String disableFTPortStr = wsSettingsProps.getProperty(RDSUtil.DISABLE_FT_PORT);
                    if(disableFTPortStr != null && "true".equalsIgnoreCase(disableFTPortStr)){
                        disableFTPort = true;
                    }
                    // The ExcludeServerOSUCP read below is skipped when any earlier line in this
                    // block throws.
					String excludeServerOSUCPStr = wsSettingsProps.getProperty(RDSUtil.EXCLUDE_SERVEROS_UCP);
                    if(excludeServerOSUCPStr != null && "true".equalsIgnoreCase(excludeServerOSUCPStr)){
                        excludeServerOSUCP = true;
                    }
            }
            catch(Exception ex)
            {
                logger.log(Level.SEVERE,"RDSUtil: Exception while reading value from wsSettings Conf file... Starting with MyComputerGateway");
            }
            // These run outside the try, so the connection ID counter is seeded and default ports
            // are refreshed even when the web server settings could not be read.
            lastAllocatedConnectionID = getLastAllocatedConnectionID();
            updateDefaultRDSPort();
        }
	
        /**
         * Lazily creates the shared instance; synchronized so two first callers cannot both run
         * the constructor and repeat its database reads and port update.
         */
        public static synchronized RDSUtil getInstance()
	{
            if( rdsUtil == null )
            {
                rdsUtil = new RDSUtil();
            }
            return rdsUtil;
	}
	
	/**
	 * Fixed to false; updateDefaultRDSPort logs that it proceeds with the WebSocket gateway
	 * instead.
	 */
	public boolean isMyComputerGatewayEnabled()
	{
            return false;
	}
    
    
   /**
    * These getters return the flags fixed when the singleton was built; the settings staging
    * lambda uses isRtcEnabled to mark IS_RTC_ENABLED and excludedServerOSUCP to switch the prompt
    * off for server operating systems.
    */
   public boolean isRtcEnabled(){
       return isRtcEnabled;
    }
    
    public boolean isFileTransferDisabled(){
		return disableFTPort;
    }
	
	public boolean excludedServerOSUCP(){
		return excludeServerOSUCP;
    }
    
    	

    
        /**
         * Names of the two top-level keys in the RDS_SETTINGS cache map that index resources by
         * customer and by branch; the cache lambdas spell the same strings out as literals.
         */
        private class RDSSettingsCacheConstants
        {
                private static final String CUSTOMER_RESOURCE = "CUSTOMER_RESOURCE"; // NO I18N
                private static final String BRANCH_RESOURCE = "BRANCH_RESOURCE"; // NO I18N
               
        }
       
  
  /**
   * Highest connection ID handed out so far. Seeded in the constructor from the largest stored
   * CONNECTION_ID and advanced atomically by getConnectionId, so a new instance continues above
   * every ID already stored in RCHistoryConnection.
   */
  private volatile AtomicLong lastAllocatedConnectionID;
 
  /**
   * Copies the gateway WebSocket ports from websettings.conf into RCConnectionDetails and sets
   * isTcpEnabled from the stored row. rdssettings.conf is read first, so a missing or unreadable
   * file there throws and aborts the whole update before any port is written; every failure is
   * logged as a warning.
   */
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
                    // IS_TCP_ENABLED equal to 1 turns TCP on; null or any other value leaves
                    // isTcpEnabled false.
                    Integer tcpFlag = (Integer) connDetailsMap.get(IS_TCP_ENABLED);
                    logger.log(Level.INFO, "updateDefaultRDSPort - useMyComputerGateway flag not Set ... Proceeding with Tomcat WebSocket Gateway");
                    if(tcpFlag != null && tcpFlag.intValue() == 1){
                      this.isTcpEnabled=true;
                    }
                    
                    // Each port is written only when present. A non-numeric value makes new
                    // Integer throw, which the catch below logs, so in that case neither port is
                    // updated.
                    String rdsSslPort = propsFromWebSettings.getProperty(WSS_PORT_NAME);
                    if(rdsSslPort != null)
                    {
                            rcConnectionProps.put(GATEWAY_SSL_PORT,new Integer(rdsSslPort));
                    }
                    
                    String rdsNonSslPort = propsFromWebSettings.getProperty(WS_PORT_NAME);
                    if(rdsNonSslPort != null)
                    {
                            rcConnectionProps.put(GATEWAY_NONSSL_PORT,new Integer(rdsNonSslPort));
                    }
                    // updateRCConnectionDetails leaves every column it gets no value for
                    // untouched, so only the two gateway ports change here.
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
        String remarksArgs = userName+"@@@"+time; // NO I18N
        
        logger.log(Level.INFO, "{0} -> resourceID : {1}", new Object[]{sourceMethod, resourceID});
        logger.log(Level.INFO, "{0} -> remarks : {1}", new Object[]{sourceMethod, remarks});
        try
        {
            Criteria crit = new Criteria(Column.getColumn(tblName, "RESOURCE_ID"), resourceID, 0);
            
            DataObject onGoingMeetingsDO = SyMUtil.getPersistence().get(tblName, crit);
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
                // The tools action status and update version change only after the rows are saved,
                // so the version moves only when something was written; with no row nothing is
                // saved.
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
    
   /**
    * Ends the gateway session of type 1 keyed by the resource's stored meeting key and logs the
    * end time; the termination call is made both before and after the log line.
    */
   public void sendAgentMessage(Long resourceID, String message) throws Exception{
        String sourceMethod = "RDSUtil::sendAgentMessage";
        Properties rdsConnectionsProp = getRdsConnectionsProp(resourceID);
        String meetingKey = (String)rdsConnectionsProp.get("meetingKey");
        logger.log(Level.FINE, "{0} -> systemID : {1}", new Object[]{sourceMethod, meetingKey});
        GatewaySessionManager.getInstance().terminateSession(1,meetingKey);
        Logger.getLogger("RDSAPILogger").log(Level.INFO, "RDS Session {0} Ended at -> {1}", new Object[]{meetingKey,System.currentTimeMillis()});	
        GatewaySessionManager.getInstance().terminateSession(1,meetingKey);	
   }
   
   
     /**
      * Removes every RCConnectionError row of the resource, clearing the error code behind the KB
      * link shown by getRdsStatusForResourceId; failures are only logged.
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
     * Upserts the RCConnectionError row of a resource: an existing row gets the new ERROR_CODE,
     * otherwise a new row is built. A non-empty DO is saved with update, an empty one with add.
     * Failures are logged, not thrown.
     */
    public void updateErrorCode(Long resID, int errorCode) {
         try {
             Column col = new Column("RCConnectionError", "RESOURCE_ID");
             Criteria criteria = new Criteria(col, resID, 0);
  
             SelectQuery query = new SelectQueryImpl(new Table("RCConnectionError"));
             query.addSelectColumn(new Column(null, "*"));
             query.setCriteria(criteria);
  
             DataObject dobj = SyMUtil.getPersistence().get(query);
             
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
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            if(customerId == null){
                customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
            }
            HashMap resMap=getInstance().getResourceMap(resourceID);
            HashMap settingsHash = getInstance().getRCSettingsHash(customerId);
            int promptUser = (Integer) settingsHash.get("IS_PROMPT_ENABLED"); 
            String promptStatus = Integer.toString(promptUser);
            logger.log(Level.INFO, "{0}@@@@ res ID - {1} : UserID - {2}: name -{3}", new Object[]{sourceMethod,Long.toString(resourceID),Long.toString(userID),userName});
            
            computerName = (String)resMap.get("computerName");
            domainName = (String)resMap.get("domainName");
            resMap.put("promptStatus",promptStatus);
            resMap.put("computerName",computerName);
            resMap.put("domainName",domainName);
            eventRemarks = "desktopcentral.webclient.tools.remotecontrol.connection_discon_eventlog"; // NO I18N
            
            eventRemarksArgs = computerName + "@@@" + "end user (" + disconnectedBy+")"; // NO I18N

            DCEventLogUtil.getInstance().addEventforRDS(402, userName, resMap, eventRemarks, eventRemarksArgs, Boolean.TRUE, customerId);

        } 
        catch (Exception e) {
            logger.log(Level.INFO, "{0} -> Exception in  RecentActivity log--res ID : {1}", new Object[]{sourceMethod, e});
        }
    }
     
     /**
      * Keys of the per-resource value map in RC_CONNECTION_DETAILS_MAP; convertCacheValueMap and
      * every reader use the same spellings, including CONNCTION_ID as written.
      */
     public static final String CONNCTION_ID = "CONNCTION_ID";
    public static final String SDP_TICKET_ID = "SDP_TICKET_ID";
    public static final String REMARKS = "REMARKS";

    /**
     * Creates or updates the single RCOnGoingMeetings row of a resource from the given properties.
     * Only keys present in prop are written; the meeting key is kept, taken from prop or
     * generated; remarks come from prop or from the status. Updating an existing row also
     * refreshes the service cache, the live gateway session, the tools action status and the
     * update version; adding a new row does none of that.
     */
    public void updateRCOngoingMeetings(Properties prop) throws SyMException {
        String sourceMethod = "RDSUtil::updateRCOngoingMeetings";
        String tblName = "RCOnGoingMeetings";
        logger.log(Level.FINEST, "{0} prop: {1}", new Object[]{sourceMethod, prop});
        logger.log(Level.INFO, "{0} -> Update RCOngoingmeetings Table", sourceMethod);
        
        try {
            // RESOURCE_ID must be a Long and the name keys Strings; a value of another type makes
            // the cast throw, which reaches the caller as the SyMException below.
            Long resourceID = (Long) prop.get("RESOURCE_ID");
            String computerName = (String) prop.get("COMPUTER_NAME");
            String domainName = (String) prop.get("DOMAIN_NETBIOS_NAME");
            // True means a row already exists and will be updated; false, set below, means a new
            // row will be added.
            boolean updateDB = Boolean.TRUE;

            Criteria resCrit = new Criteria(Column.getColumn(tblName, "RESOURCE_ID"), resourceID, 0);
            DataObject onGoingMeetingsDO = SyMUtil.getPersistence().get(tblName, resCrit);
            Row meetingRow = onGoingMeetingsDO.getRow(tblName, resCrit);
            
            Integer ignoreRDPDB = null;
            // The stored IGNORE_RDP is remembered before any change so that a stored 100 can be
            // reset when prop brings no value.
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
            
            // When either name or domain is missing from prop, both are taken from the resource
            // record, so a single given value is replaced too.
            if (computerName == null || domainName == null) {
                HashMap resPropMap = SoMUtil.getInstance().getResourceHashMap(resourceID);
                computerName = (String) resPropMap.get("NAME");
                domainName = (String) resPropMap.get("DOMAIN_NETBIOS_NAME");
            }
            
            meetingRow.set("CLIENT_NAME", computerName);
            meetingRow.set("CLIENT_DOMAIN", domainName);
            String meetingKey;
            long currentTime = System.currentTimeMillis();
            // Defaults to 7 (NOT_YET_INITIATED) when prop carries no MEETING_STATUS; the column is
            // then not written, and because 7 is not in the keep list below, such an update drops
            // the meeting from the service cache.
            Integer meetingStatus = 7;            
            // Status stored before this update, compared further down to recognize a reboot
            // reconnect from 22 to 1.
            int prevMeetingStatus = (Integer) meetingRow.get("MEETING_STATUS");
            
            if (prop.get("MEETING_STATUS") != null) {
                meetingStatus = (Integer) prop.get("MEETING_STATUS");

                // Status 1 stamps MEETING_STARTUP_TIME and status 0 stamps MEETING_REQUEST_TIME;
                // clearTimedOutConn measures its deadline from the request time. The meeting key
                // lookup in this branch only feeds the log.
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
                // MEETING_STATUS is stored only when the notification service is enabled;
                // otherwise the new status still drives remarks and cache handling but the column
                // keeps its old value.
                if (DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled()) {
                    meetingRow.set("MEETING_STATUS", new Integer(meetingStatus));  //setting meetingstatus
                }
            }      
            
            String ipAddress = (String) prop.get("IP_ADDRESS");
            if (prop.get("IP_ADDRESS") != null) {
                meetingRow.set("IP_ADDRESS", ipAddress);
            }
            // An explicit IGNORE_RDP in prop is stored as given; without one, a stored 100 is put
            // back to 0 and any other stored value is left alone.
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
            // Remark choice, first match wins: REMARKS from prop with its REMARKS_ARGS; else, when
            // a status is given, SHADOW_SESSION_FAILED of 2 gives the shadow-terminated key; else
            // the status is looked up in getRemarkStatusMap, so a status with no entry, such as 1,
            // writes a null REMARKS. A move from 22 to 1 keeps the stored remarks.
            String remarks = null;
            if (prop.get("REMARKS") != null) {
                remarks = (String) prop.get("REMARKS");
                meetingRow.set("REMARKS", remarks);
                meetingRow.set("REMARKS_ARGS", prop.get("REMARKS_ARGS"));
            } else if (prop.get("MEETING_STATUS") != null) {
                if(prop.get("SHADOW_SESSION_FAILED") != null) {
                    int shadowSesStatus = Integer.parseInt(prop.get("SHADOW_SESSION_FAILED").toString());
                    if(shadowSesStatus == 2) {//When Session Terminated
                        remarks = "dc.tools.rds.shadow_sess_terminated";
                        meetingRow.set("REMARKS", remarks);
                    }
                } else {
                    if(prevMeetingStatus == 22 && meetingStatus == 1) {
                        logger.log(Level.INFO, "{0} -> Not updating remarks args due to reboot reconnection..!!", sourceMethod);
                    } else {
                        HashMap remarkStatusMap = getRemarkStatusMap();
                        remarks = (String) remarkStatusMap.get(meetingStatus);
                        meetingRow.set("REMARKS", remarks);
                        // Status 18 puts the agent's console user and the time into the arguments,
                        // for example user1@@@03:07:09 PM.
                        if (meetingStatus == 18) {
                            String agentConsoleUser = (String) prop.get("AGENT_CONSOLE_USER");
                            String remarksArgs = agentConsoleUser + "@@@" + getCurrentTime();
                            meetingRow.set("REMARKS_ARGS", remarksArgs);
                        }
                    }
                    // Statuses 6 and 22 carry just the time as arguments; status 9 also records
                    // error code 3010 so a KB link can be shown.
                    if (meetingStatus == 6 || meetingStatus == 22) {
                        String remarksArgs = getCurrentTime();
                        meetingRow.set("REMARKS_ARGS", remarksArgs);
                    } else if (meetingStatus == 9) {
                        updateErrorCode(resourceID,3010);
                    }
                }
            }
            // A MEETING_KEY of NotAvailable, in any letter case, is never stored.
            meetingKey = null;
            if (prop.get("MEETING_KEY") != null) {
                meetingKey = (String) prop.get("MEETING_KEY");
                if(!meetingKey.equalsIgnoreCase("NotAvailable")){
                    meetingRow.set("MEETING_KEY", meetingKey);
                }
            }
            
            // New row: a key is generated when prop has none or only NotAvailable, so every added
            // row carries a usable meeting key. This add path skips the cache, session, action
            // status and version updates.
            if (!updateDB) {
                if(prop.get("MEETING_KEY") == null || meetingKey.equalsIgnoreCase("NotAvailable")){
                    meetingKey = KeyGenerator.generateSessionId(1);
                    meetingRow.set("MEETING_KEY", meetingKey);
                }
                onGoingMeetingsDO.addRow(meetingRow);  //If row is not present it will add
                SyMUtil.getPersistence().add(onGoingMeetingsDO);
                logger.log(Level.FINEST, "{0} -> Added row : {1}", new Object[]{sourceMethod, meetingRow});
            } else {//If meeting entry is present then need to update
                // Existing row: at this point the row holds prop's valid key if one was given,
                // else the stored one; a missing or NotAvailable key is replaced by a freshly
                // generated one. The result is used below to find the live gateway session.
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
                    // Statuses in the keep list update the cached meeting time and status and are
                    // pushed into the live gateway session found by the meeting key, when one
                    // exists.
                    setRDSMeetingStatusInSession(meetingStatus, meetingKey);
                }
                // After a status 18 disconnect, the activity log entry names the technician from
                // the row's LOGIN_ID and the console user from prop.
                if (meetingStatus == 18) {
                    userID = (Long) meetingRow.get("LOGIN_ID");
                    updateEndUserDisconnectionInActivityLog(resourceID, getLoginName(userID), userID, ipAddress, (String) prop.get("AGENT_CONSOLE_USER"));
                }
                // Action status and update version change only on this update path, after the row
                // is saved.
                ToolsCommonUtil.getInstance().setToolsActionStatus(resourceID, 1, currentTime);
                setUpdateVersion();
            }
            logger.log(Level.INFO,"{0} -> RCOngoingmeetings updated Successfully..!!", sourceMethod);
        } catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod+" --> Caught exception while updating RCOnGoingMeetings table .. ", ex);
            // Every failure, including cast errors on prop values, reaches the caller as
            // SyMException 1002 carrying the cause.
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Looks up the live gateway session of type 1 by meeting key and copies the status into it;
     * with no live session nothing happens.
     */
    private void setRDSMeetingStatusInSession(Integer meetingStatus,String meetingKey){
        RDSSession rdsSession = (RDSSession)GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
        if(rdsSession != null){
            rdsSession.setMeetingStatus(meetingStatus);
        }
    }

    /**
     * Builds a map from resource ID (Long) to meeting status (Integer) over the rows of an
     * unfiltered RCOnGoingMeetings fetch. Synchronized on the instance. Any failure, such as a row
     * with a null status, stops the scan and the entries collected so far are returned.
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

    public void resetUpdateVersion() {
        int updatedVersion=0;
        setRCUpdatedVersionToCache(updatedVersion);
    }

    /**
     * Read-increment-write of the cached RC_UPDATED_VERSION counter; synchronized on the instance
     * so concurrent callers do not read the same value. Values wrap at 100000: 99999 becomes
     * 100000, which setRCUpdatedVersionToCache stores as 0.
     */
    public synchronized void setUpdateVersion() throws Exception{
        logger.log(Level.FINE,"Entering setUpdateVersion ");
        int updatedVersion = getRCUpdatedVersionFromCache();
        updatedVersion++;
        setRCUpdatedVersionToCache(updatedVersion);
        logger.log(Level.FINE,"Exit setUpdateVersion ");
    }

    /**
     * Returns the cached counter, already reduced modulo 100000, or 0 when none is cached.
     */
    public int getUpdateVersion() throws Exception{
        logger.log(Level.FINE,"Exit getUpdateVersion ");
        int updatedVersion = getRCUpdatedVersionFromCache();
        logger.log(Level.FINE,"Exit getUpdateVersion ");
        return updatedVersion;
    }

    /**
     * Each of these row getters fetches the first row of its table for the customer and returns
     * null when the fetch throws; the callers in this class treat null as no stored settings.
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

    /**
     * RCConnectionDetails is read without criteria and used as one global row, so the first row
     * returned is the one that counts.
     */
    public Row getRCConnectionDetailsRow(){
        Row row = null;
        try {
            String tableName = "RCConnectionDetails";
            
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, (Criteria)null);
            row  = resultDO.getRow(tableName);
        }catch(Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting RDSSetting Row ", ex);
        }
        return row;
    }

    /**
     * Customer-level remote control settings row, read by getRCSettingsHash and by the settings
     * staging lambda.
     */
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
     * Reads the customer's performance settings joined with their branch office and puts
     * compression, color quality and branch id and name into a JSON object. Each result row
     * overwrites the same four keys, so with several branches the last row read wins. On query or
     * JSON errors the object built so far is returned.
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
     * Copies every column of the RCConnectionDetails row into a map keyed by column name; with no
     * row the map is empty, so callers that cast values must handle null.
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

    /**
     * Same column-to-value copy for the customer's RCSettings row;
     * updateEndUserDisconnectionInActivityLog unboxes IS_PROMPT_ENABLED from it, which throws when
     * the map is empty.
     */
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

    /**
     * Column map of the technician's RCSettingsTechMapping row for the customer, empty when none
     * is found.
     */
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
     * First RCOnGoingMeetings row of the resource, or null when the fetch throws;
     * clearTimedOutConn and getLoginIDForResIDFromRCTable read from it.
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
	// Returns 0 when no row matches the computer and domain or the lookup fails; with several
	// matching rows, the first row's status is used.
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
        // Each call encodes the stored meeting key with a newly generated random ID, so two calls
        // for one resource give strings built from different IDs; null comes back when the
        // resource has no stored key.
        Properties rdsConnectionsProp = getRdsConnectionsProp(resourceID);
        String meetingKey = (String) rdsConnectionsProp.get("meetingKey");
        String randomId = KeyGenerator.generateRandomID();
        String encodedMeetingKey = null;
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

    /**
     * Returns the raw stored MEETING_KEY, or null when the resource has no RCOnGoingMeetings row,
     * since getRdsConnectionsProp then returns empty Properties.
     */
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
        Properties rdsConnectionsProp = new Properties();
        try {
            // Never returns null: a missing row or any failure, including a null MEETING_KEY whose
            // toString throws, leaves the returned Properties empty. With several rows the last
            // key read wins.
            DataObject dataObject = getRcOngoingMeetingsDO(resourceID);
            if(!dataObject.isEmpty()){
                Iterator rcRows = dataObject.getRows("RCOnGoingMeetings");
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

    /**
     * Selects all columns of the resource's RCOnGoingMeetings rows; returns null when the query
     * throws.
     */
    private DataObject getRcOngoingMeetingsDO(Long resourceID){
        String sourceMethod = "RDSUtil::getRcOngoingMeetingsDO";
        Criteria criteria = new Criteria(Column.getColumn("RCOnGoingMeetings", "RESOURCE_ID"), resourceID, 0); 
        SelectQuery query = new SelectQueryImpl(Table.getTable("RCOnGoingMeetings"));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject resultDO = null;
        try {
	    resultDO = SyMUtil.getPersistence().get(query);
    	} catch (Exception ex) {
    	    logger.log(Level.SEVERE, sourceMethod+" --> Caught exception while retrieving RCONGOINGMEETINGS DO from DB: ", ex);
        }
        return resultDO;
    }

    /**
     * Finds the resource whose RCOnGoingMeetings row holds this meeting key; the raw stored key
     * must be given, not the encoded form. Returns null when no row matches or the fetch fails.
     */
    public Long getResourceIDFromMeetingKey(String meetingKey)
    {
    	String sourceMethod = "RDSUtil::getResourceIDFromSysID";
    	logger.log(Level.FINE, "{0} -> Method starts here, for meetingKey : {1}", new Object[]{sourceMethod, meetingKey});
    	Long resourceID = null;
    	try {			
			Criteria criteria = new Criteria(Column.getColumn("RCOnGoingMeetings","MEETING_KEY"), meetingKey,0);
			DataObject dataObject = SyMUtil.getPersistence().get("RCOnGoingMeetings", criteria);
			logger.log(Level.FINE, "{0} -> DataObject : {1}", new Object[]{sourceMethod, dataObject});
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

	/**
	 * Records now as the last contact time for a key of the form computer:DC:branch, as built by
	 * getResourceMap. Synchronized on the instance so concurrent callers do not lose each other's
	 * keys in the read-modify-write of the cached map. On SAS the cache read always yields an
	 * empty map, so the map written back holds only this key.
	 */
	public synchronized void setAgentContactTime(String key) throws Exception
	{
		String sourceMethod = "RDSUtil::setAgentContactTime";
		logger.log(Level.FINEST, "{0} -> key : {1}", new Object[]{sourceMethod, key});
		HashMap agentContactHash = getAgentContactDetailFromCache();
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
		// 0 means no contact was recorded; getResourceMap then computes a deadline far in the past
		// and shows 0.
		long startTime = 0;
		HashMap agentContactHash = getAgentContactDetailFromCache();
		if(agentContactHash.get(key)!=null){
			startTime = (Long)agentContactHash.get(key);
		}
		return startTime;
	}

	/**
	 * Drops agent contact entries whose next expected contact has passed, then writes the map back
	 * to the cache. The part of each key after :DC: is the branch name used to find the polling
	 * interval in minutes; a branch with no interval gets zero, leaving only the one-minute grace.
	 */
	public synchronized void clearTimedOutAgentContact() throws Exception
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
		            	// A key without :DC: has no second part, so indexing it throws; the catch
		            	// below then ends the whole sweep without writing the map back.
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
					    // For a 5-minute branch and a contact at T, the entry is removed once now
					    // passes T + 360000 ms.
					    if(expectedContact<timeNow){
					    	removeList.add(key);
					    }
		            }
		    }
		    // Removal happens after the scan so the key set is not changed while it is being
		    // iterated.
		    for(int i=0;i<removeList.size();i++)
		    {
		    	logger.log(Level.INFO, "{0} removed from agent contact hash : {1}", new Object[]{sourceMethod, removeList.get(i)});
		    	agentContactHash.remove(removeList.get(i));
		    }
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
	    	// This is the default polling interval in minutes, used for rows without a branch entry.
	    	int pollingInvtMap = 2;
			List removeList = new ArrayList();
			int meeting_status=0;
			HashMap cachedStatusMap = new HashMap();
			// Rows come from the resource operation DO cached by WANHandler, not from the
			// database, so only meetings present in that cache are checked.
			DataObject resourceOperationDO = WANHandler.getInstance().getResOperationDOFromCache();
			HashMap branchPollingInvtMap=WANUtil.getInstance().getBranchPollingInvtMap();
			if(!resourceOperationDO.isEmpty()){
				if(resourceOperationDO.containsTable("RCOnGoingMeetings")){
					for (Iterator itr = resourceOperationDO.getRows("RCOnGoingMeetings"); itr.hasNext();) {
                                                Row rcRow = (Row)itr.next();
						Long resourceID = (Long)rcRow.get("RESOURCE_ID");
						String branchName = (String) rcRow.get("CLIENT_DOMAIN"); 
						meeting_status=(Integer) rcRow.get("MEETING_STATUS"); 
						pollingInvtMap = 2;
					    // Branch intervals are looked up by the row's CLIENT_DOMAIN and read as
					    // Integer minutes.
					    if(branchPollingInvtMap.get(branchName) != null){
					    	pollingInvtMap = (Integer)branchPollingInvtMap.get(branchName);
						}
						logger.log(Level.FINEST, "{0}pollingInvtMap :  {1}", new Object[]{sourceMethod, pollingInvtMap});
						pollingInvtMap++;
						long startTime = (Long) rcRow.get("MEETING_REQUEST_TIME");
						logger.log(Level.FINEST, "{0}startTime :  {1}", new Object[]{sourceMethod, startTime});
						// The deadline is the request time plus pollingInvtMap minutes, taken
						// after the increment above. For a row with no branch entry, the
						// default 2 becomes 3, so a request at T times out once T + 180000 ms is
						// in the past. The value is reset to the default for each row.
						startTime = startTime +(pollingInvtMap*60L*1000L);
						logger.log(Level.FINEST, "{0}startTime with polling inv :  {1}", new Object[]{sourceMethod, startTime});
						long timeNow = System.currentTimeMillis();
						logger.log(Level.FINEST, "{0}timeNow :  {1}", new Object[]{sourceMethod, timeNow});
						// Both the resource and its cached status are kept, so the second pass can
						// compare the cached status with the one stored in the database.
						if(startTime <timeNow){
							removeList.add(resourceID);
							cachedStatusMap.put(resourceID, meeting_status);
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
					meeting_status = (Integer) cachedStatusMap.get(resourceID);
					logger.log(Level.FINEST, "{0} Meeting Status from the cache {1}", new Object[]{sourceMethod, meeting_status});
					// Every timed-out resource is set to status 2 with the CONN_TIMED_OUT remark
					// and empty arguments through updateRCOngoingMeetings, which also refreshes
					// cache and version for the existing row.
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
					// The rethrown SyMException is caught by the outer handler, so the first
					// failure ends the remaining updates and is only logged; callers of
					// clearTimedOutConn do not receive it.
					throw new SyMException(1002, ex.getMessage(), ex);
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
    	// Returns the RDS_SHOWAGENT user parameter, or the empty string when it is unset or the
    	// lookup fails.
    	String domainName = "";
    	try {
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
    	// Same pattern for RDS_DOMAIN_FILTER; the result is never null.
    	String domainName = "";
    	try {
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
    	// On SAS the time is epoch milliseconds as a decimal string, otherwise the server-local
    	// wall time such as 03:07:09 PM. getRenderableRemarks handles both shapes: the
    	// 11-character local form and the millisecond form after @@@.
    	long timeNow = System.currentTimeMillis();
    	String time = "";
		String date_Format ="hh:mm:ss a";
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
    	// Makes sure every given managed computer, or every managed computer when the list is null
    	// or empty, has an RCOnGoingMeetings row, creating rows with only resource ID, name and
    	// domain. Existing rows are left as they are. All changes are saved in one update of the
    	// whole table DO; failures become SyMException 1002.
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
    		if(resIDList==null || resIDList.size()==0){
    			resultDO = getManagedComputerDO((Criteria) null);
    		} else {
				int size = resIDList.size();
	    		Long resources[] = new Long[size];
	    		for(int i=0;i<size;i++){
	    			resources[i] = (Long)resIDList.get(i);
	    		}
				logger.log(Level.FINEST, "{0} -> resource list to be updated in ongoingmeetings table : {1}", new Object[]{sourceMethod, resIDList.toString()});
	    		// Restricts the managed computer query to the listed IDs and to resources of type
	    		// 1.
	    		Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resources, 8);
	    		Criteria typeCri = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(1), 0);
	    		criteria = criteria.and(typeCri);
	    		resultDO = getManagedComputerDO(criteria);
    		}
    		logger.log(Level.FINEST, "{0} --> ManagedComputerDO : {1}", new Object[]{sourceMethod, resultDO});
    		// All existing meeting rows are loaded once so each computer can be checked in memory
    		// instead of with one query per computer.
    		DataObject dataObject = SyMUtil.getPersistence().get("RCOnGoingMeetings", (Criteria) null);
    		Persistence persistence = SyMUtil.getPersistence();
    		if(!resultDO.isEmpty()){
    			Iterator it = resultDO.getRows("Resource");
    			while(it.hasNext()){
    				Row row = (Row)it.next();
    				Long resourceID = (Long)row.get("RESOURCE_ID");
    				Criteria resCrit = new Criteria(Column.getColumn("RCOnGoingMeetings", "RESOURCE_ID"), resourceID, 0);
    				Row ogmRow = (Row) dataObject.getRow("RCOnGoingMeetings", resCrit);
    				if (ogmRow == null){
    					ogmRow = new Row("RCOnGoingMeetings");
    					ogmRow.set("RESOURCE_ID", resourceID);
    					ogmRow.set("CLIENT_NAME", row.get("NAME"));
    					ogmRow.set("CLIENT_DOMAIN", row.get("DOMAIN_NETBIOS_NAME"));
    					dataObject.addRow(ogmRow);
    				}
    				logger.log(Level.FINEST, "{0} -> ongoingmeetings row : {1}", new Object[]{sourceMethod, ogmRow});
    			}
    			persistence.update(dataObject);
    		}
    	} catch (Exception ex) {
    		logger.log(Level.WARNING, sourceMethod+" --> Exception while updating data from som listener ", ex);
		throw new SyMException(1002, ex.getMessage(), ex);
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
    	// Managed computers joined with their Resource rows, all columns selected; returns null
    	// when the query throws.
    	String sourceMethod = "RDSUtil::getManagedComputerDO";
    	DataObject dataObject = null;
    	try {
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("ManagedComputer"));
    	Join resJoin = new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2);
    	selectQuery.addJoin(resJoin);
    	selectQuery.addSelectColumn(Column.getColumn(null, "*"));
    	selectQuery.setCriteria(criteria);
    	dataObject = SyMUtil.getPersistence().get(selectQuery);
    	} catch (Exception ex) {
    		logger.log(Level.WARNING, sourceMethod+" --> Exception while getting getManagedComputerDO ", ex);
    	}
    	return dataObject;
	}

    /**
     * Compatible means the stored agent version string equals the server's current agent version
     * exactly, so 11.2.1 matches only 11.2.1; any exception yields false.
     */
    public boolean isAgentVersionCompatible(String compVersionInDB) {
        String sourceMethod = "RDSUtil::isAgentVersionCompatible";
        boolean isAgentVersionCompatible = Boolean.FALSE;
        try {
            String currVersion = AgentUtil.getAgentVersion();
            logger.log(Level.INFO, "{0} -> isAgentVersionCompatible -> Agent Version in DB is : {1}", new Object[]{sourceMethod, currVersion});
            if (currVersion.equals(compVersionInDB)) {
                logger.log(Level.INFO, "{0} -> isAgentVersionCompatible -> Agent Version for computer : {1}", new Object[]{sourceMethod, compVersionInDB});
                isAgentVersionCompatible = Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "{0} -->isAgentVersionCompatible --> Exception occured : {1}", new Object[]{sourceMethod, ex});
        }
        return isAgentVersionCompatible;
    }

    /**
     * Compares against MAC_AGENT_VERSION from DCServerInfo. When that table is empty the version
     * stays null, the comparison throws and false is returned.
     */
    public boolean isMacAgentVersionCompatible(String compVersionInDB) {
        String sourceMethod = "RDSUtil::isMacAgentVersionCompatible";
        boolean isMacAgentVersionCompatible = Boolean.FALSE;
        DataObject dataObject;
        String agentVersion = null;            
        try { 
            dataObject = SyMUtil.getDCServerInfoDO();
            if(!dataObject.isEmpty()) {
                agentVersion = (String) dataObject.getFirstValue("DCServerInfo", "MAC_AGENT_VERSION");
            }            
            logger.log(Level.INFO, "{0} -> isMacAgentVersionCompatible -> Mac Agent Version in DB is : {1}", new Object[]{sourceMethod, agentVersion});
            if (agentVersion.equals(compVersionInDB)) {
                logger.log(Level.INFO, "{0} -> isMacAgentVersionCompatible -> Mac Agent Version for computer : {1}", new Object[]{sourceMethod, compVersionInDB});
                isMacAgentVersionCompatible = Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "{0} -->isMacAgentVersionCompatible --> Exception occured : {1}", new Object[]{sourceMethod, ex});
        }
        return isMacAgentVersionCompatible;
    }

    /**
     * Same check against LINUX_AGENT_VERSION, with the same result of false when no server info is
     * stored.
     */
    public boolean isLinuxAgentVersionCompatible(String compVersionInDB) {
        String sourceMethod = "RDSUtil::isLinuxAgentVersionCompatible";
        boolean isLinuxAgentVersionCompatible = Boolean.FALSE;
        DataObject dataObject;
        String agentVersion = null;            
        try { 
            dataObject = SyMUtil.getDCServerInfoDO();
            if(!dataObject.isEmpty()) {
                agentVersion = (String) dataObject.getFirstValue("DCServerInfo", "LINUX_AGENT_VERSION");
            }
            
            logger.log(Level.INFO, "{0} -> isLinuxAgentVersionCompatible -> Linux Agent Version in DB is : {1}", new Object[]{sourceMethod, agentVersion});
            if (agentVersion.equals(compVersionInDB)) {
                logger.log(Level.INFO, "{0} -> isLinuxAgentVersionCompatible -> Linux Agent Version for computer : {1}", new Object[]{sourceMethod, compVersionInDB});
                isLinuxAgentVersionCompatible = Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "{0} -->isLinuxAgentVersionCompatible --> Exception occured : {1}", new Object[]{sourceMethod, ex});
        }
        return isLinuxAgentVersionCompatible;
    }

    /**
     * Collects display and contact details of a resource in one joined query: names from Resource,
     * agent version and full name from ManagedComputer, branch and polling interval through the
     * branch and replication policy tables, contact time from the cache and OS platform from
     * Computer. Keys are added only for tables with a row, so callers must expect missing keys.
     * Failures are logged and the partly filled map is returned.
     */
    public HashMap getResourceMap(Long resourceID) {
        String sourceMethod = "RDSUtil::getResourceMap";
        HashMap resMap = new HashMap();
        long pollingInt = 2;
        String computerName = "", domainName = "";
        String agentVersion;
        String agentContact;
        String ipAddress;
        String branchOfficeName = "";
        String uniqueValue = "";
        DataObject dataObject = null;
        Row row;
        logger.log(Level.INFO,"{0} --------------------------- ",sourceMethod);
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            
            selectQuery.addJoin(new Join("Resource", "ManagedComputer",
                    new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));
            
            selectQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel",
                    new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1)); 
            
            selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",
                    new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, 2));
            
            selectQuery.addJoin(new Join("BranchOfficeDetails", "AgentServerCommunicationDtl",
                    new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, 1));
            
            selectQuery.addJoin(new Join("Resource", "AgentContact",
                    new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));
            
            selectQuery.addJoin(new Join("Resource", "Computer",
                    new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));
            
            selectQuery.addJoin(new Join("BranchOfficeDetails", "PolicyToBranchOfficeRel",
                    new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, 1));
            
            selectQuery.addJoin(new Join("PolicyToBranchOfficeRel", "ReplicationPolicyDetails",
                    new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"}, 1));
            
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria resCrit = new Criteria(Column.getColumn("Resource","RESOURCE_ID"), resourceID, 0);
            selectQuery.setCriteria(resCrit);
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            
            row = dataObject.getRow("Resource");
            if(row != null) {
                computerName = (String) row.get("NAME");
                domainName = (String) row.get("DOMAIN_NETBIOS_NAME");
                uniqueValue = (String) row.get("UNIQUE_VALUE");
                resMap.put("resourceID", resourceID);
                resMap.put("computerName", computerName);
                resMap.put("domainName", domainName);
                resMap.put("uniqueValue", uniqueValue);
            }
            logger.log(Level.INFO, "{0} -> Resource ID - {1}", new Object[]{sourceMethod, resourceID});
            logger.log(Level.INFO, "{0} -> Computer Name - {1}", new Object[]{sourceMethod, computerName});
            logger.log(Level.INFO, "{0} -> Domain Name - {1}", new Object[]{sourceMethod, domainName});
            
            row = dataObject.getRow("ManagedComputer");
            if(row != null) {
                agentVersion = (String) row.get("AGENT_VERSION");
                resMap.put("agentVersion", agentVersion);
                String fullName = (String) row.get("FULL_NAME");                
                // FULL_NAME replaces computerName in the map only when it is set, not --, and
                // differs from NAME; the local computerName keeps NAME and is used for the contact
                // key below.
                if((fullName != null) && !fullName.equals("")  && !fullName.equals("--") && !fullName.equals(computerName)) {
                    resMap.put("computerName", fullName);
                }
            }
            
            // The IP address is always reported as --, and isWanResource starts as false.
            ipAddress = "--";
            resMap.put("ipAddress", ipAddress);
            resMap.put("isWanResource", false);
            row = dataObject.getRow("BranchOfficeDetails");
            if(row != null) {
                branchOfficeName = (String) row.get("BRANCH_OFFICE_NAME");
                // A resource counts as WAN only when the notification service is off and its
                // branch is not the one named Local Office.
                if(!DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled() && !branchOfficeName.equals("Local Office")) {
                    resMap.put("isWanResource", true);
                }
            }
            
            row = dataObject.getRow("PolicyToBranchOfficeRel");
            if(row != null) {
                Long policyID = (Long) row.get("POLICY_ID");                
                Column policyCol = Column.getColumn("ReplicationPolicyDetails", "POLICY_ID");
                Criteria policyCri = new Criteria(policyCol,policyID,0);
                // POLLING_INTERVAL is in minutes; without a policy row pollingInt stays 2 for the
                // contact estimate, but no pollingInt key is added to the map.
                pollingInt = ((Integer) dataObject.getValue("ReplicationPolicyDetails", "POLLING_INTERVAL", policyCri)).intValue();
                resMap.put("pollingInt", pollingInt);
            }
            
            row = dataObject.getRow("AgentContact");
            if(row != null) {
                agentContact = "";
                // Key shape matches what clearTimedOutAgentContact splits on :DC:, for example
                // PC1:DC:Branch1; the branch part is empty when the resource has no branch row.
                String key = computerName + ":" + "DC" + ":" + branchOfficeName;
                long lastContactTime = getAgentContactTime(key);                
                logger.log(Level.INFO, "{0} -> lastContactTime : {1}", new Object[]{sourceMethod, lastContactTime});
                // Polling interval is in minutes; the next contact is expected one interval after the last one
                pollingInt = (pollingInt * 60) * 1000;
                lastContactTime = lastContactTime + pollingInt;
                long currentTime = System.currentTimeMillis();
                long expectedContact = 0;
                
                logger.log(Level.INFO, "{0} -> Polling Interval in milliseconds : {1}", new Object[]{sourceMethod, pollingInt});
                logger.log(Level.INFO, "{0} -> LastContactTime : {1}", new Object[]{sourceMethod, lastContactTime});
                logger.log(Level.INFO, "{0} -> CurrentTime : {1}", new Object[]{sourceMethod, currentTime});
                
                // Countdown to the expected contact in whole seconds: with a 2-minute interval and
                // a contact 30 s ago, 120000 - 30000 = 90000 ms gives 90 s, which is over 60 and
                // shown as 1 minute(s) by integer division. A past deadline, including when no
                // contact was ever recorded, gives 0; 60 s or less is shown in seconds.
                expectedContact = lastContactTime - currentTime;
                expectedContact = expectedContact / 1000;
                if(expectedContact < 0L) {
                    agentContact = "0";
                }
                else if(expectedContact > 60L) {
                    expectedContact = expectedContact / 60;
                    agentContact = (expectedContact + " minute(s)");
                }
                else {
                    agentContact = (expectedContact + " second(s)");
                }
                resMap.put("agentContact", agentContact);
                logger.log(Level.INFO, "{0} -> AgentContact - {1}", new Object[]{sourceMethod, agentContact});
            }
            
            row = dataObject.getRow("Computer");
            if(row != null) {
                Integer osPlatform = (Integer) row.get("OS_PLATFORM");
                resMap.put("osPlatform", osPlatform);
                logger.log(Level.INFO, "{0} -> OSPlatform - {1}", new Object[]{sourceMethod, osPlatform});
            }
            // customerId is looked up separately and added whenever the joined query succeeded,
            // even with no Resource row.
            Long customerId=CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
            resMap.put("customerId",customerId);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod+" --> Exception while getting resource details..", ex);
        }
        logger.log(Level.FINE, "Resource Details - {0}", resMap);
        logger.log(Level.INFO,"{0} --------------------------- ",sourceMethod);
        
        return resMap;
    }

    /**
     * Marks every meeting left in status 0, 1 or 5 as 6 with the server-restart remark and empty
     * arguments, one updateRCOngoingMeetings call per row. A failure on one row ends the loop for
     * the rest, since the catch sits outside it.
     */
    public void updateConnectionStoppedStatus() {
        String sourceMethod = "RDSUtil::updateConnectionStoppedStatus";
        DataObject dataObject = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RCOnGoingMeetings"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            
            Criteria crit =  new Criteria(Column.getColumn("RCOnGoingMeetings","MEETING_STATUS"), Integer.valueOf(1),0);
            crit = crit.or(new Criteria(Column.getColumn("RCOnGoingMeetings","MEETING_STATUS"), Integer.valueOf(0),0));
            crit = crit.or(new Criteria(Column.getColumn("RCOnGoingMeetings","MEETING_STATUS"), Integer.valueOf(5),0));
            selectQuery.setCriteria(crit);
            
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            logger.log(Level.FINE, "{0} -> dataObject : {1}", new Object[]{sourceMethod, dataObject});
            if(!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("RCOnGoingMeetings");
                while(rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Long resourceID = (Long) row.get("RESOURCE_ID");
                    Properties prop = new Properties();
                    prop.put("RESOURCE_ID", resourceID);
                    prop.put("MEETING_STATUS", 6);
                    prop.put("REMARKS", "dc.tools.rds.DISCONNECTED_SERVER_RESTART");
                    prop.put("REMARKS_ARGS", "");
                    updateRCOngoingMeetings(prop);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod+" --> Exception while doing updateConnectionStoppedStatus..", ex);
        }
    }

    /**
     * Builds a new status-to-I18N-key map on each call, keyed by Integer. Statuses without an
     * entry, such as 0, 1, 5 and 7, map to null, which updateRCOngoingMeetings writes as the
     * remark. Statuses 300 and 301 share the Linux GUI key.
     */
    public HashMap getRemarkStatusMap() {
        HashMap remarkStatusMap = new HashMap();
        remarkStatusMap.put(3, "dc.tools.rds.Prompt_request_declined");
        remarkStatusMap.put(4, "dc.tools.rds.Prompt_timed_out");
        remarkStatusMap.put(123, "dc.tools.rds.Prompt_Shown");
        remarkStatusMap.put(6, "dc.tools.rds.Disconnected_at");
        remarkStatusMap.put(2, "dc.common.OPERATION_FAILED");
        remarkStatusMap.put(8, "dc.rds.rc.WIN_RDC_RUNNING");
        remarkStatusMap.put(9, "dc.tools.rds.port_not_reachable");
        remarkStatusMap.put(10, "dc.tools.rds.Screen_Recording_failed");
        remarkStatusMap.put(11, "dc.tools.rds.IdleSession_timeout_disconnected");
        remarkStatusMap.put(18, "dc.tools.rds.DISCONNECTED_BY_ENDUSER");
        remarkStatusMap.put(32, "dc.tools.rds.ASSIST_COMPONENTS_DOWNLOAD_FAILED");
        remarkStatusMap.put(30, "dc.tools.rds.ASSIST_COMPONENTS_DOWNLOAD_STARTED");
        remarkStatusMap.put(33, "dc.tools.rds.ASSIST_COMPONENTS_DOWNLOAD_SUCCESS");
        remarkStatusMap.put(31, "dc.tools.rds.ASSIST_COMPONENTS_UPDATE_STARTED");
        remarkStatusMap.put(34, "dc.tools.rds.ASSIST_COMPONENTS_DOWNLOAD_TIMEOUT");
        remarkStatusMap.put(35, "dc.common.AGENT_NOT_REACHABLE");
        remarkStatusMap.put(12, "dc.tools.rds.system_needs_reboot");
        remarkStatusMap.put(15, "dc.tools.rds.connection_failed");
        remarkStatusMap.put(20, "dc.tools.rds.agent_restarting");
        remarkStatusMap.put(22, "dc.tools.rds.reconnecting_restart");
        remarkStatusMap.put(16, "dc.tools.rds.java_not_installed");
        remarkStatusMap.put(300, "dc.tools.rds.linux_gui_err");
        remarkStatusMap.put(301, "dc.tools.rds.linux_gui_err");
        remarkStatusMap.put(17, "dc.tools.rds.mac_permission_err");
        remarkStatusMap.put(40, "dc.dcod.rds.unable_to_reach_rc_server");
        remarkStatusMap.put(19, "dc.tools.rds.screen_capture_err");
        remarkStatusMap.put(23, "dc.tools.rds.macPrivacy.notConfigured");
        
        return remarkStatusMap;
    }

    /**
     * Parses the stored GW_SECURE_PORT_STATUS parameter; when absent, the ordinal of
     * YET_TO_DETERMINE from ToolsCommonUtil is used. A stored value that is not a number throws
     * NumberFormatException to the caller.
     */
    public int getGatewaySecurePortStatus(){
        String sourceMethod = "RDSUtil::getGatewaySecurePortStatus";
        String wsPortStatus = SyMUtil.getSyMParameter("GW_SECURE_PORT_STATUS");
        int gwSecurePortStatus = wsPortStatus != null ? (Integer.parseInt(wsPortStatus)) : ToolsCommonUtil.GW_PORT_STATUS.YET_TO_DETERMINE.ordinal();
        logger.log(Level.INFO, "{0} -> Gateway secure port status is {1}.", new Object[]{sourceMethod,gwSecurePortStatus});
        return gwSecurePortStatus;
    }

    /**
     * Same for GW_NONSECURE_PORT_STATUS, with the same default and the same parsing rule.
     */
    public int getGatewayNonSecurePortStatus() {
        String sourceMethod = "RDSUtil::getGatewayNonSecurePortStatus ";
        String wsPortStatus = SyMUtil.getSyMParameter("GW_NONSECURE_PORT_STATUS");
        int gwInsecurePortStatus = wsPortStatus!=null?(Integer.parseInt(wsPortStatus)):ToolsCommonUtil.GW_PORT_STATUS.YET_TO_DETERMINE.ordinal();
        logger.log(Level.INFO,"{0}"+" Getting WS Insecure port Status from DB and the status is {1}.", new Object[]{sourceMethod,gwInsecurePortStatus});
        return gwInsecurePortStatus;
    }

    public boolean isGatewayRestartNeeded(final int useSSLForm, final int useSSLDb) {
        boolean isGatewayRestartNeeded = false;
        isGatewayRestartNeeded = isWSGatewayRestartNeeded();
        return isGatewayRestartNeeded;
    }

    /**
     * A restart is needed when either status is below 2, that is 0 or 1, which
     * getGatewayPortStatusString names YET_TO_DETERMINE and GW_PORT_IN_USE; blocked (2) and fine
     * (3) need none.
     */
    public boolean isWSGatewayRestartNeeded() {
        boolean status = false;
        int gwSecurePortStatus = getGatewaySecurePortStatus();
        int gwNonSecurePortStatus = getGatewayNonSecurePortStatus();
        if(gwSecurePortStatus < 2 || gwNonSecurePortStatus < 2) {
            logger.log(Level.INFO, "Gateway secure port status : {0}, Gateway non-secure port status : {1}. Gateway restart needed!", new Object[]{gwSecurePortStatus, gwNonSecurePortStatus});
            status = true;
        }
        return status;
    }

    /**
     * IP of the first ResourceMACIP row of the resource, or null when there is none or on failure;
     * getIpAddressFromDO reads the IP recorded for the meeting instead.
     */
    public String getIPAddress(final Long resourceID) {
        String sourceMethod = "RDSUtil::getIPAddress";
        logger.log(Level.INFO, "{0} -> Method starts here, for resourceID : {1}", new Object[] {sourceMethod, resourceID});
        String ipAddress = null;
        DataObject dataObject;
        Row row;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ResourceMACIP", "RESOURCE_ID"), resourceID, 0);
            dataObject = SyMUtil.getPersistence().get("ResourceMACIP", criteria);
            if(!dataObject.isEmpty()) {
                row = dataObject.getRow("ResourceMACIP");
                ipAddress = (String) row.get("IP_ADDRESS");
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, sourceMethod + " -> Caught exception while retrieving ipaddress ...", ex);
        }
        logger.log(Level.INFO, "{0} -> Method ends here, IpAddress  : {1} for resource id : {2}", new Object[] {sourceMethod, ipAddress, resourceID});
        return ipAddress;
    }

    /**
     * Takes IP_ADDRESS from the resource's RCOnGoingMeetings rows; with more than one row the last
     * read wins. Null when there is no row or on failure.
     */
    public String getIpAddressFromDO(Long resourceID) {
        String sourceMethod = "RDSUtil::getIpAddressFromDO";
        String tblName = "RCOnGoingMeetings";
        String ipAddress = null;
        try {
            Criteria crit = new Criteria(Column.getColumn(tblName, "RESOURCE_ID"), resourceID, 0);
            DataObject onGoingMeetingsDO = SyMUtil.getPersistence().get(tblName, crit);
            if (!onGoingMeetingsDO.isEmpty()) {
                for(Iterator it = onGoingMeetingsDO.getRows(tblName); it.hasNext();) {
                    Row meetingRow = (Row) it.next();
                    ipAddress = (String) meetingRow.get("IP_ADDRESS");
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod+" --> Caught exception..", ex);
        }
        logger.log(Level.INFO, "{0} -> IpAddress from DO : {1}", new Object[]{sourceMethod, ipAddress});
        return ipAddress;
    }

    /**
     * Copies the SSL flag and the six port columns of RCConnectionDetails; the map is empty when
     * no row exists, and IS_TCP_ENABLED is not part of it.
     */
    public HashMap getRDSPortDetails() {
        HashMap gwHash = new HashMap();
        Row row = getRCConnectionDetailsRow();
        if(row != null) {
            gwHash.put("USE_SSL", (Integer) row.get("USE_SSL"));
            gwHash.put("GATEWAY_SSL_PORT", (Integer) row.get("GATEWAY_SSL_PORT"));
            gwHash.put("GATEWAY_NONSSL_PORT", (Integer) row.get("GATEWAY_NONSSL_PORT"));
            gwHash.put("WS_SSL_PORT", (Integer) row.get("WS_SSL_PORT"));
            gwHash.put("WS_NONSSL_PORT", (Integer) row.get("WS_NONSSL_PORT"));
            gwHash.put("TCP_SSL_PORT", (Integer) row.get("TCP_SSL_PORT"));
            gwHash.put("TCP_NONSSL_PORT", (Integer) row.get("TCP_NONSSL_PORT"));
        }
        return gwHash;
    }

    /**
     * A null or empty parameter gives 0, unlike the gateway port getters, which default to the
     * enum ordinal; a non-numeric value throws NumberFormatException.
     */
    public int getSecureWSPortStatus(){
        String sourceMethod = "RDSUtil::getSecureWSPortStatus";
        String wsSecurePortStatusStr = SyMUtil.getSyMParameter("SECURE_WS_PORT_STATUS");
        int wsSecurePortStatus = ((wsSecurePortStatusStr != null) && !wsSecurePortStatusStr.isEmpty()) ? Integer.parseInt(wsSecurePortStatusStr): 0;
        logger.log(Level.INFO, "{0} Getting WS secure port Status from Cache/DB and the status is {1}.", new Object[]{sourceMethod,wsSecurePortStatus});
        return wsSecurePortStatus;
    }

    public int getNonSecureWSPortStatus(){
        String sourceMethod = "RDSUtil::getNonSecureWSPortStatus";
        String wsNonSecurePortStatusStr = SyMUtil.getSyMParameter("NON_SECURE_WS_PORT_STATUS");
        int wsNonSecurePortStatus = ((wsNonSecurePortStatusStr != null) && !wsNonSecurePortStatusStr.isEmpty()) ? Integer.parseInt(wsNonSecurePortStatusStr): 0;
        logger.log(Level.INFO, "{0} Getting WS secure port Status from Cache/DB and the status is {1}.", new Object[]{sourceMethod,wsNonSecurePortStatus});
        return wsNonSecurePortStatus;
    }   

    /**
     * Stores the status as a decimal string under SECURE_WS_PORT_STATUS or
     * NON_SECURE_WS_PORT_STATUS, the names the two getters above read back.
     */
    public void setWSPortStatus(boolean isSecurePort , int portStatus){
        String sourceMethod = "RDSUtil::setWSPortStatus ";
        String paramName = isSecurePort ? "SECURE_WS_PORT_STATUS" : "NON_SECURE_WS_PORT_STATUS";
        logger.log(Level.FINE, "{0}Setting value of - {1} as {2}", new Object[]{sourceMethod,paramName, portStatus});
        SyMUtil.updateSyMParameter(paramName, Integer.valueOf(portStatus).toString());
    }       

    public void setAWSGatewayStatus(boolean awsGatewayStatus){
        logger.log(Level.FINE, "Setting AWS Gateway Status");
        if (awsGatewayStatus) {
            SyMUtil.updateSyMParameter("IS_AWS_GATEWAY_STARTED", "true");
        } else {
            SyMUtil.updateSyMParameter("IS_AWS_GATEWAY_STARTED", "false");
        }
    }

    /**
     * The setter stores the strings true and false; parseBoolean reads them back
     * case-insensitively, and a missing parameter counts as false.
     */
    public boolean getAWSGatewayStatus(){
        boolean awsGatewayStatus = false;
        String awsStatusStr = SyMUtil.getSyMParameter("IS_AWS_GATEWAY_STARTED");
        if (awsStatusStr != null) {
            awsGatewayStatus = Boolean.parseBoolean(awsStatusStr);
        }
        return awsGatewayStatus;
    }

    /**
     * Probes a TCP port by binding a server socket on it and closing it at once; success means the
     * port was free at that moment. Negative ports give false. Port 0 binds any free port, so it
     * reports true, while ports above 65535 make the constructor throw and report false.
     */
    public boolean checkPortAvailability(final int portNum) {
        ServerSocket sock = null;
        if(portNum <  0 )
        {
          logger.log(Level.SEVERE, "RDSUtil::checkPortAvailability -> Give port number is 0. Returning false.");
          return false;
        }
        try {
            sock = new ServerSocket(portNum);
            sock.close();
            return true;
           
           
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "RDSUtil::checkPortAvailability -> Port {0} occupied", portNum);
            return false;
        }
    }

    /**
     * Same probe for UDP, binding and closing a DatagramSocket.
     */
    public boolean checkUdpPortAvailability(int portNum) {
        DatagramSocket sock = null;
        
        if(portNum <  0 )
        {
          logger.log(Level.SEVERE, "RDSUtil::checkUdpPortAvailability - Given port number is {0}. Returning false.",portNum);
          return false;
        }
        try {
            sock = new DatagramSocket(portNum);
            sock.close();
            return true;
           
           
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "RDSUtil::checkUdpPortAvailability - Port {0} occupied", portNum);
            return false;
        }
    }

     /**
      * True only when the TCP port differs from both gateway ports; for example TCP 8443 with
      * gateway ports 8443 and 8080 returns false. One TCP number is checked for both SSL and
      * non-SSL use.
      */
     protected boolean checkWithGatewayPorts(final int tcpPort,final int rdsSslPort,final int rdsNonSslPort)
    {
        String methodName="RDSUtil::checkWithGatewayPorts";
        try
        {            
          logger.log(Level.INFO,"{0} -> Gateway Ports -> SSL : {1}; Non-SSL : {2}",new Object[]{methodName,rdsSslPort,rdsNonSslPort});
          logger.log(Level.INFO,"{0} -> TCP Ports -> SSL/Non-SSL : {1}",new Object[]{methodName,tcpPort});
          
          if((tcpPort == rdsSslPort) || (tcpPort == rdsNonSslPort))
          {
             logger.log(Level.SEVERE,"TCP SSL port conflicts with Gateway Ports. Returning FALSE!!");
             return false;
          }
          logger.log(Level.INFO,"{0} -> TCP Ports and RDS Ports are DIFFERENT!!",methodName);
          return true;
         
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,methodName+" -> Exception occured : ",ex);
        }
        return false;
    }

     private boolean validateIP(String ipAddress) {
        String[] parts = ipAddress.split("\\.");
        int k = 0;
        for (String s : parts) {
            int i = Integer.parseInt(s);
            // The first octet must be between 1 and 255, the others between 0 and 255.
            if ( (k == 0) && ((i < 1) || i > 255)){ 
                return false;
            }else if((i < 0) || i > 255){
                return false;
            }
            k++;
        }
        logger.log(Level.INFO,"RDSUtil::validateIP ->Client IP ADDRESS : {0} IS VALID!!!",ipAddress);
        return true;
    }

    /**
     * Writes the gateway and WebSocket ports and USE_SSL into the single RCConnectionDetails row,
     * inserting it when the table is empty. Only keys present in prop change columns, and their
     * values must be Integers or the cast throws. Errors are logged here, not rethrown.
     */
    private static void updateRCConnectionDetails(Properties prop) throws Exception {
        try {
            logger.log(Level.FINE, "RDSUtil::updateRCConnectionDetails -> Properties : {0}", prop);
            boolean update = true;
            String tableName = "RCConnectionDetails";
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, (Criteria) null);
            Row row = null;
            if (!resultDO.isEmpty()) {
                row = resultDO.getRow(tableName);
            } else {
                update = false;
                row = new Row(tableName);
            }
            Integer gatewaySSLPort = (Integer) prop.get("GATEWAY_SSL_PORT");
            if (gatewaySSLPort != null) {
                row.set("GATEWAY_SSL_PORT", gatewaySSLPort);
            }
            Integer gatewayNSSLPort = (Integer) prop.get("GATEWAY_NONSSL_PORT");
            if (gatewayNSSLPort != null) {
                row.set("GATEWAY_NONSSL_PORT", gatewayNSSLPort);
            }
            Integer wsSSLPort = (Integer) prop.get("WS_SSL_PORT");
            if (wsSSLPort != null) {
                row.set("WS_SSL_PORT", wsSSLPort);
            }
            Integer wsNonSSLPort = (Integer) prop.get("WS_NONSSL_PORT");
            if (wsNonSSLPort != null) {
                row.set("WS_NONSSL_PORT", wsNonSSLPort);
            }
            Integer useSSL = (Integer) prop.get("USE_SSL");
            if (useSSL != null) {
                row.set("USE_SSL", useSSL);
            }
            if (!update) {
                resultDO.addRow(row);
                SyMUtil.getPersistence().add(resultDO);
            } else {
                resultDO.updateRow(row);
                SyMUtil.getPersistence().update(resultDO);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RDSUtil::updateRCConnectionDetails -> Exception got while getting RDSSetting Row ", ex);  
        }
    }

    /**
     * Upserts the customer's RCSettings row from prop, writing only the keys present, so a partial
     * form leaves other settings alone, then passes the same prop to updateRCConnectionDetails for
     * any port or USE_SSL keys. Values must match their casts: Integer for most, Boolean for
     * IS_MULTI_CONN_ENABLED, String for the prompt message and viewer type. Failures are logged
     * only.
     */
    public void updateRCSettings(Long customerID, Properties prop) {
        try {
            logger.log(Level.INFO, "In updateRDSSetting method.., customerID : {0}", customerID);
            logger.log(Level.FINE, " RCSettings Properties : {0}", prop);
            boolean update = true;
            String tableName = "RCSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, 0);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            Row row = null;
            if (!resultDO.isEmpty()) {
                row = resultDO.getRow(tableName);
            } else {
                update = false;
                row = new Row(tableName);
            }
            row.set("CUSTOMER_ID", customerID);
            Integer isPromptEnabled = (Integer) prop.get("IS_PROMPT_ENABLED");
             // For an existing row, a requested IS_PROMPT_ENABLED of 0 is stored as 1 when
             // IS_PERMANENT_PROMPT is 1; a new row takes the requested value as given.
             if (!resultDO.isEmpty() && isPromptEnabled!= null) {
                Integer isPermanentPromptEnabledDB = (Integer) row.get("IS_PERMANENT_PROMPT");
                // A permanent prompt stored in the DB keeps the prompt enabled.
                isPromptEnabled= (isPermanentPromptEnabledDB == 1) ? 1 : isPromptEnabled;
            }
            if (isPromptEnabled != null) {
                row.set("IS_PROMPT_ENABLED", isPromptEnabled);
            }
            Integer promptTimeOut = (Integer) prop.get("PROMPT_TIME_OUT");
            if (promptTimeOut != null) {
                row.set("PROMPT_TIME_OUT", promptTimeOut);
            }
            String promptMessage = (String) prop.get("PROMPT_MESSAGE");
            if (promptMessage != null) {
                row.set("PROMPT_MESSAGE", promptMessage);
            }
            Boolean isMultiConnEnabled = (Boolean) prop.get("IS_MULTI_CONN_ENABLED");
            if (isMultiConnEnabled != null) {
                row.set("IS_MULTI_CONN_ENABLED", isMultiConnEnabled);
            }
            Object viewerType = prop.get("VIEWER_TYPE");
            if (viewerType != null) {
                row.set("VIEWER_TYPE", (String) viewerType);
            }
            Integer showQuickLaunch = (Integer) prop.get("SHOW_QUICK_LAUNCH");
            if (showQuickLaunch != null) {
                row.set("SHOW_QUICK_LAUNCH", showQuickLaunch);
            }
            Integer showAgentWindow = (Integer) prop.get("SHOW_AGENT_WINDOW");
            if (showAgentWindow != null) {
                row.set("SHOW_AGENT_WINDOW", showAgentWindow);
            }
            Integer isReasonBoxEnabled = (Integer) prop.get("IS_REASONBOX_ENABLED");
            if (isReasonBoxEnabled != null) {
                row.set("IS_REASONBOX_ENABLED", isReasonBoxEnabled);
            }
            Integer disableRemoteWallpaper = (Integer) prop.get("IS_DISABLE_WALLPAPER");
            if (disableRemoteWallpaper != null) {
                row.set("IS_DISABLE_WALLPAPER", disableRemoteWallpaper);
            }
            Integer disableRemoteAeroTheme = (Integer) prop.get("IS_DISABLE_AERO_THEME");
            if (disableRemoteAeroTheme != null) {
                row.set("IS_DISABLE_AERO_THEME", disableRemoteAeroTheme);
            }
            Integer lanCompressionType = (Integer) prop.get("LAN_COMPRESSION_TYPE");
            if (lanCompressionType != null) {
                row.set("LAN_COMPRESSION_TYPE", lanCompressionType);
            }
            Integer wanCompressionType = (Integer) prop.get("WAN_COMPRESSION_TYPE");
            if (wanCompressionType != null) {
                row.set("WAN_COMPRESSION_TYPE", wanCompressionType);
            }
            Integer showBlankScreen = (Integer)prop.get("IS_SHOW_BLANK_SCREEN");
            if(showBlankScreen != null){
                row.set("IS_SHOW_BLANK_SCREEN", showBlankScreen);
            }
            Integer lockKeyboardMouse = (Integer)prop.get("IS_LOCK_KEYBOARD_MOUSE");
            if(lockKeyboardMouse != null){
                row.set("IS_LOCK_KEYBOARD_MOUSE", lockKeyboardMouse);
            }
            Integer captureAlphaBlending = (Integer)prop.get("IS_CAPTURE_ALPHA_BLENDING");
            if(captureAlphaBlending != null){
               row.set("IS_CAPTURE_ALPHA_BLENDING", captureAlphaBlending); 
            }
            Integer viewOnlyMode = (Integer)prop.get("IS_VIEW_ONLY_MODE");
            if(viewOnlyMode != null){
                row.set("IS_VIEW_ONLY_MODE", viewOnlyMode);
            }
            Integer endUserDisconnect = (Integer)prop.get("END_USER_DISCONNECT");
            if(endUserDisconnect != null){
                row.set("END_USER_DISCONNECT", endUserDisconnect);
            }
            Integer hideMousePointer = (Integer) prop.get("IS_MOUSE_POINTER");
            if(hideMousePointer != null){
                row.set("IS_MOUSE_POINTER",hideMousePointer);
            }
            if (!update) {
                resultDO.addRow(row);
                SyMUtil.getPersistence().add(resultDO);
            } else {
                resultDO.updateRow(row);
                SyMUtil.getPersistence().update(resultDO);
            }
            // Runs after the settings row is saved; its own failures are logged inside it and do
            // not undo the settings change.
            updateRCConnectionDetails(prop);

        } catch (Exception ex) {
            logger.log(Level.WARNING, "RDSUtil::updateRDSSetting ->  Exception got while getting RDSSetting Row : {0}", ex);
        }
    }

    /**
     * Row of the technician's settings for the customer, matched on both CUSTOMER_ID and LOGIN_ID;
     * null on failure.
     */
    public Row getRCTechSettings(Long customerId,Long techId){
        Row row = null;
        try {
            String tableName = "RCSettingsTechMapping";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId, 0);
            Criteria techCrit = new Criteria(new Column(tableName, "LOGIN_ID"), techId, 0);
            Criteria crit = custCrit.and(techCrit);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, crit);
            row = resultDO.getRow(tableName);
            logger.log(Level.FINE,"Getting the row for Tech Settings {0}",row);
            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting RCIdleSessionSettings Row {0}", ex);
        }
        return row;
    }

    /**
     * Upserts the technician's row for the customer. Whenever prop has any entry, VIEWER_TYPE is
     * written from it and becomes null if prop lacks that key; an empty prop only sets the
     * identifying columns.
     */
    public void updateRCSettingsTechMapping(Long customerID ,Long techId, Properties prop){
         try {
            logger.log(Level.FINE, "RDSUtil::updateRCScrRecSettings -> customerID : {0} Properties : {1}", new Object[]{customerID,prop});
            boolean update = true;
            String tableName = "RCSettingsTechMapping";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, 0);
            Criteria techCrit = new Criteria(new Column(tableName, "LOGIN_ID"), techId, 0);
            Criteria crit = custCrit.and(techCrit);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, crit);
            Row row = null;
            if (!resultDO.isEmpty()) {
                row = resultDO.getRow(tableName);
            } else {
                update = false;
                row = new Row(tableName);
            }
            row.set("CUSTOMER_ID", customerID);
            row.set("LOGIN_ID", techId);
            if(!prop.isEmpty()){
                String viewerType = (String)prop.get("VIEWER_TYPE");
                row.set("VIEWER_TYPE", viewerType);
             }
            if (!update) {
                 resultDO.addRow(row);
                 SyMUtil.getPersistence().add(resultDO);
             } else {
                 resultDO.updateRow(row);
                 SyMUtil.getPersistence().update(resultDO);
             } 
        }catch(Exception ex){
            logger.log(Level.WARNING, "RDSUtil::updateRCSettingstech mapping -> Exception got while getting RDSScrRec Row {0}", ex);
        }
    }

    /**
     * Upserts the customer's screen recording settings, writing only keys present in prop. The
     * COLOR_QUALITY key is stored in the COLOR_QUALITY_TYPE column; every other key matches its
     * column name.
     */
    public void updateRCScrRecSettings(Long customerID, Properties prop){
        try {
            logger.log(Level.FINE, "RDSUtil::updateRCScrRecSettings -> customerID : {0} Properties : {1}", new Object[]{customerID,prop});
            boolean update = true;
            String tableName = "RCScrRecSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, 0);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            Row row = null;
            if (!resultDO.isEmpty()) {
                row = resultDO.getRow(tableName);
            } else {
                update = false;
                row = new Row(tableName);
            }
            row.set("CUSTOMER_ID", customerID);
            if(!prop.isEmpty()){
                Integer isScrRecEnabled = (Integer)prop.get("RECORDING_ENABLED");
                if(isScrRecEnabled != null)
                {
                   row.set("RECORDING_ENABLED", isScrRecEnabled);  
                }
                Integer isAuthenticated = (Integer)prop.get("IS_AUTHENTICATION_ENABLED");
                if(isAuthenticated != null)
                {
                   row.set("IS_AUTHENTICATION_ENABLED", isAuthenticated);  
                }
                Integer framesPerSec = (Integer)prop.get("FRAMES_PER_SEC");
                if(framesPerSec != null)
                {
                   row.set("FRAMES_PER_SEC", framesPerSec);  
                }
                Integer codecType = (Integer)prop.get("CODEC_TYPE");
                if(codecType != null)
                {
                   row.set("CODEC_TYPE", codecType);  
                }
                Integer recErrAction = (Integer)prop.get("REC_ERR_ACTION");
                if(recErrAction != null)
                {
                   row.set("REC_ERR_ACTION", recErrAction); 
                }
                Integer colorQuality = (Integer)prop.get("COLOR_QUALITY");
                if(colorQuality != null)
                {
                   row.set("COLOR_QUALITY_TYPE", colorQuality); 
                }
                Integer recMaintainsSize = (Integer)prop.get("REC_HIST_MAINTAIN_SIZE");
                if(recMaintainsSize != null)
                {
                   row.set("REC_HIST_MAINTAIN_SIZE", recMaintainsSize);
                }
                Integer isNotifyUserEnabled = (Integer)prop.get("NOTIFY_USER_ENABLED");
                if( isNotifyUserEnabled != null)
                {
                   row.set("NOTIFY_USER_ENABLED", isNotifyUserEnabled);  
                }
                String notifyMessage = (String)prop.get("NOTIFY_MESSAGE");
                if(notifyMessage != null)
                {
                   row.set("NOTIFY_MESSAGE", notifyMessage); 
                }
            }
             if (!update) {
                 resultDO.addRow(row);
                 SyMUtil.getPersistence().add(resultDO);
             } else {
                 resultDO.updateRow(row);
                 SyMUtil.getPersistence().update(resultDO);
             } 
        }catch(Exception ex){
            logger.log(Level.WARNING, "RDSUtil::updateRCScrRecSettings -> Exception got while getting RDSScrRec Row {0}", ex);
        }
    }

    /**
     * Upserts the customer's idle session settings. On SAS the timeout is always switched on,
     * whatever prop says. IDLE_TIMEOUT and TIMEOUT_ACTION are written unconditionally, so a
     * missing key stores null. Errors are logged and not rethrown.
     */
    public void updateRCIdleSessionSettings(Long customerID, Properties prop) throws Exception  {
         try {
            logger.log(Level.FINE, "RDSUtil::updateRCIdleSessionSettings -> Properties : {0}", prop);
            boolean update = true;
            String tableName = "RCIdleSessionSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, 0);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            Row row = null;
            if (!resultDO.isEmpty()) {
                row = resultDO.getRow(tableName);
            } else {
                update = false;
                row = new Row(tableName);
            }
            row.set("CUSTOMER_ID", customerID);
            Integer isIdleTimeout;
            if (CustomerInfoUtil.isSAS()) {
                isIdleTimeout = 1;
            } else {
                isIdleTimeout = (Integer) prop.get("IS_IDLE_SESSION_TIMEOUT");
            }
            Integer idleTimeOut = (Integer) prop.get("IDLE_TIMEOUT");
            Integer timeOutAction = (Integer) prop.get("TIMEOUT_ACTION");
            row.set("IS_IDLE_SESSION_TIMEOUT",isIdleTimeout);
            row.set("IDLE_TIMEOUT", idleTimeOut);
            row.set("TIMEOUT_ACTION", timeOutAction);
            if (!update) {
                 resultDO.addRow(row);
                 SyMUtil.getPersistence().add(resultDO);
             } else {
                 resultDO.updateRow(row);
                 SyMUtil.getPersistence().update(resultDO);
             }
        }catch(Exception ex){
            logger.log(Level.WARNING, "RDSUtil::updateRCIdleSessionSettings -> Exception got while getting IdleSessionSettings Row ", ex);
        }
        
    }

    /**
     * Reads the properties from a .conf file under the server home.
     * @param fileName Path of the .conf file, relative to the server home.
     * @return Properties read from the file
     * @throws Exception 
     */
    private Properties getRCConnectionPropsFromConf(String fileName) throws Exception {
       
        try {
            // The canonical form of server.home is absolute with relative parts and links
            // resolved, so a home of ./server becomes a full path before the relative conf name is
            // appended. Errors are logged and rethrown so the caller stops.
            String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
            String fname = serverHome + File.separator + fileName;
            Properties portProps = FileAccessUtil.readProperties(fname);
            return portProps;
        } 
        catch (Exception ex) {
            logger.log(Level.WARNING, "RDSUtil::getRCConnectionPropsFromConf -> Exception : {0}", ex);
            throw ex;
        }
    }

    /**
     * On SAS the cache is never read and a new empty map is returned, so agent contact times are
     * not kept there; elsewhere the cached map is returned, or a new empty one when nothing is
     * cached.
     */
    private HashMap getAgentContactDetailFromCache() throws Exception {
        HashMap agentContactHash = new HashMap();
        boolean isSAS = CustomerInfoUtil.isSAS();
        if (!isSAS) {
            Object rcAgentContactObj = ApiFactoryProvider.getCacheAccessAPI().getCache("RC_AGENT_CONTACT_DETAILS");
            if (rcAgentContactObj != null) {
                agentContactHash = (HashMap) rcAgentContactObj;
            }
            logger.log(Level.FINEST, "In getAgentContactDetailFromCache --> agentContactHash : {0}", agentContactHash);
        }
        return agentContactHash;
    }

    /**
     * Replaces the whole cached contact map with the given one, passing 2 as the other cache calls
     * in this class do.
     */
    private void setAgentContactToCache(HashMap agentContactHash) {
        logger.log(Level.FINEST, "In setAgentContactToCache -> agentContactHash : {0}", agentContactHash);
        ApiFactoryProvider.getCacheAccessAPI().putCache("RC_AGENT_CONTACT_DETAILS", agentContactHash, 2);
    }

    /**
     * 0 when nothing is cached; a cached value is reduced modulo 100000 before it is returned.
     */
    private Integer getRCUpdatedVersionFromCache() {
        Integer updatedVersion = 0;
        logger.log(Level.FINE, "Entering getRCUpdatedVersionFromCache ");
        Object updatedVersionObj = ApiFactoryProvider.getCacheAccessAPI().getCache("RC_UPDATED_VERSION", 2);
        if (updatedVersionObj != null) {
            updatedVersion = ((Integer) updatedVersionObj).intValue() % 100000;
        }
        logger.log(Level.FINE, "In getRCUpdatedVersionFromCache -> updatedVersion : {0}", new Object[]{updatedVersion});
        return updatedVersion;
    }

    /**
     * Builds the work that stages everything a remote session for one resource needs into the
     * RDS_SETTINGS cache map; it must run under RDS_SETTINGS_CACHE_LOCK because it reads, changes
     * and writes back the whole map. Per-resource entries are keyed by resource ID, customer-wide
     * settings by customer ID and performance settings by branch ID, while CUSTOMER_RESOURCE and
     * BRANCH_RESOURCE record which resources use each, so the clear step can tell when shared
     * entries are no longer needed.
     */
    private FairLockImpAPI getAddOrUpdateRDSSettingsLambda(Long resourceId, Long customerId, Long userId, Long branchOfficeId) {
        FairLockImpAPI fairLockImpAPI = (object) -> {
            String srcMethod = "RDSUtil::addOrUpdateRDSSettingsInCache ->";
            logger.log(Level.INFO, "***********    Start of addOrUpdateRDSSettingsInCache *************");
            logger.log(Level.INFO, "resourceID :" + resourceId);
            HashMap<String, Map> rdsSettingsMap = Optional.ofNullable((HashMap) ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RDS_SETTINGS", 2)).orElseGet(() -> new HashMap<>());
            logger.log(Level.INFO, srcMethod + "before changing for RDS settings cache : {0}", rdsSettingsMap);
            // Adding the resource to its customer's and branch's sets is what later lets
            // getRDSSettingsAsDOFromCache hand settings out for it and lets the clear step notice
            // when the last user of an entry leaves.
            Map<Long, Set<Long>> customerToResourceMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("CUSTOMER_RESOURCE")).orElseGet(() -> new HashMap<>());
            Set resourceSet = (Set) Optional.ofNullable(customerToResourceMap.get(customerId)).orElseGet(() -> new HashSet<>());
            resourceSet.add(resourceId);
            customerToResourceMap.put(customerId, resourceSet);
            rdsSettingsMap.put("CUSTOMER_RESOURCE", customerToResourceMap);
            Map<Long, Set<Long>> branchToResourceMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("BRANCH_RESOURCE")).orElseGet(() -> new HashMap<>());
            resourceSet = (Set) Optional.ofNullable(branchToResourceMap.get(branchOfficeId)).orElseGet(() -> new HashSet<>());
            resourceSet.add(resourceId);
            branchToResourceMap.put(branchOfficeId, resourceSet);
            rdsSettingsMap.put("BRANCH_RESOURCE", branchToResourceMap);
            Row rcConnectionDetailsRow = RDSUtil.getInstance().getRCConnectionDetailsRow();
            // The connection row is taken fresh from the database on each call; off SAS the MSP
            // NAT port may replace the SSL gateway port in this cached copy only, and an
            // RTC-enabled server marks IS_RTC_ENABLED as 1.
            if (!CustomerInfoUtil.getInstance().isSAS()) {
                updateNATPorts(rcConnectionDetailsRow);
            }
            if (RDSUtil.getInstance().isRtcEnabled()) {
                rcConnectionDetailsRow.set("IS_RTC_ENABLED", Integer.valueOf(Boolean.TRUE ? 1 : 0));
            }
            Map rcConnectionDetailsMap = ToolsCommonUtil.getInstance().convertRowToMap(rcConnectionDetailsRow);
            rdsSettingsMap.put("RCConnectionDetails", rcConnectionDetailsMap);
            Row rcSettingsRow = RDSUtil.getInstance().getRCSettingsRow(customerId);
            if (rcSettingsRow != null) {
                String promptMsg = (String) rcSettingsRow.get("PROMPT_MESSAGE");
                // The prompt shown to the end user is personalized here: when it equals the
                // default I18N text, the word Administrator is replaced by the technician's first
                // name; otherwise the $user_name$ placeholder is. $reason$ always becomes the
                // cached reason, or nothing when none is cached.
                String techName = RDSUtil.getInstance().getUserName(userId);
                String reasonMessage = RDSUtil.getInstance().getReasonMessageFromCache(resourceId);
                reasonMessage = reasonMessage != null ? reasonMessage : "";
                if (techName != null) {
                    if (promptMsg.equals(I18N.getMsg("dc.rc.rdsPrmptSettngsAction.message_desc", new Object[0]))) {
                        promptMsg = promptMsg.replace("Administrator", techName);
                    } else {
                        promptMsg = promptMsg.replace("$user_name$", techName);
                    }
                }
                promptMsg = promptMsg.replace("$reason$", reasonMessage);
                rcSettingsRow.set("PROMPT_MESSAGE", promptMsg);
                boolean isServerOS = RDSUtil.getInstance().isServerOS(resourceId);
                boolean isexcludeServerOS = excludedServerOSUCP();
                // With a non-permanent prompt, server operating systems are exempted from the
                // prompt when ExcludeServerOSUCP is on; a permanent prompt stays as stored.
                int isPermanentPrompt = (Integer) rcSettingsRow.get("IS_PERMANENT_PROMPT");
                if (isPermanentPrompt == 0) {
                    if (isServerOS == true && isexcludeServerOS == true) {
                        rcSettingsRow.set("IS_PROMPT_ENABLED", 0);
                    }
                }
                Map<Long, Map> customerIdToRCSetingsMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RCSettings")).orElseGet(() -> new HashMap<>());
                customerIdToRCSetingsMap.put(customerId, ToolsCommonUtil.getInstance().convertRowToMap(rcSettingsRow));
                rdsSettingsMap.put("RCSettings", customerIdToRCSetingsMap);
            }

            Row fileTransferSettingsRow = RDSUtil.getInstance().getFileTransferSettingsRow(customerId);
            if (fileTransferSettingsRow != null) {
                Map<Long, Map> customerIdToFTSettingsMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("FileTransferSettings")).orElseGet(() -> new HashMap<>());
                customerIdToFTSettingsMap.put(customerId, ToolsCommonUtil.getInstance().convertRowToMap(fileTransferSettingsRow));
                rdsSettingsMap.put("FileTransferSettings", customerIdToFTSettingsMap);
            }

            Row rcScrRecSettingsRow = RDSUtil.getInstance().getRCScrRecSettingsRow(customerId);
            if (rcScrRecSettingsRow != null) {
                logger.log(Level.INFO, srcMethod + "RCScrRecSettings row :" + rcScrRecSettingsRow);
                Map<Long, Map> customerIdToScrRecMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RCScrRecSettings")).orElseGet(() -> new HashMap<>());
                customerIdToScrRecMap.put(customerId, ToolsCommonUtil.getInstance().convertRowToMap(rcScrRecSettingsRow));
                rdsSettingsMap.put("RCScrRecSettings", customerIdToScrRecMap);
            }

            Row rcIdleSessionSettingsRow = RDSUtil.getInstance().getIdleSessionDetailRow(customerId);
            if (rcIdleSessionSettingsRow != null) {
                logger.log(Level.INFO, srcMethod + " RCIdleSettings row :" + rcIdleSessionSettingsRow);
                Map<Long, Map> customerIdToIdleSettingsMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RCIdleSessionSettings")).orElseGet(() -> new HashMap<>());
                customerIdToIdleSettingsMap.put(customerId, ToolsCommonUtil.getInstance().convertRowToMap(rcIdleSessionSettingsRow));
                rdsSettingsMap.put("RCIdleSessionSettings", customerIdToIdleSettingsMap);
            }

            Criteria rdsExcludecriteria = new Criteria(Column.getColumn("RDSExcludeComputers", "RESOURCE_ID"), resourceId, 0);
            DataObject rdsExcludeComputersDO = SyMUtil.getPersistence().get("RDSExcludeComputers", rdsExcludecriteria);
            Row rdsexcludecomputerRow = rdsExcludeComputersDO.getRow("RDSExcludeComputers");
            if (rdsexcludecomputerRow != null) {
                Map<Long, Map> resIdToExcludeComputersMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RDSExcludeComputers")).orElseGet(() -> new HashMap<>());
                resIdToExcludeComputersMap.put(resourceId, ToolsCommonUtil.getInstance().convertRowToMap(rdsexcludecomputerRow));
                rdsSettingsMap.put("RDSExcludeComputers", resIdToExcludeComputersMap);
            }

            // The cached connection history row is built here rather than read: it carries the
            // cached connection ID, empty when none is cached, and the resource ID.
            String connectionIds = RDSUtil.getInstance().getRDSConnectionIdFromCache(resourceId);
            Row rcConnectionRow = new Row("RCHistoryConnection");
            rcConnectionRow.set("CONNECTION_ID", connectionIds);
            rcConnectionRow.set("RESOURCE_ID", resourceId);
            logger.log(Level.INFO, srcMethod + " RCConnectionHistory row for resourceId :" + resourceId + " is :" + rcConnectionRow);
            Map<Long, Map> resIdToHistoryConnMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RCHistoryConnection")).orElseGet(() -> new HashMap<>());
            resIdToHistoryConnMap.put(resourceId, ToolsCommonUtil.getInstance().convertRowToMap(rcConnectionRow));
            rdsSettingsMap.put("RCHistoryConnection", resIdToHistoryConnMap);

            String tableName = "RCOnGoingMeetings";
            Criteria crit = new Criteria(Column.getColumn(tableName, "RESOURCE_ID"), resourceId, 0);
            DataObject dataObject = SyMUtil.getPersistence().get(tableName, crit);
            Row rcMeetingsrow = dataObject.getRow(tableName, crit);
            if (rcMeetingsrow != null) {
                // The cached meeting row carries a key encoded with a fresh random ID, never the
                // raw stored key.
                String originalMeetingKey = (String) rcMeetingsrow.get("MEETING_KEY");
                String encodedMeetingKey = RDSGatewayUtil.getEncodedMeetingKey(originalMeetingKey, KeyGenerator.generateRandomID());
                rcMeetingsrow.set("MEETING_KEY", encodedMeetingKey);
                Map<Long, Map> resIdToOngoingMeetingsMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RCOnGoingMeetings")).orElseGet(() -> new HashMap<>());
                resIdToOngoingMeetingsMap.put(resourceId, ToolsCommonUtil.getInstance().convertRowToMap(rcMeetingsrow));
                rdsSettingsMap.put("RCOnGoingMeetings", resIdToOngoingMeetingsMap);
            }
            // Performance settings are cached only for resources with a branch, and the entry is
            // keyed by branch ID.
            if (branchOfficeId != null) {
                Criteria rdsPerformanceCriteria = new Criteria(Column.getColumn("RCPerformanceSettings", "BRANCH_OFFICE_ID"), branchOfficeId, 0);
                DataObject rdsPerformanceDO = SyMUtil.getPersistence().get("RCPerformanceSettings", rdsPerformanceCriteria);
                Row rdsPerformanceRow = rdsPerformanceDO.getRow("RCPerformanceSettings");
                if (rdsPerformanceRow != null) {
                    Map<Long, Map> remoteOffToPerfMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RCPerformanceSettings")).orElseGet(() -> new HashMap<>());
                    remoteOffToPerfMap.put(branchOfficeId, ToolsCommonUtil.getInstance().convertRowToMap(rdsPerformanceRow));
                    rdsSettingsMap.put("RCPerformanceSettings", remoteOffToPerfMap);
                }
            }

            // The whole map is written back in one call at the end; returning null satisfies the
            // FairLockImpAPI signature.
            ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("RDS_SETTINGS", rdsSettingsMap, 2);
            logger.log(Level.INFO, "After changing for RDS settings cache : {0}", rdsSettingsMap);
            logger.log(Level.INFO, "**************  addOrUpdateRDSSettingsInCache  *************");
            return null;
        };
        return fairLockImpAPI;
    }

    /**
     * Resolves the branch before taking the lock, then runs the staging lambda under
     * RDS_SETTINGS_CACHE_LOCK so it cannot interleave with a clear or a fetch.
     */
    public void addOrUpdateRDSSettingsInCache(Long resourceId, Long customerId, Long userId) throws Exception {
        Long branchOfficeId = WANHandler.getInstance().getBranchID(resourceId);
        logger.log(Level.INFO, "addOrUpdateRDSSettingsInCache:: branchOfficeId :{0}", branchOfficeId);
        FairLockImpAPI fairLockImpAPI = getAddOrUpdateRDSSettingsLambda(resourceId, customerId, userId, branchOfficeId);
        FairLockInvocationHandler.execute(RDS_SETTINGS_CACHE_LOCK, fairLockImpAPI);
    }

    /**
     * Builds the work that removes one resource from the RDS_SETTINGS map. Per-resource entries
     * always go; customer settings go only when the customer's last resource leaves, branch
     * performance settings only when the branch's last resource leaves, and RCConnectionDetails
     * once no customer is left. For example, a customer with resources 11 and 12 keeps its
     * settings when 11 is cleared and loses them when 12 is cleared.
     */
    private FairLockImpAPI getClearRDSSettingsFromCacheLambda(Long resourceId, Long customerId, Long branchId, HashMap settingsMap) {
        FairLockImpAPI fairLockImpAPI = (object) -> {
            String srcMethod = "RDSUtil::clearRDSSettingsFromCache ->";
            logger.log(Level.INFO, "Inside clearRDSSettingsFromCache: ResourceId-" + resourceId + ", customerId-{0}", customerId);
            boolean putToCache = false;
            // A map passed in by the caller is changed in place and not written back, because that
            // caller stores it itself; otherwise the map is read from the cache here and
            // putToCache makes the lambda store it afterwards.
            HashMap rdsSettingsMap = settingsMap;
            if (rdsSettingsMap == null) {
                rdsSettingsMap = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RDS_SETTINGS", 2);
                putToCache = true;
            }
            if (rdsSettingsMap == null) {
                return null;
            }
            logger.log(Level.INFO, srcMethod + "Before clearing RDS settings cache : {0}", rdsSettingsMap);
            Map<Long, Set<Long>> customerToResourceMap = (HashMap) rdsSettingsMap.get("CUSTOMER_RESOURCE");
            if (customerToResourceMap == null) {
                return null;
            }
            // A customer missing from the index leaves customerResourceSet null, which also keeps
            // the customer-wide entries below.
            Set customerResourceSet = customerToResourceMap.get(customerId);
            if (customerResourceSet != null) {
                customerResourceSet.remove(resourceId);
                if (customerResourceSet.isEmpty()) {
                    customerToResourceMap.remove(customerId);
                }
            }
            Map<Long, Set<Long>> branchToResourceMap = (HashMap) rdsSettingsMap.get("BRANCH_RESOURCE");
            Set branchResourceSet = null;
            // The branch set is touched only when the branch is in the index, so a resource
            // without one leaves branchResourceSet null and keeps the performance settings.
            if (branchToResourceMap != null && branchToResourceMap.containsKey(branchId)) {
                branchResourceSet = branchToResourceMap.get(branchId);
                branchResourceSet.remove(resourceId);
                if (branchResourceSet.isEmpty()) {
                    branchToResourceMap.remove(branchId);
                }
            }

            Map<Long, Map> resIdToHistoryConnMap = (HashMap) rdsSettingsMap.get("RCHistoryConnection");
            if (resIdToHistoryConnMap != null) {
                resIdToHistoryConnMap.remove(resourceId);
            }
            Map resIdToOngoingMeetingsMap = (HashMap) rdsSettingsMap.get("RCOnGoingMeetings");
            if (resIdToOngoingMeetingsMap != null) {
                resIdToOngoingMeetingsMap.remove(resourceId);
            }
            Map<Long, Map> resIdToExcludeComputersMap = (HashMap) rdsSettingsMap.get("RDSExcludeComputers");
            if (resIdToExcludeComputersMap != null) {
                resIdToExcludeComputersMap.remove(resourceId);
            }
            // The set object is still referenced here after an emptied set was removed from the
            // index, so this check sees it empty and drops the customer-wide entries.
            if (customerResourceSet != null && customerResourceSet.isEmpty()) {
                Map<Long, Map> customerIdToRCSetingsMap = (HashMap) rdsSettingsMap.get("RCSettings");
                if (customerIdToRCSetingsMap != null) {
                    customerIdToRCSetingsMap.remove(customerId);
                }
                Map<Long, Map> customerIdToFTSettingsMap = (HashMap) rdsSettingsMap.get("FileTransferSettings");
                if (customerIdToFTSettingsMap != null) {
                    customerIdToFTSettingsMap.remove(customerId);
                }
                Map<Long, Map> customerIdToIdleSettingsMap = (HashMap) rdsSettingsMap.get("RCIdleSessionSettings");
                if (customerIdToIdleSettingsMap != null) {
                    customerIdToIdleSettingsMap.remove(customerId);
                }
                Map<Long, Map> customerIdToScrRecMap = (HashMap) rdsSettingsMap.get("RCScrRecSettings");
                if (customerIdToScrRecMap != null) {
                    customerIdToScrRecMap.remove(customerId);
                }
            }
            if (branchResourceSet != null && branchResourceSet.isEmpty()) {
                Map<Long, Map> remoteOffToPerfMap = (HashMap) rdsSettingsMap.get("RCPerformanceSettings");
                if (remoteOffToPerfMap != null) {
                    remoteOffToPerfMap.remove(branchId);
                }
            }
            if (customerToResourceMap.isEmpty()) {
                rdsSettingsMap.remove("RCConnectionDetails");
            }
            if (putToCache) {
                ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("RDS_SETTINGS", rdsSettingsMap, 2);
            }
            logger.log(Level.INFO, srcMethod + "CustomerId - {0}, ResourceId - {1}, After clearing RDS settings cache : {2}", new Object[]{customerId, resourceId, rdsSettingsMap});
            return null;
        };
        return fairLockImpAPI;
    }

    /**
     * Clears the resource directly in the cached map, reading and writing it under the lock.
     */
    public void clearRDSSettingsFromCache(Long resourceId, Long customerId) throws Exception {
        this.clearRDSSettingsFromCache(resourceId, customerId, null);
    }

    /**
     * The branch is resolved before locking; settingsMap, when given, is the map the caller is
     * working on and is not stored by this call.
     */
    public void clearRDSSettingsFromCache(Long resourceId, Long customerId, HashMap settingsMap) throws Exception {
        Long branchId = WANHandler.getInstance().getBranchID(resourceId);
        FairLockImpAPI fairLockImpAPI = getClearRDSSettingsFromCacheLambda(resourceId, customerId, branchId, settingsMap);
        FairLockInvocationHandler.execute(RDS_SETTINGS_CACHE_LOCK, fairLockImpAPI);
    }

    /**
     * Shared SecureRandom for the random steps that getConnectionId adds to the last connection
     * ID.
     */
    private static final SecureRandom CONNECTION_ID_RANDOM = new SecureRandom();

    /**
     * Builds the work that turns the cached settings of one resource into a DataObject and then
     * removes that resource from the cache map, so each staged set is handed out once and a second
     * call before the next staging gets an empty DataObject. Nothing is added when the map, its
     * CUSTOMER_RESOURCE index or the resource's membership under the customer is missing.
     */
    private FairLockImpAPI getRDSSettingsAsDOFromCacheLambda(Long resourceId,Long customerId) {
        return lockObject -> {
                DataObject rdsSettingsDO = SyMUtil.getPersistence().constructDataObject();
                String srcMethod = "RDSUtil::getRDSSettingsAsDOFromCache ->";
                logger.log(Level.INFO, srcMethod + " ResourceId, " + resourceId + "customerId, "+customerId);
                Long branchOfficeId = WANHandler.getInstance().getBranchID(resourceId);
                HashMap rdsSettingsMap = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RDS_SETTINGS", 2);
                if (rdsSettingsMap == null) {
                    return rdsSettingsDO;
                }
                logger.log(Level.INFO, srcMethod + " RDS Settings cache {0}", rdsSettingsMap);

                Map<Long, Set<Long>> customerToResourceMap = (HashMap) rdsSettingsMap.get("CUSTOMER_RESOURCE");
                if (customerToResourceMap == null) {
                    return rdsSettingsDO;
                }

                // Only a resource registered under this customer gets settings; otherwise the
                // empty DataObject comes back and the cache is left untouched.
                if (customerToResourceMap.containsKey(customerId) && customerToResourceMap.get(customerId).contains(resourceId)) {
                    // A ResourceOperations row with REMOTE_DESKTOP 1 marks the operation in the
                    // returned DataObject.
                    Row resOperations = new Row("ResourceOperations");
                    resOperations.set("RESOURCE_ID", resourceId);
                    resOperations.set("REMOTE_DESKTOP", 1);
                    rdsSettingsDO.addRow(resOperations);

                    Map connectionDetailsMap = (HashMap) rdsSettingsMap.get("RCConnectionDetails");
                    if (connectionDetailsMap != null) {
                        rdsSettingsDO.addRow(ToolsCommonUtil.getInstance().convertMapToRow(connectionDetailsMap, "RCConnectionDetails"));
                    }

                    Map<Long, Map> resIdToHistoryConnMap = (HashMap) rdsSettingsMap.get("RCHistoryConnection");
                    Row settingsRow = null;
                    if (resIdToHistoryConnMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(resIdToHistoryConnMap.get(resourceId), "RCHistoryConnection");
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map resIdToOngoingMeetingsMap = (HashMap) rdsSettingsMap.get("RCOnGoingMeetings"); //No I18N
                    if (resIdToOngoingMeetingsMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow((Map) resIdToOngoingMeetingsMap.get(resourceId), "RCOnGoingMeetings"); //No I18N
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map<Long, Map> resIdToExcludeComputersMap = (HashMap) rdsSettingsMap.get("RDSExcludeComputers");
                    if (resIdToExcludeComputersMap != null && resIdToExcludeComputersMap.containsKey(resourceId)) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(resIdToExcludeComputersMap.get(resourceId), "RDSExcludeComputers");
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map<Long, Map> customerIdToRCSetingsMap = (HashMap) rdsSettingsMap.get("RCSettings");
                    if (customerIdToRCSetingsMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(customerIdToRCSetingsMap.get(customerId), "RCSettings");
                        // The IS_SDP_PROMPT value cached with the connection overrides the
                        // customer prompt setting for this session: true forces the prompt on,
                        // false forces it off, and any other value keeps the cached setting.
                        HashMap map = RDSUtil.getInstance().getConnectionIDfromCache(resourceId);
                        if (map != null) {
                            String isSDPPromptUser = (String) map.get("IS_SDP_PROMPT");
                            if (isSDPPromptUser != null && isSDPPromptUser.equalsIgnoreCase("true")) {
                                settingsRow.set("IS_PROMPT_ENABLED", 1); //No I18N
                                logger.log(Level.INFO, "IS_PROMPT_ENABLED set as true for SDP_REMOTE_CONTROL : ");
                            } else if (isSDPPromptUser != null && isSDPPromptUser.equalsIgnoreCase("false")) {
                                settingsRow.set("IS_PROMPT_ENABLED", 0); //No I18N
                                logger.log(Level.INFO, "IS_PROMPT_ENABLED set as false for SDP_REMOTE_CONTROL : ");
                            }
                        }
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map<Long, Map> customerIdToFTSettingsMap = (HashMap) rdsSettingsMap.get("FileTransferSettings");
                    if (customerIdToFTSettingsMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(customerIdToFTSettingsMap.get(customerId), "FileTransferSettings");
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map<Long, Map> customerIdToIdleSettingsMap = (HashMap) rdsSettingsMap.get("RCIdleSessionSettings");
                    if (customerIdToIdleSettingsMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(customerIdToIdleSettingsMap.get(customerId), "RCIdleSessionSettings");
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map<Long, Map> customerIdToScrRecMap = (HashMap) rdsSettingsMap.get("RCScrRecSettings");
                    if (customerIdToScrRecMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(customerIdToScrRecMap.get(customerId), "RCScrRecSettings");
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map<Long, Map> remoteOffToPerfMap = (HashMap) rdsSettingsMap.get("RCPerformanceSettings");
                    if (remoteOffToPerfMap != null) {
                        // Performance settings are looked up by the branch resolved here at fetch
                        // time.
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(remoteOffToPerfMap.get(branchOfficeId), "RCPerformanceSettings");
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    // For OS type 1 the shadow user row, when one exists, is attached as well.
                    int osType = CoreDBUtil.getOperatingSystemType(resourceId);
                    if (osType == 1) {
                        Row getRDSDummyRow = RDSShadowUserSesHandler.getInstance().getShadowUserRow(resourceId);
                        if (getRDSDummyRow != null) {
                            rdsSettingsDO.addRow(getRDSDummyRow);
                            logger.log(Level.INFO, "Attached Shadow Session Row - " + getRDSDummyRow);
                        }
                    }

                    // The resource is cleared from this same map, and the map is then written back
                    // once here, since the clear step does not store a map it was given.
                    clearRDSSettingsFromCache(resourceId, customerId, rdsSettingsMap);
                    ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("RDS_SETTINGS", rdsSettingsMap, 2);
                    logger.log(Level.INFO, srcMethod + "ResourceID-{0} RDS Settings DO - {1}", new Object[]{resourceId, rdsSettingsDO});
                    return rdsSettingsDO;
                }
                return rdsSettingsDO;
        };
    }

    /**
     * Runs the fetch-and-consume lambda under RDS_SETTINGS_CACHE_LOCK and returns its DataObject,
     * which is empty when nothing was staged for the resource.
     */
    public DataObject getRDSSettingsAsDOFromCache(Long resourceId,Long customerId) throws Exception {
        FairLockImpAPI fairLockImpAPI = getRDSSettingsAsDOFromCacheLambda(resourceId,customerId);
        DataObject rdsSettingsDO = (DataObject) FairLockInvocationHandler.execute(RDS_SETTINGS_CACHE_LOCK, fairLockImpAPI);
        return rdsSettingsDO;
    }

    /**
     * For MSP installations with NAT properties configured, puts NAT_RDS_HTTPS_PORT into the row's
     * GATEWAY_SSL_PORT. Only the in-memory row changes; the database row is not saved here. When
     * reading the NAT settings throws, the error is logged and the row keeps its port.
     */
    private void updateNATPorts(Row rcConnectionDetailsRow) {
        boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
        if (isMsp) {
            // Check for the NAT Config and set the value
            try {
                Properties natProps = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
                if (natProps.size() > 0) {
                    Integer natRdsPort = (Integer) natProps.get("NAT_RDS_HTTPS_PORT");
                    logger.log(Level.WARNING, "RDS gate way port has been changed(NAT Ports) :- RDS Port : {0}  RDS_NAT_PORT :{1} ", new Object[]{rcConnectionDetailsRow.get("GATEWAY_SSL_PORT"), natRdsPort});
                    rcConnectionDetailsRow.set("GATEWAY_SSL_PORT", natRdsPort);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "updateNATPortForRDS : ", e);
            }

        }
    }

    /**
     * Stores the counter reduced modulo 100000, so 100003 is stored as 3.
     */
    private void setRCUpdatedVersionToCache(int updatedVersion){
        logger.log(Level.FINE, "In setRCUpdatedVersionToCache -> updatedVersion : {0}", updatedVersion);
        updatedVersion = updatedVersion % 100000;
        ApiFactoryProvider.getCacheAccessAPI().putCache("RC_UPDATED_VERSION", updatedVersion, 2);
        logger.log(Level.FINE, "Exit setRCUpdatedVersionToCache ");
    }

    /**
     * Hands AsynRemoteControlTask to the scheduler's asynchThreadPool with operationType 6201 and
     * the current time as schedulerTime.
     */
    public void executeRCAsynTask() throws SyMException {
        String taskClassName = "com.adventnet.sym.server.tools.task.AsynRemoteControlTask";
        Properties taskProps = new Properties();
        int operationType = 6201;
        taskProps.put("operationType", operationType);
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());

        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps, "asynchThreadPool");
    }

    // Advances the last allocated id by a random step between 1 and 98
    public String getConnectionId() {
        long twoDigitRandomNumber = ((long) CONNECTION_ID_RANDOM.nextInt(98)) + 1;
        // Each caller gets a distinct, increasing ID because addAndGet applies the whole step
        // atomically; with 100000 stored and a step of 37 the result is 100037.
        Long connectionID = lastAllocatedConnectionID.addAndGet(twoDigitRandomNumber);

        logger.log(Level.FINE, "RDSUtil::getConnectionId -> Random id for Connection ID : {0}", connectionID);
        return connectionID.toString();
    }

    /**
     * Seeds the counter from the largest stored CONNECTION_ID, or from 100000 when the table has
     * none. If the query throws, the counter starts from 0.
     */
    private AtomicLong getLastAllocatedConnectionID() {
        Long connectionID = new Long(0);
        try {
            connectionID = (Long) DBUtil.getMaxOfValue("RCHistoryConnection", "CONNECTION_ID", null);
            if (connectionID == null) {
                connectionID = CONNECTION_ID_INITIAL_VALUE;
            }
            logger.log(Level.INFO, "Last allocated connectionID {0}", connectionID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting RCHISTORYCONNECTION.CONNECTION_ID", ex);
        }
        return new AtomicLong(connectionID);
    }

    /**
     * Whole-map accessors for RC_CONNECTION_DETAILS_MAP; the per-resource methods below read and
     * write single entries keyed by the resource ID as a string.
     */
    private HashMap getConnectionDetailFromCache() throws Exception {
        HashMap connectionDetailsHash = new HashMap();
        Object rcConnectionDetailsObj = ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RC_CONNECTION_DETAILS_MAP", 2);
        if (rcConnectionDetailsObj != null) {
            connectionDetailsHash = (HashMap) rcConnectionDetailsObj;
        }
        logger.log(Level.FINEST, "RDSUtil::getConnectionDetailFromCache -> connectionDetailsHash : {0}", connectionDetailsHash);

        return connectionDetailsHash;
    }

    private void setConnectionDetailsToCache(HashMap connectionDetailsHash) {
        logger.log(Level.FINEST, "RDSUtil::setConnectionDetailsToCache -> connectionDetailsHash : {0}", connectionDetailsHash);
        ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("RC_CONNECTION_DETAILS_MAP", connectionDetailsHash, 2);
    }

    /**
     * Builds the per-resource value map: CONNCTION_ID is always present, even when null, while
     * ticket, reason, asset, user and prompt flag are added only when given.
     */
    public HashMap convertCacheValueMap(String connectionId, String ticketId, String reasonMsg, String sdpAssetId, String sdpUserId, String isSDPPromptUser) throws Exception {
        HashMap valueMap = new HashMap();
        valueMap.put("CONNCTION_ID", connectionId);
        if (ticketId != null) {
            valueMap.put("SDP_TICKET_ID", ticketId);
        }
        if (reasonMsg != null) {
            valueMap.put("REMARKS", reasonMsg);
        }
        if (sdpAssetId != null) {
            valueMap.put("SDP_ASSET_ID", sdpAssetId);
        }
        if (sdpUserId != null) {
            valueMap.put("SDP_USER_ID", sdpUserId);
        }
        if (isSDPPromptUser != null) {
            valueMap.put("IS_SDP_PROMPT", isSDPPromptUser);
        }
        return valueMap;
    }

    /**
     * Empty string when the resource has no cached entry; null when the entry lacks a connection
     * ID.
     */
    public String getRDSConnectionIdFromCache(Long resourceID) throws Exception {
        String connectionId = "";// No I18N
        HashMap valueMap = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
        if (valueMap != null) {
            connectionId = (String) valueMap.get("CONNCTION_ID");
        }
        return connectionId;
    }

    /**
     * Adds viewerIP to the existing cached entry and stores the entry back; with no entry nothing
     * is stored. The returned string is empty in every case.
     */
    public String setViewerIPtoCache(Long resourceID,String viewerIP) throws Exception {
        String connectionId = "";// No I18N
        HashMap valueMap = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
        if (valueMap != null) {
            valueMap.put("viewerIP",viewerIP);
            ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("RC_CONNECTION_DETAILS_MAP", String.valueOf(resourceID), valueMap, 2);
        }
        return connectionId;
    }

    /**
     * Empty string when nothing is cached for the resource; null when the entry has no viewerIP.
     */
    public String getViewerIPtoCache(Long resourceID) throws Exception {
        String viewerIP = "";// No I18N
        HashMap valueMap = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
        if (valueMap != null) {
            viewerIP = (String) valueMap.get("viewerIP");
        }
        return viewerIP;
    }

    /**
     * Replaces the resource's whole cache entry, so values set on the previous entry, such as
     * viewerIP, are dropped when a new connection ID is stored.
     */
    public void setConnectionId(String connectionId, Long resourceId, String ticketId, String reasonMsg, String sdpAssetId, String sdpUserId, String isSDPPromptUser) throws Exception {
        String sourceMethod = "RDSUtil::setConnectionId";
        logger.log(Level.FINEST, "{0} -> ConnectionId : {1} & ticketId {2}", new Object[]{sourceMethod, connectionId, ticketId});

        HashMap valueMap = convertCacheValueMap(connectionId, ticketId, reasonMsg, sdpAssetId, sdpUserId, isSDPPromptUser);
        ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("RC_CONNECTION_DETAILS_MAP", String.valueOf(resourceId), valueMap, 2);
    }

    /**
     * Returns the cached value map for the resource, or null when nothing is cached for it or the
     * lookup fails.
     */
    public HashMap getConnectionIDfromCache(Long resourceId) throws Exception {
        String sourceMethod = "RDSUtil::getConnectionIDfromCache";
        try {
            logger.log(Level.FINEST, "{0} Method starts here", sourceMethod);
            HashMap connectionIdHash;
            String connectionID = null;
            HashMap connectionIDs = null;
            connectionIdHash = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RC_CONNECTION_DETAILS_MAP", String.valueOf(resourceId), 2);
            if (connectionIdHash != null) {
                logger.log(Level.FINEST, "{0}The connectionId hash is : {1}", new Object[]{sourceMethod, connectionID});
                connectionIDs = connectionIdHash;
            }
            logger.log(Level.INFO, "{0} -> ConnectionId for resourceID {1} is : {2}", new Object[]{sourceMethod, resourceId, connectionIDs.get("CONNCTION_ID")});
            logger.log(Level.INFO, "{0} -> Reason - {1}. SDP Ticket ID - {2}", new Object[]{sourceMethod, connectionIDs.get("REMARKS"), connectionIDs.get("SDP_TICKET_ID")});
            return connectionIDs;
        } catch (Exception exp) {
            logger.log(Level.WARNING, sourceMethod + " -> Caught exception while Getting connection Id from cache : ", exp);
            return null;
        }
    }

    /**
     * Maps the raw meeting key to its resource and clears that resource's connection entry; errors
     * are logged.
     */
    public void clearConnectionIdFromCacheForMeetingKey(String meetingKey) throws Exception {
        String sourceMethod = "RDSUtil::clearConnectionIdFromCacheForMeetingKey";
        try {
            Long resourceID = RDSUtil.getInstance().getResourceIDFromMeetingKey(meetingKey);
            logger.log(Level.SEVERE, "{0} meetingKey {1} mapped to Resource id - {2}", new Object[]{sourceMethod, meetingKey, resourceID});

            clearConnectionIdFromCache(resourceID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "{0} Exception while getting resourceId from sysId - ", new Object[]{sourceMethod, ex});
        }
    }

    /**
     * Removes the resource's entry from RC_CONNECTION_DETAILS_MAP only when one exists; errors are
     * logged.
     */
    public void clearConnectionIdFromCache(Long resourceId) throws Exception {
        String sourceMethod = "RDSUtil::clearConnectionIdFromCache";
        try {
            logger.log(Level.FINEST, "{0} -> Method starts here  ", sourceMethod);
            HashMap connectionIDs = null;
            Object connectionIDHash = ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RC_CONNECTION_DETAILS_MAP", String.valueOf(resourceId), 2);
            if (connectionIDHash != null) {
                connectionIDs = (HashMap) connectionIDHash;
            }
            if (connectionIDs != null) {
                logger.log(Level.INFO, "{0} -> ConnectionId to be removed from Cache : {1}", new Object[]{sourceMethod, connectionIDs.get("CONNCTION_ID")});
                ApiFactory.getCacheAccessAPI().removeMapKeyFromHashMap("RC_CONNECTION_DETAILS_MAP", String.valueOf(resourceId), 2);
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, sourceMethod + " -> Caught exception while clearing connection Id from cache : ", exp);
        }
    }

    /**
     * Free bytes on the partition holding server.home, as reported by File.getFreeSpace, which
     * gives 0 when the path names no partition.
     */
    public long getServerFreeSpace() {
        String baseDir = System.getProperty("server.home");
        File serverFile = new File(baseDir);
        return serverFile.getFreeSpace();
    }

    /**
     * Warns only for customers with recording enabled: true when free space on the server
     * partition is below 2 GiB, that is 2147483648 bytes.
     */
    public boolean checkFreeSpaceStatus(Long customerId) {
        boolean showDialog = false;
        Row scrRecRow = getRCScrRecSettingsRow(customerId);
        if (scrRecRow != null) {
            Integer isScrRecEnabled = (Integer) scrRecRow.get("RECORDING_ENABLED");
            if (isScrRecEnabled == 1) {
                long freeSpace = getServerFreeSpace();
                if (freeSpace < 2L * 1024 * 1024 * 1024) {
                    showDialog = true;
                }
                logger.log(Level.FINEST, "RDSUtil::checkFreeSpaceStatus -> isFreeSpace is Low{0}", showDialog);
            }
        }
        return showDialog;
    }

    /*
     * sendSdpWorklog - Sends the connection history to SDP
     *                  1. If an SDP asset id is cached for the resource, it is added as RDS history
     *                  2. Else it is added as a worklog entry
     * @param - logmap -> Map which has the history connection related information
     */
    public void sendSdpWorklog(HashMap logmap, HashMap resPropMap) {
        // With no cached connection entry the map read throws, so nothing is sent and the
        // exception is logged.
        try {
            Long resourceID = (Long) logmap.get("resourceID");
            HashMap valueMap = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
            String sdpAssetID = (String) valueMap.get("SDP_ASSET_ID");
            if (sdpAssetID != null && !sdpAssetID.equals("")) {
                SolutionUtil.getInstance().addRDSHistoryToSDP(logmap, resPropMap);
            } else {
                SolutionUtil.getInstance().addWorklogEnrtyToSDP(logmap, resPropMap);
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, " -> Caught exception while clearing connection Id from cache : ", exp);
        }
    }

    /**
     * True when the resource has any RDSExcludeComputers row; false when it has none or the lookup
     * fails.
     */
    public boolean isPromptExcluded(Long resId) {
        Row row = null;
        boolean isPromptExcluded = false;
        try {
            String tableName = "RDSExcludeComputers";
            Criteria custCrit = new Criteria(new Column(tableName, "RESOURCE_ID"), resId, 0);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            row = resultDO.getRow(tableName);
            if (row != null) {
                isPromptExcluded = true;
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting whether the resource id is excluded ", ex);
        }
        return isPromptExcluded;
    }

    /**
     * Reads IS_SERVER_OS from the resource's Computer row; false when there is no row or the read
     * fails.
     */
    public boolean isServerOS(Long resId) {
    Row row = null;
    boolean isServerOS= false;
    try {
            Criteria custCrit     = new Criteria(new Column("Computer","RESOURCE_ID"), resId, 0);
            DataObject resultDO   = SyMUtil.getPersistence().get("Computer",custCrit );
            row                   = resultDO.getRow("Computer");
            if (row != null) 
            {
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
     * Returns the user's FIRST_NAME from AaaUser, used as the technician name in prompts and event
     * logs; null when not found.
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
     * Returns the login NAME from AaaLogin, used for the end-user disconnect activity log; null
     * when not found.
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
     * Deletes every RDSExcludeComputers row of the resource; errors reach the caller.
     */
    public void deleteRDSExcludeComputer(Long resourceId) throws Exception{
       
        Column col = new Column("RDSExcludeComputers", "RESOURCE_ID");
        Criteria criteria =new Criteria(col, (Object)resourceId, 0);
        SyMUtil.getPersistence().delete(criteria);
    }

     /**
      * Inserts an exclusion row with the current time when none exists; an existing row is left
      * unchanged, so DB_UPDATED_TIME keeps its first value.
      */
     public void addOrUpdateRDSExclueComputer(Long resourceId) throws Exception{
        
        Criteria checkComputer = new Criteria(new Column("RDSExcludeComputers","RESOURCE_ID"),resourceId, 0);
        DataObject checkdObj= SyMUtil.getPersistence().get("RDSExcludeComputers",checkComputer);
        Long currentTime= System.currentTimeMillis();
        if (checkdObj.isEmpty()) {
            Row excludeRow = new Row("RDSExcludeComputers");
            excludeRow.set("RESOURCE_ID", resourceId);
            excludeRow.set("DB_UPDATED_TIME", currentTime);
            checkdObj.addRow(excludeRow);
            SyMUtil.getPersistence().add(checkdObj);
        } 
    }

    /**
     * Publishes the fixed OS platform lists as request attributes; failures are logged.
     */
    public static void updateOsPlatformDetails(HttpServletRequest request) {
        try {            
            Map<String, Object> platformDetails = updateOsPlatformDetails();
            request.setAttribute("OS_PLATFORM_LIST_SIZE", (Integer) platformDetails.get("os_list_size"));
            request.setAttribute("OS_ID_LIST", (List)platformDetails.get("os_ids"));
            request.setAttribute("OS_PLATFORM_LIST", (List) platformDetails.get("os_list"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in upadating os platform details ", ex);
        }
    }

    /**
     * Returns parallel lists, ids 1, 2 and 3 for Windows, Mac and Linux, matching WINDOWS_OS, MAC
     * and LINUX, plus the list size 3.
     */
    public static  Map<String, Object> updateOsPlatformDetails() {
        Map<String, Object> platformDetails = new HashMap<String, Object>();
        try {            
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
        // Turns recording off for every customer whose RECORDING_ENABLED is 1, in one update of
        // all matching rows.
        try {
            logger.log(Level.INFO,"RDSUtil::disableRDSScrRecSettings --> Entering");
            String tableName = "RCScrRecSettings";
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

    /**
     * Viewer-side remark keys: statuses 3 and 4 get viewer wording, and everything else falls
     * through to getEventLogRemarks. For example 3 gives prompt_declined_event here but
     * prompt_declined_event_usr there.
     */
    public String getRDSViewerEventLogRemarks(Integer conStatus){// No I18N
        String remarks=null;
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

    /**
     * Maps a connection status to an event log remark key; 15, 100 and any unlisted status share
     * the connection-failed key, while 70001 and 1122 have their own agent keys.
     */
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
            default:
                remarks="desktopcentral.webclient.tools.remotecontrol.connection_failed_eventlog";
        }
        return remarks;
    }

    /**
     * On MSP or SAS only, creates default file transfer settings for a customer that has none: 4
     * LAN threads, 1 WAN thread and WAN compression type 9. An existing row is not touched.
     */
    public void updateFileTransferSettings(Long customerId){
        try {            
            boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
            boolean isSAS = CustomerInfoUtil.isSAS();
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

    /**
     * Returns IS_AUTHENTICATION_ENABLED of the customer's first screen recording row, parsed from
     * its string form; 0 when there is no row or the read fails.
     */
    public Integer getAuthenticationSettings(Long customerId){
      Integer isAuthenticated=0;//No I18N
      try {
      Criteria criteria = new Criteria(Column.getColumn("RCScrRecSettings","CUSTOMER_ID"), customerId, 0);
      DataObject dataObject=SyMUtil.getPersistence().get("RCScrRecSettings", criteria);
      if(!dataObject.isEmpty()){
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
   * LOGIN_ID of the technician on the resource's meeting row; null when there is no row or on
   * failure.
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
   * Turns a gateway port status into the name of the matching constant, so 2 gives
   * GW_PORT_BLOCKED; other values give UNKNOWN_STATUS.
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

    /**
     * Finds the live gateway session through the resource's raw meeting key and updates its
     * tracking status; a missing key or session is only logged.
     */
    public void updateWsSessionTrackingStatusForResId(long resourceId, RDSSession.WsSessionStatus status) {
        try {
            String meetingKey = RDSUtil.getInstance().getOriginalMeetingKey(resourceId);
            if (meetingKey != null) {
                GatewaySession session = GatewaySessionManager.getInstance().getSessionObject(
                        1, meetingKey);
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

    /**
     * Increments an RDS tracking parameter through METrackParamManager, naming the same tracker
     * class as RDS_METRACK_CLASSNAME.
     */
    public static void incrementMETrackParamValues(String paramValue) {
        Properties meTrackProps = new Properties();
        meTrackProps.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerRDSImpl");
        meTrackProps.put("meTrackParamName", paramValue);
        METrackParamManager.incrementMETrackParams(meTrackProps);
    }

    /**
     * Builds the status summary of one resource: remarks rendered for display, an isError flag and
     * a KB link for the stored error code. Only the first result row is used, and a missing status
     * is read as 7. isError is true only for status 2 with a known IP address. The link is passed
     * through UrlReplacementUtil and stored under kbURL.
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
            // The product code condition also admits rows with a null PRODUCT_CODE alongside those
            // matching the current product.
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
            if (statusDataSet.next()) {
                String remarks = (String) statusDataSet.getValue("REMARKS");
                String remarksArgs = (String) statusDataSet.getValue("REMARKS_ARGS");
                Integer meetingStatus = (Integer) statusDataSet.getValue("MEETING_STATUS");
                if(meetingStatus == null){
                    meetingStatus = 7;
                }
                if (remarks != null) {
                    String renderableRemarks = getRenderableRemarks(remarks, remarksArgs, meetingStatus);
                    rdsRemarksMap.put("rdsRemarks", renderableRemarks);
                }
                String ipAddress = (String) statusDataSet.getValue("IP_ADDRESS");
                if (meetingStatus == 2 && ipAddress != null) {
                    rdsRemarksMap.put("isError", String.valueOf(Boolean.TRUE));
                } else {
                    rdsRemarksMap.put("isError", String.valueOf(Boolean.FALSE));
                }
                String kbUrl = (String) statusDataSet.getValue("KB_URL");
                if(kbUrl != null && !kbUrl.equals("") && !kbUrl.equals("--")) {
                    kbUrl = UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbUrl);
                    rdsRemarksMap.put("kbURL", kbUrl);
                }
            }
            logger.log(Level.FINE, "{0}RDS remarks for Resource ID: {1} -> {2}", new Object[]{sourceMethod, resourceId, rdsRemarksMap});
        } catch (SQLException | QueryConstructionException | ParseException ex) {
            logger.log(Level.SEVERE, sourceMethod+"Exception while fetching rds status info", ex);
        } finally {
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

    /**
     * Variant of getRdsStatusForResourceId without the product code filter or URL rewriting; it
     * stores the raw link under kbUrl, with a lower-case rl, so callers must use the matching key.
     * It closes the connection before the dataset.
     */
    public Map<String, String> getRdsStatusForResourceIdNew(Long resID) {
        String sourceMethod = "RDSUtil::getRdsStatusForResourceId - ";
        Map<String, String> rdsRemarksMap = new HashMap<String, String>();
        Connection conn = null;
        DataSet statusDataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RCOnGoingMeetings"));
            Criteria criteria = new Criteria(Column.getColumn("RCOnGoingMeetings", "RESOURCE_ID"), resID, 0);
            selectQuery.setCriteria(criteria);
            Join rcConnErrJoin = new Join("RCOnGoingMeetings", "RCConnectionError", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1);
            Join errorCodeJoin = new Join("RCConnectionError", "ErrorCodeToKBUrl", new String[] { "ERROR_CODE" }, new String[] { "ERROR_CODE" }, 1);
            selectQuery.addJoin(rcConnErrJoin);
            selectQuery.addJoin(errorCodeJoin);
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "REMARKS"));
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "REMARKS_ARGS"));
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "MEETING_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "IP_ADDRESS"));
            selectQuery.addSelectColumn(Column.getColumn("ErrorCodeToKBUrl", "KB_URL"));
            conn = RelationalAPI.getInstance().getConnection();
            statusDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            if (statusDataSet.next()) {
                String remarks = (String) statusDataSet.getValue("REMARKS");
                String remarksArgs = (String) statusDataSet.getValue("REMARKS_ARGS");
                Integer meetingStatus = (Integer) statusDataSet.getValue("MEETING_STATUS");
                if(meetingStatus == null) {
                	meetingStatus = 7;
                }
                if (remarks != null) {
                	String renderableRemarks = getRenderableRemarks(remarks, remarksArgs, meetingStatus); 
                    rdsRemarksMap.put("rdsRemarks", renderableRemarks);
                }
                String ipAddress = (String) statusDataSet.getValue("IP_ADDRESS");
                if(meetingStatus.intValue() == 2 && ipAddress != null) {
                	rdsRemarksMap.put("isError", String.valueOf(Boolean.TRUE));
                }
                else {
                	rdsRemarksMap.put("isError", String.valueOf(Boolean.FALSE));
                }
				String kbUrl = (String) statusDataSet.getValue("KB_URL");
				if (kbUrl != null && !kbUrl.equals("") && !kbUrl.equals("--")) {
					rdsRemarksMap.put("kbUrl", kbUrl);
				}
            }
            logger.log(Level.FINE, "{0}RDS remarks for Resource ID: {1} -> {2}", new Object[] { sourceMethod,
                    resID,rdsRemarksMap });
        } catch (SQLException | QueryConstructionException | ParseException ex) {
            logger.log(Level.SEVERE, sourceMethod + "Exception while fetching rds status info", ex);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, sourceMethod + "Exception while closing db connection", ex);
                }
            }
            if (statusDataSet != null) {
                try {
                    statusDataSet.close();
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, sourceMethod + "Exception while closing dataset", ex);
                }
            }
        }
        return rdsRemarksMap;
    }

    private String getRenderableRemarks(String remarks ,String remarksArgs ,int meetingStatus) throws ParseException {
    	if(remarksArgs != null && ( meetingStatus== 1 || meetingStatus== 6 )){
        	int remarksArgsLen = remarksArgs.length();
        	// Replaces the trailing time in the args with the event time, without its date
        	if( remarksArgsLen >= 11 && !remarksArgs.contains("@@@")){
        		String temp = remarksArgs;
        		remarksArgs = remarksArgs.substring( remarksArgsLen - 11 );
        		SimpleDateFormat f=new SimpleDateFormat("dd:MM:yyyy hh:mm:ss aa");
        	    SimpleDateFormat f1=new SimpleDateFormat("dd:MM:yyyy");
        	    
        	    // A suffix that does not parse as a time throws ParseException, which the status
        	    // methods catch and log, leaving their map without remarks or error flag.
        	    String currentDate= f1.format(System.currentTimeMillis());      
        	    Date d =f.parse(currentDate +" "+remarksArgs);
        	    long milliseconds= d.getTime();
        	    remarksArgs = Utils.getEventTime(milliseconds);
        	    remarksArgs = remarksArgs.replace( Utils.getEventDate(milliseconds), "");
        		temp = temp.substring(0, remarksArgsLen - 11);
        		remarksArgs = temp + remarksArgs;
        	}
        	if(CustomerInfoUtil.isSAS() && remarksArgs.contains("@@@")){
        		String[] remarkArgsArr = remarksArgs.split("@@@");
        		if(remarkArgsArr.length == 2){
        			String formattedTime = "";
	        		String date_Format = "hh:mm:ss a";
	                Date dt = new Date(Long.parseLong(remarkArgsArr[1]));
	                SimpleDateFormat dateFormatter = new SimpleDateFormat(date_Format);
	                TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
	                dateFormatter.setTimeZone(timeZone); 
	                formattedTime = dateFormatter.format(dt);
	                remarksArgs = remarkArgsArr[0] + "@@@" + formattedTime;
        		}
        	}
        }
    	String renderableRemarks = I18NUtil.transformRemarks(remarks, remarksArgs);
    	return renderableRemarks;
    }

    /**
     * Answers a status poll for a connection request. Cached status 1 reports service true; 30, 31
     * and 33 report the localized progress message. Otherwise the pending request properties
     * stored under RDSConnectionHandler.rcConnectionProps are used: when their connectionId still
     * equals the cached CONNCTION_ID, requestTimedOut becomes true. In every path the resource's
     * pending entry is removed and the map written back, so each result is reported once.
     */
    public Properties getConnectionStatus(Long resourceID, String isAlreadyConnectTech, String sdpTicketId) throws Exception {
		boolean timeOut = false;
		Properties connectionProps =  new Properties();
		Integer connStatFromCache = ServiceUtil.getInstance().getMeetingStatusForResFromCache(resourceID);
		HashMap connectionMap = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache(RDSConnectionHandler.rcConnectionProps, 2);
		if (connStatFromCache != null && connStatFromCache.intValue() == 1) {
			connectionProps.put("service", "true");
		} else if (connStatFromCache != null && (connStatFromCache.intValue() == 30 || connStatFromCache.intValue() == 33
				|| connStatFromCache.intValue() == 31)) {
			connectionProps.put("meetingStatus", I18N.getMsg((String)RDSUtil.getInstance().getRemarkStatusMap().get(connStatFromCache), new Object[0]));
		} else {
			if (connectionMap != null) {
				Object rdsConnObj = connectionMap.get(resourceID);
				if (rdsConnObj != null) {
					connectionProps = (Properties) rdsConnObj;
					Object connectionId = connectionProps.get("connectionId");
					Object rcSessionMap = ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RC_CONNECTION_DETAILS_MAP", String.valueOf(resourceID), 2);
					if (rcSessionMap != null) {
						HashMap rcSessionResMap = (HashMap) rcSessionMap;
						if (connectionId.equals(rcSessionResMap.get("CONNCTION_ID"))) {
							timeOut = true;
						} else {
							connectionMap.remove(resourceID);
						}
					}
					String errorMsg = (String) connectionProps.get("ERROR_MESSAGE");
					if (errorMsg != null) {
						connectionProps.put("ERROR_MESSAGE", errorMsg);
					}
				}
			}
			connectionProps.put("isAlreadyConnectTech", isAlreadyConnectTech);
			connectionProps.put("sdpTicketId", sdpTicketId);
		}
		if(connectionMap != null && connectionMap.containsKey(resourceID)) {
			connectionMap.remove(resourceID);
		}
		if(connectionMap != null) {
			ApiFactoryProvider.getCacheAccessAPI().putCache(RDSConnectionHandler.rcConnectionProps, connectionMap, 2);
		}
		
		connectionProps.put("resourceID", resourceID.toString());
		connectionProps.put("requestTimedOut", String.valueOf(timeOut));
    	
    	return connectionProps;
    }

    /**
     * OS_PLATFORM of the Computer row, defaulting to 1 (WINDOWS_OS) when there is no row or the
     * read fails.
     */
    public int getOSPlatform(Long resourceID) 
    {
    	int osPlatform=1;
    	try {
    		Criteria criteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceID, 0);

			DataObject dataObject = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("Computer", criteria);

			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("Computer");
				osPlatform = (Integer) row.get("OS_PLATFORM");
			}
    	} catch (Exception ex) {
    		logger.log(Level.WARNING, "Exception in getting getOSPlatformForResourceID: {0}", ex);
    	}
    	return osPlatform;
    }

    public void updateUserConfirmationEvengLog(Long resourceID, Integer meetingStatus, String agentUserName) throws SyMException {
    	try {
    		Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
    		Long techID= ServiceUtil.getInstance().getCurrentRDSessionUserID(resourceID);
    		HashMap resMap = RDSUtil.getInstance().getResourceMap(resourceID);
    		String computerName = (String)resMap.get("computerName");
    		resMap.put("computerName", computerName);
    		resMap.put("domainName", (String)resMap.get("domainName"));
    		String eventRemarks = RDSUtil.getInstance().getEventLogRemarks(meetingStatus);
    		String eventRemarksArgs = computerName + "@@@" + agentUserName;
    		DCEventLogUtil.getInstance().addEventforRDS(402, RDSUtil.getInstance().getUserName(techID), resMap, eventRemarks, eventRemarksArgs, false, customerId);
    		logger.log(Level.INFO, "User confirmation event log added for computer - {0}, agentActiveUser - {1}", new Object[] {computerName, agentUserName});
    	} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in updateUserConfirmationEvengLog: {0}", e);
		}
    }

	/**
	 * Marks the WebSocket ticket of this client type tied to the resource's current connection ID
	 * as disconnected now. Only the first matching row is changed, and it is saved through the
	 * lite persistence layer; database errors are logged.
	 */
	public static void updateDisconnectionTime(String clientType, Long resourceID) throws Exception {
		String connectionId = "";
		HashMap valueMap = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
		if( valueMap!=null ) {
			connectionId = (String) valueMap.get("CONNCTION_ID");
		}
		Table table = new Table("WebSocketTicketDetails");
		SelectQuery selectQuery = new SelectQueryImpl(table);
		selectQuery.addSelectColumn(new Column("WebSocketTicketDetails", "TICKET_ID"));
		selectQuery.addSelectColumn(new Column("WebSocketTicketDetails", "DISCONNECTED_TIME"));
		selectQuery.addSelectColumn(new Column("WebSocketTicketDetails", "IS_CONNECTED"));
		
		Criteria clientTypeCriteria = new Criteria(Column.getColumn("WebSocketTicketDetails", "CLIENT_TYPE"), clientType,0);
		Criteria clientIdCriteria = new Criteria(Column.getColumn("WebSocketTicketDetails", "PARAM_VALUE"), connectionId,0);
		Criteria criteria = clientTypeCriteria.and(clientIdCriteria);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = null;
		try {
			dataObject = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(selectQuery);

			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getRow("WebSocketTicketDetails");
				Long currentTime = System.currentTimeMillis();
				row.set("IS_CONNECTED", false);
				row.set("DISCONNECTED_TIME", currentTime);
				dataObject.updateRow(row);
				com.me.devicemanagement.framework.server.util.SyMUtil.getPersistenceLite().update(dataObject);

			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occurred while getting dataObject", e);
		}
	
	}

	/**
	 * Deletes the first WebSocket ticket row matching the client type and the resource's current
	 * connection ID; database errors are logged, other errors reach the caller.
	 */
	public static void deleteTicket(String clientType, Long resourceID) throws Exception {
		String connectionId = "";
		HashMap valueMap = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
		if( valueMap!=null ) {
			connectionId = (String) valueMap.get("CONNCTION_ID");
		}
		Table table = new Table("WebSocketTicketDetails");
		SelectQuery selectQuery = new SelectQueryImpl(table);
		selectQuery.addSelectColumn(new Column("WebSocketTicketDetails", "TICKET_ID"));
		selectQuery.addSelectColumn(new Column("WebSocketTicketDetails", "TICKET"));
		Criteria clientTypeCriteria = new Criteria(Column.getColumn("WebSocketTicketDetails", "CLIENT_TYPE"), clientType,0);
		Criteria clientIdCriteria = new Criteria(Column.getColumn("WebSocketTicketDetails", "PARAM_VALUE"), connectionId,0);
		Criteria criteria = clientTypeCriteria.and(clientIdCriteria);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = null;
		try {
			dataObject = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(selectQuery);
			if(dataObject!=null && !dataObject.isEmpty()) {
				Row row = dataObject.getRow("WebSocketTicketDetails");
				com.me.devicemanagement.framework.server.util.SyMUtil.getPersistenceLite().delete(row);
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occurred while deleteTicket", e);
		}
		
	}

	/**
	 * A data directory D gives D/rds/scr-rec/, with the platform separator throughout.
	 */
	public String getScreenRecFolderPath(Long customerId) {
		String server_home = DCMetaDataUtil.getInstance().getServerDataDir(customerId);
		String scrRecPath = server_home + File.separator + RDSUtil.RDS_SCRREC_FOLDER+File.separator;
		return scrRecPath;
	}

	/**
	 * Same construction one level deeper, giving D/rds/scr-rec/temp/.
	 */
	public String getScreenRecTempFolderPath(Long customerId) {
		String server_home = DCMetaDataUtil.getInstance().getServerDataDir(customerId);
		String scrRecPath = server_home + File.separator + RDSUtil.RDS_SCRREC_TEMP_FOLDER+File.separator;
		return scrRecPath;
	}

	/**
	 * True when any extended column definition belongs to the ManagedComputerCustomFields table;
	 * query errors reach the caller.
	 */
	public static boolean isCustomColumnInComputerView()throws Exception {
		SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("ColumnDetailsExtn"));
		selectQuery1.addSelectColumn(new Column(null,"*"));
		Join join = new Join(Table.getTable("ColumnDetailsExtn"),Table.getTable("ColumnDetails"),new String[] { "COLUMN_ID" },
				new String[] { "COLUMN_ID" }, 2);
		Join tableJoin = new Join(Table.getTable("ColumnDetails"),Table.getTable("TableDetails"),new String[] { "TABLE_ID" },
				new String[] { "TABLE_ID" }, 2);
		Criteria CCinComputerViewCrit= new Criteria(Column.getColumn("TableDetails","TABLE_NAME"), "ManagedComputerCustomFields", 0);
		selectQuery1.addJoin(join);
		selectQuery1.addJoin(tableJoin);
		selectQuery1.setCriteria(CCinComputerViewCrit);
		DataObject  resultDO = DataAccess.get(selectQuery1);
		if (resultDO != null && !resultDO.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Reason text cached with the connection under REMARKS; null when nothing is cached for the
	 * resource or the lookup fails.
	 */
	public String getReasonMessageFromCache(Long resourceId) {
		String reasonMessage = null;
		try {
			HashMap connectionIDHash = RDSUtil.getInstance().getConnectionIDfromCache(resourceId);
			if(connectionIDHash != null) {
				reasonMessage = String.valueOf(connectionIDHash.get("REMARKS"));
			}
			} catch (Exception e) {
				logger.log(Level.WARNING," Caught exception while Getting reason message  from cache : ",e);
			}
		return reasonMessage;
	}

	/**
	 * Deletes each recording file and its archive, whose name ToolsArchiveUtil derives from the
	 * file path; a failure on one file is logged and the rest continue. When check is true the
	 * given connection rows get FILE_STATUS 2 afterwards; any error there is logged, not rethrown.
	 */
	public static void deleteFiles(ArrayList fileListToDelete, ArrayList connIdList, boolean check) throws Exception {
		String sourceMethod = "RDSUtil::deletefiles";
		try {
			Iterator itr = fileListToDelete.iterator();
			while(itr.hasNext()){
				String filePath = itr.next().toString();
				String archivePath = ToolsArchiveUtil.generateArchiveName(filePath);
				try{
					if(filePath!=null){
						if(ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
							ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
							logger.log(Level.INFO, "{0}Video file deleted successfully and the filePath is : {1}", new Object[] {sourceMethod , filePath});
						}
					}
					if(archivePath!=null){
						if(ApiFactoryProvider.getFileAccessAPI().isFileExists(archivePath)) {
							ApiFactoryProvider.getFileAccessAPI().deleteFile(archivePath);
							logger.log(Level.INFO, "{0}Video Archive file deleted successfully and the filePath is : {1}", new Object[] {sourceMethod , archivePath});
						}

					}
				} catch (Exception e) {
					logger.log(Level.WARNING, "{0}Exception occurred While deleting Video files{1}", new Object[]{sourceMethod, e});
				}
			}
			if(check)
				updateRcConnRows(connIdList);
		} catch (Exception e) {
			logger.log(Level.WARNING,
					sourceMethod + " -> Exception while deleting file : ", e);
		}
	}

	/**
	 * Sets FILE_STATUS to 2 on every RCHistoryConnection row whose CONNECTION_ID is in the list,
	 * with one update query rather than row by row.
	 */
	private static void updateRcConnRows(ArrayList connIdList) throws DataAccessException {
		logger.log(Level.INFO, "The Connection id List to be updated {0}", connIdList);
		Criteria delCrit = new Criteria(Column.getColumn("RCHistoryConnection","CONNECTION_ID"),connIdList.toArray(),8);
		UpdateQuery query = new UpdateQueryImpl("RCHistoryConnection");
		query.setCriteria(delCrit);
		query.setUpdateColumn("FILE_STATUS",2);
		logger.log(Level.FINE, "The UpdateQuery is {0}", query);
		SyMUtil.getPersistence().update(query);
		logger.log(Level.FINE, "The rows are updated");
	}
     
}
