package com.adventnet.sym.webclient.mdm.config.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.webclient.formbean.MDMDefaultFormBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The kiosk payload. Besides its own row per payload item (copied as MDMDefaultFormBean copies it), an
 * item names its kiosk apps (AndroidKioskPolicyApps), background apps (AndroidKioskPolicyBackgroundApps)
 * and web clips (WebClipToConfigRel), one row per item and app group or web clip, and keeps its home
 * screen layout in ScreenLayoutSettings. The tree does not hold the layout's own tables, so the layout is
 * kept in its plainest form, as the JSON text of the form's ScreenLayout (SCREEN_LAYOUT).
 */
public class KioskAPIPolicyFormBean extends MDMDefaultFormBean {

    /** The item tables keyed by the item and one more column, which MDMDefaultFormBean does not copy. */
    private static final String[] ITEM_RELATION_TABLES = {"AndroidKioskPolicyApps", "AndroidKioskPolicyBackgroundApps", "WebClipToConfigRel"};

    /**
     * Copies the items as MDMDefaultFormBean does, then each item's kiosk app, background app and web
     * clip rows under the copied item.
     */
    @Override
    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        super.cloneConfigDO(configID, configDOFromDB, cloneConfigDO);
        List<Object> clonedItemIds = new ArrayList<Object>();
        Iterator clonedItems = cloneConfigDO.getRows("ConfigDataItem");
        while (clonedItems.hasNext()) {
            clonedItemIds.add(((Row) clonedItems.next()).get("CONFIG_DATA_ITEM_ID"));
        }
        Iterator items = configDOFromDB.getRows("ConfigDataItem");
        for (int i = 0; items.hasNext() && i < clonedItemIds.size(); i++) {
            Object itemId = ((Row) items.next()).get("CONFIG_DATA_ITEM_ID");
            for (String tableName : ITEM_RELATION_TABLES) {
                if (!configDOFromDB.containsTable(tableName)) {
                    continue;
                }
                Iterator rows = configDOFromDB.getRows(tableName, new Criteria(Column.getColumn(tableName, "CONFIG_DATA_ITEM_ID"), itemId, QueryConstants.EQUAL));
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Row clonedRow = new Row(tableName);
                    cloneRow(row, clonedRow, "CONFIG_DATA_ITEM_ID");
                    clonedRow.set("CONFIG_DATA_ITEM_ID", clonedItemIds.get(i));
                    cloneConfigDO.addRow(clonedRow);
                }
            }
        }
    }

    /**
     * Keeps the form's home screen layout (dynaJSON's ScreenLayout) as the layout of the data object's
     * kiosk item: the item the form names (CONFIG_DATA_ITEM_ID) when the data object holds it, else its
     * first item.
     */
    protected void addScreenLayout(DataObject dataObject, JSONObject multipleConfigForm, JSONObject dynaJSON) throws Exception {
        Row item = null;
        if (dynaJSON.has("CONFIG_DATA_ITEM_ID")) {
            item = dataObject.getRow("ConfigDataItem", new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"), dynaJSON.get("CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL));
        }
        if (item == null) {
            item = dataObject.getFirstRow("ConfigDataItem");
        }
        Object itemId = item.get("CONFIG_DATA_ITEM_ID");
        Row layoutRow = dataObject.containsTable("ScreenLayoutSettings")
                ? dataObject.getRow("ScreenLayoutSettings", new Criteria(Column.getColumn("ScreenLayoutSettings", "CONFIG_DATA_ITEM_ID"), itemId, QueryConstants.EQUAL)) : null;
        boolean added = layoutRow == null;
        if (added) {
            layoutRow = new Row("ScreenLayoutSettings");
            layoutRow.set("CONFIG_DATA_ITEM_ID", itemId);
        }
        layoutRow.set("SCREEN_LAYOUT", dynaJSON.getJSONObject("ScreenLayout").toString());
        if (added) {
            dataObject.addRow(layoutRow);
        } else {
            dataObject.updateRow(layoutRow);
        }
    }
}
