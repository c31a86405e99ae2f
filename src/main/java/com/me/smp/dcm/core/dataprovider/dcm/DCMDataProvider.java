/*
 * Answers counting questions about device control by building queries on the policy and audit
 * tables and folding their rows into maps, lists or an int. Policy counts filter Policy by type,
 * platform and IS_DELETED, joining CFGDataToPolicy or PolicyToFileShadowRel where a policy must be
 * used by a configuration or keep shadows. The audit counts all go through getGroupCounts, which
 * runs one GROUP BY query and returns plain arrays that the public methods turn into maps or
 * Properties. No state is kept between calls, and database failures reach the caller as
 * exceptions.
 */
package com.me.smp.dcm.core.dataprovider.dcm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Counts over the device control tables: the policies (Policy with POLICY_TYPE "Device"), the
 * device audit (DeviceAuditEvents, DeviceScanEvents), the file audit (FileAuditOperation) and the
 * file shadow audit (PolicyToFileShadowRel, FileShadowAudit). Every count is 0 and every list
 * empty while its table holds no rows.
 */
public class DCMDataProvider implements IPolicyDataProvider, IDCMDataProvider {

    /**
     * Policy type used by the file shadow counts, which, unlike the other policy counts, take no
     * type argument.
     */
    private static final String DEVICE_POLICY_TYPE = "Device";

    @Override
    public HashMap<Integer, HashMap> getPolicyCountByStatus(String policyType) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        // Loads every live policy of the type; the counting is then done in memory, not in SQL.
        DataObject policyDO = SyMUtil.getPersistence().get("Policy", criteria);
        HashMap<Integer, HashMap> countMap = new HashMap<>();
        Iterator iterator = policyDO.getRows("Policy");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            // Builds platform to status to count: rows (platform 1, status 2), (1, 2), (1, 3) give
            // {1={2=2, 3=1}}. A null PLATFORM_ID or STATUS becomes a null key.
            HashMap<Integer, Integer> statusMap = countMap.computeIfAbsent((Integer) row.get("PLATFORM_ID"), k -> new HashMap<Integer, Integer>());
            statusMap.merge((Integer) row.get("STATUS"), 1, Integer::sum);
        }
        return countMap;
    }

    @Override
    public int getTrashedPolicyCount(String policyType, int platformId) throws Exception {
        Criteria criteria = getPolicyCriteria(policyType, platformId);
        // Trashed means IS_DELETED true; the type and platform come from getPolicyCriteria.
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), Boolean.TRUE, QueryConstants.EQUAL));
        return DBUtil.getRecordCount("Policy", "POLICY_ID", criteria);
    }

    @Override
    public int getAssociatedPolicyCount(String policyType, int platformId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
        // The inner join keeps only policies that have at least one CFGDataToPolicy row.
        selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        Criteria criteria = getPolicyCriteria(policyType, platformId);
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
        return DBUtil.getRecordActualCount(selectQuery, "Policy", "POLICY_ID");
    }

    @Override
    public List<HashMap<String, Object>> getSupportedDevicesAudit(Boolean includeAuditEvents, Boolean includeScanEvents, Boolean uniqueDevices) throws Exception {
        Map<Integer, Long> eventCount = new LinkedHashMap<>();
        Map<Integer, Set<Object>> devices = new LinkedHashMap<>();
        List<String> tables = new ArrayList<>();
        // A null flag counts as false, so with both flags null or false no table is read and the
        // list is empty.
        if (Boolean.TRUE.equals(includeAuditEvents)) {
            tables.add("DeviceAuditEvents");
        }
        if (Boolean.TRUE.equals(includeScanEvents)) {
            tables.add("DeviceScanEvents");
        }
        for (String table : tables) {
            // Each group is {device type, instance path, event count}, so one table gives one
            // entry per type and path pair.
            for (Object[] group : getGroupCounts(table, "SUPPORTED_DEVICE_TYPE_ID", "DEVICE_INSTANCE_PATH")) {
                Integer deviceType = group[0] == null ? null : ((Number) group[0]).intValue();
                // Events without a device type are left out of every count.
                if (deviceType == null) {
                    continue;
                }
                // Counts from both tables add up per type: a path with 3 audit events and 2 scan
                // events of type 5 gives 5.
                eventCount.merge(deviceType, ((Number) group[2]).longValue(), Long::sum);
                // The set holds each distinct instance path of the type over both tables, so the
                // same device seen in both counts once.
                devices.computeIfAbsent(deviceType, k -> new HashSet<>()).add(group[1]);
            }
        }
        List<HashMap<String, Object>> result = new ArrayList<>();
        // LinkedHashMap keeps the types in the order the queries first returned them.
        for (Map.Entry<Integer, Long> entry : eventCount.entrySet()) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("supportedDeviceID", entry.getKey());
            // With uniqueDevices the example above gives 1 instead of 5; deviceCount is a Long
            // either way.
            map.put("deviceCount", Boolean.TRUE.equals(uniqueDevices) ? Long.valueOf(devices.get(entry.getKey()).size()) : entry.getValue());
            result.add(map);
        }
        return result;
    }

    /** Per file operation type (FileAuditOperation.OPERATION_TYPE), a map with "id" and "occurance" (Integer). */
    public List<HashMap<String, Object>> getFileOperationTypesWithAuditCount() throws Exception {
        List<HashMap<String, Object>> result = new ArrayList<>();
        // group[0] is the operation type and group[1] its row count; a null type is skipped.
        for (Object[] group : getGroupCounts("FileAuditOperation", "OPERATION_TYPE")) {
            if (group[0] != null) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("id", group[0]);
                map.put("occurance", ((Number) group[1]).intValue());
                result.add(map);
            }
        }
        return result;
    }

    /** Per file shadow event type (FileShadowAudit.EVENT_TYPE), Properties with "id" and "occurance" (Integer). */
    public List<Properties> getFileShadowAuditCountByEventType() throws Exception {
        List<Properties> result = new ArrayList<>();
        for (Object[] group : getGroupCounts("FileShadowAudit", "EVENT_TYPE")) {
            if (group[0] != null) {
                Properties props = new Properties();
                props.put("id", group[0]);
                // Properties is a Hashtable, so a null key or value would throw on put; the null
                // check above keeps null ids out.
                props.put("occurance", ((Number) group[1]).intValue());
                result.add(props);
            }
        }
        return result;
    }

    /** Device policies, not deleted, that keep file shadows (PolicyToFileShadowRel). */
    public int getPolicyCountWithFileShadow() throws Exception {
        return getFileShadowPolicyQueryCount(false, false);
    }

    /**
     * Device policies, not deleted, that keep file shadows and that a configuration deploys
     * (CFGDataToPolicy); with publishedOnly only the published ones (STATUS 2).
     */
    public int getDeployPolicyCountWithFileShadow(boolean publishedOnly) throws Exception {
        return getFileShadowPolicyQueryCount(true, publishedOnly);
    }

    private int getFileShadowPolicyQueryCount(boolean deployedOnly, boolean publishedOnly) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
        // The inner join keeps only policies with a PolicyToFileShadowRel row.
        selectQuery.addJoin(new Join("Policy", "PolicyToFileShadowRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), DEVICE_POLICY_TYPE, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        // The public methods call this with (false, false) or (true, publishedOnly), so the STATUS
        // filter is only ever used together with the CFGDataToPolicy join.
        if (deployedOnly) {
            selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        }
        if (publishedOnly) {
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), Integer.valueOf(2), QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
        return DBUtil.getRecordActualCount(selectQuery, "Policy", "POLICY_ID");
    }

    private Criteria getPolicyCriteria(String policyType, int platformId) {
        Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, QueryConstants.EQUAL);
        return criteria.and(new Criteria(Column.getColumn("Policy", "PLATFORM_ID"), Integer.valueOf(platformId), QueryConstants.EQUAL));
    }

    /** The table's rows grouped by the columns: each element holds the column values, then the row count. */
    private List<Object[]> getGroupCounts(String tableName, String... columnNames) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        List<Column> groupColumns = new ArrayList<>();
        // Each grouping column is both selected and grouped, so row values come back in the order
        // the names were given.
        for (String columnName : columnNames) {
            Column column = Column.getColumn(tableName, columnName);
            groupColumns.add(column);
            selectQuery.addSelectColumn(column);
        }
        // The count goes last and is taken over the first column; as SQL COUNT skips nulls, a
        // group whose first column is null counts 0. At least one column name is needed, else
        // columnNames[0] throws.
        selectQuery.addSelectColumn(Column.getColumn(tableName, columnNames[0]).count());
        selectQuery.setGroupByClause(new GroupByClause(groupColumns));
        List<Object[]> groups = new ArrayList<>();
        DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
        while (dataSet.next()) {
            // One slot per grouping column plus one for the count; getValue is 1-based, hence i +
            // 1.
            Object[] group = new Object[columnNames.length + 1];
            for (int i = 0; i < group.length; i++) {
                group[i] = dataSet.getValue(i + 1);
            }
            groups.add(group);
        }
        return groups;
    }
}
