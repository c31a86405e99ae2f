package com.adventnet.sym.server.filter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class TargetGenerationUtil extends TargetGenerationUtilCore {

	private static Logger out = Logger.getLogger("ConfigLogger");

	/**
	 * Retrieves the minimum length for searching text within a group.
	 *
	 * @param minLengthcondition    the minimum length condition
	 * @param minLengthForSearchText the default minimum length for searching text
	 * @return the adjusted minimum length for searching text
	 */
	public static int getMinLengthForSearchTextGroup(Long minLengthcondition, int minLengthForSearchText) {
		// The result stays 1 when the count is not above the condition, when no row comes back,
		// and when the query fails, since SQL errors are logged rather than thrown.
		int groupLimitCount = 1;
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
		query.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		Criteria crit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(7), 0);
		Column resCountColumn = new Column("Resource", "RESOURCE_ID").count();
		query.addSelectColumn(resCountColumn);
		query.setCriteria(crit);
		// Creating the connection
		RelationalAPI relationalAPI = null;
		Connection conn = null;
		DataSet ds = null;
		try {
			relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, conn);
			if (ds.next() && ds.getValue(1) != null) {
				// Parsing via toString accepts whatever numeric type the driver returns for the
				// count.
				Long resCount = Long.parseLong(ds.getValue(1).toString());
				// The comparison is strict. With minLengthcondition 1000, a count of 1001 returns
				// minLengthForSearchText, while 1000 returns 1. minLengthcondition is unboxed
				// here, so it must not be null.
				if (resCount > minLengthcondition) {
					groupLimitCount = minLengthForSearchText;
				}
			}

		} catch (SQLException e) {
			out.log(Level.SEVERE, "getMinLengthForSearchText : SQLException : ", e);
		} catch (QueryConstructionException e) {
			out.log(Level.SEVERE, "getMinLengthForSearchText : QueryConstructionException : ", e);
		} finally {
			// The data set is closed before its connection. Failures while closing are logged, not
			// propagated.
			try {
				if (ds != null) {
					ds.close();
				}
				if (!conn.isClosed()) {
					conn.close();
				}
			} catch (Exception e) {
				out.log(Level.SEVERE, "getMinLengthForSearchText : Exception when closing streams : ", e);
			}
		}
		return groupLimitCount;
	}
	/**
	 * Retrieves the minimum length for searching text for organizational units.
	 *
	 * @param minLengthcondition    the minimum length condition
	 * @param minLengthForSearchText the default minimum length for searching text
	 * @return the adjusted minimum length for searching text
	 */
	public static int getMinLengthForSearchTextOU(Long minLengthcondition, int minLengthForSearchText) {
		int ouLimitCount = 1;
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
		query.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		// This is the same query and threshold rule as getMinLengthForSearchTextGroup, counting
		// RESOURCE_TYPE 6 instead of 7.
		Criteria crit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(6), 0);
		Column resCountColumn = new Column("Resource", "RESOURCE_ID").count();
		query.addSelectColumn(resCountColumn);
		query.setCriteria(crit);
		// Creating the connection
		RelationalAPI relationalAPI = null;
		Connection conn = null;
		DataSet ds = null;
		try {
			relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, conn);
			if (ds.next() && ds.getValue(1) != null) {
				Long resCount = Long.parseLong(ds.getValue(1).toString());
				if (resCount > minLengthcondition) {
					ouLimitCount = minLengthForSearchText;
				}
			}

		} catch (SQLException e) {
			out.log(Level.SEVERE, "getMinLengthForSearchText : SQLException : ", e);
		} catch (QueryConstructionException e) {
			out.log(Level.SEVERE, "getMinLengthForSearchText : QueryConstructionException : ", e);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (!conn.isClosed()) {
					conn.close();
				}
			} catch (Exception e) {
				out.log(Level.SEVERE, "getMinLengthForSearchText : Exception when closing streams : ", e);
			}
		}
		return ouLimitCount;
	}

	/**
	 * Returns a fixed GUID value; the domain and FQDN arguments are not used.
	 *
	 * @param domain The domain name.
	 * @param fqdn   The fully qualified domain name.
	 * @return The fixed GUID.
	 */
	private String getGUID(String domain, String fqdn) {
		String guid = "bzreswhaerhtejtau45634";
		return guid;
	}

	/**
	 * Retrieves the list of custom groups to be shown in the Browse CG view,
	 * limited to the groups the login is allowed to see.
	 *
	 * @param loginID             The ID of the user attempting to access the custom groups.
	 * @param configType          The type of configuration profile we are querying for(User, Device).
	 * @param domainsInScope      List of domain names in scope (not used here).
	 * @param collCreatedTechId   The ID of the technician who created the collection.
	 * @return                    A JSONArray containing the retrieved custom groups.
	 * @throws SyMException       If an error occurs during processing.
	 * @throws DataAccessException If an error occurs accessing the database.
	 * @throws JSONException      If an error occurs in JSON processing.
	 */
	public static JSONArray cgBrowseValues(Long loginID, String configType, List domainsInScope, Long collCreatedTechId) throws SyMException, DataAccessException, JSONException {
		Long loginScope = getLoginScope(loginID);
		JSONArray cgList = new JSONArray();
		List groupTypeList = new ArrayList();
		Criteria categoryCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{Integer.valueOf(1), Integer.valueOf(5), Integer.valueOf(2)}, 8);
		Criteria finalCriteria = categoryCri.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(9), 1));
		int groupType;
		// Case-insensitive "User" maps to group type 2. Every other value maps to 1. A null
		// configType throws before any query runs.
		if (configType.equalsIgnoreCase("User")) {
			groupType = 2;
		} else {
			groupType = 1;
		}
		// The type restriction is applied to the outer query only outside scope 1.
		if (loginScope.longValue() != 1L) {
			groupTypeList.add(Integer.valueOf(groupType));
			Criteria typeCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupTypeList.toArray(), 8);
			finalCriteria = finalCriteria.and(typeCri);
		}

		Criteria rbcaCriteria = null;
		// Scope 1 skips the GROUP_TYPE filter on the outer query. Instead, groupType limits each
		// of the three lookups, and their union becomes the allowed RESOURCE_ID set. The lists may
		// overlap, and repeated IDs in the membership criteria do not change the match.
		if (loginScope.longValue() == 1L) {
			List scopeCgs = getCGInScope(loginID);
			List<Long> dynamiCGsList = getDynamicCGs(loginID, groupType);
			List<Long> staticCGsList = getStaticCGs(loginID, groupType);
			List<Long> staticUniqueCGsList = getStaticUniqueCGs(loginID, groupType);
			// The list returned by getCGInScope is extended in place, so it must be modifiable.
			scopeCgs.addAll(dynamiCGsList);
			scopeCgs.addAll(staticCGsList);
			scopeCgs.addAll(staticUniqueCGsList);

			rbcaCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), scopeCgs.toArray(), 8);
			// Groups are further limited to those mapped to the collection's creator. If that
			// creator has no mapped groups, the login's set is left unchanged.
			if (collCreatedTechId != null) {
				List createdTechCgs = getCGInScope(collCreatedTechId);
				if (!createdTechCgs.isEmpty()) {
					rbcaCriteria = rbcaCriteria.and(new Criteria(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"), createdTechCgs.toArray(), 8));
				}
			}
		} else if (loginScope.longValue() == 2L || (loginScope.longValue() == 0L && !DMUserHandler.isUserInAdminRole(loginID) && !DMUserHandler.isUserInRole(loginID, "CA_Write"))) {
			List<Long> staticAndDynamiCGsList = getStaticAndDynamicCGs(loginID, groupType);

			rbcaCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), staticAndDynamiCGsList.toArray(), 8);
		}

		if (rbcaCriteria != null) {
			finalCriteria = finalCriteria.and(rbcaCriteria);
		}
		cgList = getCustomGroupsListNewLatest(finalCriteria, configType);
		return cgList;
	}

	/**
     * Retrieves a list of static custom groups (CGs) based on the provided login ID and group type.
     *
     * <p>Note: Users without the admin role or the "CA_Write" role get the custom group
	 * share criteria appended to the query.
     *
     * @param loginID   The ID of the user attempting to access the custom groups.
     * @param groupType The type of custom group to retrieve.
     * @return The list of resource IDs of the retrieved custom groups.
     * @throws SyMException       If an error occurs during processing.
     * @throws DataAccessException If an error occurs accessing the database.
     */
    private static List<Long> getStaticCGs(Long loginID, int groupType) throws SyMException, DataAccessException {
        List<Long> cgIds = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));
            // Joining the member relation can return a group once per member. The set below keeps
            // each RESOURCE_ID once, so the order of the returned list is not defined.
            selectQuery.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[] {"RESOURCE_ID"}, new String[] {"GROUP_RESOURCE_ID"}, 2));

            Criteria groupTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(groupType), 0);
            Criteria categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{Integer.valueOf(1)}, 8);

            selectQuery.setCriteria(groupTypeCriteria.and(categoryCriteria));

            // Admins and CA_Write users get every static group of this type. Other users are
            // narrowed by the share criteria.
            if (!DMUserHandler.isUserInAdminRole(loginID) && !DMUserHandler.isUserInRole(loginID, "CA_Write")) {
                CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, CustomerInfoUtil.getInstance().getCustomerId(), Arrays.asList(new Integer[]{Integer.valueOf(groupType)}), Arrays.asList(new Integer[]{Integer.valueOf(1)}), false);
            }
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));

            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
            	Iterator iterator = dataObject.getRows("CustomGroup");
            	Set<Long> cgIdSet = new HashSet<>();
            	while (iterator.hasNext()) {
                     Row row = (Row) iterator.next();
                     Long resourceId = (Long) row.get("RESOURCE_ID");
                     cgIdSet.add(resourceId);
            	}
            	cgIds.addAll(cgIdSet);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception in getStaticAndDynamicCGs ", e);
            // Rethrowing the caught Exception compiles only because the try body throws no checked
            // types beyond the declared SyMException and DataAccessException. A new call that
            // throws another checked exception needs the throws clause widened.
            throw e;
        }
        return cgIds;
    }

    /**
     * Retrieves a list of dynamic custom groups (CGs) based on the provided login ID and group type.
     *
     * <p>Note: Besides the dynamic custom groups created by the user, when "isCompCGShareSettingsEnabled"
	 * is set the groups created by users with the "Common_Write" or "CA_Write" roles, by the
	 * system user, or with no creator are included as well.
	 *
     * @param loginID   The ID of the user attempting to access the custom groups.
     * @param groupType The type of custom group to retrieve.
     * @return The list of resource IDs of the retrieved custom groups.
     * @throws SyMException       If an error occurs during processing.
     * @throws DataAccessException If an error occurs accessing the database.
     */
    private static List<Long> getDynamicCGs(Long loginID, int groupType) throws SyMException, DataAccessException {
        List<Long> cgIds = new ArrayList<>();
        try {
        	boolean isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));
            Criteria groupTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(groupType), 0);
            Criteria categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{Integer.valueOf(2)}, 8);
            Criteria createdByCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), DMUserHandler.getUserID(loginID), 0);
            selectQuery.setCriteria(groupTypeCriteria.and(categoryCriteria).and(createdByCriteria));

            if (isCGShareSettingsEnabled) {
	            List<String> roleNameList = Arrays.asList(new String[] {"Common_Write", "CA_Write"});
	            List<Long> adminUsersUserIdList = CustomGroupCoreUtil.getUserIDsForAAARoleName(roleNameList, CustomerInfoUtil.getInstance().getCustomerId());
	            // The list from the role lookup is appended to in place, so it must be modifiable.
	            adminUsersUserIdList.add(DMUserHandler.getUserID("DC-SYSTEM-USER"));
	            adminUsersUserIdList.add(null);
	            Criteria adminUsersUserIdCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), adminUsersUserIdList.toArray(), 8);
	            // The shared-creator branch repeats the type and category criteria, so the OR
	            // widens only the set of creators. Without them it would pull in every group those
	            // users created.
	            selectQuery.setCriteria(selectQuery.getCriteria().or(adminUsersUserIdCriteria.and(groupTypeCriteria).and(categoryCriteria)));
            }
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));

            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
            	Iterator iterator = dataObject.getRows("CustomGroup");
            	while (iterator.hasNext()){
                     Row row = (Row) iterator.next();
                     Long resourceId = (Long) row.get("RESOURCE_ID");
                     cgIds.add(resourceId);
                 }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception in getStaticAndDynamicCGs ", e);
            throw e;
        }
        return cgIds;
    }

    /**
     * Retrieves a list of static unique custom groups (CGs) based on the provided login ID and group type.
     *
     * <p>Note: The static unique groups created by the login are always retrieved.
	 * - If "isCompCGShareSettingsEnabled" is set, those created by users with the "Common_Write"
	 * or "CA_Write" roles, or with no creator, are included.
	 * - If any static custom group share setting is enabled, those owned by the login or by
	 * the technicians it shares custom groups with are included.
	 *
     * @param loginID   The ID of the user attempting to access the custom groups.
     * @param groupType The type of custom group to retrieve.
     * @return The list of resource IDs of the retrieved custom groups.
     * @throws SyMException       If an error occurs during processing.
     * @throws DataAccessException If an error occurs accessing the database.
     */
    private static List<Long> getStaticUniqueCGs(Long loginID, int groupType) throws SyMException, DataAccessException {
        List<Long> cgIds = new ArrayList<>();
        try {
            boolean isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
            Criteria groupTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(groupType), 0);
            Criteria categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[] { Integer.valueOf(5) }, 8);
            Criteria createdByCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), DMUserHandler.getUserID(loginID), 0);
            selectQuery.setCriteria(groupTypeCriteria.and(categoryCriteria).and(createdByCriteria));

            if (isCGShareSettingsEnabled) {
                List<String> roleNameList = Arrays.asList(new String[] {"Common_Write", "CA_Write"});
                List<Long> adminUsersUserIdList = CustomGroupCoreUtil.getUserIDsForAAARoleName(roleNameList, CustomerInfoUtil.getInstance().getCustomerId());
                // The list from the role lookup is appended to in place, so it must be modifiable.
                // Unlike the dynamic lookup, the system user is not added here.
                adminUsersUserIdList.add(null);
                Criteria adminUsersUserIdCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"),adminUsersUserIdList.toArray(), 8);
                selectQuery.setCriteria(selectQuery.getCriteria().or(adminUsersUserIdCriteria.and(groupTypeCriteria).and(categoryCriteria)));
            }
            Map<String, Boolean> shareSettings = CustomGroupCoreUtil.getStaticCGShareSettings(CustomerInfoUtil.getInstance().getCustomerId());
            // Groups owned by the login or by technicians it shares with are added only when at
            // least one static share setting is true. This branch matches OWNED_BY rather than
            // CREATED_BY, and it filters on category 5 alone, not on groupType.
            if (!shareSettings.isEmpty() && shareSettings.values().stream().anyMatch(Boolean::booleanValue)) {
                List<Long> allowedSet = new ArrayList<>();
                CustomGroupCoreUtil.addCGSharingTechUserIds(allowedSet, loginID, CustomerInfoUtil.getInstance().getCustomerId());
                // The login's own user ID is always in the owner list, so groups it owns match
                // even when it shares with no one.
                allowedSet.add(DMUserHandler.getUserID(loginID));

                Criteria otherTechCGCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), allowedSet.toArray(), 8);
                otherTechCGCriteria = otherTechCGCriteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(5), 0));
                selectQuery.setCriteria(selectQuery.getCriteria().or(otherTechCGCriteria));
            }
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));

            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("CustomGroup");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long resourceId = (Long) row.get("RESOURCE_ID");
                    cgIds.add(resourceId);
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception in getStaticUniqueCGs ", e);
            throw e;
        }
        return cgIds;
    }

	}
