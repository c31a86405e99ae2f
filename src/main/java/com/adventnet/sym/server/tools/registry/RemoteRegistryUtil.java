/*
 * Supports remote registry sessions on the server side. It builds the parameter rows sent to an
 * agent to open a session, pushes connection status into the live gateway session, writes
 * action-log events, and keeps the export history and export settings tables. A single lazily
 * created instance reads the secure and non-secure gateway ports once from the web server settings
 * and keeps them in static fields. Export work runs in a fixed order: updateExportDetails inserts
 * or updates a history row keyed by session, resource and export time, then forwards the stored
 * values, including the database unique id, to a summary-server handler. Most methods catch
 * exceptions and log them rather than throw.
 */
package com.adventnet.sym.server.tools.registry;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.tools.factory.ToolsActionFactory;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.toolsgateway.registry.RRSession;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectDBOperation;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteRegistryUtil {

    /**
     * Shared by every method; each catch block writes its failure here.
     */
    private Logger remRegLogger = Logger.getLogger("RemRegLogger");

    /**
     * Created on the first getInstance call. The constructor is the only caller of
     * updateGatewayPorts, so the ports read then stay fixed for the life of the process.
     */
    private static RemoteRegistryUtil remRegistryUtil;

    private static final String WS_PORT = "ws.port";
    private static final String WSS_PORT = "wss.port";
    private static final String COMPUTER_NAME = "computerName";
    private static final String EVT_RESOURCE_ID = "resourceID";

    private static final String REASON_MSG = "reasonMessage";

    /**
     * Session status codes accepted by addRegistryEvents and getRemarksForStatus. Each one maps to
     * its own event constant and its own message key.
     */
    private static final int REGISTRY_SUCCESS = 1;
    private static final int REGISTRY_FAILURE = 2;
    private static final int REGISTRY_CLOSE = 3;

    private static final String CUSTOMER_ID = "customerId";

    private static final String RESOURCE_ID = "resourceId";
    private static final String REGISTRY_INITIATOR = "registryInitiator";
    private static final String JOINED_USERNAME = "joinedUserName";
    private static final String IS_USER_LOGGED_IN = "isUserLoggedIn";
    private static final String DOMAIN_NAME = "domainName";
    private static final String SESSION_ID = "sessionId";
    private static final String NATIVE_MEMBER_ID = "nativeMemberId";
    private static final String GATEWAY_PORT = "gatewayPort";
    private static final String USE_SSL_RESP = "useSsl";
    private static final String REGISTRY_STATUS = "registryStatus";
    private static final String REGISTRY_REMARKS = "registryRemarks";
    private static final String NAT_PORT = "natPort";

    /**
     * Action codes for key deletion, value deletion and export. All three log under the same event
     * constant but keep separate message keys.
     */
    protected static final int REGISTRY_KEY_DEL = 10;
    protected static final int REGISTRY_VALUE_DEL = 11;
    protected static final int REGISTRY_EXPORT = 12;

    /**
     * I18N message keys used as event remarks. They are handed on as keys and are not translated
     * in this class.
     */
    private static final String REGISTRY_SUCCESS_MSG = "dc.windowslivetools.registry.SUCCESS_MSG";
    private static final String REGISTRY_FAILURE_MSG = "dc.windowslivetools.registry.FAILURE_MSG";
    private static final String REGISTRY_CLOSE_MSG = "dc.windowslivetools.registry.CLOSE_MSG";

    protected static final String REGISTRY_KEYDEL_MSG = "dc.windowslivetools.registry.del_key_event";
    protected static final String REGISTRY_VALDEL_MSG = "dc.windowslivetools.registry.del_val_event";
    protected static final String REGISTRY_EXPORT_MSG = "dc.windowslivetools.registry.export_event";

    /**
     * Static, so the value set by the single instance's constructor is what every getter returns.
     * Both stay 0 if the settings could not be read.
     */
    private static int gatewaySecurePort;
    private static int gatewayNonSecurePort;

    //Singleton
    public static synchronized RemoteRegistryUtil getInstance() {
        if (remRegistryUtil == null) {
            remRegistryUtil = new RemoteRegistryUtil();
        }
        return remRegistryUtil;
    }

    private RemoteRegistryUtil() {
        this.updateGatewayPorts();
    }

    private void updateGatewayPorts() {
        try {
            Properties webSettingsProps = WebServerUtil.getWebServerSettings(Boolean.FALSE);
            // Integer.valueOf throws NumberFormatException when a property is missing, and the
            // catch below absorbs it. If wss.port is missing, both ports stay 0. If only ws.port
            // is missing, the secure port has already been set.
            this.gatewaySecurePort = Integer.valueOf(webSettingsProps.getProperty(WSS_PORT));
            this.gatewayNonSecurePort = Integer.valueOf(webSettingsProps.getProperty(WS_PORT));
        } catch (Exception ex) {
            this.remRegLogger.log(Level.SEVERE, "RemoteRegistryUtil::updateGatewayPorts - Exception while updating gateway ports", ex);
        }
    }

    public int getGatewaySecurePort() {
        return this.gatewaySecurePort;
    }

    public int getGatewayNonSecurePort() {
        return this.gatewayNonSecurePort;
    }

    /**
     * Builds the AgentRequestParams rows that describe a new session: member, session, SSL flag,
     * port, initiator, user, login state, domain and password. Rows are added only when the
     * properties are non-empty; otherwise the empty DataObject is returned.
     */
    public DataObject getRemRegRequestDoForNS(Properties registryDetailProps) {

        String sourceMethod = "RemoteRegistryUtil::getRemRegRequestDoForNS";

        // Number of rows built. It must match the cases 0 to 8 in the switch below, or rows would
        // be dropped or left blank.
        int totalRcpDetail = 9;
        DataObject requestDO = null;
        String gatewayPort = null;
        Row remRegRow;
        boolean useSsl = false;

        try {
            // The useSsl entry must be present, because a missing entry makes toString throw. Only
            // DataAccessException is caught in this method, so that exception reaches the caller.
            useSsl = Boolean.valueOf(registryDetailProps.get("useSsl").toString());
            if (useSsl) {
                // String.valueOf turns a missing natPort into the text "null", which is why that
                // string is compared. Example: useSsl true with natPort 0 and gatewayPort 8443
                // gives PORT 8443; with natPort 9443 it gives 9443.
                gatewayPort = String.valueOf(registryDetailProps.get("natPort"));
                if (gatewayPort.equals("null") || gatewayPort.equals("0")) {
                    gatewayPort = String.valueOf(registryDetailProps.get("gatewayPort"));
                }
            } else {
                gatewayPort = String.valueOf(registryDetailProps.get("gatewayPort"));
            }

            requestDO = SyMUtil.getPersistence().constructDataObject();
            if (!registryDetailProps.isEmpty()) {
                for (int i = 0; i < totalRcpDetail; i++) {
                    // Each pass creates a fresh row and adds it after the switch. This gives one
                    // PARAM_NAME/PARAM_VALUE pair per index, in a fixed order.
                    remRegRow = new Row("AgentRequestParams");
                    switch (i) {
                        case 0:
                            remRegRow.set("PARAM_NAME", "MEMBER_ID");
                            remRegRow.set("PARAM_VALUE", registryDetailProps.get(NATIVE_MEMBER_ID));
                            break;
                        case 1:
                            remRegRow.set("PARAM_NAME", "SESSION_ID");
                            remRegRow.set("PARAM_VALUE", registryDetailProps.get(SESSION_ID));
                            break;
                        case 2:
                            remRegRow.set("PARAM_NAME", "USE_SSL");
                            remRegRow.set("PARAM_VALUE", String.valueOf(useSsl));
                            break;
                        case 3:
                            remRegRow.set("PARAM_NAME", "PORT");
                            remRegRow.set("PARAM_VALUE", gatewayPort);
                            break;
                        case 4:
                            remRegRow.set("PARAM_NAME", "DCREMREG_INITIATEDBY");
                            remRegRow.set("PARAM_VALUE", registryDetailProps.get(REGISTRY_INITIATOR));
                            break;
                        case 5:
                            remRegRow.set("PARAM_NAME", "USER_NAME");
                            remRegRow.set("PARAM_VALUE", registryDetailProps.get(JOINED_USERNAME));
                            break;
                        case 6:
                            remRegRow.set("PARAM_NAME", "IS_USER_LOGGED_IN");
                            remRegRow.set("PARAM_VALUE", registryDetailProps.get(IS_USER_LOGGED_IN));
                            break;
                        case 7:
                            remRegRow.set("PARAM_NAME", "DOMAIN_NAME");
                            remRegRow.set("PARAM_VALUE", registryDetailProps.get(DOMAIN_NAME));
                            break;
                        case 8:
                            // Always the fixed text "NA"; no value is read from the properties for
                            // this row.
                            remRegRow.set("PARAM_NAME", "PASSWORD");
                            remRegRow.set("PARAM_VALUE", "NA");
                            break;
                        default:
                            break;
                    }
                    requestDO.addRow(remRegRow);
                }
            }
        } catch (DataAccessException dae) {
            this.remRegLogger.log(Level.SEVERE, sourceMethod + " - Exception while constructing NS request data", dae);
        }
        return requestDO;
    }

    public boolean updateRemRegStatusInfo(Properties remRegStatusDetail) {
        String sourceMethod = "RemoteRegistryUtil::updateRemRegStatusInfo";
        try {
            // Empty input returns false without touching any session.
            if (remRegStatusDetail.isEmpty()) {
                return false;
            }
            // The status payload is built before the session lookup, so a JSON failure also ends
            // in the catch.
            JSONObject remRegStatusInfo = this.consRemRegistryConStatus(remRegStatusDetail);
            // The session is found by the sessionId property. A failed cast, or a null session at
            // the next call, ends in the catch and returns false.
            RRSession remRegSession = (RRSession) GatewaySessionManager.getInstance().getSessionObject(4, remRegStatusDetail.getProperty(SESSION_ID));
            remRegSession.setSessionConnectionStatus(remRegStatusInfo);

            return true;
        } catch (Exception ex) {
            this.remRegLogger.log(Level.SEVERE, sourceMethod + " - Exception while updating Registry status info with statusDetails : " + remRegStatusDetail, ex);
            return false;
        }
    }

    /**
     * Builds the status payload stored on the session. Under org.json, put with a null value
     * leaves the key out, so absent properties simply do not appear in the result.
     */
    private JSONObject consRemRegistryConStatus(Properties registryProps) throws JSONException {
        JSONObject rrStatusDetails = new JSONObject();
        rrStatusDetails.put(RESOURCE_ID, registryProps.getProperty(RESOURCE_ID));
        rrStatusDetails.put(CUSTOMER_ID, registryProps.getProperty(CUSTOMER_ID));
        rrStatusDetails.put("toolId", 9);
        rrStatusDetails.put("sessionId", registryProps.getProperty(SESSION_ID));
        rrStatusDetails.put("status", registryProps.getProperty(REGISTRY_STATUS));
        rrStatusDetails.put("statusMessage", registryProps.getProperty(REGISTRY_REMARKS));
        return rrStatusDetails;
    }

    /**
     * Writes one action-log event for a registry session or action. Missing computer name, domain
     * and customer id are looked up from the resource id. statusCode selects both the remark key
     * and the event constant. Any exception is logged and no event is written.
     */
    public void addRegistryEvents(long resourceId, String userName, String computerName, String domainName, String reasonMessage, int statusCode, Long custId, Object remarksArgsEvent) {
        String sourceMethod = "RemoteRegistryUtil::addRegistryEvents";
        String strRemarks = "";
        Object remarkArgs = null;
        // Codes not listed in the switch below keep their own value as the event constant.
        int iEventConst = statusCode;

        String reasonMsg = "";
        try {
            HashMap resMap = new HashMap();
            resMap.put(EVT_RESOURCE_ID, resourceId);
            if (computerName == null) {
                computerName = SoMUtil.getInstance().getComputerName(resourceId);
            }

            if (domainName == null) {
                domainName = LiveConnectUtil.getInstance().getDomainNameFromResourceID(resourceId);
            }
            // A customer id of 0 is treated as unknown and is resolved from the resource.
            if (custId == 0) {
                custId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
            }

            // The literal "--" is kept as it is. Any other value is treated as an I18N key and
            // translated with no arguments.
            if (reasonMessage.equals("--")) {
                reasonMsg = reasonMessage;
            } else {
                reasonMsg = I18N.getMsg(reasonMessage, new Object[0]);
            }

            resMap.put(COMPUTER_NAME, computerName);
            resMap.put(DOMAIN_NAME, domainName);
            resMap.put(REASON_MSG, reasonMsg);

            strRemarks = this.getRemarksForStatus(statusCode);

            // The default remark arguments join computer and user with the "@@@" separator, for
            // example "PC01@@@admin".
            if (remarksArgsEvent == null) {
                remarkArgs = computerName + "@@@" + userName;
            } else {
                remarkArgs = remarksArgsEvent;
            }

            // A code with no message key falls back to the raw reasonMessage. This is the key
            // itself, not the translated text.
            if (strRemarks == null) {
                strRemarks = reasonMessage;
            }

            // This runs after the default above, so a failure remark always gets only the computer
            // name, even when remarksArgsEvent was given.
            if (statusCode == REGISTRY_FAILURE) {
                remarkArgs = computerName;
            }

            // Example: statusCode 11 (value deletion) gives event 1320 with the del_val_event key.
            // statusCode 7 keeps event 7 and uses reasonMessage as the remark.
            switch (statusCode) {
                case REGISTRY_SUCCESS:
                    iEventConst = 1317;
                    break;
                case REGISTRY_FAILURE:
                    iEventConst = 1318;
                    break;
                case REGISTRY_CLOSE:
                    iEventConst = 1319;
                    break;
                case REGISTRY_KEY_DEL:
                case REGISTRY_VALUE_DEL:
                case REGISTRY_EXPORT:
                    iEventConst = 1320;
                    break;
                default:
                    break;
            }

            DCEventLogUtil.getInstance().addEvent(iEventConst, userName, resMap, strRemarks, remarkArgs, true, custId);
        } catch (Exception ex) {
            this.remRegLogger.log(Level.SEVERE, sourceMethod + " - Exception while adding entry to action log viewer", ex);
        }
    }

    /**
     * Returns the I18N key for a status or action code, or null for any other code.
     * addRegistryEvents replaces that null with its own reason text.
     */
    private String getRemarksForStatus(int code) {
        String status = null;
        switch (code) {
            case REGISTRY_SUCCESS:
                status = REGISTRY_SUCCESS_MSG;
                break;
            case REGISTRY_FAILURE:
                status = REGISTRY_FAILURE_MSG;
                break;
            case REGISTRY_CLOSE:
                status = REGISTRY_CLOSE_MSG;
                break;
            case REGISTRY_KEY_DEL:
                status = REGISTRY_KEYDEL_MSG;
                break;
            case REGISTRY_VALUE_DEL:
                status = REGISTRY_VALDEL_MSG;
                break;
            case REGISTRY_EXPORT:
                status = REGISTRY_EXPORT_MSG;
                break;
            default:
                break;
        }
        return status;
    }

    /**
     * Inserts or updates a SystemManagerExportHistory row from the map. Keys match the column
     * names, except that USER_NAME goes to DC_USER_NAME and UNIQUE_ID_DB goes to UNIQUE_ID.
     * SESSION_ID is required: Long.valueOf on a null string throws, and the whole update is then
     * skipped in the catch.
     */
    public void updateExportDetails(HashMap exportDetailsHash) {
        try {
            Criteria criteria = null;
            DataObject DO = null;
            Row sysMgrHistDetRow = null;
            DataObject resultDO = null;
            String sessionID = null;
            Long resourceID = null;
            Long exportTime = null;
            String userName = null;
            Long customerID = null;
            String toolName = null;
            String exportPath = null;
            String fileLocation = null;
            Long nDataLength = null;
            Integer fileStatus = null;
            Long uniqueId = null;

            if (exportDetailsHash.get("CUSTOMER_ID") != null) {
                customerID = Long.valueOf(exportDetailsHash.get("CUSTOMER_ID").toString());
            }
            if (exportDetailsHash.get("SESSION_ID") != null) {
                sessionID = (String) exportDetailsHash.get("SESSION_ID");
            }
            if (exportDetailsHash.get("RESOURCE_ID") != null) {
                resourceID = Long.valueOf(exportDetailsHash.get("RESOURCE_ID").toString());
            }
            if (exportDetailsHash.get("EXPORT_TIME") != null) {
                exportTime = Long.valueOf(exportDetailsHash.get("EXPORT_TIME").toString());
            }
            // The row is identified by session, resource and export time, plus customer when one
            // is supplied. Numeric values may arrive as any type, since they are parsed from
            // toString.
            criteria = new Criteria(Column.getColumn("SystemManagerExportHistory", "SESSION_ID"), Long.valueOf(sessionID), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SystemManagerExportHistory", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("SystemManagerExportHistory", "EXPORT_TIME"), exportTime, QueryConstants.EQUAL));
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("SystemManagerExportHistory", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            DO = SyMUtil.getPersistence().get("SystemManagerExportHistory", criteria);
            sysMgrHistDetRow = null;
            // No match means a new row. Otherwise the matching row is edited in place.
            if (DO.isEmpty()) {
                sysMgrHistDetRow = new Row("SystemManagerExportHistory");
            } else {
                sysMgrHistDetRow = DO.getRow("SystemManagerExportHistory", criteria);
            }

            // Only fields present in the map are written, so an update keeps the existing column
            // value for every key left out.
            if (resourceID != null) {
                sysMgrHistDetRow.set("RESOURCE_ID", resourceID);
            }
            if (sessionID != null) {
                sysMgrHistDetRow.set("SESSION_ID", Long.valueOf(sessionID));
            }
            if (exportDetailsHash.get("USER_NAME") != null) {
                userName = (String) exportDetailsHash.get("USER_NAME");
                sysMgrHistDetRow.set("DC_USER_NAME", userName);
            }
            if (customerID != null) {
                sysMgrHistDetRow.set("CUSTOMER_ID", customerID);
            }
            if (exportDetailsHash.get("TOOL_NAME") != null) {
                toolName = (String) exportDetailsHash.get("TOOL_NAME");
                sysMgrHistDetRow.set("TOOL_NAME", toolName);
            }
            if (exportDetailsHash.get("EXPORT_PATH") != null) {
                exportPath = (String) exportDetailsHash.get("EXPORT_PATH");
                sysMgrHistDetRow.set("EXPORT_PATH", exportPath);
            }
            if (exportDetailsHash.get("FILE_LOCATION") != null) {
                fileLocation = (String) exportDetailsHash.get("FILE_LOCATION");
                sysMgrHistDetRow.set("FILE_LOCATION", fileLocation);
            } else if (sysMgrHistDetRow.get("FILE_LOCATION") == null) {
                sysMgrHistDetRow.set("FILE_LOCATION", "Location1");
            }
            if (exportDetailsHash.get("FILE_SIZE") != null) {
                nDataLength = Long.valueOf(exportDetailsHash.get("FILE_SIZE").toString());
                sysMgrHistDetRow.set("FILE_SIZE", nDataLength);
            }
            if (exportDetailsHash.get("FILE_STATUS") != null) {
                fileStatus = Integer.parseInt(exportDetailsHash.get("FILE_STATUS").toString());
                sysMgrHistDetRow.set("FILE_STATUS", fileStatus);
            }
            if (exportTime != null) {
                sysMgrHistDetRow.set("EXPORT_TIME", exportTime);
            }

            if (exportDetailsHash.get("UNIQUE_ID_DB") != null) {
                uniqueId = Long.valueOf(exportDetailsHash.get("UNIQUE_ID_DB").toString());
                sysMgrHistDetRow.set("UNIQUE_ID", uniqueId);
            }
            // On the insert path DO is still empty here, because the new row has not been added
            // yet. This check therefore picks the same branch as the one above.
            if (DO.isEmpty()) {
                DO.addRow(sysMgrHistDetRow);
                resultDO = SyMUtil.getPersistence().add(DO);
            } else {
                DO.updateRow(sysMgrHistDetRow);
                resultDO = SyMUtil.getPersistence().update(DO);
            }
            // The id stored in the database replaces any UNIQUE_ID_DB from the map, so the summary
            // server receives the persisted value.
            uniqueId = (Long) resultDO.getFirstValue("SystemManagerExportHistory", "UNIQUE_ID");
            this.updateSysMgrExportHistoryDataToSummaryServer(customerID, sessionID, resourceID, exportTime, userName, toolName, exportPath, fileLocation, nDataLength, fileStatus, uniqueId);
        } catch (Exception ex) {
            this.remRegLogger.log(Level.SEVERE, " - Exception while updateExportDetails ", ex);
        }
    }

    /**
     * Forwards the saved export record to the handler from ToolsActionFactory. Failures are logged
     * as warnings and do not undo the local save.
     */
    private void updateSysMgrExportHistoryDataToSummaryServer(Long customerID, String sessionID, Long resourceID, Long exportTime, String userName, String toolName, String exportPath, String fileLocation, Long nDataLength, Integer fileStatus, Long uniqueId) {
        try {
            ToolsActionFactory.getRemoteRegistryImpl().updateSysMgrExportHistoryDataToSummaryServer(customerID, sessionID, resourceID, exportTime, userName, toolName, exportPath, fileLocation, nDataLength, fileStatus, uniqueId);
        } catch (Exception e) {
            this.remRegLogger.log(Level.WARNING, "Exception while updateSysMgrExportHistoryDataToSummaryServer", e);
        }
    }

    /**
     * Finds the UNIQUE_ID of the history row for the map's SESSION_ID, RESOURCE_ID and
     * EXPORT_TIME. Returns null when EXPORT_TIME is absent, when no row matches, or when anything
     * fails.
     */
    public Long getExportUniqueID(HashMap exportDetailsHash) {
        DataObject DO = null;
        Row sysMgrHistDetRow = null;
        Criteria criteria = null;
        Long exportTime = null;
        Long exportUniqueID = null;
        try {
            if (exportDetailsHash.get("EXPORT_TIME") == null) {
                return exportUniqueID;
            }
            // EXPORT_TIME must already be a Long; any other type fails the cast and yields null.
            // Session and resource ids, by contrast, are parsed from text.
            exportTime = (Long) exportDetailsHash.get("EXPORT_TIME");
            criteria = new Criteria(Column.getColumn("SystemManagerExportHistory", "SESSION_ID"), Long.valueOf(exportDetailsHash.get("SESSION_ID").toString()), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SystemManagerExportHistory", "RESOURCE_ID"), Long.valueOf(exportDetailsHash.get("RESOURCE_ID").toString()), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("SystemManagerExportHistory", "EXPORT_TIME"), exportTime, QueryConstants.EQUAL));
            DO = SyMUtil.getPersistence().get("SystemManagerExportHistory", criteria);
            sysMgrHistDetRow = null;
            if (!DO.isEmpty()) {
                // Customer is not part of these criteria, and the first matching row supplies the
                // id.
                sysMgrHistDetRow = DO.getRow("SystemManagerExportHistory");
                exportUniqueID = (Long) sysMgrHistDetRow.get("UNIQUE_ID");
            }
        } catch (Exception ex) {
            this.remRegLogger.log(Level.SEVERE, " - Exception while getExportUniqueID ", ex);
        }
        return exportUniqueID;
    }

    /**
     * Loads the export settings rows for one customer. It uses the SyMUtil from
     * com.adventnet.sym.server.util rather than the imported one, and returns null when the fetch
     * fails.
     */
    public DataObject getSystemMgrExportSettingsDO(Long customerID) {
        Criteria criteria = null;
        DataObject exportSettingsDO = null;
        try {
            criteria = new Criteria(Column.getColumn("SystemManagerExportSettings", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            exportSettingsDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get("SystemManagerExportSettings", criteria);
        } catch (Exception ex) {
            this.remRegLogger.log(Level.SEVERE, " - Exception while getSystemMgrExportSettingsDO ", ex);
        }
        return exportSettingsDO;
    }

    /**
     * Turns the first settings row into a JSON object of strings, each passed through
     * DMIAMEncoder.encodeJavaScript. All columns are read before any put, so a null DataObject, a
     * missing row or a null integer column leaves the object empty rather than half filled.
     */
    public JSONObject getExportSettingsJSON(DataObject exportSettingsDO) {
        JSONObject jsonObj = new JSONObject();
        try {
            Row settingsRow = exportSettingsDO.getRow("SystemManagerExportSettings");
            String historyMaxSize = ((Integer) settingsRow.get("MAX_SPACE")).toString();
            String historyMaxDays = ((Integer) settingsRow.get("NUM_OF_DAYS")).toString();
            String isMaxDaysEnabled = ((Integer) settingsRow.get("IS_MAX_DAYS_ENABLED")).toString();
            String isMaxSizeEnabled = ((Integer) settingsRow.get("IS_MAX_SPACE_ENABLED")).toString();
            String isMailNotifyEnabled = ((Integer) settingsRow.get("IS_NOTIFY_MAIL")).toString();
            String receiverMail = (String) settingsRow.get("RECEIVER_MAIL");
            jsonObj.put("MAX_SPACE", DMIAMEncoder.encodeJavaScript(historyMaxSize));
            jsonObj.put("NUM_OF_DAYS", DMIAMEncoder.encodeJavaScript(historyMaxDays));
            jsonObj.put("IS_MAX_DAYS_ENABLED", DMIAMEncoder.encodeJavaScript(isMaxDaysEnabled));
            jsonObj.put("IS_MAX_SPACE_ENABLED", DMIAMEncoder.encodeJavaScript(isMaxSizeEnabled));
            jsonObj.put("IS_NOTIFY_MAIL", DMIAMEncoder.encodeJavaScript(isMailNotifyEnabled));
            jsonObj.put("RECEIVER_MAIL", DMIAMEncoder.encodeJavaScript(receiverMail));
        } catch (Exception ex) {
            this.remRegLogger.log(Level.SEVERE, " - Exception while getExportSettingsJSON ", ex);
        }
        return jsonObj;
    }

    /**
     * Reads FILE_STATUS from the first history row that matches session and export time; resource
     * and customer are not in the criteria. Returns null if nothing matches or the query fails.
     */
    public Integer getRegistryFileStatusFromDB(Long sessionID, Long exportTime) {
        Integer fileStatus = null;
        String sourceMethod = "RemoteRegistryUtil::getFileStatusFromDB";
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemManagerExportHistory", "SESSION_ID"), sessionID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SystemManagerExportHistory", "EXPORT_TIME"), exportTime, QueryConstants.EQUAL));
            // Only the three listed columns are selected, so the returned row carries no other
            // values.
            final DataObject sysMgrExportHisDO = EcSelectQuery.from("SystemManagerExportHistory").selectFrom("SystemManagerExportHistory").columns("RESOURCE_ID", "UNIQUE_ID", "FILE_STATUS").where(criteria).build().getThroughPersistence();
            if (sysMgrExportHisDO != null && !sysMgrExportHisDO.isEmpty()) {
                final Row sysMgrExportHisRow = sysMgrExportHisDO.getRow("SystemManagerExportHistory");
                fileStatus = (Integer) sysMgrExportHisRow.get("FILE_STATUS");
            }

            this.remRegLogger.log(Level.INFO, "{0} -> Session Id - {1},FileStatus - {2}", new Object[]{sourceMethod, sessionID, fileStatus});
        } catch (final Exception ex) {
            this.remRegLogger.log(Level.WARNING, "{0} -> Exception occurred while getting file status from db : {1}", new Object[]{sourceMethod, ex});
        }

        return fileStatus;
    }

    /**
     * Null or empty session and resource ids are rejected before any query. Both ids are parsed as
     * longs, so non-numeric text ends in the catch and returns false.
     */
    public boolean isValidExportHistoryParameters(String sessionId, String resourceId, Long customerId) {
        String sourceMethod = "RemoteRegistryUtil::isValidExportHistoryParameters";
        this.remRegLogger.log(Level.INFO, "{0} -> Validating the Export History parameters.SessionId -{1},ResourceId - {2},CustomerId - {3}", new Object[]{sourceMethod, sessionId, resourceId, customerId});
        try {
            if (sessionId == null || sessionId.isEmpty() || resourceId == null || resourceId.isEmpty()) {
                return false;
            }
            Criteria criteria = new Criteria(Column.getColumn("SystemManagerExportHistory", "RESOURCE_ID"), Long.valueOf(resourceId), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SystemManagerExportHistory", "SESSION_ID"), Long.valueOf(sessionId), QueryConstants.EQUAL));
            // When isMSP is true, the customer id is mandatory and is added to the criteria.
            // Otherwise rows of every customer are checked.
            if (CustomerInfoUtil.getInstance().isMSP()) {
                if (customerId == null) {
                    this.remRegLogger.log(Level.WARNING, "{0} -> Customer id is null for MSP. So returning false.", sourceMethod);
                    return false;
                }
                criteria = criteria.and(new Criteria(Column.getColumn("SystemManagerExportHistory", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            return !EcSelectQuery.PRE_DEF.checkIfAnyRowExists("SystemManagerExportHistory", criteria, EcSelectDBOperation::getThroughCachedPersistence);
        } catch (Exception e) {
            this.remRegLogger.log(Level.WARNING, "{0} -> Exception occurred while validating the history parameters : {1}", new Object[]{sourceMethod, e});
            return false;
        }
    }
}
