/*
 * Picks the graph by name, ignoring case, then has countManagedDevices count the customer's
 * managed devices grouped by one ManagedDevice column, and turns the known codes of that column
 * into labelled values. customerId reads the customer from the parameter map, and
 * countManagedDevices filters by it only when it parses. An unknown graph name returns an empty
 * map without running any query.
 */
package com.adventnet.sym.server.mdm.graphs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of the home page's MDM graphs (HomePageAPIUtil): "mdmdevices", the managed mobile devices by platform
 * (ManagedDevice.PLATFORM_TYPE), and "mdmBYODSummary", the managed devices by ownership (ManagedDevice.OWNED_BY), of
 * the request's customer (parameter customerID; all customers when it names none).
 */
public class MDMGraphDataProducerImpl extends GraphDataProducer {

    /**
     * Codes compared with ManagedDevice.PLATFORM_TYPE; counts for any other platform code are left
     * out of the graph.
     */
    private static final int IOS = 1;
    private static final int ANDROID = 2;
    private static final int WINDOWS = 3;
    private static final int CHROME = 4;
    /**
     * Codes compared with ManagedDevice.OWNED_BY; counts for other ownership codes are left out.
     */
    private static final int CORPORATE = 1;
    private static final int PERSONAL = 2;

    @Override
    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
        // A LinkedHashMap keeps the labels in the order they are put, so the graph shows iOS,
        // Android, Windows, Chrome, or Corporate, Personal, even though the return type is a plain
        // HashMap.
        LinkedHashMap<String, Long> values = new LinkedHashMap<>();
        if ("mdmdevices".equalsIgnoreCase(graphName)) {
            Map<Integer, Long> counts = countManagedDevices("PLATFORM_TYPE", parameterMap);
            // getOrDefault gives a platform with no managed devices a 0 bar instead of dropping
            // its label.
            values.put("iOS", counts.getOrDefault(IOS, 0L));
            values.put("Android", counts.getOrDefault(ANDROID, 0L));
            values.put("Windows", counts.getOrDefault(WINDOWS, 0L));
            values.put("Chrome", counts.getOrDefault(CHROME, 0L));
        } else if ("mdmBYODSummary".equalsIgnoreCase(graphName)) {
            Map<Integer, Long> counts = countManagedDevices("OWNED_BY", parameterMap);
            values.put("Corporate", counts.getOrDefault(CORPORATE, 0L));
            values.put("Personal", counts.getOrDefault(PERSONAL, 0L));
        }
        return values;
    }

    /** The number of managed devices of the customer by the value of the ManagedDevice column. */
    private Map<Integer, Long> countManagedDevices(String column, HashMap parameterMap) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        // The inner join supplies Resource.CUSTOMER_ID for the customer filter, so a managed
        // device without a Resource row is never counted.
        query.addJoin(new Join("ManagedDevice", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        // Column 1 of each result row is the count and column 2 is the grouped value, the order
        // getValue(1) and getValue(2) rely on below.
        query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID").count());
        query.addSelectColumn(Column.getColumn("ManagedDevice", column));
        Criteria criteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), ManagedDeviceHandler.MANAGED, QueryConstants.EQUAL);
        Long customerId = customerId(parameterMap);
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        List<Column> groupBy = new ArrayList<>();
        groupBy.add(Column.getColumn("ManagedDevice", column));
        query.setGroupByClause(new GroupByClause(groupBy));
        Map<Integer, Long> counts = new HashMap<>();
        DMDataSetWrapper rows = DMDataSetWrapper.executeQuery(query);
        while (rows.next()) {
            // Devices whose grouped column is null are skipped, so they appear under no label.
            Object value = rows.getValue(2);
            if (value != null) {
                // For example, a group with PLATFORM_TYPE 2 and a count of 5 stores {2=5}, which
                // getGraphValues turns into Android 5.
                counts.put(((Number) value).intValue(), ((Number) rows.getValue(1)).longValue());
            }
        }
        return counts;
    }

    private static Long customerId(HashMap parameterMap) {
        // A null map or a missing customerID gives null, which counts the devices of all
        // customers.
        Object value = parameterMap == null ? null : parameterMap.get("customerID");
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException ex) {
            // Text that is not a number, such as "abc", also gives null, so the graph quietly
            // falls back to all customers.
            return null;
        }
    }
}
