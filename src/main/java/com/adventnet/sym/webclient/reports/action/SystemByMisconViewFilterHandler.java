/*
 * Converts one report filter condition, made of a column id, a comparator and a list of search
 * values, into a row filter for misconfiguration-by-system views, either as a native SQL fragment
 * or as a Criteria object. Both methods follow the same path: look up the column's metadata
 * through PatchFilterUtil, resolve its alias, flatten the search values into one or two strings,
 * then branch on the alias to build the condition. An alias with no matching branch yields an
 * empty string or null. Exceptions are caught and printed, and whatever result was built so far is
 * returned.
 */
package com.adventnet.sym.webclient.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.me.dc.vulnerability.core.constants.MisconfigurationConstants;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Holds no fields, so each call works only on its argument and the shared utility singletons.
 */
public class SystemByMisconViewFilterHandler implements DCViewFilterHandler{

    /**
     * Builds a native SQL condition string. It returns an empty string when the alias is blank or
     * unmatched, or when building fails before anything is appended. Only the fix-available and
     * reboot-status aliases produce text here.
     */
    @Override
    public String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
        StringBuilder criteria = new StringBuilder(); 
        JSONObject columnDetails = new JSONObject();
        String dataType=null,tableName=null,columnName=null;
        String comparator=null ;
        String customComparator=null;
        String value=null,value2=null;
        List searchValue = null;
        String columnAlias = null;
        Object columnId = null;
        try{
                columnId = dcViewFilterCriteria.getColumnID();
                if (columnId.toString() != null && columnId.toString() != "") {
                    // Fills in the dataType, tableName and columnName used by the branches below.
                    // When this is skipped, columnDetails stays an empty JSONObject and the alias
                    // lookup runs on that.
                    columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnId.toString());
                }
                // The alias, not the column id, selects the branch below. A null or empty alias
                // leaves the builder empty.
                columnAlias = PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);
                if (columnAlias != null && columnAlias != "") {
                    dataType = columnDetails.get("dataType").toString();
                    tableName = columnDetails.get("tableName").toString();
                    columnName = columnDetails.get("columnName").toString();
                    comparator = dcViewFilterCriteria.getComparator();
                    customComparator =  dcViewFilterCriteria.getCustomComparator();
                    searchValue= dcViewFilterCriteria.getSearchValue();
                    // With no search values, value stays null, so a following contains check
                    // throws and the catch returns the empty builder.
                    if(searchValue != null && !searchValue.isEmpty())
                    {
                        value=(String) searchValue.get(0);
                        // For "between", the first two values are kept separately as bounds, so at
                        // least two elements are needed. Any other comparator joins every value
                        // with "$@$", so ["0","2"] becomes "0$@$2".
                        if(dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")){
                            value2=(String) searchValue.get(1);
                        }
                        else{
                            value = (String) searchValue.stream().collect(Collectors.joining("$@$"));
                        }
                    }

                    // Options arrive as the codes "0", "1" and "2" and are tested as substrings of
                    // the joined value. "2" maps to ScopeMCDetails.GLOBAL_GPO_SYSTEMS > 0 rather
                    // than to a FIXAVAILABLE value. For "0$@$2" the first three tests fail and the
                    // fourth matches, giving FIXAVAILABLE = 0 OR GLOBAL_GPO_SYSTEMS > 0.
                    if("Misconfiguration.FIXAVAILABLE".equalsIgnoreCase(columnAlias)){
                        if (value.contains("0") && value.contains("1") && value.contains("2")) {
                            // Selecting all three options gives an always-true condition, so every
                            // row passes.
                            criteria=criteria.append("1=1");
                        } 
                        else if (value.contains("0") && value.contains("1") ) {
                        criteria=criteria.append(" (Misconfiguration.FIXAVAILABLE = 0 OR Misconfiguration.FIXAVAILABLE = 1) ");
                        }
                        else if (value.contains("1") && value.contains("2")) {
                            criteria=criteria.append(" (Misconfiguration.FIXAVAILABLE = 1 OR ScopeMCDetails.GLOBAL_GPO_SYSTEMS > 0) ");
                        }
                        else if(value.contains("0") && value.contains("2")){
                            criteria=criteria.append(" (Misconfiguration.FIXAVAILABLE = 0 OR ScopeMCDetails.GLOBAL_GPO_SYSTEMS > 0) ");
                        }
                        else if(value.contains("0")){
                            // A lone "0" still includes rows with global GPO systems, while a lone
                            // "1" below requires GLOBAL_GPO_SYSTEMS = 0.
                            criteria=criteria.append(" (Misconfiguration.FIXAVAILABLE = 0 OR ScopeMCDetails.GLOBAL_GPO_SYSTEMS > 0) ");
                        }
                        else if(value.contains("1")){
                            criteria=criteria.append(" Misconfiguration.FIXAVAILABLE = 1 and ScopeMCDetails.GLOBAL_GPO_SYSTEMS = 0 ");
                        }
                        else{
                            criteria=criteria.append(" ScopeMCDetails.GLOBAL_GPO_SYSTEMS > 0 ");
                        }
                    }
                    else if("REBOOT_REQ_STATUS".equalsIgnoreCase(columnAlias)){
                        // The parentheses keep the generated comparison and the optional null test
                        // together as one operand when this fragment is combined with other
                        // conditions.
                        criteria.append("(");
                        criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName, columnName, dataType, dcViewFilterCriteria));
                        if(comparator.equalsIgnoreCase("not equal")){
                            // Under "not equal", rows whose REBOOT_REQ_STATUS is null also pass,
                            // since an SQL inequality alone never matches null.
                            criteria.append(" OR ResourceToRebootDetails.REBOOT_REQ_STATUS is null ");
                        }
                        criteria.append(")");
                    }

        }
        }catch(Exception e){
            e.printStackTrace();
        }
        return criteria.toString();
    
    }

    /**
     * Builds the same kind of filter as a Criteria object for the query API. Null is returned for
     * a blank alias, for selections covering every option, for unmatched aliases, and when
     * building throws before criteria is set. Unlike the native method, it also handles the
     * ResMCAVStatus, ResMCTPFirewallStatus and ResMCFirewallStatus columns.
     */
    @Override
    public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
        Criteria criteria = null;
        JSONObject columnDetails = new JSONObject();
        String dataType=null,tableName=null,columnName=null;
        String comparator=null ;
        String customComparator=null;
        String value=null,value2=null;
        List searchValue = null;
        String columnAlias = null;
        Object columnId = null;
        try {
            columnId = dcViewFilterCriteria.getColumnID();
            if (columnId.toString() != null && columnId.toString() != "") {
                columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnId.toString());
            }
            columnAlias = PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);
            if (columnAlias == null || columnAlias == "") {
                return criteria;
            }
            dataType = columnDetails.get("dataType").toString();
            tableName = columnDetails.get("tableName").toString();
            columnName = columnDetails.get("columnName").toString();
            comparator = dcViewFilterCriteria.getComparator();
            customComparator =  dcViewFilterCriteria.getCustomComparator();
            searchValue= dcViewFilterCriteria.getSearchValue();
            // Flattening matches the native method: "between" keeps two bounds, and other
            // comparators join all values with "$@$".
            if (searchValue != null && !searchValue.isEmpty()) {
                value= (String) searchValue.get(0);
                if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
                  value2= (String) searchValue.get(1) ;
                }
                else {
                    value = (String) searchValue.stream().collect(Collectors.joining("$@$"));
                }
            }
            if ("Misconfiguration.FIXAVAILABLE".equalsIgnoreCase(columnAlias)) {     
                if (value.contains("0") && value.contains("1") && value.contains("2")) {
                    // Selecting all three options returns null and skips the subquery entirely,
                    // matching the "1=1" of the native method.
                    return criteria;
                }
                else if (value.contains("0") && value.contains("1")) {
                    // For "0$@$1" this yields FIXAVAILABLE = 0 OR FIXAVAILABLE = 1, with no GPO
                    // condition.
                    Criteria criteria1 = new Criteria(new Column("Misconfiguration","FIXAVAILABLE"), new Integer(0),QueryConstants.EQUAL);
                    Criteria criteria2 = new Criteria(new Column("Misconfiguration","FIXAVAILABLE"), new Integer(1),QueryConstants.EQUAL);
                    criteria1=criteria1.or(criteria2);
                    criteria = criteria1;
                }
                else if (value.contains("1") && value.contains("2")) {
                    Criteria criteria1 = new Criteria(new Column("Misconfiguration","FIXAVAILABLE"), new Integer(1),QueryConstants.EQUAL);
                    Criteria criteria2 = new Criteria(new Column("ScopeMCDetails","GLOBAL_GPO_SYSTEMS"), new Integer(0),QueryConstants.GREATER_THAN);
                    criteria1=criteria1.or(criteria2);
                    criteria = criteria1;
                }
                else if(value.contains("0") && value.contains("2")){
                    Criteria criteria1 = new Criteria(new Column("Misconfiguration","FIXAVAILABLE"), new Integer(0),QueryConstants.EQUAL);
                    Criteria criteria2 = new Criteria(new Column("ScopeMCDetails","GLOBAL_GPO_SYSTEMS"), new Integer(0),QueryConstants.GREATER_THAN);
                    criteria1=criteria1.or(criteria2);
                    criteria = criteria1;
                }
                else if(value.contains("0")){
                    Criteria criteria1 = new Criteria(new Column("Misconfiguration","FIXAVAILABLE"), new Integer(0),QueryConstants.EQUAL);
                    Criteria criteria2 = new Criteria(new Column("ScopeMCDetails","GLOBAL_GPO_SYSTEMS"), new Integer(0),QueryConstants.GREATER_THAN);
                    criteria1=criteria1.or(criteria2);
                    criteria = criteria1;
                }
                else if(value.contains("1")){
                    Criteria criteria1 = new Criteria(new Column("Misconfiguration","FIXAVAILABLE"), new Integer(1),QueryConstants.EQUAL);
                    Criteria criteria2 = new Criteria(new Column("ScopeMCDetails","GLOBAL_GPO_SYSTEMS"), new Integer(0),QueryConstants.EQUAL);
                    // A lone "1" is the only case joined with and, giving FIXAVAILABLE = 1 and
                    // GLOBAL_GPO_SYSTEMS = 0.
                    criteria1=criteria1.and(criteria2);
                    criteria = criteria1;
                }
                else{
                    criteria = new Criteria(new Column("ScopeMCDetails","GLOBAL_GPO_SYSTEMS"), new Integer(0),QueryConstants.GREATER_THAN);

                }
                // The chosen condition reads columns of both ScopeMCDetails and Misconfiguration,
                // so it is evaluated inside a subquery over their inner join on MISCONFIGID. The
                // outer criteria then keeps the Misconfiguration rows whose MISCONFIGID is among
                // the returned ids. Distinct drops the repeated ids produced when one
                // misconfiguration has several ScopeMCDetails rows.
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ScopeMCDetails"));
                subQuery.addJoin(new Join("ScopeMCDetails","Misconfiguration",new String[]{"MISCONFIGID"},new String[]{"MISCONFIGID"},Join.INNER_JOIN));
                subQuery.addSelectColumn(Column.getColumn("Misconfiguration", "MISCONFIGID"));
                subQuery.setCriteria(criteria);
                subQuery.setDistinct(true);
                Column derivedCol = new DerivedColumn("MISCONFIGID", subQuery);
                criteria = new Criteria(new Column("Misconfiguration", "MISCONFIGID"), derivedCol, QueryConstants.IN);
                return criteria;
            }
            else if ("Misconfiguration.IMPACTID".equalsIgnoreCase(columnAlias)) {
                // The comparator is ignored here. "0" alone keeps IMPACTID != 0, and any value
                // without "0" keeps IMPACTID = 0, so ["1"] gives IMPACTID = 0.
                if (value.contains("0") && value.contains("1")) {
                    // both selected: no filter
                    return criteria;
                }
                else if (value.contains("0")) {
                    criteria = new Criteria(new Column("Misconfiguration","IMPACTID"),new Integer(0),QueryConstants.NOT_EQUAL);
                }
                else {
                    criteria = new Criteria(new Column("Misconfiguration","IMPACTID"),new Integer(0),QueryConstants.EQUAL);
                }

            }
            else if ("REBOOT_REQ_STATUS".equalsIgnoreCase(columnAlias) || "ResourceToRebootDetails.REBOOT_REQ_STATUS".equalsIgnoreCase(columnAlias)) {
                // DCViewFilterUtil builds the plain comparison from the column metadata. Both the
                // bare alias and the table-qualified one reach this branch.
                criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator,
                        customComparator, value,value2);
                if(comparator.equalsIgnoreCase("not equal")){
                    // Under "not equal", rows with a null REBOOT_REQ_STATUS are added with or, as
                    // in the native method.
                    criteria = criteria.or(new Criteria(new Column("ResourceToRebootDetails", "REBOOT_REQ_STATUS"), null, QueryConstants.EQUAL));
                }
            }
            else if ("ResMCAVStatus.NAME".equalsIgnoreCase(columnAlias)||"ResMCTPFirewallStatus.NAME".equalsIgnoreCase(columnAlias) ||
                    "subQuery.DOMAIN_PROFILE_STATUS".equalsIgnoreCase(columnName) || 
                    "subQuery.PRIVATE_PROFILE_STATUS".equalsIgnoreCase(columnName) || 
                    "subQuery.PUBLIC_PROFILE_STATUS".equalsIgnoreCase(columnName)) {
                criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator,
                        customComparator, value,value2);
                if(comparator.equalsIgnoreCase("not equal")){
                    criteria = criteria.or(new Criteria(new Column(tableName, columnName), null, QueryConstants.EQUAL));
                }
            }
            else if ("ResMCAVStatus.PROTECTION_STATUS".equalsIgnoreCase(columnAlias) || "ResMCTPFirewallStatus.PROTECTION_STATUS".equalsIgnoreCase(columnAlias)) {
                // On and off each match a pair of STATUS constants. Not-installed pairs a null
                // STATUS with a PatchClientScanStatus check. The operator code of each piece
                // switches on whether the comparator is "not equal".
                Criteria onCriteria = new Criteria(new Column(tableName,"STATUS"),new Long[] {MisconfigurationConstants.AV_ENABLED_NOT_UPTODATE,MisconfigurationConstants.AV_ENABLED_UPTODATE},comparator.equalsIgnoreCase("not equal")?9:8);
                Criteria offCriteria = new Criteria(new Column(tableName,"STATUS"),new Long[] {MisconfigurationConstants.AV_DISABLED_NOT_UPTODATE,MisconfigurationConstants.AV_DISABLED_UPTODATE},comparator.equalsIgnoreCase("not equal")?9:8);
                Criteria notInstalCriteria = new Criteria(new Column(tableName,"STATUS"),null,comparator.equalsIgnoreCase("not equal")?1:0);
                Criteria patchStatusCriteria = new Criteria(new Column("PatchClientScanStatus","SCAN_STATUS_ID"), Integer.valueOf(228), comparator.equalsIgnoreCase("not equal")?1:0);
                // Not-installed is an and of its two checks for other comparators, and an or under
                // "not equal".
                notInstalCriteria = comparator.equalsIgnoreCase("not equal") ? notInstalCriteria.or(patchStatusCriteria) : notInstalCriteria.and(patchStatusCriteria);
                // Only one to three search values are handled, and a larger list leaves criteria
                // null. Values are matched here as whole list elements, not as substrings of a
                // joined string.
                if (searchValue != null && !searchValue.isEmpty()  &&  searchValue.size()<=3)
                {
                    if (searchValue.contains("0"))
                    {
                        criteria = offCriteria;
                    }
                    if (searchValue.contains("1"))
                    {
                        // The first selected option seeds criteria, and each later one joins with
                        // or, or with and under "not equal". For ["0","1"] with another comparator
                        // this gives offCriteria or onCriteria, while under "not equal" both
                        // pieces must hold.
                        criteria = criteria == null ? onCriteria : comparator.equalsIgnoreCase("not equal") ? criteria.and(onCriteria) : criteria.or(onCriteria);
                    }
                    if (searchValue.contains("2"))
                    {
                        criteria = criteria == null ? notInstalCriteria : comparator.equalsIgnoreCase("not equal") ? criteria.and(notInstalCriteria) : criteria.or(notInstalCriteria);
                    }
                    // Under "not equal", rows with no STATUS are kept in addition to the negated
                    // conditions, except not-installed rows when that option is selected.
                    if(comparator.equalsIgnoreCase("not equal")){
                        criteria = criteria.or(searchValue.contains("2") ? new Criteria(new Column(tableName, "STATUS"), null, QueryConstants.EQUAL).and(new Criteria(new Column("PatchClientScanStatus","SCAN_STATUS_ID"), Integer.valueOf(228), QueryConstants.NOT_EQUAL)) : new Criteria(new Column(tableName, "STATUS"), null, QueryConstants.EQUAL));
                    }
                }
            }
            else if ("ResMCAVStatus.UPDATE_STATUS".equalsIgnoreCase(columnAlias) || "ResMCTPFirewallStatus.UPDATE_STATUS".equalsIgnoreCase(columnAlias)) {
                // Here "0" selects onCriteria, which holds the two NOT_UPTODATE constants, and "1"
                // selects offCriteria, which holds the two UPTODATE constants. Each pair mixes an
                // enabled and a disabled state.
                Criteria onCriteria = new Criteria(new Column(tableName,"STATUS"),new Long[] {MisconfigurationConstants.AV_DISABLED_NOT_UPTODATE,MisconfigurationConstants.AV_ENABLED_NOT_UPTODATE},comparator.equalsIgnoreCase("not equal")?9:8);
                Criteria offCriteria = new Criteria(new Column(tableName,"STATUS"),new Long[] {MisconfigurationConstants.AV_DISABLED_UPTODATE,MisconfigurationConstants.AV_ENABLED_UPTODATE},comparator.equalsIgnoreCase("not equal")?9:8);
                // One or two values are handled, and any other size leaves criteria null. Options
                // combine as in the protection branch, with or normally and and under "not equal",
                // and a null STATUS is then added for "not equal".
                if(searchValue != null && !searchValue.isEmpty()  &&  searchValue.size()<=2)
                {
                    if (searchValue.contains("0"))
                    {
                        criteria = onCriteria;
                    }
                    if (searchValue.contains("1"))
                    {
                        criteria = criteria == null ? offCriteria : comparator.equalsIgnoreCase("not equal") ? criteria.and(offCriteria) : criteria.or(offCriteria);
                    }
                    if(comparator.equalsIgnoreCase("not equal")){
                        criteria = criteria.or(new Criteria(new Column(tableName, "STATUS"), null, QueryConstants.EQUAL));
                    }
                }
            }
            else if("ResMCFirewallStatus.PROTECTION_STATUS".equalsIgnoreCase(columnAlias)){

                // The three profile status columns are all read through the "subQuery" table
                // alias, which the status comparisons below share.
                Column column1= new Column("subQuery","subQuery.DOMAIN_PROFILE_STATUS","DOMAIN_PROFILE_STATUS");
                Column column2 = new Column("subQuery","subQuery.PRIVATE_PROFILE_STATUS","PRIVATE_PROFILE_STATUS");
                Column column3 = new Column("subQuery","subQuery.PUBLIC_PROFILE_STATUS","PUBLIC_PROFILE_STATUS");

                // Disabled means any profile equals 0. Under "not equal" it becomes every profile
                // differing from 0, the logical negation of that.
                Criteria disabledCriteria = comparator.equalsIgnoreCase("not equal") ? new Criteria(column1,0,QueryConstants.NOT_EQUAL).and(new Criteria(column2,0,QueryConstants.NOT_EQUAL)).and(new Criteria(column3,0,QueryConstants.NOT_EQUAL)) : new Criteria(column1,0,QueryConstants.EQUAL).or(new Criteria(column2,0,QueryConstants.EQUAL)).or(new Criteria(column3,0,QueryConstants.EQUAL));
                // Enabled means every profile equals 1. Under "not equal" it becomes any profile
                // differing from 1.
                Criteria enabledCriteria = comparator.equalsIgnoreCase("not equal") ? new Criteria(column1,1,QueryConstants.NOT_EQUAL).or(new Criteria(column2,1,QueryConstants.NOT_EQUAL)).or(new Criteria(column3,1,QueryConstants.NOT_EQUAL)) : new Criteria(column1,1,QueryConstants.EQUAL).and(new Criteria(column2,1,QueryConstants.EQUAL)).and(new Criteria(column3,1,QueryConstants.EQUAL));
                // A profile with a null status counts as not scanned, and this piece is added only
                // under "not equal".
                Criteria notScannedCrit = new Criteria(column1, null, QueryConstants.EQUAL).or(new Criteria(column2, null, QueryConstants.EQUAL)).or(new Criteria(column3, null, QueryConstants.EQUAL));

                // One or two values are handled and combined like the status branches above. For
                // ["0"] with "not equal" the result is every profile != 0, or any profile null.
                if (searchValue != null && !searchValue.isEmpty() && searchValue.size()<=2){
                    if (searchValue.contains("0")) {
                        criteria = disabledCriteria;
                    }
                    if (searchValue.contains("1")) {
                        criteria = criteria == null ? enabledCriteria : comparator.equalsIgnoreCase("not equal") ? criteria.and(enabledCriteria) : criteria.or(enabledCriteria);
                    }
                    if(comparator.equalsIgnoreCase("not equal")){
                        criteria = criteria.or(notScannedCrit);
                    }
                }

            }
        }
        catch (Exception e){
            // The stack trace is printed, and whatever criteria held at that point, possibly null,
            // is returned.
            e.printStackTrace();
        }
        return criteria;
    }
}
