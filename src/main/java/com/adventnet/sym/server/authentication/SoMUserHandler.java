/*
 * Answers two kinds of question through the framework persistence: what a login is scoped to, and
 * which logins are scoped to a given computer, custom group or remote office. Every method is
 * static and keeps no state. Each catches its own exceptions, logs them through the logger
 * inherited from DMUserHandler and returns false or an empty collection, so a failed read looks
 * the same as "no mapping". Where computers are concerned, isUserManagingAllComputers is checked
 * first, because a login that manages all computers is not listed per computer in
 * UserResourceMapping. The paired CG/CustomGroup and RO/RemoteOffice names delegate to one
 * another.
 */
package com.adventnet.sym.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The product's user handler base: the framework's DMUserHandler (logins, roles) with the look-ups of
 * what a technician is mapped to: computers (UserResourceMapping), custom groups
 * (UserCustomGroupMapping) and remote offices (UserRemoteOfficeMapping).
 */
public class SoMUserHandler extends DMUserHandler {

    /** True when the login manages all computers or has the computer mapped to it. */
    public static boolean isUserManagingComputer(Long loginId, Long resourceId) {
        // The try also covers the all-computers check, so an exception there ends in false rather
        // than reaching the caller.
        try {
            // Short-circuits here, so no UserResourceMapping row is looked up for a login that
            // manages all computers.
            if (isUserManagingAllComputers(loginId)) {
                return true;
            }
            // Both LOGIN_ID and RESOURCE_ID must match; a single row for the pair is enough.
            Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            // Only emptiness is tested; the fetched rows are never read.
            return !SyMUtil.getPersistence().get("UserResourceMapping", criteria).isEmpty();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking computer " + resourceId + " for login " + loginId, ex);
        }
        // Reached only after an exception, so a failed read denies the computer.
        return false;
    }

    public static boolean isUserMappedWithCustomGroup(Long loginID) {
        return hasMapping("UserCustomGroupMapping", loginID);
    }

    public static boolean isUserMappedWithCG(Long loginID) {
        return isUserMappedWithCustomGroup(loginID);
    }

    public static boolean isUserMappedWithRO(Long loginID) {
        return hasMapping("UserRemoteOfficeMapping", loginID);
    }

    public static boolean isUserMappedWithRemoteOffice(Long loginID) {
        return isUserMappedWithRO(loginID);
    }

    /**
     * Shared by the custom group and remote office checks, which rely on each mapping table having
     * a LOGIN_ID column; any row for the login counts as a mapping.
     */
    private static boolean hasMapping(String tableName, Long loginID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            return !SyMUtil.getPersistence().get(tableName, criteria).isEmpty();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading " + tableName + " for login " + loginID, ex);
        }
        return false;
    }

    /** The computers mapped to the login. */
    public static ArrayList<Long> getMappingResources(Long loginID) {
        ArrayList<Long> resources = new ArrayList<Long>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            // The iterator is raw, so each element is cast to Row and its RESOURCE_ID to Long.
            Iterator rows = SyMUtil.getPersistence().get("UserResourceMapping", criteria).getRows("UserResourceMapping");
            while (rows.hasNext()) {
                resources.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the computers of login " + loginID, ex);
        }
        return resources;
    }

    /**
     * The logins that may see the computer: those that have it mapped and, when withAllComputerUsers is
     * set, those that manage all computers; each must hold one of the roles named.
     */
    public static List<Long> getUsersForResourceID(Long resourceID, List roleNames, boolean withAllComputerUsers) {
        List<Long> users = new ArrayList<Long>();
        try {
            // A HashSet, so the membership test for each role user below does not scan a list.
            HashSet<Long> candidates = new HashSet<Long>();
            Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            Iterator rows = SyMUtil.getPersistence().get("UserResourceMapping", criteria).getRows("UserResourceMapping");
            while (rows.hasNext()) {
                candidates.add((Long) ((Row) rows.next()).get("LOGIN_ID"));
            }
            List<Long> roleUsers = new ArrayList<Long>();
            // roleNames is a raw List and each element is cast to String; a non-String element
            // throws, and the catch then returns an empty list, because users is filled only in
            // the last loop.
            for (Object roleName : roleNames) {
                List logins = getLoginIDsForAAARoleName((String) roleName);
                // A null answer for a role is skipped, so that role adds no logins.
                if (logins != null) {
                    roleUsers.addAll(logins);
                }
            }
            // Copying roleUsers into a HashSet drops logins that hold several of the named roles,
            // so each login is added once; the result has no fixed order. Example: roles giving
            // [5, 7] and [7, 9], with 7 mapped to the computer, 9 managing all computers and
            // withAllComputerUsers true, yield {7, 9}, while 5 is left out.
            for (Long loginID : new HashSet<Long>(roleUsers)) {
                // isUserManagingAllComputers is called only when withAllComputerUsers is true and
                // the login is not already a candidate.
                if (candidates.contains(loginID) || (withAllComputerUsers && isUserManagingAllComputers(loginID))) {
                    users.add(loginID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the users of computer " + resourceID, ex);
        }
        return users;
    }

    /** The custom groups mapped to the login, each with CUSTOM_GP_ID, CUSTOM_GP_NAME and CUSTOM_GP_DOMAIN. */
    public static List<Hashtable> getUserMappingCG(Long loginID) {
        // onlyMapped is false and there is no domain, so groups of every domain are returned.
        return getUserMappingCG(loginID, false, null);
    }

    /** As getUserMappingCG(loginID), limited to the domain when one is given. */
    public static List<Hashtable> getUserMappingCG(Long loginID, boolean onlyMapped, String domain) {
        List<Hashtable> groups = new ArrayList<Hashtable>();
        try {
            // The query starts from Resource and inner joins UserCustomGroupMapping on RESOURCE_ID
            // = GROUP_RESOURCE_ID, so only groups that are mapped come back; the criteria then
            // narrows them to this login.
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "*"));
            Criteria criteria = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            // A null or empty domain adds no filter.
            if (domain != null && !domain.isEmpty()) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, false));
            }
            query.setCriteria(criteria);
            // Only the Resource side of the joined result is read; the mapping columns are not
            // selected.
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("Resource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Hashtable group = new Hashtable();
                group.put("CUSTOM_GP_ID", row.get("RESOURCE_ID"));
                group.put("CUSTOM_GP_NAME", row.get("NAME"));
                group.put("CUSTOM_GP_DOMAIN", row.get("DOMAIN_NETBIOS_NAME"));
                groups.add(group);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the custom groups of login " + loginID, ex);
        }
        return groups;
    }

    /** The remote offices mapped to the login, each with REMOTE_OFF_ID and REMOTE_OFF_NAME. */
    public static List<Hashtable> getUserMappingRO(Long loginID) {
        List<Hashtable> offices = new ArrayList<Hashtable>();
        try {
            // The inner join on BRANCH_OFFICE_ID keeps only the offices that have a mapping row
            // for this login.
            SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            query.addJoin(new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));
            query.setCriteria(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("BranchOfficeDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Hashtable office = new Hashtable();
                office.put("REMOTE_OFF_ID", row.get("BRANCH_OFFICE_ID"));
                office.put("REMOTE_OFF_NAME", row.get("BRANCH_OFFICE_NAME"));
                offices.add(office);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the remote offices of login " + loginID, ex);
        }
        return offices;
    }

    /** The domains of the computers that the login may see. */
    public static List<String> getUserMappingDomainNameList(Long loginID) {
        List<String> domains = new ArrayList<String>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            // Only the id and the domain are selected, because only the domain is used.
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            // For a login scoped to particular computers, the inner join to UserResourceMapping
            // and the LOGIN_ID criteria keep just its computers. A login that manages all
            // computers gets no criteria, and so sees every managed computer.
            if (!isUserManagingAllComputers(loginID)) {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                query.setCriteria(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            }
            // The ManagedComputer inner join applies on both paths, limiting the result to
            // resources that are managed computers.
            query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("Resource");
            while (rows.hasNext()) {
                String domain = (String) ((Row) rows.next()).get("DOMAIN_NETBIOS_NAME");
                // Null domains are skipped, and the contains check drops repeats while keeping
                // first-seen order; domains A, B, A, null give [A, B].
                if (domain != null && !domains.contains(domain)) {
                    domains.add(domain);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the domains of login " + loginID, ex);
        }
        return domains;
    }

    /** The logins that have the custom group mapped. */
    public static ArrayList<Long> getUserListForCG(Long customGroupID) {
        return getLoginsFor("UserCustomGroupMapping", "GROUP_RESOURCE_ID", customGroupID);
    }

    /** The logins that have the remote office mapped. */
    public static ArrayList<Long> getUserListForRO(Long branchId) {
        return getLoginsFor("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID", branchId);
    }

    /**
     * Reads LOGIN_ID from any mapping table, matching one column. Repeats are dropped with a
     * linear contains, so the order is first seen.
     */
    private static ArrayList<Long> getLoginsFor(String tableName, String columnName, Long value) {
        ArrayList<Long> logins = new ArrayList<Long>();
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL);
            Iterator rows = SyMUtil.getPersistence().get(tableName, criteria).getRows(tableName);
            while (rows.hasNext()) {
                Long loginID = (Long) ((Row) rows.next()).get("LOGIN_ID");
                if (!logins.contains(loginID)) {
                    logins.add(loginID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading " + tableName + " for " + value, ex);
        }
        return logins;
    }

    /** The user's e-mail address (AaaContactInfo through AaaUserContactInfo) under EMAIL_ID; empty when none. */
    public static Properties getContactInfoProp(Long userID) {
        // Stays empty when the user has no contact, the contact has no EMAILID, or the query
        // fails.
        Properties contact = new Properties();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
            // An inner join, so a user contact row without a matching AaaContactInfo row gives no
            // address.
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
            query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
            query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userID, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            // Only the first AaaContactInfo row is read; a user with several contacts gets just
            // that one address.
            Row row = dataObject.getRow("AaaContactInfo");
            // The null check matters because Properties, a Hashtable, rejects null values.
            if (row != null && row.get("EMAILID") != null) {
                contact.setProperty("EMAIL_ID", (String) row.get("EMAILID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the contact of user " + userID, ex);
        }
        return contact;
    }
    /** Whether some login has the custom group mapped, so that the group scopes what a technician manages. */
    public static boolean cgIsManagedByUser(Long customGroupID) {
        // Builds the whole login list only to test whether it is empty; a failed look-up counts as
        // not managed.
        return !getUserListForCG(customGroupID).isEmpty();
    }
}
