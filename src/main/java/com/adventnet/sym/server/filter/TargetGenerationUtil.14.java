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

/**
 * Builds target JSON from the stored filter tables linked to one collection id. Each filter yields
 * a main component, a dynamic CG component, or both, inside "allTargets".
 */
public class TargetGenerationUtil extends TargetGenerationUtilCore {

    private static Logger out = Logger.getLogger("ConfigLogger");

    /**
     * This method returns the JSONObject which is having all the information
     * about the filter associated with the current collection/deployment/..
     * @param collectionID
     * @param tableToJoinFilter
     * @param columnToJoinFilter
     * @param isScheduleConfig
     * @return JSONObject
     * @throws DataAccessException
     * @throws JSONException
     * @throws SyMException
     */
    private static JSONObject generateTargetDataFromOldFilterDO(Long collectionID, String tableToJoinFilter, String columnToJoinFilter, Boolean isScheduleConfig) throws DataAccessException, JSONException, SyMException {
        
        // One flag covers every filter the query returns, so a single failing filter drops
        // "allTargets" for all of them.
        boolean isFilterConversionFailed = false;
        boolean isTechMapWithCG = false;
        boolean isTechMapWithRO = false;
        boolean isTechMapWithCGFromDO = false;
        boolean isTechMapWithROFromDO = false;
        boolean isAdminLogin = false;
        boolean isScopeGroupAvail = false;
        
        JSONObject targetObject = new JSONObject();

        // Both mapping checks run before the query. Their results are returned even when the
        // conversion fails, and the CG flag decides the layout of the whole include pass.
        isTechMapWithCGFromDO = isTechMappedWithCG(collectionID , tableToJoinFilter, columnToJoinFilter);
        isTechMapWithROFromDO = isTechMappedWithRO(collectionID , tableToJoinFilter, columnToJoinFilter);

        // Only FilterToCollection links read a collection type. Every other link table keeps the
        // default of 1, which the class 16 rules below treat differently from type 2.
        int collection_type = 1;
        if (tableToJoinFilter.equalsIgnoreCase("FilterToCollection")){
            collection_type = CollectionUtil.getCollectionType(collectionID);
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", tableToJoinFilter, new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2));
        selectQuery.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, 1));

        Criteria collectionIDCrit = new Criteria(Column.getColumn(tableToJoinFilter, columnToJoinFilter), collectionID, 0);
        selectQuery.setCriteria(collectionIDCrit);
        selectQuery.addSelectColumn(new Column(null, "*"));
        // Sorting by ascending filter id makes the order of "allTargets" follow filter ids.
        selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter, "FILTER_ID"), true));
        DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
        out.log(Level.FINE, "DataObject Obtained : {0}", filterDO);

        JSONArray allTargets = new JSONArray();

        if (!filterDO.isEmpty()){
            Iterator filterIter = filterDO.getRows("Filter");
            while(filterIter.hasNext()){
                Row filterRow = (Row)filterIter.next();
                
                int filterType = (Integer)filterRow.get("FILTER_TYPE");
                Long filterID = (Long)filterRow.get("FILTER_ID");
                String netbiosName = (String)filterRow.get("DOMAIN_NETBIOS_NAME");

                JSONObject singleTargetCompObj = new JSONObject();
                JSONArray singleTargetComponent = new JSONArray();
                JSONObject singleTargetCompObjDCG = new JSONObject();
                JSONArray singleTargetComponentDCG = new JSONArray();

                JSONObject mainDomainRow = getDomainRow(filterRow);

                boolean isMainTargetAlreadySet = false;
                boolean isDynamicCGAvailable = false;
                boolean isMainFilterAvailable = false;
                boolean isScopeGroupFilterAvailable = false;
                
                // 1 = remote office target, 2 = domain target, 3 = main target taken from the filter data
                int mainTargetcatagory = 0;
                // Filter types 5 and 6 start as remote office targets and are marked as already
                // set, so the include pass can never move them to category 3. All other types
                // start as domain targets until a main value is found.
                if(filterType != 5 && filterType != 6){
                    mainTargetcatagory = 2;
                }
                else{
                    isMainTargetAlreadySet = true;
                    mainTargetcatagory = 1;
                }
                int mainTargetType = 0;
                Criteria filterIDCrit = new Criteria(new Column("Filter", "FILTER_ID"), filterID, 0);
                Join filterJoin = new Join("FilterExpression", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2);
                // This pass reads only operator 22 (include) expressions and must run before the
                // exclude pass below, because it fixes mainTargetType, which that pass compares
                // against.
                Iterator filterExprORIter = filterDO.getRows("FilterExpression", filterIDCrit, filterJoin);
                // Filled only by the exclude pass. It is then appended to both the main and the
                // dynamic CG components of this filter.
                HashMap<Integer,JSONArray> excludeValuesByTargetType = new HashMap<Integer,JSONArray>();
                while(filterExprORIter.hasNext()){
                    Row filterExpr = (Row)filterExprORIter.next();
                    Long filterExprID = (Long)filterExpr.get("FILTER_EXPRESSION_ID");
                    Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                    Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                    Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);
                    int filterExprOperator = (Integer)filterExpr.get("FILTER_EXPR_OPERATOR");

                    int targetType = 0;
                    int secondaryTarget = 0;
                    if(filterExprOperator == 22){
                        JSONArray rowValues = new JSONArray();
                        JSONArray rowValuesDCG = new JSONArray();
                        JSONArray rowValuesScopeGroup = new JSONArray();
                        int order = 1;
                        int orderDCG = 1;
                        int orderScopeGrp = 1;
                        while(filterCompIter.hasNext()){
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row)filterCompIter.next();
                            String value = (String)filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = (Integer)filterCompExprRow.get("FILTER_CLASS_ID");
                            // Class 51 is handled as 1 in both passes, so the two share display
                            // rules and the duplicate check.
                            if(targetType == 51){
                                targetType = 1;
                            }
                            Long filterCompExpr = (Long)filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                            if(targetType == 1){
                                // For class 1 the shown and entered text is the domain NetBIOS
                                // name, while idValue keeps the stored value.
                                rowValue.put("targetDisplayText", netbiosName);
                                rowValue.put("enteredValue", netbiosName);
                                rowValue.put("idValue", value);
                            }
                            else{
                                rowValue.put("targetDisplayText", value);
                                rowValue.put("enteredValue", value);
                                rowValue.put("idValue", value);
                            }
                            rowValue.put("isTargetValid", true);
                            rowValue.put("domain", netbiosName);
                            Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                            // Only RESOURCE_GUID params are selected, so when one exists its value
                            // replaces the stored value as idValue.
                            Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                            Criteria filterCompParamCrit = filterCompParamNameCrit.and(filterCompParamIDCrit);
                            Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                            
                            while(filterCompParamIter.hasNext()){
                                Row filterCompParam = (Row)filterCompParamIter.next();
                                String paramName = (String)filterCompParam.get("FC_PARAM_NAME");
                                String paramValue = (String)filterCompParam.get("FC_PARAM_VALUE");
                                if(paramName.equalsIgnoreCase("RESOURCE_GUID")){
                                	rowValue.put("idValue", paramValue);
                                }
                                else if(paramName.equalsIgnoreCase("EXCLUDE_SUB_OU")){
                                	rowValue.put("excludeChild", paramValue);
                                }
                            }

                            
                            if(isTechMapWithCGFromDO){

                                // With CG mapping, class 30, and class 16 on collection type 1,
                                // are left out entirely. Every other class goes to the scope group
                                // row, and class 16 on collection type 2 is kept but fails the
                                // conversion.
                                if(targetType != 30 && (targetType != 16 || collection_type != 1)) {    //  Targets which map to the Main Scope Group Filter

                                    if(targetType == 7 || targetType == 9){
                                        rowValue.put("enteredValue", netbiosName+"/"+value);
                                    }
                                    rowValue.put("order", orderScopeGrp);
                                    orderScopeGrp++;
                                    rowValuesScopeGroup.put(rowValue);
                                    isScopeGroupFilterAvailable = true;
                                    // secondaryTarget keeps the class of the last value seen, and
                                    // that single class is used for the whole secondary row.
                                    secondaryTarget = targetType;
                                    if (targetType == 16 && collection_type == 2 ){
                                        isFilterConversionFailed = true;
                                    }
                                }
                            }
                            else{
                                // Without CG mapping, classes 25, 8 and 18 go to a separate
                                // dynamic CG component instead of the main target row.
                                if(targetType == 25
                                        || targetType == 8
                                        || targetType == 18){
                                    rowValue.put("order", orderDCG);
                                    orderDCG++;
                                    rowValuesDCG.put(rowValue);
                                    isDynamicCGAvailable = true;
                                    secondaryTarget = targetType;
                                }
                                else{
                                    rowValue.put("enteredValue", netbiosName+"/"+value);
                                    rowValue.put("order", order);
                                    order++;
                                    // mainTargetType ends as the class of the last main value. The
                                    // first main value moves a domain-category filter to category
                                    // 3, so the value row itself becomes the main target.
                                    mainTargetType = targetType;
                                    rowValues.put(rowValue);
                                    isMainFilterAvailable = true;
                                    if(!isMainTargetAlreadySet){
                                        isMainTargetAlreadySet = true;                           
                                        mainTargetcatagory = 3;
                                    }
                                }
                            }
                        }

                        if(isTechMapWithCGFromDO){
                            List cgList = getCGListFromFilterCGMap(filterID);
                            
                            // With CG mapping the main target is always built from the filter's CG
                            // list. Scope group values, if any, follow as a row that is not main.
                            JSONObject mainCGRow = createCGTargetRow(true, 3, cgList);                    // adding the main target 
                            JSONObject targetRowJSON1 = new JSONObject();
                            targetRowJSON1.put("singleTargetRow", mainCGRow);
                            singleTargetComponent.put(targetRowJSON1);

                            if(isScopeGroupFilterAvailable){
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
                        }           
                        else if (isMainFilterAvailable){
                            JSONObject rowProperties = new JSONObject();
                            if(mainTargetcatagory == 1){
                                // For categories 1 and 2 a remote office or domain row is put
                                // first, so the value row after it is marked as not main.
                                JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                                singleTargetComponent.put(mainRemoteOfficeRow);
                                rowProperties.put("isMainTarget", false);
                            }
                            else if(mainTargetcatagory == 2){       // adding the main target as the domain row because there are no main target type created from the filter data
                                singleTargetComponent.put(mainDomainRow);
                                rowProperties.put("isMainTarget", false);
                            }
                            else{
                                rowProperties.put("isMainTarget", true);
                            }

                            if(mainTargetcatagory == 1 && mainTargetType == 52){    // If the RO Target has a domain refine then it is a special kind of entry where we have to create a separate target  row
                                JSONObject domainRefineRow = getDomainRow(filterRow);
                                singleTargetComponent.put(domainRefineRow);
                            }
                            else{
                                // adding the main target row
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

                        // The dynamic CG component repeats the main target so it stands as a full
                        // target on its own. For a remote office this is the office row plus its
                        // exclude domain row when that row is non-empty; otherwise it is the
                        // domain row.
                        if(isDynamicCGAvailable){

                            // adding the main target
                            if (mainTargetcatagory == 1){
                                JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                                singleTargetComponentDCG.put(mainRemoteOfficeRow);
                                
                                // exclude target for RO
                                JSONObject excludeRowForRODomain = getExludeDomainRowForRO(filterRow);
                                if(excludeRowForRODomain.length() > 0) {
                                    singleTargetComponentDCG.put(excludeRowForRODomain);
                                }
                            }
                            else{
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

                // The second walk over the same expressions reads only operator 21 (exclude)
                // expressions.
                Iterator filterExprANDIter = filterDO.getRows("FilterExpression", filterIDCrit, filterJoin);
                while(filterExprANDIter.hasNext()){
                    Row filterExpr = (Row)filterExprANDIter.next();
                    Long filterExprID = (Long)filterExpr.get("FILTER_EXPRESSION_ID");
                    Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                    Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                    Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);
                    int filterExprOperator = (Integer)filterExpr.get("FILTER_EXPR_OPERATOR");
                    int targetType = 0;
                                        
                    if(filterExprOperator == 21){
                        JSONArray rowValues = new JSONArray();
                        int order = 1;
                        // Order numbers run per target class. The first value of a class takes the
                        // shared counter, and later values of that class count up from that
                        // class's last number. Example: classes 3, 3, 4 get orders 1, 2, 3, and a
                        // further class 3 value gets 3.
                        HashMap  orderMap = new HashMap();           
                        while(filterCompIter.hasNext()){
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row)filterCompIter.next();
                            String value = (String)filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = (Integer)filterCompExprRow.get("FILTER_CLASS_ID");
                            Long filterCompExpr = (Long)filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                            String idValue = value;
                            Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                            Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                            Criteria filterCompParamCrit = filterCompParamNameCrit.and(filterCompParamIDCrit);
                            Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                            if(filterCompParamIter.hasNext()){                    
                                Row filterCompParam = (Row)filterCompParamIter.next();
                                idValue = (String)filterCompParam.get("FC_PARAM_VALUE");        
                            }
                            if(targetType == 51){
                                targetType = 1;
                            }                        
                            // For class 52 the stored value and the RESOURCE_GUID value swap
                            // places. The param value is then shown, and the stored value becomes
                            // the id.
                            if(targetType == 52){
                                String tempValue = value;
                                value = idValue;
                                idValue = tempValue;
                            }
                            Integer orderValue= order;
                            if(orderMap.get(new Integer(targetType)) != null){                
                                orderValue = new Integer(orderMap.get(new Integer(targetType)).toString());
                                orderValue = orderValue + 1 ;
                            }
                            orderMap.put(new Integer(targetType), orderValue);
                            rowValue.put("targetDisplayText", value);
                            rowValue.put("enteredValue", value);
                            rowValue.put("order", orderValue);
                            rowValue.put("idValue", idValue);
                            rowValue.put("isTargetValid", true);
                            rowValue.put("domain", netbiosName);
                            // These classes are entered as "netbios/value"; all others keep the
                            // bare value.
                            if(targetType == 16
                                    || targetType == 3 || targetType == 4 
                                    || targetType == 2 || targetType == 7 || targetType == 9){
                                rowValue.put("enteredValue", netbiosName+"/"+value);
                            }
                            rowValues.put(rowValue);
                            // An exclude of the same class as the main target fails the conversion
                            // only for classes 9, 3, 8 and 1. Such a value is never stored as an
                            // exclude.
                            if (mainTargetType == targetType && (targetType == 9 || targetType == 3 || targetType == 8 || targetType == 1 || targetType == 51)){
                                 isFilterConversionFailed = true;     // Targets equal to the main target would duplicate the exclude values, so the conversion is failed
                            }
                            else if (targetType == 16 && isTechMapWithCGFromDO ){ 
                                if (collection_type == 2 ){
                                    isFilterConversionFailed = true;
                                }
                            }
                            else{
                                // Only values that reach the hash advance the shared counter.
                                // Skipped values still update the per-class order map.
                                putExcludeValuesInHash(targetType, rowValue, excludeValuesByTargetType);
                                order++;
                            }
                        }
                    }
                }

                // If the include pass built no main component for this filter, nothing is added
                // here. Its dynamic CG component may still be added below.
                if(singleTargetComponent.length()>0){               
                    addExcludeTargetRowsToTargetData(excludeValuesByTargetType , singleTargetComponent);
                    singleTargetCompObj.put("singleTargetComponent", singleTargetComponent);
                    allTargets.put(singleTargetCompObj);
                }
                
                if(isDynamicCGAvailable){
                    addExcludeTargetRowsToTargetData(excludeValuesByTargetType , singleTargetComponentDCG);
                    singleTargetCompObjDCG.put("singleTargetComponent", singleTargetComponentDCG);
                    allTargets.put(singleTargetCompObjDCG);                   
                }
            }
        }

        // On failure the "allTargets" key is absent rather than empty, while the CG and RO mapping
        // flags are still set.
        if(!isFilterConversionFailed){
            targetObject.put("allTargets", allTargets);
        }
        targetObject.put("isTechMapWithCG", isTechMapWithCGFromDO);
        targetObject.put("isTechMapWithRO", isTechMapWithROFromDO);
  
        return targetObject;
    }

}
