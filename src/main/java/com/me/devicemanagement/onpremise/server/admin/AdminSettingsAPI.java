/*
 * Declares the admin server-settings operations: extra details for the settings page, saving
 * community, data-sharing and notification-port settings through a ServerSettingsApiUtil, opening
 * the notification port in the firewall, and reading and saving push-notification users.
 */
package com.me.devicemanagement.onpremise.server.admin;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.server.core.ServerSettingsApiUtil;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public interface AdminSettingsAPI
{
    Map<String, Object> getAdditionalDetailsForServerSettings();
    
    void saveCommunitySettingsDetails(final Map<String, Object> map, final ServerSettingsApiUtil serverSettingsApiUtil) throws Exception;
    
    void saveDataSharingDetails(final Map<String, Object> map, final ServerSettingsApiUtil serverSettingsApiUtil) throws Exception;
    
    void saveNotificationServerPortDetails(final Map<String, Object> map, final ServerSettingsApiUtil serverSettingsApiUtil) throws Exception;
    
    Response openNSPortInFirewall() throws APIException;
    
    Map<String, Object> getPushNotifyUsers();

    Map<String, Object> savePushNotifyUsers(final Map<String, Object> params, User user, JSONObject suspendTimeInfo, Boolean isDataCrypto) throws Exception;
    
    /**
     * The default body does nothing, so implementers that keep no per-module push users need not
     * override it.
     */
    default void removePushNotifyUser(Long userId, String moduleName) {
    };

}
