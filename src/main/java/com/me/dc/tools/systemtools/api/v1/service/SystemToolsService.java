/*
 * Backs the System Tools REST calls by turning request maps into SystemToolsCollection objects,
 * checking that the caller may act on the collection, and passing the result to
 * ConfigRequestHandler to create or modify a collection, or by reading a stored collection back
 * into a response map. Deploys run constructCollnObject, which chains setCollnBaseProperties,
 * setConfigCollectionArray and getSpecificConfigArray. Reads run getBaseCollectionDetails,
 * getSingleConfigDetails, getTargetDetails and getViewName, each adding keys to one shared result
 * map. Per-tool work goes to SystemTools classes created by reflection from the lazily built
 * configClassPaths table. validateSystemToolsAction and validateSystemToolsHistoryDownload gate
 * modify, view, delete and log download, and many public methods log a failure and rethrow it as a
 * DCAPIException with an internal-error code.
 */
package com.me.dc.tools.systemtools.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.filter.TargetGenerationUtilCore;
import com.adventnet.sym.server.tools.SystemToolsHandler;
import com.adventnet.sym.server.tools.SystemToolsLogUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.util.DCUserAuditUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.adventnet.sym.webclient.tools.ToolsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigTemplateUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.tools.systemtools.api.v1.model.SystemToolsCollection;
import com.me.dc.tools.systemtools.api.v1.util.SystemToolsCollectionUtil;
import com.me.dc.tools.systemtools.api.v1.util.SystemToolsUtil;
import com.me.dc.tools.systemtools.core.SingleSysToolsConfiguration;
import com.me.dc.tools.systemtools.core.SystemTools;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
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
import java.util.regex.Matcher;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemToolsService
{
    private static String sourceClass = SystemToolsService.class.getName();
    private static Logger logger = Logger.getLogger("SystemToolsLogger");

    /**
     * Maps Integer config IDs to fully qualified SystemTools class names. It stays null until the
     * first reflective lookup, and each user of it calls constructConfigPathHash first when it is
     * null. Keys are boxed from int literals, so lookups must pass an Integer; a Long key would
     * never match.
     */
    Hashtable configClassPaths = null;
    public static final int CONSTRUCT_COLLNPROPS = 2;


    /**
     * Fills configClassPaths with the four known tool classes and replaces any existing table. A
     * config ID not listed here makes configClassPaths.get return null, and Class.forName(null)
     * then throws NullPointerException in every reflective caller.
     */
    public void constructConfigPathHash(){
        configClassPaths = new Hashtable<>();
        configClassPaths.put(201, "com.me.dc.tools.systemtools.api.v1.service.CheckDiskConfig");
        configClassPaths.put(202, "com.me.dc.tools.systemtools.api.v1.service.CleanUpManagerConfig");
        configClassPaths.put(200, "com.me.dc.tools.systemtools.api.v1.service.DefragmenterConfig");
        configClassPaths.put(128, "com.me.dc.tools.systemtools.api.v1.service.STSchedulerConfig");
    }

    /**
     * Records one click on the System Tools home page through the evaluator API, which counts it
     * only for trial users.
     */
    public void showSysToolsPage(){
        ApiFactoryProvider.getEvaluatorAPI().addOrIncrementClickCountForTrialUsers("Tools", "SystemToolsHomePage");
    }

    /**
     * Builds a default task label by appending the next value from ToolsUtil's sequence to
     * "MyTask". For example, a sequence value of 57 gives "MyTask57". Each call takes a new value,
     * so repeated calls give different labels.
     */
    public Map createTask() throws DCAPIException {
        Map<String,Object> returnHash = new HashMap<>();
        try {
            long suffixLong = ToolsUtil.getNextSequenceValue();
            String label = "MyTask" + suffixLong;
            returnHash.put("label", label);
            return  returnHash;
        } catch (Exception e) {
            // Any failure, including a failure to read the sequence, reaches the caller as a 500
            // with the generic internal-error key.
            SyMLogger.error(logger, sourceClass,"createTask", "createTask : Exception occoured in createTask()....",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Returns the customer's stored maximum number of kept tool history entries under the key
     * "maxHistoryCount", wrapped in a new map.
     */
    public Map getTaskHistorySettings(Long custID) throws DCAPIException {
        Map<String,Object> returnHash = new HashMap<>();
        try {
            Integer maxHistory = SystemToolsLogUtil.getSystemToolsMaxHistory(custID);
            returnHash.put("maxHistoryCount", maxHistory);
            return  returnHash;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass,"getTaskHistorySettings", "getTaskHistorySettings : Exception occoured in getTaskHistorySettings()....",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Validates and stores the maximum history count, and when "saveAndApplyNow" is true it also
     * prunes log files at once. Both keys must be present, because toString on a missing value
     * throws NullPointerException, which the generic catch turns into a 500.
     */
    public boolean updateTaskHistorySettings(Map stParams, Long custID) throws DCAPIException {
        try {
            // Boolean.valueOf is true only for the text "true" in any case, so values such as
            // "yes" or "1" disable the immediate prune.
            boolean saveAndApplyNow = Boolean.valueOf(stParams.get("saveAndApplyNow").toString());
            // Text that is not an integer throws NumberFormatException here. That exception
            // reaches the generic catch and becomes a 500, not the 400 that an out-of-range number
            // gets.
            int countInt = Integer.parseInt(stParams.get("maxHistoryCount").toString());
            // The accepted range is 1 to 10 inclusive. For example, 0 and 11 are rejected with
            // BAD_REQUEST, and 10 is saved.
            if(countInt<1 || countInt >10){
                logger.log(Level.WARNING, "Cannot update System Tools history settings because the parameter maxHistoryCount is not is the specified range, maxHistoryCount is : {0}",countInt);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PARAMS, "The parameter maxHistoryCount is not in the specified range.");
            }
            // The setting is saved before any files are deleted, so a failure while deleting still
            // leaves the new limit stored.
            SystemToolsLogUtil.updateSystemToolsHistorySettings(custID, countInt);
            if(saveAndApplyNow){
                SystemToolsLogUtil.deleteLogFiles(custID,countInt);
            }
            return true;
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass,"getTaskHistorySettings", "getTaskHistorySettings : Exception occoured in getTaskHistorySettings()....",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Creates a new System Tools collection from the request fields. It builds the collection
     * object, rejects targets outside the caller's scope, chooses the action status, then sends
     * the properties to ConfigRequestHandler. The result map holds the new collection's ID, name,
     * config type and the creating user's name.
     */
    public Map deploySTCollection(Long customerID, DCUser dcuser, Map stFieldsMap) throws DCAPIException
    {
        Map<String,Object> statusHash = new HashMap<>();
        try
        {
            String action = (String) stFieldsMap.get("deployAction");
            logger.log(Level.INFO, "Persisting Configuration for the Action : {0}",action);
            SystemToolsCollection collectionObj = constructCollnObject(stFieldsMap,customerID);
            // targetData holds the payload already converted to the old format by
            // constructCollnObject. It is parsed back into a map only for the scope check.
            Map<String,Object> targetObj = SingleConfigUtilCore.toMap(new JSONObject(collectionObj.targetData));
            if(!ToolsCommonUtil.getInstance().validateScheduledTargetScope(targetObj, dcuser.getLoginID())){
                logger.log(Level.SEVERE, "SystemToolsService : Going to reject the request deploySTCollection from: userID: {0}", dcuser.getUserID());
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE, "dc.rest.authentication.unauthorized");
            }
            // The status comes from the requested deploy action. If the fields fail
            // single-configuration validation, status 9 replaces it no matter which action was
            // asked for.
            int status = SYMConfigUtil.getStatusFromAction(action);
            if(!SingleConfigUtil.validateSingleConfiguration(stFieldsMap, status)){
                status = 9;
            }
            Long loginId    = dcuser.getLoginID();
            ConfigRequestHandler crh = new ConfigRequestHandler();
            // Starts from the handler-built properties, then adds the API-specific values.
            // "rebootClientComputers" is required here too, because toString on a missing value
            // throws and produces a 500.
            Properties addCollProps = SystemToolsHandler.getInstance().constructSingleConfigProps(collectionObj,action,loginId);
            addCollProps.setProperty("CONFIG_TYPE", collectionObj.configType);
            addCollProps.put("actionToPerform",status);
            addCollProps.put("rebootClientComputers", (stFieldsMap.get("rebootClientComputers").toString()));
            addCollProps.put("userID",dcuser.getUserID());
            addCollProps.put("userName",dcuser.getName());
            addCollProps.put("isSysToolsApi",Boolean.TRUE);
            // actionToPerform is the status stored just above, read back out of the properties. A
            // status of 2 sends request type 2 to the handler, and every other status, including
            // 9, sends request type 1.
            Integer actionToPerform = Integer.valueOf(addCollProps.get("actionToPerform").toString());
            Properties collProps = null;
            if (actionToPerform.intValue() == 2)
            {
                  collProps = crh.handleRequest(2, addCollProps);
            }
            else
            {
                collProps = crh.handleRequest(1, addCollProps);
            }
            // The handler's returned properties must hold "collectionId" as a Long and
            // "collectionName" as a String. Otherwise the casts throw and the caller gets a 500.
            Long collectionID = (Long) collProps.get("collectionId");
            String collectionName = (String) collProps.get("collectionName");
            logger.log(Level.INFO, "Configuration has been persisted with :: Collection ID : {0} collectionName : {1}", new Object[]{collectionID,collectionName});
            statusHash.put("collectionId",collectionID);
            statusHash.put("collectionName",collectionName);
            statusHash.put("configType", collProps.get("CONFIG_TYPE"));
            statusHash.put("addedUser", dcuser.getName());
        }
        catch (DCAPIException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass,"deployWinSchedulerConfig", "deployWinSchedulerConfig : Exception occoured in deployWinSchedulerConfig()....",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return statusHash;
    }

    /**
     * Replaces the configuration of an existing collection. Non-MSP admins and MSP users with the
     * CA_Write role skip the ownership check. Everyone else must pass validateSystemToolsAction
     * for this collection before the target scope is checked.
     */
    public Map deployModifiedCollection(Long collectionID,Long customerID, DCUser dcUser, Map stFieldsMap) throws DCAPIException, SyMException, DataAccessException {
        Map<String,Object> statusHash = new HashMap<>();
        try {
            String action = (String) stFieldsMap.get("deployAction");
            logger.log(Level.INFO, "Persisting Configuration for the Action : {0}", action);
            boolean modify = true;
            Long userID = dcUser.getUserID();
            Boolean isAdminUser = dcUser.isAdminUser();
            Boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();
            // This is the negation of the bypass condition. For example, a non-admin user on a
            // non-MSP install, or an MSP user without CA_Write, gets the ownership check.
            if(!((!isMSPorSAS && isAdminUser) || (isMSPorSAS && dcUser.isUserInRole("CA_Write")))){
                Boolean isAuthorizedAction = validateSystemToolsAction(collectionID,userID);
                if(!isAuthorizedAction){
                    logger.log(Level.SEVERE, "SystemToolsService : Going to reject the request deployModifiedCollection from: userID :{0}", new Object[]{userID});
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }
            SystemToolsCollection collectionObj = constructCollnObject(stFieldsMap,customerID);
            Map<String,Object> targetObj = SingleConfigUtilCore.toMap(new JSONObject(collectionObj.targetData));
            if(!ToolsCommonUtil.getInstance().validateScheduledTargetScope(targetObj, dcUser.getLoginID())){
                logger.log(Level.SEVERE, "SystemToolsService : Going to reject the request deployModifiedCollection from: userID: {0}", dcUser.getUserID());
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE, "dc.rest.authentication.unauthorized");
            }
            int status = SYMConfigUtil.getStatusFromAction(action);
            if(!SingleConfigUtil.validateSingleConfiguration(stFieldsMap, status)){
                status = 9;
            }
            // The modify request carries the current time and always flags the targets as changed,
            // whether or not the payload changed them.
            Long time               = System.currentTimeMillis();
            Long loginId    = dcUser.getLoginID();
            ConfigRequestHandler crh = new ConfigRequestHandler();
            Properties modifyCollProps = SystemToolsHandler.getInstance().constructSingleConfigProps(collectionObj,action,loginId);
            modifyCollProps.put("actionToPerform",status);
            modifyCollProps.put("isModified",modify);
            modifyCollProps.put("collectionId",collectionID);
            modifyCollProps.put("time",time);
            modifyCollProps.put("targetChanged",Boolean.TRUE);
            modifyCollProps.put("rebootClientComputers", (stFieldsMap.get("rebootClientComputers").toString()));
            modifyCollProps.put("isConfigApi",true);
            modifyCollProps.put("userID",dcUser.getUserID());
            modifyCollProps.put("userName",dcUser.getName());
            Integer actionToPerform = Integer.valueOf(modifyCollProps.get("actionToPerform").toString());
            Properties collProps = null;
            // Status 2 sends request type 4 and any other status sends type 3, which mirrors the
            // create path's 2 and 1 choice.
            if (actionToPerform.intValue() == 2)
            {
                collProps = crh.handleRequest(4, modifyCollProps);
            }
            else
            {
                collProps = crh.handleRequest(3, modifyCollProps);
            }
            String collectionName = (String)collProps.get("collectionName");
            logger.log(Level.INFO, "Configuration has been persisted with :: Collection ID : {0} collectionName : {1}", new Object[]{collectionID,collectionName});
            collProps.put("isModify",modify);

            statusHash.put("collectionId",collectionID);
            statusHash.put("collectionName",collectionName);
            statusHash.put("configType", collProps.get("CONFIG_TYPE"));
            statusHash.put("addedUser", dcUser.getName());
            // The audit steps below run only when the customer has static custom group share
            // settings. When the map is empty, the collection keeps its current owner mapping.
            Map<String,Boolean> cgShareSettings = CustomGroupCoreUtil.getStaticCGShareSettings(customerID);
            if(!cgShareSettings.isEmpty()){
                org.json.simple.JSONObject securityLoggerObject = new org.json.simple.JSONObject();
                securityLoggerObject.put("collectionId", collectionID);
                securityLoggerObject.put("modifiedBy", dcUser.getName());
                securityLoggerObject.put("Operation", "Modify");
                securityLoggerObject.put("Tool", "System_Tools");
                SecurityOneLineLogger.log("Tools_Management", "System_Tools", securityLoggerObject, Level.INFO);
                String remarkArgs = collectionName+"@@@"+dcUser.getName();
                // The remark arguments are joined with "@@@". For example, a collection "Weekly"
                // changed by user "admin" gives "Weekly@@@admin".
                DCEventLogUtil.getInstance().addEvent(1501, dcUser.getName(), null,"dc.tools.systemTools.success_modify", remarkArgs, true, customerID);
                //DCUsersCollectionMapping
                Criteria criteria = new Criteria(Column.getColumn("DCUsersCollectionMapping","COLLECTION_ID"), collectionID, 0, false);
                DataObject DCUsersCollectionMappingDO = SyMUtil.getPersistence().get("DCUsersCollectionMapping", criteria);
                Row DCUsersCollectionMappingRow =  DCUsersCollectionMappingDO.getRow("DCUsersCollectionMapping");
                if(DCUsersCollectionMappingRow != null){
                    DCUsersCollectionMappingRow.set("DC_USER_ID", dcUser.getUserID());
                    DCUsersCollectionMappingDO.updateRow(DCUsersCollectionMappingRow);
                    SyMUtil.getPersistence().update(DCUsersCollectionMappingDO);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "persistModifiedCollection", "persistModifiedCollection : Exception occoured in persistModifiedCollection()....", e);
            throw e;
        }
        return statusHash;
    }

	 /**
	  * Builds the full edit view of a collection in one map. It runs the base details, then the
	  * per-tool details, then the targets (skipped for templates), then the status view name.
	  * configFieldsMap carries the caller's user and login IDs to the helpers and gets the last
	  * configId and configName written back into it.
	  */
	 public Map getCollectionDetails(Long collectionId, Long customerId, DCUser dcUser,Boolean isToolsTemplate) throws DCAPIException {
        Map returnHash = new HashMap<>();

        Map configFieldsMap = new HashMap();
	    Long userId = dcUser.getUserID();
	    Long loginID = dcUser.getLoginID();
        
	    configFieldsMap.put("userId", userId);
	    configFieldsMap.put("loginID", loginID);

        try
        {
            Long userID = dcUser.getUserID();
            Boolean isAdminUser = dcUser.isAdminUser();
            // Only isAdminUser is tested here, without the MSP and CA_Write branch used by modify,
            // view and delete.
            if(!isAdminUser){
                Boolean isAuthorizedAction = validateSystemToolsAction(collectionId,userID);
                if(!isAuthorizedAction){
                    logger.log(Level.SEVERE, "SystemToolsService : Going to reject the request deployModifiedCollection from: userID :{0}", new Object[]{userID});
                    // The catch below handles every Exception, so this rejection reaches the
                    // caller as the internal-error DCAPIException and not as UNAUTHORIZED.
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }

            returnHash.put("collectionId", collectionId);
            getBaseCollectionDetails(returnHash,collectionId, configFieldsMap);
            getSingleConfigDetails(returnHash,collectionId, configFieldsMap);

            if (!isToolsTemplate) {
                getTargetDetails(returnHash, collectionId, configFieldsMap);
            }

            String viewName = getViewName(collectionId, "statusPage");
            returnHash.put("viewName", viewName);

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getCollectionDetails", "getCollectionDetails : Exception occoured in getCollectionDetails()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return returnHash;
    }

    /**
     * Loads a template's collection through getCollectionDetails in template mode, so target data
     * is not fetched. It then removes audit and status keys if present and adds the template type
     * and tags.
     */
    public Map getToolsTemplateDetails(Long templateId, Long customerId, DCUser dcUser) throws DCAPIException{

        Map returnHash = new HashMap();
        // This lookup sits outside the try, so its exceptions reach the caller unwrapped.
        Long collectionId = SingleConfigUtil.getInstance().getCollectionID(templateId);
        try {
            returnHash = getCollectionDetails(collectionId, customerId, dcUser, Boolean.TRUE); //format to template details.
            returnHash.remove("createdTime");
            returnHash.remove("modifiedTime");
            returnHash.remove("createdUserName");
            returnHash.remove("modifiedUserName");
            returnHash.remove("createdUserId");
            returnHash.remove("modifiedUserId");
            returnHash.put("templateType", "preDefined");
            String tagName = ConfigTemplateUtil.getTagsForTemplate(templateId);
            returnHash.put("tagName", tagName);
            returnHash.remove("state");
            returnHash.remove("status");
            returnHash.remove("statusLocalized");
            returnHash.remove("statusImage");
        }
        catch(Exception ex){
            // Every failure, including an authorization rejection raised inside
            // getCollectionDetails, becomes an internal-error DCAPIException built without an
            // explicit HTTP status.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return returnHash;
    }

    /**
     * Collects the status-page data for one collection: its configured details, per-target status
     * counts, view name, and whether the action link should show for the collection's mapped user.
     * It uses the same admin, CA_Write and ownership gate as the modify path.
     */
    public Hashtable showCollectionDetails(Long collectionID,DCUser dcUser) throws Exception{

        // Hashtable rejects null values, so a null from any lookup below throws
        // NullPointerException. That exception is logged and rethrown.
        Hashtable returnHash = new Hashtable();
        try {
            Long userID = dcUser.getUserID();
            Boolean isAdminUser = dcUser.isAdminUser();
            Boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();
            if(!((!isMSPorSAS && isAdminUser) || (isMSPorSAS && dcUser.isUserInRole("CA_Write")))){
                Boolean isAuthorizedAction = validateSystemToolsAction(collectionID,userID);
                if(!isAuthorizedAction){
                    logger.log(Level.SEVERE, "SystemToolsService : Going to reject the request showCollectionDetails from: userID :{0}", new Object[]{userID});
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }
            Hashtable collectionDetails = SystemToolsUtil.getInstance().getConfiguredCollection(collectionID);
            returnHash.put("collectionDetails", collectionDetails);

            Hashtable targetCount = ConfigurationUtil.getInstance().getCollectionStatus(collectionID);
            returnHash.put("targetCount", targetCount);
            returnHash.put("collectionID", collectionID);

            String viewName = getViewName(collectionID, "statusPage");
            returnHash.put("viewName", viewName);

            Long dc_user_id = DCUserAuditUtil.getInstance().getUserIdForCollection(collectionID);
            Boolean showActionLink = SYMClientUtil.showActionLinkForTechinician(collectionID,dc_user_id);
            returnHash.put("showAction",showActionLink);

        } catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass,"getCollectionDetails", "getCollectionDetails : Exception occoured in getCollectionDetails()....",e);
            throw e;
        }
        return returnHash;
    }

    /**
     * Deletes a collection after the same admin, CA_Write and ownership gate as modify. An empty
     * collection lookup gives an internal error. The collection's log files are removed before the
     * collection itself, and the deleted name comes from the Properties returned by
     * deleteCollection.
     */
    public Map removeCollectionDetails(Long collectionID, Long customerId, DCUser dcUser) throws DCAPIException, SyMException {

	    int collStatus = 0;
	    String loginName = dcUser.getName();
		String i18n = null;
		boolean isDeleted = Boolean.FALSE;

        Map returnHash = new HashMap();
        try {

            Long userID = dcUser.getUserID();
            Boolean isAdminUser = dcUser.isAdminUser();
            Boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();
            if(!((!isMSPorSAS && isAdminUser) || (isMSPorSAS && dcUser.isUserInRole("CA_Write")))){
                Boolean isAuthorizedAction = validateSystemToolsAction(collectionID,userID);
                if(!isAuthorizedAction){
                    logger.log(Level.SEVERE, "SystemToolsService : Going to reject the request showCollectionDetails from: userID :{0}", new Object[]{userID});
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }
            DataObject dataObject = CollectionUtil.getCollection(collectionID);
            // A missing collection is reported as an internal error and not as not-found.
            if(dataObject.isEmpty()){
                logger.log(Level.WARNING, "No Such Task data in DB...");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
            }

            collStatus =  CollectionUtil.getCollectionStatus(collectionID);
            Properties props = new Properties();
            props.put("collectionId",collectionID);
            props.put("userName",loginName);
            SystemToolsLogUtil.deleteLogFilesForCollection(collectionID);
            // This reassigns props to the handler's result, so the name read next comes from the
            // delete operation and not from the map built just above.
            props = ConfigHandler.getInstance().deleteCollection(collectionID);
			String collectionName = props.getProperty("collectionName");

			//Response
			isDeleted = Boolean.TRUE;
			returnHash.put("isDeleted", isDeleted);
			returnHash.put("collectionName", collectionName);

            Map<String,Boolean> cgShareSettings = CustomGroupCoreUtil.getStaticCGShareSettings(customerId);
            // The security log and event log entries are written only when static custom group
            // share settings exist, which matches the modify path.
            if(!cgShareSettings.isEmpty()){
                //Security Log
                org.json.simple.JSONObject securityLoggerObject = new org.json.simple.JSONObject();
                securityLoggerObject.put("collectionId", collectionID);
                securityLoggerObject.put("deletedBy", dcUser.getName());
                securityLoggerObject.put("Operation", "Delete");
                securityLoggerObject.put("Tool", "System_Tools");
                SecurityOneLineLogger.log("Tools_Management", "System_Tools", securityLoggerObject, Level.INFO);
                
                String remarkArgs = collectionName+"@@@"+dcUser.getName();
                DCEventLogUtil.getInstance().addEvent(1501, dcUser.getName(), null,"dc.tools.systemTools.success_delete", remarkArgs, true, customerId);
            }
        } catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass,"getCollectionDetails", "getCollectionDetails : Exception occoured in getCollectionDetails()....",e);
            throw e;
        }
        return returnHash;
    }

    /**
     * Builds the in-memory collection from the request map in a fixed order. Base fields come
     * first because setConfigCollectionArray reads configType, platform, collectionType and
     * customerId from the object. "targetDetails" must be a LinkedHashMap, or the cast throws
     * ClassCastException, which this method does not catch.
     */
    public SystemToolsCollection constructCollnObject(Map configFieldsMap,Long customerID) throws DCAPIException
    {
        SystemToolsCollection collnObj = new SystemToolsCollection();

        logger.log(Level.INFO, "Into Constructing Collection Object");
        collnObj.customerId = customerID; //get Customer id
        setCollnBaseProperties(collnObj, configFieldsMap);
        logger.log(Level.INFO, "Base Properties for the Collection has been constructed");
        collnObj.configurationArray = setConfigCollectionArray(collnObj, configFieldsMap);
        LinkedHashMap targetMap = (LinkedHashMap)configFieldsMap.get("targetDetails");
        String targetString = new JSONObject(targetMap).toString();
        // The target map is serialised to JSON and converted to the old payload format. deploy
        // paths later parse this string again for the scope check.
        collnObj.targetData = TargetGenerationUtilCore.targetPayloadWrapperNewToOld(targetString);

        return collnObj;
    }

    /**
     * Copies the user-supplied label, description and reboot flag, and fixes the config type,
     * platform 1, collection type and tools flag. A missing description becomes an empty string. A
     * missing or non-integer "rebootClientComputers" throws, because it goes through toString and
     * Integer.valueOf.
     */
    public void setCollnBaseProperties(SystemToolsCollection collnObj, Map configFieldsMap)
    {
        collnObj.label           = (String)configFieldsMap.get("label");
        collnObj.description     = (configFieldsMap.get("description")== null) ? "" : (String) configFieldsMap.get("description");
        collnObj.configType      = "Computer";//set Computer by default
        collnObj.platform        = 1;
        collnObj.rebootClientComputer = Integer.valueOf(configFieldsMap.get("rebootClientComputers").toString());
        collnObj.collectionType  = 3; //tools collection
        collnObj.iSTools         = Boolean.TRUE;
    }

    /**
     * Turns each entry of the "configDetails" list into one SingleSysToolsConfiguration, keeping
     * list order. Each entry must be a LinkedHashMap with "configName" and "toolDetails" keys.
     * configProps is shared across all entries, so a value set for one entry, such as taskName, is
     * still present for the entries after it.
     */
    private SingleSysToolsConfiguration[] setConfigCollectionArray(SystemToolsCollection collnObj,
                                                       Map configFieldsMap) throws DCAPIException
    {
        SingleSysToolsConfiguration[] collectionArray = null;
        try
        {
            logger.log(Level.INFO, "Into Constructing Specific Configuration Object");
            ArrayList configDetailsList     = (ArrayList) configFieldsMap.get("configDetails");
            // A missing "configDetails" key throws NullPointerException here. Only DCAPIException
            // is caught below, so that exception propagates unwrapped.
            int listSize                    =  configDetailsList.size();

            collectionArray     = new SingleSysToolsConfiguration[listSize];
            String configType   = collnObj.configType;
            int platform        = collnObj.platform;
            Long customerId     = collnObj.customerId;
            int collectionType  = collnObj.collectionType;

            Properties configProps = new Properties();
            configProps.put("configType", configType);
            configProps.put("platform", platform);
            configProps.put("customerId", customerId);
            configProps.put("collectionType", collectionType);
            configProps.put("rebootClientComputers", (configFieldsMap.get("rebootClientComputers").toString()));

            for (int i = 0; i < configDetailsList.size(); i++)
            {
                SingleSysToolsConfiguration singleConfigArray = new SingleSysToolsConfiguration();
                LinkedHashMap configDetailsMap = (LinkedHashMap) configDetailsList.get(i);
                int configId = 0;
                // Keys are visited in insertion order, and "configName" must come before
                // "toolDetails". getSpecificConfigArray reads configId from configProps, which
                // otherwise still holds the previous entry's ID, or no ID at all for the first
                // entry.
                for (Iterator it = configDetailsMap.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    String mapKey = (String) entry.getKey();
                    if(mapKey.equalsIgnoreCase("configName")){
                        String configName = (String) configDetailsMap.get(mapKey);
                        // The request name "ST_SCHEDULER" is looked up as "SCHEDULER", and other
                        // names are passed through unchanged. The match ignores case.
                        configName      = (configName.equalsIgnoreCase("ST_SCHEDULER")) ? "SCHEDULER" : configName ;
                        configId        = SYMConfigUtil.getConfigID(configName);
                        singleConfigArray.configID = configId;
                        configProps.put("configId",configId);
                        configProps.put("configName",configName);
                        // For config 128 the collection label is stored as the task name, and
                        // getSpecificConfigArray copies it into that tool's details.
                        if (configId == 128)
                        {
                            configProps.put("taskName", collnObj.label);
                        }
                        logger.log(Level.INFO, "----- Config ID & Config Name to be deployed :{0}({1})-----", new Object[]{configName,configId});
                    }
                    if(mapKey.equalsIgnoreCase("toolDetails")){
                      LinkedHashMap cfgDetailsList          = (LinkedHashMap) configDetailsMap.get(mapKey);
                      singleConfigArray.configArray         = getSpecificConfigArray(configProps, cfgDetailsList);
                    }

                }
                collectionArray[i] = singleConfigArray;
            }

            return collectionArray;
        }
        catch (DCAPIException e)
        {
            logger.log(Level.SEVERE,"Exception while adding config collection ArrayObject...",e);
            throw e;
        }
    }

    /**
     * Creates the SystemTools class for the current configId by reflection, lets it read the tool
     * details and shared properties, and returns it as the only element of a one-element array.
     * Any failure, including an unmapped config ID, becomes an internal-error DCAPIException.
     */
    private SystemTools[] getSpecificConfigArray(Properties props,LinkedHashMap configDetailsList) throws DCAPIException
    {
        SystemTools[] configArray = null;
        try
        {
            configArray = new SystemTools[1];
            // configId was stored as an int and boxed to Integer, so this cast and the
            // Integer-keyed lookup below match.
            Integer configID = (Integer) props.get("configId");
            SystemTools configObj = null;
            if(configClassPaths == null){
                constructConfigPathHash();
            }
            configObj = (SystemTools) Class.forName((String) configClassPaths.get(configID)).newInstance();
            if (128 == configID.intValue())
            {
                // This writes the task name into the caller's toolDetails map, so the request map
                // itself is changed. If no name was set, null is stored.
                configDetailsList.put("taskName" , props.get("taskName"));
                configObj.setConfigProps(configDetailsList, props);
            }
            else
            {
                configObj.setConfigProps(configDetailsList, props);
            }
            logger.log(Level.INFO, "Properties of specific configuration has been constructed");
            configArray[0] = configObj;
            return configArray;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING,"Exception while adding single configuration to DB...",e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Produces one DataObject per configuration. Each starts from a base config-data DO and is
     * completed by the tool's own SystemTools class. Each list element is a two-item array of the
     * DO and its position. For example, the second configuration gives an array whose second item
     * is 1.
     */
    public List constructConfigurationDO(SystemToolsCollection collnObj, int status) throws DCAPIException
    {
        List configDOList = new ArrayList();
        try
        {

            SingleSysToolsConfiguration[] specificConfigArray = collnObj.configurationArray;
            int arrayCount = specificConfigArray.length;
            logger.log(Level.INFO, "Into constructing ConfigDO for the configs count : {0}",arrayCount);
            for (int i = 0; i < arrayCount; i++)
            {
                SingleSysToolsConfiguration configObj = specificConfigArray[i];
                DataObject configDO = null;
                int configId        = configObj.configID;
                int configOrder     = i;
                SystemTools[] configArray   = configObj.configArray;
                int configCount     = configArray.length;
                SystemTools cfGObj  = null;
                logger.log(Level.INFO, "Going to construct ConfigDO for the config id : {0}",configId);

                configDO = getSingleConfigDataDO(collnObj,configCount,configId,status);
                // An unknown config ID makes Class.forName receive null and throw
                // NullPointerException. None of the catches below handle it, so it propagates
                // unwrapped.
                if(configClassPaths == null){
                    constructConfigPathHash();
                }
                cfGObj      = (SystemTools) Class.forName((String) configClassPaths.get(configId)).newInstance();
                configDO    = cfGObj.getDataObject(configArray, configDO);
                Object[] configurationObj = new Object[2];
                configurationObj[0] = configDO;
                configurationObj[1] = configOrder;
                configDOList.add(configurationObj);
            }
            return configDOList;
        }
        catch (InstantiationException e)
        {
            logger.log(Level.WARNING,"InstantiationException while constructing config DO...",e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        catch (IllegalAccessException e)
        {
            logger.log(Level.WARNING,"IllegalAccessException while constructing config DO...",e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        catch (ClassNotFoundException e)
        {
            logger.log(Level.WARNING,"ClassNotFoundException while constructing config DO...",e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        catch (DataAccessException e)
        {
            logger.log(Level.WARNING,"DataAccessException while constructing config DO...",e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        catch (SyMException e)
        {
            logger.log(Level.WARNING,"SyMException while constructing config DO...",e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Chooses how the base config-data DO is created. IDs in the add-more list get a DO sized by
     * configCount, and all others get a single config-data DO.
     */
    public DataObject getSingleConfigDataDO(SystemToolsCollection collnObj, int configCount, int configId, int status) throws SyMException
    {
        DataObject configDO = null;
        SystemToolsCollectionUtil.getInstance();
        if (isConfigWithDiffCfgDataIdForAddMore(configId))
        {
            configDO = SystemToolsCollectionUtil.createMultipleConfigDataDO(collnObj,configCount,configId,status);
        }
        else
        {
            configDO = SystemToolsCollectionUtil.createConfigDataDO(collnObj, configId, status);
        }
        return configDO;
    }

    /**
     * True only for the IDs returned by getConfigListWithDiffCfgDataIdForAddMore. The int argument
     * is boxed, so contains compares Integer values.
     */
    private Boolean isConfigWithDiffCfgDataIdForAddMore(Integer configID)
    {
        boolean isValid = false;
        ArrayList configsList = getConfigListWithDiffCfgDataIdForAddMore();
        if (configsList.contains(configID))
        {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Builds a new list of the four add-more config IDs on every call. Adding an ID here switches
     * that tool to the multiple config-data path.
     */
    private ArrayList getConfigListWithDiffCfgDataIdForAddMore()
    {
        ArrayList cfgList = new ArrayList();
        cfgList.add(Integer.valueOf(409));
        cfgList.add(Integer.valueOf(408));
        cfgList.add(Integer.valueOf(411));
        cfgList.add(Integer.valueOf(413));

        return cfgList;
    }

    /**
     * Reads the collection row and adds its label, description, collection type and platform name
     * to returnHash. The stored description "--" is shown as empty. Collection type is 3 for tools
     * collections and 1 otherwise. A missing row or null description throws NullPointerException,
     * which becomes SyMException 1001.
     */
    public Map getBaseCollectionDetails(Map returnHash,Long collectionID, Map configMap) throws SyMException{

        try{
		    String description = null;
			int platformID = 0;
		    int collectionType = 1;
		    DataObject collectionDO = CollectionUtil.getCollection(collectionID);
		    Row collectionRow = collectionDO.getRow("Collection");
		    platformID = ((Integer) collectionRow.get("PLATFORM_ID")).intValue();
		    description = (String) collectionRow.get("DESCRIPTION");
		    if (description.equals("--")) {
		        description = "";
		    }
		    ((Integer) collectionRow.get("APPLY_TYPE")).intValue();
		    boolean isTools = CollectionUtil.isToolsCollection(collectionID);
		    if (isTools) {
		        collectionType = 3;
		    }
		    String label = collectionRow.get("COLLECTION_NAME").toString();

		    returnHash.put("label", label);
		    returnHash.put("description", description);
		    returnHash.put("collectionType", collectionType);
		    returnHash.put("platform", SingleConfigUtil.getInstance().getPlatformStrfromId(platformID));
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING,"Caught exception while populating formbean during configuration modification...", ex);
            throw new SyMException(1001, ex);
        }

        return returnHash;
    }

    /**
     * Adds one entry per stored configuration, each with "configName" and "toolDetails", filled by
     * that tool's populateConfigDetails. configType starts as "User" and switches to "Computer" at
     * the first config of type 1. It is never switched back, so one Computer config makes the
     * whole result Computer.
     */
    public Map getSingleConfigDetails(Map returnHash,Long collectionID, Map configMap) throws SyMException, DCAPIException
    {
        SingleConfigUtil.getInstance();
        try
        {
            LinkedHashMap configDetailsHash = new LinkedHashMap();
            ArrayList allCfgDetailsArray = new ArrayList();
            String config_Type = "User";
            String configName="";
            // With an empty list, "configDetails" is an empty list, "configType" is never put, and
            // configMap gets configName as an empty string.
            List configDOs = SingleConfigUtil.getConfigurations(collectionID);
            logger.log(Level.INFO, "Getting the Config details for the collectionID : {0}",collectionID);
            for (int i = 0; i < configDOs.size(); i++)
            {
                DataObject configDO = (DataObject) configDOs.get(i);
                Row configDataRow = configDO.getRow("ConfigData");
                Integer configID = (Integer) configDataRow.get("CONFIG_ID");
                // Each pass overwrites configId, so after the loop configMap holds the ID and, at
                // the end, the name of the last configuration only.
                configMap.put("configId",configID);
                int configType = ((Integer) configDataRow.get("CONFIG_TYPE")).intValue();
                if (configType == 1)
                    config_Type = "Computer";

                returnHash.put("configType", config_Type);
                SystemTools stCfgObj = null;
                LinkedHashMap allCfgDetailsHash = new LinkedHashMap();
                if(configClassPaths == null){
                    constructConfigPathHash();
                }
                stCfgObj                = (SystemTools) Class.forName((String) configClassPaths.get(configID)).newInstance();
                configDetailsHash       = stCfgObj.populateConfigDetails((DataObject) configDOs.get(i));
                configName              = getConfigNameForConfigDetails(configID);
                allCfgDetailsHash.put("configName",configName);
                allCfgDetailsHash.put("toolDetails",configDetailsHash);
                allCfgDetailsArray.add(allCfgDetailsHash);
            }

            returnHash.put("configDetails", allCfgDetailsArray);
            configMap.put("configName",configName);

        }
        catch (InstantiationException e)
        {
            logger.log(Level.WARNING,"InstantiationException while populating form data during configuration modification...",e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        catch (IllegalAccessException e)
        {
            logger.log(Level.WARNING,"IllegalAccessException while populating form data during configuration modification...",e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        catch (ClassNotFoundException e)
        {
            logger.log(Level.WARNING,"ClassNotFoundException while populating form data during configuration modification...",e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING,"Exception while populating form data during configuration modification...",e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return returnHash;
    }

    /**
     * Uses the standard name for the config ID, except that ID 132 is always reported as
     * "DISPLAY".
     */
    private String getConfigNameForConfigDetails(Integer configID){
        String configName = SYMConfigUtil.getConfigName(configID);
        if(configID.intValue() == 132){
            configName = "DISPLAY";
        }

        return configName;
    }

    /**
     * Loads the collection's targets in the new payload format, limited by the loginID that
     * getCollectionDetails placed in configMap, and stores them as a plain map under "targetData".
     * A JSONException becomes SyMException 1001.
     */
    public Map getTargetDetails(Map returnHash,Long collectionId, Map configMap) throws  SyMException
    {
        try{
            Long loginID = (Long) configMap.get("loginID");
            JSONObject targetData = TargetGenerationUtil.getTargetDataNewPayload(collectionId,"FilterToCollection","COLLECTION_ID",loginID);
            returnHash.put("targetData",SingleConfigUtil.toMap(targetData));
        }
        catch (JSONException e)
        {
            logger.log(Level.WARNING,"Exception while getting collection target details...",e);
            throw new SyMException(1001, e);
        }
        return returnHash;
    }

    /**
     * Builds the view name from a prefix chosen by type and from the count of comma-separated
     * parts in the selected tools string. Two parts add the first matching single-tool view,
     * checked in the order Check Disk, Clean Up, Defragmenter. Three parts add every matching tool
     * name in a fixed order. Four parts replace the whole name. Any other count keeps just the
     * prefix, and an unknown type with that count gives an empty string.
     */
    private String getViewName(Long collectionID, String type) throws  SyMException
    {
        String selectedTools = "";
        try{
            selectedTools = ToolsUtil.getSelectedTools(collectionID);
        }
        catch (SyMException exp)
        {
            logger.log(Level.WARNING,"Exception while getting selected tools list...",exp);
            throw new SyMException(1001, exp);
        }
        // Worked example for the status page: with three parts that contain the Check Disk and
        // Defragmenter keys, tools becomes "CheckDefrag" and the result is
        // "PMStatusCheckDefragView".
        String[] toolsList = selectedTools.split(",");
        String viewName="";
        String tools = "";
        String cleanUpKey = "dc.common.DISK_CLEANUP";	//No I18N
        String checkDiskKey = "dc.rep.common.CHECK_DISK";	//No I18N
        String defragmentKey = "dc.common.DISK_DEFRAGMENTER";	//No I18N

        if(type.equals("statusPage")){
            viewName = "PMStatus";	//No I18N
        }
        else if(type.equals("computerStatusPage")){
            viewName = "PMComputerStatus";	//No I18N
        }

        switch (toolsList.length)
        {

            case 2 : if(selectedTools.contains(checkDiskKey))
            {
                viewName += "CheckDiskView";	//No I18N
            }
                else if(selectedTools.contains(cleanUpKey))
                {
                    viewName += "CleanDiskView";	//No I18N
                }
                else if(selectedTools.contains(defragmentKey))
                {
                    viewName += "DefragmenterView";	//No I18N
                }
                break;
            case 3 : if(selectedTools.contains(checkDiskKey))
            {
                tools += "Check";	//No I18N
            }
                if(selectedTools.contains(cleanUpKey))
                {
                    tools += "Clean";	//No I18N
                }
                if(selectedTools.contains(defragmentKey))
                {
                    tools += "Defrag";	//No I18N
                }
                viewName += tools+"View";	//No I18N
                break;
            case 4 : if(type.equals("statusPage")){
                viewName = "PMToolsStatusView";
            }
                else if(type.equals("computerStatusPage")){
                    viewName = "PMToolsComputerStatusView";	//No I18N
                }
                break;
        }
        return viewName;
    }

    /**
     * Streams a tool run's log file after checking that the caller may see that history entry. On
     * SAS the stored path is used as it is, and the whole file is read into memory and sent under
     * the fixed name "logfile.log". Elsewhere the path is resolved under the server's web app
     * folder and the file is sent directly under its own name.
     */
    public Response openSystemToolsLogFile(Long historyID, Long loginID) throws  DCAPIException
    {
        String sourceMethod = "SystemToolsServcie::openSystemToolsLogFile";
        Response.ResponseBuilder responseBuilder = null;
        try {
            Boolean isValidRequest = validateSystemToolsHistoryDownload(historyID,loginID);
            if(!isValidRequest){
                logger.log(Level.SEVERE, "SystemToolsService : Going to reject the request openSystemToolsLogFile from: loginID :{0}", new Object[]{loginID});
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }

            String sessionHistoryPath = getToolsLogFilePath(historyID);
            // The canonical form of the server.home system property is the base for the non-SAS
            // path. If that property is unset, new File(null) throws NullPointerException, which
            // becomes a 500.
            String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();//No I18N
            String toolsSecDirPath=sessionHistoryPath;
            boolean isSAS         = CustomerInfoUtil.isSAS();
            if(!isSAS){
                toolsSecDirPath=serverHome+File.separator+"webapps"+File.separator+"DesktopCentral"+File.separator+sessionHistoryPath;	
            }
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(toolsSecDirPath))
            {
                logger.log(Level.INFO,"{0} - File is not available in the path.",sourceMethod);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
            }
            if(isSAS)
            {
                // The bytes are read before the response is built, so the StreamingOutput only
                // writes memory that is already loaded, and the Content-Length is known up front.
                final byte[] fileBytes = ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(toolsSecDirPath);
                final int fileSize = fileBytes.length;
                responseBuilder = Response.ok(new StreamingOutput() {
                    public void write(OutputStream output) throws IOException, WebApplicationException
                    {
                        output.write(fileBytes, 0, fileSize);
                        output.flush();
                    }
                });
                String fileName = "logfile.log";
                responseBuilder.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"");	//No I18N
                responseBuilder.header("Content-Length", fileSize);	//No I18N
                responseBuilder.header("X-FileName", fileName);	//No I18N
            }
            else
            {
                String fileName = "";
                File file = new File(toolsSecDirPath);
                fileName = file.getName();
                responseBuilder = Response.ok(file);
                responseBuilder.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
                responseBuilder.header("Content-Length", Long.toString(file.length()));
                responseBuilder.header("X-FileName", fileName);
            }
        } catch (Exception e) {

            SyMLogger.error(logger, sourceClass, sourceMethod, "openSystemToolsLogFile : Exception occoured in openSystemToolsLogFile()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return responseBuilder.build();
    }

    /**
     * Returns the stored log path for a history ID with each "/" replaced by the platform
     * separator. For example, "logs/t1/run.log" becomes "logs\t1\run.log" on Windows. An empty
     * string is returned when no row exists or the lookup fails.
     */
    public String getToolsLogFilePath(Long historyID)
    {
        String historyFilePath = "";
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ToolStatusHistory", "HISTORY_ID"), historyID, 0);
            DataObject dobj = SyMUtil.getPersistence().get("ToolStatusHistory", crit);
            if ((dobj != null) && (!dobj.isEmpty()))
            {
                Row chatHistoryRow = dobj.getRow("ToolStatusHistory", crit);

                historyFilePath = (String)chatHistoryRow.get("LOG_FILE_PATH");
                // quoteReplacement is needed because a Windows backslash would otherwise be read
                // as an escape in the replacement text.
                historyFilePath = historyFilePath.replaceAll("/", Matcher.quoteReplacement(File.separator));//No I18N
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in getToolsLogFilePath - ", ex);
        }
        return historyFilePath;
    }

    /**
     * Decides whether userID may act on the collection, and any exception answers false. With
     * static custom group sharing on, the owner comes from the collection's mapping row. A user
     * mapped to a custom group passes only if the owner is also in a custom group and the action
     * link check passes, and remote-office users follow the same rule. A user in neither kind of
     * group stays allowed. Without sharing, the user must be the last modifier recorded for the
     * collection.
     */
    public static Boolean validateSystemToolsAction(Long collectionId,Long userID) {
        Boolean isValidSystemToolsTask = Boolean.TRUE;
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Map<String, Boolean> cgShareSettings = CustomGroupCoreUtil.getStaticCGShareSettings(customerID);
            if (!cgShareSettings.isEmpty()) {
                Criteria collCrit = new Criteria(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"), collectionId, 0);
                DataObject DCUsersCollectionMappingDO = SyMUtil.getPersistence().get("DCUsersCollectionMapping", collCrit);

                // If the collection has no mapping row, getRow returns null and the next line
                // throws NullPointerException, so the catch makes the result false.
                Row DCUsersCollectionMappingRow = DCUsersCollectionMappingDO.getRow("DCUsersCollectionMapping");
                Long dcUserId = (Long) DCUsersCollectionMappingRow.get("DC_USER_ID");

                boolean isCollnOwnerMapWithCG = SoMUserHandler.isUserMappedWithCustomGroup(dcUserId);
                boolean isCollnOwnerMapWithRO = SoMUserHandler.isUserMappedWithRO(dcUserId);
                boolean isTechMapWithCG = SoMUserHandler.isUserMappedWithCustomGroup(userID);
                boolean isTechMapWithRO = SoMUserHandler.isUserMappedWithRO(userID);

                if (isTechMapWithCG) {
                    if (isCollnOwnerMapWithCG) {
                        isValidSystemToolsTask = SYMClientUtil.showActionLinkForTechinician(collectionId, userID);
                    } else {
                        isValidSystemToolsTask = Boolean.FALSE;
                    }
                } else if (isTechMapWithRO) {
                    if (isCollnOwnerMapWithRO) {
                        isValidSystemToolsTask = SYMClientUtil.showActionLinkForTechinician(collectionId, userID);
                    } else {
                        isValidSystemToolsTask = Boolean.FALSE;
                    }
                }
            } else {
                // A null collection ID skips the check and leaves the result true.
                if (collectionId != null && !collectionId.equals("")) {
                    Criteria userCrit = new Criteria(Column.getColumn("DCUsersCollectionMapping", "LAST_MODIFIED_USER_ID"), userID, 0);
                    Criteria collCrit = new Criteria(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"), collectionId, 0);
                    userCrit = userCrit.and(collCrit);
                    DataObject doObject = SyMUtil.getPersistence().get("DCUsersCollectionMapping", userCrit);
                    if (doObject.isEmpty()) {
                        isValidSystemToolsTask = Boolean.FALSE;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while validateSystemToolsAction ...", e);
            isValidSystemToolsTask = Boolean.FALSE;
        }
        return isValidSystemToolsTask;
    }

    /**
     * Allows a log download when the user manages all computers, or when the history entry joined
     * to its tool status row belongs to a computer the user manages. A null ID, a missing row or
     * any exception leaves the result false.
     */
    private Boolean validateSystemToolsHistoryDownload(Long historyID,Long loginID){
        Boolean isValidDownloadReq = Boolean.FALSE;
        try{
            Boolean isUserManageAllComp = DMUserHandler.isUserManagingAllComputers(loginID);
            if(!isUserManageAllComp){
                if (historyID != null && !historyID.equals("")) {
                    Criteria historyCrit = new Criteria(Column.getColumn("AppliedConfigHistory", "HISTORY_ID"), historyID, 0);
                    SelectQuery query = new SelectQueryImpl(new Table("AppliedConfigHistory"));
                    // The join ties the history entry to a tool status row with the same
                    // HISTORY_ID, and only RESOURCE_ID is selected, for the managed-computer
                    // check.
                    query.addJoin(new Join("AppliedConfigHistory", "ToolStatusHistory", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, 2));
                    query.addSelectColumn(Column.getColumn("AppliedConfigHistory", "RESOURCE_ID", "RESOURCE_ID"));
                    query.setCriteria(historyCrit);
                    DataObject doObject = SyMUtil.getPersistence().get(query);
                    if (!doObject.isEmpty()) {
                        Row row = doObject.getRow("AppliedConfigHistory");
                        Long resourceID = (Long)row.get("RESOURCE_ID");
                        isValidDownloadReq = SoMUserHandler.isUserManagingComputer(loginID, resourceID);
                    }
                }
            }else{
                isValidDownloadReq = Boolean.TRUE;
            }
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while validateSystemToolsHistoryDownload ...", e);
        }
        return isValidDownloadReq;
    }
}
