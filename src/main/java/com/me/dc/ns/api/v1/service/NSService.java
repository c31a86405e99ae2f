/*
 * Carries out NS TLS and polling changes through NSUtil and the notification service API, and
 * reads current settings back. updateTLSStatus stores the block-modify flag first, compares the
 * request with the live TLS and client-auth state, applies client auth before TLS, and records a
 * JSON entry of the attempt in the NS_API_METRACK parameter whatever the outcome. Failures while
 * reading or changing TLS become DCAPIException, while polling failures are reported inside the
 * returned map.
 */
package com.me.dc.ns.api.v1.service;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.galderel.server.nsserver.NSUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NSService {
    private static Logger logger = Logger.getLogger("NSClientLogger");


    public static Map getNSConfSettings(){
        return NSUtil.getInstance().getNSDetailsMap();
    }

    /**
     * Returns response text and a status code: -1 when nothing was attempted, 1 when updateTLS
     * succeeded, 0 when it returned false.
     */
    public Map updateTLSStatus(Boolean newTLSStatus, Boolean blockModify, Boolean clientAuthStatus) throws DCAPIException {
        Map responseMap = new HashMap();
        String message = "";
        try {
            // Stored before validation, so it is persisted even when updateStatus is null.
            if (blockModify != null) {
                SyMUtil.updateSyMParameter("IS_BLOCK_NS_TLS_SETTINGS_MODIFICATION",String.valueOf(blockModify));
            }
            int conditionStatus = -1;
            boolean currentTLSStatus = NSUtil.getInstance().isTLSEnabled();
            boolean currentClientAuthStatus = NSUtil.getInstance().isClientAuthEnabled();
            if (newTLSStatus == null) {
                message = "updateStatus cannot be null/empty";
            } else if (clientAuthStatus != null && (newTLSStatus == currentTLSStatus && clientAuthStatus == currentClientAuthStatus)) {
                message = "NS already up to date";
            } else {
                // Client auth is changed only when TLS is being turned on, and before updateTLS
                // runs.
                if (newTLSStatus && clientAuthStatus != null) {
                    NSUtil.getInstance().updateNSClientAuth(clientAuthStatus,false);
                }
                if (DCApiFactoryProvider.getNotificationServiceAPI().updateTLS(newTLSStatus)) {
                    message = "Modified Successfully";
                    conditionStatus = 1;
                } else {
                    message = "Couldn't Modify";
                    conditionStatus = 0;
                }
            }
            responseMap.put("response", message);
            responseMap.put("status", conditionStatus);
        } catch (Exception ex) {
            message = ex.getMessage();
            logger.log(Level.WARNING, "Error while updateNSSettings", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
        } finally {
            try {
                JSONObject obj = new JSONObject();
                obj.put("tlsStatus",newTLSStatus);
                obj.put("clientAuthStatus", clientAuthStatus);
                obj.put("message", message);
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
                LocalDateTime now = LocalDateTime.now();
                obj.put("lastModifiedTime", dtf.format(now));
                SyMUtil.updateSyMParameter("NS_API_METRACK", obj.toString());
            }catch(Exception e){
                logger.log(Level.INFO, "Exception While collecting NS API ME track Data" , e);
            }
        }
        return responseMap;
    }

    /**
     * Reads both flags through the FromDB accessors, whereas updateTLSStatus compares against
     * isTLSEnabled and isClientAuthEnabled.
     */
    public Map getTLSStatus() throws DCAPIException {
        Map response = new HashMap();
        try{
            response.put("TLSStatus",NSUtil.getInstance().getTLSEnabledStatusFromDB());
            response.put("ClientAuthStatus",NSUtil.getInstance().getClientAuthStatusFromDB());

        }catch (Exception ex){
            logger.log(Level.WARNING, "Error while getTLSStatus", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
        }
        return response;
    }

    /**
     * Echoes the requested values, nulls included, with status Success; the modification flag is
     * set only after updateNSPollingProperties returns. Any exception yields a Failed status
     * carrying its message instead of being thrown.
     */
    public Map updatePollingStatus(Boolean isPollingEnabled, Integer nsPollingInterval, Integer lanReRegisterTimeOut, Integer wanReRegisterTimeOut) {
        HashMap<String, Object> pollStatus = new HashMap<>();
        try{
            NSUtil nsUtil = NSUtil.getInstance();
            nsUtil.updateNSPollingProperties(isPollingEnabled,nsPollingInterval,lanReRegisterTimeOut,wanReRegisterTimeOut);
            pollStatus.put("status","Success");
            pollStatus.put("IS_POLLING_ENABLED",isPollingEnabled);
            pollStatus.put("NS_POLLING_INTERVAL",nsPollingInterval);
            pollStatus.put("LAN_RE_REGISTER_TIMEOUT",lanReRegisterTimeOut);
            pollStatus.put("WAN_RE_REGISTER_TIMEOUT",wanReRegisterTimeOut);
            nsUtil.setNSSettingsModificationStatus(true);
        }catch(Exception ex){
            pollStatus.put("status","Failed : "+ ex.getMessage());
        }
        return pollStatus;
    }
}
