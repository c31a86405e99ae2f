/*
 * Runs the script repository: it adds scripts from uploaded files or from templates, edits their
 * details or file text, deletes and shares them, serves downloads, checks name clashes and
 * storage, and starts or reports the template sync. Delete, share and both modify paths first call
 * checkScriptCreatedUser, whose allowAccess flag decides whether the change goes ahead.
 * deleteScript and getScriptAccessDetails add the usage flags from checkDeployedConfiguration.
 * File-changing paths share one sequence: secure the name for the platform, make it unique in its
 * customer or all-customer scope, copy the file into the repository directory, update the DCFiles
 * record, then refresh the checksum and the checksum XML. Add, modify and delete calls write one
 * security log entry in a finally block, on success, refusal and failure alike.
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
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ScriptRepoCRSSyncTask;
import com.adventnet.sym.server.config.ScriptRepoUtil;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.MSPAuthorizationUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ScriptRepository;
import com.me.dc.configuration.api.v1.util.ScriptRepositoryUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.customgroup.core.DynamicCustomGroupUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ecp.deployment_policy.api.v2.service.DeploymentPolicyService;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;
import com.me.ems.framework.common.api.v1.service.FileService;

import java.io.File;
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

import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

public class ScriptRepositoryService {
    /**
     * Two loggers: out takes this service's progress and failure messages, while actionLogger
     * receives only the swallowed deployment-policy XML warnings and the download-check warning.
     */
    private static Logger out = Logger.getLogger("ConfigLogger");
    private static Logger actionLogger = Logger.getLogger("PatchActionLogger");
    SingleConfigUtil configUtil = SingleConfigUtil.getInstance();
    /**
     * repoUtil turns request maps into ScriptRepository objects, fills ScriptRepo and checksum
     * relation rows, and reads, writes and checksums script files for the methods below.
     */
    ScriptRepositoryUtil repoUtil = new ScriptRepositoryUtil();
    /**
     * dcFileAccess looks up, repoints and replaces the DCFiles records, scoped to the Script_Repo
     * module, that hold uploaded and stored script files.
     */
    private FileAccess dcFileAccess = new FileAccess();
    private FileService dcFileService = new FileService();

    /**
     * Copies each template into the repository. The user needs either Configurations_Write or
     * ScriptRepo_Write. Only DCAPIException reaches the caller. Any other exception is logged and
     * rethrown as INTERNAL_ERROR, and templates downloaded before the failure stay in the
     * repository.
     */
    public void addMultipleScriptsToRepository(ArrayList<Long> templateIdList, Long userID) throws DCAPIException {
        JSONObject oneLineLogData = new JSONObject();
        try {
            // Either role is enough; a user with neither gets FORBIDDEN before any template is
            // downloaded.
            Long loginId = DCCoreUserHandler.getLoginIDForUserID(userID);
            Boolean isConfigWriteUser = DCCoreUserHandler.isUserInRole(loginId, "Configurations_Write");
            Boolean isScriptRoleUser = DCCoreUserHandler.isUserInRole(loginId, "ScriptRepo_Write");
            if (isConfigWriteUser || isScriptRoleUser) {
                Iterator tempIdItr = templateIdList.iterator();
                HashMap<Long, String> scriptIdAndNameMap = new HashMap();

                while (tempIdItr.hasNext()) {
                    // Elements are converted through toString and parsed, so each must print as a
                    // decimal number, otherwise the parse fails into the general catch below.
                    Long scriptTemplateID = Long.parseLong(tempIdItr.next().toString());
                    ScriptRepoUtil.downloadScript(scriptTemplateID, userID);
                    // The template name is read after the download and passed through
                    // getValidScriptName only to fill the log map; the map is keyed by template
                    // id, so a repeated id keeps a single entry.
                    Row templateRow = DBUtil.getRowFromDB("ScriptTemplate", "SCRIPT_TEMPLATE_ID", scriptTemplateID);
                    String scriptName = (String) templateRow.get("SCRIPT_NAME");
                    scriptName = ScriptRepoUtil.getValidScriptName(scriptName);
                    scriptIdAndNameMap.put(scriptTemplateID, scriptName);
                }

                oneLineLogData.put("SCRIPT_TEMPLATES_ADDED", scriptIdAndNameMap);
                oneLineLogData.put("REMARKS", "Success");
            } else {
                throw new DCAPIException(Response.Status.FORBIDDEN, DCAPIErrorCodes.UAC_UNAUTHORIZED, "The user has no access to create script from templates", new String[0]);
            }
        } catch (DCAPIException ex) {
            oneLineLogData.put("REMARKS", "Failed");
            throw ex;
        } catch (Exception e) {
            oneLineLogData.put("REMARKS", "Failed");
            out.log(Level.SEVERE, "Exception while adding script to repository from template", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } finally {
            // Runs on every exit, so each call writes exactly one entry whose REMARKS is Success
            // or Failed.
            SecurityOneLineLogger.log("Configuration", "Script_Add_Template", oneLineLogData, Level.INFO);
        }

    }

    /**
     * Builds a status report for template-based script creation. It first adds one entry for the
     * highest template id whose CREATION_STATUS is 2, then one entry for each given template that
     * has a creation summary row. Entries carry status, script_name and script_id, with the name
     * looked up in ScriptTemplate by id.
     */
    public Hashtable isScriptCreationInProgress(List templateIds) throws DCAPIException {
        try {
            Hashtable responseObj = new Hashtable();
            List statusObjList = new ArrayList();
            // The list is stored in the response before it is filled, so the entries added below
            // reach the caller through this reference.
            responseObj.put("scriptStatusList", statusObjList);
            Criteria inprogressCriteria = new Criteria(new Column("ScriptTemplateCreationSummary", "CREATION_STATUS"), 2, QueryConstants.EQUAL);
            // getMaxOfValue under the status criterion gives the largest matching template id, so
            // at most one such template is reported even if several match; null means none and
            // skips the entry.
            Long inProgressID = (Long)DBUtil.getMaxOfValue("ScriptTemplateCreationSummary", "SCRIPT_TEMPLATE_ID", inprogressCriteria);
            if (inProgressID != null) {
                Hashtable statusObj = new Hashtable();
                // Filtering by one template id makes the max of SCRIPT_NAME simply that template's
                // name.
                String scriptName = (String)DBUtil.getMaxOfValue("ScriptTemplate", "SCRIPT_NAME", new Criteria(new Column("ScriptTemplate", "SCRIPT_TEMPLATE_ID"), inProgressID, QueryConstants.EQUAL));
                statusObj.put("status", 2);
                statusObj.put("script_name", scriptName);
                statusObj.put("script_id", inProgressID);
                statusObjList.add(statusObj);
            }

            Iterator tempIdItr = templateIds.iterator();

            while(true) {
                while(tempIdItr.hasNext()) {
                    Hashtable statusObj = new Hashtable();
                    Long templateId = Long.parseLong(tempIdItr.next().toString());
                    Criteria templateIDCriteria = new Criteria(new Column("ScriptTemplateCreationSummary", "SCRIPT_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
                    String scriptName = (String)DBUtil.getMaxOfValue("ScriptTemplate", "SCRIPT_NAME", new Criteria(new Column("ScriptTemplate", "SCRIPT_TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
                    // A template with no summary row gives null and is left out of the list
                    // entirely.
                    Integer status = (Integer)DBUtil.getMaxOfValue("ScriptTemplateCreationSummary", "CREATION_STATUS", templateIDCriteria);
                    // Statuses 3 and 4 fill the entry, and any other non-null status still adds an
                    // empty Hashtable. A given id that was also picked by the first query is
                    // listed a second time.
                    if (status != null) {
                        if (status == 3) {
                            statusObj.put("status", status);
                            statusObj.put("script_name", scriptName);
                            statusObj.put("script_id", templateId);
                        } else if (status == 4) {
                            statusObj.put("status", status);
                            statusObj.put("script_name", scriptName);
                            statusObj.put("script_id", templateId);
                        }

                        statusObjList.add(statusObj);
                    }
                }

                return responseObj;
            }
        } catch (Exception ex) {
            // Any failure, such as a non-numeric id in templateIds, is logged and becomes
            // INTERNAL_ERROR.
            out.log(Level.WARNING, "exception in checking script template creation progress", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Combines the access verdict with the usage flags. The usage check runs even when access is
     * denied, so callers get both. An access-check failure yields only allowAccess false, while a
     * usage-check failure throws INTERNAL_ERROR.
     */
    public Hashtable getScriptAccessDetails(Long scriptId, Long userId, Long customerId) throws DCAPIException {
        Hashtable deleteScriptDetails = this.checkScriptCreatedUser(scriptId, userId, customerId);
        deleteScriptDetails.putAll(this.checkDeployedConfiguration(scriptId, userId));
        return deleteScriptDetails;
    }

    /**
     * Deletes a script only when the caller may access it and no configuration, deployment policy,
     * dynamic custom group or Endpoint analytics use is found. Otherwise the returned map explains
     * why through the flags and message key from the two checks. A successful delete adds
     * scriptId, scriptName and scriptDeleted true to that map.
     */
    public Hashtable deleteScript(Long scriptId, Long userId, Long customerId) throws DCAPIException {
        JSONObject oneLineLogData = new JSONObject();

        Hashtable deleteScriptDetails;
        try {
            // The name is captured before the delete so the log still names the script when the
            // delete is refused. On success it is replaced by the name that
            // ScriptRepoUtil.deleteScript returns.
            oneLineLogData.put("SCRIPT_NAME", ScriptRepoUtil.getScriptName(scriptId));
            oneLineLogData.put("SCRIPT_ID", scriptId);
            this.setCustomerIDInScriptOneLineLogger(oneLineLogData, customerId);
            deleteScriptDetails = this.checkScriptCreatedUser(scriptId, userId, customerId);
            // checkScriptCreatedUser always sets allowAccess, ending with false on every path that
            // does not return early, so this unboxing gets a value.
            Boolean allowAccess = (Boolean)deleteScriptDetails.get("allowAccess");
            if (allowAccess) {
                deleteScriptDetails.putAll(this.checkDeployedConfiguration(scriptId, userId));
                // checkDeployedConfiguration puts all four keys with non-null values, and
                // isUsedInEA falls back to FALSE, so the unboxing below gets a value on each path.
                Boolean isScriptUsedInConfig = (Boolean)deleteScriptDetails.get("isUsedInConfig");
                Boolean isUsedInDeploymentPolicy = (Boolean)deleteScriptDetails.get("isUsedInDeploymentPolicy");
                Boolean isUsedInDynamicCustomGroup = (Boolean)deleteScriptDetails.get("isUsedInDynamicCustomGroup");
                Boolean isUsedInAnalytics = (Boolean)deleteScriptDetails.get("isUsedInEA");
                String scriptName;
                if (isScriptUsedInConfig || isUsedInDeploymentPolicy || isUsedInDynamicCustomGroup) {
                    oneLineLogData.put("REMARKS", "Failure - as Script is in use in Config /Deployment policy/Dynamic Custom Group");
                    return deleteScriptDetails;
                }

                // Endpoint analytics use is tested separately so that the log remark names it. In
                // both refusal branches the map with the usage message goes back and nothing is
                // deleted.
                if (isUsedInAnalytics) {
                    oneLineLogData.put("REMARKS", "Failure - as Script is in use in Endpoint analytics");
                    return deleteScriptDetails;
                }

                scriptName = ScriptRepoUtil.deleteScript(scriptId, customerId);
                oneLineLogData.put("SCRIPT_NAME", scriptName);
                oneLineLogData.put("REMARKS", "Successful");
                // The event log entry is written only after ScriptRepoUtil.deleteScript returns,
                // under the caller's user name and with the returned script name.
                DCEventLogUtil.getInstance().addEvent(136, SYMClientUtil.getUserNameforUserID(userId), (Object)null, "dc.admin.ScriptRep.deleted_success", scriptName, true);
                deleteScriptDetails.put("scriptId", scriptId);
                deleteScriptDetails.put("scriptName", scriptName);
                deleteScriptDetails.put("scriptDeleted", true);
                return deleteScriptDetails;
            }

            // Reached only when allowAccess is false. The map returned after the finally block
            // then carries the denial reason from checkScriptCreatedUser.
            oneLineLogData.put("REMARKS", "Failure - as Script created by another User");
        } catch (DCAPIException ex) {
            oneLineLogData.put("REMARKS", "Failed");
            throw ex;
        } finally {
            // Logs on every exit, including the early returns for scripts that are in use.
            SecurityOneLineLogger.log("Configuration", "Script_Delete", oneLineLogData, Level.INFO);
        }

        return deleteScriptDetails;
    }

    /**
     * Decides whether userId may change a script. On an MSP setup, a single-customer script first
     * needs MSPAuthorizationUtil access for customerId. After that, the creator, any Common_Write
     * user, or a CA_Write user on a single-customer script is allowed. Refusals set
     * accessDeniedReason to otherCustomerScript or createdByDifferentUser. An exception is logged
     * and denies access without a reason, and exceptions are not passed on.
     */
    public Hashtable checkScriptCreatedUser(Long scriptId, Long userId, Long customerId) {
        Hashtable status = new Hashtable();

        try {
            boolean isSingleCxScript = !ScriptRepoUtil.isCreatedForAllCustomer(scriptId);
            if (CustomerInfoUtil.getInstance().isMSP() && isSingleCxScript && !MSPAuthorizationUtil.getInstance().isAccessible(scriptId, customerId, userId, 72)) {
                status.put("allowAccess", false);
                status.put("accessDeniedReason", "otherCustomerScript");
                return status;
            }

            Long created_user_id = (Long)DBUtil.getValueFromDB("DCUsersScriptRepoMapping", "SCRIPT_ID", scriptId, "CREATED_USER_ID");
            // compareTo with a null created_user_id, such as for a script with no mapping row,
            // throws, and the catch turns that into a denial with no reason.
            if (userId.compareTo(created_user_id) == 0) {
                status.put("allowAccess", true);
                return status;
            }

            Long loginId = DCCoreUserHandler.getLoginIDForUserID(userId);
            Boolean isAdmin = DCCoreUserHandler.isUserInRole(loginId, "Common_Write");
            Boolean isCxadmin = DCCoreUserHandler.isUserInRole(loginId, "CA_Write");
            // && binds tighter than ||, so Common_Write alone suffices, while CA_Write counts only
            // for single-customer scripts. Example: a CA_Write user on a script made for all
            // customers falls through to createdByDifferentUser.
            if (isAdmin || isCxadmin && isSingleCxScript) {
                status.put("allowAccess", true);
                return status;
            }

            status.put("allowAccess", false);
            status.put("accessDeniedReason", "createdByDifferentUser");
        } catch (Exception ex) {
            out.log(Level.WARNING, "exception in checking script created user", ex);
            status.put("allowAccess", false);
        }

        // Every path that gets here, after a denial or an exception, ends with allowAccess false;
        // only the early returns above grant access.
        status.put("allowAccess", false);
        return status;
    }

    /**
     * Reports where a script is used and picks one message key for the caller. Config use comes
     * from a left-joined chain from ScriptFileConfig to DCUsersCollectionMapping, filtered to this
     * script and to collections whose COLLECTION_STATE is not 2. Deployment policy, dynamic custom
     * group and Endpoint analytics use come from their own services. Only the Endpoint analytics
     * check may fail quietly; any other failure becomes INTERNAL_ERROR.
     */
    public Hashtable checkDeployedConfiguration(Long scriptId, Long userId) throws DCAPIException {
        try {
            Hashtable scriptUsage = new Hashtable();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptFileConfig"));
            query.addJoin(new Join("ScriptFileConfig", "CustomScriptConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("CustomScriptConfig", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column((String)null, "*"));
            Criteria criteria = new Criteria(new Column("ScriptFileConfig", "SCRIPT_ID"), scriptId, QueryConstants.EQUAL);
            Criteria deleted_cri = new Criteria(new Column("Collection", "COLLECTION_STATE"), 2, QueryConstants.NOT_EQUAL);
            criteria = criteria.and(deleted_cri);
            query.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Boolean isUsedInConfig = false;
            Boolean isUsedInDeploymentPolicy = false;
            Boolean otherUserConfig = true;
            // A CustomScriptConfig row marks the script as used in a configuration.
            // otherUserConfig turns false once any mapped collection belongs to userId, or, for a
            // Common_Write user, once any mapping row exists. With no mapping rows it stays true
            // even for such a user.
            if (dataObject.containsTable("CustomScriptConfig")) {
                boolean isAdmin = false;
                Iterator iter = dataObject.getRows("DCUsersCollectionMapping");
                isAdmin = DMUserHandler.isUserInRole(DMUserHandler.getLoginIdForUserId(userId), "Common_Write");

                while(iter.hasNext()) {
                    Row row = (Row)iter.next();
                    Long dcUserId = (Long)row.get("DC_USER_ID");
                    // Example: mapping rows for users 5 and 7 with userId 7 leave otherUserConfig
                    // false; with userId 9 and no Common_Write role it stays true.
                    if (dcUserId.equals(userId) || isAdmin) {
                        otherUserConfig = false;
                    }
                }

                isUsedInConfig = true;
            }

            ArrayList deploymentPolicies = DeploymentPolicyService.checkDeploymentPolicies(scriptId);
            if (deploymentPolicies != null && !deploymentPolicies.isEmpty()) {
                isUsedInDeploymentPolicy = true;
            }

            // Only the emptiness of the returned collection decides the flag; a null result would
            // fail into the outer catch.
            Boolean isUsedInDynamicCustomGroup = !DynamicCustomGroupUtil.checkScriptUsageInCG(scriptId).isEmpty();
            Boolean isUsedInEA = Boolean.FALSE;

            // This inner try keeps a sensors failure from blocking the other checks. The flag then
            // stays FALSE, so a failed check reports no analytics use.
            try {
                isUsedInEA = DCApiFactoryProvider.getSensorsAPI().checkScriptUsageInEA(scriptId);
                if (isUsedInEA == null) {
                    isUsedInEA = Boolean.FALSE;
                }
            } catch (Exception e) {
                out.log(Level.SEVERE, "Exception while checking for EA dependency check", e);
            }

            scriptUsage.put("isUsedInConfig", isUsedInConfig);
            scriptUsage.put("isUsedInDeploymentPolicy", isUsedInDeploymentPolicy);
            scriptUsage.put("isUsedInDynamicCustomGroup", isUsedInDynamicCustomGroup);
            scriptUsage.put("isUsedInEA", isUsedInEA);
            // Message priority runs as follows. Config use comes first, split by whether the
            // config belongs to another user and whether a dynamic group also uses the script.
            // Deployment policy use comes next and reuses the config keys. Dynamic group use alone
            // follows, then analytics. Example: use in a deployment policy and a dynamic group but
            // no config gives used_in_config_and_dynamic_cg. With no use at all, no message key is
            // set.
            if (isUsedInConfig) {
                if (otherUserConfig) {
                    if (isUsedInDynamicCustomGroup) {
                        scriptUsage.put("message", "dc.admin.ScriptRep.other_user_using_and_dynamic_cg");
                    } else {
                        scriptUsage.put("message", "dc.admin.ScriptRep.other_user_using");
                    }
                } else if (isUsedInDynamicCustomGroup) {
                    scriptUsage.put("message", "dc.admin.ScriptRep.used_in_config_and_dynamic_cg");
                } else {
                    scriptUsage.put("message", "dc.admin.ScriptRep.used_in_config");
                }
            } else if (isUsedInDeploymentPolicy) {
                if (isUsedInDynamicCustomGroup) {
                    scriptUsage.put("message", "dc.admin.ScriptRep.used_in_config_and_dynamic_cg");
                } else {
                    scriptUsage.put("message", "dc.admin.ScriptRep.used_in_config");
                }
            } else if (isUsedInDynamicCustomGroup) {
                scriptUsage.put("message", "dc.admin.ScriptRep.used_in_dynamic_cg");
            } else if (isUsedInEA) {
                scriptUsage.put("message", "dc.admin.ScriptRep.used_in_ea");
            }

            return scriptUsage;
        } catch (Exception ex) {
            out.log(Level.WARNING, "exception in checking script deployed configuration", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Shares a script after the same access check used for edits. A refused caller gets the
     * check's map back, with allowAccess false and a reason. A permitted caller gets an empty map
     * after ScriptRepoUtil.shareScript runs with the flag true. A failure in the share call
     * becomes INTERNAL_ERROR.
     */
    public Hashtable shareScript(Long scriptId, DCUser dcUser, Long customerId) throws DCAPIException {
        try {
            Hashtable checkScriptDetails = this.checkScriptCreatedUser(scriptId, dcUser.getUserID(), customerId);
            Boolean allowAccess = (Boolean)checkScriptDetails.get("allowAccess");
            if (!allowAccess) {
                return checkScriptDetails;
            } else {
                Hashtable returnHash = new Hashtable();
                ScriptRepoUtil.shareScript(scriptId, dcUser.getUserID(), true);
                return returnHash;
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "exception while sharing  script", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Adds an uploaded file to the repository, where a null customerId means a script for all
     * customers that only an admin may add. The file is found through its DCFiles record, and its
     * name is secured for the chosen platform and made unique in its scope. The file is then
     * copied into the repository directory. The ScriptRepo, user mapping, checksum relation and,
     * for a single customer, customer rows are then added in one DataObject. Failures caught here
     * are logged and rethrown as INTERNAL_ERROR.
     */
    public Hashtable addScript(Map scriptDetailsMap, Long customerId, DCUser dcUser) throws DCAPIException {
        JSONObject oneLineLogData = new JSONObject();

        Hashtable returnHash;
        try {
            this.setCustomerIDInScriptOneLineLogger(oneLineLogData, customerId);
            returnHash = new Hashtable();
            Long userId = dcUser.getUserID();
            // setScriptDetails supplies the fileId, platform and shareScript values read below,
            // together with the fields that updateScriptRepoRow copies into the row.
            ScriptRepository scriptDetail = this.repoUtil.setScriptDetails(scriptDetailsMap);
            DataObject fileDO = null;
            // For all-customer scripts the DCFiles lookup drops the customer filter; otherwise it
            // is scoped to that customer.
            if (customerId == null) {
                fileDO = this.dcFileAccess.getFileDetailsDOWithoutCustomerID(scriptDetail.fileId, "Script_Repo");
            } else {
                fileDO = this.dcFileAccess.getFileDetailsDO(scriptDetail.fileId, customerId, "Script_Repo");
            }

            Row dcfilesRow = fileDO.getRow("DCFiles");
            String sourceFilePath = (String)dcfilesRow.get("FILE_SYSTEM_LOCATION");
            String fileName = (String)dcfilesRow.get("FILE_NAME");
            oneLineLogData.put("SCRIPT_NAME", fileName);
            out.log(Level.INFO, "Adding script with file name:" + fileName);
            // getSecureFileName returns an empty string to reject the name, and the add stops here
            // before anything is copied.
            fileName = ScriptRepoUtil.getSecureFileName(fileName, scriptDetail.platform);
            if (fileName.equals("")) {
                out.log(Level.SEVERE, "uploaded script secure file name is empty or mismatch in OS platform and file type");
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
            }

            boolean allCustomer;
            if (customerId == null) {
                allCustomer = true;
                // When validation fails, getValidScriptName supplies the name used for both the
                // file and the ScriptRepo row. The overload taking customerId is used for
                // single-customer scripts.
                boolean scriptNameValidation = ScriptRepoUtil.validateScriptName(fileName);
                if (!scriptNameValidation) {
                    fileName = ScriptRepoUtil.getValidScriptName(fileName);
                }
            } else {
                allCustomer = false;
                boolean scriptNameValidation = ScriptRepoUtil.validateScriptName(fileName, customerId);
                if (!scriptNameValidation) {
                    fileName = ScriptRepoUtil.getValidScriptName(fileName, customerId);
                }
            }

            String destnDir;
            // The admin check comes after name resolution but before any copy, so a refused
            // all-customer add leaves the repository directory untouched.
            if (allCustomer && !dcUser.isAdminUser()) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.admin.credmgr.deletin_failed_access_denied", new String[0]);
            }

            oneLineLogData.put("SCRIPT_NAME", fileName);
            if (allCustomer) {
                destnDir = DCMetaDataUtil.getInstance().getScriptRepositoryDir();
            } else {
                destnDir = DCMetaDataUtil.getInstance().getScriptRepositoryHome(customerId);
            }

            // On SAS the client-data parent directory prefix is cut from the path before it goes
            // to the file access API; both modify paths do the same.
            if (CustomerInfoUtil.isSAS) {
                destnDir = destnDir.replace(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator, "");
            }

            ApiFactoryProvider.getFileAccessAPI().createDirectory(destnDir);
            String filePath = destnDir + File.separator + fileName;
            // copyFile reports failure through its Boolean, and false stops the add before the
            // DCFiles record or any row changes.
            Boolean storeFile = ApiFactoryProvider.getFileAccessAPI().copyFile(sourceFilePath, filePath);
            if (!storeFile) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
            }
            // The upload is removed only when its directory lies under the file service temp
            // folder, compared by canonical path. Its parent directory is then removed if empty,
            // except on SAS.
            File srcParentDir = new File(sourceFilePath).getParentFile();
            String sourcePath = srcParentDir.getCanonicalPath();
            String tempDirPath = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(FileService.dcFileTempFolder);
            if (sourcePath.startsWith(tempDirPath)) {
                ApiFactoryProvider.getFileAccessAPI().deleteFile(sourceFilePath);
                if (!CustomerInfoUtil.isSAS() && srcParentDir.list().length == 0) {
                    ApiFactoryProvider.getFileAccessAPI().deleteDirectory(srcParentDir.getPath());
                }
            }

            // The DCFiles record is repointed to the copy, and the SHA-256 checksum is computed
            // from that copy rather than the upload.
            this.dcFileAccess.updateFilePathAndName(scriptDetail.fileId, filePath, fileName);
            DataObject checkSumValuesDO = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues((Long)null, filePath, filePath);
            Long scriptId = -1L;
            Long time = System.currentTimeMillis();
            if (fileName != null && !fileName.equals("") && storeFile) {
                DataObject dataObject = DataAccess.constructDataObject();
                Row row = new Row("ScriptRepo");
                row = this.repoUtil.updateScriptRepoRow(row, fileName, scriptDetail, allCustomer);
                row.set("CREATED_TIME", SyMUtil.getCurrentTime());
                row.set("DB_UPDATED_TIME", time);
                Row userRow = new Row("DCUsersScriptRepoMapping");
                userRow.set("CREATED_USER_ID", userId);
                userRow.set("MODIFIED_USER_ID", userId);
                // SCRIPT_ID is taken from the unsaved ScriptRepo row so the related rows refer to
                // it within the same add. The stored id is read back from the DataObject that the
                // add returns.
                userRow.set("SCRIPT_ID", row.get("SCRIPT_ID"));
                userRow.set("DB_UPDATED_TIME", time);
                // The checksum id comes from the DataObject returned by the checksum update, which
                // links that checksum to the script's file id.
                Row checksumRelationRow = this.repoUtil.addCheckSumRelationRow((Long)checkSumValuesDO.getRow("ChecksumValues", (Criteria)null).get("CHECKSUM_ID"), scriptDetail.fileId);
                dataObject.addRow(row);
                dataObject.addRow(userRow);
                dataObject.addRow(checksumRelationRow);
                if (!allCustomer) {
                    Row customerRow = new Row("ScriptRepoToCustomerRel");
                    customerRow.set("SCRIPT_ID", row.get("SCRIPT_ID"));
                    customerRow.set("CUSTOMER_ID", customerId);
                    customerRow.set("DB_UPDATED_TIME", time);
                    dataObject.addRow(customerRow);
                }

                dataObject = SyMUtil.getPersistence().add(dataObject);
                scriptId = (Long)dataObject.getFirstValue("ScriptRepo", "SCRIPT_ID");
                // Sharing, checksum XML generation and the event run after the rows are saved, so
                // a failure in them reports INTERNAL_ERROR although the script is already stored.
                if (scriptDetail.shareScript) {
                    ScriptRepoUtil.shareScript(scriptId, userId, scriptDetail.shareScript);
                }

                oneLineLogData.put("REMARKS", "Successful");
                returnHash.put("status", "success");
                returnHash.put("fileName", fileName);
                returnHash.put("scriptId", scriptId);
                oneLineLogData.put("SCRIPT_ID", scriptId);
                ScriptRepoUtil.generateScriptCheckSumXML(scriptId, customerId);
                DCEventLogUtil.getInstance().addEvent(134, dcUser.getName(), (Object)null, "dc.admin.ScriptRep.added_success", fileName, true);
                out.log(Level.INFO, "Script added successfully script name:" + fileName + " scriptid:" + scriptId);
                return returnHash;
            }

            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "uploaded script valid file name is empty");
            oneLineLogData.put("REMARKS", "Failed");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } finally {
            SecurityOneLineLogger.log("Configuration", "Script_Add", oneLineLogData, Level.INFO);
        }
    }

    /**
     * Updates a script's metadata and, when the request carries a different fileId, replaces its
     * file. Access is checked before the try. A refused caller therefore gets the check's map back
     * from the end of the method, with only SCRIPT_ID and CUSTOMER_ID logged. A replacement file
     * follows the add sequence. Afterwards the ScriptRepo and user mapping rows are saved
     * together, sharing is reapplied and the checksum XML is rebuilt. For scripts used in
     * deployment policies, the policy XMLs are also regenerated.
     */
    public Hashtable modifyScriptDetails(Map scriptDetailsMap, Long scriptId, Long customerId, Boolean allCustomer, DCUser dcUser) throws DCAPIException {
        JSONObject oneLineLogData = new JSONObject();
        oneLineLogData.put("SCRIPT_ID", scriptId);
        Hashtable modifyScriptDetails = this.checkScriptCreatedUser(scriptId, dcUser.getUserID(), customerId);
        Boolean allowAccess = (Boolean)modifyScriptDetails.get("allowAccess");

        try {
            if (allCustomer) {
                oneLineLogData.put("CUSTOMER_ID", "ALL");
            } else {
                oneLineLogData.put("CUSTOMER_ID", customerId);
            }

            if (allowAccess) {
                Hashtable returnHash = new Hashtable();
                Long userId = dcUser.getUserID();
                DataObject dataObject = null;
                ScriptRepository scriptDetail = this.repoUtil.setScriptDetails(scriptDetailsMap);
                Boolean isChecksumNeeded = false;
                Long checksumId = null;
                out.log(Level.INFO, "modifying script details for script Id:" + scriptId);
                SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptRepo"));
                // The inner join requires a user mapping row for the script. The left join to
                // CSToDCFiles shows whether a checksum link already exists.
                query.addJoin(new Join("ScriptRepo", "DCUsersScriptRepoMapping", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ScriptRepo", "CSToDCFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.LEFT_JOIN));
                query.addSelectColumn(new Column((String)null, "*"));
                Criteria criteria = new Criteria(Column.getColumn("ScriptRepo", "SCRIPT_ID"), scriptId, QueryConstants.EQUAL);
                query.setCriteria(criteria);
                dataObject = SyMUtil.getPersistence().get(query);
                // With no CSToDCFiles row a checksum is created later; otherwise its id is kept so
                // addOrUpdateChecksumForScript updates that one.
                if (!dataObject.containsTable("CSToDCFiles")) {
                    isChecksumNeeded = true;
                } else {
                    checksumId = (Long)dataObject.getRow("CSToDCFiles").get("CHECKSUM_ID");
                }

                Row row = dataObject.getFirstRow("ScriptRepo");
                String oldFileName = (String)row.get("SCRIPT_NAME");
                Long oldFileId = (Long)row.get("FILE_ID");
                String fileName = (String)row.get("SCRIPT_NAME");
                oneLineLogData.put("SCRIPT_NAME", fileName);
                if (!allowAccess) {
                    oneLineLogData.put("REMARKS", "Failure - as Script created by another User");
                    return modifyScriptDetails;
                }

                oneLineLogData.put("FILE_MODIFIED", "No");
                // The stored name is secured against the requested platform, so changing the
                // platform can make the current name unacceptable and stop the edit here.
                fileName = ScriptRepoUtil.getSecureFileName(fileName, scriptDetail.platform);
                if (fileName.equals("")) {
                    out.log(Level.SEVERE, "uploaded script secure file name is empty");
                    throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                }

                // OLD_SCRIPT_NAME records the secured current name before any replacement changes
                // fileName.
                oneLineLogData.put("OLD_SCRIPT_NAME", fileName);
                // A different fileId means a new upload, so the old checksum id is dropped and a
                // fresh checksum is made for the new file.
                if (!oldFileId.equals(scriptDetail.fileId)) {
                    isChecksumNeeded = true;
                    checksumId = null;
                    oneLineLogData.put("FILE_MODIFIED", "Yes");
                    oneLineLogData.put("OLD_SCRIPT_NAME", fileName);
                    // For MSP all-customer scripts the upload is looked up without a customer
                    // filter. After the lookup, customerId is nulled for every all-customer
                    // script, so the later directory, checksum and XML calls run in the
                    // all-customer scope.
                    if (allCustomer && CustomerInfoUtil.getInstance().isMSP()) {
                        customerId = null;
                    }

                    DataObject fileDO = null;
                    if (customerId == null) {
                        fileDO = this.dcFileAccess.getFileDetailsDOWithoutCustomerID(scriptDetail.fileId, "Script_Repo");
                    } else {
                        fileDO = this.dcFileAccess.getFileDetailsDO(scriptDetail.fileId, customerId, "Script_Repo");
                    }

                    if (allCustomer) {
                        customerId = null;
                    }

                    Row dcfilesRow = fileDO.getRow("DCFiles");
                    String sourceFilePath = (String)dcfilesRow.get("FILE_SYSTEM_LOCATION");
                    String newFileName = (String)dcfilesRow.get("FILE_NAME");
                    // If the upload keeps the stored secured name, no name validation runs and the
                    // copy targets the same file name in the repository directory.
                    if (!fileName.equals(newFileName)) {
                        fileName = newFileName;
                        out.log(Level.INFO, "Adding script with file name:" + fileName);
                        oneLineLogData.put("SCRIPT_NAME", fileName);
                        fileName = ScriptRepoUtil.getSecureFileName(fileName, scriptDetail.platform);
                        if (fileName.equals("")) {
                            out.log(Level.SEVERE, "uploaded script secure file name is empty");
                            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                        }

                        Boolean scriptNameValidation = false;
                        if (customerId == null) {
                            // allCustomer is recomputed here from customerId, so from this point
                            // it follows the lookup scope rather than the flag passed in.
                            allCustomer = true;
                            scriptNameValidation = ScriptRepoUtil.validateScriptName(fileName);
                            if (!scriptNameValidation) {
                                fileName = ScriptRepoUtil.getValidScriptName(fileName);
                            }
                        } else {
                            allCustomer = false;
                            scriptNameValidation = ScriptRepoUtil.validateScriptName(fileName, customerId);
                            if (!scriptNameValidation) {
                                fileName = ScriptRepoUtil.getValidScriptName(fileName, customerId);
                            }
                        }
                    }

                    String destnDir;
                    if (allCustomer) {
                        destnDir = DCMetaDataUtil.getInstance().getScriptRepositoryDir();
                    } else {
                        destnDir = DCMetaDataUtil.getInstance().getScriptRepositoryHome(customerId);
                    }

                    if (CustomerInfoUtil.isSAS) {
                        destnDir = destnDir.replace(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator, "");
                    }

                    ApiFactoryProvider.getFileAccessAPI().createDirectory(destnDir);
                    String filePath = destnDir + File.separator + fileName;
                    ApiFactoryProvider.getFileAccessAPI().copyFile(sourceFilePath, filePath);
                    // For non-MSP all-customer scripts, the uploaded record and its file are
                    // deleted and a new DCFiles record is added for the copy, which changes
                    // scriptDetail.fileId. Otherwise the uploaded file is deleted and its record
                    // is repointed to the copy.
                    if (allCustomer && !CustomerInfoUtil.getInstance().isMSP()) {
                        this.dcFileAccess.deleteFileFromTableAndLocation(scriptDetail.fileId, customerId, "Script_Repo");
                        scriptDetail.fileId = this.dcFileAccess.addDCFile(fileName, filePath, null, "Script_Repo");
                    } else {
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(sourceFilePath);
                        this.dcFileAccess.updateFilePathAndName(scriptDetail.fileId, filePath, fileName);
                    }
                }

                // The checksum uses the final fileId, which for non-MSP all-customer scripts is
                // the newly added record.
                if (isChecksumNeeded) {
                    this.repoUtil.addOrUpdateChecksumForScript(scriptDetail.fileId, checksumId, customerId);
                }

                // The queried row is updated in place, so updateScriptRepoRow gets the possibly
                // renamed file and the recomputed scope.
                row = this.repoUtil.updateScriptRepoRow(row, fileName, scriptDetail, allCustomer);
                row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                Row userMappingRow = dataObject.getRow("DCUsersScriptRepoMapping");
                userMappingRow.set("MODIFIED_USER_ID", userId);
                userMappingRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dataObject.updateRow(row);
                dataObject.updateRow(userMappingRow);
                SyMUtil.getPersistence().update(dataObject);
                // Sharing is reapplied with the requested flag on every edit, whether or not it
                // changed.
                ScriptRepoUtil.shareScript(scriptId, userId, scriptDetail.shareScript);
                ScriptRepoUtil.generateScriptCheckSumXML(scriptId, customerId);

                // Policy XML regeneration failures are logged without the exception and ignored,
                // so the edit still reports success.
                try {
                    ArrayList deploymentPoliciesList = DeploymentPolicyService.checkDeploymentPolicies(scriptId);
                    if (deploymentPoliciesList != null && !deploymentPoliciesList.isEmpty()) {
                        DeploymentPolicyService.generateDeploymentPolicyXMLs(customerId, allCustomer);
                    }
                } catch (Exception e) {
                    actionLogger.log(Level.WARNING, "Exception while generation deployment policy xmls");
                }

                DCEventLogUtil.getInstance().addEvent(135, SYMClientUtil.getUserNameforUserID(userId), (Object)null, "dc.admin.ScriptRep.modified_success", fileName, true);
                returnHash.put("status", "success");
                oneLineLogData.put("REMARKS", "Successful");
                return returnHash;
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "exception in modifying script details in script repository script id : " + scriptId, ex);
            oneLineLogData.put("REMARKS", "Failed");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } finally {
            SecurityOneLineLogger.log("Configuration", "Script_Details_Modify", oneLineLogData, Level.INFO);
        }

        return modifyScriptDetails;
    }

    /**
     * Reports the template sync state. It gives inProgress while the sync task runs or while the
     * crawler param reads waiting, and failure when the param reads failure. Any other value,
     * including none, counts as success. Only success fills lastSyncTime; other states return it
     * empty. Example: param waiting with the task not yet running gives inProgress and an empty
     * time.
     */
    public Hashtable getLastSyncStatus() {
        String lastSyncTime = "";
        ScriptRepoCRSSyncTask scriptSyncTask = new ScriptRepoCRSSyncTask();
        boolean isUpdating = ScriptRepoCRSSyncTask.isUpdateRunning();
        String status = "";
        if (isUpdating) {
            status = "inProgress";
        } else {
            String lastSync = DBCrawlerSyncUtil.getCrawlerParam("SCRIPT_REPO_LAST_SYNC");
            if ("failure".equals(lastSync)) {
                status = "failure";
            } else if ("waiting".equals(lastSync)) {
                status = "inProgress";
            } else {
                status = "success";
                lastSyncTime = ScriptRepoUtil.getTemplateSyncTime();
            }
        }

        Hashtable statusHash = new Hashtable();
        statusHash.put("status", status);
        statusHash.put("lastSyncTime", lastSyncTime);
        return statusHash;
    }

    /**
     * Starts an asynchronous template sync unless one is already running, and returns started or
     * alreadyInProgress. The crawler param is set to waiting before the task is scheduled, so
     * getLastSyncStatus reports inProgress from this call until the param changes. The caller's
     * login name goes to the task in its properties.
     */
    public HashMap updateScriptRepo(String loginName) throws DCAPIException {
        HashMap status = new HashMap();

        try {
            ScriptRepoCRSSyncTask scriptSyncTask = new ScriptRepoCRSSyncTask();
            boolean isUpdating = ScriptRepoCRSSyncTask.isUpdateRunning();
            if (!isUpdating) {
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "ScriptRepoCRSSyncTemplate");
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                taskInfoMap.put("poolName", "syncPool");
                Properties userProps = new Properties();
                userProps.put("LOGIN_NAME", loginName);
                DBCrawlerSyncUtil.updateCrawlerParam("SCRIPT_REPO_LAST_SYNC", "waiting");
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.config.ScriptRepoCRSSyncTask", taskInfoMap, userProps);
                status.put("status", "started");
            } else {
                status.put("status", "alreadyInProgress");
            }

            return status;
        } catch (Exception ex) {
            out.log(Level.SEVERE, "exception while trying to sync script repository", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Reads a script's file text. The ScriptRepo row, found by primary key, gives FILE_ID, whose
     * path is resolved for the customer in the Script_Repo module. A missing script or file
     * surfaces as INTERNAL_ERROR.
     */
    public HashMap getScriptFileContent(Long scriptId, Long customerId) throws DCAPIException {
        HashMap scriptFileContent = new HashMap();

        try {
            Row row = new Row("ScriptRepo");
            row.set("SCRIPT_ID", scriptId);
            DataObject scriptDO = SyMUtil.getPersistence().get("ScriptRepo", row);
            row = scriptDO.getRow("ScriptRepo");
            Long fileId = Long.parseLong(row.get("FILE_ID").toString());
            String filePath = this.dcFileAccess.getFilePath(fileId, customerId, "Script_Repo");
            scriptFileContent.put("content", this.repoUtil.getFileContents(filePath));
            return scriptFileContent;
        } catch (Exception ex) {
            out.log(Level.SEVERE, "exception in modifying script details in script repository script id : " + scriptId, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Rewrites a script file's text and optionally renames it. The access check runs before the
     * try, but its refusal is returned only after the script rows are read, so a missing script
     * still fails with INTERNAL_ERROR. EXE, SCPT, MSI and COMMAND scripts cannot be edited, and an
     * unusable name returns null instead of throwing. After writing, the rows are saved, the
     * checksum is updated and the checksum XML is rebuilt. Deployment policy XMLs are regenerated
     * when a policy uses the script.
     */
    public HashMap modifyScriptFile(Map scriptDetails, Long scriptId, Long customerId, DCUser dcUser) throws DCAPIException {
        JSONObject oneLineLogData = new JSONObject();
        oneLineLogData.put("SCRIPT_ID", scriptId);
        // The check's Hashtable is copied into a HashMap so that a refusal can be returned with
        // this method's return type.
        HashMap modifyScriptDetails = new HashMap(this.checkScriptCreatedUser(scriptId, dcUser.getUserID(), customerId));
        Boolean allowAccess = (Boolean)modifyScriptDetails.get("allowAccess");
        HashMap updateStatus = new HashMap();
        boolean isFileWritten = false;

        try {
            this.setCustomerIDInScriptOneLineLogger(oneLineLogData, customerId);
            Long dcUserId = dcUser.getUserID();
            String scriptText = (String)scriptDetails.get("content");
            String scriptName = (String)scriptDetails.get("fileName");
            Long checksumId = null;
            DataObject scriptDO = DBUtil.getDataObjectFromDB("ScriptRepo", "SCRIPT_ID", scriptId);
            DataObject userDO = DBUtil.getDataObjectFromDB("DCUsersScriptRepoMapping", "SCRIPT_ID", scriptId);
            Row scriptRow = scriptDO.getRow("ScriptRepo");
            Row userRow = userDO.getRow("DCUsersScriptRepoMapping");
            Long fileId = Long.parseLong(scriptRow.get("FILE_ID").toString());
            DataObject dataObject = DBUtil.getDataObjectFromDB("CSToDCFiles", "FILE_ID", fileId);
            if (dataObject != null && !dataObject.isEmpty()) {
                checksumId = (Long)dataObject.getRow("CSToDCFiles").get("CHECKSUM_ID");
            }

            String oldFileName = (String)scriptRow.get("SCRIPT_NAME");
            Boolean deleteOldFile = false;
            // An empty or missing fileName keeps the current name. A name that differs only in
            // letter case counts as unchanged, so no old file is deleted.
            if (scriptName != null && !"".equals(scriptName)) {
                if (!scriptName.equalsIgnoreCase(oldFileName)) {
                    deleteOldFile = true;
                }
            } else {
                scriptName = oldFileName;
            }

            oneLineLogData.put("SCRIPT_NAME", scriptName);
            if (!allowAccess) {
                oneLineLogData.put("REMARKS", "Failure - as Script created by another User");
                return modifyScriptDetails;
            }

            scriptName = ScriptRepoUtil.getSecureFileName(scriptName, (Integer)scriptRow.get("OS_PLATFORM"));
            if (scriptName.equals("")) {
                out.log(Level.SEVERE, "saveModifiedFile - Invalid File");
                return null;
            }

            oneLineLogData.put("SCRIPT_NAME", scriptName);
            // IS_FOR_ALL_CUSTOMERS picks the shared repository directory or the customer's home,
            // as in the add path.
            boolean allCustomers = (Boolean)scriptRow.get("IS_FOR_ALL_CUSTOMERS");
            String destnDir;
            if (allCustomers) {
                destnDir = DCMetaDataUtil.getInstance().getScriptRepositoryDir();
            } else {
                destnDir = DCMetaDataUtil.getInstance().getScriptRepositoryHome(customerId);
            }

            if (CustomerInfoUtil.isSAS) {
                destnDir = destnDir.replace(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator, "");
            }

            scriptRow.set("MODIFIED_TIME", SyMUtil.getCurrentTime());
            scriptRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
            userRow.set("MODIFIED_USER_ID", dcUserId);
            userRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
            String absoluteFilePath = destnDir + File.separator + scriptName;
            String scriptType = (String)scriptRow.get("SCRIPT_TYPE");
            // Any other script type is written as given, except that SH, PL and PY text is first
            // normalised to LF line endings.
            if (!scriptType.equalsIgnoreCase("EXE") && !scriptType.equalsIgnoreCase("SCPT") && !scriptType.equalsIgnoreCase("MSI") && !scriptType.equalsIgnoreCase("COMMAND")) {
                if (scriptType.equalsIgnoreCase("SH") || scriptType.equalsIgnoreCase("PL") || scriptType.equalsIgnoreCase("PY")) {
                    // CRLF first becomes CR, then every CR becomes LF, so mixed endings end up
                    // uniform. Example: a\r\nb\rc becomes a\rb\rc and then a\nb\nc.
                    scriptText = scriptText.replaceAll("\r\n", "\r");
                    scriptText = scriptText.replaceAll("\r", "\n");
                }

                // setFileContents reports success as a boolean; false ends in INTERNAL_ERROR, and
                // the row changes made above are never saved.
                isFileWritten = this.repoUtil.setFileContents(absoluteFilePath, scriptText);
                if (isFileWritten) {
                    // The old file is removed only after the new one is written under a
                    // different name.
                    if (deleteOldFile && !scriptName.equalsIgnoreCase(oldFileName)) {
                        fileId = Long.parseLong(scriptRow.get("FILE_ID").toString());
                        String sourceFilePath = this.dcFileAccess.getFilePath(fileId, customerId, "Script_Repo");
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(sourceFilePath);
                    }

                    scriptRow.set("SCRIPT_NAME", scriptName);
                    if (deleteOldFile) {
                        // The DCFiles record is repointed only on a rename; an unchanged name
                        // leaves the record as it is.
                        this.dcFileAccess.updateFilePathAndName(fileId, absoluteFilePath, scriptName);
                    }

                    userDO.updateRow(userRow);
                    scriptDO.updateRow(scriptRow);
                    SyMUtil.getPersistence().update(scriptDO);
                    SyMUtil.getPersistence().update(userDO);
                    // checksumId is the existing CSToDCFiles link when one was found, otherwise
                    // null.
                    this.repoUtil.addOrUpdateChecksumForScript(fileId, checksumId, customerId);
                    ScriptRepoUtil.generateScriptCheckSumXML(scriptId, customerId);
                } else {
                    throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                }

                // Success is recorded before the policy step, whose failures are only logged.
                updateStatus.put("status", "success");
                oneLineLogData.put("REMARKS", "Successful");

                try {
                    ArrayList deploymentPoliciesList = DeploymentPolicyService.checkDeploymentPolicies(scriptId);
                    if (deploymentPoliciesList != null && !deploymentPoliciesList.isEmpty()) {
                        DeploymentPolicyService.generateDeploymentPolicyXMLs(customerId, allCustomers);
                    }
                } catch (Exception e) {
                    actionLogger.log(Level.WARNING, "Exception while generation deployment policy xmls");
                }

                DCEventLogUtil.getInstance().addEvent(135, dcUser.getName(), (Object)null, "dc.admin.ScriptRep.modified_success", scriptName, true);
                return updateStatus;
            }

            // Reached only for the four excluded script types, whose files are never rewritten.
            out.log(Level.SEVERE, "Uneditable format - Could not modify scpt,exe,msi or command files.");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "exception in modifying script details in script repository script id : " + scriptId, ex);
            oneLineLogData.put("REMARKS", "Failed");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } finally {
            SecurityOneLineLogger.log("Configuration", "Script_File_Modify", oneLineLogData, Level.INFO);
        }
    }

    /**
     * Tells whether a script named fileName already exists among all-customer scripts or those
     * linked to customerId. The left join keeps all-customer scripts that have no customer row,
     * and any returned ScriptRepo row sets fileNameAlreadyExist to true.
     */
    public Hashtable checkScriptFileName(String fileName, Long customerId) throws DCAPIException {
        try {
            Hashtable status = new Hashtable();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptRepo"));
            query.addJoin(new Join("ScriptRepo", "ScriptRepoToCustomerRel", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column("ScriptRepo", "SCRIPT_ID"));
            query.addSelectColumn(new Column("ScriptRepo", "SCRIPT_NAME"));
            query.addSelectColumn(new Column("ScriptRepoToCustomerRel", "CUSTOMER_ID"));
            Criteria allCustomerCriteria = new Criteria(new Column("ScriptRepo", "IS_FOR_ALL_CUSTOMERS"), true, QueryConstants.EQUAL);
            Criteria customerCriteria = new Criteria(new Column("ScriptRepoToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria criteria = allCustomerCriteria.or(customerCriteria);
            criteria = criteria.and(new Criteria(new Column("ScriptRepo", "SCRIPT_NAME"), fileName, QueryConstants.EQUAL, false));
            query.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Boolean isExist = dataObject.containsTable("ScriptRepo");
            status.put("fileNameAlreadyExist", isExist);
            return status;
        } catch (Exception ex) {
            out.log(Level.SEVERE, "exception while checking script file name ", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Streams a stored script file as an attachment, using the stored file name for both the
     * Content-Disposition and X-FileName headers. Path or name lookup failures become
     * INTERNAL_ERROR.
     */
    public Response getScriptFile(Long fileId, Long customerId) throws DCAPIException {
        try {
            String filePath = this.dcFileAccess.getFilePath(fileId, customerId, "Script_Repo");
            String fileName = this.dcFileAccess.getFileName(fileId, customerId, "Script_Repo");
            Response response = Response.ok().header("Content-Disposition", "attachment;filename=\"" + fileName + "\"").header("X-FileName", fileName).entity(new FileStreamingOutput(filePath)).build();
            return response;
        } catch (Exception ex) {
            out.log(Level.SEVERE, "exception while getting script file", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Logs ALL for a null customerId, which the add path treats as an all-customer script, and the
     * id otherwise.
     */
    private void setCustomerIDInScriptOneLineLogger(JSONObject oneLineLogData, Long customerId) {
        if (customerId == null) {
            oneLineLogData.put("CUSTOMER_ID", "ALL");
        } else {
            oneLineLogData.put("CUSTOMER_ID", customerId);
        }

    }

    /**
     * Allows the download for admins, for CA_Write users on single-customer scripts, and for the
     * script's creator holding PatchMgmt_Write, SWDeploy_Write or Configurations_Write. The
     * creator lookup runs first, so any exception there answers false, even for an admin. Such an
     * exception includes a missing mapping row or a null isForAllCustomers. Example: a creator
     * with none of the three write roles gets false.
     */
    public boolean isDownloadAllowed(DCUser dcUser, Boolean isForAllCustomers, Long scriptId) throws DCAPIException {
        boolean allowDownload = false;

        try {
            long userId = dcUser.getUserID();
            long created_user_id = (Long)DBUtil.getValueFromDB("DCUsersScriptRepoMapping", "SCRIPT_ID", scriptId, "CREATED_USER_ID");
            allowDownload = dcUser.isAdminUser() || dcUser.isUserInRole("CA_Write") && !isForAllCustomers || created_user_id == userId && (dcUser.isUserInRole("PatchMgmt_Write") || dcUser.isUserInRole("SWDeploy_Write") || dcUser.isUserInRole("Configurations_Write"));
        } catch (Exception e) {
            actionLogger.log(Level.WARNING, "Exception while getting created user id ");
        }

        return allowDownload;
    }

    /**
     * Checks the storage quota for the file named in the scriptFile map and stores the measured
     * size back into scriptDetails under fileSize. When scriptID is given, its FILE_SIZE is first
     * set to 0 in the database, and this holds even if the later check fails. Missing keys, a
     * non-numeric fileID or other errors are logged and answer true. Only a completed size lookup
     * returns the storage API's verdict.
     */
    public boolean checkStorageAvailable(Map scriptDetails, Long scriptID) throws DataAccessException {
        if (scriptID != null) {
            FileAccess.modifyDbUpdate("ScriptRepo", "FILE_SIZE", "SCRIPT_ID", scriptID, 0L);
        }

        Long size = 0L;

        try {
            LinkedHashMap scriptFileMap = (LinkedHashMap)scriptDetails.get("scriptFile");
            // String.valueOf turns a missing fileID into the text null, which Long.valueOf
            // rejects; that failure lands in the general catch, not the NullPointerException one.
            Long fileid = Long.valueOf(String.valueOf(scriptFileMap.get("fileID")));
            if (fileid != null) {
                String filePath = FileAccess.getFilePath(fileid);
                // A file with no stored path adds nothing, so the quota is then checked for a size
                // of 0.
                if (filePath != null && !filePath.isEmpty()) {
                    size = size + ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
                }
            }

            scriptDetails.put("fileSize", size);
            return ApiFactoryProvider.getStorageAPI().isSpaceAvailable(size, "Script_Repo");
        } catch (NullPointerException e) {
            out.log(Level.SEVERE, "The Script file not found in deployment provided", e);
        } catch (Exception e) {
            // The message is formatted with the size measured so far, which is 0 if the failure
            // came before measuring.
            out.log(Level.SEVERE, "Storage limit Exceed for uploaded script - file size {0} , Total {1} ", new Object[]{size, ApiFactoryProvider.getStorageAPI().storageUsed()});
        }

        return true;
    }
}
