package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * The product's custom group helpers. Sharing among technicians, the share criteria of custom
 * group queries and the multiple-delete caches are the framework's
 * (com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil), reached through this
 * class as well.
 */
public class CustomGroupCoreUtil extends com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil {

    /**
     * The custom groups mapped to the signed-in technician, each a HashMap with CUSTOM_GP_ID,
     * CUSTOM_GP_NAME and CUSTOM_GP_DOMAIN.
     */
    public static List getUserMappedCustomGroups() {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        List<HashMap> customGroups = new ArrayList<>();
        for (Hashtable group : SoMUserHandler.getUserMappingCG(loginID)) {
            customGroups.add(new HashMap(group));
        }
        return customGroups;
    }
    /**
     * Whether the custom group is the computer scope of an AD user provisioning group
     * (ADGroupResourceMapping rows of TYPE 1, as the provisioning scope writes them).
     */
    public static boolean isCGUsedInADUserProvisioning(Long customGroupID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADGroupResourceMapping", "RESOURCE_ID"), customGroupID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ADGroupResourceMapping", "TYPE"), 1, QueryConstants.EQUAL));
        return !SyMUtil.getPersistence().get("ADGroupResourceMapping", criteria).isEmpty();
    }
}
