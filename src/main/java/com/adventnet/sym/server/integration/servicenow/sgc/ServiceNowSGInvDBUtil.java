/*
 * Reads hardware inventory rows for a given set of computer IDs, one detail kind per public
 * method. Each public method takes a base query from getHardwareJoinedBaseQuery, adds an inner
 * join to one detail table and selects all of its columns. It then filters on COMPUTER_ID and runs
 * the query on the caller's connection. The base query is built new on every call, so the methods
 * share no query state and can be called in any order.
 */
package com.adventnet.sym.server.integration.servicenow.sgc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

public class ServiceNowSGInvDBUtil {
    public static final Logger serviceNowLogger = Logger.getLogger("ServiceNowIntegrationLogger");

    /**
     * Fetches disks associated to the specified computers from the DB
     *
     * @param computerList
     *            List of computers
     * @param handle
     *            DB Connection
     * @return DataSet
     * @throws Exception
     */
    public static DataSet getDisksFromDB(final ArrayList computerList, final Connection handle) throws Exception {
        final SelectQuery storageQuery = getHardwareJoinedBaseQuery();
        // An inner join drops any hardware component that has no matching InvDiskDrive row, so
        // only disk components come back.
        storageQuery.addJoin(new Join("InvHWComponent", "InvDiskDrive", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
        storageQuery.addSelectColumn(Column.getColumn("InvDiskDrive", "*"));
        // The base query carries no criteria, so this IN filter is the only one. For example, a
        // list holding 101 and 102 becomes COMPUTER_ID IN (101, 102), and the rows for both
        // computers arrive together in one DataSet.
        storageQuery.setCriteria(new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), computerList.toArray(), QueryConstants.IN));
        return RelationalAPI.getInstance().executeQuery(storageQuery, handle);
    }

    /**
     * Fetches file systems associated to the specified computers from the DB
     *
     * @param computerList
     *            List of computers
     * @param handle
     *            DB Connection
     * @return DataSet
     * @throws Exception
     */
    public static DataSet getFileSystemsFromDB(final ArrayList computerList, final Connection handle) throws Exception {
        final SelectQuery fileSystemsQuery = getHardwareJoinedBaseQuery();
        // Inner join, so only components that have an InvLogicalDisk row are returned.
        fileSystemsQuery.addJoin(new Join("InvHWComponent", "InvLogicalDisk", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
        fileSystemsQuery.addSelectColumn(Column.getColumn("InvLogicalDisk", "*"));
        fileSystemsQuery.setCriteria(new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), computerList.toArray(), QueryConstants.IN));
        return RelationalAPI.getInstance().executeQuery(fileSystemsQuery, handle);
    }
    /**
     * Fetches memory associated to the specified computers from the DB
     * 
     * @param computerList
     *            List of computers
     * @param handle
     *            DB Connection
     * @return DataSet
     * @throws Exception
     */
    public static DataSet getMemoryModulesFromDB(final ArrayList computerList, final Connection handle) throws Exception {
        final SelectQuery memoryModulesQuery = getHardwareJoinedBaseQuery();
        // Inner join, so only components that have an InvPhysicalMemory row are returned.
        memoryModulesQuery.addJoin(new Join("InvHWComponent", "InvPhysicalMemory", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
        memoryModulesQuery.addSelectColumn(Column.getColumn("InvPhysicalMemory", "*"));
        memoryModulesQuery.setCriteria(new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), computerList.toArray(), QueryConstants.IN));
        return RelationalAPI.getInstance().executeQuery(memoryModulesQuery, handle);
    }

    /**
     * Returns a new, unfiltered query on each call, so each caller can add its own join, columns
     * and criteria without affecting the others. The inner join to InvHW keeps only components
     * with a hardware record. The left join to InvManufacturer keeps hardware that has no
     * manufacturer row, with MANUFACTURER_NAME left null.
     */
    private static SelectQuery getHardwareJoinedBaseQuery() {
        final SelectQuery hardwareQuery = new SelectQueryImpl(Table.getTable("InvHWComponent"));
        hardwareQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[] { "HW_ID" }, new String[] { "HW_ID" }, Join.INNER_JOIN));
        hardwareQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, Join.LEFT_JOIN));
        hardwareQuery.addSelectColumn(Column.getColumn("InvHW", "HW_ID"));
        hardwareQuery.addSelectColumn(Column.getColumn("InvHW", "HW_NAME"));
        hardwareQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
        hardwareQuery.addSelectColumn(Column.getColumn("InvHWComponent", "COMPUTER_ID"));
        hardwareQuery.addSelectColumn(Column.getColumn("InvHWComponent", "DEVICE_ID"));
        hardwareQuery.addSelectColumn(Column.getColumn("InvHWComponent", "COMPONENT_DESC"));
        return hardwareQuery;
    }
}
