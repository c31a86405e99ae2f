/*
 * Builds detail tables for one inventory component of a scanned computer: a service, a local user,
 * a group with its members, or a share. Each lookup queries the matching inventory table on both
 * the computer's resource ID and the component ID. Every public method first asks the shared
 * InvComputerDetailsService whether the computer has been scanned, and if it has not, returns that
 * service's common computer properties instead. Row values are copied into a Hashtable under API
 * key names, with Boolean columns turned into "Yes"/"No" and user or group status into a readable
 * word. A DataAccessException is logged, and the table is returned as it stands.
 */
package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class InvComputerSystemDetailsService {

	/**
	 * Used by every public method here, both for the scanned check and for the fallback properties
	 * returned when that check fails.
	 */
	InvComputerDetailsService computerDetailsService = new InvComputerDetailsService();

	Logger logger = Logger.getLogger(InvComputerSystemDetailsService.class.getName());

	String sourceClass = InvComputerSystemDetailsService.class.getName();

	public Hashtable getServicesDetails(Long resourceID, Long serviceID) throws DCAPIException {
		// For an unscanned computer the caller gets the common computer properties rather than
		// service keys, so the shape of the result depends on scan state.
		if (!computerDetailsService.isComputerScanned(resourceID)) {
			return computerDetailsService.getCommonComputerProps(resourceID);
		}
		Row serRow = null;
		Hashtable serviceDetail = new Hashtable(); 
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvServices"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			// The component ID picks the service, and the COMPUTER_ID condition limits the match
			// to rows stored for this resource.
			Criteria criteria = new Criteria(Column.getColumn("InvServices", "COMPUTER_ID"), resourceID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("InvServices", "COMPONENT_ID"), serviceID, 0));
			query.setCriteria(criteria);
			DataObject dobj = (SyMUtil.getPersistence()).get(query);
			// When nothing matches, no keys are put, and the caller receives an empty Hashtable.
			if (!dobj.isEmpty()) {
				// getRow returns the first InvServices row in the fetched DataObject.
				serRow = dobj.getRow("InvServices");
				serviceDetail.put("serviceComponentID", serRow.get("COMPONENT_ID"));
				serviceDetail.put("serviceDisplayName", serRow.get("DISPLAY_NAME"));
				serviceDetail.put("serviceDescription", serRow.get("DESCRIPTION"));
				serviceDetail.put("serviceName", serRow.get("NAME"));
				serviceDetail.put("servicePath", serRow.get("PATH_NAME"));
				serviceDetail.put("serviceType", serRow.get("SERVICE_TYPE"));
				serviceDetail.put("serviceStartMode", serRow.get("START_MODE"));
				serviceDetail.put("logonName", serRow.get("LOGON_NAME"));
				serviceDetail.put("serviceState", serRow.get("STATE"));
			}
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, "getServicesDetails", "Exception occurred while getting service Information for the resource "+resourceID, e);
		}
		return serviceDetail;
	}

	/**
	 * Returns the same fields that getGroupDetails builds for each group member, but for a single
	 * user of the scanned computer.
	 */
	public Hashtable getUserDetails(Long resourceID, Long userID) throws DCAPIException {
		if (!computerDetailsService.isComputerScanned(resourceID)) {
			return computerDetailsService.getCommonComputerProps(resourceID);
		}
		Row userRow = null;
		Hashtable userDetails = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvSystemUsers"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"), resourceID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("InvSystemUsers", "COMPONENT_ID"), userID, 0));
			query.setCriteria(criteria);
			DataObject dobj = (SyMUtil.getPersistence()).get(query);
			if (!dobj.isEmpty()) {
				userRow = dobj.getRow("InvSystemUsers");
				userDetails.put("userComponentID", userRow.get("COMPONENT_ID"));
				userDetails.put("accountType", userRow.get("ACCOUNT_TYPE"));
				userDetails.put("userFullNameWithDomain", userRow.get("CAPTION"));
				userDetails.put("description", userRow.get("DESCRIPTION"));
				// Flag columns are cast to Boolean and rendered as the strings "Yes" or "No"
				// rather than passed through.
				userDetails.put("isDisabled", ((Boolean) userRow.get("IS_DISABLED")) ? "Yes" : "No");
				userDetails.put("userDomain", userRow.get("DOMAIN"));
				userDetails.put("userFullName", userRow.get("FULL_NAME"));
				userDetails.put("isLocalAccount", ((Boolean) userRow.get("IS_LOCAL_ACCOUNT")) ? "Yes" : "No");
				userDetails.put("isLockedOut", ((Boolean) userRow.get("IS_LOCKOUT")) ? "Yes" : "No");
				userDetails.put("userName", userRow.get("NAME"));
				userDetails.put("isPasswordChangeable", ((Boolean) userRow.get("IS_PASSWORD_CHANGEABLE")) ? "Yes" : "No");
				userDetails.put("passwordExpires", ((Boolean) userRow.get("PASSWORD_EXPIRES")) ? "Yes" : "No");
				userDetails.put("isPasswordRequired", ((Boolean) userRow.get("IS_PASSWORD_REQUIRED")) ? "Yes" : "No");
				userDetails.put("userSID", userRow.get("SID"));
				userDetails.put("userSidType", userRow.get("SID_TYPE"));
				// Status is mapped case-insensitively: "OK" becomes "Active", "degraded" becomes
				// "Disabled", and any other value, such as "Error", is passed through as stored.
				userDetails.put("userStatus", userRow.get("STATUS").toString().equalsIgnoreCase("ok") ? "Active" : userRow.get("STATUS").toString().equalsIgnoreCase("Degraded") ? "Disabled" : userRow.get("STATUS"));
			}
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, "getUserDetails", "Exception occurred while getting User Information for the resource " + resourceID, e);
		}
		return userDetails;
	}

	/**
	 * Fills groupInfo from the group row, reads the member links from InvGroupMembers, then loads
	 * the InvSystemUsers rows for those members into groupMembersDetails.
	 */
	public Hashtable getGroupDetails(Long resourceID, Long groupID) throws DCAPIException {
		if (!computerDetailsService.isComputerScanned(resourceID)) {
			return computerDetailsService.getCommonComputerProps(resourceID);
		}
		Row groupRow = null;
		Hashtable groupDetails = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvGroups"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("InvGroups", "COMPUTER_ID"), resourceID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("InvGroups", "COMPONENT_ID"), groupID, 0));
			query.setCriteria(criteria);
			DataObject dobj = (SyMUtil.getPersistence()).get(query);
			if (!dobj.isEmpty()) {
				Hashtable groupInfo = new Hashtable();
				groupRow = dobj.getRow("InvGroups");
				groupInfo.put("groupComponentID", groupRow.get("COMPONENT_ID"));
				groupInfo.put("groupDescription", groupRow.get("DESCRIPTION"));
				groupInfo.put("groupName", groupRow.get("NAME"));
				groupInfo.put("groupDomain", groupRow.get("DOMAIN_NAME"));
				groupInfo.put("isLocalGroup", ((Boolean) groupRow.get("IS_LOCAL_GROUP")) ? "Yes" : "No");
				groupInfo.put("groupSID", groupRow.get("SID"));
				groupInfo.put("groupStatus", groupRow.get("STATUS").toString().equalsIgnoreCase("ok") ? "Active" : groupRow.get("STATUS").toString().equalsIgnoreCase("Degraded") ? "Disabled" : groupRow.get("STATUS"));

				List userComponentIDs = new ArrayList<>();
				SelectQuery selquery = new SelectQueryImpl(Table.getTable("InvGroupMembers"));
				// Member links are looked up by the COMPONENT_ID read from the fetched group row.
				selquery.setCriteria(new Criteria(Column.getColumn("InvGroupMembers", "GROUP_COMPONENT_ID"), groupRow.get("COMPONENT_ID"), 0));
				selquery.addSelectColumn(new Column(null, "*"));

				DataObject groupMmbersObj = DataAccess.get(selquery);
				Row groupMemberRow = null;
				if (!groupMmbersObj.isEmpty()) {
					Iterator<Row> iterator = groupMmbersObj.getRows("InvGroupMembers");
					while (iterator.hasNext()) {
						groupMemberRow = iterator.next();
						// The member ID is converted through its string form to a Long, so the
						// list holds Long values for the user query that follows.
						userComponentIDs.add(Long.parseLong(groupMemberRow.get("USER_COMPONENT_ID").toString()));
					}
				}
				Row userRow = null;
				query = new SelectQueryImpl(Table.getTable("InvSystemUsers"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				// User rows are selected by component ID alone, with the collected member IDs
				// passed as the values to match.
				criteria = new Criteria(Column.getColumn("InvSystemUsers", "COMPONENT_ID"), userComponentIDs.toArray(), 8);
				query.setCriteria(criteria);
				// With no members the user query is skipped and dobj is set to null, so
				// groupMembersDetails ends up as an empty list.
				dobj = userComponentIDs.isEmpty() ? null : DataAccess.get(query);
				List groupMembers = new ArrayList();
				if (dobj != null && !dobj.isEmpty()) {
					Iterator<Row> iterator = dobj.getRows("InvSystemUsers");
					while (iterator.hasNext()) {
						// Each member map uses the same keys and Yes/No and status conversions as
						// getUserDetails.
						Hashtable userInfo = new Hashtable();
						userRow = iterator.next();
						userInfo.put("userComponentID", userRow.get("COMPONENT_ID"));
						userInfo.put("accountType", userRow.get("ACCOUNT_TYPE"));
						userInfo.put("userFullNameWithDomain", userRow.get("CAPTION"));
						userInfo.put("description", userRow.get("DESCRIPTION"));
						userInfo.put("isDisabled", ((Boolean) userRow.get("IS_DISABLED")) ? "Yes" : "No");
						userInfo.put("userDomain", userRow.get("DOMAIN"));
						userInfo.put("userFullName", userRow.get("FULL_NAME"));
						userInfo.put("isLocalAccount", ((Boolean) userRow.get("IS_LOCAL_ACCOUNT")) ? "Yes" : "No");
						userInfo.put("isLockedOut", ((Boolean) userRow.get("IS_LOCKOUT")) ? "Yes" : "No");
						userInfo.put("userName", userRow.get("NAME"));
						userInfo.put("isPasswordChangeable", ((Boolean) userRow.get("IS_PASSWORD_CHANGEABLE")) ? "Yes" : "No");
						userInfo.put("passwordExpires", ((Boolean) userRow.get("PASSWORD_EXPIRES")) ? "Yes" : "No");
						userInfo.put("isPasswordRequired", ((Boolean) userRow.get("IS_PASSWORD_REQUIRED")) ? "Yes" : "No");
						userInfo.put("userSID", userRow.get("SID"));
						userInfo.put("userSidType", userRow.get("SID_TYPE"));
						userInfo.put("userStatus", userRow.get("STATUS").toString().equalsIgnoreCase("ok") ? "Active" : userRow.get("STATUS").toString().equalsIgnoreCase("Degraded") ? "Disabled" : userRow.get("STATUS"));
						groupMembers.add(userInfo);
					}
				}
				// Both keys are set only when the group row was found; otherwise groupDetails is
				// returned empty.
				groupDetails.put("groupInfo",groupInfo);
				groupDetails.put("groupMembersDetails",groupMembers);
			}
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, "getGroupDetails", "Exception occurred while getting Group Information for the resource " + resourceID, e);
		}
		return groupDetails;
	}

	/**
	 * Returns the share's name, path and user limit under "shareDetails", and one map per
	 * permission row under "sharedPermissionsDetails".
	 */
	public Hashtable getShareDetails(Long resourceID, Long shareID) throws DCAPIException {
		if (!computerDetailsService.isComputerScanned(resourceID)) {
			return computerDetailsService.getCommonComputerProps(resourceID);
		}
		Row shareRow = null;
		Row sharePerRow = null;
		Hashtable shareDetails = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvShares"));
			// The left join keeps the share row even when it has no permission rows, and in that
			// case the permission list stays empty.
			query.addJoin(new Join("InvShares", "InvSharePermissions", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("InvShares", "COMPUTER_ID"), resourceID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("InvShares", "COMPONENT_ID"), shareID, 0));
			query.setCriteria(criteria);
			DataObject dobj = (SyMUtil.getPersistence()).get(query);
			if (!dobj.isEmpty()) {
				// The permission rows are read first; READ, WRITE and FULL_CONTROL values are
				// passed through unconverted, unlike the Yes/No flags in the user methods.
				Iterator<Row> shareIter = dobj.getRows("InvSharePermissions");
				List sharePermissions = new ArrayList();
				while (shareIter.hasNext()) {
					sharePerRow = shareIter.next();
					Hashtable shareHash = new Hashtable();
					shareHash.put("sharedUserName", sharePerRow.get("SHARE_USER_NAME"));
					shareHash.put("hasReadAccess", sharePerRow.get("READ"));
					shareHash.put("hasWriteAccess", sharePerRow.get("WRITE"));
					shareHash.put("hasFullControl", sharePerRow.get("FULL_CONTROL"));
					sharePermissions.add(shareHash);
				}
				Hashtable shareInfo = new Hashtable();
				// Share fields come from the first InvShares row in the result.
				shareRow = dobj.getRow("InvShares");
				shareInfo.put("shareName", shareRow.get("NAME"));
				shareInfo.put("sharePath", shareRow.get("PATH"));
				shareInfo.put("maxAllowed", shareRow.get("USER_LIMIT"));
				shareDetails.put("shareDetails", shareInfo);
				shareDetails.put("sharedPermissionsDetails", sharePermissions);
			}
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, "getShareDetails", "Exception occurred while getting Shared Detail Information for the resource " + resourceID, e);
		}
		return shareDetails;
	}

}
