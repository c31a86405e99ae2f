package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class InvUtil {
    private static Logger logger;
    
    /**
     * action is used as a column name of InvUEMTracking and holds a counter. There is one row per
     * LICENSE and OS_NAME pair.
     */
    public void addUEMTracking(final String action, final String resID) throws DataAccessException {
        // A resID that is not numeric throws NumberFormatException, which is not caught here.
        final Long resourceID = Long.parseLong(resID);
        final String operatingSystem = this.getOperatingSystem(resourceID);
        final String license = LicenseProvider.getInstance().getLicenseType();
        Criteria criteria = new Criteria(Column.getColumn("InvUEMTracking", "LICENSE"), (Object)license, 0, false);
        criteria = criteria.and(new Criteria(Column.getColumn("InvUEMTracking", "OS_NAME"), (Object)operatingSystem, 0, false));
        try {
            final DataObject dataObject = DataAccess.get("InvUEMTracking", criteria);
            Row trackingRow = dataObject.getRow("InvUEMTracking");
            if (trackingRow == null) {
                trackingRow = new Row("InvUEMTracking");
                trackingRow.set("LICENSE", (Object)license);
                trackingRow.set("OS_NAME", (Object)operatingSystem);
                // A new row starts its counter at 1 for this action; other action columns are left
                // unset.
                trackingRow.set(action, (Object)1);
                dataObject.addRow(trackingRow);
                DataAccess.update(dataObject);
            }
            else {
                // This is a read-then-write increment of the stored counter, which is read as a
                // long.
                trackingRow.set(action, (Object)(1L + (long)trackingRow.get(action)));
                dataObject.updateRow(trackingRow);
                DataAccess.update(dataObject);
            }
        }
        catch (final DataAccessException e) {
            InvUtil.logger.log(Level.SEVERE, "Exception occured while getting tracking information from database." + e);
        }
    }
    
    public static void copySoftwareMeteringData() throws QueryConstructionException {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final DataObject meteringDO = (DataObject)new WritableDataObject();
            final SelectQuery subQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("SystemAppDefUsageSummary"));
            final Column resourceIDCol = new Column("SystemAppDefUsageSummary", "RESOURCE_ID");
            final Column appDefIDCol = new Column("SystemAppDefUsageSummary", "APP_DEFINITION_ID");
            final Column userSIDCol = new Column("SystemAppDefUsageSummary", "USER_SID");
            // Per group, timestamps and the version and name strings take the maximum, while
            // counts and run time are summed.
            final Column lastUsedCol = new Column("SystemAppDefUsageSummary", "LAST_USED").maximum();
            final Column totalRunCountCol = new Column("SystemAppDefUsageSummary", "TOTAL_RUN_COUNT").summation();
            final Column totalRunTimeCol = new Column("SystemAppDefUsageSummary", "TOTAL_RUN_TIME").summation();
            final Column totalDeniedCountCol = new Column("SystemAppDefUsageSummary", "TOTAL_DENIED_COUNT").summation();
            final Column fileVersionCol = new Column("SystemAppDefUsageSummary", "FILE_VERSION").maximum();
            final Column productNameCol = new Column("SystemAppDefUsageSummary", "PRODUCT_NAME").maximum();
            final Column productVersionCol = new Column("SystemAppDefUsageSummary", "PRODUCT_VERSION").maximum();
            final Column updatedTimeCol = new Column("SystemAppDefUsageSummary", "UPDATED_TIME").maximum();
            // Each aggregate is aliased back to its own column name, so both the outer select and
            // dataSet.getValue can read it under the plain name.
            lastUsedCol.setColumnAlias("LAST_USED");
            totalRunCountCol.setColumnAlias("TOTAL_RUN_COUNT");
            totalRunTimeCol.setColumnAlias("TOTAL_RUN_TIME");
            totalDeniedCountCol.setColumnAlias("TOTAL_DENIED_COUNT");
            fileVersionCol.setColumnAlias("FILE_VERSION");
            productNameCol.setColumnAlias("PRODUCT_NAME");
            productVersionCol.setColumnAlias("PRODUCT_VERSION");
            updatedTimeCol.setColumnAlias("UPDATED_TIME");
            subQuery.addSelectColumn(resourceIDCol);
            subQuery.addSelectColumn(appDefIDCol);
            subQuery.addSelectColumn(userSIDCol);
            subQuery.addSelectColumn(lastUsedCol);
            subQuery.addSelectColumn(totalRunCountCol);
            subQuery.addSelectColumn(totalRunTimeCol);
            subQuery.addSelectColumn(totalDeniedCountCol);
            subQuery.addSelectColumn(fileVersionCol);
            subQuery.addSelectColumn(productNameCol);
            subQuery.addSelectColumn(productVersionCol);
            subQuery.addSelectColumn(updatedTimeCol);
            List groupByCols = new ArrayList();
            groupByCols.add(resourceIDCol);
            groupByCols.add(appDefIDCol);
            groupByCols.add(userSIDCol);
            GroupByClause groupByClause = new GroupByClause(groupByCols);
            subQuery.setGroupByClause(groupByClause);
            // The derived table reuses the base table's name, so the outer query's columns on
            // "SystemAppDefUsageSummary" resolve to the grouped rows rather than the raw table.
            final DerivedTable derivedTable = new DerivedTable("SystemAppDefUsageSummary", subQuery);
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl((Table)derivedTable);
            Criteria criteria = new Criteria(Column.getColumn("SystemAppDefUsageSummary", "RESOURCE_ID"), (Object)Column.getColumn("InvSystemUsers", "COMPUTER_ID"), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SystemAppDefUsageSummary", "USER_SID"), (Object)Column.getColumn("InvSystemUsers", "SID"), 0));
            selectQuery.addJoin(new Join((Table)derivedTable, Table.getTable("InvSystemUsers"), criteria, 2));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "APP_DEFINITION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "USER_SID"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "LAST_USED"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "TOTAL_RUN_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "TOTAL_RUN_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "TOTAL_DENIED_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "FILE_VERSION"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "PRODUCT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "PRODUCT_VERSION"));
            selectQuery.addSelectColumn(Column.getColumn("SystemAppDefUsageSummary", "UPDATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "COMPONENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "COMPUTER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "DOMAIN"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "SID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "FULL_NAME"));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                // User rows are matched by SID only, within this DataObject and not the database.
                // A SID seen on several computers gets one row, which keeps the COMPUTER_ID of the
                // first result row.
                final Criteria sidCri = new Criteria(Column.getColumn("InvSoftwareMeteringUsers", "SID"), dataSet.getValue("USER_SID"), 0);
                Row meteringUsersRow = meteringDO.getRow("InvSoftwareMeteringUsers", sidCri);
                if (meteringUsersRow == null) {
                    meteringUsersRow = new Row("InvSoftwareMeteringUsers");
                    meteringUsersRow.set("RESOURCE_ID", dataSet.getValue("COMPUTER_ID"));
                    meteringUsersRow.set("DOMAIN", dataSet.getValue("DOMAIN"));
                    meteringUsersRow.set("SID", dataSet.getValue("SID"));
                    meteringUsersRow.set("USER_NAME", dataSet.getValue("NAME"));
                    meteringUsersRow.set("FULL_NAME", dataSet.getValue("FULL_NAME"));
                    meteringDO.addRow(meteringUsersRow);
                }
                final Row meteringUsageRow = new Row("InvSoftwareMeteringUsage");
                meteringUsageRow.set("RESOURCE_ID", dataSet.getValue("RESOURCE_ID"));
                meteringUsageRow.set("APP_DEFINITION_ID", dataSet.getValue("APP_DEFINITION_ID"));
                // Usage rows point at the user row through its COMPONENT_ID, taken from the row
                // already added to the same DataObject.
                meteringUsageRow.set("USER_COMPONENT_ID", meteringUsersRow.get("COMPONENT_ID"));
                meteringUsageRow.set("LAST_USED", dataSet.getValue("LAST_USED"));
                meteringUsageRow.set("TOTAL_DENIED_COUNT", dataSet.getValue("TOTAL_DENIED_COUNT"));
                meteringUsageRow.set("TOTAL_RUN_COUNT", dataSet.getValue("TOTAL_RUN_COUNT"));
                meteringUsageRow.set("TOTAL_RUN_TIME", dataSet.getValue("TOTAL_RUN_TIME"));
                meteringUsageRow.set("FILE_VERSION", dataSet.getValue("FILE_VERSION"));
                meteringUsageRow.set("PRODUCT_NAME", dataSet.getValue("PRODUCT_NAME"));
                meteringUsageRow.set("PRODUCT_VERSION", dataSet.getValue("PRODUCT_VERSION"));
                meteringUsageRow.set("UPDATED_TIME", dataSet.getValue("UPDATED_TIME"));
                meteringDO.addRow(meteringUsageRow);
                final Row meteringUserUsageSummaryRow = new Row("InvSoftwareMeteringUserUsageSummary");
                meteringUserUsageSummaryRow.set("RESOURCE_ID", dataSet.getValue("RESOURCE_ID"));
                meteringUserUsageSummaryRow.set("APP_DEFINITION_ID", dataSet.getValue("APP_DEFINITION_ID"));
                meteringUserUsageSummaryRow.set("USER_COMPONENT_ID", meteringUsersRow.get("COMPONENT_ID"));
                meteringUserUsageSummaryRow.set("LAST_USED", dataSet.getValue("LAST_USED"));
                meteringUserUsageSummaryRow.set("TOTAL_DENIED_COUNT", dataSet.getValue("TOTAL_DENIED_COUNT"));
                meteringUserUsageSummaryRow.set("TOTAL_RUN_COUNT", dataSet.getValue("TOTAL_RUN_COUNT"));
                meteringUserUsageSummaryRow.set("TOTAL_RUN_TIME", dataSet.getValue("TOTAL_RUN_TIME"));
                meteringUserUsageSummaryRow.set("FILE_VERSION", dataSet.getValue("FILE_VERSION"));
                meteringUserUsageSummaryRow.set("PRODUCT_NAME", dataSet.getValue("PRODUCT_NAME"));
                meteringUserUsageSummaryRow.set("PRODUCT_VERSION", dataSet.getValue("PRODUCT_VERSION"));
                meteringUserUsageSummaryRow.set("UPDATED_TIME", dataSet.getValue("UPDATED_TIME"));
                meteringDO.addRow(meteringUserUsageSummaryRow);
            }
            // The subquery was already run inside the join, so it is now changed in place to group
            // by computer and application only. This gives per-computer totals across all users.
            groupByCols = new ArrayList();
            groupByCols.add(resourceIDCol);
            groupByCols.add(appDefIDCol);
            groupByClause = new GroupByClause(groupByCols);
            subQuery.setGroupByClause(groupByClause);
            // USER_SID must leave the select list as well as the group-by, otherwise it would be a
            // non-grouped, non-aggregated column.
            subQuery.removeSelectColumn(userSIDCol);
            dataSet = RelationalAPI.getInstance().executeQuery(subQuery, connection);
            while (dataSet.next()) {
                final Row meteringUsageSummaryRow = new Row("InvSoftwareMeteringUsageSummary");
                meteringUsageSummaryRow.set("RESOURCE_ID", dataSet.getValue("RESOURCE_ID"));
                meteringUsageSummaryRow.set("APP_DEFINITION_ID", dataSet.getValue("APP_DEFINITION_ID"));
                meteringUsageSummaryRow.set("LAST_USED", dataSet.getValue("LAST_USED"));
                meteringUsageSummaryRow.set("TOTAL_DENIED_COUNT", dataSet.getValue("TOTAL_DENIED_COUNT"));
                meteringUsageSummaryRow.set("TOTAL_RUN_COUNT", dataSet.getValue("TOTAL_RUN_COUNT"));
                meteringUsageSummaryRow.set("TOTAL_RUN_TIME", dataSet.getValue("TOTAL_RUN_TIME"));
                meteringUsageSummaryRow.set("FILE_VERSION", dataSet.getValue("FILE_VERSION"));
                meteringUsageSummaryRow.set("PRODUCT_NAME", dataSet.getValue("PRODUCT_NAME"));
                meteringUsageSummaryRow.set("PRODUCT_VERSION", dataSet.getValue("PRODUCT_VERSION"));
                meteringUsageSummaryRow.set("UPDATED_TIME", dataSet.getValue("UPDATED_TIME"));
                meteringDO.addRow(meteringUsageSummaryRow);
            }
            // All user, usage and summary rows are written in one update. The success flag is set
            // only if that update returns without an exception.
            DataAccess.update(meteringDO);
            InvDBUtil.updateInvParameter("COPYING_METERING_DATA_SUCCESS", "true");
        }
        catch (final DataAccessException | SQLException e) {
            InvUtil.logger.severe(e.getMessage());
        }
        finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (final SQLException e2) {
                InvUtil.logger.severe(e2.getMessage());
            }
        }
    }

    /**
     * Each element must be a Hashtable whose capacity entry holds a Long. An empty list returns 0.
     * For example, entries of 4294967296 and 8589934592 sum to 12884901888.
     */
    public static long getSizeInBytes(final List detailHash) {
        long totalMemoryInBytes = 0L;
        for (int i = 0; i < detailHash.size(); ++i) {
            final Hashtable hashtable = (Hashtable)detailHash.get(i);
            totalMemoryInBytes += (long)hashtable.get("InvPhysicalMemory__CAPACITY__SIZE_IN_BYTES");
        }
        return totalMemoryInBytes;
    }

    public static String getVMConfFilePath() {
        // This builds <server.home>/conf/InventoryManagement/VMConfiguration. If server.home is
        // unset, string concatenation starts the path with "null".
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + "InventoryManagement" + File.separator + "VMConfiguration";
    }
    
    public static String getAntivirusConfFilePath() {
        // The default antivirus_list.conf is read from the agent folder under the client-data
        // parent directory, not from the server conf tree.
        return DCMetaDataUtil.getInstance().getClientDataParentDir()+ File.separator + "agent";
    }
    
    public static void copyVMConfFile() {
        // The copy is skipped when CustomerInfoUtil.isSAS() is true.
        if(!CustomerInfoUtil.isSAS()) {
            String vmFileName = "vmware-names.conf";
            String srcFile = InvUtil.getVMConfFilePath() + File.separator + vmFileName;
            String destFile = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + vmFileName;
            try {
                File src = new File(srcFile);
                File dest = new File(destFile);
                // An existing client-data copy is never overwritten. The modified-time parameter
                // changes only when a copy is made.
                if (!dest.exists()) {
                    InvUtil.logger.log(Level.INFO, "VMConf file not found in client-data. Copying default VMConf file.");
                    FileUtils.copyFile(src, dest);
                    SyMUtil.updateSyMParameter("VM_Ware_File_Last_Modified", String.valueOf(System.currentTimeMillis()));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "IOException occurred while copying default VMConf to client-data. ", e);
            }
        }
    }
    public static void copyAVListConfFileToClientData() {
    	if(!CustomerInfoUtil.isSAS()) {
    		String avFileName = "antivirus_list.conf";
    		String srcFile=InvUtil.getAntivirusConfFilePath() + File.separator + avFileName;
    		String destFile=DCMetaDataUtil.getInstance().getClientDataDir()+ File.separator + avFileName;
    		try {
    			File src = new File(srcFile);
    			File dest = new File(destFile);
    			// As with the VM file, an existing file is kept and AV_File_Last_Modified is
    			// updated only after a fresh copy.
    			if (!dest.exists()) {
    				InvUtil.logger.log(Level.INFO,"antivirus_list.conf file not found in client-data. Copying default antivirus_list.conf file.");
    				FileUtils.copyFile(src, dest);
    				SyMUtil.updateSyMParameter("AV_File_Last_Modified", String.valueOf(System.currentTimeMillis()));
    			}
    		} catch (Exception e) {
    			logger.log(Level.SEVERE, "IOException occurred while copying default antivirus_list.conf to client-data. ", e);
    		}
    	}
    }
    
    public static String getInvConfPath() {
		String filePath = System.getProperty("server.home") + File.separator + "conf" +
				File.separator + "InventoryManagement";
		return filePath;
    }
    
    /**
     * Unlike the .conf copies, this runs regardless of CustomerInfoUtil.isSAS().
     */
    public static void copyAVListToClientData() {
    	String fileName = "antivirus_list.json";
    	String srcFile = InvUtil.getInvConfPath() + File.separator + "AntivirusList" + File.separator + fileName;
		String destFile = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + fileName;
		try {
			File src = new File(srcFile);
			File dest = new File(destFile);
			if (!dest.exists()) {
				InvUtil.logger.log(Level.INFO, fileName + " not found in client-data. Copying default file.");
				FileUtils.copyFile(src, dest);
				// The file is registered in metadata only after the copy succeeds. A failed copy
				// throws IOException first, so no metadata row is added.
				addClientDataFileToMetaData("InvAntivirusList", fileName,null);
			}
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "IOException occurred while copying default file " + fileName + " to client-data. " + ex);
		} catch (SyMException ex) {
			logger.log(Level.SEVERE, "SyMException occurred while adding file " + fileName + " to metadata " + ex);
		}
	}
    static {
        // All methods log to the shared "InventoryLog" logger.
        InvUtil.logger = Logger.getLogger("InventoryLog");
    }
}
