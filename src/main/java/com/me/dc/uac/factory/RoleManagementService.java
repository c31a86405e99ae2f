/*
 * Declares the role-management operations each server-specific implementation supplies, and adds
 * two default methods that turn a role-details map into the set of role names it grants.
 * getAaaRoleNames walks every product key of that map and merges the names getRoleNames finds for
 * each product. getRoleNames reads the product's module list and maps each checked permission
 * index to a role name through RoleManagementConstants. It then passes the set to
 * RoleManagementUtil for dependency handling before returning it.
 */
package com.me.dc.uac.factory;

import com.adventnet.persistence.DataAccessException;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.RoleDetail;
import com.me.dc.uac.core.RoleManagementConstants;
import com.me.dc.uac.core.RoleManagementUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface RoleManagementService {

    Map<String, Object> getRoleDetailsMap();

    Map<String, Object> getRolesAndLicenseModules() throws DCAPIException;

    Map<String, Object> getRoleDetailsMap(Long roleID) throws DCAPIException;

    Map<String, Object> getRoleDetails(Long roleID) throws DCAPIException;

    RoleDetail getRoleDetail(Long roleID) throws DCAPIException;

    List<Map> getApplicableRoles();

    Map addRole(Map requestData, String roleName, HttpServletRequest request) throws DCAPIException;

    String[] getRoleIdList(Map roleDetails) throws DCAPIException;

    Map updateRole(Map requestData, String roleId, HttpServletRequest request) throws DCAPIException;

    Response deleteRole(final String roleId, final String roleDetails, final HttpServletRequest request) throws DCAPIException;

    Map<String, Boolean> getApplicableModules(Map<String, String> resourceIdentifier) throws DCAPIException;

    Map<String, Boolean> isRoleNameExist(String roleJSON) throws DCAPIException;

    Map<String, Boolean> isDefaultAdministratorRole(Long roleId);

    Map<String, Object> getFeatureRoles(Long resourceId, int resourceType, Long customerId) throws DataAccessException;

    public Map<String, Object> getFeatureDetails(Long roleId, Long accountId) throws Exception;

    /**
     * Unions role names across all products; an empty map gives an empty set, and every value must
     * be a product map shaped as getRoleNames expects.
     */
    default Set<String> getAaaRoleNames(Map roleDetailsMap) throws DCAPIException {
        Set<String> roleNameSet = new HashSet<String>();
        Set<String> productNameSet = roleDetailsMap.keySet();
        for (String productName : productNameSet) {
            roleNameSet.addAll(getRoleNames(roleDetailsMap, productName));
        }
        return roleNameSet;
    }

    default Set getRoleNames(final Map roleDetailsMap, final String productName) throws DCAPIException {
        Set<String> roleNameSet = new HashSet<String>();
        // The product map must hold a list under "modules"; each entry carries "displayName",
        // "value" and Boolean flags keyed by numeric index strings.
        Map<String, Object> productMap = (Map<String, Object>) roleDetailsMap.get(productName);
        List<Map<String, Object>> modulesMapList = ((List<Map<String, Object>>) productMap.get("modules"));
        for (Map<String, Object> moduleMap : modulesMapList) {
            // A true "-1" flag skips the whole module, and a missing flag fails on unboxing.
            // Because true values are skipped here, the "-1" key met in the loop below is always
            // false, so it is never used as a list index.
            if ((Boolean) moduleMap.get("-1")) {
                continue;
            }
            // Index keys select from this module's role-name list; for example, flags {"0": true,
            // "2": false} add only roleNames.get(0).
            List<String> roleNames = (List<String>) RoleManagementConstants.modulesRoleDetailsMap.get(moduleMap.get("value"));
            Set<String> moduleKeySet = moduleMap.keySet();
            for (String key : moduleKeySet) {
                if (!key.equals("displayName") && !key.equals("value")) {
                    if ((Boolean) moduleMap.get(key)) {
                        roleNameSet.add(roleNames.get(Integer.parseInt(key)));
                    }
                }
            }
        }
        // Called once, after every module of the product has added its names.
        RoleManagementUtil.getInstance().handleDependencyRoleNames(roleNameSet);
        return roleNameSet;
    }
}
