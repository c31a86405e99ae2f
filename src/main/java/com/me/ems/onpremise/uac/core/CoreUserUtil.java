package com.me.ems.onpremise.uac.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The on-premise server's users, on top of DMUserHandler: the active users (AaaUserStatus ACTIVE,
 * or no status row) with their logins and e-mail addresses, the ids of the administrator roles and
 * whether an e-mail address is already another user's.
 */
public class CoreUserUtil extends DMUserHandler {

    private static final Logger LOGGER = Logger.getLogger(CoreUserUtil.class.getName());

    /**
     * The active users under the criteria (on AaaLogin, UsersRoleMapping and UMRole; all when null),
     * of the customer when one is given, from startIndex (0 when null) at most noOfRows of them (all
     * when null). Each is a table of loginID, userID, userName, domainName ("-" for a local login)
     * and, when the login has one, role and roleID.
     */
    public static List<Hashtable> getActiveUsers(Criteria criteria, Long customerID, Integer startIndex, Integer noOfRows) {
        List<Long> activeUserIDs = getAvailableUserIDs(null);
        List<Hashtable> users = new ArrayList<>();
        for (Hashtable user : getDCUsers(criteria, Optional.empty())) {
            Long loginID = (Long) user.get("LOGIN_ID");
            if (!activeUserIDs.contains(user.get("USER_ID"))
                    || (customerID != null && !CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(loginID).contains(customerID))) {
                continue;
            }
            Hashtable activeUser = new Hashtable();
            activeUser.put("loginID", loginID);
            activeUser.put("userID", user.get("USER_ID"));
            activeUser.put("userName", user.get("NAME"));
            activeUser.put("domainName", user.get("DOMAINNAME") != null ? user.get("DOMAINNAME") : "-");
            if (user.get("ROLE") != null) {
                activeUser.put("role", user.get("ROLE"));
                activeUser.put("roleID", user.get("ROLE_ID"));
            }
            users.add(activeUser);
        }
        int from = startIndex == null ? 0 : Math.min(Math.max(startIndex, 0), users.size());
        int to = noOfRows == null ? users.size() : Math.min(from + Math.max(noOfRows, 0), users.size());
        return new ArrayList<>(users.subList(from, to));
    }

    /**
     * The logins (AaaLogin) of the active users with their e-mail addresses (AaaUserContactInfo,
     * AaaContactInfo) where they have one; null when they cannot be read.
     */
    public DataObject getAllActiveUsersDO() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaLogin", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", 0, false)
                .or(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), null, 0)));
        try {
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the active users", ex);
            return null;
        }
    }

    /** The ids (UMRole.UM_ROLE_ID, as text) of the administrator roles. */
    public static List<String> getAdminRoleIds() {
        List<String> roleIDs = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("UMRole"));
        query.addSelectColumn(Column.getColumn("UMRole", "*"));
        query.setCriteria(new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), getAdminRoles().toArray(), 8));
        try {
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("UMRole");
            while (rows.hasNext()) {
                roleIDs.add(String.valueOf(((com.adventnet.persistence.Row) rows.next()).get("UM_ROLE_ID")));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the administrator roles", ex);
        }
        return roleIDs;
    }

    /**
     * Whether a user other than the login's (any user when loginID is null) has the e-mail
     * address, case ignored.
     */
    public boolean isEmailAlreadyExists(String email, Long loginID) throws Exception {
        if (email == null || email.trim().isEmpty()) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        query.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        Criteria criteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email.trim(), 0, false);
        Long userID = loginID == null ? null : getUserID(loginID);
        if (userID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userID, 1));
        }
        query.setCriteria(criteria);
        return !SyMUtil.getPersistence().get(query).isEmpty();
    }
}
