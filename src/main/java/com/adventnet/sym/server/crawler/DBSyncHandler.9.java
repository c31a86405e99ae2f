package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;
import com.me.uems.patch_mgmt.task.TestEnvSync;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies downloaded definition SQL to the local database for one module. It picks a full SQL
 * load, a chain of diff SQLs or cumulative SQLs, depending on the version already stored.
 */
public class DBSyncHandler {
   static Logger logger = Logger.getLogger("CRSLogger");
	String sourceClass = "DBSyncHandler";
	
	/**
	 * Only the four patch update types below change the download type. Any other value keeps the
	 * Windows download type.
	 */
	public String updateType = "SWDBUpdate";

/**
 * Returns 0 only when an SQL step succeeded or there was nothing new to apply, and -1 in every
 * other case. If no diff row matches, nothing is applied and -1 is returned without forcing a full
 * sync.
 */
public int synchronizeDiffDetails(DataObject crsDataObject, String moduleKey,Properties crsProps,String baseFolder){
	String sourceMethod = "synchronizeDiffDetails";
	String downloadType = "DOWNLOAD_SYNC_WINDOWS_DATA";
	Integer syncStatus = -1;
	Properties downloadProps = null;
	boolean isFullSyncRequired = false;
	try{
		if(updateType.equalsIgnoreCase("PatchDBUpdate") || updateType.equalsIgnoreCase("MacPatchDBUpdate") || updateType.equalsIgnoreCase("LinuxPatchDBUpdate") || updateType.equalsIgnoreCase("NetworkDeviceDBUpdate") )
		{
			if(updateType.equalsIgnoreCase("MacPatchDBUpdate"))
			{
				downloadType = "DOWNLOAD_SYNC_MAC_DATA";
			}else if(updateType.equalsIgnoreCase("LinuxPatchDBUpdate"))
			{
				downloadType = "DOWNLOAD_SYNC_LINUX_DATA";
			}else if(updateType.equalsIgnoreCase("NetworkDeviceDBUpdate"))
			{
				downloadType = "DOWNLOAD_SYNC_NETWORKDEVICE_DATA";
			}
		}
		PatchUtil.getInstance().addOrUpdateVulDBRemarksHash(downloadType, "In progress");
		// Null means the module has no row yet. -1 is either a stored -1 or a failed query, since
		// getMaxDefVersion falls back to -1 on exceptions.
		Long maximumVersionInDB = getMaxDefVersion(moduleKey);
		// Sorts in ascending order, so the first matching diff row below is the lowest diff
		// version offered.
		SortColumn sortColumn = new SortColumn("DefinitionMetaData","DEFINITION_VERSION",true);
		crsDataObject.sortRows("DefinitionMetaData",new SortColumn[]{sortColumn});
		
		Criteria criteria = new Criteria(Column.getColumn("DefinitionMetaData","IS_DIFF_SQL"), "true", QueryConstants.EQUAL);
		criteria.and(new Criteria(
				Column.getColumn("DefinitionMetaData", "DEFINITION_NAME"), new String[] { "windows-schema-diff",
						"mac-schema-diff", "linux-schema-diff" , "cis-schema-diff"},
				QueryConstants.NOT_IN));
		Iterator diffRows = crsDataObject.getRows("DefinitionMetaData", criteria);
		if(diffRows.hasNext()){
			Row row = (Row)diffRows.next();
			Long diffVersion = (Long)row.get("DEFINITION_VERSION");
			logger.log(Level.INFO,"Going to sync the DB with diff logic. Vesion in DB: "+maximumVersionInDB+". In downloaded XML:"+diffVersion);
			if(maximumVersionInDB == null){
				criteria = new Criteria(Column.getColumn("DefinitionMetaData","IS_DIFF_SQL"), "false", QueryConstants.EQUAL);

				Row fullDataRow = crsDataObject.getRow("DefinitionMetaData", criteria);
				logger.log(Level.INFO,"Going to full sync the DB with data:"+fullDataRow);
				downloadProps = updateDBWithSQL(fullDataRow, Boolean.FALSE, Boolean.TRUE,crsProps,baseFolder);
				PatchSummaryUtil.getInstance().updatePatchReportDetails("IS_FULL_SUMMARY_REQUIRED", "true");
			}
			else if(maximumVersionInDB >= diffVersion){
				criteria = new Criteria(Column.getColumn("DefinitionMetaData","IS_DIFF_SQL"), "true", QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("DefinitionMetaData","DEFINITION_VERSION"), maximumVersionInDB, QueryConstants.GREATER_THAN));
				// A base of -1 keeps out cumulative rows, so only plain diffs newer than the
				// stored version are iterated.
				criteria = criteria.and(new Criteria(Column.getColumn("DefinitionMetaData","CUMULATIVE_BASE_VERSION"), -1, QueryConstants.EQUAL));
				diffRows = crsDataObject.getRows("DefinitionMetaData", criteria);
				if(!diffRows.hasNext()){
					logger.log(Level.INFO,"No new SQLs found for module {0}",new Object[]{moduleKey});
					// A non-empty marker, so the result check below treats "nothing to apply" as a
					// success.
					downloadProps = new Properties();
					downloadProps.put("no_updates", "true");
				}
				while(diffRows.hasNext()){
					row = (Row)diffRows.next();
					diffVersion = (Long)row.get("DEFINITION_VERSION");
					// A cumulative row whose base version equals this diff's version replaces the
					// whole run of diffs it covers with one SQL.
					Criteria cummCriteria = new Criteria(Column.getColumn("DefinitionMetaData","CUMULATIVE_BASE_VERSION"),diffVersion, QueryConstants.EQUAL);
					Row cummulativeRow = crsDataObject.getRow("DefinitionMetaData", cummCriteria);
					if(cummulativeRow != null){
						logger.log(Level.INFO,"Going to sync the DB with cummulative SQL data:"+cummulativeRow);
						downloadProps = updateDBWithSQL(cummulativeRow, Boolean.TRUE, Boolean.FALSE,crsProps,baseFolder);
						// Null from updateDBWithSQL means an exception was swallowed there. Both
						// null and the flag stop the chain and record the failed and last good
						// versions for the full sync.
						if(downloadProps == null || (downloadProps.containsKey("isFullSyncRequired") 
								&& downloadProps.getProperty("isFullSyncRequired").equals("true"))){
							DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_LAST_FAILED_VERSION", String.valueOf(diffVersion));
							DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_LAST_SUCCESS_VERSION", String.valueOf(maximumVersionInDB));				
							DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_MODULE_NAME",moduleKey);
							isFullSyncRequired= true;
							logger.log(Level.INFO,"Going to full sync the DB with data after diff failure:");
							break;
						}
						// Drop the rows covered by the cumulative SQL and restart over the remaining diff rows
						Long cummDiffVersion = (Long)cummulativeRow.get("DEFINITION_VERSION");
						// This deletes every DefinitionMetaData row at or below the cumulative
						// version, not only diff rows. The restarted iterator then sees only later
						// rows.
						Criteria delCriteria = new Criteria(Column.getColumn("DefinitionMetaData","DEFINITION_VERSION"),cummDiffVersion, QueryConstants.LESS_EQUAL);
						crsDataObject.deleteRows("DefinitionMetaData",delCriteria);
						criteria = new Criteria(Column.getColumn("DefinitionMetaData","IS_DIFF_SQL"), "true", QueryConstants.EQUAL);
						diffRows = crsDataObject.getRows("DefinitionMetaData", criteria);
					}
					else{
						logger.log(Level.INFO,"Going to sync the DB with diff SQL data:"+row);
						downloadProps = updateDBWithSQL(row, Boolean.FALSE, Boolean.FALSE,crsProps,baseFolder);
						if(downloadProps == null || (downloadProps.containsKey("isFullSyncRequired") && downloadProps.getProperty("isFullSyncRequired").equals("true"))){
							DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_LAST_FAILED_VERSION", String.valueOf(diffVersion));
							DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_LAST_SUCCESS_VERSION", String.valueOf(maximumVersionInDB));
							DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_MODULE_NAME",moduleKey);
							isFullSyncRequired = true;
							logger.log(Level.INFO,"Going to full sync the DB with data after diff failure:");
							break;
						}
					}
				}
			}
			else{
				// A stored -1 gets a full load. Any other older version is flagged as old data and
				// forced into a full sync.
				if(maximumVersionInDB == -1){
					criteria = new Criteria(Column.getColumn("DefinitionMetaData","IS_DIFF_SQL"), "false", QueryConstants.EQUAL);

					Row fullDataRow = crsDataObject.getRow("DefinitionMetaData", criteria);
					logger.log(Level.INFO,"Going to full sync the DB with data:"+fullDataRow);
					
					/**
					 *	For a test environment sync, the full SQL row takes the version of the first diff SQL row
					 *	(in descending version order) whose version differs from its own.
					 * */
					if (TestEnvSync.isTestEnvSync()) {
						SyMLogger.info(logger, sourceClass, sourceMethod, "going to update definition version ");
						// Sorts in descending order, so the first differing diff version found is
						// the highest one.
						SortColumn sortColumn1 = new SortColumn("DefinitionMetaData", "DEFINITION_VERSION", false);
						crsDataObject.sortRows("DefinitionMetaData", new SortColumn[] { sortColumn1 });
						Criteria criteria1 = new Criteria(Column.getColumn("DefinitionMetaData", "IS_DIFF_SQL"),	"true", QueryConstants.EQUAL);
						Iterator diffRows1 = crsDataObject.getRows("DefinitionMetaData", criteria1);
						while(diffRows1.hasNext()){
							Row row1 = (Row) diffRows1.next();
							Long oldVersion = (Long) row1.get("DEFINITION_VERSION");
							if(!oldVersion.equals(fullDataRow.get("DEFINITION_VERSION"))) {
								fullDataRow.set("DEFINITION_VERSION", oldVersion);
								crsDataObject.updateRow(fullDataRow);
								logger.log(Level.INFO, "modified definition version for sql files : " + oldVersion);
								break;
							}
						}
					}
					
					downloadProps = updateDBWithSQL(fullDataRow, Boolean.FALSE, Boolean.TRUE,crsProps,baseFolder);
					PatchSummaryUtil.getInstance().updatePatchReportDetails("IS_FULL_SUMMARY_REQUIRED", "true");
				}
				else{
					DBCrawlerSyncUtil.updateStaticCrawlerParam("IS_OLD_DATA", "true");
					isFullSyncRequired = true;
				}
			}
		}
		// These are the props of the last SQL step run. A failed step in the loop leaves its
		// failure props here.
		if(downloadProps != null && downloadProps.size() > 0){
			if(( downloadProps.containsKey("isFullSyncRequired") 
					&& downloadProps.getProperty("isFullSyncRequired").equals("true"))){
				isFullSyncRequired = true;
				syncStatus = -1;
			}else{
				syncStatus = 0;
				PatchUtil.getInstance().addOrUpdateVulDBRemarksHash(downloadType, "Completed");
				SyMLogger.warning(logger, sourceClass, sourceMethod, "Local CRS XML data will be updated and temporary folder will be removed...");		
				// Regenerates the local CRS data before temporary files are removed.
				generateLocalCrs();
				try{
					// A missing deleteList throws here. That is caught below and only logged, so
					// the sync still counts as successful.
					ArrayList removedFiles = (ArrayList)downloadProps.get("deleteList");
					Iterator delIter = removedFiles.iterator();
					while(delIter.hasNext()){
						String delFile = (String)delIter.next();
						// Each file is deleted in its own try, so one failed delete does not stop
						// the rest.
						try{
							ApiFactory.getFileAccessAPI().deleteFile(delFile);
							SyMLogger.info(logger, sourceClass, sourceMethod, delFile+" is deleted...");
						}
						catch(Exception dex){
							SyMLogger.error(logger, sourceClass, sourceMethod, "Failed to delete " + delFile+" after deleting defenition",dex);
						}
					}
				}
				catch(Exception dx){
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Failed to delete unused files"+dx);
				}
			}
		}
		else{
			syncStatus = -1;
		}
		logger.log(Level.INFO,"isFullSync Required value:"+isFullSyncRequired);
		
		if(isFullSyncRequired && !moduleKey.contentEquals("cis-details")){
			syncStatus = -1;
			
				String isRetryInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("DB_SYNC_RETRY_INPROGRESS");
				logger.log(Level.INFO,"isFullSync Required retry inprogress value:"+isRetryInProgress);
				PatchSummaryUtil.getInstance().updatePatchReportDetails("IS_FULL_SUMMARY_REQUIRED", "true");
					// Outside SAS, the versions are updated and all EnterprisePatchManager tables
					// are dropped before a retry. On SAS, only a flag is set.
					if (!CustomerInfoUtil.isSAS()) {
						updateDBVersionForModules();
						PatchAPIFactoryProvider.getPatchDBSyncApi().deleteAllTablesInModule("EnterprisePatchManager");
					} else {
						DBCrawlerSyncUtil.updateStaticCrawlerParam("IS_FULL_SYNC_REQUIRED", "true");
					}
					
					
					// The retry flag is set before scheduling, so repeated failures do not queue
					// another retry while it reads "true".
					if(isRetryInProgress == null || isRetryInProgress.equals("") || isRetryInProgress.equals("false")){
						DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SYNC_RETRY_INPROGRESS","true");
						if (!CustomerInfoUtil.isSAS()) {
							String opType = new String(Integer.toString(5));
							java.util.Properties prop = new java.util.Properties();
							prop.put("operationType", opType);
							PatchGeneralTaskExecutor scheduler = new PatchGeneralTaskExecutor();
							try {
								scheduler.executeAsync(prop);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
			
		}
		
		else if(isFullSyncRequired && moduleKey.contentEquals("cis-details")) {
			syncStatus = -1;
			String isRetryInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("CIS_DB_SYNC_RETRY_INPROGRESS");
			logger.log(Level.INFO,"isFullSync Required retry inprogress value:"+isRetryInProgress);
			if (!CustomerInfoUtil.isSAS()) {
				updateDBVersionForCISModules();
				PatchAPIFactoryProvider.getCISDBSyncApi().deleteAllTablesInModule("CISCrawler");
				if(isRetryInProgress == null || isRetryInProgress.equals("") || isRetryInProgress.equals("false")){
					DBCrawlerSyncUtil.updateStaticCrawlerParam("CIS_DB_SYNC_RETRY_INPROGRESS","true");
					HashMap taskInfoMap = new HashMap();
					taskInfoMap.put("taskName", "CISComplianceCRSSyncTemplate");
					// The CIS sync task is scheduled one minute from now.
					taskInfoMap.put("schedulerTime", System.currentTimeMillis()+(60 * 1000L));
					taskInfoMap.put("poolName", "syncPool");
					Properties userProps = new Properties();
					ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.dc.compliance.task.CISComplianceCRSSyncTask", taskInfoMap, userProps);
				}	
			}
		}
	} catch (Exception e) {
		PatchUtil.getInstance().addOrUpdateVulDBRemarksHash(downloadType, "Failed");
		e.printStackTrace();
	}

	return syncStatus;
}

/**
 * Returns false when any of the Windows, Mac or Linux detail rows has version -1. It stays true if
 * the query fails.
 */
public Boolean isUpdateRequiedForOtherModules() {
	Boolean isUpdateRequiedForOtherModules = true;
	try {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DefinitionMetaData"));
		String[] defNames = new String[] { "windows-details", "mac-details", "linux-details" };
		Criteria defNameCriteira = new Criteria(new Column("DefinitionMetaData", "DEFINITION_NAME"), defNames, QueryConstants.IN);
		Criteria versionCrit = new Criteria(new Column("DefinitionMetaData", "DEFINITION_VERSION"), -1, QueryConstants.EQUAL);
		defNameCriteira = defNameCriteira.and(versionCrit);
		selectQuery.setCriteria(defNameCriteira);
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		if (!dataObject.isEmpty()) {
			isUpdateRequiedForOtherModules = false;
		}

	} catch (Exception e) {
		e.printStackTrace();
	}
	return isUpdateRequiedForOtherModules;
}

/**
 * Returns the download props on success, and props with isFullSyncRequired=true when applying the
 * SQL fails. It returns null when any step throws, because the exception is swallowed here.
 */
public Properties updateDBWithSQL(Row defRow, Boolean isCummulative, Boolean isFullSQL,Properties crsProps,String baseFolder) throws Exception{
	Properties returnProps = null;
	try{					
		String defenitionXML = (String)crsProps.get("CRS_META_DATA_FILE_NAME");
	
		String defenitionLocation = (String) crsProps.get("CRS_META_DATA_FILE_PATH");
		String relLocation = defenitionLocation+"/"+defenitionXML;
		DataObject modifiedDefDO = new WritableDataObject();
		// A data object holding only this row, so downloadXMLs fetches files for this one
		// definition.
		modifiedDefDO.addRow(defRow);
		
		Properties downloadProps = downloadXMLs(modifiedDefDO,baseFolder);
		Long metaDataVer = (Long)crsProps.get("CRS_META_DATA_VERSION");
		downloadProps.put("metaDataVersion", metaDataVer);
		downloadProps.put("metaDataId", crsProps.get("localMetaDataId"));
		downloadProps.put("defRelLocation",getNativePath(relLocation));
		downloadProps.put("baseFolder", baseFolder);
		boolean returnType = updateDiffSQLToDB(downloadProps, isCummulative, isFullSQL);
		if(returnType){
			returnProps = downloadProps;
		}
		else{
			returnProps = new Properties();
			returnProps.setProperty("isFullSyncRequired", "true");
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
	return returnProps;
}
/**
 * Returns null when the module has no row, and -1 when the query throws. With several rows, the
 * first row's version is used.
 */
public Long getMaxDefVersion(String moduleKey){
	Long version = -1L;
	try{
		logger.log(Level.INFO,"Going to get the module version in DB for module: "+moduleKey);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DefinitionMetaData"));
        Column col = Column.getColumn("DefinitionMetaData", "*");
        selectQuery.addSelectColumn(col);       

		Criteria criteria = new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_NAME"),moduleKey, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		if(dataObject == null || dataObject.isEmpty()){
			version = null;
		}
		else{
			Row row = dataObject.getFirstRow("DefinitionMetaData");
			version = (Long)row.get("DEFINITION_VERSION");
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
	return version;
}
 
}
