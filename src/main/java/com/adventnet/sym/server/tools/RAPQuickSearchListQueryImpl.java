/*
 * Suggests computers for a quick-search box by building and running one database query that
 * matches the search text against computer name, IP address and logged-on users. The results are
 * narrowed by optional JSON filters and by which computers the logged-in user may manage.
 * getSuggestData parses the params and has getComputerSuggestionQuery assemble criteria, joins,
 * columns, sort order and row range. getCompSearchSuggestionList runs the query, turns each row
 * into a JSON string and records names that repeat, and addSameUserListData then flags those
 * repeated entries. One list is filled, edited in place and returned, while sameNameList and
 * suggestSearchDataList are instance fields written by every call on the same object.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.search.SuggestQueryIfc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RAPQuickSearchListQueryImpl implements SuggestQueryIfc {

	/**
	 * Simple class name used as the prefix of every log message built here.
	 */
	private static String sourceClass = RAPQuickSearchListQueryImpl.class.getSimpleName();
	private final Logger logger = Logger.getLogger("ToolsLogger");
	private static final String EMPTY_SEARCH_STRING = "@EMPTY@";
	/**
	 * Row count handed to the query's Range, so one search yields at most this many rows from the
	 * database.
	 */
	private static final Integer SUGGEST_RANGE = 12;

	/**
	 * Upper-cased names seen a second or later time while reading rows; addSameUserListData reads
	 * it to flag duplicates.
	 */
	private List sameNameList = new ArrayList();
	private List suggestSearchDataList = new ArrayList();
	private RAPHomePageUtils rapUtils = new RAPHomePageUtils();

	/*
	 * Takes the search string and a 'params' String holding a JSONObject, which
	 * may contain a 'filters' JSONObject.
	 * 
	 * returns List 'searchResultList' It contains a String type of JSON data. Here,
	 * JSON data includes computer's information. Every computer's details are
	 * contained in one entry of the list.
	 * 
	 * Note : If the search string is the EMPTY marker, it is treated as an empty
	 * search string.
	 */

	@Override
	public List getSuggestData(String searchString, String params) {
		
		// Any exception from parsing, query building or lookup lands in the catch below, which
		// logs it and returns null instead of a list. That includes malformed params JSON, a null
		// searchString, or the IllegalStateException thrown by getComputerSuggestionQuery.
		String sourceMethod = String.format("%s::%s - ", sourceClass, "getSuggestData");
		List suggestList = new ArrayList();
		JSONObject filtersObj = null;
		try {
			JSONObject jsonParamsObj = new JSONObject(params);
			// A missing or JSON-null "filters" key becomes an empty object, which later methods
			// treat as "no filters" by checking its length.
			if(jsonParamsObj.has("filters") && !jsonParamsObj.isNull("filters")) {
				filtersObj = jsonParamsObj.getJSONObject("filters");
			}else {
				filtersObj = new JSONObject();
			}
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			boolean isAllComputerManagerUser = DMUserHandler.isUserManagingAllComputers(loginId);
			// The marker becomes the empty string, so the match pattern built later is "**".
			searchString = searchString.equals(EMPTY_SEARCH_STRING) ? "" : searchString;
			SelectQuery rapQuickSearchCompQuery = getComputerSuggestionQuery(searchString, filtersObj, "NAME", loginId, isAllComputerManagerUser);
			logger.log(Level.FINEST, "{0}rapQuickSearchCompQuery - {1}", new Object[] { sourceMethod, rapQuickSearchCompQuery });
			List favCompList = rapUtils.getFavoriteComputerListForLoginId(loginId);
			// The returned list is the same suggestList object passed in, so the flags that
			// addSameUserListData sets on suggestList show up in the list returned below.
			List searchResultList = getCompSearchSuggestionList(rapQuickSearchCompQuery, suggestList, favCompList);
			logger.log(Level.FINEST, "{0}Quick search result - {1}", new Object[] { sourceMethod, suggestList.toString() });
			addSameUserListData(suggestList);
			new ArrayList();
			int listLength = suggestSearchDataList.size();
			listLength = searchResultList.size();
			if (listLength > SUGGEST_RANGE) {
				listLength = SUGGEST_RANGE;
			}
			return searchResultList;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "{0}Exception while taking Users and Computers list with search string : {1} and params : {2}\n{3}",
					new Object[] { sourceMethod, searchString, filtersObj, ex });
			return null;
		}
	}

	/*
	 * param1 : search string param2 : filter params param3 : search column
	 * param4 : login id param5 : whether the user manages all computers
	 * 
	 * returns SelectQuery
	 */
	private SelectQuery getComputerSuggestionQuery(String searchString, JSONObject filterParamsJson, String searchField, Long loginId, boolean isAllComputerManagerUser) {
		
		// Building order is criteria, joins, select columns, sort, then range; each step adds to
		// the same SelectQuery.
		String sourceMethod = String.format("%s::%s - ", sourceClass, "getComputerSuggestionQuery");
		SelectQuery selectQuery = null;
		logger.log(Level.FINE, "{0}Entered method!", sourceMethod);

		try {
			// If any step throws, the partly built query is not returned; the failure is passed on.
			selectQuery = new SelectQueryImpl(Table.getTable("ContainerADObjectRel"));
			// Failures from the filter helpers surface here as IllegalArgumentException or
			// JSONException and are rethrown below wrapped in IllegalStateException.
			addCriteriaForCompSearch(selectQuery, searchString, searchField, filterParamsJson, loginId, isAllComputerManagerUser);
			addJoinsForCompSearch(selectQuery, filterParamsJson, isAllComputerManagerUser);
			addSelectColumnsForCompSearch(selectQuery);
			// add sort query, for clientname and domainname
			SortColumn sortClientName = new SortColumn(Column.getColumn("ContainerADObjectRel", "NAME"), true);
			// Ties on computer name are broken by domain NetBIOS name, both ascending.
			SortColumn sortDomainName = new SortColumn(Column.getColumn("Container", "DOMAIN_NETBIOS_NAME"), true);
			selectQuery.addSortColumn(sortClientName);
			selectQuery.addSortColumn(sortDomainName);
			// add range
			Range range = new Range(1, SUGGEST_RANGE);
			selectQuery.setRange(range);
		} catch (IllegalArgumentException | JSONException | SyMException ex) {
			logger.log(Level.SEVERE, "{0}Exception while getting computer list search string {1} and params {2}\n{3}", new Object[] { sourceMethod, searchString, filterParamsJson, ex });
			throw new IllegalStateException(ex);
		}
		return selectQuery;
	}

	private void addCriteriaForCompSearch(SelectQuery selectQuery, String searchString, String searchField, JSONObject filterParamsJson, Long loginId, boolean isAllComputerManagerUser) throws JSONException {
		// Wraps the text in asterisks, e.g. "lab" becomes "*lab*"; the same pattern is tested
		// against three columns joined by OR.
		String searchContainsString = String.format("*%s*", searchString);
		Criteria resTypeCri = new Criteria(Column.getColumn("ContainerADObjectRel", "RESOURCE_TYPE"), Integer.valueOf(1),
				0);
		Criteria criteria = new Criteria(Column.getColumn("ContainerADObjectRel", searchField), searchContainsString,2, false);
		criteria = criteria.or(new Criteria(Column.getColumn("ResourceMACIP", "IP_ADDRESS"), searchContainsString, 2));
		criteria = criteria.or(new Criteria(Column.getColumn("AgentContact", "LOGGED_ON_USERS"), searchContainsString, 2, false));
		// Each filter helper ANDs its own OR-group onto the text match, giving (name OR ip OR
		// users) AND domain/office AND group AND status AND platform, with absent filters skipped.
		if (filterParamsJson.length() != 0) {		
			criteria = addDomainOrROCriteria(criteria, filterParamsJson);
			criteria = addCustomGroupCriteria(criteria, filterParamsJson);
			criteria = addLiveStatusCriteria(criteria, filterParamsJson);
			criteria = addPlatformCriteria(criteria, filterParamsJson);
		}
		// Users limited to some computers also need a UserResourceMapping row for their login;
		// addJoinsForCompSearch adds that table under the same isAllComputerManagerUser condition.
		if (!isAllComputerManagerUser) {
			Criteria loginIdCri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId,0);
			Criteria andCri = resTypeCri.and(loginIdCri);
			criteria = andCri.and(criteria);
		} else {
			criteria = resTypeCri.and(criteria);
		}
		// restrict to managed computers when the user lacks SOM write access
		CustomerInfoUtil.getInstance();
		// The managed-status condition is ANDed last, on top of the resource type, login and
		// filter conditions.
		if (CustomerInfoUtil.isSAS() || !DMUserHandler.isUserInRole(loginId,"SOM_Write")) {
			Criteria managedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61), 0);
			criteria = criteria.and(managedCriteria);
		}
		selectQuery.setCriteria(criteria);
	}
	
	/**
	 * Domain and remote office are alternatives: when "domain" is present and not null,
	 * "remoteOffice" is ignored. Each listed value becomes an equality test, and the tests are
	 * joined by OR.
	 */
	private Criteria addDomainOrROCriteria(Criteria criteria, JSONObject filterParamsJson) throws JSONException {
		
		Criteria domainROCrit = null;
		if (filterParamsJson.has("domain") && !filterParamsJson.isNull("domain")) {
			JSONArray selectedDomains = filterParamsJson.getJSONArray("domain");
			for (int i = 0; i < selectedDomains.length(); i++) {
				String domain = selectedDomains.getString(i);
				Criteria newCrit = new Criteria(Column.getColumn("Container", "DOMAIN_NETBIOS_NAME"),domain, 0, false);
				domainROCrit = domainROCrit == null ? newCrit : domainROCrit.or(newCrit);
			}
		} else if (filterParamsJson.has("remoteOffice") && !filterParamsJson.isNull("remoteOffice")) {
			JSONArray selectedRo = filterParamsJson.getJSONArray("remoteOffice");
			for (int i = 0; i < selectedRo.length(); i++) {
				String remoteOffice = selectedRo.getString(i);
				Criteria newCrit = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"),remoteOffice, 0, false);
				domainROCrit = domainROCrit == null ? newCrit : domainROCrit.or(newCrit);
			}
		}
		// An empty array leaves domainROCrit null, so the criteria pass through unchanged.
		if (domainROCrit != null) {
			criteria = criteria.and(domainROCrit);
		}
		return criteria;
	}
	
	/**
	 * Delegates to CustomGroupUtil with the criteria built so far and returns whatever it produces
	 * in their place.
	 */
	private Criteria addCustomGroupCriteria(Criteria criteria, JSONObject filterParamsJson) throws JSONException {
		
		if (filterParamsJson.has("customGroup") && !filterParamsJson.isNull("customGroup")) {
			JSONArray selectedCustomGroups = filterParamsJson.getJSONArray("customGroup");
			try {
				// Each element goes through String.valueOf then Long.valueOf, so both 15 and "15"
				// give 15L, and duplicate ids collapse in the Set. A non-numeric element throws
				// NumberFormatException, which is rethrown below as IllegalArgumentException.
				Set<Long> cgIds = selectedCustomGroups.toList().stream().map(element -> Long.valueOf(String.valueOf(element))).collect(Collectors.toSet());
				return CustomGroupUtil.getCGMemberRelCriteriaWithSubCGs(criteria, cgIds, 8);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "{0}::{1} Error while fetching Mapped CG criteria for the cgIds --> {2}", new Object[] { sourceClass, "addCustomGroupCriteria", e });
				throw new IllegalArgumentException(e);
			}
		}
		return criteria;
	}
	
	private Criteria addLiveStatusCriteria(Criteria criteria, JSONObject filterParamsJson) throws JSONException {
		
		// Values are read with getLong, so a non-numeric entry throws JSONException; the entries
		// are joined by OR and then ANDed onto the criteria.
		if (filterParamsJson.has("liveStatus") && !filterParamsJson.isNull("liveStatus")) {
			Criteria liveStCrit = null;
			JSONArray selectedLiveStatus = filterParamsJson.getJSONArray("liveStatus");
			for (int i = 0; i < selectedLiveStatus.length(); i++) {
					Long liveStatusId = selectedLiveStatus.getLong(i);
					Criteria newCrit = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), liveStatusId,0);
					liveStCrit = liveStCrit == null ? newCrit : liveStCrit.or(newCrit);
				  }
			if (liveStCrit != null) {
				criteria = criteria.and(liveStCrit);
			}
		  }
		return criteria;
	}
	
	private Criteria addPlatformCriteria(Criteria criteria, JSONObject filterParamsJson) throws JSONException {
		
		// Same OR-then-AND pattern as the live-status filter. It relies on addPlatformJoin adding
		// OSPlatformType when the "platform" key is present.
		if (filterParamsJson.has("platform") && !filterParamsJson.isNull("platform")) {
			Criteria platformCrit = null;
			JSONArray selectedPlatforms = filterParamsJson.getJSONArray("platform");
			for (int i = 0; i < selectedPlatforms.length(); i++) {
				Long platformId = selectedPlatforms.getLong(i);
				Criteria newCrit = new Criteria(Column.getColumn("OSPlatformType", "OS_PLATFORM_ID"), platformId,0);
				platformCrit = platformCrit == null ? newCrit : platformCrit.or(newCrit);
			}
			if (platformCrit != null) {
				criteria = criteria.and(platformCrit);
			}
		  }
		return criteria;
	}

	/**
	 * Adds every join the criteria and select columns refer to; the filter-only joins are added
	 * under the same key checks the criteria helpers use.
	 */
	private void addJoinsForCompSearch(SelectQuery selectQuery, JSONObject filterParamsJson, boolean isAllComputerManagerUser) throws SyMException {
		
		int managedComputerJoin = 1;
		// In the free edition, once the managed count reaches the free limit, both
		// ADObject-to-ManagedComputer joins switch from type 1 to type 2. For example, with a
		// limit of 25 and 25 managed computers, the type becomes 2.
		if (FreeEditionHandler.getInstance().isFreeEdition()) {
			int managedCompCount = SoMCoreUtil.getInstance().getManagedComputersCount(null);
			if (managedCompCount >= FreeEditionHandler.getInstance().getFreeEditionComputers()) {
				managedComputerJoin = 2;
			}
		}
		Join contJoin = new Join("ContainerADObjectRel", "Container", new String[] { "CONTAINER_ID" },
				new String[] { "CONTAINER_ID" }, 2);
		Join adCompJoin = new Join("ContainerADObjectRel", "ManagedCompADContainerObjMapping",
				new String[] { "ADOBJECT_ID" }, new String[] { "ADOBJECT_ID" }, managedComputerJoin);
		Join adCompMappingJoin = new Join("ManagedCompADContainerObjMapping", "ManagedComputer",
				new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, managedComputerJoin);
		Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 1);
		Join domainJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 1);
		Join platformJoin = new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 1);
		Join ipAddressJoin = new Join("ManagedComputer", "ResourceMACIP", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 1);
		Join meetingStatusJoin = new Join("ManagedComputer", "RCOnGoingMeetings", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 1);
		Join loggedOnUsersJoin = new Join("ManagedComputer", "AgentContact", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 1);
		Join actionStatusJoin = new Join("ManagedComputer", "ToolsActionStatus", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 1);
		selectQuery.addJoin(contJoin);
		selectQuery.addJoin(adCompJoin);
		selectQuery.addJoin(adCompMappingJoin);
		selectQuery.addJoin(liveStatusJoin);
		selectQuery.addJoin(domainJoin);
		selectQuery.addJoin(platformJoin);
		selectQuery.addJoin(ipAddressJoin);
		selectQuery.addJoin(meetingStatusJoin);
		selectQuery.addJoin(loggedOnUsersJoin);
		selectQuery.addJoin(actionStatusJoin);
		if (filterParamsJson.length() != 0) {
			addBranchOfficeJoin(selectQuery,filterParamsJson);
			addCustomGroupJoin(selectQuery, filterParamsJson);
			addPlatformJoin(selectQuery, filterParamsJson);
		}
		if (!isAllComputerManagerUser) {
			Join resourceIdJoin = new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2);
			selectQuery.addJoin(resourceIdJoin);
		}
	}

	/**
	 * Links Resource to branch office details only when a remoteOffice filter is present, matching
	 * the column used by addDomainOrROCriteria.
	 */
	private void addBranchOfficeJoin(SelectQuery selectQuery, JSONObject filterParamsJson) {		
		if (filterParamsJson.has("remoteOffice") && !filterParamsJson.isNull("remoteOffice")) {
			Join branchMemResRelJoin = new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 1);
			Join branchOfficeDetJoin = new Join("BranchMemberResourceRel", "BranchOfficeDetails",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 1);
			selectQuery.addJoin(branchMemResRelJoin);
			selectQuery.addJoin(branchOfficeDetJoin);
		}
	}
		
	private void addCustomGroupJoin(SelectQuery selectQuery, JSONObject filterParamsJson) {
				
		if (filterParamsJson.has("customGroup") && !filterParamsJson.isNull("customGroup")) {
			// Joins on MEMBER_RESOURCE_ID, not RESOURCE_ID, on the group-member side.
			Join customGroupJoin = new Join("ManagedComputer", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" },new String[] { "MEMBER_RESOURCE_ID" }, 1);
			selectQuery.addJoin(customGroupJoin);
		}
	}
	
	private void addPlatformJoin(SelectQuery selectQuery, JSONObject filterParamsJson) {
		
		if (filterParamsJson.has("platform") && !filterParamsJson.isNull("platform")) {
			Join osPlatformTypeJoin = new Join("Computer", "OSPlatformType", new String[] {"OS_PLATFORM"}, new String[] { "OS_PLATFORM_ID" }, 1);
			selectQuery.addJoin(osPlatformTypeJoin);
		}
	}

	private void addSelectColumnsForCompSearch(SelectQuery selectQuery) {
		rapUtils.addSelectColumnsForHomePageComputer(selectQuery); // use only computer columns
	}

	/**
	 * Runs the query and appends one JSON string per row to suggestList, returning that same list.
	 * Errors while reading are logged, not thrown, so the caller receives whatever rows were added
	 * before the failure.
	 */
	private List getCompSearchSuggestionList(SelectQuery selectQuery, List suggestList, List favCompList) {
		
		String sourceMethod = String.format("%s::%s - ", sourceClass, "getCompSearchSuggestionList");
		Connection conn = null;
		DataSet computerDataSet = null;
		List sameNameComputerList = new ArrayList();
		new JSONObject();
		JSONArray comJsonArray = new JSONArray();
		new JSONObject();
		try {
			conn = RelationalAPI.getInstance().getConnection();
			computerDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
		
			while (computerDataSet.next()) {
				JSONObject computerInfoJson = rapUtils.getHomePageComputerInfoJsonNew(computerDataSet);
				// Names are compared upper-cased. For rows "pc1", "PC1", "Pc1", the local list
				// holds "PC1" once and sameNameList gains "PC1" twice. A null NAME throws here and
				// stops the loop through the catch below.
				String computerName = (String) computerDataSet.getValue("NAME");
				if (!sameNameComputerList.contains(computerName.toUpperCase())) {
					sameNameComputerList.add(computerName.toUpperCase());
				}else {
					sameNameList.add(computerName.toUpperCase());
				}
				// Favourite and remarks data are added only to rows whose info JSON carries
				// "resourceID"; the flag is stored as the string "true" or "false", not a boolean.
				if (computerInfoJson.has("resourceID")) {
					boolean isFavComputer = false;
					Long resourceId = (Long) computerDataSet.getValue("RESOURCE_ID");
					if (favCompList.contains(resourceId)) {
						isFavComputer = true;
					}
					computerInfoJson.put("isFavourite", String.valueOf(isFavComputer));		
					rapUtils.getRemarksData(computerInfoJson, resourceId, computerDataSet);
				}
				JSONObject computerData = new JSONObject();
				computerData.put("computerData", computerInfoJson);
				// Each entry is serialized as {"computerData": {...}}, the shape
				// addSameUserListData parses back.
				suggestList.add(computerData.toString());
				comJsonArray.put(computerInfoJson);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, sourceMethod + "Exception while getting computer search suggestion query", ex);
		} finally {
			// The DataSet is closed before its connection, and the connection is released even if
			// the query or close failed.
			if (computerDataSet != null) {
				try {
					computerDataSet.close();
				} catch (SQLException ex) {
					logger.log(Level.SEVERE, sourceMethod + "Exception while closing computerDataSet", ex);
				}
			}
			ToolsCommonUtil.getInstance().closeConnection(conn);
		}

		return suggestList;
	}

	/**
	 * For each duplicate name, scans every entry and sets isSameData to true on every entry with
	 * that name, the first occurrence included. A repeated name in sameNameList only repeats the
	 * same marking.
	 */
	private void addSameUserListData(List suggestList) {
		
		String sourceMethod = String.format("%s::%s - ", sourceClass, "addSameUserListData");
		try {
			if(suggestList.size() > 0 && sameNameList.size() > 0) {
				ListIterator sameNameItr = sameNameList.listIterator();
				while(sameNameItr.hasNext()) {
					String sameName = (String) sameNameItr.next();
					for(int i = 0; i < suggestList.size(); i++) {
						String resourceDataStr = (String) suggestList.get(i);
						JSONObject resourceData = new JSONObject(resourceDataStr);
						JSONObject resourceInfo = null;
						if(resourceData.has("computerData")) {
							resourceInfo = resourceData.getJSONObject("computerData");
						}
						if(resourceInfo != null) {
							// get("NAME") throws JSONException when the key is absent; the catch
							// below then abandons the remaining marking, while the entries already
							// rewritten keep their flag.
							String resourceName = resourceInfo.get("NAME").toString();
							if(resourceName.equalsIgnoreCase(sameName)) {
								resourceInfo.put("isSameData", true);
								// The parsed copy is edited, so it must be serialized back into
								// the list for the flag to reach the caller.
								suggestList.set(i, resourceData.toString());
							}
						}
					}
				}
			}
		} catch (JSONException ex) {
			logger.log(Level.SEVERE, sourceMethod + "Exception while closing DB connection", ex);
		}
		// Done after the try, so it runs even when marking stopped on a JSONException.
		suggestSearchDataList = suggestList;
	}
}
