/*
 * Serves the file-manager API calls for a remote session. The delete, file-details and tracking
 * methods each look up the gateway session object stored under type 12 for the given session ID.
 * Each rejects the call as UNAUTHORIZED when that session is absent or its initiator differs,
 * ignoring case, from the requesting user, and only then touches data. Deletion is handed to
 * RemoteFileManagerHandler; file lookups first confirm every ID exists in RemoteFileDetails and
 * then query that table by file, resource and session, turning rows into JSON. The page-setup
 * method needs no session and gathers port and user-prompt settings.
 */
package com.me.dcop.tools.systemmanager.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.filemanager.RemoteFileManagerHandler;
import com.adventnet.sym.server.toolsgateway.filemanager.FMSession;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.simple.JSONObject;

public class FileManagerService {

    /**
     * Passed to SyMLogger.error as the class name on every error path.
     */
    private static String sourceClass = FileManagerService.class.getName();
    /**
     * Named logger shared by name with GroupsService, so both write to the same log.
     */
    private static final Logger LOGGER = Logger.getLogger("SystemManagerLogger");

    /**
     * Reads the session ID under the key sessionId, while the other methods read sessionID. The
     * handler's result is returned only when both resourceID and fileID are present; if either is
     * missing, the method falls through and returns false without deleting.
     */
    public boolean deleteFile(Map fmParams, Long customerID) throws DCAPIException {
        try {
            String resourceID = (String) fmParams.get("resourceID");
            String fileID = (String) fmParams.get("fileID");
            String sessionID = (String) fmParams.get("sessionId");
            String requestedUser = (String) fmParams.get("userName");
            FMSession fmSession = null;
            // Built before the authorization checks but written to the security log only on the
            // delete path.
            JSONObject securityLoggerObject = new JSONObject();
            fmSession = (FMSession) GatewaySessionManager.getInstance().getSessionObject(12, sessionID);
            securityLoggerObject.put("Operation", "Delete File");
            securityLoggerObject.put("File Id", fileID);
            securityLoggerObject.put("Resource Id", resourceID);
            securityLoggerObject.put("Tool", "File_Manager");
            if (fmSession == null) {
                LOGGER.log(Level.WARNING, "FileManagerService: Unauthorized to Access the Session, Invalid Session");
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }
            String sessionInitiator = fmSession.getInitiatorName();
            // A null requestedUser makes equalsIgnoreCase return false, so the call is rejected as
            // unauthorized.
            if (!sessionInitiator.equalsIgnoreCase(requestedUser)) {
                LOGGER.log(Level.WARNING, "FileManagerService: {0} Unauthorized to Access the Session of {1}", new Object[]{requestedUser, sessionInitiator});
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }
            if (resourceID != null && fileID != null) {
                LOGGER.log(Level.INFO, "resource id - {0} - fileID - {1}", new Object[]{resourceID, fileID});
                SecurityOneLineLogger.log("Tools_Management", "System_Manager", securityLoggerObject, Level.INFO);
                return RemoteFileManagerHandler.getInstance().deleteFileInDB(resourceID, sessionID, fileID, customerID);
            }
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "FileManagerService::deleteFile", "deleteFile : Exception occurred - deleteFile() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return Boolean.FALSE;
    }

    /**
     * Expects fileIDs as a list of numeric strings; a non-numeric entry raises
     * NumberFormatException, which the generic catch reports as INTERNAL_SERVER_ERROR. Returns
     * null when resourceID is null.
     */
    public List getFileDetails(Map fmParams) throws DCAPIException {
        try {
            String resourceID = (String) fmParams.get("resourceID");
            ArrayList<String> idList = (ArrayList<String>) fmParams.get("fileIDs");
            String sessionID = (String) fmParams.get("sessionID");
            String requestedUser = (String) fmParams.get("userName");
            FMSession fmSession = null;
            fmSession = (FMSession) GatewaySessionManager.getInstance().getSessionObject(12, sessionID);
            if (fmSession == null) {
                LOGGER.log(Level.WARNING, "FileManagerService: Unauthorized to Access the Session, Invalid Session");
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }
            String sessionInitiator = fmSession.getInitiatorName();
            if (!sessionInitiator.equalsIgnoreCase(requestedUser)) {
                LOGGER.log(Level.WARNING, "FileManagerService: {0} Unauthorized to Access the Session of {1}", new Object[]{requestedUser, sessionInitiator});
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }
            // For example ["5", "17"] becomes Long[]{5, 17}.
            Long[] fileIDs = idList.stream().map(n -> Long.valueOf(n)).toArray(n -> new Long[n]);
            // A single unknown ID rejects the whole request as UNAUTHORIZED rather than returning
            // the rows that do exist. The check is by FILE_ID alone, so an ID from another session
            // passes here but yields no row from the query below.
            if (!validateFileIDs(fileIDs)) {
                LOGGER.log(Level.INFO, "resource id - {0} - fileID - {1}", new Object[]{resourceID, fileIDs});
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }
            if (resourceID != null && fileIDs != null) {
                // The private overload returns an org.json JSONArray, which
                // SingleConfigUtil.toList turns into the List this API returns.
                return SingleConfigUtil.toList(getFileDetails(resourceID, sessionID, fileIDs));
            }

        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "FileManagerService::getFileDetails", "getFileDetails : Exception occurred - getFileDetails() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return null;
    }

    /**
     * Records the trackError value on the session through setConErrorTrackParam. The initiator
     * check runs outside the try, so its DCAPIException reaches the caller directly. Only failures
     * while recording are logged and rewrapped as INTERNAL_SERVER_ERROR.
     */
    public void updateMETrack(Map fmParams) throws DCAPIException {
        String paramToInc = (String) fmParams.get("trackError");
        String sessionID = (String) fmParams.get("sessionID");
        String requestedUser = (String) fmParams.get("userName");
        FMSession fmSession = null;
        fmSession = (FMSession) GatewaySessionManager.getInstance().getSessionObject(12, sessionID);
        // A missing session goes to the else branch below and is rejected as UNAUTHORIZED.
        if (fmSession != null) {
            String sessionInitiator = fmSession.getInitiatorName();
            if (!sessionInitiator.equalsIgnoreCase(requestedUser)) {
                LOGGER.log(Level.WARNING, "FileManagerService: {0} Unauthorized to Access the Session of {1}", new Object[]{requestedUser, sessionInitiator});
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }
            try {
                if (fmSession != null) {
                    fmSession.setConErrorTrackParam(paramToInc);
                } else {
                    METrackParamManager.incrementMETrackParams(paramToInc);
                }
            } catch (Exception e) {
                SyMLogger.error(LOGGER, sourceClass, "FileManagerService::updateMETrack", "updateMETrack : Exception occurred - updateMETrack() :", e);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
            }
        } else {
            LOGGER.log(Level.WARNING, "FileManagerService: Unauthorized to Access the Session, Invalid Session");
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }
    }

    /**
     * Returns a map with showFmCompMsg (Boolean), serverPort (String) and userPromptDetails (the
     * prompt settings map for this customer).
     */
    public Map showRemoteFileManager(Long loginId, Long customerID, boolean isSecure) throws DCAPIException {
        Map pageParamsMap = new HashMap();
        try {
            String sourceMethod = "FileManagerService::showRemoteFileManager - ";
            LOGGER.log(Level.INFO, "{0}Entered", sourceMethod);
            String fmCompMessage = ToolsCommonUtil.getInstance().getToolsTechParamValue(loginId, "SHOW_FM_COMP_MESSAGE");
            // A parameter that was never set (null) counts as true, so the message shows by
            // default; any value other than exactly "true", such as "false", hides it.
            if (fmCompMessage == null || fmCompMessage.equals("true")) {
                pageParamsMap.put("showFmCompMsg", Boolean.TRUE);
            } else {
                pageParamsMap.put("showFmCompMsg", Boolean.FALSE);
            }
            int webServerPort;
            // The secure flag picks the SSL port; either port is stored as its decimal string.
            if (isSecure) {
                webServerPort = ApiFactoryProvider.getUtilAccessAPI().getSSLPort();
            } else {
                webServerPort = ApiFactoryProvider.getUtilAccessAPI().getWebServerPort();
            }
            pageParamsMap.put("serverPort", String.valueOf(webServerPort));
            // Defaults used when no prompt configuration is returned for the customer.
            String userPromptStr = "0";
            String userPromptTimeout = "30";
            String userPromptMessage = "--";
            HashMap userPromptHash = ToolsCommonUtil.getInstance().getUserConfirmationPromptHash(customerID, 12);
            if (userPromptHash != null && !userPromptHash.isEmpty()) {
                // toString on an absent key throws NullPointerException, which the catch below
                // reports as an internal error.
                userPromptStr = userPromptHash.get("PROMPT_SETTINGS").toString();
                userPromptTimeout = userPromptHash.get("TIMEOUT").toString();
                userPromptMessage = userPromptHash.get("MESSAGE").toString();
            }
            // These camelCase keys are added to the same map, so userPromptDetails carries both
            // the upper-case source keys and these copies.
            userPromptHash.put("userPrompt", userPromptStr);
            userPromptHash.put("userPromptTimeout", userPromptTimeout);
            userPromptHash.put("userPromptMessage", userPromptMessage);
            pageParamsMap.put("userPromptDetails", userPromptHash);
            return pageParamsMap;
        } catch (Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "FileManagerService::showRemoteFileManager", "showRemoteFileManager : Exception occurred - showRemoteFileManager() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Parses resID and sessID with Long.valueOf, so non-numeric values throw inside the try. Any
     * exception is logged and the array built so far is returned, which is empty if the failure
     * came before the loop.
     */
    private JSONArray getFileDetails(String resID, String sessID, Long[] fileIDs) {
        JSONArray fileDetJSONArray = new JSONArray();
        try {
            Criteria criteria = null;
            // One ID uses EQUAL and several use IN: {5} gives FILE_ID = 5, {5, 17} gives FILE_ID
            // IN (5, 17). An empty array reaches fileIDs[0], throws, and yields an empty result.
            if (fileIDs.length > 1) {
                criteria = new Criteria(Column.getColumn("RemoteFileDetails", "FILE_ID"), fileIDs, QueryConstants.IN);
            } else {
                criteria = new Criteria(Column.getColumn("RemoteFileDetails", "FILE_ID"), fileIDs[0], QueryConstants.EQUAL);
            }
            // Narrowing to resource and session drops IDs that exist but belong to another
            // resource or session.
            criteria = criteria.and(new Criteria(Column.getColumn("RemoteFileDetails", "RESOURCE_ID"), Long.valueOf(resID), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("RemoteFileDetails", "SESSION_ID"), Long.valueOf(sessID), QueryConstants.EQUAL));
            DataObject renameFileDO = SyMUtil.getPersistence().get("RemoteFileDetails", criteria);
            if (renameFileDO != null && !renameFileDO.isEmpty()) {
                // getRows reapplies the same criteria to select the matching rows from the fetched
                // data object.
                Iterator fileDetailsItr = renameFileDO.getRows("RemoteFileDetails", criteria);
                while (fileDetailsItr.hasNext()) {
                    Row renameFileRow = (Row) fileDetailsItr.next();
                    String fileName = (String) renameFileRow.get("FILE_NAME");
                    String fileNameDir = (String) renameFileRow.get("DIRECTORY_PATH");
                    Boolean isDirectory = (Boolean) renameFileRow.get("IS_DIRECTORY");
                    Long fileIDVal = (Long) renameFileRow.get("FILE_ID");
                    // The size column is read as a String and passed through unchanged.
                    String actualFileSizeInBytes = (String) renameFileRow.get("ACTUAL_FILE_SIZE");
                    Boolean isHidden = (Boolean) renameFileRow.get("IS_HIDDEN");
                    // Uses org.json.JSONObject, not the imported simple JSONObject, because the
                    // value goes into an org.json JSONArray.
                    org.json.JSONObject fileDetailsJSON = new org.json.JSONObject();
                    fileDetailsJSON.put("fileName", fileName);
                    fileDetailsJSON.put("directoryPath", fileNameDir);
                    fileDetailsJSON.put("isDirectory", isDirectory);
                    fileDetailsJSON.put("fileID", fileIDVal);
                    fileDetailsJSON.put("actualFileSize", actualFileSizeInBytes);
                    fileDetailsJSON.put("isHidden", isHidden);
                    fileDetJSONArray.put(fileDetailsJSON);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " Exception while getFileDetails - ", ex);
        }
        return fileDetJSONArray;
    }

    /**
     * Queries each ID separately through the cached persistence and stops at the first one with no
     * RemoteFileDetails row. An empty array has nothing to check and returns true.
     */
    public boolean validateFileIDs(Long[] fileIDs) throws DataAccessException {
        for (Long fileID : fileIDs) {
            DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getCachedPersistence().get("RemoteFileDetails", new Criteria(Column.getColumn("RemoteFileDetails", "FILE_ID"), fileID, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

}
