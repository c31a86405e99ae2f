/*
 * Gives the Tools module's answers to the FeatureRoles contract: restriction-level maps in a
 * default form and a per-role form, a localized note, and whether a role is restricted at an
 * access level. Role membership is checked through the shared static RoleManagementUtil against
 * the admin and write role names. The module id is looked up from the UVH key each time a map is
 * built. getNotApplicableFeatureIds returns null, not a list.
 */
package com.me.dc.tools.common.api.v1.util;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.FeatureRoles;
import com.me.dc.uac.core.RoleManagementUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ToolsFeatureRoles implements FeatureRoles
{
    /**
     * Key resolved by DBUtil.getUVHValue into the "moduleId" entry of both restriction maps.
     */
    public static final String  TOOLS_MODULE_ID_UVH            = "DCUserModule:MODULE_ID:5";
    public static final String  TOOLS_FEATURE_ADMIN            = "Tools_Common_Admin";
    public static final String  TOOLS_FEATURE_WRITE            = "Tools_Common_Write";
    public static final String  TOOLS_FEATURE_READ             = "Tools_Common_Read";

    /**
     * Public, static and non-final, so one instance is shared by every ToolsFeatureRoles and can
     * be replaced from outside.
     */
    public static RoleManagementUtil roleManagementUtil        = RoleManagementUtil.getInstance();

    private static Logger       logger                         = Logger.getLogger("UserManagementLogger");

    public ToolsFeatureRoles()
    {

    }

    /**
     * Default restriction levels for the Tools module.
     *
     * @return Map with the restriction levels and the module id
     * @throws DataAccessException
     */
    @Override
    public Map<String, Object> getFeatureRestrictionDetails() throws DataAccessException
    {
        // Raw map with two keys, "isFeatureRestrictionAllowed" and "moduleId". The default levels
        // are read 2, write 0, fullControl 0.
        Map returnMap = new HashMap();
        Map<String, Integer> isFeatureRestrictionAllowed = new HashMap<String, Integer>();
        isFeatureRestrictionAllowed.put("read", 2);
        isFeatureRestrictionAllowed.put("write", 0);
        isFeatureRestrictionAllowed.put("fullControl", 0);
        returnMap.put("isFeatureRestrictionAllowed", isFeatureRestrictionAllowed);
        returnMap.put("moduleId", DBUtil.getUVHValue(TOOLS_MODULE_ID_UVH));
        return returnMap;
    }

    /**
     * Restriction levels for the Tools module based on the roles of the given role id.
     *
     * @param roleId
     * @return Map with the restriction levels and the module id
     * @throws DataAccessException
     */
    @Override
    public Map<String, Object> getFeatureRestrictionDetails(Long roleId) throws DataAccessException
    {
        Map returnMap = new HashMap();
        Map<String, Integer> isFeatureRestrictionAllowed = new HashMap<String, Integer>();
        isFeatureRestrictionAllowed.put("read", 2);

        // Admin is checked before write, so a role holding both names gets fullControl 1 and write
        // 0. The read level is 2 in every branch.
        if (roleManagementUtil.isRoleExistsForUmRoleId(roleId, TOOLS_FEATURE_ADMIN))
        {
            isFeatureRestrictionAllowed.put("fullControl", 1);
            isFeatureRestrictionAllowed.put("write", 0);
        }
        else if (roleManagementUtil.isRoleExistsForUmRoleId(roleId, TOOLS_FEATURE_WRITE))
        {
            isFeatureRestrictionAllowed.put("fullControl", 0);
            isFeatureRestrictionAllowed.put("write", 1);
        }
        else
        {
            isFeatureRestrictionAllowed.put("fullControl", 0);
            isFeatureRestrictionAllowed.put("write", 0);
        }
        returnMap.put("isFeatureRestrictionAllowed", isFeatureRestrictionAllowed);
        returnMap.put("moduleId", DBUtil.getUVHValue(TOOLS_MODULE_ID_UVH));
        return returnMap;
    }

    @Override
    public String getAdditionalNote()
    {
        // Message key formatted with "Tools" as its single argument.
        return I18N.getMsg("dc.admin.role.feature.note.module", new Object[]{"Tools"});
    }

    /**
     * Validate if the Role and the AccessLevel have any Restrictions the access
     *
     * @param roleId
     * @param accessLevel
     * @return whether the role has restrictions for the access level
     * @throws DCAPIException for an invalid access level
     */
    @Override
    public Boolean isFeatureRestrictionEnabled(final Long roleId, final int accessLevel) throws DCAPIException
    {
        // Level 0 never reports restrictions. Level 1 does for a write role without admin, and
        // level 2 does for any admin role. Example: a role with both names gives false at level 1
        // and true at level 2.
        Boolean hasRestrictions = Boolean.FALSE;
        switch (accessLevel)
        {
            case 0: // Full Control
                break;

            case 1: // Write
                if (roleManagementUtil.isRoleExistsForUmRoleId(roleId, TOOLS_FEATURE_WRITE) && !(roleManagementUtil.isRoleExistsForUmRoleId(roleId, TOOLS_FEATURE_ADMIN)))
                {
                    hasRestrictions = Boolean.TRUE;
                }
                break;

            case 2: // Admin
                if (roleManagementUtil.isRoleExistsForUmRoleId(roleId, TOOLS_FEATURE_ADMIN))
                {
                    hasRestrictions = Boolean.TRUE;
                }
                break;

            default:
                logger.log(Level.SEVERE, "Access Level not Valid");
                // Any other level is logged as SEVERE and thrown as an HTTP 500 with
                // INTERNAL_ERROR and no message arguments.
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error", new String[0]);
        }
        return hasRestrictions;
    }

    @Override
    public List<Long> getNotApplicableFeatureIds() throws Exception
    {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }
}
