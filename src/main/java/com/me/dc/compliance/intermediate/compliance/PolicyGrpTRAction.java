/*
 * Builds the database queries behind several compliance policy-group list views, choosing joins,
 * counts and filters from the view's unique id and from request parameters. getSelectQuery adds a
 * per-custom-group member count for one view, setCriteria attaches view-specific derived count
 * tables and the WHERE criteria, and setSortColumn supplies default ordering keyed on the aliases
 * those two methods join. The sort defaults therefore depend on the derived-table names and column
 * aliases built earlier, so renaming an alias in one method means renaming it in the others. Each
 * view name selects exactly one branch in each method.
 */
package com.me.dc.compliance.intermediate.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PolicyGrpTRAction extends DCViewRetrieverAction{
    private static String sourceClass = PolicyGrpTRAction.class.getName();
    /**
     * Shared by every log call in this class through SyMLogger, together with sourceClass as the
     * reported class name.
     */
    private static Logger logger      = Logger.getLogger("WebClientLogger");
    
    @Override
    public SelectQuery getSelectQuery(final Object customViewId, final ViewContext viewCtx) throws Exception {
        final SelectQuery query=super.getSelectQuery(customViewId, viewCtx);
        // Matched case-sensitively here, while setCriteria compares view names with
        // equalsIgnoreCase.
        if (viewCtx.getUniqueId().equals("PolicyGroupCGView")){
            // Subquery counts members per custom group: CustomGroup is inner-joined to its member
            // rows, and grouping by RESOURCE_ID yields one count per group, e.g. group 301 with 4
            // member rows gives ComputerCount 4.
            SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("CustomGroup"));
            // Inner join means a custom group with no member rows produces no row in this subquery
            // at all.
            subQuery1.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, Join.INNER_JOIN));
            final Column countCol = new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID").count();
            countCol.setColumnAlias("ComputerCount");
            subQuery1.addSelectColumn(countCol);
            final Column cgCol = Column.getColumn("CustomGroup", "RESOURCE_ID");
            subQuery1.addSelectColumn(cgCol);
            final List list = new ArrayList();
            list.add(cgCol);
            final GroupByClause groupBy = new GroupByClause(list);
            subQuery1.setGroupByClause(groupBy);
            // The alias SysCountSubQuery is what setSortColumn uses to sort PolicyGroupCGView by
            // ComputerCount.
            final DerivedTable derivedTable = new DerivedTable("SysCountSubQuery", subQuery1);
            // Left join keeps policy custom groups that have no members; their ComputerCount comes
            // back as null rather than 0.
            query.addJoin(new Join(Table.getTable("PoliciesCustomGroup"), derivedTable, new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
            final Column compCountCol = Column.getColumn("SysCountSubQuery", "ComputerCount","ComputerCount");
            query.addSelectColumn(compCountCol);  
        }
        return query;
    }
    
    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {
        final String sourceMethod = "setCriteria";
        final HttpServletRequest request = viewCtx.getRequest();
        final String viewName = viewCtx.getUniqueId();
        // Stays null for any view that sets no filter (PoliciesCustomGroupView, or
        // DefaultPolicyGroupsView without a platform) and for unrecognised view names.
        Criteria criteria = null;
        String groupResourceId = request.getParameter("groupResourceId");
        String category = request.getParameter("categoryFilter");
        String policyGrpId = request.getParameter("policyGrpId");
        final String complianceFilter = request.getParameter("complianceFilter");
        final String platform = request.getParameter("platform");
        
        SyMLogger.info(logger, sourceClass, sourceMethod, "Entering the setCriteria method for the viewName:" +  viewName);
        try {
            // Login id and role flags are read once up front; loginID feeds the scope checks and
            // the RBCA rewrite, and the two flags decide the sharing criteria near the end.
            final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            final boolean isAdmin = DMUserHandler.isUserInAdminRole(loginID);
            final boolean isAllManagedRole = DMUserHandler.isUserManagingAllComputers(loginID);
            
            // Lists the customer's policy groups with, for each one, the number of custom groups
            // it is associated with.
            if (viewName.equalsIgnoreCase("PolicyGroupsView")) {
                final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                criteria = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                // A category of "all" or an absent parameter skips the type filter; any other
                // value must parse as an integer or Integer.valueOf throws and the catch below
                // rethrows it.
                if(category != null && !category.equals("all")) {
                criteria = criteria.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_TYPE"), Integer.valueOf(category), QueryConstants.EQUAL));
                }
                // Counts associated custom groups per policy group for the same customer, e.g.
                // policy group 7 linked to 3 custom groups gives AssociatedGrps 3.
                SelectQuery associatedGrpsQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
                Column policyGrpIdCol = Column.getColumn("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID");
                Column associatedGrpCol = Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID");
                Column associatedGrpCountCol = associatedGrpCol.count();
                associatedGrpCountCol.setColumnAlias("AssociatedGrps");
                associatedGrpsQuery.addSelectColumn(policyGrpIdCol);
                associatedGrpsQuery.addSelectColumn(associatedGrpCountCol);
                associatedGrpsQuery.setCriteria(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                final List list1 = new ArrayList();
                list1.add(policyGrpIdCol);
                final GroupByClause groupBy1 = new GroupByClause(list1);
                associatedGrpsQuery.setGroupByClause(groupBy1);
                DerivedTable dtab1 = new DerivedTable("AssociatedCGCountSubQuery", associatedGrpsQuery);
                // Left join so policy groups with no associations still appear, with a null
                // AssociatedGrps.
                selectQuery.addJoin(new Join(Table.getTable("CustomPolicyGrpDetails"), dtab1, new String[] { "POLICY_GRP_ID" }, new String[] { "POLICY_GRP_ID" }, Join.LEFT_JOIN));
                Column policyGrpAssociatedCountCol = Column.getColumn("AssociatedCGCountSubQuery", "AssociatedGrps", "AssociatedGrps");
                selectQuery.addSelectColumn(policyGrpAssociatedCountCol);
                // Platform filtering is skipped when the parameter is null, "0" or "undefined"
                // (case-insensitive); otherwise the raw string is compared to OS_PLATFORM_ID.
                if(platform != null && !platform.equalsIgnoreCase("0") && !platform.equalsIgnoreCase("undefined")) {
                    Criteria platformCriteria = new Criteria(Column.getColumn("OSPlatformType","OS_PLATFORM_ID"), platform, QueryConstants.EQUAL);
                    if(criteria != null){
                        criteria = criteria.and(platformCriteria);
                    }else{
                        criteria = platformCriteria;
                    }                    
                }               
            }
            else if (viewName.equalsIgnoreCase("PoliciesGrpResView")) {
                VulUtil.isCGInScope(Long.valueOf(groupResourceId), loginID);
                // The join condition ties each resource to its percentage row for the same
                // collection as its scan status row, so a resource's percentage is taken from the
                // matching scan.
                Criteria joinCrit = new Criteria(Column.getColumn("Resource","RESOURCE_ID"), Column.getColumn("ResToCGCompliancePercentage","RESOURCE_ID"), QueryConstants.EQUAL);
                joinCrit = joinCrit.and(new Criteria(Column.getColumn("ComplianceClientScanStatus", "COLLECTION_ID"), Column.getColumn("ResToCGCompliancePercentage", "COLLECTION_ID"), QueryConstants.EQUAL));
                // Left join keeps resources that have no percentage row; their Percentage column
                // is null.
                selectQuery.addJoin(new Join("Resource", "ResToCGCompliancePercentage", joinCrit, Join.LEFT_JOIN));
                Column percentageColumn = Column.getColumn("ResToCGCompliancePercentage","Percentage","ResToCGCompliancePercentage.Percentage");
                selectQuery.addSelectColumn(percentageColumn);
                // The group's collection id limits scan status rows to that collection; when the
                // lookup has no COLLECTION_ID no scan-status filter is added here.
                Long collectionId = (Long) ComplianceUtil.getPoliciesCGDetails(Long.valueOf(groupResourceId)).get("COLLECTION_ID");
                if(collectionId != null){
                    criteria = new Criteria(Column.getColumn("ComplianceClientScanStatus", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                }
                // TotalPolicies: distinct profile count across all policy groups linked to this
                // custom group, per collection and policy-group platform. Distinct matters when
                // groups overlap, e.g. two Windows policy groups holding profiles {A,B} and {B,C}
                // give 3, not 4.
                SelectQuery policiesSubQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
                policiesSubQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpDetails", new String[] {"POLICY_GRP_ID"}, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
                policiesSubQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpToProfiles", new String[] {"POLICY_GRP_ID"}, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
                policiesSubQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "PoliciesCustomGroup", new String[] {"GROUP_RESOURCE_ID"}, new String[] { "GROUP_RESOURCE_ID" }, Join.INNER_JOIN));
                policiesSubQuery.setCriteria(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"), Long.valueOf(groupResourceId), QueryConstants.EQUAL));
                Column collnCol = Column.getColumn("PoliciesCustomGroup", "COLLECTION_ID");
                Column platformCol = Column.getColumn("CustomPolicyGrpDetails", "PLATFORM_ID");
                Column totalProfileCol = Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID").distinct().count();
                totalProfileCol.setColumnAlias("TotalPolicies");
                policiesSubQuery.addSelectColumn(collnCol);
                policiesSubQuery.addSelectColumn(platformCol);
                policiesSubQuery.addSelectColumn(totalProfileCol);
                final List list = new ArrayList();
                list.add(collnCol);
                list.add(platformCol);
                final GroupByClause groupBy = new GroupByClause(list);
                policiesSubQuery.setGroupByClause(groupBy);
                final DerivedTable policiesTab = new DerivedTable("PoliciesSubQuery", policiesSubQuery);
                // Joined on OSPlatformType so each row picks up the total for its own OS platform;
                // platforms with no linked policy group get null.
                selectQuery.addJoin(new Join(Table.getTable("OSPlatformType"), policiesTab, new String[] {"OS_PLATFORM_ID"}, new String[] { "PLATFORM_ID" }, Join.LEFT_JOIN));
                Column policiesCol = Column.getColumn("PoliciesSubQuery", "TotalPolicies", "TotalPolicies");
                selectQuery.addSelectColumn(policiesCol);
                // ScannedPolicies: per resource, collection and OS platform, the distinct profiles
                // of this group's policy groups that have a result row for the same collection,
                // profile id and type.
                SelectQuery scannedPoliciesSubQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
                scannedPoliciesSubQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpDetails", new String[] {"POLICY_GRP_ID"}, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
                scannedPoliciesSubQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "PoliciesCustomGroup", new String[] {"GROUP_RESOURCE_ID" }, new String[] {"GROUP_RESOURCE_ID" }, Join.INNER_JOIN));
                scannedPoliciesSubQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpToProfiles", new String[] {"POLICY_GRP_ID"}, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
                Criteria collnJoinCrit = new Criteria(Column.getColumn("PoliciesCustomGroup", "COLLECTION_ID"), Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), QueryConstants.EQUAL);
                collnJoinCrit = collnJoinCrit.and(new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID"), Column.getColumn("ResultsSummaryTable", "PROFILE_ID"), QueryConstants.EQUAL));
                collnJoinCrit = collnJoinCrit.and(new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_TYPE"), Column.getColumn("ResultsSummaryTable", "POLICY_TYPE"), QueryConstants.EQUAL));
                // This join condition is reused by the not-applicable subquery below, so changing
                // it changes both counts.
                scannedPoliciesSubQuery.addJoin(new Join("CustomPolicyGrpToProfiles", "ResultsSummaryTable", collnJoinCrit, Join.INNER_JOIN));
                scannedPoliciesSubQuery.addJoin(new Join("ResultsSummaryTable","Computer", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
                // Requiring the policy group's PLATFORM_ID to equal the computer's OS_PLATFORM
                // counts only profiles meant for that computer's platform.
                scannedPoliciesSubQuery.setCriteria(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel","GROUP_RESOURCE_ID"), Long.valueOf(groupResourceId), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomPolicyGrpDetails","PLATFORM_ID"), Column.getColumn("Computer","OS_PLATFORM"), QueryConstants.EQUAL)));
                Column resCol = Column.getColumn("ResultsSummaryTable", "RESOURCE_ID");
                Column resPlatformScan = Column.getColumn("Computer","OS_PLATFORM");
                Column collnResCol = Column.getColumn("ResultsSummaryTable","COLLECTION_ID");
                Column scannedProfileCol = Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID").distinct().count();
                scannedProfileCol.setColumnAlias("ScannedPolicies");
                scannedPoliciesSubQuery.addSelectColumn(resCol);
                scannedPoliciesSubQuery.addSelectColumn(resPlatformScan);
                scannedPoliciesSubQuery.addSelectColumn(collnResCol);
                scannedPoliciesSubQuery.addSelectColumn(scannedProfileCol);
                List list1 = new ArrayList();
                list1.add(resCol);
                list1.add(collnResCol);
                list1.add(resPlatformScan);
                GroupByClause groupBy1 = new GroupByClause(list1);
                scannedPoliciesSubQuery.setGroupByClause(groupBy1);
                DerivedTable scannedPoliciesTab = new DerivedTable("ScannedPoliciesSubQuery", scannedPoliciesSubQuery);
                // Joined per resource via ManagedComputer; a resource with no matching results has
                // null ScannedPolicies.
                selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), scannedPoliciesTab, new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
                Column scannedPoliciesCol = Column.getColumn("ScannedPoliciesSubQuery", "ScannedPolicies", "ScannedPolicies");
                selectQuery.addSelectColumn(scannedPoliciesCol);
                // SupersededPolicies: per resource, collection and platform, the distinct profiles
                // of this group whose superseding profile (SUPERCEDE_PROFILE_ID) has a result row
                // in the group's collection with POLICY_TYPE 1.
                SelectQuery supersededPoliciesSubQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel")); 
                supersededPoliciesSubQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpDetails", new String[] {"POLICY_GRP_ID"}, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
                supersededPoliciesSubQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "PoliciesCustomGroup", new String[] {"GROUP_RESOURCE_ID" }, new String[] {"GROUP_RESOURCE_ID" }, Join.INNER_JOIN));
                supersededPoliciesSubQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpToProfiles", new String[] {"POLICY_GRP_ID"}, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
                supersededPoliciesSubQuery.addJoin(new Join("CustomPolicyGrpToProfiles", "ProfileSupersede", new String[] {"PROFILE_ID" }, new String[] {"PROFILE_ID"}, Join.INNER_JOIN));
                Criteria collnJoinCrit1 = new Criteria(Column.getColumn("PoliciesCustomGroup", "COLLECTION_ID"), Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), QueryConstants.EQUAL);
                collnJoinCrit1 = collnJoinCrit1.and(new Criteria(Column.getColumn("ProfileSupersede","SUPERCEDE_PROFILE_ID"),Column.getColumn("ResultsSummaryTable","PROFILE_ID") , QueryConstants.EQUAL));
                // The result row is matched through ProfileSupersede rather than the group's own
                // profile, so the count reflects results recorded against the superseding profile.
                supersededPoliciesSubQuery.addJoin(new Join("ProfileSupersede","ResultsSummaryTable",collnJoinCrit1,Join.INNER_JOIN));
                supersededPoliciesSubQuery.setCriteria(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel","GROUP_RESOURCE_ID"), Long.valueOf(groupResourceId), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ResultsSummaryTable","POLICY_TYPE"),Integer.valueOf(1), QueryConstants.EQUAL)));
                Column supercedeResCol = Column.getColumn("ResultsSummaryTable", "RESOURCE_ID");
                Column platformCol1 = Column.getColumn("CustomPolicyGrpDetails", "PLATFORM_ID");
                Column supercedeResCollnCol = Column.getColumn("ResultsSummaryTable","COLLECTION_ID");
                Column supersedeProfileCol = Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID").distinct().count();
                supersedeProfileCol.setColumnAlias("SupersededPolicies");
                supersededPoliciesSubQuery.addSelectColumn(supercedeResCol);
                supersededPoliciesSubQuery.addSelectColumn(supercedeResCollnCol);
                supersededPoliciesSubQuery.addSelectColumn(supersedeProfileCol);
                supersededPoliciesSubQuery.addSelectColumn(platformCol1);
                List list2 = new ArrayList();
                list2.add(supercedeResCol);
                list2.add(supercedeResCollnCol);
                list2.add(platformCol1);
                GroupByClause groupBy2 = new GroupByClause(list2);
                supersededPoliciesSubQuery.setGroupByClause(groupBy2);
                DerivedTable supersedePoliciesTab = new DerivedTable("SupersededPoliciesSubQuery", supersededPoliciesSubQuery);
                // Joined by platform like TotalPolicies, so each row gets the count for its OS
                // platform.
                selectQuery.addJoin(new Join(Table.getTable("OSPlatformType"), supersedePoliciesTab, new String[] {"OS_PLATFORM_ID"}, new String[] { "PLATFORM_ID" }, Join.LEFT_JOIN));
                Column supersededPoliciesCol = Column.getColumn("SupersededPoliciesSubQuery", "SupersededPolicies", "SupersededPolicies");
                selectQuery.addSelectColumn(supersededPoliciesCol);
                // NotApplicablePolicyCount: distinct profiles per resource and collection whose
                // result row for the group's collection has RULES_TOTAL equal to -1.
                SelectQuery applicablePolicyCountSubQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
                applicablePolicyCountSubQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpDetails", new String[] {"POLICY_GRP_ID"}, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
                applicablePolicyCountSubQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "PoliciesCustomGroup", new String[] {"GROUP_RESOURCE_ID" }, new String[] {"GROUP_RESOURCE_ID" }, Join.INNER_JOIN));
                applicablePolicyCountSubQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpToProfiles", new String[] {"POLICY_GRP_ID"}, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
                applicablePolicyCountSubQuery.addJoin(new Join("CustomPolicyGrpToProfiles", "ResultsSummaryTable", collnJoinCrit, Join.INNER_JOIN));
                applicablePolicyCountSubQuery.setCriteria(new Criteria(Column.getColumn("ResultsSummaryTable","COLLECTION_ID"),collectionId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ResultsSummaryTable","RULES_TOTAL"), Integer.valueOf(-1), QueryConstants.EQUAL)));
                Column appPolicyResCol = Column.getColumn("ResultsSummaryTable", "RESOURCE_ID");
                Column appPolicyCollCol = Column.getColumn("ResultsSummaryTable", "COLLECTION_ID");
                Column appPolicyCount = Column.getColumn("ResultsSummaryTable", "PROFILE_ID").distinct().count();
                appPolicyCount.setColumnAlias("NotApplicablePolicyCount");
                applicablePolicyCountSubQuery.addSelectColumn(appPolicyResCol);
                applicablePolicyCountSubQuery.addSelectColumn(appPolicyCollCol);
                applicablePolicyCountSubQuery.addSelectColumn(appPolicyCount);
                List list3 = new ArrayList();
                list3.add(appPolicyResCol);
                list3.add(appPolicyCollCol);
                GroupByClause groupBy3 = new GroupByClause(list3);
                applicablePolicyCountSubQuery.setGroupByClause(groupBy3);
                DerivedTable applicablePolicyCountTab = new DerivedTable("ApplicablePolicyCountSubQuery", applicablePolicyCountSubQuery);
                // Joined per resource through ManagedComputer, like the scanned count.
                selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), applicablePolicyCountTab, new String[] {"RESOURCE_ID"}, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
                Column applicablePolicyCount = Column.getColumn("ApplicablePolicyCountSubQuery", "NotApplicablePolicyCount", "NotApplicablePolicyCount");
                selectQuery.addSelectColumn(applicablePolicyCount);  
                // Collects the distinct platforms of the policy groups linked to this custom
                // group; the set removes repeats, e.g. three policy groups on platforms 1, 1 and 3
                // leave {1, 3}.
                HashSet<Integer> platforms = new HashSet<Integer>();
                final SelectQuery policyQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
                policyQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "PLATFORM_ID"));
                policyQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"));
                policyQuery.addJoin(new Join("CustomPolicyGrpDetails", "PolicyGrpToCustomGrpRel", new String[] { "POLICY_GRP_ID" }, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
                policyQuery.addSelectColumn(Column.getColumn("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID"));
                final Criteria cgcriteria = new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"), Long.parseLong(groupResourceId), QueryConstants.EQUAL);
                policyQuery.setCriteria(cgcriteria);
                // Read directly through persistence, separately from the view query, to learn
                // which platforms the result rows may show.
                final DataObject dataObject = SyMUtil.getPersistence().get(policyQuery);
                if (!dataObject.isEmpty()) {
                    final Iterator iterator = dataObject.getRows("CustomPolicyGrpDetails");
                    while (iterator.hasNext()) {
                        final Row row = (Row) iterator.next();
                        Integer osCol = (Integer) row.get("PLATFORM_ID");
                        platforms.add(osCol);
                    }
                }
                // For any category other than 10, resources are restricted to members of this
                // group and of the ids returned by getAllAssociatedGroupId; for category 10 no
                // member join is added here.
                int groupCategory = CustomGroupingHandler.getCustomGroupCategory(Long.valueOf(groupResourceId));
                if(groupCategory != 10){
                    Join cgMemberJoin = new Join("Resource","CustomGroupMemberRel",new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, Join.INNER_JOIN);
                    selectQuery.addJoin(cgMemberJoin);
                    selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));

                    Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"), PatchUtils.getAllAssociatedGroupId(groupResourceId).toArray(), QueryConstants.IN);

                    if(criteria != null){
                        criteria = criteria.and(cgCriteria);
                    }else{
                        criteria = cgCriteria;
                    }
                }

                // Only platforms used by this group's policy groups stay in the result, ANDed with
                // whatever criteria exists so far.
                Integer[] platforms1 = new Integer[platforms.size()];
                platforms.toArray(platforms1);
                Criteria platformcriteria = new Criteria(Column.getColumn("OSPlatformType", "OS_PLATFORM_ID"), platforms1, QueryConstants.IN);
                if (criteria != null) {
                    criteria = criteria.and(platformcriteria);
                }
                else {
                    criteria = platformcriteria;
                }

                // Buckets the compliance percentage into half-open ranges: VULNERABLE 0–10,
                // DECREASED_COMPLIANCE 10–50, INCREASED_COMPLIANCE 50–90, SECURE 90 and above,
                // DECREASED_AND_VULNERABLE 0–50. For example a resource at 45 matches
                // DECREASED_COMPLIANCE and DECREASED_AND_VULNERABLE only.
                if(complianceFilter != null){
                    Criteria compfiltercrit = null;
                    if(complianceFilter.contentEquals("VULNERABLE")){
                       compfiltercrit = new Criteria(Column.getColumn("ResToCGCompliancePercentage","Percentage"), Integer.valueOf(10), QueryConstants.LESS_THAN);
                       compfiltercrit = compfiltercrit.and(new Criteria(Column.getColumn("ResToCGCompliancePercentage","Percentage"), Integer.valueOf(0), QueryConstants.GREATER_EQUAL));
                    }
                    else if(complianceFilter.contentEquals("DECREASED_COMPLIANCE")){
                        compfiltercrit = new Criteria(Column.getColumn("ResToCGCompliancePercentage","Percentage"), Integer.valueOf(10), QueryConstants.GREATER_EQUAL);
                        compfiltercrit = compfiltercrit.and(new Criteria(Column.getColumn("ResToCGCompliancePercentage","Percentage"), Integer.valueOf(50), QueryConstants.LESS_THAN));
                    }
                    else if(complianceFilter.contentEquals("INCREASED_COMPLIANCE")){
                        compfiltercrit = new Criteria(Column.getColumn("ResToCGCompliancePercentage","Percentage"), Integer.valueOf(50), QueryConstants.GREATER_EQUAL);
                        compfiltercrit = compfiltercrit.and(new Criteria(Column.getColumn("ResToCGCompliancePercentage","Percentage"), Integer.valueOf(90), QueryConstants.LESS_THAN));
                    }
                    else if(complianceFilter.contentEquals("SECURE")){
                        compfiltercrit = new Criteria(Column.getColumn("ResToCGCompliancePercentage","Percentage"), Integer.valueOf(90), QueryConstants.GREATER_EQUAL);
                    }
                    else if(complianceFilter.contentEquals("DECREASED_AND_VULNERABLE")){
                        compfiltercrit = new Criteria(Column.getColumn("ResToCGCompliancePercentage","Percentage"), Integer.valueOf(50), QueryConstants.LESS_THAN);
                        compfiltercrit = compfiltercrit.and(new Criteria(Column.getColumn("ResToCGCompliancePercentage","Percentage"), Integer.valueOf(0), QueryConstants.GREATER_EQUAL));
                    }
                    if(criteria != null){
                        criteria = criteria.and(compfiltercrit);
                    }else{
                        criteria = compfiltercrit;
                    }
                }
                // Maps the platform name to OS platform ids: "windows" to 1, "mac" to 2, "linux"
                // to 3, and any other non-null value to all three.
                if(platform != null){
                    int[] platformids = {1,2,3};
                    if(platform.equalsIgnoreCase("windows")){
                        platformids = new int[]{1};
                    }
                    if(platform.equalsIgnoreCase("linux")){
                        platformids = new int[]{3};
                    }
                    else if(platform.equalsIgnoreCase("mac")){
                        platformids = new int[]{2};
                    }
                    Criteria platformCrit = new Criteria(Column.getColumn("OSPlatformType", "OS_PLATFORM_ID"), platformids, QueryConstants.IN);
                    if(criteria != null){
                        criteria = criteria.and(platformCrit);
                    }else{
                        criteria = platformCrit;
                    }
                }
                // The extra joins can repeat a resource row; DISTINCT folds identical rows into
                // one.
                selectQuery.setDistinct(true);
            }
            else if (viewName.equalsIgnoreCase("PolicyGroupCGView")){
                // Restricts the group list to one policy group, comparing the raw policyGrpId
                // string to the column.
                criteria = new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID"), policyGrpId, QueryConstants.EQUAL);
            }
            else if (viewName.equalsIgnoreCase("PoliciesCustomGroupView")){
                // Reuses the alias AssociatedCGCountSubQuery but groups by custom group, counting
                // policy groups per group; only one branch runs per call, so the name does not
                // clash with PolicyGroupsView.
                SelectQuery associatedGrpsQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
                Column policyGrpIdCol = Column.getColumn("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID");
                Column associatedGrpCol = Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID");
                Column policyGrpCountCol = policyGrpIdCol.count();
                policyGrpCountCol.setColumnAlias("PolicyGrpCount");
                associatedGrpsQuery.addSelectColumn(associatedGrpCol);
                associatedGrpsQuery.addSelectColumn(policyGrpCountCol);
                final List list = new ArrayList();
                list.add(associatedGrpCol);
                final GroupByClause groupBy = new GroupByClause(list);
                associatedGrpsQuery.setGroupByClause(groupBy);
                DerivedTable dtab = new DerivedTable("AssociatedCGCountSubQuery", associatedGrpsQuery);
                selectQuery.addJoin(new Join(Table.getTable("PoliciesCustomGroup"), dtab, new String[] { "GROUP_RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, Join.LEFT_JOIN));
                Column policyGrpAssociatedCountCol = Column.getColumn("AssociatedCGCountSubQuery", "PolicyGrpCount", "PolicyGrpCount");
                selectQuery.addSelectColumn(policyGrpAssociatedCountCol);
                
                // ScannedResCount: percentage rows per collection, e.g. a collection with 5 rows
                // gives 5.
                SelectQuery compliancePercentageQuery = new SelectQueryImpl(Table.getTable("ResToCGCompliancePercentage"));
                Column resIdCol = Column.getColumn("ResToCGCompliancePercentage", "RESOURCE_ID");
                Column collnIdCol = Column.getColumn("ResToCGCompliancePercentage", "COLLECTION_ID");
                Column resCountCol = resIdCol.count();
                resCountCol.setColumnAlias("ScannedResCount");
                compliancePercentageQuery.addSelectColumn(collnIdCol);
                compliancePercentageQuery.addSelectColumn(resCountCol);
                final List list1 = new ArrayList();
                list1.add(collnIdCol);
                final GroupByClause groupBy1 = new GroupByClause(list1);
                compliancePercentageQuery.setGroupByClause(groupBy1);
                DerivedTable dtab1 = new DerivedTable("ScannedResQuery", compliancePercentageQuery);
                // Both count tables join on COLLECTION_ID, so every custom group sharing a
                // collection shows the same counts.
                selectQuery.addJoin(new Join(Table.getTable("PoliciesCustomGroup"), dtab1, new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN));
                Column scannedResCountCol = Column.getColumn("ScannedResQuery", "ScannedResCount", "ScannedResCount");
                selectQuery.addSelectColumn(scannedResCountCol);
                
                // SecureResourceCount: the same count limited to Percentage of 90 or more, e.g. 2
                // of the 5 rows above give 2; collections with none get null from the left join.
                SelectQuery compliancePercentageQuery1 = new SelectQueryImpl(Table.getTable("ResToCGCompliancePercentage"));
                compliancePercentageQuery1.setCriteria(new Criteria(Column.getColumn("ResToCGCompliancePercentage", "Percentage"), Integer.valueOf(90), QueryConstants.GREATER_EQUAL));
                Column resIdCol1 = Column.getColumn("ResToCGCompliancePercentage", "RESOURCE_ID");
                Column collnIdCol1 = Column.getColumn("ResToCGCompliancePercentage", "COLLECTION_ID");
                Column resCountCol1 = resIdCol1.count();
                resCountCol1.setColumnAlias("SecureResourceCount");
                compliancePercentageQuery1.addSelectColumn(collnIdCol1);
                compliancePercentageQuery1.addSelectColumn(resCountCol1);
                final List list2 = new ArrayList();
                list2.add(collnIdCol1);
                final GroupByClause groupBy2 = new GroupByClause(list2);
                compliancePercentageQuery1.setGroupByClause(groupBy2);
                DerivedTable dtab2 = new DerivedTable("SecureResourceQuery", compliancePercentageQuery1);
                selectQuery.addJoin(new Join(Table.getTable("PoliciesCustomGroup"), dtab2, new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN));
                Column secureResCountCol = Column.getColumn("SecureResourceQuery", "SecureResourceCount", "SecureResourceCount");
                selectQuery.addSelectColumn(secureResCountCol);
            }
            else if (viewName.equalsIgnoreCase("DefaultPolicyGroupsView")){
                // Counts profile rows per policy group in PolicyGrpToProfiles; groups with no
                // profiles get null through the left join.
                SelectQuery policyCountQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToProfiles"));
                Column policyGrpIdCol = Column.getColumn("PolicyGrpToProfiles", "POLICY_GRP_ID");
                Column profileIdCol = Column.getColumn("PolicyGrpToProfiles", "PROFILE_ID");
                Column profileIdCountCol = profileIdCol.count();
                profileIdCountCol.setColumnAlias("PoliciesCount");
                policyCountQuery.addSelectColumn(policyGrpIdCol);
                policyCountQuery.addSelectColumn(profileIdCountCol);
                final List list1 = new ArrayList();
                list1.add(policyGrpIdCol);
                final GroupByClause groupBy1 = new GroupByClause(list1);
                policyCountQuery.setGroupByClause(groupBy1);
                DerivedTable dtab1 = new DerivedTable("ProfilesCountSubQuery", policyCountQuery);
                selectQuery.addJoin(new Join(Table.getTable("PolicyGrpDetails"), dtab1, new String[] { "POLICY_GRP_ID" }, new String[] { "POLICY_GRP_ID" }, Join.LEFT_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("PolicyGrpDetails","PLATFORM_ID"));
                Column profilesCountCol = Column.getColumn("ProfilesCountSubQuery", "PoliciesCount", "PoliciesCount");
                selectQuery.addSelectColumn(profilesCountCol);
                // Same null, "0" and "undefined" guard as PolicyGroupsView; the platform filter is
                // the only criteria this view sets.
                if(platform != null && !platform.equalsIgnoreCase("0") && !platform.equalsIgnoreCase("undefined")){
                    criteria = new Criteria(Column.getColumn("OSPlatformType",  "OS_PLATFORM_ID"),platform,QueryConstants.EQUAL);
                }
            }
            // Criteria is set before the scope rewrites below so they start from a filtered query.
            selectQuery.setCriteria(criteria);
            // The RBCA rewrite returns a query that replaces the local reference, so everything
            // after this line, including the base call, works on the rewritten query.
            if(viewName.equalsIgnoreCase("DefaultPolicyGroupsView") ||  viewName.equalsIgnoreCase("PoliciesGrpResView")){
                selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery,loginID);
            }
            // Scope for the custom-group views: admins, or any user when the task sharing setting
            // is on, get share criteria over categories 1 and 5 plus 10 for users managing all
            // computers; other users see only what they created.
            if(viewName.equalsIgnoreCase("PolicyGroupCGView") || viewName.equalsIgnoreCase("PoliciesCustomGroupView")){
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                if (isAdmin || SYMClientUtil.getTaskSharingSetting()) {
                    List<Integer> groupCategoryList = new ArrayList<>();
                    groupCategoryList.addAll(Arrays.asList(new Integer[]{Integer.valueOf(1), Integer.valueOf(5)}));
                    if(isAllManagedRole){
                        groupCategoryList.add(Integer.valueOf(10));
                    }
                    CustomGroupCoreUtil.appendCGShareCriteria(selectQuery,customerId,Arrays.asList(new Integer[]{Integer.valueOf(1)}),groupCategoryList, false,false);
                    // The eligible custom group list is left on the request for later use by the
                    // page.
                    request.setAttribute("eligibleCGsUnderScope",ComplianceDataService.getInstance().eligibleCGList(null));
                } else {
                    VulUtil.appendCreatedByUserCriteria(selectQuery, loginID);
                }
            }
            // Runs after all joins and criteria above are in place, so the base class sees the
            // complete query.
            super.setCriteria(selectQuery, viewCtx);
            // SQL is rendered only to be logged.
            final String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            SyMLogger.info(logger, sourceClass, sourceMethod, "query : "+sql);
            
        }
        catch (Exception ex) {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Exception while setting the criteria: " + ex);
            // Rethrown unchecked so the view fails instead of running with partial joins or
            // criteria.
            throw new RuntimeException(ex);
        }
    }

    
    @Override
    public void setSortColumn(final SelectQuery query, final ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        final List<SortColumn> sortCols = query.getSortColumns();
        final HttpServletRequest request = viewCtx.getRequest();
        final String sortOrder = request.getParameter("_SO");
        final String viewName = viewCtx.getUniqueId();
        // Direction is ascending only when _SO is exactly "A"; absent or any other value gives
        // descending.
        Boolean isAsc = false;
        if(sortOrder != null && sortOrder.equals("A")){
            isAsc = true;
        }
        if (sortCols.isEmpty()) {            
            // Orders by TotalPolicies, ScannedPolicies and SupersededPolicies in the requested
            // direction, then by resource NAME ascending to break ties.
            if (viewName.equalsIgnoreCase("PoliciesGrpResView")){
                final Column sortCol = new Column("Resource", "NAME", "NAME");
                SortColumn totalCol = new SortColumn(Column.getColumn("PoliciesSubQuery","TotalPolicies"),isAsc);
                SortColumn scannedCol = new SortColumn(Column.getColumn("ScannedPoliciesSubQuery","ScannedPolicies"),isAsc);
                SortColumn supersedeCol = new SortColumn(Column.getColumn("SupersededPoliciesSubQuery","SupersededPolicies"),isAsc);
                query.addSortColumn(totalCol);
                query.addSortColumn(scannedCol);
                query.addSortColumn(supersedeCol);
                query.addSortColumn(new SortColumn(sortCol, true));
            }
            else if (viewName.equalsIgnoreCase("PolicyGroupCGView")){
                // Orders by UPDATED_TIME ascending first, so ComputerCount in the requested
                // direction only breaks ties between equal times.
                final Column sortCol = new Column("PoliciesCustomGroup", "UPDATED_TIME", "UPDATED_TIME");
                SortColumn countCol = new SortColumn(Column.getColumn("SysCountSubQuery","ComputerCount"),isAsc);
                query.addSortColumn(new SortColumn(sortCol, true));
                query.addSortColumn(countCol);
            }
            else if (viewName.equalsIgnoreCase("DefaultPolicyGroupsView")){
                // Profile count comes first, with policy group id as the tie-breaker, both in the
                // requested direction.
                SortColumn sortColumn = new SortColumn(Column.getColumn("PolicyGrpDetails","POLICY_GRP_ID"),isAsc);
                SortColumn countCol = new SortColumn(Column.getColumn("ProfilesCountSubQuery","PoliciesCount"),isAsc);
                query.addSortColumn(countCol);
                query.addSortColumn(sortColumn);
            }
            else if (viewName.equalsIgnoreCase("PolicyGroupsView")){
                // Uses the AssociatedGrps count that setCriteria joins for this view.
                SortColumn countCol = new SortColumn(Column.getColumn("AssociatedCGCountSubQuery","AssociatedGrps"),isAsc);
                query.addSortColumn(countCol);
            }
            else if (viewName.equalsIgnoreCase("PoliciesCustomGroupView")){
                // Policy-group count first, then scanned and secure resource counts, all in the
                // requested direction.
                SortColumn policyGrpCol = new SortColumn(Column.getColumn("AssociatedCGCountSubQuery","PolicyGrpCount"),isAsc);
                SortColumn scannedCol = new SortColumn(Column.getColumn("ScannedResQuery","ScannedResCount"),isAsc);
                SortColumn secureCol = new SortColumn(Column.getColumn("SecureResourceQuery","SecureResourceCount"),isAsc);
                query.addSortColumn(policyGrpCol);
                query.addSortColumn(scannedCol);
                query.addSortColumn(secureCol);
            }
        }
    }
}
