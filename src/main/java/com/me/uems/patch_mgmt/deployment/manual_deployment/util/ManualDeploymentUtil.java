/*
 * Looks up patch data for one deployment collection. getPatchIdsForColln reads the PATCH_ID values
 * of the install configurations linked to the collection through CfgDataToCollection.
 * isSupercededPatchesExist takes those IDs, adds their dependency patches, and queries which of
 * them are marked superseded. When PatchDBHandler reports the extension support, the lookup is
 * further limited by its extension-month criterion. getPatchCollnDetailsQuery only builds a
 * similar patch/install-ID query for callers to run. Failures are logged and surface as null
 * results.
 */
package com.me.uems.patch_mgmt.deployment.manual_deployment.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManualDeploymentUtil {


	private static Logger logger = Logger.getLogger("PatchManagementLogger");

	/**
	 * Returns the superseded patch IDs joined by ",\t", or null when none match or any step fails.
	 * For example, rows 101 and 205 give "101,\t205".
	 */
	public String isSupercededPatchesExist(Long collectionId) {
		String isSupercededPatchesAvailable = null;
		try {
			logger.log(Level.INFO, "started to get superceded patches for configuration - collectionid: {0}",collectionId);
			// If the lookup failed and returned null, Arrays.asList throws below, and the catch
			// turns that into a null return.
			Object[] mainpatches = getPatchIdsForColln(collectionId);
			// The fixed-size list from Arrays.asList is copied into an ArrayList so that
			// dependency IDs can be appended with addAll.
			ArrayList patchesList = new ArrayList(Arrays.asList(mainpatches));
			ArrayList depPatchesList = EPMPatchUtil.getInstance().getDependencyPatchesList(patchesList);
			if(!depPatchesList.isEmpty()) {
				patchesList.addAll(depPatchesList);
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("Patch"));
			query.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
			query.addSelectColumn(Column.getColumn("Patch", "ISSUPERCEDED"));
			Criteria supercedCrit;
			// With the extension, PatchDetails is inner-joined, so patches without a PatchDetails
			// row drop out. The extension-month criterion is ANDed with ISSUPERCEDED = 1.
			if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
				Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
				query.addJoin(patchDetailsJoin);
				supercedCrit = PatchDBHandler.getCriForSupersededPatchesOlderThanExtensionMonth();
				supercedCrit = supercedCrit.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 1, QueryConstants.EQUAL));
			} else {
				supercedCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 1, QueryConstants.EQUAL);
			}
			// The IN list covers both the collection's own patches and their dependencies.
			Criteria patchCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), patchesList.toArray(), QueryConstants.IN);
			query.setCriteria(supercedCrit.and(patchCrit));
			// The SQL string is used only in the log message below.
			String supercedQuery =  RelationalAPI.getInstance().getSelectSQL(query);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("Patch");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					Long patchId = (Long) r.get("PATCHID");
					// The first ID starts the string, and each later ID is appended after a ",\t"
					// separator.
					if (isSupercededPatchesAvailable == null) {
						isSupercededPatchesAvailable = patchId + "";
					} else {
						isSupercededPatchesAvailable = isSupercededPatchesAvailable + ",\t" + patchId + "";
					}
				}
			}
			logger.log(Level.INFO,"query - superceded patches for this configuration: {0}",supercedQuery);
			logger.log(Level.INFO,"is superceded patches exist: {0}",isSupercededPatchesAvailable);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"Exception occurred while getting superceded patches for configuration",e);
		}
		return isSupercededPatchesAvailable;
	}

	/**
	 * Returns the PATCH_ID column values of the matching InstallPatchConfig rows, or null if the
	 * query throws.
	 */
	public Object[] getPatchIdsForColln(Long collectionID) {

		Object[] patchIds = null;

		try {
			SelectQuery sel = new SelectQueryImpl(Table.getTable("InstallPatchConfig"));
			Join join1 = new Join("InstallPatchConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
			sel.addJoin(join1);
			Criteria collCri = new Criteria(Column.getColumn("CfgDataToCollection","COLLECTION_ID"),collectionID,QueryConstants.EQUAL);
			sel.setCriteria(collCri);
			sel.addSelectColumn(Column.getColumn("InstallPatchConfig", "PATCH_ID"));
			sel.addSelectColumn(Column.getColumn("InstallPatchConfig", "INSTALL_PATCH_ID"));

			DataObject DO = SyMUtil.getPersistence().get(sel);
			patchIds = EPMPatchUtil.getInstance().getColumnValues(DO, "InstallPatchConfig", "PATCH_ID");
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception while getting patch ids for collection",e);
		}

		return patchIds;
	}
	
	/**
	 * Builds the query without executing it. Inner joins from Collection through
	 * CfgDataToCollection to InstallPatchConfig mean a collection with no install configurations
	 * yields no rows. setDistinct collapses repeated PATCH_ID/INSTALL_PATCH_ID pairs.
	 */
	public SelectQuery getPatchCollnDetailsQuery(Long collectionID) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));

        Join colln = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        Join installPatch = new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);

        selectQuery.addJoin(colln);
        selectQuery.addJoin(installPatch);
        
        Criteria crit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);

        selectQuery.setCriteria(crit);

        selectQuery.addSelectColumn(Column.getColumn("InstallPatchConfig", "PATCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InstallPatchConfig", "INSTALL_PATCH_ID"));

        selectQuery.setDistinct(true);
        return selectQuery;
	}

}
