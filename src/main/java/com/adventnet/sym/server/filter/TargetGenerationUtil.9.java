package com.adventnet.sym.server.filter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.activedir.ADDataProvider;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.configuration.core.TargetUtil;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.devicemanagement.framework.server.config.CollectionUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds target data from stored filter rows, on top of TargetGenerationUtilCore.
 */
public class TargetGenerationUtil extends TargetGenerationUtilCore
{
    /**
     * Builds the target data for the filters joined to the given collection from their stored
     * expressions, components and values.
     */
    private static JSONObject generateTargetDataFromNewFilterDO(final Long collectionID, final String tableToJoinFilter, final String columnToJoinFilter, Long loginID, final boolean isEnterpriseEdition) throws Exception {
        boolean isTechMapWithCG = false, isTechMapWithRO = false, isTechMapWithCGFromDO = false, isTechMapWithROFromDO = false;
        boolean isAdminLogin = false;
        boolean isFilterConversionFailed = false;
        String isUserConfigBasedOnROorWG = "false";
        // Only collections joined through FilterToCollection look up their type, and other joins
        // keep type 1.
        int collection_type = 1;
        if(tableToJoinFilter.equalsIgnoreCase("FilterToCollection")){
        collection_type=CollectionUtil.getCollectionType(collectionID);

        }
        isTechMapWithCGFromDO = isTechMappedWithCG(collectionID, tableToJoinFilter, columnToJoinFilter);
        isTechMapWithROFromDO = isTechMappedWithRO(collectionID, tableToJoinFilter, columnToJoinFilter);
       
        // With a login, the mapping comes from the user, and a user with neither mapping counts as
        // admin. Without a login, the mappings stored for the collection are used instead.
        if (loginID != null) {
            isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
            isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
            if(!isTechMapWithCG && !isTechMapWithRO)
            {
                isAdminLogin = true;
            }
        } else {
            isTechMapWithCG = isTechMapWithCGFromDO;
            isTechMapWithRO = isTechMapWithROFromDO;
        }

        final JSONObject targetData = new JSONObject();
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        final Join filterJoin = new Join("Filter", tableToJoinFilter, new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2);
        final Join filterExprJoin = new Join("Filter", "FilterExpression", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2);
        final Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[] { "FILTER_EXPRESSION_ID" }, new String[] { "FILTER_EXPRESSION_ID" }, 2);
        final Join filterValueJoin = new Join("FilterComponentExpr", "FilterComponentValue", new String[] { "FILTER_COMP_EXPR_ID" }, new String[] { "FILTER_COMP_EXPR_ID" }, 2);
        final Join filterValueParamsJoin = new Join("FilterComponentValue", "FilterCompValueParams", new String[] { "FILTER_COMP_VALUE_ID" }, new String[] { "FILTER_COMP_VALUE_ID" }, 1);
        selectQuery.addJoin(filterJoin);
        selectQuery.addJoin(filterExprJoin);
        selectQuery.addJoin(filterCompExprJoin);
        selectQuery.addJoin(filterValueJoin);
        selectQuery.addJoin(filterValueParamsJoin);
        final Criteria collectionIDCrit = new Criteria(Column.getColumn(tableToJoinFilter, columnToJoinFilter), (Object)collectionID, 0);
        // Rows are restricted by FILTER_EXPRESSION_TYPE against 2. The loop below treats type 1 as
        // the main target and any other type as a refine expression.
        final Criteria filterExprCrit = new Criteria(Column.getColumn("FilterExpression", "FILTER_EXPRESSION_TYPE"), (Object)2, 1);
        final Criteria targetDataCrit = collectionIDCrit.and(filterExprCrit);
        selectQuery.setCriteria(targetDataCrit);
        selectQuery.addSelectColumn(new Column((String)null, "*"));
        selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter, "FILTER_ID"), true));

        final DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
        final JSONArray allTargets = new JSONArray();

        for (Iterator filterIter = filterDO.getRows("Filter"); filterIter.hasNext();) {
            final JSONArray singleFilterComponent = new JSONArray();
            final Row filterRow = (Row)filterIter.next();
            final Long filterID = (Long)filterRow.get("FILTER_ID");
            // Per-filter rows are picked from the one fetched DataObject, so no query runs inside
            // the loops.
            final Criteria filterIDCrit = new Criteria(new Column("Filter", "FILTER_ID"), (Object)filterID, 0);
            final Iterator filterExprIter = filterDO.getRows("FilterExpression", filterIDCrit, filterExprJoin);
            JSONObject mainTargetRow = new JSONObject();
            JSONObject refineTargetRow = new JSONObject();
            boolean isRefineAvailable = false;
            List domainListForRefine = new ArrayList();
            final List excludeTargetTypeList = new ArrayList();
            int mainTargetFilterID = 0;
            int refineTargetFilterID = 0;

            while (filterExprIter.hasNext()) {
                int mainTargetType = 0;
                boolean isMainExclude = false;
                List domainList = new ArrayList();
                List cgIDList = new ArrayList();
                final JSONObject singleTargetRow = new JSONObject();
                final JSONObject rowProperties = new JSONObject();
                JSONArray rowValues = new JSONArray();
                JSONArray refinedRowValues = new JSONArray();
                final Row filterExprRow = (Row)filterExprIter.next();
                final Long filterExprID = (Long)filterExprRow.get("FILTER_EXPRESSION_ID");
                final int isMainTarget = (int)filterExprRow.get("FILTER_EXPRESSION_TYPE");
                if (isMainTarget == 1) {
                    rowProperties.put("isMainTarget", true);
                } else {
                    rowProperties.put("isMainTarget", false);
                }

                final Criteria filterExprIDCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), (Object)filterExprID, 0);
                for (final Iterator filterCompExprIter = filterDO.getRows("FilterComponentExpr", filterExprIDCrit, filterCompExprJoin); filterCompExprIter.hasNext();) {
                    final Row filterCompExprRow = (Row)filterCompExprIter.next();
                    final boolean isExclude = (boolean)filterCompExprRow.get("IS_EXCLUDE");
                    final int filterClassID = (int)filterCompExprRow.get("FILTER_CLASS_ID");
                    int targetType = getTargetTypeFromFilterClassID(filterClassID);
                    boolean isADDomain = true;

                    // Type 30 is folded into 3 before any check below, so both are handled alike.
                    if (targetType == 30) {
                        targetType = 3;
                    }
                    // These properties are overwritten for each component expression, so when an
                    // expression has several, the last one's values stay.
                    isMainExclude = isExclude;
                    rowProperties.put("isExclude", isExclude);
                    rowProperties.put("targetType", targetType);
                    final Long filterCompExprID = (Long)filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                    final Criteria filterCompExprIDCrit = new Criteria(new Column("FilterComponentExpr", "FILTER_COMP_EXPR_ID"), (Object)filterCompExprID, 0);
                    final SortColumn sortByFilterCompValue = new SortColumn(Column.getColumn("FilterComponentValue", "FILTER_COMP_VALUE_ID"), true);
                    // Sorting by value ID fixes the order numbers given to the values below.
                    filterDO.sortRows("FilterComponentValue", new SortColumn[] { sortByFilterCompValue });
                    final Iterator filterValueIter = filterDO.getRows("FilterComponentValue", filterCompExprIDCrit, filterValueJoin);
                    final ArrayList resIdListForVal = new ArrayList();
                    final ArrayList resNameListForVal = new ArrayList();
                    int rowValueOrder = 1;
                    while (filterValueIter.hasNext()) {
                        final JSONObject rowValue = new JSONObject();
                        final Row filterValueRow = (Row)filterValueIter.next();
                        final Long filterValueID = (Long)filterValueRow.get("FILTER_COMP_VALUE_ID");
                        final String id = (String)filterValueRow.get("ID");
                        final String value = getFilterCompValue(filterValueRow, filterClassID);
                        final String domain = (String)filterValueRow.get("DOMAIN_NAME");
                        // Value IDs of these classes must be numeric, or parsing throws
                        // NumberFormatException.
                        if (filterClassID == 52 || filterClassID == 16 || filterClassID == 25 || filterClassID == 53 || filterClassID == 30) {
                            resIdListForVal.add(Long.parseLong(id));
                        } else if (filterClassID == 9) {
                            resNameListForVal.add(value);
                        }
                        rowValue.put("order", rowValueOrder);
                        // An "L_"-prefixed ID keeps only the part after the prefix, so "L_42"
                        // becomes "42".
                        if (filterClassID == 14 && id.startsWith("L_")) {
                            rowValue.put("idValue", id.substring(2));
                        } else if (filterClassID == 1) {
                           rowValue.put("idValue", getResourceIDForDomainDetail(id, value));
                        }else {
                            rowValue.put("idValue", id);
                        }
                        rowValue.put("targetDisplayText", value);
                        rowValue.put("isTargetValid", true);
                        // DOMAIN_NAME must be non-null. A value with a domain is entered as
                        // "domain/value", such as "CORP/pc1". Only values without a domain feed
                        // the custom group ID list, and only for type 3.
                        if (!domain.equals("DOMAIN_NOT_APPLICABLE")) {
                            rowValue.put("domain", domain);
                            rowValue.put("enteredValue", domain+"/"+value);
                            domainList.add(domain);
                        } else {
                            rowValue.put("enteredValue", value);
                            if (targetType == 3) {
                                cgIDList.add(Long.parseLong(id));
                            }
                        }
                        ++rowValueOrder;
                        // Only the first params row of a value is read. For type 4 it sets
                        // isADDomain, which stays false once any value says false. For type 7 it
                        // is the canonical path, and for type 6 the exclude-child flag.
                        if (targetType == 6 || targetType == 4 || targetType == 7) {
                            final Criteria filterValueIdCrit = new Criteria(new Column("FilterComponentValue",
                                    "FILTER_COMP_VALUE_ID"),
                                    (Object) filterValueID, 0);
                            Iterator filterValueParamsIter = filterDO.getRows("FilterCompValueParams", filterValueIdCrit, filterValueParamsJoin);
                            if (filterValueParamsIter.hasNext()) {
                                Row filterValueParamsRow = (Row) filterValueParamsIter.next();
                                String paramValue = (String) filterValueParamsRow.get("FILTER_VALUE_PARAM_VALUE");
                                if(targetType==4 && isADDomain){
                                    isADDomain = Boolean.valueOf(paramValue);
                                }else if(targetType==7){
                                    rowValue.put("canonicalPath", paramValue);
                                }else{
                                    rowValue.put("excludeChild", paramValue);
                                }
                            }else if(targetType == 7 && !CustomerInfoUtil.getInstance().isMSPorSAS()){      // No stored canonical path: derive it from the directory location
                                // A null or empty location yields "--" as the canonical path.
                                String location = ADDataProvider.getLocationUsingGuid(id, targetType);
                                if(location != null && !location.equals("")){
                                    rowValue.put("canonicalPath", TargetUtil.convertToCanonicalPath(location));
                                }
                                else {
                                    rowValue.put("canonicalPath","--");
                                }
                            }
                        }
                        rowValues.put(rowValue);
                    }

                    // A login mapped to neither custom groups nor remote offices, opening a filter
                    // saved under a custom group mapping, sees the main custom group target turned
                    // into the domains mapped from those group IDs.
                    if (isAdminLogin && isTechMapWithCGFromDO && targetType == 3 && isMainTarget == 1) {
                        rowProperties.put("targetType", 4);
                        refinedRowValues = getDomainsMappedWithCG(resIdListForVal, loginID);
                        targetType = 4;
                    } else if (filterClassID == 52 || filterClassID == 16 || filterClassID == 25 || filterClassID == 53) {
                        // Each value gets "isTargetRemoved" as the string "true" or "false", by
                        // whether its ID is still valid for this collection type. For these
                        // classes idValue is the raw ID, so the parse matches the IDs collected
                        // above.
                        final ArrayList validResIds = getValidResourceIds(resIdListForVal, filterClassID, collection_type);
                        for (int i = 0; i < rowValues.length(); ++i) {
                            final JSONObject newRowValue = rowValues.getJSONObject(i);
                            final Long resId = Long.parseLong(newRowValue.get("idValue").toString());
                            if (validResIds.contains(resId)) {
                                newRowValue.put("isTargetRemoved", "false");
                            } else {
                                newRowValue.put("isTargetRemoved", "true");
                            }
                             // Each group is checked in its own call, so the cost grows with the
                             // number of values.
                             if(filterClassID == 25) {
                                List<Long> groupIds = Collections.singletonList(resId);
                                Map isTargetComputableMap = SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(groupIds);
                                newRowValue.put("isTargetComputable", String.valueOf(isTargetComputableMap.get(resId)));
                             }
                            refinedRowValues.put(newRowValue);
                        }
                    } else if (filterClassID == 9) {
                        // Names are matched as lowercase "name:domain", so "PC1" in "CORP" is
                        // looked up as "pc1:corp". Every value here needs a domain, since get
                        // throws on a missing key.
                        final ArrayList validResIds = getValidResourceNames(resNameListForVal, filterClassID);
                        for (int i = 0; i < rowValues.length(); ++i) {
                            final JSONObject newRowValue = rowValues.getJSONObject(i);
                            final String resName = newRowValue.get("targetDisplayText").toString();
                            final String domainName = newRowValue.get("domain").toString();
                            if (validResIds.contains((resName + ":" + domainName).toLowerCase())) {
                                newRowValue.put("isTargetRemoved", "false");
                            } else {
                                newRowValue.put("isTargetRemoved", "true");
                            }
                            refinedRowValues.put(newRowValue);
                        }
                    }
                    mainTargetType = targetType;
                    // A user configuration whose main target is type 2 or a non-AD type 4 is
                    // marked as based on remote office or workgroup. The flag is kept as the
                    // string "true".
                    if (collection_type == 2 && isMainTarget == 1 && (targetType == 2 || (targetType == 4 && !isADDomain))) {
                        isUserConfigBasedOnROorWG = "true";
                    }
                }

                // Refined values replace the raw ones only when there is at least one, so an empty
                // refinement keeps the raw values.
                if (refinedRowValues.length() > 0) {
                    rowValues = refinedRowValues;
                }
                singleTargetRow.put("rowProperties", rowProperties);
                singleTargetRow.put("rowValues", rowValues);

                /*Non-enterprise*/
                if (!isEnterpriseEdition && !isTechMapWithCG) {
                    if (mainTargetType == 4 && isMainTarget == 1) {
                        mainTargetRow = singleTargetRow;
                        mainTargetFilterID = mainTargetType;
                    } else {
                        if (!(mainTargetType == 3 || mainTargetType == 6
                                || mainTargetType == 7
                                || mainTargetType == 5
                                || mainTargetType == 9
                                || mainTargetType == 8
                                || mainTargetType == 20) || isMainTarget == 1 || isMainExclude) {
                            if (isMainExclude) {
                                excludeTargetTypeList.add(mainTargetType);
                            }
                            final JSONObject singleTargetRowObject = new JSONObject();
                            singleTargetRowObject.put("singleTargetRow", singleTargetRow);
                            singleFilterComponent.put(singleTargetRowObject);
                            continue;
                        }
                        refineTargetRow = singleTargetRow;
                        refineTargetFilterID = mainTargetType;
                    }
                }
                /*Enterprise*/
                else if (isEnterpriseEdition && !isTechMapWithCG) {
                    if ((mainTargetType == 3 || mainTargetType == 6
                            || mainTargetType == 7
                            || mainTargetType == 5
                            || mainTargetType == 9
                            || mainTargetType == 8
                            || mainTargetType == 20) && isMainTarget == 1) {
                        mainTargetRow = singleTargetRow;
                        if (mainTargetType == 3) {
                            domainListForRefine = getDomainListForCG(cgIDList);
                        } else {
                            domainListForRefine = domainList;
                        }
                    } else {
                        if (isMainTarget == 1 || isMainExclude) {
                            final JSONObject singleTargetRowObject = new JSONObject();
                            singleTargetRowObject.put("singleTargetRow", singleTargetRow);
                            singleFilterComponent.put(singleTargetRowObject);
                            continue;
                        }
                        refineTargetRow = singleTargetRow;
                        isRefineAvailable = true;
                    }
                } else {
                    final JSONObject singleTargetRowObject = new JSONObject();
                    singleTargetRowObject.put("singleTargetRow", singleTargetRow);
                    singleFilterComponent.put(singleTargetRowObject);
                }
            }

            /*Non-enterprise*/
            if (!isEnterpriseEdition && !isTechMapWithCG) {
                int finalMainTargetType = mainTargetFilterID;
                JSONObject finalMainTargetRow = new JSONObject();
                if (mainTargetRow.length() > 0 && refineTargetRow.length() > 0) {
                    final JSONObject existRowProperties = refineTargetRow.getJSONObject("rowProperties");
                    existRowProperties.put("isMainTarget", true);
                    refineTargetRow.put("rowProperties", existRowProperties);
                    finalMainTargetRow = refineTargetRow;
                    finalMainTargetType = refineTargetFilterID;
                    if (!isValidFilterConversion(finalMainTargetType, excludeTargetTypeList)) {
                        isFilterConversionFailed = true;
                    }
                } else if (mainTargetRow.length() > 0) {
                    finalMainTargetRow = mainTargetRow;
                } else if (refineTargetRow.length() > 0) {
                    // A refine row with no main target is emitted without being made main.
                    final JSONObject singleTargetRowObject = new JSONObject();
                    singleTargetRowObject.put("singleTargetRow", refineTargetRow);
                    singleFilterComponent.put(singleTargetRowObject);
                }
                if (finalMainTargetRow.length() > 0) {
                    final JSONObject singleTargetRowObject = new JSONObject();
                    singleTargetRowObject.put("singleTargetRow", finalMainTargetRow);
                    singleFilterComponent.put(singleTargetRowObject);
                }
            }
            /*Enterprise*/
            else if (isEnterpriseEdition && !isTechMapWithCG) {

                if (mainTargetRow.length() > 0 && refineTargetRow.length() > 0) {
                    isFilterConversionFailed = true;
                } else if (mainTargetRow.length() > 0) {
                    final JSONObject singleTargetRowObject = getDomainsRow(domainListForRefine, true, false);
                    singleFilterComponent.put(singleTargetRowObject);
                    final JSONObject existRowProperties = mainTargetRow.getJSONObject("rowProperties");
                    existRowProperties.put("isMainTarget", false);
                    mainTargetRow.put("rowProperties", existRowProperties);
                    final JSONObject singleTargetRefineRowObject = new JSONObject();
                    singleTargetRefineRowObject.put("singleTargetRow", mainTargetRow);
                    singleFilterComponent.put(singleTargetRefineRowObject);
                } else if (refineTargetRow.length() > 0) {
                    final JSONObject singleTargetRefineRowObject2 = new JSONObject();
                    singleTargetRefineRowObject2.put("singleTargetRow", refineTargetRow);
                    singleFilterComponent.put(singleTargetRefineRowObject2);
                }
            }

            // This runs after the rows are merged, so it sees the final rows of this filter.
            markMovedTargetsInvalid(singleFilterComponent, collection_type, isTechMapWithCG);

            final JSONObject singleTargetCompObject = new JSONObject();
            singleTargetCompObject.put("singleTargetComponent", singleFilterComponent);
            allTargets.put(singleTargetCompObject);
        }
        // A conversion failure on any one filter drops "allTargets" for the whole collection,
        // while the mapping flags below are still returned.
        if (!isFilterConversionFailed) {
            targetData.put("allTargets", allTargets);
        }
        targetData.put("isTechMapWithCG", isTechMapWithCG);
        targetData.put("isTechMapWithRO", isTechMapWithRO);
        targetData.put("isUserConfigBasedOnROorWG", isUserConfigBasedOnROorWG);
        return targetData;
    }
}
