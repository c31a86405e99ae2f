/*
 * Builds user-profile objects and paged user listings from login records in the database. Three
 * lookups (by login id, by user and domain name, and by an SDP-managed login id) each fetch a
 * login data object and pass it to constructDCUserObject. That method reads the login, role,
 * scope, contact and account rows and derives the auth type, grouped permissions, formats and
 * password-change state. constructDCUserForSystemUser builds a lighter user from its own query and
 * leaves contact data and scope blank. getAllUsersForCustomers validates the paging arguments and
 * turns them into a start row, then calls getUsersListForCustomers, which queries logins filtered
 * by customer and by the caller's role and runs one extra contact query and one file check per
 * user.
 */
package com.me.dc.uac.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.DMWebClientCommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Holds no instance fields; the only state is the static logger shared by all instances.
 */
public class DCCoreUserService {

	private static Logger logger = Logger
			.getLogger(DCCoreUserService.class.getName());

	/**
	 * Returns a new instance on each call; because there are no fields, separate instances behave
	 * identically.
	 */
	public static DCCoreUserService getInstance() {

		return new DCCoreUserService();
	}

	/**
	 * get the login information based on the login_id
	 * construct the user object from  login information
	 * 
	 * @param Long loginID
	 * @return DCUser object
	 * 
	 */
	public DCUser getLoginDataForUser(Long loginID) {

		Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"),
				loginID, QueryConstants.EQUAL);

		// Whatever data object comes back is passed on unchecked; a null or empty result makes
		// constructDCUserObject return null.
		DataObject loginDO = DCCoreUserHandler.getLoginDO(criteria);
		return constructDCUserObject(loginDO);
	}

	/**
	 * get the login information from user_name and domain_name
	 * construct the user object from login information
	 * 
	 * @param String userName
	 * @param String domainName
	 * @return DCUser object
	 * 
	 */
	public DCUser getLoginDataForUser(String userName, String domainName) {
		DataObject loginDO = DCCoreUserHandler
				.getLoginDO(userName, domainName);

		return constructDCUserObject(loginDO);
	}
	
	/**
	 * Goes through the same builder as the other lookups, so a missing SDP login yields null
	 * rather than an exception.
	 */
	public DCUser getLoginDataForSdpUser(Long loginId){
		DataObject loginDO = DMUserHandler.getSdpManagedLoginDO(loginId);		
		return constructDCUserObject(loginDO);
	}

    /**
     * Returns null when loginDO is null or empty, or when a DataAccessException is thrown while
     * building; only that exception type is caught, so any other exception leaves the method.
     */
    public DCUser constructDCUserObject(DataObject loginDO) {
        DCUser dcUser = null;
        // Build the user only when login information exists in the database
        if (loginDO != null && !loginDO.isEmpty()) {
            dcUser = new DCUser();
            try {
                // getRow returns the first AaaLogin row of the object, and the rest of the build
                // reads its values.
                Row loginRow = loginDO.getRow("AaaLogin");
                String userName = (String) loginRow.get("NAME");
                String domainName = (String) loginRow.get("DOMAINNAME");
                String displayName;
                // In SAS mode the display name is taken from the current request's user rather
                // than from the loaded row; if that lookup throws, the login name is used instead.
                try {
                    displayName = CustomerInfoUtil.isSAS()
                            ? ApiFactoryProvider.getUtilAccessAPI().getUserNameForCurrentUser() : userName;
                } catch (Exception loginEx) {
                    displayName = userName;
                }

                dcUser.setUserID((Long) loginRow.get("USER_ID"));
                Long loginID = (Long) loginRow.get("LOGIN_ID");
                dcUser.setLoginID(loginID);
                dcUser.setName(userName);
                dcUser.setDisplayName(displayName);

                // The role row is optional; when it is absent, the role name is simply not set.
                Row umRoleRow = loginDO.getRow("UMRole");

                if (umRoleRow != null) {
                    dcUser.setRoleName((String) umRoleRow.get("UM_ROLE_NAME"));
                }

                // When no DCLoginExtn row exists, scope defaults to 0.
                Row loginExtnRow = loginDO.getRow("DCLoginExtn");
                if (loginExtnRow != null) {
                    dcUser.setScope((Long) loginExtnRow.get("SCOPE"));
                } else {
                    dcUser.setScope(0L);
                }

                // MDM scope is read only outside SAS mode, and only when an AaaLoginExtn row
                // exists for this login; otherwise it stays 0 and is widened to long below.
                Integer mdmScope = 0;
                if (!CustomerInfoUtil.isSAS()) {
                    DataObject aaaLoginExtnDO = DataAccess.get("AaaLoginExtn", new Criteria(Column
                            .getColumn("AaaLoginExtn", "LOGIN_ID"),
                            loginID, QueryConstants.EQUAL));
                    if (!aaaLoginExtnDO.isEmpty()) {
                        mdmScope = (Integer) aaaLoginExtnDO.getFirstValue("AaaLoginExtn", "MDM_SCOPE");
                    }
                }
                dcUser.setMdmScope((long) mdmScope.intValue());

                // Auth type setting based upon the domain name.
                boolean isLocalAuth = (domainName == null) ? true
                        : (domainName.isEmpty() || domainName.equalsIgnoreCase("-"));
                // Example: a DOMAINNAME of "-", "" or null gives local auth with a null domain;
                // "CORP" gives AD auth with domain "CORP".
                dcUser.setDomainName(isLocalAuth ? null : domainName);
                dcUser.setAuthType(isLocalAuth ? "Local Authentication" : "AD Authentication");
                dcUser.setLocalAuth(isLocalAuth);

                // When no contact row exists, email and phone are set to empty strings, never to
                // null.
                Row contactInfoRow = loginDO.getRow("AaaContactInfo");

                if (contactInfoRow != null) {
                    dcUser.setEmail((String) contactInfoRow.get("EMAILID"));
                    dcUser.setPhoneNumber((String) contactInfoRow.get("MOBILE"));
                } else {
                    dcUser.setEmail("");
                    dcUser.setPhoneNumber("");
                }

                // Maps each of "read", "write", "admin" and "general" to a list of role names;
                // this is a raw map, so the lists are untyped once stored.
                HashMap permissionMap = new HashMap<>();
                //Getting Authorized Roles and adding it
                Row accRow = loginDO.getRow("AaaAccount");
                // Reads the account id from the AaaAccount row so that authorized roles can be
                // looked up by account rather than by login.
                Long accId = (Long) accRow.get("ACCOUNT_ID");
                Map<String, Long> authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(accId);

                List<String> readPriv = new ArrayList<>();
                List<String> writePriv = new ArrayList<>();
                List<String> adminPriv = new ArrayList<>();
                List<String> generalPriv = new ArrayList<>();

                Set<Map.Entry<String, Long>> authorizedRolesSet = authorizedRoleMap.entrySet();

                // Each role goes into exactly one list, matched by case-sensitive suffix and
                // tested in order: "X_Read" goes to read, "X_Write" to write, "X_Admin" to admin,
                // and anything else, such as "X_read", goes to general.
                for (Entry<String, Long> roleEntry : authorizedRolesSet) {
                    String roleName = roleEntry.getKey();
                    if (roleName.endsWith("Read")) {
                        readPriv.add(roleName);
                    } else if (roleName.endsWith("Write")) {
                        writePriv.add(roleName);
                    } else if (roleName.endsWith("Admin")) {
                        adminPriv.add(roleName);
                    } else {
                        generalPriv.add(roleName);
                    }

                }

                // All four keys are always present, even when their lists are empty.
                permissionMap.put("read", readPriv);
                permissionMap.put("write", writePriv);
                permissionMap.put("admin", adminPriv);
                permissionMap.put("general", generalPriv);

                dcUser.setRoles(permissionMap);
                // The format lookups use the user id set earlier, so setUserID must run before
                // these calls.
                dcUser.setTimeFormat(SyMUtil.getUserTimeFormat(dcUser.getUserID()));
                dcUser.setDateFormat(SyMUtil.getUserDateTimeFormat(dcUser.getUserID(), "DATEFORMAT"));
                dcUser.setUserLocale(SyMUtil.getUserLocale());
                dcUser.setUserTimeZone(SyMUtil.getUserTimeZone());
                // "isRequired" is always present; "actionType" is added only when a change is
                // required, with the value "policyReset" if the password policy changed and
                // "defaultReset" otherwise.
                Map<String, Object> passwordChange = new HashMap<>();
                passwordChange.put("isRequired", DCApiFactoryProvider.getUserAccountManagementAPI().isPasswordChangeRequired());
                if (DCApiFactoryProvider.getUserAccountManagementAPI().isPasswordChangeRequired()) {
                    String remarks = "defaultReset";
                    if (DCApiFactoryProvider.getUserAccountManagementAPI().isPasswordPolicyChanged()) {
                        remarks = "policyReset";
                    }
                    passwordChange.put("actionType", remarks);

                }
                dcUser.setPasswordChange(passwordChange);
                // The first-login flag is looked up by user id, like the formats above.
                dcUser.setFirstLogin(ApiFactoryProvider.getUtilAccessAPI().isFirstLogin(dcUser.getUserID()));
                // The SDP flag is set only outside SAS mode, and is true when a DCAaaLogin row
                // exists for this login; in SAS mode the setter is never called.
                if (!CustomerInfoUtil.isSAS()) {
                    Criteria criteria = new Criteria(Column.getColumn("DCAaaLogin", "LOGIN_ID"), loginRow.get("LOGIN_ID"), QueryConstants.EQUAL);
                    DataObject dataObject = SyMUtil.getPersistence().get("DCAaaLogin", criteria);
                    boolean isSDPUser = (dataObject != null && !dataObject.isEmpty());
                    dcUser.setSdpUser(isSDPUser);
                }
            } catch (DataAccessException ex) {
                // Discards the partly filled user, so callers see null for a data access failure
                // and not an incomplete object.
                dcUser = null;
                logger.log(Level.SEVERE, "Exception in getting the login data for user.", ex);
            }
        }
        return dcUser;
    }

	/**
	 * construct User Object for the given loginID
	 * @param loginID
	 * @return DCUser
	 * @throws DataAccessException
	 */
	public DCUser constructDCUserForSystemUser(Long loginID) throws DataAccessException {

        // Unlike constructDCUserObject, this method loads its own data, and a DataAccessException
        // from that query reaches the caller instead of producing null.
        DCUser dcUser = null;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
        // The left join keeps a login in the result even when it has no APIKeyDetails row.
        selectQuery.addJoin(new Join("AaaLogin", "APIKeyDetails", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        selectQuery.addSelectColumn(Column.getColumn("APIKeyDetails", "*"));

        Criteria loginCriteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"),
                loginID, QueryConstants.EQUAL);
        selectQuery.setCriteria(loginCriteria);

        // The query filters on a single LOGIN_ID, so at most the rows for that one login are
        // loaded.
        DataObject loginDO = DataAccess.get(selectQuery);

        // Build the user only when login information exists in the database
        if (loginDO != null && !loginDO.isEmpty()) {
            dcUser = new DCUser();
            try {

                Row loginRow = loginDO.getRow("AaaLogin");
                String userName = (String) loginRow.get("NAME");
                String domainName = (String) loginRow.get("DOMAINNAME");
                String displayName;
                try {
                    displayName = CustomerInfoUtil.isSAS() ? ApiFactoryProvider.getUtilAccessAPI().getUserNameForCurrentUser() : userName;
                } catch (Exception loginEx) {
                    displayName = userName;
                }
                
                dcUser.setUserID((Long) loginRow.get("USER_ID"));
                dcUser.setLoginID((Long) loginRow.get("LOGIN_ID"));
                dcUser.setName(userName);
                dcUser.setDisplayName(displayName);
                // Scope is fixed at 0, and no role, permissions or MDM scope are set for this kind
                // of user.
                dcUser.setScope(0L);

                // Auth type setting based upon the domain name.
                boolean isLocalAuth = (domainName == null) ? true
                        : (domainName.isEmpty() || domainName.equalsIgnoreCase("-"));
                dcUser.setDomainName(isLocalAuth ? null : domainName);
                dcUser.setAuthType(isLocalAuth ? "Local Authentication" : "AD Authentication");
                dcUser.setLocalAuth(isLocalAuth);
                // Email and phone are always blank here, because no contact row is queried.
                dcUser.setEmail("");
                dcUser.setPhoneNumber("");
                dcUser.setTimeFormat(SyMUtil.getUserTimeFormat(dcUser.getUserID()));
                dcUser.setDateFormat(SyMUtil.getUserDateTimeFormat(dcUser.getUserID(), "DATEFORMAT"));
                dcUser.setUserLocale(SyMUtil.getUserLocale());
                dcUser.setUserTimeZone(SyMUtil.getUserTimeZone());
                // Only the boolean flag is set, not the passwordChange map with an action type
                // that constructDCUserObject builds.
                dcUser.setIsPasswordChangeRequired(DCApiFactoryProvider.getUserAccountManagementAPI().isPasswordChangeRequired());
                // The SDP check works the same way as in constructDCUserObject and is likewise
                // skipped in SAS mode.
                if (!CustomerInfoUtil.isSAS()) {
                    Criteria criteria = new Criteria(Column.getColumn("DCAaaLogin", "LOGIN_ID"), loginRow.get("LOGIN_ID"), QueryConstants.EQUAL);
                    DataObject dataObject = SyMUtil.getPersistence().get("DCAaaLogin", criteria);
                    boolean isSDPUser = (dataObject != null && !dataObject.isEmpty());
                    dcUser.setSdpUser(isSDPUser);
                }
            } catch (DataAccessException ex) {
                dcUser = null;
                logger.log(Level.SEVERE, "Exception in getting the login data for user.", ex);
            }
        }
        return dcUser;
    }

	/**
	 * get all the users for a customer based on the pageSize and pageNumber
	 * 
	 * @param Long customerID
	 * @param Integer pageNumber	
	 * @param Integer pageSize
	 * @return allUsersMap contains the users count and the users list for a customer
	 * 
	 */
	public Map getAllUsersForCustomers(HttpServletRequest httpServletRequest,
			Long loginId, Long customerID, Integer pageNumber, Integer pageSize) {

		// The result holds "usersCount" for the total and "users" for the current page.
		Map allUsersMap = new HashMap();
		try {
			// total count of users having a login
			int activeUsersCount = DMUserHandler.getUsersCountWithLogin();

			// When there are no users, the method returns null rather than an empty map.
			if (activeUsersCount == 0) {

				return null;
			}
			// After this block, pageNumber is a 1-based start row for the range and no longer a
			// page index. Example with 50 users and a page size of 10: a pageNumber of 0 gives
			// start row 1, 2 gives start row 21, and 6 gives 60 rows, which is more than 50, so
			// the start row resets to 1. A page size of 100 is clamped to 50, with start row 1.
			if (pageSize > activeUsersCount) {

				pageSize = activeUsersCount;
				pageNumber = 1;
			} else {

				// A null pageNumber or pageSize fails when unboxed here or above, and the catch
				// below turns that into a 500 response.
				int records = pageNumber * pageSize;

				if (records > activeUsersCount) {

					pageNumber = 1;

				} else {
					pageNumber = (pageNumber * pageSize) + 1;

				}
			}
			// fetch all the users list for customer
			List usersList = getUsersListForCustomers(httpServletRequest,
					loginId, customerID, pageNumber, pageSize);

			// usersCount is the total number of users with a login, not the size of the returned
			// page.
			allUsersMap.put("usersCount", activeUsersCount);
			allUsersMap.put("users", usersList);

			return allUsersMap;
		} catch (Exception exp) {
			// Every exception, including the DCAPIException thrown by the list method, becomes a
			// 500 response that carries the exception's message.
			logger.log(Level.WARNING,"Exception while getting the list of users for a customer ",exp);
			throw new WebApplicationException(
					DCAPIResponse
							.dcErrorResponse(
									Response.Status.INTERNAL_SERVER_ERROR,
									DCAPIErrorCodes.INTERNAL_ERROR,
									exp.getMessage(), new String[] {}));
		}

	}

    public List getUsersListForCustomers(HttpServletRequest httpServletRequest,
            Long loginId, Long customerID, Integer pageNumber, Integer pageSize)
            throws DCAPIException {

        List dcUsersList = new ArrayList();
        // A caller that holds "Common_Write" counts as an admin and may see all users; anyone else
        // sees only their own login.
        boolean isAdmin = DMUserHandler.isUserInRole(loginId, "Common_Write");
        try {
            //SelectQuery to get all users and their corresponding customer id 
            SelectQuery usersSelectQuery = new SelectQueryImpl(new Table("AaaLogin"));
            // The left join on USER_ID = DC_USER_ID keeps users that have no customer mapping, but
            // the customer filter below drops those users whenever it is applied.
            Join customerMapping = new Join("AaaLogin", "LoginUserCustomerMapping",
                    new String[] { "USER_ID" }, new String[] { "DC_USER_ID" }, Join.LEFT_JOIN);
            usersSelectQuery.addJoin(customerMapping);
            SortColumn sortColumn = new SortColumn(Column.getColumn("AaaLogin", "NAME"), true);
            usersSelectQuery.addSortColumn(sortColumn);
            // The returned query may already carry an active-user criteria, and the customer
            // filter is ANDed with it below.
            usersSelectQuery
                    = ApiFactoryProvider.getAuthUtilAccessAPI().getActiveUsersCriteria(usersSelectQuery);

            // The customer filter applies in MSP mode, or when the requested customer is not the
            // default customer; a request for the default customer outside MSP mode lists users of
            // every mapping.
            if (CustomerInfoUtil.getInstance().isMSP()
                    || customerID.longValue() != CustomerInfoUtil.getInstance().getDefaultCustomer().longValue()) {

                Criteria customerCriteria = new Criteria(Column.getColumn(
                        "LoginUserCustomerMapping", "CUSTOMER_ID"), customerID,
                        QueryConstants.EQUAL);
                Criteria activeUserCriteria = usersSelectQuery.getCriteria();
                if (activeUserCriteria != null) {
                    customerCriteria = customerCriteria.and(activeUserCriteria);
                }
                usersSelectQuery.setCriteria(customerCriteria);
            }
            // setCriteria replaces the whole criteria rather than adding to it, so for a non-admin
            // the query matches only on the caller's LOGIN_ID.
            if (!isAdmin && loginId != null) {
                Criteria techCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                usersSelectQuery.setCriteria(techCriteria);
            }
            // The mapping columns are selected so that the joined LoginUserCustomerMapping rows
            // are fetched together with each login.
            usersSelectQuery.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
            usersSelectQuery.addSelectColumn(new Column("AaaLogin", "NAME"));
            usersSelectQuery.addSelectColumn(new Column("AaaLogin", "DOMAINNAME"));
            usersSelectQuery.addSelectColumn(new Column("LoginUserCustomerMapping", "CUSTOMER_ID"));
            usersSelectQuery.addSelectColumn(new Column("LoginUserCustomerMapping", "DC_USER_ID"));

            //applying limits of pagination to SelectQuery
            usersSelectQuery.setRange(new Range(pageNumber, pageSize));

            // The full SQL text is logged at INFO level on each call.
            logger.log(Level.INFO, "UsersQuery " + RelationalAPI.getInstance().getSelectSQL(usersSelectQuery));
            //get the DataObject containing all the users of a customer
            DataObject usersDO = SyMUtil.getPersistence().get(usersSelectQuery);

            if (usersDO != null && !usersDO.isEmpty()) {

                //get all the rows of AaaLogin table from usersDO 
                Iterator iterator = usersDO.getRows("AaaLogin");

                Row usersRow;

                while (iterator.hasNext()) {
                    usersRow = (Row) iterator.next();
                    Long loginID = (Long) usersRow.get("LOGIN_ID");
                    // The user id is looked up again through the handler, which adds one call for
                    // each listed user.
                    Long userID = DMUserHandler.getUserID(loginID);

                    //selectQuery to get phone number of a user found by his user ID
                    SelectQuery selectQuery = new SelectQueryImpl(
                            Table.getTable("AaaContactInfo"));

                    Join contactInfoJoin = new Join("AaaContactInfo",
                            "AaaUserContactInfo",
                            new String[] { "CONTACTINFO_ID" },
                            new String[] { "CONTACTINFO_ID" },
                            Join.INNER_JOIN);

                    Criteria contactUserIDCrit = new Criteria(
                            Column.getColumn("AaaUserContactInfo", "USER_ID"),
                            userID, QueryConstants.EQUAL);

                    selectQuery.addJoin(contactInfoJoin);
                    selectQuery.setCriteria(contactUserIDCrit);

                    selectQuery.addSelectColumn(Column.getColumn(
                            "AaaUserContactInfo", "USER_ID"));
                    selectQuery.addSelectColumn(Column.getColumn(
                            "AaaUserContactInfo", "CONTACTINFO_ID"));

                    selectQuery.addSelectColumn(Column.getColumn(
                            "AaaContactInfo", "CONTACTINFO_ID"));
                    selectQuery.addSelectColumn(Column.getColumn(
                            "AaaContactInfo", "LANDLINE"));

                    DataObject contactInfoDO = SyMUtil.getPersistence().get(selectQuery);
                    String phoneNumber = "";

                    if(!contactInfoDO.isEmpty()) {
                        phoneNumber = (String) contactInfoDO.getFirstRow("AaaContactInfo").get("LANDLINE");
                    } 
                    // The default thumbnail URL is replaced when a file named by the login id
                    // exists under images/user_profile in the webapp directory; the file path is
                    // checked on disk, while the returned value is a URL path.
                    String imagePath = "/images/user-thumbnail.png";
                    File imageFile = new File(DMWebClientCommonUtil.getWebappsContextPath(httpServletRequest) + 
                            File.separator + "images" + File.separator + "user_profile" + File.separator + loginID+".png");
                    if(imageFile.exists()){
                        imagePath = "/images/user_profile/"+loginID+".png";
                    }
                    Map userMap = new HashMap();
                    userMap.put("userID", userID);
                    userMap.put("loginID", loginID);
                    // A null LANDLINE is reported as "", but "countryCode" is added only when the
                    // value is non-null, so that key is missing for such users.
                    userMap.put("phoneNo", phoneNumber == null ? "" : phoneNumber);

                    if(phoneNumber != null) {
                        userMap.put("countryCode", "");
                    } 

                    // The domain name is returned as stored, so "-" is not mapped to null as it is
                    // in DCUser.
                    userMap.put("domainName", usersRow.get("DOMAINNAME"));
                    userMap.put("userName", usersRow.get("NAME"));
                    userMap.put("userImage",imagePath);
                    //add userMap to the list
                    dcUsersList.add(userMap);
                }
            }
            return dcUsersList;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured while getting the list of users ", e);
            // Any failure, including one from the per-user queries, is wrapped with the
            // internal-error code, and the original message is passed as a message argument.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error_occured", new String[]{e.getMessage()});
        }
    }
	

}
