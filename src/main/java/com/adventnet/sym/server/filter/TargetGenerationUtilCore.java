package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.dc.configuration.core.SingleConfigUtilCore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Target data in its two payloads and single target rows. The payload the UI and the product keep
 * has camelCase keys (allTargets, singleTargetComponent, singleTargetRow, rowProperties,
 * rowValues ...); the REST payload carries the same structure with snake_case keys
 * (all_targets, single_target_component ...), as the REST APIs write their keys.
 */
public class TargetGenerationUtilCore {

    /** The target data in the REST payload (snake_case keys). collectionId is the collection it belongs to, if any. */
    public static JSONObject targetPayloadWrapperOldToNew(JSONObject targetData, Long collectionId) {
        if (targetData == null) {
            return null;
        }
        return SingleConfigUtilCore.convertToSnakeCase(targetData);
    }

    /** The target data in the product's payload (camelCase keys); data already in it is unchanged. */
    public static JSONObject targetPayloadWrapperNewToOld(JSONObject targetData) {
        if (targetData == null) {
            return null;
        }
        return new JSONObject(SingleConfigUtilCore.convertToCamelCase(targetData));
    }

    public static String targetPayloadWrapperNewToOld(String targetData) {
        if (targetData == null || targetData.trim().isEmpty()) {
            return targetData;
        }
        return targetPayloadWrapperNewToOld(new JSONObject(targetData)).toString();
    }

    /**
     * A target row of resources (computers or users): each value carries the resource id, its
     * name and its domain, in the list's order from 1.
     */
    public JSONObject createTargetRow(Boolean isMainTarget, int targetType, List<Long> resourceIDList) throws JSONException, DataAccessException {
        JSONArray rowValues = new JSONArray();
        DataObject resourceDO = DataAccess.get("Resource",
                new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIDList.toArray(), QueryConstants.IN));
        int order = 1;
        for (Long resourceId : resourceIDList) {
            Row resourceRow = resourceDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            if (resourceRow == null) {
                continue;
            }
            String name = (String) resourceRow.get("NAME");
            String domain = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
            JSONObject rowValue = new JSONObject();
            rowValue.put("order", order++);
            rowValue.put("idValue", String.valueOf(resourceId));
            rowValue.put("targetDisplayText", name);
            rowValue.put("enteredValue", domain != null ? domain + "/" + name : name);
            if (domain != null) {
                rowValue.put("domain", domain);
            }
            rowValue.put("isTargetValid", true);
            rowValues.put(rowValue);
        }
        return createRow(isMainTarget, targetType, rowValues);
    }

    /** A target row of remote offices (BRANCH_OFFICE_IDs), each shown by its name, in the list's order from 1. */
    public JSONObject createROTargetRow(Boolean isMainTarget, int targetType, List roList) throws JSONException {
        JSONArray rowValues = new JSONArray();
        int order = 1;
        for (Object branchId : roList) {
            String name = BranchOfficeUtil.getBranchNameFromBranchId(Long.valueOf(String.valueOf(branchId)));
            JSONObject rowValue = new JSONObject();
            rowValue.put("order", order++);
            rowValue.put("idValue", String.valueOf(branchId));
            rowValue.put("targetDisplayText", name);
            rowValue.put("enteredValue", name);
            rowValue.put("isTargetValid", true);
            rowValues.put(rowValue);
        }
        return createRow(isMainTarget, targetType, rowValues);
    }

    private static JSONObject createRow(Boolean isMainTarget, int targetType, JSONArray rowValues) throws JSONException {
        JSONObject rowProperties = new JSONObject();
        rowProperties.put("isMainTarget", isMainTarget);
        rowProperties.put("isExclude", false);
        rowProperties.put("targetType", targetType);
        JSONObject singleTargetRow = new JSONObject();
        singleTargetRow.put("rowProperties", rowProperties);
        singleTargetRow.put("rowValues", rowValues);
        return singleTargetRow;
    }
}
