/*
 * Handles software deployment API requests. deploySW checks the caller's role and the request,
 * turns the packages array into per-package detail maps through populateSWForm, and resolves
 * targets from named computers or from domain names. It then picks a label, saves a new or
 * modified configuration through ConfigDeployService, and starts an on-demand task when the target
 * set is small. Failures come back as JSON carrying error_code and error_description instead of
 * being thrown. updateApprovalStatus separately records a ticket's approval state, regenerates the
 * status XML for the ticket's resource and, on approval or denial, notifies the agent.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.config.ConfigurationAPIDataCollector;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDApiDataCollector {

    /**
     * Product id written into every IntegrationTicketCollnMapping row that
     * addOrUpdateSPWTicketToCollnRel inserts or updates.
     */
    private long spiceworksProductId = 2L;

    private static Logger logger = Logger.getLogger("DCAPILogger");
    private static final String DM_API_UTIL = "DM_API_UTIL";

    /**
     * Used only to build target data from domain names when the request has no targets array.
     */
    ConfigurationAPIDataCollector configurationAPIDataCollector = new ConfigurationAPIDataCollector();

    /**
     * Creates and deploys a Software Deployment configuration from the request
     *
     * @param apiRequest
     * @return
     */
    public JSONObject installSDConfig(APIRequest apiRequest) {
        // Delegates wholly to deploySW; the empty object created here is always replaced by its
        // result.
        JSONObject responseJSON = new JSONObject();

        responseJSON = deploySW(apiRequest);

        return responseJSON;
    }

    /**
     * Runs the whole create-or-modify flow. Each failed check returns early with an error object,
     * and any exception inside the try becomes error 5003, so callers always get a JSONObject
     * back.
     */
    public JSONObject deploySW(APIRequest apiRequest) {

        JSONObject responseJSON = new JSONObject();
        // Starts from the default collection settings; later steps add or overwrite keys such as
        // targetData, label, platform and configDetails.
        Map collnDetails = getDefaultConfigDetails();

        HashMap parameterList = apiRequest.getParameterList();
        try {
            Long loginID = (Long) parameterList.get("loginid");
            //checking Authentication for a user
            Boolean isUserInSWWriteRole = DMUserHandler.isUserInRole(loginID, "SWDeploy_Write");    //No I18N
            // The role check comes before any parameter check, so a caller without SWDeploy_Write
            // gets 5005 whatever the payload holds.
            if (!isUserInSWWriteRole) {
                responseJSON = setErrorDetails("5005", "User is not authenticated to add/Edit Software Deployment");    //No I18N
                return responseJSON;
            }
            //Check if os_name is empty or null
            if (parameterList.get("os") == null || parameterList.get("os").equals("")) {
                // Same error code 5001 that populateSWForm uses for a missing packages array or
                // package_id.
                responseJSON = setErrorDetails("5001", "OS Name is Empty or invalid");    //No I18N
                return responseJSON;
            }
            String osType = (String) parameterList.get("os");    //No I18N
            // Any os value other than mac or linux, compared case-insensitively, keeps the Windows
            // installer config; for example "Windows" and "win" both give WINDOWS_INSTALLER.
            String configName = "WINDOWS_INSTALLER";    //No I18N
            if (osType.equalsIgnoreCase("mac")) {
                configName = "MAC_INSTALLER";    //No I18N
            } else if (osType.equalsIgnoreCase("linux")) {
                configName = "LINUX_INSTALLER";    //No I18N
            }
            //to get the depoymnettemplateid
            if (parameterList.get("templateid") != null) {
                // templateid arrives as a String and is parsed to Long; a non-numeric value throws
                // and ends as error 5003.
                collnDetails.put("deploymentPolicyId", Long.valueOf((String) parameterList.get("templateid")));
            }
            ArrayList configSubDetail = new ArrayList();
            //Formatting JSON for the Package_id and install_as details
            Object obj = populateSWForm(parameterList);
            // populateSWForm returns either a JSONObject (an error or an archived-package message)
            // or an ArrayList of per-package maps, so the runtime type picks the path.
            if (obj instanceof JSONObject) {
                responseJSON = (JSONObject) obj;
            } else {
                configSubDetail = (ArrayList) obj;
            }
            // Both an error code and the archived-package message stop the deployment here and are
            // returned to the caller unchanged.
            if (responseJSON.has("error_code") || responseJSON.has("archivedStatusMsg")) {
                return responseJSON;
            }
            // Collect the domain names
            JSONArray targetArray = (JSONArray) parameterList.get("targets");
            JSONArray domainNameList = (JSONArray) parameterList.get("domain_name");
            List domainList = new ArrayList();
            if (domainNameList != null) {
                for (int i = 0; i < domainNameList.length(); i++) {
                    // Domain names are upper-cased before use, so "corp" becomes "CORP".
                    domainList.add(domainNameList.get(i).toString().toUpperCase());
                }
            }
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // An explicit targets array takes precedence; domain_name is used only when targets is
            // absent.
            if (targetArray != null) {
                //If computer name is available, validate it
                List<Long> resIdList = new ArrayList<>();
                // For every target, each filter value is looked up by computer name plus the
                // domain given beside that value. Matching resource ids accumulate in one list
                // across all targets.
                for (int i = 0; i < targetArray.length(); i++) {
                    JSONObject targetList = (JSONObject) targetArray.get(i);
                    JSONArray domainArray = (JSONArray) targetList.get("domains");    //No I18N
                    String domainName = "";    //No I18N
                    for (int j = 0; j < domainArray.length(); j++) {
                        domainName = (String) domainArray.get(j);
                    }
                    JSONObject filter = (JSONObject) targetList.get("filter");    //No I18N
                    String filterType = (String) filter.get("type");    //No I18N
                    JSONArray valuesArray = (JSONArray) filter.get("values");    //No I18N
                    for (int k = 0; k < valuesArray.length(); k++) {
                        JSONObject filterJson = (JSONObject) valuesArray.get(k);
                        String filterValue = (String) filterJson.get("value");    //No I18N
                        String filterDomain = (String) filterJson.get("domain");    //No I18N
                        // A name that matches no resource adds nothing, so an unknown computer
                        // does not by itself raise an error here.
                        resIdList = getResourceIDList(resIdList, filterValue, filterDomain);
                    }
                }
                // Both ownership checks run against the full accumulated list and must pass before
                // any target JSON is built.
                if (!APIUtil.getInstance().isResourcesManagedByCustomer(String.valueOf(customerID), resIdList)) {
                    responseJSON = setErrorDetails("1007", "Resource ID value is not associated to this customer.");    //No I18N
                    return responseJSON;
                }
                if (!APIUtil.getInstance().isResourcesManagedByTech(loginID, resIdList)) {
                    responseJSON = setErrorDetails("1012", "Provided resource is not managed by the user");    //No I18N
                    return responseJSON;
                }
                // Target JSON is regenerated from the resolved resource ids instead of the
                // request's filter objects, then copied into an ordered map for the payload.
                JSONObject alltargetJSON = TargetGenerationUtil.getInstance().generateTargetJsonFromResIDListNewPayload("computer", resIdList, (Long) parameterList.get("loginid"));
                collnDetails.put("targetData", new LinkedHashMap<>(SingleConfigUtil.toMap(alltargetJSON)));
            } else if (domainList != null && domainList.size() != 0) {
                JSONObject targetData = configurationAPIDataCollector.generateTargetForDomain(domainList);
                collnDetails.put("targetData", new LinkedHashMap<>(SingleConfigUtil.toMap(targetData)));
            }

            // modify turns true only for the string "true", ignoring case; any other value, such
            // as "yes", leaves it false.
            boolean modify = Boolean.FALSE;
            if (parameterList.containsKey("modify")) {
                String mod_value = (String) parameterList.get("modify");    //No I18N
                if (mod_value.equalsIgnoreCase("true")) {
                    modify = Boolean.TRUE;
                }
            }

            //Check for empty Collection Name
            String configLabel = (String) parameterList.get("config_name");    //No I18N
            // In modify mode the request's config_name is ignored and the existing collection's
            // name is reused as the label.
            if (modify) {
                if (parameterList.get("config_id") == null || parameterList.get("config_id").equals("")) {
                    responseJSON = setErrorDetails("5004", "Config_id is empty.It is mandatory to edit Software Deployment");    //No I18N
                    return responseJSON;
                }
                long collectionId = Long.valueOf((String) parameterList.get("config_id"));
                configLabel = ConfigUtil.getCollectionName(collectionId);
            } else if (configLabel == null) { // Suffix Number Added after generating the collection Name.
                // An unnamed new configuration gets "Configuration-" plus the next suffix; a
                // stored suffix of 41 is saved as 42 and the label becomes Configuration-42.
                String configurationSuffix = SyMUtil.getSyMParameter("configuration-suffix");    //No I18N
                int suffixInt = new Integer(configurationSuffix) + 1;
                SyMUtil.updateSyMParameter("configuration-suffix", String.valueOf(suffixInt));    //No I18N
                configLabel = "Configuration-" + suffixInt;    //No I18N
            } else {
                // A supplied name also uses up a suffix, appended with no separator, so "Chrome"
                // with stored suffix 41 becomes "Chrome42". Both branches save the bumped counter
                // before the configuration is saved, so a later failure still leaves it advanced.
                String configurationSuffix = SyMUtil.getSyMParameter("configuration-suffix");    //No I18N
                int suffixInt = new Integer(configurationSuffix) + 1;
                SyMUtil.updateSyMParameter("configuration-suffix", String.valueOf(suffixInt));    //No I18N
                configLabel = configLabel + suffixInt;    //No I18N
            }

            collnDetails.put("label", configLabel);  //No I18N        

            // The platform is stored lower-cased, for example "Mac" becomes "mac".
            collnDetails.put("platform", osType.toLowerCase());  //No I18N

            collnDetails.put("loginID", loginID);  // No I18N
            // The payload carries a single config entry whose details are the per-package maps
            // built by populateSWForm.
            ArrayList configDetails = new ArrayList();
            LinkedHashMap configDetail = new LinkedHashMap();
            configDetail.put("configName", configName);    //No I18N
            configDetail.put("details", configSubDetail);    //No I18N    
            configDetails.add(configDetail);
            collnDetails.put("configDetails", configDetails);    //No I18N    

            // The acting user is built from loginid, userid and username; a missing username makes
            // toString throw, and the request ends in 5003.
            DCUser dcUser = new DCUser();
            Long userID = (Long) parameterList.get("userid");
            String userName = parameterList.get("username").toString();
            dcUser.setLoginID(loginID);
            dcUser.setUserID(userID);
            dcUser.setName(userName);

            ConfigDeployService configDeployService = new ConfigDeployService();
            Hashtable statusHashTable = null;

            logger.log(Level.INFO, "Start of Configuration deploy process. Ismodify -> " + modify);
            if (modify) {
                if (parameterList.get("config_id") == null || parameterList.get("config_id").equals("")) {
                    setErrorDetails("5004", "Config_id is empty.It is mandatory to edit Software Deployment");    //No I18N
                }
                // config_id was already checked as non-empty earlier in this same modify path, and
                // the parse repeats that conversion.
                long collectionId = Long.valueOf((String) parameterList.get("config_id"));
                // collectionId tells the service which existing collection to overwrite.
                collnDetails.put("collectionId", collectionId);
                statusHashTable = configDeployService.persistModifiedSingleConfig(collectionId, customerID, collnDetails, dcUser);
            } else {
                // A new configuration's payload is checked against the installer config's expected
                // properties; the DCAPIException thrown on failure is caught below and becomes
                // 5003.
                int configId = SYMConfigUtil.getConfigID(configName);
                boolean isValidApiProps = SingleConfigUtil.getInstance().checkValidApiProps(collnDetails, configId);
                if (!isValidApiProps) {
                    throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[]{});
                }
                statusHashTable = configDeployService.persistConfiguration(customerID, collnDetails, dcUser);
            }
            // Both persist calls are read for a collectionId entry; going through toString lets
            // any numeric type parse.
            Long collnID = Long.parseLong(statusHashTable.get("collectionId").toString());
            if (modify) {
                logger.log(Level.INFO, "Configuration Modified Successfully. collectionId -> " + collnID);
            } else {
                logger.log(Level.INFO, "Configuration Created Successfully. collectionId -> " + collnID);
            }

            Properties collProps = new Properties();
            // Stored as a Long, which addOndemandTask and the response both read back.
            collProps.put("collectionId", collnID);
            collProps.put("CONFIG_TYPE", "Computer");    //No I18N
            logger.log(Level.INFO, "Initiating Ondemand deployment in agents for  collectionId -> " + collnID);
            // addOndemandTask catches its own exceptions, so a failed on-demand start does not
            // turn a saved configuration into an error response.
            addOndemandTask(collProps);

            // The collection id is returned both as a number and as a string.
            responseJSON.put("collID", collProps.get("collectionId"));    //No I18N
            responseJSON.put("collID_string", String.valueOf(collProps.get("collectionId")));    //No I18N    
            responseJSON.put("collName", configLabel);    //No I18N            

            /*
            Mapping Spiceworks ticketID with CollectionID
             */
            String integParam = apiRequest.getHttpServletRequest().getHeader("DC-Integ-Param");    // No I18N
            // The ticket is linked only when the DC-Integ-Param header matches the value checked
            // below, ignoring case, and a ticketid is present; a ticketid of -1 is skipped.
            if (integParam != null && parameterList.get("ticketid") != null) {
                if (integParam.equalsIgnoreCase("Spiceworks")) {
                    Long ticketID = Long.valueOf((String) parameterList.get("ticketid"));    //No I18N
                    if (ticketID != -1) {
                        addOrUpdateSPWTicketToCollnRel((Long) collProps.get("collectionId"), ticketID);    //No I18N    
                    }
                }
            }
        } catch (Exception exp) {
            // Any exception in the flow, including parse failures and DCAPIException, collapses to
            // 5003, with the detail only in the log.
            logger.log(Level.WARNING, "Exception caused while deploying package....", exp);    //No I18N
            responseJSON = setErrorDetails("5003", "Unknown error while deploying software.");    //No I18N    
            return responseJSON;
        }
        return responseJSON;
    }

    /**
     * Maps the SPW ticketID with CollectionID
     *
     * @param collId
     * @param ticketID
     */
    private void addOrUpdateSPWTicketToCollnRel(Long collId, Long ticketID) {
        // Upserts one IntegrationTicketCollnMapping row keyed by the pair of ticket id and
        // collection id.
        logger.log(Level.INFO, "Mapping collectionID : {0} and ticketID : {1}", new Object[]{collId, ticketID});//No I18N
        try {
            Criteria ticketIdCrit = new Criteria(Column.getColumn("IntegrationTicketCollnMapping", "TICKET_ID"), ticketID, QueryConstants.EQUAL);    //No I18N
            Criteria collnIdCrit = new Criteria(Column.getColumn("IntegrationTicketCollnMapping", "COLLECTION_ID"), collId, QueryConstants.EQUAL);    //No I18N
            Criteria ticketCollnRelCrit = ticketIdCrit.and(collnIdCrit);
            // The lookup matches both ids, so the update branch rewrites a row whose ticket and
            // collection already equal the new values; in effect only PRODUCT_ID can change.
            DataObject dataObject = DataAccess.get("IntegrationTicketCollnMapping", ticketCollnRelCrit);    //No I18N
            // With no matching pair a new row is added; a row linking the same ticket to a
            // different collection is left as it is.
            if (dataObject.isEmpty()) {
                Row row = new Row("IntegrationTicketCollnMapping");    //No I18N
                row.set("PRODUCT_ID", spiceworksProductId);    //No I18N
                row.set("TICKET_ID", ticketID);    //No I18N
                row.set("COLLECTION_ID", collId);    //No I18N
                dataObject.addRow(row);
                DataAccess.add(dataObject);
            } else {
                Row row = dataObject.getRow("IntegrationTicketCollnMapping");    //No I18N
                row.set("PRODUCT_ID", spiceworksProductId);    //No I18N
                row.set("TICKET_ID", ticketID);    //No I18N
                row.set("COLLECTION_ID", collId);    //No I18N
                dataObject.updateRow(row);
                DataAccess.update(dataObject);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the deploy response is not affected.
            logger.log(Level.WARNING, "Error Occured while mapping ticket with Collection", e);//No I18N
        }
    }

    /**
     * For Populating the PackageIDs and the Install_as value in the request
     *
     * @param parameterList
     * @return
     */
    private Object populateSWForm(HashMap parameterList) {
        String sourceMethod = "populateSWForm";    //NO I18N

        // Returns either this error object or the list of config detail maps; deploySW tells them
        // apart by type.
        JSONObject responseJSON = new JSONObject();
        ArrayList configDetails = new ArrayList();
        // Every package id is gathered so archived status is checked once for the whole batch
        // after the loop.
        ArrayList isArchivedPkgsList = new ArrayList();
        try {
            logger.log(Level.INFO, "Start of populating software package details for deployment");    //No I18N 
            if (parameterList.get("packages") == null || parameterList.get("packages").equals("")) {
                responseJSON = setErrorDetails("5001", "Packages Array" + " is Missing or Empty");    //No I18N    
                return responseJSON;
            }

            JSONArray packageArray = (JSONArray) parameterList.get("packages");    //No I18N    
            // Processing stops at the first bad package, and the maps already built for earlier
            // packages are discarded.
            for (int i = 0; i < packageArray.length(); i++) {
                LinkedHashMap configDetail = new LinkedHashMap();
                JSONObject packageDetails = (JSONObject) packageArray.get(i);
                Object packageIdObj = packageDetails.get("package_id");    //No I18N    
                Long packageId = null;
                // org.json's get throws when package_id is absent, which is caught below as 5003;
                // an empty-string value gets 5001 here.
                if (packageIdObj == null || packageIdObj.equals("")) {
                    responseJSON = setErrorDetails("5001", "package_id is Missing or Empty");    //No I18N    
                    return responseJSON;
                }
                // Numeric and string ids are both accepted through String.valueOf; 301 and "301"
                // both become 301L.
                packageId = Long.valueOf(String.valueOf(packageDetails.get("package_id")));    //No I18N    
                isArchivedPkgsList.add(packageId);
                configDetail.put("packageId", packageId);    //No I18N    
                String install_as = (String) packageDetails.get("install_as");    //No I18N    
                LinkedHashMap credentialDetails = new LinkedHashMap();
                // run_as with both user_name and password non-empty gives runAsUser with those
                // credentials; a blank in either, or any other install_as value, falls back to
                // systemUser with empty credentials.
                if (install_as.equalsIgnoreCase("run_as")) {
                    JSONObject runasObj = (JSONObject) packageDetails.get("run_as");    //NO I18N    
                    String userName = (String) runasObj.get("user_name");    //No I18N    
                    String password = (String) runasObj.get("password");    //No I18N    
                    if (userName == null || userName.equals("") || password == null || password.equals("")) {
                        configDetail.put("installAs", "systemUser");    //No I18N
                        credentialDetails.put("userName", new String());   //No I18N
                        credentialDetails.put("password", new String());    //No I18N
                    } else {
                        configDetail.put("installAs", "runAsUser");    //No I18N
                        credentialDetails.put("userName", userName);   //No I18N
                        credentialDetails.put("password", password);    //No I18N
                    }
                } else {
                    configDetail.put("installAs", "systemUser");    //No I18N
                    credentialDetails.put("userName", new String());   //No I18N
                    credentialDetails.put("password", new String());    //No I18N
                }
                configDetail.put("credentialDetails", credentialDetails);    //No I18N    
                Properties swPackageProperty = new SWPackageHandler().getPackageProperty(packageId);
                // A null or empty property set for the id means the package is unknown and returns
                // 5002.
                if (swPackageProperty == null || swPackageProperty.isEmpty()) {
                    responseJSON = setErrorDetails("5002", "Invalid package_id.");    //No I18N    
                    return responseJSON;
                }
                String operationType = (String) packageDetails.get("operation_type");    //No I18N    
                // The operation is stored lower-cased, while the checks below compare the original
                // value case-insensitively.
                configDetail.put("operation", operationType.toLowerCase());    //No I18N    
                String os_type = (String) parameterList.get("os");    //No I18N
                // PACKAGE_TYPE is unboxed from the properties. On windows, type 2 requires a
                // configured command for the chosen operation.
                int fileType = (int) swPackageProperty.get("PACKAGE_TYPE");    //No I18N    
                if (os_type.equalsIgnoreCase("windows")) {
                    if (fileType == 2) {
                        // Uninstall without an UNINSTALL_CMD returns 1007, and Install without
                        // INSTALL_CMD_PARAMS_EX returns 1008; any other operation value skips both
                        // checks.
                        if (operationType.equalsIgnoreCase("Uninstall") && !validateUninstallString(packageId)) {
                            responseJSON = setErrorDetails("1007", "Uninstall Command is not configured for the selected package!");    //No I18N    
                            return responseJSON;
                        }
                        if (operationType.equalsIgnoreCase("Install") && !validateInstallString(packageId)) {
                            responseJSON = setErrorDetails("1008", "Install Command is not configured for the selected package!");    //No I18N    
                            return responseJSON;
                        }

                    }
                    // Windows entries get fixed interaction and copy settings; mac and linux
                    // entries carry only package, credential and operation keys.
                    configDetail.put("allowUserToInteract", false);    //No I18N
                    configDetail.put("copyOption", "none");    //No I18N
                    configDetail.put("rootPath", new String());    //No I18N
                    configDetail.put("isRootPathValid", false);    //No I18N    
                    logger.log(Level.INFO, "packageID -> {0}, operation -> {1}", new Object[]{packageId, operationType});
                }

                configDetails.add(configDetail);
            }

            // If any requested package is archived, the whole request returns only
            // archivedStatusMsg and no configuration is created.
            ArrayList resultArchivedPkgList = PackageUtil.getArchivedPackages(isArchivedPkgsList);
            if (resultArchivedPkgList != null && !resultArchivedPkgList.isEmpty()) {
                responseJSON.put("archivedStatusMsg", I18N.getMsg("dc.sd.sw.archived.deployed")); //No I18N
                return responseJSON;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception caused while populating software package details for deployment....", ex);    //No I18N 
            responseJSON = setErrorDetails("5003", "Unknown error while deploying software.");    //No I18N    
            return responseJSON;
        }
        logger.log(Level.INFO, "End of populating software package details for deployment");    //No I18N 
        return configDetails;
    }

    private void addOndemandTask(Properties collProps) throws Exception {
        try {

            // Reads back the Long collection id set by deploySW; only the "computer" config type
            // is handled.
            Long collectionID = (Long) collProps.get("collectionId");
            String configType = (String) collProps.get("CONFIG_TYPE");
            if (configType.equalsIgnoreCase("computer")) {
                List resList = CollectionUtil.getTargetResourceIds(collectionID);
                // The lot size comes from the apply-now parameters for 9.
                Hashtable applyNowParam = ConfigurationUtil.getInstance().getApplyNowParams(9);
                int no_Of_Lots = (int) applyNowParam.get("NO_OF_COMPUTER_PER_LOT");
                // Collections with more targets than NO_OF_COMPUTER_PER_LOT get no on-demand task
                // here; a lot size of 50 with 51 targets skips the call.
                if (resList.size() <= no_Of_Lots) {
                    ConfigHandler confHandler = new ConfigHandler();
                    confHandler.initiateOnDemandTask(collectionID, resList);
                }
            }
        } catch (Exception ex) {
            // Swallows every failure, so despite the throws clause nothing reaches deploySW.
            logger.log(Level.WARNING, "Exception caused while initiating On demand  task...", ex);    //No I18N
        }

    }

    /**
     * Appends to and returns the same list it receives, adding each RESOURCE_ID whose name and
     * NetBIOS domain match for resource type 1.
     */
    private List getResourceIDList(List resIdList, String resourceName, String domainName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), resourceName, QueryConstants.EQUAL, Boolean.FALSE.booleanValue());    //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));    //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, QueryConstants.EQUAL));

            DataObject resDO = ResourceDataProvider.getResourceDO(criteria);

            // Every matching row is added, and a computer named twice in the request is added
            // twice.
            if (!resDO.isEmpty()) {
                Iterator rows = resDO.getRows("Resource");    //No I18N 
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    resIdList.add((Long) row.get("RESOURCE_ID"));
                }
            }
        } catch (Exception ex) {
            // A lookup failure is logged and the list comes back unchanged.
            logger.log(Level.WARNING, "Exceptionoccured while getting resource ID list for target...", ex);    //No I18N
        }

        return resIdList;
    }

    /**
     * set the error details in the response message
     *
     * @param errorCode
     * @param errorMessage
     * @return
     */
    public JSONObject setErrorDetails(String errorCode, String errorMessage) {
        // Builds the two-key error body used throughout the class.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_code", errorCode);    //No I18N    
            jsonObject.put("error_description", errorMessage);    //No I18N    
        } catch (Exception e) {
            // A failed put is logged and the possibly incomplete object is still returned, so the
            // method never returns null.
            logger.log(Level.SEVERE, "Exception while setting error details in message response ", e);    //No I18N
        }
        return jsonObject;
    }

    /**
     * Function to validate if the InstallString is configured for the Software
     * package.
     *
     * @param packageId
     * @return - true if the install string is available, false otherwise
     */
    public boolean validateInstallString(Long packageId) throws Exception {

        // Reads the SWPackageInstall row for the package. The check passes only when
        // INSTALL_CMD_PARAMS_EX holds non-whitespace text, so "  " fails and a missing row gives
        // false. Persistence exceptions propagate to the caller.
        Column col = new Column("SWPackageInstall", "PACKAGE_ID");    //No I18N
        Criteria crit = new Criteria(col, packageId, QueryConstants.EQUAL);
        DataObject data = SyMUtil.getPersistence().get("SWPackageInstall", crit);    //No I18N
        if (!data.isEmpty()) {
            Row swUninstallRow = data.getRow("SWPackageInstall");    //No I18N
            String swUninstallStr = (String) swUninstallRow.get("INSTALL_CMD_PARAMS_EX");    //No I18N
            if (swUninstallStr != null && swUninstallStr.trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Function to validate if the UninstallString is configured for the
     * Software package.
     *
     * @param packageId
     * @return - true if the unInstall string is available, false otherwise
     */
    public boolean validateUninstallString(Long packageId) throws Exception {

        // Same check against SWPackageUninstall and its UNINSTALL_CMD column; blank text or no row
        // gives false.
        Column col = new Column("SWPackageUninstall", "PACKAGE_ID");    //No I18N
        Criteria crit = new Criteria(col, packageId, QueryConstants.EQUAL);
        DataObject data = SyMUtil.getPersistence().get("SWPackageUninstall", crit);    //No I18N
        if (!data.isEmpty()) {
            Row swUninstallRow = data.getRow("SWPackageUninstall");    //No I18N
            String swUninstallStr = (String) swUninstallRow.get("UNINSTALL_CMD");    //No I18N
            if (swUninstallStr != null && swUninstallStr.trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * API for Getting request ID,Approval status and ticket status and status
     * XML is generated accordingly,if the status is approved or denied
     * appropriate actions are taken for approved status request is allowed to
     * publish and for denied status request is not allowed and also Agent is
     * notified on Demand about the Status
     *
     * @param apiRequest
     * @return JSONObject
     */
    public JSONObject updateApprovalStatus(APIRequest apiRequest) {
        // Returns {"status":"Success"} once every step finishes, or a 4000 error body if any step
        // throws.
        JSONObject approvalJson = new JSONObject();
        JSONObject errorJsonObj;
        try {
            HashMap parameterList = apiRequest.getParameterList();
            String requestId = (String) parameterList.get("ticketid"); //NO I18N
            String approvalStatus = (String) parameterList.get("approvalstatus"); //NO I18N
            String ticketStatus = (String) parameterList.get("ticketstatus"); //NO I18N
            // A closed ticket that is still pending or has an empty approval status is recorded as
            // ClosedWithNoStatus.
            if (ticketStatus.equalsIgnoreCase("closed") && (approvalStatus.equalsIgnoreCase("Pending Approval") || approvalStatus.equalsIgnoreCase(""))) { // No I18N
                approvalStatus = "ClosedWithNoStatus";
            }
            SWPublishPkgHandler handler = new SWPublishPkgHandler();
            // The ticket id must parse as a long; the resource linked to the ticket then supplies
            // the domain used for the status XML.
            Long resourceId = handler.getResourceIdforTicket(Long.parseLong(requestId));
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            String domain_name = (String) DBUtil.getValueFromDB("Resource", "RESOURCE_ID", resourceId, "DOMAIN_NETBIOS_NAME");
            // The status is stored first, then the XML is generated for the ticket's resource and
            // customer.
            handler.updateApprovalStatus(requestId, approvalStatus, ticketStatus);
            handler.generateApprovalStatusXML(customerId, domain_name, resourceId);
            // Only Approved or Denied triggers agent notification and the ticket-closing check;
            // ClosedWithNoStatus and other values stop after the XML.
            if (approvalStatus.equalsIgnoreCase("Approved") || approvalStatus.equalsIgnoreCase("Denied")) {
                logger.log(Level.INFO, "Notify OnDemand for the requestId {" + requestId + "} as the status is approved/denied.");  //No I18N
                Boolean isNotified = handler.notifyAgentOnDemand(resourceId);
                // A failed notification is only logged, and the request still reports Success.
                if (isNotified) {
                    logger.log(Level.INFO, "Status notified to {" + resourceId + "} on Demand");  //No I18N
                } else {
                    logger.log(Level.INFO, "OnDemand Notification to resource id {" + resourceId + "} is failed"); // No I18N
                }
                handler.checkSettingsAndcloseSDPRaisedTicket(customerId, requestId, resourceId);
            }
            approvalJson.put("status", "Success"); //No I18N
            return approvalJson;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured while Updating the approval status of the ticket", e); //NO I18N
            try {
                errorJsonObj = new JSONObject();
                errorJsonObj.put("error_code", "4000");    //No I18N
                errorJsonObj.put("error_description", "UnknownError");    //No I18N
                return errorJsonObj;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while setting error object", ex);    //No I18N
            }

        }
        // Reached only when building the error object itself throws, and then returns the
        // still-empty approvalJson.
        return approvalJson;
    }

    /**
     * To get Default config Details
     *
     * @return Map that contains the Default Config details.
     */
    private Map getDefaultConfigDetails() {
        // A new map is built per call, so deploySW can change it freely. The defaults are
        // ApplyNow, retry disabled with noOfRetries 2, notifications off and no apply-at-startup
        // or refresh.
        Map collnDetails = new HashMap();
        collnDetails.put("configType", "computer");    //No I18N
        collnDetails.put("collectionType", 1);    //No I18N
        collnDetails.put("configCategory", 1);    //No I18N
        collnDetails.put("description", new String());    //No I18N
        collnDetails.put("deployAction", "ApplyNow");    //No I18N
        collnDetails.put("mimeVersion", "v1");    //No I18N
        collnDetails.put("continueDeployment", 0);    //No I18N
        collnDetails.put("enableRetry", false);    //No I18N
        collnDetails.put("noOfRetries", 2);    //No I18N
        collnDetails.put("logonStartupMinRetry", 1);    //No I18N
        collnDetails.put("refreshMinRetry", 1);    //No I18N                
        collnDetails.put("enableNotification", false);    //No I18N
        collnDetails.put("email", new String());    //No I18N
        collnDetails.put("notificationDuration", 6);    //No I18N
        collnDetails.put("notificationEnabledDays", 3);    //No I18N
        collnDetails.put("enableMobileNotificationForUserIDs", new ArrayList());    //No I18N                
        collnDetails.put("applyAlways", false);    //No I18N
        collnDetails.put("applyAtStartupLogon", false);    //No I18N
        collnDetails.put("applyAtRefresh", false);    //No I18N
        // Scheduling is off by default, with empty install-after and expiry times.
        LinkedHashMap schedulerSettings = new LinkedHashMap();
        schedulerSettings.put("installAfterDateTime", new String());    //No I18N
        schedulerSettings.put("enableInstallAfter", false);    //No I18N
        schedulerSettings.put("expiryDateTime", new String());    //No I18N
        schedulerSettings.put("enableExpiry", false);    //No I18N
        collnDetails.put("schedulerSettings", schedulerSettings);    //No I18N
        return collnDetails;
    }

}
