package com.me.mdm.server.apps.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.config.model.AppConfigBean;
import com.me.mdm.server.apps.config.utils.ChromeAppConfigDataHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app configuration payload items of profiles: the configuration an item
 * (CONFIG_DATA_ITEM_ID, the request's payloaditem_id) gives an app (ManagedAppConfigurationData,
 * APP_CONFIG the JSON array of its key, type, value and is_admin_configured entries). The
 * configuration reaches the devices with the profile's distribution; a platform whose devices
 * take it by a command of their own (Chrome, ChromeAppConfigDataHandler) adds the command in
 * addAppConfigCommand.
 */
public class AppConfigDataPolicyHandler {

    protected Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    private static final int CHROME_PLATFORM = 4;

    /**
     * The handler of the platform's app configurations.
     */
    public static AppConfigDataPolicyHandler getInstance(int platformType) {
        if (platformType == CHROME_PLATFORM) {
            return new ChromeAppConfigDataHandler();
        }
        return new AppConfigDataPolicyHandler();
    }

    /**
     * The stored form of the configurations a request gives, by the platform's handler.
     */
    public JSONArray parseUserJSONData(List<AppConfigBean> appConfigurations, Integer platformType) {
        AppConfigDataPolicyHandler handler = platformType == null ? this : getInstance(platformType);
        JSONArray serverJSON = new JSONArray();
        for (AppConfigBean bean : appConfigurations) {
            serverJSON.put(handler.wrapUserJSONToServerJSON(bean));
        }
        return serverJSON;
    }

    /**
     * The stored form of one configuration: key, type, value and is_admin_configured.
     */
    public JSONObject wrapUserJSONToServerJSON(AppConfigBean bean) {
        JSONObject serverJSON = new JSONObject();
        serverJSON.put("key", bean.getKey());
        serverJSON.put("type", bean.getType());
        serverJSON.put("value", JSONObject.wrap(bean.getValue()));
        serverJSON.put("is_admin_configured", bean.getAdminConfigured());
        return serverJSON;
    }

    /**
     * The stored form of configurations nested in a value: each JSON object of the array as a
     * configuration (wrapUserJSONToServerJSON), any other entry as it is.
     */
    public JSONArray wrapUserJSONToServerJSON(JSONArray userJSON) {
        JSONArray serverJSON = new JSONArray();
        for (int i = 0; i < userJSON.length(); i++) {
            Object entry = userJSON.get(i);
            if (entry instanceof JSONObject) {
                JSONObject entryJSON = (JSONObject) entry;
                AppConfigBean bean = new AppConfigBean();
                bean.setKey(entryJSON.optString("key", null));
                bean.setType(entryJSON.optString("type", null));
                bean.setValue(entryJSON.opt("value"));
                if (entryJSON.has("is_admin_configured")) {
                    bean.setAdminConfigured(entryJSON.optBoolean("is_admin_configured"));
                }
                serverJSON.put(wrapUserJSONToServerJSON(bean));
            } else {
                serverJSON.put(entry);
            }
        }
        return serverJSON;
    }

    /**
     * Stores the request's configuration (msg_body: APP_GROUP_ID, APP_ID, app_configuration) for
     * its payload item (payloaditem_id, in collection_id), hands it to addAppConfigCommand and
     * answers it as getAppConfiguration does.
     */
    public JSONObject addAppConfiguration(JSONObject request) throws Exception {
        Long configDataItemId = APIUtil.getResourceID(request, "payloaditem_id");
        JSONObject msgBody = request.getJSONObject("msg_body");
        DataObject dataObject = new WritableDataObject();
        Row row = new Row("ManagedAppConfigurationData");
        row.set("CONFIG_DATA_ITEM_ID", configDataItemId);
        row.set("COLLECTION_ID", APIUtil.getResourceID(request, "collection_id"));
        row.set("APP_GROUP_ID", msgBody.getLong("APP_GROUP_ID"));
        row.set("APP_ID", msgBody.getLong("APP_ID"));
        row.set("APP_CONFIG", msgBody.optJSONArray("app_configuration") == null ? new JSONArray().toString() : msgBody.getJSONArray("app_configuration").toString());
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        addAppConfigCommand(configDataItemId, msgBody);
        return getAppConfiguration(request);
    }

    /**
     * Replaces the configuration of the request's payload item (stored as addAppConfiguration
     * does when it has none yet), hands it to addAppConfigCommand and answers it as
     * getAppConfiguration does.
     */
    public JSONObject modifyAppConfiguration(JSONObject request) throws Exception {
        Long configDataItemId = APIUtil.getResourceID(request, "payloaditem_id");
        JSONObject msgBody = request.getJSONObject("msg_body");
        DataObject dataObject = getConfigurationDO(configDataItemId);
        if (dataObject.isEmpty()) {
            return addAppConfiguration(request);
        }
        Row row = dataObject.getFirstRow("ManagedAppConfigurationData");
        row.set("COLLECTION_ID", APIUtil.getResourceID(request, "collection_id"));
        row.set("APP_GROUP_ID", msgBody.getLong("APP_GROUP_ID"));
        row.set("APP_ID", msgBody.getLong("APP_ID"));
        row.set("APP_CONFIG", msgBody.optJSONArray("app_configuration") == null ? new JSONArray().toString() : msgBody.getJSONArray("app_configuration").toString());
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
        addAppConfigCommand(configDataItemId, msgBody);
        return getAppConfiguration(request);
    }

    /**
     * The configuration of the request's payload item: payloaditem_id, app_group_id, app_id,
     * app_name, identifier, app_config_data (the stored entries), app_config_form (the app's
     * template, when it has one) and app_config_xml_file (whether the template has an uploaded
     * XML file); COM0008 when the item configures no app.
     */
    public JSONObject getAppConfiguration(JSONObject request) throws Exception {
        Long configDataItemId = APIUtil.getResourceID(request, "payloaditem_id");
        DataObject dataObject = getConfigurationDO(configDataItemId);
        if (dataObject.isEmpty()) {
            throw new APIHTTPException("COM0008", new Object[]{"payloaditem_id - " + configDataItemId});
        }
        Row row = dataObject.getFirstRow("ManagedAppConfigurationData");
        Long appId = (Long) row.get("APP_ID");
        JSONObject response = new JSONObject();
        response.put("payloaditem_id", String.valueOf(configDataItemId));
        response.put("app_group_id", String.valueOf(row.get("APP_GROUP_ID")));
        response.put("app_id", String.valueOf(appId));
        response.put("app_config_data", row.get("APP_CONFIG") == null ? new JSONArray() : new JSONArray((String) row.get("APP_CONFIG")));
        Row appRow = DataAccess.get("MdAppDetails", new Criteria(Column.getColumn("MdAppDetails", "APP_ID"), appId, QueryConstants.EQUAL)).getRow("MdAppDetails");
        if (appRow != null) {
            response.put("app_name", appRow.get("APP_NAME"));
            response.put("identifier", appRow.get("IDENTIFIER"));
        }
        DataObject templateDO = getTemplateDO(appId);
        Row templateRow = templateDO.getRow("ManagedAppConfiguration");
        boolean hasXMLFile = false;
        if (templateRow != null) {
            if (templateRow.get("APP_CONFIG_FORM") != null) {
                response.put("app_config_form", new JSONObject((String) templateRow.get("APP_CONFIG_FORM")));
            }
            Row extnRow = templateDO.getRow("AppConfigTemplateExtn");
            hasXMLFile = extnRow != null && extnRow.get("APP_CONFIG_XML_FILE_PATH") != null;
        }
        response.put("app_config_xml_file", hasXMLFile);
        return response;
    }

    /**
     * Sends the stored configuration of the payload item to the devices of the platform by a
     * command of its own; the configurations of this handler's platforms go with the profile's
     * distribution, so it sends none.
     */
    public void addAppConfigCommand(Long configDataItemId, JSONObject msgBody) {
    }

    /**
     * The devices (RESOURCE_ID) the collection of the payload item is distributed to whose
     * distribution is (markedForDelete true) or is not (false) marked for delete.
     */
    public ArrayList getAssociatedResourceList(Long configDataItemId, Boolean markedForDelete) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigDataItem"));
        query.addJoin(new Join("ConfigDataItem", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "RecentProfileForResource", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("RecentProfileForResource", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), markedForDelete, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        ArrayList resourceList = new ArrayList();
        Iterator<Row> rows = dataObject.getRows("RecentProfileForResource");
        while (rows.hasNext()) {
            Object resourceId = rows.next().get("RESOURCE_ID");
            if (!resourceList.contains(resourceId)) {
                resourceList.add(resourceId);
            }
        }
        return resourceList;
    }

    private DataObject getConfigurationDO(Long configDataItemId) throws Exception {
        return DataAccess.get("ManagedAppConfigurationData", new Criteria(Column.getColumn("ManagedAppConfigurationData", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL));
    }

    private DataObject getTemplateDO(Long appId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedAppConfiguration"));
        query.addJoin(new Join("ManagedAppConfiguration", "AppConfigTemplateExtn", new String[]{"APP_CONFIG_TEMPLATE_ID"}, new String[]{"APP_CONFIG_TEMPLATE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedAppConfiguration", "*"));
        query.addSelectColumn(Column.getColumn("AppConfigTemplateExtn", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedAppConfiguration", "APP_ID"), appId, QueryConstants.EQUAL));
        return DataAccess.get(query);
    }

    /**
     * The app collections among the given ones whose app version has a configuration of its own
     * (kept for the collection, without a payload item): COLLECTION_ID and APP_CONFIG_PATH, the
     * file the configuration is written to (writeConfigFile). A failed read is logged and gives
     * what was read.
     */
    public List<Map> getConfiguredAppDetailsForCollectionIds(List<Long> collectionIds) {
        List<Map> details = new ArrayList<>();
        if (collectionIds == null || collectionIds.isEmpty()) {
            return details;
        }
        try {
            Iterator<Row> rows = DataAccess.get("ManagedAppConfigurationData", new Criteria(Column.getColumn("ManagedAppConfigurationData", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ManagedAppConfigurationData", "CONFIG_DATA_ITEM_ID"), null, QueryConstants.EQUAL))).getRows("ManagedAppConfigurationData");
            while (rows.hasNext()) {
                Row row = rows.next();
                Map detail = new HashMap();
                detail.put("COLLECTION_ID", row.get("COLLECTION_ID"));
                detail.put("APP_CONFIG_PATH", writeConfigFile(row));
                details.add(detail);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reading the app configurations of collections " + collectionIds, ex);
        }
        return details;
    }

    /**
     * The app configurations the given profile collections hold (payload items): COLLECTION_ID
     * (the profile's collection), APP_COLLECTION_ID (the collection of the configured app
     * version, MdAppToCollection) and APP_CONFIG_PATH, the file the configuration is written to
     * (writeConfigFile). An item whose app has no collection is left out. A failed read is logged
     * and gives what was read.
     */
    public List<Map> getAppIdsForInstallAppConfiguration(List<Long> collectionIds) {
        List<Map> details = new ArrayList<>();
        if (collectionIds == null || collectionIds.isEmpty()) {
            return details;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedAppConfigurationData"));
            query.addJoin(new Join("ManagedAppConfigurationData", "MdAppToCollection", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ManagedAppConfigurationData", "*"));
            query.addSelectColumn(Column.getColumn("MdAppToCollection", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ManagedAppConfigurationData", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ManagedAppConfigurationData", "CONFIG_DATA_ITEM_ID"), null, QueryConstants.NOT_EQUAL)));
            DataObject dataObject = DataAccess.get(query);
            Map<Long, Long> appToCollection = new HashMap<>();
            Iterator<Row> appRows = dataObject.getRows("MdAppToCollection");
            while (appRows.hasNext()) {
                Row appRow = appRows.next();
                appToCollection.putIfAbsent((Long) appRow.get("APP_ID"), (Long) appRow.get("COLLECTION_ID"));
            }
            Iterator<Row> rows = dataObject.getRows("ManagedAppConfigurationData");
            while (rows.hasNext()) {
                Row row = rows.next();
                Long appCollectionId = appToCollection.get((Long) row.get("APP_ID"));
                if (appCollectionId == null) {
                    continue;
                }
                Map detail = new HashMap();
                detail.put("COLLECTION_ID", row.get("COLLECTION_ID"));
                detail.put("APP_COLLECTION_ID", appCollectionId);
                detail.put("APP_CONFIG_PATH", writeConfigFile(row));
                details.add(detail);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reading the app configurations of profile collections " + collectionIds, ex);
        }
        return details;
    }

    /**
     * Writes the stored configuration (APP_CONFIG) of the row to the file the Google management
     * queue reads it from, mdm/appconfig/{APP_CONFIG_DATA_ID}.json under the customer data folder,
     * and gives that path relative to the folder.
     */
    private String writeConfigFile(Row row) throws Exception {
        String relativePath = "mdm" + File.separator + "appconfig" + File.separator + row.get("APP_CONFIG_DATA_ID") + ".json";
        String fullPath = MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + File.separator + relativePath;
        String folder = new File(fullPath).getParent();
        if (!ApiFactoryProvider.getFileAccessAPI().isDirectory(folder)) {
            ApiFactoryProvider.getFileAccessAPI().createDirectory(folder);
        }
        String config = row.get("APP_CONFIG") == null ? new JSONArray().toString() : (String) row.get("APP_CONFIG");
        ApiFactoryProvider.getFileAccessAPI().writeFile(fullPath, config.getBytes(StandardCharsets.UTF_8));
        return relativePath;
    }
}
