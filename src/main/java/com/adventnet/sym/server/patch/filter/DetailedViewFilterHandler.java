/*
 * Turns one filter condition from a patch detailed view into a query Criteria. It looks up the
 * column's details by its ID through PatchFilterUtil and resolves a "Table.COLUMN" alias. It then
 * folds the search values into one string and picks a branch by alias. Most branches hand the
 * comparison to DCViewFilterUtil or PatchFilterUtil and then add conditions around it: IN
 * subqueries over relation tables, the logged-in technician's scope, or rows with LANGUAGEID 0.
 * The native-filter method returns an empty string.
 */
package com.adventnet.sym.server.patch.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class DetailedViewFilterHandler implements DCViewFilterHandler {
	/**
	 * Returns null when the alias is empty or matches no branch. If an exception is thrown, the
	 * catch only prints it, so the result is whatever criteria had been assigned before the
	 * failure, often null.
	 */
	@Override
	public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
		Criteria criteria = null;
		JSONObject columnDetails = new JSONObject();
		String value = null;
		// Holds the upper bound only for the "between" comparator; every other comparator leaves
		// it null.
		String searchValue2 = null;
		try {
			// Getting Columns Details and key to separate the different conditions
			String columnID = dcViewFilterCriteria.getColumnID().toString();
			
			if(columnID!=null && !(columnID=="")){
				columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
			}
			String columnAlias = PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);	
			  if (columnAlias != null && columnAlias != "") {
					   // JSONObject.get throws JSONException if the details lack one of these
					   // keys, and the catch below turns that into the returned criteria, usually
					   // null.
					   String dataType = columnDetails.get("dataType").toString();
					   String tableName = columnDetails.get("tableName").toString();
					   String columnName = columnDetails.get("columnName").toString();
					   String comparator = dcViewFilterCriteria.getComparator();
					   String customComparator = dcViewFilterCriteria.getCustomComparator();
					   List searchValue = dcViewFilterCriteria.getSearchValue();
					   // With no search values, value stays null; only the empty and not-empty
					   // style comparators are likely to make sense then.
					   if(searchValue != null && !searchValue.isEmpty()){
						   value = (String)searchValue.get(0);
						   // For "between", the first two entries are the bounds, so ["10","20"]
						   // gives value "10" and searchValue2 "20"; the list must then hold at
						   // least two entries.
						   if(dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")){
							   searchValue2 = (String)searchValue.get(1);
						   }
						   else{
							   // Other comparators join every entry with "$@$", so ["2","3"]
							   // becomes "2$@$3"; the store-location branch splits it again.
							   value = (String) searchValue.stream().collect(Collectors.joining("$@$"));
						   }
					   }
				// Application-name filter: the subquery collects PATCHIDs from
				// PatchApplicableDetails joined to Product where the name matches, and the outer
				// criterion keeps Patch rows whose PATCHID is in that set.
				if("Patch.APPNAME".equals(columnAlias) || "Product.NAME".equals(columnAlias)) {
					Criteria appCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Product", "NAME", comparator, customComparator, value,searchValue2);
					// AFFECTEDSTATUS = 1 is added in both cases, so even when the name yields no
					// criteria the subquery still returns only affected rows.
					if(appCriteria != null) {
						appCriteria = appCriteria.and(new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), new Integer(1), QueryConstants.EQUAL));
					} else {
						appCriteria = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), new Integer(1), QueryConstants.EQUAL);
					}
					SelectQuery subquery = new SelectQueryImpl(Table.getTable("PatchApplicableDetails"));
					Column patchIdCol = Column.getColumn("PatchApplicableDetails", "PATCHID");
					subquery.addSelectColumn(patchIdCol);
					subquery.addJoin(new Join("PatchApplicableDetails", "Product", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN));
					subquery.setCriteria(appCriteria);
					List groupByColList = new ArrayList();
					groupByColList.add(patchIdCol);
					// Grouping by PATCHID gives each patch once, even when several matching
					// products apply to it.
					GroupByClause groupByClause = new GroupByClause(groupByColList);
					subquery.setGroupByClause(groupByClause);

					Column appPatchDetail = new DerivedColumn("PATCHID", subquery);
					criteria = new Criteria(new Column("Patch", "PATCHID"), appPatchDetail, QueryConstants.IN);
				}
				 else if("CustomerPatchStatus.STATUS_ID".equals(columnAlias)) {
					  // Falls back to the default customer when the current context has none;
					  // custId is only used for the MSP summary scope.
					  Long custId = CustomerInfoUtil.getInstance().getCustomerId();
					  if(custId == null) {
						  custId = CustomerInfoUtil.getInstance().getDefaultCustomer();
					  }
					  Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
					 criteria = PatchFilterUtil.getInstance().getCriteriaForLeftJoin(dataType, tableName, columnName, comparator, value,searchValue2);
				     // Limits rows to the logged-in technician's scope and, in MSP mode, also to
				     // the customer's summary scope; it is ANDed with the status condition or used
				     // alone when that is null.
				     Criteria techCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginID, QueryConstants.EQUAL);
				     if(CustomerInfoUtil.getInstance().isMSP()){
				       		techCriteria = techCriteria.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(custId), QueryConstants.EQUAL));
				        }
				        if(criteria != null) {
				        	criteria = criteria.and(techCriteria);
				        }else
				        criteria = techCriteria;
				  }
				 else if("CustomerPatchStatus.UPDATED_TIME".equals(columnAlias)) {
					 // A null value with NOT_EQUAL yields an IS NOT NULL check
					 Criteria notNullCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"), null, QueryConstants.NOT_EQUAL);
					 Criteria timeCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, value,searchValue2);
					 if(timeCriteria!=null) {
						 criteria = timeCriteria.and(notNullCriteria);
					 }else
						criteria=notNullCriteria;  
					 	Long custId = CustomerInfoUtil.getInstance().getCustomerId();
					  if(custId == null) {
						  custId = CustomerInfoUtil.getInstance().getDefaultCustomer();
					  }
					  Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
					  criteria = PatchFilterUtil.getInstance().getCriteriaForLeftJoin(dataType, tableName, columnName, comparator, value,searchValue2);
					  Criteria techCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginID, QueryConstants.EQUAL);
					  if(CustomerInfoUtil.getInstance().isMSP()){
								techCriteria = techCriteria.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(custId), QueryConstants.EQUAL));
					  }
					  if(criteria != null) {
					        	criteria = criteria.and(techCriteria);
					  }else
					        	criteria = techCriteria;
				 }else if ("Resource.CUSTOMGROUPNAME".equals(columnAlias)) {
					 Criteria cgCriteria = null;
					    // Both negated comparators build the positive match here and are negated
					    // later with NOT_IN. So "not equal" GroupA keeps resources that belong to
					    // no group named GroupA, not members of some other group. Any other
					    // comparator leaves both cgCriteria and the result null.
					    if(comparator.equalsIgnoreCase("equal")||comparator.equalsIgnoreCase("not equal")){
							cgCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Resource", "NAME", "equal", customComparator, value,searchValue2);
					    }
					    if(comparator.equalsIgnoreCase("like")||comparator.equalsIgnoreCase("not like")){
							cgCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Resource", "NAME", "like", customComparator, value,searchValue2);
					    }
					    // Maps group names to their members: CustomGroupMemberRel joined on
					    // GROUP_RESOURCE_ID to Resource, selecting each MEMBER_RESOURCE_ID once.
					    SelectQuery subquery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
				    	Column memberResourceColumn = Column.getColumn("CustomGroupMemberRel","MEMBER_RESOURCE_ID");
				    	subquery.addSelectColumn(memberResourceColumn);
				    	subquery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
				    	subquery.setCriteria(cgCriteria);
				    	ArrayList groupByColList = new ArrayList();
				    	groupByColList.add(memberResourceColumn);
				    	GroupByClause gbc = new GroupByClause(groupByColList);
				    	       subquery.setGroupByClause(gbc);	    	
				    	Column cgMemberDetail = new DerivedColumn("MEMBER_RESOURCE_ID", subquery);
				    	if(comparator.equalsIgnoreCase("equal")||comparator.equalsIgnoreCase("like")){
				    		 criteria = new Criteria(new Column("Resource","RESOURCE_ID"),cgMemberDetail,  QueryConstants.IN);
				    	}	
				    	if(comparator.equalsIgnoreCase("not equal")||comparator.equalsIgnoreCase("not like")){
				    		criteria = new Criteria(new Column("Resource","RESOURCE_ID"),cgMemberDetail,  QueryConstants.NOT_IN);
				    	}
				  }
				  else if("PatchStoreLocation.STATUS_ID".equals(columnAlias)){
					  // The literal string "null" as the whole value selects rows with no
					  // store-location status.
					  if(value.equals("null") ){
						  criteria = new Criteria(Column.getColumn("PatchStoreLocation","STATUS_ID"),null,QueryConstants.EQUAL);
					  }else{
						  // Pattern.quote is needed because "$" is a regex anchor; unquoted, "$@$"
						  // would not split on the delimiter.
						  String[] values = value.split(Pattern.quote("$@$"));
						  ArrayList<Integer> strValueList = new ArrayList<>();
						  for(int i = 0; i< values.length; i++) {
							  String downloadValue = values[i];
							  // Entries containing "null" are skipped and the rest are parsed as
							  // Integer; a non-numeric entry throws NumberFormatException, which
							  // the catch handles.
							  if(! downloadValue.contains("null"))
							  strValueList.add(Integer.valueOf(values[i]));
						  }
						  // For example, "2$@$null" becomes STATUS_ID IS NULL OR STATUS_ID IN (2).
						  if(value.contains("null")){
							  Criteria criteria1 = new Criteria(Column.getColumn("PatchStoreLocation","STATUS_ID"),null,QueryConstants.EQUAL);
							  criteria = criteria1.or(new Criteria(Column.getColumn("PatchStoreLocation","STATUS_ID"), strValueList.toArray(new Integer[0]), QueryConstants.IN));
						  }else{
							  criteria = new Criteria(Column.getColumn("PatchStoreLocation","STATUS_ID"), strValueList.toArray(new Integer[0]), QueryConstants.IN);
						  }
					  }
				  }
				  else if("OSLanguage.LANGUAGEID".equals(columnAlias)) {
					   // The chosen language must match on the language table, and the patch
					   // location must either match the same language or have LANGUAGEID 0.
					   criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, value,searchValue2);
					   Criteria criteria2 = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType,"PMPatchLocation", columnName, comparator, customComparator, value,searchValue2);
					   Criteria mutliLangCrit = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), 0, QueryConstants.EQUAL);
					   criteria2 = criteria2.or(mutliLangCrit);
					   criteria = criteria.and(criteria2);
				 }
				  else if("PMPatchLocation.LANGUAGEID".equals(columnAlias)){
					  Criteria langCrit = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType,tableName, columnName, comparator, customComparator, value,searchValue2);
					  Criteria mutliLangCrit = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), 0, QueryConstants.EQUAL);
					  // Rows whose PMPatchLocation.LANGUAGEID is 0 pass whatever language is
					  // chosen.
					  criteria = langCrit.or(mutliLangCrit);
					  }
                  else if ("Collection.COLLECTION_NAME".equals(columnAlias)) {
                	  Criteria collectionCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Collection", "COLLECTION_NAME", comparator, customComparator, value,searchValue2);
                	  Criteria nullcriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_NAME"), null, QueryConstants.EQUAL);
                	  Criteria notnullcriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_NAME"), null, QueryConstants.NOT_EQUAL);
                	  if(comparator.equalsIgnoreCase("equal") || comparator.equalsIgnoreCase("starts with") || comparator.equalsIgnoreCase("ends with") || comparator.equalsIgnoreCase("like")) {
                		  criteria = collectionCriteria;
                	  } else if(comparator.equalsIgnoreCase("not equal") || comparator.equalsIgnoreCase("not like")) {
                		  // Negated comparators also accept a null COLLECTION_NAME, so rows
                		  // without a collection name are kept.
                		  collectionCriteria = collectionCriteria.or(nullcriteria);
                		  criteria = collectionCriteria;
                	  } else if(comparator.equalsIgnoreCase("not empty")) {
                		  // "not empty" accepts any non-null name in addition to the helper's own
                		  // condition.
                		  criteria = collectionCriteria.or(notnullcriteria);
                	  } else if(comparator.equalsIgnoreCase("empty")) {
                		  criteria = collectionCriteria.or(nullcriteria);
                	  } else {
                		  // Any other comparator additionally requires a non-null name.
                		  criteria = collectionCriteria.and(notnullcriteria);
                	  }
                  } else if ("AffectedPatchStatus.STATUS_ID".equals(columnAlias)) {
            		  // Affected status uses the left-join helper only, with no technician-scope
            		  // condition.
            		  criteria = PatchFilterUtil.getInstance().getCriteriaForLeftJoin(dataType, tableName, columnName, comparator, value,searchValue2);
            	  } else if("Patch.UNINSTALL_STATUS".equalsIgnoreCase(columnAlias) ){
            		   if(value != null ){
            			   // Adds an equality filter unless the value holds both "0" and "1". For
            			   // example, "0$@$1" leaves criteria null and so applies no filter, while
            			   // "1" gives UNINSTALL_STATUS = "1".
            			   if(!value.contains("0") || !value.contains("1")){
            				   criteria = new Criteria(Column.getColumn("Patch","" +
                   				"UNINSTALL_STATUS"),value,QueryConstants.EQUAL);
            			   }
            		   }
            	  } else if("DetailedView_CVEDetails.CVEID".equalsIgnoreCase(columnAlias)){
                		  Column patchIdColumn = Column.getColumn("VulToPatchRel","PATCHID");
		          Criteria derivedTableCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, value,searchValue2);
				  // CVEDetails is aliased as DetailedView_CVEDetails, the table part of the alias
				  // this branch matches.
				  SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CVEDetails","DetailedView_CVEDetails"));
				  subQuery.addJoin(new Join("CVEDetails","VulToCVERel",new String[]{"CVERELID"},new String[]{"CVERELID"},"DetailedView_CVEDetails","VulToCVERel",Join.INNER_JOIN));
				  // The chain CVEDetails to VulToCVERel to VulToPatchRel turns matching CVE rows
				  // into patch IDs, grouped so each patch appears once in the IN set.
				  subQuery.addJoin(new Join("VulToCVERel","VulToPatchRel",new String[]{"VULNERABILITYID"},new String[]{"VULNERABILITYID"},Join.INNER_JOIN));
				  subQuery.setCriteria(derivedTableCriteria);
				  subQuery.addSelectColumn(patchIdColumn);
				  List groupByColList = new ArrayList();
				  groupByColList.add(patchIdColumn);
				  GroupByClause groupByClause = new GroupByClause(groupByColList);
				  subQuery.setGroupByClause(groupByClause);
				  DerivedColumn derivedColumn = new DerivedColumn("CVEPatchDetails",subQuery);
				  criteria = new Criteria(Column.getColumn("Patch","PATCHID"),derivedColumn, QueryConstants.IN);
            	  }
						   
			}
    	 }catch(Exception e){
    		 e.printStackTrace();
			}
		return criteria;
	   }
	
	
	
	@Override
	public String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
		// No native SQL form is offered; callers get an empty string.
		return "";
	}
}
