/*
 * Serves the v1 configuration API for collections and their templates, turning request maps and
 * the requesting DCUser into calls on configuration utilities, request handlers and the event log,
 * and packing results into string-keyed Hashtable or HashMap responses. Template reading and
 * saving start from the inherited getCollectionDetails and then reshape its output. Suspend,
 * resume and deploy first load the collection row, check its status, and then hand a Properties
 * bag to ConfigRequestHandler. Most failures are logged to ConfigLogger and then either rethrown
 * as a DCAPIException carrying an internal-error code or returned as a failure status. Template
 * ids are grouped by config id through a query that joins each collection to a single ConfigData
 * row.
 */
package com.me.dc.configuration.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.config.SWConfigHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.tools.WakeOnLanDataUpdator;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigTemplateUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.configuration.api.v1.util.SecureUSBConfigUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.vulnerability.core.utils.MCUtil;
import com.me.devicemanagement.framework.server.alerts.AlertsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * Builds on ConfigServiceCore, whose getCollectionDetails supplies the collection data used by
 * template reading and saving. Its fields are set once at construction and never reassigned here.
 */
public class ConfigService extends ConfigServiceCore {

    /**
     * Logger that the catch blocks below write to before they rethrow the exception or swallow it.
     */
    Logger configlog = Logger.getLogger("ConfigLogger");
    /**
     * Singleton helper that resolves template-to-collection ids, loads template rows, maps and
     * unmaps published templates, looks up template names and deletes templates.
     */
    SingleConfigUtil cfgUtil = SingleConfigUtil.getInstance();
    /**
     * Per-instance helper used here for prev/next navigation details and for the ownership check
     * done before templates are deleted.
     */
    ConfigurationUtil configUtil = new ConfigurationUtil();
    /**
     * Helper that does all the work of addOrUpdateUsbExcludeDevices.
     */
    SecureUSBConfigUtil secUsbCfgUtil = new SecureUSBConfigUtil();
    private static String sourceClass = ConfigService.class.getName();
    
    /**
     * Returns a template's details: the collection details of the template's collection, with
     * audit fields and tags set by template source, continueDeployment turned into a boolean for
     * patch configs, and status display fields removed.
     */
    public Hashtable getTemplateDetails(Long templateId, Hashtable configFieldsMap, DCUser dcUser) throws DCAPIException {
        Hashtable returnHash =  new Hashtable();
        // This runs outside the try, so anything it throws reaches the caller as it is and is not
        // turned into the internal-error DCAPIException.
        Long collectionId = cfgUtil.getCollectionID(templateId);
        try {
        	
            DataObject templateDO = cfgUtil.getTemplateDO(templateId.longValue());
            returnHash = getCollectionDetails(collectionId, configFieldsMap, dcUser);
            Row tempRow = templateDO.getRow("DCTemplate");
            
            // A TEMPLATE_SOURCE of 1 marks a user-defined template, the same value
            // getTemplateIDListQuery filters on, and any other value takes the predefined branch.
            // The comparison unboxes the value, so a null throws, and the catch below reports it
            // as an internal error.
            Integer isUserDefTemplate = (Integer) tempRow.get("TEMPLATE_SOURCE");
            if (isUserDefTemplate == 1) {
                returnHash.put("templateType", "userDefined");
            } else { // predefined template
                // Predefined templates lose their created and modified time, user name and user id
                // entries, and carry their tag names from ConfigTemplateUtil instead.
                returnHash.remove("createdTime");
                returnHash.remove("modifiedTime");
                returnHash.remove("createdUserName");
                returnHash.remove("modifiedUserName");
                returnHash.remove("createdUserId");
                returnHash.remove("modifiedUserId");
                
                returnHash.put("templateType", "preDefined");
                String tagName = ConfigTemplateUtil.getTagsForTemplate(templateId);
                returnHash.put("tagName",tagName);
            }
            // Only the first entry of configDetails decides the config name. An empty list or a
            // missing entry throws, and the catch below turns that into the internal error.
            ArrayList configDetails = (ArrayList) returnHash.get("configDetails");
            HashMap configDetail = (HashMap) configDetails.get(0);
            String configName = (String) configDetail.get("configName");
            if (configName.equalsIgnoreCase("PATCH_UNINSTALL") || configName.equalsIgnoreCase("PATCH_INSTALL") || configName.equalsIgnoreCase("MAC_PATCH_INSTALL") || configName.equalsIgnoreCase("LINUX_PATCH_INSTALL")) {
                // For the four patch config names, continueDeployment must be stored as an
                // Integer. The value 1 becomes true and any other number becomes false, so a
                // stored 0 or 2 is returned as false.
                int continueDeployment = (int) returnHash.get("continueDeployment");
                if (continueDeployment == 1) {
                    returnHash.put("continueDeployment", true);
                } else {
                    returnHash.put("continueDeployment", false);
                }
            }
            
            // Status display fields are removed for user-defined and predefined templates alike,
            // so the response never carries them.
            returnHash.remove("state");
            returnHash.remove("status");
            returnHash.remove("statusLocalized");
            returnHash.remove("statusImage");
            
        } catch (Exception ex) {
            // Every exception in the block, including failed casts and missing entries, maps to
            // one INTERNAL_ERROR code and message key, and nothing is logged first.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }       
        return returnHash;

    }
    
    /**
     * Applies only the settings present in postData, each through its own ConfigUtil call, and
     * stores each call's result under a fixed key. For example, a body with name and expirySetting
     * gives a map holding only configNameUpdate and configExpiryUpdate. A null postData returns an
     * empty map. Each setting object must be a LinkedHashMap, or the cast throws to the caller,
     * and updates applied before it stay in place.
     */
    public HashMap updateCollectionDetails(Long collectionId, Map postData,DCUser dcUser,Long customerId) {
        HashMap updateDetails = new HashMap();       
        Long loginId = dcUser.getLoginID();
        if (postData != null) {
            if (postData.containsKey("name")) {
                String collectionName = (String) postData.get("name");
                updateDetails.put("configNameUpdate", ConfigUtil.updateCollectionName(collectionId, collectionName, loginId,customerId));
            }
            if (postData.containsKey("description")) {
                String collectionDes = (String) postData.get("description");
                updateDetails.put("configDescriptionUpdate", ConfigUtil.updateCollectionDescription(collectionId, collectionDes));
            }
            if (postData.containsKey("retrySetting")) {
                LinkedHashMap retrySettings = (LinkedHashMap) postData.get("retrySetting");
                updateDetails.put("configRetryUpdate", ConfigUtil.updateCollectionRetrySettings(collectionId, retrySettings, loginId, customerId));
            }

            if (postData.containsKey("notificationSetting")) {
                LinkedHashMap notificationSettings = (LinkedHashMap) postData.get("notificationSetting");
                updateDetails.put("configNotificationUpdate", ConfigUtil.updateCollectionNotificationSettings(collectionId, notificationSettings,dcUser,customerId));
            } 
            if (postData.containsKey("expirySetting")) {
                LinkedHashMap expirySetting = (LinkedHashMap) postData.get("expirySetting");
                updateDetails.put("configExpiryUpdate", ConfigUtil.updateCollectionExpirySettings(collectionId, expirySetting));
            } 
        }
        return updateDetails;
    }
    
    /**
     * Collects summary-page flags: whether the technician sees action links for this collection,
     * which single-config family the collection's config id falls into, and the prev/next
     * navigation for the given sort and tab.
     */
    public HashMap getSummaryActionParams(Long collectionId, DCUser dcUser,String sortColumn,Boolean isAscending,String selectedTab, Long customerId) {
        HashMap props = new HashMap();
        try {
            Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionId);
            Boolean showActionLink = SYMClientUtil.showActionLinkForTechinician(collectionId, configCreatedUser, dcUser);
            props.put("showAction", showActionLink);
            Integer configId = CollectionUtilCore.getConfigIdForCollectionId(collectionId);
            Boolean isPatchConfig = false;
            Boolean isSDconfig = false;
            Boolean isMCConfig  = false;
            // The if/else chain is exclusive, so at most one family flag is true. Id 153 sets both
            // PatchSingleConfig and patchUninstallConfig. For example, id 451 sets swSingleConfig
            // true and leaves the other three false, and an id outside every list leaves all four
            // false.
            if(configId == 151 || configId == 153 || configId == 401|| configId == 800){
                isPatchConfig = true;
            }
            else if(configId == 124 || configId == 451 || configId == 803){
                isSDconfig = true;
            }else if(configId == 1000 || configId == 3001){
            	isMCConfig = true;
            }
            props.put("patchUninstallConfig", configId == 153);
            props.put("PatchSingleConfig", isPatchConfig);
            props.put("swSingleConfig", isSDconfig );
            props.put("MCSingleConfig", isMCConfig);
            
            HashMap navigationMap = configUtil.getPrevNextNavigationDetails(collectionId, dcUser.getUserID(),sortColumn,isAscending,selectedTab,customerId);
            props.put("navigationDetails", navigationMap);
        }
        catch (DataAccessException ex) {
            configlog.log(Level.WARNING,"DataAccess Exception occured in  getSummaryActionParams...");
        }
        return props;
    }
    
    /**
     * Saves an existing collection as a new template without its targets. It returns the
     * archive-check table if an archived package blocks the save, and otherwise returns the status
     * from persistConfigAsTemplate.
     */
    public Hashtable saveCollnAsTemplate(Long collectionId, Hashtable configFieldsMap,Long customerId,DCUser dcUser) throws DCAPIException {
        Hashtable statusHash = new Hashtable();
        // These entries are written into the caller's map before getCollectionDetails reads them,
        // so the caller sees them added after the call returns.
        configFieldsMap.put("cloneOption", "WithoutTargets");
        configFieldsMap.put("isSaveAsTemplate", true);
        Hashtable collnDetailsHash = getCollectionDetails(collectionId, configFieldsMap, dcUser);
        try {
            HashMap swConfigMap = new HashMap();
            swConfigMap.put("configDetails", collnDetailsHash.get("configDetails"));
            swConfigMap.put("collectionId", collectionId);
            // The archive check looks only at configDetails and the collection id. An empty or
            // missing status lets the save go on, while any other status stops it and returns the
            // check's own table, so nothing is persisted.
            Hashtable archivedTable = SWPackageUtil.getInstance().isPkgArchived(swConfigMap, "SW-CONFIG", I18N.getMsg("dc.sd.sw.archived.save"),dcUser);
            if (archivedTable.get("status") == null || archivedTable.get("status").equals("")) {
                // no archived package, continue saving the template
            } else {
                return archivedTable;
            }
        }
        catch(Exception ex){
            // Only the archive check sits inside this try. Failures in getCollectionDetails above
            // or in persistConfigAsTemplate below reach the caller without being converted.
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        ConfigDeployService service = new ConfigDeployService();
        collnDetailsHash.put("deployAction", "SaveTemplate");
        collnDetailsHash.put("source", 2);
        statusHash = service.persistConfigAsTemplate(customerId, collnDetailsHash, dcUser);
        return statusHash;
    }

    /**
     * Only config id 418 is checked, so newIconConfigList holds either no name or exactly that
     * config's name.
     */
    public Hashtable getConfigListToDisplayNewIcon(Long userID){
        Hashtable returnMap = new Hashtable();
        ArrayList configNameList = new ArrayList();
        Boolean isNewIconToShow = ConfigUtil.isShowNewIconForConfig(418,userID);
        if(isNewIconToShow){
            configNameList.add(SYMConfigUtil.getConfigName(Integer.valueOf(418)));
        }
        returnMap.put("newIconConfigList", configNameList);
        return returnMap;
    }
    
    /**
     * Maps the name to its config id, hides the icon for that user, and reports success without
     * checking any result.
     */
    public Hashtable hideNewIconForThisConfig(String configName, Long userID) {
        Hashtable returnHash = new Hashtable();
        Integer configID = SYMConfigUtil.getConfigID(configName);
        ConfigUtil.hideNewIconForConfig(configID, userID);
        returnHash.put("status", "success");
        return returnHash;
    }
    
    /**
     * Publishes every id listed under templateIds. Each id is mapped with addSDPMappedDCTemplate,
     * and an event carrying the template name is logged. Ids are parsed from toString, so both the
     * string "42" and the number 42 become 42L. An empty list returns success with nothing done.
     */
    public Hashtable publishTemplate (Map templateIDMap,String loginName,Long customerID){
        Hashtable returnMap = new Hashtable();
        String status = templateIDMap.containsKey("templateIds") ? "success" : "TemplateID Not Provided to perform operation";
        try {
            List templateIdList = (ArrayList) templateIDMap.get("templateIds");
            for (int id = 0; id < templateIdList.size(); id++) {
                Long idTopublish = Long.parseLong(templateIdList.get(id).toString());
                cfgUtil.addSDPMappedDCTemplate(idTopublish);
                String templateName = cfgUtil.getCfgTemplateName(idTopublish);
                String eventMSg = "dc.conf.template.created.success.and.publish";
                DCEventLogUtil.getInstance().addEvent(140,loginName,null,eventMSg,templateName,false,customerID);
                status = "success";
            }
        }
        catch (Exception ex) {
            configlog.log(Level.WARNING,"Exception while publishing template...",ex);
            status = "failure";
        }
        
        
        returnMap.put("publishedStatus", status);
        return returnMap;
    }
    
    /**
     * Unmaps one published template and logs an event only when removeSDPMappedDCTemplate returns
     * true. A false result gives failure with no event. A null id skips all work and returns the
     * not-provided message as the status.
     */
    public Hashtable revokePublishedTemplate(Long templateID, String loginName, Long customerID) {
        Hashtable returnMap = new Hashtable();
        String status = (templateID == null) ? "TemplateID Not Provided" : "success";
        try {            
            if(templateID != null){
                boolean isRevoked = cfgUtil.removeSDPMappedDCTemplate(templateID);
                if(isRevoked){
                    String templateName = cfgUtil.getCfgTemplateName(templateID);
                    String eventMSg = "dc.config.template.revoked.sdp";
                    DCEventLogUtil.getInstance().addEvent(140, loginName, null, eventMSg, templateName,false,customerID);
                }
                else{
                    status = "failure";
                }
            }
        }
        catch(Exception ex){
            configlog.log(Level.WARNING,"Exception while publishing template...",ex);
            status = "failure";
        }
        returnMap.put("status", status);
        return returnMap;
    }
    
    /**
     * <p>
     * Deletes the given user defined templates. </p>
     * 
     * @param templateIdMap
     *            contains the id's of the all the templates,
     *            which needs to be deleted.
     * @param dcUser
     *            contains DCUser Object, holds the data of the logged-in User
     *            details.
     * @param customerId
     *            , contains the customer id, to which the request user belongs
     *            to.
     * @return Hashtable hashTable, contains the status and the number of
     *         templates got deleted.
     *         
     *             Note : For Admin users, the whole list is deleted without
     *             checking the association. For a Non-Admin user, only the
     *             templates that pass the deletion check are deleted.
     *             
     */
    public Hashtable deleteUserDefTemplate(Map templateIdMap, DCUser dcUser,
            Long customerId) {
        Hashtable hashtable = new Hashtable();
        String message = "success";
        List<Long> deleteList = new ArrayList<Long>();
        try {
            // The deletion check decides whether this user may delete any of the requested
            // templates. For non-admins it also supplies the filtered deleteList and its delCount.
            Map templateDeletionMap = configUtil.checkForTemplateDeletion(
                    templateIdMap, dcUser);
            boolean canDelete = (boolean) templateDeletionMap.get("canDelete");

            // To Delete the user defined target config details, by following
            // the validation for logged in user.
            int delCount = 0;
            // This early return skips the final put, so a refused request has isOtherUserTemplates
            // true and deletionCount 0 but no status key.
            if (!canDelete) {
                hashtable.put("isOtherUserTemplates", true);
                hashtable.put("deletionCount", delCount);
                return hashtable;
            }
            // Non-admins delete only the filtered list and report the count from the check. Admins
            // delete the raw templateIds list and report its size. For example, an admin sending
            // three ids gets deletionCount 3, whatever the check filtered out.
            if (!dcUser.isAdminUser()) {
                deleteList = (ArrayList) templateDeletionMap.get("deleteList");
                delCount = (int) templateDeletionMap.get("delCount");
                cfgUtil.deleteUserDefTemplateFromDB(deleteList, dcUser,
                        customerId);
            } else {// if the logged in user is an ADMIN, pass the list without
                    // checking the validation.
                List listOfTempIdToDelete = (ArrayList) templateIdMap
                        .get("templateIds");
                delCount = listOfTempIdToDelete.size();
                cfgUtil.deleteUserDefTemplateFromDB(listOfTempIdToDelete,
                        dcUser, customerId);
            }
            hashtable.put("deletionCount", delCount);
        }
        catch (Exception exp) {
            // On any exception the status becomes failure, and deletionCount is present only if it
            // was stored before the failure.
            configlog.log(Level.WARNING,
                    "Exception while deleting template ...", exp);
            message = "failure";
        }
        hashtable.put("status", message);
        return hashtable;
    }
    
    /**
     * Reads the collection's MODIFIED_TIME and returns the answer of
     * checkIfTaskCreatedBeforeMacADSupport for that time. Any failure is logged and rethrown as
     * INTERNAL_ERROR.
     */
    public Boolean ConfigCreatedBeforeADSupport(Long collectionId)throws DCAPIException
    {
        try {
            // Get last modifiedTime for the collecttionID from Collection Table
            // SELECT MODIFIED_TIME FROM Collection where COLLECTION_ID = COLLECTION_ID
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            Column col = new Column("Collection", "COLLECTION_ID");
            Criteria criteria = new Criteria(col, collectionId, 0);
            query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
            query.setCriteria(criteria);
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            // The criteria that filtered the query is reused here to pick the matching Collection
            // row out of the fetched DataObject.
            Long modifiedTime = (Long) resultDO.getValue("Collection", "MODIFIED_TIME", criteria);
            Boolean check = ConfigUtil.checkIfTaskCreatedBeforeMacADSupport(modifiedTime);
            return check;
        }catch(Exception ex) {
        	configlog.log(Level.WARNING,"Caught exception in ConfigCreatedBeforeADSupport method...",ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
    
    /**
     * Suspends a collection. It confirms the row exists, sends handler request 7 with the
     * collection and user ids, logs event 144 with the decorated name, suspends wake-on-LAN tasks
     * and removes the pending agent request. A returned table always has status success. Every
     * failure becomes CONFIG_INTERNAL_ERROR.
     */
    public Hashtable suspendCollection(Long collectionID, Long customerId, DCUser dcUser) throws DCAPIException {	
        Hashtable hashtable = new Hashtable();
        String message = "success";
        // Collects the customer, collection, name and remarks. The finally block writes it whether
        // the suspension succeeded or failed.
        JSONObject oneLineLogData = new JSONObject();
        try {
            oneLineLogData.put("CUSTOMER_ID", customerId);
            oneLineLogData.put("COLLECTION_ID", collectionID);
            configlog.log(Level.INFO,"Configuration Details :: Going to suspend below collection id :: "+collectionID+", username :: "+dcUser.getName());	
            DataObject dataObject = CollectionUtilCore.getCollection(collectionID);
            if( dataObject.isEmpty()) {
                configlog.log(Level.WARNING,"No Such Collection / Configuration data in DB...");
                // This exception is thrown inside the try, so the catch below logs it and throws a
                // new DCAPIException with the same code and message in its place.
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
            }
            Properties props = new Properties();
            props.put("collectionId", collectionID);
            Long userId = dcUser.getUserID();
            props.put("userID", userId);
            ConfigRequestHandler crh = new ConfigRequestHandler();
            props = crh.handleRequest(7, props);
            // The returned table gets the plain name from the handler's Properties, while the
            // event log gets the decorated name built below.
            String collectionName = props.getProperty("collectionName");
            hashtable.put("collectionName", collectionName);
            oneLineLogData.put("CONFIGURATION_NAME", collectionName);
            int configId =  CollectionUtilCore.getConfigIdForCollectionId(collectionID);
            // IS_SINGLE_CONFIG is read through toString, so the column must hold a value. Single
            // configs are prefixed with their config LABEL, and all others with Collection. For
            // example, a non-single collection named Weekly is logged as Collection - "Weekly".
            String isSingleConfig = dataObject.getFirstValue("Collection", "IS_SINGLE_CONFIG").toString();
            String configName = "Collection";
            if(isSingleConfig.equalsIgnoreCase("true")){
                Properties configProp = ConfigUtil.getConfigurationParams(configId);
                configName = (String) configProp.get("LABEL");
            }
            if(props.containsKey("collectionName") && props.getProperty("collectionName") !=null){
                collectionName = configName+" - \"" + props.getProperty("collectionName") + "\"";
            }
            String userName = dcUser.getName();
            DCEventLogUtil.getInstance().addEvent(144, userName, null, "dc.conf.confutil.suspend", collectionName,false,customerId);
            WakeOnLanDataUpdator.getInstance().suspendWOLTasks(collectionID);
            // The request key joins the literal Collection and the id with a colon, so collection
            // 305 gives Collection:305.
            String reqKey = "Collection"+":"+collectionID;
            AgentRequestHandler.getInstance().removeRequest(reqKey);
            oneLineLogData.put("REMARKS","Success");
        }
        catch(Exception exp){
            // The exception message may be null, which gives the remark Failure due to:null.
            oneLineLogData.put("REMARKS","Failure due to:"+exp.getMessage());
            configlog.log(Level.WARNING,"Exception while suspending a configuration...",exp);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        finally{
            SecurityOneLineLogger.log("Configuration", "Suspend", oneLineLogData, Level.INFO);
        }
        hashtable.put("status", message);
        return hashtable;
    }
    
    /**
     * Resumes a collection. Only a collection whose status is 5 goes through handler request 8,
     * gets event 143 and the localized resumed message. Wake-on-LAN resume and expired-collection
     * processing run for every existing collection. A status of 75 read afterwards replaces the
     * message with the localized expired text.
     */
    public Hashtable resumeCollection(Long collectionID, Long customerId, DCUser dcUser) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        String message = "success";
        String collectionName =" ";
        JSONObject oneLineLogData = new JSONObject();
        try {
            oneLineLogData.put("CUSTOMER_ID", customerId);
            oneLineLogData.put("COLLECTION_ID", collectionID);
            configlog.log(Level.INFO,"Configuration Details :: Going to resume below collection id :: "+collectionID+", username :: "+dcUser.getName());
            DataObject dataObject = CollectionUtilCore.getCollection(collectionID);
            if( dataObject.isEmpty()) {
                configlog.log(Level.WARNING,"No Such Collection / Configuration data in DB...");
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
            }
            int status = CollectionUtilCore.getCollectionStatus(collectionID);
            if(status == 5)
            { 
                Properties props = new Properties();
                props.put("collectionId", collectionID);
                Long userId = dcUser.getUserID();
                props.put("userID", userId);
                ConfigRequestHandler crh = new ConfigRequestHandler();
                props = crh.handleRequest(8, props);
                collectionName = props.getProperty("collectionName");
                oneLineLogData.put("CONFIGURATION_NAME", collectionName);
                hashtable.put("collectionName", collectionName);
                int configId =  CollectionUtilCore.getConfigIdForCollectionId(collectionID);
                String isSingleConfig = dataObject.getFirstValue("Collection", "IS_SINGLE_CONFIG").toString();
                String configName = "Collection";
                if (isSingleConfig.equalsIgnoreCase("true")) {
                    Properties configProp = ConfigUtil.getConfigurationParams(configId);
                    configName = (String) configProp.get("LABEL");
                }
                if (props.containsKey("collectionName") && props.getProperty("collectionName") != null) {
                    collectionName = configName + " - \"" + props.getProperty("collectionName") + "\"";
                }
		
                // Unlike suspendCollection, which uses dcUser.getName, the event user name here is
                // looked up from the user id.
                String userName = SYMClientUtil.getUserNameforUserID(userId);
                DCEventLogUtil.getInstance().addEvent(143, userName, null, "dc.conf.confutil.resumed_msg", collectionName,false,customerId);
                message = I18N.getMsg("dc.conf.conf_util.resumed");
            }
            // This runs outside the status check, so a collection not in status 5 still has its
            // wake-on-LAN tasks resumed and is still passed through expiry processing.
            WakeOnLanDataUpdator.getInstance().resumeWOLTasks(collectionID);
            ConfigHandler.getInstance().processForExpiredCollections();
            // The status is read again after processForExpiredCollections so that an expiry set by
            // that call is reported. A resumed collection that is already past its end time
            // therefore returns the expired text, not the resumed text.
            status = CollectionUtilCore.getCollectionStatus(collectionID);	
            if (status == 75) {
                message = I18N.getMsg("dc.common.EXPIRED");
            }
            oneLineLogData.put("REMARKS","Success");
        }
        catch(Exception exp){
            oneLineLogData.put("REMARKS","Failure due to:"+exp.getMessage());
            configlog.log(Level.WARNING,"Exception while resuming a configuration...",exp);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        finally{
            SecurityOneLineLogger.log("Configuration", "Resume", oneLineLogData, Level.INFO);
        }
        hashtable.put("status", message);
        return hashtable;
    }
    
    /**
     * Reports expired when the collection's active period has an END_TIME that is set and falls
     * before the cutoff below, and valid otherwise, including when the collection has no active
     * period row.
     */
    public Hashtable checkForExpiry(Long collectionID) throws DCAPIException {	
        Hashtable hashtable = new Hashtable();
        String message = "valid";
        try { 
            configlog.log(Level.INFO,"Configuration Details :: Checking expiry details for the collection id :: "+collectionID);	
            DataObject collnActivePeriod = CollectionUtilCore.getCollnActivePeriod(collectionID);
            if(!collnActivePeriod.isEmpty()){
                Long endTime = (Long) collnActivePeriod.getFirstValue("CollnActivePeriod", "END_TIME");
                // An END_TIME of -1 counts as having no end. The cutoff is the current millisecond
                // time plus 10800000, divided by 1000 with integer division. For example, at
                // 1,700,000,000,000 ms the cutoff is 1,700,010,800, so an END_TIME of
                // 1,700,005,000 counts as expired even though it is later than the current
                // 1,700,000,000 seconds.
                if(endTime != -1L && endTime < (System.currentTimeMillis()+10800000)/1000){
                    message = "expired";
                }   
            }
        }
        catch(Exception exp){
            configlog.log(Level.WARNING,"Exception while checking config expiry status...",exp);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        hashtable.put("status", message);
        return hashtable;
    }
    
    /**
     * Deploys a collection only when its status is 1 or 15. It sets the patch, software and
     * misconfiguration flags for handler request 5, bumps the collection and target versions, and
     * may schedule config-alert emails. Other statuses return valid with no action.
     */
    public Hashtable deployConfig(Long collectionID, Long customerId, DCUser dcUser, Map configFieldMap) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        String message = "valid";
        try {
            configlog.log(Level.INFO,"Configuration Details :: Checking expiry details for the collection id :: "+collectionID);
            DataObject dataObject = CollectionUtilCore.getCollection(collectionID);
            if( dataObject.isEmpty()) {
                configlog.log(Level.WARNING,"No Such Collection / Configuration data in DB...");
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
            }
            
            int status = CollectionUtilCore.getCollectionStatus(collectionID);
            // Any status other than 1 or 15 falls through to the put at the end, so the caller
            // gets status valid and no error.
            if(status == 1 || status == 15)            
            {
                Properties props = new Properties();
                props.put("collectionId", collectionID); 
                props.put("userName", dcUser.getName());
                boolean isPatchConfig = PatchUtil.getInstance().isPatchConfig(collectionID);
                props.put("isPatchConfig", isPatchConfig);
                boolean isSWConfig = SWConfigHandler.getInstance().isSWConfig(collectionID);
                props.put("isSWConfig", isSWConfig);
                if(isPatchConfig) {
                    boolean forceDownload = false;
                    // forceDownload is read only for patch configs and only when the caller sent
                    // it. The value must be a Boolean or the cast throws. Non-patch configs ignore
                    // the key.
                    if(configFieldMap != null && configFieldMap.containsKey("forceDownload")){
                        forceDownload = (boolean)configFieldMap.get("forceDownload");
                        props.put("forceDownload", forceDownload);
                    }
                } 
                // Collection and target versions are updated before the deploy request is handled,
                // and both calls pass false for their flags.
                ConfigHandler.getInstance().updateCollectionVersion(collectionID, Boolean.FALSE);
                ConfigHandler.getInstance().updateTargetVersion(collectionID, Boolean.FALSE, Boolean.FALSE);
                ConfigRequestHandler crh = new ConfigRequestHandler();
                boolean isMCConfig = MCUtil.getInstance().isMCConfig(collectionID);
                props.put("isMisconfiguration", isMCConfig);
                props = crh.handleRequest(5, props);
                String collectionName = props.getProperty("collectionName");
                message = "Deployed success";
                hashtable.put("collectionName", collectionName);
                

                // A scheduler is added only when a config-alert email address exists and both the
                // period and the enabled days are positive. For example, a period of 6 with 0 days
                // schedules nothing.
                AlertsUtil alertUtil = new AlertsUtil();
                String emailAddr = alertUtil.getAlertEmailAddress("config-alert", collectionID);
                if (emailAddr != null && !emailAddr.isEmpty()) {
                    int periodicTime = alertUtil.getAlertDurTime(collectionID, "config-alert");
                    int emailDays = alertUtil.getAlertEmailEnabledDays("config-alert", collectionID);
                    Long userId = dcUser.getUserID();
                    String userName = DMUserHandler.getDCUser(userId);
                    if (periodicTime > 0 && emailDays > 0) {
                        SchedulerUtil schUtil = new SchedulerUtil();
                        schUtil.addNotificationScheduler("config-alert", collectionID, periodicTime, emailDays, emailAddr, customerId, userId, userName);
                        configlog.log(Level.INFO,"Alert scheduler has been created for collection id " + collectionID + " to execute every " + periodicTime + " hrs for " + emailDays + " days.");
                    }
                }
            }
        }
      
        catch(Exception exp){
            // Every failure, including the missing-collection exception thrown above, is logged
            // and rethrown as CONFIG_INTERNAL_ERROR.
            configlog.log(Level.WARNING,"Exception while deploying a draft configuration...",exp);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        hashtable.put("status", message);
        return hashtable;
    }

    /**
     * Passes the device map and customer straight to the USB helper and returns its map. Any
     * exception is logged and becomes INTERNAL_ERROR.
     */
    public HashMap addOrUpdateUsbExcludeDevices(Map exDeviceMap,Long customerId) throws DCAPIException { 
        try {
            return secUsbCfgUtil.addOrUpdateUSBExcludeDevices(exDeviceMap, customerId);
        } catch (Exception ex) {
            configlog.log(Level.WARNING, "Exception while adding exclude Device Details...", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }        
    }

    
    /**
     * Returns the customer's user-defined template ids grouped by config id, as boxed Integer keys
     * mapped to ArrayLists of Long. The query comes from getTemplateIDListQuery and runs on a
     * connection taken from RelationalAPI.
     */
    public Hashtable getTemplateIDList(Long customerID) throws Exception {

        Hashtable templateDetails = null;
        SelectQuery selectQuery = null;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            templateDetails = new Hashtable();
            selectQuery = getTemplateIDListQuery(customerID);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery,
                    connection);
            if (dataSet != null) {
                while (dataSet.next()) {
                    long templateID = (long) dataSet.getValue("TEMPLATE_ID");
                    int configID = (int) dataSet.getValue("CONFIG_ID");
                    // Each config id's list is created the first time that id is seen. For
                    // example, rows (10,151), (11,151) and (12,124) give {151=[10,11], 124=[12]}.
                    if (templateDetails.get(configID) == null) {
                        templateDetails.put(configID, new ArrayList<Long>());
                    }
                    ((ArrayList) templateDetails.get(configID))
                            .add(templateID);
                }
            }
            // The data set is closed only on the normal path, while the connection is closed in
            // finally on both paths.
            dataSet.close();
        }
        catch (Exception ex) {
            configlog
                    .log(Level.WARNING,
                            "Exception while getting config templates list",
                            ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        finally {
            // If closing the connection fails, a SyMException is thrown from finally. It replaces
            // any DCAPIException already thrown by the catch above.
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            }
            catch (SQLException ex) {
                configlog
                        .log(
                                Level.SEVERE,
                                "Exception while closing the connection in getTemplateIDList()!",
                                ex);
                throw new SyMException(1001,
                        "Exception while getting config templates list", ex);
            }
        }
        return templateDetails;
    }

    /**
     * Builds the query that joins templates to their collections, customers and latest config
     * data. It selects template, collection, config data, config and customer ids for the given
     * customer.
     */
    public SelectQuery getTemplateIDListQuery(Long customerID) throws Exception {
        SelectQuery selectQuery = null;
        selectQuery = new SelectQueryImpl(new Table("DCTemplate"));
        // DCTemplate Join CollectionTemplate
        selectQuery.addJoin(new Join("DCTemplate", "CollectionTemplate",
                new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" },
                Join.INNER_JOIN));
        // CollectionTemplate Join Collection
        selectQuery.addJoin(new Join("CollectionTemplate", "Collection",
                new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Collection", "CollnToCustomerRel",
                new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
        // This subquery groups CfgDataToCollection by collection and keeps the highest
        // CONFIG_DATA_ID that also exists in ConfigData. Each collection therefore gives one row.
        // For example, a collection linked to config data 20 and 23 contributes only 23's
        // CONFIG_ID.
        SelectQuery subSQ = new SelectQueryImpl(new Table(
                "CfgDataToCollection", "CfgDataToCollection"));
        subSQ.addSelectColumn(Column.getColumn("CfgDataToCollection",
                "COLLECTION_ID"));
        Column column_config_data = Column.getColumn("CfgDataToCollection",
                "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
        column_config_data.setColumnAlias("CONFIG_DATA_ID");
        subSQ.addSelectColumn(column_config_data);
        subSQ.addJoin(new Join("CfgDataToCollection", "ConfigData",
                new String[] { "CONFIG_DATA_ID" },
                new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
        List list = new ArrayList();
        Column groupByCol = Column.getColumn("CfgDataToCollection",
                "COLLECTION_ID");
        list.add(groupByCol);
        GroupByClause groupBy = new GroupByClause(list);
        subSQ.setGroupByClause(groupBy);
        // The derived table reuses the name CfgDataToCollection. The outer query joins Collection
        // to it, and it to ConfigData, to reach CONFIG_ID.
        DerivedTable dtab = new DerivedTable("CfgDataToCollection", subSQ);
        selectQuery.addJoin(new Join(new Table("Collection"), dtab,
                new String[] { "COLLECTION_ID" },
                new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join(dtab, new Table("ConfigData"),
                new String[] { "CONFIG_DATA_ID" },
                new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("DCTemplate", "TEMPLATE_ID"));
        selectQuery.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
        selectQuery.addSelectColumn(new Column("ConfigData", "CONFIG_DATA_ID"));
        selectQuery.addSelectColumn(new Column("ConfigData", "CONFIG_ID"));
        selectQuery.addSelectColumn(new Column("CollnToCustomerRel",
                "CUSTOMER_ID"));
        selectQuery.addSelectColumn(new Column("CollnToCustomerRel",
                "COLLECTION_ID"));
        // user defined templates of the given customer only
        Criteria criteria = new Criteria(new Column("DCTemplate",
                "TEMPLATE_SOURCE"), Integer.valueOf(1),
                0);
        criteria = criteria.and(new Criteria(new Column("CollnToCustomerRel",
                "CUSTOMER_ID"), customerID, 0));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
    /**
     * Adds deploymentType and deploymentPolicyId to the given map, changing it in place and
     * returning it, but only for the seven patch and installer config names taken from the first
     * configDetails entry. Any other config name returns the map unchanged.
     */
    public static Hashtable getDeploymentSettings(Hashtable configFieldMap, Long collectionId){
        ArrayList configDetails = (ArrayList) configFieldMap.get("configDetails");
         HashMap configDetail = (HashMap) configDetails.get(0);
         String configName = (String) configDetail.get("configName");
        if(configName.equalsIgnoreCase("PATCH_UNINSTALL") || configName.equalsIgnoreCase("PATCH_INSTALL") || configName.equalsIgnoreCase("MAC_PATCH_INSTALL") || configName.equalsIgnoreCase("LINUX_PATCH_INSTALL") ||configName.equalsIgnoreCase("WINDOWS_INSTALLER") || configName.equalsIgnoreCase("MAC_INSTALLER") || configName.equalsIgnoreCase("LINUX_INSTALLER")){
            int deploymentType = CollectionUtil.getDeploymentTypeForCollectionId(collectionId);
            configFieldMap.put("deploymentType", deploymentType);
            // A deployment type of 1 gets a policy id of -1L. Any other type gets the collection's
            // template id. For example, type 2 with template 88 stores deploymentPolicyId 88.
            if(deploymentType != 1)
            {
                Long templateId = CollectionUtil.getTemplateIdForCollectionId(collectionId);
                configFieldMap.put("deploymentPolicyId", templateId);
            }
            else{
                configFieldMap.put("deploymentPolicyId", -1L);
            }
        }
        return configFieldMap;
    }
    
    
}
