/*
 * Receives agent file uploads over HTTP POST and stores them on the server. doPost routes each
 * request on its "action" parameter to one of five handlers: script logs, remote-session screen
 * recordings, help desk videos, registry exports and deployment policy logs. Each handler checks
 * its request parameters (file-name checks through FileUploadUtil, digit-only checks, database
 * mapping checks) and compares the free disk space with the Content-Length. It then streams the
 * request body to a derived path through a download helper, which verifies size and SHA-256
 * checksum, and records the outcome through the history, registry or log utilities. The only
 * instance state is the three loggers; every per-request value travels in locals, a Properties bag
 * or a HashMap.
 */
package com.adventnet.sym.webclient.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.config.ScriptLogUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.resource.ResourceDataPopulator;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsArchiveUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.registry.RemRegistryFileDataHandler;
import com.adventnet.sym.server.tools.registry.RemRegistryMailManager;
import com.adventnet.sym.server.tools.registry.RemoteRegistryUtil;
import com.adventnet.sym.server.toolsgateway.registry.RRSession;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.RdsHistoryDetails;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.ecp.deployment_policy.util.DeploymentLogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * This Servlet is used to save the screen recording video into server home location at the time uploading the file.
 */
public class FileUploadServlet extends HttpServlet {

    /**
     * Shared by the screen-recording, help desk, script-log and deployment-log paths, so their
     * messages mix in one log.
     */
    private Logger logger = Logger.getLogger("RDSLogger");
    /**
     * Used only by the registry export path and its extraction check, so registry failures land in
     * a separate log.
     */
    private Logger registryLogger = Logger.getLogger("RemRegGatewayLogger");
    /**
     * Receives the script-log progress messages, which trace the download, extraction and
     * time-update steps.
     */
    private Logger configLogger = Logger.getLogger("ConfigLogger");
    /**
     * The action values must match the "action" parameter exactly, because doPost switches on them
     * case-sensitively. RDS_UPLOAD is also compared ignoring case inside getFileFolderPath and
     * getAbsoluteFileName.
     */
    public static final String RDS_UPLOAD = "rds_file_upload";
    public static final String SCRIPT_LOG_UPLOAD = "scriptLog";
    public static final String HELPDESK_VIDEO_UPLOAD = "HelpDesk_video";
    public static final String REGISTRY_UPLOAD = "Registry_Upload";
    public static final String DEPLOYMENT_POLICY_LOG_UPLOAD = "deploymentPolicyLog";
      
    /**
     * Only POST is handled here. Each handler writes its own response, so doPost itself never sets
     * a status.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String sourceMethod = "FileUploadServlet::doPost";
        logger.log(Level.INFO, sourceMethod+" -> Received request from : "+request.getRemoteHost());
        // Must be checked for null first, because a switch on a null String throws
        // NullPointerException.
        String action = request.getParameter("action");
        if(action != null){
            switch (action) {
                case SCRIPT_LOG_UPLOAD:
                    scriptLogUpload(request, response);
                    break;
                case RDS_UPLOAD:
                    rdsScreenUpload(request, response);
                    break;
                case HELPDESK_VIDEO_UPLOAD:
                    helpDeskVideoUpload(request, response);
                    break;
                case REGISTRY_UPLOAD:
                    remoteRegistryUpload(request, response);
                    break;
                case DEPLOYMENT_POLICY_LOG_UPLOAD:
                    deploymentPolicyLogUpload(request, response);
                    break;
                // An unknown action gets no error and no body, so the container sends its default
                // empty response.
                default:
                    break;
            }
        }
    }
    
    /**
     * Stores a help desk video under <customer data
     * dir>/HelpDesk/<computerName>_<resourceId>/<fileName>. Rejections are 403, failures inside
     * the inner try are 500, and the no-space case answers with a plain-text status line. The
     * outer try only logs, so failures there send no response at all.
     */
    private void helpDeskVideoUpload(HttpServletRequest request, HttpServletResponse response)
    {
        String sourceMethod = "FileUploadServlet::helpDeskVideoUpload";
        try {
            
                // resourceId is optional; the check further down lets through either null or an
                // all-digit value.
                String resourceId = request.getParameter("resourceId");
                String compName = request.getParameter("computerName");
                // This runs outside the inner try. A missing or non-numeric customerId throws
                // NumberFormatException into the outer catch, which only logs.
                long customerId = Long.parseLong(request.getParameter("customerId"));
                String videoFileName = request.getParameter("fileName");
                // getContentLength returns -1 when the length is unknown or larger than
                // Integer.MAX_VALUE. A -1 passes the free-space comparison, but downloadFile then
                // reports "Failed" because the written size differs.
                Long nDataLength = (long) request.getContentLength();             
                try {
                    PrintWriter responsetoAgent = response.getWriter();                    
                    // The computer name becomes a folder name, so it is screened before any path
                    // is built. A null name skips the check.
                    if (compName != null && FileUploadUtil.hasVulnerabilityInFileName(compName)) {
                        logger.log(Level.WARNING,"FileUploadServlet : Going to reject the helpDeskVideoUpload request from: compName:{0}",new Object[]{compName});
                        response.sendError(HttpServletResponse.SC_FORBIDDEN,"Request Refused");
                        return;
                    }
                     // The video name becomes the last path segment and is screened with "avi"
                     // passed as well. As with compName, a null value skips the check.
                     if (videoFileName!=null && FileUploadUtil.hasVulnerabilityInFileName(videoFileName,"avi")) {
                        logger.log(Level.WARNING,"FileUploadServlet : Going to reject the helpDeskVideoUpload request from: compName:{0} as file name has vul string",new Object[]{compName});
                        response.sendError(HttpServletResponse.SC_FORBIDDEN,"Request Refused");
                        return;
                    }
                    // StringUtils.isNumeric accepts only digits. It is false for "", "-1" and "
                    // 7", so any of those ends in the 403 branch.
                    if(resourceId==null || StringUtils.isNumeric(resourceId)){
                        // The comparison with the free space is strict. With 500 bytes free, a
                        // body of exactly 500 bytes is refused.
                        long freeSpace = RDSUtil.getInstance().getServerFreeSpace();
                        if (nDataLength < freeSpace){ 
                            String server_home = DCMetaDataUtil.getInstance().getServerDataDir(customerId);
                            String fs = File.separator;
                            logger.log(Level.FINE, "{0} -> The server home path is : {1}",new Object[]{sourceMethod,server_home});
                            // Example: data dir /d, compName PC1, resourceId 42 and fileName
                            // rec.avi give the folder /d/HelpDesk/PC1_42 and the file
                            // /d/HelpDesk/PC1_42/rec.avi.
                            String helpDeskFolder = server_home + fs + "HelpDesk";
                            String absoluteFileName = helpDeskFolder+fs+compName+"_"+resourceId;                    
                            String videoFolder = absoluteFileName;
                            String videoFilePath = videoFolder + fs + videoFileName;
                            // Both levels are checked on canonical paths. This catches ".."
                            // segments that the name filters do not, whether they come from the
                            // computer name (escaping HelpDesk) or from the file name (escaping
                            // the video folder).
                            if (!isPathInsideFolder(helpDeskFolder, videoFolder) || !isPathInsideFolder(videoFolder, videoFilePath)) {
                                logger.log(Level.WARNING,"FileUploadServlet : Going to reject the helpDeskVideoUpload request from: compName:{0} as file path is outside the HelpDesk folder",new Object[]{compName});
                                response.sendError(HttpServletResponse.SC_FORBIDDEN,"Request Refused");
                                return;
                            }
                            // The per-computer folder is created on first upload only. Later
                            // uploads for the same computer and resource reuse it.
                            if(!ApiFactory.getFileAccessAPI().isFileExists(absoluteFileName))
                                ApiFactory.getFileAccessAPI().createDirectory(absoluteFileName);
                            // From here absoluteFileName names the file, not the folder created
                            // just above.
                            absoluteFileName = videoFilePath;                
                            String receivedStatus = downloadFile(request,absoluteFileName);
                            // Only a "Success" result sets the Upload_Status header. On "Failed"
                            // nothing further is written to the response.
                            if("Success".equalsIgnoreCase(receivedStatus)){                   
                                response.setHeader("Upload_Status",receivedStatus);
                            } 
                        }
                        else {
                            logger.log(Level.WARNING, "{0} -> No required Space is availbale to store the video file ",sourceMethod);
                            // The no-space reply is a pipe-delimited text line with the default
                            // status, not an HTTP error code.
                            responsetoAgent.println("Status :1|Msg :No enough sapce in server to save video file|");
                             
                        }        
                        logger.log(Level.INFO, "{0} -> The method ended ",sourceMethod);
                   } else {
                        logger.log(Level.WARNING,"FileUploadServlet : Going to reject the helpDeskVideoUpload request from: compName:{0} as resourceID is not numeric",new Object[]{compName});
                        response.sendError(HttpServletResponse.SC_FORBIDDEN,"Request Refused");
                    }   
                    }
                    catch (Exception ex) {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Problem while retriving video in server");
                        logger.log(Level.WARNING, "{0} -> Exception occured : {1}", new Object[]{sourceMethod, ex});
                    }
                    }
                    catch(Exception ex){
                        logger.log(Level.WARNING, "{0} -> Exception occured : {1}", new Object[]{sourceMethod, ex});
                    } 
    }
    
    /**
     * Stores a remote-session screen recording. It validates the connection mapping, names and
     * stored file status, then derives the path through getFileFolderPath. The history row is
     * written with status 3 before the transfer and with 0 after a verified transfer. On success
     * the file is compressed when a password is configured. Finally the summary server is updated
     * with the final status.
     */
    private void rdsScreenUpload(HttpServletRequest request, HttpServletResponse response) {
        String sourceMethod = "FileUploadServlet::rdsScreenUpload";
        String action = request.getParameter("action");
        String connectionId = request.getParameter("connectionId");
        String resourceId = request.getParameter("resourceId");
        String compName = request.getParameter("computerName");
        // This parse runs outside the try block, so a missing or non-numeric customerId throws out
        // of doPost to the container.
        long customerId = Long.parseLong(request.getParameter("customerId"));
        boolean isEncrypted = false;
        // isEncrypted stays false when absent. Boolean.parseBoolean is true only for "true",
        // ignoring case. The flag later picks between the ".dat" and ".7z" extensions.
        if(request.getParameterMap().containsKey("isEncrypted")) {
            isEncrypted = Boolean.parseBoolean(request.getParameter("isEncrypted"));
        }
        Long nDataLength = (long) request.getContentLength();
        // Properties is a Hashtable and rejects null values, so connectionId, computerName and
        // resourceId must all be present for these puts to succeed. The bag carries typed values
        // that getAbsoluteFileName casts back: customerId and nDataLength as Long, isEncrypted as
        // Boolean.
        Properties rdsProps = new Properties();
        rdsProps.put("action", action);
        rdsProps.put("connectionId", connectionId);
        rdsProps.put("compName", compName);
        rdsProps.put("nDataLength", nDataLength);
        rdsProps.put("customerId", customerId);
        rdsProps.put("resourceId", resourceId);
        rdsProps.put("isEncrypted", isEncrypted);
        // Stays 0 until the history row is written. Each later step changes it, and the final
        // value goes to the summary server.
        int fileStatus = 0;
        try {
            
            
            // The first check is that the connection, resource and customer triple exists in
            // history. A mismatch is answered with ToolsCommonUtil.UNPROCESSABLE_ENTITY rather
            // than 403.
            if (!RdsHistoryDetails.getInstance().isValidHistoryParameters(connectionId, resourceId, customerId)) {
                logger.log(Level.WARNING, "FileUploadServlet : Rejecting the request because no mapping is found for the given parameters: ConnectionId : {0} , ResourceId : {1} , CustomerId : {2}", new Object[]{connectionId, resourceId, customerId});
                response.sendError(ToolsCommonUtil.UNPROCESSABLE_ENTITY,"Request Refused");
                return;
            }
                
            
            // && binds tighter than ||. The request is refused when the computer name is flagged,
            // or when a present connectionId is not all digits once trimmed.
            if(compName!=null && FileUploadUtil.hasVulnerabilityInFileName(compName) || (connectionId!=null && !StringUtils.isNumeric(connectionId.trim()))){
                logger.log(Level.WARNING,"FileUploadServlet : Going to reject the request: compName:{0}, connectionId: {1}",new Object[]{compName,connectionId});
                response.sendError(HttpServletResponse.SC_FORBIDDEN,"Request Refused");
                return;
            }
            // A null or empty connectionId leaves this null, so the check below refuses the
            // request.
            Integer fileStatusInDB = null;
            if(connectionId!=null && ! connectionId.isEmpty()){                
               fileStatusInDB= RdsHistoryDetails.getInstance().getFileStatusFromDB(Long.valueOf(connectionId)); 
            }
            // Only a stored status other than null, 0 or 2 is accepted. 0 is the value written
            // after a successful upload, so a second upload for the same connection is refused. 3,
            // written before the transfer, and 1, written by getAbsoluteFileName, are both
            // accepted again.
            if(fileStatusInDB==null || fileStatusInDB == 0 || fileStatusInDB == 2)
            {
              logger.log(Level.INFO, "File already uploaded. so rejecting this file.File Status is {0}", fileStatusInDB);
              response.sendError(ToolsCommonUtil.UNPROCESSABLE_ENTITY, "File already uploaded.");
              return;
            }
            long freeSpace = RDSUtil.getInstance().getServerFreeSpace();
            String absoluteFileName = "";
            if (nDataLength < freeSpace){
                // The logon user name comes from the RCHistoryResource row for this connection. It
                // is null when no row exists or the lookup throws.
                String userName = getUserNamefromDO(connectionId);
                if(userName==null){
                    logger.log(Level.WARNING, "FileUploadServlet : Going to reject the request: connectionID:{0} invalid", new Object[]{connectionId});
                    response.sendError(ToolsCommonUtil.UNPROCESSABLE_ENTITY,"Request Refused");
                    return;
                }
                if (userName != null && FileUploadUtil.hasVulnerabilityInFileName(userName)) {
                    logger.log(Level.WARNING, "FileUploadServlet : Going to reject the request: userName:{0}", new Object[]{userName});
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                    return;
                }
                // userName is added to the bag only after it has been checked.
                rdsProps.put("userName", userName);
                // Returns null on any failure inside getFileFolderPath or getAbsoluteFileName. The
                // throw below turns that into the generic catch, so no HTTP error is sent. By then
                // getAbsoluteFileName may already have written status 1 to history.
                absoluteFileName = getFileFolderPath(rdsProps);
                if(absoluteFileName==null ){
                    logger.log(Level.WARNING, "The filename is null");
                    throw new Exception("Filename is null");
                }
                // updateRCHistoryConnection reads these keys. The map is reused after the
                // transfer, so only fileStatus changes between the two updates.
                HashMap resMap = new HashMap();
                // Status 3 is stored before the body is read. A transfer that fails or dies
                // mid-way leaves 3 in history, and the status check above lets a retry through.
                fileStatus = 3;
                resMap.put("fileStatus", fileStatus);
                resMap.put("connectionID", connectionId);
                resMap.put("filePath", absoluteFileName);
                resMap.put("fileSize", nDataLength);
                RdsHistoryDetails.getInstance().updateRCHistoryConnection(resMap);
                // Blocks until the whole body is written and verified. It returns "Success" only
                // when the written size equals Content-Length and the SHA-256 matches
                // checkSumValue.
                String receivedStatus = downloadToolsFile(request,absoluteFileName);
                
                if("Success".equalsIgnoreCase(receivedStatus)){
                    // 0 is stored only after verification. This is also the value that makes the
                    // status check refuse later uploads for this connection.
                    fileStatus = 0;
                    resMap.put("fileStatus", fileStatus);
                    RdsHistoryDetails.getInstance().updateRCHistoryConnection(resMap);
                    try {
                            // Compression is optional. With no password for the customer the
                            // uncompressed file is kept, and compression errors are only logged,
                            // so a verified upload keeps status 0.
                            String password = ToolsCommonUtil.getInstance().getCompressPassword(customerId);
                            if (password != null) {
                                ToolsArchiveUtil archive = new ToolsArchiveUtil(password);
                                // The uncompressed file is deleted only when compress reports
                                // true. Otherwise the raw file stays at the recorded path.
                                if(archive.compress(absoluteFileName)) {
                                    //To delete the uncompressed file
                                    ApiFactory.getFileAccessAPI().deleteFile(absoluteFileName);
                                }
                            }
                    } catch (Exception ex) {
                            logger.log(Level.WARNING, sourceMethod + " -> Exception occurred while compressing file: " + ex);
                    }
                }
                else {
                    // A failed transfer leaves fileStatus at 3, and that value is sent to the
                    // summary server afterwards.
                    logger.log(Level.WARNING, "FileUploadServlet : Going to reject the request since file accept failed", new Object[]{userName});
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");                  
                }
                response.setHeader("Upload_Status",receivedStatus);
            } else {
                logger.log(Level.WARNING, "{0} -> No required Space is availbale to store the video file ",sourceMethod);
                // This method is reached only when action equals RDS_UPLOAD, so this branch always
                // throws. The summary update below is then skipped, and the catch records the
                // error code instead.
                if (action !=null && action.equalsIgnoreCase(RDS_UPLOAD)) {
                    throw new SyMException(3010,"No Space to store Video file ", new Exception("No Space to store Video file"));
                }
            }
            logger.log(Level.INFO, "{0} -> The method ended ",sourceMethod);
            // Runs on both transfer outcomes: 0 after a verified upload, 3 after a failed one.
            RdsHistoryDetails.getInstance().updateRdsScreenUploadDataToSummaryServer(fileStatus,connectionId,absoluteFileName,nDataLength);
        } catch (SyMException exp) {
            int errorCode = exp.getErrorCode();
            String errorMessage = exp.getMessage();
            logger.log(Level.WARNING, sourceMethod + " -> Exception occured : " + errorCode);
            logger.log(Level.WARNING, sourceMethod + " -> Exception occured : " + errorMessage);
            RdsHistoryDetails.getInstance().updateErrorCode(resourceId, connectionId, errorCode);
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "{0} -> Exception occured : {1}", new Object[]{sourceMethod, ex});
        } 
    }
    
    /**
     * Stores a registry export archive. The body is first written to a shared temp folder, then
     * extracted with 7za into <registry export dir>/<resourceId>_<sessionID>, and the extracted
     * folder is checked. The export details are recorded with FILE_STATUS values that depend on
     * whether a live gateway session exists. The session is closed and a mail is sent when the
     * session was waiting to close.
     */
    private void remoteRegistryUpload(HttpServletRequest request, HttpServletResponse response)
    {
        String sourceMethod = "FileUploadServlet::remoteRegistryUpload";
        try {
            
                String resourceIdStr = request.getParameter("resourceId");
                String compName = request.getParameter("computerName");
                // Parsed inside the outer try, so a bad customerId is only logged and gets no
                // response.
                long customerId = Long.parseLong(request.getParameter("customerId"));
                String regBackupName = "";
                String sessionID = request.getParameter("sessionID");
                String userName = request.getParameter("userName");
                String exportTimeFromAgentStr  = request.getParameter("exportTime");
                Long nDataLength = (long) request.getContentLength();
                // Defaults to 0 when neither the live session nor the agent supplies an export
                // time. That 0 is what selects the status-5 branch further down.
                Long exportTime = 0L;
                Long exportTimeFromAgent=0L;

                // A non-empty but non-numeric exportTime throws here and falls to the outer catch,
                // which only logs.
                if (exportTimeFromAgentStr != null && !exportTimeFromAgentStr.isEmpty()) {
                    exportTimeFromAgent = Long.parseLong(exportTimeFromAgentStr);
                }

                try {
                    PrintWriter responsetoAgent = response.getWriter();                    
                    if (compName != null && FileUploadUtil.hasVulnerabilityInFileName(compName)) {
                        registryLogger.log(Level.WARNING,"FileUploadServlet : Going to reject the Registry Key Export request from: compName:{0}",new Object[]{compName});
                        response.sendError(HttpServletResponse.SC_FORBIDDEN,"Request Refused");
                        return;
                    }
                    
                    // The session ID is used as a path segment and in a Long.valueOf, so it must
                    // be all digits. A null session ID skips this check.
                    if (sessionID != null && (!StringUtils.isNumeric(sessionID) || FileUploadUtil.hasVulnerabilityInFileName(sessionID)))
                    {
                        registryLogger.log(Level.WARNING,"FileUploadServlet : Going to reject the Registry Key Export request from: sessionID:{0}",new Object[]{sessionID});
                        response.sendError(HttpServletResponse.SC_FORBIDDEN,"Request Refused");
                        return;
                    }
                     
                    if(resourceIdStr!=null && FileUploadUtil.hasVulnerabilityInFileName(resourceIdStr)){
                        registryLogger.log(Level.WARNING,"FileUploadServlet : Going to reject the Registry Key Export request from: resourceId:{0}",new Object[]{resourceIdStr});
                        response.sendError(HttpServletResponse.SC_FORBIDDEN,"Request Refused");
                        return;
                    }
                    // Long.valueOf throws NumberFormatException for a null or non-numeric
                    // resourceId. The inner catch turns that into a 500.
                    Long resourceId = Long.valueOf(resourceIdStr);
                    long freeSpace = RDSUtil.getInstance().getServerFreeSpace();
                    
                    // Checks that the export history has this session, resource and customer
                    // together. A mismatch is answered with 403.
                    if(!RemoteRegistryUtil.getInstance().isValidExportHistoryParameters(sessionID, resourceIdStr, customerId)){
                        registryLogger.log(Level.WARNING,"FileUploadServlet : Going to reject the Registry Key Export request from: ResourceId:{0},SessionId:{1},CustomerId:{2}",new Object[]{resourceIdStr,sessionID,customerId});
                        response.sendError(HttpServletResponse.SC_FORBIDDEN,"Request Refused");
                        return;
                    }
                    
                    // The lookup is keyed by both the session and the agent's export time. A null
                    // or empty sessionID leaves it null, which the check below refuses.
                    Integer fileStatusInDB = null;
                    if(sessionID!=null && ! sessionID.isEmpty()){                
                       fileStatusInDB = RemoteRegistryUtil.getInstance().getRegistryFileStatusFromDB(Long.valueOf(sessionID), exportTimeFromAgent);
                    }
                    // Refuses an unknown export and one already recorded as 4. 4 is the value
                    // written below once an export has finished, so a repeat upload is answered
                    // with ToolsCommonUtil.UNPROCESSABLE_ENTITY.
                    if(fileStatusInDB==null || fileStatusInDB == 4)
                    {
                      logger.log(Level.INFO, "File already uploaded. so rejecting this file.FileStatus is {0}", fileStatusInDB);
                      response.sendError(ToolsCommonUtil.UNPROCESSABLE_ENTITY, "File already uploaded.");
                      return;                    
                    }
                    if (nDataLength < freeSpace){
                        String registryDataFolder = RemRegistryFileDataHandler.getInstance().getRegistryExportDirectory(customerId);
                        String fs = File.separator;
                        registryLogger.log(Level.FINE, "{0} -> The Registry Data Folder path is : {1}",new Object[]{sourceMethod,registryDataFolder});
                        // One folder per resource and session. Example: resourceId 101 and
                        // sessionID 55 give <dir>/101_55. The extracted archive is placed here.
                        String absoluteFileName = registryDataFolder + fs + resourceId + "_"  + sessionID;
                        if(!ApiFactory.getFileAccessAPI().isFileExists(absoluteFileName)){
                            ApiFactory.getFileAccessAPI().createDirectory(absoluteFileName);
                        }
                        // The session is looked up under the same type key 9 that terminateSession
                        // uses below. It is null once the session has ended.
                        RRSession rrSession = (RRSession) GatewaySessionManager.getInstance().getSessionObject(9, sessionID);
                        if(rrSession != null) {
                            // The export time comes from the live session first, then from a
                            // non-zero agent value, and otherwise stays 0.
                            exportTime = rrSession.getExportTime();
                        }
                        else if(exportTimeFromAgent != 0L) {
                            exportTime = exportTimeFromAgent;
                        }
                        // Example: export time 1234 gives RegistryExport_1234.zip, both for the
                        // temp upload and for the final name in the session folder.
                        regBackupName = "RegistryExport_" + exportTime + ".zip";
                        // The raw upload goes to a temp folder shared by all sessions of the
                        // customer. Only the extracted content goes into the per-session folder.
                        String destination = registryDataFolder + fs + "temp";
                        if(!ApiFactory.getFileAccessAPI().isFileExists(destination))
                            ApiFactory.getFileAccessAPI().createDirectory(destination);
                        // tempAbs keeps the session folder, which is the extraction target.
                        // absoluteFileName becomes the file expected to be extracted into it.
                        String tempAbs = absoluteFileName;
                        absoluteFileName = absoluteFileName + fs + regBackupName;
                        // An entry left at the final path from an earlier upload is removed before
                        // extraction. deleteDirectory is used whether that entry is a file or a
                        // folder.
                        if(ApiFactory.getFileAccessAPI().isFileExists(absoluteFileName))
                            ApiFactory.getFileAccessAPI().deleteDirectory(absoluteFileName);
                        // updateExportDetails reads these keys. FILE_STATUS starts at 3 and is
                        // overwritten in place, so later calls reuse the same map with a new
                        // status.
                        HashMap exportHash = new HashMap();
                        exportHash.put("RESOURCE_ID",resourceId);
                        exportHash.put("SESSION_ID", sessionID);
                        exportHash.put("FILE_LOCATION", absoluteFileName);  
                        exportHash.put("FILE_SIZE", nDataLength);
                        exportHash.put("EXPORT_TIME", exportTime);                        
                        exportHash.put("CUSTOMER_ID", customerId);
                        exportHash.put("USER_NAME", userName);
                        exportHash.put("TOOL_NAME", "Registry");
                        exportHash.put("FILE_STATUS", 3);
                        registryLogger.log(Level.FINE, "{0} -> The Registry Data Folder path is : {1} ",new Object[]{sourceMethod,registryDataFolder});
                        // With no session and no agent time the body is never read. Only a
                        // status-5 record is written, and the response gets neither a header nor
                        // an error.
                        if(rrSession == null && exportTimeFromAgent == 0L) {
                            exportHash.put("FILE_STATUS", 5);
                            RemoteRegistryUtil.getInstance().updateExportDetails(exportHash);
                            
                        }
                        else {
                            // Same path as destination plus regBackupName.
                            String fileName = destination + fs + "RegistryExport_" + exportTime + ".zip";
                            String receivedStatus = downloadToolsFile(request,fileName);
                            if("Success".equalsIgnoreCase(receivedStatus)){                   
                                response.setHeader("Upload_Status",receivedStatus);
                            }
                            // extract7zfile returns the session folder with a trailing separator,
                            // or null when 7za fails. A null makes the check below fail, because
                            // new File(null) throws inside it.
                            String destLoc = extract7zfile(fileName,tempAbs);
                            // Any non-zip file or subfolder found is deleted and the request is
                            // refused with 403. The export details are then never updated past
                            // their earlier state.
                            if(!isExtractContainsValidFiles(destLoc)){
                                registryLogger.log(Level.WARNING,"FileUploadServlet : Going to reject the Registry Key Export request from: compName:{0}",new Object[]{compName});
                                response.sendError(HttpServletResponse.SC_FORBIDDEN,"Request Refused");
                                return;
                            }
                            // The size is re-read from the file extracted into the session folder,
                            // so the uploaded archive is expected to contain an entry named like
                            // regBackupName. This size replaces the Content-Length recorded so
                            // far.
                            Long fileSizeExtr = ApiFactory.getFileAccessAPI().getFileSize(absoluteFileName);
                            exportHash.put("FILE_SIZE", fileSizeExtr);
                            // With a live session not marked for close, this record with
                            // FILE_STATUS 3 stays the last one written.
                            RemoteRegistryUtil.getInstance().updateExportDetails(exportHash);
                            if( rrSession != null)
                            {
                               rrSession.setExportCompletedStatus(true); 
                               // Only a session already marked for close is finished here: status
                               // 4 is stored, the optional mail is sent and the gateway session is
                               // terminated.
                               if(rrSession.isMarkedForClose()) 
                               {
                                   exportHash.put("FILE_STATUS", 4);
                                   RemoteRegistryUtil.getInstance().updateExportDetails(exportHash);
                                   // IS_NOTIFY_MAIL is read per customer from
                                   // SystemManagerExportSettings. Comparing the Integer with the
                                   // int literal unboxes it.
                                   Integer isNotifyEnabled = (Integer) DBUtil.getValueFromDB("SystemManagerExportSettings", "CUSTOMER_ID", customerId, "IS_NOTIFY_MAIL");
                                   if(isNotifyEnabled == 1) {
                                        RemRegistryMailManager.getInstance().mailExportDetails(exportHash);
                                   }
                                   GatewaySessionManager.getInstance().terminateSession(9, sessionID);
                               }
                             }
                            else
                            {
                                registryLogger.log(Level.WARNING,"{0} Session is Null for the file uploaded with sessionID - {1}",new Object[]{sourceMethod,sessionID});
                                exportHash.put("FILE_STATUS", 4);
                                RemoteRegistryUtil.getInstance().updateExportDetails(exportHash);
                                RemRegistryMailManager.getInstance().mailExportDetails(exportHash);
                            }
                        }
                    }
                    else {
                        registryLogger.log(Level.WARNING, "{0} -> No required Space is availbale to store Registry Key Export file ",sourceMethod);
                        // As in the help desk path, the no-space reply is a pipe-delimited text
                        // line with the default status.
                        responsetoAgent.println("Status :1|Msg :No enough space in server to save Registry Key Export file|");
                    }   
                registryLogger.log(Level.INFO, "{0} -> The method ended ",sourceMethod);
                }
                catch (Exception ex) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Problem while retriving Registry Key Export in server");
                    registryLogger.log(Level.WARNING, "{0} -> Exception occured : {1}", new Object[]{sourceMethod, ex});
                }
            }
            catch(Exception ex){
                logger.log(Level.WARNING, "{0} -> Exception occurred : {1}", new Object[]{sourceMethod, ex});
            } 
    }
    
    /**
     * Both paths are made canonical, which resolves "." and ".." segments. The base then gets a
     * trailing separator so that a sibling with a longer name does not count. Example: base
     * /d/HelpDesk and path /d/HelpDesk2/x give "/d/HelpDesk2/x", which does not start with
     * "/d/HelpDesk/", so the result is false. A path equal to the base is also false.
     */
    private boolean isPathInsideFolder(String baseFolder, String path) throws IOException {
        String basePath = new File(baseFolder).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }
    
    /**
     * Writes the request body to the destination through the file access API. It then computes the
     * SHA-256 of the written file and compares that, ignoring case, with checkSumValue, and
     * compares the file size with Content-Length. It returns "Success" only when both match.
     * Example: a 1024-byte body with a matching hash gives "Success", while Content-Length -1 or a
     * missing checkSumValue gives "Failed".
     */
    private String downloadFile(HttpServletRequest request,String destnAbsoluteFileName){
        String status="Success";
        Long nDataLength = (long) request.getContentLength();
        String checkSumValue = request.getParameter("checkSumValue");
        try {
            String sourceMethod = "FileUploadServlet::downLoadFile";            
            InputStream appIn = request.getInputStream();
            // Each call waits five seconds before writing, so every upload through this helper
            // takes at least that long.
            Thread.sleep(5000);
            logger.log(Level.INFO, "{0}  -----> Method Starts  <-----", sourceMethod);
            try {
                long receivedFileSize = 0;
                logger.log(Level.INFO, sourceMethod + " -> Total Received Data length = : " + nDataLength);
                ApiFactory.getFileAccessAPI().writeFile(destnAbsoluteFileName, appIn);
                String checkSum = ChecksumProvider.getInstance().GetSHA256HashFromFile(destnAbsoluteFileName);
                logger.log(Level.INFO, sourceMethod + " Generated checksum value is : " + checkSum);
                receivedFileSize = ApiFactory.getFileAccessAPI().getFileSize(destnAbsoluteFileName);
                // String.equalsIgnoreCase(null) is false, so a request without checkSumValue
                // always ends as "Failed" here.
                if( (nDataLength != receivedFileSize) || !(checkSum.equalsIgnoreCase(checkSumValue)))  {
                    status = "Failed";
                }
            } catch (Exception e) {
                    status = "Failed";
                    logger.log(Level.WARNING, " -> Exception occured while writing file: "+e); 
            } finally {
                if (appIn != null) {
                    appIn.close();
                }
            }
            logger.log(Level.INFO, "{0}  -----> Method Ends  <-----", sourceMethod);
        } catch (Exception e) {
            logger.log(Level.WARNING, " -> Exception occured : {0}", e);
        }
        return status;
    }
    
    /**
     * Runs the same write, hash, size and compare steps as downloadFile and logs under its own
     * method label. The screen-recording and registry paths use this helper.
     */
    private String downloadToolsFile(HttpServletRequest request,String destnAbsoluteFileName){
        String status="Success";
        Long nDataLength = (long) request.getContentLength();
        String checkSumValue = request.getParameter("checkSumValue");
        try {
            String sourceMethod = "FileUploadServlet::downloadToolsFile";            
            InputStream appIn = request.getInputStream();
            Thread.sleep(5000);
            logger.log(Level.INFO, "{0}  -----> Method Starts  <-----", sourceMethod);
            try {
                long receivedFileSize = 0;
                logger.log(Level.INFO, sourceMethod + " -> Total Received Data length = : " + nDataLength);
                ApiFactory.getFileAccessAPI().writeFile(destnAbsoluteFileName, appIn);
                String checkSum = ChecksumProvider.getInstance().GetSHA256HashFromFile(destnAbsoluteFileName);
                logger.log(Level.INFO, sourceMethod + " Generated checksum value is : " + checkSum);
                receivedFileSize = ApiFactory.getFileAccessAPI().getFileSize(destnAbsoluteFileName);
                // Both conditions are needed: the size catches a truncated body, and the hash
                // catches a body of the right size but different content.
                if( (nDataLength != receivedFileSize) || !(checkSum.equalsIgnoreCase(checkSumValue)))  {
                    status = "Failed";
                }
            } catch (Exception e) {
                    status = "Failed";
                    logger.log(Level.WARNING, " -> Exception occured while writing file: "+e); 
            } finally {
                if (appIn != null) {
                    appIn.close();
                }
            }
            logger.log(Level.INFO, "{0}  -----> Method Ends  <-----", sourceMethod);
        } catch (Exception e) {
            logger.log(Level.WARNING, " -> Exception occured : {0}", e);
        }
        return status;
    }
    
    /**
     * Runs the same steps as downloadFile. deploymentPolicyLogUpload picks it when checkSumValue
     * is longer than 32 characters.
     */
    private String downloadFileWithSHA256ChecksumValidation(HttpServletRequest request,String destnAbsoluteFileName){
        String status="Success";
        Long nDataLength = (long) request.getContentLength();
        String checkSumValue = request.getParameter("checkSumValue");
        try {
            String sourceMethod = "FileUploadServlet::downLoadFile";            
            InputStream appIn = request.getInputStream();
            Thread.sleep(5000);
            logger.log(Level.INFO, "{0}  -----> Method Starts  <-----", sourceMethod);
            try {
                long receivedFileSize = 0;
                logger.log(Level.INFO, sourceMethod + " -> Total Received Data length = : " + nDataLength);
                ApiFactory.getFileAccessAPI().writeFile(destnAbsoluteFileName, appIn);
                String checkSum = ChecksumProvider.getInstance().GetSHA256HashFromFile(destnAbsoluteFileName);
                logger.log(Level.INFO, sourceMethod + " Generated checksum value is : " + checkSum);
                receivedFileSize = ApiFactory.getFileAccessAPI().getFileSize(destnAbsoluteFileName);
                if( (nDataLength != receivedFileSize) || !(checkSum.equalsIgnoreCase(checkSumValue)))  {
                    status = "Failed";
                }
            } catch (Exception e) {
                    status = "Failed";
                    logger.log(Level.WARNING, " -> Exception occured while writing file: "+e); 
            } finally {
                if (appIn != null) {
                    appIn.close();
                }
            }
            logger.log(Level.INFO, "{0}  -----> Method Ends  <-----", sourceMethod);
        } catch (Exception e) {
            logger.log(Level.WARNING, " -> Exception occured : {0}", e);
        }
        return status;
    }

    
    /**
     * Builds the screen-recording folder <customer data dir>/<RDSUtil.RDS_SCRREC_FOLDER> and
     * creates it if missing. It stores the folder in the caller's rdsProps under
     * "absoluteFileFolderPath" and delegates the file name to getAbsoluteFileName. Any exception
     * returns null.
     */
    public  String getFileFolderPath(Properties rdsProps)           
    {
        String action = (String)rdsProps.get("action");
        // The cast needs customerId stored as a Long, which rdsScreenUpload does by autoboxing its
        // long.
        Long customerId = (Long)rdsProps.get("customerId");
        try {
            
            String sourceMethod = "FileUploadServlet::getFileFolderPath";        
            String absoluteFileFolderPath=null;
            logger.log(Level.INFO, "{0} -> Action : {1}",new Object[]{sourceMethod,action});
            // Only RDS_UPLOAD yields a path. For any other action the folder stays null, and
            // storing null in Properties (a Hashtable) throws, so the catch returns null.
            if (action !=null && action.equalsIgnoreCase(RDS_UPLOAD)) {
             
                String server_home = DCMetaDataUtil.getInstance().getServerDataDir(customerId);
                logger.log(Level.FINE, sourceMethod + " -> The server home path is : "+server_home);
                absoluteFileFolderPath= server_home + File.separator + RDSUtil.RDS_SCRREC_FOLDER;
                 
            }
           
            if(!ApiFactory.getFileAccessAPI().isFileExists(absoluteFileFolderPath))
                ApiFactory.getFileAccessAPI().createDirectory(absoluteFileFolderPath);
          
            logger.log(Level.FINE, "{0} -> The Absolute File Folder Path is  : {1}",
                    new Object[]{sourceMethod,absoluteFileFolderPath});
            // This changes the caller's bag, which getAbsoluteFileName reads on the next call.
            rdsProps.put("absoluteFileFolderPath", absoluteFileFolderPath);
            String absoluteFileName= getAbsoluteFileName(rdsProps);
            logger.log(Level.INFO, "{0} -> The Absolute Path with File Name is  : {1}",
                    new Object[]{sourceMethod,absoluteFileName});
 
            return absoluteFileName;
        } catch (Exception e) 
        {
            logger.log(Level.WARNING, " -> Exception occured : {0}", e);
            return null; 
        }
       
    }
    
    /**
     * Builds <folder>/RC_VID_<resourceId>-<connectionId> with ".dat" for encrypted uploads and
     * ".7z" otherwise. It records that path with fileStatus 1 in history and on the summary
     * server. Example: resourceId 301, connectionId 77, not encrypted gives
     * <folder>/RC_VID_301-77.7z. It returns null for other actions, for a flagged name or on any
     * exception.
     */
    public String getAbsoluteFileName(Properties rdsProps)
    {
        String sourceMethod = "FileUploadServlet::getAbsoluteFileName";
        String fileFolder = (String)rdsProps.get("absoluteFileFolderPath");
        String action = (String)rdsProps.get("action");
        String connectionId = (String)rdsProps.get("connectionId");
        String resourceId = (String)rdsProps.get("resourceId");
        Long nDataLength = (Long)rdsProps.get("nDataLength");
        // Defaults to false when the bag has no flag. The cast requires a Boolean, as
        // rdsScreenUpload stores it.
        Boolean isEncrypted = false;
        if(rdsProps.containsKey("isEncrypted")) {
            isEncrypted = (Boolean) rdsProps.get("isEncrypted");
        }
        String scrRecFileExtension = isEncrypted ? ".dat" : ".7z";
        try {
            String absoluteFileName = null;
            if (action != null && action.equalsIgnoreCase(RDS_UPLOAD)) {                
                    String fileName = "RC_VID_" + resourceId + "-" + connectionId;
                    // The combined name is checked again, because resourceId has not been screened
                    // on this path.
                    if (FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
                        logger.log(Level.SEVERE, sourceMethod + " The file name contains vulnerable String: " + fileName);
                        throw new Exception("Vulnerability in file Path");
                    }
                    absoluteFileName = fileFolder + File.separator + fileName + scrRecFileExtension;
                    // Status 1 is written before the caller's status 3. A failure between the two
                    // leaves 1, which the upload status check still accepts.
                    HashMap resMap = new HashMap();
                    resMap.put("connectionID", connectionId); 
                    resMap.put("filePath", absoluteFileName);
                    resMap.put("fileStatus", 1);
                    resMap.put("fileSize", nDataLength);
                    logger.log(Level.FINE, sourceMethod + " --> The Absolute Path with File Name is  : " + absoluteFileName);
                    RdsHistoryDetails.getInstance().updateRCHistoryConnection(resMap);
                    // The cast back to Integer works because the 1 stored above was autoboxed to
                    // Integer.
                    RdsHistoryDetails.getInstance().updateRdsScreenUploadDataToSummaryServer((Integer)resMap.get("fileStatus"),connectionId,absoluteFileName,nDataLength);
                 }
                
            logger.log(Level.FINE, sourceMethod + " --> The Absolute Path with File Name is  : " + absoluteFileName);
            return absoluteFileName;
        } catch (Exception e) {
            logger.log(Level.WARNING, sourceMethod + " --> Exception occured : " + e);
            return null; 
        }
        
        
    }
    
    /**
     * Returns LOGON_USER_NAME from the first RCHistoryResource row whose CONNECTION_ID matches. It
     * returns null when no row matches or the lookup throws, and the caller treats that null as an
     * invalid connection.
     */
    private String getUserNamefromDO(String connectionID){
        String sourceMethod = "RDSUtil::getIpAddressFromDO";
        String tblName = "RCHistoryResource";
        String userName = null;
        try {
            // The criterion compares CONNECTION_ID with the connection ID string as passed.
            Criteria crit = new Criteria(Column.getColumn(tblName, "CONNECTION_ID"), connectionID, QueryConstants.EQUAL);
            DataObject rcHistoryResDo = SyMUtil.getPersistence().get(tblName, crit);
            if (!rcHistoryResDo.isEmpty()) {
                // Only the first matching row is read if several exist.
                Row historyRow = rcHistoryResDo.getFirstRow(tblName);
                userName = (String) historyRow.get("LOGON_USER_NAME");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod + " --> Caught exception..", ex);
        }
        logger.log(Level.FINE, "{0} -> UserName : {1}", new Object[]{sourceMethod, userName});
        return userName;
    }
    
    /**
     * Handles a deployment policy log for a collection, resource and applied time. It resolves or
     * creates the resource row and then acts on statusFlag. "fileSizeExceeded" and "fileSizeZero"
     * are recorded without reading the body. "fileSizeMatched" downloads, extracts and records the
     * log path. All errors are only logged, so the agent gets no error status.
     */
    private void deploymentPolicyLogUpload(HttpServletRequest request, HttpServletResponse response) {
        try {
            String customerIdStr = request.getParameter("customerId");
            Long customerId = null;
            String collectionIdStr = request.getParameter("collectionId");
            Long collectionID = null;
            String appliedTimeStr = request.getParameter("appliedTime");
            Long appliedTime = null;
            String statusFlag = request.getParameter("statusFlag");
            String resourceIdStr = request.getParameter("resourceId"); //will be null for mobile devices
            Long resourceId = null;
            String name = request.getParameter("name"); //for mobile devices it'll be UDID
            String domainName = request.getParameter("domainName"); //for mobile devices will be null
            String resTypeStr = request.getParameter("resType");
            Integer resType = null;
            // Each numeric parameter stays null when it is absent or not all digits after
            // trimming. Later calls therefore receive nulls rather than failing here.
            if(customerIdStr != null && StringUtils.isNumeric(customerIdStr.trim())) {
                customerId = Long.parseLong(customerIdStr);
            }
            if(collectionIdStr != null && StringUtils.isNumeric(collectionIdStr.trim())) {
                collectionID = Long.parseLong(collectionIdStr);
            }
            if(appliedTimeStr != null && StringUtils.isNumeric(appliedTimeStr.trim())) {
                appliedTime = Long.parseLong(appliedTimeStr);
            }
            if(resourceIdStr != null && StringUtils.isNumeric(resourceIdStr.trim())) {
                resourceId = Long.parseLong(resourceIdStr);
            }
            if(resTypeStr != null && StringUtils.isNumeric(resTypeStr.trim())) {
                resType = Integer.parseInt(resTypeStr);
            }
            // The name is screened because it may take part in the log path built by
            // DeploymentLogUtil.
            if (name != null && FileUploadUtil.hasVulnerabilityInFileName(name)) {
                logger.log(Level.WARNING, "FileUploadServlet : Going to reject the script log upload request: customerId: {0}, collectionID: {1}, resourceId: {2}, name: {3}", new Object[]{customerIdStr, collectionIdStr, resourceIdStr, name});
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                return;
            }
            // For resType 2 the resource is always looked up by name and domain, and any passed
            // resourceId is ignored. A missing row is created through addOrUpdateResourceRow and
            // its new RESOURCE_ID used.
            if(resType != null && resType == 2)//Mobile device
            {
                resourceId = ResourceDataProvider.getResourceIdFromDB(name, domainName, 2, customerId, null);
                if(resourceId == null){
                    logger.log(Level.WARNING, "Resource not present in DB for name: {0} domain name: {1} resource type: {2} customerId: {3}", new Object[]{name, domainName, resType, customerId});
                    Row resRow = ResourceDataPopulator.addOrUpdateResourceRow(name, domainName, resType, customerId, null);
                    resourceId = (Long) resRow.get("RESOURCE_ID");
                }
            }
            else //desktop
            {
                // Otherwise the passed resourceId is used when valid, then a lookup by name and
                // domain, then row creation. The lookup passes the literal 2 in both branches,
                // while the creation call passes resType.
                if(resourceId == null){
                    resourceId = ResourceDataProvider.getResourceIdFromDB(name, domainName, 2, customerId, null);
                }
                if(resourceId == null){
                    logger.log(Level.WARNING, "Resource not present in DB for name: " + name + " domain name: " + domainName + " resource type: " + resType + " customerId: " + customerId);
                    Row resRow = ResourceDataPopulator.addOrUpdateResourceRow(name, domainName, resType, customerId, null);
                    resourceId = (Long)resRow.get("RESOURCE_ID");
                }
            }
            // A statusFlag matching none of the three values, or a null one, does nothing.
            // equalsIgnoreCase on the literal returns false for null.
            if ("fileSizeExceeded".equalsIgnoreCase(statusFlag) || "fileSizeZero".equalsIgnoreCase(statusFlag)) {
                DeploymentLogUtil.updateDeploymentLogStatus(collectionID, resourceId, appliedTime, statusFlag);
            }
            else if ("fileSizeMatched".equalsIgnoreCase(statusFlag)) {
                Properties logProps = new Properties();
                logProps.put("customerId", customerId);
                logProps.put("resourceId", resourceId);
                logProps.put("name", name);
                logProps.put("collectionID", collectionID);
                logProps.put("appliedTime", appliedTime);
                // DeploymentLogUtil builds the destination from the same properties that
                // extractLogs reads below.
                String absFileName = DeploymentLogUtil.getLogAbsoluteFilename(logProps);
                String checkSumValue = request.getParameter("checkSumValue");
                String status;
                // The length check selects the helper. A missing checkSumValue throws here and
                // ends in the catch.
                if(checkSumValue.length() > 32){ //If param value length > 32 then it is sha-256 checksum.
                    status = downloadFileWithSHA256ChecksumValidation(request, absFileName);
                }
                else
                {
                    status = downloadFile(request, absFileName);
                }
                // The platform is resolved before the status check, because extractLogs needs it.
                int platform = CollectionUtil.getCollectionPlatForm(collectionID);
                // "success" matches the helpers' "Success" because the comparison ignores case.
                if ("success".equalsIgnoreCase(status)) {
                    // extractLogs returns the extracted path or null. A null is recorded as
                    // "fileSizeZero", the same as a failed download.
                    absFileName = DeploymentLogUtil.extractLogs(logProps, platform);
                    if (absFileName != null) {                        
                        DeploymentLogUtil.updateDeploymentLogStatus(collectionID, resourceId, appliedTime, absFileName);
                    } else {
                        DeploymentLogUtil.updateDeploymentLogStatus(collectionID, resourceId, appliedTime, "fileSizeZero");
                    }
                } else {
                    DeploymentLogUtil.updateDeploymentLogStatus(collectionID, resourceId, appliedTime, "fileSizeZero");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "FileUploadServlet::scriptLogUpload-> Exception - {0}", ex);
        }
    }
    
    /**
     * Handles a script execution log in the same way, keyed by configDataID instead of a
     * collection ID. When both the global script log setting and the per-config check allow it, it
     * also writes a log time into the collection and ACH tables. This happens for the size-flag
     * cases and after a successful extraction.
     */
    private void scriptLogUpload(HttpServletRequest request, HttpServletResponse response) {
        try {
            String customerIdStr = request.getParameter("customerId");
            Long customerId = null;
            String configDataIDStr = request.getParameter("configDataID");
            Long configDataID = null;
            String appliedTimeStr = request.getParameter("appliedTime");
            Long appliedTime = null;
            String statusFlag = request.getParameter("statusFlag");
            String resourceIdStr = request.getParameter("resourceId"); //will be null for mobile devices
            Long resourceId = null;
            String name = request.getParameter("name"); //for mobile devices it'll be UDID
            String domainName = request.getParameter("domainName"); //for mobile devices will be null
            String resTypeStr = request.getParameter("resType");
            Integer resType = null;
            // As in the deployment handler, values that are absent or not all digits after
            // trimming stay null.
            if (customerIdStr != null && StringUtils.isNumeric(customerIdStr.trim())) {
                customerId = Long.parseLong(customerIdStr);
            }
            if (configDataIDStr != null && StringUtils.isNumeric(configDataIDStr.trim())) {
                configDataID = Long.parseLong(configDataIDStr);
            }
            if (appliedTimeStr != null && StringUtils.isNumeric(appliedTimeStr.trim())) {
                appliedTime = Long.parseLong(appliedTimeStr);
            }
            if (resourceIdStr != null && StringUtils.isNumeric(resourceIdStr.trim())) {
                resourceId = Long.parseLong(resourceIdStr);
            }
            if (resTypeStr != null && StringUtils.isNumeric(resTypeStr.trim())) {
                resType = Integer.parseInt(resTypeStr);
            }
            if (name != null && FileUploadUtil.hasVulnerabilityInFileName(name)) {
                logger.log(Level.WARNING, "FileUploadServlet : Going to reject the script log upload request: customerId: {0}, configDataID: {1}, resourceId: {2}, name: {3}", new Object[]{customerIdStr, configDataIDStr, resourceIdStr, name});
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                return;
            }
            // The same resource resolution as the deployment handler: lookup by name and domain
            // for resType 2, otherwise the passed resourceId, then lookup, then row creation.
            if(resType == 2) //Mobile device
            {
                resourceId = ResourceDataProvider.getResourceIdFromDB(name, domainName, 2, customerId, null);
                if (resourceId == null) {
                    logger.log(Level.WARNING,"Resource not present in DB for name: {0} domain name: {1} resource type: {2} customerId: {3}", new Object[]{name, domainName, resType, customerId});
                    Row resRow = ResourceDataPopulator.addOrUpdateResourceRow(name, domainName, resType, customerId, null);
                    resourceId = (Long) resRow.get("RESOURCE_ID");
                }
            }
            else //desktop
            {
                if (resourceId == null) {
                    resourceId = ResourceDataProvider.getResourceIdFromDB(name, domainName, 2, customerId, null);
                }
                if (resourceId == null) {
                    logger.log(Level.WARNING,"Resource not present in DB for name: " + name + " domain name: " + domainName + " resource type: " + resType + " customerId: " + customerId);
                    Row resRow = ResourceDataPopulator.addOrUpdateResourceRow(name, domainName, resType, customerId, null);
                    resourceId = (Long) resRow.get("RESOURCE_ID");
                }
            }
            // Read once per request. It must be true together with
            // ScriptLogUtil.isTimeUpdationNeeded for either time update to run.
            boolean isTimeUpdateNeeded=ConfigurationUtil.isLogPostOfScriptEnabled();
            if ("fileSizeExceeded".equalsIgnoreCase(statusFlag) || "fileSizeZero".equalsIgnoreCase(statusFlag)) {
                configLogger.log(Level.INFO, "ScriptLogUpload -> the file size is exceeded or the file size is empty - {0}", statusFlag);
                // On the size-flag cases the time is written before the status, with logTime taken
                // now and the agent's appliedTime alongside it.
                if(isTimeUpdateNeeded && ScriptLogUtil.isTimeUpdationNeeded(configDataID)){
                    Long collectionID = ConfigUtil.getCollectionId(configDataID);
                    Long logTime =  System.currentTimeMillis();
                    configLogger.log(Level.INFO, "ScriptLogUpload -> Entered For Updating Time");
                    ScriptLogUtil.updateCollnToResTable(collectionID, resourceId, logTime, appliedTime);
                    ScriptLogUtil.updateACHTable(configDataID, resourceId, logTime, appliedTime);
                    configLogger.log(Level.INFO, "ScriptLogUpload -> DB Updated");
                }
                // The flag itself ("fileSizeExceeded" or "fileSizeZero") is stored as the log
                // status.
                ScriptLogUtil.updateScriptLogStatus(configDataID, resourceId, appliedTime, statusFlag);
            }
            else if ("fileSizeMatched".equalsIgnoreCase(statusFlag)) {
                Properties logProps = new Properties();
                logProps.put("customerId", customerId);
                logProps.put("resourceId", resourceId);
                logProps.put("name", name);
                logProps.put("configDataID", configDataID);
                logProps.put("appliedTime", appliedTime);
                // The collection ID is resolved up front, because both the platform lookup and the
                // later time update need it.
                Long collectionID = ConfigUtil.getCollectionId(configDataID);
                int platform = CollectionUtil.getCollectionPlatForm(collectionID);
                String absFileName = ScriptLogUtil.getLogAbsoluteFilename(logProps);
                configLogger.log(Level.INFO, "File Download Starts");
                String status = downloadFile(request, absFileName);
                // logTime is taken after the download finishes and before extraction, so it marks
                // when the body arrived.
                Long logTime =  System.currentTimeMillis();
                if ("success".equalsIgnoreCase(status)) {
                        configLogger.log(Level.INFO, "Extraction of the file starts");
                        // Extraction replaces absFileName with the extracted location, which is
                        // stored as the status on success.
                        absFileName = ScriptLogUtil.extractLogs(logProps, platform);
                        if (absFileName != null) {
                            configLogger.log(Level.INFO, "absFileName ->>> {0}", absFileName);
                            configLogger.log(Level.INFO, "ScriptLogUpload -> Need to update time in table manually ->> {0}", isTimeUpdateNeeded);
                            if(isTimeUpdateNeeded && ScriptLogUtil.isTimeUpdationNeeded(configDataID)){
                                configLogger.log(Level.INFO, "ScriptLogUpload -> Entered For Updating Time");
                                ScriptLogUtil.updateCollnToResTable(collectionID, resourceId, logTime, appliedTime);
                                ScriptLogUtil.updateACHTable(configDataID, resourceId, logTime, appliedTime);
                                configLogger.log(Level.INFO, "ScriptLogUpload -> DB Updated");
                            }
                            // On success the status is the extracted file path rather than a flag.
                            ScriptLogUtil.updateScriptLogStatus(configDataID, resourceId, appliedTime, absFileName);
                        } else {
                            configLogger.log(Level.INFO, "absFileName is null");
                            // An extraction that yields no path is recorded as "fileSizeZero", the
                            // same as a failed download below.
                            ScriptLogUtil.updateScriptLogStatus(configDataID, resourceId, appliedTime, "fileSizeZero");
                        }
                } else {
                    configLogger.log(Level.INFO, "ScriptLogUpload -> FileDownloadStatus Failed");
                    ScriptLogUtil.updateScriptLogStatus(configDataID, resourceId, appliedTime, "fileSizeZero");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "FileUploadServlet::scriptLogUpload-> Exception - {0}", ex);
        }
    }
    
        /**
         * Checks only the top level of the extraction folder. Any regular file that fails
         * FileUploadUtil.isValidFileExtension with "zip" is deleted, and so is any subfolder. It
         * returns false if anything was deleted or an exception occurred; valid zip files are kept
         * even when the result is false. Example: RegistryExport_1234.zip and notes.txt leave only
         * the zip and return false.
         */
        private boolean isExtractContainsValidFiles(String destFileDirectory)
    {
        Boolean isDirContainsValidFiles = true;
        try{
             File folder = new File(destFileDirectory);
             // listFiles returns null when the path is not a readable directory. The length access
             // then throws, and the catch returns false.
             File[] listOfFiles = folder.listFiles();
             for(int i = 0; i < listOfFiles.length; i++)
             {
                if(listOfFiles[i].isFile())
                {
                    String fileName =  listOfFiles[i].getName();
                    Boolean isValidFile = FileUploadUtil.isValidFileExtension(fileName, "zip");
                    if(!isValidFile)
                    {
                        isDirContainsValidFiles = false;
                        ApiFactory.getFileAccessAPI().deleteFile(destFileDirectory + File.separator + fileName);
                        registryLogger.log(Level.WARNING,"Invalid File found and deleted - {0}",fileName);
                    }
                }
                else if(listOfFiles[i].isDirectory())
                {
                    isDirContainsValidFiles = false;
                    // A subfolder is removed whole through deleteDirectory, whatever it contains.
                    ApiFactory.getFileAccessAPI().deleteDirectory(destFileDirectory + File.separator + listOfFiles[i].getName());
                    registryLogger.log(Level.WARNING,"Invalid Folder found and deleted - {0}",listOfFiles[i].getName());
                }
            }
        }catch(Exception ex)
        {
            // A null folder argument throws from new File(null) and also ends here as false.
            isDirContainsValidFiles = false;
            registryLogger.log(Level.WARNING,"FileUploadServlet::checkForVulnerablilityFromExtract-> Exception - {0}",ex);
        }
        return isDirContainsValidFiles;
    }   
    
    /**
     * Runs the 7za executable from <server.home>/bin with "x" (extract with paths),
     * "-o<destination>" (output folder) and "-y" (answer yes to prompts, so existing files are
     * overwritten). It returns the destination plus a trailing separator when the exit code is 0,
     * and null on a non-zero exit or any exception.
     */
    public String extract7zfile(String source1, String destination1)
    {
        String destFile = null;
        try{
            String baseDir = System.getProperty("server.home")+File.separator+"bin"+File.separator+"7za.exe";
            logger.log(Level.INFO,"FileUploadServlet::extract7zfile -> base Path : " + baseDir + " -> Source Path : " + source1 + " Destination Path : " + destination1);
            // The arguments are passed as separate list elements, so no shell parses them and a
            // path containing spaces stays one argument.
            ProcessBuilder pbuilder = new ProcessBuilder(baseDir, "x", source1, "-o"+destination1, "-y");
            Process process = pbuilder.start();
            // Blocks the request thread until 7za exits. exitValue is then read from the finished
            // process.
            process.waitFor();
            int exitValue = process.exitValue();
            if(exitValue == 0)
            {
               // The trailing separator is part of the return value, which
               // isExtractContainsValidFiles then uses as a folder path.
               destFile = destination1+File.separator;
            }
        }catch(Exception e)
        {
            logger.log(Level.WARNING,"FileUploadServlet::extract7zfile -> Exception Occured while extracting the zip file :",e);
        }
        return destFile;
    }
}
