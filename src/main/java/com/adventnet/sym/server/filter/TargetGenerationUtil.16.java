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
import com.adventnet.sym.server.admin.WANUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.config.CollectionUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetGenerationUtil extends TargetGenerationUtilCore {

	private static Logger out = Logger.getLogger("ConfigLogger");


	/**
	 * Converts the filters joined to the given id into the JSON target structure.
	 * The "allTargets" entry is left out when the filters cannot be converted.
	 */
	private static JSONObject generateTargetDataFromOldFilterDOEE (Long collectionID, String tableToJoinFilter, String columnToJoinFilter, Boolean isScheduleCollection) throws DataAccessException, JSONException, SyMException { 
		boolean isFilterConversionFailed = false;
		boolean isTechMapWithCG = false;
		boolean isTechMapWithRO = false;
		boolean isTechMapWithCGFromDO = false;
		boolean isTechMapWithROFromDO = false;
		boolean isAdminLogin = false;
		boolean isScopeGroupAvail = false;

		JSONObject targetObject=new JSONObject();

		isTechMapWithCGFromDO = isTechMappedWithCG(collectionID, tableToJoinFilter, columnToJoinFilter);
		isTechMapWithROFromDO = isTechMappedWithRO(collectionID, tableToJoinFilter, columnToJoinFilter);
		
		//Table to join filter will be FilterToCollection in case of id is collectionid(as input parameter)
		int collection_type = 1;
		// collection_type stays 1 unless the join table is FilterToCollection.
		if(tableToJoinFilter.equalsIgnoreCase("FilterToCollection")) {
			collection_type = CollectionUtil.getCollectionType(collectionID);
		}

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));


		selectQuery.addJoin(new Join("Filter", tableToJoinFilter, new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"},2));

		selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"},2));

		selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"},2));

		selectQuery.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"},1));

		Criteria collectionIDCrit= new Criteria(Column.getColumn(tableToJoinFilter, columnToJoinFilter), collectionID, 0);
		selectQuery.setCriteria(collectionIDCrit);

		selectQuery.addSelectColumn(new Column(null,"*"));

		selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter,"FILTER_ID"),true));


		DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
		out.log(Level.FINE,"DataObject Obtained : {0}",filterDO);

		JSONArray allTargets=new JSONArray(); 

		// With no rows, "allTargets" is an empty array.
		if(!filterDO.isEmpty()){
			Iterator filterIter = filterDO.getRows("Filter");
			while(filterIter.hasNext()){

				Row filterRow = (Row)filterIter.next();
				// FILTER_TYPE must be non-null, or unboxing throws.
				int filterType=(Integer)filterRow.get("FILTER_TYPE");
				Long filterID = (Long)filterRow.get("FILTER_ID");
				String netbiosName = (String)filterRow.get("DOMAIN_NETBIOS_NAME");

				JSONObject singleTargetCompObj= new JSONObject();
				JSONArray singleTargetComponent= new JSONArray();

				JSONObject singleTargetCompObjDCG= new JSONObject();
				JSONArray singleTargetComponentDCG= new JSONArray();

				// This is built for every filter, including remote office ones, so the domain
				// lookup in getDomainRow always runs.
				JSONObject mainDomainRow = getDomainRow(filterRow);

				boolean isMainTargetAlreadySet = false;
				boolean isDynamicCGAvailable = false;
				boolean isMainFilterAvailable = false;
				boolean isScopeGroupFilterAvailable = false;
				boolean isRequiredInRefine = false;

				int mainTargetcatagory=0;
				// Filter types 5 and 6 are rooted at a remote office row; all other types are
				// rooted at a domain row.
				if(filterType != 5 && filterType != 6 ) {
					mainTargetcatagory=2;
				} else {
					isMainTargetAlreadySet = true;
					mainTargetcatagory=1;
				}

				int mainTargetType=0;

				Criteria filterIDCrit=new Criteria(new Column("Filter", "FILTER_ID"), filterID, 0);

				Join filterJoin = new Join("FilterExpression", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"},2);

				// The include pass (operator 22) must run before the exclude pass below, because
				// the exclude pass compares against the mainTargetType that this pass leaves
				// behind.
				Iterator filterExprORIter=filterDO.getRows("FilterExpression",filterIDCrit,filterJoin);

				// This one map feeds both the main component and the dynamic group component, so
				// the same exclude row objects end up in both.
				HashMap<Integer, JSONArray> excludeValuesByTargetType = new HashMap<Integer, JSONArray>();
				while(filterExprORIter.hasNext()){
					Row filterExpr=(Row) filterExprORIter.next();
					Long filterExprID=(Long) filterExpr.get("FILTER_EXPRESSION_ID");

					Criteria filterExprCrit=new Criteria(new Column("FilterExpression","FILTER_EXPRESSION_ID"),filterExprID, 0);

					Join filterCompExprJoin=new Join("FilterExpression","FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"} ,2);
					Iterator filterCompIter=filterDO.getRows("FilterComponentExpr",filterExprCrit,filterCompExprJoin);

					int filterExprOperator=(Integer) filterExpr.get("FILTER_EXPR_OPERATOR");
					int targetType=0;
					int secondaryTarget=0;
					if(filterExprOperator == 22) {
						JSONArray rowValues=new JSONArray();
						JSONArray rowValuesDCG=new JSONArray();
						JSONArray rowValuesScopeGroup=new JSONArray();
						int order = 1;
						int orderDCG = 1;
						int orderScopeGrp = 1;
						while(filterCompIter.hasNext()){
							JSONObject rowValue=new JSONObject();
							Row filterCompExprRow=(Row) filterCompIter.next();
							String value=(String) filterCompExprRow.get("FILTER_COMP_VALUE");
							targetType=(Integer) filterCompExprRow.get("FILTER_CLASS_ID");
							// Class id 51 is treated as 1 from here on.
							if(targetType==51) {
								targetType = 1;
							}

							Long filterCompExpr=(Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");

							// Type 1 shows the domain name but keeps the component value as id,
							// unless a RESOURCE_GUID parameter overrides it.
							if(targetType == 1) {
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
							Criteria filterCompParamIDCrit=new Criteria(new Column("FilterComponentParams","FILTER_COMP_EXPR_ID"),filterCompExpr, 0);
							Criteria filterCompParamNameCrit=new Criteria(new Column("FilterComponentParams","FC_PARAM_NAME"),"RESOURCE_GUID", 0);

							Criteria filterCompParamCrit=filterCompParamNameCrit.and(filterCompParamIDCrit);

							// Only RESOURCE_GUID parameters are fetched. A match replaces the
							// idValue set above.
							Iterator filterCompParamIter=filterDO.getRows("FilterComponentParams",filterCompParamCrit);
							while(filterCompParamIter.hasNext()){
								Row filterCompParam=(Row) filterCompParamIter.next();
								String paramName=(String) filterCompParam.get("FC_PARAM_NAME");
								String paramValue=(String) filterCompParam.get("FC_PARAM_VALUE");

								if(paramName.equalsIgnoreCase("RESOURCE_GUID")) {
									rowValue.put("idValue", paramValue);
								} else if (paramName.equalsIgnoreCase("EXCLUDE_SUB_OU")) {
									rowValue.put("excludeChild", paramValue);
								}
							}

							if(isTechMapWithCGFromDO) {

								//some target types are skipped in case of technician mapped filters
								if(targetType != 30 && (targetType != 16 || collection_type != 1)) {
									isScopeGroupFilterAvailable = true;
									// Types 7 and 9 are shown domain-qualified, e.g. "CORP/Sales".
									if(targetType == 7 || targetType == 9) {
										rowValue.put("enteredValue", netbiosName+"/"+value);
									}
									rowValue.put("order", orderScopeGrp);
									orderScopeGrp++;
									rowValuesScopeGroup.put(rowValue);
									// The whole scope group row is labelled with the type of the
									// last kept component, even when the types are mixed.
									secondaryTarget = targetType;
									if(targetType==16 && collection_type==2) {
										isFilterConversionFailed = true;
									}
								}
							} else {
								// Types 25, 8 and 18 go to a separate dynamic group component
								// instead of the main one.
								if(targetType == 25 || targetType == 8 || targetType == 18) {
									rowValue.put("order", orderDCG);
									orderDCG++;
									rowValuesDCG.put(rowValue);
									isDynamicCGAvailable = true;
									secondaryTarget = targetType;
								} else {
									// This prefixes the domain name, e.g. netbios "CORP" and value
									// "Sales" give "CORP/Sales".
									rowValue.put("enteredValue", netbiosName+"/"+value);
									rowValue.put("order", order);
									order++;
									// The last main component decides the row type and the refine
									// layout below.
									mainTargetType = targetType;
									rowValues.put(rowValue);
									isMainFilterAvailable = true;
								}
							}


						}

						// A technician-mapped component starts with the mapped custom group row,
						// followed by the scope group row only when some component survived the
						// skips above.
						if(isTechMapWithCGFromDO) {
							List cgList = getCGListFromFilterCGMap(filterID);

							JSONObject mainCGRow=createCGTargetRow(true,3 ,cgList);
							JSONObject targetRowJSON1 = new JSONObject();
							targetRowJSON1.put("singleTargetRow", mainCGRow);
							singleTargetComponent.put(targetRowJSON1);
							if(isScopeGroupFilterAvailable) {

							JSONObject rowProperties1=new JSONObject();
							rowProperties1.put("isMainTarget", false);
							rowProperties1.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
							rowProperties1.put("isExclude", false);


							JSONObject targetRowValue1 = new JSONObject();
							JSONObject targetRowJSON2 = new JSONObject();
							targetRowValue1.put("rowProperties",rowProperties1);
							targetRowValue1.put("rowValues", rowValuesScopeGroup);
							targetRowJSON2.put("singleTargetRow", targetRowValue1);
							singleTargetComponent.put(targetRowJSON2);
							}

						} else if(isMainFilterAvailable) {
							JSONObject rowProperties=new JSONObject();


							if(mainTargetcatagory==1) {
								JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
								singleTargetComponent.put(mainRemoteOfficeRow);
							} else {
								singleTargetComponent.put(mainDomainRow);
							}

							// Type 52 emits a second domain row in place of the collected values.
							// Type 1 emits only the main row, so its values are not written out.
							if(mainTargetType==52){
								JSONObject domainRefineRow = getDomainRow(filterRow);
								singleTargetComponent.put(domainRefineRow);
							} else if(mainTargetType!=1) {


							
							rowProperties.put("isMainTarget", false);

							rowProperties.put("targetType", getTargetTypeFromFilterClassID(mainTargetType));
							rowProperties.put("isExclude", false);
							JSONObject targetRowValue = new JSONObject();
							JSONObject targetRowJSON = new JSONObject();
							targetRowValue.put("rowProperties",rowProperties);
							targetRowValue.put("rowValues", rowValues);
							targetRowJSON.put("singleTargetRow", targetRowValue);
							singleTargetComponent.put(targetRowJSON);

							}
						}
						// The dynamic group component gets its own root row. For a remote office
						// root, the domain exclude row is added only when it is non-empty.
						if(isDynamicCGAvailable) {
							if(mainTargetcatagory==1) {
								JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
								singleTargetComponentDCG.put(mainRemoteOfficeRow);

								JSONObject excludeRowForRODomain = getExludeDomainRowForRO(filterRow);
								if(excludeRowForRODomain.length() > 0) {
									singleTargetComponentDCG.put(excludeRowForRODomain);
								}

							} else {
								singleTargetComponentDCG.put(mainDomainRow);
							}

							JSONObject rowProperties1=new JSONObject();
							rowProperties1.put("isMainTarget", false);
							rowProperties1.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
							rowProperties1.put("isExclude", false);


							JSONObject targetRowValue1 = new JSONObject();
							JSONObject targetRowJSON1 = new JSONObject();
							targetRowValue1.put("rowProperties",rowProperties1);
							targetRowValue1.put("rowValues", rowValuesDCG);
							targetRowJSON1.put("singleTargetRow", targetRowValue1);
							singleTargetComponentDCG.put(targetRowJSON1);

						}

					} 
				}

				Iterator filterExprANDIter=filterDO.getRows("FilterExpression",filterIDCrit,filterJoin);
				while(filterExprANDIter.hasNext()){
					
					Row filterExpr=(Row) filterExprANDIter.next();
					Long filterExprID=(Long) filterExpr.get("FILTER_EXPRESSION_ID");

					Criteria filterExprCrit=new Criteria(new Column("FilterExpression","FILTER_EXPRESSION_ID"),filterExprID, 0);

					Join filterCompExprJoin=new Join("FilterExpression","FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"} ,2);
					Iterator filterCompIter=filterDO.getRows("FilterComponentExpr",filterExprCrit,filterCompExprJoin);

					int filterExprOperator=(Integer) filterExpr.get("FILTER_EXPR_OPERATOR");
					
					int targetType=0;

					if(filterExprOperator == 21) {
						JSONArray rowValues=new JSONArray();
						int order = 1;
						HashMap orderMap = new HashMap();
						while(filterCompIter.hasNext()){
							JSONObject rowValue=new JSONObject();
							Row filterCompExprRow=(Row) filterCompIter.next();
							String value=(String) filterCompExprRow.get("FILTER_COMP_VALUE");
							targetType=(Integer) filterCompExprRow.get("FILTER_CLASS_ID");
							Long filterCompExpr=(Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
							String idValue=value;

							Criteria filterCompParamIDCrit=new Criteria(new Column("FilterComponentParams","FILTER_COMP_EXPR_ID"),filterCompExpr, 0);
							Criteria filterCompParamNameCrit=new Criteria(new Column("FilterComponentParams","FC_PARAM_NAME"),"RESOURCE_GUID", 0);

							Criteria filterCompParamCrit=filterCompParamNameCrit.and(filterCompParamIDCrit);

							Iterator filterCompParamIter=filterDO.getRows("FilterComponentParams",filterCompParamCrit);
							// Only the first RESOURCE_GUID parameter is used here, while the
							// include pass keeps the last one it finds.
							if(filterCompParamIter.hasNext()){
								Row filterCompParam=(Row) filterCompParamIter.next();
								idValue=(String) filterCompParam.get("FC_PARAM_VALUE");
							}

							if(targetType==51) {
								targetType = 1;
							}
							// For type 52, the display text becomes the RESOURCE_GUID parameter
							// and the id becomes the component value.
							if(targetType==52) {
								String tempValue=value;
								value=idValue;
								idValue=tempValue;
							}
							// Numbering is per target type but starts from the running counter,
							// which only advances for rows kept as excludes. Types A, A, B give
							// orders 1, 2 and 3, not 1, 2 and 1.
							Integer orderValue=order;
							if(orderMap.get(new Integer(targetType))!=null){
								orderValue=new Integer(orderMap.get(new Integer(targetType)).toString());
								orderValue++;
							}
							orderMap.put(new Integer(targetType), orderValue);

							rowValue.put("targetDisplayText", value);
							rowValue.put("enteredValue", value);
							rowValue.put("order", orderValue);
							rowValue.put("idValue", idValue);
							rowValue.put("isTargetValid", true);

							// These types carry the domain and a domain-qualified entered value.
							if(targetType==16 || targetType==3 || targetType==4 || targetType==2 || targetType==9 || targetType==7 ) {
								rowValue.put("domain", netbiosName);
								rowValue.put("enteredValue", netbiosName+"/"+value);
							}

							rowValues.put(rowValue);

							// Exclude targets of the same type as the main target cannot be converted
							if( mainTargetType==targetType && (targetType == 9 || targetType == 3 || targetType == 8 || targetType==1 || targetType==51) ) {
								isFilterConversionFailed = true;
							} else if(targetType == 16 && isTechMapWithCGFromDO) {
								if(collection_type==2){
									isFilterConversionFailed = true;
								}
							} else {

								putExcludeValuesInHash(targetType, rowValue, excludeValuesByTargetType);
								order++;
							}
						}
					}	
				}

				// The main component is emitted only when it has rows. Exclude rows always follow
				// the include rows.
				if(singleTargetComponent.length()>0) {
					addExcludeTargetRowsToTargetData(excludeValuesByTargetType,singleTargetComponent);
					singleTargetCompObj.put("singleTargetComponent", singleTargetComponent);
					allTargets.put(singleTargetCompObj);
				}

				if(isDynamicCGAvailable) {
					// The same exclude rows are appended to the dynamic group component as well.
					addExcludeTargetRowsToTargetData(excludeValuesByTargetType,singleTargetComponentDCG);
					singleTargetCompObjDCG.put("singleTargetComponent",singleTargetComponentDCG);
					allTargets.put(singleTargetCompObjDCG);
				}
			}

		}
		// A failure set by any filter drops "allTargets" for the whole result, not just for that
		// filter; the two technician flags are always returned.
		if(!isFilterConversionFailed) {
			targetObject.put("allTargets", allTargets);
		}
		targetObject.put("isTechMapWithCG", isTechMapWithCGFromDO);
		targetObject.put("isTechMapWithRO", isTechMapWithROFromDO);
		return targetObject;
	}



	/**
	 * HashMap iteration order is unspecified, so exclude rows of different types may be appended
	 * in any order.
	 */
	private static void addExcludeTargetRowsToTargetData(HashMap<Integer, JSONArray> excludeTargetsMap, JSONArray singleTargetComponent) throws JSONException {
		Set<Integer> excludeTargetTypes = excludeTargetsMap.keySet();
		Iterator<Integer> keySetIterator = excludeTargetTypes.iterator();
		while (keySetIterator.hasNext()){
			int filterClassID = keySetIterator.next();
			JSONArray rowValues = new JSONArray();
			rowValues = excludeTargetsMap.get(filterClassID);
			JSONObject rowProperties=new JSONObject();
			rowProperties.put("isMainTarget", false);
			rowProperties.put("isExclude", true);
			rowProperties.put("targetType", getTargetTypeFromFilterClassID(filterClassID));

			JSONObject targetRowValue = new JSONObject();
			JSONObject targetRowJSON = new JSONObject();
			targetRowValue.put("rowProperties",rowProperties);
			targetRowValue.put("rowValues", rowValues);
			targetRowJSON.put("singleTargetRow", targetRowValue);
			singleTargetComponent.put(targetRowJSON);
		}
	}

	/**
	 * Creates the list for a type on first use; later calls append to the existing list.
	 */
	private static void putExcludeValuesInHash (int targetType, JSONObject rowValue, HashMap excludeHash) {
		JSONArray values;
		if (excludeHash.containsKey(targetType)) {
			values = (JSONArray) excludeHash.get(targetType);
		} else {
			values = new JSONArray();
		}
		values.put(rowValue);
		excludeHash.put(targetType, values);
	}

	/**
	 * Builds the domain root row: order 0, targetType 4, never an exclude. It is the main target
	 * only for filter types 1 and 2.
	 */
	private static JSONObject getDomainRow(Row mainTargetRow) throws JSONException, SyMException, DataAccessException {
		JSONObject mainTargetRowJSON = new JSONObject();
		JSONObject mainTargetObject = new JSONObject();
		
		int filterType=(Integer)mainTargetRow.get("FILTER_TYPE");
		JSONArray rowValues=new JSONArray();
		JSONObject rowValue=new JSONObject();
		JSONObject mainTargetProperties=new JSONObject();
		

		String value = (String) mainTargetRow.get("DOMAIN_NETBIOS_NAME");
		String idValue=value;
		

		// For filter types 1 and 5, the display name is resolved to the AD domain name through the
		// branch domain lookup before the resource id is fetched.
		if(filterType==1 || filterType==5){
			Criteria domainNameCrit = new Criteria(new Column("Resource", "NAME"), value, 0, false);
			DataObject domainDO = WANUtil.getInstance().getBranchDomainDO(domainNameCrit);
			Row managedDomainRow = domainDO.getFirstRow("ManagedDomain");
			idValue = (String) managedDomainRow.get("AD_DOMAIN_NAME");
		}

		rowValue.put("targetDisplayText", value);
		rowValue.put("enteredValue", value);
		rowValue.put("order", 0);
		rowValue.put("isTargetValid", true);

		String domainIdValue = TargetGenerationUtil.getResourceIDForDomainDetail(idValue, value);

		rowValue.put("idValue", domainIdValue);

		rowValues.put(rowValue);

		if(filterType==1 || filterType==2) {
			mainTargetProperties.put("isMainTarget",true);
		} else {
			mainTargetProperties.put("isMainTarget",false);
		}
		
		mainTargetProperties.put("targetType", 4);
		mainTargetProperties.put("isExclude",false);
		
		mainTargetObject.put("rowProperties",mainTargetProperties);
		mainTargetObject.put("rowValues",rowValues);

		mainTargetRowJSON.put("singleTargetRow", mainTargetObject);
		return mainTargetRowJSON;
	}
}
