package com.me.mdm.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.config.task.ProfileRedistributionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends a device its configuration profiles again once a value their dynamic variables take
 * (DynamicVariableHandler fills them when a profile is sent) has changed on the device, so the
 * payloads carry the new value. The tree names no payload types by variable, so every current
 * configuration profile (PROFILE_TYPE 1) of the device goes again.
 */
public class DynamicValueModifiedHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private static final int CONFIGURATION_PROFILE = 1;

    /**
     * Redistributes (InstallProfile) the device's current configuration profiles after its
     * variable value of the type (e.g. PHONE_NUMBER) changed.
     */
    public void redistributeProfileToDevice(Long resourceId, Long customerId, String variableType) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
            query.addJoin(new Join("RecentProfileForResource", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("RecentProfileForResource", "*"));
            query.setCriteria(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), CONFIGURATION_PROFILE, QueryConstants.EQUAL)));
            DataObject dataObject = DataAccess.get(query);
            List<ProfileRedistributionHandler.DeviceProfileProperties> profiles = new ArrayList<>();
            Iterator<Row> rows = dataObject.getRows("RecentProfileForResource");
            while (rows.hasNext()) {
                Row row = rows.next();
                profiles.add(new ProfileRedistributionHandler.DeviceProfileProperties((Long) row.get("PROFILE_ID"), (Long) row.get("COLLECTION_ID"), resourceId, null, null, customerId));
            }
            LOGGER.log(Level.INFO, "{0} of device {1} changed; redistributing {2} profiles", new Object[]{variableType, resourceId, profiles.size()});
            new ProfileRedistributionHandler(profiles, "InstallProfile").execute();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while redistributing the profiles of device " + resourceId, ex);
        }
    }
}
