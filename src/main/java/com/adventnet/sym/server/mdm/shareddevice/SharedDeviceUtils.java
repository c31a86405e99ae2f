package com.adventnet.sym.server.mdm.shareddevice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.agent.handlers.android.SharedDeviceAppHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Look-ups of Android shared devices: a device is shared when the shared device app
 * (SharedDeviceAppHandler.getBundleIdentifier()) is among its installed apps.
 */
public class SharedDeviceUtils {

    private static final Logger LOGGER = Logger.getLogger("MDMDeviceDataLogger");

    /** Whether the shared device app is installed on the device; false when that cannot be read. */
    public boolean isSharedDevice(Long resourceId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdInstalledAppResourceRel"));
            query.addJoin(new Join("MdInstalledAppResourceRel", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MdInstalledAppResourceRel", "APP_ID"));
            query.addSelectColumn(Column.getColumn("MdInstalledAppResourceRel", "RESOURCE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("MdInstalledAppResourceRel", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdAppDetails", "IDENTIFIER"), SharedDeviceAppHandler.getBundleIdentifier(), QueryConstants.EQUAL)));
            return !MDMUtil.getPersistence().get(query).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read whether device " + resourceId + " is shared", ex);
            return false;
        }
    }
}
