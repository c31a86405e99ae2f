/*
 * Works out, for one AD user sync run, which users to add, modify, remove or skip, by comparing
 * members of selected AD security groups with the product's existing login accounts; it also
 * offers helpers for the AD group to login mapping table. getUserChanges drives a fixed pipeline:
 * group GUIDs become resource IDs, group members are fetched, users found in more than one group
 * are set aside, members are split by whether an email value exists, current logins are loaded,
 * and segregateUsers builds the Operation result. The steps share one Map keyed by the integer
 * constants below, each step reading entries that earlier steps put there.
 */
package com.me.dc.uac.core.aduserprovision.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.uac.core.aduserprovision.BiDirectionalMap;
import com.me.dc.uac.core.aduserprovision.model.ADUser;
import com.me.devicemanagement.framework.server.alerts.AlertConstants;
import com.me.devicemanagement.framework.server.alerts.AlertsUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.aduserprovision.Operation;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSyncSettings;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.dc.uac.api.v1.service.DCCoreUserService;
import com.me.ems.framework.uac.factory.UserActionFactoryProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSecGroupUserUtil {
	public static final Logger LOGGER = Logger.getLogger("UserManagementLogger");
	public static final String CLASS_NAME = "ADSecGroupUserUtil";
	/**
	 * Keys into the shared result map that getUserChanges passes through its helpers; an entry may
	 * be absent when a step returns early, so readers check for it before use.
	 */
	public static final Integer VALID_CG_WITH_USERS = 0; // consist of Map<ResourceId as Long, UserID Set<Long>>
	public static final Integer GUID_WITH_USER_OBJ = 1; // consist of Map<Guid as String, ADUser>
	public static final Integer CONFLICT_USERS_WITH_CG = 2; // consist of Map<UserID as Long, CG Set<Long>>
	public static final Integer EMAIL_ID_NOT_FOUND = 3; // consist of Set<ADUser>
	public static final Integer MANUAL_ADDED = 4;
	public static final Integer LICENSE_LIMIT_EXCEEDED = 5; // consist of Set<ADUser>
	public static final Integer AAA_LOGIN_USER_DETAILS = 6; // consist of Map<LoginID as Long, ADUser>

	/**
	 * Order matters: conflicts must be removed before the email step, because
	 * removeInvalidEmailIdUsers maps each user to a single group and would otherwise keep only the
	 * last group seen for a shared user. loadAaaLoginUserDetails does not depend on the earlier
	 * steps. Exceptions from any query propagate to the caller.
	 */
	public static Operation<ADUser> getUserChanges(ADUserSyncSettings adUserSyncSettings, Set<String> guids, Long dmDomainID) throws Exception {
		BiDirectionalMap<Long, String> resIdForGUID = getResIdForGUID(guids);
		Map<Integer, Object> userChangesResult = new HashMap<>();
		userChangesResult.put(VALID_CG_WITH_USERS, ADGroupTreeUtil.getGroupMembers(resIdForGUID.keySet(), adUserSyncSettings,
				dmDomainID));
		// uniqueness of users across groups
		removeConflictedUsers(userChangesResult);
		// filtering invalid mail IDs
		removeInvalidEmailIdUsers(userChangesResult, resIdForGUID);
		loadAaaLoginUserDetails(userChangesResult, guids, dmDomainID);
		return segregateUsers(userChangesResult, adUserSyncSettings);
	}

	/**
	 * Builds a two-way map between each security group's RESOURCE_ID and its GUID, so later steps
	 * can go from a member's group resource ID back to the group GUID. GUIDs with no DirResRel row
	 * are simply absent from the result.
	 */
	private static BiDirectionalMap<Long, String> getResIdForGUID(Set<String> adSecurityGroupsGUIDs) throws DataAccessException {
		String functionName = "getResIdForGUID";
		BiDirectionalMap<Long, String> secGroupResIdAndGuidMap = new BiDirectionalMap<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirResRel"));
		Criteria criteria = new Criteria(Column.getColumn("DirResRel", "GUID"),
				adSecurityGroupsGUIDs.toArray(), 8); // SecGroup GUID
		selectQuery.setCriteria(criteria);

		selectQuery.addSelectColumn(new Column("DirResRel", "OBJ_ID"));
		selectQuery.addSelectColumn(new Column("DirResRel", "RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("DirResRel", "GUID"));

		DataObject adSecGroupsDO = SyMUtil.getPersistenceLite().get(selectQuery);
		if (!SyMUtil.dataObjectHasValues(adSecGroupsDO)) {
			LOGGER.log(Level.WARNING, "{0}.{1} empty adSecGroupDo from DIRRESREL table for provided guids.",
					new Object[]{CLASS_NAME, functionName});
			// An empty map is returned rather than null, so getUserChanges still runs with no
			// groups and finds no members.
			return secGroupResIdAndGuidMap;
		}
		Iterator it = adSecGroupsDO.getRows("DirResRel");
		while (it.hasNext()) {
			Row dirresrelRow = (Row) it.next();
			secGroupResIdAndGuidMap.put((Long) dirresrelRow.get("RESOURCE_ID"), (String) dirresrelRow.get("GUID"));
		}
		return secGroupResIdAndGuidMap;
	}

	/**
	 * Loads every login account in the relevant domains, with its email, added type and, where
	 * mapped, its AD group GUID and object GUID, into the AAA_LOGIN_USER_DETAILS entry keyed by
	 * login ID. The joins to the mapping, group and domain tables use a different join type from
	 * the contact and detail joins, so logins without a group mapping are still expected to appear
	 * with null GUIDs.
	 */
	private static void loadAaaLoginUserDetails(Map<Integer, Object> userChangesResult, Set<String> guids,
			Long dmDomainID) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
		selectQuery.addJoin(new Join("AaaLogin", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
		selectQuery.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
		selectQuery.addJoin(new Join("AaaLogin", "AaaUserDetails", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
		selectQuery.addJoin(new Join("AaaLogin", "ADGroupUserMapping", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
		selectQuery.addJoin(new Join("ADGroupUserMapping", "ADSecurityGroup", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
		selectQuery.addJoin(new Join("ADSecurityGroup", "DMDomain", new String[]{"DOMAIN_NAME"}, new String[]{"NAME"}, 1));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
		selectQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUserDetails", "ADDED_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("ADSecurityGroup", "GUID", "GROUP_GUID"));
		selectQuery.addSelectColumn(Column.getColumn("ADGroupUserMapping", "GUID", "OBJ_GUID"));

		// fetch users by domain id
		if (dmDomainID != null) {
			selectQuery.setCriteria(new Criteria(Column.getColumn("DMDomain", "DOMAIN_ID"), dmDomainID, 0));
		} else {
			// With no domain ID given, the domains are taken from the DirResRel rows of the
			// selected group GUIDs, so logins from every domain those groups live in are loaded.
			Criteria criteria = new Criteria(Column.getColumn("DirResRel", "GUID"), guids.toArray(), 8);
			List domainIDList = DBUtil.getDistinctColumnValue("DirResRel", "DM_DOMAIN_ID", criteria);
			selectQuery.setCriteria(new Criteria(Column.getColumn("DMDomain", "DOMAIN_ID"), domainIDList.toArray(), 8));
		}

		DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
		Map<Long, ADUser> loginUserDetails = new HashMap<>();
		while (dmDataSetWrapper.next()) {
			Long loginId = (Long) dmDataSetWrapper.getValue("LOGIN_ID");
			String groupGUID = (String) dmDataSetWrapper.getValue("GROUP_GUID");
			String objGUID = (String) dmDataSetWrapper.getValue("OBJ_GUID");
			// Missing group or object GUIDs become "--"; segregateUsers relies on that marker to
			// tell local logins from AD-mapped ones, so the two must stay in step.
			ADUser adUser = new ADUser().setLoginId(loginId)
					.setUserId((Long) dmDataSetWrapper.getValue("USER_ID"))
					.setAddedType((Integer) dmDataSetWrapper.getValue("ADDED_TYPE"))
					.setName((String) dmDataSetWrapper.getValue("NAME"))
					.setDomain((String) dmDataSetWrapper.getValue("DOMAINNAME"))
					.setEmailId((String) dmDataSetWrapper.getValue("EMAILID"))
					.setGroupGUID(groupGUID == null ? "--" : groupGUID)
					.setObjGUID(objGUID == null ? "--" : objGUID);
			// Keyed by login ID, so if a login has several mapping rows only the last row read is
			// kept.
			loginUserDetails.put(loginId, adUser);
		}
		userChangesResult.put(AAA_LOGIN_USER_DETAILS, loginUserDetails);
	}

	/**
	 * Inverts the group-to-members map into member-to-groups, keeps as valid only users that
	 * appear in exactly one group, and leaves the rest as conflicts. Example: group A {u1,u2} and
	 * group B {u2} invert to u1→{A}, u2→{A,B}; u1 goes back to valid A→{u1}, u2 stays in
	 * CONFLICT_USERS_WITH_CG with {A,B}, and B vanishes from the valid map because it has no
	 * member left.
	 */
	private static void removeConflictedUsers(Map<Integer, Object> userChangesResult) {
		// removing conflict users from validCgWithusers, adding to inValidUsersWithCg
		Map<Long, Set<Long>> inValidUsersWithCgSet = new HashMap<>(); // Map<UserID, ResourceId Set<Long>>
		Map<Long, Set<Long>> validCgWithUsersSet = new HashMap<>();  // Map<ResourceId, UserID Set<Long>>

		// re-grouping users Vs CG cause there can be user conflict in different CG
		Map<Long, Set<Long>> validUsersMap = (Map<Long, Set<Long>>) userChangesResult.get(VALID_CG_WITH_USERS);
		for(Map.Entry<Long, Set<Long>> entry : validUsersMap.entrySet()){
			for(Long userId : entry.getValue()){
				if(inValidUsersWithCgSet.containsKey(userId)){
					inValidUsersWithCgSet.get(userId).add(entry.getKey());
				}else{
					inValidUsersWithCgSet.put(userId, new HashSet<>(Arrays.asList(entry.getKey())));
				}
			}
		}

		// removing user with single occurrence
		Set<Long> duplicateUserIdsInCgKeysSet = new HashSet<>(inValidUsersWithCgSet.keySet());
		for(Long userId : duplicateUserIdsInCgKeysSet){
			if(inValidUsersWithCgSet.get(userId).size() == 1){
				for(Long cgId : inValidUsersWithCgSet.get(userId)){
					if(validCgWithUsersSet.containsKey(cgId)){
						validCgWithUsersSet.get(cgId).add(userId);
					}else{
						validCgWithUsersSet.put(cgId, new HashSet<>(Arrays.asList(userId)));
					}
				}
				inValidUsersWithCgSet.remove(userId);
			}
		}
		userChangesResult.put(CONFLICT_USERS_WITH_CG, inValidUsersWithCgSet);
		userChangesResult.put(VALID_CG_WITH_USERS, validCgWithUsersSet);
	}

	/**
	 * Splits valid members into those with a directory string value found under the first
	 * attribute ID, which becomes the email ID, and the rest, which are looked up again under a
	 * second attribute ID to report them. resIds maps each member resource ID to its group
	 * resource ID; after conflict removal each member belongs to one group, so the mapping is
	 * unambiguous.
	 */
	private static void removeInvalidEmailIdUsers(Map<Integer, Object> userChangesResult, BiDirectionalMap<Long, String> resIdGuidMap) throws Exception {
		Map<Long, Set<Long>> validUsersMap = (Map<Long, Set<Long>>) userChangesResult.get(VALID_CG_WITH_USERS);

		Map<Long, Long> resIds = new HashMap<>();
		for(Map.Entry<Long, Set<Long>> entry : validUsersMap.entrySet()){
			for(Long aLong : entry.getValue()){
				resIds.put(aLong, entry.getKey());
			}
		}
		// With no valid members, neither GUID_WITH_USER_OBJ nor EMAIL_ID_NOT_FOUND is put;
		// segregateUsers treats both as empty.
		if (resIds.isEmpty()) {
			return;
		}

		// Validating & fetching ObjGUID with emailID to be inserted
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		selectQuery.addJoin(new Join("Resource", "DirResRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		selectQuery.addJoin(new Join("Resource", "DirObjRegStrVal", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

		Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resIds.keySet().toArray(), 8);
		criteria = criteria.and(new Criteria(Column.getColumn("DirObjRegStrVal", "ATTR_ID"),
				Long.valueOf(106L), 0));
		selectQuery.setCriteria(criteria);

		selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("DirResRel", "GUID"));
		selectQuery.addSelectColumn(Column.getColumn("DirObjRegStrVal", "VALUE"));

		DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
		Map<String, ADUser> adGroupUsersDetailsMap = new HashMap<>();
		while (dmDataSetWrapper.next()) {
			Long resourceId = (Long) dmDataSetWrapper.getValue("RESOURCE_ID");
			// The group GUID comes from the member's group resource ID via the two-way map built
			// by getResIdForGUID.
			ADUser adUser = new ADUser().setResourceId(resourceId)
					.setGroupGUID(resIdGuidMap.getValue(resIds.get(resourceId)))
					.setObjGUID((String) dmDataSetWrapper.getValue("GUID"))
					.setName((String) dmDataSetWrapper.getValue("NAME"))
					.setDomain((String) dmDataSetWrapper.getValue("DOMAIN_NETBIOS_NAME"))
					.setEmailId((String) dmDataSetWrapper.getValue("VALUE"));
			// Keyed by the member's own object GUID, the same key segregateUsers uses for mapped
			// logins.
			adGroupUsersDetailsMap.put((String) dmDataSetWrapper.getValue("GUID"), adUser);
			// Removing matched members leaves in resIds only those with no row under the first
			// attribute, which drives the second query below.
			resIds.remove(resourceId);
		}
		userChangesResult.put(GUID_WITH_USER_OBJ, adGroupUsersDetailsMap);

		// Fetch user details with no emailID
		Set<ADUser> usersWithNoEmail = new HashSet<>(resIds.size());
		if (resIds.size() > 0) {
			selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addJoin(new Join("Resource", "DirObjRegStrVal", new String[]{"RESOURCE_ID"},
					new String[]{"RESOURCE_ID"}, 2));
			criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),
					resIds.keySet().toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("DirObjRegStrVal", "ATTR_ID"),
					Long.valueOf(104L), 0));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("DirObjRegStrVal", "VALUE"));

			dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			while (dmDataSetWrapper.next()) {
				// Only the name, taken from the second attribute's value, and the domain are
				// filled, which is enough for reporting these users as skipped.
				usersWithNoEmail.add(new ADUser()
						.setName((String) dmDataSetWrapper.getValue("VALUE"))
						.setDomain((String) dmDataSetWrapper.getValue("DOMAIN_NETBIOS_NAME")));
			}
			// Put only when some members lacked the first attribute, so readers use getOrDefault
			// and check for null.
			userChangesResult.put(EMAIL_ID_NOT_FOUND, usersWithNoEmail);
		}
	}

	// Compare ADUsers with AaaUserDetails and segregate it...
	private static Operation<ADUser> segregateUsers(Map<Integer, Object> userChanges, ADUserSyncSettings adUserSyncSettings) {
		// Entries missing because of an early return in earlier steps are replaced by empty maps
		// so the comparisons below still run.
		Map<String, ADUser> adUserGroupDataMap = userChanges.containsKey(GUID_WITH_USER_OBJ) ?
				(Map<String, ADUser>) userChanges.get(GUID_WITH_USER_OBJ) : new HashMap<>();
		Map<Long, ADUser> loginUserDataMap = userChanges.containsKey(AAA_LOGIN_USER_DETAILS) ?
				(Map<Long, ADUser>) userChanges.get(AAA_LOGIN_USER_DETAILS) : new HashMap<>();
		Map<String, ADUser> adUserNonGroupDataMap = new HashMap<>();
		Map<String, ADUser> loginUserStrMap = new HashMap<>();
		Set<String> localUserData = new HashSet<>();
		// split login users into local users and AD-mapped users
		for (Map.Entry<Long, ADUser> entry : loginUserDataMap.entrySet()) {
			ADUser adUser = entry.getValue();
			// A "--" object GUID marks a login with no AD mapping; its identity key is the email
			// in SAS mode and "domain;name" otherwise, and the same key form is built for AD
			// members below to detect clashes.
			if(adUser.getObjGUID().equals("--")){
				if(CustomerInfoUtil.isSAS()){
					localUserData.add(adUser.getEmailId());
				}else{
					localUserData.add(adUser.getDomain() + ";" + adUser.getName());
				}
			} else {
				// Mapped logins are indexed by object GUID so they can be matched with AD members,
				// which are keyed the same way.
				adUser.setLoginId(entry.getKey());
				loginUserStrMap.put(adUser.getObjGUID(), adUser);
			}
		}
		Operation<ADUser> operation = new Operation<>();
		int userDeletionAction = 0;
		int userAdditionAction = 0;
		// With no settings both actions stay 0, so no removals are queued and no additions,
		// empty-email or conflict skips are produced.
		if(adUserSyncSettings != null) {
			userDeletionAction = adUserSyncSettings.getUserDeletionAction();
			userAdditionAction = adUserSyncSettings.getUserAdditionAction();
		} else {
			LOGGER.log(Level.INFO,"Setting userAdditionAction and userDeletionAction values as Disabled due to adUserSyncSettings = null");
		}

		// users deleted from AD are handled based on the deletion action
		Set<String> removedUsers = new HashSet<>(loginUserStrMap.keySet());
		String userName, domainName, emailID;
		for (Map.Entry<String, ADUser> entry : adUserGroupDataMap.entrySet()) {
			ADUser adUser = entry.getValue();
			// Members without such a login are checked against local logins; a clash with a
			// manually added local account is recorded under operation 3 and an alert is raised,
			// while members with no clash fall through to the addition step.
			if (loginUserStrMap.get(adUser.getObjGUID()) != null && loginUserStrMap.get(adUser.getObjGUID()).getAddedType() == 1) {
				removedUsers.remove(adUser.getObjGUID());
			} else {
				userName = adUser.getName();
				domainName = adUser.getDomain();
				emailID = adUser.getEmailId();
				if(CustomerInfoUtil.isSAS()){
					if(localUserData.contains(emailID)){ // Manually Added
						operation.addOperation(3, adUser).setOperation(3)
								.setDescription("desktopcentral.admin.cannot_remove_manually_added_user");
						AlertsUtil.getInstance().addAlert(AlertConstants.AUTOMATE_USER_SKIPPED,
								"ems.admin.alerts.aduserprovision.users_skipped_user_exists", adUser.getName());
					}
				} else {
					if(localUserData.contains(domainName + ";" + userName)) { // Manually Added
						operation.addOperation(3, adUser).setOperation(3)
								.setDescription("desktopcentral.admin.cannot_remove_manually_added_user");
						AlertsUtil.getInstance().addAlert(AlertConstants.AUTOMATE_USER_SKIPPED,
								"ems.admin.alerts.aduserprovision.users_skipped_user_exists", adUser.getName());
					}
				}
			}
		}

		// Remaining logins are queued under operation 1 only for deletion actions 1 or 2; any
		// other non-zero value queues nothing.
		if(userDeletionAction != 0) {
			for (String removedUser : removedUsers) {
				ADUser adUser = loginUserStrMap.get(removedUser);
				if (userDeletionAction == 1 ||
						userDeletionAction == 2) {
					operation.addOperation(1, adUser).setOperation(1);
				}
			}
		}
		String commonUser;
		ADUser adADUserData, loginADUserData;
		// if exists in both AD and DB
		for (String aSet : adUserGroupDataMap.keySet()) {
			commonUser = aSet;
			if (loginUserStrMap.containsKey(commonUser)) {
				adADUserData = adUserGroupDataMap.get(commonUser);
				loginADUserData = loginUserStrMap.get(commonUser);
				if (loginADUserData.getAddedType() == 0) { // Skip MANUAL_ADDED
					continue;
				}
				if (!adADUserData.getGroupGUID().equals(loginADUserData.getGroupGUID())) {
					// The new AD details are attached before the group GUID is overwritten, so the
					// operation carries both the stored login and the AD data.
					loginADUserData.setNewADUserDetails(adADUserData);
					loginADUserData.setGroupGUID(adADUserData.getGroupGUID());
					loginADUserData.setDescription("group mod");
					operation.addOperation(2, loginADUserData);
				} else if (!CustomerInfoUtil.isSAS() && !adADUserData.getEmailId().equals(loginADUserData.getEmailId())){
					// group remains same but email_id changes
					loginADUserData.setNewADUserDetails(adADUserData);
					loginADUserData.setGroupGUID(adADUserData.getGroupGUID());
					operation.addOperation(2, loginADUserData);
				}
			}
		}

		// users only present in AD, subject to license check
		Set<String> addedUsers = new HashSet<>(adUserGroupDataMap.keySet());
		reActivateUsers(addedUsers, loginUserStrMap, adUserSyncSettings);
		// After this, only AD members without any mapped login remain; their count drives the
		// license check.
		addedUsers.removeAll(loginUserStrMap.keySet());
		// The removal count is the number of logins queued under operation 1 above, which is zero
		// when the deletion action is 0.
		boolean licenseLimitReached = isLicenseLimitReached(addedUsers.size(),
				operation.getOperationSet(1).size(), userDeletionAction, userAdditionAction);
		Set<ADUser> skippedADUsers = new HashSet<>();
		// Only addition action 1 produces additions; once the license limit is reached, every new
		// member is skipped with an alert rather than adding some of them.
		if(userAdditionAction == 1) {
			for (String addedUser : addedUsers) {
				ADUser adUser = adUserGroupDataMap.get(addedUser);
				if (licenseLimitReached) {
					skippedADUsers.add(adUser);
					operation.addOperation(3, adUser).setOperation(3)
							.setDescription("desktopcentral.admin.license_limit_exceed");
					ApiFactoryProvider.getAdUserProvisioningAPI().addAlert(adUser.getName(), adUser.getDomain(), adUser.getEmailId(),
							3, 0);
				} else {
					operation.addOperation(0, adUser);
				}
			}
			// users without an email id are skipped
			Set<ADUser> usersWithNoEmail = (Set<ADUser>) userChanges.getOrDefault(EMAIL_ID_NOT_FOUND, null);
			if(usersWithNoEmail != null) {
				for (ADUser adUser : usersWithNoEmail) {
					operation.addOperation(3, adUser).setOperation(3)
							.setDescription("ems.admin.alerts.aduserprovision.users_skipped_empty_mail");
				}
			}
			// users present in more than one group are skipped as conflicts
			Map<Long, Set<Long>> inValidUsersWithCgSet = (Map<Long, Set<Long>>) userChanges.getOrDefault(CONFLICT_USERS_WITH_CG, null);
			if(inValidUsersWithCgSet != null) {
				// Conflict entries are keyed by user resource ID, so the name is resolved per ID;
				// a failed lookup is logged and only that user is left out.
				for (Long userID : inValidUsersWithCgSet.keySet()) {
					if(userID != null) {
						try {
							ADUser adUser = new ADUser().setUserId(userID).setName(ResourceDataProvider.getResourceName(userID));
							operation.addOperation(3, adUser).setOperation(3)
									.setDescription("user_conflict");
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Exception while setting user conflict ", e);
						}
					}
				}
			}
		}
		if(skippedADUsers.isEmpty()) {
			userChanges.put(LICENSE_LIMIT_EXCEEDED, skippedADUsers);
		}
		return operation;
	}

	/**
	 * Reactivates the login of every AD member that already has a mapped login, acting as the sync
	 * owner: outside SAS the user who added the sync settings, in SAS the super admin login. Each
	 * failure is logged and the loop carries on with the next login.
	 */
	private static void reActivateUsers(Set<String> addedUsers, Map<String, ADUser> loginUserStrMap, ADUserSyncSettings adUserSyncSettings) {
		User adUserSyncOwner;
		if (!CustomerInfoUtil.isSAS()) {
			adUserSyncOwner = DCCoreUserService.getInstance().getLoginDataForUser(adUserSyncSettings.getAddedBy());
		} else {
			adUserSyncOwner = DCCoreUserService.getInstance().getLoginDataForUser(DCCoreUserHandler.getSuperAdminLoginID());
		}
		for (String key : loginUserStrMap.keySet()) {
			if (addedUsers.contains(key)) {
				try {
					UserActionFactoryProvider.getUserActionServiceObject().reactivateUserAccount(
							loginUserStrMap.get(key).getLoginId(), adUserSyncOwner, null);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while reactivating user ",e);
				}
			}
		}
	}

	/**
	 * Compares the active user count plus new members, minus queued removals when the deletion
	 * action is 1, with the licensed count; a null or "unlimited" license means no limit. Example:
	 * licensed 10, active 8, 3 new, 2 removals: action 1 gives 8 - 2 + 3 = 9, not reached; action
	 * 2 gives 8 + 3 = 11, reached. It is only ever true when the addition action is 1.
	 */
	private static boolean isLicenseLimitReached(int addedUsersSize, int removedUsersSize, int userDeletionAction, int userAdditionAction) {
		String licensedTechCountStr = LicenseProvider.getInstance().getNoOfTechnicians();
		int usedTechCount = ApiFactoryProvider.getAdUserProvisioningAPI().getActiveUsersCount();
		int licensedTechCount = (licensedTechCountStr == null || licensedTechCountStr.equalsIgnoreCase("unlimited")) ?
				Integer.MAX_VALUE : Integer.parseInt(licensedTechCountStr);
		boolean licenseLimitReached = false;
		if (userDeletionAction != 1) {
			if(userAdditionAction == 1) {
				licenseLimitReached = ((usedTechCount + addedUsersSize) > licensedTechCount);
			}
		} else {
			if(userAdditionAction == 1) {
				licenseLimitReached = ((usedTechCount - removedUsersSize + addedUsersSize) > licensedTechCount);
			}
		}
		return licenseLimitReached;
	}

	/**
	 * Adds one group-to-login mapping row unless a row for the same group and login already
	 * exists. With a null bulkLoadDao it reads the existing row from the database and persists
	 * immediately; otherwise the row is added to the given DataObject and nothing is written here.
	 */
	public static void addADGroupUserMapping(DataObject bulkLoadDao, Long secGroupId, Long loginId, String guid) throws DataAccessException {
		boolean writeDb = (bulkLoadDao == null);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADGroupUserMapping"));
		Criteria criteria = new Criteria(Column.getColumn("ADGroupUserMapping", "GROUP_ID"), secGroupId, 0);
		criteria =  criteria.and(new Criteria(Column.getColumn("ADGroupUserMapping", "LOGIN_ID"), loginId, 0));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column("ADGroupUserMapping", "*"));

		DataObject currentDao = writeDb ? SyMUtil.getPersistenceLite().get(selectQuery) : bulkLoadDao;
		if (!SyMUtil.dataObjectHasValues(currentDao, "ADGroupUserMapping", criteria)) {
			Row row = new Row("ADGroupUserMapping");
			row.set("GROUP_ID", secGroupId);
			row.set("LOGIN_ID", loginId);
			row.set("GUID", guid);
			currentDao.addRow(row);
		}
		if (writeDb) {
			SyMUtil.getPersistenceLite().add(currentDao);
		}
	}

	/**
	 * Moves every mapping row of the login to the given group, regardless of which group it was in
	 * before.
	 */
	public static void updateADGroupUserMapping(Long secGroupId, Long loginId) throws DataAccessException {
		UpdateQuery updateQuery = new UpdateQueryImpl("ADGroupUserMapping");
		updateQuery.setCriteria(new Criteria(Column.getColumn("ADGroupUserMapping", "LOGIN_ID"), loginId, 0));
		updateQuery.setUpdateColumn("GROUP_ID",secGroupId);
		SyMUtil.getPersistenceLite().update(updateQuery);
	}

    /**
     * Returns the login IDs mapped to one group, or an empty set when the group has no mapping
     * rows.
     */
    public static Set<Long> getADGroupUserMappingLoginIds(Long groupId) throws DataAccessException {
		Set<Long> loginIds = new HashSet<>();

		DataObject dataObject = SyMUtil.getPersistenceLite().get("ADGroupUserMapping",
				new Criteria(Column.getColumn("ADGroupUserMapping", "GROUP_ID"), groupId, 0));
		if(!SyMUtil.dataObjectHasValues(dataObject)) {
			return loginIds;
		}
		Iterator it = dataObject.getRows("ADGroupUserMapping");
		while(it.hasNext()) {
			Row row = (Row)it.next();
			loginIds.add((Long) row.get("LOGIN_ID"));
		}
		return loginIds;
	}

	/**
	 * Counts the joined rows linking the selected groups' objects to directory array values of
	 * resource type 2, without de-duplication, so an object linked to two selected groups counts
	 * once per group. An empty list returns 0 without running a query.
	 */
	public static int getTotalMembersCountFromSelectedADGroups(List<String> selectedGroupsGUID) throws Exception {
		if(selectedGroupsGUID.isEmpty()) {
			return 0;
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirResRel"));
		selectQuery.addJoin(new Join("DirResRel", "DirObjArrLngVal",
					new String[]{"OBJ_ID"}, new String[]{"VALUE"}, 2));
		Criteria criteria1 = new Criteria(Column.getColumn("DirResRel", "GUID"), selectedGroupsGUID.toArray(), 8); // SecGroup GUID
		criteria1 = criteria1.and(new Criteria(Column.getColumn("DirObjArrLngVal", "DIR_RESOURCE_TYPE"), Integer.valueOf(2), 0));
		selectQuery.setCriteria(criteria1);
		selectQuery.addSelectColumn(Column.getColumn("DirObjArrLngVal", "OBJ_ID"));
		DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
		return dmDataSetWrapper.getSize();
	}

}
