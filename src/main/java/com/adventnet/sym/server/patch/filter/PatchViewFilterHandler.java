/*
 * Turns one view-filter request (a column ID, a comparator and search values) into either a
 * query-API Criteria or a native SQL condition string for patch views. Both methods resolve the
 * column ID to details through PatchFilterUtil and read dataType, tableName and columnName from
 * them. They flatten the search values in the same way, then branch on the column alias to add
 * null handling, superseded-patch conditions or custom-group membership tests. For custom-group
 * name filters with "not equal" or "not like", both methods overwrite the comparator on the passed
 * request with its positive form, so callers see a changed request afterwards. The native
 * fragments assume the surrounding query defines aliases such as pad, m, cps, aps, psl, ppt, q1
 * and q2.
 */
package com.adventnet.sym.server.patch.filter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class PatchViewFilterHandler implements DCViewFilterHandler {
	
	/**
	 * Builds a query-API Criteria for the filtered column. It returns null when the alias is
	 * unknown. When any step throws, the exception is printed and rethrown unchecked.
	 */
	@Override
	public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
		// Also stays null when the alias resolves but none of the branches below handles it.
		Criteria criteria = null;
		JSONObject columnDetails = new JSONObject();
		String value = null;
		String searchValue2 = null;
		try	{
			String columnID = dcViewFilterCriteria.getColumnID().toString();
			if (columnID != null && columnID != "") {
				// When columnID is empty, columnDetails stays an empty JSONObject and the alias
				// lookup runs on that.
				columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
			}
			String columnAlias = PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);
			
			if (columnAlias != null && columnAlias != "") {	
				// JSONObject.get throws when a key is missing; the catch below wraps that in a
				// RuntimeException.
				String dataType = columnDetails.get("dataType").toString();
				String tableName = columnDetails.get("tableName").toString();
				String columnName = columnDetails.get("columnName").toString();
				String comparator = dcViewFilterCriteria.getComparator();
				String customComparator = dcViewFilterCriteria.getCustomComparator();;
				// The list is raw and entries are cast to String, so a non-String entry throws
				// ClassCastException inside the try.
				List searchValue = dcViewFilterCriteria.getSearchValue();
				if (searchValue != null && !searchValue.isEmpty()) {
					value = (String) searchValue.get(0);
					// For "between", value keeps only the first entry and the second entry becomes
					// searchValue2. A list with one entry throws. For
					// other comparators all entries are joined with "$@$", e.g. ["2","3"] becomes
					// "2$@$3".
					if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
						searchValue2 = (String) searchValue.get(1);
					} else {
						value = (String) searchValue.stream().collect(Collectors.joining("$@$"));
					}
				}
				
				// A plain not-equal test never matches SQL nulls, so for "not equal" an OR on
				// REBOOT_REQ_STATUS being null is added and rows with no status also match.
				if ("ResourceToRebootDetails.REBOOT_REQ_STATUS".equals(columnAlias)) {
					criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName,
							comparator, customComparator, value,
							searchValue2);
					if (comparator.equals("not equal")) {
						criteria = criteria.or(new Criteria(Column.getColumn("ResourceToRebootDetails",
								"REBOOT_REQ_STATUS"), null, QueryConstants.EQUAL));
					}
				}
				
				else if ("InstallPatchStatus.DEPLOY_STATUS_ID".equals(columnAlias)) {
					criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName,
							comparator, customComparator, value,
							searchValue2);
					if (comparator.equals("not equal")) {
						criteria = criteria.or(new Criteria(Column.getColumn("InstallPatchStatus",
								"DEPLOY_STATUS_ID"), null, QueryConstants.EQUAL));
					}
				}
				
				else if ("Patch.ISSUPERCEDED".equals(columnAlias)) {
					criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName,
							comparator, customComparator, value,
							searchValue2);
					// value is the joined list, so a selection of ["0","1"] arrives as "0$@$1",
					// matches neither branch and leaves only the base criteria. A null value
					// throws here and is wrapped by the catch.
					if (value.equals("0")) {
						criteria = criteria.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"),
								Integer.valueOf(6), QueryConstants.NOT_EQUAL));
						// For "0" the result is base AND PMPatchType.STATUS != 6 AND (SUPERCEDEDBY
						// = 'NA' OR SUPERCEDEDBY = ''). For "1" the mirror image is ORed on.
						criteria = criteria.and(new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), "NA",
								QueryConstants.EQUAL).or(new Criteria(Column.getColumn("Patch",
								"SUPERCEDEDBY"), "", QueryConstants.EQUAL)));
					} else if (value.equals("1")) {
						criteria = criteria.or(new Criteria(Column.getColumn("PMPatchType", "STATUS"),
								Integer.valueOf(6), QueryConstants.EQUAL));
						criteria = criteria.or(new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), "NA",
								QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("Patch",
								"SUPERCEDEDBY"), "", QueryConstants.NOT_EQUAL)));
					}
				}
				
				// This is a separate if, not part of the chain above, but its alias differs, so at
				// most one branch runs. It replaces the column criteria with a membership test on
				// Resource.RESOURCE_ID.
				if ("CustomResource.NAME".equalsIgnoreCase(columnAlias)) {
					criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, 
																					comparator, customComparator, value, searchValue2);
					// Negative comparators are flipped: the first criteria is thrown away and
					// rebuilt with the positive comparator, with the original comparator passed as
					// the custom comparator. The negation comes back at the end through NOT_IN.
					// For example, "not like" with "lab" finds groups like "lab", then keeps
					// resources not in them.
					Boolean isNotComp = (comparator.equalsIgnoreCase("not equal") || comparator.equalsIgnoreCase("not like"));
		            if (isNotComp && criteria != null) {
	                    if (comparator.equalsIgnoreCase("not equal")) {
	                    	// This writes to the caller's request object, not a local copy of the
	                    	// comparator.
	                    	dcViewFilterCriteria.setComparator("equal");
	                    } else {
	                    	dcViewFilterCriteria.setComparator("like");
	                    }
	                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, 
	                    		dcViewFilterCriteria.getComparator(), comparator, value, searchValue2);
		            }
		            // For "empty" and "not empty" the group lookup is skipped, so the sub-query
		            // covers members of every group. "empty" then becomes NOT_IN (resources in no
		            // group) and "not empty" becomes IN.
		            Boolean isEmptyCrit = (comparator.equalsIgnoreCase("empty") || comparator.equalsIgnoreCase("not empty"));
					// Members of the custom groups matching the criteria, used as a sub-query on Resource
					SelectQuery custGrpFilterQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
					Column cgmr_id = Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID");
					custGrpFilterQuery.addSelectColumn(cgmr_id);
					// Resource is joined under the alias tableName so that criteria built on
					// tableName columns fits this join.
					custGrpFilterQuery.addJoin(new Join(new Table("CustomGroupMemberRel"), new Table("Resource", tableName), new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
					if (!isEmptyCrit) {
						SelectQuery fetchCGIDsQuery = new SelectQueryImpl(Table.getTable("Resource", tableName));
						fetchCGIDsQuery.addJoin(new Join(new Table("Resource", tableName), new Table("CustomGroup"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
						fetchCGIDsQuery.setCriteria(criteria);
						fetchCGIDsQuery.addSelectColumn(new Column(tableName, "RESOURCE_ID"));
						// Runs a database query right away, while the criteria is being built, to
						// get the IDs of custom groups matching the name criteria.
						DataObject cgIDsDO = SyMUtil.getPersistence().get(fetchCGIDsQuery);
						// Rows are read under tableName, the alias the query selected RESOURCE_ID
						// through.
						List<Long> cgIDList = (List<Long>) cgIDsDO.getRowsAsStream(tableName).map(row -> row.getLong("RESOURCE_ID")).collect(Collectors.toList());
						// The matched group IDs go through CustomGroupUtil.getAllMappedCGIds, and
						// its result becomes the IN list on GROUP_RESOURCE_ID.
						criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(cgIDList).toArray(new Long[0]), QueryConstants.IN);
            			custGrpFilterQuery.setCriteria(criteria);
	           		}
	                
	                // Grouping by member ID yields one row per member, even when that member
	                // belongs to several matched groups.
	                GroupByColumn gc = new GroupByColumn(cgmr_id, false);
	                List<GroupByColumn> grpByCols0 = new ArrayList<GroupByColumn>();
	                grpByCols0.add(gc);

	               	GroupByClause groupByClause0 = new GroupByClause(grpByCols0);
	                custGrpFilterQuery.setGroupByClause(groupByClause0);
	                // Wrapping the sub-query in a DerivedColumn lets it serve as the right-hand
	                // side of the IN or NOT_IN comparison.
	                Column cgMemberDetail = new DerivedColumn("MEMBER_RESOURCE_ID", custGrpFilterQuery);

					// IN for positive comparators and "not empty"; NOT_IN for "empty", "not equal"
					// and "not like".
					criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), cgMemberDetail,
							!comparator.equalsIgnoreCase("empty") && !isNotComp ? QueryConstants.IN : QueryConstants.NOT_IN);
				}
			}
		}
		catch (Exception e)	{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return criteria;
	}
	
	/**
	 * Builds a native SQL fragment that uses fixed table aliases such as cr, m, q1 and q2. It
	 * returns an empty string for an unknown alias. When any step throws, the exception is
	 * printed and rethrown unchecked.
	 */
	@Override
	public String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
		// An empty builder yields an empty string, both for unknown aliases and for resolved
		// aliases that no branch handles.
		StringBuilder criteria = new StringBuilder();
		JSONObject columnDetails = new JSONObject();
		String value = null;
		String searchValue2 = null;
		try	{
			String columnID = dcViewFilterCriteria.getColumnID().toString();
			if (columnID != null && columnID != "") {
				columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
			}
			String columnAlias = PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);
			
			if (columnAlias != null && columnAlias != "") {	
				String dataType = columnDetails.get("dataType").toString();
				String tableName = columnDetails.get("tableName").toString();
				String columnName = columnDetails.get("columnName").toString();
				String comparator = dcViewFilterCriteria.getComparator();
				String customComparator = dcViewFilterCriteria.getCustomComparator();;		
				List searchValue = dcViewFilterCriteria.getSearchValue();
				if (searchValue != null && !searchValue.isEmpty()) {
					value = (String) searchValue.get(0);
					searchValue2 = null;
					if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
						searchValue2 = (String) searchValue.get(1);
					} else {
						value = (String) searchValue.stream().collect(Collectors.joining("$@$"));
					}
				}				
				// Product-name and vendor filters get " and pad.AFFECTEDSTATUS=1" appended after
				// the generated condition. This if stands apart from the chain below, whose
				// aliases differ.
				if ("pr.NAME".equalsIgnoreCase(columnAlias) || "ppf.VENDOR".equalsIgnoreCase(columnAlias)) {
					criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName,columnName,dataType,dcViewFilterCriteria));
					String PADCriteria = " and pad.AFFECTEDSTATUS=1";
					criteria.append(PADCriteria);
				}
				
				// For negative comparators the result has the shape "(base OR cr.NAME IS NULL) AND
				// m.RESOURCE_ID NOT IN (sub-select)", so computers with no group pass the name
				// test but are excluded if any of their groups matches positively.
				if ("cr.NAME".equalsIgnoreCase(columnAlias)) {
					criteria.append('(');
					criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName, columnName, dataType, dcViewFilterCriteria));
					if(comparator.equalsIgnoreCase("not equal") || comparator.equalsIgnoreCase("not like")) {
						criteria.append(" OR cr.NAME IS NULL");
						criteria.append(')');
						if (comparator.equalsIgnoreCase("not equal")) {
			            	dcViewFilterCriteria.setComparator("equal");
			            } else {
			            	dcViewFilterCriteria.setComparator("like");
			            }
						// Exclude computers that belong to a custom group matching the positive criteria
						criteria.append(" AND m.RESOURCE_ID NOT IN (");
						// The comparator is already flipped to its positive form here. Unlike the
						// Criteria method, the request's own custom comparator is passed on.
						Criteria cgCrit = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, 
											dcViewFilterCriteria.getComparator(), customComparator, value, searchValue2);
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
						Join cgMemRel = new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN);
						// The group Resource table is aliased cr in the sub-select, the same alias
						// the outer fragment filters on.
						Join resRel = new Join("CustomGroupMemberRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"},"CustomGroupMemberRel","cr", Join.LEFT_JOIN);
						selectQuery.addJoin(cgMemRel);
						selectQuery.addJoin(resRel);
						selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
						selectQuery.setCriteria(cgCrit);
						// The customer filter is switched off only while the sub-select is
						// rendered to SQL text, then set back to "false".
						CustomerInfoThreadLocal.setSkipCustomerFilter("true");
						String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
						CustomerInfoThreadLocal.setSkipCustomerFilter("false");
						criteria.append(query);
						criteria.append(" )");
					} else {
						criteria.append(')');
					}
				}
				else if ("cps.STATUS_ID".equals(columnAlias))
				{
					// cps.STATUS_ID conditions are built entirely by PatchFilterUtil from the
					// alias and the joined value.
					criteria.append(PatchFilterUtil.getInstance().getCriteriaForLeftJoinForNative(columnAlias, tableName, columnName, value));
				}
				else if ("aps.STATUS_ID".equals(columnAlias))
				{
					// Only "201" and "202" produce text. Any other value appends nothing and the
					// method returns an empty string.
					if (value.equals("201"))
					{
						criteria.append(" aps.STATUS_ID=201");
					}
					else if (value.equals("202"))
					{
						criteria.append(" aps.STATUS_ID!=201");
					}
				}
				else if ("bods.PATCH_ID".equals(columnAlias))
				{
					criteria.append(PatchFilterUtil.getInstance().getCriteriaForLeftJoinForNative(columnAlias, tableName, columnName, value));
				}
				else if ("psl.STATUS_ID".equals(columnAlias)) {
					// A lone "null" selection matches only rows with no status.
					if (value.equals("null")) {
						criteria.append(" psl.STATUS_ID IS NULL ");
					}
					else {
						// Numeric statuses go into an IN list; a "null" entry also matches missing status
						String[] values = value.split(Pattern.quote("$@$"));
						String strValue = null;
						// Each entry without "null" is parsed as an int and rendered again. A
						// non-numeric entry throws.
						// Example: "1$@$3$@$null" gives "(psl.STATUS_ID IS NULL or psl.STATUS_ID
						// IN (1,3))".
						for(int i=0;i<values.length;i++) {		 	
							int downloadStatus;
						 	String downloadValue = values[i];
						 	// Any entry containing "null" counts as the null choice and is left
						 	// out of the IN list.
						 	if (!downloadValue.contains("null")) {
						 		downloadStatus = Integer.parseInt(values[i]);
						 		downloadValue = String.valueOf(downloadStatus);
						 		if (strValue == null) {
						 			strValue = downloadValue;
						 		} else {
						 			strValue = strValue + ","+downloadValue;
							 	}
						 	}
						 }
					     if (value.contains("null")) {
					     	criteria.append("(psl.STATUS_ID IS NULL or psl.STATUS_ID IN ("+strValue+"))");
					     } else {
		                	criteria.append("(psl.STATUS_ID IN ("+strValue+"))");
					     }
					}
				} 
				else if ("cps.UPDATED_TIME".equals(columnAlias)) {
					// The result depends on the current customer's PATCH_APPROVAL setting. When
					// that setting is off, "(1=2)" makes the filter match no row.
					Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
					boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
		            if(isManualApprovedEnabled)	{
						criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName,columnName,dataType,dcViewFilterCriteria));
						criteria.append(" AND cps.UPDATED_TIME IS NOT NULL");
					}
					else {
						criteria.append("(1=2)");
					}
		        }
				else if ("p.ISSUPERCEDED".equals(columnAlias))
				{
					// When both 0 and 1 are selected, "0$@$1" splits into two entries and "(1=1)"
					// places no restriction.
					String[] values = value.split(Pattern.quote("$@$"));
					if (values.length==1)
					{
						criteria.append('(');
						criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName,columnName,dataType,dcViewFilterCriteria));
						if (value.equals("0"))
						{
							criteria.append(" AND ppt.STATUS!=6 AND (p.SUPERCEDEDBY='NA' OR p.SUPERCEDEDBY='')");
						}
						else if (value.equals("1"))
						{
							criteria.append(" OR ppt.STATUS=6 OR (p.SUPERCEDEDBY!='NA' AND p.SUPERCEDEDBY!='')");
						}
						criteria.append(')');
					}
					else
					{
						criteria.append("(1=1)");
					}
				} else if ("Patch.ISSUPERCEDED".equals(columnAlias))
				{
					// Same logic as the p.ISSUPERCEDED branch, but written with full table names
					// instead of the p and ppt aliases.
					String[] values = value.split(Pattern.quote("$@$"));
					if (values.length==1)
					{
						criteria.append('(');
						criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName,columnName,dataType,dcViewFilterCriteria));
						if (value.equals("0"))
						{
							criteria.append(" AND PMPatchType.STATUS!=6 AND (Patch.SUPERCEDEDBY='NA' OR Patch.SUPERCEDEDBY='')");
						}
						else if (value.equals("1"))
						{
							criteria.append(" OR PMPatchType.STATUS=6 OR (Patch.SUPERCEDEDBY!='NA' AND Patch.SUPERCEDEDBY!='')");
						}
						criteria.append(')');
					}
					else
					{
						criteria.append("(1=1)");
					}
				}
				else if ("ManagedComputer.RESOURCE_ID".equals(columnAlias))
				{
					// "1" selects computers with no missing patches (null or 0), "0" selects those
					// with some. Other values append nothing.
					if(value.equals("1"))
					{
						criteria.append(" (q1.MISSING_PATCHES IS NULL OR q1.MISSING_PATCHES=0)");
					}
					else if(value.equals("0"))
					{
						criteria.append(" q1.MISSING_PATCHES > 0");
					}
				}
				else if ("BranchOfficeDetails.BRANCH_OFFICE_ID".equals(columnAlias))
				{
					// Any value other than "1" takes the greater-than-zero branch.
					if(value.equals("1"))
					{
						criteria.append(" q2.NonCompliantSystems IS NULL or q2.NonCompliantSystems=0");
					}
					else
					{
						criteria.append(" q2.NonCompliantSystems>0");
					}
				}
				else if ("InstallPatchStatus.DEPLOY_STATUS_ID".equals(columnAlias))
				{
					criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName,columnName,dataType,dcViewFilterCriteria));
					// For "not equal", rows with a null DEPLOY_STATUS_ID are added, as in the
					// Criteria method.
					if (comparator.equals("not equal"))
					{
						criteria.append(" OR InstallPatchStatus.DEPLOY_STATUS_ID IS NULL");
					}
				}
				else if ("ResourceToRebootDetails.REBOOT_REQ_STATUS".equals(columnAlias))
				{
					criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName,columnName,dataType,dcViewFilterCriteria));
					if (comparator.equals("not equal"))
					{
						criteria.append(" OR ResourceToRebootDetails.REBOOT_REQ_STATUS IS NULL");
					}
				}	
				else if ("Resource.RESOURCE_ID".equals(columnAlias))
				{
				
					StringBuilder crit = PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName,columnName,dataType,dcViewFilterCriteria);
					String criteriaStr = crit.toString();
					// Every occurrence of Resource.RESOURCE_ID in the generated text is replaced,
					// so a filter on that column is applied to q1.MISSING_PATCHES. For example,
					// "Resource.RESOURCE_ID > 5" becomes "q1.MISSING_PATCHES > 5".
					criteriaStr = criteriaStr.replace("Resource.RESOURCE_ID","q1.MISSING_PATCHES");
					criteria.append(criteriaStr);
					
				}
				else if ("p.UNINSTALL_STATUS".equalsIgnoreCase(columnAlias) && value != null
						&& (!value.contains("0") || !value.contains("1"))) {
		            // The guard excludes only a value holding both "0" and "1", such as "0$@$1".
		            // Any other value is parsed as an int, and non-numeric text throws
		            // NumberFormatException, which the catch wraps.
		            criteria.append(" p.UNINSTALL_STATUS=").append(Integer.parseInt(value));
		        }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return criteria.toString();
	}
}
