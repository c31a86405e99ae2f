/*
 * Adds inner-join chains to a caller-built SelectQuery for deployment troubleshooting views and
 * returns that same query instance, so the calls can be chained. Most methods branch on isAPD: one
 * path reaches patches through CollectionToPatch, the other through CfgDataToCollection and
 * InstallPatchConfig. The methods rely on tables joined earlier. The affected-status join needs
 * CollectionToPatch or InstallPatchConfig, the store-location join needs PMPatchLocation, and the
 * APD machine-view criteria read AffectedPatchStatus. Callers must order their calls so that each
 * referenced table is already in the query.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTroubleShootingOPQueriesUtil {

	private static Logger logger = Logger.getLogger("PatchManagementLogger");

	/**
	 * The query must already contain Collection, because every join here starts from it.
	 * Collection.COLLECTION_ID is pinned to collectionID inside the inner-join condition, so rows
	 * of other collections drop out without a WHERE clause.
	 */
	public static SelectQuery joinTablesBasedOnDeploymentTypeForDownloadFailedView(SelectQuery selectQuery,
			boolean isAPD, Long collectionID, Long customerID) {
		// The same derived table is used in both branches. It is joined to the collection's
		// patches on PATCH.PATCH and to PMPatchLocation on PATCH.DEPENDENCY_PATCH, so a single
		// collection patch can yield several location rows.
		DerivedTable patchAndDependencyPatch = DeploymentViewControllerUtil.getCollectionMainPatchDepPatchesSubQuery(collectionID, customerID,
				isAPD ? 2 : 1);
		String PatchIDColumnAlias = "PATCH.PATCH";
		String patchAndDependencyIdColumnAlias = "PATCH.DEPENDENCY_PATCH";
		if (isAPD) {
			Criteria collectionIdCriteria = new Criteria(new Column("Collection", "COLLECTION_ID"), collectionID,
					QueryConstants.EQUAL);
			collectionIdCriteria = collectionIdCriteria.and(new Column("Collection", "COLLECTION_ID"),
					new Column("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
			// Collection to CollectionToPatch must be added before the derived-table join, which
			// starts from CollectionToPatch.
			selectQuery.addJoin(new Join("Collection", "CollectionToPatch", collectionIdCriteria, Join.INNER_JOIN));
			selectQuery.addJoin(new Join(Table.getTable("CollectionToPatch"), patchAndDependencyPatch,
					new String[] { "PATCHID" }, new String[] { PatchIDColumnAlias }, Join.INNER_JOIN));
			Criteria pmPatchLocationCriteria = new Criteria(
					new Column(patchAndDependencyPatch.getTableAlias(), patchAndDependencyIdColumnAlias),
					new Column("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
			// Only PMPatchLocation rows with TYPE 0 take part in either branch.
			pmPatchLocationCriteria = pmPatchLocationCriteria
					.and(new Criteria(new Column("PMPatchLocation", "TYPE"), 0, QueryConstants.EQUAL));
			selectQuery.addJoin(new Join(patchAndDependencyPatch, Table.getTable("PMPatchLocation"),
					pmPatchLocationCriteria, Join.INNER_JOIN));
		} else {
			Criteria collectionIdCriteria = new Criteria(new Column("Collection", "COLLECTION_ID"), collectionID,
					QueryConstants.EQUAL);
			collectionIdCriteria = collectionIdCriteria.and(new Column("Collection", "COLLECTION_ID"),
					new Column("CfgDataToCollection", "COLLECTION_ID"), QueryConstants.EQUAL);
			selectQuery.addJoin(
					new Join("Collection", "CfgDataToCollection", collectionIdCriteria, Join.INNER_JOIN));
			// CfgDataToCollection to InstallPatchConfig must precede the derived-table join, which
			// matches InstallPatchConfig.PATCH_ID against PATCH.PATCH.
			selectQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig",
					new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join(Table.getTable("InstallPatchConfig"), patchAndDependencyPatch,
					new String[] { "PATCH_ID" }, new String[] { PatchIDColumnAlias }, Join.INNER_JOIN));
			Criteria pmPatchLocationCriteria = new Criteria(
					new Column(patchAndDependencyPatch.getTableAlias(), patchAndDependencyIdColumnAlias),
					new Column("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
			pmPatchLocationCriteria = pmPatchLocationCriteria
					.and(new Criteria(new Column("PMPatchLocation", "TYPE"), 0, QueryConstants.EQUAL));
			selectQuery.addJoin(new Join(patchAndDependencyPatch, Table.getTable("PMPatchLocation"),
					pmPatchLocationCriteria, Join.INNER_JOIN));
		}
		return selectQuery;
	}

	/**
	 * Both branches tie CollnToResources to the patch table of the deployment type. Each branch
	 * also matches AffectedPatchStatus.PATCH_ID, so AffectedPatchStatus and CollnToResources must
	 * already be joined.
	 */
	public static SelectQuery joinTablesBasedOnDeploymentTypeForMachineView(SelectQuery selectQuery, boolean isAPD) {
		if (isAPD) {
			Criteria collectionToPatch = new Criteria(new Column("CollnToResources", "COLLECTION_ID"),
					new Column("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
			collectionToPatch = collectionToPatch.and(new Column("AffectedPatchStatus", "PATCH_ID"),
					new Column("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL);
			selectQuery
					.addJoin(new Join("CollnToResources", "CollectionToPatch", collectionToPatch, Join.INNER_JOIN));
		} else {
			// CfgDataToCollection is joined first because the InstallPatchConfig criteria below
			// read its CONFIG_DATA_ID.
			selectQuery.addJoin(new Join("CollnToResources", "CfgDataToCollection",
					new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
			Criteria installPatchConfigCriteria = new Criteria(
					new Column("CfgDataToCollection", "CONFIG_DATA_ID"),
					new Column("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
			installPatchConfigCriteria = installPatchConfigCriteria.and(
					new Column("AffectedPatchStatus", "PATCH_ID"), new Column("InstallPatchConfig", "PATCH_ID"),
					QueryConstants.EQUAL);
			// The join is declared from CollnToResources, but its condition links
			// InstallPatchConfig to CfgDataToCollection and AffectedPatchStatus rather than to
			// CollnToResources.
			selectQuery.addJoin(new Join("CollnToResources", "InstallPatchConfig", installPatchConfigCriteria,
					Join.INNER_JOIN));
		}
		return selectQuery;
	}

	/**
	 * The patch side comes from CollectionToPatch or InstallPatchConfig, one of which must already
	 * be joined. Only AffectedPatchStatus rows with STATUS_ID 202 survive the inner join.
	 */
	public static SelectQuery joinAffectedPatchStatusTableBasedOnDeploymentType(SelectQuery selectQuery,
			boolean isAPD) {
		if (isAPD) {
			Criteria affectedPatchStatusCriteria = new Criteria(new Column("CollectionToPatch", "PATCHID"),
					new Column("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
			affectedPatchStatusCriteria = affectedPatchStatusCriteria.and(
					new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL));
			selectQuery.addJoin(
					new Join("CollectionToPatch", "AffectedPatchStatus", affectedPatchStatusCriteria, Join.INNER_JOIN));
		} else {
			Criteria affectedPatchStatusCriteria = new Criteria(new Column("InstallPatchConfig", "PATCH_ID"),
					new Column("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
			affectedPatchStatusCriteria = affectedPatchStatusCriteria.and(
					new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL));
			selectQuery.addJoin(
					new Join("InstallPatchConfig", "AffectedPatchStatus", affectedPatchStatusCriteria, Join.INNER_JOIN));
		}
		return selectQuery;
	}

	/**
	 * redirectViewName is compared case-insensitively, and a null name throws. The two view names
	 * differ, so at most one block runs. Any other name returns the query unchanged.
	 * PMPatchLocation must already be joined.
	 */
	public static SelectQuery patchOrFileStoreLocationTableJoin(SelectQuery selectQuery, String redirectViewName,
			Long patchorFileId, int languageId) {
		if (redirectViewName.equalsIgnoreCase("PatchDownloadFailedTSView")) {
			Criteria patchStoreLocationCriteria = new Criteria(new Column("PMPatchLocation", "PATCHID"),
					new Column("PatchStoreLocation", "PATCHID"), QueryConstants.EQUAL);
			Criteria patchStoreLocationLanguageIDCriteria = new Criteria(new Column("PMPatchLocation", "LANGUAGEID"),
					new Column("PatchStoreLocation", "LANGUAGEID"), QueryConstants.EQUAL);
			// A store-location row must match both the patch and the language of the
			// PMPatchLocation row.
			patchStoreLocationCriteria = patchStoreLocationCriteria.and(patchStoreLocationLanguageIDCriteria);
			// Store rows with STATUS_ID 221 are excluded, and the join is then narrowed to the one
			// requested patch and language.
			patchStoreLocationCriteria = patchStoreLocationCriteria.and(
					new Criteria(new Column("PatchStoreLocation", "STATUS_ID"), 221, QueryConstants.NOT_EQUAL));
			patchStoreLocationCriteria = patchStoreLocationCriteria.and(
					new Criteria(new Column("PatchStoreLocation", "PATCHID"), patchorFileId, QueryConstants.EQUAL));
			patchStoreLocationCriteria = patchStoreLocationCriteria
					.and(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), languageId, QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("PMPatchLocation", "PatchStoreLocation", patchStoreLocationCriteria,
					Join.INNER_JOIN));
		}
		// Here patchorFileId is treated as a file ID: PatchToDepFiles is filtered on FILE_ID, then
		// FileStoreLocation is joined on that file.
		if (redirectViewName.equalsIgnoreCase("FileDownloadFailedTSView")) {
			Criteria patchToDepFileCriteria = new Criteria(new Column("PMPatchLocation", "PATCHID"),
					new Column("PatchToDepFiles", "PATCHID"), QueryConstants.EQUAL);
			Criteria patchToDepFileLanguageIDCriteria = new Criteria(new Column("PMPatchLocation", "LANGUAGEID"),
					new Column("PatchToDepFiles", "LANGUAGEID"), QueryConstants.EQUAL);
			// PatchToDepFiles must match the PMPatchLocation row on both patch and language, as in
			// the patch branch.
			patchToDepFileCriteria = patchToDepFileCriteria.and(patchToDepFileLanguageIDCriteria);
			patchToDepFileCriteria = patchToDepFileCriteria
					.and(new Criteria(new Column("PatchToDepFiles", "FILE_ID"), patchorFileId, QueryConstants.EQUAL));
			selectQuery
					.addJoin(new Join("PMPatchLocation", "PatchToDepFiles", patchToDepFileCriteria, Join.INNER_JOIN));

			// As with patch stores, file-store rows with STATUS_ID 221 are dropped.
			Criteria fileStoreLocationCriteria = new Criteria(new Column("PatchToDepFiles", "FILE_ID"),
					new Column("FileStoreLocation", "FILE_ID"), QueryConstants.EQUAL);
			fileStoreLocationCriteria = fileStoreLocationCriteria.and(
					new Criteria(new Column("FileStoreLocation", "STATUS_ID"), 221, QueryConstants.NOT_EQUAL));
			selectQuery.addJoin(
					new Join("PatchToDepFiles", "FileStoreLocation", fileStoreLocationCriteria, Join.INNER_JOIN));
		}
		return selectQuery;
	}

	/**
	 * Unlike the other methods, this one starts from AffectedPatchStatus rather than Collection.
	 * AffectedPatchStatus and PatchMgmtOSInfo must already be in the query. On any exception it
	 * logs and returns null instead of the query. Joins added before the failure stay on the
	 * passed object, so callers must check for null.
	 */
	public static SelectQuery getSelectQueryForDownloadFailed(SelectQuery selectQuery, long collectionId,
			long customerID, boolean isAPD) {
		try {
			DerivedTable dt = DeploymentViewControllerUtil.getCollectionMainPatchDepPatchesSubQuery(collectionId,
					customerID, isAPD ? 2 : 1);

			// Each affected patch row is matched to the derived table's main-patch column. The
			// location join then fans out through PATCH.DEPENDENCY_PATCH.
			Criteria affectedPatchStatusCriteria = new Criteria(new Column(dt.getTableAlias(), "PATCH.PATCH"),
					new Column("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
			selectQuery.addJoin(
					new Join(Table.getTable("AffectedPatchStatus"), dt, affectedPatchStatusCriteria, Join.INNER_JOIN));

			Criteria pmCriteria = new Criteria(new Column(dt.getTableAlias(), "PATCH.DEPENDENCY_PATCH"),
					new Column("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
			pmCriteria = pmCriteria.and(new Criteria(new Column("PMPatchLocation", "TYPE"), 0, QueryConstants.EQUAL));
			// The language test is built as its own OR criteria and then ANDed in as one group. If
			// the OS has language 3, locations with LANGUAGEID 3 or 0 are kept; a location with
			// language 5 is dropped.
			Criteria pmLanguageIDCriteria = new Criteria(new Column("PMPatchLocation", "LANGUAGEID"),
					new Column("PatchMgmtOSInfo", "LANGUAGEID"), QueryConstants.EQUAL);
			pmLanguageIDCriteria = pmLanguageIDCriteria
					.or(new Criteria(new Column("PMPatchLocation", "LANGUAGEID"), 0L, QueryConstants.EQUAL));
			pmCriteria = pmCriteria.and(pmLanguageIDCriteria);
			// The join runs from the derived table to PMPatchLocation, so the derived-table join
			// above must be added first.
			selectQuery.addJoin(new Join(dt, Table.getTable("PMPatchLocation"), pmCriteria, Join.INNER_JOIN));
			return selectQuery;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while creating sub queries for Download Failed  view", e);
		}
		return null;
	}
}
