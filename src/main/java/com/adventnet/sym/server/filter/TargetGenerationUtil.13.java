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
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.config.CollectionUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetGenerationUtil extends TargetGenerationUtilCore {

    private static Logger out = Logger.getLogger("ConfigLogger");

    /**
     * Builds the target JSON for the filters linked to collectionID through
     * tableToJoinFilter.columnToJoinFilter. The result always has isTechMapWithCG and
     * isTechMapWithRO. It has "allTargets" only when no filter failed conversion.
     */
    private static JSONObject generateTargetDataFromOldFilterDO(Long collectionID, String tableToJoinFilter, String columnToJoinFilter, Long loginID) throws DataAccessException, JSONException, SyMException {
        boolean isFilterConversionFailed = false;
        boolean isTechMapWithCG = false;
        boolean isTechMapWithRO = false;
        boolean isTechMapWithCGFromDO = false;
        boolean isTechMapWithROFromDO = false;
        boolean isAdminLogin = false;
        boolean isScopeGroupAvail = false;
        JSONObject targetObject = new JSONObject();
        isTechMapWithCGFromDO = isTechMappedWithCG(collectionID, tableToJoinFilter, columnToJoinFilter);
        isTechMapWithROFromDO = isTechMappedWithRO(collectionID, tableToJoinFilter, columnToJoinFilter);
        // With a login, that user's mappings decide the flags. Without one, the mappings found on
        // the filter data are used instead.
        if (loginID != null) {
            isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
            isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
            if (isTechMapWithCG || isTechMapWithRO) {
            } else {
                isAdminLogin = true;
            }
        } else {
            isTechMapWithCG = isTechMapWithCGFromDO;
            isTechMapWithRO = isTechMapWithROFromDO;
        }

        //Selecting Collection Type for Filter
        int collection_type = 1;
        // Any other join table keeps collection type 1.
        if (tableToJoinFilter.equalsIgnoreCase("FilterToCollection")) {
            collection_type = CollectionUtil.getCollectionType(collectionID);
        }

        //Construction Of The Select Query With All The Required Joins and Columns in Select & Sort After Which One Query Is Called for the DataObject
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", tableToJoinFilter, new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2));
        selectQuery.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, 1));
        Criteria collectionIDCrit = new Criteria(Column.getColumn(tableToJoinFilter, columnToJoinFilter), collectionID, 0);
        selectQuery.setCriteria(collectionIDCrit);
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter, "FILTER_ID"), true));
        // A single query loads every row needed. All later getRows calls filter this DataObject
        // instead of querying again.
        DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
        out.log(Level.FINE, "DataObject Obtained : {0}", filterDO);

        //Finally Representing The Filter as Target Data
        JSONArray allTargets = new JSONArray();
        // With no rows, allTargets stays an empty array and is still returned unless a failure was
        // flagged.
        if (!filterDO.isEmpty()) {
            Iterator filterIter = filterDO.getRows("Filter");
            while (filterIter.hasNext()) {
                Row filterRow = (Row) filterIter.next();
                // FILTER_TYPE and FILTER_CLASS_ID are unboxed, so a null value throws
                // NullPointerException.
                int filterType = (Integer) filterRow.get("FILTER_TYPE");
                Long filterID = (Long) filterRow.get("FILTER_ID");
                String netbiosName = (String) filterRow.get("DOMAIN_NETBIOS_NAME");
                JSONObject singleTargetCompObj = new JSONObject();
                JSONArray singleTargetComponent = new JSONArray();
                JSONObject singleTargetCompObjDCG = new JSONObject();
                JSONArray singleTargetComponentDCG = new JSONArray();
                JSONObject mainDomainRow = getDomainRow(filterRow);
                boolean isMainTargetAlreadySet = false;
                boolean isDynamicCGAvailable = false;
                boolean isMainFilterAvailable = false;
                boolean isScopeGroupFilterAvailable = false;
                // Category is 1 for filter types 5 and 6. Otherwise it is 2 until the first main
                // row sets it to 3.
                int mainTargetcatagory = 0;
                /*Filter types 5 and 6 have their main target category set here already*/
                if (!(filterType == 5 || filterType == 6)) {
                    mainTargetcatagory = 2;
                } else {
                    isMainTargetAlreadySet = true;
                    mainTargetcatagory = 1;
                }
                int mainTargetType = 0;
                //To Get All The FilterExpressions Corresponding To The Filter Row Obtained
                Criteria filterIDCrit = new Criteria(new Column("Filter", "FILTER_ID"), filterID, 0);
                Join filterJoin = new Join("FilterExpression", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2);
                Iterator filterExprORIter = filterDO.getRows("FilterExpression", filterIDCrit, filterJoin);
                // Filled in the second pass and appended to both components at the end, so both
                // get the same exclude rows.
                HashMap<Integer, JSONArray> excludeValuesByTargetType = new HashMap<>();
                //First checking if there are any FilterExpressions for OR Expressions and if there are any then this represents them as single JSONObjects
                while (filterExprORIter.hasNext()) {
                    Row filterExpr = (Row) filterExprORIter.next();
                    Long filterExprID = (Long) filterExpr.get("FILTER_EXPRESSION_ID");
                    Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                    Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                    Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);
                    int filterExprOperator = (Integer) filterExpr.get("FILTER_EXPR_OPERATOR");
                    int targetType = 0;
                    int secondaryTarget = 0;

                    //From The FilterComponents of this Filter Expression Row, the Individual Rows for a JSONObject is Obtained
                    if (filterExprOperator == 22) {
                        JSONArray rowValues = new JSONArray();
                        JSONArray rowValuesDCG = new JSONArray();
                        JSONArray rowValuesScopeGroup = new JSONArray();
                        int order = 1;
                        int orderDCG = 1;
                        int orderScopeGrp = 1;
                        while (filterCompIter.hasNext()) {
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row) filterCompIter.next();
                            String value = (String) filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = (Integer) filterCompExprRow.get("FILTER_CLASS_ID");
                            //Old filter class 51 is handled as class 1
                            if (targetType == 51) {
                                targetType = 1;
                            }
                            Long filterCompExpr = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                            // Class 1 shows the domain name while idValue keeps the stored value,
                            // unless a RESOURCE_GUID parameter replaces it.
                            if (targetType == 1) {
                                rowValue.put("targetDisplayText", netbiosName);
                                rowValue.put("enteredValue", netbiosName);
                                rowValue.put("idValue", value);
                            } else {
                                rowValue.put("targetDisplayText", value);
                                rowValue.put("enteredValue", value);
                                rowValue.put("idValue", value);
                            }
                            rowValue.put("isTargetValid", true);
                            rowValue.put("domain", netbiosName);
                            Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                            Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                            Criteria filterCompParamCrit = filterCompParamNameCrit.and(filterCompParamIDCrit);
                            Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                            // A RESOURCE_GUID parameter replaces idValue. If there are several,
                            // the last one wins.
                            while (filterCompParamIter.hasNext()) {
                                Row filterCompParam = (Row) filterCompParamIter.next();
                                String paramName = (String) filterCompParam.get("FC_PARAM_NAME");
                                String paramValue = (String) filterCompParam.get("FC_PARAM_VALUE");
                                if (paramName.equalsIgnoreCase("RESOURCE_GUID")) {
                                    rowValue.put("idValue", paramValue);
                                } else if (paramName.equalsIgnoreCase("EXCLUDE_SUB_OU")) {
                                    rowValue.put("excludeChild", paramValue);
                                }
                            }
                            // Rows of a custom-group-mapped filter all go to the scope group list,
                            // and the main/dynamic split below is skipped. Class 30, and class 16
                            // on collection type 1, are dropped entirely.
                            if (isTechMapWithCGFromDO) {
                                if (targetType == 30
                                        || (targetType == 16 && collection_type == 1)) {
                                    continue;
                                }

                                if (targetType == 7 || targetType == 9) {
                                    // Classes 7 and 9 are entered as domain/value, e.g. "CORP" and
                                    // "Sales" give "CORP/Sales".
                                    rowValue.put("enteredValue", netbiosName + "/" + value);
                                }
                                rowValue.put("order", orderScopeGrp);
                                orderScopeGrp++;
                                rowValuesScopeGroup.put(rowValue);
                                isScopeGroupFilterAvailable = true;
                                secondaryTarget = targetType;
                                // This marks the whole result failed, not only this filter.
                                if (targetType == 16 && collection_type == 2 && isTechMapWithCG) {
                                    isFilterConversionFailed = true;
                                }
                                continue;
                            }
                            // Classes 25, 8 and 18 go to the separate dynamic CG component, and
                            // every other class becomes a main row. secondaryTarget keeps the last
                            // class seen, so with mixed classes the row type comes from the last
                            // one.
                            if (targetType == 25 || targetType == 8 || targetType == 18) {
                                rowValue.put("order", orderDCG);
                                orderDCG++;
                                rowValuesDCG.put(rowValue);
                                isDynamicCGAvailable = true;
                                secondaryTarget = targetType;
                            } else {
                                rowValue.put("enteredValue", netbiosName + "/" + value);
                                rowValue.put("order", order);
                                order++;
                                mainTargetType = targetType;
                                rowValues.put(rowValue);
                                isMainFilterAvailable = true;
                                // The first main row turns category 2 into 3. Categories preset by
                                // filter type 5 or 6 are left alone.
                                if (!isMainTargetAlreadySet) {
                                    isMainTargetAlreadySet = true;
                                    mainTargetcatagory = 3;
                                }
                            }
                        }
                        if (isTechMapWithCGFromDO) {
                            /*For a non-CG login on a user collection the scope group rows become the main target; otherwise the custom groups mapped to the filter do*/
                            if (!isTechMapWithCG && collection_type == 2) {
                                JSONObject rowProperties = new JSONObject();
                                rowProperties.put("isMainTarget", true);
                                rowProperties.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
                                rowProperties.put("isExclude", false);
                                JSONObject targetRowValue = new JSONObject();
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowValue.put("rowProperties", rowProperties);
                                targetRowValue.put("rowValues", rowValuesScopeGroup);
                                targetRowJSON.put("singleTargetRow", targetRowValue);
                                singleTargetComponent.put(targetRowJSON);
                            } else {
                                List cgList = getCGListFromFilterCGMap(filterID);
                                // The custom groups mapped to this filter become the main row in
                                // place of the scope group rows.
                                JSONObject mainCGRow = createCGTargetRow(true, 3, cgList);
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowJSON.put("singleTargetRow", mainCGRow);
                                singleTargetComponent.put(targetRowJSON);
                            }
                            /*If user is CG login then add the scope group rows as a further target - to be used in Refine Target*/
                            if (isScopeGroupFilterAvailable && isTechMapWithCG && collection_type != 2) {
                                JSONObject rowProperties = new JSONObject();
                                rowProperties.put("isMainTarget", false);
                                rowProperties.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
                                rowProperties.put("isExclude", false);
                                JSONObject targetRowValue = new JSONObject();
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowValue.put("rowProperties", rowProperties);
                                targetRowValue.put("rowValues", rowValuesScopeGroup);
                                targetRowJSON.put("singleTargetRow", targetRowValue);
                                singleTargetComponent.put(targetRowJSON);
                            }
                        } else if (isMainFilterAvailable) {
                            JSONObject rowProperties = new JSONObject();
                            // Category 1 puts a remote office row first and category 2 a domain
                            // row, and both leave the filter rows non-main. Category 3 makes the
                            // filter rows the main target.
                            if (mainTargetcatagory == 1) {
                                JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                                singleTargetComponent.put(mainRemoteOfficeRow);
                                rowProperties.put("isMainTarget", false);
                            } else if (mainTargetcatagory == 2) {
                                singleTargetComponent.put(mainDomainRow);
                                rowProperties.put("isMainTarget", false);
                            } else {
                                rowProperties.put("isMainTarget", true);
                            }
                            /*For class 52 under category 1, a 'Domain' row is added instead so that the refine target comes properly*/
                            if (mainTargetcatagory == 1 && mainTargetType == 52) {
                                // In this case the collected rowValues are not added.
                                JSONObject domainRefineRow = getDomainRow(filterRow);
                                singleTargetComponent.put(domainRefineRow);
                            } else {
                                rowProperties.put("targetType", getTargetTypeFromFilterClassID(mainTargetType));
                                rowProperties.put("isExclude", false);
                                JSONObject targetRowValue = new JSONObject();
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowValue.put("rowProperties", rowProperties);
                                targetRowValue.put("rowValues", rowValues);
                                targetRowJSON.put("singleTargetRow", targetRowValue);
                                singleTargetComponent.put(targetRowJSON);
                            }
                        }
                        // The dynamic CG component gets its own leading row: remote office plus an
                        // optional exclude-domain row, or the domain row. It then gets the dynamic
                        // group rows as non-main.
                        if (isDynamicCGAvailable) {
                            if (mainTargetcatagory == 1) {
                                JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                                singleTargetComponentDCG.put(mainRemoteOfficeRow);
                                JSONObject excludeRowForRODomain = getExludeDomainRowForRO(filterRow);
                                // An empty object means there is nothing to exclude, so no row is
                                // added.
                                if (excludeRowForRODomain.length() > 0) {
                                    singleTargetComponentDCG.put(excludeRowForRODomain);
                                }
                            } else {
                                singleTargetComponentDCG.put(mainDomainRow);
                            }
                            JSONObject rowProperties = new JSONObject();
                            rowProperties.put("isMainTarget", false);
                            rowProperties.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
                            rowProperties.put("isExclude", false);
                            JSONObject targetRowValue = new JSONObject();
                            JSONObject targetRowJSON = new JSONObject();
                            targetRowValue.put("rowProperties", rowProperties);
                            targetRowValue.put("rowValues", rowValuesDCG);
                            targetRowJSON.put("singleTargetRow", targetRowValue);
                            singleTargetComponentDCG.put(targetRowJSON);
                        }
                    }

                }
                // The second pass over the same expressions, for operator 21. Its rows either fail
                // the conversion or become exclude values keyed by class.
                Iterator filterExprANDIter = filterDO.getRows("FilterExpression", filterIDCrit, filterJoin);
                while (filterExprANDIter.hasNext()) {
                    Row filterExpr = (Row) filterExprANDIter.next();
                    Long filterExprID = (Long) filterExpr.get("FILTER_EXPRESSION_ID");
                    Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                    Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                    Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);
                    int filterExprOperator = (Integer) filterExpr.get("FILTER_EXPR_OPERATOR");
                    int targetType = 0;
                    if (filterExprOperator == 21) {
                        JSONArray rowValues = new JSONArray();
                        int order = 1;
                        HashMap orderMap = new HashMap(); // To specify the order for the given target type.
                        while (filterCompIter.hasNext()) {
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row) filterCompIter.next();
                            String value = (String) filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = (Integer) filterCompExprRow.get("FILTER_CLASS_ID");
                            Long filterCompExpr = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                            String idValue = value;
                            Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                            Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                            Criteria filterCompParamCrit = filterCompParamNameCrit.and(filterCompParamIDCrit);
                            Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                            // Unlike the first pass, only the first RESOURCE_GUID row is used.
                            if (filterCompParamIter.hasNext()) {
                                Row filterCompParam = (Row) filterCompParamIter.next();
                                idValue = (String) filterCompParam.get("FC_PARAM_VALUE");
                            }
                            //Old filter class 51 is handled as class 1
                            if (targetType == 51) {
                                targetType = 1;
                            }
                            // For class 52 the RESOURCE_GUID value is shown and the stored value
                            // becomes the id. With no parameter row both stay equal.
                            if (targetType == 52) {
                                String tempValue = value;
                                value = idValue;
                                idValue = tempValue;
                            }
                            
                            /*
                             * JSON should contain the order of the same target type. So we need to increment 
                             * the count for the given target type.
                             */
                            Integer orderValue = order;
                            if (orderMap.get(new Integer(targetType)) != null) {
                                orderValue =  new Integer((orderMap.get(new Integer(targetType)).toString()));
                                orderValue++;
                            }
                            orderMap.put(new Integer(targetType), orderValue);
                            rowValue.put("targetDisplayText", value);
                            rowValue.put("enteredValue", value);
                            rowValue.put("order", orderValue);
                            rowValue.put("idValue", idValue);
                            rowValue.put("isTargetValid", true);
                            rowValue.put("domain", netbiosName);
                            // These classes are entered with the domain prefix, as domain/value.
                            if(targetType == 16 || targetType == 3 || targetType == 4 ||targetType == 2 || targetType == 7 || targetType == 9){
                                rowValue.put("enteredValue", netbiosName+"/"+value);
                            }
                            rowValues.put(rowValue);
                            // A row of the same class as the main target fails the whole
                            // conversion when that class is 9, 3, 8, 1 or 51.
                            if (mainTargetType == targetType && 
                                    (targetType == 9
                                    || targetType == 3
                                    || targetType == 8
                                    || targetType == 1
                                    || targetType == 51)) {
                                isFilterConversionFailed = true;
                            } else if(targetType == 16 && isTechMapWithCGFromDO)
                            {
                                if(collection_type == 2 && isTechMapWithCG){
                                    isFilterConversionFailed = true;
                                }
                            } else {
                                // Only rows kept as exclude values advance the running order.
                                putExcludeValuesInHash(targetType, rowValue, excludeValuesByTargetType);
                                order++;
                            }
                        }
                    }
                }
                // The main component is emitted only when it has rows.
                if (singleTargetComponent.length() > 0) {
                    addExcludeTargetRowsToTargetData(excludeValuesByTargetType, singleTargetComponent);
                    singleTargetCompObj.put("singleTargetComponent", singleTargetComponent);
                    allTargets.put(singleTargetCompObj);
                }
                // The dynamic CG component is emitted even when the main component is empty.
                if (isDynamicCGAvailable) {
                    addExcludeTargetRowsToTargetData(excludeValuesByTargetType, singleTargetComponentDCG);
                    singleTargetCompObjDCG.put("singleTargetComponent", singleTargetComponentDCG);
                    allTargets.put(singleTargetCompObjDCG);
                }
            }
        }
        // One failed filter drops allTargets for every filter, so the result then has no
        // "allTargets" key at all.
        if (!isFilterConversionFailed) {
            targetObject.put("allTargets", allTargets);
        }
        // These flags reflect the login when loginID was given, and otherwise the filter data.
        targetObject.put("isTechMapWithCG", isTechMapWithCG);
        targetObject.put("isTechMapWithRO", isTechMapWithRO);
        return targetObject;
    }

}
