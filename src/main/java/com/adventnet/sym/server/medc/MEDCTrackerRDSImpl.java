/*
 * Gathers remote control settings and usage counters into one Properties object for the tracker
 * that calls getTrackerProperties. That method clears the shared rdsTrackerProperties field, then
 * passes a single HashMap through six readers, each adding string entries taken from settings
 * tables via DataAccess, row counts via DBUtil, or stored counters via METrackerUtil. Four setters
 * then copy those entries into rdsTrackerProperties, three groups packed as JSON strings and one
 * group as plain keys, and the same field is returned. The static incrementMETrackParamValues is
 * the write side: it maps incoming event names to counter names and bumps those counters.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ServiceUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances keep state between calls in rdsTrackerProperties, so one object reuses the same field
 * on every getTrackerProperties call. The static increment methods need no instance and share only
 * the static logger and the name constants with the reporting side.
 */
public class MEDCTrackerRDSImpl implements MEDCTracker {

    /**
     * Output of the last getTrackerProperties call. It is replaced with a fresh object at the
     * start of the next call when it holds anything, so a reference returned earlier is not
     * cleared by a later call.
     */
    private Properties rdsTrackerProperties = new Properties();
    private static Logger logger = Logger.getLogger("METrackLog");
    private String sourceClass = MEDCTrackerRDSImpl.class.getSimpleName();
    /**
     * Default counter value. A counter with no stored entry is reported as the string "0" instead
     * of being left out.
     */
    private int noValue = 0;
    /**
     * Codes written to CurrentGatewaySetting: 1 when the My Computer gateway is on, otherwise 3
     * for TCP and 2 for the other case. The value 0 means neither branch ran because the
     * connection-details table was empty.
     */
    private static final int RDS_GATEWAY_MYCOMPUTER = 1;
    private static final int RDS_GATEWAY_DCTOOLS_WITH_WS = 2;
    private static final int RDS_GATEWAY_DCTOOLS_WITH_TCP = 3;
    /**
     * Public because callers pass it as an event name, and it is also the stored counter name, so
     * the event and the counter share one string.
     */
    public static final String QUICK_ACTION_RDS="RDSQuickAction";
	/**
	 * These five names are both event names and counter names; incrementMETrackParamValues passes
	 * them through unchanged, and getMETrackParamsValues reads them back under the same keys.
	 */
	private static final String RDS_VIEWER_QL_SELECT_USER = "QlRunasSelectUserCount";
	private static final String RDS_VIEWER_QL_ADD_USER = "QlRunasAddUserCount";
	private static final String RDS_VIEWER_QL_SELECT_COMMAND = "QlRunasSelectCommandCount";
    private static final String RDS_UPGRADE_PROMPT_DISPLAYED = "UpgradePromptDisplayed";
    private static final String RDS_UPGRADE_PROMPT_ACCEPTED = "UpgradePromptAccepted";

    /**
     * The readers must run before the setters, because every setter looks up map keys that only
     * the readers add. Each reader returns the map it was given, so all readers fill the same map.
     */
    @Override
    public Properties getTrackerProperties() {

        SyMLogger.info(logger, sourceClass, "getProperties", "Remote Control implementation starts...");

        // Clearing first keeps keys from a previous call out of this report. An empty object is
        // simply reused.
        if (!rdsTrackerProperties.isEmpty()) {
            rdsTrackerProperties = new Properties();
        }
        HashMap rdsTrackingHash=getRemoteControlGeneralSettings();
        rdsTrackingHash=getRemoteControlGatewaySettings(rdsTrackingHash);
        rdsTrackingHash=getRCScreenSettings(rdsTrackingHash);
        rdsTrackingHash=getIdleSessionSettings(rdsTrackingHash);
        rdsTrackingHash=getExcludeComputersCount(rdsTrackingHash);
        rdsTrackingHash=getMETrackParamsValues(rdsTrackingHash);
        // The three JSON setters and setHippaProperties each catch their own exceptions and then
        // skip their property. setRemoteControlSettings runs after them and has no catch, so the
        // JSON properties are already set by the time it reads its keys.
        setViewerInitCountsProperties(rdsTrackingHash);
        setViewerActionProperties(rdsTrackingHash);
        setHippaProperties(rdsTrackingHash);
        setRemoteControlSettings(rdsTrackingHash);
        setRdsRtcProperties(rdsTrackingHash);
        // The summary log prints the whole Properties object, including the JSON strings the
        // setters built.
        SyMLogger.info(logger, sourceClass, "getProperties", "Details Summary : " + getRdsTrackerProperties());
        SyMLogger.info(logger, sourceClass, "getProperties", "Remote Control implementation ends...");
        return getRdsTrackerProperties();
    }
    /**
     * Creates HashMap with the following properties
     * 1."Permanent_Prompt" Is Permanent Prompt Available for Remote Control Settings
     * 2."Disable_Wallpaper" Disable Wallpaper script is configured or not for Remote Control Settings
     * 3. Agent window, reason box, blacken monitor, keyboard/mouse lock and view only mode flags
     * 4."Remote_Control_Count" Total number of remote control connections
     */
    private HashMap getRemoteControlGeneralSettings(){
        // Defaults used when RCSettings has no rows: Permanent_Prompt "0", Disable_Wallpaper "1",
        // and "false" for each of the five feature flags.
        HashMap rdsTrackingHash = new HashMap();
        //Initializing Boolean Variables to false
            Boolean isShowAgentWindowEnabled=false;
            Boolean isReasonBoxEnabled=false;
            Boolean isBlackenMonitorEnabled=false;
            Boolean isLockKeybdMouseEnabled=false;
            Boolean isViewOnlyModeEnabled=false;
        //Initializing Integer Variables
            Integer isPermanentPrompt = 0;
            Integer isDisableWallpaper=1;
        try
        {   
            // A null criteria fetches every row of the table, but only the first RCSettings row is
            // read. Any further rows have no effect on the report.
            Criteria criteria =null;
            DataObject rcSettingsDO = DataAccess.get("RCSettings", criteria);
            if(!rcSettingsDO.isEmpty()){
            Row  row=rcSettingsDO.getFirstRow("RCSettings");
            isPermanentPrompt=(Integer)row.get("IS_PERMANENT_PROMPT");
            isDisableWallpaper=(Integer)row.get("IS_DISABLE_WALLPAPER");
            // The agent window and reason box columns count as enabled only at 100, while the
            // blank screen, lock and view-only columns use 1. For example, SHOW_AGENT_WINDOW = 1
            // reports "false", but IS_SHOW_BLANK_SCREEN = 1 reports "true".
            int agentWindowStatus=(Integer)row.get("SHOW_AGENT_WINDOW");  
            if(agentWindowStatus==100){
                isShowAgentWindowEnabled=true;
            }
            //Reason Box Enabled or not
            int reasonBoxValue=(Integer)row.get("IS_REASONBOX_ENABLED");
            if(reasonBoxValue==100){
                isReasonBoxEnabled=true;
            }
            //Blacken Monitor enabled or not
            int blackenMonitor=(Integer)row.get("IS_SHOW_BLANK_SCREEN");
            if(blackenMonitor==1){
                isBlackenMonitorEnabled=true;
            }
            //Block Keyboard and Mouse Enabled or not
            int lockKeybdMouse=(Integer)row.get("IS_LOCK_KEYBOARD_MOUSE");
            if(lockKeybdMouse==1){
                isLockKeybdMouseEnabled=true;
            }
           //Remote Control Permissions - View only mode enabled or not
           int viewOnlyMode=(Integer)row.get("IS_VIEW_ONLY_MODE");
           if(viewOnlyMode ==1){
                isViewOnlyModeEnabled=true;
           }
            }

            // These puts sit outside the row check, so an empty table still yields the default
            // strings. An exception thrown earlier in the try skips them, leaving these keys
            // absent from the map.
            rdsTrackingHash.put("Permanent_Prompt", isPermanentPrompt.toString());
            rdsTrackingHash.put("Disable_Wallpaper", isDisableWallpaper.toString());
            rdsTrackingHash.put("Is_Agent_Window_Status_Enabled",String.valueOf(isShowAgentWindowEnabled));
            rdsTrackingHash.put("Is_Reason_Box_Enabled",String.valueOf(isReasonBoxEnabled));
            rdsTrackingHash.put("Is_Blacken_Monitor_Enabled",String.valueOf(isBlackenMonitorEnabled));
            rdsTrackingHash.put("Is_Keyboard_Mouse_Lock_Enabled",String.valueOf(isLockKeybdMouseEnabled));
            rdsTrackingHash.put("Is_View_Only_Mode_Enabled",String.valueOf(isViewOnlyModeEnabled));
            //Getting Remote Control Count
            int totalRdsCount = DBUtil.getRecordCount("RCHistoryConnection", "CONNECTION_ID", (Criteria) null);
            rdsTrackingHash.put("Remote_Control_Count",String.valueOf(totalRdsCount));

        }
        catch (Exception e) {
            // The map is returned even after a failure, holding whatever was put before the
            // exception.
            SyMLogger.error(logger, sourceClass, "getRemoteControlSettings()", "DataAccessException : ", e);
        }
        return rdsTrackingHash;
    }
    
    private HashMap getRemoteControlGatewaySettings(HashMap rdsTrackingHash){
        try{
            // Starts at 0 and keeps that value only when the My Computer gateway is off and
            // RCConnectionDetails is empty.
            int currentGatewaySettings=0;
            // The My Computer gateway check takes precedence: when it is on, the
            // connection-details table is not read at all.
            if(RDSUtil.getInstance().isMyComputerGatewayEnabled()){
            currentGatewaySettings=RDS_GATEWAY_MYCOMPUTER;
            }
            else{          
                Criteria criteria =null;
                DataObject rcGatewaySettingsDO = DataAccess.get("RCConnectionDetails", criteria);            
                if(!rcGatewaySettingsDO.isEmpty()){          
                    Row row= rcGatewaySettingsDO.getFirstRow("RCConnectionDetails");
                    int isTcpEnabledInTomcatGateway=(Integer)row.get("IS_TCP_ENABLED");
                    // IS_TCP_ENABLED = 1 gives 3. Any other value, for example 0, gives 2.
                    if(isTcpEnabledInTomcatGateway == 1){
                    currentGatewaySettings=RDS_GATEWAY_DCTOOLS_WITH_TCP;
                    }
                   else{
                    currentGatewaySettings=RDS_GATEWAY_DCTOOLS_WITH_WS;
                }
                }
            }
            // The put is inside the try, so a failure in RDSUtil or DataAccess leaves
            // CurrentGatewaySetting absent rather than "0".
            rdsTrackingHash.put("CurrentGatewaySetting", String.valueOf(currentGatewaySettings));
       
        }
         catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getRemoteControlGatewaySettings()", "DataAccessException : ", ex);
        }
        return rdsTrackingHash;
    }
    
    private HashMap getRCScreenSettings(HashMap rdsTrackingHash){
        try{ 
            // Reports "true" only when the first RCScrRecSettings row has RECORDING_ENABLED = 1.
            // An empty table gives "false".
            Boolean isScrRecEnabled=false;
            Criteria criteria =null;
            DataObject rcSettingsDO = DataAccess.get("RCScrRecSettings", criteria);
            if(!rcSettingsDO.isEmpty()){
                Row row= rcSettingsDO.getFirstRow("RCScrRecSettings");
                int isScreenRecEnabled=(Integer)row.get("RECORDING_ENABLED");
                if(isScreenRecEnabled==1){
                isScrRecEnabled=true;
                }
            }
            rdsTrackingHash.put("Screen_Recording",String.valueOf(isScrRecEnabled));
        }catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getRCScreenSettings()", "DataAccessException : ", ex);
        }
        return rdsTrackingHash;
    }
    
    private HashMap getIdleSessionSettings(HashMap rdsTrackingHash){
        // These defaults are declared before the try, so when the table is empty or timeout is off
        // the report shows "false" and "None".
        Boolean isIdleSessionSetEnabled=false;
        String idleTimeoutAction="None";
        try{
           
            Criteria criteria =null;
            DataObject rcIdleSessionSetDO = DataAccess.get("RCIdleSessionSettings", criteria);
            if(!rcIdleSessionSetDO.isEmpty()){
                Row row= rcIdleSessionSetDO.getFirstRow("RCIdleSessionSettings");
                // Only DataAccessException is caught in this method. A failed cast or null column
                // value here raises a runtime exception that leaves this method and
                // getTrackerProperties.
                int idleSessionTimeout=(Integer)row.get("IS_IDLE_SESSION_TIMEOUT");
                if(idleSessionTimeout==1){
                isIdleSessionSetEnabled=true;
                // TIMEOUT_ACTION is read only when the idle timeout is on. A value of 1 maps to
                // Disconnect_Remote_Control and any other value, such as 2, maps to
                // Disconnect_and_Lock.
                int timeoutAction=(Integer)row.get("TIMEOUT_ACTION");
                if(timeoutAction==1){
                idleTimeoutAction="Disconnect_Remote_Control";
                }
                else{
                    idleTimeoutAction="Disconnect_and_Lock";
                }
            }
            }
            // Both puts run only when the read succeeds; after a DataAccessException neither key
            // is added.
            rdsTrackingHash.put("Is_Idle_Session_Settings_Enabled",String.valueOf(isIdleSessionSetEnabled));
            rdsTrackingHash.put("Idle_Timeout_Action",idleTimeoutAction);
        }
        catch (DataAccessException  e) {
            SyMLogger.error(logger, sourceClass, " getIdleSessionSettings", "DataAccessException : ", e);
        }
        return rdsTrackingHash;
    }
    
    /**
     * Takes the event name from the "meTrackParamName" entry. If that entry is missing, paramValue
     * is null and the string switch in incrementMETrackParamValues throws NullPointerException.
     */
    public static void incrementMETrackParams(Properties meTrackProps) {
        String paramValue = (String) meTrackProps.get("meTrackParamName");
        incrementMETrackParamValues(paramValue);
    }

    /**
     * Translates an incoming event name into the stored counter name and increments that counter
     * once per call. For example, "CtrlAltDel" increments Rds_VA_CAD and "RDSForOlderAgent"
     * increments Rds_Agent_Backward. The counter names here must match the ones
     * getMETrackParamsValues reads back, or the increments never reach the report.
     */
    public static void incrementMETrackParamValues(String paramValue) {
        switch (paramValue) {
            case "FileTransferCount":
                METrackerUtil.incrementMETrackParams("Rds_VA_TotFT");
                break;
            case "FileTransferInitiate":
                METrackerUtil.incrementMETrackParams("Rds_VA_FTInit");
                break;
            case "BlankScreen":
                METrackerUtil.incrementMETrackParams("Rds_VA_Blank_Scr");
                break;
            case "KeyBoardMouseLock":
                METrackerUtil.incrementMETrackParams("Rds_VA_KeyMouse_Lock");
                break;
            case "CtrlAltDel":
                METrackerUtil.incrementMETrackParams("Rds_VA_CAD");
                break;
            case "AltTab":
                METrackerUtil.incrementMETrackParams("Rds_VA_AltTab");
                break;
            case "LinuxAltTab":
                METrackerUtil.incrementMETrackParams("Rds_Linux_AltTab");
                break;
            case "RequestControl":
                METrackerUtil.incrementMETrackParams("Rds_VA_ReqCtrl");
                break;
            case "RDSChatInitiate":
                METrackerUtil.incrementMETrackParams("Rds_VA_ChatInit");
                break;
            case "ShadowUserSesion":
                METrackerUtil.incrementMETrackParams("Shadow_User_Session");
                break;
            case "HtmlViewerQuickLaunch":
                METrackerUtil.incrementMETrackParams("Rds_Html5_QuickLaunch");
                break;
            case "RDSPerformanceStatistics":
                METrackerUtil.incrementMETrackParams("Rds_Performance_Statistics");
                break;
            case "LinuxHtmlViewerQuickLaunch":
                METrackerUtil.incrementMETrackParams("Rds_Linux_QuickLaunch");
                break;
            // The quick-action event is stored under its own name, the same constant that
            // getMETrackParamsValues reads.
            case QUICK_ACTION_RDS :
                METrackerUtil.incrementMETrackParams(QUICK_ACTION_RDS);
                break;
            case "RDSForOlderAgent":  
                METrackerUtil.incrementMETrackParams("Rds_Agent_Backward");
                break;
            // For this group of names the event name is the counter name, so paramValue is passed
            // on unchanged.
            case RDS_VIEWER_QL_SELECT_USER:
            case RDS_VIEWER_QL_ADD_USER:
            case RDS_VIEWER_QL_SELECT_COMMAND:
            case "Linux_GUI_Error":
            case "Linux_Wayland":
            case RDS_UPGRADE_PROMPT_DISPLAYED:
            case RDS_UPGRADE_PROMPT_ACCEPTED:
                METrackerUtil.incrementMETrackParams(paramValue);
                break;
            // Unknown names are only logged at info level; no counter changes.
            default:
                SyMLogger.info(logger, "incrementMETrackParamValues", "Invalid Param received RDS Increment MeTrack: {0}", paramValue);
                break;
        }
    }
    
    private HashMap getExcludeComputersCount(HashMap rdsTrackingHash){
        // Reports "0" when no customer ID is found or the prompt is not required.
        // RDSExcludeComputers is counted only when both checks pass.
        boolean promptEnabled=false;
        int totalExcludeComputers=0;
        try{
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (customerID != null) {
            promptEnabled = ServiceUtil.isPromptRequired(customerID);
            if (promptEnabled) {
            // Counts all RESOURCE_ID records in RDSExcludeComputers without a filter, so each
            // stored row counts once.
            totalExcludeComputers = DBUtil.getRecordCount("RDSExcludeComputers", "RESOURCE_ID", (Criteria) null);
        }
            }
            // The put is inside the try. An exception from CustomerInfoUtil, ServiceUtil or DBUtil
            // leaves Rds_Exclude_Comp absent, which makes setHippaProperties skip its property.
            rdsTrackingHash.put("Rds_Exclude_Comp", String.valueOf(totalExcludeComputers));
        }
        catch(Exception e){
            SyMLogger.error(logger, sourceClass, "getExcludeComputersCount", "Exception : ", e);
        }
        return rdsTrackingHash;
    }
    
    /**
     * Each block repeats one pattern: fetch a counter by name, keep "0" if the returned Properties
     * is empty, otherwise take the value stored under that same name, and put it in the map. A new
     * counter needs a block here, a matching key in one of the setters, and usually a case in
     * incrementMETrackParamValues.
     */
    private HashMap getMETrackParamsValues(HashMap rdsTrackingHash){
        try{
            Properties rdsProps=METrackerUtil.getMETrackParams("Rds_Init_Windows_Os_Count");
            String windInitCount= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            windInitCount=rdsProps.getProperty("Rds_Init_Windows_Os_Count");
            }
            // The Windows, Mac and Linux counts are stored under the keys "1", "2" and "3". These
            // become the JSON keys inside Rds_Init_Counts, so the reader of that JSON must use the
            // digits, not the counter names.
            rdsTrackingHash.put("1", windInitCount);
            
            rdsProps=METrackerUtil.getMETrackParams("Rds_Init_Mac_Os_Count");
            String macInitCount= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            macInitCount=rdsProps.getProperty("Rds_Init_Mac_Os_Count");
            }
            rdsTrackingHash.put("2", macInitCount);
            
            rdsProps=METrackerUtil.getMETrackParams("Rds_Init_Linux_Os_Count");
            String linInitCount= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            linInitCount=rdsProps.getProperty("Rds_Init_Linux_Os_Count");
            }
            rdsTrackingHash.put("3", linInitCount);
            
            rdsProps=METrackerUtil.getMETrackParams("Rds_Init_Server_Os_Count");
            String serverInitCount= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            serverInitCount=rdsProps.getProperty("Rds_Init_Server_Os_Count");
            }
            // Unlike the other three OS counts, the server OS count gets a named key,
            // RDS_ServerOS_Init.
            rdsTrackingHash.put("RDS_ServerOS_Init", serverInitCount);
            
            // From here on, most counters are stored under a map key equal to their counter name.
            // The viewer action counters feed setViewerActionProperties.
            rdsProps=METrackerUtil.getMETrackParams("Rds_VA_FTInit");
            String fileTranInitCount= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            fileTranInitCount=rdsProps.getProperty("Rds_VA_FTInit");
            }
            rdsTrackingHash.put("Rds_VA_FTInit", fileTranInitCount);
            
            rdsProps=METrackerUtil.getMETrackParams("Rds_VA_TotFT");
            String fileTranCount= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            fileTranCount=rdsProps.getProperty("Rds_VA_TotFT");
            }
            rdsTrackingHash.put("Rds_VA_TotFT", fileTranCount);
            
            rdsProps=METrackerUtil.getMETrackParams("Rds_VA_KeyMouse_Lock");
            String viewKeyMouLock= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            viewKeyMouLock=rdsProps.getProperty("Rds_VA_KeyMouse_Lock");
            }
            rdsTrackingHash.put("Rds_VA_KeyMouse_Lock", viewKeyMouLock);
            
            rdsProps=METrackerUtil.getMETrackParams("Rds_VA_Blank_Scr");
            String viewBlankScr= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            viewBlankScr=rdsProps.getProperty("Rds_VA_Blank_Scr");
            }
            rdsTrackingHash.put("Rds_VA_Blank_Scr", viewBlankScr);
            
            rdsProps=METrackerUtil.getMETrackParams("Rds_VA_CAD");
            String viewCAD= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            viewCAD=rdsProps.getProperty("Rds_VA_CAD");
            }
            rdsTrackingHash.put("Rds_VA_CAD", viewCAD);

            // The three quick-launch counters use the shared constants, so the increment cases,
            // this lookup and the JSON key stay in step.
            rdsProps=METrackerUtil.getMETrackParams(RDS_VIEWER_QL_SELECT_USER);
            String qlSelectUser= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
                qlSelectUser=rdsProps.getProperty(RDS_VIEWER_QL_SELECT_USER);
            }
            rdsTrackingHash.put(RDS_VIEWER_QL_SELECT_USER, qlSelectUser);

            rdsProps=METrackerUtil.getMETrackParams(RDS_VIEWER_QL_ADD_USER);
            String qlAddUser= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
                qlAddUser=rdsProps.getProperty(RDS_VIEWER_QL_ADD_USER);
            }
            rdsTrackingHash.put(RDS_VIEWER_QL_ADD_USER, qlAddUser);

            rdsProps=METrackerUtil.getMETrackParams(RDS_VIEWER_QL_SELECT_COMMAND);
            String qlSelectCommand= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
                qlSelectCommand=rdsProps.getProperty(RDS_VIEWER_QL_SELECT_COMMAND);
            }
            rdsTrackingHash.put(RDS_VIEWER_QL_SELECT_COMMAND, qlSelectCommand);
                                    
            rdsProps=METrackerUtil.getMETrackParams("Rds_VA_AltTab");
            String viewAltTab= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            viewAltTab=rdsProps.getProperty("Rds_VA_AltTab");
            }
            rdsTrackingHash.put("Rds_VA_AltTab", viewAltTab);
            
            rdsProps=METrackerUtil.getMETrackParams("Rds_Linux_AltTab");
            String viewLinuxAltTab= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            viewLinuxAltTab=rdsProps.getProperty("Rds_Linux_AltTab");
            }
            rdsTrackingHash.put("Rds_Linux_AltTab", viewLinuxAltTab);

            rdsProps=METrackerUtil.getMETrackParams("Rds_VA_ReqCtrl");
            String viewGivUp= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            viewGivUp=rdsProps.getProperty("Rds_VA_ReqCtrl");
            }
            rdsTrackingHash.put("Rds_VA_ReqCtrl", viewGivUp);

            // Counts per viewer type. These, like the gateway counters below, go into the
            // Rds_Init_Counts JSON object, not into the viewer actions.
            rdsProps=METrackerUtil.getMETrackParams("ActiveX");
            String activexCount= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            activexCount=rdsProps.getProperty("ActiveX");
            }
            rdsTrackingHash.put("ActiveX", activexCount);
 
            rdsProps=METrackerUtil.getMETrackParams("JavaViewer");
            String javaViewerCount= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            javaViewerCount=rdsProps.getProperty("JavaViewer");
            }
            rdsTrackingHash.put("JavaViewer", javaViewerCount);
 
            rdsProps=METrackerUtil.getMETrackParams("HTML5Viewer");
            String html5ViewerCount= String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            html5ViewerCount=rdsProps.getProperty("HTML5Viewer");
            }
            rdsTrackingHash.put("HTML5Viewer", html5ViewerCount);
 
            // Gateway connection totals and failure counters, one per error kind. They end up in
            // Rds_Init_Counts next to the OS counts.
            rdsProps=METrackerUtil.getMETrackParams("TotWsRdsConnections");
            String totWsConnInitiated=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            totWsConnInitiated=rdsProps.getProperty("TotWsRdsConnections");
            }
            rdsTrackingHash.put("TotWsRdsConnections", totWsConnInitiated);

            rdsProps=METrackerUtil.getMETrackParams("WsRdsConnSucceeded");
            String wsConnSucceededCount=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            wsConnSucceededCount=rdsProps.getProperty("WsRdsConnSucceeded");
            }
            rdsTrackingHash.put("WsRdsConnSucceeded", wsConnSucceededCount);

            rdsProps=METrackerUtil.getMETrackParams("GWAgentInactiveError");
            String wsFailureAgentInactive=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            wsFailureAgentInactive=rdsProps.getProperty("GWAgentInactiveError");
            }
            rdsTrackingHash.put("GWAgentInactiveError", wsFailureAgentInactive);

            rdsProps=METrackerUtil.getMETrackParams("GWViewerInactiveError");
            String wsFailureViewerInactive=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            wsFailureViewerInactive=rdsProps.getProperty("GWViewerInactiveError");
            }
            rdsTrackingHash.put("GWViewerInactiveError", wsFailureViewerInactive);

            rdsProps=METrackerUtil.getMETrackParams("GWAgentContactError");
            String wsFailureAgentContact=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            wsFailureAgentContact=rdsProps.getProperty("GWAgentContactError");
            }
            rdsTrackingHash.put("GWAgentContactError", wsFailureAgentContact);

            rdsProps=METrackerUtil.getMETrackParams("GWViewerContactError");
            String wsFailureViewerContact=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            wsFailureViewerContact=rdsProps.getProperty("GWViewerContactError");
            }
            rdsTrackingHash.put("GWViewerContactError", wsFailureViewerContact);

            rdsProps=METrackerUtil.getMETrackParams("GWMsiVersionError");
            String wsFailureMsiError=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            wsFailureMsiError=rdsProps.getProperty("GWMsiVersionError");
            }
            rdsTrackingHash.put("GWMsiVersionError", wsFailureMsiError);

            rdsProps=METrackerUtil.getMETrackParams("GWClientHandshakeError");
            String wsFailureHandshakeError=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            wsFailureHandshakeError=rdsProps.getProperty("GWClientHandshakeError");
            }
            rdsTrackingHash.put("GWClientHandshakeError", wsFailureHandshakeError);

            // Chat, shadow session, quick launch and performance statistics counters. Only the
            // shadow session count goes to Rds_Init_Counts; the others go to Rds_Viewer_Actions.
            rdsProps=METrackerUtil.getMETrackParams("Rds_VA_ChatInit");
            String rdsChatInitiated=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            rdsChatInitiated=rdsProps.getProperty("Rds_VA_ChatInit");
            }
            rdsTrackingHash.put("Rds_VA_ChatInit", rdsChatInitiated);

            rdsProps=METrackerUtil.getMETrackParams("Shadow_User_Session");
            String shadowUserSesCount=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            shadowUserSesCount=rdsProps.getProperty("Shadow_User_Session");
            }
            rdsTrackingHash.put("Shadow_User_Session", shadowUserSesCount);

            rdsProps=METrackerUtil.getMETrackParams("Rds_Html5_QuickLaunch");
            String rdsViewerQuickLaunchCount=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            rdsViewerQuickLaunchCount=rdsProps.getProperty("Rds_Html5_QuickLaunch");
            }
            rdsTrackingHash.put("Rds_Html5_QuickLaunch", rdsViewerQuickLaunchCount);

            rdsProps=METrackerUtil.getMETrackParams("Rds_Linux_QuickLaunch");
            String rdsLinuxViewerQuickLaunchCount=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            rdsLinuxViewerQuickLaunchCount=rdsProps.getProperty("Rds_Linux_QuickLaunch");
            }
            rdsTrackingHash.put("Rds_Linux_QuickLaunch", rdsLinuxViewerQuickLaunchCount);

            rdsProps=METrackerUtil.getMETrackParams("Rds_Performance_Statistics");
            String rdsPerformanceStatisticsCount=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            rdsPerformanceStatisticsCount=rdsProps.getProperty("Rds_Performance_Statistics");
            }
            rdsTrackingHash.put("Rds_Performance_Statistics", rdsPerformanceStatisticsCount);

            rdsProps=METrackerUtil.getMETrackParams(QUICK_ACTION_RDS);
            String quickActionRDSCount=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            quickActionRDSCount=rdsProps.getProperty(QUICK_ACTION_RDS);
            }
            rdsTrackingHash.put(QUICK_ACTION_RDS, quickActionRDSCount);
            
            // The two Linux error counters are filled by the pass-through cases of
            // incrementMETrackParamValues, because their event and counter names are the same.
            rdsProps=METrackerUtil.getMETrackParams("Linux_GUI_Error");
            String linuxGUIError=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            linuxGUIError=rdsProps.getProperty("Linux_GUI_Error");
            }
            rdsTrackingHash.put("Linux_GUI_Error", linuxGUIError);

            rdsProps=METrackerUtil.getMETrackParams("Linux_Wayland");
            String linuxWaylandError=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
            linuxWaylandError=rdsProps.getProperty("Linux_Wayland");
            }
            rdsTrackingHash.put("Linux_Wayland", linuxWaylandError);

            // The ten RDSRTC_ counters read from here are used only by setRdsRtcProperties.
            rdsProps=METrackerUtil.getMETrackParams("RDSRTC_EligibleCount");
            String rdsRtcEligibleCount = String.valueOf(this.noValue);
            if (!rdsProps.isEmpty()) {
                rdsRtcEligibleCount = rdsProps.getProperty("RDSRTC_EligibleCount");
            }
            rdsTrackingHash.put("RDSRTC_EligibleCount", rdsRtcEligibleCount);

            rdsProps=METrackerUtil.getMETrackParams("RDSRTC_IncompatibleSession");
            String rdsRtcIncompSession = String.valueOf(this.noValue);
            if (!rdsProps.isEmpty()) {
                rdsRtcIncompSession = rdsProps.getProperty("RDSRTC_IncompatibleSession");
            }
            rdsTrackingHash.put("RDSRTC_IncompatibleSession", rdsRtcIncompSession);

            rdsProps=METrackerUtil.getMETrackParams("RDSRTC_InitCount");
            String rdsRtcInitCount = String.valueOf(this.noValue);
            if (!rdsProps.isEmpty()) { 
                rdsRtcInitCount = rdsProps.getProperty("RDSRTC_InitCount");
            }
            rdsTrackingHash.put("RDSRTC_InitCount", rdsRtcInitCount);

            rdsProps=METrackerUtil.getMETrackParams("RDSRTC_TurnPortInUse");
            String rdsRtcTurnInUse = String.valueOf(this.noValue);
            if (!rdsProps.isEmpty()) {
                rdsRtcTurnInUse = rdsProps.getProperty("RDSRTC_TurnPortInUse");
            }
            rdsTrackingHash.put("RDSRTC_TurnPortInUse", rdsRtcTurnInUse);

            rdsProps=METrackerUtil.getMETrackParams("RDSRTC_TurnPortBlocked");
            String rdsRtcTurnBlocked = String.valueOf(this.noValue);
            if (!rdsProps.isEmpty()) {
                rdsRtcTurnBlocked = rdsProps.getProperty("RDSRTC_TurnPortBlocked");
            }
            rdsTrackingHash.put("RDSRTC_TurnPortBlocked", rdsRtcTurnBlocked);

            rdsProps=METrackerUtil.getMETrackParams("RDSRTC_ICEFailure");
            String rdsRtcIceFailure = String.valueOf(this.noValue);
            if (!rdsProps.isEmpty()) {
                rdsRtcIceFailure = rdsProps.getProperty("RDSRTC_ICEFailure");
            }
            rdsTrackingHash.put("RDSRTC_ICEFailure", rdsRtcIceFailure);

            rdsProps=METrackerUtil.getMETrackParams("RDSRTC_DTCHTimeout");
            String rdsRtcDataChannelTimeOut = String.valueOf(this.noValue);
            if (!rdsProps.isEmpty()) {
                rdsRtcDataChannelTimeOut = rdsProps.getProperty("RDSRTC_DTCHTimeout");
            }
            rdsTrackingHash.put("RDSRTC_DTCHTimeout", rdsRtcDataChannelTimeOut);

            rdsProps=METrackerUtil.getMETrackParams("RDSRTC_DTCHOverflow");
            String rdsRtcDataChannelOverflow = String.valueOf(this.noValue);
            if (!rdsProps.isEmpty()) {
                rdsRtcDataChannelOverflow = rdsProps.getProperty("RDSRTC_DTCHOverflow");
            }
            rdsTrackingHash.put("RDSRTC_DTCHOverflow", rdsRtcDataChannelOverflow);

            rdsProps=METrackerUtil.getMETrackParams("RDSRTC_SuccessAfterTimeout");
            String rdsRtcDataChannelSuccessAfterTimeout = String.valueOf(this.noValue);
            if (!rdsProps.isEmpty()) {
                rdsRtcDataChannelSuccessAfterTimeout = rdsProps.getProperty("RDSRTC_SuccessAfterTimeout");
            }
            rdsTrackingHash.put("RDSRTC_SuccessAfterTimeout", rdsRtcDataChannelSuccessAfterTimeout);

            rdsProps=METrackerUtil.getMETrackParams("RDSRTC_ICEFailureInBetween");
            String rdsRtcIceFailureInBetween = String.valueOf(this.noValue);
            if (!rdsProps.isEmpty()) {
                rdsRtcIceFailureInBetween = rdsProps.getProperty("RDSRTC_ICEFailureInBetween");
            }
            rdsTrackingHash.put("RDSRTC_ICEFailureInBetween", rdsRtcIceFailureInBetween);

			// These three counters are reported together under the nested Rds_Agent_Backward
			// object in setViewerInitCountsProperties.
			rdsProps=METrackerUtil.getMETrackParams("Rds_Agent_Backward");
            String rdsAgentBackward=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
                rdsAgentBackward=rdsProps.getProperty("Rds_Agent_Backward");
            }
            rdsTrackingHash.put("Rds_Agent_Backward", rdsAgentBackward);

			rdsProps=METrackerUtil.getMETrackParams(RDS_UPGRADE_PROMPT_DISPLAYED);
            String rdsUpgradePromptDisplayed=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
                rdsUpgradePromptDisplayed=rdsProps.getProperty(RDS_UPGRADE_PROMPT_DISPLAYED);
            }
            rdsTrackingHash.put(RDS_UPGRADE_PROMPT_DISPLAYED, rdsUpgradePromptDisplayed);

			rdsProps=METrackerUtil.getMETrackParams(RDS_UPGRADE_PROMPT_ACCEPTED);
            String rdsUpgradePromptAccepted=String.valueOf(this.noValue);
            if(!rdsProps.isEmpty()){
                rdsUpgradePromptAccepted=rdsProps.getProperty(RDS_UPGRADE_PROMPT_ACCEPTED);
            }
            rdsTrackingHash.put(RDS_UPGRADE_PROMPT_ACCEPTED, rdsUpgradePromptAccepted);

        }
        catch(Exception e){
            SyMLogger.error(logger, sourceClass, "getMETrackParamsValues","Exception : ", e);
        }
        return rdsTrackingHash;
    }

    /**
     * Copies twelve entries as plain string properties. With no catch here, every key must be
     * present and non-null, or toString throws out of getTrackerProperties. These keys come from
     * getRemoteControlGeneralSettings, getRemoteControlGatewaySettings, getRCScreenSettings and
     * getIdleSessionSettings.
     */
    private void setRemoteControlSettings(HashMap rdsTrackingHash){
      rdsTrackerProperties.setProperty("Screen_Recording",rdsTrackingHash.get("Screen_Recording").toString());
      rdsTrackerProperties.setProperty("Permanent_Prompt", rdsTrackingHash.get("Permanent_Prompt").toString());
      rdsTrackerProperties.setProperty("CurrentGatewaySetting", rdsTrackingHash.get("CurrentGatewaySetting").toString());
      rdsTrackerProperties.setProperty("Disable_Wallpaper", rdsTrackingHash.get("Disable_Wallpaper").toString());
      rdsTrackerProperties.setProperty("Remote_Control_Count", rdsTrackingHash.get("Remote_Control_Count").toString());
      rdsTrackerProperties.setProperty("Is_Agent_Window_Status_Enabled", rdsTrackingHash.get("Is_Agent_Window_Status_Enabled").toString());
      rdsTrackerProperties.setProperty("Is_Reason_Box_Enabled", rdsTrackingHash.get("Is_Reason_Box_Enabled").toString());
      rdsTrackerProperties.setProperty("Is_Blacken_Monitor_Enabled", rdsTrackingHash.get("Is_Blacken_Monitor_Enabled").toString());
      rdsTrackerProperties.setProperty("Is_Keyboard_Mouse_Lock_Enabled", rdsTrackingHash.get("Is_Keyboard_Mouse_Lock_Enabled").toString());
      rdsTrackerProperties.setProperty("Is_View_Only_Mode_Enabled", rdsTrackingHash.get("Is_View_Only_Mode_Enabled").toString());
      rdsTrackerProperties.setProperty("Is_Idle_Session_Settings_Enabled", rdsTrackingHash.get("Is_Idle_Session_Settings_Enabled").toString());
      rdsTrackerProperties.setProperty("Idle_Timeout_Action", rdsTrackingHash.get("Idle_Timeout_Action").toString());

    }
    
    /**
     * Builds one JSON string of the form {"Rds_Init_Counts":[{...}],"Rds_Agent_Backward":{...}}
     * and stores it under the Rds_Init_Counts property. The property is set only after every put
     * succeeds, so one missing map key means the property is skipped entirely rather than written
     * partly.
     */
    private void setViewerInitCountsProperties(HashMap rdsTrackingHash){
       try{   
           JSONArray viewerInitJA= new JSONArray();
           JSONObject viewerInitJO = new JSONObject();
           JSONObject propViewerInitJO = new JSONObject();
           // The keys "3", "2" and "1" are the Linux, Mac and Windows init counts from
           // getMETrackParamsValues. For example, Windows 5, Mac 0 and Linux 2 give "1":"5",
           // "2":"0", "3":"2".
           viewerInitJO.put( "3", rdsTrackingHash.get("3").toString() );
           viewerInitJO.put( "2", rdsTrackingHash.get("2").toString() );
           viewerInitJO.put( "1", rdsTrackingHash.get("1").toString() );
           viewerInitJO.put( "RDS_ServerOS_Init", rdsTrackingHash.get("RDS_ServerOS_Init").toString() );
           viewerInitJO.put( "JavaViewer", rdsTrackingHash.get("JavaViewer").toString() );
           viewerInitJO.put( "ActiveX", rdsTrackingHash.get("ActiveX").toString() );
           viewerInitJO.put( "HTML5Viewer", rdsTrackingHash.get("HTML5Viewer").toString() );
           viewerInitJO.put("TotWsRdsConnections", rdsTrackingHash.get("TotWsRdsConnections").toString());
           viewerInitJO.put("WsRdsConnSucceeded", rdsTrackingHash.get("WsRdsConnSucceeded").toString());
           viewerInitJO.put("GWAgentInactiveError", rdsTrackingHash.get("GWAgentInactiveError").toString());
           viewerInitJO.put("GWViewerInactiveError", rdsTrackingHash.get("GWViewerInactiveError").toString());
           viewerInitJO.put("GWAgentContactError", rdsTrackingHash.get("GWAgentContactError").toString());
           viewerInitJO.put("GWViewerContactError", rdsTrackingHash.get("GWViewerContactError").toString());
           viewerInitJO.put("GWMsiVersionError", rdsTrackingHash.get("GWMsiVersionError").toString());
           viewerInitJO.put("GWClientHandshakeError", rdsTrackingHash.get("GWClientHandshakeError").toString());
           viewerInitJO.put(QUICK_ACTION_RDS, rdsTrackingHash.get(QUICK_ACTION_RDS).toString());
           viewerInitJO.put("Linux_GUI_Error", rdsTrackingHash.get("Linux_GUI_Error").toString());
           viewerInitJO.put("Linux_Wayland", rdsTrackingHash.get("Linux_Wayland").toString());
           viewerInitJO.put( "Shadow_User_Session", rdsTrackingHash.get("Shadow_User_Session").toString() );
           // The array always holds exactly one object.
           viewerInitJA.put( viewerInitJO );
           propViewerInitJO.put("Rds_Init_Counts",viewerInitJA);
           // The backward-compatibility and upgrade prompt counters form a separate object beside
           // the array, not an entry inside it.
           JSONObject backwardJO = new JSONObject();
           backwardJO.put( "Rds_Agent_Backward",rdsTrackingHash.get("Rds_Agent_Backward").toString());
		   backwardJO.put( RDS_UPGRADE_PROMPT_DISPLAYED,rdsTrackingHash.get(RDS_UPGRADE_PROMPT_DISPLAYED).toString());
		   backwardJO.put( RDS_UPGRADE_PROMPT_ACCEPTED,rdsTrackingHash.get(RDS_UPGRADE_PROMPT_ACCEPTED).toString());
		   propViewerInitJO.put("Rds_Agent_Backward",backwardJO);
           // The whole object is serialized to a single string value, so the consumer must parse
           // the JSON to read the individual counts.
           rdsTrackerProperties.setProperty("Rds_Init_Counts", propViewerInitJO.toString());
           SyMLogger.info(logger, sourceClass, "setViewerInitCountsProperties", "RDS_INIT_COUNTS - " + propViewerInitJO.toString());
       }
        catch(Exception ex) {
            SyMLogger.error(logger, sourceClass, "setViewerInitCountsProperties", "Exception : ", ex);
        }
       
    }

    /**
     * Packs the ten RDSRTC_ counters into {"Rds_Rtc_Counts":[{...}]} under the property of the
     * same name. A missing key raises an exception before setProperty, so the property is left
     * unset.
     */
    private void setRdsRtcProperties(HashMap rdsTrackingHash) {
        try {
            JSONArray rtcJsonArray = new JSONArray();
            JSONObject rtcJsonObj = new JSONObject();
            JSONObject propRtcJson = new JSONObject();
            rtcJsonObj.put("RDSRTC_EligibleCount", rdsTrackingHash.get("RDSRTC_EligibleCount").toString());
            rtcJsonObj.put("RDSRTC_IncompatibleSession", rdsTrackingHash.get("RDSRTC_IncompatibleSession").toString());
            rtcJsonObj.put("RDSRTC_InitCount", rdsTrackingHash.get("RDSRTC_InitCount").toString());
            rtcJsonObj.put("RDSRTC_TurnPortInUse", rdsTrackingHash.get("RDSRTC_TurnPortInUse").toString());
            rtcJsonObj.put("RDSRTC_TurnPortBlocked", rdsTrackingHash.get("RDSRTC_TurnPortBlocked").toString());
            rtcJsonObj.put("RDSRTC_ICEFailure", rdsTrackingHash.get("RDSRTC_ICEFailure").toString());
            rtcJsonObj.put("RDSRTC_DTCHTimeout", rdsTrackingHash.get("RDSRTC_DTCHTimeout").toString());
            rtcJsonObj.put("RDSRTC_DTCHOverflow", rdsTrackingHash.get("RDSRTC_DTCHOverflow").toString());
            rtcJsonObj.put("RDSRTC_SuccessAfterTimeout", rdsTrackingHash.get("RDSRTC_SuccessAfterTimeout").toString());
            rtcJsonObj.put("RDSRTC_ICEFailureInBetween", rdsTrackingHash.get("RDSRTC_ICEFailureInBetween").toString());
            // As in the other JSON setters, the array holds a single object, and the outer object
            // repeats the property name as its key.
            rtcJsonArray.put(rtcJsonObj);
            propRtcJson.put("Rds_Rtc_Counts", rtcJsonArray);
            rdsTrackerProperties.setProperty("Rds_Rtc_Counts", propRtcJson.toString());
            SyMLogger.info(logger, sourceClass, "setRdsRtcProperties", "RDS_RTC_COUNTS - " + propRtcJson.toString());
        }
         catch(Exception ex) {
            SyMLogger.error(logger, sourceClass, "setRdsRtcProperties", "Exception : ", ex);
        }
    }
    
    /**
     * Packs fifteen viewer action counters into {"Rds_Viewer_Actions":[{...}]}. The values are
     * copied as the strings read by getMETrackParamsValues, with no numeric conversion, and a
     * missing key skips the whole property.
     */
    private void setViewerActionProperties(HashMap rdsTrackingHash){
       try{
           JSONArray viewerJA= new JSONArray();
           JSONObject viewerJO = new JSONObject();
           JSONObject propViewerJO = new JSONObject();
           viewerJO.put( "Rds_VA_FTInit", rdsTrackingHash.get("Rds_VA_FTInit").toString() );
           viewerJO.put( "Rds_VA_TotFT", rdsTrackingHash.get("Rds_VA_TotFT").toString() );
           viewerJO.put( "Rds_VA_KeyMouse_Lock", rdsTrackingHash.get("Rds_VA_KeyMouse_Lock").toString() );
           viewerJO.put( "Rds_VA_Blank_Scr", rdsTrackingHash.get("Rds_VA_Blank_Scr").toString() );
           viewerJO.put( "Rds_VA_CAD", rdsTrackingHash.get("Rds_VA_CAD").toString() );
           viewerJO.put( "Rds_VA_AltTab", rdsTrackingHash.get("Rds_VA_AltTab").toString() );
           viewerJO.put( "Rds_Linux_AltTab", rdsTrackingHash.get("Rds_Linux_AltTab").toString() );
           viewerJO.put( "Rds_VA_ReqCtrl", rdsTrackingHash.get("Rds_VA_ReqCtrl").toString() );
           viewerJO.put( "Rds_VA_ChatInit", rdsTrackingHash.get("Rds_VA_ChatInit").toString() );
           viewerJO.put( "Rds_Html5_QuickLaunch", rdsTrackingHash.get("Rds_Html5_QuickLaunch").toString() );
           viewerJO.put( "Rds_Performance_Statistics", rdsTrackingHash.get("Rds_Performance_Statistics").toString() );
           viewerJO.put( "Rds_Linux_QuickLaunch", rdsTrackingHash.get("Rds_Linux_QuickLaunch").toString() );
           viewerJO.put( RDS_VIEWER_QL_SELECT_USER, rdsTrackingHash.get(RDS_VIEWER_QL_SELECT_USER).toString() );
		   viewerJO.put( RDS_VIEWER_QL_ADD_USER, rdsTrackingHash.get(RDS_VIEWER_QL_ADD_USER).toString() );
		   viewerJO.put( RDS_VIEWER_QL_SELECT_COMMAND, rdsTrackingHash.get(RDS_VIEWER_QL_SELECT_COMMAND).toString() );
           viewerJA.put( viewerJO);
           propViewerJO.put("Rds_Viewer_Actions",viewerJA);
           rdsTrackerProperties.setProperty("Rds_Viewer_Actions", propViewerJO.toString());
           SyMLogger.info(logger, sourceClass, "setViewerActionProperties", "RDS_VIEWER_ACTIONS - " + propViewerJO.toString());
       }
        catch(Exception ex) {
            SyMLogger.error(logger, sourceClass, "setViewerActionProperties", "Exception : ", ex);
        }
        
    }

    /**
     * Wraps the excluded-computer count from getExcludeComputersCount as
     * {"Rds_Hippa_Params":[{"Rds_Exclude_Comp":"n"}]}. When that key is absent, the exception is
     * logged and the property is not set.
     */
    private void setHippaProperties(HashMap rdsTrackingHash){
        try{
            JSONArray hippaJA= new JSONArray();
            JSONObject hippaJO = new JSONObject();
            JSONObject propHippaJO = new JSONObject();
            hippaJO.put( "Rds_Exclude_Comp", rdsTrackingHash.get("Rds_Exclude_Comp").toString() );
            hippaJA.put( hippaJO );
            propHippaJO.put("Rds_Hippa_Params",hippaJA);
            rdsTrackerProperties.setProperty("Rds_Hippa_Params", propHippaJO.toString());
            SyMLogger.info(logger, sourceClass, "setHippaProperties", "RDS_HIPPA_PARAMS - " + propHippaJO.toString());
        }
         catch(Exception ex) {
            SyMLogger.error(logger, sourceClass, "setHippaProperties", "Exception : ", ex);
        }      
    }
    
    /**
     * Returns the field itself, so the caller gets the same object that this instance filled, not
     * a copy.
     */
    private Properties getRdsTrackerProperties() {
        return rdsTrackerProperties;
    }

}
