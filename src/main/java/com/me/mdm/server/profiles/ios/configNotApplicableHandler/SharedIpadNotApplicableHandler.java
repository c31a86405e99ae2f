/*
 * Finds the devices for which a collection is not applicable and marks them.
 * getNotApplicableDeviceList scans the collection's config IDs. The first ID in the fixed list
 * triggers getSharedIpadResourceList, and so does config 183 when its config data holds
 * WebClipToConfigRel rows. getSharedIpadResourceList narrows the given resources to multi-user
 * devices of one platform and model type. setNotApplicableStatus writes status 8 with a remark and
 * a help link for the resources it receives. Both lookups catch their own exceptions and fall back
 * to an empty list.
 */
package com.me.mdm.server.profiles.ios.configNotApplicableHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.config.MDMConfigQuery;
import com.adventnet.sym.server.mdm.config.MDMConfigQueryUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.profiles.MDMCollectionNotApplicableListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SharedIpadNotApplicableHandler implements MDMCollectionNotApplicableListener {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");
    /**
     * Config IDs that on their own make the collection not applicable. The entries are Integer, so
     * contains only matches Integer values from configIds; a Long 172 would not match.
     */
    public static final List DEVICE_CHANNEL_NOT_APPLICABLE_CONFIG_IDS =
            Arrays.asList(172, 174, 175, 182, 520, 532, 178, 181, 179);

    @Override
    public List<Long> getNotApplicableDeviceList(List resourceList, Long collectionId, List configIds, long customerId) {
        List<Long> notApplicableDevices = new ArrayList<>();
        try {
            // Stays false until a matching ID is seen, and the loop breaks as soon as it turns
            // true, so the device query runs at most once. Example: configIds [100, 174] skips
            // 100, matches 174, queries the devices and stops.
            boolean isNAConfigFound = false;
            Criteria collectionCrit ;
            List<Integer> configList ;
            MDMConfigQuery configQueryObject ;
            DataObject DO ;
            // Each entry that is not in the fixed list is cast to int for the 183 check. A
            // non-Integer entry therefore throws ClassCastException, which the outer catch logs
            // before the still-empty list is returned.
            for (Object configId : configIds) {
                if (DEVICE_CHANNEL_NOT_APPLICABLE_CONFIG_IDS.contains(configId)) {
                    isNAConfigFound = true;
                } else if ((int) configId == 183) {
                    // Config 183 is only not applicable when the collection carries a web clip
                    collectionCrit = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                    // The query is limited to ID 183 and to this collection's CfgDataToCollection
                    // rows. WebClipToConfigRel therefore appears only through that collection's
                    // own 183 config.
                    configList = new ArrayList<>();
                    configList.add(183);
                    configQueryObject = new MDMConfigQuery(configList, collectionCrit);
                    DO = MDMConfigQueryUtil.getConfigDataObject(configQueryObject);
                    if(DO.containsTable("WebClipToConfigRel")) {
                        isNAConfigFound = true;
                    }
                }
                if (isNAConfigFound) {
                    // The result holds only the resources that pass the device filter, not the
                    // whole resourceList.
                    notApplicableDevices = getSharedIpadResourceList(resourceList);
                    break;
                }
            }
        } catch (Exception e) {
            // A failed config query lands here and leaves the result empty, so no device is
            // reported as not applicable.
            LOGGER.log(Level.SEVERE, "Exception in Shared ipad not applicable handler : ", e);
        }
        return notApplicableDevices;
    }

    @Override
    public void setNotApplicableStatus(List resourceList, Long collnId) {
        try {
            // The $(mdmUrl) placeholder and the @@@ markers are stored as part of the remark
            // string; nothing here substitutes them.
            String helpUrl = "@@@<a target='_blank' style='color: rgb(0, 0, 204);' href=\"$(mdmUrl)/mdm-shared-ipad-management.html\">@@@</a>";
            String remarks = "dc.mdm.devicemgmt.shared_ipad.not_supported" + helpUrl;
            // Sets status 8 on every given resource for this collection. A DataAccessException is
            // only logged, so the caller gets no signal that the update failed.
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceList, collnId, 8, remarks);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception in setting NA status", e);
        }
    }

    public List<Long> getSharedIpadResourceList(List resourceList) {
        List<Long> sharedIpadList = new ArrayList<>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("MdDeviceInfo"));
            // Both joins are inner joins, so a resource lacking a ManagedDevice or MdModelInfo row
            // is dropped even if it is in resourceList.
            Join managedDeviceJoin = new Join("MdDeviceInfo", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join modelJoin = new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.INNER_JOIN);
            sq.addJoin(managedDeviceJoin);
            sq.addJoin(modelJoin);

            Criteria resCrit = new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
            Criteria platformCrit = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), 1, QueryConstants.EQUAL);
            Criteria modelCrit = new Criteria(Column.getColumn("MdModelInfo", "MODEL_TYPE"), 2, QueryConstants.EQUAL);
            Criteria sharedCrit = new Criteria(Column.getColumn("MdDeviceInfo", "IS_MULTIUSER"), true, QueryConstants.EQUAL);
            // A resource is kept only if all four conditions hold: it is in resourceList,
            // PLATFORM_TYPE is 1, MODEL_TYPE is 2 and IS_MULTIUSER is true.
            sq.setCriteria(resCrit.and(platformCrit).and(modelCrit).and(sharedCrit));
            sq.addSelectColumn(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"));

            DataObject DO = MDMUtil.getPersistence().get(sq);
            Iterator itr = DO.getRows("MdDeviceInfo");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                sharedIpadList.add((Long) row.get("RESOURCE_ID"));
            }
        } catch (Exception e) {
            // On failure the IDs collected so far are returned, which is usually none because the
            // query runs before any row is read.
            LOGGER.log(Level.SEVERE, "Exception in filtering shared ipads from given resource list", e);
        }
        return sharedIpadList;
    }
}
