/*
 * Builds and reads the database rows behind patch and configuration deployments. It turns a
 * submitted deployment form into the collection, config-data and target properties handed on for
 * deployment, and fills caller-supplied request maps with sync, deadline, template, delay and
 * application details for display. constructConfigProps is the main path: for test-group config
 * IDs it calls updateConfigDOForTestGroup, which calls the private row builders, and these add
 * task, update, severity, application and delay rows to that one config DataObject without
 * persisting it. Other methods query through SyMUtil.getPersistence() to check template liveness,
 * task and template existence, and whether custom groups are in scope for a login. The last group
 * of methods prunes test-group collection targets that are no longer members of their mapped
 * custom groups.
 */
package com.me.dc.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.model.OldDeploymentSettings;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.deployment.common.DeploymentUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class DeploymentUtils {
	private static final Logger logger = Logger.getLogger("DeploymentUtilsLogger");
	ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
    /**
     * Maps severity names to the severity IDs 0 to 4 written into APDTaskToSeverity rows by
     * populateTaskToUpdatesAndSeveritiesTable. Each instance builds its own copy in the
     * constructor.
     */
    HashMap<String, Integer> severties = new HashMap<>();

    /**
     * The constructor is private, so getInstance is the only way in; it fills severties before any
     * caller can use it.
     */
    private DeploymentUtils() {
        severties.put("Unrated", 0);
        severties.put("Low", 1);
        severties.put("Moderate", 2);
        severties.put("Important", 3);
        severties.put("Critical", 4);
    }

    /**
     * Returns a fresh instance on every call rather than a shared one, so no state carries over
     * between callers. Each call rebuilds the severties map.
     */
    public static DeploymentUtils getInstance() {
		return new DeploymentUtils();
	}

    /**
     * Puts the last vulnerability DB sync's type (as an I18N message), start time, initiator and
     * the per-process remarks into the request map. Any exception is printed and swallowed, so
     * keys put before the failure stay in the request and later ones are missing.
     */
    public void setupdateDBParamsinRequest(HashMap request) {
        try {
            String recent_db_sync_type = SyMUtil.getSyMParameter("recent_db_sync_type");
            String recent_db_sync_start_time = SyMUtil.getSyMParameter("recent_db_sync_start_time");
            String recent_db_sync_done_by = SyMUtil.getSyMParameter("recent_db_sync_done_by");
            request.put("syncType", I18N.getMsg(recent_db_sync_type, new Object[0]));
            // The stored start time is a millisecond value. It is formatted only when present,
            // otherwise syncTime is null; a non-numeric value throws NumberFormatException, which
            // ends the method through the catch below.
            request.put("syncTime", recent_db_sync_start_time!=null ? com.me.devicemanagement.framework.server.util.Utils.getEventTime(Long.parseLong(recent_db_sync_start_time)) : null);
            request.put("syncBy", recent_db_sync_done_by);
            PatchUtil.getInstance();
            LinkedHashMap updateHash = PatchUtil.getVulDBRemarksHash();
            Iterator it = updateHash.entrySet().iterator();
            List vulDBRemarks = new ArrayList();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                
                String value = (String) entry.getValue();
                // The key is translated before the comparison, so the "Sync Status" test runs
                // against the I18N text returned by getI18NedKey, ignoring case.
                key = PatchUtil.getInstance().getI18NedKey(key);
                Hashtable updateData = new Hashtable();
                // Every remark except the sync status becomes a {process, status} Hashtable in the
                // list; the sync status entry goes to its own key instead.
                if(!key.equalsIgnoreCase("Sync Status")){
                    updateData.put("process", key);
                    updateData.put("status", value);
                    vulDBRemarks.add(updateData);
                } else {
                    request.put("sync_status", value);
                }
            }
            // The list keeps the iteration order of the LinkedHashMap returned by
            // getVulDBRemarksHash.
            request.put("vulDBRemarks", vulDBRemarks);
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    } 

    /**
     * Turns the deployment form map into the Properties consumed for deployment: the collection
     * DataObject, a list of config DataObject pairs, the target filter DataObjects and flags
     * describing the config kind. The status comes from the form's "state" action and is also what
     * createCollectionDO and createConfigDataDO receive. The form map itself may be changed: a
     * missing customerId can be filled in for MSP API calls.
     */
    public Properties constructConfigProps(HashMap multipleConfigForm, boolean modify) throws DataAccessException, SyMException, Exception {
        String state = (String) multipleConfigForm.get("state");
        int status = SYMConfigUtil.getStatusFromAction(state);
        ConfigCollection configColl = new ConfigCollection();
        ConfigDeployService cnfDepService = new ConfigDeployService();
        logger.log(Level.INFO, "Configuration Details :: IS Modified Collection :: " + modify);
        String currentConfigName = (String) multipleConfigForm.get("currentConfig");
        String targetString = "";
        // targetData may arrive as a LinkedHashMap, a String or a JSONObject, and each is reduced
        // to a JSON string; any other type, or a missing value, leaves targetString empty.
        if (multipleConfigForm.get("targetData") instanceof LinkedHashMap) {
            LinkedHashMap targetMap = (LinkedHashMap) multipleConfigForm.get("targetData");
            targetString = new JSONObject((Map) targetMap).toString();
        }
        else if (multipleConfigForm.get("targetData") instanceof String) {
            targetString = (String) multipleConfigForm.get("targetData");
        }
        else if (multipleConfigForm.get("targetData") instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) multipleConfigForm.get("targetData");
            targetString = jsonObject.toString();
        }
        // isRepwindowEnabled is copied only when present and non-null, so the ConfigCollection
        // default holds otherwise. isConfigCollection and enableRetry below check only for the
        // key, so a key mapped to null copies null into the field.
        if (multipleConfigForm.containsKey("isRepwindowEnabled") && multipleConfigForm.get("isRepwindowEnabled") != null) {
            configColl.isRepwindowEnabled = (Boolean) multipleConfigForm.get("isRepwindowEnabled");
        }
        configColl.targetData = targetString;
        configColl.description = (String) multipleConfigForm.get("description");
        configColl.configType = (String) multipleConfigForm.get("configType");
        configColl.label = (String) multipleConfigForm.get("label");
        // These casts require the form's exact types: customerId must be a Long and platformId an
        // Integer, or a ClassCastException leaves the method.
        configColl.customerId = (Long) multipleConfigForm.get("customerId");
        configColl.platform = (Integer) multipleConfigForm.get("platformId");
        if (multipleConfigForm.containsKey("isConfigCollection")) {
            configColl.isConfigCollection = (Boolean) multipleConfigForm.get("isConfigCollection");
        }
        if (multipleConfigForm.containsKey("enableRetry")) {
            configColl.enableRetry = (Boolean) multipleConfigForm.get("enableRetry");
        }
        // The config ID picked here drives every branch below: 151, 153, 401 and 800 are the patch
        // IDs, 154, 454 and 854 the test-group IDs, and anything else gets only the default flags.
        int currentConfigID = SYMConfigUtil.getConfigID(currentConfigName);
        String configType = (String) multipleConfigForm.get("configType");
        String patchStr = (String) multipleConfigForm.get("patchStr");
        logger.log(Level.INFO, "patchStr in ConfigurationAction before adding data : " + patchStr);
        // Patch configs without any patches are saved as incomplete
        if ((currentConfigID == 151 || currentConfigID == 153 || currentConfigID == 401 || currentConfigID == 800) && (patchStr == null || patchStr.equals(""))) {
            status = 9;
            logger.log(Level.INFO, currentConfigID + " Deployment Started for Below Patches :: " + patchStr);
            logger.log(Level.INFO, "Status is set to incomplete for patch config: " + patchStr);
        }
        // When no customer is given, the customer is taken from the thread's
        // CustomerInfoThreadLocal, but only on an MSP setup and when fromAPI is the string "true".
        // This runs before createCollectionDO, so the collection DO is built with the filled-in
        // customer.
        if (multipleConfigForm.get("customerId") == null) {
            Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            if (isMSP && multipleConfigForm.get("fromAPI") != null && multipleConfigForm.get("fromAPI").equals("true")) {
                Long customerID = Long.parseLong(CustomerInfoThreadLocal.getCustomerId());
                multipleConfigForm.put("customerId", customerID);
                configColl.customerId = customerID;
            }
        }
        ConfigCollectionUtil cfgutil = ConfigCollectionUtil.getInstance();
        DataObject collectionDO = cfgutil.createCollectionDO(configColl, status);
        Properties configProps = new Properties();
        configProps.put("status", status);
        configProps.put("configType", configType);
        configProps.put("multipleConfig", multipleConfigForm);
        configProps.put("configId", currentConfigID);
        configProps.put("configName", currentConfigName);
        List configDOList = new ArrayList();
        // The config DataObject is built before the test-group rows are added to it, because
        // updateConfigDOForTestGroup reads its ConfigData row for CONFIG_ID, LABEL and
        // CONFIG_DATA_ID.
        DataObject configDO = ConfigCollectionUtil.createConfigDataDO(configColl, currentConfigID, status);
        if (currentConfigID == 154 || currentConfigID == 454 || currentConfigID==854) {
            this.updateConfigDOForTestGroup(multipleConfigForm, configDO);
        }
        // Each configDOList entry is a two-element array pairing a config DataObject with the
        // integer 0; only one entry is ever added here.
        Object[] configObj = new Object[2];
        configObj[0] = configDO;
        configObj[1] = 0;
        configDOList.add(configObj);
        // loginID must be a Long in the form; it is passed with the collection to build the target
        // filter DataObjects.
        List filterDOList = ConfigCollectionUtil.addTargetData(configColl, (Long) multipleConfigForm.get("loginID"));
        // Every kind flag starts false so that consumers always find the key; the branches below
        // switch on only the ones that apply.
        Properties collProps = new Properties();
        collProps.put("isModified", modify);
        collProps.put("actionToPerform", status);
        collProps.put("containsCustomScriptConfig", false);
        collProps.put("isPatchConfig", false);
        collProps.put("isPatchUninstallConfig", false);
        collProps.put("isSPConfig", false);
        collProps.put("isSWConfig", false);
        collProps.put("isUSBConfig", false);
        collProps.put("isTargetBasedConfig", false);
        collProps.put("isFileFolderConfig", false);
        collProps.put("isOSXConfig", false);
        collProps.put("isWirelessConfig", false);
        collProps.put("CONFIG_TYPE", configType);
        collProps.put("CONFIG_ID", currentConfigID);
        // On modify, the previous deployment settings are loaded into configColl and their
        // properties are merged with putAll. This runs after the defaults, so any key they share
        // with the defaults is overwritten by the old settings.
        if (modify) {
            cnfDepService.setOldPatchConfigCollection(configColl,multipleConfigForm);
            OldDeploymentSettings oldPatchConfigCollObj = configColl.oldDeploymentSettingsObj;
            collProps.putAll(oldPatchConfigCollObj.oldDeploymentSettingsProps());
        }
        // Patch install configs (151, 401, 800) get operationType 6 and uninstall (153) gets
        // operationType 800. For all four, the CollectionStatus row of the collection DO is set to
        // STATUS 13 and marked updated; this presumes createCollectionDO produced that row.
        if (currentConfigID == 151 || currentConfigID == 401 || currentConfigID == 153 || currentConfigID == 800) {
            if (currentConfigID == 151 || currentConfigID == 401 || currentConfigID == 800) {
                collProps.put("isPatchConfig", true);
                collProps.put("operationType", 6);
            }
            else if (currentConfigID == 153) {
                collProps.put("isPatchUninstallConfig", true);
                collProps.put("operationType", 800);
            }
            Row collStatusRow = collectionDO.getFirstRow("CollectionStatus");
            collStatusRow.set("STATUS", 13);
            collectionDO.updateRow(collStatusRow);
        }
        else if (currentConfigID == 154 || currentConfigID == 454 || currentConfigID==854) {
            collProps.put("isTestGroupDeployment", true);
            collProps.put("templateId", multipleConfigForm.get("templateId"));
            collProps.put("excludeServer", 1);
            collProps.put("showProgress", 0);
            collProps.put("skipCollection", 0);
        }
        collProps.put("collectionDO", collectionDO);
        collProps.put("configDOList", configDOList);
        collProps.put("filterDOList", filterDOList);
        collProps.put("userID", multipleConfigForm.get("userID"));
        collProps.put("userName", multipleConfigForm.get("loginUserName"));
        // A request marked fromSDP as the string "true" replaces the form's user ID and name with
        // the SDP-SYSTEM-USER account, after the form values have been put.
        if (multipleConfigForm.get("fromSDP") != null && multipleConfigForm.get("fromSDP").equals("true")) {
            collProps.put("userID", DCCoreUserHandler.getUserID("SDP-SYSTEM-USER"));
            collProps.put("userName", "SDP-SYSTEM-USER");
        }
        return collProps;
    }

    /**
     * Instance wrapper that asks getDeadlineDetails for the deadline-time variant rather than
     * preferred days.
     */
    public HashMap getConfigDeadlineDetails(Long collectionId) {
        return getDeadlineDetails(collectionId, false);
    }

    /**
     * Returns an empty map when the collection has no DeadlineForDeployment row or the query
     * fails. Otherwise it holds enableDeadline true, the force-reboot option, and either
     * preferredDays (isAPDCollection true) or the DEADLINE_TIME string. Only one row is read, even
     * if several match the collection.
     */
    public static HashMap getDeadlineDetails(Long collectionId, Boolean isAPDCollection) {
        HashMap deadlineSettings = new HashMap();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeadlineForDeployment"));
            selectQuery.addSelectColumn(Column.getColumn("DeadlineForDeployment", "*"));
            Criteria crit = new Criteria(Column.getColumn("DeadlineForDeployment", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
            selectQuery.setCriteria(crit);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                deadlineSettings.put("enableDeadline", true);
                Row r = dataObject.getRow("DeadlineForDeployment");
                if (isAPDCollection) {
                    deadlineSettings.put("preferredDays", r.get("DEADLINE_PREFERRED_DAYS"));
                }
                else {
                    String deadlineTime = (String)r.get("DEADLINE_TIME");
                    deadlineSettings.put("deadlineTime", deadlineTime);
                }
                deadlineSettings.put("forceRebootOption", r.get("FORCE_REBOOT_OPTION"));
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return deadlineSettings;
    }
    
    /**
     * Adds the test-group task rows to configDO: a TaskDetails row when the form has no taskId,
     * the update, severity, application and delay rows, and a ConfigDataToTask row linking the
     * config data to the task. Nothing is persisted here. Only DataAccessException is caught and
     * logged; other exceptions such as a failed cast propagate to constructConfigProps.
     */
    private void updateConfigDOForTestGroup(HashMap multipleConfigForm, DataObject configDO) {
        try {
            Row cfgData = configDO.getFirstRow("ConfigData");
            // The platform number is 1 by default and becomes 2 for config 454 or 3 for config
            // 854; it is only used in the generated task name.
            int platformId = 1;
            int type = (Integer)cfgData.get("CONFIG_ID");
            if(type == 454) {
                platformId = 2;
            } else if(type==854) {
                platformId = 3;
            }
            Object taskId = null;
            if (multipleConfigForm.get("taskId") != null) {
                taskId = multipleConfigForm.get("taskId");
            }
            if (taskId == null) {
                Row taskDetailsRow = new Row("TaskDetails");
                // For example, label "Pilot" with config 454 gives the task name
                // "TestGroup_Pilot_2".
                String taskName = "TestGroup_" + cfgData.get("LABEL") + "_" + platformId;              
                taskDetailsRow.set("TASKNAME", taskName);              
                taskDetailsRow.set("TYPE", 600);
                taskDetailsRow.set("OWNER", "DC-SYSTEM-USER");
                Long time = System.currentTimeMillis();
                taskDetailsRow.set("CREATIONTIME", time);
                taskDetailsRow.set("STARTTIME", time);
                taskDetailsRow.set("STATUS", "SCHEDULED");
                configDO.addRow(taskDetailsRow);
                // TASK_ID is read back from the row after it is added to configDO, so the rows
                // below refer to the same task row.
                taskId = taskDetailsRow.get("TASK_ID");
            }
            if (taskId != null) {
                // Update, severity and application rows are written only when the form carries
                // updateToSeveritiesMap. osAppType and tpAppType must then be non-null Integers,
                // and the selected lists must be non-null whenever their filter type is non-zero,
                // because addToTaskApplications unboxes and iterates them.
                if(multipleConfigForm.get("updateToSeveritiesMap") != null) {
                    this.populateTaskToUpdatesAndSeveritiesTable(taskId, (HashMap<Integer, List<Integer>>)multipleConfigForm.get("updateToSeveritiesMap"), configDO);
                    Integer osAppType = (Integer)multipleConfigForm.get("osAppType");
                    Integer tpAppType = (Integer)multipleConfigForm.get("tpAppType");
                    List<Integer> selectedOSApplications = (List<Integer>)multipleConfigForm.get("selectedOSApplications");
                    List<Integer> selectedTPApplications = (List<Integer>)multipleConfigForm.get("selectedTPApplications");
                    // App type 0 holds the OS application filter and app type 1 the third-party
                    // filter, matching the types read back by populateOSAndTPApplications.
                    this.addToTaskApplications(taskId, 0, osAppType, selectedOSApplications, configDO);
                    this.addToTaskApplications(taskId, 1, tpAppType, selectedTPApplications, configDO);
                }
                // The delay row is added only when deployPatchesAfter is present, so a test group
                // without it has no APDTaskToDays row.
                if(multipleConfigForm.get("deployPatchesAfter")!=null)
                {
                    this.populateTaskToDays(taskId, (Integer)multipleConfigForm.getOrDefault("deployPatchesAfter", 0), configDO);                    
                }
                Row confRow = new Row("ConfigDataToTask");
                confRow.set("CONFIG_DATA_ID", cfgData.get("CONFIG_DATA_ID"));
                confRow.set("TASK_ID", taskId);
                configDO.addRow(confRow);
            }
        }
        catch (DataAccessException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Looks up the user's default deployment template for the customer and returns its ID, or -1
     * when none is found or the template is no longer alive. Any query error is printed and
     * treated as not found.
     */
    public Long getDefaultTemplateId(Long customerId,Long userId,DCUser dcUser){
            Long defalutTempId=new Long(-1);

            try{
                Persistence persistence=SyMUtil.getPersistence();
                SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("UserToDefaultDeployTemplateRel"));
                Criteria crit=new Criteria(Column.getColumn("UserToDefaultDeployTemplateRel","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);//NO I18N
                Criteria crit1=new Criteria(Column.getColumn("UserToDefaultDeployTemplateRel","DC_USER_ID"),userId,QueryConstants.EQUAL);//NO I18N
                crit=crit.and(crit1);
                // A user without Common_Write who has RESTRICT_USER_TASKS may only see a default
                // template that is linked in UserToDeployTemplateRel to them or to DC-SYSTEM-USER.
                // The inner join drops every other template.
                if(!dcUser.isUserInRole("Common_Write") && dcUser.isUserInRole("RESTRICT_USER_TASKS")){
                    Join join = new Join("UserToDefaultDeployTemplateRel", "UserToDeployTemplateRel", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN);//No I18N                
                    selectQuery.addJoin(join);
                    
                    Long[] userIds=new Long[2];
                    Long sysUserID = DCCoreUserHandler.getUserID("DC-SYSTEM-USER");
                    userIds[0]=userId;
                    userIds[1]=sysUserID;
                    
                    Criteria crit2=new Criteria(Column.getColumn("UserToDeployTemplateRel", "DC_USER_ID"),userIds,QueryConstants.IN);//IN
                    crit=crit.and(crit2);
                }
                selectQuery.setCriteria(crit);
                selectQuery.addSelectColumn(new Column("UserToDefaultDeployTemplateRel","*"));//NO I18N
                DataObject templateDetailsDO=persistence.get(selectQuery);
                // When several rows match, getRow takes the first one.
                if(!templateDetailsDO.isEmpty()){
                    Row templateRow= templateDetailsDO.getRow("UserToDefaultDeployTemplateRel");
                    defalutTempId=(Long)templateRow.get("TEMPLATE_ID");
                }
            }catch(Exception ee){
                ee.printStackTrace();
            }
            // The liveness check also runs for -1. When it finds no rows for -1 it returns true,
            // so -1 is still what comes back.
            if(isTemplateAlive(defalutTempId)){
                return defalutTempId;
            }
        return -1L;
    }

    /**
     * A template counts as alive unless some UserToDeployTemplateRel row for it has
     * IS_TEMPLATE_ALIVE false. A template with no rows at all, or a failed query, also yields
     * true.
     */
    private boolean isTemplateAlive(Long tempId){
            boolean isTemplateAlive=true;
            try{
                Criteria crit=new Criteria(Column.getColumn("UserToDeployTemplateRel","TEMPLATE_ID"),tempId,QueryConstants.EQUAL);//NO I18N
                Criteria aliveCrit = new Criteria(Column.getColumn("UserToDeployTemplateRel","IS_TEMPLATE_ALIVE"),false,QueryConstants.EQUAL);//NO I18N           
                DataObject userToTemplateDO=SyMUtil.getPersistence().get("UserToDeployTemplateRel",crit.and(aliveCrit));//NO I18N
                if(!userToTemplateDO.isEmpty()){
                    isTemplateAlive=false;
                }
            }catch(Exception ee){
                ee.printStackTrace();
            }
            return isTemplateAlive;
    }
    
      /**
       * Returns the FIRST_NAME of the user recorded as LAST_MODIFIED_BY for the task. It returns
       * "--" when the task has no such row or the name is null or empty. The inner join means a
       * LAST_MODIFIED_BY without a matching AaaUser row also gives "--".
       */
      public String lastModifiedBy(Long taskID) throws DataAccessException
      {
      String modifiedBy = "--";//No i18n
      SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToUserRel")); //No i18n
      Join j = new Join("TaskToUserRel","AaaUser",new String[]{"LAST_MODIFIED_BY"},new String[]{"USER_ID"},Join.INNER_JOIN); //No I18n
      sq.addJoin(j);
      sq.setCriteria(new Criteria(Column.getColumn("TaskToUserRel","TASK_ID"),taskID, QueryConstants.EQUAL)); //No i18n
  
      sq.addSelectColumn(Column.getColumn("TaskToUserRel","TASK_ID")); //No i18n
      sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID")); //No i18n
      sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME")); //No i18n
  
      DataObject dobj = SyMUtil.getPersistence().get(sq);
      if(!dobj.isEmpty())
      {
        Row r = dobj.getFirstRow("AaaUser"); //No I18N
        String lastModifiedBy = (String)r.get("FIRST_NAME");          //No i18n
        if(lastModifiedBy != null && !lastModifiedBy.equals("")){
        modifiedBy = lastModifiedBy;
        }
      }
      return modifiedBy;
      }
    
    /**
     * Puts the task's delay into the request: delayDuration and delayDeploymentType from the first
     * APDTaskToDays row, whatever its DATE_TYPE. With no row, delayDuration is -1 and
     * delayDeploymentType is not put at all.
     */
    public void populateDeploymentCriteria(HashMap request, Long taskID) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("APDTaskToDays", "TASK_ID"), taskID, QueryConstants.EQUAL);
        DataObject dataObject = SyMUtil.getPersistence().get("APDTaskToDays", crit);
        if (!dataObject.isEmpty()) {
            Row r = (Row)dataObject.getRows("APDTaskToDays").next();
            Integer days = (Integer)r.get("DAYS");
            Integer dateType = (Integer)r.get("DATE_TYPE");
            request.put("delayDuration", days);
            request.put("delayDeploymentType", dateType);
        }
        else {
            request.put("delayDuration", -1);
        }
    }

    /**
     * Puts deploymentType, templateId and templateName for the collection into the request. A
     * collection without a CollnToDeploymentType row is treated as type 0. Type 1 never looks up a
     * template and reports templateId -1 and templateName "--"; other types report the mapped
     * template, or the same -1 and "--" when no mapping exists.
     */
    public void addDeploymentSettingsData(HashMap request, Long collectionId) {
        try {
            DataObject deployTypeDo = getCollectionToDeployTypeDO(collectionId);
            int deployType = 0;
            Long templateId = -1L;
            if (!deployTypeDo.isEmpty()) {
                // DEPLOYMENT_TYPE is parsed through its string form, so it works whatever numeric
                // type the column returns.
                deployType = Integer.parseInt(deployTypeDo.getRow("CollnToDeploymentType").get("DEPLOYMENT_TYPE").toString());
                request.put("deploymentType", deployType);
            }
            else {
                logger.log(Level.INFO, "Deployment Type Not available - setting Default 0");
                request.put("deploymentType", 0);
            }
            if (deployType != 1) {
                DataObject taskToTemplateDO = DeploymentTemplateHandler.getCollectionToTemplateDO(collectionId);
                if (!taskToTemplateDO.isEmpty()) {
                    Row taskToTemplateRow = taskToTemplateDO.getRow("CollnToDeployTemplate");
                    templateId = (Long)taskToTemplateRow.get("TEMPLATE_ID");
                    String tempName = DeploymentTemplateHandler.getTemplateName(templateId);
                    request.put("templateId", templateId);
                    request.put("templateName", tempName);
                }
                else {
                    logger.log(Level.INFO, "setting default DeploymentSettings for Deploy/Deploy&Publish case -- this is should not happen");
                    request.put("templateId", templateId);
                    request.put("templateName", "--");
                }
            }
            else {
                logger.log(Level.INFO, "setting default DeploymentSettings for Publish only");
                request.put("templateId", templateId);
                request.put("templateName", "--");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "exception at addDeploymentSettingsData method", e);
        }
    }
    
    /**
     * Upsert on CollnToDeploymentType: it inserts a new row with the collection ID when none
     * exists, otherwise it changes only the type and DB_UPDATED_TIME of the existing row. Errors
     * are logged, not thrown, so callers cannot tell whether the write happened.
     */
    public void addOrUpdateCollnToDeploymentType(int deploymentType, Long collectionId) {
        logger.log(Level.INFO, "enter into addOrUpdateCollnToDeploymentType method....");
        try {
            DataObject collnToTemplateDO = getCollectionToDeployTypeDO(collectionId);
            if (collnToTemplateDO.isEmpty()) {
                collnToTemplateDO = SyMUtil.getPersistence().constructDataObject();
                Row deployTemplateRow = new Row("CollnToDeploymentType");
                deployTemplateRow.set("DEPLOYMENT_TYPE", deploymentType);
                deployTemplateRow.set("COLLECTION_ID", collectionId);
                deployTemplateRow.set("DB_UPDATED_TIME",  System.currentTimeMillis());
                collnToTemplateDO.addRow(deployTemplateRow);
                SyMUtil.getPersistence().add(collnToTemplateDO);
            }
            else {
                Row deployTemplateRow = collnToTemplateDO.getRow("CollnToDeploymentType");
                deployTemplateRow.set("DEPLOYMENT_TYPE", deploymentType);
                deployTemplateRow.set("DB_UPDATED_TIME",  System.currentTimeMillis());
                collnToTemplateDO.updateRow(deployTemplateRow);
                SyMUtil.getPersistence().update(collnToTemplateDO);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "exception at addOrUpdateCollnToDeploymentType method", e);
        }
    }
    
    /**
     * Returns every CollnToDeploymentType row for the collection; an empty DataObject means no
     * type has been stored.
     */
    public static DataObject getCollectionToDeployTypeDO(Long collectionID) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("CollnToDeploymentType", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        DataObject deploySettingsDO = SyMUtil.getPersistence().get("CollnToDeploymentType", crit);
        return deploySettingsDO;
    }

    /**
     * Builds display data for the task's patch selection. Each update type is turned into a label
     * and appended to either the OS text or the third-party text, and then, for each side that has
     * something selected, the application filter type and the filtered application names are put
     * into the request. The same request map is returned. The "not applicable" message doubles as
     * the marker that a side is still empty.
     */
    public HashMap populateOSAndTPApplications(HashMap request, Long taskID) throws Exception{
            PatchConfigUtil patchConfigObj = new PatchConfigUtil();
            Integer[] patchType = PatchUtil.getInstance().getPatchTypeList(taskID);
            String osUpdatesandSeverities = I18N.getMsg("desktopcentral.common.not_applicable",new Object[0]);
            String tpSeverities = I18N.getMsg("desktopcentral.common.not_applicable",new Object[0]);
            int osAppType = 0;
            int tpAppType = 0;
            if(patchType!=null)
            {
                for (int i = 0; i < patchType.length; i++) {
                    int updateId = patchType[i];
                    String updateStr = "";
                    Boolean isMsUpdate = true;
                    // Type 0 becomes the security label, followed by its severity string in
                    // parentheses when a severity list exists. Type 1, 5, 6, 7, 10 and 11 get
                    // fixed labels. Type 2 becomes just its severity string and is counted as
                    // third-party. Any other ID leaves updateStr empty and is skipped.
                    if(updateId==0) {
                        updateStr = I18N.getMsg("dc.common.SECURITY",new Object[0]);	
                        Integer[] severity = PatchUtil.getInstance().getSeverityList(taskID,0);
                        String severityStr = "";
                        if(severity != null) 
                        {
                            severityStr = patchConfigObj.getSeverityString(severity);
                            updateStr += " (" + severityStr + ") ";
                        }
                    } else if(updateId==1) {
                        updateStr = I18N.getMsg("dc.patch.configutil.Non_Security",new Object[0]);
                    } else if(updateId==2) {
                        Integer[] severity = PatchUtil.getInstance().getSeverityList(taskID,2);
                        // When type 2 has no severity list its label stays empty, so it adds
                        // nothing to the third-party text.
                        if(severity != null) {
                            String severityStr = patchConfigObj.getSeverityString(severity);
                            updateStr = severityStr;
                        }
                        isMsUpdate = false;
                    } else if(updateId==5) {
                        updateStr = I18N.getMsg("dc.common.SERVICE_PACK",new Object[0]);
                    } else if(updateId==6) {
                        updateStr = I18N.getMsg("dc.admin.patch.Feature_Packs",new Object[0]);
                    } else if(updateId==7) {
                        updateStr = I18N.getMsg("dc.admin.patch.Rollups",new Object[0]);
                    } else if(updateId==10) {
                        updateStr = I18N.getMsg("dc.admin.patch.Optional_Updates",new Object[0]);
                    } else if(updateId==11) {
                        updateStr = I18N.getMsg("dc.admin.patch.Preview_Rollups",new Object[0]);
                    }
                    // The first label replaces the "not applicable" message and later ones are
                    // joined with ", ". For example, types 0 and 1 give "S (X) , N", where S and N
                    // are the security and non-security labels and X the severity string; the
                    // space before the comma comes from the ") " suffix.
                    if(!updateStr.equals("")) {
                        if(isMsUpdate) {
                            if(osUpdatesandSeverities.equals(I18N.getMsg("desktopcentral.common.not_applicable",new Object[0]))) {
                                osUpdatesandSeverities = updateStr;
                            } else {
                                osUpdatesandSeverities = osUpdatesandSeverities + ", "+ updateStr;
                            }
                        } else {
                            if(tpSeverities.equals(I18N.getMsg("desktopcentral.common.not_applicable",new Object[0]))) {
                                tpSeverities = updateStr;
                            } else {
                                tpSeverities = tpSeverities + ", " + updateStr;
                            }
                        }
                    }
                }
            }
            // Applications are reported only for a side that has at least one label. FILTER_TYPE 0
            // yields an empty list, and so does a task with no application rows; in that second
            // case includeOSAppType is not put.
            if(!osUpdatesandSeverities.equals(I18N.getMsg("desktopcentral.common.not_applicable",new Object[0]))) 
            {
                DataObject applicationDO = DeploymentUtil.getAPDApplicationDO(taskID, 0);
                if(!applicationDO.isEmpty()) {
                    Row appTypeRow = applicationDO.getFirstRow("APDTaskToAppTypeFilter");
                    osAppType = (Integer) appTypeRow.get("FILTER_TYPE");
                    request.put("includeOSAppType", osAppType);
                    if(osAppType != 0) {
                        Iterator it = applicationDO.getRows("APDTaskToApplications");
                        HashSet productIDs = DBUtil.getColumnValuesAsSet(it, "PRODUCT_ID");
                        request.put("osApplications", applicationNamesById(productIDs));
                    } else {
                        request.put("osApplications", new ArrayList());
                    }
                } else {
                    request.put("osApplications", new ArrayList());
                }
            } 
            else 
            {
                request.put("includeOSAppType", osAppType);
                request.put("osApplications", new ArrayList());
            }

            // Same handling as the OS side, for app type 1 and the third-party keys.
            if(!tpSeverities.equals(I18N.getMsg("desktopcentral.common.not_applicable",new Object[0]))) 
            {
                DataObject applicationDO = DeploymentUtil.getAPDApplicationDO(taskID, 1);
                if(!applicationDO.isEmpty()) {
                    Row appTypeRow = applicationDO.getFirstRow("APDTaskToAppTypeFilter");
                    tpAppType = (Integer) appTypeRow.get("FILTER_TYPE");
                    request.put("includeTPAppType", tpAppType);
                    if(tpAppType != 0) {
                        Iterator it = applicationDO.getRows("APDTaskToApplications");
                        HashSet productIDs = DBUtil.getColumnValuesAsSet(it, "PRODUCT_ID");
                        request.put("tpApplications", applicationNamesById(productIDs));
                    } else {
                        request.put("tpApplications", new ArrayList());
                    }
                } else {
                    request.put("tpApplications", new ArrayList());
                }
            } 
            else 
            {
                request.put("includeTPAppType", tpAppType);
                request.put("tpApplications", new ArrayList()); 
            }
            return request;
    }
    /**
     * Turns product IDs into {id, name} maps sorted by name in case-sensitive string order. IDs
     * whose product name is null or empty are dropped. Every element of the set must be an
     * Integer, or the cast throws.
     */
    public ArrayList applicationNamesById(HashSet productIds) throws DataAccessException {
        ArrayList < HashMap < String, Object >> applicationsList = new ArrayList<>();
        for (Object prodID : productIds) {
            HashMap<String, Object> application = new HashMap<>();
            Integer prodId = (Integer) prodID;
            String proName = EPMPatchUtil.getInstance().getProductName(prodId);
            if (proName != null && !proName.equalsIgnoreCase("")) {
                application.put("id", prodId);
                application.put("name", proName);
                applicationsList.add(application);
            }
        }
        applicationsList.sort((o11, o2) -> {
        	String name1 = (String) o11.get("name");
            String name2 = (String) o2.get("name");
            return name1.compareTo(name2);
        });
        return applicationsList;
    }
    
    /**
     * Adds APDTaskToUpdates and APDTaskToSeverity rows to dataObject from a map of update ID to
     * selected severity IDs. For types 0 and 2 it writes the update row plus one row for each of
     * the five severities, with STATUS true only for those in the list. For example, {0: [3, 4]}
     * gives update 0 and severities 0 to 4 with STATUS false, false, false, true, true. Entries
     * are visited in HashMap order, so row order is not fixed, and an exception stops the
     * remaining entries while keeping rows already added.
     */
    public void populateTaskToUpdatesAndSeveritiesTable(Object taskId, HashMap<Integer, List<Integer>> updateToSeveritiesMap,
            DataObject dataObject) {
        try {
            for (Map.Entry<Integer, List<Integer>> entry : updateToSeveritiesMap.entrySet()) {
                int updateId = entry.getKey();
                List<Integer> severityList = entry.getValue();
                // Security and third-party updates are skipped when no severity is selected
                if ((updateId == 0 || updateId == 2) && (severityList == null || severityList.isEmpty())) {
                    continue;
                }
                this.addToTaskToUpdates(taskId, updateId, dataObject);
                // Type 1 also adds an update row for ID 3 when the map has no entry for 3 of its
                // own, and only in that case writes a STATUS true severity row under update 1 for
                // each listed severity. When the map does contain 3, that entry adds its own
                // update row instead, so ID 3 is not written twice.
                if (updateId == 1 && !updateToSeveritiesMap.containsKey(3)) {
                    this.addToTaskToUpdates(taskId, 3, dataObject);
                    if (severityList != null && severityList.size() > 0) {
                        Iterator severityIdsItr = severityList.iterator();
                        while (severityIdsItr.hasNext()) {
                            Integer severityId = (Integer) severityIdsItr.next();
                            this.addToTaskToSeverities(taskId, updateId, severityId, true, dataObject);
                        }
                    }
                }
                // Every type other than 0 and 2 ends here with just its update row.
                if (updateId != 0 && updateId != 2) {
                    continue;
                }
                // severityList is non-null and non-empty here, because the first check skips types
                // 0 and 2 without severities.
                this.addToTaskToSeverities(taskId, updateId, this.severties.get("Unrated"), severityList.contains(this.severties.get("Unrated")), dataObject);
                this.addToTaskToSeverities(taskId, updateId, this.severties.get("Low"),     severityList.contains(this.severties.get("Low")), dataObject);
                this.addToTaskToSeverities(taskId, updateId, this.severties.get("Moderate"), severityList.contains(this.severties.get("Moderate")), dataObject);
                this.addToTaskToSeverities(taskId, updateId, this.severties.get("Important"), severityList.contains(this.severties.get("Important")), dataObject);
                this.addToTaskToSeverities(taskId, updateId, this.severties.get("Critical"), severityList.contains(this.severties.get("Critical")), dataObject);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "exception at populateTaskToUpdatesAndSeveritiesTable method", ex);
        }
    }
    
    /**
     * Stages one enabled update row for the task in dataObject; failures are logged and the row is
     * skipped.
     */
    private void addToTaskToUpdates(Object taskId, Integer updateId, DataObject dataObject) {
        try {
            Row updateRow = new Row("APDTaskToUpdates");
            updateRow.set("TASK_ID", taskId);
            updateRow.set("UPDATE_ID", updateId);
            updateRow.set("STATUS", Boolean.TRUE);
            dataObject.addRow(updateRow);
        }
        catch (DataAccessException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Stages one severity row for the task and update. severityStatus records whether that
     * severity was selected, so unselected severities get a false row rather than no row.
     */
    private void addToTaskToSeverities(Object taskId, Integer updateId, Integer severityId, Boolean severityStatus, DataObject dataObject) {
        try {
            Row severityRow = new Row("APDTaskToSeverity");
            severityRow.set("TASK_ID", taskId);
            severityRow.set("UPDATE_ID", updateId);
            severityRow.set("SEVERITY_ID", severityId);
            severityRow.set("STATUS", severityStatus);
            dataObject.addRow(severityRow);
        }
        catch (DataAccessException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Returns the DAYS value of the task's first APDTaskToDays row with the given DATE_TYPE. It
     * returns 0 when no row matches or the value is null, zero or negative; query errors are
     * thrown.
     */
    public Integer getAPDTaskToDays(Long taskId, Integer type) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTaskToDays"));
        selectQuery.addSelectColumn(Column.getColumn("APDTaskToDays", "TASK_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APDTaskToDays", "DAYS"));
        selectQuery.addSelectColumn(Column.getColumn("APDTaskToDays", "DATE_TYPE"));
        Criteria criteria = new Criteria(Column.getColumn("APDTaskToDays", "TASK_ID"), taskId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("APDTaskToDays", "DATE_TYPE"), type, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("APDTaskToDays");
            Integer noOfDays = (Integer)row.get("DAYS");
            return (noOfDays != null && noOfDays > 0) ? noOfDays : 0;
        }
        return 0;
    }
    
    /**
     * Stages the task's filter row for one app type and, when filterType is non-zero, one
     * APDTaskToApplications row per product ID. Each product row takes TASK_APP_ID from the filter
     * row after that row is added, so both point at the same filter. With filterType 0 the list is
     * not read, so it may be null.
     */
    private void addToTaskApplications(Object taskId, Integer appType, Integer filterType, List<Integer> applications, DataObject dataObject) {
        try {
            Row appRow = new Row("APDTaskToAppTypeFilter");
            appRow.set("TASK_ID", taskId);
            appRow.set("APP_TYPE", appType);
            appRow.set("FILTER_TYPE", filterType);
            dataObject.addRow(appRow);
            if (filterType != 0) {
                for (int productId : applications) {
                    Row appRelRow = new Row("APDTaskToApplications");
                    appRelRow.set("TASK_APP_ID", appRow.get("TASK_APP_ID"));
                    appRelRow.set("PRODUCT_ID", productId);
                    dataObject.addRow(appRelRow);
                }
            }
        }
        catch (DataAccessException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * True when APDTasks has a row with this task ID; query errors are thrown to the caller.
     */
    public Boolean taskIDExist(long taskID)throws DataAccessException
    {
        Boolean taskIDExist = false;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTasks"));
        selectQuery.addSelectColumn(Column.getColumn("APDTasks", "TASK_ID"));
        Criteria criteria = new Criteria(Column.getColumn("APDTasks", "TASK_ID"), taskID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty())
        {
            taskIDExist = true;
        }
        return taskIDExist;
    }

    /**
     * True when DeploymentTemplates has a row with this template ID. It only checks existence, not
     * liveness, which isTemplateAlive handles.
     */
    public Boolean validateTemplateID(long templateID)throws DataAccessException
    {
        Boolean validTemplateID = false;
         SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplates"));//NO I18N
         selectQuery.addSelectColumn(Column.getColumn("DeploymentTemplates", "TEMPLATE_ID"));//NO i18N
         Criteria criteria = new Criteria(Column.getColumn("DeploymentTemplates", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);//NO i18N
         selectQuery.setCriteria(criteria);
         DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
         if (!dataObject.isEmpty())
         {
            validTemplateID = true;
         }
         return validTemplateID;
    }

    /**
     * Accepts strings of the form yyyy-MM-dd HH:mm. Parsing is strict, so out-of-range fields such
     * as month 13 or minute 60 return false instead of rolling over.
     * SimpleDateFormat.parse(String) stops once the pattern is matched, so text after a valid
     * prefix is not rejected. The ParseException is caught here and never reaches the caller.
     */
    public boolean validateDeadlineTimeFormat(String strDate) throws ParseException {
        SimpleDateFormat sdfrmt = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
        sdfrmt.setLenient(false);
        try 
        { 
            sdfrmt.parse(strDate); 
        } 
        catch (ParseException e) 
        { 
            return false; 
        } 
        return true; 
    }

    /**
     * Stages an APDTaskToDays row with DATE_TYPE 0, the type getAPDTaskToDays callers must ask for
     * to read it back. Any failure is logged at INFO without the exception, and the row is simply
     * missing.
     */
    public void populateTaskToDays(Object taskId, int days,DataObject configDO)
    {
        try
        {
            Row apdTaskToDaysRow = new Row("APDTaskToDays");
            apdTaskToDaysRow.set("TASK_ID", taskId);
            apdTaskToDaysRow.set("DAYS",days);
            apdTaskToDaysRow.set("DATE_TYPE", 0);
            configDO.addRow(apdTaskToDaysRow);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception in populateTaskToDays");
        }
    }
    
    /**
     * Returns the CONFIG_DATA_ID of the first CfgDataToCollection row for the collection, or null
     * when there is none or the query fails.
     */
    public static Long getConfigDataId(Long collectionId) {
        Long configDataId = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("CfgDataToCollection");
                configDataId = row.getLong("CONFIG_DATA_ID");
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting ConfigDataId ", e);
        }
        return configDataId;
    }

    /**
     * Reads the flag from the org cache first. On a cache miss it reads the patch DB parameter,
     * treats a missing value as false, and stores the result in the cache, so later calls skip the
     * database until the cache entry changes.
     */
    public boolean isScopeBasedApprovalEnabled() {
        Boolean isEnabled = CacheAccess.getBooleanImpl().OrgCache.key("isScopeBasedApprovalEnabled").get();
        if (isEnabled == null) {
            String keyFromDB = PatchUtil.getInstance().getPatchDBParameter("isScopeBasedApprovalEnabled");
            if (keyFromDB == null) {
                keyFromDB = Boolean.FALSE.toString();
            }
            isEnabled = Boolean.valueOf(keyFromDB);
            CacheAccess.getBooleanImpl().OrgCache.key("isScopeBasedApprovalEnabled").set(isEnabled);
        }
        return isEnabled;
    }

    /**
     * True when every given group ID is a custom group of GROUP_TYPE 1 for the current customer
     * that the login may use. An empty list is always in scope, and any error gives false. The
     * result compares the matched CustomGroup row count with the list size, so an unknown,
     * excluded or repeated ID makes the sizes differ and returns false.
     */
    public boolean isCGInScope(List grpResourceId, Long loginId) throws DCAPIException {
        if (grpResourceId.isEmpty()) {
            return true;
        }
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "CustomGroup", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), grpResourceId.toArray(), QueryConstants.IN));
            boolean allManagedComputerUser = DMUserHandler.isUserManagingAllComputers(loginId);
            // Users who do not manage all computers also lose category 2 from the groups they may
            // target; everyone loses categories 13 and 11.
            if (!allManagedComputerUser) {
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[] { 13, 11, 2 }, QueryConstants.NOT_IN));
            }
            else {
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[] { 13, 11 }, QueryConstants.NOT_IN));
            }
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
            query.setCriteria(criteria);
            // Admins and users with CA_Write are checked against the base criteria alone. Other
            // users are narrowed by group sharing or ownership below.
            if (!DMUserHandler.isUserInAdminRole(loginId) && !DMUserHandler.isUserInRole(loginId, "CA_Write")) {
                if (allManagedComputerUser) {
                    // For users managing all computers the share rules come from
                    // CustomGroupCoreUtil. When computer group sharing is switched off, groups
                    // created by DC-SYSTEM-USER that meet the base criteria are ORed back in.
                    CustomGroupCoreUtil.appendCGShareCriteria(query, customerId, Arrays.asList(1), Arrays.asList(1, 5, 10, 2), true);
                    final boolean isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
                    if (!isCGShareSettingsEnabled) {
                        final Criteria cri = query.getCriteria();
                        final Long systemUserID = DMUserHandler.getUserID("DC-SYSTEM-USER");
                        final Criteria systemUserCri = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), systemUserID, QueryConstants.EQUAL);
                        query.setCriteria(cri.or(systemUserCri.and(criteria)));
                    }
                }
                else {
                    query.setCriteria(criteria);
                    // Users with a limited scope may use only groups they own in CustomGroupExtn
                    // or are mapped to in UserCustomGroupMapping. The left joins keep groups that
                    // have a row in just one of these tables.
                    final Criteria userIdCriCGEx = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"),DMUserHandler.getUserID(loginId),QueryConstants.EQUAL);
                    final Criteria userIdCriURM = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"),loginId, QueryConstants.EQUAL);
                    final Criteria cgIdCri = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"),Column.getColumn("CustomGroupExtn", "RESOURCE_ID"), QueryConstants.EQUAL);
                    query.addJoin(new Join("CustomGroup", "CustomGroupExtn", cgIdCri, Join.LEFT_JOIN));
                    query.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, Join.LEFT_JOIN));
                    query.setCriteria(criteria.and(userIdCriCGEx.or(userIdCriURM)));
                }
            }
            else {
                query.setCriteria(criteria);
            }
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            return dataObject != null && !dataObject.isEmpty() && dataObject.size("CustomGroup") == grpResourceId.size();
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "error in isCGInScope : {0}", new Object[] { e });
            return false;
        }
    }

    /**
     * For each test-group collection, deletes the CollnToResources rows whose resource is not a
     * member of any custom group mapped to that collection. The left join leaves
     * MEMBER_RESOURCE_ID null for such resources, and the delete criteria match exactly those
     * rows. Any failure is logged and rethrown wrapped, which stops the loop; deletes already run
     * for earlier collections are not undone here.
     */
    public void updateTestGroupTargets() throws Exception {
        try {
            Map<Long, Set<Long>> collnToCGIdList = getAllMappedTargetCGsForTestGroups();
            for(Long collectionId :collnToCGIdList.keySet()) {
                DeleteQuery deleteQuery = new DeleteQueryImpl("CollnToResources");
                Long[] cgList = collnToCGIdList.get(collectionId).toArray(new Long[0]);
                Criteria collnId = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                Criteria grpResId;
                // A single group uses an EQUAL criterion and several use IN, so the set is
                // expected to hold at least one ID.
                if (cgList.length > 1) {
                    grpResId = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList, QueryConstants.IN);
                } else {
                    grpResId = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList[0], QueryConstants.EQUAL);
                }
                Criteria memResId = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), QueryConstants.EQUAL);
                // Remove collection targets that are no longer members of the mapped groups
                deleteQuery.addJoin(new Join("CollnToResources", "CustomGroupMemberRel", collnId.and(grpResId.and(memResId)), Join.LEFT_JOIN));
                deleteQuery.setCriteria(collnId.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), null, QueryConstants.EQUAL)));
                SyMUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updateTestGroupTargets : {0}", new Object[]{e});
            throw new Exception(e);
        }
    }

    /**
     * Maps each test-group collection (config IDs 154, 454 and 854) to the custom groups named in
     * its target filter components of filter class 16 or 25, widened through
     * PatchUtils.getAllAssociatedGroupId. Query errors are thrown to the caller.
     */
    public Map<Long, Set<Long>> getAllMappedTargetCGsForTestGroups() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
        selectQuery.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterToCollection", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        Criteria filterExprIdCri = new Criteria(Column.getColumn("FilterExpression", "FILTER_EXPRESSION_ID"), Column.getColumn("FilterComponentExpr", "FILTER_EXPRESSION_ID"), QueryConstants.EQUAL);
        Criteria filterClassIdCri = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), new Integer[]{16, 25}, QueryConstants.IN);
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", filterClassIdCri.and(filterExprIdCri), Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterComponentExpr", "FilterComponentValue", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        Criteria configIdJoinCri = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), Column.getColumn("ConfigData", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
        Criteria configIdCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), new Integer[]{154, 454, 854}, QueryConstants.IN);
        selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", configIdCri.and(configIdJoinCri), Join.INNER_JOIN));
        Column cgGroupResId = Column.createFunction("CAST_AS_VARCHAR", new Object[]{Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID")});
        cgGroupResId.setType(12);
        selectQuery.addSelectColumn(Column.getColumn("FilterComponentValue", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
        Map<Long, Set<Long>> collntoCGIDMap = new HashMap<>();
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
        while (ds.next()) {
            Long collectionId = (Long) ds.getValue("COLLECTION_ID");
            // The filter value ID is read through its string form and parsed as a Long, so it must
            // hold a numeric group ID.
            Long cgId = Long.valueOf(ds.getValue("ID").toString());
            Set<Long> subCGIDList = (HashSet) PatchUtils.getAllAssociatedGroupId(cgId).stream().map(subCGID -> Long.parseLong(subCGID.toString())).collect(Collectors.toCollection(HashSet::new));
            // Sets from rows of the same collection are merged. The stored set is every
            // group from the filter values plus all groups associated with them.
            collntoCGIDMap.computeIfAbsent(collectionId, k -> new HashSet<>()).addAll(subCGIDList);
        }
        return collntoCGIDMap;
    }

    /**
     * Returns, as strings, the resource IDs of the current customer's custom groups of GROUP_TYPE
     * 1 and categories 1, 10, 5 or 2 that the current user owns or the current login is mapped to.
     * Errors are logged and give whatever was collected so far, possibly an empty list.
     */
    public List<String> getCGListForScopedUser() {
        List<String> cgList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            Column cgResId = new Column("CustomGroup", "RESOURCE_ID");
            Criteria resIdCri = new Criteria(cgResId, Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria cusIdCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
            Criteria groupCategoryCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{Integer.valueOf(1), Integer.valueOf(10), Integer.valueOf(5), Integer.valueOf(2)}, QueryConstants.IN);
            Criteria groupTypeCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
            selectQuery.addJoin(new Join("CustomGroup", "Resource", resIdCri.and(cusIdCri).and(groupCategoryCri).and(groupTypeCri), Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
            // Ownership is matched on the user ID and the mapping on the login ID, which the auth
            // API supplies separately.
            Criteria ownedByCri = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(), QueryConstants.EQUAL);
            Criteria loginIdCri = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), QueryConstants.EQUAL);
            selectQuery.setCriteria(ownedByCri.or(loginIdCri));
            selectQuery.addSelectColumn(cgResId);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("CustomGroup");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                cgList.add(row.get("RESOURCE_ID").toString());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getCGListForScopedUser : {0}", new Object[]{e});
        }
        return cgList;
    }
}
