package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Custom group lookups the scope of management shares with the framework.
 */
public class SoMCGCoreFWUtil {

    /** The name of the custom group (its Resource row); null when there is no such group. */
    public static String getCGNameForID(Long customGroupID) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), customGroupID, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow("Resource").get("NAME");
    }
}
