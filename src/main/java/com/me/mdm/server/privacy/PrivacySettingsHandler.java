/*
 * Reads a customer's privacy settings with a single join of ownership rows to their settings row.
 * The first settings row's non-null columns become lower-case keys, and the OWNED_BY values of the
 * ownership rows that share its PRIVACY_SETTINGS_ID form applicable_for.
 */
package com.me.mdm.server.privacy;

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

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer's privacy settings (MDMPrivacySettings) and the device ownerships they apply to
 * (MDPrivacyToOwnedBy: 1 corporate, 2 personal).
 */
public class PrivacySettingsHandler {

    /**
     * The settings' columns in lower case (fetch_location: 0 lets the server fetch the location)
     * and applicable_for, the ownerships they apply to; empty when the customer has none.
     */
    public JSONObject getPrivacyDetails(long customerId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MDPrivacyToOwnedBy"));
        query.addJoin(new Join("MDPrivacyToOwnedBy", "MDMPrivacySettings", new String[]{"PRIVACY_SETTINGS_ID"}, new String[]{"PRIVACY_SETTINGS_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MDPrivacyToOwnedBy", "*"));
        query.addSelectColumn(Column.getColumn("MDMPrivacySettings", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MDPrivacyToOwnedBy", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        // Each ownership row carries its settings row through the inner join, so an ownership
        // without settings is not returned.
        DataObject dataObject = DataAccess.get(query);
        JSONObject privacy = new JSONObject();
        if (dataObject.isEmpty()) {
            return privacy;
        }
        // Only the first settings row is read; with several, the others' columns and ownerships
        // are left out.
        Row settings = dataObject.getRow("MDMPrivacySettings");
        for (Object column : settings.getColumns()) {
            Object value = settings.get((String) column);
            // Null columns are skipped, so the key is absent rather than JSON null.
            if (value != null) {
                privacy.put(((String) column).toLowerCase(), value);
            }
        }
        JSONArray applicableFor = new JSONArray();
        Iterator rows = dataObject.getRows("MDPrivacyToOwnedBy");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Keeps only the ownerships of the chosen settings row; for example, rows (settings 5,
            // owned 1) and (settings 5, owned 2) give applicable_for [1, 2].
            if (settings.get("PRIVACY_SETTINGS_ID").equals(row.get("PRIVACY_SETTINGS_ID"))) {
                applicableFor.put(row.get("OWNED_BY"));
            }
        }
        privacy.put("applicable_for", applicableFor);
        return privacy;
    }
}
