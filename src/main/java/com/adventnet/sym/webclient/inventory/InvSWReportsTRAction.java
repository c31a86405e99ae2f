/*
 * Builds and narrows the select queries behind a family of software-inventory report views.
 * fetchAndCacheSelectQuery picks a query shape by view name. For the software summary views it
 * rebuilds the configured query around InvSW and joins per-network, per-domain, per-branch or
 * per-custom-group count tables. For the 32-bit views it adds a derived count table or OS_NAME
 * patterns. setCriteria then turns request parameters into one Criteria tree through the private
 * helpers, reading request attributes that the builders and helpers set to learn which count
 * tables are in play. When fetchAndCacheSelectQuery sets isOptimized for InvComputersBySW,
 * criteria, range, sort and the JSON model are all handed to InvComputerBySWOptimizer.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.inventory.InventoryFilterUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Overrides the retriever's query, criteria, range, sort and model hooks; every other method here
 * is a helper reached from those hooks or from each other.
 */
public class InvSWReportsTRAction extends DCViewRetrieverAction {

    /**
     * Also serves as the prefix of the two request-attribute keys below, which keeps them apart
     * from attributes other code puts on the same request.
     */
    static String className = InvSWReportsTRAction.class.getName();

    static Logger logger = Logger.getLogger(className);

    /**
     * Both names are the network-wide defaults. The summary builders and the domain and branch
     * criteria helpers record their choice as attributes of the current request. Later steps in the same
     * request read them to pick the table for the TECH_ID and SW_COUNT filters, and setCriteria
     * clears them at its end.
     */
    private static String technicianTableName = "InvTechSWSummary";
    private static String networkTableName = "InvSWSummary";
    /**
     * The key is the class name plus a suffix, for example
     * "com.adventnet.sym.webclient.inventory.InvSWReportsTRAction.technicianTableName", and is
     * read back through getTableName.
     */
    private static final String TECH_TABLE_ATTR = className + ".technicianTableName";
    private static final String NETWORK_TABLE_ATTR = className + ".networkTableName";
    private static final String BASE_TABLE_NAME = "InvTechSWSummary";
    /**
     * One optimizer per action instance; it only receives calls while isOptimized is true and the
     * view is InvComputersBySW.
     */
    InvComputerBySWOptimizer queryOptimizer = new InvComputerBySWOptimizer();
    public boolean isOptimized = false;

    /**
     * Falls back to the given default when the attribute was never set or was removed. For
     * example, after getSWDomainSummary has run, asking for TECH_TABLE_ATTR with
     * technicianTableName as the default yields "InvTechSWDomainSummary"; on a fresh request it
     * yields "InvTechSWSummary".
     */
    private static String getTableName(final HttpServletRequest request, final String attrName, final String defaultName) {
        final Object tableName = request.getAttribute(attrName);
        return tableName != null ? tableName.toString() : defaultName;
    }

    @Override
    public SelectQuery fetchAndCacheSelectQuery(final ViewContext viewCtx) throws Exception {
        // The configured query comes first. The branches below either copy its columns, sorts,
        // criteria and grouping into a new InvSW-rooted query, or add joins and criteria to it
        // directly.
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
        final String viewName = viewCtx.getUniqueId();
        final HttpServletRequest request = viewCtx.getRequest();
        logger.log(Level.INFO, "Inventory Management : inside fetchAndCacheSelectQuery method for the view : " + viewName);
        // For this view the summary builder is chosen by one filter, and the rebuilt query
        // replaces the configured one only if every step succeeds.
        if("InvSWSummary".equals(viewName)){
            SelectQuery modifiedSelectQeury	=	getModifiedSelectQuery(selectQuery);
            try{

                // Despite its name, this holds the JSON text of a column filter, not a flag.
                String isJson         = request.getParameter("criteriaJSON");
                String domain         = request.getParameter("domain");
                String branchOffice = request.getParameter("branchOffice");
                String customGroup = null;
                // Only the first filter criterion is read. Its column ID is mapped to a column
                // name, and its search values, joined with commas, override domain or branchOffice
                // or set customGroup. Search values ["10","12"] on GROUP_RESOURCE_ID give
                // customGroup "10,12". An empty criteria list makes get(0) throw, which the catch
                // below handles.
                if(isJson !=null) {
                    DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(isJson);
                    List dcViewFilterCriteriaList = dcViewFilter.getDcViewFilterCriteriaList();
                    DCViewFilterCriteria dcViewFilterCriteria = (DCViewFilterCriteria) dcViewFilterCriteriaList.get(0);
                    String ColumnId = dcViewFilterCriteria.getColumnID().toString();
                    JSONObject json = InventoryFilterUtil.getInstance().getFilterColumnDetails(ColumnId);
                    String str = json.getString("columnName");
                    List searchValue = dcViewFilterCriteria.getSearchValue();
                    if(str.equalsIgnoreCase("DOMAIN_NETBIOS_NAME")){
                        domain = (String)searchValue.stream().collect(Collectors.joining(","));
                    }else if(str.equalsIgnoreCase("BRANCH_OFFICE_NAME")){
                        branchOffice = (String)searchValue.stream().collect(Collectors.joining(","));
                    }else if(str.equalsIgnoreCase("GROUP_RESOURCE_ID")){
                        customGroup = (String)searchValue.stream().collect(Collectors.joining(","));
                    }
                }

                // Precedence is domain, then branch office, then custom group, then network-wide,
                // and "all" counts as no filter. Exactly one builder runs, so the query always
                // gets one pair of count columns aliased InvSWSummary.SW_COUNT and
                // InvTechSWSummary.SW_COUNT.
                if (domain != null && !"all".equals(domain)) {
                    modifiedSelectQeury =  getSWDomainSummary(modifiedSelectQeury, request);
                } else if (branchOffice != null && !"all".equals(branchOffice)) {
                    modifiedSelectQeury = getSWBranchSummary(modifiedSelectQeury, request);
                } else if(customGroup != null && !"all".equals(customGroup)) {
                    // The comma list becomes Long IDs, so "10,12" gives [10, 12]. A non-numeric
                    // entry throws NumberFormatException, which lands in the catch. The parsed IDs
                    // are passed through CustomGroupUtil.getAllMappedCGIds before the derived
                    // tables are built.
                    String[] cgArr = customGroup.split(",");
                    Long[] customGroupIDs = new Long[cgArr.length];
                    for(int i=0;i< cgArr.length;i++)
                        customGroupIDs[i] = Long.parseLong(cgArr[i]);
                    customGroupIDs=CustomGroupUtil.getAllMappedCGIds(customGroupIDs);
                    modifiedSelectQeury = getCGSWSummary(modifiedSelectQeury, request, customGroupIDs);
                } else {
                    modifiedSelectQeury = getSWSummary(modifiedSelectQeury, request);
                }
                logger.log(Level.INFO, "Select query for software view : " + viewName + " = "
                        + RelationalAPI.getInstance().getSelectSQL(modifiedSelectQeury));

                // DISTINCT is set after the SQL is logged, so the logged statement does not show
                // it.
                modifiedSelectQeury.setDistinct(true);
                return modifiedSelectQeury;
            }catch(Exception ex){
                logger.log(Level.SEVERE, "Exception occured while adding select column for the view : " + viewName, ex);
                logger.log(Level.INFO, "Select query for software view : " + viewName + " = "
                    + RelationalAPI.getInstance().getSelectSQL(modifiedSelectQeury));
            }
        }else if("InvSoftware".equals(viewName) || "InvProhbSoftware".equals(viewName)){
            SelectQuery modifiedSelectQeury = getModifiedSelectQueryForInvSoftware(selectQuery);
            try{
                final String domain         = request.getParameter("domain");
                String branch = request.getParameter("branchOffice");
                if (branch == null) {
                    branch = request.getParameter("branch");
                }
                if (domain != null && !"all".equals(domain)) {
                	modifiedSelectQeury =  getSWDomainSummary(modifiedSelectQeury, request);
                } else if (branch != null && !"all".equals(branch)) {
                	modifiedSelectQeury = getSWBranchSummary(modifiedSelectQeury, request);
                } else {
                	modifiedSelectQeury = getSWSummary(modifiedSelectQeury, request);
                }
                // A missing parameter parses to false. Scheduled reports additionally get the
                // category joins, and the domain joins when the schedule's saved criteria mention
                // the domain column.
                boolean isScheduleReport  = Boolean.parseBoolean(request.getParameter("isScheduledReport"));
                if (isScheduleReport) {
                	modifiedSelectQeury = addSwCategory(modifiedSelectQeury);
                	modifiedSelectQeury = addResourceJoin(modifiedSelectQeury, request);
                }
                logger.log(Level.INFO, "Select query for software view : " + viewName + " = "
                        + RelationalAPI.getInstance().getSelectSQL(modifiedSelectQeury));
                modifiedSelectQeury.setDistinct(true);
                return modifiedSelectQeury;
            }catch(Exception ex){
                logger.log(Level.SEVERE, "Exception occured while adding select column for the view : " + viewName, ex);
                logger.log(Level.INFO, "Select query for software view : " + viewName + " = "
                    + RelationalAPI.getInstance().getSelectSQL(modifiedSelectQeury));

            }
        }
        // This view keeps the configured query and replaces its criteria outright with the tree
        // built here. Domain matching passes the case flag false, as the domain helper at the end
        // of the class does to ignore case.
        if( "Inv32BitSWReport".equals(viewName)) {
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"),Integer.valueOf(61),0);
            criteria = criteria.and(new Criteria(Column.getColumn("Computer","OS_PLATFORM"),(Object)2,0));
            final String domain = request.getParameter("domain");
            String branchOffice = request.getParameter("branchOffice");

            if(domain != null){
                criteria = criteria.and(new Criteria(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"),domain,0,false));
            }
            if(branchOffice != null){
                // A non-numeric branchOffice makes Long.valueOf throw. Nothing catches it here, so
                // it leaves fetchAndCacheSelectQuery.
                criteria = criteria.and(new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"),Long.valueOf(branchOffice),0));
            }
            // Five OS_NAME patterns are ORed together, each with the case flag false, and the
            // group is ANDed into the main criteria near the end.
            Criteria osCriteria = new Criteria(Column.getColumn("Computer","OS_NAME"),"*Mavericks*",2,false);
            osCriteria = osCriteria.or(new Criteria(Column.getColumn("Computer","OS_NAME"),"*Yosemite*",2,false));
            osCriteria = osCriteria.or(new Criteria(Column.getColumn("Computer","OS_NAME"),"*Capitan*",2,false));
            osCriteria = osCriteria.or(new Criteria(Column.getColumn("Computer","OS_NAME"),"*Sierra*",2,false));
            osCriteria = osCriteria.or(new Criteria(Column.getColumn("Computer","OS_NAME"),"*Mojave*",2,false));
            
            // The derived table counts, per computer, the installed-software rows whose
            // InvSWExtn.ARCHITECTURE is "32-bit", grouped on COMPUTER_ID aliased COM_ID. A
            // computer with three such installations yields the row (COM_ID, 3).
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
            subQuery.addJoin(new Join("InvSWInstalled", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
            subQuery.addJoin(new Join("InvSWInstalled", "InvSWExtn", new String[] { "SOFTWARE_EXTN_ID" }, new String[] { "SOFTWARE_EXTN_ID" }, 2));
            subQuery.addJoin(new Join("InvSWInstalled", "InvComputer", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, 2));
            subQuery.setCriteria(new Criteria(Column.getColumn("InvSWExtn","ARCHITECTURE"), "32-bit", 0));
            Column compResIDcol = Column.getColumn("InvComputer", "COMPUTER_ID", "COM_ID");
            Column recordCountCol = Column.getColumn("InvComputer", "COMPUTER_ID").count();
            // The alias contains a dot on purpose. The outer select and criteria name the derived
            // column by exactly this string inside table SWCountTable.
            recordCountCol.setColumnAlias("SWCountTable.SWCount");
            List<Column> groupByColumns = new ArrayList<>();
            groupByColumns.add(compResIDcol);
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            subQuery.setGroupByClause(groupByClause);
            subQuery.addSelectColumn(compResIDcol);
            subQuery.addSelectColumn(recordCountCol);
            DerivedTable derivedTable = new DerivedTable("SWCountTable", subQuery);
            // Each InvComputer row is matched to its own count through COMPUTER_ID = COM_ID.
            selectQuery.addJoin(new Join(Table.getTable("InvComputer"), derivedTable, new String[] { "COMPUTER_ID" }, new String[] { "COM_ID" }, 2));
            selectQuery.addSelectColumn(Column.getColumn("SWCountTable","SWCountTable.SWCount","SWCountTable.SWCount"));
            // The derived count is compared with zero, and the OS pattern group is then ANDed on.
            // Only after both are added is the criteria set on the query.
            criteria = criteria.and(new Criteria(Column.getColumn("SWCountTable","SWCountTable.SWCount"), Integer.valueOf(0),5 ));
            criteria = criteria.and(osCriteria);
            selectQuery.setCriteria(criteria);    
        }
        // Adds a ManagedComputer join to the configured query. With a resourceID parameter, rows
        // are limited to that one computer; without it, rows are limited by the OS_NAME pattern
        // group.
        if("InvComputerWith32BitSW".equals(viewName)){
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria criteria = null;
            Criteria osCriteria = null;
            criteria = new Criteria(Column.getColumn("InvSWExtn","ARCHITECTURE"), "32-bit", 0);
            criteria  = criteria.and(new Criteria(Column.getColumn("Computer","OS_PLATFORM"),(Object)2,0));

            final String ResID = request.getParameter("resourceID");
            if(ResID != null)
            {
                criteria = criteria.and(new Criteria(Column.getColumn("InvComputer","COMPUTER_ID"),ResID,0));
            }
            else{
                osCriteria = new Criteria(Column.getColumn("Computer","OS_NAME"),"*Mavericks*",2,false);
                osCriteria = osCriteria.or(new Criteria(Column.getColumn("Computer","OS_NAME"),"*Yosemite*",2,false));
                osCriteria = osCriteria.or(new Criteria(Column.getColumn("Computer","OS_NAME"),"*Capitan*",2,false));
                osCriteria = osCriteria.or(new Criteria(Column.getColumn("Computer","OS_NAME"),"*Sierra*",2,false));
                osCriteria = osCriteria.or(new Criteria(Column.getColumn("Computer","OS_NAME"),"*Mojave*",2,false));
            }
            criteria = criteria.and(osCriteria);
            selectQuery.setCriteria(criteria);
        }
        // These three views are the only ones left without DISTINCT; every other view that reaches
        // this point gets it.
        if(!"InvSWDetailWithCDKey".equals(viewName) && !"Inv32BitSWReport".equals(viewName) && !"InvComputerWith32BitSW".equals(viewName)){
            selectQuery.setDistinct(true);
        }

        // A non-empty toolID is taken as the view ID and must be numeric, otherwise parseInt
        // throws. Without it, the ID is looked up from the view name.
        final String toolID = request.getParameter("toolID");

        int viewID;
        if(toolID != null && !toolID.isEmpty()){
            viewID = Integer.parseInt(toolID);
        }
        else{
            viewID = new InventoryOptimizedViewUtil().getViewID(viewName);
        }

        // isOptimized is worked out again on every call. While it is true, setCriteria,
        // getModelAsJSON, setRange and setSortColumn hand InvComputersBySW to the optimizer, and
        // the query built above for this view is replaced by the optimizer's.
        isOptimized = false;
        if("InvComputersBySW".equalsIgnoreCase(viewName) && new InventoryOptimizedViewUtil().isOptimized(viewID)){
            isOptimized = true;
            selectQuery = queryOptimizer.fetchAndCacheSelectQuery(viewCtx);
        }

        return selectQuery;
    }

    /**
     * Loads the saved criteria text of the schedule named by scheduleID. If that text mentions
     * resource.domain_netbios_name in any letter case, it joins the domain summary and Resource so
     * that the column can be resolved in the query.
     */
    private SelectQuery addResourceJoin(SelectQuery modifiedSelectQuery, HttpServletRequest request){
    	String scheduleID = request.getParameter("scheduleID");
    	final String criteria = ReportCriteriaUtil.getInstance().getScheduleReportCriteriaString(scheduleID);
    	if(criteria.toLowerCase().contains("resource.domain_netbios_name")) {
    		modifiedSelectQuery.addJoin(new Join("InvManagedSW", "InvSWDomainSummary", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 1));
        	modifiedSelectQuery.addJoin(new Join("InvSWDomainSummary", "Resource", new String[] {"DOMAIN_ID"}, new String[] {"RESOURCE_ID"}, 1));	
    	}
    	return modifiedSelectQuery;
    }
    
    /**
     * Joins the per-domain counts and selects them under the aliases InvSWSummary.SW_COUNT and
     * InvTechSWSummary.SW_COUNT, so the view's columns keep the same names whichever table
     * supplies them. It also switches this request's table names to the domain tables.
     */
    public SelectQuery getSWDomainSummary(SelectQuery modifiedSelectQuery, HttpServletRequest request){
        // The domain summary table is joined through InvManagedSW. That join is added by
        // getModifiedSelectQuery or getModifiedSelectQueryForInvSoftware, so one of them must have
        // run first.
        modifiedSelectQuery.addJoin(new Join("InvManagedSW", "InvSWDomainSummary", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 1));
        request.setAttribute(TECH_TABLE_ATTR, "InvTechSWDomainSummary");
        request.setAttribute(NETWORK_TABLE_ATTR, "InvSWDomainSummary");
        Column countCol = Column.getColumn("InvSWDomainSummary", "SW_COUNT", "InvSWSummary.SW_COUNT");
        Column managedCol;
        // For a user managing all computers, both aliases read the same domain count, so a
        // software with SW_COUNT 40 shows 40 in both columns. For anyone else, the technician
        // domain table is joined and supplies the second column.
        Long technicianID = SYMClientUtil.getLoginId(request);
        boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        if (isAdmin) {
            managedCol = Column.getColumn("InvSWDomainSummary", "SW_COUNT", "InvTechSWSummary.SW_COUNT");
        } else {
            modifiedSelectQuery.addJoin(new Join("InvManagedSW", "InvTechSWDomainSummary", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 1));
            managedCol = Column.getColumn("InvTechSWDomainSummary", "SW_COUNT", "InvTechSWSummary.SW_COUNT");
        }
        modifiedSelectQuery.addSelectColumn(countCol);
        modifiedSelectQuery.addSelectColumn(managedCol);
        return modifiedSelectQuery;
    }
    
    /**
     * Adds the category joins keyed on InvManagedSW.MANAGED_SW_ID, for scheduled reports of the
     * InvSoftware-style views.
     */
    public SelectQuery addSwCategory(SelectQuery modifiedSelectQuery){
    	modifiedSelectQuery.addJoin(new Join("InvManagedSW", "InvSWCategoryRel", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 1));
    	modifiedSelectQuery.addJoin(new Join("InvSWCategoryRel", "InvSWCategory", new String[] {"SW_CATEGORY_ID"}, new String[] {"SW_CATEGORY_ID"}, 1));
         return modifiedSelectQuery;
    }
    
    /**
     * Branch counterpart of getSWDomainSummary, with the same join root, column aliases, admin
     * rule and request-attribute switch, but using the branch tables.
     */
    public SelectQuery getSWBranchSummary(SelectQuery modifiedSelectQuery, HttpServletRequest request) {
        modifiedSelectQuery.addJoin(new Join("InvManagedSW", "InvSWBranchSummary", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 1));
        request.setAttribute(TECH_TABLE_ATTR, "InvTechSWBranchSummary");
        request.setAttribute(NETWORK_TABLE_ATTR, "InvSWBranchSummary");
        Column countCol = Column.getColumn("InvSWBranchSummary", "SW_COUNT", "InvSWSummary.SW_COUNT");
        Column managedCol;
        Long technicianID = SYMClientUtil.getLoginId(request);
        boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        if (isAdmin) {
            managedCol = Column.getColumn("InvSWBranchSummary", "SW_COUNT", "InvTechSWSummary.SW_COUNT");
        } else {
            modifiedSelectQuery.addJoin(new Join("InvManagedSW", "InvTechSWBranchSummary", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 1));
            managedCol = Column.getColumn("InvTechSWBranchSummary", "SW_COUNT", "InvTechSWSummary.SW_COUNT");
        }
        modifiedSelectQuery.addSelectColumn(countCol);
        modifiedSelectQuery.addSelectColumn(managedCol);
        return modifiedSelectQuery;
    }
    
  /**
   * Network-wide counts. For an admin, InvSWSummary is joined a second time under the alias
   * InvTechSWSummary, so the managed column reads network counts under that alias. Otherwise the
   * real InvTechSWSummary is joined. Either way the managed column is read as
   * InvTechSWSummary.SW_COUNT.
   */
  public SelectQuery getSWSummary(SelectQuery modifiedSelectQuery, HttpServletRequest request) {    	  		
		modifiedSelectQuery.addJoin(new Join("InvManagedSW", "InvSWSummary", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 1));
		Long technicianID = SYMClientUtil.getLoginId(request);
		request.setAttribute(TECH_TABLE_ATTR, "InvTechSWSummary");
		request.setAttribute(NETWORK_TABLE_ATTR, "InvSWSummary");
        Column countCol = Column.getColumn("InvSWSummary", "SW_COUNT", "InvSWSummary.SW_COUNT");
        Column managedCol;
        boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        if (isAdmin) {
            modifiedSelectQuery.addJoin(new Join("InvManagedSW", "InvSWSummary", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, "InvManagedSW", "InvTechSWSummary", 1));
            managedCol = Column.getColumn("InvTechSWSummary", "SW_COUNT", "InvTechSWSummary.SW_COUNT");
        } else {
            modifiedSelectQuery.addJoin(new Join("InvManagedSW", "InvTechSWSummary", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 1));
            managedCol = Column.getColumn("InvTechSWSummary", "SW_COUNT", "InvTechSWSummary.SW_COUNT");
        }
        modifiedSelectQuery.addSelectColumn(countCol);
        modifiedSelectQuery.addSelectColumn(managedCol);
        return modifiedSelectQuery;
    }
    
    /**
     * Re-roots the configured query on InvSW, keeping its select and sort columns, criteria and
     * grouping. The joins that follow re-attach the tables those copied columns and criteria refer
     * to.
     */
    private SelectQuery getModifiedSelectQuery(SelectQuery selectQuery){
        SelectQuery modifiedSelectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
        modifiedSelectQuery.addSelectColumns(selectQuery.getSelectColumns());
        modifiedSelectQuery.addSortColumns(selectQuery.getSortColumns());
        modifiedSelectQuery.setCriteria(selectQuery.getCriteria());
        modifiedSelectQuery.addGroupByColumns(selectQuery.getGroupByColumns());
        modifiedSelectQuery.setGroupByClause(selectQuery.getGroupByClause());
        
        // The builders join their count tables from InvManagedSW, so this join is what they attach
        // to.
        modifiedSelectQuery.addJoin(new Join("InvSW", "InvManagedSW", new String[] {"SOFTWARE_ID"}, new String[] {"MANAGED_SW_ID"}, 2));
        modifiedSelectQuery.addJoin(new Join("InvSW", "InvManufacturer", new String[] {"MANUFACTURER_ID"}, new String[] {"MANUFACTURER_ID"}, 2));
        modifiedSelectQuery.addJoin(new Join("InvSW", "InvSWLicenseUsage", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 1));
        modifiedSelectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSWComplianceType", new String[] {"COMPLIANT_STATUS"}, new String[] {"COMPLIANCE_TYPE"}, 1));
        modifiedSelectQuery.addJoin(new Join("InvSW", "InvSWCategoryRel", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 1));
        modifiedSelectQuery.addJoin(new Join("InvSWCategoryRel", "InvSWCategory", new String[] {"SW_CATEGORY_ID"}, new String[] {"SW_CATEGORY_ID"}, 1));
        modifiedSelectQuery.addJoin(new Join("InvSW", "InvLicenseToSWRel", new String[] {"SOFTWARE_ID"}, new String[] {"MANAGED_SW_ID"}, 1));
        modifiedSelectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWLicense", new String[] {"LICENSE_ID"}, new String[] {"LICENSE_ID"}, 1));
        modifiedSelectQuery.addJoin(new Join("InvSW", "InvSWCustomFields", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 1));
        return modifiedSelectQuery;
    }
    /**
     * Same re-rooting as getModifiedSelectQuery, but with only InvManagedSW, InvManufacturer and
     * CustomerInfo joined; the category joins are added later, and only for scheduled reports.
     */
    private SelectQuery getModifiedSelectQueryForInvSoftware(SelectQuery selectQuery){
    	SelectQuery modifiedSelectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
        modifiedSelectQuery.addSelectColumns(selectQuery.getSelectColumns());
        modifiedSelectQuery.addSortColumns(selectQuery.getSortColumns());
        modifiedSelectQuery.setCriteria(selectQuery.getCriteria());
        modifiedSelectQuery.addGroupByColumns(selectQuery.getGroupByColumns());
        modifiedSelectQuery.setGroupByClause(selectQuery.getGroupByClause());

        modifiedSelectQuery.addJoin(new Join("InvSW", "InvManagedSW", new String[] {"SOFTWARE_ID"}, new String[] {"MANAGED_SW_ID"}, 2));
        modifiedSelectQuery.addJoin(new Join("InvSW", "InvManufacturer", new String[] {"MANUFACTURER_ID"}, new String[] {"MANUFACTURER_ID"}, 2));
        modifiedSelectQuery.addJoin(new Join("InvSW", "CustomerInfo", new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, 2));
        return modifiedSelectQuery;
    }
    
    /**
     * Builds a per-software network count over members of the given groups. INSTALLATION_COUNT is
     * summed per MANAGED_SW_ID, rows are filtered on MANAGED_STATUS and on group membership, and
     * the result is exposed as column sw_count. If software 7 is on computer A in group 10 with
     * count 1 and on computer B in group 12 with count 2, the row is (7, 12, 3).
     */
    public SelectQuery getCGSWNetworkQuery(final Long[] customGroupIDs) {
		  SelectQuery  networkQuery = new SelectQueryImpl(new Table ("InvComputerToManagedSWRel"));
		  networkQuery.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
		  networkQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
		  Column installationCountCol =  Column.getColumn("InvComputerToManagedSWRel", "INSTALLATION_COUNT").summation();
		  installationCountCol.setColumnAlias("sw_count");
		  Column groupByCol1 = Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID");
		  // Rows are grouped only by software, so the group ID has to be aggregated. The maximum
		  // gives one group ID per software, and getCGSWSummary joins CustomGroupMemberRel on it.
		  Column cgCol = Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID").maximum();
		  cgCol.setColumnAlias("GROUP_RESOURCE_ID");
		  List<Column> groupByColList = new ArrayList<>();
		  groupByColList.add(groupByCol1);
		  GroupByClause groupByClause = new GroupByClause(groupByColList);
		  networkQuery.setGroupByClause(groupByClause);
		  networkQuery.addSelectColumn(groupByCol1);
		  networkQuery.addSelectColumn(cgCol);
		  networkQuery.addSelectColumn(installationCountCol);
		  networkQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61),0).and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),customGroupIDs,8)));
		  return networkQuery;
		
	}
	
	  /**
	   * Like the network query, but it also joins UserResourceMapping, keeps only rows whose
	   * LOGIN_ID equals technicianID, and groups by software and login column. When isMSP is true,
	   * the login column selected and grouped on is AaaLogin.LOGIN_ID, reached through the
	   * customer mapping, instead of the tech_id alias.
	   */
	  public SelectQuery getCGSWManagedQuery(final Long[] customGroupIDs, Long technicianID, boolean isMSP) {
		  SelectQuery  managedQuery = new SelectQueryImpl(new Table ("InvComputerToManagedSWRel"));
		  managedQuery.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
		  managedQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
		  Column  installationCountCol1 =   Column.getColumn("InvComputerToManagedSWRel", "INSTALLATION_COUNT").summation();
		  installationCountCol1.setColumnAlias("sw_count");
		  managedQuery.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		  Column loginIdCol = Column.getColumn("UserResourceMapping", "LOGIN_ID","tech_id");
		  if(isMSP) {
			  managedQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			  managedQuery.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
			  managedQuery.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, 2));
			  loginIdCol = Column.getColumn("AaaLogin", "LOGIN_ID");
		  }    
		  Column groupByCol1 = Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID");
		  Column cgCol = Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID").maximum();
		  cgCol.setColumnAlias("GROUP_RESOURCE_ID");
		  List<Column> groupByColList = new ArrayList<>();
		  groupByColList.add(groupByCol1);
		  groupByColList.add(loginIdCol);
		  GroupByClause groupByClause = new GroupByClause(groupByColList);
		  managedQuery.setGroupByClause(groupByClause);
		  managedQuery.addSelectColumn(groupByCol1);
		  managedQuery.addSelectColumn(cgCol);
		  managedQuery.addSelectColumn(installationCountCol1);
		  managedQuery.addSelectColumn(loginIdCol);
		  managedQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61),0).and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),customGroupIDs,8)).and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),technicianID,0)));
		  return managedQuery;
		
	}
  	/**
  	 * Each subquery is wrapped as a derived table named after a real summary table, so the aliases
  	 * InvSWSummary.SW_COUNT and InvTechSWSummary.SW_COUNT resolve as in the other builders, except
  	 * that the source column is sw_count. The managed derived table is joined only for non-admins.
  	 */
  	public SelectQuery getCGSWSummary(SelectQuery modifiedSelectQuery, HttpServletRequest request, Long[] customGroupIDs) {
		
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
	    Long technicianID = SYMClientUtil.getLoginId(request);
		boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
		
		SelectQuery networkQuery = getCGSWNetworkQuery(customGroupIDs);
		DerivedTable deriviedTable1 = new DerivedTable("InvSWSummary", networkQuery);
			
		SelectQuery managedQuery = getCGSWManagedQuery(customGroupIDs,technicianID,isMSP);
			DerivedTable deriviedTable2 = new DerivedTable("InvTechSWSummary", managedQuery);
		
			modifiedSelectQuery.addJoin(new Join(Table.getTable("InvManagedSW"), deriviedTable1, new String[] {"MANAGED_SW_ID"}, new String[] {"MANAGED_SW_ID"}, 1));
			// Joins CustomGroupMemberRel on the group ID chosen by the maximum, and
			// GROUP_RESOURCE_ID from it is selected as a third column.
			modifiedSelectQuery.addJoin(new Join(deriviedTable1, Table.getTable("CustomGroupMemberRel"), new String[] {"GROUP_RESOURCE_ID"}, new String[] {"GROUP_RESOURCE_ID"}, 1));
		   
		    Column  countCol  =   Column.getColumn("InvSWSummary", "sw_count", "InvSWSummary.SW_COUNT");
		    Column cgCol = Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID");
		    Column  managedCol;
		    if (isAdmin) {
		        managedCol  =   Column.getColumn("InvSWSummary", "sw_count", "InvTechSWSummary.SW_COUNT");
		    } else {

		        modifiedSelectQuery.addJoin(new Join(Table.getTable("InvManagedSW"), deriviedTable2, new String[] {"MANAGED_SW_ID"}, new String[] {"MANAGED_SW_ID"}, 1));
	            managedCol = Column.getColumn("InvTechSWSummary", "sw_count", "InvTechSWSummary.SW_COUNT");
	        }
		    

		    modifiedSelectQuery.addSelectColumn(countCol);
		    modifiedSelectQuery.addSelectColumn(managedCol);
		    modifiedSelectQuery.addSelectColumn(cgCol);

		    return modifiedSelectQuery;
		}

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        // The four overridden hooks follow one delegation test: optimized and view
        // InvComputersBySW go to the optimizer, and everything else goes to this class and its
        // parent.
        logger.log(Level.FINE, "Inventory Management : setCriteria in InvSWReportsTRAction");
        final HttpServletRequest request = viewCtx.getRequest();

        // The optimized path returns here, so neither super.setCriteria nor the reset of the
        // table names runs for it.
        if(isOptimized && "InvComputersBySW".equalsIgnoreCase(viewCtx.getUniqueId())) {
            queryOptimizer.setCriteria(selectQuery,viewCtx);
            return;
        }

        final String viewName = viewCtx.getUniqueId();
        final Long technicianID = SYMClientUtil.getLoginId(request);
        try {
            Criteria criteria = null;

            if (viewName != null && !viewName.isEmpty()) {
                if (viewName.equalsIgnoreCase("InvSWSummary") || viewName.equalsIgnoreCase("InvSoftware") ) {
                    // getCriteriaForSWSummary must run before getTechnicianCriteriaForSWViews. It
                    // is what switches the technician table name to the domain or branch table that the
                    // technician criteria are then built on.
                    criteria = getCriteriaForSWSummary(request);
                    // The technician criteria are built on whichever table getCriteriaForSWSummary
                    // left in the request, defaulting to InvTechSWSummary. The software-family
                    // filter is applied only to these two views.
                    criteria = InvDBUtil.getTechnicianCriteriaForSWViews(criteria, technicianID, getTableName(request, TECH_TABLE_ATTR, technicianTableName), "InvTechSWSummary");
                    criteria = getSoftwareFamilyCriteria(criteria,request);
                }else if (viewName.equalsIgnoreCase("InvComputersBySW")) {
                    // Non-optimized InvComputersBySW. A custom group adds an inner join from
                    // Resource and an IN-style criterion over the group and its mapped sub-groups.
                    // Architecture and live-status filters follow.
                    criteria = getCriteriaForCompBySW(request);
                    final String customGpStr = request.getParameter("customGroup");
                    if (customGpStr != null && !"all".equals(customGpStr)) {
                        // A non-numeric customGroup makes new Long throw. The catch wraps that in
                        // a RuntimeException, so the table-name reset at the end is skipped.
                        final Long customGroupID = new Long(customGpStr);
                        selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
                        final Criteria customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), InvUtil.getAllMappedSubCustomGroupIDs(customGroupID), 8);
                        criteria = InvReportsUtil.addCriteria(criteria, customGpCriteria);
                    }

                    criteria = getSWArchitectureCriteria(request, criteria);
                    final Criteria liveStatusCriteria = InvUtil.getLiveStatusCriteria(request);
                    if (liveStatusCriteria != null) {
                        criteria = criteria.and(liveStatusCriteria);
                    }
                } else if (viewName.equalsIgnoreCase("InvProhbSoftware") || viewName.equalsIgnoreCase("InvProhibitedSWDetail")) {
                    // With details=true the prohibited-detail criteria are used, and
                    // InvProhibitedSWDetail also gets the architecture filter. Otherwise the
                    // summary criteria and technician criteria are used, as for InvSWSummary but
                    // without the software-family filter.
                    final String details = request.getParameter("details");
                    if ("true".equals(details)) {
                        criteria = getCriteriaForProhibitedSW(request);
                        if (viewName.equalsIgnoreCase("InvProhibitedSWDetail")) {
                            criteria = getSWArchitectureCriteria(request, criteria);
                        }
                    } else {
                        criteria = getCriteriaForSWSummary(request);
                        criteria = InvDBUtil.getTechnicianCriteriaForSWViews(criteria, technicianID, getTableName(request, TECH_TABLE_ATTR, technicianTableName), "InvTechSWSummary");// No I18N
                    }
                } else if (viewName.equalsIgnoreCase("InvRecentSW")) {
                	String pageType = request.getParameter("pageType");
                	// On the home page, the first ACTableViewConfig row of the view's
                	// configuration gets PAGELENGTH 5.
                	if(pageType != null && pageType.equalsIgnoreCase("homePage")){
                		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
                	    Row ACTableViewConfig = tableViewDO.getFirstRow("ACTableViewConfig");
                	    ACTableViewConfig.set("PAGELENGTH", 5);
                   	}
                    criteria = getCriteriaForRecentlyInstalledSW(request);
                    criteria = getSWArchitectureCriteria(request, criteria);
                    final String customGpStr = request.getParameter("customGroup");
                    if (customGpStr != null && !"all".equals(customGpStr)) {
                        final Long customGroupID = new Long(customGpStr);
                        Criteria customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), InvUtil.getAllMappedSubCustomGroupIDs(customGroupID), 8);
                        // The group criterion is ANDed with a second GROUP_RESOURCE_ID criterion
                        // against null. No join is added here, so CustomGroupMemberRel has to be
                        // reachable from this view's configured query.
                        customGpCriteria = customGpCriteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), null, 1));
                        criteria = InvReportsUtil.addCriteria(criteria, customGpCriteria);
                    }
                } else if (viewName.equalsIgnoreCase("InvSWUsage")) {
                    criteria = getCriteriaForSWUsage(request);
                    final String customGpStr = request.getParameter("customGroup");
                    if (customGpStr != null && !"all".equals(customGpStr)) {
                        final Long customGroupID = new Long(customGpStr);
                        selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
                        final Criteria customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), InvUtil.getAllMappedSubCustomGroupIDs(customGroupID), 8);
                        criteria = InvReportsUtil.addCriteria(criteria, customGpCriteria);
                    }

                } else if (viewName.equalsIgnoreCase("InvSWDetailWithCDKey")) {
                    // The helper sets criteria on the query itself and returns it. Local criteria
                    // stays null, so the setCriteria step below is skipped for this view.
                    selectQuery = getCriteriaForSWWithKeyReport(request, selectQuery);
                    logger.log(Level.INFO, "Inventory Management : Criteria for Software report view : \"{0}\" is : {1}",
                            new Object[]{viewName, selectQuery.getCriteria()});
                }

                logger.log(Level.INFO, "Inventory Management : Criteria for Software report view : \"{0}\" is : {1}",
                        new Object[]{viewName, selectQuery.getCriteria()});
                // A null criteria, from this view or from any view not matched above, leaves the
                // query's existing criteria untouched.
                if(criteria != null)
                {
                selectQuery.setCriteria(criteria);
                }
                logger.log(Level.FINE, "Inventory Management : Select Query for Software report view : \"{0}\" is : {1}",
                        new Object[]{viewName, RelationalAPI.getInstance().getSelectSQL(selectQuery)});
            }

        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Inventory Management : Exception occurred while setting criteria for software report views", ex);
            // Checked and unchecked failures alike leave as RuntimeException, after logging.
            // Control then never reaches the attribute removal or super.setCriteria.
            throw new RuntimeException(ex);
        }
        // Restore the network-wide defaults so later steps do not inherit the domain or
        // branch tables picked here. The catch above rethrows, and the optimized
        // InvComputersBySW path returns before reaching it.
        request.removeAttribute(TECH_TABLE_ATTR);
        request.removeAttribute(NETWORK_TABLE_ATTR);
        // Criteria common to all views are applied by the parent class.
        super.setCriteria(selectQuery, viewCtx);

    }

    @Override
    public JSONObject getModelAsJSON(ViewContext viewCtx) throws Exception {
        JSONObject modelObject;

        // Uses the flag from the latest fetchAndCacheSelectQuery on this instance, so the model
        // comes from the same source that built the query.
        if(isOptimized && viewCtx.getUniqueId().equalsIgnoreCase("InvComputersBySW"))
            modelObject = queryOptimizer.getModelAsJSON(viewCtx);
        else
            modelObject = super.getModelAsJSON(viewCtx);
        return modelObject;
    }

    @Override
    public void setRange(final SelectQuery selectQuery, final ViewContext viewCtx) throws DataAccessException {
        // Errors from the optimizer are logged and swallowed, and the parent's range logic does
        // not run for this view.
        if(isOptimized && viewCtx.getUniqueId().equalsIgnoreCase("InvComputersBySW")) {
            try {
                queryOptimizer.setRange(selectQuery, viewCtx);
            } catch(Exception e){
                logger.log(Level.SEVERE, "Exception when setting range - {0} View : {1}", new Object[]{viewCtx.getUniqueId(), e});
            }
        }
        else
            super.setRange(selectQuery,viewCtx);
    }

    @Override
    public void setSortColumn(SelectQuery metaQuery , ViewContext viewCtx) throws Exception {
        // The optimizer's method is setColumnSort. As in setRange, its errors are logged, not
        // rethrown, and the parent's sort is skipped.
        if(isOptimized && viewCtx.getUniqueId().equalsIgnoreCase("InvComputersBySW")) {
            try{
                queryOptimizer.setColumnSort(metaQuery, viewCtx);
            }catch (Exception e){
                logger.log(Level.SEVERE, "Exception in setSortColumn() -- {0} View : {1}", new Object[]{viewCtx.getUniqueId(), e});
            }
        }
        else
            super.setSortColumn(metaQuery,viewCtx);
    }

    /**
     * A swfamily value of "1" matches SW_FAMILY 1 or 2, while "3" matches only 3 and "all" or a
     * missing value adds nothing. A non-numeric value makes parseInt throw.
     */
    private Criteria getSoftwareFamilyCriteria(final Criteria criteria, final HttpServletRequest request) {
        Criteria famcriteria = null;
        String swFamily = request.getParameter("swfamily");
        if (swFamily != null && !"all".equalsIgnoreCase(swFamily)) {
            famcriteria = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), Integer.parseInt(swFamily), 0);
            if("1".equalsIgnoreCase(swFamily)){
                famcriteria = famcriteria.or(Column.getColumn("InvSW", "SW_FAMILY"), 2, 0);
            }
            return InvReportsUtil.addCriteria(criteria, famcriteria);
        }

        return criteria;
    }

    /**
     * Domain and branch criteria are combined with the SoM scope. In the details view, the
     * software ID filters InvManagedSW.MANAGED_SW_ID, and usage and member-software filters are
     * added. Otherwise it filters InvComputerToManagedSWRel.MANAGED_SW_ID.
     */
    private Criteria getCriteriaForCompBySW(final HttpServletRequest request) throws Exception {
        Criteria criteria = getDomainAndBranchCriteria(request);
        Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
    
    	criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);
        final String swIDStr = request.getParameter("softwareID");
        final String view = request.getParameter("view");
        if (view != null && "details".equals(view)) {
            if (swIDStr != null) {
                final Long swID = new Long(swIDStr);
                final Criteria swCrit = new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), swID, 0);
                criteria = InvReportsUtil.addCriteria(criteria, swCrit);
            }
            final Criteria swUsageCrit = getSWUsageCriteria(request);
            criteria = InvReportsUtil.addCriteria(criteria, swUsageCrit);
            final Criteria childSWCriteria = getChildSWCriteria(request);
            criteria = InvReportsUtil.addCriteria(criteria, childSWCriteria);
        } else if (swIDStr != null) {
            final Long swID = new Long(swIDStr);
            final Criteria swCrit = new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"), swID, 0);
            criteria = InvReportsUtil.addCriteria(criteria, swCrit);
        }

        return criteria;
    }

    /**
     * The memberSoftware ID filters InvSW.SOFTWARE_ID. The method returns null when the parameter
     * is absent or "all".
     */
    private Criteria getChildSWCriteria(final HttpServletRequest request) throws Exception {
        final String swIDStr = request.getParameter("memberSoftware");
        if (swIDStr != null && !"all".equals(swIDStr)) {
            final Long swID = new Long(swIDStr);
            return new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, 0);
        }
        return null;
    }

    /**
     * Domain and branch, scope and access-type criteria, plus an optional swID that must parse as
     * a long.
     */
    private Criteria getCriteriaForProhibitedSW(final HttpServletRequest request) throws Exception {
        Criteria criteria = getDomainAndBranchCriteria(request);
        Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
        criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);
        final Criteria accessTypeCrit = getAccessTypeCriteria(request);
        criteria = InvReportsUtil.addCriteria(criteria, accessTypeCrit);
        final String softwareID = request.getParameter("swID");
        if(softwareID!=null){
            final Criteria swCri = new Criteria(new Column("InvSW","SOFTWARE_ID"),
                                                    Long.parseLong(softwareID), 0);
            criteria = InvReportsUtil.addCriteria(criteria, swCri);
        }
        return criteria;
    }

    /**
     * For period N, the cutoff is midnight N days ago. Calendar.set leaves milliseconds unchanged,
     * so the division and multiplication by 1000 drop them: 00:00:00.437 becomes 00:00:00.000. A
     * startDate and endDate pair replaces the period criterion.
     */
    private Criteria getCriteriaForRecentlyInstalledSW(final HttpServletRequest request) throws Exception {
        Criteria criteria = getDomainAndBranchCriteria(request);
        Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
        criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);
        final String period = request.getParameter("period");
        final String startDate = request.getParameter("startDate");
        final String endDate = request.getParameter("endDate");
        Criteria periodCrit = null;
        if (period != null) {
            final Calendar cal = Calendar.getInstance();
            int noOfDays = Integer.parseInt(period);
            noOfDays = -1 * noOfDays;
            final Date today = new Date();
            cal.setTime(today);
            cal.add(Calendar.DATE, noOfDays);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            final long filter = (cal.getTime().getTime() / 1000) * 1000;
            periodCrit = new Criteria(Column.getColumn("InvSWInstalled", "INSTALLED_DATE"), filter, 4);
        }
        if (startDate != null && endDate != null) {
            final long start = new InvReportsUtil().getLongValueOfDate(startDate);
            // Adds 86,400,000 − 1,000 = 86,399,000 ms to the end date's value, so the range
            // reaches one second short of a full day after it.
            final long end = new InvReportsUtil().getLongValueOfDate(endDate) + (24 * 60 * 60 * 1000) - 1000;
            final Criteria criteria1 = new Criteria(Column.getColumn("InvSWInstalled", "INSTALLED_DATE"), start, 4);
            final Criteria criteria2 = new Criteria(Column.getColumn("InvSWInstalled", "INSTALLED_DATE"), end, 6);

            periodCrit = criteria1.and(criteria2);
        }
        if (periodCrit != null) {
            criteria = criteria.and(periodCrit);
        }
        return criteria;
    }

    /**
     * Always starts from IS_IN_USE true. The toolID view number selects two extra rules below:
     * 1131 skips the access-type filter, and 2121 or 1131 add the SW_COUNT criterion.
     */
    private Criteria getCriteriaForSWSummary(final HttpServletRequest request) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("InvSW", "IS_IN_USE"), Boolean.TRUE, 0);

        final Long technicianID = SYMClientUtil.getLoginId(request);
        final boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        String tool = request.getParameter("toolID");
        int view =0;
        if(tool!=null)
           view = Integer.parseInt(tool);
        
        final HashMap<String, String> reqParamsMap = InvDBUtil.getRequestParamsMapFromQueryString(request);
        String domain = null;
        // A domain from the parsed query string takes precedence over the request parameter.
        // Switching the table names here matters because the TECH_ID and SW_COUNT criteria
        // below, and the caller's technician criteria, are built on them.
        if (reqParamsMap.containsKey("domain")) {
            domain = reqParamsMap.get("domain");
        } else if (request.getParameter("domain") != null) {
            domain = request.getParameter("domain");
        }
        if (domain != null && !"all".equals(domain)) {
            request.setAttribute(TECH_TABLE_ATTR, "InvTechSWDomainSummary");
            request.setAttribute(NETWORK_TABLE_ATTR, "InvSWDomainSummary");
            // The domain name is resolved to an ID for the current customer. The domain summary
            // table is filtered on it, and so is the technician domain table for non-admins, since
            // those are the tables the builders joined.
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();            
            final Long domainID = InvDBUtil.getDomainID(domain,customerID);
            Criteria domainCrit = new Criteria(Column.getColumn("InvSWDomainSummary", "DOMAIN_ID"), domainID, 0);
            if (!isAdmin) {
                domainCrit = domainCrit.and(new Criteria(Column.getColumn("InvTechSWDomainSummary", "DOMAIN_ID"), domainID, 0));
            }
            criteria = InvReportsUtil.addCriteria(criteria, domainCrit);
        }
        // Branch is handled after domain. If both are given, both criteria are added and the
        // request attributes end on the branch tables: domain X with branchOffice 4 leaves
        // TECH_TABLE_ATTR at InvTechSWBranchSummary.
        String branchIdStr = request.getParameter("branchOffice");
        if (branchIdStr == null) {
            branchIdStr = request.getParameter("branch");
        }
        if ((branchIdStr != null) && !branchIdStr.equals("") && !branchIdStr.equals("all")) {
            request.setAttribute(TECH_TABLE_ATTR, "InvTechSWBranchSummary");
            request.setAttribute(NETWORK_TABLE_ATTR, "InvSWBranchSummary");
            final Long branchId = new Long(branchIdStr);
            Criteria branchCrit = new Criteria(Column.getColumn("InvSWBranchSummary", "BRANCH_OFFICE_ID"), branchId, 0);
            if (!isAdmin) {
                branchCrit = branchCrit.and(new Criteria(Column.getColumn("InvTechSWBranchSummary", "BRANCH_OFFICE_ID"), branchId, 0));
            }
            criteria = InvReportsUtil.addCriteria(criteria, branchCrit);
        }
        final Criteria swTypeCrit = getSWTypeCriteria(request);
        criteria = InvReportsUtil.addCriteria(criteria, swTypeCrit);
        
        if(view!=1131){
        	final Criteria accessTypeCrit = getAccessTypeCriteria(request);
        	criteria = InvReportsUtil.addCriteria(criteria, accessTypeCrit);	
        }
        
        final String swCategoryStr = request.getParameter("category");
        if (swCategoryStr != null && !"all".equals(swCategoryStr)) {
            final Criteria categoryCrit;
            // "notAssigned" compares SW_CATEGORY_ID with null. Any other value must parse as a
            // long.
            if ("notAssigned".equals(swCategoryStr)) {
                categoryCrit = new Criteria(Column.getColumn("InvSWCategory", "SW_CATEGORY_ID"), null, 0);
            } else {
                final Long categoryID = new Long(swCategoryStr);
                categoryCrit = new Criteria(Column.getColumn("InvSWCategory", "SW_CATEGORY_ID"), categoryID, 0);
            }
            criteria = InvReportsUtil.addCriteria(criteria, categoryCrit);
        }
        final Criteria manCrit = getSWManufacturerCriteria(request);
        criteria = InvReportsUtil.addCriteria(criteria, manCrit);

        final Criteria complianceCriteria = getComplianceStatusCriteria(request);
        criteria = InvReportsUtil.addCriteria(criteria, complianceCriteria);

        // The TECH_ID filter uses the technician table current at this point, for example
        // InvTechSWDomainSummary after a domain was given.
        if (!isAdmin && (technicianID != null)) {
            criteria = InvReportsUtil.addCriteria(criteria, new Criteria(Column.getColumn(getTableName(request, TECH_TABLE_ATTR, technicianTableName), "TECH_ID"), technicianID, 0));
        }
        
        if(view == 2121 || view == 1131 ) {
        	// Admins are checked against the network table and others against the technician
        	// table. A non-admin with a branch filter gets InvTechSWBranchSummary.SW_COUNT
        	// compared with 0.
        	String tableName = isAdmin? getTableName(request, NETWORK_TABLE_ATTR, networkTableName) : getTableName(request, TECH_TABLE_ATTR, technicianTableName);
        	Criteria countCri = new Criteria(Column.getColumn(tableName, "SW_COUNT"), 0, 5);
        	criteria = InvReportsUtil.addCriteria(criteria, countCri);
        }
        return criteria;
    }

    /**
     * "all" or a missing value gives null. "expired" filters on IS_LICENSE_EXPIRED. Any other
     * value must be an integer status, and -1 additionally adds a null comparison on
     * COMPLIANT_STATUS through InvReportsUtil.addCriteria.
     */
    private Criteria getComplianceStatusCriteria(final HttpServletRequest request) throws Exception {
        Criteria criteria = null;
        final String compliance = request.getParameter("compliance");
        if (compliance != null && !"all".equals(compliance) && !"expired".equals(compliance)) {
            final int complianceStatus = Integer.parseInt(compliance);
            criteria = new Criteria(Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"), complianceStatus, 0);
            if (complianceStatus == -1) {
                Criteria criteria1;
                criteria1 = new Criteria(Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"), null, 0);
                criteria = InvReportsUtil.addCriteria(criteria, criteria1);
            }
        } else if ("expired".equals(compliance)) {
            criteria = new Criteria(Column.getColumn("InvSWLicenseUsage", "IS_LICENSE_EXPIRED"), Boolean.TRUE, 0);
        }
        return criteria;
    }

    /**
     * Domain and branch, scope, software type, usage and architecture criteria, combined in that
     * order.
     */
    private Criteria getCriteriaForSWUsage(final HttpServletRequest request) throws Exception {
        Criteria criteria = getDomainAndBranchCriteria(request);
        Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
    	criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);

        final Criteria swTypeCrit = getSWTypeCriteria(request);
        criteria = InvReportsUtil.addCriteria(criteria, swTypeCrit);

        final Criteria swUsageCrit = getSWUsageCriteria(request);
        criteria = InvReportsUtil.addCriteria(criteria, swUsageCrit);

        criteria = getSWArchitectureCriteria(request, criteria);

        return criteria;
    }



    /**
     * Builds the whole criteria for the CD-key view and sets it on the query. A custom group adds
     * an inner join and a filter on its mapped sub-groups. The software ID comes from swWithCDKey,
     * or else from swName.
     */
    private SelectQuery getCriteriaForSWWithKeyReport(final HttpServletRequest request, SelectQuery selectQuery) throws Exception {
        Criteria criteria = getDomainAndBranchCriteria(request);
        final String customGpStr = request.getParameter("customGroup");
        if (customGpStr != null && !"all".equals(customGpStr)) {
            final Long customGroupID = new Long(customGpStr);
            selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2));
            final Criteria customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), InvUtil.getAllMappedSubCustomGroupIDs(customGroupID), 8);            
            criteria = InvReportsUtil.addCriteria(criteria, customGpCriteria);
        }

        String swIDStr = request.getParameter("swWithCDKey");
        if (swIDStr == null) {
            swIDStr = request.getParameter("swName");
        }
        if (swIDStr != null && !"all".equals(swIDStr)) {
            final Long swID = new Long(swIDStr);
            final Criteria swCriteria = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), swID, 0);
            criteria = InvReportsUtil.addCriteria(criteria, swCriteria);
        }

      criteria = getSWArchitectureCriteria(request, criteria);

        final Criteria osPlatCri = new Criteria(new Column("Computer","OS_PLATFORM"), 3, 1);
        criteria = InvReportsUtil.addCriteria(criteria, osPlatCri);
        final String invalidKeyString = "Not Available" ;
        final String invalidKeyCharacter ="-";
        final String invalidKeyCharacter1 ="--";
        // CD_KEY and PRODUCT_ID each get three criteria against the placeholders "Not Available",
        // "-" and "--", the first with the case flag false. The two groups are ORed, so a row
        // passes when either column passes its own group.
        final Criteria validKeyCriteria = 
                new Criteria(Column.getColumn("InvSWInstalledCDKey", "CD_KEY"),invalidKeyString, 3, Boolean.FALSE)
                .and(new Criteria(Column.getColumn("InvSWInstalledCDKey", "CD_KEY"),invalidKeyCharacter, 3))
                .and(new Criteria(Column.getColumn("InvSWInstalledCDKey", "CD_KEY"),invalidKeyCharacter1, 3));
        final Criteria validProductIDCriteria = 
                new Criteria(Column.getColumn("InvSWInstalledCDKey", "PRODUCT_ID"),invalidKeyString, 3, Boolean.FALSE)
                .and(new Criteria(Column.getColumn("InvSWInstalledCDKey", "PRODUCT_ID"),invalidKeyCharacter, 3))
                .and(new Criteria(Column.getColumn("InvSWInstalledCDKey", "PRODUCT_ID"),invalidKeyCharacter1, 3));

        criteria = InvReportsUtil.addCriteria(criteria, validKeyCriteria.or(validProductIDCriteria));
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }

        return selectQuery;
    }

    /**
     * Reads swManufacturer first, falling back to manufacturer. The value must parse as a long
     * unless it is "all".
     */
    private Criteria getSWManufacturerCriteria(final HttpServletRequest request) throws Exception {
        String manufacturer = request.getParameter("swManufacturer");
        if (manufacturer == null) {
            manufacturer = request.getParameter("manufacturer");
        }
        if (manufacturer != null && !"all".equals(manufacturer)) {
            final Long manufacturerID = new Long(manufacturer);
            return new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, 0);
        }
        return null;
    }

    /**
     * The type value must be an integer unless it is "all". Null is returned when there is no
     * filter.
     */
    private Criteria getSWTypeCriteria(final HttpServletRequest request) throws Exception {
        final String type = request.getParameter("type");
        if (type != null && !"all".equals(type)) {
            final int swType = Integer.parseInt(type);
            return new Criteria(Column.getColumn("InvSW", "SW_TYPE"), swType, 0);
        }
        return null;
    }

    /**
     * Reads swArchitecture, falling back to architecture, and matches with the case flag false.
     * The filter is folded into the given criteria rather than returned alone.
     */
    private Criteria getSWArchitectureCriteria(final HttpServletRequest request, Criteria criteria) throws Exception {
        String architecture = request.getParameter("swArchitecture");
        if (architecture == null) {
            architecture = request.getParameter("architecture");
        }
        if (architecture != null && !"all".equals(architecture)) {
            final Criteria swArchitectureCrit = new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), architecture, 0,false);
            criteria = InvReportsUtil.addCriteria(criteria, swArchitectureCrit);
        }

        return criteria;
    }

    /**
     * The usage value must be an integer unless it is "all". The criterion applies to
     * InvSWInstalled.SW_USAGE_ID.
     */
    private Criteria getSWUsageCriteria(final HttpServletRequest request) throws Exception {
        final String usage = request.getParameter("usage");
        if (usage != null && !"all".equals(usage)) {
            final int usageID = Integer.parseInt(usage);
            return new Criteria(Column.getColumn("InvSWInstalled", "SW_USAGE_ID"), usageID, 0);
        }
        return null;
    }

    /**
     * isScheduledReport is only logged here. The filter itself depends only on accessType.
     */
    private Criteria getAccessTypeCriteria(HttpServletRequest request) throws Exception {
        final String accessTypeStr = request.getParameter("accessType");
        boolean isScheduleReport  = Boolean.parseBoolean(request.getParameter("isScheduledReport"));
        logger.log(Level.INFO, "Inventory Management : {0}", isScheduleReport);
        logger.log(Level.INFO, "Inventory Management : Access type is to be added:{0}",accessTypeStr);    
        if (accessTypeStr != null && !"all".equals(accessTypeStr)) {
            final int accessType = Integer.parseInt(accessTypeStr);
            return new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), accessType, 0);
        }
        return null;
    }

    /**
     * Swaps the two network count columns for the domain tables, then for the branch tables if a
     * branch parameter is also set. Only TECH_TABLE_ATTR is switched, and only the branch
     * parameter named branch is read. The query is grouped by MANAGED_SW_ID.
     */
    private SelectQuery setColumnsForSWSummary(final HttpServletRequest request, SelectQuery selectQuery) {
        final String domain = request.getParameter("domain");
        final Column nwCountCol = Column.getColumn("InvSWSummary", "SW_COUNT", "InvSWSummary.SW_COUNT");
        final Column managedCountCol = Column.getColumn("InvTechSWSummary", "SW_COUNT", "InvTechSWSummary.SW_COUNT");
        if (domain != null && !"all".equals(domain)) {
            request.setAttribute(TECH_TABLE_ATTR, "InvTechSWDomainSummary");
            selectQuery.removeSelectColumn(nwCountCol);
            selectQuery.removeSelectColumn(managedCountCol);

            selectQuery.addJoin(new Join("InvManagedSW", "InvSWDomainSummary", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("InvSWDomainSummary", "SW_COUNT", "InvSWSummary.SW_COUNT"));

            selectQuery.addJoin(new Join("InvManagedSW", "InvTechSWDomainSummary", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("InvTechSWDomainSummary", "SW_COUNT", "InvTechSWSummary.SW_COUNT"));
        }
        final String branch = request.getParameter("branch");
        if (branch != null && !"all".equals(branch)) {
            request.setAttribute(TECH_TABLE_ATTR, "InvTechSWBranchSummary");

            selectQuery.removeSelectColumn(nwCountCol);
            selectQuery.removeSelectColumn(managedCountCol);

            selectQuery.addJoin(new Join("InvManagedSW", "InvSWBranchSummary", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("InvSWBranchSummary", "SW_COUNT", "InvSWSummary.SW_COUNT"));

            selectQuery.addJoin(new Join("InvManagedSW", "InvTechSWBranchSummary", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("InvTechSWBranchSummary", "SW_COUNT", "InvTechSWSummary.SW_COUNT"));
        }

         final Column groupByCol = Column.getColumn("InvManagedSW", "MANAGED_SW_ID");
         final List<Column> groupColList = new ArrayList<>();
         groupColList.add(groupByCol);
         final GroupByClause groupByClause = new GroupByClause(groupColList);
         selectQuery.setGroupByClause(groupByClause);
        return selectQuery;
    }

    /**
     * The domain comes from the parsed query string first, then from the request parameter, and is
     * URL-decoded as UTF-8 in both cases. Like getCriteriaForSWSummary, this helper also switches
     * the request's table names to the domain or branch tables.
     */
    private Criteria getDomainAndBranchCriteria(final HttpServletRequest request) throws Exception {
        Criteria criteria = null;
        final HashMap<String, String> reqParamsMap = InvDBUtil.getRequestParamsMapFromQueryString(request);
        String domain = null;
        if (reqParamsMap.containsKey("domain")) {
            domain = URLDecoder.decode(reqParamsMap.get("domain"),"UTF-8");
        } else if (request.getParameter("domain") != null) {
            domain = URLDecoder.decode(request.getParameter("domain"),"UTF-8");
        }

        // URL decoding turns "a%20b" or "a+b" into "a b" before the case-insensitive comparison
        // with DOMAIN_NETBIOS_NAME.
        if (domain != null && !"all".equals(domain)) {
            request.setAttribute(TECH_TABLE_ATTR, "InvTechSWDomainSummary");
            request.setAttribute(NETWORK_TABLE_ATTR, "InvSWDomainSummary");
            final Column critCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            final Criteria domainCrit = new Criteria(critCol, domain, 0,false);//To ignore case
            criteria = InvReportsUtil.addCriteria(criteria, domainCrit);
        }
        // An empty branch string counts as no filter, as does "all". Any other value must parse as
        // a long, otherwise new Long throws.
        String branchIdStr = request.getParameter("branchOffice");
        if (branchIdStr == null) {
            branchIdStr = request.getParameter("branch");
        }
        if ((branchIdStr != null) && !branchIdStr.equals("") && !branchIdStr.equals("all")) {
            request.setAttribute(TECH_TABLE_ATTR, "InvTechSWBranchSummary");
            request.setAttribute(NETWORK_TABLE_ATTR, "InvSWBranchSummary");
            final Long branchId = new Long(branchIdStr);
            // The branch criterion is on BranchMemberResourceRel, not on the branch summary table
            // that getCriteriaForSWSummary uses.
            final Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchId, 0);
            criteria = InvReportsUtil.addCriteria(criteria, branchCrit);
        }
        return criteria;
    }

}
