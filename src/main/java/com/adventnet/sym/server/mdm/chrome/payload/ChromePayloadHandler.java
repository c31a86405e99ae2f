package com.adventnet.sym.server.mdm.chrome.payload;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the commands sent to the Chrome agent (one ChromeCommandPayload each). The OS update policy of a
 * collection (an OS update profile, type 3) is kept per payload item in OSUpdatePolicy: POLICY_TYPE (one of
 * OSUpdatePolicyConstants) and, for a deferred update, DEFER_DAYS. The tree does not hold the agent's own
 * form of the command; it is written in its plainest form: RequestType ScheduleOSUpdate and RequestData
 * {"PolicyType": type, "DeferDays": days}, the type being the default policy where the collection has no
 * policy row.
 */
public class ChromePayloadHandler {

    private static ChromeCommandPayload createCommandPayload(String requestType) throws JSONException {
        ChromeCommandPayload commandPayload = new ChromeCommandPayload();
        commandPayload.setRequestType(requestType);
        return commandPayload;
    }

    /** The ScheduleOSUpdate command carrying the OS update policy of the collection. */
    public static ChromeCommandPayload createScheduleOSUpdateCommand(Long collectionId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        query.addJoin(new Join("CfgDataToCollection", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigDataItem", "OSUpdatePolicy", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("OSUpdatePolicy", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        Row policy = dataObject.isEmpty() ? null : dataObject.getFirstRow("OSUpdatePolicy");
        JSONObject requestData = new JSONObject();
        requestData.put("PolicyType", policy != null && policy.get("POLICY_TYPE") != null ? policy.get("POLICY_TYPE") : com.me.mdm.server.updates.osupdates.OSUpdatePolicyConstants.POLICY_TYPE_DEFAULT);
        if (policy != null && policy.get("DEFER_DAYS") != null) {
            requestData.put("DeferDays", policy.get("DEFER_DAYS"));
        }
        ChromeCommandPayload commandPayload = createCommandPayload("ScheduleOSUpdate");
        commandPayload.setRequestData(requestData);
        return commandPayload;
    }
}
