/*
 * Gathers and applies agent add-on component details, passed around in String maps keyed by the
 * COMPONENT_ constants. getSecurityAddonComponentDetails builds comma-joined version and checksum
 * lists from stored agent metadata. constructMEAgentComponentDetails picks one position from each
 * list by platform or bit width, removeOsHandling strips .W and .M from the version, and
 * addOrUpdateSecurityAddonComponentToMEAgent provisions the result. processUpgrade hands
 * per-component maps to upgrade handlers, updateMetaDataFile regenerates customer metadata, and
 * fetchComponentVersionInfo reads a version from a per-component JSON file under the conf
 * directory.
 */
package com.adventnet.sym.server.util;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.manageengine.meagent.util.MEApplicationMetadata;
import com.manageengine.service.MEAgentHandler;
import com.manageengine.service.MEDynamicDBHandler;
import com.manageengine.service.MeAgentApiFactoryProvider;
import com.manageengine.service.MeAgentServerConstants;
import com.me.devicemanagement.framework.server.components.ComponentUpgrade;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.utils.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEAgentComponentUpgradeUtil {

    public static final Logger LOGGER = Logger.getLogger("ComponentLogger");
    public static final String COMPONENT_NAME = "COMPONENT_NAME";

    public final static String COMPONENT_CDN_URL = "componentCdnUrl";
    public final static String COMPONENT_VERSION = "componentVersion";
    public final static String COMPONENT_CHECKSUM = "componentChecksum";
    public final static String COMPONENT_PUBLISH_URL = "componentPublishUrl";
    public final static String COMPONENT_TAG = "componentTag";

    /**
     * Maps a platform or bit-width key to the position of its value in a comma-joined list.
     * WINDOWS and BIT32 pick the first entry; MAC and BIT64 pick the second.
     */
    public final static HashMap<String, Integer> componentPostion = new HashMap<String, Integer>(){{
        put("WINDOWS", 0);
        put("MAC", 1);
        put("BIT32", 0);
        put("BIT64", 1);
    }};

    private  final String BITLOCKER_META = "BitLockerManagement" + File.separator + "blm-product.json";
    private  final String DCM_META = "DCM" + File.separator + "dcm-product.json";
    private  final String BSP_META = "BrowserManager" + File.separator + "bsp-product.json";
    private  final String ACP_META = "ApplicationControl" + File.separator + "acp-product.json";
    private  final String VMP_META = "VulnerabilityManagement" + File.separator + "val-product.json";

    /**
     * Maps the component names that fetchComponentVersionInfo accepts to metadata file paths
     * relative to the conf directory; it is filled once in the constructor.
     */
    private final HashMap<String, String> componentMetaPaths;

    public MEAgentComponentUpgradeUtil(){
        this.componentMetaPaths = new HashMap<>();
        componentMetaPaths.put("BitLocker", BITLOCKER_META);
        componentMetaPaths.put("DeviceControl", DCM_META);
        componentMetaPaths.put("BrowserSecurity", BSP_META);
        componentMetaPaths.put("ApplicationControl", ACP_META);
        componentMetaPaths.put("Vulnerability", VMP_META);
    }

	public void addOrUpdateSecurityAddonComponentToMEAgent(HashMap<String, String> componentDetails) throws Exception {
        LOGGER.log(Level.INFO, "ME-Agent component details - {0}", new Object[]{componentDetails.toString()});
        MEApplicationMetadata meApplicationMetadata = new MEApplicationMetadata();
        meApplicationMetadata.setApplicationVersion(componentDetails.get(COMPONENT_VERSION));
        meApplicationMetadata.setApplicationChecksum(componentDetails.get(COMPONENT_CHECKSUM));
        meApplicationMetadata.setApplicationPublishUrl(componentDetails.get(COMPONENT_PUBLISH_URL));
        meApplicationMetadata.setApplicationTag(componentDetails.get(COMPONENT_TAG));
        // The component name comes from the COMPONENT_NAME key, and exactly one metadata entry is
        // sent, wrapped in a list. Any exception from provisioning reaches the caller. The CDN URL
        // in the map is not used here.
        MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().applicationAgentProvisioning(componentDetails.get(COMPONENT_NAME), new ArrayList<MEApplicationMetadata>(Arrays.asList(meApplicationMetadata)));
    }

	public HashMap<String, String> getSecurityAddonComponentDetails(String componentName, String componentTag) {
        HashMap<String, String> customerComponentDetails = new HashMap<>();
        try {
            JSONObject applicationAgent = MEAgentHandler.getInstance().getMeApplicationAgentByName(componentName);
            if (applicationAgent != null) {
                // Both start empty so that the check after the loop can tell whether any matching
                // VERSION entry held data.
                String componentVersion = "";
                String componentChecksum = "";
                JSONArray metadata = applicationAgent.getJSONArray("METADATA");
                for (int i = 0; i < metadata.length(); i++) {
                    JSONObject metaObj = metadata.getJSONObject(i);
                    if(metaObj.has("APPLICATION_TAG_NAME")) {
                        String tagName = metaObj.getString("APPLICATION_TAG_NAME");
                        // Tags are compared ignoring case. Metadata entries without a tag or a
                        // VERSION array are skipped.
                        if(tagName.equalsIgnoreCase(componentTag) && metaObj.has("VERSION")) {
                            JSONArray versionAndChecksumArray = metaObj.getJSONArray("VERSION");
                            for(int j=0; j<versionAndChecksumArray.length(); j++) {
                                JSONObject versionAndChecksumJsonObject = versionAndChecksumArray.getJSONObject(j);
                                // A comma goes in before every entry after the first, even if that
                                // entry lacks a field, which keeps versions and checksums at
                                // matching positions. For example, entries (1.0.W, a) and (1.0.M,
                                // b) give 1.0.W,1.0.M and a,b.
                                if(j>0) {
                                    componentVersion += ",";
                                    componentChecksum += ",";
                                }
                                if(versionAndChecksumJsonObject.has("Application_Version")) {
                                    componentVersion += versionAndChecksumJsonObject.getString("Application_Version");
                                }
                                if(versionAndChecksumJsonObject.has("APPLICATION_CHECKSUM")) {
                                    componentChecksum += versionAndChecksumJsonObject.getString("APPLICATION_CHECKSUM");
                                }
                            }
                        }
                    }
                }
                // Both keys are set only when both strings are non-empty. Otherwise, as on any
                // exception, the map is returned empty.
                if (!(componentVersion.isEmpty() || componentChecksum.isEmpty())) {
                    customerComponentDetails.put(COMPONENT_VERSION, componentVersion);
                    customerComponentDetails.put(COMPONENT_CHECKSUM, componentChecksum);
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while getting the customers OSD image Component Details");
        }
        LOGGER.log(Level.INFO, "MEAgent Component - {0}, Component Tag - {1} Component Details - {2}", new Object[]{componentName, componentTag, customerComponentDetails.toString()});
        return customerComponentDetails;
    }

	public void updateMetaDataFile() {
        try {
            DCMetaDataUtil metadataUtil = DCMetaDataUtil.getInstance();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // The tenant ID locates the client data directory in which the agent meta file is
            // checked.
            Long tenant_id =  MEDynamicDBHandler.getInstance().addOrUpdateTenantDetails(customerId);
            // Customer meta is added and then regenerated only if that file exists. Exceptions are
            // logged and not rethrown.
            if (ApiFactory.getFileAccessAPI().isFileExists(MeAgentServerConstants.getFullClientDataDirByTargetId(tenant_id) + File.separator + MeAgentServerConstants.meFwAgentMetaFile)) {
                metadataUtil.addOrUpdateCustomerMeta("me-fw-agent", customerId.longValue());
                metadataUtil.generateCustomerMetaData(customerId);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while updating the Security Status in meta-data");
        }
    }

    public void removeOsHandling(HashMap<String, String> componentDetails) {
        // Removes every .W and .M anywhere in the version, so 1.2.W becomes 1.2. The version key
        // must be present, because a null value throws NullPointerException.
        componentDetails.put(COMPONENT_VERSION, componentDetails.get(COMPONENT_VERSION).replace(".W", "").replace(".M", ""));
    }

	public void constructMEAgentComponentDetails(HashMap<String, String> componentDetails, String index) {
        // index must be one of the four componentPostion keys. Any other key gives null, and
        // unboxing that null throws NullPointerException.
        int componentIndex = componentPostion.get(index);
        String componentVersion = componentDetails.get(COMPONENT_VERSION);
        // A missing value, or one without a comma, is left unchanged. Otherwise the list is split
        // and one entry is kept, so 1.0.W,1.0.M with index MAC becomes 1.0.M. A list with too few
        // entries for the position throws ArrayIndexOutOfBoundsException.
        if(componentVersion != null && componentVersion.contains(",")) {
            componentDetails.put(COMPONENT_VERSION, componentVersion.split(",")[componentIndex]);
        }

        String componentChecksum = componentDetails.get(COMPONENT_CHECKSUM);
        // The same selection is applied to the checksum, CDN URL, publish URL and tag, so each
        // must list platforms in the same order.
        if(componentChecksum != null && componentChecksum.contains(",")) {
            componentDetails.put(COMPONENT_CHECKSUM, componentChecksum.split(",")[componentIndex]);
        }

        String componentCdnUrl = componentDetails.get(COMPONENT_CDN_URL);
        if(componentCdnUrl != null && componentCdnUrl.contains(",")) {
            componentDetails.put(COMPONENT_CDN_URL, componentCdnUrl.split(",")[componentIndex]);
        }

        String componentPublishUrl = componentDetails.get(COMPONENT_PUBLISH_URL);
        if(componentPublishUrl != null && componentPublishUrl.contains(",")) {
            componentDetails.put(COMPONENT_PUBLISH_URL, componentPublishUrl.split(",")[componentIndex]);
        }

        String componentTag = componentDetails.get(COMPONENT_TAG);
        if(componentTag != null && componentTag.contains(",")) {
            componentDetails.put(COMPONENT_TAG, componentTag.split(",")[componentIndex]);
        }
        LOGGER.log(Level.INFO, "Component Details --> {0}", new Object[]{componentDetails.toString()});
    }

    public void processUpgrade(HashMap<String, HashMap<String, String>> componentDetails) {
        try {
            LOGGER.log(Level.INFO, "ME Agent Components upgrade details -{0}", new Object[]{componentDetails.toString()});
            // An exception from any handler ends the loop, so components after it in the map's
            // iteration order are not upgraded; the error is logged at INFO.
            for (String componentName : componentDetails.keySet()) {
                ComponentUpgrade.getComponentDetailsAPI(componentName).upgrade(componentDetails.get(componentName));
            }
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "Exception while updating the ME-Agent Component Details", exception);
        }
    }

    private JSONArray readMetaDataFile(String component) {
        try {
            // The path is the server home, then conf, then the component's relative path. For an
            // unknown component the text null is used in place of that relative path.
            String metaPath = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + componentMetaPaths.get(component);
            return (JSONArray) JsonUtils.loadJsonFileWithArray(new File(metaPath));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while reading meta data json file: ", e);
            // Returning null on failure makes fetchComponentVersionInfo fail in its own catch and
            // return --.
            return null;
        }
    }

    public String fetchComponentVersionInfo(String component, String key) {
        try {
            JSONArray metaDataArr = readMetaDataFile(component);
            // A null array from readMetaDataFile throws here and is caught below.
            for (Object obj : metaDataArr) {
                String metaKey = ((JSONObject)obj).getString("application_tag");
                // Tags must match exactly, including case, and the first match is returned.
                if (metaKey.equals(key)) {
                    return ((JSONObject)obj).getString("application_version");
                }
            }
            // Throwing on no match sends that case to the same catch, so callers get -- both when
            // nothing matches and when the file cannot be read.
            throw new Exception("No matching key found for " + component + " : " + key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while reading from file: ", e);
            return "--";
        }
    }

}
