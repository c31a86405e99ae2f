/*
 * Serves the system-manager registry REST calls: reading and saving the mail-notification settings
 * used for registry exports, viewing and deleting a remote-registry value, and streaming a stored
 * export file. Three methods first look up a gateway session by its ID under type code 9. They
 * refuse with UNAUTHORIZED unless that session exists and was started by the requesting user,
 * compared ignoring case. Data lives in the SystemManagerExportSettings and
 * SystemManagerExportHistory tables and in RemoteRegistryDataHandler, which holds the stored key
 * values. Most methods rethrow their own DCAPIException unchanged and turn any other exception
 * into INTERNAL_SERVER_ERROR; the file download returns null instead.
 */
package com.me.dcop.tools.systemmanager.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.tools.registry.RemoteRegistryDataHandler;
import com.adventnet.sym.server.toolsgateway.registry.RRSession;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.factory.Registryinterface;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class RegistryService implements Registryinterface
{
    private static String sourceClass = RegistryService.class.getName();
    /**
     * Logger.getLogger returns one shared instance per name, so this class and ServicesService
     * write to the same "SystemManagerLogger".
     */
    protected static Logger logger = Logger.getLogger("SystemManagerLogger");
    /**
     * Builds the mail dialog state for a session: the address to prefill, whether the user may
     * edit it, whether notification mail is on, and whether a mail server is configured. It sets
     * the session's mail-send status to true before the database lookups, so a later exception
     * still leaves that flag set on the session.
     */
    @Override
    public Map getMailSendStatus(String sessionID, Long customerID, Long loginId, String requestedUser) throws DCAPIException
    {
        try {
            RRSession rrSession = null;
            rrSession = (RRSession) GatewaySessionManager.getInstance().getSessionObject(9, sessionID);
            if (rrSession == null) {
                logger.log(Level.WARNING, "RegistryService: Unauthorized to Access the Session, Invalid Session");
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
            String sessionInitiator = rrSession.getInitiatedUserName();
            // A null requestedUser makes equalsIgnoreCase return false, so it is refused here like
            // any other mismatch.
            if (!sessionInitiator.equalsIgnoreCase(requestedUser)) {
                logger.log(Level.WARNING, "RegistryService: {0} Unauthorized to Access the Session of {1}", new Object[]{requestedUser, sessionInitiator});
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
            Boolean isEditable = Boolean.FALSE;
            Long userID = DMUserHandler.getUserIdForLoginId(loginId);
            JSONObject respJSON = new JSONObject();
            rrSession = (RRSession) GatewaySessionManager.getInstance().getSessionObject(9, sessionID);
            rrSession.setMailSendStatus(true);
            Properties userContactProp = SoMUserHandler.getContactInfoProp(userID);
            String userMailID = (String)userContactProp.get("EMAIL_ID");
            // The user's own contact email wins; only when it is missing or empty does the
            // customer's saved RECEIVER_MAIL fill in, with isEditable true, so a user with a
            // contact address gets a read-only field.
            if(userMailID == null || userMailID.equals("")){
                userMailID = (String)DBUtil.getValueFromDB("SystemManagerExportSettings", "CUSTOMER_ID", customerID, "RECEIVER_MAIL");
                isEditable = Boolean.TRUE;
            } 
            Integer isNotifyEnabled = (Integer)DBUtil.getValueFromDB("SystemManagerExportSettings", "CUSTOMER_ID", customerID, "IS_NOTIFY_MAIL");
            // A missing IS_NOTIFY_MAIL value counts as 0, and only the value 1 reports true, so
            // for example 0 or 2 both give isNotifyEnabled false.
            if(isNotifyEnabled == null)
                isNotifyEnabled = 0;
            
            respJSON.put("isNotifyEnabled", isNotifyEnabled == 1 ? Boolean.TRUE : Boolean.FALSE);
            respJSON.put("isEditable", isEditable);
            respJSON.put("emailId", userMailID);
            Boolean ismailServerConfigured = ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();
            // mailStatus is sent as true on every call that reaches this point.
            respJSON.put("mailStatus", true);
            respJSON.put("mailServerConfigured", ismailServerConfigured);
            return SingleConfigUtil.toMap(respJSON);
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "RegistryService::getMailSendStatus", "getMailSendStatus : Exception occurred - getMailSendStatus() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
    /**
     * Stores recipientAddress as the customer's RECEIVER_MAIL, updating the existing
     * SystemManagerExportSettings row if there is one and inserting a new row keyed by CUSTOMER_ID
     * otherwise. The value is stored as given, including null when the key is absent from
     * paramsMap, and true is returned whenever the write does not throw.
     */
    @Override
    public boolean updateMailSendStatus(Map paramsMap,Long cusID, String requestedUser) throws DCAPIException
    {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemManagerExportSettings", "CUSTOMER_ID"), cusID, 0);
            DataObject DO = SyMUtil.getPersistence().get("SystemManagerExportSettings",criteria);
            String recipientAddress = (String) paramsMap.get("recipientAddress");
            if(!DO.isEmpty()){
                Row settingsRow = DO.getRow("SystemManagerExportSettings", criteria);
                settingsRow.set("RECEIVER_MAIL", recipientAddress);
                DO.updateRow(settingsRow);
                SyMUtil.getPersistence().update(DO);
            }
            else{
                Row sysMgrHistDetRow = new Row("SystemManagerExportSettings");
                sysMgrHistDetRow.set("CUSTOMER_ID", cusID);
                sysMgrHistDetRow.set("RECEIVER_MAIL", recipientAddress);
                DO.addRow(sysMgrHistDetRow);
                SyMUtil.getPersistence().add(DO);
            }
            return true;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "RegistryService::updateMailSendStatus", "updateMailSendStatus : Exception occurred - updateMailSendStatus() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
    /**
     * Returns one stored registry value for the session, looked up by uniqueID, resourceID and
     * sessionID. The three IDs arrive as strings, and a non-numeric one fails the Long conversion
     * and ends as an internal error.
     */
    @Override
    public Map viewKeyValueData(Map regParams) throws DCAPIException
    {
        try{
            String uniqueID = (String) regParams.get("uniqueID");
            String sessionID = (String) regParams.get("sessionID");
            String resourceID = (String) regParams.get("resourceID");
            String requestedUser = (String) regParams.get("userName");
            RRSession rrSession = null;
            rrSession = (RRSession) GatewaySessionManager.getInstance().getSessionObject(9, sessionID);
            if (rrSession == null) {
                logger.log(Level.WARNING, "RegistryService: Unauthorized to Access the Session, Invalid Session");
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
            String sessionInitiator = rrSession.getInitiatedUserName();
            if (!sessionInitiator.equalsIgnoreCase(requestedUser)) {
                logger.log(Level.WARNING, "RegistryService: {0} Unauthorized to Access the Session of {1}", new Object[]{requestedUser, sessionInitiator});
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
            JSONObject valueDataJSON = new JSONObject();
            String registryTableName = "RemoteRegistryKeyValue";
            DataObject regValueDO = RemoteRegistryDataHandler.getInstance().getRegistryDataValueDO(new Long(uniqueID), new Long(resourceID), new Long(sessionID));
            Row row = null;
            if (regValueDO != null && !regValueDO.isEmpty()) {
                // getRow by table name takes the first RemoteRegistryKeyValue row in the result.
                row = regValueDO.getRow(registryTableName);
                String valueData = (String) row.get("VALUE_DATA");
                // A value containing the ":DC:EXCEEDED:" marker comes back with isValid false and
                // without its name or data. Status is still SUCCESS because a row was found;
                // FAILURE means a null or empty result.
                if (valueData.contains(":DC:EXCEEDED:")) {
                    valueDataJSON.put("isValid", Boolean.FALSE);
                } else {
                    valueDataJSON.put("isValid", Boolean.TRUE);
                    valueDataJSON.put("valueData", (String) row.get("VALUE_DATA"));
                    valueDataJSON.put("valueName", (String) row.get("VALUE_NAME"));
                }
                valueDataJSON.put("status", "SUCCESS");
            } else {
                valueDataJSON.put("status", "FAILURE");
            }
            return SingleConfigUtil.toMap(valueDataJSON);
        }catch (DCAPIException e) {
            throw e;
        }catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "RegistryService::viewKeyValueData", "viewKeyValueData : Exception occurred - viewKeyValueData() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
    /**
     * Deletes the value at keyPath for the resource within the session, after the same session and
     * user check as viewKeyValueData, and returns RemoteRegistryDataHandler's result unchanged.
     */
    @Override
    public Boolean removeKeyValueData(Map regParams) throws DCAPIException
    {
        try{
            String sessionID = (String) regParams.get("sessionID");
            String resourceID = (String) regParams.get("resourceID");
            String keyPath = (String) regParams.get("keyPath");
            String requestedUser = (String) regParams.get("userName");
            RRSession rrSession = null;
            rrSession = (RRSession) GatewaySessionManager.getInstance().getSessionObject(9, sessionID);
            if (rrSession == null) {
                logger.log(Level.WARNING, "RegistryService: Unauthorized to Access the Session, Invalid Session");
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
            String sessionInitiator = rrSession.getInitiatedUserName();
            if (!sessionInitiator.equalsIgnoreCase(requestedUser)) {
                logger.log(Level.WARNING, "RegistryService: {0} Unauthorized to Access the Session of {1}", new Object[]{requestedUser, sessionInitiator});
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
            Boolean isDeleted = RemoteRegistryDataHandler.getInstance().deleteKeyValueData(new Long(resourceID), keyPath, Long.valueOf(sessionID));
            return isDeleted;
        }catch (DCAPIException e) {
            throw e;
        }catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "RegistryService::removeKeyValueData", "removeKeyValueData : Exception occurred - removeKeyValueData() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
    /**
     * Streams a stored registry export file as an attachment. A DCAPIException is passed on to the
     * caller; any other exception is logged, and null is returned instead of a response.
     */
    @Override
    public Response openRegistryExportFile(String resourceID, String uniqueID, DCUser dcUser,HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws DCAPIException
    {
      Response response = null;
      String sourceMethod = "RegistryService::openRegistryExportFile";
      logger.log(Level.FINEST,"{0} --> Method starts  here..",sourceMethod);
      Response.ResponseBuilder responseBuilder = null;
      try
      {
          Long fLength = 0L;
          String registryFilePath = getRegistryFilePath(Long.valueOf(resourceID), Long.valueOf(uniqueID), dcUser);
          // getRegistryFilePath yields "" when no history row matches, when a non-admin asks for
          // another user's export, or when the query fails. Each of these is reported as
          // UNAUTHORIZED rather than as not found.
          if(registryFilePath.equals("")){
              throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
          }
          // Drops the first two characters of the stored location and appends the rest to the
          // canonical server.home path. For example, a stored value of "ab\tools\x.reg" with
          // server home "C:\srv" becomes "C:\srv\tools\x.reg". A stored value shorter than two
          // characters throws here, and the method then returns null.
          registryFilePath = registryFilePath.substring(2, registryFilePath.length());
          String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
          String toolsSecDirPath = serverHome+registryFilePath;
          // The file name is the text after the last backslash, so "C:\srv\tools\x.reg" gives
          // "x.reg". With no backslash, lastIndexOf returns -1, the start index becomes 0, and the
          // whole path is used.
          String fileName = toolsSecDirPath.substring(toolsSecDirPath.lastIndexOf("\\")+1, toolsSecDirPath.length());
          // A missing file is reported as INTERNAL_SERVER_ERROR, unlike the UNAUTHORIZED used when
          // no history row is found.
          if(!ApiFactoryProvider.getFileAccessAPI().isFileExists(toolsSecDirPath)){
              logger.log(Level.INFO,"File is not available in the path.");
              throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
          }
          File file = new File(toolsSecDirPath);
          fLength = Long.valueOf(file.length());
          responseBuilder = Response.ok(file);
          Response.ok(file); 
          // The name goes both into Content-Disposition, so the download is offered as an
          // attachment under that name, and into the plain X-FileName header. Content-Length comes
          // from File.length() read just before.
          responseBuilder.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
          responseBuilder.header("Content-Length", Long.toString(fLength.longValue()));
          responseBuilder.header("X-FileName", fileName);
          return responseBuilder.build();
      }
      catch (DCAPIException e)
      {
          throw e;
      }
      catch (Exception e)
      {
          logger.log(Level.SEVERE, "{0} --> Exception occurred in ..{1}", new Object[]{sourceMethod, e});
      }
      return response;
    }
    /**
     * Reads FILE_LOCATION from the SystemManagerExportHistory row matching both the unique and
     * resource IDs. Non-admin users are further limited to rows whose DC_USER_NAME is their own
     * name. Any exception is logged, and the empty default is returned.
     */
    private String getRegistryFilePath(Long resourceID, Long uniqueID, DCUser dcUser) {
        String historyFilePath = "";
        try {
            Criteria crit = new Criteria(Column.getColumn("SystemManagerExportHistory", "UNIQUE_ID"), uniqueID, 0);
            crit = crit.and(new Criteria(Column.getColumn("SystemManagerExportHistory", "RESOURCE_ID"), resourceID, 0));
            if (!dcUser.isAdminUser()) {
                crit = crit.and(new Criteria(Column.getColumn("SystemManagerExportHistory", "DC_USER_NAME"), dcUser.getName(), 0, Boolean.FALSE));
            }
            DataObject dobj = SyMUtil.getPersistence().get("SystemManagerExportHistory", crit);

            if (dobj != null && !dobj.isEmpty()) {
                Row chatHistoryRow = dobj.getRow("SystemManagerExportHistory", crit);
                historyFilePath = (String) chatHistoryRow.get("FILE_LOCATION");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getRegistryFilePath - ", ex);
        }
        return historyFilePath;
    }
}
