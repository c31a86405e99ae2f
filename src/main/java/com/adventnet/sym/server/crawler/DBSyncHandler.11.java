package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.crawler.util.SyncModule;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONObject;

public class DBSyncHandler {
	static Logger logger = Logger.getLogger("CRSLogger");
	public HashMap<String, Integer> moduleSyncStatusCollector;

	public static void resetDBSyncJSONIfModifiedSince(){
		try {
			String paramName = "db-sync.ifModifiedSince";
			// Locale.ENGLISH keeps the day and month names English whatever the server locale, so
			// the stored text stays in one fixed HTTP-style date form.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Epoch 0 in this form is "Thu, 01 Jan 1970 00:00:00 GMT", which is earlier than any
			// real modification time.
			String paramValue = sdf.format(new Date(0l));
			Column col = Column.getColumn("DMSStaticParams", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL, false);
			Persistence persistence = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence();
			DataObject paramDO = persistence.get("DMSStaticParams", criteria);
			if (paramDO.isEmpty()) {
				Row paramRow = new Row("DMSStaticParams");
				paramRow.set("PARAM_NAME", paramName);
				paramRow.set("PARAM_VALUE", paramValue);
				paramDO.addRow(paramRow);
				persistence.update(paramDO);
				logger.log(Level.INFO,"dbsync ifmodifiedsince value is resetted for :- param name: "+paramName+"  param value: "+paramValue);
			} else {
				Row paramRow = paramDO.getFirstRow("DMSStaticParams");
				// The row is written only when the stored value differs, so a repeated reset does
				// no database write.
				if(paramValue != null && !paramValue.equals((String) paramRow.get("PARAM_VALUE"))){
					paramRow.set("PARAM_VALUE", paramValue);
					paramDO.updateRow(paramRow);
					persistence.update(paramDO);
					logger.log(Level.INFO,"dbsync ifmodifiedsince value is resetted for:- param name: "+paramName+"  param value: "+paramValue);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while resetDBSyncJSONIfModifiedSince",ex);
		}
	}

	public int syncForProductionServer(String baseFolder, PatchDBSyncBean dbSyncProps) throws Exception {
		int productionSyncStatus = 1;
		if (!PatchAPIFactoryProvider.getPatchDBSyncApi().syncOldData()) {
			return productionSyncStatus;
		}
		// Keeps production modules whose update type plus "-" is a prefix of the downloads folder,
		// reduced to the text after the last dot.
		List<String> oldModulesToSync = DBSyncDownloadUtil.syncModulesSupplier.get().stream()
                .filter(syncModule -> SyncModule.getInstance().
						getDownloadsFolder().startsWith(syncModule.getUpdateType().concat("-")))
                .filter(SyncModule::isProductionModule).map(SyncModule::getModuleName).map(oldModule -> oldModule.substring(oldModule.lastIndexOf(".") + 1)).collect(Collectors.toList());
		// 10: module names starting with "old."
		Criteria productionModulesCriteria = new Criteria(Column.getColumn("CRSModuleVersions", "MODULE_NAME"), "old.", 10, false);
		//Collect Production and LAB modules
		DataObject prodAndLabModules = SyMUtil.getPersistence().get("CRSModuleVersions", productionModulesCriteria);
		if (!prodAndLabModules.isEmpty()) {
			DataObject allCRSModules = SyMUtil.getPersistence().get("CRSModuleVersions",(Criteria) null);
			List<String> allCrsModuleNames = DBUtil.getColumnValuesAsList(allCRSModules.getRows("CRSModuleVersions"),"MODULE_NAME");
			Iterator modulesIterator = prodAndLabModules.getRows("CRSModuleVersions");
			while(modulesIterator.hasNext()){
				Row moduleRow = (Row) modulesIterator.next();
				String olderModuleName = (String)moduleRow.get("MODULE_NAME");
				String schemaVersion = (String)moduleRow.get("SCHEMA_VERSION");
				// With no dot, lastIndexOf gives -1, so the whole name is kept; "a.b" becomes "b".
				String moduleName = olderModuleName.substring(olderModuleName.lastIndexOf(".")+1);
				if(!oldModulesToSync.contains(moduleName)) {
					continue;
				}
				logger.log(Level.INFO, "Going to sync production scan/download zip!");
				//production module sync
				this.initSynchHnd(moduleName, (String)getModuleNameToUpdateList().get(moduleName));
				// This snapshot is taken before the sync so that the diff below holds only the
				// definitions this module's sync changed.
				DataObject oldDefDO = SyMUtil.getPersistence().get("DefinitionMetaData", (Criteria) null);
				int syncStatus = this.synchorinizeModule(moduleName,olderModuleName,schemaVersion, baseFolder);
				// Once any module returns 0 the overall status stays 0, because a later 1 does not
				// overwrite it.
				if( syncStatus == 0) {
					productionSyncStatus = syncStatus;
					// The follow-up steps run only when a module with the short name, without the
					// dotted prefix, also exists in CRSModuleVersions.
					if(allCrsModuleNames.contains(moduleName)) {
						DataObject newDefDO = SyMUtil.getPersistence().get("DefinitionMetaData", (Criteria) null);
						DataObject defDO = oldDefDO.diff(newDefDO);
						// The cached JSON is keyed by the full older module name, so entries for
						// other modules are kept and this module's entry is replaced.
						JSONObject productionData = SyMUtil.convertStringToJSONObject((String) ApiFactoryProvider.getCacheAccessAPI().getCache("ProductionDefDO", 1));
						if(productionData == null) {
							productionData = new JSONObject();
						}
						if(!defDO.isEmpty()) {
							productionData.put(olderModuleName,Do2JsonConverter.getSerializedJSONObject(defDO));
						}
						logger.log(Level.INFO, "ProductionDefDO: "+productionData);
						ApiFactoryProvider.getCacheAccessAPI().putCache("ProductionDefDO",productionData.toString(), 1);
						// This also runs when the diff is empty; in that case no rows are added or
						// changed.
						this.addorUpdateProdDefTemp(defDO,olderModuleName);
						resetSyncTimeForNewData(moduleName);
					}
				}else if( syncStatus != 1 ) {
					productionSyncStatus = syncStatus;
					moduleSyncStatusCollector.put(olderModuleName,productionSyncStatus);
					break;
				}
				//production module sync end
				moduleSyncStatusCollector.put(olderModuleName,productionSyncStatus);
			}
		} else {
			logger.log(Level.INFO, "Going to skip production scan/download zip!");
			// With no rows named with the "old." prefix, the whole temporary production definition
			// table is cleared.
			DataAccess.delete("ProdDefinitionMetaDataTemp",(Criteria) null);
		}
		return productionSyncStatus;
	}

	private void resetSyncTimeForNewData(String moduleName){
		try {
			// This matches the short module name. When no row matches, nothing is updated.
			DataObject dobj = SyMUtil.getPersistence().get("CRSModuleVersions", new Criteria(Column.getColumn("CRSModuleVersions", "MODULE_NAME"),moduleName, QueryConstants.EQUAL));
			if (!dobj.isEmpty()) {
				Long moduleID = (Long) dobj.getFirstValue("CRSModuleVersions", "CRS_MODULE_ID");
				UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
				Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), moduleID, QueryConstants.EQUAL);
				upQr.setCriteria(crsCrt);
				// A version of 0 makes the module's local data look never synced.
				upQr.setUpdateColumn("CRS_MODULE_VERSION", 0L);
				SyMUtil.getPersistence().update(upQr);
				logger.log(Level.INFO, "Updated sync time for new module after production module sync as 0: "+moduleName);
			}
		}catch(Exception e){
			// Failures are only logged, without the stack trace, and do not fail the production
			// sync.
			logger.log(Level.SEVERE, "Exception when resetting sync time for new module after production module sync: "+moduleName);
		}
	}

	public void addorUpdateProdDefTemp(DataObject defDO,String olderModuleName) throws Exception {
		Iterator iterator = defDO.getRows("DefinitionMetaData");
		String tableName = "ProdDefinitionMetaDataTemp";
		// The whole table is loaded once and matched in memory. All inserts and updates are
		// written in the single update at the end.
		DataObject prodDefnDataDO = SyMUtil.getPersistence().get(tableName, (Criteria) null);
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			Criteria criteria = new Criteria(Column.getColumn(tableName, "MODULE_NAME"), olderModuleName, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DEFINITION_FILE_NAME"), row.get("DEFINITION_FILE_NAME"), QueryConstants.EQUAL));
			// Rows added earlier in this loop are in the same DataObject, so a repeated file name
			// updates that new row instead of adding a second one.
			Row prodDefnDataRow = prodDefnDataDO.getRow(tableName, criteria);
			//Insert if production data is not available
			if (prodDefnDataRow == null) {
				prodDefnDataRow = new Row(tableName);
				prodDefnDataRow.set("MODULE_NAME", olderModuleName);
				prodDefnDataRow.set("DEFINITION_ID", row.get("DEFINITION_ID"));
				prodDefnDataRow.set("DEFINITION_TYPE", row.get("DEFINITION_TYPE"));
				prodDefnDataRow.set("DEFINITION_NAME", row.get("DEFINITION_NAME"));
				prodDefnDataRow.set("DEFINITION_VERSION", row.get("DEFINITION_VERSION"));
				prodDefnDataRow.set("DEFINITION_FILE_NAME", row.get("DEFINITION_FILE_NAME"));
				prodDefnDataRow.set("DEFINITION_FILE_PATH", row.get("DEFINITION_FILE_PATH"));
				prodDefnDataRow.set("CUMULATIVE_BASE_VERSION", row.get("CUMULATIVE_BASE_VERSION"));
				prodDefnDataRow.set("IS_DIFF_SQL", row.get("IS_DIFF_SQL"));
				prodDefnDataRow.set("CHECKSUM", row.get("CHECKSUM"));
				prodDefnDataRow.set("CHECKSUM_TYPE", row.get("CHECKSUM_TYPE"));
				prodDefnDataDO.addRow(prodDefnDataRow);
				continue;
			}
			//Update Production data if available
			prodDefnDataRow.set("DEFINITION_ID", row.get("DEFINITION_ID"));
			prodDefnDataRow.set("DEFINITION_TYPE", row.get("DEFINITION_TYPE"));
			prodDefnDataRow.set("DEFINITION_NAME", row.get("DEFINITION_NAME"));
			prodDefnDataRow.set("DEFINITION_VERSION", row.get("DEFINITION_VERSION"));
			prodDefnDataRow.set("DEFINITION_FILE_PATH", row.get("DEFINITION_FILE_PATH"));
			prodDefnDataRow.set("CUMULATIVE_BASE_VERSION", row.get("CUMULATIVE_BASE_VERSION"));
			prodDefnDataRow.set("IS_DIFF_SQL", row.get("IS_DIFF_SQL"));
			prodDefnDataRow.set("CHECKSUM", row.get("CHECKSUM"));
			prodDefnDataRow.set("CHECKSUM_TYPE", row.get("CHECKSUM_TYPE"));
			prodDefnDataDO.updateRow(prodDefnDataRow);
		}
		SyMUtil.getPersistence().update(prodDefnDataDO);
	}

}
