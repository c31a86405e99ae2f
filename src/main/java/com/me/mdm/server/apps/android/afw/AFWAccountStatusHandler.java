package com.me.mdm.server.apps.android.afw;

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
 * The managed Google Play accounts of the customer's Android devices (AFWAccountStatus, one row
 * a device whose account the server has asked for): ACCOUNT_STATUS 1 being added, 2 added, 3
 * failed (ERROR_CODE the agent's code, REMARKS its text); a device without a row has had no
 * account asked for (0).
 */
public class AFWAccountStatusHandler {

    public static final int ACCOUNT_NOT_ADDED = 0;
    public static final int ACCOUNT_IN_PROGRESS = 1;
    public static final int ACCOUNT_ADDED = 2;
    public static final int ACCOUNT_FAILED = 3;

    /**
     * The accounts of the customer's Android devices: {"devices": [...], "count": n}, each device
     * as getAccountJSON gives it.
     */
    public JSONObject getAFWAccountDetails(JSONObject request, Long customerId) throws Exception {
        DataObject dataObject = DataAccess.get(getAccountQuery(customerId, null));
        JSONArray devices = new JSONArray();
        Iterator<Row> rows = dataObject.getRows("ManagedDevice");
        while (rows.hasNext()) {
            devices.put(getAccountJSON(dataObject, rows.next()));
        }
        return new JSONObject().put("devices", devices).put("count", devices.length());
    }

    /**
     * The customer's Android devices (all, or those of resourceIds) with their account rows.
     */
    SelectQuery getAccountQuery(Long customerId, Object[] resourceIds) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDevice", "AFWAccountStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "*"));
        query.addSelectColumn(Column.getColumn("AFWAccountStatus", "*"));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), 2, QueryConstants.EQUAL));
        if (resourceIds != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceIds, QueryConstants.IN));
        }
        query.setCriteria(criteria);
        return query;
    }

    /**
     * device_id, udid, account_status and, when the account was asked for, error_code, remarks,
     * attempt_count and last_attempt_time.
     */
    JSONObject getAccountJSON(DataObject dataObject, Row deviceRow) throws Exception {
        Object resourceId = deviceRow.get("RESOURCE_ID");
        JSONObject account = new JSONObject();
        account.put("device_id", resourceId);
        account.put("udid", deviceRow.get("UDID"));
        Row statusRow = dataObject.getRow("AFWAccountStatus", new Criteria(Column.getColumn("AFWAccountStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        if (statusRow == null) {
            account.put("account_status", ACCOUNT_NOT_ADDED);
            return account;
        }
        account.put("account_status", statusRow.get("ACCOUNT_STATUS"));
        account.put("error_code", statusRow.get("ERROR_CODE"));
        account.put("remarks", statusRow.get("REMARKS"));
        account.put("attempt_count", statusRow.get("ATTEMPT_COUNT"));
        account.put("last_attempt_time", statusRow.get("LAST_ATTEMPT_TIME"));
        return account;
    }
}
