package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's users: a user (AaaUser) signs in through a login (AaaLogin, name and domain), which has an
 * account (AaaAccount) holding the authorized roles (AaaAuthorizedRole to AaaRole). The user-management role a
 * login is given (UsersRoleMapping to UMRole) decides whether it is an administrator.
 */
public class DMUserHandler {

    protected static Logger logger = Logger.getLogger("UserManagementLogger");

    /** The user-management roles that make a login an administrator. */
    private static final List<String> ADMIN_ROLES = Collections.unmodifiableList(Arrays.asList("Administrator", "Super Administrator"));

    private static DataObject get(SelectQuery query) {
        try {
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "User query failed", ex);
            return null;
        }
    }

    private static Object firstValue(String tableName, String columnName, Criteria criteria) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get(tableName, criteria);
            return dobj == null || dobj.isEmpty() ? null : dobj.getFirstValue(tableName, columnName);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read " + tableName + "." + columnName, ex);
            return null;
        }
    }

    private static List<Object> values(DataObject dobj, String tableName, String columnName) {
        List<Object> values = new ArrayList<>();
        try {
            if (dobj != null) {
                Iterator iterator = dobj.getRows(tableName);
                while (iterator.hasNext()) {
                    values.add(((Row) iterator.next()).get(columnName));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read " + tableName + "." + columnName, ex);
        }
        return values;
    }

    // ---- the signed-in user ----------------------------------------------------------------------------

    public static Long getLoginId() {
        AuthUtilAccessAPI authUtil = ApiFactoryProvider.getAuthUtilAccessAPI();
        return authUtil == null ? null : authUtil.getLoginID();
    }

    /**
     * The signed-in user's login id; the module only names the caller.
     */
    public static Long getLoginId(String moduleName) {
        return getLoginId();
    }

    // ---- logins and users ------------------------------------------------------------------------------

    public static Long getLoginIdForUserId(Long userID) {
        return (Long) firstValue("AaaLogin", "LOGIN_ID", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
    }

    public static Long getUserIdForLoginId(Long loginID) {
        return (Long) firstValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
    }

    public static Long getUserID(Long loginID) {
        return getUserIdForLoginId(loginID);
    }

    /**
     * The user of the login of that name (in any domain).
     */
    public static Long getUserID(String loginName) {
        return (Long) firstValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false));
    }

    public static Long getDCUserID(Long loginID) {
        return getUserIdForLoginId(loginID);
    }

    public static Long getLoginIdForUser(String loginName) {
        return (Long) firstValue("AaaLogin", "LOGIN_ID", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false));
    }

    public static Long getLoginIdForUser(String loginName, String domainName) {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
        criteria = criteria.and(domainName == null ? new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.EQUAL)
                : new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        return (Long) firstValue("AaaLogin", "LOGIN_ID", criteria);
    }

    /** The login of the system user (DC-SYSTEM-USER), under which actions that no technician takes are done. */
    public static Long getDummyTechId() {
        return getLoginIdForUser("DC-SYSTEM-USER");
    }

    public static Long getDCSystemUserId() {
        return getUserID("DC-SYSTEM-USER");
    }

    /** The login's name. */
    public static String getUserName(Long loginID) {
        return (String) firstValue("AaaLogin", "NAME", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
    }

    public static String getDCUser(Long loginID) {
        return getUserName(loginID);
    }

    public static String getDCUserDomain(Long loginID) {
        return (String) firstValue("AaaLogin", "DOMAINNAME", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
    }

    /** The name of the user's login. */
    public static String getUserNameFromUserID(Long userID) {
        return (String) firstValue("AaaLogin", "NAME", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
    }

    /**
     * The login's row (NAME, DOMAINNAME, USER_ID, LOGIN_ID); empty when there is no such login.
     */
    public static Map getLoginDetails(Long loginID) {
        Map details = new HashMap();
        try {
            DataObject dobj = SyMUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            if (dobj != null && !dobj.isEmpty()) {
                Row row = dobj.getFirstRow("AaaLogin");
                for (Object column : row.getColumns()) {
                    Object value = row.get(column.toString());
                    if (value != null) {
                        details.put(column.toString(), value);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read login " + loginID, ex);
        }
        return details;
    }

    public static Long getAccountIdForLoginId(Long loginID) {
        return (Long) firstValue("AaaAccount", "ACCOUNT_ID", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
    }

    /**
     * The user's e-mail address (AaaUserContactInfo to AaaContactInfo); null when none is kept.
     */
    public static String getUserEmailID(Long userID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userID, QueryConstants.EQUAL));
        List<Object> emails = values(get(query), "AaaContactInfo", "EMAILID");
        return emails.isEmpty() ? null : (String) emails.get(0);
    }

    /**
     * The number of logins, the system's own users left out.
     */
    public static int getUsersCountWithLogin() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), new String[]{"DC-SYSTEM-USER", "SDP-SYSTEM-USER"}, QueryConstants.NOT_IN, false));
        return values(get(query), "AaaLogin", "LOGIN_ID").size();
    }

    /**
     * The user's locale, kept as LANGUAGE_CODE and COUNTRY_CODE in AaaUserProfile; null when none is kept.
     */
    public static Locale getUserLocaleFromDB(Long userID) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("AaaUserProfile", new Criteria(Column.getColumn("AaaUserProfile", "USER_ID"), userID, QueryConstants.EQUAL));
            if (dobj == null || dobj.isEmpty()) {
                return null;
            }
            Row row = dobj.getFirstRow("AaaUserProfile");
            String language = (String) row.get("LANGUAGE_CODE");
            String country = (String) row.get("COUNTRY_CODE");
            if (language == null || language.trim().isEmpty()) {
                return null;
            }
            return country == null ? new Locale(language.trim()) : new Locale(language.trim(), country.trim());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read the locale of user " + userID, ex);
            return null;
        }
    }

    /**
     * Keeps a value of a user (key userID_NAME, as userID_USERLOCALE) in the server's user cache.
     */
    public static void updateUserDataInCache(String key, Object value) {
        ApiFactoryProvider.getCacheAccessAPI().putCache(key, value, 3);
    }

    /**
     * The date and time format the console shows: the signed-in user's "timeFormat" parameter, else the product's.
     */
    public static String getUserTimeFormat() {
        AuthUtilAccessAPI authUtil = ApiFactoryProvider.getAuthUtilAccessAPI();
        Long userID = authUtil == null ? null : authUtil.getUserID();
        String format = userID == null ? null : SyMUtil.getUserParameter(userID, "timeFormat");
        return format != null ? format : SyMUtil.getProductProperties().getProperty("timeformat", "MMM d, yyyy hh:mm a");
    }

    /** The date format the console shows: the signed-in user's (UserSettings.DATEFORMAT), else the product's. */
    public static String getUserDateFormat() {
        AuthUtilAccessAPI authUtil = ApiFactoryProvider.getAuthUtilAccessAPI();
        Long userID = authUtil == null ? null : authUtil.getUserID();
        String format = userID == null ? null : SyMUtil.getUserDateTimeFormat(userID, "DATEFORMAT");
        return format != null ? format : com.me.devicemanagement.framework.server.util.Utils.DATE_FORMAT;
    }

    // ---- roles ----------------------------------------------------------------------------------------

    /**
     * The authorized roles of the account, role name to role id, in name order.
     */
    public static TreeMap<String, Long> getAuthorizedRolesForAccId(Long accountID) {
        TreeMap<String, Long> roles = new TreeMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
        DataObject dobj = get(query);
        List<Object> names = values(dobj, "AaaRole", "NAME");
        List<Object> ids = values(dobj, "AaaRole", "ROLE_ID");
        for (int i = 0; i < names.size(); i++) {
            roles.put((String) names.get(i), (Long) ids.get(i));
        }
        return roles;
    }

    /**
     * The product's users under the criteria (on AaaLogin, UsersRoleMapping and UMRole), each as a table
     * of LOGIN_ID, USER_ID, NAME, DOMAINNAME, ROLE and ROLE_ID. Given a customer, each also tells under
     * OnlyCustomer whether that customer is the only one the login is mapped to.
     */
    public static List<Hashtable> getDCUsers(Criteria criteria, Optional<? extends Object> customerID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "UsersRoleMapping", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("UsersRoleMapping", "UMRole", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("UsersRoleMapping", "*"));
        query.addSelectColumn(Column.getColumn("UMRole", "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        List<Hashtable> users = new ArrayList<>();
        DataObject dobj = get(query);
        try {
            Iterator logins = dobj == null ? java.util.Collections.emptyIterator() : dobj.getRows("AaaLogin");
            while (logins.hasNext()) {
                Row login = (Row) logins.next();
                Long loginID = (Long) login.get("LOGIN_ID");
                Row mapping = dobj.getRow("UsersRoleMapping", new Criteria(Column.getColumn("UsersRoleMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
                Row role = mapping == null ? null : dobj.getRow("UMRole", new Criteria(Column.getColumn("UMRole", "UM_ROLE_ID"), mapping.get("UM_ROLE_ID"), QueryConstants.EQUAL));
                Hashtable user = new Hashtable();
                user.put("LOGIN_ID", loginID);
                user.put("USER_ID", login.get("USER_ID"));
                user.put("NAME", login.get("NAME"));
                if (login.get("DOMAINNAME") != null) {
                    user.put("DOMAINNAME", login.get("DOMAINNAME"));
                }
                if (role != null) {
                    user.put("ROLE", role.get("UM_ROLE_NAME"));
                    user.put("ROLE_ID", role.get("UM_ROLE_ID"));
                }
                if (customerID.isPresent()) {
                    List<Long> customers = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(loginID);
                    Long customer = Long.valueOf(customerID.get().toString());
                    user.put("OnlyCustomer", customers.size() == 1 && customers.contains(customer));
                }
                users.add(user);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read the users", ex);
        }
        return users;
    }

    /** The authorized roles of the login's account, role name to role id; empty for a login without an account. */
    public static TreeMap<String, Long> getAuthorizedRolesForLoginId(Long loginID) {
        Long accountID = getAccountIdForLoginId(loginID);
        return accountID == null ? new TreeMap<>() : getAuthorizedRolesForAccId(accountID);
    }

    public static List<String> getRoleNameListForLoginUser(Long loginID) {
        Long accountID = getAccountIdForLoginId(loginID);
        return accountID == null ? new ArrayList<>() : new ArrayList<>(getAuthorizedRolesForAccId(accountID).keySet());
    }

    public static boolean isUserInRole(Long loginID, String roleName) {
        return loginID != null && getRoleNameListForLoginUser(loginID).contains(roleName);
    }

    public static boolean isUserManagingAllComputers(Long loginID) {
        return isUserInRole(loginID, "All_Managed_Computer");
    }

    /**
     * The logins that hold the authorized role.
     */
    public static ArrayList<Long> getLoginIDsForAAARoleName(String roleName) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
        ArrayList<Long> loginIDs = new ArrayList<>();
        for (Object loginID : values(get(query), "AaaAccount", "LOGIN_ID")) {
            if (!loginIDs.contains(loginID)) {
                loginIDs.add((Long) loginID);
            }
        }
        return loginIDs;
    }

    /**
     * The logins that hold the authorized role and work for the customer.
     */
    public static ArrayList<Long> getLoginIDsForAAARoleName(String roleName, Long customerID) {
        ArrayList<Long> loginIDs = new ArrayList<>();
        for (Long loginID : getLoginIDsForAAARoleName(roleName)) {
            if (CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(loginID).contains(customerID)) {
                loginIDs.add(loginID);
            }
        }
        return loginIDs;
    }

    /** The user-management role of the login (UsersRoleMapping.UM_ROLE_ID). */
    public static Long getRoleIdForUser(Long loginID) {
        return (Long) firstValue("UsersRoleMapping", "UM_ROLE_ID", new Criteria(Column.getColumn("UsersRoleMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
    }

    public static String getRoleNameForRoleId(String roleID) {
        return (String) firstValue("UMRole", "UM_ROLE_NAME", new Criteria(Column.getColumn("UMRole", "UM_ROLE_ID"), Long.valueOf(roleID), QueryConstants.EQUAL));
    }

    public static String getRoleForUser(Long loginID) {
        Long roleID = getRoleIdForUser(loginID);
        return roleID == null ? null : getRoleNameForRoleId(roleID.toString());
    }

    public static String getRoleForUser(String loginName) {
        Long loginID = getLoginIdForUser(loginName);
        return loginID == null ? null : getRoleForUser(loginID);
    }

    public static List<String> getAdminRoles() {
        return new ArrayList<>(ADMIN_ROLES);
    }

    public static boolean isDefaultAdministratorRole(Long roleID) {
        return roleID != null && "Administrator".equals(getRoleNameForRoleId(roleID.toString()));
    }

    public static boolean isDefaultAdministratorRole(String roleID) {
        return roleID != null && "Administrator".equals(getRoleNameForRoleId(roleID));
    }

    public static boolean isUserInAdminRole(Long loginID) {
        String role = loginID == null ? null : getRoleForUser(loginID);
        return role != null && ADMIN_ROLES.contains(role);
    }

    /** The users holding the user-management role, each as getDCUsers gives them (LOGIN_ID, USER_ID, NAME ...). */
    public static ArrayList getUserListForRole(String roleName) {
        return new ArrayList(getDCUsers(new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), roleName, QueryConstants.EQUAL), Optional.empty()));
    }

    /**
     * The users holding the Administrator role, each as a table of LOGIN_ID, USER_ID and NAME.
     */
    public static ArrayList getDefaultAdministratorRoleUserList() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "UsersRoleMapping", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("UsersRoleMapping", "UMRole", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.setCriteria(new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), "Administrator", QueryConstants.EQUAL));
        DataObject dobj = get(query);
        List<Object> loginIDs = values(dobj, "AaaLogin", "LOGIN_ID");
        List<Object> userIDs = values(dobj, "AaaLogin", "USER_ID");
        List<Object> names = values(dobj, "AaaLogin", "NAME");
        ArrayList<Hashtable> users = new ArrayList<>();
        for (int i = 0; i < loginIDs.size(); i++) {
            Hashtable user = new Hashtable();
            user.put("LOGIN_ID", loginIDs.get(i));
            user.put("USER_ID", userIDs.get(i));
            user.put("NAME", names.get(i));
            users.add(user);
        }
        return users;
    }

    /**
     * The scope the login is limited to (DCLoginExtn.SCOPE); 0, no limit, for a login without one.
     */
    public static Long getLoginScope(Long loginID) throws com.adventnet.persistence.DataAccessException {
        Object scope = firstValue("DCLoginExtn", "SCOPE", new Criteria(Column.getColumn("DCLoginExtn", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
        return scope == null ? 0L : ((Number) scope).longValue();
    }

    /** The ids of the authorization roles (AaaRole) of those names; empty for none. */
    public static List<Long> getRoleIdsFromRoleName(List<String> roleNames) {
        List<Long> roleIDs = new ArrayList<>();
        if (roleNames == null || roleNames.isEmpty()) {
            return roleIDs;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), roleNames.toArray(), QueryConstants.IN));
        DataObject dobj = get(query);
        List<Object> names = values(dobj, "AaaRole", "NAME");
        List<Object> ids = values(dobj, "AaaRole", "ROLE_ID");
        for (String roleName : roleNames) {
            int index = names.indexOf(roleName);
            if (index >= 0) {
                roleIDs.add((Long) ids.get(index));
            }
        }
        return roleIDs;
    }

    /** The ids of the authorization roles (AaaRole) that the modules of the user-management role (UMRole) grant, each once. */
    public static List<Long> getRoleList(String umRoleID) throws com.adventnet.persistence.DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UMModule"));
        query.addJoin(new Join("UMModule", "UMRoleModuleRelation", new String[]{"UM_MODULE_ID"}, new String[]{"UM_MODULE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("UMModule", "*"));
        query.setCriteria(new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), Long.valueOf(umRoleID), QueryConstants.EQUAL));
        List<Long> roleIDs = new ArrayList<>();
        for (Object roleID : values(SyMUtil.getPersistence().get(query), "UMModule", "ROLE_ID")) {
            if (!roleIDs.contains(roleID)) {
                roleIDs.add((Long) roleID);
            }
        }
        return roleIDs;
    }

    /**
     * Records who changed the login last and when (DCLoginExtn MODIFIED_BY_USER_ID, MODIFIED_TIME); for a
     * login being created, also who created it (CREATED_BY_USER_ID).
     */
    public static void updateUserModificationDetails(Long loginID, Long modifiedUserID, boolean isUserCreation) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("DCLoginExtn", new Criteria(Column.getColumn("DCLoginExtn", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            long now = System.currentTimeMillis();
            boolean isNew = dobj.isEmpty();
            Row row = isNew ? new Row("DCLoginExtn") : dobj.getFirstRow("DCLoginExtn");
            if (isNew) {
                row.set("LOGIN_ID", loginID);
                row.set("CREATION_TIME", now);
            }
            if (isUserCreation) {
                row.set("CREATED_BY_USER_ID", modifiedUserID);
            }
            row.set("MODIFIED_BY_USER_ID", modifiedUserID);
            row.set("MODIFIED_TIME", now);
            if (isNew) {
                dobj.addRow(row);
            } else {
                dobj.updateRow(row);
            }
            SyMUtil.getPersistence().update(dobj);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to record the modification of login " + loginID, ex);
        }
    }

    /** The users (AaaUser.USER_ID) whose account holds any of the authorization roles, each once. */
    public static ArrayList<Long> getUserIDsForAAARoleNames(List<String> roleNames) {
        ArrayList<Long> userIDs = new ArrayList<>();
        if (roleNames == null || roleNames.isEmpty()) {
            return userIDs;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), roleNames.toArray(), QueryConstants.IN));
        for (Object userID : values(get(query), "AaaLogin", "USER_ID")) {
            if (!userIDs.contains(userID)) {
                userIDs.add((Long) userID);
            }
        }
        return userIDs;
    }

    /** The users (AaaUser.USER_ID) whose login has an administrator role, each once. */
    public static ArrayList<Long> getAdminRoleUserIds() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "UsersRoleMapping", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("UsersRoleMapping", "UMRole", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.setCriteria(new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), ADMIN_ROLES.toArray(), QueryConstants.IN));
        ArrayList<Long> userIDs = new ArrayList<>();
        for (Object userID : values(get(query), "AaaLogin", "USER_ID")) {
            if (!userIDs.contains(userID)) {
                userIDs.add((Long) userID);
            }
        }
        return userIDs;
    }

    /**
     * The user ids of the product's logins whose user is active (AaaUserStatus ACTIVE, or no
     * status row), narrowed by the criteria (on AaaLogin) when given; sorted, without repeats.
     */
    public static List<Long> getAvailableUserIDs(Criteria criteria) {
        List<Long> userIDs = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
            Criteria active = new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", QueryConstants.EQUAL, false)
                    .or(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), null, QueryConstants.EQUAL));
            query.setCriteria(criteria == null ? active : criteria.and(active));
            for (Object id : values(SyMUtil.getPersistence().get(query), "AaaLogin", "USER_ID")) {
                if (id != null && !userIDs.contains(id)) {
                    userIDs.add((Long) id);
                }
            }
            Collections.sort(userIDs);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to list the available users", ex);
        }
        return userIDs;
    }

    /**
     * The login as the ServiceDesk Plus integration reads it: its AaaLogin row with, when present,
     * its product role (UsersRoleMapping, UMRole) and scope (DCLoginExtn). Null when the login
     * cannot be read; empty when there is no such login.
     */
    public static DataObject getSdpManagedLoginDO(Long loginID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addJoin(new Join("AaaLogin", "UsersRoleMapping", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("UsersRoleMapping", "UMRole", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaLogin", "DCLoginExtn", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.addSelectColumn(Column.getColumn("UsersRoleMapping", "*"));
            query.addSelectColumn(Column.getColumn("UMRole", "*"));
            query.addSelectColumn(Column.getColumn("DCLoginExtn", "*"));
            query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read the login " + loginID, ex);
            return null;
        }
    }

    /**
     * The login's details with its REST API key: {user_name, domain_name, login_id, user_id,
     * auth_data: {auth_token}}. The key (service type 301) is made and stored when the login has
     * none yet.
     *
     * @throws com.me.devicemanagement.framework.server.exception.SyMException when there is no such login
     */
    public static HashMap getLoginDataForUser(String userName, String domainName) throws Exception {
        Long loginID = getLoginIdForUser(userName, domainName);
        if (loginID == null) {
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1001, "No login " + userName + " in domain " + domainName, null);
        }
        java.util.Properties props = new java.util.Properties();
        props.setProperty("loginID", String.valueOf(loginID));
        props.setProperty("SERVICE_TYPE", "301");
        HashMap authData = new HashMap();
        authData.put("auth_token", ApiFactoryProvider.getAuthKeyHandlerAPI().getOrAddAuthToken(props));
        HashMap loginData = new HashMap();
        loginData.put("user_name", userName);
        loginData.put("domain_name", domainName);
        loginData.put("login_id", loginID);
        loginData.put("user_id", getUserIdForLoginId(loginID));
        loginData.put("auth_data", authData);
        return loginData;
    }

    /**
     * The state of the login's account (AaaAccountStatusExtn.STATUS: 0 active, 1 awaiting activation,
     * others not usable); 0 for an account without a state kept, -1 for a login without an account.
     */
    public static int getAAAAccountStatusForLoginID(Long loginID) {
        Long accountID = loginID == null ? null : getAccountIdForLoginId(loginID);
        if (accountID == null) {
            return -1;
        }
        Object status = firstValue("AaaAccountStatusExtn", "STATUS", new Criteria(Column.getColumn("AaaAccountStatusExtn", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
        return status == null ? 0 : ((Number) status).intValue();
    }

    /** The e-mail addresses of the users holding an administrator role, each once, blank ones left out. */
    public static ArrayList<String> getAdminUsersEmails() {
        ArrayList<String> emails = new ArrayList<>();
        for (Long userID : getAdminRoleUserIds()) {
            String email = getUserEmailID(userID);
            if (email != null && !email.trim().isEmpty() && !emails.contains(email.trim())) {
                emails.add(email.trim());
            }
        }
        return emails;
    }

    /** How many logins authenticate against Active Directory (their domain is set and not "-"). */
    public static int getADUserCount() {
        try {
            Criteria adDomain = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.NOT_EQUAL)
                    .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.NOT_EQUAL))
                    .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "", QueryConstants.NOT_EQUAL));
            DataObject dobj = SyMUtil.getPersistence().get("AaaLogin", adDomain);
            return dobj == null ? 0 : dobj.size("AaaLogin");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to count the Active Directory users", ex);
            return 0;
        }
    }

    /** Takes every role of the product's editions (AaaRoleEdition) from every account. */
    public static void deleteEnterpriseRoleForExistingUsers() {
        try {
            DataObject editionDO = SyMUtil.getPersistence().get("AaaRoleEdition", (Criteria) null);
            List<Long> roleIds = com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(editionDO.getRows("AaaRoleEdition"), "ROLE_ID");
            if (!roleIds.isEmpty()) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleIds.toArray(), com.adventnet.ds.query.QueryConstants.IN));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while removing the enterprise roles from the users", ex);
        }
    }

    /** Grants every role of the product's editions (AaaRoleEdition) to every account that lacks it. */
    public static void mapEnterpriseRoleForExistingUsers() {
        try {
            DataObject editionDO = SyMUtil.getPersistence().get("AaaRoleEdition", (Criteria) null);
            List<Long> roleIds = com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(editionDO.getRows("AaaRoleEdition"), "ROLE_ID");
            DataObject accountDO = SyMUtil.getPersistence().get("AaaAccount", (Criteria) null);
            List<Long> accountIds = com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(accountDO.getRows("AaaAccount"), "ACCOUNT_ID");
            DataObject mappedDO = SyMUtil.getPersistence().get("AaaAuthorizedRole", (Criteria) null);
            DataObject toAdd = new com.adventnet.persistence.WritableDataObject();
            for (Long roleId : roleIds) {
                for (Long accountId : accountIds) {
                    Criteria mapped = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, com.adventnet.ds.query.QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, com.adventnet.ds.query.QueryConstants.EQUAL));
                    if (mappedDO.getRow("AaaAuthorizedRole", mapped) == null) {
                        Row row = new Row("AaaAuthorizedRole");
                        row.set("ACCOUNT_ID", accountId);
                        row.set("ROLE_ID", roleId);
                        toAdd.addRow(row);
                    }
                }
            }
            if (!toAdd.isEmpty()) {
                SyMUtil.getPersistence().add(toAdd);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while mapping the enterprise roles to the users", ex);
        }
    }

    /** The e-mail addresses of the administrators (getAdminUsersEmails). */
    public static List<String> getAdminMailIDs() {
        return getAdminUsersEmails();
    }

    /** The AaaLogin row of the login of that name (case ignored) in the domain (null for a local login); empty when there is none. */
    public static DataObject getLoginDO(String loginName, String domainName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
        criteria = criteria.and(domainName == null ? new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.EQUAL)
                : new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        return SyMUtil.getPersistence().get("AaaLogin", criteria);
    }

    /** The id (as text) of the user-management role of that name (UMRole, case ignored); null when there is none. */
    public static String getRoleID(String roleName) throws com.adventnet.persistence.DataAccessException {
        DataObject roleDO = SyMUtil.getPersistence().get("UMRole", new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), roleName, QueryConstants.EQUAL, false));
        return roleDO.isEmpty() ? null : String.valueOf(roleDO.getFirstValue("UMRole", "UM_ROLE_ID"));
    }

    /** Adds the user's contact details to the map: the e-mail address (EMAILID) where the user has one. */
    public static HashMap getUserContactProps(Long userID, HashMap contactProps) {
        String email = userID == null ? null : getUserEmailID(userID);
        if (email != null) {
            contactProps.put("EMAILID", email);
        }
        return contactProps;
    }

    /**
     * Whether an administrator that was added by hand (not brought in by AD user provisioning, ADGroupUserMapping)
     * is among the logins of the criteria (on AaaLogin), such as the ones that stay after a deletion.
     */
    public static boolean isOtherManuallyAddedAdminUserAvailable(Criteria loginCriteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "UsersRoleMapping", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("UsersRoleMapping", "UMRole", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        Criteria criteria = new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), ADMIN_ROLES.toArray(), QueryConstants.IN);
        query.setCriteria(loginCriteria == null ? criteria : criteria.and(loginCriteria));
        List<Object> adminLoginIDs = values(SyMUtil.getPersistence().get(query), "AaaLogin", "LOGIN_ID");
        if (adminLoginIDs.isEmpty()) {
            return false;
        }
        DataObject provisioned = SyMUtil.getPersistence().get("ADGroupUserMapping",
                new Criteria(Column.getColumn("ADGroupUserMapping", "LOGIN_ID"), adminLoginIDs.toArray(), QueryConstants.IN));
        adminLoginIDs.removeAll(values(provisioned, "ADGroupUserMapping", "LOGIN_ID"));
        return !adminLoginIDs.isEmpty();
    }

    /** Whether the role (UMRole id) may be changed: every role but the predefined administrator roles. */
    public static boolean isRoleModificationAllowed(String roleID) {
        String roleName = roleID == null ? null : getRoleNameForRoleId(roleID);
        return roleName != null && !ADMIN_ROLES.contains(roleName);
    }
}
