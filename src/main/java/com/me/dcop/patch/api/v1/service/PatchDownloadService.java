/*
 * Backs the patch download REST calls. It starts download tasks and gives the client what it needs
 * to follow their status over a websocket, triggers redownload or deletion of files, dependency
 * packages and patches, and imports an uploaded missing-patch JSON file. fileDownload gathers
 * patch ids, queues them through scheduleNow, and registers a WebSocketListenerImpl with
 * MessageBoard and with the shared WebSocketListenerHolder. The file, dependency and patch methods
 * share one shape: a "failed" result map is filled in first, switched to success only after the
 * utility call returns, and a security one-line log entry is written in finally once the try block
 * is entered. processMissingPatchDataFile returns the patch ids from the uploaded file and writes
 * its package rows in batches.
 */
package com.me.dcop.patch.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.message.MessageBoard;
import com.adventnet.sym.server.message.WebSocketListener;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.websocket.WebSocketListenerHolder;
import com.me.dcop.patch.util.PatchDownloadUtils;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.server.websockets.WebSocketUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.uems.patch_mgmt.listener.WebSocketListenerImpl;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchDownloadService 
{
    /**
     * Shared by all instances and used for diagnostics and failures, separately from the
     * per-action audit trail below.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Records each action request together with the raw request map and, where given, the user who
     * started it.
     */
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    /**
     * Resolves an uploaded file id to a path on disk in processMissingPatchDataFile.
     */
    private final FileAccess fileAccess = new FileAccess();

    public static HashMap<String, WebSocketListener> listenerMap;
    /**
     * Returns connection details for the status websocket, not the download result; the download
     * itself runs in the task that scheduleNow queues. Any failure, including the queueing failure
     * below, comes out as a DCAPIException with status 500.
     */
    public HashMap fileDownload(HashMap downloadOptions, UriInfo uriInfo) throws DCAPIException {
        HashMap map = new HashMap();
        try {
            // Boolean.parseBoolean gives false for a missing key, so a request without this flag
            // takes the explicit patch list path.
            boolean isUpdateDownloadedPatches = Boolean.parseBoolean((String)downloadOptions.get("isUpdateDownloadedPatches"));
            boolean isReDownload = false;
            ArrayList<Long> patchList = new ArrayList<>();
            if(isUpdateDownloadedPatches){
                EPMPatchUtil.getInstance();
                PatchDownloadUtils patchDownloadUtils = PatchDownloadUtils.getInstance();
                // The missing patches and their missing dependency patches are merged into one
                // list, so both go into a single task.
                DataObject dataObject = patchDownloadUtils.getNotDownloadedMissingPatchDO();
                DataObject depDataObject = patchDownloadUtils.getNotDownloadedDependencyMissingPatchDO();
                if(dataObject!=null){
                    Iterator iterate=dataObject.getRows("PMPatchLocation");
                    while(iterate.hasNext()){
                        Row locationRow=(Row)iterate.next();
                        Long actualPatch = (Long)locationRow.get("PATCHID");
                        // contains keeps first-seen order while dropping repeats, so a patch found
                        // in both data objects is queued only once.
                        if(!patchList.contains(actualPatch)){
                            patchList.add(actualPatch);
                        }
                    }
                }
                if(depDataObject!=null){
                    Iterator iterate=depDataObject.getRows("PMPatchLocation");
                    while(iterate.hasNext()){
                        Row locationRow=(Row)iterate.next();
                        Long actualPatch = (Long)locationRow.get("PATCHID");
                        if(!patchList.contains(actualPatch)){
                            patchList.add(actualPatch);
                        }
                    }
                }
            } else {
                // Only this path reads isReDownload; in the update-downloaded mode it stays false
                // and the task is told not to download again.
                patchList = convertArrayToLong((ArrayList)downloadOptions.get("patchList"));
                isReDownload = Boolean.parseBoolean((String)downloadOptions.get("isReDownload"));
            }
            // The operation type travels to the task executor as a string property, so the int is
            // converted here.
            String opType = Integer.toString(3);
            Long taskId = null;
            // scheduleNow returns null when the task cannot be queued, and the request then fails
            // before any listener is registered.
            taskId = scheduleNow(patchList, opType, String.valueOf(isReDownload), null, downloadOptions);
            if (taskId == null) {
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(500L), "Download task could not be queued", new String[0]);
            }
            MessageBoard messageBoard = MessageBoard.getInstance();
            // The listener is keyed by the task id, so MessageBoard can route that task's progress
            // messages to it.
            WebSocketListener listener = new WebSocketListenerImpl(taskId);
            messageBoard.registerListener(taskId, listener);
            WebSocketListenerHolder webSocketListenerHolder = WebSocketListenerHolder.getInstance();
            // The holder is a singleton shared across request threads, so the map and the list
            // that records insertion order are changed under one lock to keep them in step.
            synchronized (webSocketListenerHolder) {
            // Both collections are created together, which the eviction below relies on: every key
            // in the map also has an entry in the list.
            if (webSocketListenerHolder.listenerMap == null) {
                webSocketListenerHolder.listenerMap = new HashMap();
                webSocketListenerHolder.listenerList = new ArrayList();
            }
            // The key is the listener's hash code with a fixed prefix; the client receives the
            // bare hash code and the ticket carries the same value.
            String listenerHashCode = "PDS_WS_LISTENER"+String.valueOf(listener.hashCode());
            // This caps the number of listeners. When the map already has 101 entries, the oldest
            // key in the list is evicted first and the new one is added, which brings it back to
            // 101.
            if (webSocketListenerHolder.listenerMap.size() > 100) {
                logger.log(Level.INFO, "websocket listener request is greater than 100");
                String listenerkey = webSocketListenerHolder.listenerList.get(0);
                webSocketListenerHolder.listenerMap.remove(listenerkey);
                webSocketListenerHolder.listenerList.remove(0);
                logger.log(Level.INFO, "websocket listener first request removed");
            }
            webSocketListenerHolder.listenerMap.put(listenerHashCode, listener);
            webSocketListenerHolder.listenerList.add(listenerHashCode);
            }
            // These values let the client open the status socket: the listener id, a random client
            // id, both ports and the ticket.
            map.put("listener", listener.hashCode());
            map.put("clientID", KeyGenerator.generateRandomID());
            Properties webServerProps = WebServerUtil.getWebServerSettings();
            map.put("wsPort", webServerProps.getProperty("ws.port"));
            map.put("wssPort", webServerProps.getProperty("wss.port"));
            // useSsl follows the scheme of the incoming request, so a call made over https gets
            // true and the client chooses wssPort.
            map.put("useSsl", Boolean.valueOf(uriInfo.getRequestUri().getScheme().equalsIgnoreCase("https")));
            // The ticket is bound to the listener's hash code, which ties the socket connection to
            // this listener.
            String ticket = WebSocketUtil.generateTicket("PATCH_DL_STATUS", "listener", String.valueOf(listener.hashCode()));
            map.put("ticket", ticket);
            // Dependency patches go out as a second task. Its task id is neither checked nor
            // returned, and no listener is registered for it, so the client sees progress only for
            // the first task.
            ArrayList depPatchesList = EPMPatchUtil.getInstance().getDependencyPatchesList(patchList);
            if (depPatchesList != null) {
                scheduleNow(depPatchesList, opType, String.valueOf(isReDownload), null, downloadOptions);
            }

        } catch (Exception e) {
             // A DCAPIException thrown above is also caught here and wrapped again as a 500,
             // keeping only its message.
             e.printStackTrace();
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,Long.valueOf(500L),e.getMessage(),new String[0]);
        }
        
        return map;
    }
    
    /**
     * Ids are read from the "depFileList" key. The result map reports success as soon as the
     * redownload has been handed to PatchDownloadUtils, not when it finishes.
     */
    public HashMap fileRedownload(final Map downloadfileList,final String userName) throws DCAPIException{
        final HashMap hashMap = new HashMap();
        final HashMap<String, String> logData = new HashMap<String, String>();
        this.actionLogger.log(Level.INFO, "Redownload initiated for :: " + downloadfileList + "  by ::" + userName);
        final List<Long> fileList = PatchDownloadUtils.getMapasList(downloadfileList, "depFileList");
        logData.put("filesList", fileList.toString());
        hashMap.put("status", "failed");
        hashMap.put("message", "ReDownload initiation failed");
        try {
            if (fileList == null || fileList.isEmpty()) {
                logData.put("remarks", "FileList is empty to redownload files");
                PatchDownloadService.logger.log(Level.INFO, "Insufficent Data or Resource list is not valid");
                return hashMap;
            }
            // The cast can yield null when the key is absent; it is passed on unchanged.
            final Boolean forceDownload = (Boolean) downloadfileList.get("forceDownload");
            PatchDownloadUtils.getInstance().reDownloadFile(fileList, userName, forceDownload);
            hashMap.put("status", "success");
            hashMap.put("message", "ReDownload Successfully");
            logData.put("remarks", "ReDownload task inititated successfully");
        }
        catch (Exception e) {
            logData.put("remarks", "error occurred while redownloading file");
            PatchDownloadService.logger.log(Level.WARNING, "Patch Management : Exception occured while Redownload files", e);
            return hashMap;
        }
        finally {
            SecurityOneLineLogger.log("Patch Management", "File Download", logData.toString(), Level.INFO);
        }
        return hashMap;
    }
    
    
   /**
    * The "depFileList" key is read here too. Success needs deleteFile to return true; a false
    * return leaves the failed result in place without setting a remark, so the audit entry then
    * carries only the file list.
    */
   public HashMap fileDelete(final Map deletefileList,final String userName) throws DCAPIException{
        final HashMap hashMap = new HashMap();
        final HashMap<String, String> logData = new HashMap<String, String>();
        this.actionLogger.log(Level.INFO, "fileDelete initiated for :: " + deletefileList + "  by ::" + userName);
        final List<Long> fileList = PatchDownloadUtils.getMapasList(deletefileList, "depFileList");
        logData.put("fileList", fileList.toString());
        hashMap.put("status", "failed");
        hashMap.put("message", "Delete initiation failed");
        try {
            if (fileList == null || fileList.isEmpty()) {
                logData.put("remarks", "fileList is empty");
                PatchDownloadService.logger.log(Level.INFO, "Insufficent Data or Resource list is not valid");
                return hashMap;
            }
            if (PatchDownloadUtils.getInstance().deleteFile(fileList)) {
                hashMap.put("status", "success");
                hashMap.put("message", "File successfully deleted");
                logData.put("remarks", "Files deleted successfully");
            }
        }
        catch (Exception e) {
            logData.put("remarks", "error occurred while deleting files");
            PatchDownloadService.logger.log(Level.WARNING, "Patch Management : Exception occured while deleting files", e);
            return hashMap;
        }
        finally {
            SecurityOneLineLogger.log("Patch Management", "Downloadloaded File Deletion", logData.toString(), Level.INFO);
        }
        return hashMap;
    }
    
    /**
     * Unlike fileDelete, this reports success whenever deleteDependencyFile returns without
     * throwing.
     */
    public HashMap deleteDependencies(final Map dependencyList,final String userName) throws DCAPIException{
        final HashMap hashMap = new HashMap();
        final HashMap<String, String> logData = new HashMap<String, String>();
        this.actionLogger.log(Level.INFO, "fileDelete initiated for :: " + dependencyList + "  by ::" + userName);
        final List<Long> depeList = PatchDownloadUtils.getMapasList(dependencyList, "depFileList");
        logData.put("dependencyList", depeList.toString());
        hashMap.put("status", "failed");
        hashMap.put("message", "Delete initiation failed");
        try {
            if (depeList == null || depeList.isEmpty()) {
                PatchDownloadService.logger.log(Level.INFO, "Insufficent Data or Resource list is not valid");
                logData.put("remarks", "Dependency list is empty");
                return hashMap;
            }
            PatchDownloadUtils.getInstance().deleteDependencyFile(depeList);
            hashMap.put("status", "success");
            hashMap.put("message", "Dependency package successfully deleted");
            logData.put("remarks", "Dependency package successfully deleted");
        }
        catch (Exception ex) {
            logData.put("remarks", "error occurred while delete dependencies");
            PatchDownloadService.logger.log(Level.WARNING, "Patch Management : Exception occured while delete dependencies", ex);
            return hashMap;
        }
        finally {
            SecurityOneLineLogger.log("Patch Management", "Downloadloaded Package Deletion", logData.toString(), Level.INFO);
        }
        return hashMap;
    }

    /**
     * Either list may be empty but not both. With forceDownload set, the work is handed to an
     * asynchronous scheduler task; without it, DownloadUtil downloads directly with both lists.
     */
    public HashMap downloadDependencies(final Map dloaddependencyList,final String userName) throws DCAPIException{
        final HashMap hashMap = new HashMap();
        final HashMap<String, String> logData = new HashMap<String, String>();
        this.actionLogger.log(Level.INFO, "Redownload initiated for :: " + dloaddependencyList + "  by ::" + userName);
        final List<Long> depeList = PatchDownloadUtils.getMapasList(dloaddependencyList, "depFileList");
        final List<Long> PatchList = PatchDownloadUtils.getMapasList(dloaddependencyList, "patchList");
        hashMap.put("status", "failed");
        hashMap.put("message", "RedownloadDependency initiation failed");
        try {
            // A request with only patch ids is accepted, because the packages are then looked up
            // from the patches.
            if ((depeList == null || depeList.isEmpty()) && (PatchList == null || PatchList.isEmpty())) {
                logData.put("remarks", "empty list provided");
                PatchDownloadService.logger.log(Level.INFO, "Insufficent Data or Resource list is not valid");
                return hashMap;
            }
            final Boolean forceDownload = (Boolean) dloaddependencyList.get("forceDownload");
            // A missing forceDownload value makes this unboxing throw, and the catch turns that
            // into the failed result.
            if (forceDownload) {
                final HashMap taskInfoMap = new HashMap();
                // The scheduler time is the current time, so the task is due at once.
                taskInfoMap.put("taskName", "DependencyDownloadTask");
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                final Properties userProps = new Properties();
                userProps.put("forceDownload", forceDownload);
                // As in the non-forced path, a non-empty package list is used as given; otherwise
                // the patch list is resolved to package ids.
                if (depeList != null && !depeList.isEmpty()) {
                    // Package ids go through getPackagesWithFlavor before they are handed to the
                    // task.
                    userProps.put("packagesList", new DownloadUtil().getPackagesWithFlavor(depeList));
                }
                else {
                    final ArrayList patchArrayList = new ArrayList();
                    patchArrayList.addAll(PatchList);
                    // Patch ids are first turned into package ids, and those go through the same
                    // flavor lookup.
                    final List<Long> packageIdsList = new DownloadUtil().downloadDependenciesForLinux(patchArrayList,false);
                    userProps.put("packagesList", new DownloadUtil().getPackagesWithFlavor(packageIdsList));
                }
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.task.onpremise.DependencyDownloadTask", taskInfoMap, userProps);
            }
            else {
                // Without force, both lists are passed as received, including an empty one.
                new DownloadUtil().downloadDependencyFile(depeList, PatchList);
            }
            hashMap.put("status", "success");
            hashMap.put("message", "Dependency package successfully Redownloaded");
            logData.put("remarks", "dependencies download initiated");
        }
        catch (Exception ex) {
            logData.put("remarks", "error occurred while downloading");
            PatchDownloadService.logger.log(Level.WARNING, "Patch Management : Exception occured while Redownload dependencies", ex);
            return hashMap;
        }
        finally {
            SecurityOneLineLogger.log("Patch Management", "Patch Download", logData.toString(), Level.INFO);
        }
        return hashMap;
    }
    
      /**
       * Patch ids come from the "patchStr" key. The whole method, logging included, runs inside
       * the try, so every path reaches the audit entry in finally.
       */
      public HashMap deletePatches(final Map patchesMap,final Long customerID,final String owner) throws DCAPIException{
        final HashMap hashMap = new HashMap();
        final HashMap<String, String> logData = new HashMap<String, String>();
        try {
            this.actionLogger.log(Level.INFO, "PatchDelete initiated for :: " + patchesMap);
            final ArrayList patchList = (ArrayList)patchesMap.get("patchStr");
            // String.valueOf records a missing list as "null" rather than throwing.
            logData.put("patches", String.valueOf(patchList));
            hashMap.put("status", "failed");
            hashMap.put("message", "PatchDelete initiation failed");
            if (patchList == null || patchList.isEmpty()) {
                logData.put("remarks", "PatchList is empty");
                PatchDownloadService.logger.log(Level.INFO, "Insufficent Data or Resource list is not valid");
                return hashMap;
            }
            // The owner and customer id are passed through, together with the patch list.
            PatchDownloadUtils.getInstance().patchDelete(patchList,owner,customerID);
            hashMap.put("status", "success");
            hashMap.put("message", "Patches successfully deleted");
            logData.put("remarks", "Patches successfully deleted");
        }
        catch (Exception ex) {
            logData.put("remarks", "error occurred while deleting patches from store");
            PatchDownloadService.logger.log(Level.WARNING, "Patch Management : Exception occured while Redownload dependencies", ex);
            return hashMap;
        }
        finally {
            SecurityOneLineLogger.log("Patch Management", "Downloaded Patches Deletion", logData.toString(), Level.INFO);
        }
        return hashMap;
    }
    
    /**
     * Each entry is a string whose part before the first underscore is the patch id, for example
     * "10234_fr" gives 10234. A later "10234_de" is dropped as a duplicate, and a string with no
     * underscore is parsed whole.
     */
    private ArrayList convertArrayToLong(ArrayList arrayList){
      ArrayList list = new ArrayList();
      // A non-string element or a non-numeric prefix throws, and fileDownload's catch turns that
      // into a 500.
      for (Object object : arrayList) {
        String str = (String)object;
        String[] splitPatchWithlang = str.split("_"); 
        Long actualPatch = Long.parseLong(splitPatchWithlang[0]);
        if(!list.contains(actualPatch)){
            list.add(actualPatch);
        }
      }
      return list;
    }

    /**
     * Builds the property set that PatchGeneralTaskExecutor reads and queues the task, returning
     * its id. It returns null when queueing throws, so callers must check the result.
     */
    public Long scheduleNow(List patchList,String opType,String downloadAgain,String email, HashMap downloadOptions){
		  Properties prop = new Properties();
		  prop.put("operationType", opType);
          prop.put("downloadAgain", downloadAgain);
          // Properties is a Hashtable, so it can hold the list object directly; values must not be
          // null, which is why the optional ones below are added only when present.
          prop.put("patches", patchList);
          String downloadHistoryId = (String)downloadOptions.get("dloadhistoryId");
          // Both history properties are added only when the history id is non-empty. The task id
          // must then also be present and numeric, or Long.valueOf throws here, outside the try,
          // and the exception reaches the caller.
          if(downloadHistoryId!=null && !downloadHistoryId.equalsIgnoreCase("")){
            prop.put("dloadhistoryId", Long.valueOf(downloadHistoryId));
            String downloadTask = (String)downloadOptions.get("dloadtaskId");
            prop.put("dloadtaskId", Long.valueOf(downloadTask));
          }

          Boolean forceDownload = (Boolean)downloadOptions.get("forceDownload");
          if(forceDownload !=null){
            prop.put("forceDownload", forceDownload);
          }

          if(email!=null){
                  prop.put("email", email);
          }
          		  
          // A failed login-name lookup is logged and the task is still queued, without a userName
          // property.
          try {
            String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            prop.put("userName", userName);
          } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting login name : ", ex);
          } 
          		  
          PatchGeneralTaskExecutor scheduler = new PatchGeneralTaskExecutor();
          Long taskId = null;
          try {
              taskId = scheduler.executeAsync(prop);
                  return taskId;
          }
          catch (Exception ex) {
                  logger.log(Level.INFO, "Exception : ", ex);
                  return null;
          }
   }

    /**
     * Accepts only a file whose name contains downloadUrlJson and ends in .txt. It returns the
     * patch ids under "selectedPatches" on success, or a status code and message on an
     * APIException or DataAccessException.
     */
    public HashMap processMissingPatchDataFile(HashMap props) 
    {
        HashMap retMap = new HashMap();

        try {
            Long fileID         = (Long)props.get("fileID");
            String fileName     = (String)props.get("fileName");

            if(fileName!=null && fileName.contains("downloadUrlJson") && fileName.endsWith(".txt")){
                // The path is resolved for the default customer under the PatchMgmt module,
                // whatever customer made the upload.
                String fileLocation = fileAccess.getFilePath(fileID,CustomerInfoUtil.getInstance().getDefaultCustomer(),"PatchMgmt");
                ArrayList<Long> patchIDs = new ArrayList();
                JSONObject requestObject = null;
                JSONArray patchJsonArray = null;
                JSONArray pkgInfoArray = null;
                String content = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(fileLocation);
                requestObject = new JSONObject(content);
                
                 // A missing "data" or "pkgInfoFromAgent" array is treated as empty, so a file may
                 // carry only patches or only packages.
                 if(requestObject.has("data")){
                    patchJsonArray = requestObject.getJSONArray("data");
                 }else{
                     patchJsonArray = new JSONArray();
                 }
                 if(requestObject.has("pkgInfoFromAgent")){
                    pkgInfoArray = requestObject.getJSONArray("pkgInfoFromAgent");
                 }else{
                     pkgInfoArray = new JSONArray();
                 }
                 
                 for(int i=0;i<patchJsonArray.length();i++){
                     JSONObject patchObject = patchJsonArray.getJSONObject(i);
                     patchIDs.add(patchObject.getLong("PATCHID"));
                 }
                 
                 List<JSONObject> pkgInfoList = new ArrayList<>();
                 for(int i=0;i < pkgInfoArray.length();i++){
                     JSONObject pkgObject = pkgInfoArray.getJSONObject(i);
                     pkgInfoList.add(pkgObject);
                 }

                 // Package entries are grouped by PACKAGE_ID. A missing field makes getLong throw
                 // the unchecked JSONException, which neither catch handles.
                 Map<Long, List<JSONObject>> groupedElements = pkgInfoList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("PACKAGE_ID"),
                    Collectors.toList()));

                 // Each group becomes a stack, so entries of one package are popped in reverse of
                 // their order in the file.
                 Map<Long, Stack<JSONObject>> mappedElements = new HashMap<>();

                    for (Long key : groupedElements.keySet()) {
                        Stack<JSONObject> stack = new Stack<>();
                        stack.addAll(groupedElements.get(key));
                        mappedElements.put(key, stack);
                    }
                    
                // Example: if package A has three entries and package B has one, the passes write
                // {A, B}, then {A}, then {A}, and the fourth pass finds every stack empty. So no
                // batch ever holds two rows with the same PACKAGE_ID.
                for ( ; ; ) { // each pass pops one element from every non-empty stack into a batch; stops once all stacks are empty
                    List<JSONObject> batch = new ArrayList<>();
                    // HashMap key order is unspecified, so the order of packages within a batch is
                    // not fixed.
                    for (Long key : mappedElements.keySet()) {
                        Stack<JSONObject> stack = mappedElements.get(key);
                        if (stack.isEmpty()) {
                            continue;
                        }
                        batch.add(stack.pop());
                    }
                    if (batch.isEmpty()) {
                        break;
                    }
                    // Each batch gets a fresh data object, so rows from earlier passes are not
                    // sent again.
                    DataObject packageInfoFromAgentDO = new WritableDataObject(); 
                    for(JSONObject pkgObject:batch){
                        Row packageInfoFromAgentRow = new Row("PackageInfoFromAgent");
                        packageInfoFromAgentRow.set("PACKAGE_ID", pkgObject.getLong("PACKAGE_ID"));
                        packageInfoFromAgentRow.set("PACKAGE_NAME", pkgObject.getString("PACKAGE_NAME"));
                        packageInfoFromAgentRow.set("PATCH_ID", pkgObject.getLong("PATCH_ID"));
                        packageInfoFromAgentRow.set("PRODUCT_ID", pkgObject.getLong("PRODUCT_ID"));
                        packageInfoFromAgentRow.set("URL", pkgObject.getString("URL"));
                        packageInfoFromAgentRow.set("SIZE", pkgObject.getLong("SIZE"));
                        packageInfoFromAgentRow.set("CHECKSUM", pkgObject.getString("CHECKSUM"));
                        packageInfoFromAgentRow.set("CHECKSUM_TYPE", pkgObject.getString("CHECKSUM_TYPE"));
                        packageInfoFromAgentRow.set("FLAVOR_ID", pkgObject.getInt("FLAVOR_ID"));
                        packageInfoFromAgentDO.addRow(packageInfoFromAgentRow);
                    }
                    logger.log(Level.INFO, "Performing batch update to tables, dependency package list size: {0}", batch.size());
                    // The batch is written before the next pass starts. A DataAccessException from
                    // any pass stops the loop, and batches already written stay written.
                    PatchUtil.getInstance().updateDepPackageDetails(packageInfoFromAgentDO, 37);
                }
                // The patch ids are taken only from the "data" array and keep the file's order;
                // repeats are not removed.
                retMap.put("selectedPatches", patchIDs);
            }else{
                logger.log(Level.WARNING, "Exception in validating uploaded file, given file is not downloadUrlJson.txt");
                throw new APIException(Response.Status.BAD_REQUEST, "IAM0003", I18N.getMsg("dc.patch.upload.invalid_file", new Object[0]));
            }
        } catch(APIException apiException) {
            // The client receives the HTTP status, error code and message from the APIException,
            // the rejected file name being the case thrown in this method.
            retMap.put("statuscode", apiException.getHttpStatus().getStatusCode());
            retMap.put("errorCode", apiException.getErrorCode());
            retMap.put("errorMsg", apiException.getErrorMsg());
        } catch (DataAccessException e) {
            // Database failures report 500 with a generic message and no error code; the details
            // go only to the log.
            retMap.put("statuscode", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            retMap.put("errorMsg", "Failed");
            logger.log(Level.SEVERE, "Exception while performing closed network missing patches download.", e);
        }
        return retMap;
    }
}
