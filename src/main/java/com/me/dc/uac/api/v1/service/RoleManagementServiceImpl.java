/*
 * Serves the role management API by turning database rows from RoleManagementDao into response
 * maps and by turning submitted permission trees into role changes made through the framework
 * RoleHandler. The read methods load AaaRole, UMRole and license module rows, then hand them to
 * RoleManagementUtil to build per-module permission structures. addRole and updateRole first call
 * getRoleIdList, which calls getRoleNames for each product, adds dependency role names and
 * resolves the names to IDs. RoleHandler then applies the change, and its result code is
 * translated through frameworkToApiCode before the method branches on it. The feature-level
 * methods load a FeatureRoles class by name for each module to supply notes and
 * restricted-function lists.
 */
package com.me.dc.uac.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.FeatureRoles;
import com.me.dc.uac.api.v1.model.RoleDetail;
import com.me.dc.uac.core.RoleManagementConstants;
import com.me.dc.uac.core.RoleManagementUtil;
import com.me.dc.uac.dao.RoleManagementDao;
import com.me.dc.uac.factory.RoleManagementService;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authorization.RoleHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class RoleManagementServiceImpl implements RoleManagementService {
    
    protected static Logger logger = Logger.getLogger("UserManagementLogger");
    private RoleManagementDao roleManagementDao = RoleManagementDao.getInstance();
    /**
     * The DAO and util are shared singletons used by every method. This RoleHandler instance
     * serves add, modify and delete, while getApplicableModules builds its own.
     */
    protected RoleHandler roleHandler = new RoleHandler();
    protected RoleManagementUtil roleManagementUtil = RoleManagementUtil.getInstance();
    // Maps framework role operation result codes to API response codes
    protected static Map<Integer, Integer> frameworkToApiCode = new HashMap<Integer, Integer>();
    static {
    	// Keys are result codes returned by RoleHandler.addRoles, modifyRoles and deleteRoles.
    	// Values are the API codes the write methods branch on. Each key is exactly 38814 above
    	// its value, so 40015 becomes 1201 and 40025 becomes 1211, and the eleven keys are
    	// consecutive.
    	frameworkToApiCode.put(40016, 1202);
    	frameworkToApiCode.put(40015, 1201);
    	frameworkToApiCode.put(40022, 1208);
    	frameworkToApiCode.put(40021, 1207);
    	frameworkToApiCode.put(40024, 1210);
    	frameworkToApiCode.put(40025, 1211);
    	frameworkToApiCode.put(40023, 1209);
    	frameworkToApiCode.put(40020, 1206);
    	frameworkToApiCode.put(40019, 1205);
    	frameworkToApiCode.put(40018, 1204);
    	frameworkToApiCode.put(40017, 1203);
    }
    /**
     * Builds the permission tree for every licensed module with a null role, so no role's grants
     * are marked, and places it under roleDetails. Any exception is logged and swallowed, so a
     * caller can receive a map without roleDetails instead of an error.
     */
    @Override
    public Map<String, Object> getRoleDetailsMap() {
        Map<String, Object> roleDetailsResponseMap = new LinkedHashMap<String, Object>();
        try {
            TreeMap tmModules = roleManagementUtil.getLicenseModules();
            Map<String, Object> roleDetailsMap = new LinkedHashMap<String, Object>();
            roleManagementUtil.constructRoleDetailsMap(tmModules, roleDetailsMap,null);
            roleDetailsResponseMap.put("roleDetails", roleDetailsMap);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getRoleDetailsMap", e);
        }
        return roleDetailsResponseMap;
        
    }
    
    /**
     * Returns every role name mapped to its ID, plus the sorted list of licensed module names.
     * Both DAO loads run before the try, so only a DataAccessException raised while reading rows
     * becomes the 500 DCAPIException.
     */
    @Override
    public Map<String, Object> getRolesAndLicenseModules() throws DCAPIException {
        Map<String, Object> rolesAndLicenseModulesMap = new HashMap<String, Object>();
        // The TreeMap keeps roles ordered by name in the response, and a repeated name keeps only
        // the last ID read.
        Map<String, Long> availableRoles = new TreeMap<String, Long>();
        List<String> licenseModuleList = new ArrayList<String>();
        DataObject rolesDataObject = roleManagementDao.getAvailableRoles();
        DataObject licenseModulesDO = roleManagementDao.getLicenseModules();
        try {
            if (rolesDataObject != null) {
                Iterator iterator = rolesDataObject.getRows("AaaRole");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String roleName = (String) row.get("NAME");
                    Long roleID = (Long) row.get("ROLE_ID");
                    availableRoles.put(roleName, roleID);
                }
            }
            
            if (licenseModulesDO != null) {
                Iterator ite = licenseModulesDO.getRows("DCUserModule");
                while(ite.hasNext()){
                    Row r = (Row)ite.next();
                    String moduleName = (String)r.get("MODULE_NAME");
                    // Spaces are removed from inside the name as well as from its ends, so "Foo
                    // Bar" is listed as "FooBar". This happens before sorting, so the sort order
                    // is that of the compacted names.
                    moduleName = moduleName.replace(" ", "").trim();
                    licenseModuleList.add(moduleName);
                }
                Collections.sort(licenseModuleList);
            }
            logger.log(Level.FINEST, "All Roles " + availableRoles.toString());
            logger.log(Level.FINEST, "License Modules " + licenseModuleList.toString());
            
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,
                    "Error occurred in  RoleManagementService - getRolesAndLicenseModules  method", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
        }
        rolesAndLicenseModulesMap.put("roleList", availableRoles);
        rolesAndLicenseModulesMap.put("licenseModuleList", licenseModuleList);
        return rolesAndLicenseModulesMap;
    }
    
    /**
     * Builds one role's permission tree. It gathers the names of the AaaRoles granted to the role
     * and passes them with the licensed modules to constructRoleDetailsMap, so the tree reflects
     * that role's grants. The UMRole row then adds the ID, name and translated description. If no
     * UMRole data object comes back, an empty map is returned even though the tree was built.
     * Every exception becomes a 500 DCAPIException.
     */
    @Override
    public Map<String, Object> getRoleDetailsMap(Long roleID) throws DCAPIException {
        Map<String, Object> responseMap = new LinkedHashMap<String, Object>();
        Map<String, Object> roleDetailsMap = new LinkedHashMap<String, Object>();
        try {
            DataObject dataObject = roleManagementDao.getAppliableRolesDO(roleID);
            DataObject roleInfoDO = roleManagementDao.getRoleInfo(roleID);
            TreeMap tmModules = roleManagementUtil.getLicenseModules();
            List<String> aaaRoleNameList = new ArrayList<String>();
            if (dataObject != null) {
                Iterator iterator = dataObject.getRows("AaaRole");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String aaaRoleName = (String) row.get("NAME");
                    aaaRoleNameList.add(aaaRoleName);
                }
            }
            roleManagementUtil.constructRoleDetailsMap(tmModules, roleDetailsMap, roleID, aaaRoleNameList);
            if (roleInfoDO != null) {
                Row row = roleInfoDO.getRow("UMRole");
                String roleDescription = (String) row.get("UM_ROLE_DESCRIPTION");
                String roleName = (String) row.get("UM_ROLE_NAME");
                Long roleId = (Long) row.get("UM_ROLE_ID");
                responseMap.put("roleId", roleId);
                responseMap.put("roleName", roleName);
                // The stored description is treated as a message key and resolved through I18N.
                responseMap.put("roleDescription", I18N.getMsg(roleDescription));
                responseMap.put("roleDetails", roleDetailsMap);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    "Error occurred in  RoleManagementService - getRoleDetailsMap method", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
        }
        return responseMap;
    }
    
    /**
     * Produces the detail view of one role: name, translated description, formatted creation time,
     * creator, a flat controlPermissions list and an isEditable flag. If getRoleInfo returns null,
     * an empty map is returned. Any exception becomes a 500 DCAPIException.
     */
    @Override
    public Map<String , Object> getRoleDetails(Long roleID) throws DCAPIException {
        Map<String, Object> roleDetailsMap = new HashMap<String, Object>();
        try {
            DataObject roleInfoDO = roleManagementDao.getRoleInfo(roleID);
            if(roleInfoDO != null){
                Row row = roleInfoDO.getRow("UMRole");
                String roleDescription = "";
                // A null description becomes "" before it is passed to I18N.getMsg.
                if(row.get("UM_ROLE_DESCRIPTION") != null){
                    roleDescription = (String) row.get("UM_ROLE_DESCRIPTION");
                }
                String roleName = (String) row.get("UM_ROLE_NAME");
                Long createdTime = (Long) row.get("CREATION_TIME");
                String createdBy = (String) row.get("ADMIN_NAME");
                TreeMap tmModules = roleManagementUtil.getLicenseModules();
                DataObject aaaRolesDO = roleManagementDao.getAppliableRolesDO(roleID);
                List<String> aaaRoleNameList = new ArrayList<String>();
                if (aaaRolesDO != null) {
                    Iterator iterator = aaaRolesDO.getRows("AaaRole");
                    while (iterator.hasNext()) {
                        // The row variable is reused here, so it no longer points at the UMRole
                        // row. This is why every UMRole field is read above, before the loop.
                        row = (Row) iterator.next();
                        String aaaRoleName = (String) row.get("NAME");
                        aaaRoleNameList.add(aaaRoleName);
                    }
                }
                List<Map> controlPermissions = new ArrayList<Map>();
                // Builds a list form of the same per-module permissions that getRoleDetailsMap
                // builds as a map. It is filled in place from the licensed modules and the role's
                // granted AaaRole names.
                roleManagementUtil.constructRoleDetailsList(tmModules, controlPermissions, roleID, aaaRoleNameList);
                roleDetailsMap.put("roleName", roleName);
                roleDetailsMap.put("roleDescription", I18N.getMsg(roleDescription));
                roleDetailsMap.put("createdTime", Utils.getEventTime(createdTime));
                roleDetailsMap.put("createdBy", createdBy);
                roleDetailsMap.put("controlPermissions", controlPermissions);
                
                // The role is editable only when all three checks pass. For example, if
                // modification is allowed and this is not a probe server but demo mode is on,
                // isEditable is false.
                boolean isEditable = DMUserHandler.isRoleModificationAllowed(roleID.toString())
                        && !SyMUtil.isProbeServer() && !ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
                roleDetailsMap.put("isEditable", isEditable);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    "Error occurred in  RoleManagementService - getRoleDetails method", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
        }
        return roleDetailsMap;
    }

    /**
     * Returns the role as a RoleDetail object instead of a map. The granted AaaRole names are
     * sorted alphabetically, and the UMRole row fills the name, description and ID.
     */
    @Override
    public RoleDetail getRoleDetail(Long roleID) throws DCAPIException {
        RoleDetail roleDetail = new RoleDetail();
        try {
            DataObject dataObject = roleManagementDao.getAppliableRolesDO(roleID);
            DataObject roleInfoDO = roleManagementDao.getRoleInfo(roleID);
            List<String> aaaRoleList = new ArrayList<String>();
            if (dataObject != null) {
                Iterator iterator = dataObject.getRows("AaaRole");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String aaaRoleName = (String) row.get("NAME");
                    aaaRoleList.add(aaaRoleName);
                }
                Collections.sort(aaaRoleList);
                // The list is set only when the AaaRole data object is non-null. Otherwise
                // RoleDetail keeps whatever it holds by default.
                roleDetail.setAaaRoleList(aaaRoleList);
            }
            if (roleInfoDO != null) {
                Row row = roleInfoDO.getRow("UMRole");
                roleDetail.setRoleDescription((String) row.get("UM_ROLE_DESCRIPTION"));
                roleDetail.setRoleName((String) row.get("UM_ROLE_NAME"));
                roleDetail.setRoleID((Long) row.get("UM_ROLE_ID"));
                // The default-administrator check uses the caller's roleID, not the ID read from
                // the row.
                roleDetail.setDefaultAdminRole(DMUserHandler.isDefaultAdministratorRole(roleID));
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,
                    "Error occurred in  RoleManagementService - getRoleDetail method", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
        }
        return roleDetail;
    }

	/**
	 * Converts the DAO's TreeMap of applicable roles into a list of {label: key, value: value}
	 * maps in key order. Both parts go through String.valueOf, so a null key or value becomes the
	 * text "null". An exception is logged, and the list built up to that point is still returned.
	 */
	@Override
	public List<Map> getApplicableRoles() {
		TreeMap roleMap = roleManagementDao.getApplicableRoles();
		List<Map> roleList = new ArrayList<Map>(roleMap.size());
		try
		  {
		    for(Object entry: roleMap.entrySet())
		    {
		      Map.Entry<String, String> object = (Map.Entry<String, String>) entry;
		      Map<String, String> map = new HashMap<String, String>(3);
		      map.put("label", String.valueOf(object.getKey()));
		      map.put("value", String.valueOf(object.getValue()));
		      roleList.add(map);
		    }
		  }
		  catch(Exception e)
		  {
		    logger.log(Level.SEVERE,"Error occurred in  RoleManagementService - getApplicableRole()",e);
		  }
		  return roleList;
	}
    
    /**
     * Creates a role from the request's roleName, roleDescription and roleDetails tree. On
     * framework success it returns the name, the newly assigned ID, the success code and a
     * localized message. A duplicate name yields a 400 DCAPIException with code 1204. Every other
     * mapped code yields a 500 DCAPIException carrying that code.
     */
    @Override
    public Map<String, Object> addRole(Map requestMap, String loginName, HttpServletRequest httpServletRequest) throws DCAPIException {
        String roleName = (String) requestMap.get("roleName");
        String roleDescription = (String) requestMap.get("roleDescription");
        // A null or empty description is stored as "-".
        roleDescription = (roleDescription != null && !roleDescription.isEmpty()) ? roleDescription :"-";
        Map<String, Object> roleDetailsMap = (Map) requestMap.get("roleDetails");
        // This is resolved before the try, so a DCAPIException from getRoleIdList reaches the
        // caller directly.
        String[] roleIdList = getRoleIdList(roleDetailsMap);
        // The resolved ID array is passed through UEMEditionHandler.populationUEMRoles, and its
        // result replaces the array that RoleHandler receives.
        roleIdList = com.me.galderel.server.admin.UEMEditionHandler.populationUEMRoles(roleIdList);
        try {
            Map<String, Object> responseMap = new HashMap<String, Object>();
            int responseCode = roleHandler.addRoles(roleName, roleDescription, loginName, roleIdList);
            responseCode = frameworkToApiCode.get(responseCode);
            if (responseCode == 1201) {
                responseMap.put("roleName", roleName);
                // The ID is looked up by name after creation, because addRoles returns only a
                // result code.
                responseMap.put("roleId", DMUserHandler.getRoleID(roleName));
                responseMap.put("successCode", String.valueOf(responseCode));
                String successMessage = "";
                // If translation fails, the message stays "" while the role is still reported as
                // added.
                try{
                    successMessage = I18N.getMsg("dc.roles.roles_added",roleName);
                }catch(Exception exception){
                    logger.log(Level.SEVERE, "Exception while translating the Key: "+ "dc.roles.roles_added" + " with args: " + roleName,exception);
                }
                responseMap.put("message", successMessage);
                return responseMap;
            }
            else if(responseCode == 1204){
                throw new DCAPIException(Response.Status.BAD_REQUEST,Long.valueOf(responseCode),"dc.roles.roles_exists");
            }
            else{
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,Long.valueOf(responseCode),"dc.rest.api_internal_error");
            }
        } catch (Exception e) {
            // DCAPIExceptions thrown above are rethrown unchanged so their specific codes are
            // kept. Only unexpected exceptions become the generic internal error.
            if (e instanceof DCAPIException) {
                throw (DCAPIException)e;
            }
            logger.log(Level.WARNING, "Exception in addRole",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
        }
    }
    
    /**
     * Turns the submitted tree, keyed by product name, into role ID strings for RoleHandler. For
     * example, {"A": {...}, "B": {...}} collects the names from both products into one set, so a
     * role granted by both is counted once. Dependency names are then added, and the set is
     * resolved to IDs.
     */
    @Override
    public String[] getRoleIdList(Map roleDetailsMap) throws DCAPIException {
        try {
            Set<String> roleNameSet = new HashSet<String>();
            Set<String> productNameSet = roleDetailsMap.keySet();
            for (String productName : productNameSet) {
                roleNameSet.addAll(getRoleNames(roleDetailsMap,productName));
            }
            // Dependency role names are added to the set in place, so the IDs looked up next
            // include them.
            roleManagementUtil.handleDependencyRoleNames(roleNameSet);
            logger.log(Level.FINE,"Role Names: "+roleNameSet);
            List<Long> roleIdList = roleManagementDao.getRoleIdsFromRoleNames(roleNameSet);
            logger.log(Level.FINE,"Role IDs: "+roleIdList);
            // Null IDs returned by the DAO are dropped, and the rest are converted to strings in
            // the order the DAO returned them.
            String[] roleIdsArray = roleIdList.stream().filter(Objects::nonNull).map(String::valueOf).toArray(String[] ::new);
            return roleIdsArray;
        } catch(DCAPIException e) {
            throw e;
        } catch(Exception e) {
            logger.log(Level.WARNING,"Exception in getRoleIdList", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
        }
    }
    
    /**
     * Reads one product's "modules" list, where each module map holds metadata keys plus
     * access-level index keys such as "0" or "1" with Boolean values. A module whose "-1" flag is
     * true is skipped. For every other index key set to true, the role name at that index in the
     * module's constant role list is added. Modules with a feature class use feature-based names
     * instead. For example, {"value":"M","-1":false,"0":false,"1":true} adds element 1 of M's role
     * list.
     */
    @Override
    public Set getRoleNames(Map roleDetailsMap, String productName) {
        Set<String> roleNameSet = new HashSet<String>();
        Map<String,Object> productMap = (Map<String, Object>) roleDetailsMap.get(productName);
        List<Map<String,Object>> modulesMapList = (List<Map<String, Object>>) productMap.get("modules");
        for (Map<String,Object> moduleMap : modulesMapList) {
            if((Boolean)moduleMap.get("-1")){
                continue;
            }
            List<String> roleNames = (List) RoleManagementConstants.modulesRoleDetailsMap.get(moduleMap.get("value"));
            Set<String> moduleKeySet = moduleMap.keySet();
            for (Object key : moduleKeySet) {
                // These four keys carry module metadata, not access levels. The "-1" key is not
                // skipped here, but it is always false at this point because of the check above,
                // so it is never selected.
                if(key.equals("displayName") || key.equals("value") || key.equals("selectedFeatures") ||  key.equals("moduleId")){
                    continue;
                }
                if ((Boolean)moduleMap.get(key)) {
                    
                    // This feature path applies only when the module has a feature class and the
                    // request supplied both selectedFeatures and moduleId. Otherwise the plain
                    // role list is used.
                    if (RoleManagementConstants.moduleNameFeatureClassMap.containsKey(moduleMap.get("value")) 
                            && moduleMap.containsKey("selectedFeatures")
                            && moduleMap.containsKey("moduleId")) {
                        List<Long> selectedFeatures = (List<Long>) moduleMap.get("selectedFeatures");
                        // On the professional edition, feature IDs the module cannot grant are
                        // removed from the request's own selectedFeatures list in place before
                        // role names are derived.
                        if(LicenseProvider.getInstance().isProfessionalEdition()) {
                        	List<Long> featureIdsWithNoAccess = roleManagementUtil.getNotApplicableFeatureIds(new Long(String.valueOf(moduleMap.get("moduleId"))));
                        	if(featureIdsWithNoAccess != null && !featureIdsWithNoAccess.isEmpty()) {
                        		selectedFeatures.removeAll(featureIdsWithNoAccess);
                        	}
                        }
                        // Adds the roles for the chosen features at this access level, plus the
                        // module's base feature role at the same index from modulesFeatureRoleMap.
                        // The continue then keeps the plain role list from also being applied.
                        roleNameSet.addAll(roleManagementUtil.getRoleNames(String.valueOf(moduleMap.get("value")),Integer.parseInt(key.toString()),selectedFeatures));
                        ((Set) roleNameSet).add(((List) RoleManagementConstants.modulesFeatureRoleMap.get(moduleMap.get("value"))).get(Integer.parseInt(key.toString())));
                        continue;
                    }
                    // The key text is the index, so key "2" selects the third name in the module's
                    // role list.
                    roleNameSet.add(roleNames.get(Integer.parseInt(key.toString())));
                }
                
            }
        }
        return roleNameSet;
    }
    
    /**
     * Modifies an existing role in the same way addRole creates one. It resolves role IDs first,
     * calls modifyRoles, and treats mapped code 1205 as success and 1204 as a duplicate name. Any
     * other code becomes a 500 DCAPIException carrying that code.
     */
    @Override
    public Map<String, Object> updateRole(Map requestMap, String loginName, HttpServletRequest httpServletRequest) throws DCAPIException {
        String roleID = (String) requestMap.get("roleId");
        String roleName = (String) requestMap.get("roleName");
        String roleDescription = (String) requestMap.get("roleDescription");
        roleDescription = (roleDescription != null && !roleDescription.isEmpty()) ? roleDescription :"-";
        Map<String, Object> roleDetailsMap = (Map) requestMap.get("roleDetails");
        String[] roleIdList = getRoleIdList(roleDetailsMap);
        roleIdList = com.me.galderel.server.admin.UEMEditionHandler.populationUEMRoles(roleIdList);
        try {
            Map<String, Object> responseMap = new HashMap<String, Object>();
            int responseCode = roleHandler.modifyRoles(roleID, roleName, roleDescription, loginName, roleIdList);
            responseCode = frameworkToApiCode.get(responseCode);
            if (responseCode == 1205) {
                responseMap.put("roleName", roleName);
                // The returned roleId is looked up by the submitted name rather than echoed from
                // the request.
                responseMap.put("roleId", DMUserHandler.getRoleID(roleName));
                responseMap.put("successCode", String.valueOf(responseCode));
                String successMessage = "";
                try{
                    successMessage = I18N.getMsg("dc.roles.role_modified",roleName);
                }catch(Exception exception){
                    logger.log(Level.SEVERE, "Exception while translating the Key: " + "dc.roles.role_modified" + " with args: " + roleName, exception);
                }
                responseMap.put("message", successMessage);
            }
            else if(responseCode == 1204){
                throw new DCAPIException(Response.Status.BAD_REQUEST,Long.valueOf(responseCode),"dc.roles.roles_exists");
            }
            else{
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,Long.valueOf(responseCode),"dc.rest.api_internal_error");
            }
            return responseMap;
        } catch (Exception e) {
            if (e instanceof DCAPIException) {
                throw (DCAPIException)e;
            }
            logger.log(Level.WARNING, "Exception in updateRole", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
        }
    }
    
    /**
     * Deletes a role and, unlike add and update, returns a Response for the framework outcomes it
     * recognizes instead of throwing. Mapped 1207 is success. 1210, 1209 and 1211 become 412
     * responses using the not-found, users-mapped and AD-provisioning message keys. Any other code
     * becomes a 500 response.
     */
    @Override
    public Response deleteRole(String roleID, String loginName, HttpServletRequest httpServletRequest) throws DCAPIException {
        try {
            // The name is read before deletion so the success and not-found messages can include
            // it. A non-numeric roleID fails in Long.parseLong and ends as the generic 500
            // DCAPIException.
            String roleName = getRoleDetail(Long.parseLong(roleID)).getRoleName();
            int responseCode = roleHandler.deleteRoles(roleID.toString(),loginName);
            responseCode = frameworkToApiCode.get(responseCode);
            if(responseCode == 1207){
                return DCAPIResponse.dcSuccessResponse((long) responseCode, "dc.roles.role_deleted",roleName);
            }
            else if(responseCode == 1210){
                return DCAPIResponse.dcErrorResponse(Response.Status.PRECONDITION_FAILED, Long.valueOf(responseCode), "dc.roles.not_found",roleName);
            }
            else if(responseCode == 1209){
                return DCAPIResponse.dcErrorResponse(Response.Status.PRECONDITION_FAILED, Long.valueOf(responseCode), "dc.admin.role.user_mapped_to_role");
            }
            else if(responseCode == 1211){
                return DCAPIResponse.dcErrorResponse(Response.Status.PRECONDITION_FAILED, Long.valueOf(responseCode), "dc.admin.role.ad_user_provison_mapped_to_role");
            }
            else{
                return DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
            }
        } catch (Exception e) {
            if (e instanceof DCAPIException) {
                throw (DCAPIException)e;
            }
            logger.log(Level.WARNING, "Exception in deleteRole", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
        }
    }
    
    /**
     * Reports which product modules a role may use, as ten Boolean flags. A missing roleId becomes
     * -1. Any negative ID sets every flag true without consulting RoleHandler, for example when no
     * role exists yet. Otherwise each flag asks RoleHandler whether that UM role has permission
     * for the matching module code.
     */
    @Override
    public Map<String, Boolean> getApplicableModules(Map<String, String> roleMap) throws DCAPIException {
        Long umRoleId = Long.parseLong(roleMap.get("roleId") == null ? "-1" : roleMap.get("roleId"));
        RoleHandler rh = new RoleHandler();
        Map<String, Boolean> applicableModules = new HashMap<String, Boolean>();
        try {
            if (umRoleId < 0) {
                applicableModules.put("hasMDMModule", true);
                applicableModules.put("hasDCModule", true);
                applicableModules.put("hasOSDModule", true);
                applicableModules.put("hasBSPModule", true);
                applicableModules.put("hasDCMModule", true);
                applicableModules.put("hasAppCtrlModule", true);
                applicableModules.put("hasBitLockerModule", true);
                applicableModules.put("hasNetworkDeviceModule", true);
                applicableModules.put("hasVulnerabilityModule", true);
                applicableModules.put("hasDLPModule", true);
            } 
            else
            {
                applicableModules.put("hasMDMModule",
                        rh.hasUmRoleApplicationPermission("MDM", umRoleId));
                applicableModules.put("hasDCModule",
                        rh.hasUmRoleApplicationPermission("DC", umRoleId));
                applicableModules.put("hasOSDModule",
                        rh.hasUmRoleApplicationPermission("OSD", umRoleId));
                applicableModules.put("hasBSPModule",
                        rh.hasUmRoleApplicationPermission("BSP", umRoleId));
                applicableModules.put("hasDCMModule",
                        rh.hasUmRoleApplicationPermission("DCM", umRoleId));
                applicableModules.put("hasAppCtrlModule",
                        rh.hasUmRoleApplicationPermission("APPCTRL", umRoleId));
                applicableModules.put("hasBitLockerModule",
                        rh.hasUmRoleApplicationPermission("BITLOCKER", umRoleId));
                applicableModules.put("hasNetworkDeviceModule",
                        rh.hasUmRoleApplicationPermission("NETDEVMGMT", umRoleId));
                applicableModules.put("hasVulnerabilityModule",
                        rh.hasUmRoleApplicationPermission("VULMGMT", umRoleId));
                applicableModules.put("hasDLPModule",
                        rh.hasUmRoleApplicationPermission("DLP", umRoleId));
            }
        
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getApplicableModules", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
        }
        return applicableModules;
    }
    
    /**
     * Checks whether a UMRole already uses the trimmed name and returns the answer under
     * isRoleNameExist. A null roleName throws inside the try and becomes the 500 DCAPIException.
     */
    @Override
    public Map<String, Boolean> isRoleNameExist(String roleName) throws DCAPIException {
        Map<String, Boolean> responseMap = new HashMap<String, Boolean>();
        try{
            Criteria checkCriteria = new Criteria(new Column("UMRole", "UM_ROLE_NAME"), roleName.trim(), 0,false);
            DataObject dataObject = SyMUtil.getPersistence().get("UMRole", checkCriteria);
            // The same criteria is applied again when picking the row from the fetched data
            // object. A null row means no match.
            Row row = dataObject.getRow("UMRole", checkCriteria);
            if(row != null){
                logger.log(Level.WARNING,"Role name ("+roleName+")already exists");
                responseMap.put("isRoleNameExist", Boolean.TRUE);
            }
            else
            {
                    responseMap.put("isRoleNameExist", Boolean.FALSE);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in isRoleNameExist ",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
        }
        return responseMap;
    }
    
    /**
     * Wraps the DMUserHandler check in a single-entry map so it can be returned as a response
     * body.
     */
    @Override
    public Map<String, Boolean> isDefaultAdministratorRole(Long roleID) {
    	Boolean isDefaultAdministratorRole = DMUserHandler.isDefaultAdministratorRole(roleID);
    	Map<String, Boolean> result = new HashMap<String,Boolean>();
    	result.put("isDefaultAdministratorRole", isDefaultAdministratorRole);
    	return result;
    }
    
    /**
     * Builds the feature picker for one module and access level. The submodule rows become
     * submodule maps, while applicableFeatureList is handed to getSubModuleMap on every pass and
     * returned as applicableFeatures. With a roleId, selectedFeatures comes from the role's stored
     * UEMFeature rows. Without one, selectedFeatures is that same applicable list, so a new role
     * starts with every applicable feature selected.
     */
    @Override
    public Map<String, Object> getFeatureRoles(Long moduleId, int accessLevel, Long roleId) throws DataAccessException {
    	List<Map> subModuleList = new ArrayList<>();
    	DataObject subModuleDO = roleManagementDao.getSubModuleDO(moduleId);
        Map<String, Object> featureRolesMap = new HashMap<>();
        List<Long> applicableFeatureList = new ArrayList<>();
        try {
        	Iterator iterator = subModuleDO.getRows("DCUserSubModule");
        	while (iterator.hasNext()) {
        		Row row = (Row) iterator.next();
        		Long subModuleId = (Long) row.get("SUBMODULE_ID");
        		String subModuleName = (String) row.get("SUBMODULE_NAME");
        		
        		Map<String, Object> subModuleMap = roleManagementUtil.getSubModuleMap(accessLevel, subModuleId, subModuleName, moduleId, applicableFeatureList);
        		
    			// A submodule is omitted from the response when getSubModuleMap returns null.
    			if(subModuleMap != null) {
    				subModuleList.add(subModuleMap);
    			}	
        	}
        	featureRolesMap.put("subModules", subModuleList);
        	featureRolesMap.put("applicableFeatures", applicableFeatureList);
        	if(roleId != null) {
        		DataObject selectedFeatureRolesDO = roleManagementDao.getSelectedFeatureRolesDO(moduleId, accessLevel, roleId);
        		Iterator iterator2 = selectedFeatureRolesDO.getRows("UEMFeature");
        		List<Long> selectedFeatures = new ArrayList<Long>();
        		while(iterator2.hasNext()) {
        			Row row = (Row) iterator2.next();
        			Long featureId = (Long) row.get("FEATURE_ID");
        			selectedFeatures.add(featureId);
        		}
        		featureRolesMap.put("selectedFeatures", selectedFeatures);
        	}
        	else {
        		featureRolesMap.put("selectedFeatures", applicableFeatureList);
        	}
        	
        	// When the module has a FeatureRoles class, it is instantiated by reflection to add
        	// its additional note. Without one, the additionalNote key is simply left out.
        	String featureClassName = roleManagementUtil.getFeatureClassName(moduleId);
        	if(featureClassName != null && !featureClassName.isEmpty()) {
        		FeatureRoles featureRoles = (FeatureRoles)Class.forName(featureClassName).newInstance();
        		featureRolesMap.put("additionalNote", featureRoles.getAdditionalNote());
        	}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getFeatureRoles", e);
            // Every failure, including reflection errors, is replaced by a new
            // DataAccessException. The original exception appears only in the log.
            throw new DataAccessException();
        }
		return featureRolesMap;
    }
    
    /**
     * Describes what a role can and cannot do within a module. The module's FeatureRoles note is
     * returned as functionsAllowed, and the util supplies the restricted list for this role. A
     * module without a feature class is logged and answered with a plain Exception, which the
     * caller must handle.
     */
    @Override
	public Map<String, Object> getFeatureDetails(Long moduleId, Long roleId) throws Exception {
    	Map<String, Object> featureDetailsMap = new HashMap<>();
			String featureClassName = roleManagementUtil.getFeatureClassName(moduleId);
        	if(featureClassName != null && !featureClassName.isEmpty()) {
        		FeatureRoles featureRoles = (FeatureRoles)Class.forName(featureClassName).newInstance();
        		featureDetailsMap.put("functionsAllowed", featureRoles.getAdditionalNote());
        		featureDetailsMap.put("functionsRestricted", roleManagementUtil.getRestrictedFeaturesList(moduleId, roleId));
        	}
        	else {
        		logger.log(Level.SEVERE, "Module not supported for feature roles, module id: {0}", moduleId);
            	throw new Exception();
        	}
		return featureDetailsMap;
	}
}
