/*
 * Reshapes inventory list queries for an API view layer. updateSelectQuery adds joins, columns and
 * derived tables, and setCriteria adds filter criteria built from request parameters. Each entry
 * point picks a branch by a case-insensitive match on the view configuration's name, and adds
 * nothing view-specific when there is no configuration or no name matches. Instance fields carry
 * state from one call to the next: isAdmin is recomputed whenever a loginid parameter is present,
 * and setCriteria reads the summary table names that the software and hardware builders chose, so
 * building must come first for the same view. Most filters go through getFilterCri, which turns a
 * present, non-empty parameter into an equality criterion, and getJoinedCriteria ANDs them
 * together, so an absent parameter adds nothing.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.ApiViewController;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InvApiViewController extends ApiViewController
{
    /**
     * Column aliases for the total count and the managed count. The software, hardware and
     * prohibited-software builders attach them to summary-table count columns.
     */
    public static final String NETWORK_INSTALLATIONS = "network_installations";
    public static final String MANAGED_INSTALLATIONS = "managed_installations";
    /**
     * Request parameter keys. getFilterCri and its sibling helpers lowercase the key before the
     * lookup, and every key here is already lowercase, so each one matches as written.
     */
    public static final String DOMAIN_FILTER = "domainfilter";
    public static final String BRANCH_OFFICE_FILTER = "branchofficefilter";
    public static final String PLATFORM_FILTER = "platformfilter";
    public static final String LIVE_STATUS_FILTER = "livestatusfilter";
    public static final String COMPLIANCE_STATUS_FILTER = "compliancestatusfilter";
    public static final String LICENSE_TYPE_FILTER = "licensetypefilter";
    public static final String ACCESS_TYPE_FILTER = "accesstypefilter";
    public static final String CATEGORY_FILTER = "categoryfilter";
    public static final String OS_COMPATIBILITY_FILTER = "oscompatibilityfilter";
    public static final String RES_ID_FILTER = "residfilter";
    public static final String SCAN_STATUS_FILTER = "scanstatusfilter";
    public static final String UNINSTALL_SUPPORT_FILTER = "uninstallsupportfilter";
    public static final String INSTALLER_FORMAT_FILTER = "installerformatfilter";
    public static final String CUSTOMGROUPFILTER = "customgroupfilter";
    public static final String AGENT_INSTALL_STATUS_FILTER = "installstatusfilter";
    public static final String OSFILTER = "osfilter";
    
    // Summary tables whose counts are used for the current view; switched per request based on filters and admin scope
    private String technicianHWTableName = "InvTechHWSummary";
    private String technicianSWTableName = "InvTechSWSummary";
    /**
     * Starts as true and is overwritten only when a loginid parameter is present. A request
     * without loginid reuses whatever value an earlier call on this instance left.
     */
    private boolean isAdmin = Boolean.TRUE;
    
    /**
     * Recomputes isAdmin, then runs the builder for the view name. For InvHardware and InvSWGroups
     * the builder returns a newly created query, so the query passed in is replaced for those
     * views. The other branches modify the incoming query in place.
     */
    @Override
    public SelectQuery updateSelectQuery(SelectQuery selectQuery, APIRequest apiRequest) throws Exception
    {
        RequestMapper.Entity.Request request = apiRequest.getRequest();
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = request.getViewConfiguration();
        HashMap parameterList = apiRequest.getParameterList();
        Object loginid = parameterList.get("loginid");
        // Long.valueOf throws NumberFormatException when loginid is not numeric, so a malformed id
        // aborts the whole call before any view branch runs.
        if(loginid != null){
        	isAdmin = DMUserHandler.isUserManagingAllComputers(Long.valueOf(loginid.toString()));
        }
        if (viewConfiguration != null)
        {
            String cvName = viewConfiguration.getCvName();
            if ("InvSoftware".equalsIgnoreCase(cvName))
            {
            	// Resets the name before building, because an earlier request may have left a
            	// domain or branch table in the field. The builder overrides it again when a
            	// domain or branch filter is set, and setSoftwareSummaryCriInSelectQuery reads the
            	// final value.
            	technicianSWTableName = (isAdmin) ? "InvSWSummary" : "InvTechSWSummary";
                selectQuery = getSoftwareViewSelectQuery(selectQuery,parameterList);
            }
            else if ("InvHardware".equalsIgnoreCase(cvName))
            {
            	// Same reset as for software, so that setHardwareSummaryCriInSelectQuery filters
            	// HW_COUNT and TECH_ID on the table the hardware builder finally chose.
            	technicianHWTableName = (isAdmin) ? "InvHWSummary" : "InvTechHWSummary";
                selectQuery = getHardwareViewSelectQuery(selectQuery,parameterList);
            }
            else if ("InvComputersByHW".equalsIgnoreCase(cvName))
            {
                // Adds the per-computer component count through a derived table aliased SubQuery.
                // setHWResCriInSelectQuery later locates that alias to narrow the count by
                // hardware id, so this call must precede setCriteria.
                selectQuery = getComputersByHWSQ(selectQuery,parameterList);
                selectQuery = getManagedComputerLiveStatus(selectQuery,parameterList);
            }
            else if ("InvComputersBySW".equalsIgnoreCase(cvName))
            {
                selectQuery = getComputersBySWSQ(selectQuery,parameterList);
            }
            else if ("InvSWMetering".equalsIgnoreCase(cvName))
            {
                selectQuery = getSWMeteringSQ(selectQuery,parameterList);
            }
            else if ("InvSWMRulesCompWiseSummary".equalsIgnoreCase(cvName))
            {
                selectQuery = getManagedComputerLiveStatus(selectQuery,parameterList);
            }
            else if ("InvLicToResMappingCV".equalsIgnoreCase(cvName))
            {
                selectQuery = getManagedComputerLiveStatus(selectQuery,parameterList);
            }
            else if("InvComputersByOS".equalsIgnoreCase(cvName)){
            	// Adds disk size, and when isservicenow is present it also adds the agent install
            	// time, RAM and logged-on users.
            	selectQuery = updateComputerSummary(selectQuery, parameterList);
            }
            else if("InvSWDetails".equalsIgnoreCase(cvName)){
            	selectQuery = updateSoftwareDetailsSummary(selectQuery, parameterList);
            }
            else if("InvConfigProhbSWView".equalsIgnoreCase(cvName)){
            	selectQuery = updateProhibitedSWQuery(selectQuery, parameterList);
            }
            else if("InvDriversByModel".equalsIgnoreCase(cvName)){
            	selectQuery = updateDriverSummary(selectQuery, parameterList);
            }
            else if("InvSWGroups".equalsIgnoreCase(cvName)){
                selectQuery = selectQueryForGroupSoftware(selectQuery,parameterList);
            }
        }
        // Distinct is set for every view, including views that matched no branch, so duplicate
        // rows produced by the added joins collapse into one.
        selectQuery.setDistinct(true);
        return selectQuery;
    }

    /**
     * The left join keeps computers that have no ResourceLiveStatus row; for those computers all
     * three status columns come back null. The join starts from Resource, so the view must already
     * include that table.
     */
    private SelectQuery getManagedComputerLiveStatus(SelectQuery selectQuery,
            HashMap parameterList) 
    {
        selectQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "RESOURCE_ID","ResourceLiveStatus.RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS","ResourceLiveStatus.STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME","ResourceLiveStatus.STATUS_UPDATE_TIME"));
        
        return selectQuery;
    }

    /**
     * For non-admins, the inner join on SOFTWARE_ID drops software with no InvTechSWSummary row,
     * and the managed count comes from that table. setPSWCriInSelectQuery then restricts the same
     * joined table to the caller's TECH_ID. Admins read the count straight from InvSWSummary.
     */
    private SelectQuery updateProhibitedSWQuery(SelectQuery selectQuery,
    		HashMap parameterList) {
    	technicianSWTableName = (isAdmin) ? "InvSWSummary" : "InvTechSWSummary";
    	if(!isAdmin){
            selectQuery.addJoin(new Join("InvSWSummary", "InvTechSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(new Column("InvTechSWSummary", "SW_COUNT", MANAGED_INSTALLATIONS));
    	}else{
    		selectQuery.addSelectColumn(new Column("InvSWSummary", "SW_COUNT", MANAGED_INSTALLATIONS));
    	}
		return selectQuery;
	}

	/**
	 * Runs only when the isservicenow parameter has a non-null value, whatever that value is. The
	 * left joins keep software and installs that have no mapping row, and for those the mapped ids
	 * and SYS_ID columns are null. The family condition is ANDed onto any existing criteria, so
	 * rows whose SW_FAMILY equals 3 are excluded.
	 */
	public SelectQuery updateSoftwareDetailsSummary(SelectQuery selectQuery, HashMap parameterList){
		if(parameterList.get("isservicenow")!=null){
			selectQuery.addJoin(new Join("InvSW", "ServiceNowInvSWMapping", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("InvSWInstalled", "ServiceNowInvSWInstalledMapping", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("InvSW", "ServiceNowInvManufacturerMapping", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWMapping", "SOFTWARE_ID" , "ServiceNowSoftwareID"));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWMapping", "SYS_ID" , "servicenow_sw_sys_id"));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWInstalledMapping", "COMPONENT_ID" , "ServiceNowComponentID"));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWInstalledMapping", "COMPUTER_ID" , "ServiceNowComputerID"));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWInstalledMapping", "SYS_ID" , "servicenow_component_sys_id"));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvManufacturerMapping", "MANUFACTURER_ID" , "ServiceNowManufacturerID"));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvManufacturerMapping", "SYS_ID" , "servicenow_manufacturer_sys_id"));
			selectQuery.addSelectColumn(Column.getColumn("InvSWInstalled", "UNINSTALL_STRING", "UNINSTALL_STRING"));
			selectQuery.setCriteria(getJoinedCriteria(selectQuery.getCriteria(), new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), Integer.valueOf(3),  Criteria.NOT_EQUAL)));
		}
		return selectQuery;
	}
	
	/**
	 * TOTAL_SIZE_GB is added for every request to this view. The agent install time and RAM are
	 * added only when isservicenow is present, and the logged-on users column only when
	 * ServiceNowUtil also reports user mapping as enabled.
	 */
	private SelectQuery updateComputerSummary(SelectQuery selectQuery, HashMap parameterList) {
		selectQuery.addSelectColumn(Column.getColumn("InvComputer", "TOTAL_SIZE_GB", "InvComputer.TOTAL_SIZE_GB"));
		if(parameterList.get("isservicenow")!=null){
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "AGENT_INSTALLED_ON", "ManagedComputer.AGENT_INSTALLED_ON"));
			selectQuery.addSelectColumn(Column.getColumn("InvComputer", "TOTAL_RAM_MEMORY_MB", "InvComputer.TOTAL_RAM_MEMORY_MB"));
			if(ServiceNowUtil.getInstance().isUserMappingEnabled()){
			selectQuery.addSelectColumn(Column.getColumn("AgentContact", "ACTIVE_LOGGED_ON_USERS", "agent_active_logged_on_users"));
			}
		}
		return selectQuery;
	}


	/**
	 * Requires both isservicenow and requestFromOSD. It collapses computers into one row per
	 * combination of service pack, model, OS version, service pack major and minor version, and
	 * branch office, keeping the largest RESOURCE_ID. Example: three computers sharing all six
	 * values, with ids 10, 12 and 15, yield a single row with RESOURCE_ID 15.
	 */
	private SelectQuery updateDriverSummary(SelectQuery selectQuery, HashMap parameterList) {
		if (parameterList.get("isservicenow") != null && parameterList.get("requestFromOSD") != null) {
			// After maximum(), the table alias and column name are set back to Resource and
			// RESOURCE_ID, so the aggregate is read under the same name as the plain column it
			// replaces.
			Column column = new Column("Resource", "RESOURCE_ID").maximum();
			column.setTableAlias("Resource");
			column.setColumnName("RESOURCE_ID");
			selectQuery.addSelectColumn(column);
			// A grouped query may only select plain columns that appear in the group list. The
			// four columns selected below are grouped here for that reason, along with
			// SERVICE_PACK and MODEL.
			List groupList = new ArrayList();
			groupList.add(new Column("InvComputerOSRel", "SERVICE_PACK"));
			groupList.add(new Column("InvComputer", "MODEL"));
			groupList.add(Column.getColumn("InvComputerOSRel", "OS_VERSION"));
			groupList.add(Column.getColumn("InvComputerOSRel", "SERVICE_PACK_MAJOR_VERSION"));
			groupList.add(Column.getColumn("InvComputerOSRel", "SERVICE_PACK_MINOR_VERSION"));
			groupList.add(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
			GroupByClause groupByClause = new GroupByClause(groupList);
			selectQuery.setGroupByClause(groupByClause);
			selectQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "OS_VERSION"));
			selectQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "SERVICE_PACK_MAJOR_VERSION"));
			selectQuery.addSelectColumn(Column.getColumn("InvComputerOSRel", "SERVICE_PACK_MINOR_VERSION"));
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
		}
		return selectQuery;
	}


	/**
	 * Only when prohibitedswid is present does this left-join the per-computer prohibited-software
	 * summary on COMPUTER_ID = RESOURCE_ID. Computers without a summary row stay in the result
	 * with null counts. setPSWResCriInSelectQuery adds the matching software-id and usage criteria
	 * for the same parameter.
	 */
	private SelectQuery getComputersBySWSQ(SelectQuery selectQuery,
			HashMap parameterList) {
		if(parameterList.get("prohibitedswid")!=null){
		      selectQuery.addJoin(new Join("InvComputer", "InvProhSWCompWiseSummary", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID"}, Join.LEFT_JOIN));
		      // This alias has no dot, unlike the count aliases below it.
		      selectQuery.addSelectColumn(Column.getColumn("InvProhSWCompWiseSummary", "RESOURCE_ID" ,"InvProhSWCompWiseSummaryRESOURCE_ID"));
		      selectQuery.addSelectColumn(Column.getColumn("InvProhSWCompWiseSummary", "TOTAL_PROHIBITED_COUNT" ,"InvProhSWCompWiseSummary.TOTAL_PROHIBITED_COUNT"));
		      selectQuery.addSelectColumn(Column.getColumn("InvProhSWCompWiseSummary", "TOTAL_REQUESTED_COUNT" ,"InvProhSWCompWiseSummary.TOTAL_REQUESTED_COUNT"));
		      selectQuery.addSelectColumn(Column.getColumn("InvProhSWCompWiseSummary", "APPROVED_PROHIBITED_COUNT" ,"InvProhSWCompWiseSummary.APPROVED_PROHIBITED_COUNT"));
		      selectQuery.addSelectColumn(Column.getColumn("InvProhSWCompWiseSummary", "REJECTED_PROHIBITED_COUNT" ,"InvProhSWCompWiseSummary.REJECTED_PROHIBITED_COUNT"));
		      selectQuery.addSelectColumn(Column.getColumn("InvProhSWCompWiseSummary", "PENDING_APPROVAL_COUNT" ,"InvProhSWCompWiseSummary.PENDING_APPROVAL_COUNT"));
		      selectQuery.addSelectColumn(Column.getColumn("InvProhSWCompWiseSummary", "NOT_REQUESTED_COUNT" ,"InvProhSWCompWiseSummary.NOT_REQUESTED_COUNT"));
		}
		return selectQuery;
	}

	/**
	 * Left-joins the metering rule summary on APP_DEFINITION_ID, so rules with no summary row stay
	 * in the result with null discovered count, run time and run count.
	 */
	private SelectQuery getSWMeteringSQ(SelectQuery selectQuery,HashMap parameterList) 
    {
        selectQuery.addJoin(new Join("AppDefinitionDetails", "InvSWMeteringRulesSummary", new String[] { "APP_DEFINITION_ID" }, new String[] { "APP_DEFINITION_ID" }, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("InvSWMeteringRulesSummary", "APP_DEFINITION_ID" ,"InvSWMeteringRulesSummaryAPP_DEFINITION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvSWMeteringRulesSummary", "SWM_DISCOVERED_COUNT" ,"InvSWMeteringRulesSummary.SWM_DISCOVERED_COUNT"));
        selectQuery.addSelectColumn(Column.getColumn("InvSWMeteringRulesSummary", "TOTAL_RUN_TIME" ,"InvSWMeteringRulesSummary.TOTAL_RUN_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("InvSWMeteringRulesSummary", "TOTAL_RUN_COUNT" ,"InvSWMeteringRulesSummary.TOTAL_RUN_COUNT"));
        return selectQuery;
    }

    /**
     * Builds a derived table that counts InvHWComponent rows per COMPUTER_ID and exposes the count
     * as copies. Example: a computer with three component rows gets copies = 3. When
     * setHWResCriInSelectQuery later applies a hwid filter inside the subquery, the count is
     * limited to components of that hardware.
     */
    private SelectQuery getComputersByHWSQ(SelectQuery selectQuery,
            HashMap parameterList) {
        Table invComputerTable = Table.getTable("InvComputer");
        
        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("InvHWComponent"));
        subSQ.addSelectColumn(Column.getColumn("InvHWComponent", "COMPUTER_ID"));
        
        Column column_invHwComponent_count = Column.getColumn("InvHWComponent","COMPONENT_ID").count();
        column_invHwComponent_count.setColumnAlias("copies");
        subSQ.addSelectColumn(column_invHwComponent_count);
        
        List list = new ArrayList();
        Column groupByCol = Column.getColumn("InvHWComponent", "COMPUTER_ID");
        list.add(groupByCol);
        GroupByClause groupBy = new GroupByClause(list);
        subSQ.setGroupByClause(groupBy);
        
        // setHWResCriInSelectQuery finds this derived table by the alias SubQuery, so renaming the
        // alias here stops its hardware-id filter from being applied.
        DerivedTable dtab = new DerivedTable("SubQuery", subSQ);
        // The inner join drops every computer with no InvHWComponent rows (no rows at all once the
        // hwid filter is applied), so those computers do not appear with a zero count.
        selectQuery.addJoin(new Join(invComputerTable, dtab,new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN));
        Column installationCopiesCount = new Column("SubQuery", "copies");
        
        installationCopiesCount.setColumnAlias("copies");
        selectQuery.addSelectColumn(installationCopiesCount);
        
        return selectQuery;
    }
    
    /**
     * Recomputes isAdmin from loginid just as updateSelectQuery does, then adds the view's own
     * criteria. Last, it applies scope criteria to every view, whether or not a branch matched.
     */
    @Override
    public SelectQuery setCriteria(SelectQuery selectQuery, APIRequest apiRequest)
    {
    	RequestMapper.Entity.Request request = apiRequest.getRequest();
        HashMap parameterList = apiRequest.getParameterList();
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = request.getViewConfiguration();
        	Object loginid = parameterList.get("loginid");
            if(loginid != null){
            	// As in updateSelectQuery, a non-numeric loginid throws NumberFormatException
            	// here.
            	isAdmin = DMUserHandler.isUserManagingAllComputers(Long.valueOf(loginid.toString()));
            }
            if (viewConfiguration != null)
            {
                String cvName = viewConfiguration.getCvName();
                if ("InvSWDetails".equalsIgnoreCase(cvName))
                {
                    selectQuery = setInstalledSwCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvSoftware".equalsIgnoreCase(cvName))
                {
                    selectQuery = setSoftwareSummaryCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvHardware".equalsIgnoreCase(cvName))
                {
                    selectQuery = setHardwareSummaryCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvSWMRulesCompWiseSummary".equalsIgnoreCase(cvName))
                {
                    selectQuery = setSWMSummaryCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvPSWUninstallStatus".equalsIgnoreCase(cvName))
                {
                    selectQuery = setUninstallStatusCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvLicenseDetailsListQuery".equalsIgnoreCase(cvName))
                {
                    selectQuery = setLicenseSWIDCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvLicToResMappingCV".equalsIgnoreCase(cvName))
                {
                    selectQuery = setLicenseResCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvComputersBySW".equalsIgnoreCase(cvName))
                {
                    selectQuery = setPSWResCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvComputersByHW".equalsIgnoreCase(cvName))
                {
                    selectQuery = setHWResCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvConfigProhbSWView".equalsIgnoreCase(cvName))
                {
                    selectQuery = setPSWCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvScanSystems".equalsIgnoreCase(cvName))
                {
                    selectQuery = setScanSystemsCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvMultiLicenseDetailsQuery_New".equalsIgnoreCase(cvName))
                {
                    selectQuery = setLicenseCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvComputersByOS".equalsIgnoreCase(cvName))
                {
                    selectQuery = updateComputerSummaryCriInSelectQuery(selectQuery,parameterList);
                }
                else if ("InvDriversByModel".equalsIgnoreCase(cvName))
                {
                    selectQuery = updateDriverSummaryCriInSelectQuery(selectQuery,parameterList);
                }
            }
            // Scope runs after the view criteria, so it is ANDed onto whatever those criteria
            // produced, including onto null.
            selectQuery = setScopeCriteriaInSelectQuery(selectQuery);
        return selectQuery;
    }
    
    /**
     * Adds the SoMUtil scope criteria only when the query's table list contains ManagedComputer;
     * other views keep their criteria unchanged. A null scope criterion leaves the existing
     * criteria as they are.
     */
    private SelectQuery setScopeCriteriaInSelectQuery(SelectQuery selectQuery){
		if(selectQuery.getTableList().contains(new Table("ManagedComputer"))){
			Criteria criteria = getJoinedCriteria(selectQuery.getCriteria(), SoMUtil.getInstance().getScopeCriteria());
			selectQuery.setCriteria(criteria);
		}
    	return selectQuery;
    }

    /**
     * Filters by compliance status. For non-admins it also matches InvTechSWSummary.TECH_ID
     * against the loginid parameter.
     */
    private SelectQuery setLicenseCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        Criteria criteria = selectQuery.getCriteria();
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS") , COMPLIANCE_STATUS_FILTER));
        if(!isAdmin){
        	criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvTechSWSummary", "TECH_ID") , "loginid"));
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Limits the OS summary to the single computer named by residfilter; without that parameter
     * the criteria are unchanged.
     */
    private SelectQuery updateComputerSummaryCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        Criteria criteria = selectQuery.getCriteria();
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvComputer", "COMPUTER_ID") ,RES_ID_FILTER));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
    
    /**
     * Replaces any criteria already on the query instead of ANDing, so only rows whose
     * ResourceLiveStatus.STATUS equals 1 remain. That table must already be part of the view's
     * joins.
     */
    private SelectQuery updateDriverSummaryCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
    	Criteria criteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS") , Integer.valueOf(1) , Criteria.EQUAL);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Applies the domain or branch filter, pushes the hwid filter into the SubQuery derived table
     * that getComputersByHWSQ added, and optionally restricts the result to custom group members.
     */
    private SelectQuery setHWResCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        Criteria criteria = selectQuery.getCriteria();
        Criteria domainCri = getFilterCri(parameterList , Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME") , DOMAIN_FILTER);
        Criteria branchOfficeCri = getFilterCri(parameterList , Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME") ,BRANCH_OFFICE_FILTER);
        // When both domain and branch filters are present, only the domain filter is used; the
        // branch filter applies only when no domain value is given. This same pattern recurs in
        // several methods below.
        criteria = getJoinedCriteria(criteria, (domainCri == null) ?  branchOfficeCri : domainCri);
        if(selectQuery.getDerivedTables() != null){
        	for (Object objTable : selectQuery.getDerivedTables()) {
        		if(objTable instanceof DerivedTable){
                    DerivedTable dtable =(DerivedTable) objTable;
                    if(dtable.getTableAlias().equals("SubQuery")){
                    	SelectQuery subQuery = (SelectQuery)dtable.getSubQuery();
                    	// setCriteria replaces the subquery's criteria. Without a hwid parameter
                    	// the value set is null, and the copies count then spans all components.
                    	// Example: hwid=42 counts only component rows for hardware 42 on each
                    	// computer.
                    	subQuery.setCriteria(getFilterCri(parameterList , Column.getColumn("InvHWComponent", "HW_ID") ,"hwID"));
                    }
        		}
			}
        }
        // String.valueOf turns a missing key into "null", so this test skips both an absent
        // parameter and the literal text null. The comparison with all is case-sensitive.
        String customGpStr = String.valueOf(parameterList.get(CUSTOMGROUPFILTER));
        if (!"null".equalsIgnoreCase(customGpStr) && !"all".equals(customGpStr)) {
			// The custom group join is added only when neither a domain nor a branch filter
			// applied, so these filters never combine with a group.
			if (domainCri == null && branchOfficeCri == null) {
				selectQuery.addJoin(new Join("Resource",
						"CustomGroupMemberRel", new String[] { "RESOURCE_ID" },
						new String[] { "MEMBER_RESOURCE_ID" }, Join.INNER_JOIN));
				// The second join brings Resource in again under the alias GroupResource, so the
				// group's own row can be matched by NAME separately from the member's Resource
				// row. Example: customgroupfilter=LabGroup keeps only members of the group named
				// LabGroup.
				selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource",
						new String[] { "GROUP_RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, "CustomGroupMemberRel",
						"GroupResource", Join.INNER_JOIN));
				Criteria customGpCriteria = new Criteria(Column.getColumn(
						"GroupResource", "NAME", "GroupResourceName"),
						customGpStr, QueryConstants.EQUAL);
				selectQuery.addSelectColumn(new Column("GroupResource",
						"RESOURCE_ID", "GroupResourceId"));
				selectQuery.addSelectColumn(new Column("GroupResource", "NAME",
						"GroupResourceName"));
				criteria = getJoinedCriteria(criteria, customGpCriteria);
			}
		}
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Combines the resource, agent install status, domain or branch, platform, live status, scan
     * status and OS filters. Each absent parameter contributes null, and getJoinedCriteria skips
     * nulls.
     */
    private SelectQuery setScanSystemsCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        Criteria criteria = selectQuery.getCriteria();
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("ManagedComputer", "RESOURCE_ID") , RES_ID_FILTER));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("ManagedComputer", "INSTALLATION_STATUS") , AGENT_INSTALL_STATUS_FILTER));
        
        Criteria domainCri = getFilterCri(parameterList , Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME") , DOMAIN_FILTER);
        Criteria branchOfficeCri = getFilterCri(parameterList , Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME") , BRANCH_OFFICE_FILTER);
        criteria = getJoinedCriteria(criteria, (domainCri == null) ?  branchOfficeCri : domainCri);
        
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("Computer", "OS_PLATFORM") , PLATFORM_FILTER));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("ResourceLiveStatus", "STATUS") , LIVE_STATUS_FILTER));
        // The scan status helper widens -1 to match both null and -1, because computers without a
        // scan row produce null in that column.
        criteria = getJoinedCriteria(criteria, getScanStatusFilterCri(parameterList , Column.getColumn("InvClientScanStatus", "SCAN_STATUS") , SCAN_STATUS_FILTER));
        criteria = getJoinedCriteria(criteria,getOSFilterCri(parameterList));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
    
    /**
     * Passes the raw osfilter value to InvHWReportsTRAction.getOSCriteria; the value is null when
     * the parameter is absent. The result is joined like the other filters, so a null criterion
     * adds nothing.
     */
    private Criteria getOSFilterCri(HashMap parameterList)
    {
    	String osName = (String) parameterList.get(OSFILTER);
    	return InvHWReportsTRAction.getOSCriteria(osName, null);
    }
    
    /**
     * Null-tolerant AND. If both are present they are ANDed. If only one is present, that one is
     * returned. If both are null, the result is null, which leaves the query unfiltered once it is
     * set.
     */
    private Criteria getJoinedCriteria(Criteria firstCri , Criteria secondCri){
    	if((firstCri != null) && (secondCri != null)){
    		return firstCri.and(secondCri);
    	} else if(firstCri != null){
    		return firstCri;
    	} else if(secondCri != null){
    		return secondCri;
    	}else{
    		return null;
    	}
    }

    /**
     * Always restricts to software whose IS_USAGE_PROHIBITED equals 2. Uninstall support and
     * installer format are optional filters. The non-admin TECH_ID filter relies on the
     * InvTechSWSummary join that updateProhibitedSWQuery adds.
     */
    private SelectQuery setPSWCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        Criteria criteria = selectQuery.getCriteria();
        criteria = getJoinedCriteria(criteria, new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED") , 2 , QueryConstants.EQUAL));
	    criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSW", "IS_UNINSTALLABLE") , UNINSTALL_SUPPORT_FILTER));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSW", "INSTALLED_FORMAT") , INSTALLER_FORMAT_FILTER));
        if(!isAdmin){
        	criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvTechSWSummary", "TECH_ID") , "loginid"));
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * The swid and prohibitedswid filters both target InvSW.SOFTWARE_ID and are ANDed, so if both
     * are given with different values no row matches. The remaining filters are each optional
     * equality tests.
     */
    private SelectQuery setPSWResCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        
        Criteria criteria = selectQuery.getCriteria();
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSW", "SOFTWARE_ID") , "swid"));
	    criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSW", "SOFTWARE_ID") , "prohibitedswid"));
        Criteria domainCri = getFilterCri(parameterList , Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME") , DOMAIN_FILTER);
        Criteria branchOfficeCri = getFilterCri(parameterList , Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME") , BRANCH_OFFICE_FILTER);
        criteria = getJoinedCriteria(criteria, (domainCri == null) ?  branchOfficeCri : domainCri);
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("Computer", "OS_PLATFORM") , PLATFORM_FILTER));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("ResourceLiveStatus", "STATUS") , LIVE_STATUS_FILTER));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSWExtn", "ARCHITECTURE") , OS_COMPATIBILITY_FILTER));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSW", "SW_TYPE") , LICENSE_TYPE_FILTER));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSW", "IS_USAGE_PROHIBITED") , ACCESS_TYPE_FILTER));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS") , COMPLIANCE_STATUS_FILTER));
        criteria = getJoinedCriteria(criteria, getCategoryFilterCri(parameterList , Column.getColumn("InvSWCategory", "SW_CATEGORY_NAME") , CATEGORY_FILTER));
        
        // Pairs with the left join in getComputersBySWSQ: when a prohibited software id is
        // requested, rows are also limited to software whose IS_USAGE_PROHIBITED equals 2.
        if(parameterList.get("prohibitedswid")!=null){
        	criteria = getJoinedCriteria(criteria, new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), Integer.valueOf(2), QueryConstants.EQUAL));
        }
        
        String customGpStr = String.valueOf(parameterList.get(CUSTOMGROUPFILTER));
        if (!"null".equalsIgnoreCase(customGpStr) && !"all".equals(customGpStr)) {
			if (domainCri == null && branchOfficeCri == null) {
				selectQuery.addJoin(new Join("Resource",
						"CustomGroupMemberRel", new String[] { "RESOURCE_ID" },
						new String[] { "MEMBER_RESOURCE_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource",
						new String[] { "GROUP_RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, "CustomGroupMemberRel",
						"GroupResource", Join.INNER_JOIN));
				Criteria customGpCriteria = new Criteria(Column.getColumn(
						"GroupResource", "NAME", "GroupResourceName"),
						customGpStr, QueryConstants.EQUAL);
				selectQuery.addSelectColumn(new Column("GroupResource",
						"RESOURCE_ID", "GroupResourceId"));
				selectQuery.addSelectColumn(new Column("GroupResource", "NAME",
						"GroupResourceName"));
				criteria = getJoinedCriteria(criteria, customGpCriteria);
			}
		}
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }


    /**
     * Filters license-to-resource rows by license id, managed software id, domain or branch, and
     * license name, each applied only when its parameter is present.
     */
    private SelectQuery setLicenseResCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        Criteria criteria = selectQuery.getCriteria();
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSWLicenseDetails", "LICENSE_DETAILS_ID") , "licid"));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID") , "licswid"));
        Criteria domainCri = getFilterCri(parameterList , Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME") , DOMAIN_FILTER);
        Criteria branchOfficeCri = getFilterCri(parameterList , Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME") , BRANCH_OFFICE_FILTER);
        criteria = getJoinedCriteria(criteria, (domainCri == null) ?  branchOfficeCri : domainCri);
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSWLicenseDetails", "LICENSE_NAME") , "licensefilter"));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * The key swID is lowercased to swid before the lookup, as getFilterCri does for every name.
     */
    private SelectQuery setLicenseSWIDCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        Criteria criteria = selectQuery.getCriteria();
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSW", "SOFTWARE_ID") , "swID"));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Returns null when branch is absent or empty. Any other value goes to new Long, which throws
     * NumberFormatException if the value is not numeric. The resulting BRANCH_OFFICE_ID comparison
     * passes false as the fourth Criteria argument.
     */
    private Criteria getBranchCriteria(HashMap parameterList)
    {
        Criteria criteria = null;
        String branchIdStr = String.valueOf(parameterList.get("branch"));
        if(!"null".equalsIgnoreCase(branchIdStr) && !"".equals(branchIdStr))
        {
            Long branchId = new Long(branchIdStr);
            criteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), new Long(branchId.longValue()), QueryConstants.EQUAL, false);
        }
        return criteria;
        
    }

    /**
     * Unlike getFilterCri, this skips the value all. URLDecoder.decode first turns plus signs and
     * percent escapes back into characters, so an encoded domain name is compared in readable
     * form.
     */
    private Criteria getDomainCriteria(HashMap parameterList)
    {
        Criteria criteria = null;
        String domainFilter = String.valueOf(parameterList.get(DOMAIN_FILTER));
        if(!"null".equalsIgnoreCase(domainFilter) && !"".equals(domainFilter) && !"all".equals(domainFilter))
        {
            domainFilter = URLDecoder.decode(domainFilter);
            criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter ,QueryConstants.EQUAL, false);
        }
        return criteria;
    }

    /**
     * Builds its filters with getDomainCriteria and getBranchCriteria rather than getFilterCri, so
     * domain and branch can both apply together here. A resid that is present but not numeric
     * throws NumberFormatException.
     */
    private SelectQuery setUninstallStatusCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        Criteria criteria = selectQuery.getCriteria();
        Criteria domainCriteria = getDomainCriteria(parameterList);
        Criteria branchCriteria = getBranchCriteria(parameterList);
        Criteria resCrit = null;
        String resID = String.valueOf(parameterList.get("resid"));
        if(!"null".equalsIgnoreCase(resID)){
            long compID = Long.valueOf(resID).longValue();
            resCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Long.valueOf(compID), QueryConstants.EQUAL, false);
            // ANDs the resource test in front of any existing criteria; the result is equivalent
            // to calling getJoinedCriteria.
            criteria = (criteria == null)?resCrit:resCrit.and(criteria);
        }
            if (domainCriteria != null)
            {
                criteria = getJoinedCriteria(criteria, domainCriteria);
            }
            if (branchCriteria != null) {
                criteria = getJoinedCriteria(criteria, branchCriteria);
            }
            selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Applies the domain or branch filter and the rule id filter to the per-computer metering
     * view, and joins the custom group under the same conditions as setHWResCriInSelectQuery.
     */
    private SelectQuery setSWMSummaryCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        Criteria criteria = selectQuery.getCriteria();
        Criteria domainCri = getFilterCri(parameterList , Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME") , DOMAIN_FILTER);
        Criteria branchOfficeCri = getFilterCri(parameterList , Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME") , BRANCH_OFFICE_FILTER);
        criteria = getJoinedCriteria(criteria, (domainCri == null) ?  branchOfficeCri : domainCri);
    	criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSoftwareMeteringUsageSummary", "APP_DEFINITION_ID") , "swmeruleid"));
    	
    	String customGpStr = String.valueOf(parameterList.get(CUSTOMGROUPFILTER));
    	if (!"null".equalsIgnoreCase(customGpStr) && !"all".equals(customGpStr)) {
			if (domainCri == null && branchOfficeCri == null) {
				selectQuery.addJoin(new Join("Resource",
							"CustomGroupMemberRel", new String[] { "RESOURCE_ID" },
							new String[] { "MEMBER_RESOURCE_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource",
						new String[] { "GROUP_RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, "CustomGroupMemberRel",
						"GroupResource", Join.INNER_JOIN));

				Criteria customGpCriteria = new Criteria(Column.getColumn(
						"GroupResource", "NAME", "GroupResourceName"),
						customGpStr, QueryConstants.EQUAL);
				selectQuery.addSelectColumn(new Column("GroupResource",
						"RESOURCE_ID", "GroupResourceId"));
				selectQuery.addSelectColumn(new Column("GroupResource", "NAME",
						"GroupResourceName"));
				criteria = getJoinedCriteria(criteria, customGpCriteria);
			}
		}
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

	/**
	 * Hides software whose count is zero in the chosen summary table. It then adds optional
	 * filters, and for non-admins restricts that same table to the caller's TECH_ID.
	 */
	private SelectQuery setSoftwareSummaryCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        Criteria criteria = selectQuery.getCriteria();
    	// Relies on technicianSWTableName as left by getSoftwareViewSelectQuery. Example: an admin
    	// with domainfilter set gets InvSWDomainSummary.SW_COUNT != 0, while a non-admin without
    	// filters gets InvTechSWSummary.SW_COUNT != 0.
    	Criteria countCriteria = new Criteria(Column.getColumn(technicianSWTableName, "SW_COUNT"),Integer.valueOf(0), QueryConstants.NOT_EQUAL);
    	criteria = getJoinedCriteria(criteria, countCriteria);
    	
    	Criteria domainCri = getFilterCri(parameterList , Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME") , DOMAIN_FILTER);
        Criteria branchOfficeCri = getFilterCri(parameterList , Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME") , BRANCH_OFFICE_FILTER);
        criteria = getJoinedCriteria(criteria, (domainCri == null) ?  branchOfficeCri : domainCri);
        
    	criteria = getJoinedCriteria(criteria , getFilterCri(parameterList,Column.getColumn("InvSW", "SW_TYPE"),LICENSE_TYPE_FILTER));
        criteria = getJoinedCriteria(criteria , getFilterCri(parameterList,Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"),ACCESS_TYPE_FILTER));
        // This view uses getComplianceStatusFilterCri, where -1 matches only null, while
        // InvSWDetails uses getComplianceStatusCriteria, where -1 matches -1 or null.
        criteria = getJoinedCriteria(criteria , getComplianceStatusFilterCri(parameterList,Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"),COMPLIANCE_STATUS_FILTER));
        criteria = getJoinedCriteria(criteria , getCategoryFilterCri(parameterList,Column.getColumn("InvSWCategory", "SW_CATEGORY_NAME"),CATEGORY_FILTER));
        if(!isAdmin){
        	criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn(technicianSWTableName, "TECH_ID") , "loginid"));
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Hardware counterpart of the software summary criteria. HW_COUNT and TECH_ID are read from
     * technicianHWTableName as set by getHardwareViewSelectQuery. Type, manufacturer and hardware
     * type filters are optional.
     */
    private SelectQuery setHardwareSummaryCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        Criteria criteria = selectQuery.getCriteria();
        Criteria countCriteria = new Criteria(Column.getColumn(technicianHWTableName, "HW_COUNT"),Integer.valueOf(0), QueryConstants.NOT_EQUAL);
        // Inline version of getJoinedCriteria for the non-null countCriteria.
        criteria =  (criteria == null) ? countCriteria : criteria.and(countCriteria);

        Criteria domainCri = getFilterCri(parameterList , Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME") , DOMAIN_FILTER);
        Criteria branchOfficeCri = getFilterCri(parameterList , Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME") , BRANCH_OFFICE_FILTER);
        criteria = getJoinedCriteria(criteria, (domainCri == null) ?  branchOfficeCri : domainCri);
        
        criteria = getJoinedCriteria(criteria,getFilterCri(parameterList,Column.getColumn("InvHW", "COMPONENT_TYPE"),"typeFilter"));
        criteria = getJoinedCriteria(criteria,getFilterCri(parameterList,Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"),"manufacturerFilter"));
        criteria = getJoinedCriteria(criteria,getFilterCri(parameterList,Column.getColumn("InvHardwareType", "DESCRIPTION"),"hardwareTypeFilter"));
        if(!isAdmin){
        	criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn(technicianHWTableName, "TECH_ID") , "loginid"));
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Filters installed software by computer, license type, access type, compliance, category and
     * architecture. Unless an osFilter key is present it also adds an OS match join. Distinct is
     * set here too, so the result deduplicates even when this is called on its own.
     */
    public SelectQuery setInstalledSwCriInSelectQuery(SelectQuery selectQuery,
            HashMap parameterList) {
        Criteria criteria = selectQuery.getCriteria();
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSWInstalled", "COMPUTER_ID") , "resID"));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList ,Column.getColumn("InvSW", "SW_TYPE") ,LICENSE_TYPE_FILTER));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"),ACCESS_TYPE_FILTER));
        criteria = getJoinedCriteria(criteria, getComplianceStatusCriteria(parameterList,Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"),COMPLIANCE_STATUS_FILTER)); // No I18N
        criteria = getJoinedCriteria(criteria, getCategoryFilterCri(parameterList,Column.getColumn("InvSWCategory", "SW_CATEGORY_NAME"),CATEGORY_FILTER));
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList , Column.getColumn("InvSWExtn", "ARCHITECTURE"),OS_COMPATIBILITY_FILTER));
        // This key is checked exactly as spelled, with no lowercasing. When it is absent, the
        // inner join keeps only installs whose software OS platform equals the platform of the
        // computer it is installed on.
        if(!parameterList.containsKey("osFilter")){
        	Criteria osCriteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), Column.getColumn("Computer", "RESOURCE_ID"), QueryConstants.EQUAL).and(
        		new Criteria(Column.getColumn("InvSWToOSRel", "OS_PLATFORM"), Column.getColumn("Computer", "OS_PLATFORM"), QueryConstants.EQUAL));
        	selectQuery.addJoin(new Join("InvSWInstalled", "Computer", osCriteria, Join.INNER_JOIN));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.setDistinct(true);
        return selectQuery;
    }
    
    /**
     * Normal values become an equality criterion from getFilterCri. For -1, getFilterCri still
     * returns a criterion because -1 is neither empty nor null, so the OR with IS NULL always has
     * a left side.
     */
    private Criteria getComplianceStatusCriteria(HashMap parameterList, Column column ,String parameterName){
    	String parameterValue = String.valueOf(parameterList.get(parameterName.toLowerCase()));
        Criteria filterCriteria = getFilterCri(parameterList,column,parameterName);
        if("-1".equalsIgnoreCase(parameterValue)){
            Criteria nullCriteria = new Criteria(column,null,QueryConstants.EQUAL);
            filterCriteria = filterCriteria.or(nullCriteria);
            return filterCriteria;
        }
        else if("3".equalsIgnoreCase(parameterValue)){
        	// For the value 3 the equality criterion is discarded, and rows are matched on
        	// IS_LICENSE_EXPIRED being true instead.
        	filterCriteria = new Criteria(Column.getColumn("InvSWLicenseUsage", "IS_LICENSE_EXPIRED"),Boolean.TRUE,QueryConstants.EQUAL);
        }
        return filterCriteria;
    }
    
    
    /**
     * Matches the category column against the given value. For the nine listed names it also
     * accepts a second fixed stored value, ORed with the plain match. Example: Database matches
     * rows holding either Database or its fixed alternative. Other names use the single equality.
     */
    private Criteria getCategoryFilterCri(HashMap parameterList , Column column,String parameterName){
    	String parameterValue = String.valueOf(parameterList.get(parameterName.toLowerCase()));
        Criteria criteria = null;
        if(!"null".equalsIgnoreCase(parameterValue) && !"".equalsIgnoreCase(parameterValue)){
            criteria = new Criteria(column ,parameterValue ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue());
            if(parameterValue.equalsIgnoreCase("Accounting")){
         	   criteria = criteria.or( new Criteria(column ,"dc.inventory.sfw_category.db.Accounting" ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue()));
            }else if(parameterValue.equalsIgnoreCase("Database")){
         	   criteria = criteria.or( new Criteria(column ,"dc.inventory.sfw_category.db.Database" ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue()));
            }else if(parameterValue.equalsIgnoreCase("Development")){
          	   criteria = criteria.or( new Criteria(column ,"dc.inventory.sfw_category.db.Development" ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue()));
            }else if(parameterValue.equalsIgnoreCase("Driver")){
          	   criteria = criteria.or( new Criteria(column ,"dc.inventory.sfw_category.db.Driver" ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue()));
            }else if(parameterValue.equalsIgnoreCase("Game")){
          	   criteria = criteria.or( new Criteria(column ,"dc.inventory.sfw_category.db.Game" ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue()));
            }else if(parameterValue.equalsIgnoreCase("Graphics")){
          	   criteria = criteria.or( new Criteria(column ,"dc.inventory.sfw_category.db.Graphics" ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue()));
            }else if(parameterValue.equalsIgnoreCase("Internet")){
          	   criteria = criteria.or( new Criteria(column ,"dc.image.nat.internet" ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue()));
            }else if(parameterValue.equalsIgnoreCase("Multimedia")){
          	   criteria = criteria.or( new Criteria(column ,"dc.inventory.sfw_category.db.Multimedia" ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue()));
            }else if(parameterValue.equalsIgnoreCase("Others")){
          	   criteria = criteria.or( new Criteria(column ,"dc.common.OTHERS" ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue()));
            }
        }
        return criteria;
    }
    
    /**
     * -1 becomes an IS NULL test. Other non-empty values become an equality test built with the
     * three-argument constructor, unlike getFilterCri, which passes false as a fourth argument.
     */
    private Criteria getComplianceStatusFilterCri(HashMap parameterList , Column column ,String parameterName)
    {
    	String parameterValue = String.valueOf(parameterList.get(parameterName.toLowerCase()));
        Criteria criteria = null;
        if("-1".equalsIgnoreCase(parameterValue)){
            criteria = new Criteria(column,null,QueryConstants.EQUAL);
        }
        else if(!"null".equalsIgnoreCase(parameterValue) && !"".equalsIgnoreCase(parameterValue)){
            criteria = new Criteria(column ,parameterValue ,QueryConstants.EQUAL);
        }
        return criteria;
    }

    /**
     * The shared filter builder. String.valueOf turns a missing key into "null", so an absent key,
     * a blank value, and the text null in any case all return null, and callers' joins then skip
     * the filter.
     */
    private Criteria getFilterCri(HashMap parameterList , Column column ,String parameterName){
    	String parameterValue = String.valueOf(parameterList.get(parameterName.toLowerCase()));
        Criteria criteria = null;
        if(!"null".equalsIgnoreCase(parameterValue) && !"".equalsIgnoreCase(parameterValue)){
            criteria = new Criteria(column ,parameterValue ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue());
        }
        return criteria;
    }
    
    /**
     * -1 becomes column IS NULL OR column = -1. Any other non-empty value becomes a plain equality
     * test, and an absent or blank value returns null.
     */
    private Criteria getScanStatusFilterCri(HashMap parameterList , Column column ,String parameterName){
    	String parameterValue = String.valueOf(parameterList.get(parameterName.toLowerCase()));
        Criteria criteria = null;
        if(!"null".equalsIgnoreCase(parameterValue) && !"".equalsIgnoreCase(parameterValue)){
        	if("-1".equalsIgnoreCase(parameterValue)){
        		criteria = new Criteria(column,null,QueryConstants.EQUAL,Boolean.FALSE.booleanValue());
        		criteria = criteria.or(new Criteria(column ,Integer.valueOf(-1) ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue()));
            } else {
            	criteria = new Criteria(column ,parameterValue ,QueryConstants.EQUAL,Boolean.FALSE.booleanValue());
            }
        }
        return criteria;
    }
    
   /**
    * Chooses where counts come from. A domain filter uses the domain summary, otherwise a branch
    * filter uses the branch summary, otherwise the overall summary is used. The network count is
    * always read from the non-technician table, and the managed count from technicianSWTableName,
    * which is set here for setSoftwareSummaryCriInSelectQuery.
    */
   private SelectQuery getSoftwareViewSelectQuery(SelectQuery selectQuery,
            HashMap parameterList)
    {
        String domain = String.valueOf(parameterList.get(DOMAIN_FILTER));
        String branch = String.valueOf(parameterList.get(BRANCH_OFFICE_FILTER));
        Column countCol = Column.getColumn("InvSWSummary", "SW_COUNT",NETWORK_INSTALLATIONS);
        Column managedCol = (isAdmin) ? Column.getColumn("InvSWSummary", "SW_COUNT",MANAGED_INSTALLATIONS) : Column.getColumn("InvTechSWSummary", "SW_COUNT",MANAGED_INSTALLATIONS);

        // Unlike getFilterCri, this test treats an empty string as a configured domain; only an
        // absent value or all falls through.
        if(!"null".equalsIgnoreCase(domain) && !"all".equals(domain))
        { //If domain filters are configured
            selectQuery.addJoin(new Join("InvManagedSW", "InvSWDomainSummary", new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
            // Used as the join condition to Resource, this ties each domain summary row to the
            // domain's Resource row, whose DOMAIN_NETBIOS_NAME setSoftwareSummaryCriInSelectQuery
            // then filters.
            Criteria criteria = new Criteria(Column.getColumn("InvSWDomainSummary", "DOMAIN_ID"), Column.getColumn("Resource", "RESOURCE_ID") ,QueryConstants.EQUAL);
            if(isAdmin){
            	technicianSWTableName = "InvSWDomainSummary";
            	selectQuery.addJoin(new Join("InvSWDomainSummary", "Resource", criteria, Join.INNER_JOIN));
            }else{
            	technicianSWTableName = "InvTechSWDomainSummary";
            	selectQuery.addJoin(new Join("InvManagedSW", "InvTechSWDomainSummary", new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
            	// For non-admins, both domain summary tables must point at the same Resource row,
            	// so a technician's managed count and the network count refer to one domain.
            	criteria = criteria.and(new Criteria(Column.getColumn("InvTechSWDomainSummary", "DOMAIN_ID"), Column.getColumn("Resource", "RESOURCE_ID") ,QueryConstants.EQUAL));
            	selectQuery.addJoin(new Join("InvTechSWDomainSummary", "Resource", criteria, Join.INNER_JOIN));
            }
            countCol = Column.getColumn("InvSWDomainSummary", "SW_COUNT",NETWORK_INSTALLATIONS); //No I18N
            managedCol = Column.getColumn(technicianSWTableName, "SW_COUNT",MANAGED_INSTALLATIONS);
        }
        else if(!"null".equalsIgnoreCase(branch) && !"all".equals(branch))
        { //If branch office filters are configured
            selectQuery.addJoin(new Join("InvManagedSW", "InvSWBranchSummary", new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("InvSWBranchSummary", "BRANCH_OFFICE_ID"), Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"),QueryConstants.EQUAL);
            if(isAdmin){
            	technicianSWTableName = "InvSWBranchSummary";
            	selectQuery.addJoin(new Join("InvSWBranchSummary", "BranchOfficeDetails", criteria, Join.INNER_JOIN));
            }else{
            	technicianSWTableName = "InvTechSWBranchSummary";
            	selectQuery.addJoin(new Join("InvManagedSW", "InvTechSWBranchSummary", new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
            	// Same pairing as for domains: both branch summary tables must reference the same
            	// BranchOfficeDetails row.
            	criteria = criteria.and(new Criteria(Column.getColumn("InvTechSWBranchSummary", "BRANCH_OFFICE_ID"), Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"),QueryConstants.EQUAL));
            	selectQuery.addJoin(new Join("InvTechSWBranchSummary", "BranchOfficeDetails", criteria, Join.INNER_JOIN));
            }
            countCol = Column.getColumn("InvSWBranchSummary", "SW_COUNT",NETWORK_INSTALLATIONS); //No I18N
            managedCol = Column.getColumn(technicianSWTableName, "SW_COUNT",MANAGED_INSTALLATIONS);
        }else{
            // Without a domain or branch filter, the counts come from InvSWSummary, plus
            // InvTechSWSummary for non-admins. The initial countCol and managedCol already name
            // those tables.
            selectQuery.addJoin(new Join("InvManagedSW", "InvSWSummary", new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
            if(!isAdmin){
            	selectQuery.addJoin(new Join("InvManagedSW", "InvTechSWSummary", new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
            }
        }
        selectQuery.addSelectColumn(countCol);
        selectQuery.addSelectColumn(managedCol);
        selectQuery.setDistinct(true);
        return selectQuery;
    }

    /**
     * Returns a newly created query over InvHW with its type and manufacturer joins; the
     * selectQuery argument is not used. The domain and branch handling matches the software
     * builder, and non-admins additionally get the technician table's TECH_ID column.
     */
    private SelectQuery getHardwareViewSelectQuery(SelectQuery selectQuery,
            HashMap parameterList)
    {
        
        SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("InvHW"));
        selectQuery1.addJoin(new Join("InvHW", "InvHardwareType", new String[] { "COMPONENT_TYPE" }, new String[] { "HARDWARE_TYPE" }, Join.INNER_JOIN));
        selectQuery1.addJoin(new Join("InvHW", "InvManufacturer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, Join.INNER_JOIN));
        selectQuery1.addSelectColumn(new Column("InvHW", "HW_ID" ,"InvHW.HW_ID"));
        selectQuery1.addSelectColumn(new Column("InvHW", "HW_NAME" ,"InvHW.HW_NAME"));
        selectQuery1.addSelectColumn(new Column("InvHardwareType", "DESCRIPTION" ,"InvHardwareType.DESCRIPTION"));
        selectQuery1.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME" ,"InvManufacturer.MANUFACTURER_NAME"));
                
        Column countCol = Column.getColumn("InvHWSummary", "HW_COUNT",NETWORK_INSTALLATIONS);
        // These defaults hold only when neither a domain nor a branch filter is set; both branches
        // below replace them.
        Column managedCountCol = (isAdmin) ? Column.getColumn("InvHWSummary", "HW_COUNT",MANAGED_INSTALLATIONS) : Column.getColumn("InvTechHWSummary", "HW_COUNT",MANAGED_INSTALLATIONS);
        String domain = String.valueOf(parameterList.get(DOMAIN_FILTER));
        String branch = String.valueOf(parameterList.get(BRANCH_OFFICE_FILTER));
        
        if(!"null".equalsIgnoreCase(domain) && !"all".equals(domain))
        { //If domain filters are configured
            selectQuery1.addJoin(new Join("InvHW", "InvHWDomainSummary", new String[] { "HW_ID" }, new String[] { "HW_ID" }, Join.INNER_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("InvHWDomainSummary", "DOMAIN_ID"), Column.getColumn("Resource", "RESOURCE_ID") ,QueryConstants.EQUAL);
            
            if(isAdmin){
            	technicianHWTableName = "InvHWDomainSummary";
            	selectQuery1.addJoin(new Join("InvHWDomainSummary", "Resource", criteria, Join.INNER_JOIN));
            }else{
            	technicianHWTableName = "InvTechHWDomainSummary";
            	criteria = criteria.and(new Criteria(Column.getColumn("InvTechHWDomainSummary", "DOMAIN_ID"), Column.getColumn("Resource", "RESOURCE_ID") ,QueryConstants.EQUAL));
            	selectQuery1.addJoin(new Join("InvHW", "InvTechHWDomainSummary", new String[] { "HW_ID" }, new String[] { "HW_ID" }, Join.INNER_JOIN));
            	selectQuery1.addJoin(new Join("InvTechHWDomainSummary", "Resource", criteria, Join.INNER_JOIN));
            	// Selecting TECH_ID exposes the technician column that
            	// setHardwareSummaryCriInSelectQuery filters against loginid.
            	Column techIDCol = Column.getColumn("InvTechHWDomainSummary","TECH_ID" ,"InvTechHWDomainSummary.TECH_ID");
            	selectQuery1.addSelectColumn(techIDCol);
            }
            countCol = Column.getColumn("InvHWDomainSummary", "HW_COUNT",NETWORK_INSTALLATIONS); //No I18N
            managedCountCol = Column.getColumn(technicianHWTableName, "HW_COUNT",MANAGED_INSTALLATIONS);
        }
        else if(!"null".equalsIgnoreCase(branch) && !"all".equals(branch))
        { //If branch office filters are configured
            selectQuery1.addJoin(new Join("InvHW", "InvHWBranchSummary", new String[] { "HW_ID" }, new String[] { "HW_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("InvHWBranchSummary", "BRANCH_OFFICE_ID"), Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"),QueryConstants.EQUAL);
            if(isAdmin){
            	technicianHWTableName = "InvHWBranchSummary";
            	selectQuery1.addJoin(new Join("InvHWBranchSummary", "BranchOfficeDetails", criteria, Join.INNER_JOIN));
            }else{
            	technicianHWTableName = "InvTechHWBranchSummary";
            	selectQuery1.addJoin(new Join("InvHW", "InvTechHWBranchSummary", new String[] { "HW_ID" }, new String[] { "HW_ID" }, Join.INNER_JOIN));
            	criteria = criteria.and(new Criteria(Column.getColumn("InvTechHWBranchSummary", "BRANCH_OFFICE_ID"), Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"),QueryConstants.EQUAL));
            	selectQuery1.addJoin(new Join("InvTechHWBranchSummary", "BranchOfficeDetails", criteria, Join.INNER_JOIN));
            	Column techIDCol = Column.getColumn("InvTechHWBranchSummary","TECH_ID" ,"InvTechHWBranchSummary.TECH_ID");
            	selectQuery1.addSelectColumn(techIDCol);
            }
            countCol = Column.getColumn("InvHWBranchSummary", "HW_COUNT",NETWORK_INSTALLATIONS); //No I18N
            managedCountCol = Column.getColumn(technicianHWTableName, "HW_COUNT",MANAGED_INSTALLATIONS);
        }
        else
        {
            // Inner joins drop hardware with no summary row, and for non-admins also hardware with
            // no technician summary row.
            selectQuery1.addJoin(new Join("InvHW", "InvHWSummary", new String[] { "HW_ID" }, new String[] { "HW_ID" }, Join.INNER_JOIN));
            if(!isAdmin){
            	selectQuery1.addJoin(new Join("InvHW", "InvTechHWSummary", new String[] { "HW_ID" }, new String[] { "HW_ID" }, Join.INNER_JOIN));
            }
        }
        
        selectQuery1.addSelectColumn(countCol);
        selectQuery1.addSelectColumn(managedCountCol);
        
        // Distinct is set on the new query, because updateSelectQuery's own setDistinct applies to
        // whatever query this method returns.
        selectQuery1.setDistinct(true);
        return selectQuery1;
    }
   
   /**
    * Discards the incoming query and builds one over InvGroupedSW. The InvManagedSW rows are
    * counted per MANAGED_SW_ID and joined back to InvSW for names. Example: a managed id 7 with
    * four InvManagedSW rows yields SOFTWARE_COUNT 4 alongside InvSW row 7's name and display name.
    */
   SelectQuery selectQueryForGroupSoftware(SelectQuery selectQuery,
		HashMap parameterList) {
       selectQuery = new SelectQueryImpl(Table.getTable("InvGroupedSW"));
       Table invGroupedSWTable = Table.getTable("InvGroupedSW");

       SelectQuery subSQ = new SelectQueryImpl(Table.getTable("InvManagedSW"));
       subSQ.addSelectColumn(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"));
       
       // The count reuses the name SOFTWARE_ID, so in the outer query InvManagedSW.SOFTWARE_ID
       // means the row count, not a software id.
       Column column_software_id = Column.getColumn("InvManagedSW", "SOFTWARE_ID").count();
       column_software_id.setColumnAlias("SOFTWARE_ID");
       subSQ.addSelectColumn(column_software_id);
       
	   List list = new ArrayList();
	   Column groupByCol = Column.getColumn("InvManagedSW", "MANAGED_SW_ID");
	   list.add(groupByCol);
	   GroupByClause groupBy = new GroupByClause(list);
	   subSQ.setGroupByClause(groupBy);
       
	   // Aliasing the derived table as InvManagedSW shadows the real table name, so outer
	   // references to InvManagedSW columns resolve to the grouped id and count.
	   DerivedTable dtab = new DerivedTable(
				"InvManagedSW", subSQ);
	  // Matches each grouped entry's SOFTWARE_ID to a managed id; the inner join drops groups with
	  // no InvManagedSW rows.
	  selectQuery.addJoin(new Join(invGroupedSWTable, dtab, new String[] { "SOFTWARE_ID"},
			  new String[] { "MANAGED_SW_ID"}, Join.INNER_JOIN));
	  selectQuery.addSelectColumn(Column.getColumn("InvManagedSW", "MANAGED_SW_ID" ,"InvManagedSW.MANAGED_SW_ID"));
	  selectQuery.addSelectColumn(Column.getColumn("InvManagedSW", "SOFTWARE_ID","SOFTWARE_COUNT"));
	  Table invSWData = Table.getTable("InvSW");
	  
      selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID" ,"InvSW.SOFTWARE_ID"));
      selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME" ,"InvSW.SOFTWARE_NAME"));
      selectQuery.addSelectColumn(Column.getColumn("InvSW", "DISPLAY_NAME" ,"InvSW.DISPLAY_NAME"));
      // Joins each managed id to the InvSW row whose SOFTWARE_ID equals it, which supplies the
      // three InvSW columns selected above.
      selectQuery.addJoin(new Join(dtab,invSWData,new String[] {"MANAGED_SW_ID"},new String[] {"SOFTWARE_ID"},Join.INNER_JOIN));	  
	  return selectQuery;
  }
}
