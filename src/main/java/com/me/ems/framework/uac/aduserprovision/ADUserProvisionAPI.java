/*
 * Defines the contract for provisioning console users from Active Directory security groups, with
 * a few default methods built on persistence lookups and on the abstract members. The feature gate
 * is read from a UserMgmtParams row. isADUserSyncConfigured combines that gate with
 * getAdUserSyncSettings to produce a three-way status code. updateSecGroupChanges loads the stored
 * ADSecurityGroup rows, compares each given group with what getAllAvailableAdSecurityGroups
 * reports for it, and writes any changed names or distinguished names back in a single update.
 * Failures in the default methods are logged and turned into a fallback value, except in
 * isADUserSyncConfigured, which rethrows.
 */
package com.me.ems.framework.uac.aduserprovision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSecGroupSettings;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSyncSettings;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.SecurityContext;

public interface ADUserProvisionAPI {

    /**
     * Interface constant, so every implementation logs to the same user-management logger.
     */
    Logger LOGGER = Logger.getLogger("UserManagementLogger");

    /**
     * Returns true only when a UserMgmtParams row with the applicability key exists and its
     * PARAMS_VALUE parses as boolean true, ignoring case. A missing row, a null value, any other
     * text such as "yes", or a DataAccessException all give false.
     */
    default boolean isFeatureApplicable() {
        try {
            DataObject dataObject = DataAccess.get("UserMgmtParams", new Criteria(
                Column.getColumn("UserMgmtParams", "PARAMS_NAME"),
                ADUserProvisionFWConstant.IS_AD_USER_PROVISIONING_FEATURE_APPLICABLE, 0));

            if (!SyMUtil.dataObjectHasValues(dataObject)) {
                return false;
            }

            // If several rows match the key, only the first one is consulted.
            String value = (String) dataObject.getFirstRow("UserMgmtParams").get("PARAMS_VALUE");

            if (value == null || !Boolean.parseBoolean(value)) {
                return false;
            }

            return true;
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING,
                "Error while fetching isAdUserProvisioningFeatureApplicable key in USERMGMTPARAMS");
        }
        return false;
    }

    DataObject getAllAdSecurityGroup() throws DataAccessException;

    /**
     * For each supplied group, asks the directory for its current data by domain and GUID. If the
     * name or DN differs from the supplied values, the directory's values are copied into the
     * stored row with the same GUID. Any exception, including one raised partway through the list,
     * is logged and stops the method before the final update, so nothing is written.
     */
    default void updateSecGroupChanges(List<ADUserSecGroupSettings> adUserSecGroupSettingsList) {
        boolean isModified = false;
        try {
            // The whole table is loaded once so that every change is collected in this one
            // DataObject and persisted together.
            DataObject secGroupDO = SyMUtil.getPersistence().get("ADSecurityGroup", (Criteria) null);
            for (ADUserSecGroupSettings adUserSecGroupSettings : adUserSecGroupSettingsList) {
                String guid = adUserSecGroupSettings.getObjectGUID();
                String groupName = adUserSecGroupSettings.getGroupName();
                String domainName = adUserSecGroupSettings.getDomainName();
                String dn = adUserSecGroupSettings.getDistinguishedName();
                List<Map<String, Object>> data = getAllAvailableAdSecurityGroups(domainName, guid);

                for (Map<String, Object> data1 : data) {
                    // Only the first returned entry whose objectGUID equals the supplied GUID is
                    // used; the break skips any later duplicates.
                    if (data1.get("objectGUID").equals(guid)) {
                        // The comparison is against the supplied settings, not the stored row, so
                        // a stale stored row is rewritten only when the caller's values also
                        // differ from the directory.
                        if (!groupName.equals(data1.get("name")) || !dn.equals(data1.get("distinguishedName"))) {
                            isModified = true;
                            Row row = secGroupDO.getRow("ADSecurityGroup",
                                new Criteria(Column.getColumn("ADSecurityGroup", "GUID"), guid, 0, false));
                            row.set("GROUP_NAME", data1.get("name"));
                            row.set("DN", data1.get("distinguishedName"));
                            secGroupDO.updateRow(row);
                        }
                        break;
                    }
                }
            }

            // Persists only when at least one row changed, so the write is skipped when the
            // directory agrees with every supplied group.
            if (isModified) {
                SyMUtil.getPersistence().update(secGroupDO);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in updateSecGroupChanges : ", e);
        }
    }

    /**
     * Reads the named user-management parameter as an integer count. A stored "7" gives 7, while a
     * missing value, text such as "abc", or any other exception gives 0.
     */
    default int getADUserSyncActionCount(String action) {
        try {
            String userCount = UserMgmtUtil.getUserMgmtParameter(action);
            return userCount == null ? 0 : Integer.parseInt(userCount);
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * The response holds a single key. NOT_APPLICABLE wins over whether settings exist. Because
     * getAdUserSyncSettings runs before the feature check, its exceptions propagate even when the
     * feature is off.
     */
    default Map<String, Object> isADUserSyncConfigured() throws Exception {
        Map<String, Object> response = new HashMap<>();
        LOGGER.log(Level.INFO, "isADUserSyncConfigured Started. ");
        try {
            Optional<ADUserSyncSettings> optional = getAdUserSyncSettings();

            boolean isFeatureApplicable = isFeatureApplicable();

            if (!isFeatureApplicable) {
                response.put(ADUserProvisionFWConstant.ADUserSyncSettings.IS_AD_USER_SYNC_CONFIGURED,
                    ADUserProvisionFWConstant.ADUserSyncSettings.AD_USER_SYNC_NOT_APPLICABLE);
            } else if (optional.isPresent()) {
                response.put(ADUserProvisionFWConstant.ADUserSyncSettings.IS_AD_USER_SYNC_CONFIGURED,
                    ADUserProvisionFWConstant.ADUserSyncSettings.AD_USER_SYNC_CONFIGURED);
            } else {
                response.put(ADUserProvisionFWConstant.ADUserSyncSettings.IS_AD_USER_SYNC_CONFIGURED,
                    ADUserProvisionFWConstant.ADUserSyncSettings.AD_USER_SYNC_NOT_CONFIGURED);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING,
                "ADUserSyncSettingsService: Exception occurred in isADUserSyncSettingsConfigured ",
                ex);
            // Rethrown after logging, so the "done" log line is written only on success.
            throw ex;
        }
        LOGGER.log(Level.INFO, "isADUserSyncConfigured done. ");
        return response;
    }

    /**
     * Whether the Optional is present decides between CONFIGURED and NOT_CONFIGURED in
     * isADUserSyncConfigured.
     */
    Optional<ADUserSyncSettings> getAdUserSyncSettings() throws Exception;

    ADUserSyncSettings addOrUpdateAdUserSyncSettings(ADUserSyncSettings adUserSyncSettings)
        throws Exception;

    boolean deleteAdUserSyncSettings() throws Exception;

    /**
     * updateSecGroupChanges reads the "objectGUID", "name" and "distinguishedName" keys from each
     * returned map.
     */
    List<Map<String, Object>> getAllAvailableAdSecurityGroups(String domainName, String guid) throws Exception;

    Optional<List<ADUserSecGroupSettings>> getAdUserSecGroupsSettings() throws Exception;

    List<ADUserSecGroupSettings> addOrUpdateAdUserSecGroupSettings(
        List<ADUserSecGroupSettings> adUserSecGroupSettingsList, SecurityContext securityContext,
        HttpServletRequest httpServletRequest) throws Exception;

    List<ADUserSecGroupSettings> addAdUserSecGroupSettings(
        List<ADUserSecGroupSettings> adUserSecGroupSettingsList) throws Exception;

    List<ADUserSecGroupSettings> updateAdUserSecGroupSettings(
        List<ADUserSecGroupSettings> adUserSecGroupSettingsList) throws Exception;

    void removeAdUserSecGroupSettings(List<Long> ids, SecurityContext securityContext,
        HttpServletRequest httpServletRequest) throws Exception;

    void addOrRemoveUsers(ADUserSyncSettings adUserSyncSettings,
        List<ADUserSecGroupSettings> adUserSecGroupSettingsList, Long userId) throws Exception;

    Map<String, Object> syncNow() throws Exception;

    void userSyncSummaryMail(Operation operation, User loggedUser) throws Exception;

    void userLicenseAlertMail(User loggedUser) throws Exception;

    Map addOrUpdateADUserSyncSettingsPreCheck(ADUserSyncSettings adUserSyncSettings,
        List<String> addedAdGroups) throws Exception;

    Map<String, Object> initiateADGroupSync(String domainName) throws Exception;

    Map<String, Object> fetchADGroupSyncStatus(String domainName) throws Exception;

    int getActiveUsersCount();

    void addAlert(String category, String message, String category1, int alertId, int severity);
}
