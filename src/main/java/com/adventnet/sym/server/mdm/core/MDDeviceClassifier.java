/*
 * Splits a list of resource ids into computer and mobile groups by reading each id's resource type
 * from the database. The helper query joins Resource to ManagedDevice, so only ids with a
 * ManagedDevice row come back. The public method then walks the returned Resource rows and files
 * each id by its type code.
 */
package com.adventnet.sym.server.mdm.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MDDeviceClassifier {
    /**
     * Only static methods are offered, so instances are blocked.
     */
    private MDDeviceClassifier() {

    }

    public enum Model {
        COMPUTER,
        MOBILE,
        ;
    }

    /**
     * Both keys are always present, each possibly empty; ids of any other type land in neither
     * list.
     */
    public static Map<Model, List<Long>> categorizeDeviceBasedOnModel(List<Long> resources) throws DataAccessException {
        DataObject dataObject = getResourceTypeDataObject(resources);
        List<Long> computers = new ArrayList<>();
        List<Long> mobileDevices = new ArrayList<>();

        // Example: input [5, 9] with 5 typed 121 and 9 typed 120 yields COMPUTER=[5], MOBILE=[9].
        if (!dataObject.isEmpty()) {
            Iterator resourceIterator = dataObject.getRows("Resource");

            while (resourceIterator.hasNext()) {
                Row row = (Row) resourceIterator.next();
                long resourceId = (long) row.get("RESOURCE_ID");
                int resourceType = (int) row.get("RESOURCE_TYPE");

                if(resourceType == 121){
                    computers.add(resourceId);
                } else if(resourceType == 120){
                    mobileDevices.add(resourceId);
                }
            }
        }

        // EnumMap iterates keys in declaration order, COMPUTER before MOBILE.
        Map<Model, List<Long>> segregatedDevices = new EnumMap<>(Model.class);
        segregatedDevices.put(Model.COMPUTER, computers);
        segregatedDevices.put(Model.MOBILE, mobileDevices);

        return segregatedDevices;
    }

    private static DataObject getResourceTypeDataObject(List<Long> resources) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Resource"));
        selectQuery.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Filtering the inner-joined ManagedDevice column drops requested ids that have no
        // ManagedDevice row.
        selectQuery.setCriteria(new Criteria(new Column("ManagedDevice", "RESOURCE_ID"), resources.toArray(), QueryConstants.IN));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_TYPE"));

        return SyMUtil.getPersistence().get(selectQuery);
    }
}
