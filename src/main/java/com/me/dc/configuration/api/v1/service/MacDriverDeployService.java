/*
 * Deploys three Mac configuration profiles as hidden collections to custom groups of MDM-enrolled
 * Macs sorted by OS version, and keeps a stored driver config version in step with a params file.
 * enrolledMacProfileHandling sorts each compatible enrolled machine into version buckets, ensures
 * one custom group per bucket, then calls addOrUpdateCollection for each group.
 * addOrUpdateCollection looks up an existing hidden collection by name and config id and passes it
 * to deployMacDriver. deployMacDriver builds a field map from the params JSON under the
 * installation directory, validates it, persists it as a new or modified collection, then hides it
 * so the next lookup finds it. modifyMacCGAndCollection handles one newly enrolled machine, and
 * isMacDriverConfigModificationRequired compares the file's latest version with the stored SoM
 * value.
 */
package com.me.dc.configuration.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomGroupDetails;
import com.adventnet.sym.server.admin.CustomGroupFactory;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.customgroup.api.v1.service.CustomGroupService;
import com.me.dc.integration.mdm.DCModernMgmtAPI;
import com.me.dc.integration.mdm.ModernMgmtHandler;
import com.me.dc.integration.mdm.UEMConstants;
import com.me.dc.integration.mdm.mdmactions.ConfigurationAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.uac.api.v1.service.DCCoreUserService;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupingHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * Each getInstance call creates a new object with its own ConfigDeployService and
 * CustomGroupService; only the constants are shared between instances.
 */
public class MacDriverDeployService {

    private Logger logger = Logger.getLogger("SMPAPILogger");    
    /**
     * Persists the collection maps built here; deployMacDriver is its only user.
     */
    ConfigDeployService deployService = new ConfigDeployService();
    /**
     * Used by deployMacDriver to validate field maps and to supply the deploy action.
     */
    SingleConfigUtil util = SingleConfigUtil.getInstance();    
    /**
     * Used only by modifyMacCG to send group membership updates.
     */
    CustomGroupService cgService = new CustomGroupService();
    
    /**
     * Resolved against SyMUtil.getInstallationDir() and re-read on every use by the three map
     * builders, getMsgBodyJson and getLatestAvailableDriverUpdatedBuild; it supplies the
     * systemExtension, macservicemgmt and pppc arrays and the latest version key.
     */
    private static final String PARAM_PATH =  "conf"+File.separator+"Configurations"+File.separator+"ConfigFiles"+File.separator+"MacProfileParams.json";
    /**
     * Written as the description of each of the three built collection maps.
     */
    private static final String MODERN_COLLN_NAME = "Config to deploy mac driver";
    /**
     * These config ids each select a field-map builder in createMapFields, a target group name in
     * getTargetCGMap and a CONFIG_ID filter in getCollectionIDfromName.
     */
    private static final int SYSTEM_EXTN_CONFIG = 755;
    private static final int PPPC_CONFIG = 754;
    private static final int MAC_SERVICE_MGMT = 778;
    
    /**
     * One group name per version bucket; addOrUpdateCollection and getTargetCGMap pair MACOS15_CG
     * with the system extension config, MACOS14_CG with PPPC and MACOS13_CG with service
     * management.
     */
    public static final String MACOS15_CG = "Mac_Mdm_Enrolled@OperSys_15";
    public static final String MACOS14_CG = "Mac_Mdm_Enrolled@OperSys_14";
    public static final String MACOS13_CG = "Mac_Mdm_Enrolled@OperSys_13";
    
    /**
     * Each name is searched by getCollectionIDfromName and also written as the label of the
     * matching built map.
     */
    private static final String SYSTEM_EXTN_MAC15_COLLECTION = "SystemExtensionMacDriver";
    private static final String PPPC_MAC14_COLLECTION = "PPPCConfigMacDriver";
    private static final String MAC_SERVICE_MGMT_COLLECTION = "MacSystemMgmtDriver";
    
    
    /**
     * SoM parameter key which stores the mac driver config version currently deployed
     */
	private static final String MAC_DRIVER_CURRENT_VERSION="MAC_DRIVER_CURRENT_VERSION";
	/**
	 * Key in the mac profile params file which holds the latest mac driver config version
	 */
	public static final String MAC_DRIVER_LATEST_VERSION_KEY="latestMacDriverConfigVersionThatNeedsUpdate";
    
    /**
     * Private, so instances come only from getInstance.
     */
    private MacDriverDeployService() {}
    
    /**
     * Returns a new object on every call rather than a shared one.
     */
    public static MacDriverDeployService getInstance() {
        return new MacDriverDeployService();
    }
    
    /**
     * This method uses to handle mac device modern mgmt profile for enrolled devices
     * @param customerId - customer id
     */
    public void enrolledMacProfileHandling(Long customerId) {
        logger.log(Level.INFO, "MacDriverTask => Mac driver deployment for already enrolled machines started");
        try {
            List<Long> macOS15Resource = new ArrayList<>();
            List<Long> macOS14Resource = new ArrayList<>();
            List<Long> macOS13Resource = new ArrayList<>();

            // Limits the search to this customer's resources whose ComputerToDeviceMapping
            // DEVICE_ID is not -1.
            Criteria customerCriteria = new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            customerCriteria = customerCriteria.and(new Criteria(Column.getColumn("ComputerToDeviceMapping","DEVICE_ID"), -1, QueryConstants.NOT_EQUAL));

            // The result is keyed by resource id as a string, and each value is a JSON object that
            // the loop reads OS_VERSION from.
            JSONObject modernMgmtComputerJSON = ModernMgmtHandler.getInstance( UEMConstants.MODERN_MGMT_MAC, ModernMgmtHandler.RESOURCE_MANAGED).getModernMgmtCompatibleResources(customerCriteria);

            Iterator<String> managedComputerIter = modernMgmtComputerJSON.keys();
            while (managedComputerIter.hasNext()) {
                Long resourceId = Long.parseLong(managedComputerIter.next());
                JSONObject obj = (JSONObject) modernMgmtComputerJSON.get(resourceId.toString());
                // getString throws when OS_VERSION is absent, which ends the whole run in the
                // catch below.
                String version = obj.getString("OS_VERSION");
                // The buckets overlap because each test means at least this version: 12.1 passes
                // 10.15 and 10.14 but not 13, so it lands in two lists. 10.14.6 fails 10.15 (14 <
                // 15) and lands only in the 10.14 list. A non-numeric version part makes
                // compareVersions throw and ends the run.
                if (compareVersions(version, "10.15")) {
                    macOS15Resource.add(resourceId);
                }

                if (compareVersions(version, "10.14")) {
                    macOS14Resource.add(resourceId);
                }

                if(compareVersions(version, "13")) {
                    macOS13Resource.add(resourceId);
                }
            }

            logger.log(Level.INFO, "MacDriverTask => enrolledMacProfileHandling :: macOS15Resource size {0}, macOS14Resource size {1}, macOS13Resource size {2}",
                new Object[]{macOS15Resource.size(), macOS14Resource.size(), macOS13Resource.size()});

            //MDM enrolled macOS 15 machines
            Long macCg15ID = CustomGroupUtil.getCGId(MACOS15_CG, customerId);
            // The bucket lists are used only when a group is missing; a group that already exists
            // keeps its current members in this method.
            if (macCg15ID == null || macCg15ID <= -1) {
                // createMdmEnrolledMacCg returns -1 when creation fails, and addOrUpdateCollection
                // below rejects that id.
                macCg15ID = createMdmEnrolledMacCg(customerId, MACOS15_CG, macOS15Resource);
            }

            //MDM enrolled macOS 14 machines
            Long macCg14ID = CustomGroupUtil.getCGId(MACOS14_CG, customerId);
            if (macCg14ID == null || macCg14ID <= -1) {
                macCg14ID = createMdmEnrolledMacCg(customerId, MACOS14_CG, macOS14Resource);
            }
            
          //MDM enrolled macOS 13 machines
            Long macCg13ID = CustomGroupUtil.getCGId(MACOS13_CG, customerId);
            if (macCg13ID == null || macCg13ID <= -1) {
                macCg13ID = createMdmEnrolledMacCg(customerId, MACOS13_CG, macOS13Resource);
            }

            //create and deploy collection calls
            addOrUpdateCollection(customerId, macCg15ID, MACOS15_CG);
            // Each call throws if its group id is invalid or deployment fails. That throw skips
            // every later call and the version update, so the stored version stays behind and the
            // modification check keeps returning true.
            addOrUpdateCollection(customerId, macCg14ID, MACOS14_CG);
            addOrUpdateCollection(customerId, macCg13ID, MACOS13_CG);
            
            // Reached only after all three deployments succeed, so
            // isMacDriverConfigModificationRequired then sees equal versions and returns false.
            SoMUtil.updateSoMParameter(MAC_DRIVER_CURRENT_VERSION, getLatestAvailableDriverUpdatedBuild());
            
            logger.log(Level.INFO, "Successfully updated and associated Mac Driver to all the required Macs");            
        } catch (Exception e) {
            // Errors are logged and swallowed; the caller gets no failure signal.
            logger.log(Level.SEVERE, "Exception caught while creating mdm enrolled mac cg : ", e);
        }
    }

    /**
     * Returns true when version1 is numerically at least version2, comparing dot-separated parts
     * left to right and padding the shorter one with zeros. For example, 10.9 vs 10.14 gives false
     * because 9 < 14 as integers. 10.15.7 vs 10.15 gives true at the third part (7 > 0), and 13 vs
     * 13.0 stays equal to the end and keeps true.
     */
    public boolean compareVersions(String version1, String version2) {
        String[] levels1 = version1.split("\\.");
        String[] levels2 = version2.split("\\.");
        boolean isValid = true;
        
        int length = Math.max(levels1.length, levels2.length);
        for (int i = 0; i < length; i++) {
            // Integer.parseInt throws NumberFormatException on a non-numeric or empty part, such
            // as the empty middle part of 10..1; a null argument already fails at split.
            Integer v1 = (i < levels1.length) ? Integer.parseInt(levels1[i]) : 0;
            Integer v2 = (i < levels2.length) ? Integer.parseInt(levels2[i]) : 0;
            int compare = v1.compareTo(v2);
            //if compare = -1 then version1 is less than version2
            if (compare < 0) {
                isValid = false;
                break;
            }

            //if compare = 1 then version1 is greater than version2
            if (compare == 1) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }
    
    /**
     * Finds this customer's hidden collection (SHOW_IN_VIEW false) with the given name and config
     * id. The left join to CollectionTemplate, together with the null TEMPLATE_ID test, keeps only
     * collections with no template row. Returns the id, or null when nothing matches, which makes
     * deployMacDriver create a new collection.
     */
    private Long getCollectionIDfromName(String collnName, Long customerId, int configID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_NAME"), collnName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        // Matches hideCollectionFromUI, which sets SHOW_IN_VIEW false after each deployment; a
        // visible collection with the same name is not found.
        criteria = criteria.and(new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), Boolean.FALSE, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ConfigData","CONFIG_ID"), configID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("CollectionTemplate", "TEMPLATE_ID"), null, QueryConstants.EQUAL));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
        selectQuery.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Collection", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));

        DataObject dataObject = DataAccess.get(selectQuery);

        // If several collections match, only the first Collection row is used.
        if (!dataObject.isEmpty()) {
            Row collnRow = dataObject.getRow("Collection");
            return (Long)collnRow.get("COLLECTION_ID");
        }
        return null;
    }
    
    /**
     * This method used to modify cg and collection of macOS driver profile
     * @param customerId - customer id
     * @param groupName - cg name
     * @param newResource - resource id
     * @param operation - operation to perform
     * @throws Exception
     */
    public void modifyMacCGAndCollection(Long customerId, String groupName, Long newResource,String operation)
            throws Exception {
        logger.info("MacDriverDeployService :: modifyMacCGAndCollection invoked");
        // Only the add operation is handled; any other value does nothing, and a null operation
        // throws NullPointerException.
        if (operation.equals("add")) {
            Long groupId = CustomGroupUtil.getCGId(groupName, customerId);
            List<Long> groupMembers = new ArrayList<>();            
            //if cg id is not available. make a cg with the newly enrolled resource and make a collection
            if (groupId != null &&  groupId > -1) {
                // For an existing group the member list is fetched, the resource is appended only
                // if absent, and the whole list is sent back. A repeat enrollment makes no update
                // call, and this branch does not redeploy the collection.
                groupMembers = CustomGroupingHandler.getGroupMemberIdList(groupId);
                groupMembers = groupMembers == null ? new ArrayList<>(): groupMembers;
                if (!groupMembers.contains(newResource)) {
                    groupMembers.add(newResource);
                    modifyMacCG(customerId, groupId, groupName, groupMembers);;
                }
            } else {
                //create a new cg
                groupMembers.add(newResource);
                // For a missing group, one is created with only this resource; a failed creation
                // returns -1, which addOrUpdateCollection then rejects with an exception.
                groupId = createMdmEnrolledMacCg(customerId, groupName, groupMembers);
                //create and deploy collection
                addOrUpdateCollection(customerId, groupId, groupName);
            }
        }
    }
    
    //creates collection and it deploys
    private void addOrUpdateCollection(Long customerId, Long groupId, String groupName)
            throws Exception {
        // Rejects null or negative ids, including the -1 from a failed createMdmEnrolledMacCg.
        if (groupId == null || groupId <= -1) {
            throw new Exception("Mac CG " + groupName + " is not available for driver deployment");
        }
        // Each group name selects one collection name and config id. A name other than the three
        // constants passes the id check and does nothing. A null lookup result means no hidden
        // collection exists yet.
        if (groupName.equals(MACOS14_CG)) {
            Long pppcCollnID = getCollectionIDfromName(PPPC_MAC14_COLLECTION, customerId, PPPC_CONFIG);
            deployMacDriver(customerId, PPPC_CONFIG, groupId, pppcCollnID);
        } else if (groupName.equals(MACOS15_CG)) {
        	Long seCollnID = getCollectionIDfromName(SYSTEM_EXTN_MAC15_COLLECTION, customerId, SYSTEM_EXTN_CONFIG);
        	deployMacDriver(customerId, SYSTEM_EXTN_CONFIG, groupId, seCollnID);
        } else if (groupName.equals(MACOS13_CG)) {
        	Long seCollnID = getCollectionIDfromName(MAC_SERVICE_MGMT_COLLECTION, customerId, MAC_SERVICE_MGMT);
        	deployMacDriver(customerId, MAC_SERVICE_MGMT, groupId, seCollnID);
        }

    }

    //used to add resource member in custom group
    private void modifyMacCG(Long customerId, Long groupId, String groupName, List<Long> groupMembers)
            throws Exception {
        logger.log(Level.INFO, "MacDriverDeployService :: modifyMacCG invoked for CG Name {0} and id {1}", new Object[]{groupName, customerId});
        // An empty list is refused before the service is called; from modifyMacCGAndCollection the
        // list always holds at least the new resource.
        if(groupMembers.isEmpty()) {
            logger.info("MacDriverDeployService :: modifyMacCG groupMembers should not be empty");
            return;
        }
        
        // CustomGroupService.updateCustomGroup reads these keys; the update is attributed to the
        // DC system user.
        Map cgDetailMap = new HashMap();
        cgDetailMap.put("groupName", groupName);
        cgDetailMap.put("description", "Custom group created for mac profile deployment purpose");
        cgDetailMap.put("resourceIds", groupMembers);
        cgDetailMap.put("groupId", groupId);
        cgDetailMap.put("isAutoCreateCG", "true");
        cgDetailMap.put("userId", getDefaultUserID());
        cgDetailMap.put("loginName", "DC-SYSTEM-USER");
        Map<String, Object> responseMap = cgService.updateCustomGroup(cgDetailMap, customerId);
        // Success is judged only by the presence of cgResourceId in the response, and its absence
        // becomes an exception for the caller.
        if (!responseMap.containsKey("cgResourceId")) {
            throw new Exception("Exception while updating Mac CG for driver installation");
        }
    }
    
    
    /**
     * This method creates map fields for different config
     * @param configType
     * @param customerID
     * @param cgID
     * @return
     * @throws Exception
     */
    private Map createMapFields(int configType, Long customerID, Long cgID) throws Exception {
        // Dispatches on config id. An unrecognised id yields an empty HashMap, after which
        // deployMacDriver throws because its configId stays -1. Every branch returns a HashMap,
        // which the cast in deployMacDriver relies on.
        if(configType == SYSTEM_EXTN_CONFIG) {
        	return mapFieldsForSystemExtn(cgID);
        } else if (configType == PPPC_CONFIG) {
        	return mapFieldsForPPPC(customerID, cgID);
        }
        else if(configType == MAC_SERVICE_MGMT) {
        	return mapFieldsForServiceMgmt(cgID);
        }
        return new HashMap();
    }

    /**
     * Constructs system extn java map
     * @param cgID
     * @return
     * @throws Exception
     */
    private Map mapFieldsForSystemExtn(Long cgID)
            throws Exception {
        Map hashMap = new HashMap();
        LinkedHashMap  configDetailsMap = new LinkedHashMap();
        LinkedHashMap  targetData = new LinkedHashMap();

        List details = new ArrayList();
        List extns = new ArrayList();
        LinkedHashMap  cfgDetails = new LinkedHashMap();
        List configDetails = new ArrayList();
        List targetResource = new ArrayList();
        // The same false value fills both applyAlways and applyAtStartupLogon.
        boolean applyAlways = false;

        // The file must hold a systemExtension array; otherwise seJson is null and size() throws
        // NullPointerException.
        org.json.simple.JSONObject paramsJson = FileAccessUtil.secureReadJSON(SyMUtil.getInstallationDir() + File.separator +  PARAM_PATH);
        JSONArray seJson = (JSONArray)paramsJson.get("systemExtension");

        // Each array entry becomes one extension carrying its teamID, its bundleID and the single
        // allowed type EndpointSecurityExtension, and all of them go into one details entry. For
        // example, two entries give a details list of size 1 whose extensions list holds 2 maps.
        for (int i = 0; i < seJson.size(); i++) {
            org.json.simple.JSONObject seDetails = (org.json.simple.JSONObject) seJson.get(i);
            LinkedHashMap provisioningProfile = new LinkedHashMap();
            LinkedHashMap profileDetails = new LinkedHashMap();
            List allowedExtensions = new ArrayList();

            provisioningProfile.put("teamId", seDetails.get("teamID"));
            provisioningProfile.put("provAppId", seDetails.get("bundleID"));
            provisioningProfile.put("provProfilePlatform",  "MacOS");
            provisioningProfile.put("provName", SYSTEM_EXTN_MAC15_COLLECTION);
            allowedExtensions.add("EndpointSecurityExtension");
            profileDetails.put("provisioning_profile", provisioningProfile);
            profileDetails.put("allowed_extensions", allowedExtensions);
            extns.add(profileDetails);
        }
        cfgDetails.put("extensions", extns);
        cfgDetails.put("allowUserOverride", "true");
        details.add(cfgDetails);
        configDetailsMap.put("configName", "MAC_KERNEL_EXTENSION");
        configDetailsMap.put("details", details);
        configDetails.add(configDetailsMap);

        // The group is addressed by cgID; getTargetCGMap picks MACOS15_CG as display text from the
        // config id.
        targetResource.add(getTargetCGMap(cgID, SYSTEM_EXTN_CONFIG));
        targetData.put("allTargets", targetResource);

        // label uses the same constant that addOrUpdateCollection looks up. enableRetry is false,
        // yet the retry counts are still filled in.
        hashMap.put("label", SYSTEM_EXTN_MAC15_COLLECTION);
        hashMap.put("configCategory", 1);
        hashMap.put("collectionType", 1);
        hashMap.put("configType", "Computer");
        hashMap.put("platform", "mac");
        hashMap.put("description", MODERN_COLLN_NAME);
        hashMap.put("enableRetry", false);
        hashMap.put("noOfRetries", 2);
        hashMap.put("refreshMinRetry", 1);
        hashMap.put("logonStartupMinRetry", 1);
        hashMap.put("applyAlways", applyAlways);
        hashMap.put("applyAtStartupLogon", applyAlways);
        hashMap.put("enableEmailNotify", false);
        hashMap.put("configDetails", configDetails);
        hashMap.put("targetData", targetData);

        return hashMap;
    }

    /**
     * Map Service Mgmt json 
     * @param cgID
     * @return
     * @throws Exception
     */
    private Map mapFieldsForServiceMgmt(Long cgID) throws Exception {
        Map hashMap = new HashMap();
        LinkedHashMap  configDetailsMap = new LinkedHashMap();
        LinkedHashMap  targetData = new LinkedHashMap();

        List details = new ArrayList();
        List extns = new ArrayList();
        LinkedHashMap  cfgDetails = new LinkedHashMap();
        List configDetails = new ArrayList();
        List targetResource = new ArrayList();
        boolean applyAlways = false;

        org.json.simple.JSONObject paramsJson = FileAccessUtil.secureReadJSON(SyMUtil.getInstallationDir() + File.separator +  PARAM_PATH);
        // Unlike the system extension map, each macservicemgmt entry becomes its own details
        // entry. Two entries with 3 and 1 rules give two details maps whose macServiceMgmtRules
        // lists hold 3 and 1 rule maps.
        JSONArray seJson = (JSONArray)paramsJson.get("macservicemgmt");

        for (int i = 0; i < seJson.size(); i++) {
            org.json.simple.JSONObject smDetails = (org.json.simple.JSONObject) seJson.get(i);
            List rules = new ArrayList();
            LinkedHashMap config = new LinkedHashMap();
 
            // Each entry must hold a macServiceMgmtRules array, and only ruleType and ruleValue
            // are copied from each rule.
            JSONArray ruleArray = (JSONArray) smDetails.get("macServiceMgmtRules");
            for(int j = 0 ; j < ruleArray.size();j++)
            {
                org.json.simple.JSONObject ruleDetails = (org.json.simple.JSONObject) ruleArray.get(j);                
                LinkedHashMap rule = new LinkedHashMap();
                rule.put("ruleType", ruleDetails.get("ruleType"));
                rule.put("ruleValue", ruleDetails.get("ruleValue"));
                rules.add(rule);
            }

            config.put("macServiceMgmtRules", rules);
            details.add(config);
        }
        configDetailsMap.put("configName", "MAC_SERVICE_MGMT_POLICY");
        configDetailsMap.put("details", details);
        configDetails.add(configDetailsMap);

        targetResource.add(getTargetCGMap(cgID, MAC_SERVICE_MGMT));
        targetData.put("allTargets", targetResource);

        hashMap.put("label", MAC_SERVICE_MGMT_COLLECTION);
        hashMap.put("configCategory", 1);
        hashMap.put("collectionType", 1);
        hashMap.put("configType", "Computer");
        hashMap.put("platform", "mac");
        hashMap.put("description", MODERN_COLLN_NAME);
        hashMap.put("enableRetry", false);
        hashMap.put("noOfRetries", 2);
        hashMap.put("refreshMinRetry", 1);
        hashMap.put("logonStartupMinRetry", 1);
        hashMap.put("applyAlways", applyAlways);
        hashMap.put("applyAtStartupLogon", applyAlways);
        hashMap.put("enableEmailNotify", false);
        hashMap.put("configDetails", configDetails);
        hashMap.put("targetData", targetData);

        return hashMap;
    }

    /**
     * To get config details for pppc map
     * @param customerID customer id
     * @param cgID group id
     * @return
     * @throws Exception
     */
    private Map mapFieldsForPPPC(Long customerID, Long cgID)
            throws Exception {

        // Called first because it contacts the MDM service and creates one app permission config
        // per pppc entry. This happens before deployMacDriver validates the map, so those configs
        // exist even if validation then fails.
        List appPermissionConfigId = getMsgBodyJson(customerID);
        Map hashMap = new HashMap();
        LinkedHashMap  targetData = new LinkedHashMap();
        List configDetails = new ArrayList();
        List targetResource = new ArrayList();
        LinkedHashMap  configDetailsMap = new LinkedHashMap();
        List details = new ArrayList();
        boolean applyAlways = false;

        // A failed creation throws from getAppPermissionConfigId, so only created ids reach this
        // list.
        for (int i = 0; i < appPermissionConfigId.size(); i++) {
            LinkedHashMap  cfgDetails = new LinkedHashMap();
            cfgDetails.put("appPermissionConfigId", appPermissionConfigId.get(i));
            details.add(cfgDetails);
        }
        // All ids go under one MAC_PPPC_POLICY config, with one details map per id in file order.
        configDetailsMap.put("configName", "MAC_PPPC_POLICY");
        configDetailsMap.put("details", details);
        configDetails.add(configDetailsMap);

        targetResource.add(getTargetCGMap(cgID, PPPC_CONFIG));
        targetData.put("allTargets", targetResource);

        hashMap.put("label", PPPC_MAC14_COLLECTION);
        hashMap.put("configCategory", 1);
        hashMap.put("collectionType", 1);
        hashMap.put("configType", "Computer");
        hashMap.put("platform", "mac");
        hashMap.put("description", MODERN_COLLN_NAME);
        hashMap.put("enableRetry", false);
        hashMap.put("noOfRetries", 2);
        hashMap.put("refreshMinRetry", 1);
        hashMap.put("logonStartupMinRetry", 1);
        hashMap.put("applyAlways", applyAlways);
        hashMap.put("applyAtStartupLogon", applyAlways);
        hashMap.put("enableEmailNotify", false);
        hashMap.put("configDetails", configDetails);
        hashMap.put("targetData", targetData);

        return hashMap;
    }

    /**
     * This method used to create and get app permission config id from DB if it's already exists.
     * @param customerID customer info
     * @param jsonObject msg context
     * @return app config id
     */
    private Long getAppPermissionConfigId(Long customerID, JSONObject jsonObject) throws Exception {
        // The -1 start value is never returned, because success overwrites it and failure
        // rethrows.
        Long appId = -1L;
        try {
            //config id will be -1. because we're creating a new config
            Long  permissionConfigID = -1L;
            Long userID = getDefaultUserID();

            // These keys are written into the caller's JSONObject, so the object passed in is
            // changed.
            jsonObject.put("CUSTOMER_ID", customerID);
            jsonObject.put("USER_ID", userID);
            jsonObject.put("APP_PERMISSION_CONFIG_ID", permissionConfigID);
            
            DCModernMgmtAPI dcModernMgmtAPI = DCApiFactoryProvider.getDCModernMgmtAPI();	
            JSONObject resObj = dcModernMgmtAPI.configurationListener(ConfigurationAction.GET_APP_PERMISSION_ID_DRIVER, jsonObject);

            // A missing or false isSuccessfull flag counts as failure. This exception and any
            // other are logged below and rethrown.
            if (!resObj.optBoolean("isSuccessfull", Boolean.FALSE)) {
                throw new SyMException(1002, new Throwable("MDM App Permission ID creation Failed"));
            }

            // getLong throws if the response lacks this key, even when the success flag is true.
            appId = resObj.getLong("APP_PERMISSION_CONFIG_ID");
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception getAppPermissionConfigId", exp);
            throw exp;
        }
        return appId;
    }

    /**
     * Builds the PPPC app permission entries from the params file and returns their app permission config ids
     * @param customerID customer id
     * @return list of app permission config ids
     * @throws Exception
     */
    private List getMsgBodyJson(Long customerID) throws Exception {
        // Reads the pppc array and, for each entry, builds a request and creates its app
        // permission config at once; the list holds the returned ids in file order. A failure on
        // any entry throws out, so configs already created for earlier entries stay in place
        // without their ids being returned.
        List pppcList = new ArrayList();
        org.json.simple.JSONObject paramsJson = FileAccessUtil.secureReadJSON(SyMUtil.getInstallationDir() + File.separator +  PARAM_PATH);
        JSONArray pppcJson = (JSONArray)paramsJson.get("pppc");

        for (int i = 0; i < pppcJson.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            List permissions = new ArrayList();
            List appleEvents = new ArrayList();

            org.json.simple.JSONObject pppcDetails = (org.json.simple.JSONObject) pppcJson.get(i);
            // allowedPermission is a comma-separated string, and split does no trimming. A,B
            // yields group names apple.macos.permission-group.A and
            // apple.macos.permission-group.B, while A, B keeps a leading space in the second name.
            List allowedPerm = Arrays.asList(pppcDetails.get("allowedPermission").toString().split(","));

            String installationPath = (String) pppcDetails.get("installationPath");
            // 1 - bundle identifier, 2 - absolute path
            int identifierType = ((installationPath == null) || installationPath.isEmpty()) ? 1 : 2;

            for(int k=0; k< allowedPerm.size(); k++) {
                LinkedHashMap permdetails = new LinkedHashMap();
                permdetails.put("static_code_validation", "false");
                permdetails.put("group_name", "apple.macos.permission-group." + allowedPerm.get(k));
                permdetails.put("grant_state", pppcDetails.get("grant_state"));
                permdetails.put("identifier_type", identifierType);
                permissions.add(permdetails);
            }

            // appleEvents is optional. Each event's receiver type comes from its own
            // installationPath, while its sender type reuses the parent entry's identifierType.
            if (pppcDetails.containsKey("appleEvents")) {
                JSONArray appleList = (JSONArray) pppcDetails.get("appleEvents");
                for (int j = 0; j < appleList.size(); j++) {
                    org.json.simple.JSONObject appJson = (org.json.simple.JSONObject) appleList.get(j);

                    String aeInstallationPath = (String) appJson.get("installationPath");
                    String aeAppName = (String) appJson.get("appName");
                    // An event with no appName falls back to its identifier, the same rule applied
                    // below to the parent entry.
                    aeAppName = (aeAppName == null || aeAppName.isEmpty()) ? (String) appJson.get("identifier") : aeAppName;
                    int aeIdentifierType = ((aeInstallationPath == null) || aeInstallationPath.isEmpty()) ? 1 : 2;

                    LinkedHashMap appledetails = new LinkedHashMap();
                    appledetails.put("sender_id_type", identifierType);
                    appledetails.put("identifier",appJson.get("identifier"));
                    appledetails.put("code_requirement", appJson.get("codesign"));
                    appledetails.put("appname", aeAppName);                  
                    appledetails.put("receiver_id_type", 1);
                    appledetails.put("static_code_validation", "false");
                    appledetails.put("grant_state", pppcDetails.get("grant_state"));
                    appledetails.put("installation_path", aeInstallationPath);
                    // This second put of receiver_id_type replaces the 1 written above;
                    // LinkedHashMap keeps the key in its first position with the new value.
                    appledetails.put("receiver_id_type", aeIdentifierType);
                    appleEvents.add(appledetails);
                }
            }

            String appName = (String) pppcDetails.get("appName");
            appName = (appName == null || appName.isEmpty()) ? (String) pppcDetails.get("identifier") : appName;

            jsonObject.put("identifier", pppcDetails.get("identifier"));
            jsonObject.put("code_requirement", pppcDetails.get("codesign"));
            jsonObject.put("appname", appName);
            jsonObject.put("permissions", permissions);
            jsonObject.put("appleevents", appleEvents);
            jsonObject.put("platform", 1);
            jsonObject.put("installation_path", installationPath);

            // One remote creation per entry, made inside the loop.
            pppcList.add(getAppPermissionConfigId(customerID, jsonObject));
        }
        return pppcList;
    }

    /*
     {
         singleTargetComponent=[
         {
             singleTargetRow=
             {
                 rowProperties={isMainTarget=true, targetType=3, isExclude=false}, 
                 rowValues=[
                 {
                     targetDisplayText=Mac_Mdm_Enrolled, 
                     enteredValue=Mac_Mdm_Enrolled, 
                     order=1, 
                     idValue=1583586884948, 
                     isTargetValid=true,
                     cgType=1
                 }
                 ]
             }
         }
         ]
         }
     */
    private LinkedHashMap  getTargetCGMap(Long cgID, int configType) throws Exception {
        LinkedHashMap resourceMap = new LinkedHashMap();
        LinkedHashMap singleTarget = new LinkedHashMap();
        List targetComp = new ArrayList();
        String cgDisplayName = null;
        
        // The display text comes from the config id, not from cgID; an unrecognised id leaves it
        // null.
        if(configType == SYSTEM_EXTN_CONFIG) {
        	cgDisplayName = MACOS15_CG;
        } else if (configType == PPPC_CONFIG) {
        	cgDisplayName = MACOS14_CG;
        } else if(configType == MAC_SERVICE_MGMT) {
        	cgDisplayName = MACOS13_CG;
        }

        LinkedHashMap singleTargetRow = new LinkedHashMap();
        LinkedHashMap rowPropVal = new LinkedHashMap();
        rowPropVal.put("isMainTarget", true);
        // targetType and isTargetValid are strings, while isMainTarget and isExclude are booleans.
        rowPropVal.put("targetType", "3");
        rowPropVal.put("isExclude", false);

        List rowValues = new ArrayList();
        LinkedHashMap rowMap = new LinkedHashMap();
        rowMap.put("targetDisplayText", cgDisplayName);
        rowMap.put("enteredValue", cgDisplayName);
        rowMap.put("order", 1);
        rowMap.put("idValue",cgID);
        rowMap.put("isTargetValid", "true");
        rowMap.put("cgType", 1);
        rowValues.add(rowMap);
        singleTargetRow.put("rowProperties", rowPropVal);
        singleTargetRow.put("rowValues", rowValues);
        singleTarget.put("singleTargetRow", singleTargetRow);
        targetComp.add(singleTarget);
        resourceMap.put("singleTargetComponent", targetComp);

        return resourceMap;
    }
    
    private Long createMdmEnrolledMacCg(Long customerId, String groupName, List<Long> resourceIds) {
        logger.log(Level.INFO, "MacDriverDeployService :: createMdmEnrolledMacCg invoked for CG Name {0} and id {1}", new Object[]{groupName, customerId});
        try {
            // An empty list becomes an empty array, so the group can be requested with no members.
            Long[] resIds = resourceIds.toArray(new Long[resourceIds.size()]);
            CustomGroupDetails cgDetails = new CustomGroupDetails();
            cgDetails.customerId = customerId;
            cgDetails.groupName = groupName;
            cgDetails.groupDescription = "Custom group created for MDM enrolled mac machines";
            cgDetails.description = "Custom group created for mac profile deployment purpose";
            cgDetails.groupType = 1;
            cgDetails.isStaticUniqueCG = false;
            cgDetails.isMdmEnrolledMacCG = true;
            cgDetails.domainName = "MULTIDOMAIN";
            cgDetails.resourceIdStr = "";
            cgDetails.isEditable = true;
            cgDetails.resourceIds = resIds;
            // The id is not taken from addGroup but read back by name, so the result is whatever
            // getCGId finds for that name.
            CustomGroupFactory.getCGObject().addGroup(cgDetails);
            return CustomGroupUtil.getCGId(groupName, customerId);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "createMdmEnrolledMacCg : Exception occurred in creating mdm enrolled mac cg", exp);
        }
        return -1L;
    }

    /**
     * This method deploys mac driver for customer's enrolled computer
     * @param customerID customer info
     * @param configType type of config
     * @param cgID custom group id
     * @param collnID collection id
     * @throws Exception
     */
    private void deployMacDriver(Long customerID, int configType, Long cgID, Long collnID) throws Exception {
        logger.info("MacDriverDeployService :: deployMacDriver invoked for collectionID "+ collnID);        
        // configId mirrors configType for the three known ids and stays -1 otherwise. The -1 case
        // is detected only after the map and the user have been built.
        int configId = -1;
        if (configType == SYSTEM_EXTN_CONFIG) {
            configId = SYSTEM_EXTN_CONFIG;
        } else if (configType == PPPC_CONFIG) {
            configId = PPPC_CONFIG;
        } else if(configType == MAC_SERVICE_MGMT) {
            configId = MAC_SERVICE_MGMT;
        }

        String mimeVersion = "v1";
        // The map is built before validation, and for PPPC this already creates app permission
        // configs remotely.
        HashMap configFieldsMap = (HashMap) createMapFields(configType, customerID, cgID);
        Long userID = getDefaultUserID();
        // The login id belongs to the DC system user; addLoginIdForDcSystemUser creates that
        // user's AaaLogin row when none exists.
        Long loginID = DMUserHandler.getLoginIdForUserId(userID);
        logger.log(Level.INFO, "user id " + userID + " loginID " +loginID);
        DCUser dcUser = DCCoreUserService.getInstance().constructDCUserForSystemUser(loginID); 

        if (configId != -1) {
            // SingleConfigUtil validates against the config id, and a failure throws before any
            // collection is persisted.
            boolean isValidApiProps = util.checkValidApiProps(configFieldsMap, configId);

            if (!isValidApiProps) {
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[0]);
            }

            // These values are added only after validation, so checkValidApiProps never sees them;
            // configCategory is rewritten with the same value 1 that the builders set.
            configFieldsMap.put("mimeVersion", mimeVersion);
            configFieldsMap.put("deployAction", util.getDeployAction(true));
            configFieldsMap.put("configCategory", 1);
            
            Hashtable collectionDetails; 
            // An existing hidden collection is modified; otherwise a new one is created for the
            // customer.
            if(collnID != null && collnID > -1) {
                collectionDetails = deployService.persistModifiedSingleConfig(collnID,customerID,configFieldsMap,dcUser); 
            } else {
                collectionDetails = deployService.persistConfiguration(customerID, configFieldsMap, dcUser);
            }
            // A result without collectionId gives -1 and the collection stays visible. Otherwise
            // hiding it lets getCollectionIDfromName find it on the next run instead of creating
            // another one.
            collnID = collectionDetails.containsKey("collectionId") ? (Long) collectionDetails.get("collectionId") : -1L;
            if (collnID > -1) {
                hideCollectionFromUI(collnID);
            }
            logger.info("MacDriverDeployService :: deployMacDriver completed configId "+ configId +" collection "+collnID);
        } else {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[0]);
        }
    }

    private void hideCollectionFromUI(Long collectionId) throws Exception {
        logger.info("MacDriverDeployService :: hideCollectionFromUI invoked");
        Row row = null;
        try {
            DataObject dataObject =
                    SyMUtil.getPersistence().get("Collection", new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));

            // With no matching row nothing changes and no error is raised.
            row = dataObject.getFirstRow("Collection");
            if (row != null) {
                row.set("SHOW_IN_VIEW", Boolean.FALSE);
                dataObject.updateRow(row);
                SyMUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MacDriverDeployService :: Exception hideCollectionFromUI", e);
            // Rethrown after logging, so the failure reaches deployMacDriver's caller.
            throw e;
        }
    }
    
    public void addLoginIdForDcSystemUser() {
        logger.info("MacDriverDeployService :: addLoginIdForDcSystemUser invoked");
        boolean needToAdd = false;

        // The left join keeps the system user's AaaUser row even when it has no login; an AaaLogin
        // table absent from the result then signals the missing login.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(new Column("AaaUser", "*"));
        sq.addSelectColumn(new Column("AaaLogin", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "DC-SYSTEM-USER", QueryConstants.EQUAL));
        try {
            DataObject dataObject = DataAccess.get(sq);
            // With no matching user nothing is added.
            if (!dataObject.isEmpty()) {
                if (!dataObject.containsTable("AaaLogin")) {
                    needToAdd = true;
                }
            }

            if (needToAdd) {
            	logger.info("MacDriverDeployService :: addLoginIdForDcSystemUser invoked - true");
                DataObject addLoginObj = new WritableDataObject();
                Row login = new Row("AaaLogin");
                login.set("NAME", "");
                // The user id is read from the first AaaUser row at column index 1, and DOMAINNAME
                // is set to a dash.
                login.set("USER_ID", dataObject.getFirstValue("AaaUser", 1));
                login.set("DOMAINNAME", "-");
                addLoginObj.addRow(login);
                DataAccess.add(addLoginObj);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "MacDriverDeployService :: Exception addLoginIdForDcSystemUser", e);
        }
    }

    /**
     * Group updates, app permission creation and deployment in this class all run as this user.
     */
    private Long getDefaultUserID() {
        return DCCoreUserHandler.getDCSystemUserId();
    }
    /**
     * To check if the Latest Mac Driver Version in the params file is mismatching with CurrentMacDriverVersion, Method returns True/False accordingly
     * @return
     */
    public Boolean isMacDriverConfigModificationRequired() {
        Boolean isUpdateRequired=Boolean.FALSE;
        try{
        	// File version 3 with stored 2 gives true, and a never-stored parameter (null) also
        	// gives true. Once enrolledMacProfileHandling stores 3, both match and the result is
        	// false.
        	String latestVersion = getLatestAvailableDriverUpdatedBuild(); 
        	String currentVersion = SoMUtil.getSoMParameter(MAC_DRIVER_CURRENT_VERSION);        	
        	// A null latest version throws NullPointerException here, which the catch turns into
        	// false.
        	isUpdateRequired = !(latestVersion.equals(currentVersion));        	
        	logger.log(Level.INFO, "LatestMacDriverVersion: {0} CurrentMacDriverVersion: {1}", new Object[] {latestVersion, currentVersion});
        }
        catch(Exception e) {
        	logger.log(Level.SEVERE,"MacDriver :: Failed to check whether Mac Driver Modification is required",e);
        }
        return isUpdateRequired;
    }

    /**
     *  Latest Available mac driver build
     */
    private String getLatestAvailableDriverUpdatedBuild() { 
       try{
           // Returns null when the key is absent or the file cannot be read; a read error is only
           // logged.
           org.json.simple.JSONObject paramsJson = FileAccessUtil.secureReadJSON(SyMUtil.getInstallationDir() + File.separator +  PARAM_PATH);
           String latestVersion =(String)paramsJson.get(MAC_DRIVER_LATEST_VERSION_KEY);
           return latestVersion;
       }
       catch(Exception e) {
        	logger.log(Level.SEVERE,"MacDriver :: Failed to fetch Mac driver version",e);
        }
		return null;
    }
}
