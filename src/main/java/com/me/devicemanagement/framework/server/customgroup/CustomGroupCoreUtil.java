package com.me.devicemanagement.framework.server.customgroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.inventory.api.authorization.CGFeatureLevelSetting;
import com.me.dc.inventory.api.authorization.CGScopeValidator;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.summaryscope.utils.TechnicianScopeCoreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom group sharing among technicians: the customer's static share settings (table CGShareSettings,
 * one row a customer, columns EQUAL_SET_SHARING, SUB_SET_SHARING and SUPER_SET_SHARING), the criteria
 * that limit a custom group query to the groups the signed-in technician may see, and the caches of
 * groups picked for a multiple delete.
 */
public class CustomGroupCoreUtil {

    private static final Logger LOGGER = Logger.getLogger("CustomGroupLogger");

    private static final String[] SHARE_SETTINGS = {"EQUAL_SET_SHARING", "SUB_SET_SHARING", "SUPER_SET_SHARING"};

    private static Set<String> multiCGDeleteSetCache = new HashSet<>();
    private static final Map<Long, Map<String, String>> MULTI_CG_DELETE_CACHE_FOR_USER = new ConcurrentHashMap<>();

    /**
     * The customer's static custom group share settings, setting name to value; empty when the customer
     * has none saved.
     */
    public static Map<String, Boolean> getStaticCGShareSettings(Long customerID) {
        Map<String, Boolean> settings = new HashMap<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("CGShareSettings", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("CGShareSettings", criteria);
            if (dobj != null && !dobj.isEmpty()) {
                Row row = dobj.getFirstRow("CGShareSettings");
                for (String name : SHARE_SETTINGS) {
                    Object value = row.get(name);
                    settings.put(name, value != null && Boolean.parseBoolean(value.toString()));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the custom group share settings of customer " + customerID, ex);
        }
        return settings;
    }

    public static boolean isTechCGShareEnabled(Long customerID) {
        Map<String, Boolean> settings = getStaticCGShareSettings(customerID);
        return Boolean.TRUE.equals(settings.get("EQUAL_SET_SHARING")) || Boolean.TRUE.equals(settings.get("SUB_SET_SHARING"));
    }

    public static boolean isHigherTechShareEnabled(Long customerID) {
        return Boolean.TRUE.equals(getStaticCGShareSettings(customerID).get("SUPER_SET_SHARING"));
    }

    /**
     * Limits the custom group query to the given group types and categories and, for a technician who
     * is neither administrator nor CA_Write holder, to the groups shared with the signed-in login.
     */
    public static void appendCGShareCriteria(SelectQuery selectQuery, Long customerId, List<Integer> groupTypes, List<Integer> groupCategories, boolean includeScopeCG) throws DataAccessException {
        appendCGShareCriteria(selectQuery, customerId, groupTypes, groupCategories, includeScopeCG, false);
    }

    /**
     * As above; skipTechCGShare leaves out the groups shared by higher scope technicians.
     */
    public static void appendCGShareCriteria(SelectQuery selectQuery, Long customerId, List<Integer> groupTypes, List<Integer> groupCategories, boolean includeScopeCG, boolean skipTechCGShare) throws DataAccessException {
        CGFeatureLevelSetting setting = new CGFeatureLevelSetting(customerId);
        setting.setSupportedGroupTypes(groupTypes);
        setting.setSupportedGroupCategories(groupCategories);
        CGScopeValidator.appendCGCriteria(selectQuery, customerId, includeScopeCG, skipTechCGShare, setting);
    }

    /** The users of the customer whose account holds any of the authorization roles (a list the caller may add to). */
    public static List<Long> getUserIDsForAAARoleName(List<String> roleNames, Long customerID) {
        return TechnicianScopeCoreUtil.getUserIDsForAAARoleName(roleNames, customerID);
    }

    /** The users among the given ones that own at least one shared custom group. */
    public static List<Long> getSharedCGUsersAlone(List<Long> userIDs) {
        List<Long> sharedUsers = new ArrayList<>();
        if (userIDs == null || userIDs.isEmpty()) {
            return sharedUsers;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), userIDs.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("CustomGroupExtn", "IS_SHARED"), true, QueryConstants.EQUAL));
            DataObject dobj = SyMUtil.getPersistence().get("CustomGroupExtn", criteria);
            Iterator iterator = dobj.getRows("CustomGroupExtn");
            while (iterator.hasNext()) {
                Long owner = (Long) ((Row) iterator.next()).get("OWNED_BY");
                if (!sharedUsers.contains(owner)) {
                    sharedUsers.add(owner);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to find the users sharing custom groups", ex);
        }
        return sharedUsers;
    }

    /**
     * Adds to the list the users whose groups the login sees under the customer's share settings: the
     * same scope technicians of an equal set, of a sub set and, with super set sharing, of a super set.
     */
    public static void addCGSharingTechUserIds(List<Long> userIDs, Long loginID, Long customerID) {
        Map<String, Boolean> settings = getStaticCGShareSettings(customerID);
        if (Boolean.TRUE.equals(settings.get("EQUAL_SET_SHARING"))) {
            userIDs.addAll(TechnicianScopeCoreUtil.getSameScopeEqualSetUserIds(loginID, customerID));
        }
        if (Boolean.TRUE.equals(settings.get("SUB_SET_SHARING"))) {
            userIDs.addAll(TechnicianScopeCoreUtil.getSameScopeSubSetUserIds(loginID, customerID));
        }
        if (Boolean.TRUE.equals(settings.get("SUPER_SET_SHARING"))) {
            userIDs.addAll(TechnicianScopeCoreUtil.getSameScopeSuperSetUserIds(loginID, customerID));
        }
    }

    /**
     * The static groups (categories 1 and 5) of the type (1 computer, 2 user) whose name holds the
     * search text and that the technician owns or that are shared with it, as rows of Resource,
     * CustomGroup and CustomGroupExtn.
     */
    public static DataObject getCustomGroupListDOWithinTechScopeForScopedUser(String searchVal, int groupType, Long loginID, Long userID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.addSelectColumn(Column.getColumn("CustomGroup", "*"));
        query.addSelectColumn(Column.getColumn("CustomGroupExtn", "*"));
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{1, 5}, QueryConstants.IN));
        if (searchVal != null && !searchVal.trim().isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), searchVal.trim(), QueryConstants.CONTAINS, false));
        }
        Long customerID = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        List<Long> sharingUsers = new ArrayList<>();
        addCGSharingTechUserIds(sharingUsers, loginID, customerID);
        Criteria ownerCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), userID, QueryConstants.EQUAL);
        if (!sharingUsers.isEmpty()) {
            ownerCriteria = ownerCriteria.or(new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), sharingUsers.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("CustomGroupExtn", "IS_SHARED"), true, QueryConstants.EQUAL)));
        }
        query.setCriteria(criteria.and(ownerCriteria));
        return DataAccess.get(query);
    }

    /**
     * The query for the given groups of the customer, limited to the groups the signed-in login may see;
     * it returns no row for a group outside that.
     */
    public static SelectQuery getCGQueryWithScope(List<Long> cgIDs, Long customerID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.addSelectColumn(Column.getColumn("CustomGroup", "*"));
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgIDs.toArray(), QueryConstants.IN);
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        List<Integer> types = new ArrayList<>(java.util.Arrays.asList(1, 2));
        List<Integer> categories = new ArrayList<>(java.util.Arrays.asList(1, 2, 5, 10));
        appendCGShareCriteria(query, customerID, types, categories, true);
        return query;
    }

    /**
     * The computer custom groups (static and dynamic) the signed-in login may see, for picking in a view
     * filter: maps of "searchValue" (the group's id) and "displayValue" (its name), by name, the page
     * of the range. Groups named in customSearchValues are given alone; else a filter keeps the names
     * that hold it.
     */
    public static List getUserMappedCGList(Long loginID, com.adventnet.ds.query.Range range, String filter, List customSearchValues) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        Criteria criteria = null;
        if (customSearchValues != null && !customSearchValues.isEmpty()) {
            criteria = new Criteria(Column.getColumn("Resource", "NAME"), customSearchValues.toArray(), QueryConstants.IN, false);
        } else if (filter != null && !filter.isEmpty()) {
            criteria = new Criteria(Column.getColumn("Resource", "NAME"), filter, QueryConstants.CONTAINS, false);
        }
        query.setCriteria(criteria);
        Long customerID = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        appendCGShareCriteria(query, customerID, new ArrayList<>(java.util.Arrays.asList(1)), new ArrayList<>(java.util.Arrays.asList(1, 2, 5)), true);
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("Resource", "NAME"), true));
        if (range != null) {
            query.setRange(range);
        }
        List groups = new ArrayList();
        Iterator rows = SyMUtil.getPersistence().get(query).getRows("Resource");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap group = new HashMap();
            group.put("searchValue", String.valueOf(row.get("RESOURCE_ID")));
            group.put("displayValue", row.get("NAME"));
            groups.add(group);
        }
        return groups;
    }

    /**
     * A custom group view filter names groups by id; the values become the type of the filtered column
     * (numbers for BIGINT and INTEGER, text otherwise), and a group given by name becomes its id.
     */
    public static DCViewFilterCriteria changeDCViewFilterCriteria(DCViewFilterCriteria criteria, String columnDataType) {
        List values = criteria.getSearchValue();
        if (values == null) {
            return criteria;
        }
        List converted = new ArrayList();
        for (Object value : values) {
            String text = value == null ? null : value.toString().trim();
            if (text == null || text.isEmpty()) {
                continue;
            }
            if ("BIGINT".equalsIgnoreCase(columnDataType) || "INTEGER".equalsIgnoreCase(columnDataType)) {
                Long id = text.matches("-?\\d+") ? Long.valueOf(text) : getCustomGroupID(text);
                if (id != null) {
                    converted.add("INTEGER".equalsIgnoreCase(columnDataType) ? (Object) id.intValue() : id);
                }
            } else {
                converted.add(text);
            }
        }
        criteria.setSearchValue(converted);
        return criteria;
    }

    private static Long getCustomGroupID(String name) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "*"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), name, QueryConstants.EQUAL));
            DataObject dobj = DataAccess.get(query);
            return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("Resource", "RESOURCE_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to find the custom group " + name, ex);
            return null;
        }
    }

    /** The groups being deleted in a multiple delete, across users. */
    public static Set<String> getMultiCGDeleteSetCache() {
        return multiCGDeleteSetCache;
    }

    public static void setMultiCGDeleteSetCache(Set<String> cache) {
        multiCGDeleteSetCache = cache;
    }

    /** The user's pending multiple delete; null when there is none. */
    public static Map<String, String> getMultiCGDeleteCacheForUser(Long userID) {
        return MULTI_CG_DELETE_CACHE_FOR_USER.get(userID);
    }

    public static void setMultiCGDeleteCacheForUser(Long userID, Map<String, String> cache) {
        if (cache == null) {
            MULTI_CG_DELETE_CACHE_FOR_USER.remove(userID);
        } else {
            MULTI_CG_DELETE_CACHE_FOR_USER.put(userID, cache);
        }
    }

    /**
     * Resolves a criteria column given in a shipped custom group file to the key stored in
     * criteria. A UVH pattern ("Table:COLUMN:n", recognised by its ':') is replaced by the value
     * generated for it (UVHValues), as text; when no value was generated for the pattern, null is
     * returned and a warning logged. Anything else (a plain column id) is returned unchanged;
     * null gives null.
     */
    public static String getKeyForUVHValues(String columnName) throws DataAccessException {
        if (columnName == null || columnName.indexOf(':') < 0) {
            return columnName;
        }
        Long value = com.me.devicemanagement.framework.server.util.DBUtil.getUVHValue(columnName.trim());
        if (value == null) {
            LOGGER.log(Level.WARNING, "No UVH value is generated for the pattern {0}", columnName);
            return null;
        }
        return value.toString();
    }
}
