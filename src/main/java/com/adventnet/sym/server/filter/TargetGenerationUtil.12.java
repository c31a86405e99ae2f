package com.adventnet.sym.server.filter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetGenerationUtil extends TargetGenerationUtilCore {

    private static Logger out = Logger.getLogger("ConfigLogger");

    /*
     * Legacy routine that builds target data for a collection from the old filter tables,
     * grouping exclude values by target type.
     */
    private static JSONObject generateTargetDataFromOldFilterDOOld(Long collectionID, String tableToJoinFilter, String columnToJoinFilter) throws  DataAccessException, JSONException, SyMException {

        JSONObject targetObject = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        // The filter, expression and component joins share one join type, while
        // FilterComponentParams uses another, so a component with no params row still reaches the
        // result.
        selectQuery.addJoin(new Join("Filter",tableToJoinFilter,new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},2));
        selectQuery.addJoin(new Join("Filter","FilterExpression",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},2));
        selectQuery.addJoin(new Join("FilterExpression","FilterComponentExpr",new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},2));
        selectQuery.addJoin(new Join("FilterComponentExpr","FilterComponentParams",new String[]{"FILTER_COMP_EXPR_ID"},new String[]{"FILTER_COMP_EXPR_ID"},1));
        Criteria collectionIDCrit = new Criteria(Column.getColumn(tableToJoinFilter, columnToJoinFilter), collectionID, 0);
        selectQuery.setCriteria(collectionIDCrit);
        selectQuery.addSelectColumn(new Column(null, "*"));
        // Rows are requested in ascending FILTER_ID order.
        selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter, "FILTER_ID"), true));
        
        // This is the only database read. Every later getRows call filters this DataObject in
        // memory, so any table or column read below must be brought in by the joins above.
        DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
        out.log(Level.FINE,"DataObject Obtained : {0}", filterDO);
        JSONArray allTargets = new JSONArray();

        // With no matching filters, the result is still {"allTargets": []}, never a missing key.
        if (!filterDO.isEmpty()) {
            Iterator filterIter = filterDO.getRows("Filter");

            while (filterIter.hasNext()) {
                Row filterRow = (Row) filterIter.next();
                // The cast unboxes, so a null FILTER_TYPE throws here.
                int filterType = (Integer) filterRow.get("FILTER_TYPE");
                Long filterID = (Long) filterRow.get("FILTER_ID");
                JSONObject singleTargetCompObj = new JSONObject();
                JSONArray singleTargetComponent = new JSONArray();
                // The domain row is always the first entry of a component. For types 5 and 6 the
                // remote office row is second, ahead of every include and exclude row.
                JSONObject mainDomainRow = getDomainRow(filterRow);
                singleTargetComponent.put(mainDomainRow);
                // Filter types 5 and 6 also carry a remote office main row
                if(filterType == 5 || filterType == 6) {
                    JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                    singleTargetComponent.put(mainRemoteOfficeRow);
                }
                // The counter is per filter and shared by include and exclude values across all of
                // its expressions. For example, two include values and then one exclude value get
                // orders 1, 2 and 3.
                int order = 1;
                Criteria filterIDCrit = new Criteria(new Column("Filter", "FILTER_ID"), filterID, 0);
                Join filterJoin = new Join("FilterExpression","Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2);
                Iterator filterExprIter = filterDO.getRows("FilterExpression", filterIDCrit,filterJoin);
                HashMap<Integer, JSONArray> excludeValuesByTargetType = new HashMap<>();
                
                while (filterExprIter.hasNext()) {
                    Row filterExpr = (Row) filterExprIter.next();
                    Long filterExprID = (Long) filterExpr.get("FILTER_EXPRESSION_ID");
                    int filterExprOperator = (Integer) filterExpr.get("FILTER_EXPR_OPERATOR");
                    Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                    Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                    Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);
                    // This is reset for each expression and only holds the class ID of the
                    // component last read.
                    int targetType = 0;
                    // Operator 22: include expression, operator 21: exclude expression
                    if (filterExprOperator == 22) {
                        JSONArray rowValues = new JSONArray();
                        while (filterCompIter.hasNext()) {
                        
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row) filterCompIter.next();
                            String value = (String) filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = (Integer) filterCompExprRow.get("FILTER_CLASS_ID");
                            // Include values of filter class 1, 51 or 52 produce no row and do not
                            // advance order.
                            if(targetType!=1 && targetType!=51 && targetType!=52) {
                                Long filterCompExpr = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                                String idValue;
                                boolean isMainTarget = true;
                                rowValue.put("targetDisplayText", value);
                                rowValue.put("enteredValue", value);
                                rowValue.put("order",order);
                                rowValue.put("isTargetValid",true);
                                order++;
                                Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                                // If this component has a RESOURCE_GUID param, its value becomes
                                // idValue. Otherwise the entered text is used as idValue.
                                Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                                Criteria filterCompParamCrit = (filterCompParamNameCrit).and(filterCompParamIDCrit);
                                Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                                if (filterCompParamIter.hasNext()) {
                                    Row filterCompParam = (Row) filterCompParamIter.next();
                                    idValue = (String) filterCompParam.get("FC_PARAM_VALUE");
                                    rowValue.put("idValue",idValue);
                                }
                                else {
                                    rowValue.put("idValue",value);
                             }
                                rowValues.put(rowValue);
                                JSONObject rowProperties = new JSONObject();
                                // Include rows are written straight into the component in
                                // expression order, flagged as neither main target nor exclude.
                                rowProperties.put("isMainTarget", false);
                                rowProperties.put("targetType", getTargetTypeFromFilterClassID(targetType));
                                rowProperties.put("isExclude", false);
                                JSONObject targetRowValue = new JSONObject();
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowValue.put("rowProperties", rowProperties);
                                targetRowValue.put("rowValues", rowValues);
                                targetRowJSON.put("singleTargetRow",targetRowValue);
                                singleTargetComponent.put(targetRowJSON);
                            }

                        }
                    }
                    else if (filterExprOperator == 21) {
                        // Exclude values are not written here. They are grouped by filter class ID
                        // and each value keeps the order it was given. Their rows are added only
                        // after all expressions have been read.
                        while (filterCompIter.hasNext()) {
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row) filterCompIter.next();
                            String value = (String) filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = (Integer) filterCompExprRow.get("FILTER_CLASS_ID");
                            Long filterCompExpr = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                            String idValue;
                            boolean isMainTarget = false;
                            rowValue.put("targetDisplayText", value);
                            rowValue.put("enteredValue", value);
                            rowValue.put("order",order);
                            rowValue.put("isTargetValid",true);
                            order++;
                            Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                            Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                            Criteria filterCompParamCrit = (filterCompParamNameCrit).and(filterCompParamIDCrit);
                            Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                            if (filterCompParamIter.hasNext()) {
                                Row filterCompParam = (Row) filterCompParamIter.next();
                                idValue = (String) filterCompParam.get("FC_PARAM_VALUE");
                                rowValue.put("idValue",idValue);
                            }
                            else {
                                rowValue.put("idValue",value);
                            }
                            putExcludeValuesInHash(targetType,rowValue,excludeValuesByTargetType);
                        }
                    }
                }
                // This runs after every expression of the filter, so exclude rows always follow
                // the include rows in singleTargetComponent, whatever order the expressions came
                // in.
                addExcludeTargetRowsToTargetData(excludeValuesByTargetType, singleTargetComponent);
                singleTargetCompObj.put("singleTargetComponent", singleTargetComponent);
                // Each Filter row becomes exactly one entry in allTargets.
                allTargets.put(singleTargetCompObj);
            }
        }
        targetObject.put("allTargets", allTargets);
        return targetObject;
    }
}
