/*
 * Narrows three inventory list views (BlockPolicyView, AppDetailsView, AppliedConfigStatus) to the
 * current customer and to values passed on the request. fetchAndCacheSelectQuery adds joins that
 * run from configuration collections through filters to custom groups. For AppDetailsView, when it
 * can resolve a custom group, it also replaces the query's criteria with a filter on that group.
 * setCriteria then adds customer, policy, group and status conditions and calls the superclass
 * last. Both methods add custom-group scope criteria through appendCGCriteria: the read
 * configuration when the cached query is built and the write configuration when criteria are set.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.inventory.BlockExecUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.inventory.api.authorization.CGFeatureLevelSetting;
import com.me.dc.inventory.api.authorization.CGScopeValidator;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.Optional;

public class BlockExecViewController extends DCViewRetrieverAction {

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        String policyIDStr = viewCtx.getRequest().getParameter("policyID");
        // Distinct is set for every view handled here, because joins across collections, filters
        // and groups can produce the same row more than once.
        selectQuery.setDistinct(true);
        // For BlockPolicyView, any existing criteria are replaced by the customer condition, and
        // the scope criteria are then appended to that.
        if (viewCtx.getUniqueId().equalsIgnoreCase("BlockPolicyView")) {

            selectQuery.setCriteria(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

            CGFeatureLevelSetting blockExeCGSetting= BlockExecUtil.getBlockExeCGSetting(customerID).provideWriteConfiguration();
            appendCGCriteria(selectQuery, customerID, true, false, blockExeCGSetting);
        }
        if (viewCtx.getUniqueId().equalsIgnoreCase("AppDetailsView")) {
            Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            if (policyIDStr != null && !policyIDStr.equals("")) {
                // A non-numeric policyID throws NumberFormatException here; this method does not
                // catch it.
                Long policyID = Long.parseLong(policyIDStr);
                Criteria policyCriteria = new Criteria(Column.getColumn("PolicyToApplicationRel", "POLICY_ID"), policyID, QueryConstants.EQUAL);
                Criteria appCustomerCriteria = new Criteria(Column.getColumn("ApplicationToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                criteria = criteria.and(policyCriteria).and(appCustomerCriteria);
                // The parsed policy ID is stored on the request so that later handling of the same
                // request can read it as a Long.
                viewCtx.getRequest().setAttribute("policyID", policyID);
            }
            // The new criteria are ANDed onto what the query already carries rather than replacing
            // it, so the group filter set in fetchAndCacheSelectQuery is kept.
            selectQuery.setCriteria(selectQuery.getCriteria()!= null ? selectQuery.getCriteria().and(criteria) : criteria);
        }
        
        // AppliedConfigStatus gets no extra criteria here unless a non-empty policyID is given.
        if(viewCtx.getUniqueId().equalsIgnoreCase("AppliedConfigStatus")){
            if(policyIDStr != null && !policyIDStr.equals("")){
                 Long policyID = Long.parseLong(policyIDStr);
                 Long customGroupID = BlockExecUtil.getCustomGroupID(policyID);
                 // CONFIG_DATA_ID is compared with the policy ID itself. The group condition on
                 // the next lines uses the custom group that BlockExecUtil resolves from that
                 // policy, on the FilterToCustomGroupRel table joined in fetchAndCacheSelectQuery.
                 Criteria criteria = new Criteria(Column.getColumn("AppliedConfigHistory", "CONFIG_DATA_ID"), policyID, QueryConstants.EQUAL);
                 criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                 criteria = criteria.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL));
                
                 CGFeatureLevelSetting blockExeCGSetting= BlockExecUtil.getBlockExeCGSetting(customerID).provideWriteConfiguration();
                 // Scope criteria are appended before the local criteria are combined at the end
                 // of this branch, which ANDs onto whatever the query holds, so the scope
                 // condition is kept.
                 appendCGCriteria(selectQuery, customerID, true, false, blockExeCGSetting);
            
                 String statusStr = viewCtx.getRequest().getParameter("status");
                 // A missing status or "default" adds no status filter. A value below 1 is matched
                 // exactly: "-1" gives STATUS = -1. Any value of 1 or more matches every positive
                 // status: "3" gives STATUS > 0.
                 if (statusStr != null && !statusStr.equalsIgnoreCase("default")) {
                     int status = Integer.parseInt(statusStr);
                     if(status < 1){
                         criteria = criteria.and(new Criteria(Column.getColumn("AppliedConfigHistory", "STATUS"), status, QueryConstants.EQUAL));
                     }else{
                         criteria = criteria.and(new Criteria(Column.getColumn("AppliedConfigHistory", "STATUS"), 0, QueryConstants.GREATER_THAN));
                     }
                 }
                 selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(criteria) : criteria);
            }
        }
        // The superclass runs after all view-specific criteria are in place.
        super.setCriteria(selectQuery, viewCtx);
    }

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
        String viewName = viewCtx.getUniqueId();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        if (viewName.equalsIgnoreCase("AppDetailsView")) {
            String customGroupIDStr = viewCtx.getRequest().getParameter("customGroupId");
            String policyIDStr = viewCtx.getRequest().getParameter("policyID");
            // An empty policyID is treated as absent. customGroupId takes priority; otherwise the
            // group is resolved from the policy. For example, with no customGroupId and
            // policyID=7, the group comes from BlockExecUtil.getCustomGroupID(7).
            Optional<Long> policyID = Optional.ofNullable(policyIDStr).filter(s -> !s.isEmpty()).map(Long::valueOf);
            Long customGroupID = Optional.ofNullable(customGroupIDStr).map(Long::valueOf).orElseGet(() -> policyID.map(id -> BlockExecUtil.getCustomGroupID(id)).orElse(null));
            if (customGroupID != null) {
                selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                Criteria cgCriteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), new Long(customGroupID), QueryConstants.EQUAL);
                // This replaces any criteria already on the query with the group filter alone.
                // setCriteria later ANDs its own conditions onto it.
                selectQuery.setCriteria(cgCriteria);
                
                // The read configuration is used when building the cached query, whereas
                // setCriteria uses the write configuration.
                CGFeatureLevelSetting blockExeCGSetting= BlockExecUtil.getBlockExeCGSetting(customerID).provideReadConfiguration();
                appendCGCriteria(selectQuery, customerID, true, false, blockExeCGSetting);
            }
            
        }
         if (viewName.equalsIgnoreCase("AppliedConfigStatus")) {
             // These joins are added for AppliedConfigStatus whether or not a policy is given, so
             // the tables referenced in setCriteria are always present.
             selectQuery.addJoin(new Join("AppliedConfigHistory", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
             selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
             selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
             selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        }
        return selectQuery;
    }
     
     
    /**
     * Wraps CGScopeValidator.appendCGCriteria so that setCriteria, which declares no checked
     * exceptions, can call it.
     */
    private static void appendCGCriteria(SelectQuery selectQuery, Long customerId,
            boolean includeScopeCG, boolean skipTechCGShare, CGFeatureLevelSetting cgFeatureLevelSetting) {
        try {
            CGScopeValidator.appendCGCriteria(selectQuery, customerId, includeScopeCG, skipTechCGShare, cgFeatureLevelSetting);
        } catch (Exception e) {
            // Checked exceptions are passed to InvUtil.sneakyThrow instead of being declared or
            // logged.
            InvUtil.sneakyThrow(e); 
        }
    }
}
