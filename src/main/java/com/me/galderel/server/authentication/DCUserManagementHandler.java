/*
 * Implements the user-management API by handing work to the desktop, mobile and integration
 * helpers and reshaping what they return. Adding and updating both go through addOrUpdateUser,
 * which stores the login extension and the remote-office mapping; the computer and mobile group
 * mappings are written afterwards. updateUser first clears the login's existing group and resource
 * mapping, so the new lists replace the old ones. The read methods turn group rows into maps with
 * the key names the API returns. The class keeps no state apart from a shared logger.
 */
package com.me.galderel.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.core.DCCoreUserUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.IntegrationModel;
import com.me.ems.onpremise.apikeymgmt.core.APIKeyMgmtHandler;
import com.me.ems.onpremise.apikeymgmt.core.IntegrationHandler;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;
import com.me.ems.onpremise.uac.core.UserManagementAPI;
import com.me.mdm.onpremise.server.authentication.MDMPUserHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class DCUserManagementHandler implements UserManagementAPI {

    private static Logger logger = Logger.getLogger("UserManagementLogger");

    /**
     * Shared by addUser and updateUser. The get on loginID throws if the key is absent and needs a
     * Long value, so an Integer fails the cast. A missing scope becomes 0 and a missing
     * currentUserID becomes 0. The remote-office mapping is written only for a non-empty roList,
     * so a null or empty list leaves any existing remote-office mapping in place.
     */
    public void addOrUpdateUser(JSONObject jsonObject) throws Exception {

        Long loginID = (Long)jsonObject.get("loginID");
        Integer computerScope = jsonObject.optInt("scope", 0);
        String[] roList = (String[])jsonObject.opt("roList");
        Long creatorUserID = jsonObject.optLong("currentUserID");
        DCUserHandler userHandler = DCUserHandler.getInstance();
        userHandler.addOrUpdateUserInDCLoginExtn(loginID, computerScope, creatorUserID);
        if (roList != null && roList.length != 0) {
            DCUserHandler.setRemoteOfficeForUser(loginID, roList);
        }

    }

    @Override
    public void addUser(JSONObject jsonObject) throws Exception {

        // loginID and cgList are read before addOrUpdateUser runs, so a bad loginID fails before
        // anything is written.
        Long loginID = (Long) jsonObject.get("loginID");
        String[] cgList = (String[])jsonObject.opt("cgList");
        addOrUpdateUser(jsonObject);
        DCUserHandler dcUserHandler = DCUserHandler.getInstance();
        if (cgList != null && cgList.length != 0) {
            dcUserHandler.setCustomGroupForUser(loginID, cgList);
        }
        String[] deviceGroupList = (String[])jsonObject.opt("deviceGroupList");
        // Called even when deviceGroupList is null or empty; what happens then is left to
        // MDMPUserHandler.
        MDMPUserHandler.setCustomGroupForUser(loginID, deviceGroupList);
    }

    @Override
    public List<String> getMappingDetailsInString(Long loginId) throws Exception {
        return DCUserHandler.getMappingDetailsInString(loginId);
    }

    @Override
    public void updateUser(JSONObject jsonObject) throws Exception {

        Long loginID = (Long) jsonObject.get("loginID");
        String[] cgList = (String[])jsonObject.opt("cgList");
        DCUserHandler dcUserHandler = DCUserHandler.getInstance();
        // The old group and resource mapping has to be removed before the new lists are written;
        // otherwise the new groups would be added to the old ones.
        dcUserHandler.deleteUserCGAndResourceMapping(loginID);
        addOrUpdateUser(jsonObject);
        if (cgList != null && cgList.length != 0) {
            dcUserHandler.setCustomGroupForUser(loginID, cgList);
        }
        // The login stored under this key is re-applied as the super admin after each update,
        // whichever user was edited.
        Long adminLoginId = DBUtil.getUVHValue("AaaLogin:login_id:0");/* No I18N */
        DCUserHandler.getInstance().updateDCSuperAdminLoginId(adminLoginId);

        String[] deviceGroupList = (String[])jsonObject.opt("deviceGroupList");
        MDMPUserHandler.setCustomGroupForUser(loginID, deviceGroupList);
    }

    /**
     * Checks only that a group list is present for scopes that need one; it does not check the
     * group IDs themselves. The computer scope is checked before the device scope, so its error is
     * reported first. Example: computerScopeType 1 with an empty staticComputerGroups list throws
     * GENERIC0009 naming that field, and computerScopeType 3 throws BAD_REQUEST.
     */
    @Override
    public void validateUser(UserDetails userDetails) throws APIException {

        int computerScopeType = userDetails.getComputerScopeType();
        int deviceScopeType = userDetails.getDeviceScopeType();

        List<String> staticComputerGroups= userDetails.getStaticComputerGroups();
        List<String> remoteOfficeGroups= userDetails.getRemoteOfficeGroups();
        List<String> mobileDeviceGroups= userDetails.getMobileDeviceGroups();

        // 0 needs no list, 1 needs static computer groups and 2 needs remote-office groups; any
        // other value is rejected.
        switch (computerScopeType){
            case 0:
                // ALL SCOPE TYPE
                break;
            case 1:
                // STATIC GROUP SCOPE TYPE
                if(staticComputerGroups==null || staticComputerGroups.isEmpty()){
                    throw new APIException("GENERIC0009","staticComputerGroups");
                }
                break;
            case 2:
                // REMOTEOFFICE GROUP SCOPE TYPE
                if(remoteOfficeGroups==null || remoteOfficeGroups.isEmpty()){
                    throw new APIException("GENERIC0009","remoteOfficeGroups");
                }
                break;
            default:
                throw new APIException(Response.Status.BAD_REQUEST,"GENERIC0009","ems.api.error.insuffcient_data");
        }

        // Device scope accepts only 0 or 1; a scope of 1 needs at least one mobile device group.
        switch (deviceScopeType){
            case 0:
                // ALL SCOPE TYPE
                break;
            case 1:
                // STATIC GROUP SCOPE TYPE
                if(mobileDeviceGroups==null || mobileDeviceGroups.isEmpty()){
                    throw new APIException("GENERIC0009","mobileDeviceGroups");
                }
                break;
            default:
                throw new APIException(Response.Status.BAD_REQUEST,"GENERIC0009","ems.api.error.insuffcient_data");
        }


    }
    
    @Override
    public void handleAdminUserDelete(Long loginID, HashMap userContactInfo){
        DCUserHandler.getInstance().handleAdminUserDelete(loginID, userContactInfo);
    }
    
    @Override
    public boolean deleteUser(JSONObject deleteUserJObj, HashMap userDelPII) throws Exception{
        return DCUserHandler.getInstance().deleteUser(deleteUserJObj, userDelPII);
    }

    /**
     * Renames each assigned mobile group row's keys to the API names, for example CUSTOM_GP_ID to
     * group_id; MEMBER_COUNT and CUSTOM_GP_CATEGORY keep upper-case names. Hashtable rejects null
     * values, so a row missing any of the six source fields throws NullPointerException.
     */
    @Override
    public List getMobileUserMappingCustomGroup(Long loginID) throws Exception
    {
        List<Hashtable> finalMappedCustomGroupList = new ArrayList<Hashtable> ();
        Hashtable mdmHash=null;
        List<Hashtable> mdmList = MDMGroupHandler.getAssignedCustomGroupsForUser(loginID);
        for(Hashtable temp : mdmList)
        {
            mdmHash = new Hashtable<>();
            mdmHash.put("group_id", temp.get("CUSTOM_GP_ID"));
            mdmHash.put("name", temp.get("CUSTOM_GP_NAME"));
            mdmHash.put("group_type", temp.get("CUSTOM_GP_TYPE"));
            mdmHash.put("MEMBER_COUNT", temp.get("CUSTOM_GP_MEMBER_COUNT"));
            mdmHash.put("CUSTOM_GP_CATEGORY", temp.get("CUSTOM_GP_CATEGORY"));
            mdmHash.put("customerID", temp.get("CUSTOMER_ID"));
            finalMappedCustomGroupList.add(mdmHash);
        }
        return finalMappedCustomGroupList;
    }

    /**
     * Same reshaping for computer custom groups, for example customGroupID to groupId. A null
     * field in any source row again makes Hashtable.put throw.
     */
    @Override
    public List getComputerUserMappingCustomGroup(Long loginID) throws Exception {
        List<Hashtable> finalMappedCustomGroupList = new ArrayList<Hashtable> ();
        Hashtable cgHash=null;
        List<Hashtable> cgList = DCCoreUserUtil.getUserMappingCG(loginID);
        for(Hashtable temp : cgList)
        {
            cgHash = new Hashtable<>();
            cgHash.put("groupId", temp.get("customGroupID"));
            cgHash.put("groupName", temp.get("customGroupName"));
            cgHash.put("customGroupDomain", temp.get("customGroupDomain"));
            cgHash.put("groupCategory", temp.get("customGroupCategory"));
            cgHash.put("customerID", temp.get("customerID"));
            finalMappedCustomGroupList.add(cgHash);
        }
        return finalMappedCustomGroupList;
    }

    @Override
    public List getComputerUserMappingRemoteOffice(Long loginID) throws Exception {
        // Remote-office rows are returned as they come from DCCoreUserUtil, without renaming.
        return DCCoreUserUtil.getUserMappingRO(loginID);
    }

    @Override
    public Map<? extends String, ?> getAddUserDetails() throws Exception {
        Map<String,Object> preUserAddFormMap = new HashMap<>();
        try{
            // Evaluates to true only when the license type is not "T" and the user limit has been
            // reached. If the check throws, the exception is logged and the key is left out of the
            // map rather than set to false.
            preUserAddFormMap.put("isUserLimitReached",!DCLicenseHandler.getInstance().getLicenseType().equals("T") && LicenseProvider.getInstance().isUserLimitReached());
        }
        catch (Exception ex){
            logger.log(Level.WARNING,"UserMgmt: Exception occurred - getAddUserDetails ",ex);
        }
        // Added after the limit flag, so any key of the same name from the account-management API
        // overwrites it.
        preUserAddFormMap.putAll(DCApiFactoryProvider.getUserAccountManagementAPI().getAddUserDetails());
        return preUserAddFormMap;
    }

    @Override
    public List<IntegrationModel> getUserIntegrationDetails(Long loginID) throws Exception {
        // Limits the integration query to API credentials whose APICredentialLoginRel.LOGIN_ID
        // equals this login.
        Criteria cr = new Criteria(Column.getColumn("APICredentialLoginRel","LOGIN_ID"),loginID, QueryConstants.EQUAL);
        SelectQuery sq = IntegrationHandler.getIntegrationDetails(cr);
        // Adds the API-key details to the same query; null is passed as the second argument.
        sq = APIKeyMgmtHandler.getApiDetails(sq,null);
        DataObject dO = SyMUtil.getPersistence().get(sq);
        return IntegrationHandler.getInstance().getIntegartionDetailsList(dO);
    }

}
