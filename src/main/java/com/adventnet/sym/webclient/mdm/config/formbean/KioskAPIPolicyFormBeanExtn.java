/*
 * Extends kiosk policy cloning so that a profile copied to a different customer points at that
 * customer's own apps, web clips and home-screen layout. After the parent class clones the rows,
 * app group IDs in the kiosk app and background app tables are swapped through parent-to-child
 * maps. Web clip policies are then cloned and their ID map is kept in a field, and the home-screen
 * layout is rebuilt from the source collection's JSON with those maps applied. The web clip step
 * must run before the home-screen step, because the home-screen step reads the stored map.
 */
package com.adventnet.sym.webclient.mdm.config.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.config.MDMConfigUtil;
import com.me.mdm.server.profiles.config.ConfigHandler;
import com.me.mdm.server.profiles.config.ProfileConfigurationUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class KioskAPIPolicyFormBeanExtn extends KioskAPIPolicyFormBean {

    private Logger logger = Logger.getLogger("MDMConfigLogger");
    /**
     * Holds the parent-to-child web clip map from the latest cloneWebClipsPolicies call; it stays
     * null, or keeps an earlier value, when the clone has no WebClipToConfigRel table.
     */
    HashMap<Long, Object> webClipsParentChildMap = null;

    private void cloneAppLockPolicyApps(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws Exception {
        if (cloneConfigDO.containsTable("AndroidKioskPolicyApps")) {
            // Source kiosk app groups are mapped to the matching app groups of the clone's
            // customer. Only rows of this config's data item are rewritten, and a row whose app
            // has no mapping keeps its original APP_GROUP_ID.
            List kioskConfiguredApps = CloneGlobalConfigHandler.getProfileConfiguredApps(configDOFromDB, "MdAppGroupDetails", "APP_GROUP_ID");
            HashMap<Long, Object> parentChildUVHMap = CloneGlobalConfigHandler.getParentChildAppsUVHMap(cloneConfigDO, kioskConfiguredApps);
            Object configDataItem = CloneGlobalConfigHandler.getConfigDataItemId(configID, cloneConfigDO);
            Iterator<Row> iterator = cloneConfigDO.getRows("AndroidKioskPolicyApps", new Criteria(Column.getColumn("AndroidKioskPolicyApps", "CONFIG_DATA_ITEM_ID"), configDataItem, QueryConstants.EQUAL));
            Row appDetailsRow = null;
            while (iterator.hasNext()) {
                appDetailsRow = iterator.next();
                Long parentAppGroupId = (Long) appDetailsRow.get("APP_GROUP_ID");
                Object childAppGroupId = parentChildUVHMap.get(parentAppGroupId);
                if (childAppGroupId != null) {
                    appDetailsRow.set("APP_GROUP_ID", childAppGroupId);
                    cloneConfigDO.updateRow(appDetailsRow);
                }
            }

            // Background apps get the same remapping with their own map, but only when the clone
            // also holds kiosk app rows, because this check sits inside that block.
            if (cloneConfigDO.containsTable("AndroidKioskPolicyBackgroundApps")) {
                List backgroundApps = CloneGlobalConfigHandler.getProfileConfiguredApps(configDOFromDB, "MDBACKGROUNDAPPGROUPDETAILS", "APP_GROUP_ID");
                parentChildUVHMap = CloneGlobalConfigHandler.getParentChildAppsUVHMap(cloneConfigDO, backgroundApps);
                iterator = cloneConfigDO.getRows("AndroidKioskPolicyBackgroundApps", new Criteria(Column.getColumn("AndroidKioskPolicyBackgroundApps", "CONFIG_DATA_ITEM_ID"), configDataItem, QueryConstants.EQUAL));
                while (iterator.hasNext()) {
                    appDetailsRow = iterator.next();
                    Long parentAppGroupId = (Long) appDetailsRow.get("APP_GROUP_ID");
                    Object childAppGroupId = parentChildUVHMap.get(parentAppGroupId);
                    if (childAppGroupId != null) {
                        appDetailsRow.set("APP_GROUP_ID", childAppGroupId);
                        cloneConfigDO.updateRow(appDetailsRow);

                    }
                }
            }
        }

    }

    private void cloneWebClipsPolicies(Integer configId, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        if (cloneConfigDO.containsTable("WebClipToConfigRel")) {
            // A new WebClipsPolicyFormBean performs the copy; its returned map is kept for
            // cloneHomeScreenLayoutPolicy.
            webClipsParentChildMap = new WebClipsPolicyFormBean().cloneWebClipsPolicies(configId, configDOFromDB, cloneConfigDO);
        }
    }

    private void cloneHomeScreenLayoutPolicy(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws Exception {
        if (cloneConfigDO.containsTable("ScreenLayoutSettings")) {
            List homeScreenConfiguredApps = CloneGlobalConfigHandler.getProfileConfiguredApps(configDOFromDB, "screenLayoutAppGroup", "APP_GROUP_ID");
            HashMap<Long, Object> parentChildUVHAppsMap = CloneGlobalConfigHandler.getParentChildAppsUVHMap(cloneConfigDO, homeScreenConfiguredApps);
            Long parentCollectionID = CloneGlobalConfigHandler.getCollectionId(configDOFromDB);
            Long childCollectionId = CloneGlobalConfigHandler.getCollectionId(cloneConfigDO);
            // The layout is read from the source collection's config data item and passed through
            // the API JSON of the androidkioskhomescreenpolicy payload, which gives the same
            // server JSON shape a submitted form would have.
            DataObject configDO = MDMConfigUtil.getConfigDataItemDOByCollectionId(configID, parentCollectionID);
            String payloadName = "androidkioskhomescreenpolicy";
            ConfigHandler configHandler = (ConfigHandler) ProfileConfigurationUtil.getInstance().getPayloadConfigurationHandler(payloadName);
            JSONArray payloadJSON = configHandler.DOToAPIJSON(configDO, payloadName);
            JSONObject dynaJSON = configHandler.apiJSONToServerJSON(payloadName, payloadJSON.getJSONObject(0));
            JSONObject homeScreenJSON = dynaJSON.getJSONObject("ScreenLayout");
            // App and web clip references in the page and layout entries are rewritten through the
            // two maps before the JSON is stored back.
            CloneGlobalConfigHandler.cloneHomeScreenPolicy(homeScreenJSON, parentChildUVHAppsMap, webClipsParentChildMap, "ScreenLayoutPageDetails", "ScreenPageLayout");

            dynaJSON.put("ScreenLayout", homeScreenJSON);
            // Customer, collection and profile name are taken from the clone so that
            // addScreenLayout writes the layout under the copied profile; dynaJSON is passed as
            // both form arguments.
            dynaJSON.put("CUSTOMER_ID", CloneGlobalConfigHandler.getCustomerId(cloneConfigDO));
            dynaJSON.put("COLLECTION_ID", childCollectionId);
            dynaJSON.put("PROFILE_NAME", CloneGlobalConfigHandler.getProfileName(cloneConfigDO));
            addScreenLayout(cloneConfigDO, dynaJSON, dynaJSON);
        }
    }

    @Override
    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        super.cloneConfigDO(configID, configDOFromDB, cloneConfigDO);
        Long parentCustomerId = CloneGlobalConfigHandler.getCustomerId(configDOFromDB);
        Long childCustomerId = CloneGlobalConfigHandler.getCustomerId(cloneConfigDO);
        // Remapping runs only across customers; a clone within the same customer gets only what
        // super.cloneConfigDO produced.
        if (!parentCustomerId.equals(childCustomerId)) {
            try {
                cloneAppLockPolicyApps(configID, configDOFromDB, cloneConfigDO);
                cloneWebClipsPolicies(configID, configDOFromDB, cloneConfigDO);
                cloneHomeScreenLayoutPolicy(configID, configDOFromDB, cloneConfigDO);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in cloneConfigDO of KioskAPIPolicyFormBeanExtn", ex);
                // Failures from the helpers are wrapped so the method keeps its
                // DataAccessException signature.
                throw new DataAccessException(ex.getMessage(), ex);
            }
        }
    }
}
