/*
 * Provides patch-store helpers that query, re-queue and delete patch and dependency files through
 * the persistence layer. The re-download path maps file ids to patch ids through PatchToDepFiles
 * and passes them to PatchGeneralTaskExecutor as an asynchronous task. The delete path finds each
 * file's store path with getFileStoreLocation, removes the binary and its FileStoreLocation row,
 * updates the versions of the patches that getPatchesListforFile finds, and regenerates product
 * XMLs once at the end. The "not downloaded" query methods build join chains from
 * ScopeAffPatchStatus or PatchToPackageRel, keep only customers from EPMPatchUtil, return distinct
 * rows and return null when the query fails. No state is shared between calls except the static
 * logger.
 */
package com.me.dcop.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.util.Utils;
import com.me.uems.patch_mgmt.cleanup_settings.onpremise.cleanup.CleanupUtil;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchStoreCleanupUtil;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance fields, so every method depends only on its arguments and the database.
 */
public class PatchDownloadUtils {

    /**
     * A single named logger shared by all instances; the query methods that print stack traces do
     * not use it.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
	
	/**
	 * Returns a new object on each call rather than a shared one; because the class has no fields,
	 * instances are interchangeable.
	 */
	public static PatchDownloadUtils getInstance() {
        return new PatchDownloadUtils();
    }
	
	/**
	 * Private so that instances are created only through getInstance.
	 */
	private PatchDownloadUtils() {

    }
	
	/**
	 * Collects one PATCHID for each PatchToDepFiles row whose FILE_ID is in fileList and that also
	 * has a PatchStoreLocation row, then queues a single asynchronous task for them. A patch
	 * linked to two of the given files is added twice. The method returns once the task is queued,
	 * so it reports nothing about whether the download succeeds; persistence errors propagate to
	 * the caller.
	 */
	public void  reDownloadFile(List<Long> fileList,String userName, Boolean forceDownload)throws Exception {
				
		// The file count is only the starting capacity; the list grows when one file maps to
		// several patches.
		ArrayList patchList = new ArrayList(fileList.size());
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
		Criteria fileCrit = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), fileList.toArray(new Long[]{}), QueryConstants.IN);

		selectQuery.setCriteria(fileCrit);
		
		// Inner join on PATCHID, so a file whose patch has no PatchStoreLocation row contributes
		// no patch id and is not re-downloaded.
		Join join = new Join("PatchToDepFiles", "PatchStoreLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
		selectQuery.addJoin(join);
		
		// Only PatchToDepFiles columns are fetched; the joined table serves purely as a filter.
		Column patchCol = Column.getColumn("PatchToDepFiles", "*");
		selectQuery.addSelectColumn(patchCol);
	
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		
		// A null or empty result leaves patchList empty, which skips the task below.
		if ((dataObject != null) && (!dataObject.isEmpty())) {
			Iterator it = dataObject.getRows("PatchToDepFiles");
			while (it.hasNext()) {
				Row patchRow = (Row) it.next();
				Long patchId = (Long) patchRow.get("PATCHID");
				patchList.add(patchId);

			}
		}
	
		

		// The task is queued only when at least one patch id was found; otherwise the call does
		// nothing.
		if ((patchList != null) && (patchList.size() > 0)) {
			// The executor reads the operation type as the string "3", not as an int.
			String opType = Integer.toString(3);
			// Properties is a Hashtable, so a null userName or forceDownload makes put throw a
			// NullPointerException before anything is queued.
			Properties prop = new Properties();
			prop.put("operationType", opType);
			prop.put("downloadAgain", "false");
			// The values mix types: the patch list and the Boolean go in as objects, while
			// downloadAgain is the string "false", so the executor must read each key with the
			// matching type.
			prop.put("patches", patchList);
			prop.put("userName", userName);
			prop.put("forceDownload", forceDownload);
			PatchGeneralTaskExecutor scheduler = new PatchGeneralTaskExecutor();
			// Runs on another thread, so exceptions from the download itself do not reach this
			// caller.
			scheduler.executeAsync(prop);
		}
		
		
	}
	
	/*
	 * This method will remove dependency file from datbase and product updates folder.
	 * @param Dependency id list.
	 */
	

	public boolean deleteFile(List<Long> fileList) throws DataAccessException {
		// Taken before any deletion and passed to generateProductXML, so the XML generation covers
		// the updates made during this loop.
		long startTime = PatchUtil.getInstance().getTimeInSeconds();
		boolean success = true;
		boolean generateXMLs = false;
		// Each file is handled independently; a failed deletion does not stop the files after it.
		for (Long fileId : fileList) {
			// Returns null when the file has no FileStoreLocation row, and that null is passed
			// unchanged to deletePatchBinary.
			String filePath = getFileStoreLocation(fileId);
			boolean isDeleted = CleanupUtil.getInstance().deletePatchBinary(filePath);
			// The database row is removed only after the binary is gone, so a file that failed to
			// delete keeps its record and can be tried again.
			if(isDeleted){
				logger.log(Level.INFO, "Dependency file successfully deleted");
				// Deletes every FileStoreLocation row with this FILE_ID, not only the first one.
				Criteria fileToDeleteFromStore = new Criteria(Column.getColumn("FileStoreLocation", "FILE_ID"), fileId, QueryConstants.EQUAL);
				SyMUtil.getPersistence().delete(fileToDeleteFromStore);

				// Each linked patch is updated with its own one-element array; a patch that
				// appears in several PatchToDepFiles rows is updated once per row.
				List patchList = getPatchesListforFile(fileId);
				for (Object patch : patchList) {
					Long[] patchesArray = { (Long) patch };
					PatchHandler.getInstance().addOrUpdatePatchVersion(patchesArray);
				}
				// Only sets a flag, so the XMLs are generated once after the loop rather than once
				// per file.
				generateXMLs = true;
			} else {
				logger.log(Level.INFO, "Dependency file {0} deletion failed", fileId);
				// One failure makes the whole result false. For example, with files 5, 7 and 9
				// where only 7 fails, files 5 and 9 are removed, the XMLs are regenerated and
				// false is returned. An empty list returns true and generates nothing.
				success = false;
			}
		}
		if(generateXMLs) {
			// An XML failure is logged and not rethrown, so the return value reflects only whether
			// the binaries were deleted.
			try {
				PatchHandler.getInstance().generateProductXML(startTime);
			}
			catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception occurred when generating product xmls", ex);
			}
		}
		return success;
	}

	/*
	 * Deletes the database entries of the given dependencies.
	 * @param Dependency id list.
	 */
	public void deleteDependencyFile(List<Long> depeList) {
		// DownloadUtil takes an array, so the list is copied into a Long array first.
		Long[] dependList = depeList.toArray(new Long[] {});
		
			// A new DownloadUtil is created for each call; any exception it raises is not caught
			// here.
			new DownloadUtil().deleteDependenciesForPackID(dependList);
	}
	
	
	
	/**
	 * 
	 * deletes patches from database
	 * @param patchList
	 * @param owner
	 * @param customerID
	 * @throws Exception
	 */
	
	
	public void patchDelete(ArrayList patchList, String owner, long customerID) throws Exception {
		// Collects the patch ids and language ids of the given entries for the event log.
		List patchlist = new ArrayList();
    	List langlist = new ArrayList();
    	// Cleanup runs before the event is built, so if cleanup throws, no event is logged and the
    	// exception reaches the caller.
    	PatchStoreCleanupUtil.getInstance().cleanupPatches(patchList, (Long) null);
    	String i18n ="dc.patch.common.PATCH_DELETED";
		// Each element must be a HashMap whose PATCHID and LANGUAGEID values are Strings; any
		// other type causes a ClassCastException partway through the loop.
		for(int i=0;i<patchList.size();i++) {
			HashMap hash = (HashMap)patchList.get(i);
			String patchid = (String)hash.get("PATCHID");
			String languageid = (String)hash.get("LANGUAGEID");
			
			patchlist.add(patchid);
			langlist.add(languageid);
		}
		// The remark joins the list's toString form and the owner with "@@@". For example, ids 101
		// and 102 with owner admin give "[101, 102]@@@admin".
		String remarkArgs = patchlist+"@@@"+owner;
		// Event id 123 is logged once for the whole batch, with the i18n key above and the given
		// customer id.
		DCEventLogUtil.getInstance().addEvent(123, owner, (HashMap)null, i18n, remarkArgs, true, customerID);
		logger.log(Level.INFO, "PATCHSTORECONFIGURATION-DELETEFROMSTORE:"+patchlist+"Patches deleted Successfully");
		
	}
	
	
	/*
	 * getting  list as a long with map object & name of key as param
	 */
	public static List<Long> getMapasList(Map fileList,String listname) throws DCAPIException {
		// Returns an empty list when the map is null or has no entry under listname, so callers
		// cannot tell a missing key from an empty selection.
		List<Long> depeList = new ArrayList<Long>();
		try {
			if ((fileList != null) && fileList.containsKey(listname)) {
				// The value must be a List of Strings; any other type fails the cast and ends in
				// the catch below.
				List<String> selectedfileStr = (List<String>) fileList.get((Object) listname);
				Utils convert = new Utils();
				// Arrays.asList gives a fixed-size list, so callers cannot add to or remove from
				// the result.
				depeList = Arrays.asList(convert.convertStringArrayToLongArray(selectedfileStr.toArray()));
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Patch Management : Exception occured while converting file list", ex);
			throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Resource list is not valid");
		}
		return depeList;
	}
	
	/**
	 * Finds the dependency patches (DEPENDENCYPATCHID) of patches whose ScopeAffPatchStatus
	 * STATUS_ID is 202 or 203, limited to PMPatchLocation entries of TYPE 0 in a network language
	 * or language 0, together with their customer scope. Returns null if any step throws.
	 */
	public DataObject getNotDownloadedDependencyMissingPatchDO() {
		DataObject dataObject = null;
		try {
			List languageList = PatchUtil.getInstance().getLanguagesInNetwork();
			// Adds language id 0 to the list returned by getLanguagesInNetwork, so entries stored
			// under 0 also match the language filter.
			languageList.add(0);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
			Criteria langCriteria = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), languageList.toArray(), QueryConstants.IN);
			Criteria typeCriteria = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), 0, QueryConstants.EQUAL);

			// The status filter sits inside the inner-join condition, so patches with any other
			// status drop out of the join.
			Criteria criteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), new int[] { 202, 203 }, QueryConstants.IN);
			Criteria joinCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), Column.getColumn("PatchDependencies", "PATCHID"), QueryConstants.EQUAL);
			Join dependencyJoin = new Join("ScopeAffPatchStatus", "PatchDependencies", criteria.and(joinCriteria), Join.INNER_JOIN);

			Criteria joinCriteria1 = new Criteria(Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID"), Column.getColumn("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
			// The language and type checks are part of the join to PMPatchLocation, so they filter
			// dependency locations rather than the parent patch.
			Join patchLocJoin = new Join("PatchDependencies", "PMPatchLocation", (langCriteria.and(typeCriteria)).and(joinCriteria1), Join.INNER_JOIN);
			// The extension, store, CSToPatch and checksum tables are left-joined, so a location
			// with no store or checksum row still appears with nulls that the criteria below can
			// match.
			Join pmpatchLocationextn = new Join("PMPatchLocation", "PMPatchLocationExtn", new String[] { "PMLOCATIONID" }, new String[] { "PMLOCATIONID" }, Join.LEFT_JOIN);
			Join storeJoin = new Join("PMPatchLocation", "PatchStoreLocation", new String[]{"PATCHID","LANGUAGEID"}, new String[]{"PATCHID","LANGUAGEID"}, Join.LEFT_JOIN);

			Join cstopatchJoin = new Join("PMPatchLocationExtn", "CSToPatch", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.LEFT_JOIN);

			Join checkSumJoin = new Join("CSToPatch", "BinaryChecksumValues", new String[]{"CHECKSUM_ID"}, new String[]{"CHECKSUM_ID"}, Join.LEFT_JOIN);
			// Inner join, so a status row with no CustomerScopeRel entry for its SUMMARY_SCOPE_ID
			// is excluded.
			Join scopeJoin = new Join("ScopeAffPatchStatus", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN);

			selectQuery.addJoin(dependencyJoin);
			selectQuery.addJoin(patchLocJoin);
			selectQuery.addJoin(pmpatchLocationextn);
			selectQuery.addJoin(storeJoin);
			selectQuery.addJoin(cstopatchJoin);
			selectQuery.addJoin(checkSumJoin);
			selectQuery.addJoin(scopeJoin);

			selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PMLOCATIONID"));
			selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATCHID"));
			selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "LANGUAGEID"));
			selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATCHNAME"));
			selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATH"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUST_SCOPE_REL_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"));

			// Sorts by PATCHID with the ascending flag set to false.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("PMPatchLocation", "PATCHID"), false));

			// The three status criteria and the four validation and checksum criteria below are
			// combined into the WHERE clause of setCriteria.
			Criteria dloadnotDoneCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS"), null, QueryConstants.EQUAL);
			Criteria dloadfailCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), new int[]{221,222}, QueryConstants.NOT_IN);
			Criteria dloadSuccessCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS"), new int[]{221,222}, QueryConstants.IN);

			Criteria isValCriteria = new Criteria(Column.getColumn("PMPatchLocationExtn", "ISVALREQUIRED"), 0, QueryConstants.EQUAL);
			Criteria isValnullCriteria = new Criteria(Column.getColumn("PMPatchLocationExtn", "ISVALREQUIRED"), null, QueryConstants.EQUAL);
			Criteria checkSumCrit = new Criteria(Column.getColumn("PMPatchLocationExtn", "CHECKSUM"), Column.getColumn("BinaryChecksumValues", "CHECKSUM_VAL"), QueryConstants.NOT_EQUAL);
			Criteria checkSumNullCrit = new Criteria(Column.getColumn("BinaryChecksumValues", "CHECKSUM_VAL"), null, QueryConstants.EQUAL);

			Criteria customerCrit = new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), EPMPatchUtil.getInstance().customerList().toArray(), QueryConstants.IN);
			// A row qualifies under any one of four conditions: the store STATUS is null, or its
			// STATUS_ID is not 221 or 222, or STATUS is 221 or 222 and ISVALREQUIRED is 0 or null,
			// or STATUS is 221 or 222 and the stored checksum differs from or lacks a
			// BinaryChecksumValues value. Every qualifying row must also belong to a customer
			// returned by customerList.
			selectQuery.setCriteria((dloadnotDoneCrit.or(dloadfailCrit)
							.or((dloadSuccessCrit.and(isValCriteria.or(isValnullCriteria)))))
							.or((dloadSuccessCrit.and(checkSumCrit.or(checkSumNullCrit))))
							.and(customerCrit));
			// Distinct keeps a location listed only once when the left joins to the checksum
			// tables produce several matches.
			selectQuery.setDistinct(true);
			dataObject = SyMUtil.getPersistence().get(selectQuery);

		} catch (Exception ee) {
			// The exception is printed rather than logged, and null is returned, so callers must
			// check for null before using the result.
			ee.printStackTrace();
		}
		return dataObject;
	}
	
	/**
	 * Lists the deployment files (PatchToDepFiles joined to DeploymentFileDetails) of patches
	 * whose status is 202 or 203 in a network language or language 0, using the same store,
	 * validation and checksum conditions as the dependency query but with no TYPE filter. Returns
	 * null on any exception.
	 */
	public DataObject getNotDownloadedDepFileMissingPatchDO() {
		DataObject dataObject = null;
		try {
			List languageList = PatchUtil.getInstance().getLanguagesInNetwork();
			languageList.add(0);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
			Criteria langCriteria = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), languageList.toArray(), QueryConstants.IN);

			Criteria criteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), new int[] { 202, 203 }, QueryConstants.IN);
			Criteria joinCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), Column.getColumn("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
			// The language filter, the status filter and the patch key all form one inner-join
			// condition on PMPatchLocation.
			Join dependencyFileJoin= new Join("ScopeAffPatchStatus", "PMPatchLocation", langCriteria.and(criteria.and(joinCriteria)), Join.INNER_JOIN);

			// Inner join, so only patches with at least one deployment file row are returned.
			Join patchLocJoin = new Join("ScopeAffPatchStatus", "PatchToDepFiles", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
			// Inner join, so a PatchToDepFiles row without a matching DeploymentFileDetails row is
			// dropped.
			Join filedownjoin = new Join("PatchToDepFiles", "DeploymentFileDetails", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN);
			Join pmpatchLocationextn = new Join("PMPatchLocation", "PMPatchLocationExtn", new String[] { "PMLOCATIONID" }, new String[] { "PMLOCATIONID" }, Join.LEFT_JOIN);
			Join storeJoin = new Join("PMPatchLocation", "PatchStoreLocation", new String[]{"PATCHID","LANGUAGEID"}, new String[]{"PATCHID","LANGUAGEID"}, Join.LEFT_JOIN);

			Join cstopatchJoin = new Join("PMPatchLocationExtn", "CSToPatch", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.LEFT_JOIN);

			Join checkSumJoin = new Join("CSToPatch", "BinaryChecksumValues", new String[]{"CHECKSUM_ID"}, new String[]{"CHECKSUM_ID"}, Join.LEFT_JOIN);
			Join scopeJoin = new Join("ScopeAffPatchStatus", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN);

			selectQuery.addJoin(dependencyFileJoin);
			selectQuery.addJoin(patchLocJoin);
			selectQuery.addJoin(filedownjoin);
			selectQuery.addJoin(pmpatchLocationextn);
			selectQuery.addJoin(storeJoin);
			selectQuery.addJoin(cstopatchJoin);
			selectQuery.addJoin(checkSumJoin);
			selectQuery.addJoin(scopeJoin);

			// FILE_ID is selected from both PatchToDepFiles and DeploymentFileDetails, so readers
			// of the result can use either table's rows.
			selectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "PATCHID"));
			selectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "LANGUAGEID"));
			selectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "FILE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DeploymentFileDetails", "FILE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DeploymentFileDetails", "FILE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("DeploymentFileDetails", "DOWNLOAD_URL"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUST_SCOPE_REL_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"));

			// Sorts by PatchToDepFiles.PATCHID with the ascending flag false.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("PatchToDepFiles", "PATCHID"), false));

			Criteria dloadnotDoneCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS"), null, QueryConstants.EQUAL);
			Criteria dloadfailCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), new int[]{221,222}, QueryConstants.NOT_IN);
			Criteria dloadSuccessCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS"), new int[]{221,222}, QueryConstants.IN);

			Criteria isValCriteria = new Criteria(Column.getColumn("PMPatchLocationExtn", "ISVALREQUIRED"), 0, QueryConstants.EQUAL);
			Criteria isValnullCriteria = new Criteria(Column.getColumn("PMPatchLocationExtn", "ISVALREQUIRED"), null, QueryConstants.EQUAL);
			Criteria checkSumCrit = new Criteria(Column.getColumn("PMPatchLocationExtn", "CHECKSUM"), Column.getColumn("BinaryChecksumValues", "CHECKSUM_VAL"), QueryConstants.NOT_EQUAL);
			Criteria checkSumNullCrit = new Criteria(Column.getColumn("BinaryChecksumValues", "CHECKSUM_VAL"), null, QueryConstants.EQUAL);

			Criteria customerCrit = new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), EPMPatchUtil.getInstance().customerList().toArray(), QueryConstants.IN);
			// Uses the same four-way store, validation and checksum condition, restricted to the
			// listed customers.
			selectQuery.setCriteria((dloadnotDoneCrit.or(dloadfailCrit)
							.or((dloadSuccessCrit.and(isValCriteria.or(isValnullCriteria)))))
							.or((dloadSuccessCrit.and(checkSumCrit.or(checkSumNullCrit))))
							.and(customerCrit));
			// Distinct removes the repeats caused by several language locations or checksum rows
			// per file.
			selectQuery.setDistinct(true);
			dataObject = SyMUtil.getPersistence().get(selectQuery);

		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return dataObject;
	}
	
	/**
	 * Returns the packages of patches whose status is 202 or 203 that have no
	 * PackageDownloadStatus row or a STATUS_ID other than 222, including size and checksum
	 * details, as a DMDataSetWrapper. Returns null after logging any exception.
	 */
	public DMDataSetWrapper getNotDownloadedLinuxDepMissingPkgDataSet() {

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToPackageRel"));

			Criteria joinCriteria1 = new Criteria(Column.getColumn("PatchToPackageRel", "PATCH_ID"), Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
			// Although this is a left join, the STATUS_ID filter and the inner join to
			// CustomerScopeRel below keep only relations that have a status row.
			Join statusJoin = new Join("PatchToPackageRel", "ScopeAffPatchStatus", joinCriteria1, Join.LEFT_JOIN);

			Criteria joinCriteria2 = new Criteria(Column.getColumn("PatchToPackageRel", "PACKAGE_ID"), Column.getColumn("PackageInfo", "PACKAGE_ID"), QueryConstants.EQUAL);
			Join urlJoin = new Join("PatchToPackageRel", "PackageInfo", joinCriteria2, Join.LEFT_JOIN);

			Criteria joinCriteria3 = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"), QueryConstants.EQUAL);
			// Left join, so a package with no download status row yields a null STATUS_ID, which
			// pkgNullCrit matches.
			Join pkgStatusJoin = new Join("PackageInfo", "PackageDownloadStatus", joinCriteria3, Join.LEFT_JOIN);
			
			Join scopeJoin = new Join("ScopeAffPatchStatus", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN);


			// Joins are added in the order their tables become available: PackageInfo before
			// PackageDownloadStatus, and ScopeAffPatchStatus before CustomerScopeRel.
			selectQuery.addJoin(urlJoin);
			selectQuery.addJoin(statusJoin);
			selectQuery.addJoin(pkgStatusJoin);
			selectQuery.addJoin(scopeJoin);


			selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("PatchToPackageRel", "PATCH_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PatchToPackageRel", "PACKAGE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PRODUCT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "URL"));
			selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "SIZE"));
			selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "CHECKSUM"));
			selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "CHECKSUM_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "FLAVOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUST_SCOPE_REL_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"));

			Criteria statusCrit = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), new int[]{202,203}, QueryConstants.IN);
			// NOT_EQUAL alone does not match a null STATUS_ID in SQL, so the separate null check
			// is ORed in.
			Criteria pkgDownloadCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), Integer.valueOf(222), QueryConstants.NOT_EQUAL);
			Criteria pkgNullCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
			Criteria customerCrit = new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), EPMPatchUtil.getInstance().customerList().toArray(), QueryConstants.IN);
			selectQuery.setCriteria((statusCrit).and(pkgDownloadCrit.or(pkgNullCrit)).and(customerCrit));
			selectQuery.setDistinct(true);
			// Runs the query as a dataset rather than loading a DataObject.
			return DMDataSetWrapper.executeQuery(selectQuery);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting not downloaded linux dep packages.", e);
		}
		return null;
	}
	
	/**
	 * Runs the same package query as the dataset variant but returns a DataObject with only the
	 * package id, flavor, name, URL and customer columns. Prints any exception and returns null.
	 */
	public DataObject getNotDownloadedLinuxDepMissingPkgDO() {
		DataObject dataObject = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToPackageRel"));

			Criteria joinCriteria1 = new Criteria(Column.getColumn("PatchToPackageRel", "PATCH_ID"), Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
			Join statusJoin = new Join("PatchToPackageRel", "ScopeAffPatchStatus", joinCriteria1, Join.LEFT_JOIN);

			Criteria joinCriteria2 = new Criteria(Column.getColumn("PatchToPackageRel", "PACKAGE_ID"), Column.getColumn("PackageInfo", "PACKAGE_ID"), QueryConstants.EQUAL);
			Join urlJoin = new Join("PatchToPackageRel", "PackageInfo", joinCriteria2, Join.LEFT_JOIN);

			Criteria joinCriteria3 = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"), QueryConstants.EQUAL);
			Join pkgStatusJoin = new Join("PackageInfo", "PackageDownloadStatus", joinCriteria3, Join.LEFT_JOIN);
			
			Join scopeJoin = new Join("ScopeAffPatchStatus", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN);


			selectQuery.addJoin(urlJoin);
			selectQuery.addJoin(statusJoin);
			selectQuery.addJoin(pkgStatusJoin);
			selectQuery.addJoin(scopeJoin);


			selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "FLAVOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "URL"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUST_SCOPE_REL_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"));
			
			Criteria statusCrit = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), new int[]{202,203}, QueryConstants.IN);
			Criteria pkgDownloadCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), Integer.valueOf(222), QueryConstants.NOT_EQUAL);
			Criteria pkgNullCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), null, QueryConstants.EQUAL);

			// Customer ids come from EPMPatchUtil at query time, so the result follows the current
			// customer list.
			Criteria customerCrit = new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), EPMPatchUtil.getInstance().customerList().toArray(), QueryConstants.IN);
			selectQuery.setCriteria((statusCrit).and(pkgDownloadCrit.or(pkgNullCrit)).and(customerCrit));
			selectQuery.setDistinct(true);

			// Loads the rows through the persistence layer rather than as a dataset.
			dataObject = SyMUtil.getPersistence().get(selectQuery);

		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return dataObject;
	}

	/**
	 * Lists the patches themselves, not their dependencies, whose status is 202 or 203, of TYPE 0
	 * and in a network language or language 0, under the same store, validation and checksum
	 * conditions. Returns null on any exception.
	 */
	public DataObject getNotDownloadedMissingPatchDO() {
		DataObject dataObject = null;
		try {
			List languageList = PatchUtil.getInstance().getLanguagesInNetwork();
			languageList.add(0);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
			Criteria langCriteria = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), languageList.toArray(), QueryConstants.IN);
			Criteria typeCriteria = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), 0, QueryConstants.EQUAL);

			Criteria criteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), new int[] { 202, 203 }, QueryConstants.IN);
			Criteria joinCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), Column.getColumn("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
			// The language, type and status filters and the patch key together form one inner-join
			// condition, so rows that fail any of them never reach the left joins.
			Join pmpatchLocation = new Join("ScopeAffPatchStatus", "PMPatchLocation", (langCriteria.and(typeCriteria).and(criteria).and(joinCriteria)), Join.INNER_JOIN);

			Join pmpatchLocationextn = new Join("PMPatchLocation", "PMPatchLocationExtn", new String[] { "PMLOCATIONID" }, new String[] { "PMLOCATIONID" }, Join.LEFT_JOIN);
			Join storeJoin = new Join("PMPatchLocation", "PatchStoreLocation", new String[]{"PATCHID","LANGUAGEID"}, new String[]{"PATCHID","LANGUAGEID"}, Join.LEFT_JOIN);

			Join cstopatchJoin = new Join("PMPatchLocationExtn", "CSToPatch", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.LEFT_JOIN);

			Join checkSumJoin = new Join("CSToPatch", "BinaryChecksumValues", new String[]{"CHECKSUM_ID"}, new String[]{"CHECKSUM_ID"}, Join.LEFT_JOIN);
			Join scopeJoin = new Join("ScopeAffPatchStatus", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN);


			selectQuery.addJoin(pmpatchLocation);
			selectQuery.addJoin(pmpatchLocationextn);
			selectQuery.addJoin(storeJoin);
			selectQuery.addJoin(cstopatchJoin);
			selectQuery.addJoin(checkSumJoin);
			selectQuery.addJoin(scopeJoin);

			selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PMLOCATIONID"));
			selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATCHID"));
			selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "LANGUAGEID"));
			selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATCHNAME"));
			selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATH"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUST_SCOPE_REL_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"));

			// Sorts by PATCHID with the ascending flag false, as in the dependency query.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("PMPatchLocation", "PATCHID"), false));

			Criteria dloadnotDoneCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS"), null, QueryConstants.EQUAL);
			Criteria dloadfailCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), new int[]{221,222}, QueryConstants.NOT_IN);
			Criteria dloadSuccessCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS"), new int[]{221,222}, QueryConstants.IN);

			Criteria isValCriteria = new Criteria(Column.getColumn("PMPatchLocationExtn", "ISVALREQUIRED"), 0, QueryConstants.EQUAL);
			Criteria isValnullCriteria = new Criteria(Column.getColumn("PMPatchLocationExtn", "ISVALREQUIRED"), null, QueryConstants.EQUAL);
			Criteria checkSumCrit = new Criteria(Column.getColumn("PMPatchLocationExtn", "CHECKSUM"), Column.getColumn("BinaryChecksumValues", "CHECKSUM_VAL"), QueryConstants.NOT_EQUAL);
			Criteria checkSumNullCrit = new Criteria(Column.getColumn("BinaryChecksumValues", "CHECKSUM_VAL"), null, QueryConstants.EQUAL);

			Criteria customerCrit = new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), EPMPatchUtil.getInstance().customerList().toArray(), QueryConstants.IN);
			// Uses the same four-way condition restricted to the listed customers as the other
			// patch queries.
			selectQuery.setCriteria((dloadnotDoneCrit.or(dloadfailCrit)
							.or((dloadSuccessCrit.and(isValCriteria.or(isValnullCriteria)))))
							.or((dloadSuccessCrit.and(checkSumCrit.or(checkSumNullCrit))))
							.and(customerCrit));
			selectQuery.setDistinct(true);
			dataObject = SyMUtil.getPersistence().get(selectQuery);

		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return dataObject;
	}
	
	/**
	 * Returns the STOREPATH of the first FileStoreLocation row for the file id, or null when none
	 * exists; any further rows for the same id are ignored.
	 */
	public String getFileStoreLocation(long fileId) throws DataAccessException {
		Criteria crit = new Criteria(Column.getColumn("FileStoreLocation", "FILE_ID"), fileId, QueryConstants.EQUAL);
		DataObject dobj = DataAccess.get("FileStoreLocation", crit);
		// The DataObject from DataAccess.get is used without a null check; an empty result leads
		// to the null return below.
		if (!dobj.isEmpty()) {
			Row delRow = dobj.getFirstRow("FileStoreLocation");
			String location = (String) delRow.get("STOREPATH");
			return location;
		}
		return null;
	}
	
	/**
	 * Returns the PATCHID of every PatchToDepFiles row that references the file, in row order, or
	 * an empty list when none do. A patch linked through several rows, such as one row per
	 * language, appears once per row.
	 */
	public List getPatchesListforFile(long fileId) throws DataAccessException {
		ArrayList<Long> patchList = new ArrayList<Long>();

		Criteria fileCrit = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), fileId, QueryConstants.EQUAL);
		DataObject dataObject = DataAccess.get("PatchToDepFiles", fileCrit);
		if ((dataObject != null) && (!dataObject.isEmpty())) {
			Iterator itr = dataObject.getRows("PatchToDepFiles");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				patchList.add((Long) row.get("PATCHID"));
			}
		}
		return patchList;
	}
	
	/**
	 * Returns the STOREPATH of the first PatchStoreLocation row matching the caller's criteria,
	 * read through the EPM persistence from ApiFactory, or null when nothing matches. Persistence
	 * errors are passed on to the caller.
	 */
	public String getPatchStoreLocation(Criteria cri) throws Exception {

		DataObject dobj = ApiFactory.getEPMPersistence().get("PatchStoreLocation", cri);

		if (!dobj.isEmpty()) {
			Row delRow = dobj.getFirstRow("PatchStoreLocation");
			String location = (String) delRow.get("STOREPATH");
			return location;
		}

		return null;
	}


}
