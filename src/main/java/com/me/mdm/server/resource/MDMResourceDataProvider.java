package com.me.mdm.server.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The names of the MDM resources (devices, groups, users) as the Resource table keeps them.
 */
public class MDMResourceDataProvider {

    /** The resource's name; null when there is no such resource. */
    public static String getResourceName(Long resourceId) throws Exception {
        if (resourceId == null) {
            return null;
        }
        DataObject dataObject = MDMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        Row row = dataObject.getRow("Resource");
        return row == null ? null : (String) row.get("NAME");
    }

    /** The names of the resources given, by resource id; resources that don't exist are left out. */
    public static HashMap getResourceNames(List resourceIds) throws Exception {
        HashMap<Long, String> names = new HashMap<>();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return names;
        }
        DataObject dataObject = MDMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));
        Iterator rows = dataObject.getRows("Resource");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            names.put((Long) row.get("RESOURCE_ID"), (String) row.get("NAME"));
        }
        return names;
    }
}
