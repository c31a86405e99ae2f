/*
 * Lists the consents that belong to one named group. A single query joins Consent to
 * ConsentGroupTable, filters on the group name, and sorts by consent id. Each Consent row then
 * becomes a JSON object in the returned array.
 */
package com.me.devicemanagement.framework.server.consents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's consents (table Consent) as they stand in their groups (ConsentGroupTable).
 */
public class ConsentsUtil {

    /** The consents of the group, in CONSENT_ID order, each with CONSENT_ID, CONSENT_NAME and CONSENT_GROUP_ID; empty for an unknown group. */
    public static JSONArray getConsentDetails(String consentGroupName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Consent"));
        // An inner join drops any consent without a matching group row. The join is also what lets
        // the criteria filter on CONSENT_GROUP_NAME.
        query.addJoin(new Join("Consent", "ConsentGroupTable", new String[]{"CONSENT_GROUP_ID"}, new String[]{"CONSENT_GROUP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Consent", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ConsentGroupTable", "CONSENT_GROUP_NAME"), consentGroupName, QueryConstants.EQUAL));
        // true sorts ascending, so lower consent ids come first.
        query.addSortColumn(new SortColumn(Column.getColumn("Consent", "CONSENT_ID"), true));
        DataObject consentDO = SyMUtil.getPersistence().get(query);
        JSONArray consents = new JSONArray();
        // Only Consent rows are iterated, because the group table's columns are not selected.
        Iterator rows = consentDO.getRows("Consent");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject consent = new JSONObject();
            // CONSENT_ID is read as a Number and stored as a long. The other two fields are put
            // exactly as the row holds them.
            consent.put("CONSENT_ID", ((Number) row.get("CONSENT_ID")).longValue());
            consent.put("CONSENT_NAME", row.get("CONSENT_NAME"));
            consent.put("CONSENT_GROUP_ID", row.get("CONSENT_GROUP_ID"));
            consents.put(consent);
        }
        return consents;
    }
}
