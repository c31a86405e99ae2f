/*
 * Implements the remote access API for the on-premise server mostly by forwarding each call to a
 * singleton handler in the remote desktop tools layer, such as ServiceUtil, RDSConnectionHandler,
 * RdsApiDataCollector and RDSHandler. The class keeps no state of its own. Storage figures are
 * computed directly from a folder on disk, and live technician details come from the gateway
 * session registry.
 */
package com.me.galderel.server.util;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.RdsApiDataCollector;
import com.adventnet.sym.server.tools.ServiceUtil;
import com.adventnet.sym.server.tools.rds.RDSShadowUserSesHandler;
import com.adventnet.sym.server.toolsgateway.rds.RDSSession;
import com.adventnet.sym.server.util.DCRemoteAccessAPI;
import com.adventnet.sym.webclient.tools.RDSConnectionHandler;
import com.adventnet.sym.winaccess.RDSTerminationHandler;
import com.me.dc.tools.remotecontrol.api.v1.core.RDSHandler;
import com.me.galderel.server.tools.RDSOnPremiseUtil;
import com.me.galderel.server.tools.RdsOnPremiseApiDataCollector;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.onpremise.server.websockets.WebSocketUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCRemoteAccessImpl implements DCRemoteAccessAPI{

    /**
     * The start is delegated to ServiceUtil with the resource, names and user id, and its success
     * flag is returned as is.
     */
    @Override
    public boolean startRDSService(Long resourceID, String strNetBIOSName, String computerName, Long userID, HashMap<String, String> sessionDetails) throws Exception {
        return ServiceUtil.getInstance().startRDSService(resourceID, strNetBIOSName, computerName, userID);

    }

    /**
     * The id comes from RDSUtil and is returned under the key session_id.
     */
    @Override
    public HashMap<String,String> getConnectionId(Long resourceID) {
        HashMap<String,String> sessionDetails = new HashMap<>();
        sessionDetails.put("session_id", RDSUtil.getInstance().getConnectionId());
        return sessionDetails;
    }

    /**
     * Viewer liveness by resource and user is answered by the shadow user session handler, while
     * liveness by meeting key below is answered by the termination handler.
     */
    @Override
    public boolean isViewerAliveForResID(long resourceID, String loginUserName) {
        return RDSShadowUserSesHandler.getInstance().isViewerAliveForResID(resourceID, loginUserName);
    }

    @Override
    public boolean isViewerAlive(String meetingKey) throws Exception {
        return RDSTerminationHandler.getInstance().isViewerAlive(meetingKey);
    }

    @Override
    public boolean geIsSessionLive(long resourceId) {
        return false;
    }

    @Override
    public void checkAndUpdateSessionStatus(boolean isRefreshCall) {
    }

    @Override
    public String getfileID(String filePath) {
        return "";
    }

    /**
     * Sums the bytes of every file under the rds/scr-rec folder inside the current customer's
     * server data directory.
     */
    @Override
    public Long getStorageUsed() {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        String server_home = DCMetaDataUtil.getInstance().getServerDataDir(customerId);
        server_home += File.separator + "rds" + File.separator + "scr-rec";
        return getScrRecFolderSize(new File(server_home));
    }

    /**
     * Recursion walks subfolders depth-first, adding each regular file's length. For example, a
     * folder with a 10-byte file and a subfolder holding a 5-byte file gives 15, and the long
     * total is boxed into the returned Long.
     */
    @Override
    public Long getScrRecFolderSize(File folder) {
        long totalSize = 0;
        File[] fileList = folder.listFiles();
        // folder may not exist yet or be unreadable
        if (fileList == null) {
            return totalSize;
        }
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                // A subfolder that cannot be listed returns 0 from its own call, so it adds
                // nothing but does not stop the total.
                totalSize = totalSize + getScrRecFolderSize(fileList[i]);
            } else {
                totalSize = totalSize + fileList[i].length();
            }
        }
        return totalSize;
    }

    @Override
    public void processConnection(JSONObject rdsConnectionStatus, HttpServletRequest request, Properties rdsConnectionProps, Long accountId, Long loginId, String resourceId, String userName, Long userId) throws Exception {
        RdsApiDataCollector.getInstance().processConnection(rdsConnectionStatus,request,rdsConnectionProps,accountId,loginId,resourceId,userName);
    }

    @Override
    public void getRdsSettings(JSONObject rdsSettings, Long loginId, Long customerId) {
        RdsOnPremiseApiDataCollector.getInstance().getRdsSettings(rdsSettings,loginId, customerId);
    }

    @Override
    public Properties disConnect(String resourceIdStr, Long userId, String msiVersionFailure, boolean isViewerClose) {
         return RDSConnectionHandler.getInstance().disConnect(resourceIdStr,userId,msiVersionFailure);

    }

    @Override
    public void getRdsConnection(JSONObject rdsConnectionStatus, HttpServletRequest request, Long accountId, Long loginId, String resourceId, String userName) throws Exception {
        RdsApiDataCollector.getInstance().getRdsConnection(rdsConnectionStatus,request,accountId,loginId,resourceId,userName);
    }

    @Override
    public Long getCurrentRDSessionUserID(long resourceID) throws Exception {
        return ServiceUtil.getInstance().getCurrentRDSessionUserID(resourceID);
    }

    @Override
    public void getHomePageSettingsProps(Properties settingProps) {
        RDSOnPremiseUtil.getInstance().getRDSSettingsProps(settingProps);
    }

    /**
     * Validation of the service is done entirely by RDSConnectionHandler, whose Properties result
     * is returned unchanged.
     */
    @Override
    public Properties validateRdsService( Map<String, Object> valServiceMap) throws Exception {
        return RDSConnectionHandler.getInstance().validateRdsService(valServiceMap);
    }


    @Override
    public HashMap getRCConnectionMap(String sessionID)
    {
        return null;
    }

    @Override
    public void deleteRCSessionAndUserDetails(Long resourceID, String sessionID) {

    }

    @Override
    public Long getTotalStorageSpace() {
        return 0L;
    }

    @Override
    public JSONArray getLiveTechInfo(String meetingKey) {
    	JSONArray techInfoArr = new JSONArray();
    	// The session registry is searched by meeting key and the result is cast to RDSSession.
    	// When no session exists, the empty array created above is returned instead of null.
    	RDSSession rdsSession = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
    	if(rdsSession!=null) {
    		techInfoArr = rdsSession.getLiveTechnicianInfo();
    	}
    	return techInfoArr;
    }

    @Override
    public String generateTicket(String clientType, String paramName, String paramValue) {
        // A new WebSocketUtil is created on each call, so ticket generation holds no state in this
        // class.
        String Ticket = new WebSocketUtil().generateTicket(clientType, paramName, paramValue);
        return Ticket;
    }

    @Override
    public Map<String, Object> disconnect(Long resourceId, Long customerId, Long userId, boolean msiVersionFailure, String source) throws Exception {
        // This overload delegates to RDSHandler with a boolean failure flag, unlike disConnect
        // above, which goes through RDSConnectionHandler with a String flag.
        return RDSHandler.getInstance().disconnect(resourceId, customerId, userId, msiVersionFailure);
    }
}
