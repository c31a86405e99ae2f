/*
 * Looks up the category of several custom groups in one CustomGroup read, matching RESOURCE_ID
 * against the whole id list with IN and keying the result by id.
 */
package com.me.smp.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Resource lookups of the security modules.
 */
public class SMPResourceService {

    /** Custom group id to its GROUP_CATEGORY, for the groups of the list that exist. */
    public HashMap<Long, Integer> getCustomGroupCategory(List<Long> groupIds) throws Exception {
        HashMap<Long, Integer> categories = new HashMap<>();
        // Null or empty input returns an empty map before any read, so the IN criteria always
        // holds at least one id.
        if (groupIds == null || groupIds.isEmpty()) {
            return categories;
        }
        DataObject groupDO = SyMUtil.getPersistence().get("CustomGroup",
                new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupIds.toArray(new Long[0]), QueryConstants.IN));
        Iterator rows = groupDO.getRows("CustomGroup");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // A group id with no row gets no key, and an id repeated in the list still gives a
            // single entry.
            categories.put((Long) row.get("RESOURCE_ID"), (Integer) row.get("GROUP_CATEGORY"));
        }
        return categories;
    }
}
