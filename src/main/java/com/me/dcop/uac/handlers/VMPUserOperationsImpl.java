/*
 * Adds network-device scoping to user management through role validation, persistence of mappings,
 * and scope reporting. Validation looks up the chosen role's AAA role names and checks the
 * requested scope. Add, modify and delete keep two tables in step: UserCustomGroupMapping (login
 * to selected groups) and UserNetworkDeviceMapping (login to the member devices of those groups).
 * Modify and delete first clear both tables for the login through the static remove methods.
 * Modify then re-inserts through addOrUpdateNetworkDeviceUserObj only when the user holds
 * NetworkDeviceMgmt_Read and groups were supplied. getUserDetails reports scope 0 (all managed
 * devices) or scope 1 (selected groups).
 */
package com.me.dcop.uac.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.RoleDetail;
import com.me.dc.uac.dao.RoleManagementDao;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;
import com.me.ems.onpremise.uac.core.UserOperationsInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class VMPUserOperationsImpl implements UserOperationsInterface {

	/**
	 * Used only to prefix the entry and exit log messages of the instance methods.
	 */
	private String sourceClass = VMPUserOperationsImpl.class.getName();

	/**
	 * A single static logger shared by the instance methods and the static helpers, so all of
	 * their messages go to the same named log.
	 */
	private static Logger logger = Logger.getLogger("UserManagementLogger");

	/**
	 * Obtained once in the constructor. It is read only by getRoleDetail to load the role's AAA
	 * roles and its UMRole row.
	 */
	private final RoleManagementDao roleManagementDao;


	public VMPUserOperationsImpl() {
		roleManagementDao = RoleManagementDao.getInstance();
	}

	@Override
	public void validateAddition(UserDetails userDetails) throws APIException {
		logger.log(Level.INFO, "Entered into "+sourceClass+" validateAddition method ");
		// Boxed Boolean that is unboxed in the check below; it is read before the try, so a
		// failure here is not turned into IAM0020.
		Boolean isVMP = CustomerInfoUtil.isVMPProduct();
		
		try{
			// The login of the current request, not the user described in userDetails. The role
			// check below therefore tests whether the acting user holds the network-device read
			// role.
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			boolean isNetworkDeviceRoleUser =  DCCoreUserHandler.isUserInRole(loginID, "NetworkDeviceMgmt_Read");
			int networkDeviceScopeType = userDetails.getNetworkDeviceScopeType();
			List<String> networkDeviceGroups = userDetails.getNetworkDeviceGroups();
			String roleId = userDetails.getRoleID();
			Long roleID = Long.valueOf(roleId);
			// getRoleDetail returns the names sorted, but contains does not depend on order.
			List<String> roleNames = getRoleDetail(roleID).getAaaRoleList();
			
			// Roles without the read role skip every scope check, so the network-device scope type
			// and groups are ignored for them.
			if(roleNames.contains("NetworkDeviceMgmt_Read")){
				// Rejected when the acting user lacks the read role or the product is not VMP,
				// even if the scope itself is valid.
				if(!isNetworkDeviceRoleUser || !isVMP){
					logger.log(Level.INFO, DCAPIErrorCodes.INVALID_DATA + "applicable only in VMP product with NetworkDeviceMgmt role");
					throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "applicable only in VMP product with NetworkDeviceMgmt role", new String[0]);
				}
				// Example: scope 1 with groups ["101"] passes, scope 1 with an empty or null list
				// fails as insufficient data, and scope 2 falls to default and fails as invalid
				// data.
				switch (networkDeviceScopeType) {
					case 0:
	            		//All_Managed_NetworkDevices
	            		break;
		           case 1:
		        	   //Selected network device groups
		        	   if (networkDeviceGroups == null
		                           || networkDeviceGroups.isEmpty()) {
		                   	 logger.log(Level.INFO, DCAPIErrorCodes.INSUFFICIENT_DATA + "ems.api.error.insuffcient_data");
		                     throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "ems.api.error.insuffcient_data", new String[0]);
		        	   }
		        	   break;
		           default:
		        	   logger.log(Level.INFO, DCAPIErrorCodes.INVALID_DATA + "INVALID DATA");
		        	   throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "INVALID DATA", new String[0]);
	            }
			}
		}catch (Exception ex) {
			// Catches the DCAPIExceptions thrown above as well, so each of them is logged here and
			// replaced by the generic IAM0020 error.
			logger.log(Level.INFO, DCAPIErrorCodes.INVALID_DATA + "INVALID DATA",ex);
			throw new APIException(Response.Status.BAD_REQUEST, "IAM0020", "INVALID DATA");
		}
		logger.log(Level.INFO, "Exit from "+sourceClass+" validateAddition method ");
	}

	@Override
	public void validateModification(UserDetails userDetails) throws APIException {
		// Modification reuses the addition rules unchanged, including the check on the acting
		// user's role.
		validateAddition(userDetails);
	}

	@Override
	public void doAddUserTableOperations(JSONObject addUserJObj) throws APIException {
		logger.log(Level.INFO, "Entered into "+sourceClass+" doAddUserTableOperations method ");
		// Unlike modify, add neither checks the user's role nor clears earlier mappings. It writes
		// whatever groups the JSON carries.
		addOrUpdateNetworkDeviceUserObj(addUserJObj);
		logger.log(Level.INFO, "Exit from "+sourceClass+" doAddUserTableOperations method ");
	}

	@Override
	public void doModifyUserTableOperations(JSONObject modifyUserJObj) throws APIException {
		logger.log(Level.INFO, "Entered into "+sourceClass+" doModifyUserTableOperations method ");
		try{
			// The key here is "loginID", while getUserDetails reads "loginId" from its map. get
			// throws if the key is absent. opt returns null, and the cast requires the value to
			// have been stored as a String array.
			Long loginId = (Long) modifyUserJObj.get("loginID");
			String[] networkDeviceCustomGroupList = (String[])modifyUserJObj.opt("networkDeviceCustomGroupList");
			// Checks the user being modified, unlike validateAddition, which checks the acting
			// user.
			Boolean networkDeviceRoleExist = DCCoreUserHandler.isUserInRole(loginId, "NetworkDeviceMgmt_Read");
			// Both tables are cleared before any re-insert, so a modify replaces the mappings
			// rather than merging them. A user who lost the role or sent no groups ends with no
			// network-device mappings.
			removeExistNetworkDeviceCGList(loginId);
			removeUserNetworkDeviceMapping(loginId);
			if(networkDeviceRoleExist && null != networkDeviceCustomGroupList && networkDeviceCustomGroupList.length > 0){
				addOrUpdateNetworkDeviceUserObj(modifyUserJObj);
			}
		}catch (Exception e) {
			// Every failure, including an APIException from the re-insert, is logged and rethrown
			// as GENERIC0005.
			logger.log(Level.INFO, DCAPIErrorCodes.INTERNAL_SERVER_ERROR + "Error while adding user's networkdevice mapping resources",e);
        	throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Internal Server Error");
		}
		logger.log(Level.INFO, "Exit from "+sourceClass+" doModifyUserTableOperations method ");
	}

	@Override
	public void doDeleteUserTableOperations(Long loginId) throws APIException {
		logger.log(Level.INFO, "Entered into "+sourceClass+" doDeleteUserTableOperations method ");
		try{
			// The same two deletes as in modify: the login's type-170 group mappings first, then
			// all of its device mappings.
			removeExistNetworkDeviceCGList(loginId);
			removeUserNetworkDeviceMapping(loginId);
		}catch (Exception e) {
			logger.log(Level.INFO, DCAPIErrorCodes.INTERNAL_SERVER_ERROR + "Error while removing existing NWCG",e);
        	throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Internal Server Error");
		}
		logger.log(Level.INFO, "Exit from "+sourceClass+" doDeleteUserTableOperations method ");
	}

	@Override
	public void getUserDetails(Map<String, Object> userDetailsMap) throws APIException {
		logger.log(Level.INFO, "Entered into "+sourceClass+" getUserDetails method ");
		try{
			// Reads "loginId" with a lower-case d, a different key from the one the modify JSON
			// uses.
			Long loginId = (Long) userDetailsMap.get("loginId");
			boolean isNetworkDeviceRoleUser =  DCCoreUserHandler.isUserInRole(loginId, "NetworkDeviceMgmt_Read");
			if(isNetworkDeviceRoleUser){
				// Holding All_Managed_NetworkDevices selects scope 0. Otherwise scope 1 is
				// reported with the groups mapped to the login. These are the same values
				// validateAddition accepts.
				boolean isAllMangedNetworkDeviceRoleUser =  DCCoreUserHandler.isUserInRole(loginId, "All_Managed_NetworkDevices");
				if(!isAllMangedNetworkDeviceRoleUser){
					userDetailsMap.put("networkDeviceScopeType",1);
					// The value is a list of Hashtables with the keys customGroupID,
					// customGroupName and customGroupDomain. Because this branch runs only without
					// the all-devices role, getUserMappingCG takes its per-user join here.
					userDetailsMap.put("networkDeviceGroups",getUserMappingCG(loginId));
				}
				else{
					userDetailsMap.put("networkDeviceScopeType",0);
				}
				logger.log(Level.INFO, "Successfully networkdevice scope added in response");
			}
		}catch(DCAPIException e) {
			// Only DCAPIException is converted to GENERIC0005, so runtime exceptions such as a
			// failed Long cast leave unchanged.
			logger.log(Level.SEVERE, "Error occurred in  VMPUserOperationsImpl - getUserDetails method", e);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Internal Server Error");
		}
		logger.log(Level.INFO, "Exit from "+sourceClass+" getUserDetails method ");
	}

	
	/**
	 * Builds one WritableDataObject and persists it with a single add call. It holds a
	 * UserCustomGroupMapping row for every group id given, plus a UserNetworkDeviceMapping row for
	 * each distinct member device of those ids that belong to GROUP_TYPE 170 groups. Group rows
	 * are added even for ids the query then filters out.
	 */
	private void addOrUpdateNetworkDeviceUserObj(JSONObject addOrUpdateUserJObj) throws APIException{
		logger.log(Level.INFO, "Entered into "+sourceClass+" addOrUpdateNetworkDeviceUserObj method ");
		try{
			String[] networkDeviceCustomGroupList = (String[])addOrUpdateUserJObj.opt("networkDeviceCustomGroupList");
			Long loginId = (Long) addOrUpdateUserJObj.get("loginID");
			
			// A missing or empty group array writes nothing and raises no error.
			if(networkDeviceCustomGroupList != null && networkDeviceCustomGroupList.length != 0){
				WritableDataObject dobj = new WritableDataObject();
                for (int i = 0; i < networkDeviceCustomGroupList.length; i++) {
                    Row userCustomGroupMapping = new Row("UserCustomGroupMapping");
                    userCustomGroupMapping.set("LOGIN_ID", loginId);
                    userCustomGroupMapping.set("GROUP_RESOURCE_ID", networkDeviceCustomGroupList[i]);
                    dobj.addRow(userCustomGroupMapping);
                }
                
                // The inner join to CustomGroupMemberRel means a selected group with no members
                // contributes no device rows.
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("CustomGroup"));
                Join customGroupJoin = new Join("CustomGroup", "CustomGroupMemberRel",
                        new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN);
				sq.addJoin(customGroupJoin);
				Criteria criteria = new Criteria(
                        Column.getColumn("CustomGroup", "RESOURCE_ID"),
                        networkDeviceCustomGroupList, QueryConstants.IN);

				// The same GROUP_TYPE value 170 is used by getUserMappingCG and
				// removeExistNetworkDeviceCGList. Keep the three in step, or mappings written here
				// won't be read or removed there.
				Criteria deviceCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 170, QueryConstants.EQUAL);
				criteria = criteria.and(deviceCriteria);
				sq.setCriteria(criteria);
				sq.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
				sq.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
				sq.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
                DataObject cgResDo = SyMUtil.getPersistence().get(sq);
                if (!cgResDo.isEmpty()) {
                    Iterator ite = cgResDo.getRows("CustomGroupMemberRel");
                    while (ite.hasNext()) {
                        Row rowList = (Row) ite.next();
                        Object resObj = rowList.get("MEMBER_RESOURCE_ID");
                        Row userNetworkDeviceMapping = new Row("UserNetworkDeviceMapping");
                        userNetworkDeviceMapping.set("LOGIN_ID", loginId);
                        userNetworkDeviceMapping.set("RESOURCE_ID",
                                resObj);
                        // Removes duplicates across groups. For example, device 5 in both groups
                        // 101 and 102 yields one mapping row, because the second lookup finds the
                        // row already in dobj.
                        Row temp = dobj.getRow("UserNetworkDeviceMapping",userNetworkDeviceMapping);
                        if (temp == null) {
                            dobj.addRow(userNetworkDeviceMapping);
                        }
                    }
                }
                // The group rows and the device rows are written together in this one call, and
                // any failure becomes GENERIC0005.
                SyMUtil.getPersistence().add(dobj);
                logger.log(Level.INFO, "successfuly network device user's devices added in  USERNETWORKDEVICEMAPPING table");
			}
		}catch (Exception e) {
        	logger.log(Level.SEVERE, "Error while add/update user's networkdevice mapping resources",e);
        	throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Internal Server Error");
        }
		logger.log(Level.INFO, "Exit from "+sourceClass+" addOrUpdateNetworkDeviceUserObj method ");
	}
	
	/**
	 * Combines two DAO reads. The AAA role names are set, sorted, only when the applicable-roles
	 * object is non-null, so otherwise the list stays unset. Name, description, id and the
	 * default-admin flag are set only when the role info is non-empty. Only DataAccessException is
	 * converted to an INTERNAL_SERVER_ERROR DCAPIException.
	 */
	private RoleDetail getRoleDetail(final Long roleID) throws DCAPIException {
        final RoleDetail roleDetail = new RoleDetail();
        try {
        	final DataObject dataObject = this.roleManagementDao.getAppliableRolesDO(roleID);
        	final DataObject roleInfoDO = this.roleManagementDao.getRoleInfo(roleID);

            List<String> aaaRoleList = new ArrayList<>();
            if (dataObject != null) {
	            final Iterator iterator = dataObject.getRows("AaaRole");
	            while (iterator.hasNext()) {
	                final Row row = (Row) iterator.next();
	                final String aaaRoleName = (String) row.get("NAME");
	                aaaRoleList.add(aaaRoleName);
	            }
            	Collections.sort(aaaRoleList);
        		roleDetail.setAaaRoleList(aaaRoleList);
            }

            if(roleInfoDO != null && !roleInfoDO.isEmpty()) {
                // getRow returns a single UMRole row, which is taken as the role being described.
                final Row row = roleInfoDO.getRow("UMRole");
                roleDetail.setRoleDescription((String) row.get("UM_ROLE_DESCRIPTION"));
                roleDetail.setRoleName((String) row.get("UM_ROLE_NAME"));
                roleDetail.setRoleID((Long) row.get("UM_ROLE_ID"));
                roleDetail.setDefaultAdminRole(DMUserHandler.isDefaultAdministratorRole(roleID));
            }
        	return roleDetail;
        }
    	catch (final DataAccessException e) {
    		logger.log(Level.SEVERE, "Error occurred in  RoleManagementService - getRoleDetail method", e);
    		throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Internal Server Error", new String[0]);
		}
    }
	
	/**
	 * Returns the login's network-device groups (GROUP_TYPE 170, GROUP_CATEGORY 6) from Resource
	 * joined to CustomGroup. Each row becomes a Hashtable with the keys customGroupID,
	 * customGroupName and customGroupDomain, in ascending order of domain and then name. A login
	 * with All_Managed_NetworkDevices gets every such group. Any other login gets only the groups
	 * mapped to it in UserCustomGroupMapping.
	 */
	public static List getUserMappingCG(Long loginID) throws DCAPIException {
        List<Hashtable> customGroupList = new ArrayList<>();
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            Join cgJoin = new Join("Resource", "CustomGroup",
                    new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Criteria networkDeviceTypeCriteria = new Criteria(
                            Column.getColumn("CustomGroup", "GROUP_TYPE"), 170,
                            QueryConstants.EQUAL);
            Criteria categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 6,
                    QueryConstants.EQUAL);
            Criteria networkDeviceCriteria = networkDeviceTypeCriteria
                    .and(categoryCriteria);
            selectQuery.addJoin(cgJoin);
            
            // Only the restricted case adds the user join. Without it, the query lists all
            // matching groups regardless of mappings.
            if (!isAllManagedNetworkDevice(loginID)) {
                Join userJoin = new Join("Resource", "UserCustomGroupMapping",
                        new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"},
                        Join.INNER_JOIN);
                selectQuery.addJoin(userJoin);
                Criteria userCriteria = new Criteria(Column.getColumn(
                        "UserCustomGroupMapping", "LOGIN_ID"), loginID,
                        QueryConstants.EQUAL);
                networkDeviceCriteria = networkDeviceCriteria
                        .and(userCriteria);
            }
            selectQuery.setCriteria(networkDeviceCriteria);
            // Selects all columns of the joined tables, so the Resource rows carry NAME and
            // DOMAIN_NETBIOS_NAME for the maps below.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn(
                    "Resource", "DOMAIN_NETBIOS_NAME"), true);
            SortColumn sortCol = new SortColumn(Column.getColumn("Resource",
                    "NAME"), true);
            // Index 0 makes the domain the primary sort key, and index 1 makes the name the
            // tie-breaker within a domain.
            selectQuery.addSortColumn(sortColumn, 0);
            selectQuery.addSortColumn(sortCol, 1);
            DataObject cgResourceDO = SyMUtil.getPersistence().get(selectQuery);
            // An empty result yields an empty list rather than an error.
            if (!cgResourceDO.isEmpty() && cgResourceDO.containsTable("Resource")) {
            	Iterator iterator = cgResourceDO.getRows("Resource");
            	while (iterator.hasNext()) {
	            	Row row = (Row)iterator.next();
		            Hashtable customGroupHashtable = new Hashtable();
		            customGroupHashtable.put("customGroupID", row.get("RESOURCE_ID"));
		            customGroupHashtable.put("customGroupName", row.get("NAME"));
		            customGroupHashtable.put("customGroupDomain",row.get("DOMAIN_NETBIOS_NAME"));
		            customGroupList.add(customGroupHashtable);
            	}
            }
            return customGroupList;
        }
        catch (final DataAccessException e) {
            logger.log(Level.WARNING, "Error in getting the CG list of user IDs", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Internal Server Error", new String[0]);
        }
    }
	
	/**
	 * Returns a boxed Boolean. The callers in this class use it in conditions, where it is
	 * unboxed.
	 */
	public static Boolean isAllManagedNetworkDevice(Long loginId){
        return DCCoreUserHandler.isUserInRole(loginId, "All_Managed_NetworkDevices");
    }
	
	/**
	 * Deletes only those UserCustomGroupMapping rows of the login whose group has GROUP_TYPE 170.
	 * The join to CustomGroup leaves the login's mappings to other group types in place.
	 */
	public static void removeExistNetworkDeviceCGList(Long loginId) throws DCAPIException {
        logger.log(Level.INFO, "Entered into "+VMPUserOperationsImpl.class.getName()+" removeExistNetworkDeviceCGList method ");
        try {
            DeleteQuery userCustomGroupTableDeleteQuery = new DeleteQueryImpl("UserCustomGroupMapping");
            Join cgJoin = new Join("UserCustomGroupMapping", "CustomGroup",
                    new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Criteria networkDeviceTypeCriteria = new Criteria(
                    Column.getColumn("CustomGroup", "GROUP_TYPE"), 170,
                            QueryConstants.EQUAL);
            Criteria loginIdCriteria = new Criteria(new Column("UserCustomGroupMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            userCustomGroupTableDeleteQuery.addJoin(cgJoin);
            // Both conditions are needed. Without the type criterion the delete would reach every
            // group mapping of the login, and without the login criterion it would reach every
            // user's type-170 mappings.
            userCustomGroupTableDeleteQuery.setCriteria(loginIdCriteria.and(networkDeviceTypeCriteria));
            SyMUtil.getPersistence().delete(userCustomGroupTableDeleteQuery);
            logger.log(Level.INFO,"successfully removed the data from USERCUSTOMGROUPMAPPING");
        } 
        catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Internal Server Error while removing USERCUSTOMGROUPMAPPING data for the user", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Internal Server Error", new String[0]);
        }
        logger.log(Level.INFO, "Exit from "+VMPUserOperationsImpl.class.getName()+" removeExistNetworkDeviceCGList method ");
    }
	
	/**
	 * Deletes every UserNetworkDeviceMapping row of the login with no type filter. Modify
	 * re-creates only the rows derived from the new group list.
	 */
	public static void removeUserNetworkDeviceMapping(Long loginId) throws DCAPIException {
        logger.log(Level.INFO, "Entered into "+VMPUserOperationsImpl.class.getName()+" removeUserNetworkDeviceMapping method ");
        try {
            DeleteQuery userNetworkDeviceMappingTableDeleteQuery = new DeleteQueryImpl("UserNetworkDeviceMapping");
            Criteria loginIdCriteria = new Criteria(new Column("UserNetworkDeviceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            userNetworkDeviceMappingTableDeleteQuery.setCriteria(loginIdCriteria);
            SyMUtil.getPersistence().delete(userNetworkDeviceMappingTableDeleteQuery);
            logger.log(Level.INFO,"successfully removed the data from USERNETWORKDEVICEMAPPING");
        } 
        catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Internal Server Error while removing USERNETWORKDEVICEMAPPING data for the user", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Internal Server Error", new String[0]);
        }
        logger.log(Level.INFO, "Exit from "+VMPUserOperationsImpl.class.getName()+" removeUserNetworkDeviceMapping method ");
    }

}
