package com.me.mdm.server.apps.api.service;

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
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.AppFacade;
import com.me.mdm.server.apps.config.AppConfigDataHandler;
import com.me.mdm.server.apps.config.model.AppConfigModel;
import com.me.mdm.server.apps.config.model.AppConfigResponseModel;
import com.me.mdm.server.apps.config.utils.AppConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app API: the apps of AppFacade, and the configuration an app version has in a release
 * label. The version of an app (app_id, a package) in a label is the app (APP_ID) of the
 * collection its app group has for the label; its configuration is kept for that collection
 * (ManagedAppConfigurationData, APP_CONFIG the stored entries), its form is the app's template
 * (AppConfigDataHandler).
 */
public class AppService extends AppFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    /**
     * Refuses (COM0008) a release label the app is not distributed in.
     */
    public void validateIfAppAndReleaseLabelFound(Long packageId, Long labelId) throws APIHTTPException {
        JSONObject row;
        try {
            row = getLabelCollection(packageId, labelId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating app " + packageId + " in label " + labelId, ex);
            throw new APIHTTPException("COM0004");
        }
        if (row == null) {
            throw new APIHTTPException("COM0008", new Object[]{"label_id - " + labelId});
        }
    }

    /**
     * The configuration of the app version: app_config_data (the stored entries, empty when
     * none), app_config_form (the app's template, when it has one) and app_config_xml_file
     * (whether the template has an uploaded XML file).
     */
    public AppConfigResponseModel getAppConfiguration(AppConfigModel model) throws APIHTTPException {
        try {
            JSONObject collectionRow = getLabelCollection(model.getAppId(), model.getLabelId());
            Long appId = collectionRow.getLong("APP_ID");
            JSONObject response = new JSONObject();
            Row configRow = getConfigurationDO(collectionRow.getLong("COLLECTION_ID")).getRow("ManagedAppConfigurationData");
            response.put("app_config_data", configRow == null || configRow.get("APP_CONFIG") == null ? new JSONArray() : new JSONArray((String) configRow.get("APP_CONFIG")));
            AppConfigDataHandler dataHandler = new AppConfigDataHandler();
            String template = dataHandler.getAppConfigTemplate(appId);
            if (template != null) {
                response.put("app_config_form", new JSONObject(template));
            }
            Row templateRow = DataAccess.get("ManagedAppConfiguration", new Criteria(Column.getColumn("ManagedAppConfiguration", "APP_ID"), appId, QueryConstants.EQUAL)).getRow("ManagedAppConfiguration");
            Row extnRow = templateRow == null ? null : dataHandler.getAppConfigTemplateExtnDO((Long) templateRow.get("APP_CONFIG_TEMPLATE_ID"));
            response.put("app_config_xml_file", extnRow != null && extnRow.get("APP_CONFIG_XML_FILE_PATH") != null);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            return mapper.readValue(response.toString(), AppConfigResponseModel.class);
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting the configuration of app " + model.getAppId(), ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Stores the model's configuration (app_configuration, in the stored form of the app's
     * platform) for the app version, replacing any it had; COM0006 without one. Answers as
     * getAppConfiguration.
     */
    public AppConfigResponseModel addAppConfiguration(AppConfigModel model) throws APIHTTPException {
        try {
            JSONObject request = AppConfigUtil.constructAppConfigRequestContext(model);
            JSONObject msgBody = request.optJSONObject("msg_body");
            if (msgBody == null) {
                throw new APIHTTPException("COM0006");
            }
            JSONObject collectionRow = getLabelCollection(model.getAppId(), model.getLabelId());
            Long collectionId = collectionRow.getLong("COLLECTION_ID");
            DataObject dataObject = getConfigurationDO(collectionId);
            Row row = dataObject.getRow("ManagedAppConfigurationData");
            boolean isNew = row == null;
            if (isNew) {
                dataObject = new WritableDataObject();
                row = new Row("ManagedAppConfigurationData");
                row.set("COLLECTION_ID", collectionId);
            }
            row.set("APP_GROUP_ID", collectionRow.get("APP_GROUP_ID"));
            row.set("APP_ID", collectionRow.get("APP_ID"));
            row.set("APP_CONFIG", msgBody.getJSONArray("app_configuration").toString());
            if (isNew) {
                dataObject.addRow(row);
                DataAccess.add(dataObject);
            } else {
                dataObject.updateRow(row);
                DataAccess.update(dataObject);
            }
            LOGGER.log(Level.INFO, "Configuration of app {0} in label {1} stored", new Object[]{model.getAppId(), model.getLabelId()});
            return getAppConfiguration(model);
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding the configuration of app " + model.getAppId(), ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Removes the configuration of the app version.
     */
    public void deleteAppConfiguration(AppConfigModel model) throws APIHTTPException {
        try {
            JSONObject collectionRow = getLabelCollection(model.getAppId(), model.getLabelId());
            DataAccess.delete("ManagedAppConfigurationData", new Criteria(Column.getColumn("ManagedAppConfigurationData", "COLLECTION_ID"), collectionRow.getLong("COLLECTION_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ManagedAppConfigurationData", "CONFIG_DATA_ITEM_ID"), null, QueryConstants.EQUAL)));
            LOGGER.log(Level.INFO, "Configuration of app {0} in label {1} removed", new Object[]{model.getAppId(), model.getLabelId()});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the configuration of app " + model.getAppId(), ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * The app version's configuration kept for the collection (not that of a profile's payload
     * item, which has a CONFIG_DATA_ITEM_ID).
     */
    private DataObject getConfigurationDO(Long collectionId) throws Exception {
        return DataAccess.get("ManagedAppConfigurationData", new Criteria(Column.getColumn("ManagedAppConfigurationData", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedAppConfigurationData", "CONFIG_DATA_ITEM_ID"), null, QueryConstants.EQUAL)));
    }

    /**
     * APP_GROUP_ID, COLLECTION_ID and APP_ID of the package's version in the release label; null
     * when it is not distributed in the label.
     */
    private JSONObject getLabelCollection(Long packageId, Long labelId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackageToAppGroup"));
        query.addJoin(new Join("MdPackageToAppGroup", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AppGroupToCollection", "MdAppToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AppGroupToCollection", "*"));
        query.addSelectColumn(Column.getColumn("MdAppToCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AppGroupToCollection", "RELEASE_LABEL_ID"), labelId, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        Row groupRow = dataObject.getRow("AppGroupToCollection");
        if (groupRow == null) {
            return null;
        }
        JSONObject details = new JSONObject();
        details.put("APP_GROUP_ID", groupRow.get("APP_GROUP_ID"));
        details.put("COLLECTION_ID", groupRow.get("COLLECTION_ID"));
        details.put("APP_ID", dataObject.getFirstValue("MdAppToCollection", "APP_ID"));
        return details;
    }
}
