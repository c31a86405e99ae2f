/*
 * Builds the filter conditions for a patch view's chosen column in two forms: a query-builder
 * Criteria and a native SQL fragment. Both methods look up the column's details by its ID and
 * resolve an alias. They flatten the search values into one "$@$"-joined string, or into two
 * values for "between", and then branch on the alias. Each branch adds its own extras, such as
 * null matches, exclusions from a prior query, group-membership subqueries, or customer and
 * approval-setting checks. An alias with no branch yields null from the first method and an empty
 * string from the second.
 */
package com.adventnet.sym.server.patch.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchDBUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Holds no fields; every call works only from its DCViewFilterCriteria argument and the
 * thread-local customer info.
 */
public class AllSystemsViewFilterHandler implements DCViewFilterHandler {
    /**
     * Returns null when the column has no alias or no branch matches. Some branches write "equal"
     * or "like" back into the argument's comparator, so the caller's object changes.
     */
    @Override
    public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
        Criteria criteria = null;
        JSONObject columnDetails = new JSONObject();
        String value = null;
        String searchValue2 = null;
        // Read before the try and used only by the STATUS_ID branch, which is skipped when this is
        // "true".
        String summaryPage = CustomerInfoThreadLocal.getSummaryPage();
        try {
            String columnID = dcViewFilterCriteria.getColumnID().toString();
            if (columnID != null && columnID != "") {
                columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
            }
            String columnAlias = PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);
            // Without an alias the column is not handled here, so no criteria is added to the
            // view.
            if (columnAlias == null || columnAlias == "") {
                return null;
            }
            String dataType = columnDetails.get("dataType").toString();
            String tableName = columnDetails.get("tableName").toString();
            String columnName = columnDetails.get("columnName").toString();
            String comparator = dcViewFilterCriteria.getComparator();
            String customComaparator = dcViewFilterCriteria.getCustomComparator();
            List searchValue = dcViewFilterCriteria.getSearchValue();
            // For "between", the first two values are kept apart; get(1) throws with fewer than
            // two values, and the catch below then rethrows it. Other comparators join every
            // value with "$@$", e.g. ["a","b"] becomes "a$@$b".
            if (searchValue != null && !searchValue.isEmpty()) {
                value = (String) searchValue.get(0);
                if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
                    searchValue2 = (String) searchValue.get(1);
                }
                else {
                    value = (String) searchValue.stream().collect(Collectors.joining("$@$")); //Multi Selected values
                }
            }
            if ("CustomResource.NAME".equals(columnAlias)) {
                criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComaparator, value, searchValue2);
                // A negative name filter keeps rows whose name differs or is null. It then drops
                // every resource that the positive form of the same filter finds. For example,
                // "not equal" with "GroupA" keeps names other than GroupA and unnamed rows, minus
                // the IDs the query built from NAME equal "GroupA" returns.
                if ((comparator.equalsIgnoreCase("not equal") || comparator.equalsIgnoreCase("not like")) && criteria != null) {
                    criteria = criteria.or(new Criteria(Column.getColumn("CustomResource","NAME"),null,QueryConstants.EQUAL));
                    StringBuilder criteriaString = new StringBuilder();
                    if(comparator.equalsIgnoreCase("not equal")) {
                        // The comparator is flipped on the argument itself, and the next call
                        // reads it back from there.
                        dcViewFilterCriteria.setComparator("equal");
                    } else {
                        dcViewFilterCriteria.setComparator("like");
                    }
                    Criteria cgCrit = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, dcViewFilterCriteria.getComparator(), customComaparator, value, searchValue2);
                    SelectQuery query = PatchDBUtil.getInstance().getPatchViewFilterHandlerSQL(cgCrit, "CustomResource");
                    ArrayList resIDs = PatchFilterUtil.getInstance().getResIDForNotInCG(query);
                    // With no IDs found, the NOT_IN term is left out, and the OR criteria above
                    // stands alone.
                    if(resIDs.size()>0){
                        criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer","RESOURCE_ID"),resIDs.toArray(),QueryConstants.NOT_IN));
                    }

                }

            } else if ("PMResHealthStatus.HEALTH_STATUS".equals(columnAlias)) {
                criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComaparator, value, searchValue2);
                // contains is a substring test on the joined value, so "1$@$0" adds the null
                // match, and so does any value holding the digit 0.
                if (value!= null && value.contains("0")){
                    Criteria nullCrit= new Criteria(Column.getColumn(tableName, columnName),null,QueryConstants.EQUAL,false);
                    criteria = criteria.or(nullCrit);
                }
            } else if ("PatchClientScanStatus.SCAN_STATUS_ID".equals(columnAlias)) {
                criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComaparator, value, searchValue2);

                // Same pattern as the health-status branch: a selection containing "229" also
                // matches rows whose scan status is null.
                if (value!= null && value.contains("229")){
                    Criteria nullCrit= new Criteria(Column.getColumn(tableName, columnName),null,QueryConstants.EQUAL,false);
                    criteria = criteria.or(nullCrit);
                }
            }
            else if ("CustomGroupMemberRel_Alias.GROUP_RESOURCE_ID".equals(columnAlias)) {
                if (value != null) {
                    // Selected group IDs are widened to every associated group ID and rejoined
                    // with "$@$" before the criteria is built. With a null value this branch adds
                    // no criteria.
                    Set groupIdSet = PatchUtils.getAllAssociatedGroupId(value.split(Pattern.quote("$@$")));
                    ArrayList groupIdList = (ArrayList) groupIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                    value = (String) groupIdList.stream().collect(Collectors.joining("$@$"));
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "CustomGroupMemberRel", columnName, comparator, customComaparator, value, searchValue2);
                    SelectQuery custGrpFilterQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                    Column memberResourceColumn = Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID");
                    custGrpFilterQuery.addSelectColumn(memberResourceColumn);
                    custGrpFilterQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    custGrpFilterQuery.setCriteria(criteria);
                    ArrayList groupByColList = new ArrayList<>();
                    groupByColList.add(memberResourceColumn);
                    // Grouping by member ID makes each resource appear once in the subquery,
                    // however many matching groups it belongs to.
                    custGrpFilterQuery.setGroupByClause(new GroupByClause(groupByColList));
                    Column cgMemberDetail = new DerivedColumn("MEMBER_RESOURCE_ID", custGrpFilterQuery);
                    // The final filter keeps resources whose ID is among the members of the
                    // matched groups.
                    criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), cgMemberDetail, QueryConstants.IN);
                }
            } else if ("CustomResource_Alias.NAME".equals(columnAlias)) {
                // The name test runs against the Resource table, which the subquery below joins as
                // the group side.
                criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Resource", columnName, comparator, customComaparator, value, searchValue2);
                Boolean isNotComp = comparator.equalsIgnoreCase("not equal") || comparator.equalsIgnoreCase("not like");
                if(isNotComp && criteria != null){
                    if(comparator.equalsIgnoreCase("not equal")) {
                        dcViewFilterCriteria.setComparator("equal");
                    } else {
                        dcViewFilterCriteria.setComparator("like");
                    }
                    // For negative comparators the subquery is built with the positive form, so it
                    // lists members of groups that do match the name.
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, "Resource", columnName, dcViewFilterCriteria.getComparator(), customComaparator, value, searchValue2);
                }
                Boolean isEmptyCrit = comparator.equalsIgnoreCase("empty") || comparator.equalsIgnoreCase("not empty");

                SelectQuery custGrpFilterQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                Column memberResourceColumn = Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID");
                custGrpFilterQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                custGrpFilterQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                // For "empty" and "not empty" the subquery has no condition, so it lists every
                // member of any group.
                if (!isEmptyCrit) {
                    custGrpFilterQuery.setCriteria(criteria);
                }
                ArrayList groupByColList = new ArrayList<>();
                groupByColList.add(memberResourceColumn);
                custGrpFilterQuery.setGroupByClause(new GroupByClause(groupByColList));
                Column cgMemberDetail = new DerivedColumn("MEMBER_RESOURCE_ID", custGrpFilterQuery);
                // Operator code 9 is used for "empty" and for negated comparators; otherwise 8 is
                // used. For example, "not like" with "Lab" applies 9 to the members of groups
                // whose name is like "Lab".
                criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), cgMemberDetail, (comparator.equalsIgnoreCase("empty") || isNotComp) ? 9 : 8);
            }
            // This is a separate if, not part of the chain above. A null value gives no split
            // values, so the comparator alone builds the criteria.
            if ("CustomerPatchStatus.STATUS_ID".equals(columnAlias) && (summaryPage == null || !summaryPage.equals("true"))) {
                // A null value gives an empty array, so the length tests below fall through to the
                // generic call.
                String[] values = value == null ? new String[0] : value.split(Pattern.quote("$@$"));
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
                // With approval off, the array is remapped in place: "null" becomes "-1" first,
                // then "211" becomes "null". For example, ["211","null"] turns into ["null","-1"].
                if(!isManualApprovedEnabled && value != null){
                    for(int i=0;i<values.length;i++){
                        if(values[i].equals("null")){
                            values[i] = "-1";
                        }
                        if(values[i].equals("211")){
                            values[i] = "null";
                        }
                    }
                    value = String.join("$@$",values);
                }
                // A lone "null" after remapping, for example a lone "211" with approval off,
                // becomes a plain STATUS_ID IS NULL criteria.
                if(values.length == 1 && values[0].equals("null")){
                    criteria = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"),null,QueryConstants.EQUAL);
                }else if(values.length == 3){
                    // all three statuses selected: no criteria is added
                }else{
                    // Uses the remapped, rejoined value when approval is off.
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComaparator, value, searchValue2);
                }
            } else if ("CustomerPatchStatus.UPDATED_TIME".equals(columnAlias)) {
                // Only rows that have an update time can match, whatever the time filter says.
                Criteria notNullCriteria = new Criteria(Column.getColumn("CustomerPatchStatus","UPDATED_TIME"),null,QueryConstants.NOT_EQUAL);
                Criteria timeCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComaparator, value, searchValue2);
                // If the helper builds no time criteria, the not-null test is the whole filter.
                if (timeCriteria != null) {
                    criteria = timeCriteria.and(notNullCriteria);
                } else {
                    criteria =notNullCriteria;
                }
            }

        } catch (Exception e) {
            // Exceptions are logged and rethrown, so a filter is never dropped silently.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return criteria;
    }

    /**
     * Returns a SQL text fragment, or "" for an unknown alias. On an exception it logs and returns
     * whatever was appended before the failure.
     */
    @Override
    public String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
        StringBuilder criteria = new StringBuilder();
        JSONObject columnDetails = new JSONObject();
        String value = null;
        String searchValue2 = null;
        try {
            String columnID = dcViewFilterCriteria.getColumnID().toString();
            if (columnID != null && columnID != "") {
                columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
            }
            String columnAlias = PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);
            if (columnAlias == null || columnAlias == "") {
                return "";
            }
            String dataType = columnDetails.get("dataType").toString();
            String tableName = columnDetails.get("tableName").toString();
            String columnName = columnDetails.get("columnName").toString();
            String comparator = dcViewFilterCriteria.getComparator();
            String customComaparator = dcViewFilterCriteria.getCustomComparator();
            List searchValue = dcViewFilterCriteria.getSearchValue();
            if (searchValue != null && !searchValue.isEmpty()) {
                value = (String) searchValue.get(0);
                if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
                    searchValue2 = (String) searchValue.get(1);
                }
                else {
                    value = (String) searchValue.stream().collect(Collectors.joining("$@$")); //Multi Selected values
                }
            }
            if ("PatchClientScanStatus.SCAN_STATUS_ID".equals(columnAlias)) {
                criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName,columnName,dataType,dcViewFilterCriteria));
                if (value!= null && value.contains("229")){
                    // The null test is appended after the helper's text as-is, with no extra
                    // parentheses.
                    criteria.append(" OR PatchClientScanStatus.SCAN_STATUS_ID IS NULL");
                }
            }
            else if ("Product.NAME".equals(columnAlias)) {
                criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName,columnName,dataType,dcViewFilterCriteria));
                // Product-name filters only match rows where AFFECTEDSTATUS is 1.
                criteria.append(" AND PatchApplicableDetails.AFFECTEDSTATUS=1");
            }

            else if ("CustomerPatchStatus.STATUS_ID".equals(columnAlias)) {
                Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                if(custId==null){
                    // With no customer ID in context, customer 1 is used for both the setting
                    // lookup and the SQL.
                    custId = 1l;
                }
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
                // With approval off, the filter becomes a constant: always true if the selection
                // contains "211", otherwise always false. A null value throws here, and the catch
                // returns "".
                if(!isManualApprovedEnabled){
                    if(value.contains("211")){
                        return "(1=1)";
                    }else{
                        return "(1=2)";
                    }
                }
                // contains("null") is a substring test, so any selection holding "null" skips the
                // helper path.
                if(!value.contains("null")){
                    criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName,columnName,dataType,dcViewFilterCriteria));
                    String custIDCrit = " AND CustomerPatchStatus.CUSTOMER_ID=" + String.valueOf(custId);
                    criteria.append(custIDCrit);
                }else if(Arrays.asList(value.split(Pattern.quote("$@$"))).contains("211")){
                    criteria.append("(1=1)");
                }else{
                    // For example, "null$@$5" gives rows with no status, or rows with a status
                    // other than 211 for this customer; the 5 itself is not tested.
                    criteria.append(" (CustomerPatchStatus.STATUS_ID IS NULL OR (CustomerPatchStatus.STATUS_ID!=211 AND CustomerPatchStatus.CUSTOMER_ID=" + String.valueOf(custId) + "))");
                }
            }
            else if ("CustomerPatchStatus.UPDATED_TIME".equals(columnAlias)) {
                Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                if(custId==null){
                    custId = 1l;
                }
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
                if(!isManualApprovedEnabled){
                    // Without approval, no row can match an approval-date filter.
                    return "(1=2)";
                }
                // approval date may be null, so only rows with a set date are matched
                criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName,columnName,dataType,dcViewFilterCriteria));
                criteria.append(" AND CustomerPatchStatus.UPDATED_TIME IS NOT NULL");

                // Limits the status rows to the current customer, or to customer 1 when none is
                // set.
                String custIDCrit = " AND CustomerPatchStatus.CUSTOMER_ID=" + String.valueOf(custId);
                criteria.append(custIDCrit);
            }
            else if ("OSPlatformType.OS_PLATFORM_ID".equals(columnAlias)) {
                criteria.append(PatchFilterUtil.getInstance().getCriteriaForNativeQuery(tableName,columnName,dataType,dcViewFilterCriteria));
                // Computers are limited to OS platform values 1, 2 or 3 in addition to the
                // selected platform.
                criteria.append(" AND (Computer.OS_PLATFORM=1 or Computer.OS_PLATFORM=2 or Computer.OS_PLATFORM=3) ");

            }


        } catch (Exception e) {
            // The exception is only printed, so the method still returns the text built so far.
            e.printStackTrace();
        }
        return criteria.toString();
    }

}
