/*
 * Builds a custom-group filter for a computer view. Only the CustomResource.NAME alias produces a
 * criteria: it keeps computers by their membership in groups whose names fit the filter.
 * Membership comes from a distinct subquery over CustomGroupMemberRel joined to Resource under the
 * alias CustomResource. Any exception is logged at WARNING and gives null, and the native form is
 * always empty.
 */
package com.adventnet.sym.server.patch.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ComputerViewFilterHandler implements DCViewFilterHandler{

private static final Logger logger = Logger.getLogger(ComputerViewFilterHandler.class.getName());

@Override
public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria)
{
    JSONObject columnDetails = new JSONObject();
	String value = null;
    String searchValue2 = null;
    try
    {
        String columnID = dcViewFilterCriteria.getColumnID().toString();
	    if((columnID!= null) && (columnID!= "")){
	    	columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);	
        }

        String columnAlias = PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);
        if(columnAlias==null || columnAlias==""){
		   return null;
	    }	
		String dataType = columnDetails.get("dataType").toString();
		String tableName = columnDetails.get("tableName").toString();
        String columnName = columnDetails.get("columnName").toString();
        Criteria cgCriteria = null;
        String comparator = dcViewFilterCriteria.getComparator();
        String customComparator = dcViewFilterCriteria.getCustomComparator();
		List searchValue = dcViewFilterCriteria.getSearchValue();
        if(searchValue != null && !searchValue.isEmpty()) {
			value = (String)searchValue.get(0);
            if(dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
                searchValue2 = (String)searchValue.get(1);
			}else {
               value = (String)searchValue.stream().collect(Collectors.joining("$@$")); //Multi Selected values
			}
		}
        // The alias is compared case-insensitively here; any other alias returns null.
        if("CustomResource.NAME".equalsIgnoreCase(columnAlias)){
        	
        		cgCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, value, searchValue2);
        		Boolean isNotComp = comparator.equalsIgnoreCase("not equal") || comparator.equalsIgnoreCase("not like");
        		if(isNotComp && cgCriteria != null){
        			if(comparator.equalsIgnoreCase("not equal")) {
                        dcViewFilterCriteria.setComparator("equal");
                    } else {
                        dcViewFilterCriteria.setComparator("like");
                    }
                    // The rebuilt criteria targets the CustomResource alias and passes the
                    // original negative comparator as the custom-comparator argument.
                    cgCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "CustomResource", columnName, dcViewFilterCriteria.getComparator(), comparator, value, searchValue2);
        		}
                Boolean isEmptyCrit = comparator.equalsIgnoreCase("empty") || comparator.equalsIgnoreCase("not empty");

                SelectQuery custGrpFilterQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                custGrpFilterQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                // Resource is joined under the alias CustomResource, so the name criteria above
                // refers to that alias.
                custGrpFilterQuery.addJoin(new Join(new Table("CustomGroupMemberRel"), new Table("Resource", "CustomResource"), new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                if(!isEmptyCrit){
                    custGrpFilterQuery.setCriteria(cgCriteria);
                }
                // Distinct keeps each member ID once, even when it sits in several matching
                // groups.
                custGrpFilterQuery.setDistinct(true);
                Column cgMemberDetail = new DerivedColumn("MEMBER_RESOURCE_ID", custGrpFilterQuery);
                // Compares against RESOURCE_ID of table alias "r", so the outer view query must
                // name that table "r". Code 9 is used for "empty" or negated comparators;
                // otherwise 8 is used.
                cgCriteria = new Criteria(Column.getColumn("r", "RESOURCE_ID"), cgMemberDetail,(comparator.equalsIgnoreCase("empty")|| isNotComp)?9:8);
        	
        }
        return cgCriteria;
    }
    catch(Exception e){
        // Any failure drops the group filter, and the view is built without it.
        logger.log(Level.WARNING,"Exception occured while adding customgroup criteria in view query:",e);
        return null;
    }
}

@Override
public String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria)
{
	// No native SQL fragment is produced for any column.
	return "";
}
}
