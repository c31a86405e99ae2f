/*
 * Builds the list and count queries of a distribution view from a DeviceDistributionModel, whose
 * profile, collection and managed device list must already be set. baseQuery limits every query to
 * the model's visible devices and, for lists only, adds the columns setResponseValues reads back.
 * withProfile inner-joins RecentProfileForResource and keeps the current collection or every other
 * one. withoutProfile drops devices holding the profile through a NOT IN subquery. A caller builds
 * a list query and its count query from the same model, then passes both to applyFilters so the
 * count matches the list.
 */
package com.me.mdm.server.distribution.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.me.mdm.server.device.DeviceFacade;
import com.me.mdm.server.device.api.model.DeviceDistributionModel;
import com.me.mdm.server.device.api.model.DeviceModel;
import com.me.mdm.server.distribution.model.ComplianceDeviceDistributionModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Queries of a distribution view: of the devices the user may see (the model's managed device
 * list), those the profile is already on in its current collection (already distributed), those it
 * is on in an older collection (yet to update), and those of the profile's platform it is not on
 * (yet to apply). A device "has" the profile while it holds a RecentProfileForResource row for it
 * that is not marked for delete.
 */
public class DistributionUtil {

    /**
     * With count true only RESOURCE_ID is selected, so count queries carry no detail columns.
     */
    private SelectQuery baseQuery(DeviceDistributionModel model, boolean count) {
        SelectQuery query = new DeviceFacade().getDevicesBaseQuery();
        List deviceIds = model.getManagedDeviceList();
        // A null or empty device list becomes the single value -1, so the IN clause always has at
        // least one value.
        Object[] visible = deviceIds == null || deviceIds.isEmpty() ? new Long[]{-1L} : deviceIds.toArray();
        // setCriteria here replaces the criteria of the base query, and the other builders AND
        // onto this criteria, so it must be set before them.
        query.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), visible, QueryConstants.IN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        if (!count) {
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            // The aliases DEVICE_NAME and USER_NAME are the names setResponseValues reads;
            // renaming one here means changing it there too.
            query.addSelectColumn(Column.getColumn("ManagedDeviceExtn", "NAME", "DEVICE_NAME"));
            query.addSelectColumn(Column.getColumn("ManagedDevice", "UDID"));
            query.addSelectColumn(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"));
            query.addSelectColumn(Column.getColumn("ManagedDevice", "MANAGED_STATUS"));
            query.addSelectColumn(Column.getColumn("ManagedDevice", "OWNED_BY"));
            query.addSelectColumn(Column.getColumn("MdDeviceInfo", "OS_VERSION"));
            query.addSelectColumn(Column.getColumn("MdDeviceInfo", "SERIAL_NUMBER"));
            query.addSelectColumn(Column.getColumn("MdModelInfo", "MODEL_NAME"));
            query.addSelectColumn(Column.getColumn("USER_RESOURCE", "NAME", "USER_NAME"));
            query.addSelectColumn(Column.getColumn("ManagedUser", "EMAIL_ADDRESS"));
        }
        return query;
    }

    /**
     * A relation marked for delete does not count as holding the profile.
     */
    private Criteria profileOnDevice(DeviceDistributionModel model) {
        return new Criteria(Column.getColumn("RecentProfileForResource", "PROFILE_ID"), model.getProfileId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL));
    }

    private SelectQuery withProfile(DeviceDistributionModel model, boolean count, boolean currentCollection) {
        SelectQuery query = baseQuery(model, count);
        // The inner join keeps only devices that have a RecentProfileForResource row.
        query.addJoin(new Join("Resource", "RecentProfileForResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // currentCollection true gives EQUAL, the already distributed devices; false gives
        // NOT_EQUAL, the devices with an older collection that are yet to update.
        Criteria collection = new Criteria(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"), model.getCollectionId(),
                currentCollection ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL);
        // ANDs onto baseQuery's visibility criteria, so a device must be visible, hold the profile
        // and match the collection test.
        query.setCriteria(query.getCriteria().and(profileOnDevice(model)).and(collection));
        return query;
    }

    private SelectQuery withoutProfile(DeviceDistributionModel model, boolean count) throws Exception {
        SelectQuery query = baseQuery(model, count);
        SelectQuery holders = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
        holders.addSelectColumn(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"));
        holders.setCriteria(profileOnDevice(model));
        // The subquery lists every device holding the profile in any collection, so NOT IN leaves
        // only devices the profile is not on.
        Criteria criteria = query.getCriteria().and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), new DerivedColumn("RESOURCE_ID", holders), QueryConstants.NOT_IN));
        // A null profile gives -1, and any platform not above 0 adds no platform test. A profile
        // of platform 1 keeps only devices whose PLATFORM_TYPE is 1.
        int platform = model.getProfileId() == null ? -1 : ProfileUtil.getInstance().getPlatformType(model.getProfileId());
        if (platform > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), platform, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Yet to apply, list and count; both go through withoutProfile with the same model.
     */
    public SelectQuery getYetToApplyDevicesQuery(DeviceDistributionModel model) throws Exception {
        return withoutProfile(model, false);
    }

    public SelectQuery getYetToApplyDevicesCountQuery(DeviceDistributionModel model) throws Exception {
        return withoutProfile(model, true);
    }

    /**
     * Yet to update: the profile is on the device, but in another collection.
     */
    public SelectQuery getYetToUpdateDevicesQuery(DeviceDistributionModel model) {
        return withProfile(model, false, false);
    }

    public SelectQuery getYetToUpdateDevicesCountQuery(DeviceDistributionModel model) {
        return withProfile(model, true, false);
    }

    /**
     * Already distributed: the profile is on the device in the model's collection.
     */
    public SelectQuery getAlreadyDistributedDevicesQuery(DeviceDistributionModel model) {
        return withProfile(model, false, true);
    }

    public SelectQuery getAlreadyDistributedDevicesCountQuery(DeviceDistributionModel model) {
        return withProfile(model, true, true);
    }

    /**
     * Adds the model's filters to both queries alike: the search text (in the device or resource
     * name), the platforms (comma-separated platform types) and, for compliance, the ownerships the
     * policy applies to.
     */
    public void applyFilters(SelectQuery selectQuery, SelectQuery countQuery, DeviceDistributionModel model) throws Exception {
        // Stays null until a part is added; the null-tolerant and() below lets each part be
        // optional.
        Criteria filter = null;
        if (model.getSearch() != null && !model.getSearch().trim().isEmpty()) {
            String search = model.getSearch().trim();
            // A device matches when the search text is in either its device name or its resource
            // name.
            filter = new Criteria(Column.getColumn("ManagedDeviceExtn", "NAME"), search, QueryConstants.CONTAINS, false)
                    .or(new Criteria(Column.getColumn("Resource", "NAME"), search, QueryConstants.CONTAINS, false));
        }
        if (model.getPlatform() != null && !model.getPlatform().trim().isEmpty()) {
            List<Integer> platforms = new ArrayList<Integer>();
            // "1,2,,3" gives [1, 2, 3]; blank entries are skipped, and an entry that is not a
            // number throws NumberFormatException.
            for (String platform : model.getPlatform().split(",")) {
                if (!platform.trim().isEmpty()) {
                    platforms.add(Integer.valueOf(platform.trim()));
                }
            }
            filter = and(filter, new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), platforms.toArray(), QueryConstants.IN));
        }
        if (model instanceof ComplianceDeviceDistributionModel) {
            // Only compliance models filter by ownership; a null or empty array adds no OWNED_BY
            // test.
            JSONArray applicable = ((ComplianceDeviceDistributionModel) model).getApplicableDeviceJsonArray();
            if (applicable != null && applicable.length() > 0) {
                List<Integer> ownedBy = new ArrayList<Integer>();
                for (int i = 0; i < applicable.length(); i++) {
                    ownedBy.add(applicable.getInt(i));
                }
                filter = and(filter, new Criteria(Column.getColumn("ManagedDevice", "OWNED_BY"), ownedBy.toArray(), QueryConstants.IN));
            }
        }
        // The same Criteria object goes into both queries, so the count is taken over exactly the
        // listed devices.
        if (filter != null) {
            selectQuery.setCriteria(and(selectQuery.getCriteria(), filter));
            countQuery.setCriteria(and(countQuery.getCriteria(), filter));
        }
    }

    /**
     * Returns second alone when first is null, so the first filter part starts the chain.
     */
    private static Criteria and(Criteria first, Criteria second) {
        return first == null ? second : first.and(second);
    }

    /** Fills the device entry from the current row of the device query. */
    public void setResponseValues(DMDataSetWrapper ds, DeviceModel deviceModel) throws Exception {
        // Reads the aliases of a non-count baseQuery; a count query lacks these columns.
        deviceModel.setDeviceId((Long) ds.getValue("RESOURCE_ID"));
        Object deviceName = ds.getValue("DEVICE_NAME");
        // Falls back to the resource NAME when DEVICE_NAME is null.
        deviceModel.setDeviceName(deviceName != null ? deviceName.toString() : (String) ds.getValue("NAME"));
        deviceModel.setUdid((String) ds.getValue("UDID"));
        Object platform = ds.getValue("PLATFORM_TYPE");
        // Goes through toString so any numeric type the dataset returns becomes an Integer.
        deviceModel.setPlatformType(platform == null ? null : Integer.valueOf(platform.toString()));
        Object ownedBy = ds.getValue("OWNED_BY");
        deviceModel.setOwnedBy(ownedBy == null ? null : ownedBy.toString());
        deviceModel.setOsVersion((String) ds.getValue("OS_VERSION"));
        deviceModel.setSerialNumber((String) ds.getValue("SERIAL_NUMBER"));
        deviceModel.setModel((String) ds.getValue("MODEL_NAME"));
        deviceModel.setUserName((String) ds.getValue("USER_NAME"));
        deviceModel.setUserEmail((String) ds.getValue("EMAIL_ADDRESS"));
    }
}
