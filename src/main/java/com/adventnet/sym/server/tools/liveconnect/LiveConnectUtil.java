/*
 * Runs the System Manager live-connect tool: it picks the gateway ports and session an agent
 * connection uses, sends the request to the agent through the notification service, and records
 * what happened. establishConnectionForLiveConnect drives the main path. It chooses ports, reuses
 * or creates a gateway session through the LIVECONNECT_CACHE entry for the resource, and builds
 * the agent request with getLiveConnectRequestDoForNS. It then sends that request with
 * initiateLiveConnect and writes WindowsLiveTools status, LiveToolsErrorCode rows and event-log
 * entries. doToJSON handles agent replies for process and service actions, updating
 * CurrentProcessesList or CurrentServicesList and logging the outcome. One lazily created instance
 * holds the gateway ports read at construction and the lock that serialises changes to the shared
 * cache map, while getSysMgrStatusForResourceId turns the stored rows back into display remarks
 * and knowledge-base links.
 */
package com.adventnet.sym.server.tools.liveconnect;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.factory.ToolsActionFactory;
import com.adventnet.sym.server.toolsgateway.systemmanager.SMSession;
import com.adventnet.sym.server.toolsgateway.util.ToolsGatewayUtil;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.server.websockets.GatewaySession;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveConnectUtil {

    /**
     * Created on the first getInstance call and kept for the life of the class, so the port
     * settings and the cache lock below are shared by all callers.
     */
    private static LiveConnectUtil liveConnectUtil;
    Logger logger = Logger.getLogger("SystemManagerLogger");
    /**
     * Guards each read-modify-write of the LIVECONNECT_CACHE map; because the class has one
     * instance, this single monitor serialises the four cache methods against each other.
     */
    final Object lockObject = new Object();
    /**
     * Starts true; the constructor sets it to the opposite of the web-socket gateway setting, and
     * it stays true if reading that setting throws.
     */
    private boolean useNioGateway = true;

    private static final String WS_PORT = "ws.port";
    private static final String WSS_PORT = "wss.port";

    /**
     * Both ports are zero until updateGatewayPorts parses them from the web server settings, and
     * stay zero when those settings are null or unreadable.
     */
    private int gatewaySecurePort;
    private int gatewayNonSecurePort;
    /**
     * Written only by checkAndSetNioPortStatus with the 1, 2 or 3 code from
     * checkNioPortCurrentStatus; it reads 0 before any check has run.
     */
    private int nioPortStatus;

    /**
     * Synchronized lazy creation, so concurrent first callers get the same instance and the
     * constructor's settings read happens once.
     */
    public static synchronized LiveConnectUtil getInstance() {
        if (liveConnectUtil == null) {
            liveConnectUtil = new LiveConnectUtil();
        }
        return liveConnectUtil;
    }

	/**
	 * Reads the gateway mode and then the ports; if the mode lookup throws, updateGatewayPorts is
	 * skipped, leaving useNioGateway true and both ports 0.
	 */
	private LiveConnectUtil() {
        try {
            useNioGateway = !WebServerUtil.isWebSocketGatewayEnabled();
            updateGatewayPorts();
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"LiveConnectUtil: Exception while reading value from wsSettings Conf file... Starting with MyComputerGateway",ex);
        }
    }

    /**
     * Reads the settings with the false flag and parses wss.port and ws.port into the two port
     * fields; any failure is logged and the fields keep their previous values.
     */
    private void updateGatewayPorts() {
        try {
            Properties webSettingsProps = WebServerUtil.getWebServerSettings(false);
            if(webSettingsProps != null) {
                // The secure port is parsed first, so a missing or non-numeric wss.port throws
                // NumberFormatException before ws.port is read, and neither field changes.
                gatewaySecurePort = Integer.valueOf(webSettingsProps.getProperty(LiveConnectUtil.WSS_PORT));
                gatewayNonSecurePort = Integer.valueOf(webSettingsProps.getProperty(LiveConnectUtil.WS_PORT));
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "LiveConnectUtil::updateGatewayPorts - Exception while updating Gateway ports",ex);
        }
    }

    public boolean isNioGatewayEnabled() {
        return this.useNioGateway;
    }

    public int getGatewaySecurePort() {
        return gatewaySecurePort;
    }

    public int getGatewayNonSecurePort() {
        return gatewayNonSecurePort;
    }

    public int getNioPortStatus() {
        return nioPortStatus;
    }

    /**
     * Stores the result in nioPortStatus so getNioPortStatus can return it later without repeating
     * the firewall query.
     */
    private void checkAndSetNioPortStatus(int nioPort) {
        nioPortStatus = checkNioPortCurrentStatus(nioPort);
    }

    /**
     * Returns 1 when the port is the server's HTTP or SSL port or the isIgnoreHttpNioPort property
     * is set, 2 when the server firewall reports it blocked, and 3 otherwise. For example, a port
     * equal to the SSL port yields 1 without consulting the firewall, while a free port that the
     * firewall does not block yields 3.
     */
    private int checkNioPortCurrentStatus(int nioPort) {

        String sourceMethod = "LiveConnectUtil::checkNioPortCurrentStatus";
        int portStatus = 0;
        List<Integer> dcUsedPorts = new ArrayList();
        dcUsedPorts.add(ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort());
        dcUsedPorts.add(ApiFactoryProvider.getUtilAccessAPI().getSSLPort());

        // Any value of this system property, even an empty string, sends a port that the server
        // does not use into the "used by some other process" branch with code 1.
        String isIgnoreHttpNioPort = System.getProperty("isIgnoreHttpNioPort");

        if(!dcUsedPorts.contains(nioPort)) {

            logger.log(Level.FINE, "{0} - Port not used by DC Server", sourceMethod);
            if(isIgnoreHttpNioPort == null) {

                logger.log(Level.FINE, "{0} - Port {1} is available for use!", new Object[] { sourceMethod, nioPort});
                try {
                    if (!WinAccessProvider.getInstance().isFirewallEnabledInDCServer(nioPort)) {
                        logger.log(Level.FINE, "{0} - Port {1} is not blocked in Server Firewall!", new Object[] { sourceMethod, nioPort});
                        portStatus = 3;
                    }
                    else {
                        logger.log(Level.INFO, "{0} - Port {1} is blocked in Server Firewall!", new Object[] { sourceMethod, nioPort});
                        portStatus = 2;
                    }
                }
                catch(Exception ex) {
                    logger.log(Level.SEVERE, sourceMethod + " - Exception while checking firewall status for port - "+nioPort, ex);
                    portStatus = 3;
                }

            }
            else {
                logger.log(Level.INFO, "{0} - Port {1} is being used by some other process!", new Object[] { sourceMethod, nioPort});
                portStatus = 1;
            }
        }
        else {
            logger.log(Level.INFO, "{0} - Port {1} is being used by DC Server!", new Object[] { sourceMethod, nioPort});
            portStatus = 1;
        }
        return portStatus;

    }
	
    /**
     * Looks up the resource in LIVECONNECT_CACHE under the lock and returns the session id, or
     * null when the cache or the entry is missing.
     */
    public String getSessionIDFromCache(Long resourceID)
    {
        String sessionID=null;
        synchronized(lockObject)
        {
           HashMap resourceSessionCache= (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("LIVECONNECT_CACHE");
           if(resourceSessionCache!=null){
             Object cacheEntry = resourceSessionCache.get(resourceID);
             // Entries may be LiveConnectToolStatus objects or plain session-id strings; a missing
             // entry fails instanceof and the cast of null yields a null sessionID.
             sessionID = (cacheEntry instanceof LiveConnectToolStatus) ? ((LiveConnectToolStatus)cacheEntry).getSessionId() : (String)cacheEntry;
           }
        }
        return sessionID;
    }
    
    /**
     * Returns the cached LiveConnectToolStatus for the resource, or null when there is no cache
     * map or no entry; establishConnectionForLiveConnect uses it to decide whether an existing
     * session can be reused.
     */
    public LiveConnectToolStatus getToolStatusFromCache(Long resourceID)
    {
        LiveConnectToolStatus toolStatus = null;
        synchronized(lockObject)
        {
           HashMap resourceSessionCache= (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("LIVECONNECT_CACHE");
           if(resourceSessionCache!=null){
             toolStatus=(LiveConnectToolStatus)resourceSessionCache.get(resourceID);
           }
        }
        return toolStatus;
    }
    
    /**
     * Puts the status under the resource id, replacing any earlier entry, and creates the map the
     * first time the cache is empty.
     */
    public void addOrUpdateLiveConnectCache(Long resourceID, LiveConnectToolStatus toolStatus )
    {
        synchronized(lockObject)
        {
           HashMap resourceSessionCache= (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("LIVECONNECT_CACHE");
           if(resourceSessionCache==null){
              resourceSessionCache=new HashMap();
           }
           resourceSessionCache.put(resourceID, toolStatus);
           // The map is written back with putCache so the cache store reflects the change whether
           // or not getCache handed back the live map.
           ApiFactoryProvider.getCacheAccessAPI().putCache("LIVECONNECT_CACHE", resourceSessionCache);
        }
    }
    
    /**
     * Removes the resource's entry under the same lock and writes the map back; a resource with no
     * entry leaves the map as it was.
     */
    public void deleteLiveConnectCache(Long resourceID)
    {
	        synchronized(lockObject)
	        {
	           HashMap resourceSessionCache= (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("LIVECONNECT_CACHE");
	           if(resourceSessionCache!=null){
	              resourceSessionCache.remove(resourceID);
	           }
	           ApiFactoryProvider.getCacheAccessAPI().putCache("LIVECONNECT_CACHE", resourceSessionCache);
	        }
    }
    
    /**
     * Upserts the single LiveToolsErrorCode row for a resource: inserts when none exists,
     * otherwise overwrites ERROR_CODE on the existing row.
     */
    public void addOrUpdateLiveConnectErrorCode(Properties properties){
        try {
            // Values are cast directly: RESOURCE_ID must be a Long and ERROR_CODE an Integer, or
            // the ClassCastException is logged and nothing is written.
            Long resourceID = (Long) properties.get("RESOURCE_ID");
            Integer errorCode = (Integer) properties.get("ERROR_CODE");
            Criteria criteria = new Criteria(Column.getColumn("LiveToolsErrorCode", "RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("LiveToolsErrorCode", criteria);
            if (dataObject.isEmpty()) {
                Row row = new Row("LiveToolsErrorCode");
                row.set("RESOURCE_ID", resourceID);
                row.set("ERROR_CODE", errorCode);
                dataObject.addRow(row);
            } else {
                // getRow returns the first LiveToolsErrorCode row of the fetched DataObject, which
                // holds only rows for this resource.
                Row row = dataObject.getRow("LiveToolsErrorCode");
                row.set("ERROR_CODE", errorCode);
                dataObject.updateRow(row);
            }
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception is occurred at LiveConnectUtil::updateErrorCode(). Exception:{0}", ex);
        }
    }
    
    /**
     * Deletes every LiveToolsErrorCode row for the resource; establishConnectionForLiveConnect
     * calls it after a successful connect so an old error no longer shows through
     * getSysMgrStatusForResourceId.
     */
    public void deleteLiveConnectToolErrorCode(Long resourceID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("LiveToolsErrorCode", "RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
            DataAccess.delete(criteria);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception is occurred at LiveConnectUtil::deleteLiveConnectToolErrorCode(). Exception:{0}", exp);
        }
    }
    
    /**
     * Upserts the resource's WindowsLiveTools row from the supplied properties, changing only the
     * columns whose keys are present, then marks the tools action status and pushes the same
     * values to the summary server.
     */
    public void addOrUpdateLiveConnectToolStatus(Properties properties) {
        try {
            Long resourceID = (Long)properties.get("RESOURCE_ID");
            Integer connectionStatus = (Integer)properties.get("STATUS");
            String remarks = (String)properties.get("REMARKS");
            String initiatedBy = (String)properties.get("INITIATED_BY");
            // Properties cannot hold null values, so an absent key reads as null here and the
            // matching column is left untouched.
            Long lastAccessTime = (Long) properties.get("LAST_ACCESS_TIME");
            Integer initiatedServer = (Integer) properties.get("INITIATED_SERVER");
            Long currentTime = System.currentTimeMillis();
            Row windowstoolsrow=null;
            DataObject dataObject=null;
            Criteria criteria = new Criteria(Column.getColumn("WindowsLiveTools", "RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
            dataObject = SyMUtil.getPersistence().get("WindowsLiveTools", criteria);
            if(dataObject.isEmpty())
            {
                windowstoolsrow = new Row( "WindowsLiveTools" );
                windowstoolsrow.set("RESOURCE_ID",resourceID);
                dataObject.addRow(windowstoolsrow);
            }
            else
            {
                windowstoolsrow = dataObject.getRow("WindowsLiveTools");
            }
            if(initiatedBy != null)
            {
                windowstoolsrow.set( "INITIATED_BY" ,  initiatedBy);
            }
            if(connectionStatus != null)
            {
                windowstoolsrow.set("STATUS", connectionStatus);
            }
            if(remarks != null)
            {
                windowstoolsrow.set( "REMARKS" ,  remarks);
            }
            if(lastAccessTime != null)
            {
                // The supplied time is not stored; only its presence matters, and the column gets
                // currentTime, the same value passed to the action status and summary push.
                windowstoolsrow.set( "LAST_ACCESS_TIME" , currentTime );
            }
            if(initiatedServer != null){
            	windowstoolsrow.set("INITIATED_SERVER", initiatedServer);
            }

            dataObject.updateRow(windowstoolsrow);
            SyMUtil.getPersistence().update(dataObject);
            // Action status 3 and the summary push run only after the row is saved; if the save
            // throws, both are skipped and the failure is logged.
            ToolsCommonUtil.getInstance().setToolsActionStatus(resourceID, 3, currentTime);
            updateLiveToolsDataToSummaryServer(resourceID,initiatedBy,connectionStatus,remarks,currentTime,initiatedServer);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception occurred during updation of addOrUpdateLiveConnectToolStatus : {0}", exp);
        }
    }
	
	/**
	 * Forwards the status change to the live-connect implementation; its failures are logged here
	 * so they never undo or abort the local update that already happened.
	 */
	private void updateLiveToolsDataToSummaryServer(Long resourceID,
			String initiatedBy, Integer connectionStatus, String remarks,
			Long currentTime, Integer initiatedServer) {
		try {
			ToolsActionFactory.getLiveConnectImpl()
					.updateLiveToolsDataToSummaryServer(resourceID, initiatedBy,
							connectionStatus,remarks,currentTime,initiatedServer);
		} catch (Exception e) {
			logger.log(Level.WARNING,
					"Exception while updateLiveToolsDataToSummaryServer", e);
		}
	}

    /**
     * Builds an unsaved AgentRequestParams name/value row; the caller still has to add it to a
     * DataObject, for example with addRowInDO.
     */
    public Row getRowForAgentRequestParams(String columnName, String columnValue) {
     Row row = new Row( "AgentRequestParams" );
     row.set("PARAM_NAME",  columnName);
     row.set( "PARAM_VALUE"  , columnValue );
     return row;
    }

    /**
     * Wraps one row in a new DataObject; a null row gives a null result rather than an empty
     * DataObject.
     */
    public DataObject addRowInDO(Row row) throws DataAccessException {
        DataObject dataObject=null;
        if(row!=null){
            dataObject = SyMUtil.getPersistence().constructDataObject();
            dataObject.addRow(row);
        }
        return dataObject;
    }

    /**
     * This method is used to communicate with the gateway server
     * @param resourceId  resourceID of the client machine
     * @param actionName  Name of the action
     * @param dataObject DataObject of the action to be sent via Gateway
     * @return true if message sent successfully
     * @throws Exception 
     */
    public boolean executeAction(long resourceId, String actionName, DataObject dataObject) throws Exception{
        // Calls the same executeApplicationNIO that initiateLiveConnect uses, but without first
        // checking that the notification service is enabled.
        return SoMApiFactoryProvider.getRemoteResourceUtilApi().executeApplicationNIO(resourceId, actionName, dataObject);
    }

    /**
     * This method is used to generate LiveConnect Tool  Request ID
     * @return long requestID
     */
    public long generateLCRequestID()
    {
        try
        {
            // Sleeping at least a millisecond before reading the clock spaces out successive calls
            // on one thread, so each call tends to return a larger value than the one before.
            Thread.sleep(1);
        }
        catch (Exception exp) {
            logger.log(Level.WARNING, "Exception is occurred at generateLCRequestID method {0}", exp);
        }
        return System.currentTimeMillis();
    }

    /**
     * This method is used to add the params of a JSON request to the DataObject.
     * @param requestObject  JSONObject of the request
     * @param dataObject DataObject of the action to be sent via Gateway
     * @return DataObject DataObject of the request
     */
    public DataObject prepareAgentRequest(JSONObject requestObject, DataObject dataObject) {
        // Adds one AgentRequestParams row per key of the request, with each value turned into text
        // by toString; a null request returns the DataObject unchanged.
        try {
            if (requestObject != null) {
                java.util.Iterator keys = requestObject.keys();
                while (keys.hasNext()) {
                    String paramName = (String) keys.next();
                    String paramValue = requestObject.get(paramName).toString();
                    Row agentParamsRow = new Row("AgentRequestParams");
                    // Every header param gets id 0, which keeps them apart from the rows
                    // jSONArrayToDO adds, numbered from 1 by array position.
                    agentParamsRow.set("AGENT_REQUEST_PARAM_ID", 0);
                    agentParamsRow.set("PARAM_NAME", paramName);
                    agentParamsRow.set("PARAM_VALUE", paramValue);
                    dataObject.addRow(agentParamsRow);
                }
            }
        }
        catch (Exception exp) {
            logger.log(Level.WARNING, "Exception is occurred at prepareAgentRequest method {0}", exp);
        }
        return dataObject;
    }

    /**
     * This method is used to convert DataObject to JSON
     * @param dataObject  DataObject of the request response
     * @return JSONObject json of the request response
     */
    public JSONObject doToJSON(DataObject dataObject, long resourceId) throws Exception {
    	// Reads the agent's reply params, applies the result to the stored process or service
    	// list, writes an event-log entry and a live-connect log entry, and returns a JSON object
    	// with HEADER and ErrMsg parts.
    	JSONObject jSONObject = new JSONObject();
        String imgSrc = null;
        String parameter = null;
        String errMsg = null;
        String msg = null;
        // Flattens all AgentParams rows into one name-to-value map; if a PARAM_NAME repeats, the
        // later row's value wins.
        Iterator iter = dataObject.getRows("AgentParams");
        HashMap errProp = new HashMap();
        while (iter.hasNext()) {
            Row dataRow = (Row) iter.next();
            String paramName = (String) dataRow.get("PARAM_NAME");
            String paramValue = (String) dataRow.get("PARAM_VALUE");
            errProp.put(paramName, paramValue);
        }
        String msgId = (String) errProp.get("MSG_ID");
        String type = (String) errProp.get("TYPE");
        String action = (String) errProp.get("ACTION");
        // TOOL_ID and ERROR_CODE must be present and numeric; Integer.parseInt throws
        // NumberFormatException on a null or non-numeric value, and the exception leaves the
        // method before any update.
        int toolId = Integer.parseInt((String) errProp.get("TOOL_ID"));
        int errorCode = Integer.parseInt((String) errProp.get("ERROR_CODE"));
        parameter = (String) errProp.get("PARAMETER");
        switch(toolId) {
        
        	// Tool 1 acts on a process: PARAMETER carries the process id and ERROR_CODE 0 means
        	// the agent reported success.
        	case 1:
        			String processName=null;
        			Criteria criteria = null;
					Row row = null;
					DataObject dO = null;
        			// The id is parsed and turned back into text, so a reply of "0042" is shown in
        			// messages as "42", and a non-numeric value throws NumberFormatException out
        			// of the method.
        			Integer processId = Integer.parseInt(parameter);
        			 criteria = new Criteria(Column.getColumn("CurrentProcessesList", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        			 dO = SyMUtil.getPersistence().get("CurrentProcessesList", criteria);
        			 row = dO.getFirstRow("CurrentProcessesList");
        			 processName = (String) row.get("PROCESS_NAME");
         			 parameter = processId.toString();
	        		if(errorCode == 0)
	        		{
	        			imgSrc = "/images/success.gif";
	        			msg = I18N.getMsg("dc.sm.process.actionSuccessMsg",new Object[] { parameter });
        			// On success the row matching both this resource and the returned process id
        			// is deleted, so the stored process list no longer shows the ended process.
        			if (criteria != null) {
                        criteria = criteria.and(new Criteria(Column.getColumn("CurrentProcessesList", "PROCESS_ID"), processId, QueryConstants.EQUAL));
                    }
                    if (criteria != null) {
                        logger.log(Level.INFO, "CRITERIA :{0}", criteria);
                        DataAccess.delete("CurrentProcessesList", criteria);
                    }
	        		}
	        		else {
	        			// The failure message takes the agent's ERROR_MSG as its second argument.
	        			imgSrc = "/images/alert1.gif";
	        			errMsg  =(String) errProp.get("ERROR_MSG");
	        			msg = I18N.getMsg("dc.sm.process.actionFailMsg",new Object[] { parameter, errMsg});
	        		}
        			break;
        	// Tool 2 acts on a service: PARAMETER is the service name and ACTION selects start,
        	// stop, restart or a startup-type change.
        	case 2:
        			if(errorCode == 0)
	        		{
	        			imgSrc = "/images/success.gif";
	        			Criteria serviceCrit = null;
	                    String serviceName = parameter;
            			serviceCrit = new Criteria(Column.getColumn("CurrentServicesList", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                        if (serviceCrit != null) 
                        {
                            serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("CurrentServicesList", "SERVICE_NAME"), serviceName, QueryConstants.EQUAL));
                        }
                        if (serviceCrit != null) 
                        {
                            logger.log(Level.INFO, "CRITERIA :{0}", serviceCrit);
                            DataObject d = SyMUtil.getPersistence().get("CurrentServicesList", serviceCrit);                            
                            Row r = d.getRow("CurrentServicesList");                            
                            // The -s and -r flags set SERVICE_STATUS to Running and -t sets
                            // Stopped, while -a, -m and -d change only the message; the row is
                            // saved in every case, and an unknown flag leaves msg null.
                            if(action.equalsIgnoreCase("-s"))
                            {
                            	r.set("SERVICE_STATUS","Running");
                            	msg = I18N.getMsg("dc.sm.service.startSuccessMsg",new Object[] { parameter });
                            }
                            else if(action.equalsIgnoreCase("-t"))
                            {
                            	r.set("SERVICE_STATUS","Stopped");
                            	msg = I18N.getMsg("dc.sm.service.stopSuccessMsg",new Object[] { parameter });
                            }
                            else if(action.equalsIgnoreCase("-r"))
                            {
                            	r.set("SERVICE_STATUS","Running");
                            	msg = I18N.getMsg("dc.sm.service.restartSuccessMsg",new Object[] { parameter });
                            }
                            else if(action.equalsIgnoreCase("-a") || action.equalsIgnoreCase("-m") || action.equalsIgnoreCase("-d"))
                            {
                            	msg = I18N.getMsg("dc.sm.service.successStartupType",new Object[] { parameter });
                            }
                            d.updateRow(r);
                            SyMUtil.getPersistence().update(d);
                        }
	        		}
	        		else {
	        				// The failure branch only picks a message; the stored service row is
	        				// not changed when the agent reports an error.
	        				imgSrc = "/images/alert1.gif";
	        				errMsg  =(String) errProp.get("ERROR_MSG");
	        				if(action.equalsIgnoreCase("-s"))
		        			{
	        					msg = I18N.getMsg("dc.sm.service.startFailMsg",new Object[] { parameter, errMsg });
		        			}
		        			else if(action.equalsIgnoreCase("-t"))
		        			{
		        				msg = I18N.getMsg("dc.sm.service.stopFailMsg",new Object[] { parameter, errMsg });
		        			}
		        			else if(action.equalsIgnoreCase("-r"))
		        			{
		        				msg = I18N.getMsg("dc.sm.service.restartFailMsg",new Object[] { parameter, errMsg });
		        			}
		        			else if(action.equalsIgnoreCase("-a") || action.equalsIgnoreCase("-m") || action.equalsIgnoreCase("-d"))
		        			{
		        				msg = I18N.getMsg("dc.sm.service.failStartupType",new Object[] { parameter, errMsg });
		        			}
	        			}
        			break;
        			
        	// Other tool ids leave msg and imgSrc null and PARAMETER as received, yet the
        	// event-log entry and the response below are still produced.
        	default:
        		break;
        }
        
        HashMap resMap = null;
		// Computer and domain names are looked up for the event entry; a failure here propagates
		// out of the method after the list updates above have already been saved.
		resMap = getComputerDetails(resourceId);
		long custId = 0;
		custId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
        DCEventLogUtil.getInstance().addEvent(1306, null, resMap,
                msg, null, true, custId);
        // Traced through addLiveConnectLogEntry: status 4 has no remarks key, so msg becomes the
        // remark; the event constant stays at actionCode 1; and custId 0 makes it look up the
        // customer again.
        addLiveConnectLogEntry(resourceId, null, null, null, msg, 4, 1, 0L);
        // The response header always carries type "Response" and echoes the request's MSG_ID and
        // tool id, so the caller can match it to its request.
        jSONObject.put("HEADER", getJSONHeaderObject(msgId,toolId,"Response"));
        jSONObject.put("ErrMsg", getMessageSettings(parameter,imgSrc, msg));
        return jSONObject;
    }
    
    


    /**
     * This method is used to convert JSON to DataObject.
     * @param jSONObject JSON of the request 
     * @return DataObject DataObject of the agent request
     */
    public DataObject jsonToDo(JSONObject jSONObject) throws DataAccessException
    ,JSONException {

     // Builds a fresh DataObject from a request: the HEADER object becomes AgentRequestParams rows
     // with id 0 and the Values array becomes rows numbered from 1.
     JSONObject jSONAgentObject = null;
     DataObject dataObject = null;
     dataObject = SyMUtil.getPersistence().constructDataObject();
     java.util.Iterator keys = jSONObject.keys();
        while (keys.hasNext()) {
           String paramName = (String) keys.next();
                // Key matching ignores case, so "header" and "values" are accepted too; other
                // top-level keys are ignored.
                if (paramName.equalsIgnoreCase("HEADER")) {
                jSONAgentObject = jSONObject.getJSONObject(paramName);
                dataObject = prepareAgentRequest(jSONAgentObject, dataObject);
                }
                 if (paramName.equalsIgnoreCase("Values")) {
                JSONArray jSONArray = jSONObject.getJSONArray("Values");
                dataObject = jSONArrayToDO(jSONArray, dataObject);
                }
            }
          return dataObject;
        }

    /**
     * This method is used to convert JSONArray to DataObject.
     * @param jSONArray JSONArray of the request 
     * @param dataObject DataObject of the agent request
     * @return DataObject DataObject of the agent request
     */
        public DataObject jSONArrayToDO(JSONArray jSONArray, DataObject dataObject) throws DataAccessException
        ,JSONException {
                // Numbers rows by array position, so
                // [{"AgentRequestParams":{"a":1,"b":2}},{"AgentRequestParams":{"c":3}}] adds rows
                // (1,a,"1"), (1,b,"2") and (2,c,"3").
                int i = 0;
                String paramName = null;
                String paramValue = null;
                JSONObject jsonAgentRequestObject = null;
                logger.log(Level.INFO, "JSONArray :{0}", jSONArray.toString());
                for (i = 0; i < jSONArray.length(); i++) {
                	JSONObject jSONObject = jSONArray.getJSONObject(i);
                    java.util.Iterator keys = jSONObject.keys();
                     while (keys.hasNext()) {
                      paramName = (String) keys.next();
                      jsonAgentRequestObject = null;
                      // Only the AgentRequestParams key of each element is used, matched without
                      // regard to case; elements without it add no rows.
                      if (paramName.equalsIgnoreCase("AgentRequestParams")) {
                         jsonAgentRequestObject = jSONObject.getJSONObject(paramName);
                      }
                      if ( jsonAgentRequestObject !=null) {
                        logger.log(Level.INFO, "AgentRequestParams :{0}", jsonAgentRequestObject.toString());
                         java.util.Iterator requestKeys = jsonAgentRequestObject.keys();
                           while (requestKeys.hasNext()) {
                            paramName = (String) requestKeys.next();
                            logger.log(Level.INFO, "Param Name:{0}", paramName);
                            // Each value is stored as its toString text, so numbers and nested
                            // JSON reach the agent as strings.
                            paramValue = jsonAgentRequestObject.get(paramName).toString();
                            Row agentParamsRow = new Row("AgentRequestParams");
                            agentParamsRow.set("AGENT_REQUEST_PARAM_ID", i + 1);
                            agentParamsRow.set("PARAM_NAME", paramName);
                            agentParamsRow.set("PARAM_VALUE", paramValue);
                       dataObject.addRow(agentParamsRow);
                        }
                      }
                    }
                }

                   return dataObject;
        }
    /**
     * This method is used to get the LIVECONNECT_TOOL Request
     * @param liveConnectDetailProps  Chat Properties
     * @return DataObject DataObject of the agent request
     */
    public DataObject getLiveConnectRequestDoForNS(Properties liveConnectDetailProps)
    {
    	// Builds the nine-row AgentRequestParams request that tells the agent how to join the chat
    	// session: member and session ids, names, port, resource and sender ids, gateway mode and
    	// the SSL flag.
    	DataObject requestDO = null;
    	int totLiveConnectProps = 9; 
    	String gatewayPort = null;
    	boolean useSsl = false;
    	try {
            // useSsl is expected as "true" or "false"; any other text gives false, and a missing
            // key makes toString throw a NullPointerException that is not caught here.
            useSsl = Boolean.valueOf(liveConnectDetailProps.get("useSsl").toString());
            
            if(useSsl) {
            	gatewayPort = String.valueOf(liveConnectDetailProps.get("natPort")); //If Ns Is Nat then get the natport.
                // String.valueOf on an absent natPort yields "null", so with SSL on and no natPort
                // set, or natPort 0, the plain gatewayPort is sent instead.
                if(gatewayPort.equals("null") || gatewayPort.equals("0")) {//If Ns Is Not Nat then get the Gateway(wss/ws) port.
                	gatewayPort = String.valueOf(liveConnectDetailProps.get("gatewayPort"));
                }
            } 
            else {
            	gatewayPort = String.valueOf(liveConnectDetailProps.get("gatewayPort"));
            }
            requestDO = SyMUtil.getPersistence().constructDataObject();
            if(!liveConnectDetailProps.isEmpty()){
                logger.log(Level.INFO, "No of Properties:{0}", liveConnectDetailProps.size());
                // The switch writes the rows in a fixed order, MEMBER_ID first and USE_SSL last; a
                // missing source key leaves that row's PARAM_VALUE null.
                for(int i=0;i<totLiveConnectProps;i++){
                    logger.log(Level.INFO, "Property Name:{0}", liveConnectDetailProps.get(i));
                    Row chatrow = new Row("AgentRequestParams");
                    switch(i){
                    case 0:
                    	chatrow.set("PARAM_NAME", "MEMBER_ID");
                    	chatrow.set("PARAM_VALUE", liveConnectDetailProps.get("nativeMemberId"));
                    	break;
                    case 1: 
                    	chatrow.set("PARAM_NAME", "SESSION_ID");
                    	chatrow.set("PARAM_VALUE", liveConnectDetailProps.get("sessionId"));
                    	break;
                    case 2: 
                    	chatrow.set("PARAM_NAME", "USER_NAME");
                    	chatrow.set("PARAM_VALUE", liveConnectDetailProps.get("chatJoinedName"));
                    	break;
                    case 3: 
                    	chatrow.set("PARAM_NAME", "CHAT_INITIATEDBY");
                    	chatrow.set("PARAM_VALUE", liveConnectDetailProps.get("chatInitiatedBy"));
                    	break;
                    case 4: 
                    	chatrow.set("PARAM_NAME", "PORT");
                    	chatrow.set("PARAM_VALUE", gatewayPort);
                    	break;
                    case 5: 
                    	chatrow.set("PARAM_NAME", "RESOURCE_ID");
                    	chatrow.set("PARAM_VALUE", liveConnectDetailProps.get("RESOURCE_ID"));
                    	break;
                    case 6: 
                    	chatrow.set("PARAM_NAME", "SENDER_ID");
                    	chatrow.set("PARAM_VALUE", liveConnectDetailProps.get("SENDER_ID"));
                    	break;
                    case 7:
                    	chatrow.set("PARAM_NAME", "IS_NIO_GATEWAY_ENABLED");
                    	// Stored through String.valueOf, so an absent flag reaches the agent as
                    	// the text "null" rather than as a null value.
                    	chatrow.set("PARAM_VALUE", String.valueOf(liveConnectDetailProps.get("isNioGatewayEnabled")));
                        break;
                    case 8: 
                    	chatrow.set("PARAM_NAME", "USE_SSL");
                    	chatrow.set("PARAM_VALUE", String.valueOf(useSsl));
                    	break;
                    }
                    requestDO.addRow(chatrow);
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, " => [getLiveConnectRequestDoForNS] : Exception :{0}", ex);
        }
    	return requestDO;
    }
    /**
     * This method is used to return the alert message settings
     * @param title  Title of the Alert message
     * @param url Image of the Alert message
     * @param desc description of the Alert message
     * @return JSONObject of the message settings
     */
    public JSONObject getMessageSettings(String title, String url, String desc) {
        // With org.json, putting a null value removes the key, so a null title, image or
        // description is left out of the result; null is returned only if building the object
        // throws.
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("Title", title);
            jSONObject.put("Image", url);
            jSONObject.put("Content", desc);
            return jSONObject;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "[LiveConnectUtil::getMessageSettings] Exception is occurred.. Exception:{0}", ex);
            return null;
        }
    }
    
    
    /**
     * Returns the distinct non-empty USER_NAME values of the resource's current processes as a
     * JSON array; on any query failure it returns what was collected so far, possibly empty.
     */
    public JSONArray getUserNames(long resourceID) {

        RelationalAPI relationalAPI = null;
        DataSet dataSet = null;
        Connection connection = null;
        String result = null;
        JSONArray jSONArray = new JSONArray();
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("CurrentProcessesList"));
            Column column = new Column("CurrentProcessesList", "USER_NAME");
            query.addSelectColumn(column);
            List groupColList = new ArrayList();
            groupColList.add(column);
            // Grouping on the single selected column makes each user name appear once, however
            // many processes it owns.
            GroupByClause groupByClause = new GroupByClause(groupColList);
            query.setGroupByClause(groupByClause);
            Criteria criteria = new Criteria(Column.getColumn("CurrentProcessesList", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            dataSet = relationalAPI.executeQuery(query, connection);
            result = relationalAPI.getSelectSQL(query);
            logger.log(Level.INFO, " LiveConnectUtil::getUserNames Query:{0}", result);
            while (dataSet.next()) {
                result = dataSet.getValue("USER_NAME").toString();
                if (!result.equals("")) {
                    jSONArray.put(result);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception is occurred at LiveConnectUtil. Exception:{0}", ex);
        } finally {
            // The data set and connection are closed in finally, so they are released whether the
            // query succeeded or failed.
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception is occurred at LiveConnectUtil. Exception:{0}", ex);
            }
        }
        return jSONArray;
    }
    
    /**
     * Records a live-connect event, filling in the computer name, domain name and customer id when
     * the caller passes null or 0, and choosing the event constant and remark from statusCode.
     */
    public void addLiveConnectLogEntry(long resourceID, String userName,String computerName, String domainName,
            String reasonMessage, int statusCode, int actionCode, Long custId) {
                int iEventConst = actionCode;
                String strRemarks="";
                Object remarksArgs = null;
                HashMap resMap = null;
                try {
                        resMap = new HashMap();
                        resMap.put("resourceID", resourceID);
                        if(computerName == null){
                        		computerName = SoMUtil.getInstance().getComputerName(resourceID);
                        }
                        if(domainName == null){
                        		domainName = getDomainNameFromResourceID(resourceID);
                        }
                        // custId is unboxed for the comparison, so 0 triggers a lookup of the
                        // resource's customer, and a null value throws and is logged with no event
                        // written.
                        if(custId == 0){
                                custId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
                        }
                        resMap.put("computerName", computerName);
                        resMap.put("domainName", domainName);
                        resMap.put("reasonMessage", reasonMessage);
                        strRemarks = getRemarksForStatus(statusCode);
                        // Event arguments are "computer@@@user" by default; the failure status 2
                        // passes only the computer name.
                        remarksArgs = computerName+"@@@"+userName;

                        if (strRemarks == null) {
                                strRemarks = reasonMessage;
                        }
                        if(statusCode==2){
                        	remarksArgs = computerName;
                        }
                        // Status 1, 2 and 3 map to events 1306, 1307 and 1308; other codes keep
                        // actionCode. A failed connect calls this with status 2 and action 2,
                        // giving event 1307 with the LC_FAIL_MSG remark key.
                        switch(statusCode){
                        case 1:
                                 iEventConst = 1306;
                                 break;
                        case 2:
                               iEventConst = 1307;
                               break;
                        case 3:
                                iEventConst = 1308;
                                break;
                        }
                        DCEventLogUtil.getInstance().addEvent(iEventConst, userName,
                        resMap, strRemarks,remarksArgs, true, custId);
                } catch (Exception e) {
                        logger.log(Level.WARNING, "Exception while adding entry for actionlogviewer : ", e);
                }
    }

    /**
     * Maps status 1, 2 and 3 to the success, failure and close remark keys and returns null for
     * any other code, so the caller falls back to its own message.
     */
    public String getRemarksForStatus(int code){
		String status = null;
		switch(code){
			case 1:
			     status = "dc.windowslivetools.LC_SUCCESS_MSG";
			     break;
			case 2:
			       status = "dc.windowslivetools.LC_FAIL_MSG";
			       break;
			case 3:
			        status = "dc.windowslivetools.LC_CLOSE_MSG";
			        break;
			}
		return status;
	}
    
    /**
     * Marks the resource's live tool as closed: the remark gets the localized Closed text plus the
     * close time in milliseconds, followed by the action status and the summary-server update.
     */
    public void updateLiveToolsList(long resourceID) throws Exception {
        try {
            Criteria c = new Criteria(new Column("WindowsLiveTools", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject d = SyMUtil.getPersistence().get("WindowsLiveTools", c);
            Row r = d.getRow("WindowsLiveTools");
            long closedTime = SyMUtil.getCurrentTimeInMillis();
            // The trailing millisecond value is what getSysMgrStatusForResourceId detects as the
            // last 13 digits and turns back into a readable event time.
            r.set("REMARKS", I18N.getMsg("dc.windowslivetools.Closed", new Object[0]) + " " + closedTime);
            d.updateRow(r);
            SyMUtil.getPersistence().update(d);
            // The same closedTime is stored in the remark and in the action status, so both show
            // the same moment; a missing row ends in an exception that is logged, not thrown.
            ToolsCommonUtil.getInstance().setToolsActionStatus(resourceID, 3, closedTime);
            updateWindowsLiveToolCloseStatusToSummaryServer(resourceID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "LiveConnectUtil:updateLiveToolsList Exception is occuerred.. Exception:{0}", ex);
        }
    }
	
    private void updateWindowsLiveToolCloseStatusToSummaryServer(long resourceID) {
    	try {
			ToolsActionFactory.getLiveConnectImpl().updateWindowsLiveToolCloseStatusToSummaryServer(resourceID);
		} catch (Exception e) {
			logger.log(Level.WARNING,
					"Exception while updateWindowsLiveToolCloseStatusToSummaryServer ", e);
		}
	}

	/**
     * This method is used to get the JSONHeader request.
     * @param msgId  msgId  
     * @param toolId ToolID of this request
     * @param type Type of the request
     * @return JSONObject JSONObject of the request
     */    
    public JSONObject getJSONHeaderObject(String msgId, int toolId, String type)
    throws Exception {
        // Builds the header object that doToJSON attaches to each response.
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("MSG_ID", msgId);
        jSONObject.put("TOOL_ID", toolId);
        jSONObject.put("TYPE", type);
        return jSONObject;
    }

    /**
     * Keeps a usage counter as text in the system-manager parameter: an absent value becomes "1"
     * and "41" becomes "42"; a non-numeric stored value makes parseLong throw out of the method.
     */
    public void updateSystemManagerUsageCount(){
        String paramValue = SyMUtil.getSyMParameter("system-manager");
        if(paramValue == null){
            SyMUtil.updateSyMParameter("system-manager", "1");
        } else {
            Long count = Long.parseLong(paramValue);
            count = count+1;
            SyMUtil.updateSyMParameter("system-manager", count.toString());
        }
    }
    
    /**
     * gets the domain name for the specified resource.
     * @param resourceID the resource ID.
     * @return the domain name for the devie.
     * @throws SyMException 
     */
    public String getDomainNameFromResourceID(Long resourceID) throws SyMException {
        // Returns DOMAIN_NETBIOS_NAME from the first Resource row for the id, or null when there
        // is no row; any lookup failure is rethrown as SyMException 1002.
        String domainName = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID,
                                                         QueryConstants.EQUAL);
            DataObject dataObj = SyMUtil.getPersistence().get("Resource", criteria);
            Row resRow = dataObj.getFirstRow("Resource");
            logger.log(Level.INFO, "Resource row for : {0} is :{1}", new Object[]{resourceID, resRow});
            if(resRow != null) {
                domainName = (String) resRow.get("DOMAIN_NETBIOS_NAME");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while getting domain Name for resource ID : "+resourceID, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        logger.log(Level.INFO, "Returning domain : {0}", domainName);
        return domainName;
    }
    
    /**
     * Gets computer details for the specified resource.
     * @param resourceId : the resourceId for device.
     * @return map with computer details.
     * @throws DataAccessException, SyMException 
     */
    public HashMap getComputerDetails(Long resourceId) throws DataAccessException, SyMException {
        // Returns a map with resourceID, computerName and domainName, the same keys
        // addLiveConnectLogEntry puts in its event map apart from reasonMessage.
        HashMap resMap = new HashMap();
        String computerName =null;
        String domainName =null;
        
        resMap.put("resourceID", resourceId);

        // Both locals start null, so the two lookups always run, and a domain lookup failure
        // propagates as SyMException.
        if(computerName == null){
                      computerName = SoMUtil.getInstance().getComputerName(resourceId);
        }
        if(domainName == null){
                      domainName = getDomainNameFromResourceID(resourceId);
        }
        
        resMap.put("computerName", computerName);
        resMap.put("domainName", domainName);
        
        return resMap;
    }
    
    /**
     * Copies every column of the resource's WindowsLiveTools row into a name-to-value map; with no
     * row or on error it returns an empty map, never null.
     */
    public HashMap getWindowsLiveToolsHash(Long resourceID){
    	HashMap windowsLiveToolsHash = new HashMap();
    	try{
    		Row winLiveToolsRow = getWindowsLiveToolsRow(resourceID);
    		if(winLiveToolsRow != null){
    			List winLiveColList = winLiveToolsRow.getColumns();
    			for(Object winLiveColListObj : winLiveColList){
    				String colName = (String)winLiveColListObj;
    				windowsLiveToolsHash.put(colName, winLiveToolsRow.get(colName));
    			}
    		}
    	}catch(Exception ex){
                logger.log(Level.INFO,"Exception in getWindowsLiveToolsHash for : {0} - {1}", new Object[]{resourceID,ex});
    	}
    	return windowsLiveToolsHash;
    }
    
    /**
     * Returns the resource's WindowsLiveTools row, or null when none exists or the read fails; the
     * failure is logged only at INFO.
     */
    public Row getWindowsLiveToolsRow(Long resourceID){
    	Row windowsToolsRow = null;
    	try{
    		Criteria criteria = new Criteria(Column.getColumn("WindowsLiveTools", "RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
    		DataObject dataObject = SyMUtil.getPersistence().get("WindowsLiveTools", criteria);
    		windowsToolsRow = dataObject.getRow("WindowsLiveTools", criteria);
    	}catch(Exception ex){
                logger.log(Level.INFO,"Excetpion in getWindowsLiveToolsRow for : {0} - {1}", new Object[]{resourceID,ex});
    	}
    	return windowsToolsRow;
    }
    
    /**
     * For MSP setups only, inserts default export settings for a customer that has no row yet; an
     * existing row is left unchanged and non-MSP setups do nothing.
     */
    public void addSystemMgrExportSettingsRow(Long customerID){
        try{
            boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
            if(isMsp){
                Criteria custCrit = new Criteria(new Column("SystemManagerExportSettings", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                DataObject dataObject = SyMUtil.getPersistence().get("SystemManagerExportSettings", custCrit);
                if(dataObject.isEmpty()){
                    Row row = new Row("SystemManagerExportSettings");
                    row.set("CUSTOMER_ID", customerID);
                    // Defaults: IS_MAX_DAYS_ENABLED on with NUM_OF_DAYS 10, IS_MAX_SPACE_ENABLED
                    // off with MAX_SPACE 1, IS_NOTIFY_MAIL on and RECEIVER_MAIL "--".
                    row.set("IS_MAX_DAYS_ENABLED", 1);
                    row.set("IS_MAX_SPACE_ENABLED", 0);
                    row.set("MAX_SPACE", 1);
                    row.set("NUM_OF_DAYS", 10);
                    row.set("IS_NOTIFY_MAIL", 1);
                    row.set("RECEIVER_MAIL", "--");
                    dataObject.addRow(row);
                    SyMUtil.getPersistence().update(dataObject);
                }
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception in adding addSystemMgrExportSettingsRow default values",ex);
        }
    }
	
	/**
	 * Builds the status shown for a resource: isError from STATUS, smRemarks from the stored
	 * remark with any trailing time made readable and localized, and kbURL for the recorded error
	 * code.
	 */
	public Map<String, String> getSysMgrStatusForResourceId(Long resourceId) {
        String sourceMethod = "LiveConnectUtil::getSysMgrStatusForResourceId - ";
        Map<String, String> sysMgrRemarksMap = new HashMap<>();
        Connection conn = null;
        DataSet statusDataSet = null;
        try {
            SelectQuery selectQuery  = new SelectQueryImpl(Table.getTable("WindowsLiveTools"));
            Criteria criteria = new Criteria(Column.getColumn("WindowsLiveTools", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            Criteria productCodeCriteria = EMSProductUtil.constructProductCodeCriteria("ErrorCodeToKBUrl", "PRODUCT_CODE");
            Criteria noProductCode = new Criteria(Column.getColumn("ErrorCodeToKBUrl", "PRODUCT_CODE"), null, QueryConstants.EQUAL);
            // With both left joins, a resource that has no error row has a null PRODUCT_CODE and
            // still passes through the null branch, while a matched KB row must belong to this
            // product or have no product code.
            selectQuery.setCriteria(criteria.and(productCodeCriteria.or(noProductCode)));

            Join liveToolsErrJoin = new Join("WindowsLiveTools", "LiveToolsErrorCode", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
            Join errorCodeJoin = new Join("LiveToolsErrorCode", "ErrorCodeToKBUrl", new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN);

            selectQuery.addJoin(liveToolsErrJoin);
            selectQuery.addJoin(errorCodeJoin);

            selectQuery.addSelectColumn(Column.getColumn("WindowsLiveTools", "REMARKS"));
            selectQuery.addSelectColumn(Column.getColumn("WindowsLiveTools", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ErrorCodeToKBUrl", "KB_URL"));
            conn = RelationalAPI.getInstance().getConnection();
            statusDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);

            // Only the first result row is read; with no WindowsLiveTools row the map comes back
            // empty.
            if(statusDataSet.next()){
                String remarks = (String)statusDataSet.getValue("REMARKS");

                Integer liveToolsStatus = (Integer)statusDataSet.getValue("STATUS");
                if(liveToolsStatus == null)
                    liveToolsStatus = 0;

                // A null STATUS counts as 0, so both a missing status and the failed status 0
                // report isError "true"; any other value reports "false".
                if(liveToolsStatus == 0)
                    sysMgrRemarksMap.put("isError", String.valueOf(Boolean.TRUE));
                else
                    sysMgrRemarksMap.put("isError", String.valueOf(Boolean.FALSE));

                if(remarks != null){
                    // remarks may end with a 13 digit timestamp in millis
                    String time = remarks.length() >= 13 ? remarks.substring(remarks.length()-13) : "";
                    if(time.matches("[0-9]+")){
                        time = Utils.getEventTime(Long.valueOf(time));
                        remarks = remarks.substring(0,remarks.length()-13);
                        remarks = String.format("%s %s",remarks,time);
                    }
                    // The full remark is then passed to I18N.getMsg as a key, so stored message
                    // keys such as the 70001 key are resolved here.
                    remarks = I18N.getMsg(remarks, new Object[0]);
                    sysMgrRemarksMap.put("smRemarks", remarks);
                }
                String kbUrl = (String)statusDataSet.getValue("KB_URL");
                // The KB link is added only when set to something other than empty or "--", and it
                // passes through UrlReplacementUtil before display.
                if(kbUrl != null && !kbUrl.equals("") && !kbUrl.equals("--"))
                    {
                    kbUrl = UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbUrl);
                    sysMgrRemarksMap.put("kbURL",kbUrl);
                }
            }

            logger.log(Level.FINE, "{0}System Manager remarks for resource ID: {1} -> {2}", new Object[]{sourceMethod, resourceId, sysMgrRemarksMap});
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, sourceMethod+"Exception while fetching system manager status info", ex);
        } finally {
            // Data set and connection are closed separately, so a failure closing one still lets
            // the other close.
            if(statusDataSet != null) {
                try {
                    statusDataSet.close();
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, sourceMethod+"Exception while closing data set", ex);
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException ex) {
                    logger.log(Level.SEVERE, sourceMethod+"Exception while closing db connection", ex);
                }
            }
        }
        return sysMgrRemarksMap;
    }
	
	public Properties establishConnectionForLiveConnect(HttpServletRequest request, Long resourceID, String computerName,String userName,String loggedOnUser,String domainName) throws Exception{
		// Collects the connection settings in chatProps and starts or reuses a gateway session,
		// asking the agent to join only when the gateway ports are usable. It then records success
		// or failure in the tool status, error code and event tables, and returns the properties
		// the page needs, including Success and nioResponse.
		Properties chatProps = new Properties();
		Long customerId = 0L;
		HashMap windowLiveToolHash = new HashMap();
		GatewaySession wsSession = null;
		boolean nioresponse = false;
		int errorCode = 0;
		String errorMessage = null;
		String sessionId = null;
		boolean useSsl = false;
		boolean isMSP = false;
		boolean isHttpsMode = request.isSecure();
		boolean isNioGatewayEnabled = LiveConnectUtil.getInstance().isNioGatewayEnabled();
		boolean isQuickAction = false;
		try {
			// If the customer id cannot be read, customer 1 is assumed so the rest of the flow can
			// continue.
			customerId = (Long) CustomerInfoUtil.getInstance().getCustomerId();
		}
		catch (Exception ex) {
			logger.log(Level.INFO, "[LiveConnectUtil::initiateLiveConnectAgent] exception{0}", ex);
			customerId = 1L;
		}
		try {
			HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
			// USE_SSL in the remote-connection details is an integer flag: any non-zero value
			// enables SSL, and a missing value leaves it false.
			Integer useSSLInt = (Integer) connDetailsHash.get("USE_SSL");
			if(useSSLInt != null) {
				useSsl = useSSLInt != 0;
			}
			isMSP = CustomerInfoUtil.getInstance().isMSP();
			logger.log(Level.INFO, "Customer Id:{0}", customerId);
			chatProps.put("resourceID", resourceID.toString());
			chatProps.put("customerId", customerId.toString());
            chatProps.put("computerName", computerName);
        	String gatewayPort = null, webClientPort = null;
        	int gwPortStatus = 0;
        	int webClientPortStatus = 0;
        	int nioPortStatus = 0;
            String gatewaySecurePort = String.valueOf(getGatewaySecurePort());
            String gatewayNonSecurePort = String.valueOf(getGatewayNonSecurePort());
    		int gatewaySecurePortStatus = RDSUtil.getInstance().getGatewaySecurePortStatus();
    		int gatewayNonSecurePortStatus = RDSUtil.getInstance().getGatewayNonSecurePortStatus();

            // The agent's gateway port follows useSsl and the browser's port follows the request
            // scheme. For example, with SSL on and a plain HTTP page, the gateway uses the secure
            // port and the web client the non-secure one, each paired with its own status.
            if(useSsl == isHttpsMode && useSsl) {
                webClientPort = gatewaySecurePort;
                gatewayPort = gatewaySecurePort;
                webClientPortStatus = gatewaySecurePortStatus;
                gwPortStatus = gatewaySecurePortStatus;
            }
            else if(useSsl == isHttpsMode && !useSsl) {
                webClientPort = gatewayNonSecurePort;
                gatewayPort = gatewayNonSecurePort;
                webClientPortStatus = gatewayNonSecurePortStatus;
                gwPortStatus = gatewayNonSecurePortStatus;
            }
            else if(useSsl) {
                gatewayPort = gatewaySecurePort;
                webClientPort = gatewayNonSecurePort;
                gwPortStatus = gatewaySecurePortStatus;
                webClientPortStatus = gatewayNonSecurePortStatus;
            }
            else {
                gatewayPort = gatewayNonSecurePort;
                webClientPort = gatewaySecurePort;
                gwPortStatus = gatewayNonSecurePortStatus;
                webClientPortStatus = gatewaySecurePortStatus;
            }
			// A NAT gateway port is added only for MSP setups where either side uses TLS;
			// getLiveConnectRequestDoForNS then prefers it when SSL is on.
			if(isMSP && (isHttpsMode || useSsl))
			{
					String natPort = ToolsGatewayUtil.getInstance().getNatToolsGatewayPort();
					chatProps.put("natPort",natPort);
			}
			chatProps.setProperty("gatewayPort",gatewayPort);
			chatProps.setProperty("webClientPort",webClientPort);
			chatProps.setProperty("gatewayPortStatus", RDSUtil.getInstance().getGatewayPortStatusString(gwPortStatus));
			chatProps.setProperty("webClientPortStatus", RDSUtil.getInstance().getGatewayPortStatusString(webClientPortStatus));
			chatProps.setProperty("useSsl", String.valueOf(useSsl));

			boolean isGatewayStarted = false;
			// Since && binds tighter than ||, this reads (gw > 1 && webClient > 1) || nio > 1; the
			// local nioPortStatus stays 0 in this method, so both port statuses must exceed 1.
			if((gwPortStatus > 1) && 
		   		(webClientPortStatus > 1) ||
				(nioPortStatus > 1)) {
				isGatewayStarted = true;
			}

			String serverName = ApiFactoryProvider.getUtilAccessAPI().getServerName();
			chatProps.put("serverName",serverName);
			chatProps.put("chatInitiatedBy",userName);
            chatProps.put("chatJoinedName", loggedOnUser);
            chatProps.put("RESOURCE_ID", resourceID);
			chatProps.put("isNioGatewayEnabled",String.valueOf(isNioGatewayEnabled));
			
			windowLiveToolHash = LiveConnectUtil.getInstance().getWindowsLiveToolsHash(resourceID);
			// A cached session is reused only if the gateway manager still holds a type-2 session
			// under that id; otherwise a new one is created below.
			LiveConnectToolStatus toolStatus = getToolStatusFromCache(resourceID);
			if(toolStatus != null){
	    		sessionId = toolStatus.getSessionId();
	    		logger.log(Level.INFO, " Status Session Id:{0}", sessionId);
	    		wsSession = GatewaySessionManager.getInstance().getSessionObject(2, sessionId);
	    	}
	    	// A proxy-supplied X-FORWARDED-FOR header takes precedence over the socket address,
	    	// and its value is stored exactly as sent.
	    	String clientIp = request.getHeader("X-FORWARDED-FOR");
	        if (clientIp == null) {
	    	    clientIp = request.getRemoteAddr();
	    	}
			chatProps.put("clientIp", clientIp);
	    	// Creates and registers a new type-2 session with a fresh member id, so the agent
	    	// joins with ids the web client does not share.
	    	if((sessionId == null) || (wsSession == null)){
	    		sessionId = KeyGenerator.generateSessionId(2);
	    		wsSession = new SMSession(sessionId);
	    		((SMSession)wsSession).setInitiatorName(userName);
	    		GatewaySessionManager.getInstance().addToSessionMap(2, wsSession);
	    		String nativeMemberId = KeyGenerator.generateRandomID();
	    		if(windowLiveToolHash != null && !windowLiveToolHash.isEmpty()){
	    			Long lastUpdateTime = (Long)windowLiveToolHash.get("LAST_ACCESS_TIME");
            		chatProps.put("DateTime", Utils.getEventTime(lastUpdateTime));
            	}
	    		chatProps.put("nativeMemberId", nativeMemberId);
	    		chatProps.put("sessionId", sessionId);
	        logger.log(Level.INFO,"Chat Properties : {0}", chatProps);
	    		DataObject nsRequestDO = LiveConnectUtil.getInstance().getLiveConnectRequestDoForNS(chatProps);
	    		logger.log(Level.FINE,"Data Object : {0}", nsRequestDO);
				// The agent request is sent only when the gateway ports are usable; otherwise
				// nioresponse stays false and the session is still created and cached.
				if(isGatewayStarted)
				{
					nioresponse = LiveConnectUtil.getInstance().initiateLiveConnect(resourceID, nsRequestDO);
				}
	    		// The new status carries only the session id, replacing any cached entry whose
	    		// session is no longer held by the gateway manager.
	    		toolStatus = new LiveConnectToolStatus();
	    		toolStatus.setSessionId(sessionId);
	    		LiveConnectUtil.getInstance().addOrUpdateLiveConnectCache(resourceID,toolStatus);
	    	}
	    	else {
	    		// When an existing session is reused, no request is sent and the agent is treated
	    		// as already reachable.
	    		nioresponse = true;
	    	}
	    	if((sessionId != null) && (wsSession != null))
	    	{
	    		String webClientMemberId = KeyGenerator.generateRandomID();
	    		logger.log(Level.INFO, "[LiveConnectUtil] : Session ID : {0} -> Member ID : {1}", new Object[]{sessionId, webClientMemberId});
	    		chatProps.put("sessionId", sessionId);
		    	chatProps.put("webClientMemberId", webClientMemberId);
		    	chatProps.put("startTime", String.valueOf(wsSession.getStartTime()));
		    	if(toolStatus != null){
		    		long currentTime = System.currentTimeMillis();
		    		// A cached update time of 60 * 1000 = 60000 ms or less ago overrides DateTime
		    		// with that time; older or unset times leave any value set earlier.
		    		if(toolStatus.getUpdateTime() > 0){
		    			if((currentTime - toolStatus.getUpdateTime()) <= 60*1000)
		    			{
		    				chatProps.put("DateTime", Utils.getEventTime(toolStatus.getUpdateTime()));
		    			}
		    		}
		    	}
	    	}
	        logger.log(Level.INFO, "Is NotificationServer Enabled : {0}",nioresponse);
	        chatProps.put("nioResponse", String.valueOf(nioresponse));
	        // Outcome codes: 0 when the gateway is usable and the agent answered, 70001 when the
	        // gateway is usable but the agent did not answer, and 1 when the gateway is not
	        // usable.
	        if(isGatewayStarted && nioresponse)
	        {
	        		errorCode = 0;
                	errorMessage = I18N.getMsg("dc.windowslivetools.Connected", new Object[0]);
                	chatProps.put("Success", "true");
                	logger.log(Level.INFO, "The Agent is successfully started and the corresponding ResourceId is:{0}....",resourceID);
	        }
	        else if(isGatewayStarted)
	        {
	        		errorCode = 70001;
                	errorMessage = I18N.getMsg("dc.common.AGENT_NOT_REACHABLE", new Object[0]);
					chatProps.put("Success", "false");					
	        }
	        else
	        {
	        		// Code 1 still reports Success "true" and skips both status writes at the end,
	        		// so nothing is stored for this attempt.
	        		errorCode = 1;
                	chatProps.put("Success", "true");
                	logger.log(Level.WARNING, "System Manager gateway not started!");
	        }
			logger.log(Level.FINE,"Chat Properties Details : {0}", chatProps);
		} catch (SyMException exp) {
			logger.log(Level.WARNING, " initiateLiveConnect()-> SYMException while starting remote control service ...", exp);
			int expErrorCode = exp.getErrorCode();
			errorMessage = exp.getMessage();
			logger.log(Level.INFO,"Error code got : {0}",expErrorCode);
			// SyMException codes are mapped to localized messages; the exception's own code
			// becomes errorCode, and unlisted codes keep the exception message.
			if (expErrorCode == 1110) {
				errorMessage = I18N.getMsg("dc.tools.rds.Access_is_denied", new Object[0]);
			} else if (expErrorCode == 1117) {
				errorMessage = I18N.getMsg("dc.tools.rds.RPC_server_unavailable", new Object[0]);
			} else if (expErrorCode == 1118) {
				errorMessage = I18N.getMsg("dc.common.AGENT_NOT_INSTALLED", new Object[0]);
			} else if (expErrorCode == 1119) {
				errorMessage = I18N.getMsg("dc.tools.rds.try_reintall_agent", new Object[0]);
			} else if (expErrorCode == 1122) {
				errorMessage = I18N.getMsg("dc.tools.rds.agent_version_not_compatible", new Object[0]);
			} else if (expErrorCode == 53) {
				errorMessage = I18N.getMsg("dc.tools.rds.nw_path_not_found", new Object[0]);
			} else if (expErrorCode == 1722) {
				errorMessage = I18N.getMsg("dc.tools.rds.RPC_server_unavailable", new Object[0]);
			} else if (expErrorCode == 9) {
				errorMessage = I18N.getMsg("dc.tools.rds.storage_control_block_addrs_invalid", new Object[0]);
			} else if (expErrorCode == 5 || expErrorCode == 1326) {
				errorMessage = I18N.getMsg("dc.tools.rds.Access_is_denied", new Object[0]);
			}else if (expErrorCode == 1203) {
				errorMessage = I18N.getMsg("dc.tools.rds.no_nw_provider_accepted", new Object[0]);
			} else if(expErrorCode == 70001) {
				// For 70001 the message key itself is kept, and getSysMgrStatusForResourceId
				// localizes it later.
				errorMessage = "dc.common.AGENT_NOT_REACHABLE";
			} 
			chatProps.put("Success", "false");
			errorCode = expErrorCode;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "############# Exception is occurred in initialLiveConnectAgent.Exception   :{0}", ex);
			errorMessage = I18N.getMsg("dc.common.AGENT_NOT_REACHABLE", new Object[0]);
			errorCode = 70001;
			chatProps.put("Success", "false");
		}
		// On success the status row gets STATUS 1 and the connected message, the usage tracker is
		// incremented with the quick-action flag, any earlier error code is removed and event 1306
		// is logged.
		if (errorCode == 0) {
			String actionFrom = request.getParameter("actionFrom");
			if(actionFrom != null && actionFrom.equalsIgnoreCase("Quick_Action")){
				isQuickAction = true;
			}
			Properties properties = new Properties();
			properties.put("RESOURCE_ID", resourceID);
			properties.put("INITIATED_BY", userName);
			properties.put("REMARKS", errorMessage);
			properties.put("STATUS", new Integer(1));
			properties.put("LAST_ACCESS_TIME", System.currentTimeMillis());
			Properties meTrackProps = new Properties();
			meTrackProps.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerToolsImpl");
            meTrackProps.put("meTrackParamName", "SystemManagerCount");
			meTrackProps.put("isQuickAction", isQuickAction);
			METrackParamManager.incrementMETrackParams(meTrackProps);
			LiveConnectUtil.getInstance().addOrUpdateLiveConnectToolStatus(properties);
			LiveConnectUtil.getInstance().deleteLiveConnectToolErrorCode(resourceID);
			LiveConnectUtil.getInstance().addLiveConnectLogEntry(resourceID,userName,computerName,domainName,"Successfully Connected",1,1,customerId);
		}
		else if (errorCode != 1) {
			Properties properties = new Properties();
			properties.put("RESOURCE_ID", resourceID);
			properties.put("INITIATED_BY", userName);
			properties.put("REMARKS", errorMessage);
			properties.put("STATUS", new Integer(0));
			properties.put("LAST_ACCESS_TIME", System.currentTimeMillis());
			LiveConnectUtil.getInstance().addOrUpdateLiveConnectToolStatus(properties);
			logger.log(Level.INFO, "The Agent  is failed to started and the corresponding ResourceId is : {0}....", resourceID);
			GatewaySessionManager.getInstance().terminateSession(2,sessionId);
			Properties errorProperties = new Properties();
			errorProperties.put("RESOURCE_ID", resourceID);
			errorProperties.put("ERROR_CODE", new Integer(errorCode));
			LiveConnectUtil.getInstance().addOrUpdateLiveConnectErrorCode(errorProperties);
			LiveConnectUtil.getInstance().addLiveConnectLogEntry(resourceID,userName,computerName,domainName,errorMessage,2,2, customerId);
		}
		return chatProps;
	}

	/**
	 * Sends the request under the action name LIVECONNECT only when the notification service is
	 * enabled; otherwise it returns false without contacting the agent.
	 */
	public boolean initiateLiveConnect(Long resourceID, DataObject requestDO) throws SyMException, Exception {
        if(DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled()) {
        	return SoMApiFactoryProvider.getRemoteResourceUtilApi().executeApplicationNIO(resourceID, "LIVECONNECT", requestDO);
        }
        return false;
    }
}
