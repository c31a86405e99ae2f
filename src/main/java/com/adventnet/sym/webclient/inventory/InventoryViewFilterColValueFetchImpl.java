/*
 * Returns the values a user can pick for one report filter column, limited to what the logged-in
 * user may see. getColumnBrowseValues reads the column's alias through getCRColumnName and passes
 * the paging, a free-text filter and an explicit value list to one of the per-column query
 * builders. Each builder joins the tables it needs and narrows rows by the login's scope. It then
 * adds either the value list or the filter, pages and sorts, and turns each matching row into a
 * map whose searchValue and displayValue hold the same string. Failures in the builders are logged
 * and yield an empty or partly filled list instead of an exception.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCUserConstants;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.CriteriaColumnValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state apart from the logger, so one instance can serve calls for any column, view or
 * login.
 */
public class InventoryViewFilterColValueFetchImpl implements CriteriaColumnValue
{
    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private Logger logger = Logger.getLogger( this.getClass().getName() );
    
    /**
     * Reads "customSearchValues", "offset", "limit" and "filter" from filterMap and dispatches on
     * the column alias, compared case-insensitively. The empty list built below is returned in
     * three cases: an alias that matches none of the six handled names, a missing CRColumns row,
     * or any exception. A null filterMap, or a null viewID on the NAME branch, is one such
     * exception.
     */
    public List getColumnBrowseValues(Long columnID, Long viewID, Map filterMap, Long loginID) {
		List searchValues = new ArrayList();
		try {
			List customSearchValuesList = (List) filterMap.get("customSearchValues");
			Integer offset = (Integer) filterMap.get("offset");
			Integer limit = (Integer) filterMap.get("limit");
			String filter = (String) filterMap.get("filter");
			// One Range built from offset and limit is shared by every branch, so each builder
			// returns a single page rather than all values.
			Range range = new Range(offset, limit);

			// Looked up once. A null alias fails every test below and falls through to the empty
			// result.
			String columnName = getCRColumnName(columnID);
			
			if (columnName != null && columnName.equalsIgnoreCase("BRANCH_OFFICE_NAME")) {

				return getUserMappedROList(loginID, range, filter, customSearchValuesList);

			} else if (columnName != null && columnName.equalsIgnoreCase("GROUP_RESOURCE_ID")) {

				// Custom groups are delegated to CustomGroupCoreUtil with the same login, page,
				// filter and value list.
				return CustomGroupCoreUtil.getUserMappedCGList(loginID, range, filter, customSearchValuesList);

			} else if (columnName != null && columnName.equalsIgnoreCase("NAME")) {

				// Views 2102 and 200000 take names from the InvComputer-based query. Every other
				// view uses the ManagedComputer-based one, which needs no InvComputer row.
				if (viewID.longValue() == 2102 || viewID.longValue() == 200000) {
					return getUserMappedInvComputerList(loginID, range, filter, customSearchValuesList);
				} else {
					return getUserMappedComputerList(loginID, range, filter, customSearchValuesList);
				}

			} else if (columnName != null && columnName.equalsIgnoreCase("IP_ADDRESS")) {

				return getUserMappedIPList(loginID, range, filter, customSearchValuesList);

			} else if (columnName != null && columnName.equalsIgnoreCase("INV_IP_ADDRESS")) {

				// INV_IP_ADDRESS uses the InvComputer-based IP query, while IP_ADDRESS above
				// starts from ManagedComputer.
				return getUserMappedInvIPList(loginID, range, filter, customSearchValuesList);

			} else if (columnName != null && columnName.equalsIgnoreCase("LICENSE_STATUS")) {
				return getUserMappedOSLicenseStatusList(loginID, range, filter, customSearchValuesList);
			}
		} catch (Exception ex) {
			// Logged without rethrowing, so the caller still gets a list back.
			logger.log(Level.WARNING, "Error in getting the Column Browse value list", ex);
		}
		return searchValues;
	}
    
    /**
     * Fetches the CRColumns row whose COLUMN_ID equals columnId and returns its COLUMN_NAME_ALIAS,
     * reading only the first row. Returns null when no row exists or the read throws a
     * DataAccessException, which is printed rather than sent to the logger.
     */
    public String getCRColumnName(Long columnId) {
		String columnName = null;
		Criteria criteria = new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnId, 0);
		try {
			DataObject dataObject = SyMUtil.getPersistence().get("CRColumns", criteria);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row crcolumnRow = dataObject.getFirstRow("CRColumns");
				columnName = (String) crcolumnRow.get("COLUMN_NAME_ALIAS");
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return columnName;
	}
	
	/**
	 * Lists the branch office names a login may see, shaped by its scope. An RO-mapped login
	 * reaches offices directly through UserRemoteOfficeMapping. A CG-mapped login reaches them
	 * through member resources in BranchMemberResourceRel and its own rows in UserResourceMapping.
	 * Any other scope gets no join and no login criteria, so every office is a candidate.
	 */
	public List getUserMappedROList(Long loginID, Range range, String filter, List customSearchValuesList) {
		List roSearchValues = new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			// The scope decides which joins and login criteria are added. A null scope throws
			// inside the try and yields an empty list.
			Long userScope = DMUserHandler.getLoginScope(loginID);
			if (userScope.equals(DCUserConstants.RO_MAPPED_USER)) {
				Join join = new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[] { "BRANCH_OFFICE_ID" },
						new String[] { "BRANCH_OFFICE_ID" }, 2);
				sq.addJoin(join);
				sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"));
				sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
				Criteria criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, 0);
				sq.setCriteria(criteria);
			} else if (userScope.equals(DCUserConstants.CG_MAPPED_USER)) {
				Join join = new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[] { "BRANCH_OFFICE_ID" },
						new String[] { "BRANCH_OFFICE_ID" }, 2);
				Join branchMemberJoin = new Join("BranchMemberResourceRel", "UserResourceMapping",
						new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
				sq.addJoin(join);
				sq.addJoin(branchMemberJoin);
				sq.addSelectColumn(Column.getColumn("UserResourceMapping", "LOGIN_ID"));
				// The mapped resource id is aliased USER_RESOURCE_ID so it does not clash with
				// BranchMemberResourceRel.RESOURCE_ID, selected next.
				sq.addSelectColumn(Column.getColumn("UserResourceMapping", "RESOURCE_ID", "USER_RESOURCE_ID"));
				sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"));
				sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
				Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0);
				sq.setCriteria(criteria);
				// One office can be reached once for each of its mapped member resources, so
				// distinct rows are requested.
				sq.setDistinct(Boolean.TRUE);
			}
			// Aliased BRANCH_ID so it stays apart from the BRANCH_OFFICE_ID columns the mapping
			// tables may add.
			sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BRANCH_ID"));
			sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			// With neither mapping no criteria was set, so sqCriteria can be null here. Both
			// merges below therefore fall back to the new criteria alone. For example, a login
			// with no mapping and filter "north" ends up with the filter criteria as the whole
			// condition.
			Criteria sqCriteria = sq.getCriteria();
			// A non-empty custom value list wins. The filter string is used only when that list is
			// null or empty.
			if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(
						Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), customSearchValuesList.toArray(), 8, false);
				sqCriteria = sqCriteria != null ? sqCriteria.and(customSearchCriteria) : customSearchCriteria;
			} else if (filter != null && !filter.isEmpty()) {
				Criteria filterCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"),
						filter, 12, false);
				sqCriteria = sqCriteria != null ? sqCriteria.and(filterCriteria) : filterCriteria;
			}
			sq.setCriteria(sqCriteria);
			sq.setRange(range);
			// Rows are sorted ascending by office name, and the page is cut by the range set just
			// above.
			sq.addSortColumn(new SortColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), true));
			DataObject branOffDo = SyMUtil.getPersistence().get(sq);

			// Only BranchOfficeDetails rows are read. Columns from the mapping tables are selected
			// but not returned.
			if (!branOffDo.isEmpty() && branOffDo.containsTable("BranchOfficeDetails")) {
				Iterator iterator = branOffDo.getRows("BranchOfficeDetails");
				while (iterator.hasNext()) {
					HashMap searchData = new HashMap();
					Row row = (Row) iterator.next();
					String remoteOfficeName = (String) row.get("BRANCH_OFFICE_NAME");
					searchData.put("searchValue", remoteOfficeName);
					searchData.put("displayValue", remoteOfficeName);
					roSearchValues.add(searchData);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error in getting the RO list of user IDs", e);
		}
		return roSearchValues;
	}

	/**
	 * Lists computer names from Resource for computers that have InvComputer rows, joined on
	 * COMPUTER_ID to RESOURCE_ID of Resource and ManagedComputer. The scope criteria from SoMUtil
	 * always applies. A login whose scope is not ALL_MGD_USER also gets the UserResourceMapping
	 * join and a LOGIN_ID match, limiting it to computers mapped to it.
	 */
	public List getUserMappedInvComputerList(Long loginId, Range range, String filter, List customSearchValuesList) {
		List computerList = new ArrayList();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
		Join resourceJoin = new Join("InvComputer", "Resource", new String[] { "COMPUTER_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		Join userJoin = new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		Join managedComputerJoin = new Join("InvComputer", "ManagedComputer", new String[] { "COMPUTER_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		try {
			selectQuery.addJoin(resourceJoin);
			selectQuery.addJoin(managedComputerJoin);
			Long userScope = DMUserHandler.getLoginScope(loginId);
			Criteria managedCompCrit = SoMUtil.getInstance().getScopeCriteria();
			if (!userScope.equals(DCUserConstants.ALL_MGD_USER)) {
				// The user join is added only here, so an all-managed login's query never touches
				// UserResourceMapping.
				selectQuery.addJoin(userJoin);
				Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
				managedCompCrit = managedCompCrit.and(userCriteria);
			}
			selectQuery.setCriteria(managedCompCrit);
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			Criteria criteria = selectQuery.getCriteria();
			// As in getUserMappedROList, a non-empty value list takes precedence over the filter.
			// Either one is ANDed onto the scope criteria, with a null fallback.
			if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(Column.getColumn("Resource", "NAME"),
						customSearchValuesList.toArray(), 8, false);
				criteria = criteria != null ? criteria.and(customSearchCriteria) : customSearchCriteria;
				selectQuery.setCriteria(criteria);
			} else if (filter != null && !filter.isEmpty()) {
				Criteria filterCriteria = new Criteria(Column.getColumn("Resource", "NAME"), filter,
						12, false);
				criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;
				selectQuery.setCriteria(criteria);
			}
			// Range and ascending name sort are applied only after all criteria are in place.
			selectQuery.setRange(range);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
			DataObject compResDO = SyMUtil.getPersistence().get(selectQuery);
			// Only NAME is read from each Resource row. The id columns are selected but not
			// returned.
			if (!compResDO.isEmpty() && compResDO.containsTable("Resource")) {
				Iterator iterator = compResDO.getRows("Resource");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String computerName = (String) row.get("NAME");
					HashMap compSearchData = new HashMap();
					compSearchData.put("searchValue", computerName);
					compSearchData.put("displayValue", computerName);
					computerList.add(compSearchData);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error in getting the Computer list for user ID", e);
		}
		return computerList;
	}

	/**
	 * Works like getUserMappedInvComputerList but starts from ManagedComputer joined straight to
	 * Resource, so no InvComputer row is required. The same scope and per-login rules apply.
	 */
	public List getUserMappedComputerList(Long loginId, Range range, String filter, List customSearchValuesList) {
		List computerList = new ArrayList();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		Join resourceJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		Join userJoin = new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		try {
			selectQuery.addJoin(resourceJoin);
			Long userScope = DMUserHandler.getLoginScope(loginId);
			Criteria managedCompCrit = SoMUtil.getInstance().getScopeCriteria();
			if (!userScope.equals(DCUserConstants.ALL_MGD_USER)) {
				selectQuery.addJoin(userJoin);
				Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
				managedCompCrit = managedCompCrit.and(userCriteria);
			}
			selectQuery.setCriteria(managedCompCrit);
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			// The value list, when non-empty, replaces use of the filter. Either one is ANDed onto
			// the scope criteria already set on the query.
			if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(Column.getColumn("Resource", "NAME"),
						customSearchValuesList.toArray(), 8, false);
				selectQuery.setCriteria(selectQuery.getCriteria().and(customSearchCriteria));
			} else if (filter != null && !filter.isEmpty()) {
				Criteria filterCriteria = new Criteria(Column.getColumn("Resource", "NAME"), filter, 12, false);
				selectQuery.setCriteria(selectQuery.getCriteria().and(filterCriteria));
			}
			selectQuery.setRange(range);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
			DataObject compResDO = SyMUtil.getPersistence().get(selectQuery);
			if (!compResDO.isEmpty() && compResDO.containsTable("Resource")) {
				Iterator iterator = compResDO.getRows("Resource");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String computerName = (String) row.get("NAME");
					HashMap compSearchData = new HashMap();
					compSearchData.put("searchValue", computerName);
					compSearchData.put("displayValue", computerName);
					computerList.add(compSearchData);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error in getting the Computer list for user ID", e);
		}
		return computerList;
	}

	/**
	 * Lists IP addresses from ResourceIPRel for managed computers, joining ManagedComputer to
	 * Resource and ResourceIPRel by RESOURCE_ID. For a login outside ALL_MGD_USER scope,
	 * UserResourceMapping is joined to ManagedComputer directly and filtered by LOGIN_ID.
	 */
	public List getUserMappedIPList(Long loginId, Range range, String filter, List customSearchValuesList) {
		List ipList = new ArrayList();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		Join resourceIPRelJoin = new Join("ManagedComputer", "ResourceIPRel", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		Join resourceJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		Join userJoin = new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		try {
			selectQuery.addJoin(resourceJoin);
			selectQuery.addJoin(resourceIPRelJoin);
			Long userScope = DMUserHandler.getLoginScope(loginId);
			Criteria managedCompCrit = SoMUtil.getInstance().getScopeCriteria();
			if (!userScope.equals(DCUserConstants.ALL_MGD_USER)) {
				selectQuery.addJoin(userJoin);
				Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
				managedCompCrit = managedCompCrit.and(userCriteria);
			}
			selectQuery.setCriteria(managedCompCrit);
			selectQuery.addSelectColumn(Column.getColumn("ResourceIPRel", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ResourceIPRel", "IP_ADDRESS"));
			// Both the value list and the filter are matched against the IP_ADDRESS column, with
			// the list taking precedence.
			if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(Column.getColumn("ResourceIPRel", "IP_ADDRESS"),
						customSearchValuesList.toArray(), 8, false);
				selectQuery.setCriteria(selectQuery.getCriteria().and(customSearchCriteria));
			} else if (filter != null && !filter.isEmpty()) {
				Criteria filterCriteria = new Criteria(Column.getColumn("ResourceIPRel", "IP_ADDRESS"), filter,
						12, false);
				selectQuery.setCriteria(selectQuery.getCriteria().and(filterCriteria));
			}
			selectQuery.setRange(range);
			// Sorting is on IPADDR_LONG, not on the IP_ADDRESS text that is returned, so page
			// order and page boundaries follow that column.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ResourceIPRel", "IPADDR_LONG"), true));
			DataObject ipResDO = SyMUtil.getPersistence().get(selectQuery);
			if (!ipResDO.isEmpty() && ipResDO.containsTable("ResourceIPRel")) {
				Iterator iterator = ipResDO.getRows("ResourceIPRel");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String ipAddress = (String) row.get("IP_ADDRESS");
					HashMap compSearchData = new HashMap();
					compSearchData.put("searchValue", ipAddress);
					compSearchData.put("displayValue", ipAddress);
					ipList.add(compSearchData);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error in getting the Computer list for user ID", e);
		}
		return ipList;
	}

	/**
	 * Lists IP addresses for inventoried computers. InvComputer.COMPUTER_ID is joined to the
	 * RESOURCE_ID of Resource, ResourceIPRel and ManagedComputer. For logins outside ALL_MGD_USER
	 * it is also joined to UserResourceMapping, whose LOGIN_ID must equal loginId.
	 */
	public List getUserMappedInvIPList(Long loginId, Range range, String filter, List customSearchValuesList) {
		List ipList = new ArrayList();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
		Join resourceIPRelJoin = new Join("InvComputer", "ResourceIPRel", new String[] { "COMPUTER_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		Join resourceJoin = new Join("InvComputer", "Resource", new String[] { "COMPUTER_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		Join userJoin = new Join("InvComputer", "UserResourceMapping", new String[] { "COMPUTER_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		Join managedComputerJoin = new Join("InvComputer", "ManagedComputer", new String[] { "COMPUTER_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		try {
			selectQuery.addJoin(resourceJoin);
			selectQuery.addJoin(resourceIPRelJoin);
			selectQuery.addJoin(managedComputerJoin);
			Long userScope = DMUserHandler.getLoginScope(loginId);
			Criteria managedCompCrit = SoMUtil.getInstance().getScopeCriteria();
			if (!userScope.equals(DCUserConstants.ALL_MGD_USER)) {
				selectQuery.addJoin(userJoin);
				Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
				managedCompCrit = managedCompCrit.and(userCriteria);
			}
			selectQuery.setCriteria(managedCompCrit);
			selectQuery.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ResourceIPRel", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ResourceIPRel", "IP_ADDRESS"));
			// The value list takes precedence over the filter. Either one is ANDed onto the scope
			// criteria, with the same null fallback as the other builders.
			Criteria criteria = selectQuery.getCriteria();
			if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(Column.getColumn("ResourceIPRel", "IP_ADDRESS"),
						customSearchValuesList.toArray(), 8, false);
				criteria = criteria != null ? criteria.and(customSearchCriteria) : customSearchCriteria;
				selectQuery.setCriteria(criteria);
			} else if (filter != null && !filter.isEmpty()) {
				Criteria filterCriteria = new Criteria(Column.getColumn("ResourceIPRel", "IP_ADDRESS"), filter,
						12, false);
				criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;
				selectQuery.setCriteria(criteria);
			}
			selectQuery.setRange(range);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ResourceIPRel", "IPADDR_LONG"), true));
			DataObject ipResDO = SyMUtil.getPersistence().get(selectQuery);
			// Each ResourceIPRel row in the result yields one entry, with its IP_ADDRESS as both
			// search and display value.
			if (!ipResDO.isEmpty() && ipResDO.containsTable("ResourceIPRel")) {
				Iterator iterator = ipResDO.getRows("ResourceIPRel");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String ipAddress = (String) row.get("IP_ADDRESS");
					HashMap compSearchData = new HashMap();
					compSearchData.put("searchValue", ipAddress);
					compSearchData.put("displayValue", ipAddress);
					ipList.add(compSearchData);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error in getting the Computer list for user ID", e);
		}
		return ipList;
	}

	/**
	 * Lists OS license status texts for inventoried, managed computers. InvComputer joins
	 * InvComputerOSRel on COMPUTER_ID, which in turn joins InvOSLicenseStatus on
	 * LICENSE_STATUS_ID. The scope and per-login restriction follow the same pattern as the other
	 * builders.
	 */
	public List getUserMappedOSLicenseStatusList(Long loginId, Range range, String filter,
			List customSearchValuesList) {
		List osLicenseStatusList = new ArrayList();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
		Join invComputerOSRelJoin = new Join("InvComputer", "InvComputerOSRel", new String[] { "COMPUTER_ID" },
				new String[] { "COMPUTER_ID" }, 2);
		Join invOSLicenseStatusJoin = new Join("InvComputerOSRel", new String("InvOSLicenseStatus"),
				new String[] { "LICENSE_STATUS_ID" }, new String[] { "LICENSE_STATUS_ID" }, 2);
		Join userJoin = new Join("InvComputer", "UserResourceMapping", new String[] { "COMPUTER_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		Join managedComputerJoin = new Join("InvComputer", "ManagedComputer", new String[] { "COMPUTER_ID" },
				new String[] { "RESOURCE_ID" }, 2);
		try {
			selectQuery.addJoin(invComputerOSRelJoin);
			selectQuery.addJoin(invOSLicenseStatusJoin);
			selectQuery.addJoin(managedComputerJoin);
			Long userScope = DMUserHandler.getLoginScope(loginId);
			Criteria managedCompCrit = SoMUtil.getInstance().getScopeCriteria();
			if (!userScope.equals(DCUserConstants.ALL_MGD_USER)) {
				selectQuery.addJoin(userJoin);
				Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
				managedCompCrit = managedCompCrit.and(userCriteria);
			}
			selectQuery.setCriteria(managedCompCrit);
			selectQuery.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("InvOSLicenseStatus", "LICENSE_STATUS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("InvOSLicenseStatus", "LICENSE_STATUS"));
			Criteria criteria = selectQuery.getCriteria();
			// Both the value list and the filter are matched against LICENSE_STATUS, with the list
			// winning when it is non-empty.
			if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(Column.getColumn("InvOSLicenseStatus", "LICENSE_STATUS"),
						customSearchValuesList.toArray(), 8, false);
				criteria = criteria != null ? criteria.and(customSearchCriteria) : customSearchCriteria;
				selectQuery.setCriteria(criteria);
			} else if (filter != null && !filter.isEmpty()) {
				Criteria filterCriteria = new Criteria(Column.getColumn("InvOSLicenseStatus", "LICENSE_STATUS"), filter,
						12, false);
				criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;
				selectQuery.setCriteria(criteria);
			}
			selectQuery.setRange(range);
			// Sorted by the status text, so the page holds statuses in ascending order of
			// LICENSE_STATUS.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("InvOSLicenseStatus", "LICENSE_STATUS"), true));
			DataObject osLicenseStatusDO = SyMUtil.getPersistence().get(selectQuery);
			// Values come from the InvOSLicenseStatus rows of the result, one entry per row read.
			// The InvComputer column selected above is not returned.
			if (!osLicenseStatusDO.isEmpty() && osLicenseStatusDO.containsTable("InvOSLicenseStatus")) {
				Iterator iterator = osLicenseStatusDO.getRows("InvOSLicenseStatus");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String licenseStatus = (String) row.get("LICENSE_STATUS");
					HashMap compSearchData = new HashMap();
					compSearchData.put("searchValue", licenseStatus);
					compSearchData.put("displayValue", licenseStatus);
					osLicenseStatusList.add(compSearchData);
				}
			}
		} catch (Exception e) {
			// Any failure, including a null scope from DMUserHandler, is logged, and whatever
			// entries were already added are returned.
			logger.log(Level.WARNING, "Error in getting the OS License Status for user ID", e);
		}
		return osLicenseStatusList;
	}


}
