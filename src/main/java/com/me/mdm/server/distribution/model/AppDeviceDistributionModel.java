/*
 * Holds the app and release label of an app distribution view and, in setBasicDetails, turns them
 * into the profile, collection and device list that DistributionUtil queries with. The collection
 * chosen is the highest COLLECTION_ID among the AppGroupToCollection rows of the package's app
 * group in that label.
 */
package com.me.mdm.server.distribution.model;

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
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.mdm.server.device.api.model.DeviceDistributionModel;

import java.util.Iterator;

/**
 * Devices for distributing an app (a package) in one release label. The app is distributed through
 * its app profile; the collection is the newest one of the app's group in that release label
 * (AppGroupToCollection.RELEASE_LABEL_ID).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppDeviceDistributionModel extends DeviceDistributionModel {

    /**
     * Used as the PACKAGE_ID, both for the profile lookup and in the collection query.
     */
    private Long appId;
    private Long labelId;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    /** 2: app distribution. */
    @Override
    public Integer getProfileType() {
        return 2;
    }

    /** Call after the app, label and customer are set. */
    @Override
    public void setBasicDetails() throws Exception {
        // Needs the customer id set first; the profile is looked up by package and customer.
        setProfileId(AppsUtil.getInstance().getProfileIdForPackage(getAppId(), getCustomerId()));
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackageToAppGroup"));
        query.addJoin(new Join("MdPackageToAppGroup", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AppGroupToCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), getAppId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AppGroupToCollection", "RELEASE_LABEL_ID"), getLabelId(), QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        Long collectionId = null;
        // Keeps the largest COLLECTION_ID: rows 101, 105 and 103 give 105. A null value is passed
        // over once a collection is held, and with no matching rows collectionId stays null.
        Iterator rows = dataObject.getRows("AppGroupToCollection");
        while (rows.hasNext()) {
            Long candidate = (Long) ((Row) rows.next()).get("COLLECTION_ID");
            if (collectionId == null || (candidate != null && candidate > collectionId)) {
                collectionId = candidate;
            }
        }
        // Null when the package has no collection in the label; DistributionUtil compares
        // RecentProfileForResource.COLLECTION_ID against this value.
        setCollectionId(collectionId);
        // The visible devices, which baseQuery in DistributionUtil turns into its IN list.
        setManagedDeviceList(ManagedDeviceHandler.getInstance().getManagedDevicesListForLoggedUser(getCustomerId()));
    }
}
