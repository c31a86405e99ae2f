/*
 * Gathers server-side helpers for remote tools. It reads the web-socket gateway ports and their
 * stored status codes, turns them into port-detail and alert maps, and keeps per-customer tool
 * compliance, user-confirmation prompt, chat history and compression password rows in the
 * database. A single lazily created instance reads the gateway ports and the endpoint-count flags
 * once in its constructor. Many other methods wrap persistence calls, log failures and return a
 * default such as null, false, "--" or an empty collection. Some reads, such as
 * getDisabledToolsList and getToolsChatHistorySettings, also insert default rows when none exist.
 * Task helpers resolve a task's filters into managed computer ids and later mark the task
 * finished, and inventory helpers write computer and processor data for a resource.
 */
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
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.filter.PersistFilter;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.adventnet.sym.server.inventory.InvComputerDataPopulator;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvObject;
import com.adventnet.sym.server.inventory.InvQueueData.InvManufacturerUtil;
import com.adventnet.sym.server.inventory.InventoryBasePopulator;
import com.adventnet.sym.server.inventory.ProcessedScanDataStore;
import com.adventnet.sym.server.resource.ResourceDataPopulator;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.tools.liveconnect.ComputerDetails;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.toolsgateway.util.ToolsGatewayUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.DCRemoteAccessAPI;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.core.TargetUtil;
import com.me.dc.inventory.core.persistence.ReadOnlyDO;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds gateway ports and endpoint-count flags read once at creation, plus an in-memory status
 * version counter. Everything else is read from or written to the database on each call, so
 * results follow the current table contents except for those cached values.
 */
public class ToolsCommonUtil extends ToolsCommonCoreUtil {
	
	 private static final Logger TOOLS_LOGGER = Logger.getLogger("ToolsLogger");
	 private static final String SOURCE_CLASS = ToolsCommonUtil.class.getSimpleName();
	 
	 /**
	  * Stored flag values: ENABLED is 0 and DISABLED is 1, which is the reverse of reading the
	  * integer as a boolean, so compare against these constants rather than treating the value as
	  * truthy.
	  */
	 public static final Integer DISABLED = 1;
     public static final Integer ENABLED = 0;
         
     /**
      * Tool names stored in the DISABLED_TOOL column of ToolsComplianceSettings. The same names
      * appear as string literals in the switch statements below, so renaming a constant here does
      * not change those literals.
      */
     public static final String FILE_MANAGER = "FILE_MANAGER";
     public static final String COMMAND_PROMPT = "COMMAND_PROMPT";
     public static final String COMPUTER_RENAME = "COMPUTER_RENAME";
     
     public static final class ToolsFeatureCode {
         public static final int RDS = 1;
         public static final int CHAT = 2;
         public static final int SYSTEM_MANAGER = 3;
         public static final int SHUTDOWN = 4;
         public static final int WAKE_ON_LAN = 5;
     }
     
     /**
      * Gateway port status codes are persisted as the ordinal of this enum (0 to 3), and
      * getGatewayPortStatusString switches on the same numbers. Reordering or inserting constants
      * would change the meaning of values already stored and break that mapping.
      */
     public enum GW_PORT_STATUS
     {
         YET_TO_DETERMINE,
         PORT_IN_USE,
     	 PORT_BLOCKED,
     	 PORT_FINE
     }
     
     /**
      * Keys read from the web server settings in the constructor. wss.port supplies the secure
      * gateway port and ws.port supplies the plain one.
      */
     private static final String WS_PORT = "ws.port";
     private static final String WSS_PORT = "wss.port";
 	  private static final String TOOLS_LARGECX_ENDPOINT_COUNT = "ToolsLargeCustomerEPCount";
     /**
      * Incremented by setToolsActionStatus each time a RAP action status row is written. Clients
      * keep the last value they saw and isChangeInStatus compares it. The counter exists only in
      * memory, so it starts again at 0 when the singleton is created in a new process.
      */
     private int toolsStatusUpdateVersion = 0;  
     /**
      * Parsed once in the constructor and never refreshed. If parsing fails they keep the int
      * default of 0.
      */
     private int gatewaySecurePort;
     private int gatewayInsecurePort;
     /**
      * Managed-computer count above which the install counts as a large tools customer. The
      * default is 50000, and it is replaced only when the RAP, non-isSAS branch of the constructor
      * finds ToolsLargeCustomerEPCount in the WS settings.
      */
     private static int toolsLargeCustomerEndpointCount = 50000;
     private static int toolsLongPollingEndpointCount = 10000;
     /**
      * Public static flags assigned by the instance constructor, so they read false until
      * getInstance has been called at least once.
      */
     public static boolean isToolsLargeCustomer = false;
     public static boolean isLongPollingNeeded = false;
     private static final String SERVER_RESTARTED = "DC_SERVER_RESTARTED";
     public static final Integer UNPROCESSABLE_ENTITY = 422;
     /**
      * Static cache filled by getCustomFQDNConfigured the first time it is used while empty. It is
      * shared by all callers and is never cleared by that method.
      */
     public static JSONObject mulIPConfiguredJSON = new JSONObject();
     
     /**
      * Keys used in the maps and Properties built by getWSGatewayPortDetails, getWSPortDetails and
      * getPortDetails. The status and NAT keys are package-private.
      */
     public static final class WSConstants{
		    public static final String GW_SECURE_PORT = "gwSecurePort";
		    public static final String GW_INSECURE_PORT = "gwNonSecurePort";
		    static final String GW_SECURE_PORT_STATUS = "gwSecurePortStatus";
		    static final String GW_INSECURE_PORT_STATUS = "gwNonSecurePortStatus";
		    public static final String USE_SSL = "useSsl";
		    static final String NAT_PORT = "natPort" ;
	 }
     
     public static final class CustomFQDN{
 	    public static final String WS = "WS";
 	    public static final String FT = "FT";
 	    public static final String DC = "DC";
 	    public static final String FQDN = "FQDN";
 	    public static final String PORT = "PORT";
 	 }
     
     /**
      * Holder idiom: the JVM initialises Loader, and so runs the private constructor, only on the
      * first getInstance call. This gives one lazily created instance without explicit locking.
      */
     private static class Loader {
         static ToolsCommonUtil instance = new ToolsCommonUtil();
     }
     
     public static ToolsCommonUtil getInstance() {
         return Loader.instance;
     }
     
    
    /**
     * Reads the gateway ports, then sets the two endpoint-count flags from the licensed
     * managed-computer count. Example: with 12000 managed computers isLongPollingNeeded becomes
     * true (12000 > 10000), while isToolsLargeCustomer stays false unless the RAP branch loads a
     * threshold below 12000. Any exception, such as a missing or non-numeric port, is logged and
     * skips every later step, leaving the remaining fields at their defaults.
     */
    private ToolsCommonUtil() {
        try {
            Properties webSettingsProps = WebServerUtil.getWebServerSettings(false);
            this.gatewaySecurePort = Integer.parseInt(webSettingsProps.getProperty(WSS_PORT));
            this.gatewayInsecurePort = Integer.parseInt(webSettingsProps.getProperty(WS_PORT));
     		int managedComputersCount = Integer.valueOf(LicenseProvider.getInstance().getNoOfComutersManaged());
     		
     		if (CustomerInfoUtil.getInstance().isRAP() && !CustomerInfoUtil.isSAS()) {
            	Properties wsSettingsProps = WebServerUtil.getWSSettingsProps();
            	String largeCustomerEPCount = wsSettingsProps.getProperty(TOOLS_LARGECX_ENDPOINT_COUNT);
                
                
                // The large-customer flag is computed only when the property is present. Otherwise
                // it keeps its previous value (false by default), and the 50000 default is never
                // compared here.
                if (largeCustomerEPCount != null) {
                	toolsLargeCustomerEndpointCount = Integer.parseInt(largeCustomerEPCount);
                    isToolsLargeCustomer = (managedComputersCount > toolsLargeCustomerEndpointCount) ? true : false;
                }
            }
     		
     		// Long polling is decided for every edition from the fixed 10000 threshold,
     		// independent of the RAP branch above.
     		isLongPollingNeeded = (managedComputersCount > toolsLongPollingEndpointCount) ? true : false;
        } catch (Exception e) {
            TOOLS_LOGGER.log(Level.SEVERE, SOURCE_CLASS + " - Exception while reading gateway ports", e);
        }
    }
    
    public int getGatewaySecurePort() {
        return this.gatewaySecurePort;
    }
    
    public int getGatewayInsecurePort() {
        return this.gatewayInsecurePort;
    }
    
    /**
     * Treats a missing or empty DC_SERVER_RESTARTED parameter the same as "true", so a database
     * without the parameter reports restarted. Only a stored value other than "true" (for example
     * "false") gives false. A lookup failure also gives false.
     */
    public boolean isServerRestarted() {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "isServerRestarted");
        try {
            String isServerRestarted = SyMUtil.getSyMParameter(SERVER_RESTARTED);
            return (isServerRestarted == null || isServerRestarted.isEmpty() || isServerRestarted.equalsIgnoreCase("true")) ? true : false;
        } catch (Exception ex) {
            TOOLS_LOGGER.log(Level.INFO, sourceMethod + "Exception while checking if server has been restarted.", ex);
            return false;
        }
    }
    
    /**
     * Stores the flag and keeps the WS_SERVER_RESTART_NEEDED alert in step with it: storing false
     * unhides the alert and storing true hides it. The alert is changed only if the parameter
     * update succeeds.
     */
    public void setServerRestartedStatus(boolean isServerRestarted) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "setServerRestartedStatus");
        try {
            SyMUtil.updateSyMParameter(SERVER_RESTARTED, String.valueOf(isServerRestarted));
            final boolean isServerRestartNeeded = !isServerRestarted;
            this.setServerRestartNeededAlert(isServerRestartNeeded);
        } catch (Exception ex) {
            TOOLS_LOGGER.log(Level.SEVERE, "{0}Exception while setting server restarted status", sourceMethod);
        }
    }
    
    /**
     * Maps the flag directly to the message state. Callers pass the negation of the restarted
     * flag.
     */
    private void setServerRestartNeededAlert(final boolean isServerRestartNeeded) {
        if (isServerRestartNeeded) {
            MessageProvider.getInstance().unhideMessage("WS_SERVER_RESTART_NEEDED");
        }
        else {
            MessageProvider.getInstance().hideMessage("WS_SERVER_RESTART_NEEDED");
        }
    }
    
    /**
     * Deleting the parameter makes isServerRestarted report true again, and the alert is hidden to
     * match.
     */
    public void resetServerRestartedStatus() {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "resetServerRestartedStatus");
        try {
            SyMUtil.deleteSyMParameter(SERVER_RESTARTED);
            this.setServerRestartNeededAlert(false);
        } catch (Exception ex) {
            TOOLS_LOGGER.log(Level.SEVERE, new StringBuilder().append(sourceMethod).append("Exception while deleting the parameter : ").append(SERVER_RESTARTED).toString(), ex);
        }
    }
    
    /**
     * Builds the port map read by getWSPortStatusDetails: both ports, their stored status codes,
     * useSsl from the remote-control connection details, and natPort on MSP setups. The ports are
     * put before any call that can throw. The catch fills in the status and useSsl keys if they
     * are missing, so callers can unbox all of these keys. natPort may be absent after a failure.
     */
    public Map<String, Object> getWSGatewayPortDetails() {
    	String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getWSGatewayPortDetails");
    	Map<String, Object> wsPortInfoMap = new HashMap<String, Object>();
    	try {
    		int gwSSLPort = this.getGatewaySecurePort();
            int gwNonSSLPort = this.getGatewayInsecurePort();
            wsPortInfoMap.put(WSConstants.GW_SECURE_PORT,gwSSLPort);
            wsPortInfoMap.put(WSConstants.GW_INSECURE_PORT,gwNonSSLPort);
            int gwSSLPortStatus = this.getGatewaySecurePortStatus();
            wsPortInfoMap.put(WSConstants.GW_SECURE_PORT_STATUS,gwSSLPortStatus);
            // The insecure port status is read from the stored value.
            wsPortInfoMap.put(WSConstants.GW_INSECURE_PORT_STATUS,this.getGatewayInsecurePortStatus());
            
            HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
            Integer useSSLInt        = (Integer) connDetailsHash.get("USE_SSL");
            boolean useSsl = false;
            if (useSSLInt != null) {
            	// USE_SSL is read as a number: 0 means false, any other value means true, and an
            	// absent value gives false. getPortDetails instead treats only 1 as true.
            	useSsl = (useSSLInt == 0) ? false : true;
            }
            wsPortInfoMap.put(WSConstants.USE_SSL,useSsl);
            if (CustomerInfoUtil.getInstance().isMSP()) {
                // getNatToolsGatewayPort returns a string. A non-numeric value throws here, and
                // the map keeps the keys added before this point.
                int  natPort = Integer.parseInt(ToolsGatewayUtil.getInstance().getNatToolsGatewayPort());
                wsPortInfoMap.put(WSConstants.NAT_PORT,natPort);
            }
    	} catch (Exception ex) {
    		TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while getting WS gateway port details", ex);
    		wsPortInfoMap.putIfAbsent(WSConstants.GW_SECURE_PORT_STATUS, GW_PORT_STATUS.YET_TO_DETERMINE.ordinal());
    		wsPortInfoMap.putIfAbsent(WSConstants.GW_INSECURE_PORT_STATUS, GW_PORT_STATUS.YET_TO_DETERMINE.ordinal());
    		wsPortInfoMap.putIfAbsent(WSConstants.USE_SSL, false);
    	}
    	
    	return wsPortInfoMap;
    }
    
    /**
     * String-valued counterpart of getWSGatewayPortDetails: status codes are turned into names
     * through getGatewayPortStatusString. On failure the returned Properties holds only the
     * entries set before the exception; no defaults are added.
     */
    public Properties getWSPortDetails() {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getWSPortDetails");
        Properties wsPortProps = new Properties();
        try {
            int gwSSLPort = this.getGatewaySecurePort();
            int gwNonSSLPort = this.getGatewayInsecurePort();
            wsPortProps.setProperty("gwSecurePort", String.valueOf(gwSSLPort));
            wsPortProps.setProperty("gwNonSecurePort", String.valueOf(gwNonSSLPort));
            int gwSSLPortStatus = this.getGatewaySecurePortStatus();
            wsPortProps.setProperty("gwSecurePortStatus", this.getGatewayPortStatusString(gwSSLPortStatus));
            int gwNonSSLPortStatus = this.getGatewayInsecurePortStatus();
            wsPortProps.setProperty("gwNonSecurePortStatus", this.getGatewayPortStatusString(gwNonSSLPortStatus));
            
            HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
            Integer useSSLInt        = (Integer) connDetailsHash.get("USE_SSL");
            String useSsl = "false";
            if (useSSLInt != null) {
                useSsl = (useSSLInt == 0) ? "false" : "true";
            }
            wsPortProps.setProperty("useSsl", useSsl);
        } catch (Exception ex) {
            TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while getting setting properties", ex);
        }
        
        return wsPortProps;
    }
    /**
     * The case labels follow the GW_PORT_STATUS ordinals, but codes 1 to 3 return names with a GW_
     * prefix (for example 2 gives "GW_PORT_BLOCKED"), so they differ from the enum constant names.
     * Any value outside 0 to 3 gives "UNKNOWN_STATUS".
     */
    public String getGatewayPortStatusString(final int gwPortStatus) {
        String statusString = "";
        switch (gwPortStatus) {
            case 0: {
                statusString = "YET_TO_DETERMINE";
                break;
            }
            case 1: {
                statusString = "GW_PORT_IN_USE";
                break;
            }
            case 2: {
                statusString = "GW_PORT_BLOCKED";
                break;
            }
            case 3: {
                statusString = "GW_PORT_FINE";
                break;
            }
            default: {
                statusString = "UNKNOWN_STATUS";
                break;
            }
        }
        return statusString;
    }
    /**
     * Reads the stored GW_SECURE_PORT_STATUS parameter. When it has never been set the result is
     * YET_TO_DETERMINE (0). A stored non-numeric value makes Integer.parseInt throw out of this
     * method, because nothing here catches it.
     */
    public int getGatewaySecurePortStatus() {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getGatewaySecurePortStatus");
        final String wsPortStatus = SyMUtil.getSyMParameter("GW_SECURE_PORT_STATUS");
        final int gwSecurePortStatus = (wsPortStatus != null) ? Integer.parseInt(wsPortStatus) : GW_PORT_STATUS.YET_TO_DETERMINE.ordinal();
        TOOLS_LOGGER.log(Level.INFO,"{0} -> Gateway secure port status is {1}.",new Object[]{sourceMethod, gwSecurePortStatus });
        return gwSecurePortStatus;
    }
    
    /**
     * Same scheme as the secure variant, reading GW_NONSECURE_PORT_STATUS instead.
     */
    public int getGatewayInsecurePortStatus() {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getGatewayInsecurePortStatus");
    	String wsPortStatus = SyMUtil.getSyMParameter("GW_NONSECURE_PORT_STATUS");
    	int gwInsecurePortStatus = wsPortStatus != null ? Integer.parseInt(wsPortStatus) : GW_PORT_STATUS.YET_TO_DETERMINE.ordinal();

        TOOLS_LOGGER.log(Level.INFO,"{0} Getting WS Insecure port Status from DB and the status is {1}.",new Object[]{sourceMethod, gwInsecurePortStatus });
    	return gwInsecurePortStatus;
    }
    
    /**
     * Writes one of the two parameters read by the getters above, stored as a decimal string.
     * There is no range check, so a code outside 0 to 3 later reads back as the UNKNOWN_STATUS
     * name.
     */
    public void setGatewayPortStatus(final boolean isSecurePort, final int portStatus) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "setGatewayPortStatus");
        final String paramName = isSecurePort ? "GW_SECURE_PORT_STATUS" : "GW_NONSECURE_PORT_STATUS";
        TOOLS_LOGGER.log(Level.FINE, "{0}Setting value of - {1} as {2}", new Object[] { sourceMethod, paramName, portStatus });
        SyMUtil.updateSyMParameter(paramName, String.valueOf(portStatus));
    }
    
    
    /**
     * Looks the parameter up through getToolsTechParamsDO with a null tech id. Returns PARAM_VALUE
     * of the first ToolsTechParams row that lookup yields, or null when there is no row or the
     * lookup fails.
     */
    public String getToolsTechParamValue(final String paramName) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getToolsTechParamValue");
        String paramValue = null;
        final Long techID = null;
        try {
            final DataObject toolsParamDO = this.getToolsTechParamsDO(paramName, techID);
            if (toolsParamDO != null) {
                final Row toolsParamRow = toolsParamDO.getFirstRow("ToolsTechParams");
                if (toolsParamRow != null) {
                    paramValue = (String) toolsParamRow.get("PARAM_VALUE");
                    TOOLS_LOGGER.log(Level.INFO,"{0}Parameter Value in DB - Name : {1},  Value : {2} for techID : {3}",new Object[]{sourceMethod, paramName, paramValue, techID });
                }
            }
        }
        catch (Exception ex) {
            TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while getting TechParamValue", ex);
        }
        return paramValue;
    }
    
    /**
     * Returns CUSTOMER_ID from the first TaskToCustomerRel row for the task. Returns null if the
     * task has no relation row or the query fails.
     */
    public Long getCustomerIDForTaskID(final Long taskID) {
        String sourceMethod = "ToolsCommonUtil::getCustomerIDForTaskID - ";
        DataObject toolsParamDO = null;
        Long customerID = null;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("TaskToCustomerRel", "TASK_ID"), (Object)taskID, 0);
            toolsParamDO = SyMUtil.getPersistence().get("TaskToCustomerRel", criteria);
            if (toolsParamDO != null && !toolsParamDO.isEmpty()) {
                final Row custRow = toolsParamDO.getFirstRow("TaskToCustomerRel");
                customerID = (Long) custRow.get("CUSTOMER_ID");
            }
        }
        catch (Exception ex) {
            TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while getting getCustomerIDForTaskID", ex);
        }
        return customerID;
    }
    
    /**
     * Scans the customer's ToolsComplianceSettings rows and returns DISABLED_STATUS of the first
     * row whose DISABLED_TOOL equals toolName. Returns 0 (enabled) when no row matches. Unlike
     * most methods here, it lets exceptions reach the caller.
     */
    public int getToolsComplianceSettings(final Long customerID, final String toolName) throws Exception {
        final DataObject toolsCompDO = this.getToolsComplianceDO(customerID);
        final Iterator toolsDisableItr = toolsCompDO.getRows("ToolsComplianceSettings");
        while (toolsDisableItr.hasNext()) {
        	Row toolsComplRow = (Row) toolsDisableItr.next();
            if (toolsComplRow != null && ((String) toolsComplRow.get("DISABLED_TOOL")).equals(toolName)) {
                return (int) toolsComplRow.get("DISABLED_STATUS");
            }
        }
        return 0;
    }
    
    /**
     * Turns each ToolsCommonSettings row of the customer into an object with TOOL_ID,
     * IS_PROMPT_ENABLED (taken from PROMPT_SETTINGS), TIMEOUT and MESSAGE. No rows gives an empty
     * array. A data-access or JSON failure returns the objects built before it.
     */
    public JSONArray getToolsCommonSettings(final Long customerID) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getToolsCommonSettings");
        final JSONArray jsonArray = new JSONArray();
       
        try {
            final DataObject toolsCompDO = this.getToolsUserConfDO(customerID);
            final Iterator toolsDisableItr = toolsCompDO.getRows("ToolsCommonSettings");
            while (toolsDisableItr.hasNext()) {
            	
            	Row toolsComplRow = (Row) toolsDisableItr.next();
                if (toolsComplRow != null) {
                    final JSONObject jsonObject = new JSONObject();
                    final Integer toolId = (Integer) toolsComplRow.get("TOOL_ID");
                    jsonObject.put("TOOL_ID",toolId);
                    
                    final Integer promptStatus = (Integer) toolsComplRow.get("PROMPT_SETTINGS");
                    jsonObject.put("IS_PROMPT_ENABLED",promptStatus);
                    
                    final Integer promptTimeout = (Integer) toolsComplRow.get("TIMEOUT");
                    jsonObject.put("TIMEOUT",promptTimeout);
                    
                    final String message = (String) toolsComplRow.get("MESSAGE");
                    jsonObject.put("MESSAGE",message);
                    
                    jsonArray.put(jsonObject);
                    TOOLS_LOGGER.log(Level.INFO,"{0}Tools common settings json Value : {1} ",new Object[]{sourceMethod, jsonObject.toString()});
                }
                else {
                    TOOLS_LOGGER.log(Level.INFO,"{0}No tools common Settings found for customer : {1} ",new Object[]{sourceMethod, customerID});
                }
            }
            
        }
        catch ( DataAccessException|JSONException ex) {
            TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while getting getToolsCommonSettings", ex);
        }
        return jsonArray;
    }

    /**
     * Fetches the prompt-settings row for one customer and tool id. Returns null if no row exists
     * or the query fails.
     */
    public Row getUserConfirmationPromptRow(long customerID, int toolID) {
        Row row = null;
        try {
            String tableName = "ToolsCommonSettings";
            Criteria cr = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), Long.valueOf(customerID), 0);
            Criteria cr1 = new Criteria(Column.getColumn(tableName, "TOOL_ID"), Integer.valueOf(toolID), 0);
            cr1 = cr1.and(cr);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName,cr1);
    		row = resultDO.getFirstRow(tableName);
		} catch (Exception ex) {
			TOOLS_LOGGER.log(Level.WARNING, "Exception got while getting ToolsCommonSetting Row ", ex);
		}
        
        return row;
    }


    /**
     * Copies every column of the prompt row into a map keyed by column name. A missing row yields
     * an empty map, never null.
     */
    public HashMap getUserConfirmationPromptHash(long customerID, int toolID) {
        HashMap fmConnDetailsHash = new HashMap();
        Row row = getUserConfirmationPromptRow(customerID, toolID);
        if (row != null) {
            List colList = row.getColumns();
            for (int i = 0; i < colList.size(); i++) {
                String colName = (String) colList.get(i);
                fmConnDetailsHash.put(colName, row.get(colName));
            }
        }
        TOOLS_LOGGER.log(Level.INFO, "In getUserConfirmationPromptHash - fmConnDetailsHAsh : {0}", fmConnDetailsHash);
        return fmConnDetailsHash;
    }
    
    /**
     * Maps a DISABLED_STATUS code to its localized text: 0 enable for all, 1 enable for admins, 2
     * disable for all and 3 permanently disabled, as the message keys name them. Any other code
     * returns the empty string. A null status throws on unboxing inside the try, and that or a
     * lookup failure also returns the empty string.
     */
    private String getDisabledStatusText(final Integer disableStatus) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getDisabledStatusText");
        String statusText ="";
        try {
            switch (disableStatus) {
                case 0: {
                    statusText = I18N.getMsg("dc.tools.compliance.enable_all", new Object[0]);
                    break;
                }
                case 1: {
                   statusText = I18N.getMsg("dc.tools.compliance.enable_admin", new Object[0]);
                   break;
               }
                case 2: {
                    statusText = I18N.getMsg("dc.tools.compliance.disable_all", new Object[0]);
                    break;
                }
                case 3: {
                   statusText = I18N.getMsg("dc.tools.compliance.disable_perm", new Object[0]);
                   break;
                }
            } 
        }
        catch (Exception ex) {
            TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while getting getStatusText", ex);
        }
        return statusText;
    }
    
    /**
     * Returns all ToolsCommonSettings rows of the customer, or null if the query fails. Callers
     * therefore need to check for null as well as for an empty result.
     */
    public DataObject getToolsUserConfDO(final Long customerID) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getToolsUserConfDO");
        DataObject toolsParamDO = null;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("ToolsCommonSettings", "CUSTOMER_ID"), (Object)customerID, 0);
            toolsParamDO = SyMUtil.getPersistence().get("ToolsCommonSettings", criteria);
			return toolsParamDO;
        }
        catch (DataAccessException ex) {
            TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while getting getToolsUserConfDO", ex);
        }
        return toolsParamDO;
    }

    /**
     * Repairs the compliance table before filtering. With no rows, or exactly two rows, it writes
     * defaults through insertDefaultToolsComplianceTableData, then re-reads the settings so the
     * filter sees the stored result. Any other row count is used as it is. Calling this method can
     * therefore insert or update rows.
     */
    public JSONArray getDisabledToolsList(final Long customerID, final Boolean isAdmin) {
        JSONArray toolsComplianceSettings = this.getToolsComplianceSettings(customerID);
        if (toolsComplianceSettings.length() == 0 || toolsComplianceSettings.length() == 2) {
            this.insertDefaultToolsComplianceTableData(customerID, toolsComplianceSettings);
        }
        toolsComplianceSettings = this.getToolsComplianceSettings(customerID);
        final JSONArray disableToolsJSONArray = this.getDisabledToolsList(isAdmin, toolsComplianceSettings);
        return disableToolsJSONArray;
    }

    /**
     * Returns only the tools that are off for this caller, each as DISABLED_TOOL plus
     * DISABLED_STATUS "true". Admins see a tool as disabled only at status 2 or 3, while other
     * users also see it at status 1. Example: FILE_MANAGER at status 1 is listed for a non-admin
     * but not for an admin, and status 0 is never listed.
     */
    public JSONArray getDisabledToolsList(final Boolean isAdmin,final JSONArray jsonArray) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getDisabledToolsList");
        final JSONArray disableToolsJSONArray = new JSONArray();
        try {
            if (jsonArray.length() > 0) {
                for (int itr = 0; itr < jsonArray.length(); ++itr) {
                    final JSONObject jsonObj = (JSONObject)jsonArray.get(itr);
                    final JSONObject jsonObjNew = new JSONObject();
                    final String disabledTool = (String)jsonObj.get("DISABLED_TOOL");
                    final Integer disabledStatus = (Integer)jsonObj.get("DISABLED_STATUS");
                    if (isAdmin) {
                        if (disabledStatus > 1) {
                            jsonObjNew.put("DISABLED_TOOL", disabledTool);
                            jsonObjNew.put("DISABLED_STATUS", "true");
                            disableToolsJSONArray.put(jsonObjNew);
                        }
                    }
                    else if (disabledStatus > 0) {
                        jsonObjNew.put("DISABLED_TOOL", disabledTool);
                        jsonObjNew.put("DISABLED_STATUS", "true");
                        disableToolsJSONArray.put(jsonObjNew);
                    }
                }
            }
        }
        catch (JSONException ex) {
            TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while getting getDisabledToolsList", ex);
        }
        return disableToolsJSONArray;
    }    
    
    /**
     * Inserts or updates the three compliance rows for complianceHash's customerID, using the
     * string statuses fileManagerStatus, commandPromptStatus and computerRenameStatus. Existing
     * rows are updated first, and each tool found is removed from a pending list; tools still
     * pending afterwards get new rows. Returns true on success. Returns false when a status is not
     * a number (a null status also fails in Integer.valueOf) or persistence fails.
     */
    public Boolean updateToolsComplianceSettings(final HashMap complianceHash) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "updateToolsComplianceSettings");
        final List disabledToolsList = new ArrayList();
        disabledToolsList.add("FILE_MANAGER");
        disabledToolsList.add("COMMAND_PROMPT");
        disabledToolsList.add("COMPUTER_RENAME");
        // yetToUpdateList is the same list object as disabledToolsList, not a copy, so removing
        // from it also shrinks disabledToolsList.
        final List yetToUpdateList = disabledToolsList;
        
        
        final Long customerID = (Long) complianceHash.get("customerID");
        final String fileManagerStatus = (String) complianceHash.get("fileManagerStatus");
        final String commandPromptStatus = (String)complianceHash.get("commandPromptStatus");
        final String computerRenameStatus = (String)complianceHash.get("computerRenameStatus");
        
        final DataObject toolsComplianceDO = this.getToolsComplianceDO(customerID);
        Boolean updateStatus = null;
        try {
            if (toolsComplianceDO != null && !toolsComplianceDO.isEmpty()) {
                final Iterator toolsDisableItr = toolsComplianceDO.getRows("ToolsComplianceSettings");
                while (toolsDisableItr.hasNext()) {
                	Row toolsComplRow = (Row) toolsDisableItr.next();
                    if (toolsComplRow != null) {
                        final String disableToolValue = (String)toolsComplRow.get("DISABLED_TOOL");
                        final Integer disabledValueDB = (Integer)toolsComplRow.get("DISABLED_STATUS");
                        // Rows for other tool names match no case and keep their stored values.
                        switch (disableToolValue) {
                            case "COMPUTER_RENAME":     {
                            	
                                // COMPUTER_RENAME is always overwritten, even when its stored
                                // value is 3, unlike the two tools below.
                                toolsComplRow.set("DISABLED_STATUS", Integer.valueOf(computerRenameStatus));
                                toolsComplianceDO.updateRow(toolsComplRow);
                                yetToUpdateList.remove("COMPUTER_RENAME");
                                break;
                            }
                            case "FILE_MANAGER":     {
                            	// to ignore updation if value = 3 (permanently disabled == 3)
                            	if (disabledValueDB != 3) {
                            		toolsComplRow.set("DISABLED_STATUS", Integer.valueOf(fileManagerStatus));
                            		toolsComplianceDO.updateRow(toolsComplRow);	
                            	}
                                // The tool is removed from the pending list even when the status-3
                                // guard skipped the write, so a permanently disabled tool is
                                // neither updated nor inserted again.
                                yetToUpdateList.remove("FILE_MANAGER");
                                break;
                            }
                            case "COMMAND_PROMPT":     {
                            	// to ignore updation if value = 3 (permanently disabled == 3)
                            	if (disabledValueDB != 3) {
                            		toolsComplRow.set("DISABLED_STATUS", Integer.valueOf(commandPromptStatus));
                            		toolsComplianceDO.updateRow(toolsComplRow);
                            	}
                                yetToUpdateList.remove("COMMAND_PROMPT");
                                break;
                            }
                        }
                        toolsComplianceDO.updateRow(toolsComplRow);
                    }
                    else {
                        TOOLS_LOGGER.log(Level.INFO,"{0}No Compliance Settings row found for customer : {1} ",new Object[]{sourceMethod, customerID});
                    }
                }
                
                // A single update call writes all modified rows held in the DataObject.
                SyMUtil.getPersistence().update(toolsComplianceDO);
            }
            
            // Tools without a stored row, for example all three on a new customer, are inserted
            // with the requested statuses. No status-3 guard applies here because there is no
            // stored value to keep.
            if (!yetToUpdateList.isEmpty()) {
            	DataObject dataObjectAdd = SyMUtil.getPersistence().constructDataObject();
                final Iterator itr = yetToUpdateList.listIterator();
                while (itr.hasNext()) {
                    final String disabledTool = (String)itr.next();
                    Row toolsComplRow = new Row("ToolsComplianceSettings");
                    switch (disabledTool) {
                        case "COMPUTER_RENAME":     {
                            toolsComplRow.set("CUSTOMER_ID", customerID);
                            toolsComplRow.set("DISABLED_TOOL", "COMPUTER_RENAME");
                            toolsComplRow.set("DISABLED_STATUS", Integer.valueOf(computerRenameStatus));
                            break;
                        }
                        case "FILE_MANAGER":     {
                            toolsComplRow.set("CUSTOMER_ID", customerID);
                            toolsComplRow.set("DISABLED_TOOL", "FILE_MANAGER");
                            toolsComplRow.set("DISABLED_STATUS", Integer.valueOf(fileManagerStatus));
                            break;
                        }
                        case "COMMAND_PROMPT":     {
                            toolsComplRow.set("CUSTOMER_ID", customerID);
                            toolsComplRow.set("DISABLED_TOOL", "COMMAND_PROMPT");
                            toolsComplRow.set("DISABLED_STATUS", Integer.valueOf(commandPromptStatus));
                            break;
                        } 
                    }
                    dataObjectAdd.addRow(toolsComplRow);
                }
                
                SyMUtil.getPersistence().add(dataObjectAdd);
            }
            updateStatus = true;
       
        }
        catch (DataAccessException | NumberFormatException ex) {
            TOOLS_LOGGER.log(Level.INFO, sourceMethod + "Exception while updating toolscompliance settings ", ex);
            updateStatus = false;
        }
        return updateStatus;
    }

    /**
     * Seeds the defaults FILE_MANAGER 0, COMMAND_PROMPT 0 and COMPUTER_RENAME 1 and passes them to
     * updateToolsComplianceSettings. With no stored rows, all three defaults are written. With
     * exactly two rows, stored FILE_MANAGER and COMMAND_PROMPT statuses replace their defaults so
     * they are kept, and a missing COMPUTER_RENAME row is added with status 1. Any other count
     * returns false without writing.
     */
    public Boolean insertDefaultToolsComplianceTableData(final Long customerID, final JSONArray toolsComplianceSettings) {
        final HashMap defaultToolsComplianceSettings = new HashMap();
        defaultToolsComplianceSettings.put("fileManagerStatus", "0");
        defaultToolsComplianceSettings.put("commandPromptStatus", "0");
        defaultToolsComplianceSettings.put("computerRenameStatus", "1");
        defaultToolsComplianceSettings.put("customerID", customerID);
        
        if (toolsComplianceSettings.length() == 0) {
            return this.updateToolsComplianceSettings(defaultToolsComplianceSettings);
        }
        if (toolsComplianceSettings.length() == 2) {
            String disabledStatus;
			for (int itr = 0; itr < toolsComplianceSettings.length(); ++itr) {
                final JSONObject jsonObj = (JSONObject)toolsComplianceSettings.get(itr);
                final String disabledTool = (String)jsonObj.get("DISABLED_TOOL");
                // toString accepts the status whether the JSON holds it as a number or a string,
                // because the hash is parsed later with Integer.valueOf.
                disabledStatus = jsonObj.get("DISABLED_STATUS").toString();
                switch (disabledTool) {
                    case "FILE_MANAGER":     {
                        defaultToolsComplianceSettings.replace("fileManagerStatus", disabledStatus);
                        break;
                    }
                    case "COMMAND_PROMPT":     {
                        defaultToolsComplianceSettings.replace("commandPromptStatus", disabledStatus);
                        break;
                    }
                }
            }
            return this.updateToolsComplianceSettings(defaultToolsComplianceSettings);
        }
        return false;
    }
    
    /**
     * Writes the default prompt settings for a new customer: prompts off for both tools, a timeout
     * of 30 and a message template with $user_name$ and $tool_name$ placeholders. Returns false if
     * updateToolsUserConfSettings reports failure or throws.
     */
    public boolean addUserConfSettingsForCustomer(final Long customerID) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "addUserConfSettingsForCustomer");
        Integer cmdPromptStatus = 0;
        Integer fmPromptStatus = 0;
        Integer promptTimeout = 30;
        String promptMessage = "$user_name$ wants to access your $tool_name$. Would you like to grant access?";
        Boolean updateStatus = false;
        try {
        	 HashMap userConfirmationHash = new HashMap();
             userConfirmationHash.put("cmdPromptStatus",cmdPromptStatus);
             userConfirmationHash.put("fmPromptStatus",fmPromptStatus);
             userConfirmationHash.put("promptTimeout", promptTimeout);
             userConfirmationHash.put("promptMessage",promptMessage);
             userConfirmationHash.put("customerID",customerID);
             updateStatus = updateToolsUserConfSettings(userConfirmationHash);
        }
         catch (Exception exp) {
            TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while adding user confirmation settings for customer", exp);
        }
        
        return updateStatus;
    }
    
   /**
    * Inserts or updates the FILE_MANAGER (TOOL_ID 12) and COMMAND_PROMPT (TOOL_ID 4) rows of
    * ToolsCommonSettings. Both get the same timeout and message, but each gets its own prompt
    * flag. Values are read through toString and parsed, so Integer and String inputs both work.
    * This parsing runs before the try, so a null or non-numeric value throws to the caller instead
    * of returning false.
    */
   public Boolean updateToolsUserConfSettings(final HashMap userConfHash) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "updateToolsUserConfSettings");
        Boolean updateStatus = false;
        final List toolsList = new ArrayList();
        toolsList.add("FILE_MANAGER");
        toolsList.add("COMMAND_PROMPT");
        final List yetToUpdateList = toolsList;
        
        final Long customerID = (Long) userConfHash.get("customerID");
        final Integer cmdPromptStatus = Integer.parseInt(userConfHash.get("cmdPromptStatus").toString());
        final Integer fmPromptStatus = Integer.parseInt(userConfHash.get("fmPromptStatus").toString());
        final Integer timeout = Integer.parseInt(userConfHash.get("promptTimeout").toString());
        final String message = (String)userConfHash.get("promptMessage");
        final DataObject toolsUserConfDO = this.getToolsUserConfDO(customerID);
        try {
            if (toolsUserConfDO != null && !toolsUserConfDO.isEmpty()) {
                // Rows with other tool ids are left untouched. Each matched id removes its tool
                // from the pending list so the tool is not inserted again below.
                final Iterator Itr = toolsUserConfDO.getRows("ToolsCommonSettings");
                while (Itr.hasNext()) {
                	Row toolsCommonSettingsRow = (Row) Itr.next();
                    if (toolsCommonSettingsRow != null) {
                        final Integer toolID = (Integer) toolsCommonSettingsRow.get("TOOL_ID");
                        switch (toolID) {
                            case 12:     {
                                toolsCommonSettingsRow.set("PROMPT_SETTINGS", fmPromptStatus);
                                toolsCommonSettingsRow.set("TIMEOUT", timeout);
                                toolsCommonSettingsRow.set("MESSAGE", message);
                                toolsUserConfDO.updateRow(toolsCommonSettingsRow);
                                yetToUpdateList.remove("FILE_MANAGER");
                                break;
                            }
                            case 4:     {
                                toolsCommonSettingsRow.set("PROMPT_SETTINGS", cmdPromptStatus);
                                toolsCommonSettingsRow.set("TIMEOUT", timeout);
                                toolsCommonSettingsRow.set("MESSAGE", message);
                                toolsUserConfDO.updateRow(toolsCommonSettingsRow);
                                yetToUpdateList.remove("COMMAND_PROMPT");
                                break;
                            }
                        }
                    }
                    else {
                        TOOLS_LOGGER.log(Level.INFO,"{0}No Tools confirmation Settings row found for customer : {1} ",new Object[]{sourceMethod, customerID});
                    }
                }
                SyMUtil.getPersistence().update(toolsUserConfDO);
            }
            // Inserts rows for tools that had none, using the same name-to-id mapping as the
            // update branch.
            if (!yetToUpdateList.isEmpty()) {
            	 DataObject dataObjectAdd = SyMUtil.getPersistence().constructDataObject();
                final Iterator itr = yetToUpdateList.listIterator();
                while (itr.hasNext()) {
                    final String disabledTool = (String)itr.next();
                    Row toolsCommonSettingsRow = new Row("ToolsCommonSettings");
                    switch (disabledTool) {
                        case "COMMAND_PROMPT":     {
                            toolsCommonSettingsRow.set("CUSTOMER_ID", customerID);
                            toolsCommonSettingsRow.set("TOOL_ID", Integer.valueOf(4));
                            toolsCommonSettingsRow.set("PROMPT_SETTINGS", cmdPromptStatus);
                            toolsCommonSettingsRow.set("TIMEOUT", timeout);
                            toolsCommonSettingsRow.set("MESSAGE", message);
                            break;
                        }
                        case "FILE_MANAGER":     {
                            toolsCommonSettingsRow.set("CUSTOMER_ID", customerID);
                            toolsCommonSettingsRow.set("TOOL_ID", Integer.valueOf(12));
                            toolsCommonSettingsRow.set("PROMPT_SETTINGS", fmPromptStatus);
                            toolsCommonSettingsRow.set("TIMEOUT", timeout);
                            toolsCommonSettingsRow.set("MESSAGE", message);
                            break;
                        }
                    }
                    dataObjectAdd.addRow(toolsCommonSettingsRow);
                }
                SyMUtil.getPersistence().add(dataObjectAdd);
            }
            updateStatus = true;
        }
        catch ( DataAccessException | NumberFormatException ex) {
            TOOLS_LOGGER.log(Level.INFO, sourceMethod + "Exception while updating toolsUserConfirmation settings ", ex);
        }
        
        return updateStatus;
    }
    
   /**
    * Counts rows by iterating the whole result set rather than with a SQL COUNT, so the cost grows
    * with the size of the result. On failure it returns the count reached so far. The data set and
    * the connection are closed in every case.
    */
   public int getTotalCount(final SelectQuery selectQuery) {
	   Connection con = null;
	   DataSet computerDataSet = null;
	   int recordCount = 0;
	   try {
		   con = RelationalAPI.getInstance().getConnection();
		   computerDataSet   = RelationalAPI.getInstance().executeQuery(selectQuery, con);
		   while (computerDataSet.next()) {
			   recordCount++;
		   }
	   }
     
		catch (Exception ex) {
			TOOLS_LOGGER.log(Level.WARNING,"Exception in getTotalCount",ex);
			return recordCount;
		}
		finally {
			if(computerDataSet != null)
			{
				try{ 
					computerDataSet.close();
				}
				catch(SQLException ex)
				{
					TOOLS_LOGGER.log(Level.WARNING,"Exception in  computerDataSet.close()",ex);
				}
				finally {
					TOOLS_LOGGER.log(Level.INFO,"Finally in toolsEventDataList.close()");
				}
			}            
			closeConnection(con);
		}
		return recordCount;
   }
   
   /**
    * Formats LAST_SUCCESSFUL_SCAN of the resource in the current user's time format, locale and
    * time zone. Returns "--" when there is no scan row or any step fails. If several rows match,
    * the last one iterated wins.
    */
   public static String getInvLastScanTime(final Long resourceId) {
	    String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getInvLastScanTime");
	    String scanTime = "--";
	   
	        try {
	        	Criteria criteria = new Criteria(new Column("InvClientScanStatus", "RESOURCE_ID"), resourceId, 0);
	        	 DataObject dobj = DataAccess.get("InvClientScanStatus", criteria);
	                Iterator itr = dobj.getRows("InvClientScanStatus");
	                 while (itr.hasNext()) {
	                     Row row = (Row) itr.next();
			             String dateFormat = DMUserHandler.getUserTimeFormat();
			         	 Locale locale = ApiFactoryProvider.getAuthUtilAccessAPI().getUserLocale();
			         	 TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
			         	scanTime = Utils.getTime((Long)row.get("LAST_SUCCESSFUL_SCAN"),dateFormat,locale,timeZone);
	                 }
	          
	        }
	        catch (Exception exp) {
	            TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while fetching inventory last scanning time", exp);
	        }
	    
	    return scanTime;
	}
   
   /**
    * Wraps ComputerDetails in a map with activeUsers, domainName, computerName, ipAddress, osName,
    * servicePack and osPlatform. Despite the throws clause, failures are logged and null is
    * returned.
    */
   public static Map getComputerDetails(final long resourceId) throws Exception {
       String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getComputerDetails");
       Map computerMap = null;
       try {
           final ComputerDetails computerDetails = new ComputerDetails(resourceId);
           computerMap = new HashMap();
           computerMap.put("activeUsers", computerDetails.getLoggedOnUsers());
           computerMap.put("domainName", computerDetails.getDomainName());
           computerMap.put("computerName", computerDetails.getComputerName());
           computerMap.put("ipAddress", computerDetails.getIPAddress());
           computerMap.put("osName", computerDetails.getOSName());
           computerMap.put("servicePack", computerDetails.getServicePack());
           computerMap.put("osPlatform", computerDetails.getOsPlatform());
       }
       catch (Exception ex) {
           TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while fetching computer details for resource ID", ex);
       }
       return computerMap;
   }
   
   /**
    * Acts only on RAP setups: inserts or updates the resource's ToolsActionStatus row with the
    * feature code and time. It then increments toolsStatusUpdateVersion so that polling clients
    * see a change through isChangeInStatus. On other editions nothing is written and the version
    * stays the same.
    */
   public void setToolsActionStatus(final Long resourceId, final Integer featureCode, final Long lastUpdateTime) {
       String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "setToolsActionStatus");
       try {
           if (CustomerInfoUtil.getInstance().isRAP()) {
               final DataObject toolsStatusDO = this.getToolsActionStatusDO(resourceId);
               if (toolsStatusDO.isEmpty()) {
            	   Row toolsStatusRow = new Row("ToolsActionStatus");
                   toolsStatusRow.set("RESOURCE_ID", resourceId);
                   toolsStatusRow.set("FEATURE_CODE", featureCode);
                   toolsStatusRow.set("LAST_UPDATED_TIME", lastUpdateTime);
                   toolsStatusDO.addRow(toolsStatusRow);
                   SyMUtil.getPersistence().add(toolsStatusDO);
                   TOOLS_LOGGER.log(Level.INFO, "setToolsActionStatus: ToolsActionStatus row inserted for resourceId : {0}, featureCode : {1}, lastUpdateTime : {2}", new Object[] { resourceId, featureCode, lastUpdateTime });
               }
               else {
            	   Row toolsStatusRow = toolsStatusDO.getRow("ToolsActionStatus");
                   if (toolsStatusRow != null) {
                       toolsStatusRow.set("FEATURE_CODE", featureCode);
                       toolsStatusRow.set("LAST_UPDATED_TIME", lastUpdateTime);
                       toolsStatusDO.updateRow(toolsStatusRow);
                       SyMUtil.getPersistence().update(toolsStatusDO);
                       TOOLS_LOGGER.log(Level.INFO, "setToolsActionStatus: ToolsActionStatus row updated for resourceId : {0}, featureCode : {1}, lastUpdateTime : {2}", new Object[] { resourceId, featureCode, lastUpdateTime });
                   }
               }
               // The version is incremented even when the existing DataObject yields no row to
               // update, because the increment sits outside both branches.
               ++this.toolsStatusUpdateVersion;
           }
       }
       catch (DataAccessException ex) {
           TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while updating tools tech param", ex);
       }
   }
   
   /**
    * Returns the resource's ToolsActionStatus rows, or null when the query fails.
    */
   private DataObject getToolsActionStatusDO(final Long resourceId) {
       String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getToolsActionStatusDO");
       DataObject toolsStatusDO = null;
       try {
           final Criteria criteria = new Criteria(Column.getColumn("ToolsActionStatus", "RESOURCE_ID"), (Object)resourceId, 0);
           toolsStatusDO = SyMUtil.getPersistence().get("ToolsActionStatus", criteria);
           return toolsStatusDO;
       }
       catch (DataAccessException ex) {
           TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while getting getToolsActionStatusDO", ex);
           return toolsStatusDO;
       }
   }
   
   /**
    * Compares a version string held by the client with the in-memory counter. Example: "3" against
    * a counter of 5 gives true, while "5" or "7" gives false. A null or empty string gives false.
    * A non-numeric string throws NumberFormatException to the caller.
    */
   public boolean isChangeInStatus(final String statusVersion) {
	   boolean isStatusChanged = false;
       if (statusVersion != null && !statusVersion.equals("")) {
           final int curVersion = Integer.parseInt(statusVersion);
           if (curVersion < this.toolsStatusUpdateVersion) {
               isStatusChanged = true;
           }
       }
       return isStatusChanged;
   }
   
   public int getUpdatedStatusVersion() {
       return this.toolsStatusUpdateVersion;
   }
   
   /**
    * Copies each entry into a JSON object and recurses when a value is itself a map, so nested
    * maps become nested objects. The String value type is not enforced at runtime, so other values
    * are put as they are.
    */
   public JSONObject getJsonFromMap(final Map<String, String> map) throws JSONException {
       final JSONObject jsonData = new JSONObject();
       for (final String key : map.keySet()) {
           Object value = map.get(key);
           if (value instanceof Map) {
               value = this.getJsonFromMap((Map<String, String>)value);
           }
           jsonData.put(key, value);
       }
       return jsonData;
   }
   
   /**
    * stringPropertyNames includes keys from the defaults chain and only entries whose key and
    * value are both strings. Other entries are skipped.
    */
   public JSONObject getJsonFromProperties(final Properties props) throws JSONException {
       final JSONObject jsonData = new JSONObject();
       for (final String key : props.stringPropertyNames()) {
           final String value = props.getProperty(key);
           jsonData.put(key, (Object)value);
       }
       return jsonData;
   }

   /**
    * Each list element is an Object[] whose first item is a filter DataObject. When taskID is set,
    * a FilterToTask row linking that filter's FILTER_ID to the task is added before the filter is
    * persisted; otherwise the filter is stored unlinked. Filters are added one at a time, so an
    * exception stops the loop and leaves the earlier filters stored.
    */
   public void updateFilterToTask(final Long taskID,final List filterDOList) {
       try {
           TOOLS_LOGGER.log(Level.INFO,"updateFilterToTask");
           for (int i = 0; i < filterDOList.size(); ++i) {
               final Object[] filterObj = (Object[]) filterDOList.get(i);
               final DataObject filterDO = (DataObject)filterObj[0];
               if (taskID != null) {
                   final Row filterRow = filterDO.getFirstRow("Filter");
                   final Row filterRelRow = new Row("FilterToTask");
                   filterRelRow.set("FILTER_ID", (Object)filterRow.get("FILTER_ID"));
                   filterRelRow.set("TASK_ID", (Object)taskID);
                   filterDO.addRow(filterRelRow);
               }
               TOOLS_LOGGER.log(Level.FINEST, "Going to add the filter object into DB: {0}", filterDO);
               SyMUtil.getPersistence().add(filterDO);
           }
       }
       catch (Exception ex) {
           TOOLS_LOGGER.log(Level.WARNING,"Exception occured in updateFilterToTask....",ex);
       }
   }

   /**
    * Rebuilds the task's filters from its FilterToTask data and turns each filter into resource
    * ids. It keeps the ids of the requested platform, then keeps only managed computers. Ids from
    * all filters are appended without removing duplicates, so a computer matched by two filters
    * appears twice. A null taskID gives an empty list, and a failure gives the ids gathered so
    * far.
    */
   public List getTargetListForTask(final Long taskID, final Long loginID, final Long customerID,final Integer platform) {
       List targetList = new ArrayList();
       try {
           if (taskID != null) {
               final JSONObject targetData = TargetGenerationUtil.getTargetData(taskID, "FilterToTask", "TASK_ID", true);
               final List filterDOList = PersistFilter.getInstance().getNewTargetDOList(targetData, loginID, "Computer");
               for (int i = 0; i < filterDOList.size(); ++i) {
                   final Object[] filterObj = (Object[])filterDOList.get(i);
                   final DataObject newFilterDO = (DataObject)filterObj[0];
                   List tempTargetList = TargetsUpdateUtilNew.getTargetResourceIdList(newFilterDO,1, customerID, platform);
                   tempTargetList = this.getTargetResourceListForPlatForm(tempTargetList,platform);
                   tempTargetList = TargetsUpdateUtilNew.filterResourceIdsWithManagedComputers(tempTargetList);
                   targetList.addAll(tempTargetList);
               }
               TOOLS_LOGGER.log(Level.INFO," targetList values for the task - {0}",targetList);
           }
       }
       catch (Exception ex) {
           TOOLS_LOGGER.log(Level.WARNING,"Exception occured in getTargetListForTask....",ex);
       }
       return targetList;
   }

   /**
    * Narrows a resource id list to Computer rows with the given OS_PLATFORM; platform 1 also
    * accepts OS_PLATFORM 0. The result follows the order of the query rows, not the input list. On
    * a data-access failure the list built so far is returned.
    */
   public List getTargetResourceListForPlatForm(final List resourceList,int platform) {
	    List resourceListForPlatForm = new ArrayList();
	    try {
	    	Object[] resList = resourceList.toArray();
	        SelectQuery query = new SelectQueryImpl(Table.getTable("Computer"));
	        query.addSelectColumn(Column.getColumn((String)null, "*"));
	        Criteria criteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resList, 8);
	        Criteria criteria1 = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(platform),0);
	        if (platform == 1) {
			      criteria1 = criteria1.or(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), new Integer(0), 0));
			 }
	        query.setCriteria(criteria.and(criteria1));
	        DataObject compDO = SyMUtil.getPersistence().get(query);
	        Iterator it = compDO.getRows("Computer");
	        while (it.hasNext()) {
	        	Row compRow = (Row) it.next();
	            resourceListForPlatForm.add(compRow.get("RESOURCE_ID"));
	        }
	        return resourceListForPlatForm;
	      }
	    catch (DataAccessException ex) {
	        Logger.getLogger(ToolsCommonUtil.class.getName()).log(Level.SEVERE, (String)null, (Throwable)ex);
	        return resourceListForPlatForm;
	      }
   }
   
   /**
    * Marks the task finished: COMPLETIONTIME becomes now. STATUS becomes SCHEDULED for Daily,
    * Weekly or Monthly repeats and COMPLETED otherwise, including the "Once" default of
    * getScheduleType. Does nothing when no TaskDetails row exists, and failures are only logged.
    */
   public void updateTaskToFinished(final Long taskID) {
       TOOLS_LOGGER.log(Level.INFO,"Entering ToolsCommonUtil : updateTaskToFinished() method fotr TaskId - {0}",taskID);
       try {
           final Column col = Column.getColumn("TaskDetails", "TASK_ID");
           final Criteria cri = new Criteria(col, (Object)taskID, 0);
           final DataObject dobj = SyMUtil.getPersistence().get("TaskDetails", cri);
           if (!dobj.isEmpty()) {
               final Row row = dobj.getRow("TaskDetails");
               row.set("COMPLETIONTIME", (Object)System.currentTimeMillis());
		 		String frequency = getScheduleType(taskID);
		       if(("Daily").equals(frequency) || ("Weekly").equals(frequency) || ("Monthly").equals(frequency))
			  {
			  	row.set("STATUS",  "SCHEDULED");
			  }
			    else
			   {
			 	 row.set("STATUS",  "COMPLETED");
			   }
               dobj.updateRow(row);
               synchronized (dobj) {
                   SyMUtil.getPersistence().update(dobj);
               }
           }
       }
       catch (Exception ex2) {
           TOOLS_LOGGER.log(Level.WARNING,"Caught exception while updating task details : ", ex2);
       }
       TOOLS_LOGGER.log(Level.INFO,"Exiting ToolsCommonUtil : updateTaskToFinished() method");
   }
   
   /**
    * Writes any STATUS string to the task's TaskDetails row without changing COMPLETIONTIME. A
    * missing row is skipped, and failures are only logged.
    */
   public void updateTaskStatus(final Long taskID, final String status) {
	    TOOLS_LOGGER.log(Level.INFO,"Entering ToolsCommonUtil : updateTaskStatus() method");
	    try {
	        final Column col = Column.getColumn("TaskDetails", "TASK_ID");
	        final Criteria cri = new Criteria(col, (Object)taskID, 0);
	        final DataObject dobj = SyMUtil.getPersistence().get("TaskDetails", cri);
	        if (!dobj.isEmpty()) {
	            final Row row = dobj.getRow("TaskDetails");
		        row.set("STATUS",  status);
	            dobj.updateRow(row);
	            synchronized (dobj) {
	                SyMUtil.getPersistence().update(dobj);
	            }
	        }
	    }
	    catch (Exception ex2) {
	    	 TOOLS_LOGGER.log(Level.WARNING,"Caught exception while updating task details : ", ex2);
	    }
   }
   
   /**
    * Returns REPEAT_FREQUENCY from the task's ScheduledTaskDetails row, or "Once" when the task
    * has no scheduled row. Query errors propagate as DataAccessException, while an error reading
    * the value is logged and leaves "Once".
    */
   public String getScheduleType(final Long taskID) throws DataAccessException {
       String repeatFrequency = "Once";
       final SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduledTaskDetails"));
       query.addSelectColumn(Column.getColumn((String)null, "*"));
       final Criteria criteria = new Criteria(Column.getColumn("ScheduledTaskDetails", "TASK_ID"), (Object)taskID, 0);
       query.setCriteria(criteria);
       final DataObject dobj = SyMUtil.getPersistence().get(query);
       if (dobj.containsTable("ScheduledTaskDetails")) {
           try {
              repeatFrequency = (String)dobj.getFirstValue("ScheduledTaskDetails", "REPEAT_FREQUENCY");
           }
           catch (Exception ex) {
        	   TOOLS_LOGGER.log(Level.WARNING,"{0} exception while getting schedule type for task : {1}",new Object[]{ex,taskID});
           }
       }
       return repeatFrequency;
   }
   
   /**
    * Like getScheduleType, but selects only two columns and returns null instead of "Once" when
    * anything fails. Errors are printed to standard error rather than to the tools log.
    */
   public String getTaskRepeatFrequency(final Long taskID) {
	        String repeatFrequency = null;
	        try {
	            final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("ScheduledTaskDetails"));
	            sq.addSelectColumn(Column.getColumn("ScheduledTaskDetails", "TASK_ID"));
	            sq.addSelectColumn(Column.getColumn("ScheduledTaskDetails", "REPEAT_FREQUENCY"));
	            final Criteria criteria = new Criteria(Column.getColumn("ScheduledTaskDetails", "TASK_ID"), (Object)taskID, 0);
	            sq.setCriteria(criteria);
	            final DataObject dobj = SyMUtil.getPersistence().get(sq);
	            repeatFrequency = (String)dobj.getFirstValue("ScheduledTaskDetails", "REPEAT_FREQUENCY");
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	        return repeatFrequency;
	    }
      
   /**
    * Returns 1 for users in RA_Full and 2 for users in RA_Limited; RA_Full wins when both apply.
    * Returns -1 when neither role matches or the check fails. getLicenseEditionDescription takes
    * these codes.
    */
   public int getRemoteAccessEditionType(Long loginId) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getRemoteAccessEditionType");
        int editionType = -1;
        try {
        	
        	  if (DMUserHandler.isUserInRole(loginId, "RA_Full")) {
        		  editionType = 1;
              }
              else if (DMUserHandler.isUserInRole(loginId, "RA_Limited")) {
            	  editionType = 2;
              }
           }
        catch (Exception ex) {
            TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while getting login ID", ex);
        }
        return editionType;
    }
    
    /**
     * Maps 1 to the professional edition label and 2 to the standard label. For -1 it falls back
     * to the license and gives the professional label only on a professional license. Any other
     * code, or -1 on any other license, returns "--".
     */
    public String getLicenseEditionDescription(final int editionType) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getLicenseEditionDescription");
        String editionDesc = "--";
        try {
            switch (editionType) {
                case 1: {
                    editionDesc = I18N.getMsg("dc.license.professional_edition", new Object[0]);
                    break;
                }
                case 2: {
                    editionDesc = I18N.getMsg("dc.license.standard_edition", new Object[0]);
                    break;
                }
                case -1: {
					if (LicenseProvider.getInstance().isProfessionalEdition()) {
						editionDesc = I18N.getMsg("dc.license.professional_edition", new Object[0]);
					}
					break;
                }
            }
        }
        catch (Exception ex) {
            TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while getting license edition", ex);
        }
        return editionDesc;
    }
    
   /**
    * Returns the managed-computer resource id as a string, creating rows when needed. If a managed
    * computer already exists, its id is returned with no writes. Otherwise the id comes from the
    * Resource table or from a newly added Resource row, and a managed-computer record is added or
    * updated with it. Returns null when a step after the first lookup throws.
    */
   public String addContainerResourceToManagedComputer(final String strComputer, final String strDomain, final Long custID) {
        String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "addContainerResourceToManagedComputer");
        String resourceId = null;
        final String uniqueValue = null;
        try {
           
        	Computer computerObj = new Computer(strComputer, strDomain, custID,
					uniqueValue, null);
        	
        	Long resIdLong = null;

    		// A failure in the managed lookup is logged and treated as not found, so the method
    		// goes on to create rows.
    		try {
    			resIdLong = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
    		} catch (Exception exp) {
    			TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while getting managed computer resource ",exp);
    		}

        	Boolean isADDomain = Boolean.FALSE;
			if (resIdLong == null) {
	            final Properties domainInfo = SoMHandler.getInstance().getDomainInfoForCustomer(strDomain, custID);
	            if (domainInfo != null) {
	                final Boolean isAD = (Boolean)domainInfo.get("IS_AD_DOMAIN");
	                TOOLS_LOGGER.log(Level.FINEST, "{0}isAD : {1}",new Object[]{sourceMethod, isAD});
	                if (isAD != null) {
	                    isADDomain = isAD;
	                    TOOLS_LOGGER.log(Level.FINEST, "{0}isADDomain : {1}",new Object[]{sourceMethod, isADDomain});
	                }
	            }
	            String resName = strComputer;
	            // On AD domains the stored NAME is cut to its first 15 characters, while FULL_NAME
	            // keeps the whole input; a 20-character name, for example, is stored as its first
	            // 15 characters. Other domains keep the full name.
	            if (isADDomain && resName.length() > 15) {
	                resName = strComputer.substring(0, 15);
	            }
	              
	        	// The Resource lookup uses the Computer object built from the full, untruncated
	        	// name.
	        	resIdLong = ResourceDataProvider.getResourceIDForSoMComputerFromDB(computerObj);
	        	
	        	TOOLS_LOGGER.log(Level.INFO,"{0}Resource id as obtained from Resource Table is {1}",new Object[]{sourceMethod, resIdLong});
	            if (resIdLong == null) {
	              
	            	Row resourceRow = new Row("Resource");
	                resourceRow.set("NAME", resName);
	                resourceRow.set("DOMAIN_NETBIOS_NAME", strDomain);
	                resourceRow.set("RESOURCE_TYPE", 1);
	                resourceRow.set("CUSTOMER_ID", custID);
	                
	                if (uniqueValue != null) {
	                    resourceRow.set("UNIQUE_VALUE", uniqueValue);
	                }
	                DataObject resDo = ResourceDataPopulator.addOrUpdateResourceRow(resourceRow);
	                resourceRow = resDo.getFirstRow("Resource");
	                resIdLong = (Long) resourceRow.get("RESOURCE_ID");
	            }
	            
	            // Describes the managed computer to add or update. MANAGED_STATUS and
	            // INSTALLATION_STATUS carry fixed codes, and INSTALLATION_STATUS is passed as a
	            // string.
	            Properties mcProps = new Properties();
                mcProps.put("CUSTOMER_ID", custID);
                mcProps.put("NAME", resName);
                mcProps.put("DOMAIN_NETBIOS_NAME", strDomain);
                mcProps.put("RESOURCE_ID", resIdLong);
                mcProps.put("FULL_NAME", strComputer);
                mcProps.put("ADDED_TIME", SyMUtil.getCurrentTime());
                mcProps.put("MANAGED_STATUS", 62);
                mcProps.put("INSTALLATION_STATUS", String.valueOf(21));
                mcProps.put("REMARKS", "--");
               
                SoMHandler.getInstance().addOrUpdateManagedComputer(mcProps);
			}
            
            resourceId = String.valueOf(resIdLong);
        }
        catch (Exception exp) {
            TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while adding resource", exp);
        }
        return resourceId;
    }
   
   /**
    * Reports whether every listed domain of the current customer has credentials. STATUS is "true"
    * only if every matched ManagedDomain row has HAS_CREDENTIALS true. DOMAIN_LIST is added only
    * when STATUS is "false" and lists each domain without credentials with its resource id. Names
    * not found in ManagedDomain are ignored, so no matches gives "true". The macosgroup and
    * linuxosgroup groups always count as having credentials.
    */
   public JSONObject getDomainsCredentialStatus(final List domainsList) {
	   String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "getDomainsCredentialStatus");
	   Connection conn = null;
	   DataSet computerDataSet = null;
	   boolean credStatus = true;
	   JSONObject domainStatusJson = new JSONObject();
	   JSONArray  emptyCredArr = new JSONArray();
	   try {
		   Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		   
		   SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedDomain"));
		   selectQuery.addSelectColumn(Column.getColumn("ManagedDomain", "RESOURCE_ID"));
		   selectQuery.addSelectColumn(Column.getColumn("ManagedDomain", "HAS_CREDENTIALS"));
		   selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
		   selectQuery.addJoin(new Join("ManagedDomain", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		   Criteria cri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
		   cri = cri.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainsList.toArray(), 8, false));
		   selectQuery.setCriteria(cri);
		   
		   conn = RelationalAPI.getInstance().getConnection();
		   computerDataSet   = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
		   
		   while (computerDataSet.next()) {
			   String domainName = (String)computerDataSet.getValue("DOMAIN_NETBIOS_NAME");
			   Boolean credObj    = (Boolean) computerDataSet.getValue("HAS_CREDENTIALS");
			   boolean hasCred = false;
			   if (domainName != null && (domainName.equals("macosgroup") || domainName.equals("linuxosgroup"))) {
				   hasCred = true;
			   }
			   else {
				   hasCred = credObj == null ? false : credObj.booleanValue();
			   }
			   
			   // Once one domain lacks credentials the flag stays false for the rest of the loop.
			   // Example: rows true, false, true give STATUS "false".
			   if (credStatus) {
				   credStatus = hasCred;
			   }
			   
			   if (!hasCred) {
				   Long resourceId = (Long)computerDataSet.getValue("RESOURCE_ID"); 
				   // A domain without a name or resource id still makes STATUS false but is left
				   // out of DOMAIN_LIST.
				   if (domainName != null && resourceId != null) {
					   JSONObject domainInfo = new JSONObject();
					   domainInfo.put("DOMAIN_NAME", domainName);
					   domainInfo.put("RESOURCE_ID", resourceId);
					   emptyCredArr.put(domainInfo);
				   }
			   }
		   }
		   
		   domainStatusJson.put("STATUS", String.valueOf(credStatus));
		   
		   if (!credStatus) {
			   domainStatusJson.put("DOMAIN_LIST", emptyCredArr);
		   }
	   }
     
		catch (QueryConstructionException | SQLException | JSONException ex) {
			// A failure before STATUS is put returns an empty object, so callers cannot rely on
			// the key being present.
			TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while checking domain credentials", ex);
		}
		finally {
			 if (computerDataSet != null) {
                 try {
                     computerDataSet.close();
                 } catch (SQLException ex) {
                     TOOLS_LOGGER.log(Level.SEVERE,sourceMethod + "Exception while closing computerDataSet", ex);
                 }
             }
			closeConnection(conn);
		}
		return domainStatusJson;
   }
   
   /**
    * Null-tolerant close used by the query helpers. Close errors are logged and not rethrown.
    */
   public void closeConnection(final Connection conn) {
	   String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "closeConnection");
       try {
           if (conn != null) {
               conn.close();
           }
       }
       catch (SQLException ex) {
           TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while closing DB connection", ex);
       }
   }

   /**
    * Replaces Long and Integer values with their decimal strings in place and returns the same
    * map. Other value types, including null, are left unchanged. Setting values through the entry
    * set leaves the key set unchanged, so the iteration does not fail.
    */
   public HashMap convertToString(HashMap convertDataHash) {
       Set<Map.Entry> entrySet = convertDataHash.entrySet();
       for (Map.Entry entry : entrySet) {
           Object valueObj = entry.getValue();
           if (!(valueObj instanceof Long) && !(valueObj instanceof Integer)) {
               continue;
           }
           entry.setValue(valueObj.toString());
       } 
       return convertDataHash;
   }

   /**
    * Hashtable overload that performs the same in-place conversion.
    */
   public Hashtable convertToString(Hashtable convertDataHash) {
       Set<Map.Entry> entrySet = convertDataHash.entrySet();
       for (Map.Entry entry : entrySet) {
           Object valueObj = entry.getValue();
           if (!(valueObj instanceof Long) && !(valueObj instanceof Integer)) {
               continue;
           }
           entry.setValue(valueObj.toString());
       } 
       return convertDataHash;
   }
   
   /**
    * Decides which port alert the system manager screen shows. The gateway port follows USE_SSL
    * and the web client port follows isHttpsMode; each takes the secure or plain port together
    * with its status. An in-use status (1) on the gateway, then on the web client, takes priority
    * and sets wsPortNumber. Only when neither is in use are blocked ports (status 2) collected.
    * Any failure becomes an internal-server-error DCAPIException.
    */
   public Map getSysMgrMessageDetails(final boolean isHttpsMode) throws DCAPIException {
       Map msgDetailsMap = new HashMap();
       try {        	
           Integer wsPortNumber = null;
           // Ports come from LiveConnectUtil and statuses from RDSUtil here, not from the fields
           // cached in this class.
           final int gwSecurePort = LiveConnectUtil.getInstance().getGatewaySecurePort();
           final int gwSecurePortStatus = RDSUtil.getInstance().getGatewaySecurePortStatus();
           final int gwInsecurePort = LiveConnectUtil.getInstance().getGatewayNonSecurePort();
           final int gwInsecurePortStatus = RDSUtil.getInstance().getGatewayNonSecurePortStatus();
           
           HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
           Integer useSSLInt        = (Integer) connDetailsHash.get("USE_SSL");

           boolean useSsl = false;
           if (useSSLInt != null) {
               useSsl = (useSSLInt == 0) ? false : true;
           }

           int gwPort, gwPortStatus;
           if (useSsl) {
               gwPort         = gwSecurePort;
               gwPortStatus   = gwSecurePortStatus;
           }
           else {
               gwPort         = gwInsecurePort;
               gwPortStatus   = gwInsecurePortStatus;
           }
           
           int wcPort, wcPortStatus;
           if (isHttpsMode) {
               wcPort         = gwSecurePort;
               wcPortStatus   = gwSecurePortStatus;
           }
           else {
               wcPort         = gwInsecurePort;
               wcPortStatus   = gwInsecurePortStatus;           	
           }
           
           boolean showPortInUseMsg = false;
           boolean showPortBlockMsg = false;
           final List<Integer> blockedPorts = new ArrayList<Integer>();
           if (gwPortStatus == 1) {
               showPortInUseMsg = true;
               wsPortNumber = gwPort;
           }
           else if (wcPortStatus == 1) {
               showPortInUseMsg = true;
               wsPortNumber = wcPort;
           }
           else {
               if (gwPortStatus == 2) {
                   blockedPorts.add(gwPort);
                   showPortBlockMsg = true;
               }
               // Skips the web client port when it is the same as the gateway port, so one blocked
               // port is not listed twice. Example: useSsl with HTTPS mode makes both the secure
               // port, and a blocked status adds it only once.
               if (wcPort != gwPort && wcPortStatus == 2) {
                   blockedPorts.add(wcPort);
                   showPortBlockMsg = true;
               }	
           }

           msgDetailsMap.put("blockedPorts", blockedPorts);
           msgDetailsMap.put("showPortInUseMsg", showPortInUseMsg);
           msgDetailsMap.put("showPortBlockMsg", showPortBlockMsg);
           msgDetailsMap.put("wsPortNumber", wsPortNumber);
           
           return msgDetailsMap;
       } catch (Exception e) {
           throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
       }
   }
  
   /**
    * Reduces getWSGatewayPortDetails to alert data. portInUse holds the secure port if its status
    * is in use, otherwise the plain port if that one is. portsBlocked lists the blocked ports that
    * matter: the secure port when SSL is used or the console runs HTTPS, and the plain port unless
    * both hold. A key is absent when nothing applies.
    */
   public Map<String, Object> getWSPortStatusDetails(final boolean isHttpsMode) {
       final Map<String, Object> statusDetailsMap = new HashMap<String, Object>();
       
       final Map<String, Object> wsPortDetails = this.getWSGatewayPortDetails();
       // These unboxing casts rely on getWSGatewayPortDetails always putting the port, status and
       // useSsl keys, including on its failure path.
       final int gwSecurePortStatus = (int)wsPortDetails.get("gwSecurePortStatus");
       final int gwInsecurePortStatus = (int)wsPortDetails.get("gwNonSecurePortStatus");
       final int gwSecurePort = (int)wsPortDetails.get("gwSecurePort");
       final int gwInsecurePort = (int)wsPortDetails.get("gwNonSecurePort");
       if (gwSecurePortStatus == GW_PORT_STATUS.PORT_IN_USE.ordinal()) {
           statusDetailsMap.put("portInUse", gwSecurePort);
       }
       else if (gwInsecurePortStatus == GW_PORT_STATUS.PORT_IN_USE.ordinal()) {
           statusDetailsMap.put("portInUse", gwInsecurePort);
       }
       
       final boolean useSsl = (boolean)wsPortDetails.get("useSsl");

       final List<Integer> blockedPorts = new ArrayList<Integer>();
       if (gwSecurePortStatus == GW_PORT_STATUS.PORT_BLOCKED.ordinal() && (useSsl || isHttpsMode)) {
           blockedPorts.add(gwSecurePort);
       }
       // Example: useSsl true with HTTPS mode true makes only the secure port relevant, so a
       // blocked plain port is not reported. With useSsl true but HTTP mode, both blocked ports
       // are reported.
       if (gwInsecurePortStatus == GW_PORT_STATUS.PORT_BLOCKED.ordinal() && !(useSsl && isHttpsMode)) {
           blockedPorts.add(gwInsecurePort);
       }
       if (!blockedPorts.isEmpty()) {
           statusDetailsMap.put("portsBlocked", blockedPorts);
       }
       
       return statusDetailsMap;
   }
   
   /**
    * Hides FT_TCP_PORT_REMOVAL only on fresh installs. On upgraded installs the message's current
    * visibility is left unchanged.
    */
   public void showOrHideFTPortRemovalMessage() {
       if (this.isBuildFreshlyInstalled()) {
           MessageProvider.getInstance().hideMessage("FT_TCP_PORT_REMOVAL");
       }
   }
   
   /**
    * Unhides RAP_ADDON_EXPIRY only on PMP or patch editions whose product license expires within
    * 30 days (2592000000 ms) or has already expired. A stored RAPaddonExpiryDate of "never" always
    * hides it. The date compared is the product expiry date in "yyyy MM dd" form, not the add-on
    * parameter.
    */
   public void showOrHideRAPAddonExpiryMessage() {
       final boolean isPMP = CustomerInfoUtil.getInstance().isPMPOrPatchEdition();
       final String addonExpiryDate = SyMUtil.getSyMParameterFromDB("RAPaddonExpiryDate");
       final boolean isLicenseExpires;
       if (addonExpiryDate.equalsIgnoreCase("never")) {
           isLicenseExpires = false;
       }
       else {
           isLicenseExpires = DateTimeUtil.dateInLong(LicenseProvider.getInstance().getProductExpiryDate(), "yyyy MM dd") - System.currentTimeMillis() <= 2592000000L;
       }
       if (isPMP && isLicenseExpires) {
           MessageProvider.getInstance().unhideMessage("RAP_ADDON_EXPIRY");
       }
       else {
           MessageProvider.getInstance().hideMessage("RAP_ADDON_EXPIRY");
       }
   }
   
   /**
    * Shows or hides WS_PORT_IN_USE and WS_PORT_BLOCK according to which keys
    * getWSPortStatusDetails returns, so each call applies the latest stored statuses.
    */
   public void showOrHideWSAlerts(final boolean isHttpsMode) {
       final Map<String, Object> wsPortStatusDetails = this.getWSPortStatusDetails(isHttpsMode);
       if (wsPortStatusDetails.containsKey("portInUse")) {
           MessageProvider.getInstance().unhideMessage("WS_PORT_IN_USE");
       }
       else {
           MessageProvider.getInstance().hideMessage("WS_PORT_IN_USE");
       }
       if (wsPortStatusDetails.containsKey("portsBlocked")) {
           MessageProvider.getInstance().unhideMessage("WS_PORT_BLOCK");
       }
       else {
           MessageProvider.getInstance().hideMessage("WS_PORT_BLOCK");
       }
   }
  
   
   /**
    * Unhides SCREEN_REC_STORAGE once used storage reaches 80% of the limit and hides it otherwise.
    * Example: a limit of 1000 gives a threshold of 800, so 800 used shows the alert and 799 hides
    * it. Zero or unknown usage hides it.
    */
   public void showOrHideScrRecMsg() throws Exception{
       boolean showMsg = false;
       DCRemoteAccessAPI dcRemoteAccessAPI = DCApiFactoryProvider.getDCRemoteAccessAPI();
       Long storageUsed= dcRemoteAccessAPI.getStorageUsed();
       Long storageLimit= dcRemoteAccessAPI.getTotalStorageSpace();
       TOOLS_LOGGER.log(Level.INFO, "Storage Used: {0}", String.valueOf(storageUsed));
       Float convertedStorageUsed=null;
       if(storageUsed!=null && storageUsed != 0){
           
           // The threshold is computed in long arithmetic before it becomes a float, so it is
           // rounded down: a limit of 999 gives 799, not 799.2.
           float threshold=(storageLimit*80)/100;
           if(storageUsed>=threshold){
               float percentage = ((float)storageUsed/(float)storageLimit*100f);
               TOOLS_LOGGER.log(Level.INFO, "Storage Used(in GB): {0} & percentage: {1}", new Object[]{String.valueOf(convertedStorageUsed),String.valueOf(percentage)});
               showMsg = true;
           }
       }               
           if(showMsg){
               MessageProvider.getInstance().unhideMessage("SCREEN_REC_STORAGE");
           }else{
               MessageProvider.getInstance().hideMessage("SCREEN_REC_STORAGE");
           }
          
       
   }
   /**
    * Checks every id and stops at the first one the login may not reach. A null or empty array
    * passes. An id string that is not a number throws NumberFormatException to the caller.
    */
   public boolean isAuthorizedRequest(final String[] idArray, final Long loginID) throws DataAccessException {
       if (idArray != null && idArray.length > 0) {
           for (final String resourceIdStr : idArray) {
               final boolean isValidReq = this.isAuthorizedRequest(Long.valueOf(resourceIdStr), loginID);
               if (!isValidReq) {
                   return Boolean.FALSE;
               }
           }
       }
       return Boolean.TRUE;
   }

   /**
    * Users who manage all computers pass for any resource id. Other users need SoMUserHandler to
    * confirm the computer is in their scope. Any exception denies access.
    */
   public boolean isAuthorizedRequest(final Long resourceID, final Long loginID){
       Boolean isValidReq = Boolean.TRUE;
       try {
           final boolean isallManaged = DMUserHandler.isUserManagingAllComputers(loginID);
           if (!isallManaged) {
            Boolean isValidResListAvailable = SoMUserHandler.isUserManagingComputer(loginID, resourceID);
               if (!isValidResListAvailable) {
                   isValidReq = Boolean.FALSE;
               }
           }
       }
       catch (Exception e) {
          TOOLS_LOGGER.log(Level.SEVERE,"ToolsCommonUtil::Exception in isAuthorizedRequest - ",e);
          isValidReq = Boolean.FALSE;
       }
       return isValidReq;
   }

   /**
    * Adds a recording check to the resource check: the current login name must match the logon
    * user of the remote session with that connection id. When the resource check denies access,
    * the recording lookup is skipped.
    */
   public boolean isAuthorizedRequest(final Long resourceID, final Long loginID, final Long connectionID){
       Boolean isValidReq = Boolean.TRUE;
       try {
           isValidReq = isAuthorizedRequest(resourceID, loginID);
           if (isValidReq) {
               final String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
               isValidReq = isAuthorizedUserForVideoFile(connectionID,userName);
           }
           else {
               isValidReq = Boolean.FALSE;
           }            
       }
       catch (Exception e) {
    	   TOOLS_LOGGER.log(Level.SEVERE,"ToolsCommonUtil::Exception in screen recording isAuthorizedRequest - ",e);
    	   isValidReq = Boolean.FALSE;
       }
       return isValidReq;
   }
	/**
	 * Looks the tool up in getDisabledToolsList for this customer and role; that call can write
	 * default compliance rows first. Every listed entry carries "true", so the result is true
	 * exactly when the tool is listed. An unlisted tool or a JSON error gives false.
	 */
	public boolean isDisabledTool(final Long customerId, final boolean isAdmin, final String tool) {
		 String sourceMethod = String.format("%s::%s - ", SOURCE_CLASS, "isDisabledTool");
	     boolean isToolDisabled = false;
	     try {
	    	 final JSONArray disableJSONArray = this.getDisabledToolsList(customerId, isAdmin);
	    	 for (int itr = 0; itr < disableJSONArray.length(); ++itr) {
	    		 final JSONObject jsonObj = (JSONObject)disableJSONArray.get(itr);
	    		 if (jsonObj.getString("DISABLED_TOOL").equals(tool)) {
	    			 String disabledToolVal = jsonObj.getString("DISABLED_STATUS");
	    			 isToolDisabled = Boolean.valueOf(disabledToolVal);
	    		 }
	    	 }
	     }
	     catch (JSONException ex) {
	    	 TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while checking for disabled tools", ex);
	     }
	     return isToolDisabled;
	}
	/**
	 * Parses the string in the current user's time zone and returns epoch milliseconds. Returns 0
	 * when parsing fails, which callers cannot tell apart from the epoch itself. A new formatter
	 * is built on each call, so no formatter state is shared between calls.
	 */
	public static long dateInLonginUserTimeZone(final String dateString,final String format) {
		long dateInLong = 0;
	    SimpleDateFormat formatter=new SimpleDateFormat(format);
	    TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
	    formatter.setTimeZone(timeZone);
	    Date date = null;
	    try {
	        date = formatter.parse(dateString);
	        dateInLong = date.getTime();
	    } catch (Exception e) {
	        e.printStackTrace();
	    } 
	    return dateInLong;
	}
	/**
	 * Returns true only when the resource id exists in the Resource table, read through the cached
	 * persistence, and the login manages it or manages all computers. Unlike isAuthorizedRequest,
	 * data-access errors are thrown rather than turned into false.
	 */
	public boolean validateResourceID(Long resourceID, Long loginID) throws DataAccessException {
		boolean isResourceAvailableInDataBase = false;
		boolean isResourceManagedByTech = true;
		boolean isAllCompManagedUser = DMUserHandler.isUserManagingAllComputers(loginID);
		
		DataObject dataObject = SyMUtil.getCachedPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, 0));
		if(!dataObject.isEmpty())
		{
			isResourceAvailableInDataBase = true;
		}
		
		if (!isAllCompManagedUser) {
			isResourceManagedByTech = SoMUserHandler.isUserManagingComputer(loginID, resourceID);
		}
		
		if (isResourceAvailableInDataBase && isResourceManagedByTech) {
			return true;
		}	
		return false;
	}
	/**
	 * A null connection id is let through. Otherwise access is granted only if an
	 * RCHistoryResource row pairs that connection id with the given logon user name. No such row,
	 * or a query failure, denies access.
	 */
	public Boolean isAuthorizedUserForVideoFile(final Long connectionID,final String userName) {
        Boolean isAuthorizedAccess = Boolean.TRUE;
        try {
            if (connectionID != null && !connectionID.equals("")) {
                 Criteria criteria    = new Criteria(Column.getColumn("RCHistoryResource", "CONNECTION_ID"), connectionID, 0);
                      criteria        = criteria.and(new Criteria(Column.getColumn("RCHistoryResource", "LOGON_USER_NAME"), userName, 0,Boolean.FALSE));
                 final DataObject rchistoryObj= SyMUtil.getPersistence().get("RCHistoryResource",criteria);
                 if (rchistoryObj != null && rchistoryObj.isEmpty()) {
                     isAuthorizedAccess = Boolean.FALSE;
                 }
            }
        }
        catch (Exception ex) {
            TOOLS_LOGGER.log(Level.SEVERE, "Exception while fetching isAuthorizedUserForVideoFile info", ex);
            isAuthorizedAccess = Boolean.FALSE;
        }
        return isAuthorizedAccess;
    }
	
	/**
	 * Loads the multiple-IP configuration into the static cache only while the cache is empty.
	 * Later calls return the same object, so configuration changes made after that are not picked
	 * up by this method.
	 */
	public JSONObject getCustomFQDNConfigured() {
	    	String sourceMethod = "ToolsCommonUtil::getCustomFQDNConfigured";
	    	try{
	    		if (AgentSettingsUtil.isMultipleIPConfigured() && mulIPConfiguredJSON.length() <= 0) {
			    	mulIPConfiguredJSON = AgentSettingsUtil.getMultipleIPConfigured();
			    	TOOLS_LOGGER.log(Level.INFO,"mulIPConfiguredJSON - {0}",mulIPConfiguredJSON.toString());
			    }
	    	}
	    	catch (Exception e){
	    		TOOLS_LOGGER.log(Level.SEVERE, sourceMethod + "Exception while checking getCustomFQDNConfigured",e);
	    	}
		    return mulIPConfiguredJSON;
	   }
	/**
	 * Ensures that each customer has a COMPRESS_PASS row. On non-MSP installs, if the default
	 * customer has none, the row is added and that result is returned at once. If the default
	 * customer already has one, the method goes on to the customer-id loop. Returns true once the
	 * loop over a non-null id array finishes, even if single inserts failed.
	 */
	public boolean populateCompressPassword() {
    	TOOLS_LOGGER.log(Level.INFO, "populateCompressPassword: Generating Compress Password For Users");
    	boolean status = false;
    	try {
			if(!CustomerInfoUtil.getInstance().isMSP()) {
				Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
				if(getCompressPassword(customerId) == null) {
					return addCompressPassword(customerId);
				}
			}
			Long cxIds[] = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
			if(cxIds != null) {
				for(Long customer : cxIds) {
					if(getCompressPassword(customer) == null) {
						addCompressPassword(customer);
					}
				}
				status = true;
			}
		} catch(Exception ex) {
				TOOLS_LOGGER.log(Level.SEVERE, "populateCompressPassword: Exception while populating compression password info", ex);
		}
    	return status;
	}
    /**
     * Adds one COMPRESS_PASS row for the customer with a random password from PersistenceUtil. It
     * does not check for an existing row, so callers test getCompressPassword first. Returns false
     * if the insert fails.
     */
    public boolean addCompressPassword(Long customerId) {
    	boolean status = false;
    	try {
    		
    		DataObject dataObjectAdd = SyMUtil.getPersistence().constructDataObject();
    		Row row = new Row("ToolsSecurityParams");
	    	row.set("CUSTOMER_ID", customerId);
	  		row.set("PARAM_NAME", "COMPRESS_PASS");
	  		row.set("PARAM_VALUE", PersistenceUtil.generateRandomPassword());
	  		dataObjectAdd.addRow(row);
    		SyMUtil.getPersistence().add(dataObjectAdd);
    		status = true;
    		TOOLS_LOGGER.log(Level.INFO, "addCompressPassword: Compress password added for customer: {0}",customerId);
    	} catch(Exception ex) {
    		TOOLS_LOGGER.log(Level.SEVERE, "addCompressPassword: Exception while updating compression password info",ex);
    	}
    	return status;
    }
    
    
    /**
     * Returns PARAM_VALUE of the customer's COMPRESS_PASS row, or null when there is none. Query
     * failures are thrown.
     */
    public String getCompressPassword(Long customerId) throws DataAccessException {

    	String pass = null;
    	
    	Criteria customerCriteria = new Criteria(new Column("ToolsSecurityParams", "CUSTOMER_ID"), customerId, 0);
		Criteria paramCriteria = new Criteria(new Column("ToolsSecurityParams", "PARAM_NAME"), "COMPRESS_PASS", 0);
		Criteria criteria = customerCriteria.and(paramCriteria);
	
		DataObject dataObjectSelect = SyMUtil.getPersistence().get("ToolsSecurityParams", criteria);
        if (!dataObjectSelect.isEmpty()) {
        	Row row = dataObjectSelect.getRow("ToolsSecurityParams");
        	pass = (String)row.get("PARAM_VALUE");
        }
        return pass;
    }
    /**
     * Inserts or updates the manufacturer, then builds inventory JSON for class id 20 keyed by
     * property id, holding model, RAM and manufacturer. It then inserts or updates the computer's
     * InvComputer row through InvComputerDataPopulator.
     */
    public void populateCompInvData(Properties resProps,Long computerResId) throws DataAccessException, SyMException, JSONException {
        TOOLS_LOGGER.log(Level.INFO,"Adding computer inventory data...");
        String manufacturerName = resProps.getProperty("MANUFACTURER_NAME");
        populateManufacturerData(manufacturerName);
        ArrayList columnsList = InvDBUtil.getInvTableColumnList(20);
        String deviceModel = resProps.getProperty("DEVICE_MODEL_NAME");
        String ramValue = resProps.getProperty("MEMORY");
        TOOLS_LOGGER.log(Level.INFO,"Device model name : {0}, Memory in bytes : {1}",new Object[]{deviceModel,ramValue});
        JSONObject compInvData = getInvDataJSON(20, deviceModel, ramValue); // 20 --> Computer Class ID
        int mfPropId = InvObject.getManufacturerPropertyID(20); // 20 --> Computer Class ID
        compInvData.put(String.valueOf(mfPropId), manufacturerName);
        
        DataObject invCompDO; 
        Row invCompRow;
        boolean isUpdate = false;
        
        invCompDO = DataAccess.get("InvComputer", new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), computerResId, 0)); // To get computer row from InvComputer table
        
        if (invCompDO.isEmpty()) {
            invCompRow = new Row("InvComputer");
            invCompRow.set("COMPUTER_ID", computerResId);
        }
        else {
            invCompRow = invCompDO.getFirstRow("InvComputer");
            isUpdate = true;
        }
        // createComputerRow fills the existing or new row from the JSON using the class's column
        // list. The isUpdate flag chosen above decides whether the DataObject is updated or added.
        InvComputerDataPopulator invComputerDataPopulator = new InvComputerDataPopulator(new ProcessedScanDataStore());
        invCompRow = invComputerDataPopulator.createComputerRow(compInvData, columnsList, invCompRow);
        if (isUpdate) {
            invCompDO.updateRow(invCompRow);
            SyMUtil.getPersistence().update(invCompDO);
        }
        else {
            invCompDO.addRow(invCompRow);
            SyMUtil.getPersistence().add(invCompDO);
        }
        
    }
    /**
     * Inserts or updates the InvManufacturer row found by name through InvManufacturerUtil,
     * refreshing DB_UPDATED_TIME on every call. A null name only logs a warning and writes
     * nothing.
     */
    private void populateManufacturerData(String manufacturerName) throws DataAccessException {
        if(manufacturerName != null)
        {
        	Criteria mfCri = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), manufacturerName, 0, false);
            DataObject mfDO = InvManufacturerUtil.getManufacturerDO(mfCri);
       		Row mfRow = mfDO.getRow("InvManufacturer");
       		boolean isUpdate = true;

       		if (mfRow == null) {
       		mfRow = new Row("InvManufacturer");
       		isUpdate = false;
       		}

       		mfRow.set("MANUFACTURER_NAME", manufacturerName);
       		mfRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
       		if (isUpdate) {
       			mfDO.updateRow(mfRow);
       			SyMUtil.getPersistence().update(mfDO);
       		}

       		else {
       			mfDO.addRow(mfRow);
       			SyMUtil.getPersistence().add(mfDO);
       		}
        	
        }
        else 
     	{
       		TOOLS_LOGGER.log(Level.WARNING,"Manufacturer name is null");
     	}
        
    }
    /**
     * Keys each value by the PROPERTY_ID that InvTableColumn gives the class's TOTAL_RAM_MEMORY
     * and MODEL columns. A column that is missing from that table leaves its value out.
     */
    private JSONObject getInvDataJSON(int classId, String deviceModel, String ramValue) throws DataAccessException, JSONException {
    	Iterator rowIter = getInvTableColumnRecords(classId, new String[]{"TOTAL_RAM_MEMORY", "MODEL"});
    	JSONObject compInvDataJson = new JSONObject();
    	while (rowIter.hasNext()) {
    		Row invTableRow = (Row) rowIter.next();
    		int propertyId = (int) invTableRow.get("PROPERTY_ID");
    		String columnName = (String) invTableRow.get("COLUMN_NAME");
    		if (columnName.equals("TOTAL_RAM_MEMORY")) {
    			compInvDataJson.put(String.valueOf(propertyId), ramValue);
    		}
    		else if (columnName.equals("MODEL")) {
    			compInvDataJson.put(String.valueOf(propertyId), deviceModel);
    		}
    	}
    	
    	    return compInvDataJson;
    	}
    /**
     * Filters InvTableColumn rows to the given class id and column names through the ReadOnlyDO
     * returned by InvDBUtil.
     */
    private Iterator getInvTableColumnRecords(int classId, String[] columns) throws DataAccessException {
    	ReadOnlyDO invTableColsDo = InvDBUtil.getInvTableColumnDO();
    	Criteria classIdCri = new Criteria(Column.getColumn("InvTableColumn", "CLASS_ID"), classId, 0);
    	Criteria colNameCri = new Criteria(Column.getColumn("InvTableColumn", "COLUMN_NAME"), columns, 8);
    	Criteria finalCri = classIdCri.and(colNameCri);
    	return invTableColsDo.getRows("InvTableColumn", finalCri);
    }
    /**
     * Writes one processor entry for the computer: hardware class 3, keyed by the property ids for
     * name, device id (fixed "CPU0") and manufacturer, and wrapped as a class id mapped to a
     * one-entry array. The populator is given the computer name, resource id and customer id
     * before populateHardwareData runs, and commitDataObject persists the result.
     */
    public void populateProcessorData(Properties resProps,Long computerResId) throws SyMException, JSONException {
        TOOLS_LOGGER.log(Level.INFO,"Adding processor details...");
        String computerName = resProps.getProperty("NAME");
        Long customerId = (Long) resProps.get("CUSTOMER_ID");
        String processorName = resProps.getProperty("PROCESSOR_NAME");
        String manufacturerName = resProps.getProperty("MANUFACTURER_NAME");
        
        int hwClassId = 3;
        int processorNameId = InvObject.getHWNamePropID(hwClassId);
        int processorDeviceID = InvObject.getDeviceIDPropID(hwClassId);
        int propertyId = InvObject.getManufacturerPropertyID(hwClassId);
        
        JSONObject hwDetailsJSON = new JSONObject();
        hwDetailsJSON.put(String.valueOf(processorNameId), processorName);
        hwDetailsJSON.put(String.valueOf(processorDeviceID), "CPU0");
        hwDetailsJSON.put(String.valueOf(propertyId), manufacturerName);
        
        JSONArray hwDetailsArr = new JSONArray();
        hwDetailsArr.put(hwDetailsJSON);
        
        JSONObject mainHwDetailsJSON = new JSONObject();
        mainHwDetailsJSON.put(String.valueOf(hwClassId), hwDetailsArr);
        
        InventoryBasePopulator inventoryBasePopulator = new InventoryBasePopulator(true);
        inventoryBasePopulator.getInventoryDataPopulator().updateComputerName(computerName);
        inventoryBasePopulator.getInventoryDataPopulator().updateResourceID(computerResId);
        inventoryBasePopulator.getInventoryDataPopulator().updateCustomerID(customerId);
        inventoryBasePopulator.getInventoryHardwareDataPopulator().populateHardwareData(mainHwDetailsJSON, false, false, computerResId);
        inventoryBasePopulator.getInventoryDataPopulator().commitDataObject();
    }
    /**
     * Exposes the static flag computed in the constructor through the instance.
     */
    public boolean isToolsLargeCustomer() {
        return isToolsLargeCustomer;
    }

    public boolean isLongPollingNeeded(){
        return isLongPollingNeeded;
    }

    /**
     * Builds a Row for the table from a map, using its keys as column names and skipping Boolean
     * values. A null map gives an empty row.
     */
    public Row convertMapToRow(Map<String,String> map,String tableName){
        Row mapAsRow = new Row(tableName);
        if(map==null){
            return mapAsRow;
        }

        for (Map.Entry<String,String> entry: map.entrySet())
        {
            Object obj = entry.getValue();
            if(obj instanceof Boolean){
                //Skipping Boolean columns from being set in row
                continue;
            }
            mapAsRow.set(entry.getKey(),obj);
        }
        return mapAsRow;
    }
    
    /**
     * Copies each column of the row into a new map. A null row gives an empty map.
     */
    public Map convertRowToMap(Row row){
    Map<String,Object> rowAsMap = new HashMap<>();
        if(row==null)
        {
            return rowAsMap;
        }
        for (Object column:row.getColumns())
        {
            Object columnValue = row.get((String)column);

            rowAsMap.put((String)column,columnValue);
        }
        return rowAsMap;
    }
    
    /**
     * Serialises the target map to JSON text inside a ConfigCollection and asks TargetUtil whether
     * the target is within the technician's scope. Any failure returns false.
     */
    public boolean validateScheduledTargetScope(Map targetHash,Long loginId){
    	boolean targetValid = false;
    	try{
    		ConfigCollection configCollection = new ConfigCollection();
    		configCollection.targetData = new JSONObject(targetHash).toString();
    		targetValid = TargetUtil.validateTargetforTechnicianScope(configCollection, loginId);
    	}catch(Exception ex){
    		TOOLS_LOGGER.log(Level.SEVERE,"Exception occurred while validating target scope",ex);
    	}
    	return targetValid;
    }
    
    /**
     * Treats the install as fresh when DCServerBuildHistory has no row matching the BUILD_TYPE
     * criterion. A lookup failure also returns true.
     */
    public Boolean isBuildFreshlyInstalled() {
        Boolean isFreshInstallation = true;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("DCServerBuildHistory", "BUILD_TYPE"), (Object) 1, 5);
            final DataObject buildHistoryDO = DataAccess.get("DCServerBuildHistory", criteria);
            Row buildHistoryRow = buildHistoryDO.getRow("DCServerBuildHistory");
            isFreshInstallation = (buildHistoryRow == null);
        }
        catch (final Exception ex) {
            TOOLS_LOGGER.log(Level.SEVERE, "Caught exception while retrieving DCSERVERBUILDHISTORY from DB.", ex);
        }
        return isFreshInstallation;
    }
    
    public String renameFilePathExtension(String filePath, String newExtension){
        String renamedFilePath = "";
        if(filePath == null){
            return renamedFilePath;
        }
        // The last dot in the file name is used, and newExtension must include its own dot.
        // Example: "logs/report.old" with ".txt" becomes "logs/report.txt". A file name without a
        // dot gives an empty string, not the original path.
        int extensionIndex = filePath.lastIndexOf(".");
        // The separator check rejects a dot that sits in a directory name, so "dir.v2/readme"
        // gives an empty string rather than "dir" plus the new extension.
        if(extensionIndex == -1 || extensionIndex < Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'))){
            return renamedFilePath;
        }
        renamedFilePath = filePath.substring(0, extensionIndex) + newExtension;
        return renamedFilePath;
    }
    
    /**
     * Returns IS_AD_DOMAIN of the managed domain the resource belongs to. Returns false when there
     * is no such row, the value is null, or any step fails.
     */
    public boolean isDomainComputer(Long resourceId) {
    	boolean isADDomain = false;
    	DataObject managedDomainDO = null;
    	try {
    		managedDomainDO = getManagedDomainDO(resourceId);
    		TOOLS_LOGGER.log(Level.FINE,"DataObject - Managed Domain : {0}",managedDomainDO);
    		Row managedDomainRow = managedDomainDO.getRow("ManagedDomain");
            if(managedDomainRow!=null)
            {
            	Boolean isAD = (Boolean) managedDomainRow.get("IS_AD_DOMAIN");
                isADDomain = isAD == null ? false : isAD.booleanValue(); 
            }
			TOOLS_LOGGER.log(Level.INFO,"IS_AD_DOMAIN for the resource {0} is : {1}",new Object[]{ resourceId, isADDomain});
			return isADDomain;
		} catch (Exception e) {
			return false;
		}
    }
    
    /**
     * Joins Resource to itself, matching the computer's DOMAIN_NETBIOS_NAME to the domain
     * resource's NAME (aliased ResourceDomain). It then joins ManagedDomain on that domain's
     * RESOURCE_ID and selects all columns for the one computer.
     */
    public DataObject getManagedDomainDO(Long resourceId) throws SyMException, DataAccessException, Exception {
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
		query.addJoin(new Join("Resource", "Resource", new String[] { "DOMAIN_NETBIOS_NAME" }, new String[] { "NAME" }, "Resource", "ResourceDomain", 2));
		query.addJoin(new Join("Resource", "ManagedDomain", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, "ResourceDomain", "ManagedDomain", 2));	
		
		query.addSelectColumn(Column.getColumn((String)null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0));								
		DataObject dobj = SyMUtil.getPersistence().get(query);
		return dobj;
	}
    
    /**
     * Inserts or updates the customer's CHAT_HISTORY value with the given day count stored as a
     * string. A data-access failure is rethrown as RuntimeException.
     */
    public void updateToolsChatHistorySettings(final String noOfDays, final Long customerID) {
        final String sourceMethod = String.format("%s::%s - ", ToolsCommonUtil.SOURCE_CLASS, "getToolsTechParamsDO");
    	TOOLS_LOGGER.log(Level.INFO, "Entering updateToolsChatHistorySettings");
    	DataObject toolschatHistoryDO = null;
 
    	try {
    		final Criteria criteria = new Criteria(Column.getColumn("ToolsHistorySettings", "CUSTOMER_ID"), customerID, 0);
    		toolschatHistoryDO = SyMUtil.getPersistence().get("ToolsHistorySettings", criteria);
    		if (toolschatHistoryDO.isEmpty()) {
    		Row toolsHistorySettings = new Row("ToolsHistorySettings");
    		toolsHistorySettings.set("CUSTOMER_ID", customerID);
    		toolsHistorySettings.set("CHAT_HISTORY", noOfDays);
    		toolschatHistoryDO.addRow(toolsHistorySettings);
    		SyMUtil.getPersistence().add(toolschatHistoryDO);


    		} else {
    		Row toolsHistorySettingsRow = toolschatHistoryDO.getRow("ToolsHistorySettings");
    		if (toolsHistorySettingsRow != null) {
    		toolsHistorySettingsRow.set("CHAT_HISTORY", noOfDays);
    		toolschatHistoryDO.updateRow(toolsHistorySettingsRow);
    		SyMUtil.getPersistence().update(toolschatHistoryDO);
    		}

    		}
    		}catch (DataAccessException e) {
    		TOOLS_LOGGER.log(Level.SEVERE, "Caught exception while updating ToolsHistorySettings into DB.", e);
    		throw new RuntimeException(e);
    		}

    		}
    
    /**
     * Reads CHAT_HISTORY for the customer. When no row exists it first stores "30" and returns it,
     * so a read can insert a row. Failures are rethrown unchecked despite the DataAccessException
     * clause.
     */
    public String getToolsChatHistorySettings(final Long customerID) throws DataAccessException {

    	try {
    		TOOLS_LOGGER.log(Level.INFO, "Entering getToolsChatHistorySettings");
    		DataObject toolschatHistoryDO = null;
    		String noofDays ="30";
    		final Criteria criteria = new Criteria(Column.getColumn("ToolsHistorySettings", "CUSTOMER_ID"), customerID, 0);
    		toolschatHistoryDO = SyMUtil.getPersistence().get("ToolsHistorySettings", criteria);
    		if (toolschatHistoryDO.isEmpty()) {
    		Row toolsHistorySettings = new Row("ToolsHistorySettings");
    		toolsHistorySettings.set("CUSTOMER_ID", customerID);
    		toolsHistorySettings.set("CHAT_HISTORY", noofDays);
    		toolschatHistoryDO.addRow(toolsHistorySettings);
    		SyMUtil.getPersistence().add(toolschatHistoryDO);


    		} else {
    		Row toolsHistorySettingsRow = toolschatHistoryDO.getRow("ToolsHistorySettings");
    		 // An existing row with a null CHAT_HISTORY returns null, not the "30" default.
    		 noofDays = (String) toolsHistorySettingsRow.get("CHAT_HISTORY");
    		}
    		return noofDays;
    		}
    		catch (DataAccessException e) {
    		TOOLS_LOGGER.log(Level.SEVERE, "Caught exception while updating ToolsHistorySettings into DB.", e);
    		throw new RuntimeException(e);
    		}

    		}
    /**
     * Fills smProps with the gateway and web-client port numbers, status names, status codes,
     * useSsl and, for MSP, natPort. The gateway side follows USE_SSL, where only 1 counts as true,
     * and the web client side follows isHttpsMode; when the two agree they share one port. Any
     * failure is thrown as an internal-server-error DCAPIException.
     */
    public void getPortDetails(boolean isHttpsMode, Properties smProps) throws DCAPIException {
    	String natPort = null;
        boolean isMsp = false;
        Properties settingsProps = new Properties();
        int gwSslPort = 0;
        int gwNonSslPort= 0;
        String sourceMethod = "ToolsCommonUtil::getPortDetails - ";
		try {
			// Ports are read again from the web server settings here rather than taken from the
			// fields cached at construction, so a changed setting is picked up.
			Properties webSettingsProps = WebServerUtil.getWebServerSettings(false);
			gwSslPort = Integer.valueOf(webSettingsProps.getProperty("wss.port"));
			gwNonSslPort = Integer.valueOf(webSettingsProps.getProperty("ws.port"));
			settingsProps.setProperty(ToolsCommonUtil.WSConstants.GW_SECURE_PORT, String.valueOf(gwSslPort));
			 settingsProps.setProperty(ToolsCommonUtil.WSConstants.GW_INSECURE_PORT, String.valueOf(gwNonSslPort));
			// Status codes come from RDSUtil here, while getWSGatewayPortDetails reads them
			// through this class's own getters.
			int gwSslPortStatus = RDSUtil.getInstance().getGatewaySecurePortStatus();
			settingsProps.setProperty(ToolsCommonUtil.WSConstants.GW_SECURE_PORT_STATUS, RDSUtil.getInstance().getGatewayPortStatusString(gwSslPortStatus));
			settingsProps.setProperty("gwSecurePortCode",Integer.toString(gwSslPortStatus));
			int gwNonSslPortStatus = RDSUtil.getInstance().getGatewayNonSecurePortStatus();
			settingsProps.setProperty(ToolsCommonUtil.WSConstants.GW_INSECURE_PORT_STATUS, RDSUtil.getInstance().getGatewayPortStatusString(gwNonSslPortStatus));
			settingsProps.setProperty("gwNonSecurePortCode",Integer.toString(gwNonSslPortStatus));
			final HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
            final Integer useSslInt = (Integer)connDetailsHash.get("USE_SSL");
            boolean useSsl = false;
            if (useSslInt != null && useSslInt == 1) {
            	useSsl = true;
            }
            settingsProps.setProperty(ToolsCommonUtil.WSConstants.USE_SSL, Boolean.toString(useSsl));
            
            isMsp = CustomerInfoUtil.getInstance().isMSP();           
            
            String gatewayPort = null;
           String webClientPort = null;
            String gwPortStatus = null;
            String webClientPortStatus = null;
            String gwStatusCode = null;
            String wcStatusCode = null;
            
            String gatewaySecurePort = settingsProps.getProperty(ToolsCommonUtil.WSConstants.GW_SECURE_PORT);
            String gatewayNonSecurePort = settingsProps.getProperty(ToolsCommonUtil.WSConstants.GW_INSECURE_PORT);
            
            // Example: useSsl true with HTTPS mode gives both sides the secure port. useSsl true
            // with HTTP mode gives the gateway the secure port and the web client the plain port,
            // each with its own status.
            if (useSsl && isHttpsMode) {
            	webClientPort = gatewaySecurePort;
            	gatewayPort = gatewaySecurePort;
            	webClientPortStatus = settingsProps.getProperty(ToolsCommonUtil.WSConstants.GW_SECURE_PORT_STATUS);
            	gwPortStatus = settingsProps.getProperty(ToolsCommonUtil.WSConstants.GW_SECURE_PORT_STATUS);
            	gwStatusCode = settingsProps.getProperty("gwSecurePortCode");
            	wcStatusCode = settingsProps.getProperty("gwSecurePortCode");
            }
            else if (!useSsl && !isHttpsMode) {
            	webClientPort = gatewayNonSecurePort;
            	gatewayPort = gatewayNonSecurePort;
            	webClientPortStatus = settingsProps.getProperty(ToolsCommonUtil.WSConstants.GW_INSECURE_PORT_STATUS);
            	gwPortStatus = settingsProps.getProperty(ToolsCommonUtil.WSConstants.GW_INSECURE_PORT_STATUS);
            	gwStatusCode = settingsProps.getProperty("gwNonSecurePortCode");
            	wcStatusCode = settingsProps.getProperty("gwNonSecurePortCode");
            }
            else if (useSsl) { //Gateway supports only SSL port
            	gatewayPort = gatewaySecurePort;
            	webClientPort = gatewayNonSecurePort;
            	gwPortStatus = settingsProps.getProperty(ToolsCommonUtil.WSConstants.GW_SECURE_PORT_STATUS);
            	webClientPortStatus = settingsProps.getProperty(ToolsCommonUtil.WSConstants.GW_INSECURE_PORT_STATUS);
            	gwStatusCode = settingsProps.getProperty("gwSecurePortCode");
            	wcStatusCode = settingsProps.getProperty("gwNonSecurePortCode");
            }
            else { //Gateway supports only nonSSL port
            	gatewayPort = gatewayNonSecurePort;
            	webClientPort = gatewaySecurePort;
            	gwPortStatus = settingsProps.getProperty(ToolsCommonUtil.WSConstants.GW_INSECURE_PORT_STATUS);
            	webClientPortStatus = settingsProps.getProperty(ToolsCommonUtil.WSConstants.GW_SECURE_PORT_STATUS);
            	gwStatusCode = settingsProps.getProperty("gwNonSecurePortCode");
            	wcStatusCode = settingsProps.getProperty("gwSecurePortCode");
            }
          
            /*
             * NAT value is set only if its msp and ws connecting on ssl port or 
             * web server is on https mode.
             */
            if (isMsp && (isHttpsMode || useSsl)) {
            	 natPort =ToolsGatewayUtil.getInstance().getNatToolsGatewayPort();	
                if (natPort != null) {
                	smProps.put("natPort",natPort);
                }
            }

            if (gatewayPort != null){
            	smProps.setProperty("gatewayPort", gatewayPort);
            }
            smProps.setProperty("webClientPort", webClientPort);
            smProps.setProperty("gatewayPortStatus", gwPortStatus);
            smProps.setProperty("webClientPortStatus", webClientPortStatus);
            smProps.setProperty("gwStatusCode", gwStatusCode);
            smProps.setProperty("wcStatusCode", wcStatusCode);
            smProps.setProperty("useSsl", String.valueOf(useSsl));
		} catch (Exception e) {
			TOOLS_LOGGER.log(Level.WARNING,"{0} Exception occurred",sourceMethod);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
			}
    }
    
   
}
