/*
 * Builds and filters the database query behind the inventory hardware reports, choosing joins,
 * columns and criteria from the request's numeric toolID, the view's unique ID and parameters such
 * as domain, branchOffice, osName or customGroup. fetchAndCacheSelectQuery runs first: it adds a
 * per-computer component-count derived table for view 4111, and for the two computer summary views
 * either adds a last-logon-user join or hands the query to an InvComputersViewQueryOptimizer,
 * recording that choice in isOptimisedFlag. setCriteria then picks one private criteria builder
 * per view ID, adds custom group and warranty filters, sets the result on the query and calls the
 * superclass. While the flag is set for a summary view, setCriteria, setRange, setSortColumn and
 * getModelAsJSON use that same optimizer instead of the superclass. getCriteriaForHWSummary passes
 * the chosen technician summary table to setCriteria through a request attribute, which
 * setCriteria removes when it finishes.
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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Action class for hardware reports.<br>
 * 
 * This action class provides support for all hardware related reports.
 */
public class InvHWReportsTRAction extends DCViewRetrieverAction {
	
	
	/**
	 * Fully qualified class name; it also prefixes the request attribute key below, which keeps
	 * that key specific to this class.
	 */
	static String className = InvHWReportsTRAction.class.getName();
	static Logger logger = Logger.getLogger(className);
	/**
	 * Request attribute holding the technician summary table that getCriteriaForHWSummary picked
	 * for a domain or branch filter. Without it, BASE_TABLE_NAME is used.
	 */
	private static final String TECH_TABLE_ATTR = className + ".technicianTableName";
	/**
	 * Default technician summary table: setCriteria joins it to InvHW for non-admin users in the
	 * hardware summary view, and passes it as both the fallback and the base table name to
	 * InvDBUtil.getTechnicianCriteriaForViews.
	 */
	private static final String BASE_TABLE_NAME = "InvTechHWSummary";
	
	/**
	 * One optimizer per action instance; fetchAndCacheSelectQuery, setCriteria, setRange,
	 * setSortColumn and getModelAsJSON all call this same object while the optimized path is
	 * active.
	 */
	InvComputersViewQueryOptimizer queryOptimizer = new InvComputersViewQueryOptimizer();
	/**
	 * Written only by fetchAndCacheSelectQuery, and only for the InvComputersSummary and
	 * InvAllComputersSummary views. The other overrides test it together with the unique ID, so a
	 * value left over from an earlier call has no effect on other views. It ends up true only when
	 * the optimizer built the query without throwing.
	 */
	Boolean isOptimisedFlag = false;
	/**
	 * Creates SQL for TR
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		
		// The superclass query is the starting point; every later join and column is added to this
		// same object in place.
		SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
		
	//a query that already holds a sub query is used as it is
	if (selectQuery.containsSubQuery() == false) {
		HttpServletRequest request = viewCtx.getRequest();
		// toolID carries the numeric view ID. A value that is not a number throws
		// NumberFormatException, which the catch at the end logs, and the query is returned with
		// whatever had been added before the failure.
		String toolID = request.getParameter("toolID");
		try {
			if (toolID != null && !("".equals(toolID))) {
				int viewID = Integer.parseInt(toolID);
				// join the per-computer component count as a derived table
				if(viewID == 4111){
					Table invComputerTable = Table.getTable("InvComputer");
					// The sub query groups InvHWComponent rows by COMPUTER_ID and counts
					// COMPONENT_ID, giving one row per computer with its count under the alias
					// copies; a computer with three component rows gets copies = 3.
					SelectQuery subSQ = new SelectQueryImpl(Table.getTable("InvHWComponent"));
					subSQ.addSelectColumn(Column.getColumn("InvHWComponent","COMPUTER_ID"));
					Column column_invHwComponent_count = Column.getColumn("InvHWComponent", "COMPONENT_ID").count();
					column_invHwComponent_count.setColumnAlias("copies");
					subSQ.addSelectColumn(column_invHwComponent_count);
					List <Column> list = new ArrayList<Column>();
					Column groupByCol = Column.getColumn("InvHWComponent", "COMPUTER_ID");
					list.add(groupByCol);
					GroupByClause groupBy = new GroupByClause(list);
					subSQ.setGroupByClause(groupBy);
					// The alias SubQuery is what getCriteriaForCompByHW searches for later, when
					// it adds the hwID filter inside this derived table, so the two names must
					// stay the same.
					DerivedTable dtab = new DerivedTable("SubQuery",subSQ);
					// Joins InvComputer to the derived table on COMPUTER_ID, so each computer row
					// can carry its copies value.
					selectQuery.addJoin(new Join (invComputerTable, dtab, new String[] {"COMPUTER_ID" }, new String[] { "COMPUTER_ID" },2));
					// The outer select reads the count through the derived table's alias and
					// exposes it to the view under the name copies again.
					Column installationCopiesCount = new Column("SubQuery", "copies");
					installationCopiesCount.setColumnAlias("copies");
					selectQuery.addSelectColumn(installationCopiesCount);
				}	
			}
			// This test uses the view's unique ID, not toolID, so it runs whether or not a toolID
			// was sent.
			if(viewCtx.getUniqueId().equalsIgnoreCase("InvComputersSummary") || viewCtx.getUniqueId().equalsIgnoreCase("InvAllComputersSummary"))
			{
				int viewID;
				// Without a toolID, the view ID is looked up from the unique ID through
				// InventoryOptimizedViewUtil.
				if (toolID != null && !("".equals(toolID))) {
					viewID = Integer.parseInt(toolID);
				}else{
					viewID = new InventoryOptimizedViewUtil().getViewID(viewCtx.getUniqueId());
				}
				// Reset before the check, so a true value left by a previous call on this instance
				// does not carry over to this one.
				isOptimisedFlag = false;
				if(new InventoryOptimizedViewUtil().isOptimized(viewID)){
					isOptimisedFlag = true;
					logger.log(Level.INFO,"The query for {0} view is Optimized",viewCtx.getUniqueId());
					try{
						// On success, the optimizer's query replaces the superclass query entirely
						// and is returned at once, which skips the last-logon join below.
						selectQuery = queryOptimizer.fetchAndCacheSelectQuery(viewCtx);
						return selectQuery;
					}catch (Exception e) {
						logger.log(Level.SEVERE,"Error when forming a query inside {0} : {1}",new Object[] {viewCtx.getUniqueId(),e});
						// On failure, the flag goes back to false so the other overrides use the
						// superclass, and execution falls through to the standard last-logon join.
						isOptimisedFlag = false;
					}
				}
				// The last-logon-user query becomes the derived table lastlogontable.
				// ManagedComputer.RESOURCE_ID is joined to its RES_ID, and its
				// last_logon_user_name column is added to the select list.
				SelectQuery selQuery = InvDBUtil.lastLogonUserQuery();
				DerivedTable derivedTable = new DerivedTable("lastlogontable", selQuery);
				selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), derivedTable, new String[] {"RESOURCE_ID" }, new String[] { "RES_ID" },1));
				selectQuery.addSelectColumn(Column.getColumn("lastlogontable", "last_logon_user_name", "last_logon_user_name"));
			}
		} catch (Exception ex) {
			// Failures are logged as warnings and not rethrown; the query built so far is still
			// returned.
			logger.log(Level.WARNING, "Inventory Management : Exception occured while setting "
							+ "criteria for hardware report views", ex);
		}
	  }
	return selectQuery;	
}
	/**
	 * Chooses a criteria builder by view ID, adds custom group and warranty filters, sets the
	 * combined criteria on the query, and then hands the query to the superclass.
	 * fetchAndCacheSelectQuery must have run first, because this method reads isOptimisedFlag and,
	 * for view 4111, the SubQuery derived table that method adds.
	 */
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		logger.log(Level.FINE,
				"Inventory Management : setCriteria in InvHWReportsTRAction");
		// For the two summary views built by the optimizer, the optimizer sets the criteria and
		// the superclass is not called at all.
		if((isOptimisedFlag && viewCtx.getUniqueId().equalsIgnoreCase("InvAllComputersSummary")) || (isOptimisedFlag && viewCtx.getUniqueId().equalsIgnoreCase("InvComputersSummary"))){
			queryOptimizer.setCriteria(selectQuery, viewCtx);
			return;
		}
	HttpServletRequest request = viewCtx.getRequest();
	String uniqueID = viewCtx.getUniqueId();
	String toolID = request.getParameter("toolID");
	
	//for getting the customers associated with the requested user
	ArrayList customerList = null;
	Long technicianID = null;
	try{
		// If either lookup throws, its value stays null. A null customer list skips the customer
		// join in the warranty branch, and a null technician ID is still passed to
		// isUserManagingAllComputers.
		customerList = CustomerInfoUtil.getInstance().getCustomerIdList();
		technicianID = SYMClientUtil.getLoginId(request);
	}catch(Exception e){
		logger.log(Level.SEVERE, "Exception while fetching customer list/technician ID",e);
	}
	// isAdmin decides, for the hardware summary view, whether rows are limited through the
	// technician summary tables.
	boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
	try {
		Criteria criteria = null;

		// A missing or empty toolID becomes 0, which matches none of the view branches, so only
		// the custom group and warranty filters can apply; the test that follows is therefore
		// always true.
		if (toolID == null || ("".equals(toolID)))
			toolID = "0";

		if (toolID != null && !("".equals(toolID))) {			
			// A non-numeric toolID throws here. The catch at the end logs it, no criteria is set,
			// and the superclass still runs.
			int viewID = Integer.parseInt(toolID);
			
			if (viewID == 1110 || viewID == 2102 || viewID == 2103) { // Computer by supported OS
				// The OS criteria come first, the OS type filter then narrows them, and the live
				// status filter is and-ed on only when InvUtil returns one.
				criteria = getCriteriaForComputerByOS(request);
				//narrow down by OS type (Windows / Mac / Linux)
				criteria = getCriteriaForComputerByOSType(request,criteria);
				Criteria liveStatusCriteria = InvUtil.getLiveStatusCriteria(request);
				if(liveStatusCriteria != null)
				{
					criteria = criteria.and(liveStatusCriteria);
				}
			} else if (viewID == 2111){ // Hardware Summary related views
				// Besides returning the criteria, this call records the technician summary table
				// in the request attribute that is read a few lines below, so it must run before
				// that read.
				criteria = getCriteriaForHWSummary(request);
				if(!(isAdmin)){
					// Non-admins need the base technician summary table joined on HW_ID, because
					// the criteria from getCriteriaForHWSummary refer to InvTechHWSummary.TECH_ID.
					selectQuery.addJoin(new Join("InvHW", BASE_TABLE_NAME,
							new String[] { "HW_ID" }, new String[] { "HW_ID" },
							1));
					// The technician table is the one getCriteriaForHWSummary recorded in the
					// request on the line above. That is InvTechHWDomainSummary
					// for a domain filter, InvTechHWBranchSummary for a branch filter, otherwise
					// the base table.
					Object techTable = request.getAttribute(TECH_TABLE_ATTR);
					// A missing attribute, as when neither domain nor branch was given, falls back
					// to the base table name.
					criteria = InvDBUtil.getTechnicianCriteriaForViews(criteria, technicianID,techTable != null ? techTable.toString() : BASE_TABLE_NAME,BASE_TABLE_NAME);
				}
				// Adds the installations and managed_installations count columns, driven by the
				// same domain and branch parameters.
				selectQuery = setColumnsForHWSummary(request,selectQuery);
			}else if (viewID == 4111) { //Component By Hardware View
				// The derived tables come from fetchAndCacheSelectQuery; getCriteriaForCompByHW
				// changes the SubQuery one in place.
				List derivedTables = selectQuery.getDerivedTables();
				criteria = getCriteriaForCompByHW(derivedTables,request);
				selectQuery.setDistinct(true);
				
			}else if (viewID == 1115){ // Computer By Type
				criteria = getCriteriaForComputerByType(request);
			} else if(viewID == 1909){
				// Domain, branch and scope criteria, to which the share filters below are and-ed.
				criteria = getCommonReportCriteria(request);
				String sharedWith = request.getParameter("sharedWith");
				String shareControl = request.getParameter("shareControl");
				// sharedWith limits rows to one user name in InvSharePermissions.SHARE_USER_NAME.
				if (sharedWith != null && !(sharedWith.equalsIgnoreCase(""))) {
					Criteria shareControlCrit = new Criteria(Column.getColumn("InvSharePermissions", "SHARE_USER_NAME"),
							sharedWith, 0, false);
					criteria = criteria.and(shareControlCrit);
				}
				// Only the presence of shareControl matters, not its value: any non-empty value
				// keeps rows whose WRITE or FULL_CONTROL column holds allow.
				if (shareControl != null && !(shareControl.equalsIgnoreCase(""))) {
					String compareString = "allow";
					Criteria writeShareControlCrit = new Criteria(Column.getColumn("InvSharePermissions", "WRITE"),
							compareString, 0, false);
					Criteria fullControlCrit = new Criteria(Column.getColumn("InvSharePermissions", "FULL_CONTROL"),
							compareString, 0, false);
					criteria = criteria.and(writeShareControlCrit.or(fullControlCrit));
				}
			}else if(viewID == 1119){
				criteria = getCommonReportCriteria(request);
			}else if (viewID == 1114){ // Computer by Age
				criteria = getCriteriaForComputerByAge(request);
			} else if (viewID == 1111){
				// Computer by Manufacturer
				criteria = getCriteriaForComputerByManufacturer(request);
			} else if (viewID == 1112){ 
				//Computer by Memory
				criteria = getCriteriaForComputerByMemory(request);
			} else if (viewID == 1113){ // Computer by Disk
				criteria = getCriteriaForComputerByDisk(request);
			} else if (viewID == 1118){ // Computer by Disk Details
				criteria = getCriteriaForComputerByDiskDetail(request);
			} else if (viewID == 2201){ // Computer by Mapped Disk Details
				criteria = getCriteriaForComputerByMappedDiskDetail(request);
			} 
			
			// Applies to every view ID, including 0.
			String customGpStr = request.getParameter("customGroup");
			if(customGpStr != null && !"all".equals(customGpStr)) {
				// The CustomGroupMemberRel join is added along with its criterion, because
				// getCustomGroupCriteria filters on that table's GROUP_RESOURCE_ID.
				selectQuery.addJoin(new Join("Resource","CustomGroupMemberRel",new String[] {"RESOURCE_ID"},new String[] {"MEMBER_RESOURCE_ID"},2));
				Criteria cgCrit = getCustomGroupCriteria(request);
				criteria = InvReportsUtil.addCriteria(criteria,cgCrit);
			}
			logger.log(Level.INFO,"Inventory Management : Criteria for hardware report view with view id : "+viewID +" is : "+criteria);
		}
			// These two views also get domain and branch criteria, chosen by unique ID and
			// independent of toolID.
			if (uniqueID.equals("InvUnIdentifiedWarranty") || uniqueID.equals("ComputersCustomData")) {
				Criteria domainCri = getDomainAndBranchCriteria(request);
				criteria = InvReportsUtil.addCriteria(criteria, domainCri);
				// The presence of undefinedWarranty, with any value, switches on the warranty
				// filter below.
				String warr = request.getParameter("undefinedWarranty");
				logger.log(Level.INFO,"Inventory Management sq = "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
				logger.log(Level.INFO,"Inventory Management criteria = "+criteria);
				// A separate query runs first to collect the IDs of computers whose
				// WARRANTY_EXPIRY_DATE is 0 or null. The report is then limited to resources whose
				// RESOURCE_ID is in that list.
				if (warr != null) {
					ArrayList cols = new ArrayList();
					SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
					query.addJoin(new Join("InvComputer", "InvComputerExtn", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, 1));
					Criteria crit1 = new Criteria(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"), 0L, 0);
					crit1 = crit1.or(new Criteria(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"), null, 0));
					query.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
					// With a customer list, the lookup is also limited to computers whose
					// Resource.CUSTOMER_ID is in that list.
					if(customerList != null && customerList.size() > 0){
						query.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
						crit1 = crit1.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerList.toArray(), 8));
					}
					query.setCriteria(crit1);
					DataObject dobj = DataAccess.get(query);
					// An empty result leaves cols empty, and the RESOURCE_ID criterion below is
					// still added, with an empty array.
					if (!dobj.isEmpty()) {
						Iterator iterator = dobj.getRows("InvComputer");
						while (iterator.hasNext()) {
							Row row = (Row) iterator.next();
							cols.add(row.get("COMPUTER_ID"));
						}
					}
					criteria = InvReportsUtil.addCriteria(criteria, new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), cols.toArray(), 8));
				}
			}
			// A null criteria, as for view ID 0 without a custom group, leaves the query's
			// existing criteria untouched.
			if (criteria != null) {
				selectQuery.setCriteria(criteria);
			}
			logger.log(Level.FINEST,"Select query for Hardware reports : "
					+ RelationalAPI.getInstance().getSelectSQL(selectQuery));
		
		} catch (Exception ex) {
			// Any exception while building criteria is logged and swallowed; the request attribute
			// is still removed and the superclass still runs.
			SyMLogger.error(logger, "InvHWReportsTRAction",
					"SetCriteria", "Inventory Management : Exception occurred "
							+ "while setting criteria for hardware report views", ex);
		}
		// Clears the recorded table name after every criteria build, including after a caught
		// exception, so a later build starts from the base table.
		request.removeAttribute(TECH_TABLE_ATTR);
		super.setCriteria(selectQuery, viewCtx);
	}

	/**
	 * Uses the optimizer's model for the two summary views when the optimized query was built, and
	 * the superclass model otherwise; exceptions from either reach the caller.
	 */
	public JSONObject getModelAsJSON(ViewContext viewCtx) throws Exception
	{
		JSONObject modelObject;
		if((isOptimisedFlag && viewCtx.getUniqueId().equalsIgnoreCase("InvAllComputersSummary")) || (isOptimisedFlag && viewCtx.getUniqueId().equalsIgnoreCase("InvComputersSummary"))){
				modelObject = queryOptimizer.getModelAsJSON(viewCtx);
		}else{
			 modelObject = super.getModelAsJSON(viewCtx);
		}
		return modelObject;

	}
	/**
	 * On the optimized path, exceptions from the optimizer are logged and swallowed with no
	 * fallback to the superclass, so in that case no range is set by this method.
	 */
	public void setRange(SelectQuery selectQuery, ViewContext viewCtx) throws DataAccessException {
		if((isOptimisedFlag && viewCtx.getUniqueId().equalsIgnoreCase("InvAllComputersSummary")) || (isOptimisedFlag && viewCtx.getUniqueId().equalsIgnoreCase("InvComputersSummary"))){
		 try{queryOptimizer.setRange(selectQuery, viewCtx);
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception when setting range - {0} View : {1}",new Object[] {viewCtx.getUniqueId(),e});
		}
		}else{
			super.setRange(selectQuery, viewCtx);
		}
	}
/**
 * Routed like setRange: the optimizer's setColumnSort on the optimized path, with its exceptions
 * logged and not rethrown, and the superclass otherwise.
 */
public void setSortColumn(SelectQuery metaQuery, ViewContext viewCtx) throws Exception {
		if((isOptimisedFlag && viewCtx.getUniqueId().equalsIgnoreCase("InvAllComputersSummary")) || (isOptimisedFlag && viewCtx.getUniqueId().equalsIgnoreCase("InvComputersSummary"))){
		 try{
			 queryOptimizer.setColumnSort(metaQuery,viewCtx);
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in setSortColumn() -- {0} View : {1}",new Object[] {viewCtx.getUniqueId(),e});
		}
	}else{
		super.setSortColumn(metaQuery, viewCtx);
	}
	}
	/**
	 * Add the criteria for computers by hardware view
	 * 
	 * @param derivedTables
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private Criteria getCriteriaForCompByHW(List derivedTables,HttpServletRequest request) throws Exception {

		// Uses getDomainAndBranchOfficeCriteria, which reads only branchOffice and never the
		// branch fallback.
		Criteria criteria = getDomainAndBranchOfficeCriteria(request);
		Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();

		criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);

			// The hwID filter is not added to the returned criteria. It is set on the SubQuery
			// derived table, so copies counts only that hardware: for hwID=42, each computer's
			// count covers only its InvHWComponent rows with HW_ID 42.
			String hwID = request.getParameter("hwID");
		if(hwID!= null && !"".equals(hwID))
		{
			// A non-numeric hwID throws NumberFormatException, which reaches the catch in
			// setCriteria.
			Long hardwareID = new Long(hwID);
			Criteria hwIDCrit = new Criteria(Column.getColumn("InvHWComponent", "HW_ID"),hardwareID,0);
			
			
			for(Object objTable : derivedTables)
			{
				if(objTable instanceof DerivedTable)
				{

					DerivedTable dtable = (DerivedTable)objTable;
				
					// Only the derived table aliased SubQuery, which fetchAndCacheSelectQuery adds
					// for this view, is changed; any other derived table is skipped.
					if(dtable.getTableAlias().equals("SubQuery"))
					{
						SelectQuery subQuery = (SelectQuery)dtable.getSubQuery();
						subQuery.setCriteria(hwIDCrit);
						
					}

				}
			}
		}
		return criteria;
	}

	/**
	 * Add the criteria for computers by age view
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private Criteria getCriteriaForComputerByAge(HttpServletRequest request) throws Exception {
		// Starts from the domain, branch and scope criteria, and and-s a criterion on
		// InvBios.YEAR_OF_INSTALLATION when year is given and is not all.
		Criteria criteria = getDomainAndBranchCriteria(request);
		Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();

		criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);
		String year = request.getParameter("year");
		if (year != null && !("all".equals(year))) {
			// A year that is not a number throws NumberFormatException to the caller.
			int yearOfInstallation = Integer.parseInt(year);
			Criteria yearCrit = new Criteria(Column.getColumn("InvBios",
					"YEAR_OF_INSTALLATION"), yearOfInstallation, 0);
			criteria = criteria.and(yearCrit);
		}
		return criteria;
	}
	/**
	 * Add the criteria for computers by disk view
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private Criteria getCriteriaForComputerByDisk(HttpServletRequest request) throws Exception {
		
		Criteria criteria = getDomainAndBranchCriteria(request);
		Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();

		criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);
		// Each of the four parameters, when non-empty, is parsed as a Long and and-ed on as its
		// own criterion: the two total values against InvComputer.TOTAL_SIZE_GB and the two free
		// values against FREE_SPACE_GB, with the L and H values using different comparison codes,
		// 4 and 7.
		String totalLValue = request.getParameter("totalLValue");
		String totalHValue = request.getParameter("totalHValue");
		String freeLValue = request.getParameter("freeLValue");
		String freeHValue = request.getParameter("freeHValue");
			if (totalLValue != null && !(totalLValue.equals(""))) {
				// new Long throws NumberFormatException for a non-numeric value; an empty string
				// has already been skipped by the check above.
				Long totalLValue_gb = new Long(totalLValue);
				Criteria diskCrit = new Criteria(Column.getColumn("InvComputer",
						"TOTAL_SIZE_GB"), totalLValue_gb, 4);
				criteria = criteria.and(diskCrit);
			}
			if (totalHValue != null && !(totalHValue.equals(""))) {
				Long totalHValue_gb = new Long(totalHValue);
				Criteria diskCrit = new Criteria(Column.getColumn("InvComputer",
						"TOTAL_SIZE_GB"), totalHValue_gb, 7);
				criteria = criteria.and(diskCrit);
			}
			if (freeLValue != null && !(freeLValue.equals(""))) {
				Long freeLValue_gb = new Long(freeLValue);
				Criteria diskCrit = new Criteria(Column.getColumn("InvComputer",
						"FREE_SPACE_GB"), freeLValue_gb, 4);
				criteria = criteria.and(diskCrit);
			}
			if (freeHValue != null && !(freeHValue.equals(""))) {
				Long freeHValue_gb = new Long(freeHValue);
				Criteria diskCrit = new Criteria(Column.getColumn("InvComputer",
						"FREE_SPACE_GB"), freeHValue_gb, 7);
				criteria = criteria.and(diskCrit);
			}
		return criteria;

	}
	/**
	 * Add the criteria for computers by manufacturer view
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private Criteria getCriteriaForComputerByManufacturer(HttpServletRequest request) throws Exception {
		Criteria criteria = getDomainAndBranchCriteria(request);
		Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();

		criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);
		// Here manufacturer is a name matched against InvManufacturer.MANUFACTURER_NAME, whereas
		// getCriteriaForHWSummary parses the same parameter as a numeric MANUFACTURER_ID.
		String manufacturer = request.getParameter("manufacturer");
		if (manufacturer != null && !("all".equals(manufacturer))) {
			Criteria manufacturerCrit = new Criteria(Column.getColumn(
					"InvManufacturer", "MANUFACTURER_NAME"), manufacturer,
					0);
			criteria = criteria.and(manufacturerCrit);
		}
		return criteria;
	}
	/**
	 * Filter Criteria for Domain and Branch Office, combined with the scope criteria
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private Criteria getCommonReportCriteria(HttpServletRequest request) throws Exception {

		Criteria criteria = getDomainAndBranchCriteria(request);
		Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
		criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);
		return criteria;
	}
	/**
	 * Add the criteria for computers by memory view
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private Criteria getCriteriaForComputerByMemory(HttpServletRequest request) throws Exception {
		
		Criteria criteria = getDomainAndBranchCriteria(request);
		Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
		criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);
		Criteria memCriteria = null;
		// The memory criterion itself comes from InvDBUtil.getMemoryCriteria for the numeric
		// range. For all or a missing memRange, memCriteria stays null and is passed to
		// addCriteria as it is.
		String memRange = request.getParameter("memRange");
			if (memRange != null && !(memRange.equalsIgnoreCase("all"))) {
				memCriteria = InvDBUtil.getMemoryCriteria(Integer.parseInt(memRange));
			}
		criteria = InvReportsUtil.addCriteria(criteria, memCriteria);
		return criteria;
	}
	/**
	 * Add the criteria for computers by OS view
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	protected Criteria getCriteriaForComputerByOS(HttpServletRequest request) throws Exception {
		
		Criteria criteria = getDomainAndBranchCriteria(request);
		Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();

		criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);
		// An osName that is null or all adds no OS filter; getOSCriteria does the rest.
		String osName = request.getParameter("osName");
		criteria = getOSCriteria(osName,criteria);
		return criteria;
		}
	/**
	 * Turns an osName into criteria on Computer.OS_NAME and combines them with the given criteria
	 * through InvReportsUtil.addCriteria. It is static and needs no request, so any caller with
	 * just a name can build the same OS filter.
	 */
	protected static Criteria getOSCriteria(String osName, Criteria criteria){
			Integer swType = 2;
			// Unknown is not matched directly but built from the known names: one comparison-3
			// criterion on *name* for each default OS name other than Unknown, all joined with
			// and, plus four more for the Red Hat and Mac spellings.
			if("Unknown".equals(osName))
			{
				ArrayList osListWithoutUnknown = new ArrayList();
				Criteria negateUnknown = null;
				osListWithoutUnknown.addAll(InvDBUtil.getDefaultOSList());
				// Removing Unknown from the copy leaves the list from InvDBUtil unchanged and
				// keeps Unknown itself out of the chain.
				osListWithoutUnknown.remove("Unknown");
				Column column = Column.getColumn("Computer", "OS_NAME");
				for (Object osItem :  osListWithoutUnknown) {
					if(negateUnknown == null) {
						negateUnknown = new Criteria(column, "*"+osItem+"*", 3,Boolean.FALSE.booleanValue());
					} else {
						negateUnknown = negateUnknown.and(new Criteria(column, "*"+osItem+"*", 3,Boolean.FALSE.booleanValue()));						
					}
				}
				negateUnknown = negateUnknown.and(new Criteria(column, "*red hat*", 3,Boolean.FALSE.booleanValue()));
				negateUnknown = negateUnknown.and(new Criteria(column, "*macos*", 3,Boolean.FALSE.booleanValue()));
				negateUnknown = negateUnknown.and(new Criteria(column, "*mac os*", 3,Boolean.FALSE.booleanValue()));
				negateUnknown = negateUnknown.and(new Criteria(column, "*os x*", 3,Boolean.FALSE.booleanValue()));
				// This branch adds no SW_FAMILY criterion, unlike the named-OS branch below.
				criteria = InvReportsUtil.addCriteria(criteria,negateUnknown);
			}
			else if (osName != null && !("all".equals(osName))) {				
				// The name is wrapped in wildcards, so Windows 10 becomes *Windows 10*.
				String critStr = "*"+osName+"*";
				Column column = Column.getColumn("Computer",
						"OS_NAME");
				Criteria osCrit = null;

				// Names without Mac OS match with a single comparison-2 pattern and then get the
				// extra conditions below; Mac OS names are handled in the else branch.
				if (!osName.contains("Mac OS")) {
					osCrit = new Criteria(column, critStr, 2,Boolean.FALSE.booleanValue());
					Criteria negateServer = null;
					// Windows Server 2012 R2 also contains Windows Server 2012, so the 2012, 2008
					// and 2003 choices each add a comparison-3 condition on the matching R2
					// pattern.
					if(osName.equalsIgnoreCase("Windows Server 2012")){
						negateServer = new Criteria(column, "*Windows Server 2012 R2*", 3,Boolean.FALSE.booleanValue());
						osCrit = osCrit.and(negateServer);
					}			
					if(osName.equalsIgnoreCase("Windows Server 2008")){
						negateServer = new Criteria(column, "*Windows Server 2008 R2*", 3,Boolean.FALSE.booleanValue());
						osCrit = osCrit.and(negateServer);
					}		
					if(osName.equalsIgnoreCase("Windows Server 2003")){
						negateServer = new Criteria(column, "*Windows Server 2003 R2*", 3,Boolean.FALSE.booleanValue());
						osCrit = osCrit.and(negateServer);
					}	
					// Server, like Unknown, gets one comparison-3 criterion for each default OS
					// name other than Server, plus the Mac and Red Hat spellings, all and-ed onto
					// the *Server* pattern.
					if(osName.equalsIgnoreCase("Server")){
						ArrayList osListWithoutServer = new ArrayList();
						osListWithoutServer.addAll(InvDBUtil.getDefaultOSList());
						osListWithoutServer.remove("Server"); // No I18N
						for (Object osItem :  osListWithoutServer) {
							if(negateServer == null) {
								negateServer = new Criteria(column, "*"+osItem+"*", 3,Boolean.FALSE.booleanValue());
							} else {
								negateServer = negateServer.and(new Criteria(column, "*"+osItem+"*", 3,Boolean.FALSE.booleanValue()));						
							}
						}
						negateServer = negateServer.and(new Criteria(column, "*macos*", 3,Boolean.FALSE.booleanValue()));
						negateServer = negateServer.and(new Criteria(column, "*mac os*", 3,Boolean.FALSE.booleanValue()));
						negateServer = negateServer.and(new Criteria(column, "*os x*", 3,Boolean.FALSE.booleanValue()));
						negateServer = negateServer.and(new Criteria(column, "*red hat*", 3,Boolean.FALSE.booleanValue()));
						osCrit = osCrit.and(negateServer);
					}		
					// Oracle adds a comparison-3 *Solaris* condition on the same column.
					if(osName.equalsIgnoreCase("Oracle")) {
						osCrit = osCrit.and(new Criteria(column, "*Solaris*", 3,Boolean.FALSE.booleanValue()));
					}
					// Redhat is or-ed with *red hat*, so both spellings of the name match.
					if(osName.equalsIgnoreCase("Redhat")){
						osCrit = osCrit.or(new Criteria(column, "*red hat*", 2,Boolean.FALSE.booleanValue()));
					}	
				} else {
					// An osName containing both Mac OS X and Mac OS Server, such as Mac OS X
					// Server, runs both blocks, and the second block's result is kept. A Mac OS
					// name containing neither leaves osCrit null.
					if(osName.contains("Mac OS X")) {
						osCrit = new Criteria(column, "*mac*", 2,Boolean.FALSE.booleanValue());
						osCrit = osCrit.or(new Criteria(column, "*os x*", 2,Boolean.FALSE.booleanValue()));
						// The *server* criterion uses comparison 3 here and 2 in the block below;
						// that difference is what separates the two Mac choices.
						osCrit = osCrit.and(new Criteria(column, "*server*", 3,Boolean.FALSE.booleanValue()));
					}
					if(osName.contains("Mac OS Server")) {
						osCrit = new Criteria(column, "*mac*", 2,Boolean.FALSE.booleanValue());
						osCrit = osCrit.or(new Criteria(column, "*os x*", 2,Boolean.FALSE.booleanValue()));
						osCrit = osCrit.and(new Criteria(column, "*server*", 2,Boolean.FALSE.booleanValue()));
					}
				}

				criteria = InvReportsUtil.addCriteria(criteria, osCrit);
				// Every named OS, Mac or not, also gets a criterion on InvSW.SW_FAMILY with
				// swType, which is 2.
				criteria = InvReportsUtil.addCriteria(criteria, new Criteria(Column.getColumn("InvSW",
						"SW_FAMILY"), swType, 0));
			}
			return criteria;
	}
	
	/**
	 * Narrows the given criteria by osType. For 1, 2 and 3, OS_NAME patterns are or-ed together
	 * (Windows names, *Mac OS*, or Linux distribution names) and an SW_FAMILY criterion of 2 is
	 * and-ed onto them; any other number adds only the scope criteria. Without osType the criteria
	 * come back unchanged, and a non-numeric value throws NumberFormatException.
	 */
	private Criteria getCriteriaForComputerByOSType(HttpServletRequest request, Criteria criteria) throws Exception {
		if (request.getParameter("osType") == null) {
			return criteria;
		}
		int osType = Integer.parseInt(request.getParameter("osType"));
		Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
		criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);
		if (osType == 1) { //Windows
			Column column = Column.getColumn("Computer", "OS_NAME");
			Criteria osCriteria = new Criteria(column, "*Vista*", 2, false);
			osCriteria = osCriteria.or(new Criteria(column, "*Windows XP*", 2, false));
			osCriteria = osCriteria.or(new Criteria(column, "*Windows 2000*", 2, false));
			osCriteria = osCriteria.or(new Criteria(column, "*Windows*Server*", 2, false));
			osCriteria = osCriteria.or(new Criteria(column, "*Windows 8*", 2, false));
			osCriteria = osCriteria.or(new Criteria(column, "*Windows*", 2, false));
			osCriteria = osCriteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"),
					Integer.valueOf(2), 0));
			criteria = InvReportsUtil.addCriteria(criteria,
					osCriteria);
		} else if (osType == 2) {
			Column column = Column.getColumn("Computer", "OS_NAME");
			Criteria osCriteria = new Criteria(column, "*Mac OS*", 2, false);
			osCriteria = osCriteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"),
					Integer.valueOf(2), 0));
			criteria = InvReportsUtil.addCriteria(criteria,
					osCriteria);
		} else if (osType == 3) {
			Column column = Column.getColumn("Computer", "OS_NAME");
			Criteria osCriteria = new Criteria(column, "*Ubuntu*", 2, false);
			osCriteria = osCriteria.or(new Criteria(column, "*red hat*", 2, false));
			osCriteria = osCriteria.or(new Criteria(column, "*redhat*", 2, false));
			osCriteria = osCriteria.or(new Criteria(column, "*fedora*", 2, false));
			osCriteria = osCriteria.or(new Criteria(column, "*mandriva*", 2, false));
			osCriteria = osCriteria.or(new Criteria(column, "*mageia*", 2, false));
			osCriteria = osCriteria.or(new Criteria(column, "*debian*", 2, false));
			osCriteria = osCriteria.or(new Criteria(column, "*centos*", 2, false));
			osCriteria = osCriteria.or(new Criteria(column, "*suse*", 2, false));
			osCriteria = osCriteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"),
					Integer.valueOf(2), 0));
			criteria = InvReportsUtil.addCriteria(criteria,
					osCriteria);
		}
		return criteria;
	}
	private Criteria getCriteriaForServerOS(HttpServletRequest request, Criteria criteria) throws Exception {
		if (request.getParameter("serverOSType") == null) {
			return criteria;
		}
		int serverOSType = Integer.parseInt(request.getParameter("serverOSType"));
		Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
		criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);
		Column column = Column.getColumn("Computer",
				"OS_NAME");
		Criteria osCriteria;
		if (serverOSType == 1) { // Server
			osCriteria = new Criteria(column, "Server", 12, false);
		} else {
			osCriteria = new Criteria(column, "Server", 13, false);
		}
		osCriteria = osCriteria.and(new Criteria(Column.getColumn(
				"InvSW", "SW_FAMILY"),
				Integer.valueOf(2), 0));
		criteria = InvReportsUtil.addCriteria(criteria, osCriteria);

		return criteria;
	}
	/**
	 * Add the criteria for computers by Type view
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private Criteria getCriteriaForComputerByType(HttpServletRequest request) throws Exception {
		Criteria criteria = getDomainAndBranchCriteria(request);
		Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();

		criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);

		// computerType is read first and type is the fallback. Unless the value is all, it must be
		// numeric, or new Long throws.
		String compType = request.getParameter("computerType");
		if(compType==null)
		{
			compType = request.getParameter("type");
		}
			if (compType != null && !("all".equals(compType))) {
				Long computerTypeID = new Long(compType);
				Criteria compTypeCrit = new Criteria(Column.getColumn(
						"ComputerType", "COMPUTER_TYPE_ID"), computerTypeID,
						0);
				criteria = InvReportsUtil.addCriteria(criteria, compTypeCrit);
			}
		return criteria;
	}
	
	/**
	 * Add the criteria for computers by hardware summary views
	 * 
	 * @param request
	 */
	private Criteria getCriteriaForHWSummary(HttpServletRequest request) throws Exception {
		
		// Returns criteria on the hardware summary tables and, as a side effect, records in the
		// request which technician summary table matches the domain or branch filter.
		Criteria criteria = null;
		Long technicianID = SYMClientUtil.getLoginId(request);
		boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
				String domain;
		// The domain is read from the raw query string map and URL-decoded as UTF-8, so a name
		// containing %20 gets a space. The container's parameter is used only when the map has no
		// domain key.
		HashMap<String, String> reqParamsMap = InvDBUtil.getRequestParamsMapFromQueryString(request);
		if (reqParamsMap.containsKey("domain")) {
			domain = URLDecoder.decode(reqParamsMap.get("domain"), "UTF-8");
		} else {
			domain = request.getParameter("domain");
		}
			if (domain != null && !("all".equals(domain))) {
				request.setAttribute(TECH_TABLE_ATTR, "InvTechHWDomainSummary");

				Long cutomerID = CustomerInfoUtil.getInstance().getCustomerId();
				// The domain name is resolved to a DOMAIN_ID for the current customer, because the
				// domain summary tables are filtered by ID.
				Long domainID = InvDBUtil.getDomainID(domain,cutomerID);
				Criteria domainCrit = new Criteria(Column.getColumn("InvHWDomainSummary", "DOMAIN_ID"), domainID, 0);
				// Non-admin users get the same domain ID applied to the technician domain summary
				// table as well.
				if(!(isAdmin)){
					domainCrit = domainCrit.and(new Criteria(Column.getColumn("InvTechHWDomainSummary", "DOMAIN_ID"), domainID, 0));
				}
				criteria = InvReportsUtil.addCriteria(criteria, domainCrit);
			}
			// When present, branchOffice must be numeric; new Long throws otherwise.
			String branchIdStr = request.getParameter("branchOffice");
			if (branchIdStr != null && !(branchIdStr.equals(""))) {

				// When both domain and branch are given, the branch table is the one left in
				// the request, since it is set last.
				request.setAttribute(TECH_TABLE_ATTR, "InvTechHWBranchSummary");

				long branchId = (new Long(branchIdStr)).longValue();
				Criteria branchCrit = new Criteria(Column.getColumn(
						"InvHWBranchSummary", "BRANCH_OFFICE_ID"),
						branchId, 0);
				if(!(isAdmin)){
				
				branchCrit = branchCrit.and(new Criteria(Column.getColumn(
						"InvTechHWBranchSummary", "BRANCH_OFFICE_ID"),
						branchId, 0));
				}
				criteria = InvReportsUtil.addCriteria(criteria, branchCrit);
			}
			// hardwareType prefers the container parameter and falls back to the query string map,
			// the reverse of the domain lookup above.
			String hwType = request.getParameter("hardwareType");
		if(hwType == null && reqParamsMap.containsKey("hardwareType")){
			hwType = String.valueOf(reqParamsMap.get("hardwareType"));
		}
			if (hwType != null && !("all".equals(hwType))) {
				Long hwTypeID = new Long(hwType);
				Criteria hwTypeCrit = new Criteria(Column.getColumn(
						"InvHardwareType", "HARDWARE_TYPE"),
						hwTypeID, 0);
				criteria = InvReportsUtil.addCriteria(criteria, hwTypeCrit);
			}
			
			// Here manufacturer is parsed as a numeric MANUFACTURER_ID.
			String hwManufacturer = request.getParameter("manufacturer");
			if(hwManufacturer != null && !("all".equals(hwManufacturer))){
				Long manufacturerID = new Long (hwManufacturer);
				Criteria hwManCrit = new Criteria(Column.getColumn(
						"InvManufacturer", "MANUFACTURER_ID")
						,manufacturerID,0);
				criteria = InvReportsUtil.addCriteria(criteria,hwManCrit);
			}
			// For non-admins with a known login ID, rows are limited to that technician's TECH_ID
			// in InvTechHWSummary, the table setCriteria joins in for this case.
			if (!(isAdmin)) {
				if(technicianID != null){
					criteria = InvReportsUtil.addCriteria(criteria,new Criteria(Column.getColumn("InvTechHWSummary","TECH_ID"),technicianID, 0));
				}
			}
		
		return criteria;
	}
	/**
	 * Common criteria for Domain and Branch Office 
	 * 
	 * @param request
	 * @return Criteria
	 * @throws Exception  
	 */
	private Criteria getDomainAndBranchCriteria(HttpServletRequest request) throws Exception {
		// Returns null when neither the domain filter nor the branch filter applies.
		Criteria criteria = null;
		// The domain is taken from the query string map when present, as it stands, without the
		// URL decoding getCriteriaForHWSummary applies. It filters by name on
		// Resource.DOMAIN_NETBIOS_NAME.
		HashMap<String, String> reqParamsMap = InvDBUtil.getRequestParamsMapFromQueryString(request);
		
		String domain = null;
		if (reqParamsMap.containsKey("domain")) {
			domain = reqParamsMap.get("domain");
		} else if (request.getParameter("domain") != null) {
			domain = request.getParameter("domain");
		}
		if (domain != null && !("all".equals(domain))) {
			Column critCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
			Criteria domainCrit = new Criteria(critCol, domain, 0, false);
			criteria = InvReportsUtil.addCriteria(criteria ,domainCrit);
		}
		
		// branchOffice falls back to branch; an empty value or all adds no branch filter.
		String branchIdStr = request.getParameter("branchOffice");
		if(branchIdStr == null)
		{
			branchIdStr = request.getParameter("branch");
		}
		if (branchIdStr != null && !(branchIdStr.equals("")) && !(branchIdStr.equalsIgnoreCase("all"))) {
			Long branchId = new Long(branchIdStr);
			Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),
					branchId, 0);
			criteria = InvReportsUtil.addCriteria(criteria, branchCrit);
		}
		return criteria;
	}
	/**
	 * Common criteria for Domain and Branch Office 
	 * 
	 * @param request
	 * @return Criteria
	 * @throws Exception  
	 */
	private Criteria getDomainAndBranchOfficeCriteria(HttpServletRequest request) throws Exception {
		Criteria criteria = null;
		HashMap<String, String> reqParamsMap = InvDBUtil.getRequestParamsMapFromQueryString(request);
		
		String domain = null;
		if (reqParamsMap.containsKey("domain")) {
			domain = reqParamsMap.get("domain");
		} else if (request.getParameter("domain") != null) {
			domain = request.getParameter("domain");
		}
		if (domain != null && !("all".equals(domain))) {
			Column critCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
			Criteria domainCrit = new Criteria(critCol, domain, 0, false);
			criteria = InvReportsUtil.addCriteria(criteria ,domainCrit);
		}
		
		// Unlike getDomainAndBranchCriteria, only branchOffice is read, and all is not skipped, so
		// any non-empty value must be numeric.
		String branchIdStr = request.getParameter("branchOffice");
		if (branchIdStr != null && !(branchIdStr.equals(""))) {

			Long branchId = new Long(branchIdStr);
			Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),
					branchId, 0);
			criteria = InvReportsUtil.addCriteria(criteria, branchCrit);
		}
		return criteria;
	}
	/**
	 * Add the criteria for computers by disk Detail view
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private Criteria getCriteriaForComputerByDiskDetail(HttpServletRequest request) throws Exception {
		
		Criteria criteria = getDomainAndBranchCriteria(request);
		Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
		criteria = InvReportsUtil.addCriteria(criteria, scopeCriteria);
		// Whatever the request holds, rows are limited to hardware whose
		// InvHardwareType.DESCRIPTION is Logical Disk, and a comparison-5 criterion on
		// InvLogicalDisk.SIZE_GB against 0 is added.
		Criteria yearCrit = new Criteria(Column.getColumn("InvHardwareType",
				"DESCRIPTION"), "Logical Disk", 0);
		
		Criteria totalCrit = new Criteria(Column.getColumn("InvLogicalDisk",
				"SIZE_GB"), 0, 5);
		criteria = criteria.and(totalCrit);
		criteria = criteria.and(yearCrit);
		return criteria;
	}
	
	/**
	 * Add the criteria for computers by mapped disk Detail view
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private Criteria getCriteriaForComputerByMappedDiskDetail(HttpServletRequest request) throws Exception {
		
		// Builds criteria only from RESOURCE_ID and userName and adds no domain, branch or scope
		// criteria; returns null when both are empty.
		String resId = request.getParameter("RESOURCE_ID");
		Criteria criteria = null;
		
		if (resId != null && !(resId.equalsIgnoreCase(""))) {
			criteria = new Criteria(Column.getColumn("ManagedComputer",
					"RESOURCE_ID"), resId, 0);
		}
		
		String userName = request.getParameter("userName");
		if (userName != null && !(userName.equalsIgnoreCase(""))) {
			// userName holds a component ID. It is parsed only to test for -1, and the original
			// string is what goes into the criterion.
			long userComponentID = Long.parseLong(userName);
			if(userComponentID != -1){
				criteria = InvReportsUtil.addCriteria(criteria, new Criteria(Column.getColumn("InvSystemUsers", "COMPONENT_ID"), userName, 0));
			}else{
				// With -1, the filter instead checks InvHWComponent.COMPONENT_ID against the full
				// HW_INSTALLED_ID list from InvHWInstalledToUserRel, with comparison 9.
				List idList  = InvDBUtil.getColumnValuesAsList("InvHWInstalledToUserRel", "HW_INSTALLED_ID");

				Criteria anotherCriteria  = new Criteria(Column.getColumn("InvHWComponent", "COMPONENT_ID"),idList.toArray(),9);
				criteria = InvReportsUtil.addCriteria(criteria, anotherCriteria);
			}

		}
		return criteria;
	}
	/**
	 * Adds two count columns, aliased installations and managed_installations, and joins the
	 * domain or branch summary tables they come from. The defaults come from InvHWSummary; for
	 * non-admins the managed count comes from the technician table, which setCriteria joins for
	 * that case.
	 */
	public SelectQuery setColumnsForHWSummary(HttpServletRequest request,SelectQuery selectQuery) throws Exception {
		Long technicianID = SYMClientUtil.getLoginId(request);
		boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
		Column countCol = Column.getColumn("InvHWSummary",
				"HW_COUNT", "installations");
		Column managedCountCol;
		if (!(isAdmin)) {
			managedCountCol = Column.getColumn("InvTechHWSummary",
					"HW_COUNT", "managed_installations");
		} else {
			managedCountCol = Column.getColumn("InvHWSummary",
					"HW_COUNT", "managed_installations");
		}
		
		// Reads domain and branchOffice only through request.getParameter, whereas
		// getCriteriaForHWSummary also checks the query string map for domain.
		String domain = request.getParameter("domain");
		if (domain != null && !("all".equals(domain))) {
			selectQuery.addJoin(new Join("InvHW", "InvHWDomainSummary",
					new String[] { "HW_ID" }, new String[] { "HW_ID" },
					1));
			countCol = Column.getColumn("InvHWDomainSummary", "HW_COUNT",
					"installations");
			if (!(isAdmin)) {
				selectQuery.addJoin(new Join("InvHW","InvTechHWDomainSummary", new String[] { "HW_ID" }, new String[] { "HW_ID" },1));
				managedCountCol = Column.getColumn("InvTechHWDomainSummary","HW_COUNT", "managed_installations");
			} else {
				managedCountCol = Column.getColumn("InvHWDomainSummary","HW_COUNT", "managed_installations");
			}
		}
		// The branch block runs after the domain block, so with both filters the counts come from
		// the branch tables while the domain joins stay in the query. For a non-admin, that means
		// installations from InvHWBranchSummary and managed_installations from
		// InvTechHWBranchSummary.
		String branch = request.getParameter("branchOffice");
		if (branch != null && !("all".equals(branch))) {
			selectQuery.addJoin(new Join("InvHW", "InvHWBranchSummary",
					new String[] { "HW_ID" }, new String[] { "HW_ID" },
					1));
			countCol = Column.getColumn("InvHWBranchSummary","HW_COUNT","installations");
			if (!(isAdmin)) {
				selectQuery.addJoin(new Join("InvHW","InvTechHWBranchSummary", new String[] { "HW_ID" }, new String[] { "HW_ID" },1));
				managedCountCol = Column.getColumn("InvTechHWBranchSummary","HW_COUNT", "managed_installations");
			} else {
				managedCountCol = Column.getColumn("InvHWBranchSummary","HW_COUNT", "managed_installations");
			}
		}
		selectQuery.addSelectColumn(countCol);
		selectQuery.addSelectColumn(managedCountCol);
		return selectQuery;
	}
	private SelectQuery addJoinsForMemRep(SelectQuery selectQuery) {
		Join join1 = new Join("Resource", "InvComponent", 
				new String[]{"RESOURCE_ID"}, 
				new String[]{"COMPUTER_ID"}, 
				2);
		Join join2 = new Join("InvComponent", 
				"InvPhysicalMemorySlot", 
				new String[]{"COMPONENT_ID"}, 
				new String[]{"COMPONENT_ID"}, 
				2);
		selectQuery.addJoin(join1);
		selectQuery.addJoin(join2);
		Column col1 = Column.getColumn("InvPhysicalMemorySlot", "CAPACITY_IN_GB", "InvPhysicalMemorySlot.CAPACITY_IN_GB");
		Column col2 = Column.getColumn("InvPhysicalMemorySlot", "NO_OF_SLOTS", "InvPhysicalMemorySlot.NO_OF_SLOTS");
		Column col3 = Column.getColumn("InvPhysicalMemorySlot", "USED_SLOTS", "InvPhysicalMemorySlot.USED_SLOTS");
		Column col4 = Column.getColumn("InvPhysicalMemorySlot", "FREE_SLOTS", "InvPhysicalMemorySlot.FREE_SLOTS");

		selectQuery.addSelectColumn(col1);
		selectQuery.addSelectColumn(col2);
		selectQuery.addSelectColumn(col3);
		selectQuery.addSelectColumn(col4);
		
		return selectQuery;
	}
	
	/**
	 * Matches CustomGroupMemberRel.GROUP_RESOURCE_ID, with comparison 8, against the IDs that
	 * InvUtil.getAllMappedSubCustomGroupIDs returns for the requested group. Returns null for a
	 * missing value or all, and throws for a non-numeric one.
	 */
	private Criteria getCustomGroupCriteria(HttpServletRequest request) throws Exception{
    	
		Criteria cgCriteria = null;
		String customGpStr = request.getParameter("customGroup");
		if(customGpStr != null && !"all".equals(customGpStr)) {
			Long customGroupID = new Long(customGpStr);
			cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),InvUtil.getAllMappedSubCustomGroupIDs(customGroupID),8);
		}
		return cgCriteria;
	}
}
