package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.util.uac.DCCoreUserUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The security modules' check that a resource is of one of the given types and in the signed-in
 * user's scope.
 */
public class SMPUtil {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");

    /**
     * True when the resource's RESOURCE_TYPE is one of resourceTypes and the signed-in user manages
     * it; false when it is not, when no one is signed in, or when it cannot be read.
     */
    public static boolean isAuthorizedResource(Long resourceId, List<Integer> resourceTypes) {
        try {
            Long loginId = DMUserHandler.getLoginId();
            if (resourceId == null || loginId == null) {
                return false;
            }
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), resourceTypes.toArray(new Integer[0]), QueryConstants.IN));
            DataObject resourceDO = SyMUtil.getPersistence().get("Resource", criteria);
            return !resourceDO.isEmpty()
                    && !DCCoreUserUtil.filterUserMappedResources(Collections.singletonList(resourceId), loginId).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while checking the access to resource " + resourceId, ex);
            return false;
        }
    }
}
