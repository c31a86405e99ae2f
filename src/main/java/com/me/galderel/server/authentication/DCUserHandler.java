package com.me.galderel.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.security.SecureRandom;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The on-premise server's user handler: adds console users (sign-in user, login, account of the
 * System service, password and roles) on top of the DC user records of DCCoreUserHandler.
 */
public class DCUserHandler extends DCCoreUserHandler {

    private static Logger logger = Logger.getLogger("UserManagementLogger");

    private static final String SERVICE_NAME = "System";
    private static final String PASSWORD_ALGORITHM = "SHA-512";

    private static DCUserHandler dcUserHandler = null;

    public static synchronized DCUserHandler getInstance() {
        if (dcUserHandler == null) {
            dcUserHandler = new DCUserHandler();
        }
        return dcUserHandler;
    }

    /** The user of the login of that name. */
    public static Long getDCUserID(String loginName) {
        return getUserID(loginName);
    }

    /**
     * Adds the user described by addUserJObj: loginName (userName when absent), password, role_ID,
     * roleIdsList (the sign-in roles), optional USER_EMAIL_ID and summaryGroupID, and the DC keys
     * addUserInDCCoreTables reads. A login name already in use, or any failure while writing,
     * gives a SyMException. Returns the new login id.
     */
    public Long addUser(JSONObject addUserJObj) throws SyMException {
        String userName = addUserJObj.optString("userName", null);
        String loginName = addUserJObj.optString("loginName", userName);
        if (loginName == null || loginName.trim().isEmpty()) {
            throw new SyMException(1001, "The login name of the user is missing");
        }
        if (getLoginIdForUser(loginName) != null) {
            throw new SyMException(1001, "The login name " + loginName + " is already in use");
        }
        try {
            long now = System.currentTimeMillis();
            DataObject addDO = new WritableDataObject();
            Row userRow = new Row("AaaUser");
            userRow.set("FIRST_NAME", userName == null ? loginName : userName);
            userRow.set("CREATEDTIME", now);
            addDO.addRow(userRow);

            Row loginRow = new Row("AaaLogin");
            loginRow.set("USER_ID", userRow.get("USER_ID"));
            loginRow.set("NAME", loginName);
            String domainName = addUserJObj.optString("domainName", null);
            if (domainName != null) {
                loginRow.set("DOMAINNAME", domainName);
            }
            addDO.addRow(loginRow);

            Row statusRow = new Row("AaaUserStatus");
            statusRow.set("USER_ID", userRow.get("USER_ID"));
            statusRow.set("STATUS", "ACTIVE");
            statusRow.set("UPDATEDTIME", now);
            addDO.addRow(statusRow);

            Row accountRow = new Row("AaaAccount");
            accountRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
            accountRow.set("SERVICE_ID", getServiceID());
            accountRow.set("CREATEDTIME", now);
            addDO.addRow(accountRow);

            String salt = newSalt();
            Row passwordRow = new Row("AaaPassword");
            passwordRow.set("PASSWORD", AuthUtil.getEncryptedPassword(addUserJObj.getString("password"), salt, PASSWORD_ALGORITHM));
            passwordRow.set("SALT", salt);
            passwordRow.set("ALGORITHM", PASSWORD_ALGORITHM);
            passwordRow.set("CREATEDTIME", now);
            addDO.addRow(passwordRow);

            Row accPasswordRow = new Row("AaaAccPassword");
            accPasswordRow.set("ACCOUNT_ID", accountRow.get("ACCOUNT_ID"));
            accPasswordRow.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
            addDO.addRow(accPasswordRow);

            Object roleIds = addUserJObj.opt("roleIdsList");
            Iterable<?> roleIdList = roleIds instanceof JSONArray ? ((JSONArray) roleIds).toList() : (List<?>) roleIds;
            if (roleIdList != null) {
                java.util.Set<Long> added = new java.util.HashSet<>();
                for (Object roleId : roleIdList) {
                    Long id = Long.valueOf(String.valueOf(roleId));
                    if (added.add(id)) {
                        Row roleRow = new Row("AaaAuthorizedRole");
                        roleRow.set("ACCOUNT_ID", accountRow.get("ACCOUNT_ID"));
                        roleRow.set("ROLE_ID", id);
                        addDO.addRow(roleRow);
                    }
                }
            }

            String emailID = addUserJObj.optString("USER_EMAIL_ID", null);
            if (emailID != null && !emailID.isEmpty()) {
                Row contactRow = new Row("AaaContactInfo");
                contactRow.set("EMAILID", emailID);
                addDO.addRow(contactRow);
                Row userContactRow = new Row("AaaUserContactInfo");
                userContactRow.set("USER_ID", userRow.get("USER_ID"));
                userContactRow.set("CONTACTINFO_ID", contactRow.get("CONTACTINFO_ID"));
                addDO.addRow(userContactRow);
            }
            SyMUtil.getPersistence().add(addDO);

            Long loginID = (Long) loginRow.get("LOGIN_ID");
            addUserInDCCoreTables(loginID, addUserJObj);
            Object summaryGroupID = addUserJObj.opt("summaryGroupID");
            if (summaryGroupID != null) {
                addOrUpdateUserInUserSummaryMapping(loginID, summaryGroupID);
            }
            handleUserAddedListeners(loginID, addUserJObj);
            logger.log(Level.INFO, "User {0} added with login id {1}", new Object[]{loginName, loginID});
            return loginID;
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding the user " + loginName, ex);
            throw new SyMException(1001, ex);
        }
    }

    /** Maps the login to the home page summary group, replacing the group it had. */
    public void addOrUpdateUserInUserSummaryMapping(Long loginID, Object summaryGroupID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("UserSummaryMapping", "LOGIN_ID"), loginID, 0);
        DataObject dataObject = SyMUtil.getPersistence().get("UserSummaryMapping", criteria);
        Long groupID = Long.valueOf(String.valueOf(summaryGroupID));
        if (dataObject.isEmpty()) {
            Row row = new Row("UserSummaryMapping");
            row.set("LOGIN_ID", loginID);
            row.set("SUMMARYGROUP_ID", groupID);
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        } else {
            Row row = dataObject.getRow("UserSummaryMapping");
            row.set("SUMMARYGROUP_ID", groupID);
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
        }
    }

    /** The id of the sign-in service the console accounts belong to; the service is added when missing. */
    private static Long getServiceID() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaService", "NAME"), SERVICE_NAME, 0, false);
        DataObject serviceDO = SyMUtil.getPersistence().get("AaaService", criteria);
        if (serviceDO.isEmpty()) {
            Row serviceRow = new Row("AaaService");
            serviceRow.set("NAME", SERVICE_NAME);
            serviceDO.addRow(serviceRow);
            SyMUtil.getPersistence().add(serviceDO);
            return (Long) serviceRow.get("SERVICE_ID");
        }
        return (Long) serviceDO.getFirstValue("AaaService", "SERVICE_ID");
    }

    private static String newSalt() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder salt = new StringBuilder();
        for (byte b : bytes) {
            salt.append(String.format("%02x", b));
        }
        return salt.toString();
    }
}
