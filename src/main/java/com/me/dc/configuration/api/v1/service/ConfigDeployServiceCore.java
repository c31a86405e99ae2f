package com.me.dc.configuration.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.filter.TargetGenerationUtilCore;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.model.ConfigSchedulerSettings;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * The base of ConfigDeployService: the configuration loggers, the table from config id to
 * Configuration class, and the steps that read a request's collection settings (base properties,
 * source, targets, notification, scheduler) into a ConfigCollection, check the user's roles and
 * the edition for a config id, and list a collection's target computers.
 */
public abstract class ConfigDeployServiceCore {

    protected static Logger configlog = Logger.getLogger("ConfigLogger");
    protected static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

    /** Config id to the name of its Configuration class; built by constructConfigPathHash. */
    public Hashtable configClassPaths = null;

    /** The config ids of each kind that validateRoleAndEdition checks. */
    private static final List<Integer> PATCH_CONFIG_IDS = Arrays.asList(151, 153, 401, 800);
    private static final List<Integer> SOFTWARE_CONFIG_IDS = Arrays.asList(124, 451, 803);
    private static final List<Integer> MISCONFIG_CONFIG_IDS = Arrays.asList(1000, 3001);
    private static final int SECURE_USB_CONFIG_ID = 171;
    private static final int FILE_BACKUP_CONFIG_ID = 136;
    private static final int CUSTOM_REGISTRY_CONFIG_ID = 110;

    /**
     * Config ids whose "add more" entries (the Mac lists, a software configuration's packages, a deployment's patches or
     * misconfigurations) each get a ConfigData row of their own, and are read back as one configuration.
     */
    private static final List<Integer> ADD_MORE_CONFIG_IDS = Arrays.asList(409, 408, 411, 413, 124, 451, 803, 151, 153, 401, 800, 1000, 3001);

    /** Source 2: built from a template or saved as one; source 3: a clone of a collection. */
    private static final int SOURCE_TEMPLATE = 2;
    private static final int SOURCE_CLONE = 3;

    public abstract void constructConfigPathHash(String version);

    public abstract Hashtable persistConfiguration(Long customerID, Map configFieldsMap, DCUser dcuser) throws DCAPIException;

    public abstract Hashtable persistModifiedSingleConfig(Long collectionID, Long customerId, Map configFieldsMap, DCUser dcuser) throws DCAPIException;

    public abstract Hashtable persistConfigAsTemplate(Long customerID, Map configFieldsMap, DCUser dcuser) throws DCAPIException;

    public abstract Hashtable persistModifiedSingleConfigAsTemplate(Long collectionID, Long customerId, Map configFieldsMap, DCUser dcuser) throws DCAPIException;

    public abstract ConfigCollection constructCollnObject(Map configFieldsMap, Long customerID) throws DCAPIException, ParseException;

    public abstract Hashtable initiateDeployNowIfTargetCountIsLess(Long collectionId) throws DCAPIException;

    public abstract boolean checkStorageAvailable(Map configFieldsMap, Long collectionID) throws DCAPIException;

    /**
     * Label, description, config type, platform ("windows", "mac", "linux"), collection type (1 a
     * single configuration, 2 a collection of configurations; both are configuration collections)
     * and apply type. applyAlways may be a
     * Boolean (true is apply type 2) or the apply type itself; without it the type is 1.
     */
    public void setCollnBaseProperties(ConfigCollection collnObj, Map configFieldsMap) {
        collnObj.label = (String) configFieldsMap.get("label");
        collnObj.description = configFieldsMap.get("description") == null ? "" : (String) configFieldsMap.get("description");
        collnObj.configType = (String) configFieldsMap.get("configType");
        Object platform = configFieldsMap.get("platform");
        collnObj.platform = platform == null ? 1 : SingleConfigUtil.getInstance().getPlatformIdfromStr(platform.toString());
        collnObj.collectionType = configFieldsMap.get("collectionType") == null ? 1 : Integer.parseInt(configFieldsMap.get("collectionType").toString());
        collnObj.isConfigCollection = true;
        collnObj.isSingleConfig = collnObj.collectionType != 2;
        Object applyAlways = configFieldsMap.get("applyAlways");
        if (applyAlways instanceof Boolean) {
            collnObj.applyAlways = (Boolean) applyAlways ? 2 : 1;
        } else {
            collnObj.applyAlways = applyAlways == null ? 1 : Integer.parseInt(applyAlways.toString());
        }
        collnObj.applyAtStartupLogon = Boolean.TRUE.equals(configFieldsMap.get("applyAtStartupLogon"));
        collnObj.applyAtRefresh = Boolean.TRUE.equals(configFieldsMap.get("applyAtRefresh"));
    }

    /**
     * Marks the collection as built from a template (source 2) or as a clone of another collection
     * (source 3, or isClone true), so the configurations copy the files of their source instead of
     * taking new uploads. Any other source is a new collection.
     */
    public ConfigCollection setTypeOfSourceToDeploy(Map configFieldsMap, ConfigCollection collnObj) {
        Object source = configFieldsMap.get("source");
        int sourceType = source == null ? 1 : Integer.parseInt(source.toString());
        collnObj.isTemplateClone = sourceType == SOURCE_TEMPLATE;
        collnObj.clonedConfig = sourceType == SOURCE_CLONE || Boolean.TRUE.equals(configFieldsMap.get("isClone"));
        return collnObj;
    }

    /**
     * The targets of the request's "targetData" (the new payload form), kept in the old form that
     * the target handlers read. targetType 2 takes the payload as it is (a custom group list,
     * "cgList"); any other type is a filter target. No targetData is no target: "{}".
     */
    public void setTargetDataProperties(ConfigCollection collnObj, Map configFieldsMap) {
        collnObj.targetType = configFieldsMap.get("targetType") == null ? 1 : Integer.parseInt(configFieldsMap.get("targetType").toString());
        Object targetData = configFieldsMap.get("targetData");
        if (targetData == null) {
            collnObj.targetData = "{}";
            return;
        }
        String targetString = targetData instanceof Map ? new JSONObject((Map) targetData).toString() : targetData.toString();
        if (collnObj.targetType == 2 || targetString.equals("{}")) {
            collnObj.targetData = targetString;
        } else {
            collnObj.targetData = TargetGenerationUtilCore.targetPayloadWrapperNewToOld(targetString);
        }
        configlog.log(Level.INFO, "Target properties of the configuration has been set");
    }

    /**
     * Defaults when a key is absent: notification off, empty email, 6 hours between mails for 6
     * days, no mobile notification.
     */
    public void setNotificationProperties(ConfigCollection collnObj, Map configFieldsMap) {
        collnObj.enableEmailNotify = configFieldsMap.get("enableNotification") == null ? false : (Boolean) configFieldsMap.get("enableNotification");
        collnObj.email = configFieldsMap.get("email") == null ? "" : (String) configFieldsMap.get("email");
        collnObj.emailDuration = configFieldsMap.get("notificationDuration") == null ? 6 : Integer.parseInt(configFieldsMap.get("notificationDuration").toString());
        collnObj.emailEnabledDays = configFieldsMap.get("notificationEnabledDays") == null ? 6 : Integer.parseInt(configFieldsMap.get("notificationEnabledDays").toString());
        if (configFieldsMap.get("enableMobileNotificationForUserIDs") != null) {
            collnObj.enableMobNotifyForUserIds = (ArrayList<Long>) configFieldsMap.get("enableMobileNotificationForUserIDs");
        } else {
            collnObj.enableMobNotifyForUserIds = new ArrayList<>();
        }
        configlog.log(Level.INFO, "Notification props of the configuration has been set");
    }

    /**
     * The request's "schedulerSettings": install after and expiry, each a flag and a
     * "yyyy-MM-dd HH:mm" text. Without them neither is enabled.
     */
    public void setSchedulerSettings(ConfigCollection collnObj, Map configFieldsMap) {
        ConfigSchedulerSettings settings = new ConfigSchedulerSettings();
        Map schedulerMap = (Map) configFieldsMap.get("schedulerSettings");
        if (schedulerMap != null) {
            settings.enableInstallAfter = Boolean.TRUE.equals(schedulerMap.get("enableInstallAfter"));
            settings.installAfterDateTime = schedulerMap.get("installAfterDateTime") == null ? "" : schedulerMap.get("installAfterDateTime").toString();
            settings.enableExpiry = Boolean.TRUE.equals(schedulerMap.get("enableExpiry"));
            settings.expiryDateTime = schedulerMap.get("expiryDateTime") == null ? "" : schedulerMap.get("expiryDateTime").toString();
        }
        collnObj.schedulerSettings = settings;
        configlog.log(Level.INFO, "Scheduler settings of the configuration has been set");
    }

    /**
     * Refuses a config id the user may not deploy: patch configs need patch write, installers need
     * software deployment write, misconfiguration fixes need vulnerability write, Secure USB and
     * file backup need their roles. In the patch and vulnerability editions only patch and
     * misconfiguration configs (and the custom registry config) are offered.
     */
    public void validateRoleAndEdition(Integer configId, Boolean isPatchWrite, Boolean isSDWrite, Boolean isConfigEpr,
            Boolean isSecureUSBEpr, Boolean isPMP, Boolean isVulWrite) throws DCAPIException {
        boolean allowed;
        if (PATCH_CONFIG_IDS.contains(configId)) {
            allowed = Boolean.TRUE.equals(isPatchWrite);
        } else if (MISCONFIG_CONFIG_IDS.contains(configId)) {
            allowed = Boolean.TRUE.equals(isVulWrite);
        } else if (Boolean.TRUE.equals(isPMP) && configId != CUSTOM_REGISTRY_CONFIG_ID) {
            configlog.log(Level.WARNING, "Config id {0} is not available in this edition", configId);
            throw new DCAPIException(Response.Status.FORBIDDEN, DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Configuration not available in this edition");
        } else if (SOFTWARE_CONFIG_IDS.contains(configId)) {
            allowed = Boolean.TRUE.equals(isSDWrite);
        } else if (configId == SECURE_USB_CONFIG_ID) {
            allowed = Boolean.TRUE.equals(isSecureUSBEpr);
        } else if (configId == FILE_BACKUP_CONFIG_ID) {
            allowed = Boolean.TRUE.equals(isConfigEpr);
        } else {
            allowed = true;
        }
        if (!allowed) {
            configlog.log(Level.WARNING, "User role does not permit deploying config id {0}", configId);
            throw new DCAPIException(Response.Status.FORBIDDEN, DCAPIErrorCodes.INSUFFICIENT_ROLE, "Insufficient role to deploy this configuration");
        }
    }

    /**
     * The ConfigData rows of one configuration: one per entry for "add more" configs, one per patch or
     * misconfiguration (the count ConfigDeployService.patchIDsCount gives), else one.
     */
    public DataObject getSingleConfigDataDO(ConfigCollection collnObj, int configCount, int configId, int status) throws SyMException {
        if (isConfigWithDiffCfgDataIdForAddMore(configId)) {
            return ConfigCollectionUtil.createMultipleConfigDataDO(collnObj, configCount, configId, status);
        }
        return ConfigCollectionUtil.createConfigDataDO(collnObj, configId, status);
    }

    public Boolean isConfigWithDiffCfgDataIdForAddMore(Integer configID) {
        return ADD_MORE_CONFIG_IDS.contains(configID);
    }

    /** The config's name; config 132 (display for computers) is shown as DISPLAY. */
    public String getConfigNameForConfigDetails(Integer configID) {
        String configName = SYMConfigUtil.getConfigName(configID);
        if (configID.intValue() == 132) {
            configName = "DISPLAY";
        }
        return configName;
    }

    /**
     * The collection's target computers (CollnToResources with their Resource rows), sorted by
     * name, from the 1-based offset, at most limit of them; a non-empty filter keeps the names
     * that contain it, ignoring case.
     */
    public DataObject getTargetCompListDataObject(Long collectionId, int offset, int limit, String filter) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToResources"));
        query.addJoin(new Join("CollnToResources", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CollnToResources", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
        if (filter != null && !filter.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), filter, QueryConstants.CONTAINS, false));
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
        query.setRange(new Range(offset, limit));
        return SyMUtil.getPersistence().get(query);
    }

    /** The target computers of getTargetCompListDataObject, each as resourceId, resourceName and domainName. */
    public List getTargetComputerList(Long collectionId, Integer offset, Integer limit, String filter) throws DCAPIException {
        List targetList = new ArrayList();
        try {
            DataObject dataObject = getTargetCompListDataObject(collectionId, offset, limit, filter);
            if (!dataObject.isEmpty() && dataObject.containsTable("Resource")) {
                Iterator iterator = dataObject.getRows("Resource");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    HashMap target = new HashMap();
                    target.put("resourceId", row.get("RESOURCE_ID"));
                    target.put("resourceName", row.get("NAME"));
                    target.put("domainName", row.get("DOMAIN_NETBIOS_NAME"));
                    targetList.add(target);
                }
            }
        } catch (Exception ex) {
            configActionlog.log(Level.SEVERE, "Exception while getting the target computers of collection " + collectionId, ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return targetList;
    }
}
