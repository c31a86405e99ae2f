package com.me.dc.common.util.uac;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What a console user may manage: a user with the All_Managed_Computer role manages every
 * computer, any other user only the computers mapped to the login (UserResourceMapping).
 */
public class DCCoreUserUtil extends DMUserHandler {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    /** The resources of resourceIds that the login manages, in the given order; none when they cannot be read. */
    public static List<Long> filterUserMappedResources(List<Long> resourceIds, Long loginID) {
        if (resourceIds == null || resourceIds.isEmpty() || isUserManagingAllComputers(loginID)) {
            return resourceIds == null ? new ArrayList<Long>() : new ArrayList<Long>(resourceIds);
        }
        Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), resourceIds.toArray(new Long[0]), QueryConstants.IN));
        Set<Long> mapped = new HashSet<Long>();
        try {
            DataObject mappingDO = SyMUtil.getPersistence().get("UserResourceMapping", criteria);
            Iterator rows = mappingDO.getRows("UserResourceMapping");
            while (rows.hasNext()) {
                mapped.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the computers mapped to login " + loginID, ex);
        }
        List<Long> filtered = new ArrayList<Long>();
        for (Long resourceId : resourceIds) {
            if (mapped.contains(resourceId)) {
                filtered.add(resourceId);
            }
        }
        return filtered;
    }
}
