package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PatchUtil {
	private static final Logger logger = Logger.getLogger("PatchManagementLogger");
	private static String sourceClass = "PatchUtil";
	
	/**
	 * Uses the URL-specific proxy settings derived from the global ones. Returns null when no
	 * proxy applies or the settings can't be read, for example when the port is missing or not
	 * numeric.
	 */
	public static Proxy getScriptProxy(String url) throws Exception{
		Proxy proxy = null;
		String proxyHost = null;
		Integer proxyPort = null;
		try
		{
			Properties proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
			proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration( url , proxyDetails);
			if ( !proxyDetails.isEmpty() )
			{ 
				
				proxyHost = (String) proxyDetails.get("proxyHost");
				proxyPort = Integer.valueOf((String) proxyDetails.get("proxyPort"));
				String proxyUsername = (String) proxyDetails.get("proxyUser");
				String proxyPassword = (String) proxyDetails.get("proxyPass");
				if ( proxyHost != null ) {
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
					// Credentials are registered only when a proxy user is configured
				    if (proxyUsername != null)
				    {                    
				        Authenticator authenticator = new Authenticator()
				        {
				            public PasswordAuthentication getPasswordAuthentication()
				            {
				            	PatchUtil.logger.log(Level.INFO, "PatchUtil: Proxy authentication completed successfully");
				                return (new PasswordAuthentication(proxyUsername, ((String) proxyPassword).toCharArray()));
				            }
				        };
				        // setDefault is JVM-wide, so these credentials answer authentication
				        // requests for every connection in the process, not just this proxy.
				        Authenticator.setDefault(authenticator);
				    }               
				}
				logger.log(Level.INFO,"IntegrationDBUtil: Script Proxy set successfully");           
			}
		}
		catch(Exception e)
		{	
			logger.log(Level.INFO,"IntegrationDBUtil: Exception occurred while setting Script proxy ",e);
		}
		return proxy;
	}
	
	/**
	 * Same as getScriptProxy but uses the global settings with no per-URL adjustment.
	 */
	public static Proxy getProxy() throws Exception{
		Proxy proxy = null;
		String proxyHost = null;
		Integer proxyPort = null;
		try{
		Properties proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
			if ( !proxyDetails.isEmpty() )
			{        
				proxyHost = (String) proxyDetails.get("proxyHost");
				proxyPort = Integer.valueOf((String) proxyDetails.get("proxyPort"));
				String proxyUsername = (String) proxyDetails.get("proxyUser");
				String proxyPassword = (String) proxyDetails.get("proxyPass");
				if ( proxyHost != null ) {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				// Credentials are registered only when a proxy user is configured
			    if (proxyUsername != null)
			    {                    
			        Authenticator authenticator = new Authenticator()
			        {
			            public PasswordAuthentication getPasswordAuthentication()
			            {
			            	PatchUtil.logger.log(Level.INFO, "PatchUtil: Proxy authentication completed successfully");
			                return (new PasswordAuthentication(proxyUsername, ((String) proxyPassword).toCharArray()));
			            }
			        };
			        // Replaces the JVM-wide default authenticator.
			        Authenticator.setDefault(authenticator);
			    }               
				}
			   logger.log(Level.INFO,"PatchUtil: Proxy set successfully");           
			}
		}
		catch(Exception e)
		{	
		   logger.log(Level.INFO,"Patchutil: Exception occurred while setting proxy ",e);
		}
		return proxy;
	}
	
	/**
	 * The version is epoch seconds, for example 1234567890123 ms becomes "1234567890". Platform
	 * ids 1, 2 and 3 map to Windows, Mac and Linux; other ids are skipped. The XML is regenerated
	 * even when platformIds is null.
	 */
	public static void addOrUpdateCustomerMetaForGlobalMetaDataChanges(int[] platformIds,boolean isGenerateXml) {
		try {
			Long[] customerIds = CustomerInfoUtil.getInstance().getManagedCustomers();
			String version = String.valueOf(System.currentTimeMillis() / 1000);
			if(platformIds != null) {
				for (int platform : platformIds) {
					String param = null;
					if (1 == platform) {
						param = "WindowsGlobalMetaData";
					} else if (2 == platform) {
						param = "MacGlobalMetaData";
					} else if (3 == platform) {
						param = "LinuxGlobalMetaData";
					}
					if (param != null) {
						DCMetaDataUtil.getInstance().addorUpdateCustomerMetaDataParams(param, version, customerIds);
					}
				}
			}
			if (isGenerateXml) {
				DCMetaDataUtil.getInstance().generateCustomerMetaData(customerIds);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught Exception in addOrUpdateCustomerMetaForGlobalMetaDataChanges : ", e);
		}
	}
	
	/**
	 * Grouping by platform gives each platform id once. Any query error yields an empty or partial
	 * array.
	 */
	public int[] getPlatformIdsForPatchId(Object[] patchIds) {
		List<Integer> platformIds = new ArrayList<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchType"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("PMPatchType", "PATCHID"), patchIds, QueryConstants.IN));
        Column selectColumn = Column.getColumn("PMPatchType", "PLATFORM_ID");
        GroupByClause groupByClause = new GroupByClause(Arrays.asList( selectColumn ));
        selectQuery.setGroupByClause(groupByClause);
		selectQuery.addSelectColumn(selectColumn);
		try {
			DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			while(dmDataSetWrapper.next()) {
				platformIds.add((Integer)dmDataSetWrapper.getValue(1));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught Exception : ", e);
		}
		return platformIds.stream().mapToInt(i -> i).toArray();
	}
	
	public static int[] getDownloadedPatchesPlatformIds(long time, int operator) {
		List<Integer> platformIds = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
			Criteria joinCriteriaForPSLToPMPT = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"),Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
			// The time filter sits in the join condition. operator is a QueryConstants comparison
			// applied as DOWNLOAD_TIME <operator> time.
			joinCriteriaForPSLToPMPT = joinCriteriaForPSLToPMPT.and(new Criteria(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"), time, operator));
			// An inner join, so store locations without a matching type row are dropped.
			Join joinFORPMPType = new Join("PatchStoreLocation","TYPE",joinCriteriaForPSLToPMPT,Join.INNER_JOIN);
			selectQuery.addJoin(joinFORPMPType);
			 Column selectColumn = Column.getColumn("PMPatchType", "PLATFORM_ID");
		        GroupByClause groupByClause = new GroupByClause(Arrays.asList( selectColumn ));
		        selectQuery.setGroupByClause(groupByClause);
			selectQuery.addSelectColumn(selectColumn);
			 DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			 while(dmDataSetWrapper.next()) {
					platformIds.add((Integer)dmDataSetWrapper.getValue(1));
				}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught Exception : ", e);
		}
		return platformIds.stream().mapToInt(i -> i).toArray();

	}
	
	/**
	 * Collects stack frames only, each on its own line. The message and causes are not included.
	 */
	public static StringBuilder getExceptionTrace(Exception e) {
		StringBuilder exceptionTrace = new StringBuilder();
		for (StackTraceElement traceElement : e.getStackTrace())
			exceptionTrace.append("\n" + traceElement.toString());
		return exceptionTrace;
	}
	
    /**
     * Selects every column except those whose name contains "TIME" (case-sensitive), so any such
     * column is left out, not only the update time. The table must have a RESOURCE_ID column. On
     * error the partly built query is returned.
     */
    public SelectQuery getSelectQueryWithoutUpdatedTime(String tableName, Long resourceId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        try {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            String timeString = "TIME";
            List<Column> selectColumns = (List<Column>) tableDefinition.getColumnList().stream().map(column -> Column.getColumn(((ColumnDefinition) column).getTableName(), ((ColumnDefinition) column).getColumnName())).filter(column -> !((Column) column).getColumnName().contains(timeString)).collect(Collectors.toList());
            selectQuery.addSelectColumns(selectColumns);
            selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            logger.log(Level.FINE, "SQL Query without updated time for table: {0} :: {1}", new Object[]{tableName, RelationalAPI.getInstance().getSelectSQL(selectQuery)});
        } catch (Exception e) {
            logger.log(Level.WARNING, e, () -> "Agent Data Population: Unable to generate SQL for table : " + tableName);
        }
        return selectQuery;
    }
	
	/**
	 * For each row deleted from the main or declined table, queues a row for the deleted table
	 * unless the same key still exists in the other table of the new scan. A move between the main
	 * and declined tables is therefore not a deletion. Keys already in the deleted table for this
	 * resource are not added again.
	 */
	public void addDOTobeMovedToDeletedTable(String tableName, String declinedTableName, String deletedTableName, DataObject scanDO, DataObject diffDO, Long resourceId, long currentTime) throws Exception {
        DataObject deletedRowsFromFullScanDO = new WritableDataObject();
        DataObject deletedResTable = new WritableDataObject();
		try {
            logger.log(Level.FINE, "Adding Deleted Table entries for table: {0} ", new Object[]{deletedTableName});
            String updatedTimeColName = deletedTableName.equalsIgnoreCase("DeletedAffPatchStatus") ? "UPDATED_TIME" : "UPDATEDTIME";
			// Row.get is 1-based: get(1) and get(2) are the values of getColumns() entries 0 and
			// 1. The first two columns of each table are taken as the key.
			diffDO.getDeletedRows(tableName).forEachRemaining(deletedRow ->
			{
			    Row row1 = new Row(deletedTableName);
                row1.set(deletedRow.getColumns().get(0).toString(), ((Long) deletedRow.get(1)));
                row1.set(deletedRow.getColumns().get(1).toString(), ((Long) deletedRow.get(2)));
                // Zero here matches the zero set on the DB copy below, so the diff matches on key
                // values only.
                row1.set(updatedTimeColName, 0L);
			    try {
                    Row declinedRow = new Row(declinedTableName);
                    declinedRow.set(deletedRow.getColumns().get(0).toString(), ((Long) deletedRow.get(1)));
                    declinedRow.set(deletedRow.getColumns().get(1).toString(), ((Long) deletedRow.get(2)));
                    if (scanDO.getRow(declinedTableName, declinedRow) == null) {
                        deletedRowsFromFullScanDO.addRow(row1);
                    }
                } catch (DataAccessException e) {
                    logger.log(Level.SEVERE, e, () -> "Agent Data Population: Unable to add row to deletedRows during main table: " + deletedRow.get(1) + "," + deletedRow.get(2));
                    // Wrapped because the lambda can't throw the checked DataAccessException. The
                    // outer catch logs it and rethrows.
                    throw new RuntimeException(e);
                }
			});
			diffDO.getDeletedRows(declinedTableName).forEachRemaining(deletedRow ->
			{
                Row row1 = new Row(deletedTableName);
                row1.set(deletedRow.getColumns().get(0).toString(), ((Long) deletedRow.get(1)));
                row1.set(deletedRow.getColumns().get(1).toString(), ((Long) deletedRow.get(2)));
                row1.set(updatedTimeColName, 0L);
                try {
                    Row mainTabledRow = new Row(tableName);
                    mainTabledRow.set(deletedRow.getColumns().get(0).toString(), ((Long) deletedRow.get(1)));
                    mainTabledRow.set(deletedRow.getColumns().get(1).toString(), ((Long) deletedRow.get(2)));
                    if (scanDO.getRow(tableName, mainTabledRow) == null) {
                        deletedRowsFromFullScanDO.addRow(row1);
                    }
                } catch (DataAccessException e) {
                    logger.log(Level.SEVERE, e, () -> "Agent Data Population: Unable to add row to deletedRows during declined table: " + deletedRow.get(1) + "," + deletedRow.get(2));
                    throw new RuntimeException(e);
                }
			});
            deletedResTable = SyMUtil.getPersistence().get(getSelectQueryWithoutUpdatedTime(deletedTableName, resourceId));
            deletedResTable.set(deletedTableName, updatedTimeColName, 0L); // to avoid false diff stuff
			// Added rows are the keys not yet in the deleted table. Each is stamped with
			// currentTime and merged into the caller's diffDO, which is persisted later.
			Iterator<Row> insertDiffDORows = deletedResTable.diff(deletedRowsFromFullScanDO).getAddedRows(deletedTableName);
			while (insertDiffDORows.hasNext()) {
                Row row = insertDiffDORows.next();
                row.set(updatedTimeColName, currentTime);
				diffDO.addRow(row);
			}
            logger.log(Level.FINE, "Added Deleted Table entries for table: {0} ", new Object[]{deletedTableName});
        } catch (Exception e) {
            DataObject finalDeletedFromDO = deletedResTable;
            logger.log(Level.WARNING, e, () -> "Agent Data Population: Unable to generate deletedRows : " + tableName + " deletedRowsFromFullScanDO: " + deletedRowsFromFullScanDO + " DeletedTableName: " + deletedTableName + " DeleteTableFromDB " + finalDeletedFromDO);
            throw e;
		}

	}
	
	/**
	 * Returns "" when no row matches or the lookup fails.
	 */
	public String getPatchReportParamValue(String paramKey) {
		String paramValue="";
		try {
			DataObject dobj = DataAccess.get("PatchReportDetails", new Criteria(
					Column.getColumn("PatchReportDetails", "PARAM_NAME"), paramKey, QueryConstants.EQUAL));
			if (dobj != null && !dobj.isEmpty() && dobj.containsTable("PatchReportDetails")) {
				paramValue=(String) dobj.getFirstValue("PatchReportDetails", "PARAM_VALUE");
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Error occurred while fetching the param value "+paramKey);
		}
		return paramValue;
	}
	
	/**
	 * Updates the existing row or adds a new one to the fetched DataObject, then persists it.
	 * Errors are only logged.
	 */
	public void addorUpdatePatchReportParamValue(String paramKey,String paramValue) {
		try {
			DataObject dobj = DataAccess.get("PatchReportDetails", new Criteria(
					Column.getColumn("PatchReportDetails", "PARAM_NAME"), paramKey, QueryConstants.EQUAL));
			if (dobj != null && !dobj.isEmpty()) {
				Row patchReportRow = dobj.getFirstRow("PatchReportDetails");
				patchReportRow.set("PARAM_VALUE", paramValue);
				dobj.updateRow(patchReportRow);
			}else {
				Row patchReportRow = new Row("PatchReportDetails");
				patchReportRow.set("PARAM_NAME", paramKey);
				patchReportRow.set("PARAM_VALUE", paramValue);
				dobj.addRow(patchReportRow);
			}
			SyMUtil.getPersistence().update(dobj);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Error occurred while fetching the param value "+paramKey);
		}
	}
	
	/**
	 * Returns the stored time in epoch millis. If the value is empty, the current time is stored
	 * and returned. If the value is unparsable, the current time is returned and nothing is
	 * stored.
	 */
	public Long getLastPatchSummarySchedulerLockedTime() {
		String sourceMethod = "getLastPatchSummarySchedulerLockedTime";
		Long summaryTime = System.currentTimeMillis();
		try {
			String paramValue = getPatchReportParamValue("LAST_PATCH_SCHEDULER_LOCKED_TIME");
			if(paramValue!=null && !paramValue.isEmpty()) {
				summaryTime = Long.parseLong(paramValue);
			}else {
				addorUpdatePatchReportParamValue("LAST_PATCH_SCHEDULER_LOCKED_TIME", summaryTime.toString());//fallback code if records not updated
			}

		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while fetching last summary intiated time for Patch", ex);
		}
		return summaryTime;
	}
	
	/**
	 * Compare-and-set on the flag row: it flips only from "false" to "true", so at most one caller
	 * wins. Returns false if the flag is already "true", the row is missing, or the update fails.
	 */
	public boolean acquirePatchScopeSummaryLock() {
		int rowsUpdated = 0;
		UpdateQuery updateQuery = new UpdateQueryImpl("PatchReportDetails");
		updateQuery.setUpdateColumn("PARAM_VALUE", Boolean.TRUE.toString());
		Criteria criteria = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"),
				"IS_PATCH_SUMMARY_GENERATION_IN_PROGRESS", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("PatchReportDetails", "PARAM_VALUE"),
				Boolean.FALSE.toString(), QueryConstants.EQUAL));
		updateQuery.setCriteria(criteria);
		try {
			rowsUpdated = DataAccess.update(updateQuery);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass
					+ ".Method :: acquirePatchScopeSummaryLock.  Exception is " + e.getMessage(), e);
		}
		return (rowsUpdated > 0);
	}
	
	/**
	 * Flips only "true" back to "false". Zero rows updated means the lock was not held, which is
	 * logged and otherwise ignored.
	 */
	public void releasePatchScopeSummaryLock() {
		UpdateQuery updateQuery = new UpdateQueryImpl("PatchReportDetails");
		updateQuery.setUpdateColumn("PARAM_VALUE", Boolean.FALSE.toString());
		Criteria criteria = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"),
				"IS_PATCH_SUMMARY_GENERATION_IN_PROGRESS", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("PatchReportDetails", "PARAM_VALUE"),
				Boolean.TRUE.toString(), QueryConstants.EQUAL));
		updateQuery.setCriteria(criteria);
		try {
			int rowsUpdated = DataAccess.update(updateQuery);
			if (rowsUpdated == 0) {
				logger.log(Level.INFO,
						"releasePatchScopeSummaryLock -> Release lock called without acquiring it ");
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass
					+ ".Method :: releasePatchScopeSummaryLock.  Exception is " + e.getMessage(), e);
		}
	}
	
	/**
	 * Syncs one table for one resource to the agent's full scan by applying only the diff between
	 * DB and scan rows. Any failure is logged and swallowed, so the caller can't tell whether the
	 * update was applied.
	 */
	public void performDiffDOFullScanUpdate(String tableName, DataObject scanDOFromXML, Long resourceId) {
	    DataObject scanFromDB = null;
	    DataObject diffDO = null;
		try {
            logger.log(Level.FINE, "Populating {0} using Diff DO approach", new Object[]{tableName});
            String updatedTimeCol = tableName.contains("Vul") ? "UPDATEDTIME" : "UPDATED_TIME";
			scanFromDB = SyMUtil.getPersistence().get(getSelectQueryWithoutUpdatedTime(tableName, resourceId));
            // Both sides get the same zero update time so the diff compares data columns only. The
            // check reads only the first DB row, so an empty DB result leaves the scan's time
            // values as they are.
            if (!scanFromDB.isEmpty() && scanFromDB.getFirstRow(tableName).getColumns().contains(updatedTimeCol)) {
                scanDOFromXML.set(tableName, updatedTimeCol, 0L); // to avoid false diff stuff
                scanFromDB.set(tableName, updatedTimeCol, 0L); // to avoid false diff stuff
            }
			long currentTime = System.currentTimeMillis();
			// These two tables have a declined counterpart. Appending it to the DB side lets a
			// single diff cover rows moving between the main and declined tables.
			if (tableName.equalsIgnoreCase("AffectedPatchStatus") || tableName.equalsIgnoreCase("ResourceToVulnerability")) {
				String declinedTableName = tableName.equalsIgnoreCase("AffectedPatchStatus") ? "DeclinedAffPatchStatus" : tableName.equalsIgnoreCase("ResourceToVulnerability") ? "DeclinedResToVuln" : "";
				scanFromDB.append(SyMUtil.getPersistence().get(getSelectQueryWithoutUpdatedTime(declinedTableName, resourceId)));
                if (scanFromDB.containsTable(declinedTableName) && scanFromDB.getFirstRow(declinedTableName).getColumns().contains(updatedTimeCol)) {
                    scanDOFromXML.set(declinedTableName, updatedTimeCol, 0L); // to avoid false diff stuff
                    scanFromDB.set(declinedTableName, updatedTimeCol, 0L); // to avoid false diff stuff
                }
				diffDO = scanFromDB.diff(scanDOFromXML);
                String deletedTableName = tableName.equalsIgnoreCase("AffectedPatchStatus") ? "DeletedAffPatchStatus" : tableName.equalsIgnoreCase("ResourceToVulnerability") ? "DeletedResToVuln" : "";
				// Deleted-table rows are added to diffDO before the timestamps below are set, and
				// carry their own currentTime stamp.
				addDOTobeMovedToDeletedTable(tableName, declinedTableName, deletedTableName, scanDOFromXML, diffDO, resourceId, currentTime);
				// Every row left in the diff for both tables is stamped with this run's time, so
				// only changed rows get a new update time.
				diffDO.set(tableName, updatedTimeCol, currentTime);
                diffDO.set(declinedTableName, updatedTimeCol, currentTime);
			} else {
				diffDO = scanFromDB.diff(scanDOFromXML);
			}
			SyMUtil.getPersistence().update(diffDO);
            logger.log(Level.FINE, "Populated {0} using Diff DO approach, final DO {1} ", new Object[]{tableName, diffDO});
        } catch (Exception e) {
            DataObject finalScanFromDB = scanFromDB;
            DataObject finalDiffDO = diffDO;
            logger.log(Level.WARNING, e, () -> "Agent Data Population: Unable to performDiffDOFullScanUpdate : " + tableName + " scanFromDB : " + finalScanFromDB + " scanFromAgent: " + scanDOFromXML + " diffDO: " + finalDiffDO);
		}
			
	}
}
