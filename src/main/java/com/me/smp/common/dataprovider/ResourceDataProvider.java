package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Lookups of resources for the security modules.
 */
public class ResourceDataProvider {

    /** The GROUP_TYPE of the custom group; null when there is no such group. */
    public static Integer getGroupType(Long groupResourceId) throws Exception {
        DataObject groupDO = SyMUtil.getPersistence().get("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL));
        return groupDO.isEmpty() ? null : (Integer) groupDO.getFirstValue("CustomGroup", "GROUP_TYPE");
    }
}
