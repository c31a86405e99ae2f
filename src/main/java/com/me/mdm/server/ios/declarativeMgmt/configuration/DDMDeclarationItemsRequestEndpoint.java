/*
 * Builds the declaration-items manifest a device fetches: a DeclarationsToken plus Declarations
 * grouped into Activations, Configurations, Assets and Management. getDDMResponseData stores the
 * resource id in a field and calls constructManifestDeclarations. When the EnableDDMCustomConfig
 * flag was on at construction, that method first sorts the device's custom declarations by type
 * into customDDMDeclarationManifestMap, so the per-group builders can append them. The built-in
 * activation and status configuration appear in every manifest that builds. The device's
 * declaration server token is looked up once and cached on the instance. When custom declarations
 * exist, a token derived from their collections and applied times replaces both the activation's
 * server token and the DeclarationsToken.
 */
package com.me.mdm.server.ios.declarativeMgmt.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.ios.declarativeMgmt.DDMEndpointResponseGenerator;
import com.me.mdm.server.ios.declarativeMgmt.DeclarativeManagementHandler;
import com.me.mdm.server.ios.declarativeMgmt.ManifestDeclaration;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/*
Declaration Items Endpoint - 
Builds the manifest of all active declarations (activations, configurations, assets, management)
together with the declarations token for the device.
*/

public class DDMDeclarationItemsRequestEndpoint implements DDMEndpointResponseGenerator {

    private Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");
    /**
     * Cache for the device's declaration server token. It is filled on first use by
     * getServerTokenForResource and shared by the DeclarationsToken and the status configuration
     * manifest.
     */
    private String updatedServerToken = null;
    /**
     * Set by getDDMResponseData before any builder runs, because every builder reads this field
     * instead of taking a parameter.
     */
    private Long resourceId = null ;
    /**
     * Maps the keys "configuration", "asset" and "management" to manifest arrays. It is filled
     * only when the feature is enabled, and holds no keys when the device has no custom
     * declarations or the lookup fails.
     */
    private HashMap<String, JSONArray> customDDMDeclarationManifestMap = null;
    private Boolean isCustomDDMFeatureEnabled = false;

    /**
     * The feature flag is read once here, so one instance keeps the same behaviour for all its
     * calls.
     */
    public DDMDeclarationItemsRequestEndpoint() {
        if(MDMFeatureParamsHandler.getInstance().isFeatureEnabled("EnableDDMCustomConfig"))
        {
            this.isCustomDDMFeatureEnabled = true;
        }
    }
   
    private String getServerTokenForResource(){
        // Only the first call queries the handler; later calls reuse the stored value.
        if(updatedServerToken == null){
            updatedServerToken = new DeclarativeManagementHandler().getDeclarationServerTokenForDevice(resourceId);
        }
        return updatedServerToken;
    }

    /**
     * Returns null when the query fails. A null filter fetches all rows; the token lookup and the
     * manifest builder pass MARKED_FOR_DELETE = false.
     */
    private DataObject getExistingCustomDDMDO(Long resourceID, Criteria optCri) {
        DataObject existingCustomDDMDO = null;
        try {
            SelectQuery selectQuery = new DeclarativeManagementHandler().getCustomDDMSelectQuery(resourceID,optCri);
            existingCustomDDMDO = MDMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting an custom ddm dataObject for resource : {0}, exception : {1}",new Object[]{ resourceID, e });
        }
        return existingCustomDDMDO;
    }

    @Override
    public String getDDMResponseData(String endpoint, String strUDID, Long resourceId, HashMap hashPlist) {
        String responseData = null;
        try {
            this.resourceId = resourceId;
            responseData = constructManifestDeclarations().toString();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while construct an declaration-items response data..", e);
        }
        logger.log(Level.INFO, "Sending JSON as response data for declaration-items: {0}, UDID: {1}", new Object[]{responseData, strUDID});
        return responseData;
    }

    private JSONObject constructManifestDeclarations() {
        JSONObject manifestResponseJSON = null;
        try {
            // This must run before the group builders below, because
            // getCustomDeclarationManifestFromType reads the map they depend on.
            if(isCustomDDMFeatureEnabled) {
                customDDMDeclarationManifestMap = getCustomDDMDeclarationManifestList(resourceId);
            }
            JSONObject declarationsJSONObj = new JSONObject();

            declarationsJSONObj.put("Activations", getActivationsManifestList());
            declarationsJSONObj.put("Configurations", getConfigurationsManifestList());
            declarationsJSONObj.put("Assets", getAssetsManifestList());
            declarationsJSONObj.put("Management", getManagementManifestList());

            manifestResponseJSON = new JSONObject();
            manifestResponseJSON.put("DeclarationsToken", getDeclarationTokenForDevice());
            manifestResponseJSON.put("Declarations", declarationsJSONObj);
        } catch(Exception e) {
            logger.log(Level.WARNING, "Exception while construct the manifest declaration items ", e);
        }
        return manifestResponseJSON;
    }

    private JSONArray getActivationsManifestList() throws Exception {
        JSONArray activationsJSON = null;
        activationsJSON = new JSONArray();

        // The built-in activation "DEFAULT_ACT_0" starts with server token "1".
        JSONObject defaultActManifestJsonObj = getDefaultActivationManifest();
        if (isCustomDDMFeatureEnabled) {
            // When the device has custom declarations, the activation token becomes their token
            // instead of the fixed "1", the same one the activation endpoint serves.
            String actUpdatedServerToken = getCustomUpdatedServerToken(resourceId);
            if (actUpdatedServerToken != null) {
                defaultActManifestJsonObj.put("ServerToken", actUpdatedServerToken);
            }
        }
        activationsJSON.put(defaultActManifestJsonObj);
            
        return activationsJSON;
    }

    private JSONObject getDefaultActivationManifest() {
        return new ManifestDeclaration("DEFAULT_ACT_0", "1").toJSONObject();
    }

    private JSONArray getConfigurationsManifestList(){
        JSONArray activationsJSON = null;
        activationsJSON = new JSONArray();
        // Both branches list the status configuration first; with the feature on, custom
        // configurations are appended after it.
        if (isCustomDDMFeatureEnabled) {
            activationsJSON.put(getStatusConfigurationsManifest());
            activationsJSON = getCustomDeclarationManifestFromType("configuration", activationsJSON);
        }else{
            activationsJSON.put(getStatusConfigurationsManifest()); //DEFAULT_DDM Status Item.
        }
        return activationsJSON;
    }

    private JSONObject getStatusConfigurationsManifest() {
        JSONObject resConfigJson = null;
        resConfigJson = new ManifestDeclaration("DEFAULT_STATUS_CONFIG_0", getStatusConfigServerTokenForDevice()).toJSONObject();
        return resConfigJson;
    }

    private JSONArray getAssetsManifestList(){
        JSONArray activationsJSON = null;
        activationsJSON = new JSONArray();
        // Without the feature, the Assets array is empty.
        if(isCustomDDMFeatureEnabled) {
            activationsJSON = getCustomDeclarationManifestFromType("asset", activationsJSON);
        }
        return activationsJSON;
    }

    private JSONArray getManagementManifestList(){
        JSONArray activationsJSON = null;
        activationsJSON = new JSONArray();
        // Without the feature, the Management array is empty.
        if(isCustomDDMFeatureEnabled) {
            activationsJSON = getCustomDeclarationManifestFromType("management", activationsJSON);
        }
        return activationsJSON;
    }

    private String getDeclarationTokenForDevice() throws Exception{
        // The device token is fetched, and cached, even when a custom token ends up taking its
        // place.
        String token =  getServerTokenForResource();
        String customServerToken = null;
        if (isCustomDDMFeatureEnabled) {
            customServerToken = getCustomUpdatedServerToken(resourceId);            
        }
        // The custom declarations' token takes precedence over the device token when one exists.
        return (customServerToken == null) ? token : customServerToken ;
    }
    
    /**
     * The token of the device's custom declarations not marked for delete, derived from every
     * CollnToResources row (collection and APPLIED_TIME), so any applied or removed declaration
     * changes it; null when there are none or the query fails. The manifest and the activation
     * endpoint (DDMActivationRequestHandler) both serve it as the activation's server token.
     */
    public String getCustomUpdatedServerToken(Long resourceId) throws DataAccessException {
        String token = null;
        // Like the manifest list, this lookup filters on MARKED_FOR_DELETE.
        Criteria markedFalseCri = new Criteria(new Column("RecentProfileForResource", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);
        DataObject dataObject = getExistingCustomDDMDO(resourceId,markedFalseCri);
        if(dataObject != null && !dataObject.isEmpty()){
            // A TreeSet sorts and de-duplicates the entries, so the token depends only on which
            // collection and time pairs exist, not on row order. For example, rows (7, 2000) and
            // (12, 1000) become "[12:1000, 7:2000]", because strings sort character by character.
            TreeSet<String> appliedEntries = new TreeSet<String>();
            Iterator collnToResourceItr = dataObject.getRows("CollnToResources");
            while (collnToResourceItr.hasNext()) {
                Row row = (Row) collnToResourceItr.next();
                appliedEntries.add(row.get("COLLECTION_ID") + ":" + row.get("APPLIED_TIME"));
            }
            if (!appliedEntries.isEmpty()) {
                // The token is the String.hashCode of that bracketed list, written in decimal; it
                // can be negative.
                token = String.valueOf(appliedEntries.toString().hashCode());
            }
        }
        return token;
    }
    
    private String getStatusConfigServerTokenForDevice() {
        return getServerTokenForResource();
    }

    /**
     * Groups the device's custom declarations, excluding those marked for delete, into
     * configuration, asset and management manifest arrays. A row whose lookups throw ends the
     * loop, and the map is left without keys.
     */
    public HashMap<String, JSONArray> getCustomDDMDeclarationManifestList(Long resourceId) {
        HashMap<String, JSONArray> hsCustomMap = new HashMap<String, JSONArray>();
        JSONArray configJsonArr = new JSONArray();
        JSONArray assetJsonArr = new JSONArray();
        JSONArray mgmtJsonArr = new JSONArray();
        try {
            Criteria markedFalseCri = new Criteria(new Column("RecentProfileForResource", "MARKED_FOR_DELETE"), false,
                    QueryConstants.EQUAL);
            DataObject customProfileDO = getExistingCustomDDMDO(resourceId, markedFalseCri);
            if (customProfileDO != null && !customProfileDO.isEmpty()) {
                Iterator collnToResourceItr = customProfileDO.getRows("CollnToResources");
                while (collnToResourceItr.hasNext()) {
                    Row collnRow = (Row) collnToResourceItr.next();
                    // Each CollnToResources row is paired with the RecentProfileForResource row of
                    // the same collection. The rows linked to that row then give the Profile and
                    // PayloadTypeDetails of this one declaration.
                    Criteria collectionCri = new Criteria(
                            new Column("RecentProfileForResource", "COLLECTION_ID"), collnRow.get("COLLECTION_ID"),
                            QueryConstants.EQUAL);
                    Row recentProfileRow = customProfileDO.getRow("RecentProfileForResource", collectionCri);
                    DataObject filteredCustomDO = customProfileDO.getDataObject(customProfileDO.getTableNames(), recentProfileRow);
                    if (filteredCustomDO != null && !filteredCustomDO.isEmpty()) {
                        // Each declaration's server token is its APPLIED_TIME, so applying it
                        // again changes the token the device sees.
                        String updatedServerToken = String.valueOf(collnRow.get("APPLIED_TIME"));
                        String identifier = (String) filteredCustomDO.getRow("Profile").get("PROFILE_PAYLOAD_IDENTIFIER");
                        String declarationType = (String) filteredCustomDO.getRow("PayloadTypeDetails")
                                .get("PAYLOAD_TYPE");
                        JSONObject configManifestJson = new ManifestDeclaration(identifier, updatedServerToken).toJSONObject();
                        // The group is chosen by a substring test on the payload type. Any type
                        // matching none of the three prefixes is logged and left out of the
                        // manifest.
                        if (declarationType.contains("com.apple.configuration.")) {
                            configJsonArr.put(configManifestJson);
                        } else if (declarationType.contains("com.apple.asset.")) {
                            assetJsonArr.put(configManifestJson);
                        } else if (declarationType.contains("com.apple.management.")) {
                            mgmtJsonArr.put(configManifestJson);
                        } else {
                            logger.log(Level.INFO, "Invalid declaration type : {0}, resource for {1}", new Object[] { declarationType, resourceId });
                        }
                    }
                }
                // These keys are added only when the query returned rows, even if all three arrays
                // end up empty.
                hsCustomMap.put("configuration", configJsonArr);
                hsCustomMap.put("asset", assetJsonArr);
                hsCustomMap.put("management", mgmtJsonArr);
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while getting custom data object. {0}", new Object[] { ex });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while making custom ddm manifest. {0}", new Object[] { e });
        }
        return hsCustomMap;
    }

    /**
     * Appends the stored entries for the given type to the caller's array in place and returns
     * that same array, so entries already in it, such as the status configuration, keep their
     * position. It relies on constructManifestDeclarations having filled the map when the feature
     * is on.
     */
    public JSONArray getCustomDeclarationManifestFromType(String declarationType, JSONArray manifestJsonArr ) {
        if(isCustomDDMFeatureEnabled){
            JSONArray configArr = customDDMDeclarationManifestMap.get(declarationType);
            // A missing key gives null, for example when the device has no custom declarations,
            // and nothing is appended.
            if(configArr != null && configArr.length() > 0){
                for (Object item : configArr) {
                    manifestJsonArr.put(item);
                }
            }
        }
        return manifestJsonArr;
    }
}
