/*
 * Shapes the queries behind several quarantine compliance table views, choosing the behaviour by
 * the view's unique id. fetchAndCacheSelectQuery gives the group view a per-group computer count
 * by left-joining a grouped subquery as a derived table. setCriteria builds a per-view filter from
 * request parameters and replaces the query's criteria with it. It then adds role-based scoping
 * that depends on the admin role, the task sharing setting and a share parameter, and passes the
 * query to the parent. Errors in fetchAndCacheSelectQuery are only logged, while errors in
 * setCriteria are rethrown.
 */
package com.me.dc.compliance.intermediate.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class QuarantineComplianceGrpTRAction extends DCViewRetrieverAction
{
    /**
     * Passed to SyMLogger together with the method name on each log call.
     */
    private static String sourceClass = QuarantineComplianceGrpTRAction.class.getName();
    private static Logger logger = Logger.getLogger(sourceClass);

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {   
       // The parent builds the base query. Only QuarantineCGView gets extra joins here, and every
       // other view's query is returned unchanged.
       SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewContext);       
       final String viewName = viewContext.getUniqueId(); 
       try
       {
           if(viewName.equalsIgnoreCase("QuarantineCGView"))
           {
               String resourceAlias = "ComputerCount";
               String derivedQueryName = "resourceCountSubQuery";
               // Counts status rows per collection. The inner joins mean a status row is counted
               // only if matching ManagedComputer, Resource, SecurityManagedResource, Computer and
               // OSPlatformType rows all exist.
               SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QuarantinePolicyStatus"));
               subQuery.addJoin(new Join("QuarantinePolicyStatus","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
               subQuery.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
               subQuery.addJoin(new Join("Resource","SecurityManagedResource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
               subQuery.addJoin(new Join("Resource","Computer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
               subQuery.addJoin(new Join("Computer","OSPlatformType",new String[]{"OS_PLATFORM"},new String[]{"OS_PLATFORM_ID"}, Join.INNER_JOIN));
               // Only computers with managed status 61 on platform id 1 are counted. The detail
               // views in setCriteria use the same platform id filter.
               Criteria subCriteria = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
               subCriteria = subCriteria.and(new Criteria(new Column("OSPlatformType","OS_PLATFORM_ID"), 1, QueryConstants.EQUAL));
               subQuery.setCriteria(subCriteria);
               Column resourceCount = Column.getColumn("QuarantinePolicyStatus", "RESOURCE_ID");
               // The alias is the qualified name because the outer join below refers to the
               // derived column as "QuarantinePolicyStatus.COLLECTION_ID".
               Column groupByCustomGroup = Column.getColumn("QuarantinePolicyStatus", "COLLECTION_ID", "QuarantinePolicyStatus.COLLECTION_ID");
               Column resourceCountCol = resourceCount.count();
               subQuery.addSelectColumn(resourceCountCol);
               subQuery.addSelectColumn(groupByCustomGroup);
               // Alias and name are both set to ComputerCount so the outer query can refer to it
               // as a column with no table.
               resourceCountCol.setColumnAlias(resourceAlias);
               resourceCountCol.setColumnName(resourceAlias);
               List list = new ArrayList();
               list.add(groupByCustomGroup);
               // Grouping by COLLECTION_ID yields one row per collection, holding the count of its
               // matching status rows.
               GroupByClause groupBy = new GroupByClause(list);
               subQuery.setGroupByClause(groupBy);
               DerivedTable derivedTable = new DerivedTable(derivedQueryName, subQuery);
               // Refers to the derived ComputerCount column without a table prefix, wrapped in the
               // SURROUND_WITH_QUOTES function.
               Column resourcesCount = Function.createFunction("SURROUND_WITH_QUOTES",
                       new Object[]{new Column(null,"ComputerCount")});
               // The left join leaves null for a group with no counted status rows. COALESCE turns
               // that into 0, so such a group shows 0 instead of an empty cell.
               Column columnCOALESCE = Column.createFunction("COALESCE",new Object[]{resourcesCount,0});
               columnCOALESCE.setDataType("INTEGER");
               columnCOALESCE.setColumnAlias("ComputerCount");
               // A left join keeps every QuarantineCustomGrp row, whether or not the subquery has
               // a row for its collection.
               selectQuery.addJoin(new Join(Table.getTable("QuarantineCustomGrp"), derivedTable, new String[]{"COLLECTION_ID"},
                       new String[]{"QuarantinePolicyStatus.COLLECTION_ID"}, Join.LEFT_JOIN));
               selectQuery.addSelectColumn(columnCOALESCE);
           }
       }catch(Exception ex)
       {
           // The query is returned with whatever had been added before the exception, so the view
           // still loads.
           logger.log(Level.WARNING, "Exception while setting the quarantine compliance dynamic joining :", ex);
       }
       return selectQuery;
   }
    
    
    @Override
    public void setCriteria(SelectQuery selectQuery,  ViewContext viewCtx)
    {
        String sourceMethod = "setCriteria";
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        Criteria criteria = null;
        // Each of these parameters may be absent, in which case it is null.
        String groupResourceId = request.getParameter("groupResourceId");
        String actionType = request.getParameter("actionType");
        String compliantStatus = request.getParameter("compliantStatus");
        
        SyMLogger.info(logger, sourceClass, sourceMethod, "Entering the setCriteria method for the viewName:"+viewName);
        try
        {
            // The login id drives the group scope check, the role checks and every scoping call
            // further down.
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();  
            boolean isAdmin = DMUserHandler.isUserInAdminRole(loginID);
            boolean isAllManagedRole = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            // A non-numeric groupResourceId makes Long.valueOf throw. The catch below then
            // rethrows it, so the view fails instead of running without criteria and scoping.
            if(groupResourceId != null)
            {
                VulUtil.getInstance();
                if(!VulUtil.isCGInScope(Long.valueOf(groupResourceId), loginID))
                {
                    // A group outside the user's scope matches no rows in the group based views
                    groupResourceId = null;
                }
            }
            if(viewName.equalsIgnoreCase("QuarantineCGView"))
            {
                ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                // For the group view, an actionType other than "all" filters on
                // QuarantinePolicyActions.ACTION. When the parameter is absent, no action filter
                // is added.
                if(actionType != null && !actionType.equals("all"))
                {
                    if(criteria != null)
                    {
                        criteria = criteria.and(new Criteria(Column.getColumn("QuarantinePolicyActions", "ACTION"), actionType, QueryConstants.EQUAL));
                    }
                    else
                    {
                        criteria = new Criteria(Column.getColumn("QuarantinePolicyActions", "ACTION"), actionType, QueryConstants.EQUAL);
                    }
                }
            }
            if(viewName.equalsIgnoreCase("QuarantineExecutionStatusView"))
            {
                // Each detail view starts a fresh criteria on GROUP_RESOURCE_ID, using the
                // request's value compared as a string. This value is null if the parameter was
                // missing or the scope check cleared it.
                criteria = new Criteria(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
                // A compliantStatus of "all", or no parameter at all, leaves compliance status
                // unfiltered.
                if(compliantStatus != null && !compliantStatus.equals("all"))
                {
                    criteria = criteria.and(Column.getColumn("QuarantinePolicyStatus",  "COMPLIANCE_STATUS"), compliantStatus, QueryConstants.EQUAL);
                }
                criteria = criteria.and(Column.getColumn("OSPlatformType","OS_PLATFORM_ID" ), 1, QueryConstants.EQUAL);
            }
            if(viewName.equalsIgnoreCase("QuarantineResourceView"))
            {
                criteria = new Criteria(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
                // These fixed status values split the resources among this view,
                // ToBeQuarantineResourceView and ExcludeFromQuarantineResView.
                criteria = criteria.and(Column.getColumn("QuarantinePolicyStatus", "COMPLIANCE_STATUS"), 24, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("QuarantineResourceStatus", "QUARANTINE_STATUS"), 26, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("OSPlatformType","OS_PLATFORM_ID" ), 1, QueryConstants.EQUAL);
            }  
            if(viewName.equalsIgnoreCase("ToBeQuarantineResourceView"))
            {
                criteria = new Criteria(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("QuarantinePolicyStatus", "COMPLIANCE_STATUS"), 24, QueryConstants.EQUAL);
                // TO_BE_ISOLATED_TIME is compared against 0 using comparison code 5.
                criteria = criteria.and(Column.getColumn("QuarantinePolicyStatus", "TO_BE_ISOLATED_TIME"), 0, 5);
                // Comparing against null keeps only rows whose ExcludeQuarantinePolicy.RESOURCE_ID
                // is null.
                criteria = criteria.and(Column.getColumn("ExcludeQuarantinePolicy", "RESOURCE_ID"), null, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("OSPlatformType","OS_PLATFORM_ID" ), 1, QueryConstants.EQUAL);
            }  
            if(viewName.equalsIgnoreCase("ExcludeFromQuarantineResView"))
            {
                criteria = new Criteria(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("QuarantinePolicyStatus", "COMPLIANCE_STATUS"), 24, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("QuarantineResourceStatus", "QUARANTINE_STATUS"), 25, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("OSPlatformType","OS_PLATFORM_ID" ), 1, QueryConstants.EQUAL);
            }  
            // This replaces any criteria already on the query. For a view id that matches none of
            // the branches above, criteria stays null.
            selectQuery.setCriteria(criteria);
            // The detail views are limited to the user's role-based custom groups, but only when
            // task sharing is off.
            if(!viewName.equalsIgnoreCase("QuarantineCGView"))
            {
                if (!SYMClientUtil.getTaskSharingSetting()) {
                    selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);
                }
            }          
            if(viewName.equalsIgnoreCase("QuarantineCGView"))
            {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                boolean isCompCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
                // A non-admin is limited to groups they created only when exactly one of task
                // sharing and the share parameter is on. For example, a non-admin with sharing on
                // and the parameter off takes the first branch. Admins, and non-admins with both
                // settings on or both off, take the share branch.
                if(!isAdmin && SYMClientUtil.getTaskSharingSetting() && !isCompCGShareSettingsEnabled)
                {
                    VulUtil.appendCreatedByUserCriteria(selectQuery, loginID);
                }
                else if(!isAdmin && !SYMClientUtil.getTaskSharingSetting() && isCompCGShareSettingsEnabled)
                {
                    VulUtil.appendCreatedByUserCriteria(selectQuery, loginID);
                }
                else
                {
                    // Group categories 1 and 5 are always allowed, and category 10 is added only
                    // for users who manage all computers.
                    List<Integer> groupCategoryList = new ArrayList<>();
                    groupCategoryList.addAll(Arrays.asList(1, 5));
                    if(isAllManagedRole)
                    {
                        groupCategoryList.add(10);
                    }
                    CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, customerId,  Arrays.asList(1), groupCategoryList, false, false);
                    // Stores the eligible group list on the request so the page can use it
                    // alongside the shared-group rows.
                    request.setAttribute("eligibleCGsUnderScope", ComplianceDataService.getInstance().eligibleCGList(null));
                }
            }
            // The parent is called after this method has set its criteria and scoping, so the
            // parent sees the finished query.
            super.setCriteria(selectQuery, viewCtx);
            // The SQL is generated only to be logged.
            String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            SyMLogger.info(logger, sourceClass, sourceMethod, "query : "+sql);
        }
        catch(Exception ex)
        {
            // Exceptions are logged at info level and rethrown, so the query never runs with
            // only part of its criteria and scoping.
            SyMLogger.info(logger, sourceClass, sourceMethod, "Exception while setting the criteria: "+ex);
            throw new RuntimeException(ex);
        }
    }
}
