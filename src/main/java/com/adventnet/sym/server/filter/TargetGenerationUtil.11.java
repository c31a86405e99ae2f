package com.adventnet.sym.server.filter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.config.CollectionUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetGenerationUtil extends TargetGenerationUtilCore
{						
	/**
	 * Builds the target JSON for every filter linked to collectionID through
	 * tableToJoinFilter.columnToJoinFilter. The result always carries the three flags, but
	 * "allTargets" is left out when any filter fails conversion.
	 */
	private static JSONObject generateTargetDataFromNewFilterDO(Long collectionID, String tableToJoinFilter, String columnToJoinFilter, boolean isEnterpriseEdition, Boolean isScheduleConfig) throws DataAccessException, JSONException,SyMException, Exception
	{
    	boolean isTechMapWithCG= false, isTechMapWithRO= false;
    	boolean isTechMapWithCGFromDO = false, isTechMapWithROFromDO = false, isAdminLogin = false;
    	boolean isFilterConversionFailed = false;
        String isUserConfigBasedOnROorWG = "false";
        int collection_type = 1;
        // Only FilterToCollection links read the real collection type. Every other link table
        // keeps 1, so the user-config flag below can never be set for them.
        if(tableToJoinFilter.equalsIgnoreCase("FilterToCollection")){
            collection_type = CollectionUtil.getCollectionType(collectionID);
        }
        // When the tech mapping with CG is set, neither edition branch runs and every expression
        // is emitted as it is.
        isTechMapWithCGFromDO = isTechMappedWithCG(collectionID,tableToJoinFilter,columnToJoinFilter);
        isTechMapWithROFromDO = isTechMappedWithRO(collectionID,tableToJoinFilter,columnToJoinFilter);
        JSONObject targetData = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        Join filterJoin = new Join("Filter", tableToJoinFilter,new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN);
        Join filterExprJoin = new Join("Filter","FilterExpression",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN);
        Join filterCompExprJoin = new Join("FilterExpression","FilterComponentExpr",new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},Join.INNER_JOIN);
        Join filterValueJoin = new Join("FilterComponentExpr", "FilterComponentValue", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"},Join.INNER_JOIN);
        // LEFT join so values with no FilterCompValueParams row still come back. The params lookup
        // below simply finds nothing for them.
        Join filterValueParamsJoin = new Join("FilterComponentValue","FilterCompValueParams",new String[]{"FILTER_COMP_VALUE_ID"},new String[]{"FILTER_COMP_VALUE_ID"},Join.LEFT_JOIN);
        selectQuery.addJoin(filterJoin);
        selectQuery.addJoin(filterExprJoin);
        selectQuery.addJoin(filterCompExprJoin);
        selectQuery.addJoin(filterValueJoin);
        selectQuery.addJoin(filterValueParamsJoin);
        Criteria collectionIDCrit = new Criteria(Column.getColumn(tableToJoinFilter ,columnToJoinFilter ),collectionID,  QueryConstants.EQUAL);
        // Expressions of type 2 are dropped from the whole query, not just skipped in the loops.
        Criteria filterExprCrit = new Criteria(Column.getColumn("FilterExpression","FILTER_EXPRESSION_TYPE"),2,QueryConstants.NOT_EQUAL);
        Criteria targetDataCrit = collectionIDCrit.and(filterExprCrit);
        selectQuery.setCriteria(targetDataCrit);
        selectQuery.addSelectColumn(new Column(null, "*"));
        // Filters come back in ascending FILTER_ID order, which is the order of entries in
        // allTargets.
        selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter, "FILTER_ID"), true));  
        DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
        JSONArray allTargets = new JSONArray();
        Iterator filterIter = filterDO.getRows("Filter");
        while(filterIter.hasNext()){
            JSONArray singleFilterComponent = new JSONArray();
            Row filterRow = (Row)filterIter.next();
            Long filterID = (Long)filterRow.get("FILTER_ID");
            Criteria filterIDCrit = new Criteria(new Column("Filter", "FILTER_ID"), filterID, QueryConstants.EQUAL);
            Iterator filterExprIter = filterDO.getRows("FilterExpression", filterIDCrit, filterExprJoin);
            JSONObject mainTargetRow = new JSONObject();
            JSONObject refineTargetRow = new JSONObject();
            boolean isRefineAvailable = false;
            List domainListForRefine = new ArrayList();
            List excludeTargetTypeList = new ArrayList();
            // mainTargetFilterID can only be set to 4. refineTargetFilterID holds the type of the
            // last qualifying refine expression.
            int mainTargetFilterID = 0, refineTargetFilterID = 0;
            while(filterExprIter.hasNext()){
            	int mainTargetType = 0;
            	boolean isMainExclude = false;
                List domainList = new ArrayList();
                List cgIDList = new ArrayList();
                JSONObject singleTargetRow = new JSONObject();
                JSONObject rowProperties = new JSONObject();
                JSONArray rowValues = new JSONArray();
                JSONArray refinedRowValues = new JSONArray();
                Row filterExprRow = (Row)filterExprIter.next();
                Long filterExprID = (Long)filterExprRow.get("FILTER_EXPRESSION_ID");
                int isMainTarget = (Integer)filterExprRow.get("FILTER_EXPRESSION_TYPE");
                if(isMainTarget == 1){
                    rowProperties.put("isMainTarget", true);
                }
                else{
                    rowProperties.put("isMainTarget", false);
                }
                Criteria filterExprIDCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, QueryConstants.EQUAL);
                Iterator filterCompExprIter = filterDO.getRows("FilterComponentExpr",filterExprIDCrit,filterCompExprJoin);
                while(filterCompExprIter.hasNext()){
                    Row filterCompExprRow = (Row)filterCompExprIter.next();
                    boolean isExclude = (Boolean)filterCompExprRow.get("IS_EXCLUDE");
                    int filterClassID = (Integer)filterCompExprRow.get("FILTER_CLASS_ID");
                    int targetType = getTargetTypeFromFilterClassID(filterClassID);
                    boolean isADDomain = true;
                    // Type 30 is folded into 3 so every later check treats both as the same target
                    // type.
                    if(targetType == 30){
                        targetType = 3;
                    }
                    // These are overwritten per component, so with several components the last one
                    // decides the expression's properties and type.
                    isMainExclude = isExclude;
                    rowProperties.put("isExclude", isExclude);
                    rowProperties.put("targetType", targetType);
                    Long filterCompExprID = (Long)filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                    Criteria filterCompExprIDCrit = new Criteria(new Column("FilterComponentExpr", "FILTER_COMP_EXPR_ID"), filterCompExprID, QueryConstants.EQUAL);
                    SortColumn sortByFilterCompValue = new SortColumn(Column.getColumn("FilterComponentValue","FILTER_COMP_VALUE_ID"), true);
                    // Values are re-sorted by ascending ID before each read, so "order" numbers 1,
                    // 2, 3 follow value ID order.
                    filterDO.sortRows("FilterComponentValue", new SortColumn[]{sortByFilterCompValue});
                    Iterator filterValueIter = filterDO.getRows("FilterComponentValue", filterCompExprIDCrit, filterValueJoin);
                    ArrayList resIdListForVal = new ArrayList();
                    ArrayList resNameListForVal = new ArrayList();
                    int rowValueOrder= 1;
                    while(filterValueIter.hasNext()){
                        JSONObject rowValue = new JSONObject();
                        Row filterValueRow = (Row)filterValueIter.next();
                        Long filterValueID = (Long)filterValueRow.get("FILTER_COMP_VALUE_ID");
                        String id = (String)filterValueRow.get("ID");
                        String value = getFilterCompValue(filterValueRow, filterClassID);
                        String domain = (String)filterValueRow.get("DOMAIN_NAME");
                        if(filterClassID == 52 || filterClassID == 16 || filterClassID == 25 || filterClassID == 53){
                            // For these classes ID must parse as a long; a non-numeric ID throws
                            // NumberFormatException.
                            resIdListForVal.add(Long.parseLong(id));
                        }
                        else if(filterClassID == 9){
                            resNameListForVal.add(value);
                        }

                        if(targetType == 4){
                            // The list above keeps the stored ID; only the emitted idValue is
                            // replaced for type 4.
                            id = getResourceIDForDomainDetail(id,value);
                        }
                        rowValue.put("order",rowValueOrder);
                        rowValue.put("idValue",id);
                        rowValue.put("targetDisplayText",value);
                        rowValue.put("isTargetValid",true);
                        // DOMAIN_NOT_APPLICABLE marks a value without a domain. Otherwise
                        // enteredValue is prefixed, e.g. domain "corp" and value "pc1" give
                        // "corp/pc1".
                        if(domain.equals("DOMAIN_NOT_APPLICABLE") == false)
                        {
                            rowValue.put("domain",domain);
                            rowValue.put("enteredValue",domain+"/"+value);
                            domainList.add(domain);
                        }
                        else{
                        	rowValue.put("enteredValue",value);
                            if(targetType == 3){
                                // Only domain-less type 3 values feed cgIDList, which later yields
                                // the refine domain list.
                                cgIDList.add(Long.parseLong(id));
                            }
                        }
                        rowValueOrder++;
                        if(targetType == 6 || targetType == 4){
                            Criteria filterValueIdCrit = new Criteria(new Column("FilterComponentValue", "FILTER_COMP_VALUE_ID"), filterValueID, QueryConstants.EQUAL);
                            Iterator filterValueParamsIter = filterDO.getRows("FilterCompValueParams", filterValueIdCrit, filterValueParamsJoin);
                            // Only the first params row per value is used.
                            if(filterValueParamsIter.hasNext()){
                                Row filterValueParamsRow = (Row)filterValueParamsIter.next();
                                String paramValue = (String)filterValueParamsRow.get("FILTER_VALUE_PARAM_VALUE");
                                if(targetType == 4 && isADDomain){
                                    // Boolean.valueOf yields true only for "true" in any case, so
                                    // any other text marks the domain as non-AD.
                                    isADDomain = Boolean.valueOf(paramValue);
                                }
                                else{
                                    rowValue.put("excludeChild", paramValue);
                                }
                            }
                        }
                        rowValues.put(rowValue);
                    }
                    
                    if(filterClassID == 52 || filterClassID == 16 || filterClassID == 25 || filterClassID == 53){
                        ArrayList validResIds = TargetGenerationUtil.getValidResourceIds(resIdListForVal, filterClassID,collection_type);
                        // isTargetRemoved is stored as the string "true" or "false", not a
                        // boolean.
                        for (int i=0;i<rowValues.length();i++) {
                            JSONObject newRowValue = rowValues.getJSONObject(i);
                            Long resId = Long.parseLong(newRowValue.get("idValue").toString());
                            if(validResIds.contains(resId)){
                                newRowValue.put("isTargetRemoved","false");
                            }
                            else{
                                newRowValue.put("isTargetRemoved","true");
                            }
                            refinedRowValues.put(newRowValue);
                        }
                    }
                    else if(filterClassID == 9){
                        ArrayList validResIds = TargetGenerationUtil.getValidResourceNames(resNameListForVal, filterClassID);
                        for (int i=0;i<rowValues.length();i++) {
                            JSONObject newRowValue = rowValues.getJSONObject(i);
                            String resName = newRowValue.get("targetDisplayText").toString();
                            // Class 9 values must carry a domain; JSONObject.get throws
                            // JSONException when the key is absent.
                            String domainName = newRowValue.get("domain").toString();
                            // The match key is lowercased name and domain, e.g. "PC1" in "Corp" is
                            // looked up as "pc1:corp".
                            if(validResIds.contains((resName+":"+domainName).toLowerCase())){
                                newRowValue.put("isTargetRemoved","false");
                            }
                            else{
                                newRowValue.put("isTargetRemoved","true");
                            }
                            refinedRowValues.put(newRowValue);
                        }
                    }
                    mainTargetType = targetType;
                    // The flag is a string. Once set by any filter it stays "true" for the whole
                    // result.
                    if(collection_type == 2 && isMainTarget == 1 && (targetType == 2 || (targetType == 4 && isADDomain == false))){
                        isUserConfigBasedOnROorWG = "true";
                    }
                }
                
                // The checked copy replaces the raw values only when a validity check ran and
                // produced rows.
                if(refinedRowValues.length()>0){
                    rowValues = refinedRowValues;
                }
                singleTargetRow.put("rowProperties", rowProperties);
                singleTargetRow.put("rowValues", rowValues);
                
                // Non-enterprise: a type-4 main expression and one allowed non-main, non-exclude
                // refine expression are held back to be merged after the loop. All others are
                // emitted at once, and excluded types are recorded for the conversion check.
                if(isEnterpriseEdition == false && isTechMapWithCGFromDO == false){
                    if(mainTargetType == 4 && isMainTarget == 1){
                        // Only the last matching expression is kept; earlier ones are discarded,
                        // not emitted.
                        mainTargetRow = singleTargetRow;
                        mainTargetFilterID = mainTargetType;
                    }
                    else if((mainTargetType == 3 || mainTargetType == 6 || mainTargetType == 7 || mainTargetType == 5 || mainTargetType == 9 || mainTargetType == 8 || mainTargetType == 20) && isMainTarget != 1 && isMainExclude == false){
                        refineTargetRow = singleTargetRow;
                        refineTargetFilterID = mainTargetType;
                    }
                    else{
                    	if(isMainExclude){
                    		excludeTargetTypeList.add(mainTargetType);
                    	}
                        JSONObject singleTargetRowObject = new JSONObject();
                        singleTargetRowObject.put("singleTargetRow", singleTargetRow);
                        singleFilterComponent.put(singleTargetRowObject);
                    }
                }
                else if(isEnterpriseEdition == true && isTechMapWithCGFromDO == false){
                    // Enterprise: a main expression of these types is held back, and its domains
                    // are collected so a domains row can be built for it.
                    if((mainTargetType == 3 || mainTargetType == 6 || mainTargetType == 7 || mainTargetType == 5 || mainTargetType == 9 || mainTargetType == 8 || mainTargetType == 20) && isMainTarget == 1){
                        mainTargetRow = singleTargetRow;
                        if(mainTargetType == 3){
                            domainListForRefine = getDomainListForCG(cgIDList);
                        }
                        else{
                            domainListForRefine = domainList;
                        }
                    }
                    else if(isMainTarget != 1 && isMainExclude == false){
                        // Any non-main, non-exclude expression counts as a refine here, whatever
                        // its type.
                        refineTargetRow = singleTargetRow;
                        isRefineAvailable = true;
                    }
                    else{
                        JSONObject singleTargetRowObject = new JSONObject();
                        singleTargetRowObject.put("singleTargetRow", singleTargetRow);
                        singleFilterComponent.put(singleTargetRowObject);
                    }
                }
                else{
                    JSONObject singleTargetRowObject = new JSONObject();
                    singleTargetRowObject.put("singleTargetRow", singleTargetRow);
                    singleFilterComponent.put(singleTargetRowObject);
                }
            }
            if(isEnterpriseEdition == false && isTechMapWithCGFromDO == false){
            	int finalMainTargetType = mainTargetFilterID;
                JSONObject finalMainTargetRow = new JSONObject();
                // With both present, the refine row is promoted to main and the type-4 main row is
                // dropped. The promoted type must then pass the exclude check.
                if(mainTargetRow.length() >0 && refineTargetRow.length() >0){
                    JSONObject existRowProperties = refineTargetRow.getJSONObject("rowProperties");
                    existRowProperties.put("isMainTarget", true);
                    refineTargetRow.put("rowProperties", existRowProperties);
                    finalMainTargetRow = refineTargetRow;
                    finalMainTargetType = refineTargetFilterID ;
                if(isValidFilterConversion(finalMainTargetType, excludeTargetTypeList) == false){
                	isFilterConversionFailed = true;
                }
                }
                else if(mainTargetRow.length() >0){
                    finalMainTargetRow = mainTargetRow;
                }
                else if(refineTargetRow.length() >0){
                    // A refine row with no main row is emitted as it stands, still marked
                    // non-main.
                    JSONObject singleTargetRowObject = new JSONObject();
                    singleTargetRowObject.put("singleTargetRow", refineTargetRow);
                    singleFilterComponent.put(singleTargetRowObject);
                }
                if(finalMainTargetRow.length() >0){
                    JSONObject singleTargetRowObject = new JSONObject();
                    singleTargetRowObject.put("singleTargetRow", finalMainTargetRow);
                    singleFilterComponent.put(singleTargetRowObject);
                }
            }
            else if(isEnterpriseEdition == true && isTechMapWithCGFromDO == false){
                // Enterprise cannot combine a held main and a refine row, so the whole result
                // loses allTargets.
                if(mainTargetRow.length() >0 && refineTargetRow.length() >0){
                	isFilterConversionFailed = true;
                }
                else if(mainTargetRow.length() >0){
                    // The domains row is added first, then the former main row follows it demoted
                    // to a refine.
                    JSONObject singleTargetRowObject = getDomainsRow(domainListForRefine,true,false);
                    singleFilterComponent.put(singleTargetRowObject);
                    JSONObject existRowProperties = mainTargetRow.getJSONObject("rowProperties");
                    existRowProperties.put("isMainTarget", false);
                    mainTargetRow.put("rowProperties", existRowProperties);
                    JSONObject singleTargetRefineRowObject = new JSONObject();
                    singleTargetRefineRowObject.put("singleTargetRow", mainTargetRow);
                    singleFilterComponent.put(singleTargetRefineRowObject);
                }
                else if(refineTargetRow.length() >0){
                    JSONObject singleTargetRefineRowObject = new JSONObject();
                    singleTargetRefineRowObject.put("singleTargetRow", refineTargetRow);
                    singleFilterComponent.put(singleTargetRefineRowObject);
                }
            }
            JSONObject singleTargetCompObject = new JSONObject();
            singleTargetCompObject.put("singleTargetComponent", singleFilterComponent);
            allTargets.put(singleTargetCompObject);
        }
        
        // One failed filter suppresses allTargets for every filter; the flags are still returned.
        if(isFilterConversionFailed == false){
            targetData.put("allTargets", allTargets);
        }
        targetData.put("isTechMapWithCG",isTechMapWithCGFromDO);
        targetData.put("isTechMapWithRO",isTechMapWithROFromDO);
        targetData.put("isUserConfigBasedOnROorWG",isUserConfigBasedOnROorWG);
        return targetData;
	}

}
