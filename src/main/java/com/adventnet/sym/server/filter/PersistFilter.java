package com.adventnet.sym.server.filter;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns target data (allTargets: one single target component per filter, each of rows with
 * rowProperties and rowValues) into filter DataObjects of the target filter framework (filter type
 * 8): a row is an expression (type 1 for the main target, 0 for a refinement) with one component
 * of the row's target type, and each value of the row is a component value (ID, name, domain).
 * The filters are not stored; each entry of the result is {filterDO, 1}.
 */
public class PersistFilter {

    private static Logger logger = Logger.getLogger(PersistFilter.class.getName());

    /** Filter type of the target filter framework. */
    public static final int TARGET_FILTER_TYPE = 8;

    private static PersistFilter persistFilter = null;

    public static synchronized PersistFilter getInstance() {
        if (persistFilter == null) {
            persistFilter = new PersistFilter();
        }
        return persistFilter;
    }

    /** The filters of target data chosen by a technician (loginID) for a configuration of the given type. */
    public List getNewTargetDOList(JSONObject targetData, Long loginID, String configType) throws SyMException {
        return getTargetDOList(targetData);
    }

    /** The filters of target data made of custom groups. */
    public List getCGTargetDOList(JSONObject targetData) throws SyMException {
        return getTargetDOList(targetData);
    }

    private List getTargetDOList(JSONObject targetData) throws SyMException {
        List filterDOList = new ArrayList();
        try {
            JSONArray allTargets = targetData.optJSONArray("allTargets");
            if (allTargets == null) {
                return filterDOList;
            }
            for (int i = 0; i < allTargets.length(); i++) {
                JSONArray component = allTargets.getJSONObject(i).optJSONArray("singleTargetComponent");
                if (component == null || component.length() == 0) {
                    continue;
                }
                DataObject filterDO = DataAccess.constructDataObject();
                Row filterRow = new Row("Filter");
                filterRow.set("FILTER_TYPE", TARGET_FILTER_TYPE);
                filterDO.addRow(filterRow);
                for (int r = 0; r < component.length(); r++) {
                    JSONObject targetRow = component.getJSONObject(r).getJSONObject("singleTargetRow");
                    addTargetRow(filterDO, filterRow, targetRow, r);
                }
                filterDOList.add(new Object[]{filterDO, Integer.valueOf(1)});
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while building the filters of target data " + targetData, ex);
            throw new SyMException(1002, ex);
        }
        return filterDOList;
    }

    private void addTargetRow(DataObject filterDO, Row filterRow, JSONObject targetRow, int index) throws Exception {
        JSONObject rowProperties = targetRow.getJSONObject("rowProperties");
        int targetType = rowProperties.getInt("targetType");
        Row exprRow = new Row("FilterExpression");
        exprRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
        exprRow.set("FILTER_EXPRESSION_TYPE", rowProperties.optBoolean("isMainTarget") ? 1 : 0);
        exprRow.set("FILTER_EXPR_OPERATOR", FilterHandler.OR_OPERATOR);
        exprRow.set("FILTER_EXPR_INDEX", index);
        filterDO.addRow(exprRow);
        Row compRow = new Row("FilterComponentExpr");
        compRow.set("FILTER_EXPRESSION_ID", exprRow.get("FILTER_EXPRESSION_ID"));
        compRow.set("FILTER_CLASS_ID", getFilterClassIDFromTargetType(targetType));
        compRow.set("FILTER_CATEGORY_ID", 100);
        compRow.set("IS_EXCLUDE", rowProperties.optBoolean("isExclude"));
        compRow.set("FILTER_INDEX", index);
        filterDO.addRow(compRow);
        JSONArray rowValues = targetRow.optJSONArray("rowValues");
        for (int v = 0; rowValues != null && v < rowValues.length(); v++) {
            JSONObject rowValue = rowValues.getJSONObject(v);
            Row valueRow = new Row("FilterComponentValue");
            valueRow.set("FILTER_COMP_EXPR_ID", compRow.get("FILTER_COMP_EXPR_ID"));
            valueRow.set("ID", rowValue.optString("idValue", null));
            valueRow.set("FILTER_COMP_VALUE", rowValue.optString("targetDisplayText", rowValue.optString("enteredValue", null)));
            valueRow.set("DOMAIN_NAME", rowValue.optString("domain", "DOMAIN_NOT_APPLICABLE"));
            filterDO.addRow(valueRow);
            if (targetType == 6 && rowValue.has("excludeChild")) {
                addValueParam(filterDO, valueRow, "EXCLUDE_SUB_OU", rowValue.get("excludeChild").toString());
            } else if (targetType == 7 && rowValue.has("canonicalPath")) {
                addValueParam(filterDO, valueRow, "CANONICAL_PATH", rowValue.getString("canonicalPath"));
            }
        }
    }

    private void addValueParam(DataObject filterDO, Row valueRow, String key, String value) throws Exception {
        Row paramRow = new Row("FilterCompValueParams");
        paramRow.set("FILTER_COMP_VALUE_ID", valueRow.get("FILTER_COMP_VALUE_ID"));
        paramRow.set("FILTER_VALUE_PARAM_KEY", key);
        paramRow.set("FILTER_VALUE_PARAM_VALUE", value);
        filterDO.addRow(paramRow);
    }

    /** The filter class of a target type (the inverse of TargetGenerationUtil.getTargetTypeFromFilterClassID); 0 when unknown. */
    public static int getFilterClassIDFromTargetType(int targetType) {
        for (int classID : new int[]{1, 2, 3, 4, 7, 8, 9, 11, 14, 16, 18, 20, 25, 26, 30, 52, 53}) {
            if (TargetGenerationUtil.getTargetTypeFromFilterClassID(classID) == targetType) {
                return classID;
            }
        }
        return 0;
    }
}
