/*
 * Serves the on-premise remote-control API. Each method takes already-parsed request values and
 * passes the work to singleton helpers (RDSHandler, RDSUtil, RDSChatHandler, ScreenRecordingUtil,
 * ToolsCommonUtil), to database queries or to the web server settings, then returns a plain Map or
 * a JAX-RS Response. Nearly every failure is logged and rethrown as a DCAPIException with
 * INTERNAL_SERVER_ERROR, so callers mostly see one error shape. Password checks branch on the
 * domain name: a real domain goes to the directory provider after a domain lookup query, while "-"
 * compares against the salted hash stored for the account. Screen recordings take three calls in
 * order: extractRDSScreenRecVideoFile starts the extraction, getExtractionStatus reports its
 * state, and downloadExtractedVideoFile streams the temp file and deletes it afterwards.
 */
package com.me.dcop.tools.remotecontrol.api.v1.service;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.DCCredentialManager;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.medc.MEDCTrackerRDSImpl;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.tools.RDSChatHandler;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsArchiveUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.tools.remotecontrol.api.v1.core.RDSHandler;
import com.me.dc.tools.remotecontrol.api.v1.service.RDSService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.galderel.server.tools.ScreenRecordingUtil;
import com.me.galderel.start.util.DCWebServerUtil;
import com.me.dcop.tools.factory.RDSOnPremiseInterface;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.winaccess.ADAccessProvider;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;
import com.me.ems.onpremise.common.api.v1.service.CommonOnpremiseService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends RDSService and fulfils RDSOnPremiseInterface. It holds no instance fields, so every
 * method works only from its arguments, the static loggers and the singleton helpers it calls.
 */
public class RDSOnPremiseService extends RDSService implements RDSOnPremiseInterface {
    
    /**
     * Simple class name, passed to SyMLogger.error as the source-class tag and used as the prefix
     * of sourceMethod strings.
     */
    private static String sourceClass = RDSOnPremiseService.class.getSimpleName();
    /**
     * Named logger "RDSLogger" rather than one per class, so these messages go to the same logger
     * as any other code that asks for that name.
     */
    private static final Logger LOGGER = Logger.getLogger("RDSLogger");
	
	@Override
	public Map<String, Object> getConnectionDetails(Long resourceId, String protocol, String userName,
			String clientIP, Long loginId, String isAlreadyConnectTech, String sdpTicketId,
			boolean forceViewOnly, HttpServletRequest servletRequest) throws DCAPIException {
	    // Builds a prefix such as "RDSOnPremiseService::getConnectionDetails - ", which the log
	    // calls below fill in as their {0} argument.
	    String sourceMethod = String.format("%s::%s - ", sourceClass,"getConnectionDetails");
        try {
		    LOGGER.log(Level.INFO, "{0}################### Get RDS connection details ################", sourceMethod);
			// Account ID comes from the auth access API, not from the caller. It is passed to
			// getRdsConnection next to the caller-given loginId.
			Long accountId = ApiFactoryProvider.getAuthUtilAccessAPI().getAccountID();
			LOGGER.log(Level.INFO, "{0} -> Viewing Desktop starts for UserName : {1}", new Object[] {sourceMethod, userName});
			LOGGER.log(Level.FINE, "Resource ID : {0}, client IP {1}", new Object[] { resourceId, clientIP });
			// The handler builds the whole connection map. This method only adds keys to it, so it
			// relies on getting back a map that accepts put calls.
			Map<String, Object> connDetailsMap = RDSHandler.getInstance().getRdsConnection(resourceId, loginId, accountId, protocol, userName,
					isAlreadyConnectTech, clientIP, forceViewOnly);
			// Ticket-related keys are added only when a ticket ID is given. Without one, the map
			// has neither sdpTicketID nor isWorklogSupported.
			if(sdpTicketId != null) {
				connDetailsMap.put("sdpTicketID", sdpTicketId);
			    Properties props = SolutionUtil.getInstance().getServerSettings("HelpDesk");
			    // When no HelpDesk settings exist, the ticket ID is still added, but
			    // isWorklogSupported is left out rather than set to false.
			    if(props!=null){
			        Boolean isEnabled = (Boolean) props.get("IS_ENABLED");
			        Boolean sdpRDSEnabled = SolutionUtil.getInstance().isRDSIntegrationMode();
			        // Worklog support needs both the HelpDesk IS_ENABLED flag and RDS integration
			        // mode. For example, IS_ENABLED true with integration mode false gives FALSE.
			        if(isEnabled && sdpRDSEnabled) {
			        	connDetailsMap.put("isWorklogSupported", Boolean.TRUE);	
			        } else {
			        	connDetailsMap.put("isWorklogSupported", Boolean.FALSE);
			        }
			    }
			}
			// Added on every successful path, so it replaces any loginID key the handler may have
			// put in the map.
			connDetailsMap.put("loginID",loginId);
			return connDetailsMap;
		}
		catch (Exception e)	
        {
			// Any failure, including one from the handler, becomes the generic internal-error
			// DCAPIException. The stack trace goes to standard error, not to the RDS logger.
			e.printStackTrace();
			throw new DCAPIException(Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
	}
	
	@Override
	public Map<String, Object> getChatStatus(String userName, Long userId, String techSessionId)
			throws DCAPIException {
		// The result always has exactly one key, chatStatusInfo. Its value is either a JSONArray
		// or a one-entry map, so callers must check which type they got.
		Map<String, Object> rdsChatStatus = new HashMap<>();
		try{
			// Status snapshot from the chat handler. Only its "To_be_Start" entry is read here.
			HashMap chatFullHash = RDSChatHandler.getInstance().getRDSChatStatusForThread();
				HashMap toBeStartHash = (HashMap) chatFullHash.get("To_be_Start");
				JSONArray jsonArray = null;
				// Pending entries take priority. When any exist, the array built for this user
				// name and tech session is returned and the running-thread check is skipped.
				if (toBeStartHash != null && !toBeStartHash.isEmpty()) {
					jsonArray = RDSChatHandler.getInstance().getJSONForToBeStartHash(toBeStartHash, userName, techSessionId);
					rdsChatStatus.put("chatStatusInfo", jsonArray);
				} else{
					// With nothing pending, the result reports whether this technician's session
					// already has a chat thread, under the key chatThreadStatus.
					boolean isChatThreadRunningForTech = RDSChatHandler.getInstance().isTechAlreadyInitRDSChat(userId, techSessionId);
					Map<String, Object> chatThreadStatusMap = new HashMap<>();
					chatThreadStatusMap.put("chatThreadStatus", isChatThreadRunningForTech);
					rdsChatStatus.put("chatStatusInfo", chatThreadStatusMap);
				}
		return rdsChatStatus;
		}catch (Exception exp){
			LOGGER.log(Level.SEVERE, "Exception while checking RDS chat status", exp);
			 throw new DCAPIException(Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
		}
	}

    @Override
    public Map validatePassword(Map paramsMap) throws DCAPIException {
        Map resMap = new HashMap();
        try {
            // Decodes the Base64 text with the platform default charset. For example, "YWJj"
            // becomes "abc".
            String password = new String(Base64.getDecoder().decode(paramsMap.get("encodedPassword").toString()));
            String loginName = paramsMap.get("loginName").toString();
            String domainName = paramsMap.get("domainName").toString();
            Boolean isValid = Boolean.FALSE;
            // "-" in any letter case marks a local account; any other value is taken as a domain
            // NetBIOS name. For example, "CORP" goes to validateADUser and "-" goes to
            // validateDCUser.
            if(domainName != null && !domainName.equalsIgnoreCase("-")) {
                isValid = validateADUser(loginName, domainName, password);
            }else {
                isValid = validateDCUser(loginName, password);
            }
            // Both helpers catch their own exceptions, so FALSE here covers a wrong password as
            // well as a failed lookup.
            resMap.put("isValid", isValid);
            return resMap;
        } catch (Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "validatePassword", "validatePassword : Exception occoured in validatePassword()....", e);
            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
    }
    
    /**
     * Returns TRUE only when the directory provider returns error code 0. An unknown domain or any
     * exception gives FALSE, so callers cannot tell those cases apart.
     */
    public Boolean validateADUser(String loginName, String domainName, String password) {
        Boolean isValid = Boolean.FALSE;
        try {
            // Finds the domain by NetBIOS name through getDomainInfoDataObject. The result has
            // resource rows, domain rows and optional config rows.
            DataObject domainDo = getDomainInfoDataObject(domainName);
            // When no domain rows match, the directory provider is never called and the result
            // stays FALSE.
            if(!domainDo.isEmpty()){
                Row domainRow = domainDo.getFirstRow("ManagedDomain");
                String adDomainName = (String) domainRow.get("AD_DOMAIN_NAME");
                String dcName       = (String) domainRow.get("DC_NAME");
                // These defaults, non-SSL and port 0, are used when the LEFT JOIN brought no
                // config row. They are passed to the provider unchanged.
                Boolean isSSL = false;
                int portNo    = 0;
                if (domainDo.containsTable("ManagedDomainConfig"))
                {
                    // When a config row exists, its USE_SSL and PORT_NO values replace the
                    // defaults.
                    Row domainConfRow = domainDo.getFirstRow("ManagedDomainConfig");
                    if (domainConfRow != null)
                    {
                        isSSL = (Boolean) domainConfRow.get("USE_SSL");
                        portNo = (Integer) domainConfRow.get("PORT_NO");
                    }
                }
                // Only zero versus nonzero is checked. Any nonzero code counts as a failure,
                // whatever it means.
                int errorcode = ADAccessProvider.getInstance().validatePasswordWithErrorCode(domainName, adDomainName, dcName, loginName, password, isSSL, portNo);
                if(errorcode == 0) {
                    isValid = Boolean.TRUE;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating domain "+domainName, ex);
        }
        return isValid;
    }
    
    /**
     * Hashes the given password again with the account's own stored salt and algorithm, then
     * compares the result with the stored hash. The stored value is never decrypted.
     */
    public Boolean validateDCUser(String loginName, String password) {
        Boolean isValid = Boolean.FALSE;
        try {
            // The account is looked up by login name together with the service name resolved for
            // that login.
            String serviceName = SYMClientUtil.getServiceName(loginName);
            DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName);
            // The first AaaPassword row of the account supplies the salt, the algorithm and the
            // stored hash.
            Row passRow = accountDO.getFirstRow("AaaPassword");
            String salt = (String) passRow.get("SALT");
            String algorithm = (String) passRow.get("ALGORITHM");
            String oldPassword = (String) passRow.get("PASSWORD");
            String newPassword = AuthUtil.getEncryptedPassword(password, salt, algorithm);
            // Exact string comparison of the two hashes. Any exception along the way, such as a
            // missing account row, ends in FALSE through the catch.
            if (oldPassword.equals(newPassword)) {
                isValid = Boolean.TRUE;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating DC user", ex);
        }
        return isValid;
    }

    /**
     * Query used by validateADUser. It starts from Resource, filtered by DOMAIN_NETBIOS_NAME, and
     * joins the domain tables on RESOURCE_ID.
     */
    private DataObject getDomainInfoDataObject(String strNetBIOSName) throws Exception {
        Table baseTable = new Table("Resource");
        Column col = new Column("Resource", "DOMAIN_NETBIOS_NAME");
        Criteria criteria = new Criteria(col, strNetBIOSName, QueryConstants.EQUAL, false);
        SelectQuery query = new SelectQueryImpl(baseTable);
        // Inner join, so only resources that also have a ManagedDomain row can match.
        query.addJoin(new Join("Resource", "ManagedDomain",
            new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
            Join.INNER_JOIN));
        // Left join, so a domain with no config row is still found; validateADUser checks
        // containsTable before reading that table.
        query.addJoin(new Join("ManagedDomain", "ManagedDomainConfig",
            new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
            Join.LEFT_JOIN));
        // Selects every column of all three tables, so the returned DataObject holds rows that can
        // be read by table name.
        query.addSelectColumn(new Column(null, "*"));
        query.setCriteria(criteria);
        DataObject dobj = SyMUtil.getPersistence().get(query);
        return dobj;
    }

    @Override
    public void getRDSRunAsMETracking(String trackingType) throws DCAPIException {
        LOGGER.log(Level.INFO, "Entering getRDSRunAsMETracking...");
        try {
            if (trackingType != null) {
                // Matching is exact and case-sensitive, so "ql_runas_add_user" increments nothing.
                if (trackingType.equals("QL_RUNAS_SELECT_USER")) {
                    MEDCTrackerRDSImpl.incrementMETrackParamValues("QlRunasSelectUserCount");
                } else if (trackingType.equals("QL_RUNAS_ADD_USER")) {
                    MEDCTrackerRDSImpl.incrementMETrackParamValues("QlRunasAddUserCount");
                } else if (trackingType.equals("QL_RUNAS_SELECT_COMMAND")) {
                    MEDCTrackerRDSImpl.incrementMETrackParamValues("QlRunasSelectCommandCount");
                }
            }
        } catch (Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "getRDSRunAsMETracking", "getRDSRunAsMETracking : Exception occurred in getRDSRunAsMETracking()....", e);
            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
    }

    @Override
    public void updateFileTransferPortStatus(String paramName, String paramValue, DCUser dcUser) throws DCAPIException {
        LOGGER.log(Level.INFO, "Entering fileTransferPortOperation...");
        try {
            if (paramName.equalsIgnoreCase("fileTransferPort")) {
                String userName = dcUser.getName();
                Boolean isAdmin = dcUser.isAdminUser();
                if (isAdmin) {
                    // For an admin with a null value, nothing is written and nothing is logged.
                    if (paramValue != null) {
                        // The settings are read, changed in memory and then stored as a whole;
                        // without the store call the change would stay in memory only.
                        Properties wsSettingsProps = WebServerUtil.getWSSettingsProps();
                        if (paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false")) {
                            // Stored exactly as given, so "TRUE" is written in upper case.
                            wsSettingsProps.setProperty("DisableFTPort", paramValue);
                            WebServerUtil.storeWSSettingsProps(wsSettingsProps);
                            LOGGER.log(Level.INFO, " Updated WSSettings.conf for File Transfer. Value - {0} by {1}", new Object[] { paramValue, userName });
                        } else {
                            LOGGER.log(Level.INFO, "Wrong value found in for Disable File Transfer. Value  - {0} by {1}", new Object[] { paramValue, userName });
                        }
                    }
                } else {
                    LOGGER.log(Level.INFO, "Insufficient privileged user tried to Disable File Transfer. Value - {0} by {1}", new Object[] { paramValue, userName });
                }
            } else {
                LOGGER.log(Level.INFO, "Unrecognized param Name {0} by {1}", new Object[] { paramValue, paramName });
            }
        } catch (Exception ex) {
            SyMLogger.error(LOGGER, sourceClass, "showRDSSettings", "showRDSSettings : Exception occoured in showRDSSettings()....", ex);
            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
    }

    @Override
    public void editWsSettings(Map wsParams) throws DCAPIException {
        LOGGER.log(Level.INFO, "editWsSettings - Editting WS Settings Conf file");
        try {
            // If either map key is missing, toString throws and the caller gets the internal
            // error.
            String wsKey = wsParams.get("wsKey").toString();
            String wsValue = wsParams.get("wsValue").toString();
            // Reads the settings through DCWebServerUtil and writes the whole set back after one
            // change, using the same utility.
            Properties wsProps = DCWebServerUtil.getWSSettingsProps();
            if(wsProps != null && wsKey != null) {
                LOGGER.log(Level.INFO, "editWsSettings - Updating {0} : {1}",new Object[] { wsKey, wsValue });
                // For example, a key present with value "false" and wsValue "true" is stored as
                // "true"; a key absent from the file leaves the file untouched.
                if (wsProps.getProperty(wsKey) != null) {
                    wsProps.setProperty(wsKey, wsValue);
                    DCWebServerUtil.storeWSSettingsProps(wsProps);
                } else {
                    LOGGER.log(Level.INFO, "editWsSettings - Requested param name not found in WS Settings");
                }
            } else {
                LOGGER.log(Level.SEVERE, "editWsSettings - Unable to retrieve WS Settings props");
            }
        } catch (Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "editWsSettings", "editWsSettings : Exception occurred in editWsSettings()....", e);
            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
    }

    @Override
    public void setViewerValue(String viewer, Long customerId, HttpServletRequest servletRequest) throws DCAPIException {
        try {
            Long techID = ApiFactoryProvider.getAuthUtilAccessAPI().getAccountID();
            // The Properties object carries only VIEWER_TYPE for the update.
            Properties prop = new Properties();
            prop.put("VIEWER_TYPE", viewer);
            RDSUtil.getInstance().updateRCSettingsTechMapping(customerId, techID, prop);
        } catch (Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "setPromptUser", "Exception occoured in setPromptUser()....", e);
            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
    }

    @Override
    public Map<String, Object> getClipboardData(String sessionIDStr, String viewerIDStr) throws DCAPIException {
        try {
            long sessionId = Long.parseLong(sessionIDStr);
            long viewerId = Long.parseLong(viewerIDStr);
            // The handler's map is returned as is.
            Map<String, Object> cbMap = RDSHandler.getInstance().getClipboardDataInTomcatGateway(sessionId, viewerId);
            return cbMap;
        } catch (Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "getClipboardData", "Exception occurred in getClipboardData()....", e);
            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
    }

    @Override
    public void toolsRDSActions(Map<String, Object> rdsParams) throws DCAPIException {
        LOGGER.log(Level.INFO, "toolsRDSActions - Performing the actions for Tools and RDS");
        try {
            String action = rdsParams.get("action").toString();
            String rdsKey = rdsParams.get("rdsKey").toString();
            String rdsValue = rdsParams.get("rdsValue").toString();
            // Keyed by login ID, while setViewerValue uses the account ID.
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (action.equals("mmActions") || action.equalsIgnoreCase("closeMojaveMessage")) {
                ToolsCommonUtil.getInstance().setToolsTechParam(technicianID, rdsKey, rdsValue);
            }
        } catch (Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "toolsRDSActions", "Exception occurred in toolsRDSActions()....", e);
            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
    }

    @Override
    public Map<String, Object> getRDSRunAsUserCredentials(DCUser dcUser, String requestType, String credentialName) throws DCAPIException {
        LOGGER.log(Level.INFO, "Entering RDSRunAsCredentialDetails...");
        Map<String, Object> resMap = new HashMap<>();
        Long loginID = dcUser.getLoginID();
        try {
            if (loginID != null) {
                JSONObject outputJSON = new JSONObject();
                // A String switch, so a null requestType throws NullPointerException, which
                // becomes the internal error.
                switch (requestType) {
                    case "1":
                        JSONArray jsonPropArray = new JSONArray();
                        List<String>domainNameList = RDSHandler.getInstance().getRunAsDomainsList();
                        for (String s : domainNameList) {
                            jsonPropArray.put(s);
                        }
                        outputJSON.put("domainListDO", jsonPropArray);
                        break;
                    case "3":
                        boolean hasAdminRole = false;
                        // A user with the Tool_RDS_Write role gets hasAdminRole true even without
                        // admin rights.
                        hasAdminRole = (dcUser.isAdminUser() || dcUser.isUserInRole("Tool_RDS_Write"));
                        outputJSON.put("hasAdminRole", hasAdminRole);
                        break;
                    case "5":
                        boolean credNameExist = false;
                        // Stays 0 when no row matches or when the lookup throws
                        // DataAccessException, so both cases report isCredNameValid false.
                        Long credId = Long.valueOf(0);
                        try {
                            // Matches on CREDENTIAL_NAME. If several rows match, the first row's
                            // CREDENTIAL_ID is taken.
                            DataObject credDO = new DCCredentialManager().getCredentialDO(new Criteria(Column.getColumn("Credential", "CREDENTIAL_NAME"), credentialName, QueryConstants.EQUAL, false));
                            if (!credDO.isEmpty()) {
                                credId = (Long) credDO.getFirstValue("Credential", "CREDENTIAL_ID");
                            } else {
                                LOGGER.log(Level.SEVERE, "Credential ID not obtained for Name {0}", credentialName);
                            }
                        } catch (DataAccessException ex) {
                            LOGGER.log(Level.SEVERE, "DataAccessException in getCredentialID for credentialName" + credentialName + " throws exception", ex);
                        }
                        credNameExist = (credId.longValue() != 0L);
                        outputJSON.put("isCredNameValid", credNameExist);
                        break;
                    default:
                        Map<String, List<Properties>> domainUserCredentialDOMap = null;
                        // "2" is handled inside default so that it shares the array-building code
                        // below.
                        if(requestType.equals("2")){
                            domainUserCredentialDOMap = new DCCredentialManager().getDomainTypeCredentialForUser(loginID);
                        }else{
                            domainUserCredentialDOMap = RDSHandler.getInstance().getMSPDomainUserCredentialDOProps(loginID);
                        }
                        // Reuses the variable declared in case "1", since all cases share one
                        // switch scope. Each Properties object becomes one JSON object with all
                        // its columns copied as strings. The map keys are not added, unlike in
                        // getRDSRunAsDomainsAndCreds.
                        jsonPropArray = new JSONArray();
                        for (Map.Entry<String, List<Properties>> entry : domainUserCredentialDOMap.entrySet()) {
                            List<Properties> propValuesList = entry.getValue();
                            for (Properties properties : propValuesList) {
                                // A json-simple object placed into an org.json array, which then
                                // goes into outputJSON.
                                org.json.simple.JSONObject jsonPropertiesDO = new org.json.simple.JSONObject();
                                Set<Object> keyColumnNames = properties.keySet();
                                for (Object keyColumnName : keyColumnNames) {
                                    String columnName = (String) keyColumnName;
                                    LOGGER.log(Level.SEVERE, "The column Name is {0}.", columnName);
                                    jsonPropertiesDO.put(columnName, properties.getProperty(columnName));
                                }
                                jsonPropArray.put(jsonPropertiesDO);
                            }
                        }
                        outputJSON.put("credentialDO", jsonPropArray);
                }
                // Turns outputJSON into the returned Map, which holds the single key written by
                // the chosen case.
                resMap = SingleConfigUtil.toMap(outputJSON);
            }
        } catch (Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "getRDSRunAsUserCredentials", "Exception occurred in getRDSRunAsUserCredentials()....", e);
            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return resMap;
    }

     
	@Override
	public Map<String, Object> getRDSRunAsMETracking(Map<String, Object> rdsParams) throws DCAPIException {
        LOGGER.log(Level.INFO, "Entering getRDSRunAsMETracking...");
        Map<String, Object> outMap = new HashMap<String, Object>();
		// Defaults to false, so a null trackingType returns isSuccess false.
		outMap.put("isSuccess", false);
		// The cast happens before the try, so a non-String value throws ClassCastException
		// directly instead of a DCAPIException.
		String trackingType = (String) rdsParams.get("trackingType");
        try {
            if (trackingType != null) {
                switch (trackingType) {
				case "QL_RUNAS_SELECT_USER":
					MEDCTrackerRDSImpl.incrementMETrackParamValues("QlRunasSelectUserCount");
					break;
				case "QL_RUNAS_ADD_USER":
					MEDCTrackerRDSImpl.incrementMETrackParamValues("QlRunasAddUserCount");
							break;
				case "QL_RUNAS_SELECT_COMMAND":
					MEDCTrackerRDSImpl.incrementMETrackParamValues("QlRunasSelectCommandCount");
							break;
				}
				outMap.put("isSuccess", true);
			}
		} catch (Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "getRDSRunAsMETracking", "Exception occurred in getRDSRunAsMETracking()....", e);
            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return outMap;
	}
	
	@Override
	public Map<String, Object> getRDSRunAsDomainsAndCreds(String credentialID) throws DCAPIException {
        LOGGER.log(Level.INFO, "Entering getRDSRunAsDomainsAndCreds...");
		// Parsing happens outside the try, so a non-numeric ID throws NumberFormatException
		// instead of a DCAPIException.
		Long credId = credentialID != null ? Long.valueOf(Long.parseLong(credentialID)) : null;
        JSONObject outputJSON = new JSONObject();
        outputJSON.put("isSuccess", false);
        try {
            if (credId != null) {
                // Passes the same numeric value the caller sent.
                Map<String, List<Properties>> domainUserCredentialDOMap = RDSHandler.getInstance().getRunAsDomainUserCredentialDOProps(Long.parseLong(credId.toString()));
				JSONArray jsonPropArray = new JSONArray();
                for (Map.Entry<String, List<Properties>> entry : domainUserCredentialDOMap.entrySet()) {
                    List<Properties> propValuesList = entry.getValue();
                    for (Properties properties : propValuesList) {
						JSONObject jsonPropertiesDO = new JSONObject();
						jsonPropertiesDO.put("domainName", entry.getKey());
                        // When the set has no CredPassword, this "--" is what reaches decrypt
                        // below, with type 0.
                        String credPassword = "--";
						int credEncType = 0;
						Set<String> keys = properties.stringPropertyNames();
						// For example, {K=v, CredPassword=p, CredEncType=2} under map key CORP
						// gives {domainName:CORP, K:v, CredPassword:decrypt(p, 2)}.
						for(String key : keys) {
							if(key.equals("CredPassword")) {
								credPassword = properties.getProperty(key);
							} 
							else if(key.equals("CredEncType")) {
								// A non-numeric CredEncType throws here and ends in the internal
								// error.
								credEncType = Integer.parseInt(properties.getProperty(key));
							} 
							else {
								jsonPropertiesDO.put(key, properties.getProperty(key));
							}
						}
                        if (credPassword != null) {
                            jsonPropertiesDO.put("CredPassword", ApiFactoryProvider.getCryptoAPI().decrypt(credPassword, Integer.valueOf(credEncType)));
                        }
                        jsonPropArray.put(jsonPropertiesDO);
                    }
                }
                outputJSON.put("isSuccess", true);
                outputJSON.put("credentialDO", jsonPropArray);
			}
		} catch (Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "getRDSRunAsDomainsAndCreds", "Exception occurred in getRDSRunAsDomainsAndCreds()....", e);
            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}
		// The Map is built from the JSON in every returning case, so isSuccess is always present.
		return SingleConfigUtil.toMap(outputJSON);
	}
	
	@Override
	 public void extractRDSScreenRecVideoFile(Long resourceID,Map<String, Object> extractParams,Long customerId, DCUser dcUser, HttpServletRequest servletRequest) throws DCAPIException {
	        String sourceMethod = "RemoteControlService::extractRDSScreenRecVideoFile";
	        Map<String, Object> resMap = new HashMap<>();
	        try {
	            String videoPath = null;
	            String connectionIdStr = (String) extractParams.get("connectionID");
	            // A missing or empty connectionID becomes null. A non-numeric value throws
	            // NumberFormatException, which becomes the internal error.
	            Long connectionId = (connectionIdStr != null && !connectionIdStr.isEmpty()) ? Long.valueOf(Long.parseLong(connectionIdStr)) : null;
	            // Read before the connection ID check, so this lookup runs even for requests that
	            // are rejected next.
	            Integer isAuthenticationEnabled = RDSUtil.getInstance().getAuthenticationSettings(customerId);
	            // Rejected with PRECONDITION_FAILED, naming ConnectionId as the missing parameter.
	            if (connectionId == null) {
	                throw new DCAPIException(Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_DATA, "dc.rest.api_param_missing", new String[] { "ConnectionId" });
	            }
	            // Only the value 1 triggers the password check; any other setting skips it.
	            if (isAuthenticationEnabled == 1) {
	                String userPassword = (String) extractParams.get("userPassword");
	                CommonOnpremiseService commonService = new CommonOnpremiseService();
	                // A failed check throws. An APIException from here is turned into BAD_REQUEST
	                // with INVALID_CREDENTIAL by the catch below.
	                commonService.validateUserCredentials(dcUser.getName(), dcUser.getDomainName(), userPassword);
	            }
	            if (!dcUser.isAdminUser()) {
	                // Non-admins must be linked by user name to this connection's recording;
	                // admins skip the check.
	                boolean isAuthorizedRequest = ToolsCommonUtil.getInstance().isAuthorizedUserForVideoFile(connectionId, dcUser.getName());
	                if (!isAuthorizedRequest) {
	                    throw new DCAPIException(Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized", new String[] {});
	                }
	            }
	            videoPath = ScreenRecordingUtil.getInstance().getCompressedFilePathFromDB(customerId, connectionId);
	            // The archive name is derived from the video path, and whether that archive file
	            // exists decides the password-protected flow.
	            String archivePath = ToolsArchiveUtil.generateArchiveName(videoPath);
	            boolean isPassProtectedFlow = ApiFactoryProvider.getFileAccessAPI().isFileExists(archivePath);
	            // The customer's compress password is fetched even when no archive exists and it
	            // goes unused.
	            ToolsArchiveUtil archive = new ToolsArchiveUtil(ToolsCommonUtil.getInstance().getCompressPassword(customerId));
	            if (isPassProtectedFlow) {
	                // Unpacking runs before the decryption and extraction steps that read
	                // videoPath.
	                archive.decompress(archivePath);
	            }
	            // May return a different path, and extraction uses the returned one.
	            videoPath = ScreenRecordingUtil.getInstance().handleFileDecryptionIfApplicable(videoPath, resourceID);
	            ScreenRecordingUtil.getInstance().startFileExtraction(videoPath, customerId, connectionId);
	            LOGGER.log(Level.FINE, "{0}VideoPath in temp Folder : {1}", new Object[] { sourceMethod, videoPath });
	        } catch (DCAPIException e) {
	            throw e;
	        } catch (APIException e) {
	            throw new DCAPIException(Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_CREDENTIAL, "dc.remotedbaccess.db_user_auth_failed", new String[] {});
	        } catch (Exception e) {
	            SyMLogger.error(LOGGER, sourceClass, "extractRDSScreenRecVideoFile", "extractRDSScreenRecVideoFile : Exception occoured in extractRDSScreenRecVideoFile()....", e);
	            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
	        }
	    }
	
	@Override
	public Map<String, Object> getExtractionStatus(Long resourceID, Long connectionId, Long customerId, HttpServletRequest servletRequest) throws DCAPIException {
	    return ScreenRecordingUtil.getInstance().getExtractionStatus(resourceID, customerId, connectionId);
	}

	@Override
	 public Response downloadExtractedVideoFile(Long resourceID, String connectionId, Long customerID, DCUser dcUser, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws DCAPIException {
	        String sourceMethod = "RemoteControlService::downloadExtractedVideoFile";
	        LOGGER.log(Level.FINEST, "{0} --> Method starts  here..", sourceMethod);
	        javax.ws.rs.core.Response.ResponseBuilder responseBuilder = null;
	        try {
	            if (!dcUser.isAdminUser()) {
	                // Long.valueOf on the string ID; a non-numeric value ends in the internal
	                // error.
	                boolean isAuthorizedRequest = ToolsCommonUtil.getInstance().isAuthorizedUserForVideoFile(Long.valueOf(connectionId), dcUser.getName());
	                if (!isAuthorizedRequest) {
	                    return DCAPIResponse.dcErrorResponse(Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized", new String[] {});
	                }
	            }
	            String rdsScrRecFilePath = ScreenRecordingUtil.getInstance().getScreenRecAVIFilePathTemp(resourceID, customerID, Long.valueOf(connectionId));
	            // A missing temp file is reported as an internal error. Because the file is
	            // deleted after each download, a second download of the same recording ends here.
	            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(rdsScrRecFilePath)) {
	                LOGGER.log(Level.INFO, "File is not available in the path.");
	                throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
	            }
	            File file = new File(rdsScrRecFilePath);
	            String fileName = file.getName();
	            // The size is read before streaming so it can be sent as Content-Length.
	            String fileSize = Long.toString(ApiFactoryProvider.getFileAccessAPI().getFileSize(rdsScrRecFilePath));
	            final File fileToSend = file;
	            // The anonymous subclass deletes the file in finally once writing ends, whether
	            // the write succeeded or failed, so each extracted file serves a single download.
	            FileStreamingOutput fileStream = new FileStreamingOutput(file) {
	                @Override
	                public void write(OutputStream output) throws IOException {
	                    try {
	                        super.write(output);
	                    } finally {
	                        try {
	                            // A failed delete is only logged at INFO and not rethrown, so the
	                            // client's download is not affected.
	                            ApiFactory.getFileAccessAPI().deleteFile(fileToSend.getPath());
	                        } catch (Exception ex) {
	                            RDSOnPremiseService.LOGGER.log(Level.INFO, "Excpetion while deleting file", ex);
	                        }
	                    }
	                }
	            };
	            // Content-Disposition makes it a named attachment, and X-FileName repeats the name
	            // for clients that read custom headers.
	            Response response = Response.ok()
	                .header("Content-Disposition", "attachment; filename=\"" + fileName + "\"")
	                .header("Content-Length", fileSize)
	                .header("X-FileName", fileName)
	                .entity(fileStream).build();
	            return response;
	        } catch (Exception e) {
	            SyMLogger.error(LOGGER, sourceClass, "downloadExtractedVideoFile", "downloadExtractedVideoFile : Exception occoured in downloadExtractedVideoFile()....", e);
	            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
	        }
	    }
}
