/*
 * Manages who receives push notifications: it lists the users allowed to see a module's
 * notification users, and stores, reads, replaces and deletes a comma-separated user-ID list kept
 * per module name in PushNotificationDetails. getPushNotifyUsersList first maps the numeric module
 * ID to a read role and checks the logged-in user against it. It then builds one joined user and
 * role query, shaped by that role and, on MSP setups, by customer. The by-module-name methods
 * share getModuleCriteriaQuery, so a list saved by addPushNotifyUsersByModuleName can be read back
 * as Longs, overwritten or deleted by the same name. A stored list can also be fetched as a raw
 * string by the ID that the add returns.
 */
package com.me.dc.pushnotification.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

public class PushNotificationUtil
{
    private Logger logger;

    public PushNotificationUtil()
    {
        // Log output goes to the logger named after DCPushNotificationUtil rather than this class.
        this.logger = Logger.getLogger(DCPushNotificationUtil.class.getName());
    }

    /**
     * Returns one Hashtable per matching user with keys userID, userName (taken from FIRST_NAME)
     * and userStatus. A list may come back empty, but a refused or failed call throws
     * DCAPIException instead of returning.
     */
    public List<Hashtable> getPushNotifyUsersList(int moduleId, Long customerID) throws DCAPIException
    {
         boolean isAdmin;
        final String moduleReadRole;
        try {
			final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            moduleReadRole = getModuleReadRole(moduleId, loginID);
            // A null role means getModuleReadRole has no case for this module ID, for example 19.
            if (moduleReadRole == null) {
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Invalid Module ID", new String[0]);
            }
			isAdmin = DMUserHandler.isUserInAdminRole(loginID);
			// Admins always pass. Other users need a non-empty role that they actually hold, so
			// module 12, whose role is empty, is refused to every non-admin.
			if ((!isAdmin) && (moduleReadRole.isEmpty() || !DMUserHandler.isUserInRole(loginID, moduleReadRole)) ){
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "Unauthorized User", new String[0]);
            }
		} catch (final Exception e) {
			// Every exception from the checks above is wrapped in a new DCAPIException, including
			// the two thrown here on purpose.
			throw new DCAPIException(e);
		}
        final List<Hashtable> userPropertyList = new ArrayList<Hashtable>();
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            // The inner joins link each user to login, role mapping, account, authorized roles and
            // role names. A user missing any link in that chain drops out of the result.
            final Join loginIdJoin = new Join(Table.getTable("AaaUser"), Table.getTable("AaaLogin"), new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN);
            final Join userRoleJoin = new Join(Table.getTable("AaaLogin"), Table.getTable("UsersRoleMapping"), new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
            final Join accountIdJoin = new Join(Table.getTable("UsersRoleMapping"), Table.getTable("AaaAccount"), new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
            final Join authRoleJoin = new Join(Table.getTable("AaaAccount"), Table.getTable("AaaAuthorizedRole"), new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN);
            final Join aaaRoleJoin = new Join(Table.getTable("AaaAuthorizedRole"), Table.getTable("AaaRole"), new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN);
            // This is a left join, so users with no registered notification device still appear,
            // just without a device row. The loop below reads that absence as status 0.
            final Join deviceLeftJoin = new Join(Table.getTable("AaaLogin"), Table.getTable("UserToNotificationDeviceRel"), new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);
            selectQuery.addJoin(loginIdJoin);
            selectQuery.addJoin(userRoleJoin);
            selectQuery.addJoin(accountIdJoin);
            selectQuery.addJoin(authRoleJoin);
            selectQuery.addJoin(aaaRoleJoin);
            selectQuery.addJoin(deviceLeftJoin);
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UserToNotificationDeviceRel", "*"));
            Criteria criteria = null;
            // An empty role adds no role or user filter, so the admin who reached this point sees
            // users of every role.
            if (!moduleReadRole.isEmpty()) {
                if (isAdmin) {
                    // An admin sees every user who holds the module's read role.
                    criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), moduleReadRole, QueryConstants.EQUAL, false);
                }
                else {
                    // A non-admin only ever sees their own entry, selected by the current user ID.
                    criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(), QueryConstants.EQUAL);
                }
            }
            // The customer filter is applied only on MSP setups and only when a customer ID is
            // given. It is ANDed with any role or user filter built above.
            if (CustomerInfoUtil.getInstance().isMSP() && customerID != null) {
                selectQuery.addJoin(new Join("AaaLogin", "LoginUserCustomerMapping", new String[] { "USER_ID" }, new String[] { "DC_USER_ID" }, Join.INNER_JOIN));
                final Criteria customerIDCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                if (criteria != null) {
                    criteria = criteria.and(customerIDCriteria);
                }
                else {
                    criteria = customerIDCriteria;
                }
            }
            // If the role was empty and no customer filter applied, criteria is still null here
            // and no filter is set.
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));
            final DataObject dataObject = DataAccess.get(selectQuery);
            if (!dataObject.isEmpty()) {
                final Iterator aaaUserIterator = dataObject.getRows("AaaUser");
                while (aaaUserIterator != null && aaaUserIterator.hasNext()) {
                    final Hashtable<String, String> userProperty = new Hashtable<String, String>();
                    final Row userRow = (Row)aaaUserIterator.next();
                    final String userId = String.valueOf(userRow.get("USER_ID"));
                    final String userName = String.valueOf(userRow.get("FIRST_NAME"));
                    userProperty.put("userID", userId);
                    userProperty.put("userName", userName);
                    // The device row is looked up inside the fetched DataObject by this user's ID,
                    // not with another database query.
                    final Row deviceRow = dataObject.getRow("UserToNotificationDeviceRel", new Criteria(Column.getColumn("UserToNotificationDeviceRel", "USER_ID"), userId, QueryConstants.EQUAL));
                    if (deviceRow == null) {
                        userProperty.put("userStatus", "0");
                    }
                    else {
                        // Status "1" means at least one device row matched this user.
                        userProperty.put("userStatus", "1");
                    }
                    userPropertyList.add(userProperty);
                }
            }
            return userPropertyList;
        }
        catch (final Exception e) {
            this.logger.log(Level.WARNING, "Exception in getPushNotifyUsersList ", e);
            // Any query or row failure is logged with its cause and then reported to the caller
            // only as a generic 500.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error", new String[0]);
        }
    }

    // Role needed to read a module's notification users; empty means admins only, null means an unknown module.
    private String getModuleReadRole(final int moduleId, final Long loginId) {
        switch (moduleId) {
            case 1: {
                // Module 1 accepts either of two roles. A user holding ConfigFeaturesCommon_Read
                // is checked against it, and anyone else is checked against Configurations_Read,
                // so a user with only the first role still passes.
                if (DMUserHandler.isUserInRole(loginId, "ConfigFeaturesCommon_Read")) {
                    return "ConfigFeaturesCommon_Read";
                }
                return "Configurations_Read";
            }
            case 2: {
                return "SWDeploy_Read";
            }
            case 3: {
                return "Inventory_Read";
            }
            case 18: {
                return "SOM_Admin";
            }
            // Modules 4 to 10, 13 and 14 all share the patch read role. For example, module 7
            // yields PatchMgmt_Read.
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14: {
                return "PatchMgmt_Read";
            }
            case 12: {
                return "";
            }
            case 11:
            case 15:
            case 16: {
                return "Common_Write";
            }
            case 17: {
            	return "VulnerabilityMgmt_Read";
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Inserts a new PushNotificationDetails row with no check for an existing row of the same
     * module name, and returns its generated ID.
     */
    public Long addPushNotifyUsersByModuleName(String userIds, final String moduleName) throws Exception {
        Long pushNotificationId = null;
        try {
            // Strips one trailing comma, turning "3,5," into "3,5". "3,5,," would still keep one
            // comma. A null userIds throws here, and the error is logged and rethrown.
            userIds = userIds.replaceAll(",$", "");
            final DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row row = new Row("PushNotificationDetails");
            row.set("PUSH_NOTIFICATION_USERS", userIds);
            row.set("MODULE_NAME", moduleName);
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
            // The row is read back from the same DataObject after the add to pick up the
            // PUSH_NOTIFICATION_ID assigned on insert.
            row = dataObject.getRow("PushNotificationDetails");
            pushNotificationId = (Long)row.get("PUSH_NOTIFICATION_ID");
        }
        catch (final Exception e) {
            this.logger.log(Level.WARNING, "Exception in addPushNotifyUsersByModuleName", e);
            throw e;
        }
        return pushNotificationId;
    }

    /**
     * Parses the stored list into Longs, for example "3,5" becomes [3, 5]. A missing row, a null
     * column or an empty string gives an empty list.
     */
    public List<Long> getPushNotifyUsersByModuleName(final String moduleName) throws Exception {
        String pushNotifyUsers = "";
        List<Long> userIdList = new ArrayList<Long>();
        try {
            final SelectQuery selectQuery = getModuleCriteriaQuery(moduleName);
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                // If several rows share the module name, only the row getRow returns is read.
                final Row row = dataObject.getRow("PushNotificationDetails");
                if (row.get("PUSH_NOTIFICATION_USERS") != null) {
                    pushNotifyUsers = (String)row.get("PUSH_NOTIFICATION_USERS");
                    if (StringUtils.isNotEmpty(pushNotifyUsers)) {
                        // Any element that is not a plain number, such as the empty one in "3,,5"
                        // or " 5" with a space, throws NumberFormatException. That error is logged
                        // and rethrown.
                        userIdList = Stream.of(pushNotifyUsers.split(",")).map(Long::parseLong).collect(Collectors.toList());
                    }
                }
            }
        }
        catch (final Exception e) {
            this.logger.log(Level.WARNING, "Exception in getPushNotifyUsersByModuleName", e);
            throw e;
        }
        return userIdList;
    }

    /**
     * Overwrites the user list of an existing row and returns that row's ID. It never inserts, so
     * for an unknown module name it only logs and returns null.
     */
    public Long updatePushNotifyUsersByModuleName(String userIds, final String moduleName) throws Exception {
        Long pushNotificationId = null;
        try {
            // Same one-comma trim as in the add, so both paths store lists in the same form.
            userIds = userIds.replaceAll(",$", "");
            final SelectQuery selectQuery = getModuleCriteriaQuery(moduleName);
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Row row = dataObject.getRow("PushNotificationDetails");
                pushNotificationId = (Long)row.get("PUSH_NOTIFICATION_ID");
                row.set("PUSH_NOTIFICATION_USERS", userIds);
                dataObject.updateRow(row);
                SyMUtil.getPersistence().update(dataObject);
            }
            else {
                this.logger.log(Level.WARNING, "Module names doesn't exist.");
            }
        }
        catch (final Exception e) {
            this.logger.log(Level.WARNING, "Exception in updatePushNotifyUsersByModuleName", e);
            throw e;
        }
        return pushNotificationId;
    }

    /**
     * Removes every row with this module name. Later reads by that name then return an empty list,
     * and updates return null.
     */
    public void deletePushNotifyUsersByModuleName(final String moduleName) throws Exception {
        try {
            final DeleteQuery deleteQuery = new DeleteQueryImpl("PushNotificationDetails");
            final Criteria moduleCriteria = new Criteria(Column.getColumn("PushNotificationDetails", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
            deleteQuery.setCriteria(moduleCriteria);
            SyMUtil.getPersistence().delete(deleteQuery);
        }
        catch (final Exception e) {
            this.logger.log(Level.WARNING, "Exception in deletePushNotifyUsersByModuleName ", e);
            throw e;
        }
    }

    /**
     * Builds the module-name query without running it. Only the ID and user-list columns are
     * selected, which is all the get and update by module name use.
     */
    private SelectQuery getModuleCriteriaQuery(final String moduleName) throws Exception {
        SelectQuery selectQuery = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("PushNotificationDetails"));
            selectQuery.addSelectColumn(Column.getColumn("PushNotificationDetails", "PUSH_NOTIFICATION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PushNotificationDetails", "PUSH_NOTIFICATION_USERS"));
            final Criteria moduleCriteria = new Criteria(Column.getColumn("PushNotificationDetails", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
            selectQuery.setCriteria(moduleCriteria);
        }
        catch (final Exception e) {
            this.logger.log(Level.WARNING, "Exception in getModuleCriteriaQuery", e);
            throw e;
        }
        return selectQuery;
    }

    /**
     * Returns the stored comma-separated list unparsed, for example "3,5". It gives "" when no row
     * has this ID or its user column is null.
     */
    public String getPushNotifyUsersByNotificationId(final Long pushNotificationId) throws Exception {
        String pushNotifyUsers = "";
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PushNotificationDetails"));
            selectQuery.addSelectColumn(Column.getColumn("PushNotificationDetails", "PUSH_NOTIFICATION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PushNotificationDetails", "PUSH_NOTIFICATION_USERS"));
            final Criteria idCriteria = new Criteria(Column.getColumn("PushNotificationDetails", "PUSH_NOTIFICATION_ID"), pushNotificationId, QueryConstants.EQUAL);
            selectQuery.setCriteria(idCriteria);
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                final Row row = dataObject.getRow("PushNotificationDetails");
                if (row.get("PUSH_NOTIFICATION_USERS") != null) {
                    pushNotifyUsers = (String)row.get("PUSH_NOTIFICATION_USERS");
                }
            }
        }
        catch (final Exception e) {
            this.logger.log(Level.WARNING, "Exception in getPushNotifyUsersByNotificationId", e);
            throw e;
        }
        return pushNotifyUsers;
    }

 
    public boolean isPushNotificationEnabled() {
		String isPushNotificationEnabled = ProductUrlLoader.getInstance().getValue("enable_push_notification");
		// Only the value "true", in any letter case, enables push notifications. A missing key or
		// any other value gives false.
		if (isPushNotificationEnabled != null && isPushNotificationEnabled.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}



}
