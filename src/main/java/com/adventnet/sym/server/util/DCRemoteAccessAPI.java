/*
 * Declares the remote-access operations that callers use without knowing the implementation. They
 * cover starting and validating remote desktop sessions, tracking live viewers and sessions,
 * disconnecting, reading storage figures and issuing tickets. No state or call order is fixed
 * here, and each method's behaviour comes entirely from the implementing class.
 */
package com.adventnet.sym.server.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public interface DCRemoteAccessAPI {

    /**
     * Returns nothing, so results reach the caller only through the Properties object it is given.
     */
    public void getHomePageSettingsProps(Properties props);

    public boolean startRDSService(final Long userID, final String IPAdress, final String connectID, final Long resID,
                                   final HashMap<String, String> hmap) throws Exception;

    public HashMap<String, String> getConnectionId(final Long collectionID);

    public boolean isViewerAliveForResID(final long resID, final String connectionID);

    public boolean isViewerAlive(final String connectionID) throws Exception;

    public boolean geIsSessionLive(long resID);

    public void checkAndUpdateSessionStatus(boolean remoteFlag);

    public String getfileID(final String rootPath);

    public Long getStorageUsed();

    public Long getScrRecFolderSize(final File file) throws Exception;

    /**
     * Returns nothing, so any result can reach the caller only through changes to the JSONObject
     * or Properties it is passed, or through side effects.
     */
    public void processConnection(final JSONObject pOBJect, final HttpServletRequest request, final Properties props, final Long customerId,
            final Long resourceID, final String entity,
            final String userID, final Long  userMode) throws Exception;

    public void getRdsSettings(final JSONObject settingsJSON, final Long customerID, final Long loginID);

    /**
     * There are two disconnect operations. This one takes a connection ID and a String resource ID
     * and returns Properties. The disconnect below takes numeric IDs and returns a Map.
     */
    public Properties disConnect(final String connectionId, final Long customerID, final String resourceID,
            final boolean closeReconnect);

    public void getRdsConnection(final JSONObject jsonObj, final HttpServletRequest request, final Long customerID, final Long loginID,
            final String resourceID, final String connectionId) throws Exception;

    public Long getCurrentRDSessionUserID(final long connectionId) throws Exception;

    public Properties validateRdsService(final Map<String, Object> resMap) throws Exception;

    public HashMap getRCConnectionMap(final String sessionId);

    public Map<String, Object> disconnect(final Long customerId, final Long resID, final Long customerID, final boolean isException, final String otherNodeSession) throws Exception;

    public Long getTotalStorageSpace();

    public JSONArray getLiveTechInfo(final String remoteResourceKey);

    public String generateTicket(final String userName, final String machineName, final String machineDomain)  throws Exception;

    public void deleteRCSessionAndUserDetails(final Long loginID, final String resourceID);

}
