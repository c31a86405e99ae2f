/*
 * Stores service management rules for a profile and copies them when the profile is cloned. On
 * save, each rule becomes a MacServiceManagementItems row, linked to the configuration's
 * ConfigDataItem through a MacServiceManagementConfig row. On clone, each source ConfigDataItem
 * gets a new ConfigDataItem, and each of its rules is copied and relinked to that new item.
 */
package com.adventnet.sym.webclient.mdm.config.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.mdm.webclient.formbean.MDMDefaultFormBean;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MacServiceMgmtFormBean extends MDMDefaultFormBean {

    @Override
    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        // Only the first form is used; the rule list comes from its MAC_SERVICE_MGMT_RULES array.
        JSONObject dynaForm = dynaActionForm[0];
        JSONArray macServiceMgmtRules = dynaForm.optJSONArray("MAC_SERVICE_MGMT_RULES");
        // optLong yields 0 when the ID is missing, so the null check always passes and isUpdate
        // depends only on the ID being positive.
        Object configDataItemId = dynaForm.optLong("CONFIG_DATA_ITEM_ID");
        Boolean isUpdate = configDataItemId != null && (Long) configDataItemId > 0L;

        try {
            if(isUpdate){
                // On update, the existing rule rows are cleared so the submitted list replaces
                // them. On create, a ConfigDataItem is inserted with execution order 0 and its ID
                // is read back for the links.
                dataObject.deleteRows("MacServiceManagementItems", (Criteria) null);
            } else {
                insertConfigDataItem(dynaForm, dataObject, 0);
                configDataItemId = dataObject.getRow("ConfigDataItem").get("CONFIG_DATA_ITEM_ID");
            }

            for(int i = 0; i< macServiceMgmtRules.length(); i++){
                JSONObject macServiceMgmtRule = macServiceMgmtRules.getJSONObject(i);

                // Each rule writes one item row through MDMDBUtil.updateRow, with COMMENT
                // defaulting to an empty string, and the returned row's SERVICE_RULE_ID is used
                // for the link row written next.
                Object serviceRuleID = MDMDBUtil.updateRow(dataObject, "MacServiceManagementItems",
                        new Object[][]{
                            {"RULE_TYPE", macServiceMgmtRule.getInt("RULE_TYPE")},
                            {"RULE_VALUE", macServiceMgmtRule.getString("RULE_VALUE")},
                            {"COMMENT", macServiceMgmtRule.optString("COMMENT")}
                        }
                ).get("SERVICE_RULE_ID");

                MDMDBUtil.updateRow(dataObject, "MacServiceManagementConfig",
                    new Object[][]{
                        {"CONFIG_DATA_ITEM_ID", configDataItemId},
                        {"SERVICE_RULE_ID", serviceRuleID}
                    }
                );
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving the config data item DO", e);
            throw new SyMException(1002, e);
        }
    }

    @Override
    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        // Each source ConfigDataItem gets its own cloned ConfigDataItem, and only the links that
        // match that source item are copied under it.
        Iterator configDataItemItr = configDOFromDB.getRows("ConfigDataItem");

        while (configDataItemItr.hasNext()) {
            Row configDataItemRow = (Row) configDataItemItr.next();
            Row cloneConfigDataItemRow = insertClonedConfigDataItem(configID, configDOFromDB, cloneConfigDO);
            Object clonedConfigDataItemID = cloneConfigDataItemRow.get("CONFIG_DATA_ITEM_ID");
            Iterator<Row> configRows = configDOFromDB.getRows("MacServiceManagementConfig", new Criteria(
                    Column.getColumn("MacServiceManagementConfig", "CONFIG_DATA_ITEM_ID"),
                    configDataItemRow.get("CONFIG_DATA_ITEM_ID"),
                    QueryConstants.EQUAL
            ));

            while (configRows.hasNext()) {
                Row configRow = configRows.next();
                Row ruleRow = configDOFromDB.getRow("MacServiceManagementItems", new Criteria(
                        Column.getColumn("MacServiceManagementItems", "SERVICE_RULE_ID"),
                        configRow.get("SERVICE_RULE_ID"),
                        QueryConstants.EQUAL
                ));

                Row clonedRuleRow = new Row("MacServiceManagementItems");
                // cloneRow fills the new rule row from the source rule, given SERVICE_RULE_ID as
                // the key column, and its return value becomes the cloned link's rule ID.
                Object clonedRuleID = cloneRow(ruleRow, clonedRuleRow, "SERVICE_RULE_ID");

                Row clonedConfigRow = new Row("MacServiceManagementConfig");
                clonedConfigRow.set("CONFIG_DATA_ITEM_ID", clonedConfigDataItemID);
                clonedConfigRow.set("SERVICE_RULE_ID", clonedRuleID);

                // Both rows are added to the clone; the link row refers to the cloned rule and to
                // the cloned ConfigDataItem.
                cloneConfigDO.addRow(clonedRuleRow);
                cloneConfigDO.addRow(clonedConfigRow);
            }
        }
    }
}
