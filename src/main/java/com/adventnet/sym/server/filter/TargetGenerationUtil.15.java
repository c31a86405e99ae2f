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

public class TargetGenerationUtil extends TargetGenerationUtilCore
{
    private static Logger out = Logger.getLogger("ConfigLogger");
    /*
     * Converts an old filter into target data. If the technician is mapped with custom groups and the
     * filter cannot be converted without losing its meaning, isFilterConversionFailed is set and
     * "allTargets" is left out of the result.
     */
    private static JSONObject generateTargetDataFromOldFilterDOEE(Long collectionID, String tableToJoinFilter, String columnToJoinFilter, Long loginID) throws DataAccessException, JSONException, SyMException {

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
        // With a login, the mapping comes from the user; without one, it falls back to what the
        // filter data shows.
        if (loginID != null) {
            isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
            isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
            if(!isTechMapWithCG && !isTechMapWithRO){
                isAdminLogin=true;
            }
        }
        else {
            isTechMapWithCG = isTechMapWithCGFromDO;
            isTechMapWithRO = isTechMapWithROFromDO;
        }

        // collection_type stays 1 unless the filter is joined through FilterToCollection. It
        // decides how type 16 targets are handled below.
        int collection_type = 1;
        if (tableToJoinFilter.equalsIgnoreCase("FilterToCollection")) {
            collection_type = CollectionUtil.getCollectionType(collectionID);
        }
        //Getting all targets added to the Filter        
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", tableToJoinFilter, new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2));
        selectQuery.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, 1));

        Criteria collectionIDCrit = new Criteria(Column.getColumn(tableToJoinFilter, columnToJoinFilter), collectionID, 0);
        selectQuery.setCriteria(collectionIDCrit);

        // All columns of all joined tables are fetched once. The loops below then only filter
        // filterDO in memory with getRows and issue no further queries.
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter, "FILTER_ID"), true));

        DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
        out.log(Level.FINE, "DataObject Obtained : {0}", filterDO);
        JSONArray allTargets = new JSONArray();
        if (!filterDO.isEmpty()) {
            Iterator filterIter = filterDO.getRows("Filter");
            while (filterIter.hasNext()) {
                Row filterRow = (Row) filterIter.next();
                // A null FILTER_TYPE, and likewise a null FILTER_EXPR_OPERATOR or FILTER_CLASS_ID
                // below, throws on unboxing.
                int filterType = ((Integer) filterRow.get("FILTER_TYPE")).intValue();
                Long filterID = (Long) filterRow.get("FILTER_ID");
                String netbiosName = (String) filterRow.get("DOMAIN_NETBIOS_NAME");
                JSONObject singleTargetCompObj = new JSONObject();
                JSONArray singleTargetComponent = new JSONArray();
                JSONObject singleTargetCompObjDCG = new JSONObject();
                JSONArray singleTargetComponentDCG = new JSONArray();

                // This one row object may be placed in both components, so a change made to it
                // through one shows in the other.
                JSONObject mainDomainRow = getDomainRow(filterRow);
                boolean isMainTargetAlreadySet = false;
                boolean isDynamicCGAvailable=false;

                boolean isMainFilterAvailable=false;

                boolean isScopeGroupFilterAvailable=false;
                boolean isRequiredInRefine=false;
                int mainTargetcatagory=0;
                /*
                 * Filter types 5 and 6 take the remote office row as the main target, the others the domain row
                 */
                if (filterType == 5 || filterType == 6) {
                    isMainTargetAlreadySet = true;
                    mainTargetcatagory= 1;

                } else {
                    mainTargetcatagory= 2;
                }

                int mainTargetType = 0;
                Criteria filterIDCrit = new Criteria(new Column("Filter", "FILTER_ID"), filterID, 0);
                Join filterJoin = new Join("FilterExpression", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2);
                Iterator filterExprORIter = filterDO.getRows("FilterExpression", filterIDCrit, filterJoin);
                // Exclude rows are grouped by type per filter and applied to both the normal and
                // the dynamic component at the end.
                HashMap<Integer, JSONArray> excludeValuesByTargetType = new HashMap<Integer, JSONArray>();

                while (filterExprORIter.hasNext()) {
                    Row filterExpr = (Row) filterExprORIter.next();
                    Long filterExprID = (Long) filterExpr.get("FILTER_EXPRESSION_ID");
                    Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                    Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                    Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);
                    
                    int filterExprOperator = ((Integer) filterExpr.get("FILTER_EXPR_OPERATOR")).intValue();
                    int targetType = 0;
                    // secondaryTarget ends up as the type of the last component added to a scope
                    // group or dynamic row. That row's targetType follows the last component even
                    // when the expression mixes types.
                    int secondaryTarget=0;
                    if (filterExprOperator == 22) {
                        // Each include expression restarts all three order sequences at 1, so
                        // three type 3 components are numbered 1, 2 and 3.
                        int order = 1;
                        int orderDCG = 1;
                        int orderScopeGrp = 1;
                        
                        JSONArray rowValues = new JSONArray();
                        JSONArray rowValuesDCG = new JSONArray();
                        JSONArray rowValuesScopeGroup=new JSONArray();
                        
                        while (filterCompIter.hasNext()) {
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row) filterCompIter.next();

                            String value = (String) filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = ((Integer) filterCompExprRow.get("FILTER_CLASS_ID")).intValue();
                            // From here on, class id 51 is handled exactly like 1.
                            if(targetType == 51){
                                targetType = 1;
                            }
                            Long filterCompExpr = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                            
                            if (targetType == 1) {
                                rowValue.put("targetDisplayText", netbiosName);
                                rowValue.put("enteredValue", netbiosName);
                                String domainIdValue=getResourceIDForDomainDetail(value, netbiosName);
                                rowValue.put("idValue", domainIdValue);
                                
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
                            // The criteria admit only RESOURCE_GUID rows. Each one found
                            // overwrites idValue, including the domain id set above for type 1,
                            // and with several rows the last one wins.
                            Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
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

                            // The layout is chosen from the mapping stored with the filter data,
                            // not from the login. The login mapping only shapes the rows built
                            // from that layout further down.
                            if(isTechMapWithCGFromDO){

                                // Type 30 is dropped entirely here: it gets no order, sets no flag
                                // and leaves secondaryTarget unchanged.
                                if(targetType==30){ //type 30 is not taken into the scope group row
                                    continue;
                                }
                                else if(targetType==16 && collection_type==1){

                                     isRequiredInRefine=true;
                                }
                                else{
                                     isScopeGroupFilterAvailable=true;
                                }
                                // Types 7 and 9 keep the domain prefix in the entered value, so
                                // netbiosName "DOM" and value "x" give "DOM/x".
                                if(targetType==7 || targetType==9){
                                    rowValue.put("enteredValue", netbiosName + "/" + value);
                                }
                                rowValue.put("order", orderScopeGrp);
                                orderScopeGrp++;
                                rowValuesScopeGroup.put(rowValue);


                                secondaryTarget=targetType;
                                if(targetType == 16 && collection_type==2 && isTechMapWithCG){
                                    //orgLevel scope group cumstom group conversion is handled
                                    isFilterConversionFailed=true;                                    
                                }                               
                            }
                            else{
                                /*
                                 * normal case
                                 */
                                if(targetType == 25 || targetType == 8 || targetType == 18){
                                    rowValue.put("order", orderDCG);
                                    orderDCG++;
                                    rowValuesDCG.put(rowValue);
                                    isDynamicCGAvailable=true;
                                    secondaryTarget=targetType;
                                }
                                else{                               
                                    /*
                                     * Other include targets are collected as refining rows; the last one sets the main target type
                                     */
                                    rowValue.put("enteredValue", netbiosName + "/" + value);
                                    rowValue.put("order", order); 
                                    order++;
                                    mainTargetType=targetType;
                                    rowValues.put(rowValue);
                                    isMainFilterAvailable=true;
                                }

                                }
                             

                        }
                        if(isTechMapWithCGFromDO){
                            if(!isTechMapWithCG){
                                singleTargetComponent.put(mainDomainRow); //here the admin level froup gives the acess to all domains
                            }
                            else{
                                // The custom groups come from the filter's own group map and form
                                // the main row with type 3.
                                List cgList = getCGListFromFilterCGMap(filterID);
                                JSONObject mainCGRow= createCGTargetRow(true, 3, cgList);
                                JSONObject targetRowJSON1 = new JSONObject();
                                targetRowJSON1.put("singleTargetRow", mainCGRow);
                                singleTargetComponent.put(targetRowJSON1);
                            }
                            // Type 16 alone yields a refine row only when the login is not mapped
                            // with custom groups, while any other scope type always yields one.
                            // The row carries all collected scope group values, type 16 included.
                            if(isScopeGroupFilterAvailable || (isRequiredInRefine && !isTechMapWithCG)){
                                JSONObject rowProperties1 = new JSONObject();
                                rowProperties1.put("isMainTarget", false);
                                rowProperties1.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
                                rowProperties1.put("isExclude", false);

                                JSONObject targetRowValue1 = new JSONObject();
                                JSONObject targetRowJSON1 = new JSONObject();
                                targetRowValue1.put("rowProperties", rowProperties1);
                                targetRowValue1.put("rowValues", rowValuesScopeGroup);
                                targetRowJSON1.put("singleTargetRow", targetRowValue1);
                                singleTargetComponent.put(targetRowJSON1);
                            }
                        }
                        else if(isMainFilterAvailable){                                      
                            
                            JSONObject rowProperties = new JSONObject();
                            /*
                             * Remote office filters start from the remote office row, the others from the domain row
                             */
                            if(mainTargetcatagory == 1){ 
                                  JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                                  singleTargetComponent.put(mainRemoteOfficeRow);
                            }
                            else{
                                singleTargetComponent.put(mainDomainRow);
                            }                          
                            //type 52 is refined by the domain row
                            if(mainTargetType == 52){
                                JSONObject domainRefineRow = getDomainRow(filterRow);
                                singleTargetComponent.put(domainRefineRow);
                            }
                            else if(mainTargetType != 1){
                                rowProperties.put("isMainTarget", false);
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
                        
                        
                        // isDynamicCGAvailable is not reset per expression. Once it is set, every
                        // later include expression of this filter also appends a main row and a
                        // target row to the shared singleTargetComponentDCG. singleTargetComponent
                        // likewise accumulates rows across expressions.
                        if(isDynamicCGAvailable){
                        if(mainTargetcatagory == 1){ 
                              JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                              singleTargetComponentDCG.put(mainRemoteOfficeRow);
                              
                              JSONObject excludeRowForRODomain = getExludeDomainRowForRO(filterRow);
                              // The remote office's domain exclude row is added only when it has
                              // content.
                              if(excludeRowForRODomain.length()>0){
                                  singleTargetComponentDCG.put(excludeRowForRODomain);
                              }                                 
                        }
                        else{
                            singleTargetComponentDCG.put(mainDomainRow);
                        }
                        JSONObject rowProperties1 = new JSONObject();
                        rowProperties1.put("isMainTarget", false);
                        rowProperties1.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
                        rowProperties1.put("isExclude", false);
                        
                        JSONObject targetRowValue1 = new JSONObject();
                        JSONObject targetRowJSON1 = new JSONObject();
                        targetRowValue1.put("rowProperties", rowProperties1);
                        targetRowValue1.put("rowValues", rowValuesDCG);
                        targetRowJSON1.put("singleTargetRow", targetRowValue1);
                        singleTargetComponentDCG.put(targetRowJSON1);
                    }
                    }
                }
                    /*
                     * The remaining expressions are collected as exclude targets.
                     */
                    Iterator filterExprANDIter = filterDO.getRows("FilterExpression", filterIDCrit, filterJoin);
                    while (filterExprANDIter.hasNext()) {
                        Row filterExpr = (Row) filterExprANDIter.next();
                        Long filterExprID = (Long) filterExpr.get("FILTER_EXPRESSION_ID");
                        Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                        Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                        Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);

                        int filterExprOperator = ((Integer) filterExpr.get("FILTER_EXPR_OPERATOR")).intValue();
                        int targetType = 0;
                        if (filterExprOperator == 21) {
                            JSONArray rowValues = new JSONArray();
                            int order = 1;
                            // Orders are kept per target type and start again for each exclude
                            // expression. A type seen before continues from its last order, and a
                            // new type starts at the running counter. So types 3, 3, 4 get orders
                            // 1, 2, 3, while types 3, 4, 3 get 1, 2, 2.
                            HashMap orderMap = new HashMap();
                            
                            while (filterCompIter.hasNext()) {
                                JSONObject rowValue = new JSONObject();
                                Row filterCompExprRow = (Row) filterCompIter.next();
                                String value = (String) filterCompExprRow.get("FILTER_COMP_VALUE");
                                targetType = ((Integer) filterCompExprRow.get("FILTER_CLASS_ID")).intValue();
                                Long filterCompExpr = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                                Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                                Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                                Criteria filterCompParamCrit = filterCompParamNameCrit.and(filterCompParamIDCrit);
                                Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                                String idValue = value ;
                                // Unlike the include pass, only the first RESOURCE_GUID row is
                                // used here. Without one, the id stays equal to the component
                                // value.
                                if(filterCompParamIter.hasNext()) {
                                    Row filterCompParam = (Row) filterCompParamIter.next();
                                    idValue = (String)filterCompParam.get("FC_PARAM_VALUE");                                        
                                }
                                if(targetType == 51){
                                    targetType = 1;
                                }
                                // For type 52 the parameter value becomes the displayed and
                                // entered value, and the component value becomes the id.
                                if(targetType == 52){
                                    String temp = value;
                                    value = idValue;
                                    idValue = temp;
                                }
                                                                
                                Integer orderValue = order;
                                if(orderMap.get(new Integer(targetType))!=null)
                                {
                                    orderValue = new Integer((orderMap.get(new Integer(targetType))).toString());
                                    orderValue++;
                                }
                                orderMap.put(new Integer(targetType),orderValue);
                                
                                rowValue.put("targetDisplayText", value);
                                rowValue.put("enteredValue", value);
                                rowValue.put("order", orderValue);
                                rowValue.put("idValue", idValue);
                                rowValue.put("isTargetValid", true);

                                // Only these types get a domain and a domain-prefixed entered
                                // value; other rows carry no "domain" key.
                                if (targetType == 16 || targetType == 3 || targetType == 4 || targetType == 2 || targetType == 9 || targetType == 7) {
                                    rowValue.put("domain", netbiosName);
                                    rowValue.put("enteredValue", netbiosName + "/" + value);

                                }
                                rowValues.put(rowValue);
                                /*
                                 * Excluding the same type as the main target cannot be converted.
                                 */
                                if(mainTargetType==targetType && (targetType==9 || targetType==3 || targetType==8 || targetType==1 || targetType==51)){
                                    isFilterConversionFailed=true;
                                }
                                else if(targetType==16 && isTechMapWithCGFromDO && isTechMapWithCG){
                                    if(collection_type==2){
                                        //orgLevel scope group cumstom group conversion is handled
                                        isFilterConversionFailed=true;
                                    }
                                }
                                else
                                {
                                    putExcludeValuesInHash(targetType, rowValue, excludeValuesByTargetType);
                                    // The running counter only advances for rows that reach the
                                    // exclude map, but orderMap is updated for every row.
                                    order++;
                                }
                            }
                        }
                    }
                    // Both components get the same grouped exclude values.
                    if (singleTargetComponent.length() > 0) {
                        addExcludeTargetRowsToTargetData(excludeValuesByTargetType, singleTargetComponent);
                        singleTargetCompObj.put("singleTargetComponent", singleTargetComponent);
                        allTargets.put(singleTargetCompObj);
                    }
                    if (isDynamicCGAvailable) {
                        addExcludeTargetRowsToTargetData(excludeValuesByTargetType, singleTargetComponentDCG);
                        singleTargetCompObjDCG.put("singleTargetComponent", singleTargetComponentDCG);
                        allTargets.put(singleTargetCompObjDCG);
                    }
            }
        }
        // The flag is shared by all filters of the collection, so one filter that cannot be
        // converted drops allTargets for the whole result. The mapping flags are still returned.
        if(!isFilterConversionFailed){
            targetObject.put("allTargets", allTargets);
        }
        // These report the login's mapping when a login is given, otherwise the mapping read from
        // the filter data.
        targetObject.put("isTechMapWithCG", isTechMapWithCG);
        targetObject.put("isTechMapWithRO", isTechMapWithRO);
        return targetObject;

    }
    
    
}
