/*
 * Exposes Active Directory user-provisioning operations to the REST layer as a singleton enum.
 * Each method delegates to one shared ADUserProvisionAPI and shapes its result into a map, a list
 * or a JAX-RS Response. Sync settings are read, saved or deleted as a whole. Security-group
 * settings can be added only once sync settings exist; otherwise the caller gets a 400 whose body
 * carries isADUserSyncConfigured = 1. Most methods pass a DCAPIException from below through
 * unchanged and turn any other exception into a 500 with the generic internal-error code, so
 * callers deal only with DCAPIException.
 */
package com.me.dc.uac.api.v1.service;

import com.adventnet.ds.query.Criteria;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.core.aduserprovision.util.ADUserSecGroupSettingsUtil;
import com.me.dc.uac.core.aduserprovision.util.ADUserSyncSettingsUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionAPI;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSecGroupSettings;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSyncSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public enum  ADUserSyncSettingsService {

    /**
     * Sole instance of the enum; its only per-instance state is the provisioning API reference
     * below.
     */
    INSTANCE;

    public static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    public static final String CLASS_NAME = "ADUserSyncSettingsService";

    /**
     * Resolved once, when the enum instance is created, and then shared by every method; a
     * provider swapped in ApiFactoryProvider later is not seen here.
     */
    public ADUserProvisionAPI adUserProvisioningAPI = ApiFactoryProvider.getAdUserProvisioningAPI();

    /**
     * Reports the configuration state as a single integer under isADUserSyncConfigured, using the
     * same key and codes that getADUserSyncSettings and the security-group methods return.
     */
    public Map<String, Object> isADUserSyncConfigured() throws DCAPIException {

        Map<String, Object> response = new HashMap<>();
        LOGGER.log(Level.INFO, "{0}.isADUserSyncSettingsConfigured Started. ", new Object[]{CLASS_NAME});
        try {
            // Settings are fetched before the applicability check, so a failure here raises a 500
            // even when the feature does not apply.
            Optional<ADUserSyncSettings> optional = adUserProvisioningAPI.getAdUserSyncSettings();
            boolean isFeatureApplicable = adUserProvisioningAPI.isFeatureApplicable();
            // 0 = configured, 1 = not configured, 2 = feature not applicable
            if (!isFeatureApplicable) {
                // Applicability wins over presence: with settings stored but the feature not
                // applicable, the result is 2, not 0.
                response.put("isADUserSyncConfigured", 2);
            } else if (optional.isPresent()) {
                response.put("isADUserSyncConfigured", 0);
            } else {
                response.put("isADUserSyncConfigured", 1);
            }
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "ADUserSyncSettingsService: Exception occurred in isADUserSyncSettingsConfigured ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        LOGGER.log(Level.INFO, "{0}.isADUserSyncSettingsConfigured done. ", new Object[]{CLASS_NAME});
        return response;
    }

    /**
     * Returns the stored settings as a map plus isADUserSyncConfigured = 0, or only
     * isADUserSyncConfigured = 1 when nothing is stored; unlike isADUserSyncConfigured it never
     * reports 2.
     */
    public Map<String, Object> getADUserSyncSettings() throws DCAPIException {

        LOGGER.log(Level.INFO, "{0}.getADUserSyncSettings Started. ", new Object[]{CLASS_NAME});
        Map<String, Object> response = null;
        try {
            Optional<ADUserSyncSettings> adUserSyncSettingsOptional = adUserProvisioningAPI.getAdUserSyncSettings();
            if (adUserSyncSettingsOptional.isPresent()) {
                // Ids, sync timestamps and the adder are kept out of the response; the same set is
                // used when returning saved settings.
                Set<String> excludeKeysSet = new HashSet<>(Arrays.asList("id", "nextSyncTime", "lastSyncTime", "lastSuccessfullySyncTime", "addedBy"));
                response = adUserSyncSettingsOptional.get().getMap(null, excludeKeysSet);
                // The map from getMap is written to directly, so it must be mutable.
                response.put("isADUserSyncConfigured", 0);
            } else {
                response = new HashMap<>();
                response.put("isADUserSyncConfigured", 1);
            }
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "ADUserSyncSettingsService: Exception occurred in getADUserSyncSettings ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        LOGGER.log(Level.INFO, "{0}.getADUserSyncSettings done. ", new Object[]{CLASS_NAME});
        return response;
    }

    /**
     * Counts rows of ADGroupUserMapping by LOGIN_ID and returns them under count; any failure,
     * DCAPIException included, becomes the generic 500 without being logged.
     */
    public Map<String, Object> getAutomaticADUsersCount() throws DCAPIException{
        Map<String, Object> response = new HashMap<>();
        try {
            // A null criteria passes no filter, so the count covers the whole table.
            int automaticADUsersCount = DBUtil.getRecordCount("ADGroupUserMapping","LOGIN_ID", (Criteria) null);
            response.put("count", automaticADUsersCount);
            return response;
        } catch (Exception e) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }

    /**
     * Builds a settings object from the request map, saves it through the API and echoes it back
     * without the excluded keys. Every exception, DCAPIException included, is logged and replaced
     * with the generic 500, so validation errors raised while constructing the object do not reach
     * the caller as such.
     */
    public Map<String, Object> addOrUpdateADUserSyncSettings(Map<String, Object> apiData) throws DCAPIException{
        ADUserSyncSettings adUserSyncSettings = null;
        try{
            LOGGER.log(Level.INFO, "{0}.addOrUpdateADUserSyncSettings Started. ", new Object[]{CLASS_NAME});
            adUserSyncSettings  = ADUserSyncSettingsUtil.constructObject(apiData);
            // Logs the raw request map, after construction has succeeded.
            LOGGER.log(Level.INFO, "{0}.addOrUpdateADUserSyncSettings user data : {1}", new Object[]{CLASS_NAME, apiData});
            adUserProvisioningAPI.addOrUpdateAdUserSyncSettings(adUserSyncSettings);
            Set<String> excludeKeysSet = new HashSet<>(Arrays.asList("id", "nextSyncTime", "lastSyncTime", "lastSuccessfullySyncTime", "addedBy"));
            LOGGER.log(Level.INFO, "{0}.addOrUpdateADUserSyncSettings Done. ", new Object[]{CLASS_NAME});
            // The response is built from the object handed to the API, not from a fresh read of
            // stored settings.
            return adUserSyncSettings.getMap(null, excludeKeysSet);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "ADUserSyncSettingsService: Exception occurred in addOrUpdateADUserSyncSettings ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }

    /**
     * Delegates the removal to the API; any exception, DCAPIException included, is logged and
     * mapped to the generic 500.
     */
    public void deleteAdUserSyncSettings() throws DCAPIException {
        try{
            LOGGER.log(Level.INFO, "{0}.deleteAdUserSyncSettings started. ", new Object[]{CLASS_NAME});
            adUserProvisioningAPI.deleteAdUserSyncSettings();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "ADUserSyncSettingsService: Exception occurred in deleting adusersyncsettings ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        LOGGER.log(Level.INFO, "{0}.deleteAdUserSyncSettings Done. ", new Object[]{CLASS_NAME});
    }

    /**
     * Wraps whatever the API returns for the domain and GUID under the single key
     * adSecurityGroups.
     */
    public Map<String, Object> fetchADSecurityGroups(String domainName, String guid) throws DCAPIException {
        Map<String, Object> adSecurityGroups = new HashMap<>();
        try{
            LOGGER.log(Level.INFO, "{0}.fetchADSecurityGroups started. ", new Object[]{CLASS_NAME});
            adSecurityGroups.put("adSecurityGroups", adUserProvisioningAPI.getAllAvailableAdSecurityGroups(domainName, guid));
        } catch(DCAPIException ex) {
            throw ex;
        }  catch (Exception ex) {
            LOGGER.log(Level.WARNING, "fetchADSecurityGroups : Exception occurred ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        LOGGER.log(Level.INFO, "{0}.fetchADSecurityGroups Done. ", new Object[]{CLASS_NAME});
        return adSecurityGroups;
    }

    /**
     * Adds or updates security-group settings, passing the security context and request through to
     * the API. Sync settings must exist first; otherwise it returns a 400 response rather than
     * throwing.
     */
    public Response addOrUpdateAdUserSecGroups(List<Map<String, Object>> groupDataList, SecurityContext securityContext, HttpServletRequest httpServletRequest) throws DCAPIException {
        try{
            LOGGER.log(Level.INFO, "{0}.updateADSecurityGroups started. ", new Object[]{CLASS_NAME});
            if(!adUserProvisioningAPI.getAdUserSyncSettings().isPresent()) {
                Map<String, Object> response = new HashMap<>();
                response.put("isADUserSyncConfigured", 1);
                // For example, with no sync settings stored, the body is {isADUserSyncConfigured:
                // 1} and the group list is never converted or sent.
                return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
            }
            List<ADUserSecGroupSettings> ADUserSecGroupSettingsList = adUserProvisioningAPI.addOrUpdateAdUserSecGroupSettings(ADUserSecGroupSettingsUtil.constructAdUserSecGroupSettings(groupDataList), securityContext, httpServletRequest);
            List<Object> result = new ArrayList<>();
            // Each saved group is converted with toMap, so the response lists groups in the order
            // the API returned them.
            for (ADUserSecGroupSettings adUserSecGroupSettings : ADUserSecGroupSettingsList) {
                result.add(adUserSecGroupSettings.toMap());
            }
            LOGGER.log(Level.INFO, "{0}.updateADSecurityGroups done. ", new Object[]{CLASS_NAME});
            return Response.status(Response.Status.OK).entity(result).build();
        } catch(DCAPIException ex){
            throw ex;
        } catch (Exception ex){
            LOGGER.log(Level.WARNING, "updateADSecurityGroups : Exception occurred ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }

    /**
     * Same flow as addOrUpdateAdUserSecGroups, including the 400 when sync settings are missing,
     * but it calls the add-only API method and passes no security context or request; its log
     * lines reuse the updateADSecurityGroups label.
     */
    public Response addAdUserSecGroups(List<Map<String, Object>> groupDataList) throws DCAPIException {
        try{
            LOGGER.log(Level.INFO, "{0}.updateADSecurityGroups started. ", new Object[]{CLASS_NAME});
            if(!adUserProvisioningAPI.getAdUserSyncSettings().isPresent()) {
                Map<String, Object> response = new HashMap<>();
                response.put("isADUserSyncConfigured", 1);
                return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
            }
            List<ADUserSecGroupSettings> ADUserSecGroupSettingsList = adUserProvisioningAPI.addAdUserSecGroupSettings(ADUserSecGroupSettingsUtil.constructAdUserSecGroupSettings(groupDataList));
            List<Object> result = new ArrayList<>();
            for (ADUserSecGroupSettings adUserSecGroupSettings : ADUserSecGroupSettingsList) {
                result.add(adUserSecGroupSettings.toMap());
            }
            LOGGER.log(Level.INFO, "{0}.updateADSecurityGroups done. ", new Object[]{CLASS_NAME});
            return Response.status(Response.Status.OK).entity(result).build();
        } catch(DCAPIException ex){
            throw ex;
        } catch (Exception ex){
            LOGGER.log(Level.WARNING, "updateADSecurityGroups : Exception occurred ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }

    /**
     * Returns each stored security-group setting as a map; an empty Optional from the API yields
     * an empty list, not an error.
     */
    public List<Map<String, Object>> getAdSecurityGroupsSettingsDetails() throws DCAPIException{
        try{
            LOGGER.log(Level.INFO, "{0}.getAdSecurityGroupsSettingsDetails started. ", new Object[]{CLASS_NAME});
            List<Map<String, Object>> result = new ArrayList<>();
            Optional<List<ADUserSecGroupSettings>> optional = adUserProvisioningAPI.getAdUserSecGroupsSettings();
            if(!optional.isPresent()) {
                LOGGER.log(Level.INFO, "{0}.getAdSecurityGroupsSettingsDetails data not exist, done. ", new Object[]{CLASS_NAME});
                return result;
            }
            List<ADUserSecGroupSettings> ADUserSecGroupSettingsList = optional.get();
            // Within this loop the name ADUserSecGroupSettingsUtil refers to each settings
            // element, not to the imported utility class.
            for (ADUserSecGroupSettings ADUserSecGroupSettingsUtil : ADUserSecGroupSettingsList) {
                result.add(ADUserSecGroupSettingsUtil.toMap());
            }
            LOGGER.log(Level.INFO, "{0}.getAdSecurityGroupsSettingsDetails done. ", new Object[]{CLASS_NAME});
            return result;
        }catch (DCAPIException ex){
            throw ex;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "addOrUpdateADSecurityGroups : Exception occurred ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }

    /**
     * Passes the ids, security context and request to the API and answers 200 with no body; unlike
     * most methods, a non-DCAPIException failure here is not logged before it becomes the 500.
     */
    public Response removeAdSecurityGroups(List<Long> groupIds, SecurityContext securityContext, HttpServletRequest httpServletRequest) throws DCAPIException{
        try{
            LOGGER.log(Level.INFO, "{0}.removeAdSecurityGroups started. ", new Object[]{CLASS_NAME});
            adUserProvisioningAPI.removeAdUserSecGroupSettings(groupIds, securityContext, httpServletRequest);
            LOGGER.log(Level.INFO, "{0}.removeAdSecurityGroups done. ", new Object[]{CLASS_NAME});
            return Response.ok().build();
        } catch (DCAPIException ex){
            throw ex;
        } catch (Exception e) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }

    /**
     * Triggers a sync through the API and answers 200 with no body; a DCAPIException is logged
     * before it is rethrown.
     */
    public Response syncNow() throws DCAPIException {
        try {
            LOGGER.log(Level.INFO, "{0}.syncNow started. ", new Object[]{CLASS_NAME});
            adUserProvisioningAPI.syncNow();
            LOGGER.log(Level.INFO, "{0}.syncNow done. ", new Object[]{CLASS_NAME});
            return Response.ok().build();
        } catch (DCAPIException ex){
            LOGGER.log(Level.WARNING, "syncNow : Exception occurred ", ex);
            throw ex;
        } catch (Exception e){
            LOGGER.log(Level.WARNING, "syncNow : Exception occurred ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }

    /**
     * Builds a transient settings object holding only the user addition and deletion actions and
     * asks the API to check it against the given group GUIDs, returning the API's raw map.
     */
    public Map addOrUpdateADUserSyncSettingsPreCheck(Map<String, Object> selectedGroupsGUID) throws DCAPIException {
        try{
            LOGGER.log(Level.INFO, "{0}.addOrUpdateADUserSyncSettingsPreCheck started. ", new Object[]{CLASS_NAME});
            // A missing action key defaults to 0; a value that is not an Integer throws
            // ClassCastException, which becomes the generic 500.
            ADUserSyncSettings adUserSyncSettings = new ADUserSyncSettings()
                    .setUserAdditionAction((Integer) selectedGroupsGUID.getOrDefault("userAdditionAction",0))
                    .setUserDeletionAction((Integer) selectedGroupsGUID.getOrDefault("userDeletionAction",0));
            // The GUID list is an unchecked cast; an absent key passes null to the API.
            Map response = adUserProvisioningAPI.addOrUpdateADUserSyncSettingsPreCheck(adUserSyncSettings, (List<String>) selectedGroupsGUID.get("securityGroupObjectGUIDs"));
            LOGGER.log(Level.INFO, "{0}.addOrUpdateADUserSyncSettingsPreCheck done. ", new Object[]{CLASS_NAME});
            return response;
        } catch (DCAPIException e){
            throw e;
        } catch (Exception e){
            LOGGER.log(Level.WARNING, "addOrUpdateADUserSyncSettingsPreCheck : Exception occurred ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }

    }

    /**
     * Starts a group sync for one domain and returns the API's map unchanged; failures are logged
     * in both catch branches.
     */
    public Map initiateADGroupSync(String domainName) throws DCAPIException {
        try {
            LOGGER.log(Level.INFO, "{0}.initiateADGroupSync started. ", new Object[]{CLASS_NAME});
            Map response = adUserProvisioningAPI.initiateADGroupSync(domainName);
            LOGGER.log(Level.INFO, "{0}.initiateADGroupSync done. ", new Object[]{CLASS_NAME});
            return response;
        } catch (DCAPIException ex){
            LOGGER.log(Level.WARNING, "initiateADGroupSync : Exception occurred ", ex);
            throw ex;
        } catch (Exception e){
            LOGGER.log(Level.WARNING, "initiateADGroupSync : Exception occurred ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }

    /**
     * Returns the API's sync status map for one domain unchanged, with the same logging and error
     * mapping as initiateADGroupSync.
     */
    public Map fetchADGroupSyncStatus(String domainName) throws DCAPIException {
        try {
            LOGGER.log(Level.INFO, "{0}.fetchADGroupSyncStatus started. ", new Object[]{CLASS_NAME});
            Map response = adUserProvisioningAPI.fetchADGroupSyncStatus(domainName);
            LOGGER.log(Level.INFO, "{0}.fetchADGroupSyncStatus done. ", new Object[]{CLASS_NAME});
            return response;
        } catch (DCAPIException ex){
            LOGGER.log(Level.WARNING, "fetchADGroupSyncStatus : Exception occurred ", ex);
            throw ex;
        } catch (Exception e){
            LOGGER.log(Level.WARNING, "fetchADGroupSyncStatus : Exception occurred ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }
}
