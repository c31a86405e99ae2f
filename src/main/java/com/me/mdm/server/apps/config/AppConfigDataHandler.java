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

/**
 * The configuration templates of apps: an app version (APP_ID) has at most one template
 * (ManagedAppConfiguration, APP_CONFIG_FORM the form of its keys as JSON text), and a template
 * the uploaded configuration XML file (AppConfigTemplateExtn).
 */
public class AppConfigDataHandler {

    /**
     * The form (APP_CONFIG_FORM) of the app's template; null when the app has none.
     */
    public String getAppConfigTemplate(Long appId) throws Exception {
        Row row = DataAccess.get("ManagedAppConfiguration", new Criteria(Column.getColumn("ManagedAppConfiguration", "APP_ID"), appId, QueryConstants.EQUAL)).getRow("ManagedAppConfiguration");
        return row == null ? null : (String) row.get("APP_CONFIG_FORM");
    }

    /**
     * The AppConfigTemplateExtn row of the template; null when it has none.
     */
    public Row getAppConfigTemplateExtnDO(Long appConfigTemplateId) throws Exception {
        return DataAccess.get("AppConfigTemplateExtn", new Criteria(Column.getColumn("AppConfigTemplateExtn", "APP_CONFIG_TEMPLATE_ID"), appConfigTemplateId, QueryConstants.EQUAL)).getRow("AppConfigTemplateExtn");
    }

    /**
     * The AppConfigTemplateExtn row (APP_CONFIG_TEMPLATE_ID, APP_CONFIG_XML_FILE_PATH) of the
     * template of the app the app configuration payload item configures; null when there is none.
     */
    public Row getAppConfigTemplateId(Long configDataItemId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedAppConfigurationData"));
        query.addJoin(new Join("ManagedAppConfigurationData", "ManagedAppConfiguration", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedAppConfiguration", "AppConfigTemplateExtn", new String[]{"APP_CONFIG_TEMPLATE_ID"}, new String[]{"APP_CONFIG_TEMPLATE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AppConfigTemplateExtn", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedAppConfigurationData", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        return dataObject.getRow("AppConfigTemplateExtn");
    }
}
