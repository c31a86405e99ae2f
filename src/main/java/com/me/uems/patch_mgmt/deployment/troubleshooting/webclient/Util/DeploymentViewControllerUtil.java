/*
 * Guards the troubleshooting views of a patch deployment collection and builds the query pieces
 * those views read. validateTSViewParamsAndUserAccess is the entry point: it checks the collection
 * and customer ids, then calls validateUserAccessForCollection, which uses
 * isUserHaveAccessForApdTask for APD collections, and then checks the request parameters each
 * named view needs. The query builders form a chain: getCollectionMainPatchDepPatchesSubQuery
 * feeds getDTForREplication, which feeds getFileJoinForResource and getPatchesForResourceView.
 * Each of these wraps the previous derived table and refers to its column aliases by name, so
 * those aliases must stay in step. The builders keep no state; they share only the static logger,
 * and they log a failure and return null instead of throwing.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.adventnet.sym.webclient.configurations.views.ViewConfigTableRetrieverAction;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.SupersedeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

/**
 * This class validates the data needed for the added TS views are available.
 */
public class DeploymentViewControllerUtil {

	/**
	 * Shared by the static query builders, which log a SEVERE message here before returning null
	 * on any exception.
	 */
	private static Logger logger = Logger.getLogger("PatchManagementLogger");
	
	/**
	 * To validate the logged in user is having access for Patch Tasks and Patch Deployment Collection
	 * @param isAPD
	 * @param collectionId
	 * @throws DCAPIException 
	 */
	public void validateUserAccessForCollection(boolean isAPD, long collectionId) throws DCAPIException {
		
		// Starts as false, so any path that does not set it explicitly ends in denial.
		boolean isUserHaveModifyRole = false;
		try {
			// Without the PatchMgmt_Write role neither branch runs, the flag stays false and the
			// check below denies access.
			if (ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("PatchMgmt_Write")) // Role Check
			{
				// APD collections are checked against the scope of the task linked to the
				// collection; other collections are checked against the user who created the
				// collection's configuration.
				if (isAPD) {
					long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(); // ACL check
					long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(); // ACL check for technician
						
					// The task id comes from the collection, so a collection with no resolvable
					// task fails inside this call and ends in the catch below.
					isUserHaveModifyRole = isUserHaveAccessForApdTask(loginId, userId, new PatchConfigUtil().getTaskIdFromCollectionId(collectionId), collectionId);
				}
				else {
					Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionId);
					// The collection's creator is passed in so SYMClientUtil can decide whether
					// the current technician may act on it; the third argument is passed as null.
					isUserHaveModifyRole = SYMClientUtil.showActionLinkForTechinician(collectionId,configCreatedUser,null);
				}
			}
			if (!isUserHaveModifyRole) {
				// Raised inside the try, so it is caught below and replaced with an identical
				// exception.
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS,"dc.patch.ts_not_available", new String[0]);
			}
		} catch (Exception e) {
			// Every exception from the role lookup, the ACL lookups or the denial above leads to
			// the same UNAUTHORIZED error, so callers cannot tell a denial from a failed lookup.
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS,"dc.patch.ts_not_available", new String[0]);
		}
			
	}

	/**
	 * Checks whether the user has write access for the APD task of the collection.
	 * 
	 * @param loginID
	 * @param userID
	 * @param taskID
	 * @param collectionId
	 * @return true if the user has write access
	 */
	public boolean isUserHaveAccessForApdTask(long loginID, long userID,long taskID, long collectionId) {

		// Works as an out parameter: setscopeDetails fills it, and the three lists are then read
		// from it by key.
		HashMap request = new HashMap();
		boolean hasWriteAccess = false;
		ViewConfigTableRetrieverAction viewconf = new ViewConfigTableRetrieverAction();
		viewconf.setscopeDetails(loginID, userID, request);
		ArrayList adminUserList = (ArrayList) request.get("adminUserList");
		ArrayList excludeROCGUserID = (ArrayList) request.get("excludeROCGUserID");
		ArrayList excludecollID = (ArrayList) request.get("excludecollID");
		// This is the owner of the task, not the logged-in user, and it is what the admin and
		// excluded-user lists are checked against.
		Long userId = new PatchConfigUtil().getUserIdForTask(taskID);

		// If the login holds All_Managed_Computer, the short-circuit below skips the list checks
		// and access is granted.
		Boolean isAdminHaveAllComputerAccess = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");

		// Example: a login without that role whose task owner 7 is in adminUserList gets false. If
		// owner 7 is in neither user list and the collection id is not in excludecollID, the
		// result is true.
		if (!isAdminHaveAllComputerAccess && (adminUserList.contains(userId) || excludeROCGUserID.contains(userId)
				|| excludecollID.contains(collectionId))) {
			hasWriteAccess = false;
		} else {
			hasWriteAccess = true;
		}
		return hasWriteAccess;
	}
	
	/**
	 * Forms the Derived Table for list of main patches and dependent patches for a Collection
	 * 
	 * @param collectionId
	 * @param customerID
	 * @param collectionType
	 * @return List of Patches ID's and dependent patch id's of the collection.
	 */
	public static DerivedTable getCollectionMainPatchDepPatchesSubQuery(long collectionId, long customerID, int collectionType) {
		
		// These two aliases name the union's columns. getDTForREplication reads
		// "PATCH.DEPENDENCY_PATCH" from the derived table by this exact string.
		String PatchIDColumnAlias = "PATCH.PATCH";
		String patchAndDependencyIdColumnAlias = "PATCH.DEPENDENCY_PATCH";//No I18N		

		// The supported patch types go into the supersede join, so only patches of these types
		// remain in both halves of the union.
		int[] supercededCriteria = PatchUtil.getInstance().SupportedPatchTypes();
		// When the PATCH_APPROVAL setting is on for the customer, only patches approved for that
		// customer are included for type 2 collections.
		boolean isManualApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID,"PATCH_APPROVAL");

		SelectQuery subQuery;
		// Collection type 2 reads its patches from CollectionToPatch. Any other value reads them
		// through InstallPatchConfig and the collection's configuration data.
		if(collectionType == 2){
			subQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));

			if(isManualApprovalEnabled){
				// With approval on, the collection filter lives in this join together with the
				// customer and approved-status checks, so unapproved patches drop out of the inner
				// join.
				Criteria customerPatchStatusCriteria = new Criteria(new Column("CollectionToPatch", "PATCHID"),new Column("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
				customerPatchStatusCriteria = customerPatchStatusCriteria.and(new Criteria(new Column("CollectionToPatch", "COLLECTION_ID"),collectionId, QueryConstants.EQUAL));
				customerPatchStatusCriteria = customerPatchStatusCriteria.and(new Criteria(new Column("CustomerPatchStatus", "CUSTOMER_ID"),customerID, QueryConstants.EQUAL));
				customerPatchStatusCriteria = customerPatchStatusCriteria.and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"),DeploymentTSConstants.APPROVED_PATCH_STATUS, QueryConstants.EQUAL));
				subQuery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", customerPatchStatusCriteria,Join.INNER_JOIN));
				// A plain key join is enough here because the collection has already been
				// restricted by the CustomerPatchStatus join.
				subQuery.addJoin(new Join("CollectionToPatch", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" },Join.INNER_JOIN));
			}else{
				// Without approval, the collection filter is carried by the join to Patch instead.
				Criteria crit = new Criteria(new Column("CollectionToPatch", "PATCHID"),new Column("Patch", "PATCHID"), QueryConstants.EQUAL);
				crit = crit.and(new Criteria(new Column("CollectionToPatch", "COLLECTION_ID"),collectionId , QueryConstants.EQUAL));
				subQuery.addJoin(new Join("CollectionToPatch", "Patch", crit,Join.INNER_JOIN));
			}	
		}else{
			subQuery = new SelectQueryImpl(Table.getTable("InstallPatchConfig"));
			// Links the install configuration to this collection through its configuration data
			// id. Configurations of other collections are removed by the inner join.
			Criteria ipcJoinCriteria = new Criteria(new Column("InstallPatchConfig","CONFIG_DATA_ID"), new Column("CfgDataToCollection","CONFIG_DATA_ID"), QueryConstants.EQUAL);
			ipcJoinCriteria = ipcJoinCriteria.and(new Criteria(new Column("CfgDataToCollection","COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
			subQuery.addJoin(new Join("InstallPatchConfig", "CfgDataToCollection", ipcJoinCriteria,Join.INNER_JOIN));
			subQuery.addJoin(new Join("InstallPatchConfig", "Patch", new String[] { "PATCH_ID" }, new String[] { "PATCHID" },Join.INNER_JOIN));
		}

		Column patchIdColumn = new Column("Patch", "PATCHID");
		// SupersedeUtil adds its own joins to subQuery and returns the criteria that then governs
		// the PMPatchType join, which filters the main patch by supersede state and supported
		// type.
		Criteria supersedeJoinCri = SupersedeUtil.joinSupersedeExtension(subQuery, patchIdColumn, supercededCriteria);
		subQuery.addJoin(new Join("Patch", "PMPatchType", supersedeJoinCri, Join.INNER_JOIN));
		subQuery.addSelectColumn(new Column("Patch", "PATCHID", PatchIDColumnAlias));
		// The same patch id is selected under both aliases, so each main patch yields a row (id,
		// id). Later joins on DEPENDENCY_PATCH therefore reach the main patch itself as well as
		// its dependencies.
		subQuery.addSelectColumn(new Column("Patch", "PATCHID", patchAndDependencyIdColumnAlias));

		// Mirrors the first query but goes through PatchDependencies, giving one row for each
		// dependency of each main patch in the collection.
		SelectQuery subQuery2;
		if(collectionType == 2){
			subQuery2 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));

			if(isManualApprovalEnabled){
				Criteria customerPatchStatusCriteria = new Criteria(new Column("CollectionToPatch", "PATCHID"),new Column("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
				customerPatchStatusCriteria = customerPatchStatusCriteria.and(new Criteria(new Column("CollectionToPatch", "COLLECTION_ID"),collectionId, QueryConstants.EQUAL));
				customerPatchStatusCriteria = customerPatchStatusCriteria.and(new Criteria(new Column("CustomerPatchStatus", "CUSTOMER_ID"),customerID, QueryConstants.EQUAL));
				customerPatchStatusCriteria = customerPatchStatusCriteria.and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"),DeploymentTSConstants.APPROVED_PATCH_STATUS, QueryConstants.EQUAL));
				subQuery2.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", customerPatchStatusCriteria,Join.INNER_JOIN));
				// Same approved-patch restriction as the first query, followed by a key join to
				// the patch's dependency rows.
				subQuery2.addJoin(new Join("CollectionToPatch", "PatchDependencies", new String[] { "PATCHID" }, new String[] { "PATCHID" },	Join.INNER_JOIN));
			}else{
				Criteria crit = new Criteria(new Column("CollectionToPatch", "PATCHID"),new Column("PatchDependencies", "PATCHID"), QueryConstants.EQUAL);
				crit = crit.and(new Criteria(new Column("CollectionToPatch", "COLLECTION_ID"),collectionId , QueryConstants.EQUAL));
				subQuery2.addJoin(new Join("CollectionToPatch", "PatchDependencies", crit,Join.INNER_JOIN));
			}

		}else{
			subQuery2 = new SelectQueryImpl(Table.getTable("InstallPatchConfig")); //join with dependencies
			Criteria ipcJoinCriteria = new Criteria(new Column("InstallPatchConfig","CONFIG_DATA_ID"), new Column("CfgDataToCollection","CONFIG_DATA_ID"), QueryConstants.EQUAL);
			ipcJoinCriteria = ipcJoinCriteria.and(new Criteria(new Column("CfgDataToCollection","COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
			subQuery2.addJoin(new Join("InstallPatchConfig", "CfgDataToCollection", ipcJoinCriteria,Join.INNER_JOIN));
			subQuery2.addJoin(new Join("InstallPatchConfig", "PatchDependencies", new String[] { "PATCH_ID" }, new String[] { "PATCHID" },	Join.INNER_JOIN));
		}

		// Patch is joined on the main patch id in PatchDependencies, not on DEPENDENCYPATCHID. The
		// supersede and type filter below therefore applies to the main patch, not the dependency.
		Criteria patchCriteria = new Criteria(new Column("PatchDependencies", "PATCHID"), new Column("Patch", "PATCHID"), QueryConstants.EQUAL);
		subQuery2.addJoin(new Join("PatchDependencies", "Patch", patchCriteria, Join.INNER_JOIN));

		Column patchDepIdColumn = new Column("PatchDependencies", "PATCHID");
		supersedeJoinCri = SupersedeUtil.joinSupersedeExtension(subQuery2, patchDepIdColumn, supercededCriteria);
		subQuery2.addJoin(new Join("Patch", "PMPatchType", supersedeJoinCri, Join.INNER_JOIN));
		subQuery2.addSelectColumn(new Column("PatchDependencies", "PATCHID",PatchIDColumnAlias));
		// The columns are in the same order and use the same aliases as subQuery, so the two
		// halves of the union line up.
		subQuery2.addSelectColumn(new Column("PatchDependencies","DEPENDENCYPATCHID", patchAndDependencyIdColumnAlias));

		// Example: a collection holding patch 101, which depends on 205 and 206, gives the rows
		// (101,101), (101,205) and (101,206).
		UnionQuery unionQuery = new UnionQueryImpl(subQuery, subQuery2, false);
		DerivedTable dt = new DerivedTable("PatchTable", unionQuery);

		return dt;
	}
	
	/**
	 * Forms sub query for retrieving Main and dependency patches for the collection
	 * along with their PMPatchLocation languages.
	 * 
	 * @param collectionId
	 * @param customerID
	 * @param collectionType
	 * @return Main and Dependency patches for a patch collection, or null on failure
	 */
	public static DerivedTable getDTForREplication(long collectionId, long customerID, int collectionType) {

		try {
			// Any failure in building the base union ends in the catch below, and this method then
			// returns null.
			DerivedTable dt = getCollectionMainPatchDepPatchesSubQuery(collectionId, customerID, collectionType);
			SelectQuery sql = new SelectQueryImpl(dt);
			
			// join of patch and dependency patches with PMPatchLocation
			Criteria pmCriteria = new Criteria(new Column(dt.getTableAlias(), "PATCH.DEPENDENCY_PATCH"),
					new Column("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
			// Only location rows with TYPE 0 are joined. A patch with such rows in two languages
			// yields two rows, for example (101,205,1) and (101,205,2).
			pmCriteria = pmCriteria.and(new Criteria(new Column("PMPatchLocation", "TYPE"), 0, QueryConstants.EQUAL));
			sql.addJoin(new Join(dt, Table.getTable("PMPatchLocation"), pmCriteria, Join.INNER_JOIN));
			
			// select columns for PatchTable and PMPatchLocation
			List<Column> list = new ArrayList<>();
			// These output aliases are the names that getFileJoinForResource and
			// getPatchesForResourceView use to address columns. Renaming one here means updating
			// both of those methods.
			list.add(new Column(dt.getTableAlias(), "PATCH.PATCH", "PatchTable.PATCH"));
			list.add(new Column(dt.getTableAlias(), "PATCH.DEPENDENCY_PATCH", "PatchTable.DEPENDENCY_PATCH"));
			list.add(new Column("PMPatchLocation", "LANGUAGEID", "PMPatchLocation.LANGUAGEID"));

			sql.addSelectColumns(list);
			return new DerivedTable("PMPATCHLOCATIONTable", sql);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while creating sub queries for replication view", e);
		}
		// Reached only after an exception has been logged. Both callers check for null and pass it
		// on.
		return null;
	}

	/**
	 * Joins the collection's patches with PatchToDepFiles (on dependency patch and language)
	 * and BOFileDownloadStatus (on file id, with STATUS_ID 223), restricted to the given
	 * fileId and branchOfficeId.
	 *
	 * @param fileId
	 * @param branchOfficeId
	 * @param collectionId
	 * @param collectionType
	 * @param customerId    
	 * @return derived table of patches, languages and branch office, or null on failure
	 */
	public static DerivedTable getFileJoinForResource(long fileId, long branchOfficeId, long collectionId,
			int collectionType, long customerId) {
		try {
			DerivedTable dt = getDTForREplication(collectionId, customerId, collectionType);
			// Passes on a failure of the inner builder as null instead of building on a missing
			// table.
			if (dt == null) {
				return null;
			}

			SelectQuery sql = new SelectQueryImpl(dt);

			// Files are matched on the dependency patch and its language. A file is therefore tied
			// to every main patch that is, or depends on, the patch the file belongs to.
			Criteria fileJoinCriteria = new Criteria(new Column(dt.getTableAlias(), "PatchTable.DEPENDENCY_PATCH"),
					new Column("PatchToDepFiles", "PATCHID"), QueryConstants.EQUAL);
			fileJoinCriteria = fileJoinCriteria.and(new Criteria(new Column(dt.getTableAlias(), "PMPatchLocation.LANGUAGEID"),
					new Column("PatchToDepFiles", "LANGUAGEID"), QueryConstants.EQUAL));
			sql.addJoin(new Join(dt, Table.getTable("PatchToDepFiles"), fileJoinCriteria, Join.INNER_JOIN));

			Criteria boFileDownloadCriteria = new Criteria(new Column("PatchToDepFiles", "FILE_ID"),
					new Column("BOFileDownloadStatus", "FILE_ID"), QueryConstants.EQUAL);
			// Only download-status rows whose STATUS_ID equals 223 are joined.
			boFileDownloadCriteria = boFileDownloadCriteria.and(new Column("BOFileDownloadStatus", "STATUS_ID"),
					223, QueryConstants.EQUAL);
			sql.addJoin(new Join("PatchToDepFiles", "BOFileDownloadStatus", boFileDownloadCriteria, Join.INNER_JOIN));

			// Restricts the result to the single requested file at the single requested branch
			// office.
			Criteria selectCriteria = new Criteria(new Column("BOFileDownloadStatus", "FILE_ID"), fileId,
					QueryConstants.EQUAL);
			selectCriteria = selectCriteria.and(new Criteria(new Column("BOFileDownloadStatus", "BRANCH_OFFICE_ID"),
					branchOfficeId, QueryConstants.EQUAL));

			sql.setCriteria(selectCriteria);
			// Selects the main patch, not the dependency, so each row names the collection patch
			// that needs this file.
			sql.addSelectColumn(new Column(dt.getTableAlias(), "PatchTable.PATCH", "PatchTable.PATCH"));
			sql.addSelectColumn(new Column("PatchToDepFiles", "LANGUAGEID", "PatchToDepFiles.LANGUAGEID"));
			sql.addSelectColumn(new Column("BOFileDownloadStatus", "BRANCH_OFFICE_ID", "BOFileDownloadStatus.BRANCH_OFFICE_ID"));

			return new DerivedTable("FileToPatchTable", sql);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while Query formation for Patch to Dep file joins.", e);
		}
		return null;
	}
	
	/**
	 * Gets the collection's patches whose dependency patch and PMPatchLocation language
	 * match the given patchId and languageId.
	 *
	 * @param patchId
	 * @param languageId
	 * @param branchOfficeId
	 * @param collectionId
	 * @param collectionType
	 * @param customerId    
	 * @return derived table of patches and languages, or null on failure
	 */
	public static DerivedTable getPatchesForResourceView(long patchId, long languageId, long branchOfficeId,
			long collectionId, int collectionType, long customerId) {
		try {
			DerivedTable dt = getDTForREplication(collectionId, customerId, collectionType);

			// Passes on a failure of the inner builder as null.
			if (dt == null) {
				return null;
			}

			SelectQuery sql = new SelectQueryImpl(dt);

			// Example: patchId 205 with language 1 returns 101, because 101 depends on 205. It
			// also returns 205 itself when 205 is a main patch of the collection, through its
			// (205,205) row.
			Criteria selectCriteria = new Criteria(new Column(dt.getTableAlias(), "PatchTable.DEPENDENCY_PATCH"),
					patchId, QueryConstants.EQUAL);
			selectCriteria = selectCriteria.and(new Criteria(new Column(dt.getTableAlias(), "PMPatchLocation.LANGUAGEID"),
					languageId, QueryConstants.EQUAL));

			sql.setCriteria(selectCriteria);
			// Only the main patch and the language are selected; the matched dependency id is not
			// part of the output.
			sql.addSelectColumn(new Column(dt.getTableAlias(), "PatchTable.PATCH", "PatchTable.PATCH"));
			sql.addSelectColumn(new Column(dt.getTableAlias(), "PMPatchLocation.LANGUAGEID", "PMPatchLocation.LANGUAGEID"));

			return new DerivedTable("PatchLanguageTable", sql);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while Query formation for Patch Resource joins. Deployment TS", e);
		}
		return null;
	}

	/**
	 * Validate the parameters sent by the client for the TS view and the user's access to the collection.
	 * @param viewCtx
	 * @throws Exception
	 */
	public void validateTSViewParamsAndUserAccess(ViewContext viewCtx) throws Exception{
		
		// The view's unique id selects which parameter checks apply in the switch below.
		HttpServletRequest servletRequest = viewCtx.getRequest();
		String viewName = viewCtx.getUniqueId();
		String paramValue = null;
		
		// Request parameters arrive as strings. Long.parseLong throws NumberFormatException for a
		// non-numeric value, and that exception reaches the caller unchanged.
		paramValue = servletRequest.getParameter("collectionID");
		
		if (paramValue == null) {
			throw new Exception("collectionID is null during user access validation : "+ viewName);
		}
		Long collectionId = Long.parseLong(paramValue);
		if (collectionId <= 0) {
			throw new Exception("Collection id is less than or equal to 0 for View: "+ viewName);
		}
		
		// The customer id comes from CustomerInfoUtil, not from the request, and must be non-null
		// and positive.
		if(CustomerInfoUtil.getInstance().getCustomerId() == null) {
			throw new Exception("Customer id is null during user access validation:"+ viewName);
		}
		if(CustomerInfoUtil.getInstance().getCustomerId() <= 0 ) {
			throw new Exception("Customer id is less than or equal to 0 for View: "+ viewName);
		}
		
		// The collection's APD status decides which access rule validateUserAccessForCollection
		// applies.
		boolean isAPD = new ConfigurationUtil().isAPDCollection(collectionId);
		// Access is checked before any view-specific parameter, so a user without access gets the
		// UNAUTHORIZED DCAPIException even when the other parameters are bad.
		validateUserAccessForCollection(isAPD, collectionId);
		
		// There is no default case. A view name not listed here passes after the collection,
		// customer and access checks alone.
		switch (viewName) {
			case "PatchReplicationPatchView":
			case "FileReplicationFileView":
				// Both replication detail views need only a positive branchOfficeId.
				paramValue = servletRequest.getParameter("branchOfficeId");
				if (paramValue == null) {
					throw new Exception("branchOfficeId is null for Replication Detail View : "+ viewName);
				}
				Long branchOfficeId = Long.parseLong(paramValue);
				if (branchOfficeId <= 0) { 
					throw new Exception("BranchOffice id is less than or equal to 0 for View: "+ viewName);
				}
				break;
			
			case "PatchReplicationResourceView":
				paramValue = servletRequest.getParameter("branchOfficeId");
				if (paramValue == null) {
					throw new Exception("branchOfficeId is null for View: "+ viewName);
				}
				branchOfficeId = Long.parseLong(paramValue);
				if (branchOfficeId <= 0) { 
					throw new Exception("BranchOffice id is less than or equal to 0 for View: "+ viewName);
				}
				// A missing patchId always throws here, because this case is entered only for
				// PatchReplicationResourceView.
				paramValue = servletRequest.getParameter("patchId");
				if (paramValue == null && viewName.equalsIgnoreCase("PatchReplicationResourceView")) {
					throw new Exception("patchId is null for View : "+ viewName);
				}
				Long patchId = Long.parseLong(paramValue);
				if (patchId <= 0) {
					throw new Exception("Patch id is less than or equal to 0 for View: "+ viewName);
				}
				paramValue = servletRequest.getParameter("languageId");
				if (paramValue == null && viewName.equalsIgnoreCase("PatchReplicationResourceView")) {
					throw new Exception("languageId is null for View : "+ viewName);
				}
				// The languageId is parsed only to confirm that it is a number. Any value,
				// including zero or a negative one, passes.
				Long.parseLong(paramValue);
				paramValue = servletRequest.getParameter("viewType");
				if (paramValue == null) {
					throw new Exception("viewType is null for View : "+ viewName);
				}else if (!paramValue.equalsIgnoreCase("PatchReplicationResourceView")) {
					throw new Exception("viewType is wrong for specified view: "+ viewName);
				}
				break;
				
			case "FileReplicationResourceView":
				paramValue = servletRequest.getParameter("branchOfficeId");
				if (paramValue == null) {
					throw new Exception("branchOfficeId is null for View: "+ viewName);
				}
				branchOfficeId = Long.parseLong(paramValue);
				if (branchOfficeId <= 0) { 
					throw new Exception("BranchOffice id is less than or equal to 0 for View: "+ viewName);
				}
				// For the file resource view, viewType is checked before fileId, and it must name
				// FileReplicationResourceView.
				paramValue = servletRequest.getParameter("viewType");
				if (paramValue == null ) {
					throw new Exception("viewType is null for View : "+ viewName);
				}else if (!paramValue.equalsIgnoreCase("FileReplicationResourceView")) {
					throw new Exception("viewType is wrong for specified view: "+ viewName);
				}
				paramValue = servletRequest.getParameter("fileId");
				if (paramValue == null) {
					throw new Exception("fileId is wrong for specified view: "+ viewName);
				}
				Long fileId = Long.parseLong(paramValue);
				if (fileId <= 0) { 
					throw new Exception("File id is less than or equal to 0 for View: "+ viewName);
				}
				break;
				
			case "dsProblemCompView": 
				// This view needs only a positive branchOfficeId.
				paramValue = servletRequest.getParameter("branchOfficeId");
				if (paramValue == null) {
					throw new Exception("branchOfficeId is null for View: "+ viewName);
				}
				branchOfficeId = Long.parseLong(paramValue);
				if (branchOfficeId <= 0) { 
					throw new Exception("BranchOffice id is less than or equal to 0 for View: "+ viewName);
				}
				break;
			
			/* Error Condition validation*/
			case "cbsCorruptionView":
			case "appAlreadyRunningView":
			case "dotNetCorruptView":
			case "appCorruptView":
			case "installFailureDetailView":
			case "cbsCorruptDetailView":
			case "appAlreadyRunningDetailView":
			case "dotNetCorruptDetailView":
			case "appCorruptDetailView":
			case "PatchDownloadFailedInAgentView":
			case "RebootPendingMachinesView":
			case "agentUpgradeFailureView":
			case "agentNotInContactView":
			case "PatchDownloadFailedTSView":
			case "FileDownloadFailedTSView":
			case "PatchDownloadFailedExportTSView":
			case "FileDownloadFailedExportTSView":
			case "PatchDownloadFailedInAgentExportView":
			case "RebootPendingMachineExportView":
				// Every error-condition view listed above needs a positive errorGroupID and
				// nothing else.
				paramValue = servletRequest.getParameter("errorGroupID");
				if (paramValue == null) {
					throw new Exception("errorGroupID is null for View: "+ viewName);
				}
				Long errId = Long.parseLong(paramValue);
				if (errId <= 0) { 
					throw new Exception("errorGroupID is less than or equal to 0 for View: "+ viewName);
				}
				break;
			case "diskSpacePblmPatchView":
			case "PatchDownloadFailureInAgentPatchView":
			case "RebootPendingMachinesPatchView":
				
				// These per-patch views need both a positive resourceId and a positive
				// errorGroupID. This is the last case, so it ends the switch without a break.
				paramValue = servletRequest.getParameter("resourceId");
				if (paramValue == null) {
					throw new Exception("resourceId is null for View: "+ viewName);
				}
				Long resourceId = Long.parseLong(paramValue);
				if (resourceId <= 0) { 
					throw new Exception("Resource id is less than or equal to 0 for View: "+ viewName);
				}
				
				paramValue = servletRequest.getParameter("errorGroupID");
				if (paramValue == null) {
					throw new Exception("errorGroupID is null for View: "+ viewName);
				}
				Long errId2 = Long.parseLong(paramValue);
				if (errId2 <= 0) { 
					throw new Exception("errorGroupID is less than or equal to 0 for View: "+ viewName);
				}
			
		}
	}
}
