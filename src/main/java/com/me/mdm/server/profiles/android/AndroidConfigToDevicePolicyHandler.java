/*
 * Pushes settings derived from one Android profile configuration to devices through the managed
 * Play Store distribution handler, and records what was accepted in the MdRestriction table; the
 * only setting built is the ALLOW_ALL_APPS_ACCESS flag of configId 186. The public associate,
 * dissociate and reassociate methods each produce a DevicePolicySettingsModel per resource. They
 * take it either from the collection being associated or from each resource's latest applied
 * collection, by reading config rows for configId and folding them into a model. All of them end
 * in updateDevicePolicyAndHandleResponse. By default it drops resources whose stored MdRestriction
 * row already equals the wanted model, sends the rest, and writes back only the resources the
 * response lists as successful.
 */
package com.me.mdm.server.profiles.android;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.MDMConfigQuery;
import com.adventnet.sym.server.mdm.config.MDMConfigQueryUtil;
import com.adventnet.sym.server.mdm.config.ProfileAssociateDataHandler;
import com.adventnet.sym.server.mdm.inv.MDMInvDataPopulator;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.apps.android.afw.appmgmt.AdvPlayStoreAppDistributionHandler;
import com.me.mdm.server.apps.android.afw.appmgmt.PlaystoreAppDistributionConstants;
import com.me.mdm.server.apps.businessstore.BusinessStoreSyncConstants;
import com.me.mdm.server.apps.businessstore.MDBusinessStoreUtil;
import com.me.mdm.server.apps.businessstore.model.android.DevicePolicySettingsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.json.JSONObject;

public class AndroidConfigToDevicePolicyHandler {

    private Logger logger = Logger.getLogger("MDMConfigLogger");
    /**
     * Config whose data rows are read and whose id is matched in the collection-to-config lists;
     * it also selects the branch in constructDevicePolicySettingsModel, where 186 is the only
     * handled case.
     */
    private int configId;
    /**
     * Set only by the two-argument constructor; associateRestrictionConfig and
     * dissociateRestrictionConfig test it before any work, so they depend on that constructor.
     */
    private Boolean isStoreConfigured;

    /**
     * Leaves configId at 0 and isStoreConfigured null.
     */
    public AndroidConfigToDevicePolicyHandler() {

    }

    /**
     * The store setting is read once here, so an instance keeps the customer's setting as it was
     * at construction.
     */
    public AndroidConfigToDevicePolicyHandler(int configId, Long customerId) throws Exception {
        this.configId = configId;
        isStoreConfigured = GoogleForWorkSettings.isAFWSettingsConfigured(customerId);
    }

    /**
     * Builds one policy model from the collection that lists configId and sends that same model
     * for every given resource.
     */
    public void associateRestrictionConfig(List<Long> resourceIds, Map<Long, List> collectionToConfigMap, Long customerId) {
        //This call change the turn on and off state of a policy, by processing the restriction payloads
        try {
            Long collectionId = getLatestCollnForConfig(collectionToConfigMap);
            // -1 means no collection in the map lists configId; that or an unconfigured store ends
            // the call before any query.
            if (collectionId == -1L || !isStoreConfigured) {
                logger.log(Level.INFO, "RestrictionConfig not associated as collectionId {0} or isStoreConfigured {1}", new Object[]{collectionId, isStoreConfigured});
                return;
            }
            logger.log(Level.INFO, "Associate RestrictionConfig to DevicePolicy : CollectionId {0}, ResourceIds {1}", new Object[]{collectionId, resourceIds});
            // The lookup yields null when the collection has no config rows for configId, and then
            // nothing is pushed.
            DevicePolicySettingsModel devicePolicySettingsModel = constructDevicePolicySettingsForColln(Collections.singletonList(collectionId)).get(collectionId);
            if (devicePolicySettingsModel != null) {
                // toMap throws on a repeated resource id, which the catch below logs, so the list
                // must be distinct; every entry shares the same model instance.
                Map<Long, DevicePolicySettingsModel> resourceToPolicySettings = resourceIds.stream().collect(Collectors.toMap(
                        resourceId -> resourceId,
                        resourceId -> devicePolicySettingsModel
                ));
                updateDevicePolicyAndHandleResponse(resourceIds, customerId, resourceToPolicySettings);
                logger.log(Level.INFO, "RestrictionConfig {0} associated with resourceIds {1} successfully", new Object[]{collectionId, resourceIds});
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in associateRestrictionConfig ", ex);
        }
    }

    /**
     * Scans all keys; if several collections list configId, the one visited last in the map's
     * iteration order wins, and -1 is returned when none do.
     */
    private Long getLatestCollnForConfig(Map<Long, List> collectionToConfigMap) {
        Long collectionId = -1L;
        for (Long colln : collectionToConfigMap.keySet()) {
            // contains compares against configId boxed as an Integer, so the lists must hold
            // Integer ids to match.
            if (collectionToConfigMap.get(colln).contains(configId)) {
                collectionId = colln;
            }
        }
        return collectionId;
    }

    /**
     * Loads config data for configId limited to the given collections; a non-null
     * additionalCriteria narrows it further with AND.
     */
    private DataObject getConfigDO(List<Long> collectionIds, Criteria additionalCriteria) throws Exception {
        Criteria resultantCriteria = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL));
        if (additionalCriteria != null) {
            resultantCriteria = resultantCriteria.and(additionalCriteria);
        }
        MDMConfigQuery configQueryObject = new MDMConfigQuery(configId, resultantCriteria);
        return MDMConfigQueryUtil.getConfigDataObject(configQueryObject);
    }

    /**
     * The result has keys only for collections that actually have config rows; empty input or no
     * rows gives an empty map, so callers must expect missing keys.
     */
    private Map<Long, DevicePolicySettingsModel> constructDevicePolicySettingsForColln(List<Long> collectionIds) throws Exception {
        Map<Long, DevicePolicySettingsModel> collectionToDevicePolicySettings = new HashMap<>();
        if (!MDMUtil.isCollectionEmpty(collectionIds)) {
            DataObject configDO = getConfigDO(collectionIds, null);
            if (!configDO.isEmpty()) {
                Iterator<Row> cfgDataToCollectionItr = configDO.getRows("CfgDataToCollection");
                // The HashSet removes repeated collection ids, since several CfgDataToCollection
                // rows can name the same collection.
                List<Long> configCollectionIds = new ArrayList<>(new HashSet<>(DBUtil.getColumnValuesAsList(cfgDataToCollectionItr, "COLLECTION_ID")));
                for (Long collectionId : configCollectionIds) {
                    Criteria configDataItemCri = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                    Join configDataItemJoin = new Join("CfgDataToCollection", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
                    // The join limits ConfigDataItem rows to those linked to this collection
                    // through CONFIG_DATA_ID.
                    Iterator<Row> configDataItemItr = configDO.getRows("ConfigDataItem", configDataItemCri, configDataItemJoin);
                    List<Long> configDataItemIds = DBUtil.getColumnValuesAsList(configDataItemItr, "CONFIG_DATA_ITEM_ID");
                    DevicePolicySettingsModel devicePolicySettingsModel = new DevicePolicySettingsModel();
                    // Items are folded into one model in turn, so for the restriction config a
                    // later item's flag overwrites an earlier one.
                    for (Long configDataItemId : configDataItemIds) {
                        devicePolicySettingsModel = constructDevicePolicySettingsModel(configDO, configDataItemId, devicePolicySettingsModel);
                    }
                    collectionToDevicePolicySettings.put(collectionId, devicePolicySettingsModel);
                }
            }
        }
        return collectionToDevicePolicySettings;
    }

    private DevicePolicySettingsModel constructDevicePolicySettingsModel(DataObject configDO, Long configDataItemId, DevicePolicySettingsModel devicePolicySettingsModel) throws Exception {
        // For 186 the case falls through into default, which returns the updated model; for any
        // other configId the model comes back unchanged.
        switch (configId) {
            case 186: // Restriction Configuration
                Criteria configDataItemCri = new Criteria(Column.getColumn("AndroidRestrictionsPolicy", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL);
                Row restrictionRow = configDO.getRow("AndroidRestrictionsPolicy", configDataItemCri);
                int allowAllAppsAccess = (int) restrictionRow.get("ALLOW_ALL_APPS_ACCESS");

                // Only the value 1 means true; a stored 0 or 2, for example, gives false.
                devicePolicySettingsModel.setAllowAllAppsAccess(allowAllAppsAccess == 1);
            default:
                return devicePolicySettingsModel;
        }
    }

    /**
     * Default path: compares against stored MdRestriction rows first, so unchanged resources are
     * not sent.
     */
    private void updateDevicePolicyAndHandleResponse(List<Long> resourceIds, Long customerId, Map<Long, DevicePolicySettingsModel> resourceToPolicySettings) throws Exception {
        updateDevicePolicyAndHandleResponse(resourceIds, customerId, resourceToPolicySettings, Boolean.FALSE);
    }

    // This method will decide if the device policy to be updated for the resourceList considering the effective resource ids
    private void updateDevicePolicyAndHandleResponse(List<Long> resourceIds, Long customerId, Map<Long, DevicePolicySettingsModel> resourceToPolicySettings, Boolean directPolicyUpdate) throws Exception {
        // The distribution handler is bound to the customer's business store id for the AFW
        // service.
        AdvPlayStoreAppDistributionHandler dist = new AdvPlayStoreAppDistributionHandler(customerId, MDBusinessStoreUtil.getBusinessStoreID(customerId, BusinessStoreSyncConstants.BS_SERVICE_AFW));
        // A true directPolicyUpdate skips the comparison, so every given resource is sent.
        if (!directPolicyUpdate) {
            // Filtering the resources for which the policy is to be updated.
            resourceToPolicySettings = getEffectiveResourceToPolicySettings(resourceToPolicySettings);
        }
        // When filtering leaves nothing, no request is made and MdRestriction is not touched.
        if (!MDMUtil.isCollectionEmpty(resourceToPolicySettings.keySet())) {
            JSONObject responseJSON = dist.updateDevicePolicySettings(resourceToPolicySettings);
            // Only ids in the response's success list are written back; a null response or an
            // empty list leaves the table as it is.
            if (responseJSON != null && !JSONUtil.getInstance().isEmpty(responseJSON.optJSONArray(PlaystoreAppDistributionConstants.SUCCESS_LIST))) {
                List<Long> successResources = JSONUtil.getInstance().convertLongJSONArrayTOList(responseJSON.optJSONArray(PlaystoreAppDistributionConstants.SUCCESS_LIST));
                handleResponse(successResources, resourceToPolicySettings);
            }
        }
    }

    // Return filtered resource to policySetting map for which the policy is to be updated.
    private Map<Long, DevicePolicySettingsModel> getEffectiveResourceToPolicySettings(Map<Long, DevicePolicySettingsModel> toBeUpdatedPolicySettings) {

        // Example: resource 5 with a stored flag of 1 and a wanted model of true is skipped when
        // equals reports a match, while resource 6 with no stored row is always kept. If the DB
        // read failed, the stored map is empty and every resource is kept.
        Map<Long, DevicePolicySettingsModel> existingPolicySettings = getExistingPolicyFromDB(new ArrayList<>(toBeUpdatedPolicySettings.keySet()));
        Map<Long, DevicePolicySettingsModel> effectiveResourceToPolicySettings = new HashMap<>();

        for (Long resourceId : toBeUpdatedPolicySettings.keySet()) {
            //  constructing data for the policy to be updated for resource.
            DevicePolicySettingsModel toBeUpdated = toBeUpdatedPolicySettings.get(resourceId);
            //getting existing policy data from DB
            DevicePolicySettingsModel existing = existingPolicySettings.getOrDefault(resourceId, null);
            if (existing != null && existing.equals(toBeUpdated)) {
                continue;
            }

            effectiveResourceToPolicySettings.put(resourceId, toBeUpdated);
        }
        logger.log(Level.INFO, "Effective ResourceList to update device policy {0}", effectiveResourceToPolicySettings.keySet());
        return effectiveResourceToPolicySettings;

    }

    /**
     * Reads the stored flag per resource; resources without a row are absent from the map. On an
     * exception it logs and returns whatever was collected up to that point, so callers treat the
     * missing resources as changed.
     */
    private Map<Long, DevicePolicySettingsModel> getExistingPolicyFromDB(List<Long> resourceIds) {
        Map<Long, DevicePolicySettingsModel> existingPolicySettings = new HashMap<>();
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("MdRestriction"));
            sQuery.setCriteria(new Criteria(Column.getColumn("MdRestriction", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));
            sQuery.addSelectColumn(Column.getColumn("MdRestriction", "RESOURCE_ID"));
            sQuery.addSelectColumn(Column.getColumn("MdRestriction", "SCOPE"));
            sQuery.addSelectColumn(Column.getColumn("MdRestriction", "ALLOW_ALL_APPS_ACCESS"));

            DataObject restrictionDO = MDMUtil.getPersistence().get(sQuery);
            if (restrictionDO != null && !restrictionDO.isEmpty()) {

                Iterator<Row> rows = restrictionDO.getRows("MdRestriction");

                while (rows.hasNext()) {
                    Row restrictionRow = rows.next();
                    DevicePolicySettingsModel devicePolicySettingsModel = new DevicePolicySettingsModel();
                    devicePolicySettingsModel.setAllowAllAppsAccess((int) restrictionRow.get("ALLOW_ALL_APPS_ACCESS") == 1);
                    existingPolicySettings.put((Long) restrictionRow.get("RESOURCE_ID"), devicePolicySettingsModel);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while fetching existing policy from DB ", ex);
        }
        return existingPolicySettings;
    }

    /**
     * Turns each successful resource's model into a string flag, "1" for true and "0" for false,
     * and hands all of them to MDMInvDataPopulator in one call. A success id absent from the sent
     * map falls back to a default model.
     */
    private void handleResponse(List<Long> resourceIds, Map<Long, DevicePolicySettingsModel> devicePolicySettingsModelList) {
        if (!resourceIds.isEmpty()) { // If empty, there are no resources to add or update the data in mdRestriction
            Map<Long, Map> resultantRestrictionInfo = new HashMap<>();
            for (Long resourceId : resourceIds) {
                DevicePolicySettingsModel devicePolicySettingsModel = devicePolicySettingsModelList.getOrDefault(resourceId, new DevicePolicySettingsModel());
                Map restrictionInfo = new HashMap();
                restrictionInfo.put("ALLOW_ALL_APPS_ACCESS", String.valueOf(BooleanUtils.toInteger(devicePolicySettingsModel.getAllowAllAppsAccess())));
                resultantRestrictionInfo.put(resourceId, restrictionInfo);
            }
            MDMInvDataPopulator.addOrUpdateAndroidRestriction(resourceIds, resultantRestrictionInfo);
        }
    }

    /**
     * Unions the applicable resources of every collection that lists configId. The HashSet removes
     * a resource reached through several collections, and a collection without an entry in
     * collectionToApplicableRes adds none.
     */
    private List<Long> getResourceIdsForConfig(Map<Long, List> collectionToConfigMap, HashMap<Long, List> collectionToApplicableRes) {
        Set<Long> resourceIds = new HashSet<>();
        for (Long collectionId : collectionToConfigMap.keySet()) {
            if (collectionToConfigMap.get(collectionId).contains(configId)) {
                resourceIds.addAll(collectionToApplicableRes.getOrDefault(collectionId, new ArrayList<>()));
            }
        }
        return new ArrayList<>(resourceIds);
    }

    /**
     * Each resource gets the model of its latest applied collection for configId, found through
     * ProfileAssociateDataHandler. A resource with no such collection, or whose collection has no
     * config rows, gets a new default model. Every requested id ends up as a key, and resources
     * sharing a collection share one model instance.
     */
    private Map<Long, DevicePolicySettingsModel> getDevicePolicySettings(List<Long> resourceIds) throws Exception {
        Map<Long, Long> resourceToLatestCollection = new ProfileAssociateDataHandler().getLatestAppliedCollectionForResource(resourceIds, configId, null);
        // Distinct collection ids, so each collection's config is loaded only once.
        List<Long> latestCollectionIds = new ArrayList<>(new HashSet<>(resourceToLatestCollection.values()));
        Map<Long, DevicePolicySettingsModel> collectionToPolicySettings = constructDevicePolicySettingsForColln(latestCollectionIds);
        Map<Long, DevicePolicySettingsModel> resourceToDevicePolicySettings = new HashMap<>();
        for (Long resourceId : resourceIds) {
            DevicePolicySettingsModel devicePolicySettingsModel = new DevicePolicySettingsModel();
            Long collectionId = resourceToLatestCollection.getOrDefault(resourceId, -1L);
            if (collectionId != -1L && collectionToPolicySettings.containsKey(collectionId)) {
                devicePolicySettingsModel = collectionToPolicySettings.get(collectionId);
            }
            resourceToDevicePolicySettings.put(resourceId, devicePolicySettingsModel);
        }
        return resourceToDevicePolicySettings;
    }

    /**
     * The batch lookup puts every requested id, so its get does not yield null; on an exception
     * the default model created first is returned.
     */
    public DevicePolicySettingsModel getDevicePolicySettings(Long resourceId) {
        DevicePolicySettingsModel devicePolicySettingsModel = new DevicePolicySettingsModel();
        try {
            devicePolicySettingsModel = getDevicePolicySettings(Collections.singletonList(resourceId)).get(resourceId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getDevicePolicySettingsModel ", ex);
        }
        return devicePolicySettingsModel;
    }

    /**
     * Recomputes each affected resource's model from its latest applied collection and pushes only
     * those that differ from MdRestriction; a resource left with no collection gets the default
     * model.
     */
    public void dissociateRestrictionConfig(Map<Long, List> collectionToConfigMap, Long customerId, HashMap<Long, List> collectionToApplicableRes) {
        try {
            // Resources come from every collection in collectionToConfigMap that lists configId,
            // not just one.
            List<Long> resourceIds = getResourceIdsForConfig(collectionToConfigMap, collectionToApplicableRes);
            if (MDMUtil.isCollectionEmpty(resourceIds) || !isStoreConfigured) {
                logger.log(Level.INFO, "RestrictionConfig not available for resourceList {0} or isStoreConfigured {1}", new Object[]{resourceIds, isStoreConfigured});
                return;
            }
            logger.log(Level.INFO, "Dissociate RestrictionConfig from DevicePolicy for ResourceIds {0}", new Object[]{resourceIds});
            Map<Long, DevicePolicySettingsModel> resourceToPolicySettings = getDevicePolicySettings(resourceIds);
            updateDevicePolicyAndHandleResponse(resourceIds, customerId, resourceToPolicySettings);
            logger.log(Level.INFO, "Restriction collectionId {0} dissociated from resourceIds {1} successfully", new Object[]{collectionToApplicableRes.keySet(), resourceIds});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in handleRestrictionConfig ", ex);
        }
    }

    /**
     * Resends the resource's current model without the stored-data comparison, so it is sent even
     * when MdRestriction already matches; unlike the other entry points it does not check
     * isStoreConfigured.
     */
    public void reassociateRestrictionConfigForResource(Long resourceId, Long customerId) {
        try {
            logger.log(Level.INFO, "Re-associate RestrictionConfig For resourceIds {0}", resourceId);
            DevicePolicySettingsModel devicePolicySettingsModel = getDevicePolicySettings(Collections.singletonList(resourceId)).get(resourceId);
            updateDevicePolicyAndHandleResponse(Collections.singletonList(resourceId), customerId, Collections.singletonMap(resourceId, devicePolicySettingsModel), Boolean.TRUE);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in reassociateConfigForResource ", ex);
        }
    }
}
