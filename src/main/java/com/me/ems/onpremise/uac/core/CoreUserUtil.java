package com.me.ems.onpremise.uac.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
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
        query.setCriteria(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", QueryConstants.EQUAL, false)
                .or(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), null, QueryConstants.EQUAL)));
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
        query.setCriteria(new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), getAdminRoles().toArray(), QueryConstants.IN));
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
        Criteria criteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email.trim(), QueryConstants.EQUAL, false);
        Long userID = loginID == null ? null : getUserID(loginID);
        if (userID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userID, QueryConstants.NOT_EQUAL));
        }
        query.setCriteria(criteria);
        return !SyMUtil.getPersistence().get(query).isEmpty();
    }

    /** How many days an account activation link stays valid, as its mail tells the user. */
    private static final int ACTIVATION_LINK_EXPIRY_DAYS = 7;

    /** Adds the user the details describe (as DCUserHandler.addUser takes them); the new login's id. */
    public Long addUser(org.json.JSONObject addUserObj) throws Exception {
        return com.me.galderel.server.authentication.DCUserHandler.getInstance().addUser(addUserObj);
    }

    /** Withdraws the user's activation or password link (AaaUserLinkDetails), so it can no longer be used. */
    public void cleanupAAAUserLinkToken(Long userID) throws Exception {
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaUserLinkDetails", "USER_ID"), userID, QueryConstants.EQUAL));
        LOGGER.log(Level.INFO, "Link token of user {0} removed", userID);
    }

    /**
     * Gives the inactive user a new activation link (a fresh token in AaaUserLinkDetails, the old one withdrawn)
     * and mails it to the address, on behalf of the signed-in administrator.
     */
    public void sendActivationLinkForInactiveUsers(Long loginID, Long userID, String email) throws Exception {
        cleanupAAAUserLinkToken(userID);
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        com.adventnet.persistence.Row linkRow = new com.adventnet.persistence.Row("AaaUserLinkDetails");
        linkRow.set("USER_ID", userID);
        linkRow.set("TOKEN", token);
        linkRow.set("TOKEN_TYPE", "ACTIVATION");
        linkRow.set("EXPIRY_TIME", System.currentTimeMillis() + ACTIVATION_LINK_EXPIRY_DAYS * 24L * 60L * 60L * 1000L);
        com.adventnet.persistence.DataObject linkDO = new com.adventnet.persistence.WritableDataObject();
        linkDO.addRow(linkRow);
        SyMUtil.getPersistence().add(linkDO);

        Long currentUserID = com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        String adminEmail = currentUserID == null ? null : getUserEmailID(currentUserID);
        org.json.JSONObject alertJSON = new org.json.JSONObject();
        alertJSON.put("userID", userID);
        alertJSON.put("loginName", getUserName(loginID));
        alertJSON.put("domainName", getDCUserDomain(loginID));
        alertJSON.put("newPasswordLink", token);
        alertJSON.put("adminEmail", adminEmail == null ? "" : adminEmail);
        alertJSON.put("linkExpiry", ACTIVATION_LINK_EXPIRY_DAYS);
        alertJSON.put("currentUserID", currentUserID);
        alertJSON.put("userEmails", java.util.Arrays.asList(email));
        alertJSON.put("userIDs", java.util.Arrays.asList(userID));
        alertJSON.put("eventCode", com.me.devicemanagement.framework.server.authentication.DCUserConstants.UserAlertConstant.NEW_USER_ACCOUNT_ACTIVATION);
        com.me.devicemanagement.onpremise.server.alerts.AlertDataHandler.getInstance(
                com.me.devicemanagement.framework.server.authentication.DCUserConstants.UserAlertConstant.NEW_USER_ACCOUNT_ACTIVATION).invokeAlertListeners(alertJSON);
    }

    /**
     * Tells the administrators that a user was added: the details name the new login (NAME, domainName) and the
     * user who added it (currentUserID).
     */
    public void notifyAdminOverUserCreation(java.util.Map userDetails) throws Exception {
        Long eventCode = com.me.devicemanagement.framework.server.authentication.DCUserConstants.UserAlertConstant.ACCOUNT_CREATED_BY_ADMIN_NOTIFY_ADMIN;
        org.json.JSONObject alertJSON = new org.json.JSONObject();
        alertJSON.put("loginName", userDetails.get("NAME"));
        alertJSON.put("DomainName", userDetails.get("domainName") == null ? "" : userDetails.get("domainName"));
        alertJSON.put("currentUserID", userDetails.get("currentUserID"));
        alertJSON.put("userEmails", getAdminUsersEmails());
        alertJSON.put("userIDs", getAdminRoleUserIds());
        alertJSON.put("eventCode", eventCode);
        com.me.devicemanagement.onpremise.server.alerts.AlertDataHandler.getInstance(eventCode).invokeAlertListeners(alertJSON);
    }
}
