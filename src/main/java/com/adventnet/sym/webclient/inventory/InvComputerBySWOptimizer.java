/*
 * Builds the list query of computers by installed software in two layers. An inner query over
 * installed software, software, managed computer and resource rows is wrapped as the derived table
 * "baseQuery". An outer query then joins computer, OS, network, branch, user and live-status
 * tables onto that derived table. A flat reference query joins the same tables directly and is
 * handed to reconstructQuery whenever a request filter names a table the inner query lacks.
 * getSelectQuery assembles the layers, and setCriteria then puts scope, role, search and filter
 * criteria on the inner query, so any table a filter uses must be in the inner query first.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.adventnet.sym.webclient.common.metaqueryfw.DynamicViewQueryGeneratorUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Leans on inherited helpers such as getBaseQueryFromMetaQuery, getBaseQueryDerivedTable,
 * addComputerCustomColumn, rearrangeJoins, setSearchCriteria and getDerivedColumnsList to reach
 * the inner query through the outer query's derived table.
 */
public class InvComputerBySWOptimizer extends DCMetaQueryVRAction{

    private static final String className = InvComputerBySWOptimizer.class.getName();
    /**
     * Every catch block in this class logs here at SEVERE and none rethrows, so a failing step
     * shows up as a less filtered or less complete query rather than as an error to the caller.
     */
    private static final Logger logger = Logger.getLogger(className);
    
    /**
     * Builds the inner query, wraps it, and builds the outer and reference queries as separate
     * fresh objects. The custom column goes onto both the outer and the reference query so their
     * column sets stay aligned for later reconstruction. rearrangeJoins then gets the final say on
     * the outer query.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) {
        SelectQuery baseQuery = getBaseQuery(viewCtx);

        // The name "baseQuery" must match the table name that getMetaQuery passes to
        // Column.getColumn for every inner-query field, and the derived table rebuilt in
        // setFilterCriteria.
        DerivedTable dtBaseTable = new DerivedTable("baseQuery", baseQuery);
        SelectQuery metaQuery = getMetaQuery(dtBaseTable);
        SelectQuery referenceQuery = getReferenceQuery();
        // One try covers both calls, so if adding the column to the outer query throws, the
        // reference query is also left without it and the two stay consistent.
        try{
            addComputerCustomColumn(metaQuery, viewCtx);
            addComputerCustomColumn(referenceQuery, viewCtx);
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception occured when adding custom column to query : {0}", ex);
        }
        
        // A null result keeps the outer query as built. Any other result replaces it outright.
        SelectQuery interChangingQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
        if (interChangingQuery != null) {
            metaQuery = interChangingQuery;
        }

        return metaQuery;
    }

    /**
     * InvSWInstalled is the root, so each row is one installed-software record. Inner joins drop
     * installations whose InvSW or ManagedComputer row is missing, and computers without a
     * Resource row. Every field is aliased "Table.COLUMN", which is the name the outer query later
     * uses to address it as a column of the derived table.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx){
        SelectQuery baseQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
   
        // Renaming any alias here needs the same change in getMetaQuery, which reads these exact
        // strings off the derived table.
        baseQuery.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID",getColumnAlias("Resource","RESOURCE_ID")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("Resource","NAME",getColumnAlias("Resource","NAME")));    //NO I18N
        // CUSTOMER_ID is the key the outer query uses to left-join LiveStatusSettings, besides
        // being shown.
        baseQuery.addSelectColumn(Column.getColumn("Resource","CUSTOMER_ID",getColumnAlias("Resource","CUSTOMER_ID")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME",getColumnAlias("Resource","DOMAIN_NETBIOS_NAME")));     //NO I18N
        // ManagedComputer.RESOURCE_ID is the key the outer query uses to inner-join InvComputer on
        // COMPUTER_ID. The other per-computer joins there use Resource.RESOURCE_ID instead.
        baseQuery.addSelectColumn(Column.getColumn("ManagedComputer","RESOURCE_ID",getColumnAlias("ManagedComputer","RESOURCE_ID")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("ManagedComputer","FQDN_NAME",getColumnAlias("ManagedComputer","FQDN_NAME")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("ManagedComputer","FRIENDLY_NAME",getColumnAlias("ManagedComputer","FRIENDLY_NAME")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME",getColumnAlias("InvSW","SOFTWARE_NAME")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("InvSW","DISPLAY_NAME",getColumnAlias("InvSW","DISPLAY_NAME")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION",getColumnAlias("InvSW","SOFTWARE_VERSION")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("InvSW","SW_FAMILY",getColumnAlias("InvSW","SW_FAMILY")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("InvSWInstalled","INSTALLED_DATE",getColumnAlias("InvSWInstalled","INSTALLED_DATE")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("InvSWInstalled","LOCATION",getColumnAlias("InvSWInstalled","LOCATION")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("InvSWInstalled","UNINSTALL_STATUS",getColumnAlias("InvSWInstalled","UNINSTALL_STATUS")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("InvSWInstalled","UNINSTALL_REMARKS",getColumnAlias("InvSWInstalled","UNINSTALL_REMARKS")));    //NO I18N
        // SOFTWARE_EXTN_ID, COMPONENT_ID and SW_USAGE_ID are not shown by the outer query. They
        // are carried only as join keys for its InvSWExtn, InvSWInstalledToUserRel and
        // InvSWUsageType joins, and dropping them breaks those joins.
        baseQuery.addSelectColumn(Column.getColumn("InvSWInstalled","SOFTWARE_EXTN_ID",getColumnAlias("InvSWInstalled","SOFTWARE_EXTN_ID")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("InvSWInstalled","COMPONENT_ID",getColumnAlias("InvSWInstalled","COMPONENT_ID")));    //NO I18N
        baseQuery.addSelectColumn(Column.getColumn("InvSWInstalled","SW_USAGE_ID",getColumnAlias("InvSWInstalled","SW_USAGE_ID")));	//NO I18N

        baseQuery.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
        baseQuery.addJoin(new Join("InvSWInstalled", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Resource is reached through ManagedComputer. setRBCACriteria later attaches
        // UserResourceMapping to this Resource table, so it must stay in the inner query.
        baseQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        return baseQuery;
    }

    /**
     * Joins table and column with a dot: ("Resource", "RESOURCE_ID") gives "Resource.RESOURCE_ID".
     * The same string is the alias in the inner query, the column name on the derived table and
     * the alias in the outer query, so all three shift together if this format changes.
     */
    private String getColumnAlias(String tableName, String columnName) {
        return tableName + "." + columnName;	//# NO I18N
    }

    /**
     * Selects from the derived table, mixing fields read through "baseQuery" with columns of
     * directly joined tables. Only the InvComputer and Computer joins are inner, so a computer
     * missing either row drops out of the list. The remaining joins are left joins that produce
     * nulls when no match exists.
     */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab){
        SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
        //->Resource table columns
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("Resource","RESOURCE_ID"), getColumnAlias("Resource","RESOURCE_ID")));
        // Inner-query fields are addressed as table "baseQuery" with the dotted alias as column
        // name, and keep that alias in the outer result.
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("Resource","NAME"), getColumnAlias("Resource","NAME")));    //NO I18N
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("Resource","DOMAIN_NETBIOS_NAME"), getColumnAlias("Resource","DOMAIN_NETBIOS_NAME")));     //NO I18N
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("Resource","CUSTOMER_ID"), getColumnAlias("Resource","CUSTOMER_ID")));    //NO I18N
        //->BranchOfficeDetails table columns
        metaQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID",getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_ID")));	//NO I18N
        metaQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME",getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_NAME")));	//NO I18N
        //->InvComputer table columns
        metaQuery.addSelectColumn(Column.getColumn("InvComputer","BOOT_UP_STATE",getColumnAlias("InvComputer","BOOT_UP_STATE"))); // NO I18N
        metaQuery.addSelectColumn(Column.getColumn("InvComputer","DESCRIPTION",getColumnAlias("InvComputer","DESCRIPTION")));    //NO I18N
        metaQuery.addSelectColumn(Column.getColumn("InvComputer","MODEL",getColumnAlias("InvComputer","MODEL")));    //NO I18N
        metaQuery.addSelectColumn(Column.getColumn("InvComputer","NO_OF_PROCESSORS",getColumnAlias("InvComputer","NO_OF_PROCESSORS")));    //NO I18N
        //->ProcessorArchType column
        metaQuery.addSelectColumn(Column.getColumn("ProcessorArchType", "PROCESSOR_ARCH_NAME",getColumnAlias("ProcessorArchType", "PROCESSOR_ARCH_NAME")));	//NO I18N
        //->InvComputer table columns
        metaQuery.addSelectColumn(Column.getColumn("InvComputer","SERVICETAG",getColumnAlias("InvComputer","SERVICETAG")));    //NO I18N
        metaQuery.addSelectColumn(Column.getColumn("InvComputer","STATUS",getColumnAlias("InvComputer","STATUS")));    //NO I18N
        //->InvSWInstalled table columns
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvSWInstalled","INSTALLED_DATE"), getColumnAlias("InvSWInstalled","INSTALLED_DATE")));    //NO I18N
        //->InvSW table columns
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvSW","SOFTWARE_NAME"), getColumnAlias("InvSW","SOFTWARE_NAME")));    //NO I18N
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvSW","DISPLAY_NAME"), getColumnAlias("InvSW","DISPLAY_NAME")));    //NO I18N
        //->InvSWUsageType table columns
        metaQuery.addSelectColumn(Column.getColumn("InvSWUsageType","SW_USAGE_TYPE",getColumnAlias("InvSWUsageType","SW_USAGE_TYPE")));    //NO I18N
        //->ResourceMacIp table columns
        metaQuery.addSelectColumn(Column.getColumn("ResourceMACIP","IP_ADDRESS_ALL",getColumnAlias("ResourceMACIP","IP_ADDRESS")));    //NO I18N
        // The *_ALL columns are read but aliased with the shorter IP_ADDRESS and MAC_ADDRESS
        // names, the same way as in getReferenceQuery.
        metaQuery.addSelectColumn(Column.getColumn("ResourceMACIP","MAC_ADDRESS_ALL",getColumnAlias("ResourceMACIP","MAC_ADDRESS")));    //NO I18N
        //->AgentContact table columns
        metaQuery.addSelectColumn(Column.getColumn("AgentContact","LOGGED_ON_USERS",getColumnAlias("AgentContact","LOGGED_ON_USERS")));    //NO I18N
        //->InvClientScanStatus table column
        metaQuery.addSelectColumn(Column.getColumn("InvClientScanStatus","LAST_SUCCESSFUL_SCAN",getColumnAlias("InvClientScanStatus","LAST_SUCCESSFUL_SCAN")));    //NO I18N
        //->InvSWInstalled table column
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvSWInstalled","LOCATION"), getColumnAlias("InvSWInstalled","LOCATION")));    //NO I18N
        //->InvComputer columns
        metaQuery.addSelectColumn(Column.getColumn("InvComputer","PRIMARY_OWNER_NAME",getColumnAlias("InvComputer","PRIMARY_OWNER_NAME")));    //NO I18N
        metaQuery.addSelectColumn(Column.getColumn("InvComputer","ASSET_TAG",getColumnAlias("InvComputer","ASSET_TAG")));    //NO I18N
        //->InvSWInstalledToUserRel columns
        metaQuery.addSelectColumn(Column.getColumn("InvSWInstalledToUserRel","USER_COMPONENT_ID",getColumnAlias("InvSWInstalledToUserRel","USER_COMPONENT_ID")));    //NO I18N
        //->InvSystemUsers table columns
        metaQuery.addSelectColumn(Column.getColumn("InvSystemUsers","NAME",getColumnAlias("InvSystemUsers","NAME")));    //NO I18N
        metaQuery.addSelectColumn(Column.getColumn("InvSystemUsers","DOMAIN",getColumnAlias("InvSystemUsers","DOMAIN")));    //NO I18N
        //->InvSW table column
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvSW","SOFTWARE_VERSION"), getColumnAlias("InvSW","SOFTWARE_VERSION")));    //NO I18N
        //-> InvSWExtn table
        metaQuery.addSelectColumn(Column.getColumn("InvSWExtn","ARCHITECTURE",getColumnAlias("InvSWExtn","ARCHITECTURE")));    //NO I18N
        //-> InvSWInstalled table
        metaQuery.addSelectColumn(Column.getColumn("baseQuery",getColumnAlias("InvSWInstalled","UNINSTALL_STATUS"),getColumnAlias("InvSWInstalled","UNINSTALL_STATUS")));    //NO I18N
        metaQuery.addSelectColumn(Column.getColumn("baseQuery",getColumnAlias("InvSWInstalled","UNINSTALL_REMARKS"),getColumnAlias("InvSWInstalled","UNINSTALL_REMARKS")));    //NO I18N   
		// Computer table 
		metaQuery.addSelectColumn(Column.getColumn("Computer","RESOURCE_ID",getColumnAlias("Computer","RESOURCE_ID")));    //NO I18N
        metaQuery.addSelectColumn(Column.getColumn("Computer","OS_NAME",getColumnAlias("Computer","OS_NAME"))); //NO I18N
        metaQuery.addSelectColumn(Column.getColumn("Computer","OS_PLATFORM",getColumnAlias("Computer","OS_PLATFORM"))); //NO I18N
        // ResourceLiveStausTable
        metaQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus","STATUS",getColumnAlias("ResourceLiveStatus","STATUS"))); //NO I18N
        metaQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus","STATUS_UPDATE_TIME",getColumnAlias("ResourceLiveStatus","STATUS_UPDATE_TIME"))); //NO I18N
        //LiveStausSettings
        metaQuery.addSelectColumn(Column.getColumn("LiveStatusSettings","LAST_SYNC_TIME",getColumnAlias("LiveStatusSettings","LAST_SYNC_TIME"))); //NO I18N
        //OSFamily        
        metaQuery.addSelectColumn(Column.getColumn("OSFamily","OSFLAVOR_ID",getColumnAlias("OSFamily","OSFLAVOR_ID"))); //NO I18N
        //ManagedComputer 
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("ManagedComputer", "FQDN_NAME"), getColumnAlias("ManagedComputer", "FQDN_NAME"))); //NO I18N
        // The computer names and software family come from the derived table rather than from
        // joining ManagedComputer or InvSW again in the outer query.
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("ManagedComputer", "FRIENDLY_NAME"), getColumnAlias("ManagedComputer", "FRIENDLY_NAME"))); //NO I18N   
        metaQuery.addSelectColumn(Column.getColumn("baseQuery", getColumnAlias("InvSW", "SW_FAMILY"), getColumnAlias("InvSW", "SW_FAMILY"))); //NO I18N
		metaQuery.addSelectColumn(Column.getColumn("Computer","PROCESSOR_ARCHITECTURE",getColumnAlias("Computer","PROCESSOR_ARCHITECTURE")));    //NO I18N
      
        // Keyed on the inner query's ManagedComputer.RESOURCE_ID against InvComputer.COMPUTER_ID,
        // matching the direct join in getReferenceQuery.
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("InvComputer"), new String[] { getColumnAlias("ManagedComputer", "RESOURCE_ID")}, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("InvSWUsageType"), new String[] { getColumnAlias("InvSWInstalled", "SW_USAGE_ID") }, new String[] { "SW_USAGE_ID" }, Join.LEFT_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("InvSWInstalledToUserRel"), new String[] {getColumnAlias("InvSWInstalled", "COMPONENT_ID") }, new String[] { "SW_INSTALLED_ID" }, Join.LEFT_JOIN));
        // Starts from the InvSWInstalledToUserRel table joined just above, not from the derived
        // table, so it must stay after that join.
        metaQuery.addJoin(new Join("InvSWInstalledToUserRel", "InvSystemUsers",new String[] { "USER_COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("InvSWExtn"), new String[] { getColumnAlias("InvSWInstalled", "SOFTWARE_EXTN_ID") }, new String[] { "SOFTWARE_EXTN_ID" }, Join.LEFT_JOIN));
        
        //joins for live status settings and branch office details
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("LiveStatusSettings"), new String[]{ getColumnAlias("Resource","CUSTOMER_ID")},new String[]{"CUSTOMER_ID"},Join.LEFT_JOIN));
        // Left join, so computers outside any branch keep their rows with null branch columns.
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("BranchMemberResourceRel"), new String[]{ getColumnAlias("Resource","RESOURCE_ID")},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
        // Chained from BranchMemberResourceRel and so depends on the join above it.
        metaQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails", new String[]{ "BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
        //joins for displaying mac and ip address
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceMACIP"), new String[] { getColumnAlias("Resource", "RESOURCE_ID") }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
        //joins for displaying logged on user
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("AgentContact"), new String[] { getColumnAlias("Resource", "RESOURCE_ID") }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
        //join for displaying last successfull scan details
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("InvClientScanStatus"), new String[] { getColumnAlias("Resource", "RESOURCE_ID") }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));

        // Computer table join 
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Computer"), new String[]{getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{ "RESOURCE_ID"}, Join.INNER_JOIN));
        // OSFamily and ProcessorArchType hang off the Computer table and need the inner Computer
        // join just before them.
        metaQuery.addJoin(new Join("Computer", "OSFamily", new String[]{ "OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN));
        metaQuery.addJoin(new Join("Computer", "ProcessorArchType", new String[]{ "PROCESSOR_ARCH_TYPE_ID"}, new String[]{"PROCESSOR_ARCH_TYPE_ID"}, Join.LEFT_JOIN));
        
        // Resource live status join
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceLiveStatus"), new String[]{ getColumnAlias("Resource", "RESOURCE_ID")}, new String[]{ "RESOURCE_ID"}, Join.LEFT_JOIN));
        return metaQuery;
    }

    /**
     * Flat counterpart of the inner and outer queries combined: every table joins directly, with
     * InvSWInstalled as root. It also adds TOTAL_RAM_MEMORY and inner joins to InvManagedSW and
     * CustomGroupMemberRel that the layered queries do not have. setFilterCriteria passes it to
     * reconstructQuery as the source for tables a filter needs inside the inner query.
     */
    protected SelectQuery getReferenceQuery(){
        SelectQuery orgQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled")); 

        orgQuery.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID",getColumnAlias("Resource","RESOURCE_ID")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("Resource","NAME",getColumnAlias("Resource","NAME")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME",getColumnAlias("Resource","DOMAIN_NETBIOS_NAME")));     //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("Resource","CUSTOMER_ID",getColumnAlias("Resource","CUSTOMER_ID")));    //NO I18N
        //->BranchOfficeDetails table columns
        orgQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID",getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_ID")));	//NO I18N
        orgQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME",getColumnAlias("BranchOfficeDetails", "BRANCH_OFFICE_NAME")));	//NO I18N

        orgQuery.addSelectColumn(Column.getColumn("InvComputer","BOOT_UP_STATE",getColumnAlias("InvComputer","BOOT_UP_STATE"))); // NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvComputer","DESCRIPTION",getColumnAlias("InvComputer","DESCRIPTION")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvComputer","MODEL",getColumnAlias("InvComputer","MODEL")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvComputer","NO_OF_PROCESSORS",getColumnAlias("InvComputer","NO_OF_PROCESSORS")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("ProcessorArchType", "PROCESSOR_ARCH_NAME",getColumnAlias("ProcessorArchType", "PROCESSOR_ARCH_NAME")));	//NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvComputer","SERVICETAG",getColumnAlias("InvComputer","SERVICETAG")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvComputer","STATUS",getColumnAlias("InvComputer","STATUS")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvComputer","TOTAL_RAM_MEMORY",getColumnAlias("InvComputer","TOTAL_RAM_MEMORY")));    //NO I18N
        
        orgQuery.addSelectColumn(Column.getColumn("InvSWInstalled","INSTALLED_DATE",getColumnAlias("InvSWInstalled","INSTALLED_DATE")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME",getColumnAlias("InvSW","SOFTWARE_NAME")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvSW","DISPLAY_NAME",getColumnAlias("InvSW","DISPLAY_NAME")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvSWUsageType","SW_USAGE_TYPE",getColumnAlias("InvSWUsageType","SW_USAGE_TYPE")));    //NO I18N

        orgQuery.addSelectColumn(Column.getColumn("ResourceMACIP","IP_ADDRESS_ALL",getColumnAlias("ResourceMACIP","IP_ADDRESS")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("ResourceMACIP","MAC_ADDRESS_ALL",getColumnAlias("ResourceMACIP","MAC_ADDRESS")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("AgentContact","LOGGED_ON_USERS",getColumnAlias("AgentContact","LOGGED_ON_USERS")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvClientScanStatus","LAST_SUCCESSFUL_SCAN",getColumnAlias("InvClientScanStatus","LAST_SUCCESSFUL_SCAN")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvSWInstalled","LOCATION",getColumnAlias("InvSWInstalled","LOCATION")));    //NO I18N

        orgQuery.addSelectColumn(Column.getColumn("InvComputer","PRIMARY_OWNER_NAME",getColumnAlias("InvComputer","PRIMARY_OWNER_NAME")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvComputer","ASSET_TAG",getColumnAlias("InvComputer","ASSET_TAG")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvSWInstalledToUserRel","USER_COMPONENT_ID",getColumnAlias("InvSWInstalledToUserRel","USER_COMPONENT_ID")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvSystemUsers","NAME",getColumnAlias("InvSystemUsers","NAME")));    //NO I18N
        orgQuery .addSelectColumn(Column.getColumn("InvSystemUsers","DOMAIN",getColumnAlias("InvSystemUsers","DOMAIN")));    //NO I18N

        orgQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION",getColumnAlias("InvSW","SOFTWARE_VERSION")));    //NO I18N

        orgQuery.addSelectColumn(Column.getColumn("InvSWExtn","ARCHITECTURE",getColumnAlias("InvSWExtn","ARCHITECTURE")));    //NO I18N

        orgQuery.addSelectColumn(Column.getColumn("InvSWInstalled","UNINSTALL_STATUS",getColumnAlias("InvSWInstalled","UNINSTALL_STATUS")));    //NO I18N
        orgQuery .addSelectColumn(Column.getColumn("InvSWInstalled","UNINSTALL_REMARKS",getColumnAlias("InvSWInstalled","UNINSTALL_REMARKS")));    //NO I18N
		// Computer
		orgQuery.addSelectColumn(Column.getColumn("Computer","RESOURCE_ID",getColumnAlias("Computer","RESOURCE_ID")));    //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("Computer","OS_NAME",getColumnAlias("Computer","OS_NAME"))); //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("Computer","OS_PLATFORM",getColumnAlias("Computer","OS_PLATFORM"))); //NO I18N
        // ResourceLiveStausTable
        orgQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus","STATUS",getColumnAlias("ResourceLiveStatus","STATUS"))); //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus","STATUS_UPDATE_TIME",getColumnAlias("ResourceLiveStatus","STATUS_UPDATE_TIME"))); //NO I18N
        //LiveStausSettings
        orgQuery.addSelectColumn(Column.getColumn("LiveStatusSettings","LAST_SYNC_TIME",getColumnAlias("LiveStatusSettings","LAST_SYNC_TIME"))); //NO I18N
        //OSFamily        
        orgQuery.addSelectColumn(Column.getColumn("OSFamily","OSFLAVOR_ID",getColumnAlias("OSFamily","OSFLAVOR_ID"))); //NO I18N
        //ManagedComputer 
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FQDN_NAME", getColumnAlias("ManagedComputer", "FQDN_NAME")));	//NO I18N
        orgQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME", getColumnAlias("ManagedComputer", "FRIENDLY_NAME")));        //NO I18N
        orgQuery.addSelectColumn(Column.getColumn("InvSW", "SW_FAMILY",getColumnAlias("InvSW", "SW_FAMILY")));	//NO I18N
        orgQuery.addSelectColumn(Column.getColumn("Computer","PROCESSOR_ARCHITECTURE",getColumnAlias("Computer","PROCESSOR_ARCHITECTURE")));    //NO I18N
        
        // Join order matters here because later joins start from tables added earlier, such as
        // InvSystemUsers from InvSWInstalledToUserRel.
        orgQuery.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("InvSWInstalled", "InvSWUsageType", new String[]{"SW_USAGE_ID"}, new String[]{"SW_USAGE_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvSWInstalled", "InvSWInstalledToUserRel", new String[]{"COMPONENT_ID"}, new String[]{"SW_INSTALLED_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvSWInstalledToUserRel", "InvSystemUsers",new String[] { "USER_COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("InvSWInstalled", "InvSWExtn", new String[]{"SOFTWARE_EXTN_ID"}, new String[]{"SOFTWARE_EXTN_ID"}, Join.LEFT_JOIN));
        // ManagedComputer must be joined before Resource, and Resource before the branch and
        // live-status-settings joins that start from it.
        orgQuery.addJoin(new Join("InvSWInstalled", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        
        //joins for live status settings and branch office details
        orgQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Resource","BranchMemberResourceRel", new String[]{ "RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails", new String[]{ "BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
        //joins for computer inventory details, mac and ip address
        orgQuery.addJoin(new Join("ManagedComputer", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("ManagedComputer", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        //joins for displaying logged on user
        orgQuery.addJoin(new Join("ManagedComputer", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        //join for displaying last successfull scan details
        orgQuery.addJoin(new Join("ManagedComputer", "InvClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
      
        // Computer table join 
        orgQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{ "RESOURCE_ID"}, Join.INNER_JOIN));
        orgQuery.addJoin(new Join("Computer", "OSFamily", new String[]{ "OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN));
        orgQuery.addJoin(new Join("Computer", "ProcessorArchType", new String[]{ "PROCESSOR_ARCH_TYPE_ID"}, new String[]{"PROCESSOR_ARCH_TYPE_ID"}, Join.LEFT_JOIN));

        // ResourceLiveStatus join
        orgQuery.addJoin(new Join("ManagedComputer", "ResourceLiveStatus" , new String[]{"RESOURCE_ID"} , new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // Inner join, so only software with an InvManagedSW row remains. getSoftwareCriteria
        // filters on InvManagedSW.MANAGED_SW_ID, and this is the only query here that joins that
        // table.
        orgQuery.addJoin(new Join("InvSW" , "InvManagedSW" , new String[]{"SOFTWARE_ID"} , new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
        // join for the custom group filter
        orgQuery.addJoin(new Join("Resource","CustomGroupMemberRel",new String[] {"RESOURCE_ID"},new String[] {"MEMBER_RESOURCE_ID"},Join.INNER_JOIN));
        
        // Column set and table names must line up with the outer query, since reconstruction pairs
        // the two.
        return orgQuery;
    }

    /**
     * Takes the first value of column index 2 of ACTableViewConfig from the view's configuration
     * DataObject and passes it as customViewId. A fresh query set is built by getSelectQuery on
     * each call.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        return this.getSelectQuery(customViewId, viewCtx);
    }

    @Override
    public void setCriteria(SelectQuery metaQuery, ViewContext viewCtx) {
        // Request parameters drive both the search step and every filter built in
        // setFilterCriteria.
        HttpServletRequest request = viewCtx.getRequest();

        boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();
        // Scope criteria comes from SoMUtil and becomes the starting criteria of the inner query.
        Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();

        SelectQuery baseQuery = null;
        try{
            baseQuery = getBaseQueryFromMetaQuery(metaQuery);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception occured while getting baseQuery from MetaQuery : {0}", e);
        }
        // setCriteria replaces any criteria the inner query held, so this must run first. The
        // role, search and filter steps below add to it rather than replace it.
        baseQuery.setCriteria(scopeCriteria);

        // Runs before the filters, so the UserResourceMapping join and login condition are already
        // in the inner query when setFilterCriteria wraps it for reconstruction.
        setRBCACriteria(metaQuery, viewCtx);
        
        // Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty. A
        // column with an empty value, or a value without a column, is ignored.
        if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {	//NO I18N
            setSearchCriteria(metaQuery, viewCtx);
        }

        // If filtering throws, the inner query keeps the criteria it had before this step, because
        // setFilterCriteria sets its combined criteria only as its last statement.
        try{
            setFilterCriteria(metaQuery, viewCtx);
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred when setting filter criteria : {0}", ex);
        }

        // For MSP or SAS setups, the outer query gets a Resource table inner-joined on the derived
        // table's Resource.RESOURCE_ID. The table-list check keeps it from being added twice when
        // the outer query already holds Resource.
        if (isMSPorSAS) {
            try {
                DerivedTable dt = getBaseQueryDerivedTable(metaQuery);
                if (!metaQuery.getTableList().contains(Table.getTable("Resource"))) {
                   metaQuery.addJoin(new Join(dt, Table.getTable("Resource"), new String[]{getColumnAlias("Resource","RESOURCE_ID")}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception when getting baseQuery from MetaQuery : {0}", e);
            }
        }
    }

    /**
     * Restricts rows to computers mapped to the logged-in user unless that user holds the
     * "All_Managed_Computer" role. Both the join and the condition go on the inner query, not the
     * outer one.
     */
    private void setRBCACriteria(SelectQuery metaQuery, ViewContext viewCtx) {
        long loginID = SYMClientUtil.getLoginId(viewCtx.getRequest());
        boolean isUserManagingAllComputers = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        try {
            SelectQuery baseQuery = getBaseQueryFromMetaQuery(metaQuery);
            if (!isUserManagingAllComputers) {
                // Attaches to the inner query's Resource table. Computers with no
                // UserResourceMapping row for any login drop out through the inner join.
                baseQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                Criteria rbcaCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                // With no prior criteria the login condition is used alone. Otherwise it is ANDed,
                // so the scope condition is kept.
                Criteria criteria = baseQuery.getCriteria();
                if (criteria != null) {
                    criteria = criteria.and(rbcaCriteria);
                }
                else {
                    criteria = rbcaCriteria;
                }
                baseQuery.setCriteria(criteria);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to set RBCA Criteria for the query : {0}", e);
        }
    }

    /**
     * Collects one optional criteria per request filter and ANDs each onto the inner query's
     * current criteria. Each getter also records the table its criteria names. The method assumes
     * the inner query already has a criteria, since the first AND has no null check. Any recorded
     * table not yet in the inner query is pulled in through reconstruction before the combined
     * criteria is finally set.
     */
    private void setFilterCriteria(SelectQuery metaQuery, ViewContext viewCtx) throws Exception{
        HttpServletRequest request = viewCtx.getRequest();
        // A Set, so two filters naming the same table cause at most one reconstruction for it. Its
        // iteration order is not fixed.
        Set<String> rearrangeReqList = new HashSet<String>();

        SelectQuery baseQuery = getBaseQueryFromMetaQuery(metaQuery);
        Criteria criteria = baseQuery.getCriteria();

        Criteria swCrit = getSoftwareCriteria(request, rearrangeReqList);
        if (swCrit != null) {
            criteria = criteria.and(swCrit);
        }

        Criteria domainBranchCriteria = getDomainBranchCriteria(request, rearrangeReqList);
        if (domainBranchCriteria != null) {
            criteria = criteria.and(domainBranchCriteria);
        }

        Criteria customGrpCrit = getCustomGroupCriteria(request, rearrangeReqList);
        if (customGrpCrit != null) {
            criteria = criteria.and(customGrpCrit);
        }

        Criteria swUsageCrit = getSWUsageCriteria(request, rearrangeReqList);
        if (swUsageCrit != null) {
            criteria = criteria.and(swUsageCrit);
        }

        Criteria memSWCrit = getMemberSWCriteria(request, rearrangeReqList);
        if (memSWCrit != null) {
            criteria = criteria.and(memSWCrit);
        }

        Criteria swArchCrit = getSWArchitectureCriteria(request, rearrangeReqList);
        if (swArchCrit != null) {
            criteria = criteria.and(swArchCrit);
        }

        Criteria liveStatCrit = getLiveStatusCriteria(request, rearrangeReqList);
        if (liveStatCrit != null) {
            criteria = criteria.and(liveStatCrit);
        }

        // Example: customGroup=5 records CustomGroupMemberRel, which getBaseQuery never joins, so
        // reconstruction runs. Domain, usage and member-software filters record Resource,
        // InvSWInstalled and InvSW, which the inner query already has, so they skip it.
        for (String tableAlias : rearrangeReqList) {
            if (!(baseQuery.getTableList()).contains(Table.getTable(tableAlias))) {
                // A new reference query is built for each table that needs moving.
                SelectQuery referenceQuery = getReferenceQuery();
                // Reuses the name "baseQuery" so the outer query's column references still resolve
                // against the wrapped inner query.
                DerivedTable derivedTable = new DerivedTable("baseQuery", baseQuery);    //NO I18N
                List<Column> refQueryColumnList = referenceQuery.getSelectColumns();
                List<String> derivedColumns = getDerivedColumnsList(refQueryColumnList);
                DynamicViewQueryGeneratorUtil dvqg = new DynamicViewQueryGeneratorUtil();
                // The result holds the new inner query first and the new outer query second. Both
                // replace the locals, so the next table in the set is checked against, and moved
                // into, the updated inner query.
                List<SelectQuery> sQs = dvqg.reconstructQuery(referenceQuery, baseQuery, metaQuery, derivedTable, tableAlias, derivedColumns, "baseQuery", false);    //NO I18N
                baseQuery = sQs.get(0);
                metaQuery = sQs.get(1);
            }
        }
        logger.log(Level.INFO,"Criteria for query is generated successfully : {0}", criteria);
        // Set only after every needed table is present, and on the latest inner query object, so
        // the criteria's tables resolve there.
        baseQuery.setCriteria(criteria);
    }

    /**
     * Absent or "all" means no filter. Otherwise the id is parsed and expanded by
     * InvUtil.getAllMappedSubCustomGroupIDs into an IN list on GROUP_RESOURCE_ID, so members of
     * sub-groups match too. A non-numeric value such as "abc" throws before the criteria is built.
     * The error is logged and null is returned.
     */
    private Criteria getCustomGroupCriteria(HttpServletRequest request, Set<String> rearrangeReqList) {
        String customGroup = request.getParameter("customGroup");
        Criteria customGrpCrit = null;
        try {	
            if ((customGroup == null) || "all".equals(customGroup)) {	//NO I18N
                return customGrpCrit;
            }
            long customGrp = Long.parseLong(customGroup);
            customGrpCrit = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), InvUtil.getAllMappedSubCustomGroupIDs(customGrp), QueryConstants.IN);	//NO I18N

            // The table is recorded only after the criteria exists, so a failure above never
            // requests the table without a filter on it.
            rearrangeReqList.add("CustomGroupMemberRel");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred when setting custom group criteria : {0}", ex);
        }
        return customGrpCrit;
    }

    /**
     * Uses "none" as its no-filter value, unlike the "all" used by the other filters. A numeric
     * value such as "2" gives STATUS = 2 on ResourceLiveStatus, a table that must then be moved
     * into the inner query.
     */
    private Criteria getLiveStatusCriteria(HttpServletRequest request, Set<String> rearrangeReqList) {
        String liveStat = request.getParameter("liveStatus");
        Criteria liveStatCrit = null;
        try {	
            if ((liveStat == null) || "none".equals(liveStat)) {	//NO I18N
                return liveStatCrit;
            }
            int liveStatusID = Integer.parseInt(liveStat);
            liveStatCrit = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), liveStatusID, QueryConstants.EQUAL);	//NO I18N

            rearrangeReqList.add("ResourceLiveStatus");
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception occurred when setting liveStatusCriteria : {0}", ex);
        }
        return liveStatCrit;
    }

    /**
     * The value is used as given with no parsing, so anything other than null or "all", even an
     * empty string, becomes an equality filter on InvSWExtn.ARCHITECTURE.
     */
    private Criteria getSWArchitectureCriteria(HttpServletRequest request, Set<String> rearrangeReqList) {
        String architecture = request.getParameter("architecture");
        Criteria swArchCrit = null;
        try {
            if ((architecture == null) || "all".equals(architecture)) {	//NO I18N
                return swArchCrit;
            }
            swArchCrit = new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), architecture, QueryConstants.EQUAL);	//NO I18N

            rearrangeReqList.add("InvSWExtn");
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception occurred when setting swArchitecture Criteria : {0}", ex);
        }
        return swArchCrit;
    }

    /**
     * Parses the id with the Long constructor. A non-numeric value throws, is logged, and yields
     * null with InvSW left unrecorded.
     */
    private Criteria getMemberSWCriteria(HttpServletRequest request, Set<String> rearrangeReqList) {
        String swIDStr = request.getParameter("memberSoftware");
        Criteria swCrit = null;
        try {
            if ((swIDStr == null) || "all".equals(swIDStr)) {	//NO I18N
                return swCrit;
            }
            Long swID = new Long(swIDStr);
            swCrit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);	//NO I18N

            // InvSW is already joined in the inner query built by getBaseQuery, so recording it
            // does not trigger reconstruction.
            rearrangeReqList.add("InvSW");
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception occurred when setting memberSWCriteria : {0}", ex);
        }
        return swCrit;
    }

    /**
     * "all" or absent means no filter. Otherwise the value must parse as an int, for example "3"
     * gives SW_USAGE_ID = 3.
     */
    private Criteria getSWUsageCriteria(HttpServletRequest request, Set<String> rearrangeReqList) {
        String usage = request.getParameter("usage");
        Criteria swUsageCrit = null;
        try {
            if ((usage == null) || "all".equals(usage)) {	//NO I18N
                return swUsageCrit;
            }
            int usageID = Integer.parseInt(usage);
            swUsageCrit = new Criteria(Column.getColumn("InvSWInstalled", "SW_USAGE_ID"), usageID, QueryConstants.EQUAL);	//NO I18N

            // InvSWInstalled is the inner query's root table, so this entry never needs
            // reconstruction.
            rearrangeReqList.add("InvSWInstalled");
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred when setting swUsage criteria : {0}", ex);
        }
        return swUsageCrit;
    }

    /**
     * Both parameters are skipped when absent or empty, and neither has an "all" value. The branch
     * id is compared as the raw string. There is no try here, and both parts go to
     * InvReportsUtil.addCriteria, whose result is returned as is.
     */
    private Criteria getDomainBranchCriteria(HttpServletRequest request, Set<String> rearrangeReqList) {
        String domain = request.getParameter("domain");
        String branchOffice = request.getParameter("branchOffice");
        Criteria domainCrit = null;
        Criteria branchCrit = null;

        if ((domain != null) && (!domain.isEmpty())) {
            domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);  //NO I18N
            // Resource is in the inner query built by getBaseQuery, so a domain filter alone
            // causes no reconstruction. BranchOfficeDetails is not, so a branch filter does.
            rearrangeReqList.add("Resource");
        }
        if ((branchOffice != null) && (!branchOffice.isEmpty())) {
            branchCrit = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOffice, QueryConstants.EQUAL);  //NO I18N
            rearrangeReqList.add("BranchOfficeDetails");
        }
        return InvReportsUtil.addCriteria(domainCrit, branchCrit);
    }

    /**
     * Applies only when view equals "details" and softwareID is present. For example view=details
     * and softwareID=42 gives MANAGED_SW_ID = 42. InvManagedSW is joined only in the reference
     * query, so this filter always leads to reconstruction. A non-numeric id throws on parsing, is
     * logged, and yields null.
     */
    private Criteria getSoftwareCriteria(HttpServletRequest request, Set<String> rearrangeReqList) {
        String swID = request.getParameter("softwareID");
        String view = request.getParameter("view");
        Criteria swCrit = null;
        try{
            if (view.equals("details") && (swID != null)) {
                long softwareID = Long.parseLong(swID);
                swCrit = new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), softwareID, QueryConstants.EQUAL);	//NO I18N

                rearrangeReqList.add("InvManagedSW");
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception occurred when setting software criteria : {0}", ex);
        }
        return swCrit;
    }
}
