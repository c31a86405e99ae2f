/*
 * Reports, for the configurations module, which access levels a user-management role may be
 * restricted at and which level a given role holds now, answering queries of the FeatureRoles
 * contract. Each answer comes from up to two role checks through the shared RoleManagementUtil
 * instance, admin first and then write, plus a UVH lookup for the module id. A separate path reads
 * the logged-in user and the license edition to list feature ids that user cannot use.
 */
package com.me.dc.configuration.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.FeatureRoles;
import com.me.dc.uac.core.RoleManagementUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ConfigFeatureRoles implements FeatureRoles {

    /**
     * UVH key that DBUtil.getUVHValue resolves to the moduleId returned by both
     * getFeatureRestrictionDetails overloads.
     */
    public static final String CONFIG_MODULE_ID_UVH = "DCUserModule:MODULE_ID:1"; // NO I18N
    /**
     * Role names checked against a role id; admin is tested before write in every method, so a
     * role holding both is treated as admin.
     */
    public static final String CONFIG_FEATURE_ADMIN = "ConfigFeaturesCommon_Admin"; //NO I18N
    public static final String CONFIG_FEATURE_WRITE = "ConfigFeaturesCommon_Write"; //NO I18N
    public static final String CONFIG_FEATURE_READ = "ConfigFeaturesCommon_Read"; //NO I18N
    private static RoleManagementUtil roleManagementUtil = RoleManagementUtil.getInstance();
    private static Logger logger = Logger.getLogger("UserManagementLogger");


    /**
     * Role-independent form: read is 2 while write and fullControl are 0, with the same moduleId
     * lookup as the roleId overload.
     */
    @Override
    public Map<String, Object> getFeatureRestrictionDetails() throws DataAccessException {

        Map returnMap = new HashMap();
        Map<String, Integer> isFeatureRestrictionAllowed = new HashMap<>();
        isFeatureRestrictionAllowed.put("read", 2);
        isFeatureRestrictionAllowed.put("write", 0);
        isFeatureRestrictionAllowed.put("fullControl", 0);
        returnMap.put("isFeatureRestrictionAllowed", isFeatureRestrictionAllowed);
        returnMap.put("moduleId", DBUtil.getUVHValue(CONFIG_MODULE_ID_UVH));
        return returnMap;
    }

    /**
     * Admin wins over write: a role with both gets fullControl 1 and write 0, a role with only
     * write gets write 1, a role with neither gets 0 for both, and read stays 2 in every case.
     */
    @Override
    public Map<String, Object> getFeatureRestrictionDetails(Long roleId) throws DataAccessException {

        Map returnMap = new HashMap();
        Map<String, Integer> isFeatureRestrictionAllowed= new HashMap<>();
        isFeatureRestrictionAllowed.put("read",2);
        if(roleManagementUtil.isRoleExistsForUmRoleId(roleId,CONFIG_FEATURE_ADMIN)){
            isFeatureRestrictionAllowed.put("fullControl",1);
            isFeatureRestrictionAllowed.put("write",0);
        } else if (roleManagementUtil.isRoleExistsForUmRoleId(roleId,CONFIG_FEATURE_WRITE)) {
            isFeatureRestrictionAllowed.put("fullControl",0);
            isFeatureRestrictionAllowed.put("write",1);
        } else {
            isFeatureRestrictionAllowed.put("fullControl",0);
            isFeatureRestrictionAllowed.put("write",0);
        }
        returnMap.put("isFeatureRestrictionAllowed", isFeatureRestrictionAllowed);
        returnMap.put("moduleId", DBUtil.getUVHValue(CONFIG_MODULE_ID_UVH));
        return returnMap;
    }

    @Override
    public String getAdditionalNote() {
        return I18N.getMsg("dc.admin.role.feature.note.module", "Configurations");
    }

    /**
     * Returns TRUE only when the role already holds the grant for the requested level: level 1
     * needs write without admin, level 2 needs admin, and level 0 always gives FALSE; any other
     * level is logged and raised as a DCAPIException with status 500.
     */
    @Override
    public Boolean isFeatureRestrictionEnabled(Long roleId,int accessLevel) throws DCAPIException {
        Boolean hasRestrictions = Boolean.FALSE;
        switch (accessLevel) {
            case 0:
                // restriction disabled
                break;
            case 1:
                // Write access
                if (roleManagementUtil.isRoleExistsForUmRoleId(roleId,CONFIG_FEATURE_WRITE) && !roleManagementUtil.isRoleExistsForUmRoleId(roleId, CONFIG_FEATURE_ADMIN)) {
                    hasRestrictions = Boolean.TRUE;
                }
                break;
            case 2:
                // restriction enabled
                if (roleManagementUtil.isRoleExistsForUmRoleId(roleId,CONFIG_FEATURE_ADMIN)) {
                    hasRestrictions = Boolean.TRUE;
                }
                break;
            default:
                logger.log(Level.SEVERE, "Access Level not Valid");
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
        }
        return  hasRestrictions;
    }

    /**
     * Collects feature ids, resolved from UVH keys, that the logged-in user cannot use; outside
     * the professional edition the list is always empty, and inside it each id is added only when
     * the user lacks the matching role.
     */
    @Override
    public List<Long> getNotApplicableFeatureIds() throws Exception {
        List<Long> featureIdsWithNoAccess = new ArrayList<>();
        Long currentlyLoggedInUserLoginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if(LicenseProvider.getInstance().isProfessionalEdition()) {
            if(!(DMUserHandler.isUserInRole(currentlyLoggedInUserLoginId, "SecUSB_Epr"))){
                featureIdsWithNoAccess.add(DBUtil.getUVHValue("UEMFeature:feature_id:28")); //No I18N
            }
            if(!(DMUserHandler.isUserInRole(currentlyLoggedInUserLoginId, "Config_Epr"))) {
                featureIdsWithNoAccess.add(DBUtil.getUVHValue("UEMFeature:feature_id:11")); //No I18N
            }
        }
        return featureIdsWithNoAccess;
    }
}
