/*
 * Builds the query for a troubleshooting view that lists, per managed computer, the patch
 * dependency files of one collection and error group, with each file's name, size, download time,
 * remarks and status. getSelectQuery first validates the view, then nests queries. getBaseQuery
 * reads collectionID and errorGroupID from the request, joins collection, patch, file-store and
 * computer tables into a derived table and adds file names. getMetaQuery wraps that result as
 * "baseQuery" and adds computer name, domain, branch office and KB_URL. getReferenceQuery builds
 * the same rows in one flat level, and setCriteria later adds access, view, search and sort
 * criteria. Dotted column aliases such as "FileStoreLocation.FILE_ID" are how each outer level
 * reaches inner columns, so they must stay in step across methods.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleShootingOPQueriesUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Extends DCMetaQueryVRAction and supplies the meta, base and reference queries that the inherited
 * helpers rearrangeJoins, getBaseQueryFromMetaQuery, getRBCAQuery, setSearchCriteria and
 * setColumnSort work on.
 */
public class FileDownloadFailedTSOnPremiseExportViewController extends DCMetaQueryVRAction
{
	/**
	 * Every catch block logs here at SEVERE with the method name appended directly after "method",
	 * and setCriteria logs the final SQL at INFO.
	 */
	private static final Logger out = Logger.getLogger(FileDownloadFailedTSOnPremiseExportViewController.class.getName());
	
	/**
	 * Builds the query in a fixed order: validate, build the base query, wrap it as derived table
	 * "baseQuery", build the meta query on it, then hand the meta query and the reference query to
	 * rearrangeJoins.
	 */
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception
	{
		// Validation runs before any request parameter is parsed or any query is built.
		new DeploymentViewControllerUtil().validateTSViewParamsAndUserAccess(viewCtx);
		SelectQuery metaQuery = null;

		SelectQuery subQuery = getBaseQuery(viewCtx);
		// The alias "baseQuery" must match the table name used by every column in getMetaQuery,
		// such as baseQuery."DeploymentFileDetails.FILE_ID"; renaming one side alone breaks those
		// references.
		DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);

		metaQuery = getMetaQuery(subQueryTable);
		
		SelectQuery referenceQuery = getReferenceQuery(viewCtx);

		// rearrangeJoins gets both the nested meta query and the flat reference query; when it
		// returns null, the nested meta query is returned unchanged.
		SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);

		if (interChangedQuery != null) {
			metaQuery = interChangedQuery;
		}
		return metaQuery;
	}

	/**
	 * Builds two levels: InnerQuery rooted at Collection, then an outer query that joins
	 * DeploymentFileDetails. Any exception is logged and swallowed. Before the outer query exists
	 * the result is null; after that point, the partly built outer query is returned.
	 */
	protected SelectQuery getBaseQuery(ViewContext viewCtx)
	{
		String methodName = "getBaseQuery";
		SelectQuery selectQuery = null;
		try 
		{
			// Fetching ErrorGroup ID and Collection ID from Request Parameters.
			Long collectionID = -1L;
			// A missing collectionID leaves -1. A non-numeric value makes Long.parseLong throw,
			// which ends the method through the catch block with a null result.
			if(viewCtx.getRequest().getParameter("collectionID") != null)
			{
				collectionID = Long.parseLong(viewCtx.getRequest().getParameter("collectionID"));
			}

			Long customerID = -1L;
			customerID = CustomerInfoUtil.getInstance().getCustomerId();

			// isAPD is looked up for the parsed id, or for -1 when no collectionID was sent, and
			// is passed with the ids to both DeploymentTroubleShootingOPQueriesUtil calls below.
			boolean isAPD = false;
			if(collectionID != null) {
				isAPD = new ConfigurationUtil().isAPDCollection(collectionID);
			}
			// errId stays null when errorGroupID is absent. It is compared with
			// PatchDeployedTimeForColln.PRE_ERROR_GROUP_ID in the last join.
			Long errId = null;
			if(viewCtx.getRequest().getParameter("errorGroupID") != null)
			{
				errId = Long.valueOf(viewCtx.getRequest().getParameter("errorGroupID"));
			}

			// The joins below refer to PMPatchLocation and AffectedPatchStatus, which this method
			// never joins itself, so the two utility calls have to come first.
			SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("Collection"));

			innerQuery = DeploymentTroubleShootingOPQueriesUtil.joinTablesBasedOnDeploymentTypeForDownloadFailedView(innerQuery, isAPD, collectionID, customerID);
			innerQuery = DeploymentTroubleShootingOPQueriesUtil.joinAffectedPatchStatusTableBasedOnDeploymentType(innerQuery, isAPD);

			// A dependency file matches a patch location only when both PATCHID and LANGUAGEID
			// agree, so a patch with files in two languages yields a separate row for each
			// language.
			Criteria patchToDependencyFileCriteria = new Criteria(new Column("PMPatchLocation","PATCHID"), new 
					Column("PatchToDepFiles","PATCHID"), QueryConstants.EQUAL);                                                                        
			patchToDependencyFileCriteria = patchToDependencyFileCriteria.and(new Criteria(new Column("PMPatchLocation","LANGUAGEID"), 
					new Column("PatchToDepFiles","LANGUAGEID"), QueryConstants.EQUAL));                                                                         
			innerQuery.addJoin(new Join("PMPatchLocation","PatchToDepFiles",patchToDependencyFileCriteria,Join.INNER_JOIN));

			Criteria fileStoreLocationCriteria = new Criteria(new Column("PatchToDepFiles","FILE_ID"), new Column("FileStoreLocation","FILE_ID"), QueryConstants.EQUAL);
			// Because this is an inner join with a NOT_EQUAL test, file-store rows whose STATUS_ID
			// is 221 are dropped, and so are dependency files that have no file-store row at all.
			fileStoreLocationCriteria = fileStoreLocationCriteria.and(new Criteria(new Column("FileStoreLocation","STATUS_ID"), Integer.valueOf(221), QueryConstants.NOT_EQUAL));
			innerQuery.addJoin(new Join("PatchToDepFiles","FileStoreLocation",fileStoreLocationCriteria,Join.INNER_JOIN));

			// CollnToResources must match both the collection and the AffectedPatchStatus
			// resource, so a computer has to appear in both to keep its rows.
			Criteria collectionToresouceCriteria = new Criteria(new Column("AffectedPatchStatus","RESOURCE_ID"), new Column("CollnToResources","RESOURCE_ID"), QueryConstants.EQUAL);
			collectionToresouceCriteria = collectionToresouceCriteria.and(new Criteria(new Column("Collection","COLLECTION_ID"), new Column("CollnToResources","COLLECTION_ID"), QueryConstants.EQUAL));
			innerQuery.addJoin(new Join("Collection","CollnToResources",collectionToresouceCriteria,Join.INNER_JOIN));


			Criteria managedComputerCriteria = new Criteria(new Column("CollnToResources","RESOURCE_ID"), new Column("ManagedComputer","RESOURCE_ID"), QueryConstants.EQUAL);
			// Only computers whose MANAGED_STATUS equals 61 pass. Resource and CollnToCustomerRel
			// are plain inner joins on their id columns.
			managedComputerCriteria = managedComputerCriteria.and(new Criteria(new Column("ManagedComputer","MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
			innerQuery.addJoin(new Join("CollnToResources","ManagedComputer",managedComputerCriteria,Join.INNER_JOIN));
			innerQuery.addJoin(new Join("CollnToResources","Resource",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
			innerQuery.addJoin(new Join("Collection","CollnToCustomerRel",new String[] {"COLLECTION_ID"},new String[] {"COLLECTION_ID"},Join.INNER_JOIN));

			// The condition reads as (LANGUAGEID matches OR the file's LANGUAGEID is 0) AND the
			// resource matches. For example, a file with LANGUAGEID 0 joins every PatchMgmtOSInfo
			// row of its computer, while a file with LANGUAGEID 5 joins only rows with language 5.
			Criteria patchMgmtOsInfoCriteria = new Criteria(new Column("PatchToDepFiles","LANGUAGEID"),new Column("PatchMgmtOSInfo","LANGUAGEID"),QueryConstants.EQUAL);
			patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.or(new Criteria(new Column("PatchToDepFiles","LANGUAGEID"),Long.valueOf(0), QueryConstants.EQUAL));
			Criteria patchMgmtOsInfoResourceCriteria = new Criteria(new Column("ManagedComputer","RESOURCE_ID"),new Column("PatchMgmtOSInfo","RESOURCE_ID"),QueryConstants.EQUAL);
			patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.and(patchMgmtOsInfoResourceCriteria);

			innerQuery.addJoin(new Join("ManagedComputer","PatchMgmtOSInfo",patchMgmtOsInfoCriteria,Join.INNER_JOIN));

			// Keeps only rows that have a deployment-time record for this collection and computer
			// whose PRE_ERROR_GROUP_ID equals the requested error group; this join is what narrows
			// the view to one error group.
			Criteria patchDeployedTimeForColln = new Criteria(new Column("Collection","COLLECTION_ID"),new Column("PatchDeployedTimeForColln","COLLECTION_ID"),QueryConstants.EQUAL);
			patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("ManagedComputer","RESOURCE_ID"),new Column("PatchDeployedTimeForColln","RESOURCE_ID"),QueryConstants.EQUAL));
			patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"),errId,QueryConstants.EQUAL));

			innerQuery.addJoin(new Join("ManagedComputer","PatchDeployedTimeForColln",patchDeployedTimeForColln,Join.INNER_JOIN));


			// Each alias carries its table prefix, for example "FileStoreLocation.FILE_ID". Once
			// the query becomes derived table InnerQuery, these dotted aliases are its column
			// names, and the outer join and columns below address them that way.
			Column fileIdCol = Column.getColumn("FileStoreLocation", "FILE_ID", "FileStoreLocation.FILE_ID");
			Column sizeColumn = new Column("FileStoreLocation",  "FILE_SIZE", "FileStoreLocation.FILE_SIZE");
			Column downloadTimeColumn = new Column("FileStoreLocation",  "DOWNLOAD_TIME", "FileStoreLocation.DOWNLOAD_TIME");

			Column resourceIdCol = Column.getColumn("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID");
			Column remarksColumn = new Column("FileStoreLocation",  "REMARKS", "FileStoreLocation.REMARKS");
			Column remarksARGSColumn = new Column("FileStoreLocation",  "REMARKS_ARGS", "FileStoreLocation.REMARKS_ARGS");
			Column statusIdColumn = new Column("FileStoreLocation",  "STATUS_ID", "FileStoreLocation.STATUS_ID");

			innerQuery.addSelectColumn(resourceIdCol);
			innerQuery.addSelectColumn(fileIdCol);
			innerQuery.addSelectColumn(sizeColumn);
			innerQuery.addSelectColumn(downloadTimeColumn);
			innerQuery.addSelectColumn(remarksColumn);
			innerQuery.addSelectColumn(remarksARGSColumn);
			innerQuery.addSelectColumn(statusIdColumn);

			DerivedTable derivedTable = new DerivedTable("InnerQuery", innerQuery);

			// At the second level, InnerQuery is joined to DeploymentFileDetails on the derived
			// column "FileStoreLocation.FILE_ID" to pick up file names. Only files that have a
			// details row survive this inner join.
			selectQuery = new SelectQueryImpl(derivedTable);

			//Table Join
			selectQuery.addJoin(new Join(derivedTable, Table.getTable("DeploymentFileDetails"), new String[] {"FileStoreLocation.FILE_ID"},
					new String[] {"FILE_ID"},Join.INNER_JOIN));

			//Columns to be selected
			Column fileIdColumn = new Column("DeploymentFileDetails",  "FILE_ID", "DeploymentFileDetails.FILE_ID");
			Column fileNameCol = new Column("DeploymentFileDetails",  "FILE_NAME", "DeploymentFileDetails.FILE_NAME");
			// Derived-table columns use the InnerQuery alias as the table and the dotted alias as
			// the column name. They keep the same dotted alias, so getMetaQuery can address them
			// inside baseQuery.
			Column sizeCol = new Column(derivedTable.getTableAlias(),  "FileStoreLocation.FILE_SIZE", "FileStoreLocation.FILE_SIZE");
			Column downloadTimeCol = new Column(derivedTable.getTableAlias(),  "FileStoreLocation.DOWNLOAD_TIME", "FileStoreLocation.DOWNLOAD_TIME");
			Column remarksCol = new Column(derivedTable.getTableAlias(),  "FileStoreLocation.REMARKS", "FileStoreLocation.REMARKS");
			Column remarksARGSCol = new Column(derivedTable.getTableAlias(),  "FileStoreLocation.REMARKS_ARGS", "FileStoreLocation.REMARKS_ARGS");
			Column statusIDCol = new Column(derivedTable.getTableAlias(),  "FileStoreLocation.STATUS_ID", "FileStoreLocation.STATUS_ID");
			// The resource id is selected last because getMetaQuery joins Resource and
			// BranchMemberResourceRel on this "ManagedComputer.RESOURCE_ID" column.
			Column resourceId = Column.getColumn(derivedTable.getTableAlias(), "ManagedComputer.RESOURCE_ID", "ManagedComputer.RESOURCE_ID");
			selectQuery.addSelectColumn(fileIdColumn);
			selectQuery.addSelectColumn(fileNameCol);
			selectQuery.addSelectColumn(sizeCol);
			selectQuery.addSelectColumn(downloadTimeCol);
			selectQuery.addSelectColumn(remarksCol);
			selectQuery.addSelectColumn(remarksARGSCol);
			selectQuery.addSelectColumn(statusIDCol);
			selectQuery.addSelectColumn(resourceId);
		} 
		catch (Exception e) {
			out.log(Level.SEVERE, "Exception occurred in method"+methodName, e);
		}
		return selectQuery;
	}
	
	/*
	 * 	Fetches and Cache SelectQuery.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
		DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
		// The value at column index 2 of the first ACTableViewConfig row in the view configuration
		// is passed as the custom view id, and getSelectQuery builds the query again on each call.
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
		SelectQuery query = getSelectQuery(customViewId, viewContext);
		return query;
	}
	
	/*
	 * 	Sets Criteria to generate view with required rows.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
	{
		String methodName = "setCriteria";
		// Access and view criteria go into the base query taken from the meta query, while search
		// and sort act on the outer selectQuery passed in.
		HttpServletRequest request=viewCtx.getRequest();
		try
		{
			//Adding RBCA criteria in Query
			SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);

			// getRBCAQuery runs before DMViewRetriver.criteria, and each step returns the query
			// that the next one works on.
			baseQuery = getRBCAQuery(baseQuery, viewCtx);			
			baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx);

			// Search criteria are added only when SEARCH_COLUMN and SEARCH_VALUE are both present
			// and non-empty. For example, SEARCH_COLUMN set with an empty SEARCH_VALUE skips the
			// search, but sorting still applies.
			if((request.getParameter("SEARCH_COLUMN")!=null && request.getParameter("SEARCH_COLUMN").length()>0) && (request.getParameter("SEARCH_VALUE")!=null && request.getParameter("SEARCH_VALUE").length()>0))
			{
				setSearchCriteria(selectQuery, viewCtx);
			}
			setColumnSort(selectQuery, viewCtx);

			// The SQL is generated only for logging, tagged with the view's unique id. A failure
			// here also ends in the catch block below and is rethrown.
			String selQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			out.log(Level.INFO, "Query for"+viewCtx.getUniqueId()+" : {0}", selQuery);
		}
		catch (Exception e) {
			// Failures are logged and rethrown, so the view never runs with only the criteria
			// applied before the exception.
			out.log(Level.SEVERE, "Exception occurred in method"+methodName, e);
			throw new RuntimeException(e);
		}
	}

	/*
	 * Fetches metaQuery associated with baseQuery
	 */
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) 
	{
		String methodName = "getMetaQuery";
		// The query is created before the try, so a failure in any join or column step is logged
		// and the query built up to that point is returned instead of null.
		SelectQuery selectQuery = new SelectQueryImpl(baseQueryDtab);
		try 
		{
			// Resource and BranchMemberResourceRel are inner joins on the derived
			// "ManagedComputer.RESOURCE_ID" column, so a computer with no branch membership row
			// drops out of the view.
			selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Resource"), new String[] {"ManagedComputer.RESOURCE_ID"},
					new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("BranchMemberResourceRel"), new String[] {"ManagedComputer.RESOURCE_ID"},
					new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",
					new String[] {"BRANCH_OFFICE_ID"},new String[] {"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
			// These left joins keep files that have no FileDownloadToErrCode row, with KB_URL
			// returned as null. A file with several error-code rows appears once per code.
			selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("FileDownloadToErrCode"), new String[] {"DeploymentFileDetails.FILE_ID"},
					new String[] {"FILE_ID"},Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("FileDownloadToErrCode", "ErrorCodeToKBUrl",
					new String[] {"ERROR_CODE"},new String[] {"ERROR_CODE"},Join.LEFT_JOIN));

			// Columns of the derived table use the table "baseQuery" together with the dotted
			// aliases set in getBaseQuery; both names must match for the reference to resolve.
			Column fileIdColumn = new Column("baseQuery",  "DeploymentFileDetails.FILE_ID", "DeploymentFileDetails.FILE_ID");
			Column fileNameColumn = new Column("baseQuery", "DeploymentFileDetails.FILE_NAME", "DeploymentFileDetails.FILE_NAME");
			Column sizeColumn = new Column("baseQuery",  "FileStoreLocation.FILE_SIZE", "FileStoreLocation.FILE_SIZE");
			Column downloadTimeColumn = new Column("baseQuery", "FileStoreLocation.DOWNLOAD_TIME", "FileStoreLocation.DOWNLOAD_TIME");
			Column remarksColumn = new Column("baseQuery", "FileStoreLocation.REMARKS", "FileStoreLocation.REMARKS");
			Column remarksARGSColumn = new Column("baseQuery",  "FileStoreLocation.REMARKS_ARGS", "FileStoreLocation.REMARKS_ARGS");
			Column statusIdColumn = new Column("baseQuery",  "FileStoreLocation.STATUS_ID", "FileStoreLocation.STATUS_ID");
			Column kbUrl = new Column("ErrorCodeToKBUrl",  "KB_URL", "ErrorCodeToKBUrl.KB_URL");
			Column resourceName = new Column("Resource",  "NAME", "Resource.NAME");
			Column domainName = new Column("Resource",  "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME");
			Column branchOfficeName = new Column("BranchOfficeDetails",  "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME");

			// Selects eleven columns: seven from baseQuery, then KB_URL, computer name, domain and
			// branch office name. The resource id is used only for joining and is not selected.
			selectQuery.addSelectColumn(fileIdColumn);
			selectQuery.addSelectColumn(fileNameColumn);
			selectQuery.addSelectColumn(sizeColumn);
			selectQuery.addSelectColumn(downloadTimeColumn);
			selectQuery.addSelectColumn(remarksColumn);
			selectQuery.addSelectColumn(remarksARGSColumn);
			selectQuery.addSelectColumn(statusIdColumn);
			selectQuery.addSelectColumn(kbUrl);

			selectQuery.addSelectColumn(resourceName);
			selectQuery.addSelectColumn(domainName);
			selectQuery.addSelectColumn(branchOfficeName);
		} 
		catch (Exception e) {
			out.log(Level.SEVERE, "Exception occurred in method"+methodName, e);
		}
		return selectQuery;
	}

	/**
	 * This overload, with no view context, returns null; getSelectQuery uses the ViewContext
	 * overload below.
	 */
	protected SelectQuery getReferenceQuery() {
		return null;
	}

	/*
	 * Fetches referenceQuery associated with metaQuery
	 */
	protected SelectQuery getReferenceQuery(ViewContext viewCtx)
	{
		// Repeats getBaseQuery's request parsing and inner query, then adds in a single level
		// every join and column that getBaseQuery and getMetaQuery spread over two. Any exception
		// is logged, and the method returns null or the partly built query.
		String methodName = "getReferenceQuery";
		SelectQuery selectQuery = null;
		try 
		{
			// Fetching ErrorGroup ID and Collection ID from Request Parameters.
			Long collectionID = -1L;
			// The parsing here matches getBaseQuery: a missing collectionID gives -1, a
			// non-numeric one throws into the catch block, and a missing errorGroupID leaves errId
			// null.
			if(viewCtx.getRequest().getParameter("collectionID") != null)
			{
				collectionID = Long.parseLong(viewCtx.getRequest().getParameter("collectionID"));
			}

			Long customerID = -1L;
			customerID = CustomerInfoUtil.getInstance().getCustomerId();

			boolean isAPD = false;
			if(collectionID != null) {
				isAPD = new ConfigurationUtil().isAPDCollection(collectionID);
			}
			Long errId = null;
			if(viewCtx.getRequest().getParameter("errorGroupID") != null)
			{
				errId = Long.valueOf(viewCtx.getRequest().getParameter("errorGroupID"));
			}

			SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("Collection"));

			innerQuery = DeploymentTroubleShootingOPQueriesUtil.joinTablesBasedOnDeploymentTypeForDownloadFailedView(innerQuery, isAPD, collectionID, customerID);
			innerQuery = DeploymentTroubleShootingOPQueriesUtil.joinAffectedPatchStatusTableBasedOnDeploymentType(innerQuery, isAPD);

			// These inner joins must stay the same as in getBaseQuery, so that the reference query
			// and the meta query describe the same rows; change both methods together.
			Criteria patchToDependencyFileCriteria = new Criteria(new Column("PMPatchLocation","PATCHID"), new 
					Column("PatchToDepFiles","PATCHID"), QueryConstants.EQUAL);                                                                        
			patchToDependencyFileCriteria = patchToDependencyFileCriteria.and(new Criteria(new Column("PMPatchLocation","LANGUAGEID"), 
					new Column("PatchToDepFiles","LANGUAGEID"), QueryConstants.EQUAL));                                                                         
			innerQuery.addJoin(new Join("PMPatchLocation","PatchToDepFiles",patchToDependencyFileCriteria,Join.INNER_JOIN));

			Criteria fileStoreLocationCriteria = new Criteria(new Column("PatchToDepFiles","FILE_ID"), new Column("FileStoreLocation","FILE_ID"), QueryConstants.EQUAL);
			fileStoreLocationCriteria = fileStoreLocationCriteria.and(new Criteria(new Column("FileStoreLocation","STATUS_ID"), Integer.valueOf(221), QueryConstants.NOT_EQUAL));
			innerQuery.addJoin(new Join("PatchToDepFiles","FileStoreLocation",fileStoreLocationCriteria,Join.INNER_JOIN));

			Criteria collectionToresouceCriteria = new Criteria(new Column("AffectedPatchStatus","RESOURCE_ID"), new Column("CollnToResources","RESOURCE_ID"), QueryConstants.EQUAL);
			collectionToresouceCriteria = collectionToresouceCriteria.and(new Criteria(new Column("Collection","COLLECTION_ID"), new Column("CollnToResources","COLLECTION_ID"), QueryConstants.EQUAL));
			innerQuery.addJoin(new Join("Collection","CollnToResources",collectionToresouceCriteria,Join.INNER_JOIN));


			Criteria managedComputerCriteria = new Criteria(new Column("CollnToResources","RESOURCE_ID"), new Column("ManagedComputer","RESOURCE_ID"), QueryConstants.EQUAL);
			managedComputerCriteria = managedComputerCriteria.and(new Criteria(new Column("ManagedComputer","MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
			innerQuery.addJoin(new Join("CollnToResources","ManagedComputer",managedComputerCriteria,Join.INNER_JOIN));
			innerQuery.addJoin(new Join("CollnToResources","Resource",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
			innerQuery.addJoin(new Join("Collection","CollnToCustomerRel",new String[] {"COLLECTION_ID"},new String[] {"COLLECTION_ID"},Join.INNER_JOIN));

			Criteria patchMgmtOsInfoCriteria = new Criteria(new Column("PatchToDepFiles","LANGUAGEID"),new Column("PatchMgmtOSInfo","LANGUAGEID"),QueryConstants.EQUAL);
			patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.or(new Criteria(new Column("PatchToDepFiles","LANGUAGEID"),Long.valueOf(0), QueryConstants.EQUAL));
			Criteria patchMgmtOsInfoRsourceCriteria = new Criteria(new Column("ManagedComputer","RESOURCE_ID"),new Column("PatchMgmtOSInfo","RESOURCE_ID"),QueryConstants.EQUAL);
			patchMgmtOsInfoCriteria = patchMgmtOsInfoCriteria.and(patchMgmtOsInfoRsourceCriteria);

			innerQuery.addJoin(new Join("ManagedComputer","PatchMgmtOSInfo",patchMgmtOsInfoCriteria,Join.INNER_JOIN));

			Criteria patchDeployedTimeForColln = new Criteria(new Column("Collection","COLLECTION_ID"),new Column("PatchDeployedTimeForColln","COLLECTION_ID"),QueryConstants.EQUAL);
			patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("ManagedComputer","RESOURCE_ID"),new Column("PatchDeployedTimeForColln","RESOURCE_ID"),QueryConstants.EQUAL));
			patchDeployedTimeForColln = patchDeployedTimeForColln.and(new Criteria(new Column("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"),errId,QueryConstants.EQUAL));

			innerQuery.addJoin(new Join("ManagedComputer","PatchDeployedTimeForColln",patchDeployedTimeForColln,Join.INNER_JOIN));


			Column fileIdCol = Column.getColumn("FileStoreLocation", "FILE_ID", "FileStoreLocation.FILE_ID");
			Column sizeColumn = new Column("FileStoreLocation",  "FILE_SIZE", "FileStoreLocation.FILE_SIZE");
			Column downloadTimeColumn = new Column("FileStoreLocation",  "DOWNLOAD_TIME", "FileStoreLocation.DOWNLOAD_TIME");

			Column resourceIdCol = Column.getColumn("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID");
			Column remarksColumn = new Column("FileStoreLocation",  "REMARKS", "FileStoreLocation.REMARKS");
			Column remarksARGSColumn = new Column("FileStoreLocation",  "REMARKS_ARGS", "FileStoreLocation.REMARKS_ARGS");
			Column statusIdColumn = new Column("FileStoreLocation",  "STATUS_ID", "FileStoreLocation.STATUS_ID");

			innerQuery.addSelectColumn(resourceIdCol);
			innerQuery.addSelectColumn(fileIdCol);
			innerQuery.addSelectColumn(sizeColumn);
			innerQuery.addSelectColumn(downloadTimeColumn);
			innerQuery.addSelectColumn(remarksColumn);
			innerQuery.addSelectColumn(remarksARGSColumn);
			innerQuery.addSelectColumn(statusIdColumn);

			DerivedTable derivedTable = new DerivedTable("InnerQuery", innerQuery);

			// Unlike getBaseQuery, the outer joins attach directly to InnerQuery and the joined
			// tables, with no second derived table in between.
			selectQuery = new SelectQueryImpl(derivedTable);

			//Table Join
			selectQuery.addJoin(new Join(derivedTable, Table.getTable("DeploymentFileDetails"), new String[] {"FileStoreLocation.FILE_ID"},
					new String[] {"FILE_ID"},Join.INNER_JOIN));
			// Resource and branch joins use the InnerQuery column "ManagedComputer.RESOURCE_ID",
			// the same key getMetaQuery uses on baseQuery.
			selectQuery.addJoin(new Join(derivedTable, Table.getTable("Resource"), new String[] {"ManagedComputer.RESOURCE_ID"},
					new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join(derivedTable, Table.getTable("BranchMemberResourceRel"), new String[] {"ManagedComputer.RESOURCE_ID"},
					new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",
					new String[] {"BRANCH_OFFICE_ID"},new String[] {"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
			// FileDownloadToErrCode is joined from the DeploymentFileDetails table here, whereas
			// getMetaQuery joins it on the derived column "DeploymentFileDetails.FILE_ID"; both
			// compare the same file id.
			selectQuery.addJoin(new Join("DeploymentFileDetails", "FileDownloadToErrCode",
					new String[] {"FILE_ID"},new String[] {"FILE_ID"},Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("FileDownloadToErrCode", "ErrorCodeToKBUrl",
					new String[] {"ERROR_CODE"},new String[] {"ERROR_CODE"},Join.LEFT_JOIN));

			//Columns to be selected
			Column fileIdColumn = new Column("DeploymentFileDetails",  "FILE_ID", "DeploymentFileDetails.FILE_ID");
			Column fileNameColumn = new Column("DeploymentFileDetails",  "FILE_NAME", "DeploymentFileDetails.FILE_NAME");
			Column sizeCol = new Column(derivedTable.getTableAlias(),  "FileStoreLocation.FILE_SIZE", "FileStoreLocation.FILE_SIZE");
			Column downloadTimeCol = new Column(derivedTable.getTableAlias(),  "FileStoreLocation.DOWNLOAD_TIME", "FileStoreLocation.DOWNLOAD_TIME");
			Column remarksCol = new Column(derivedTable.getTableAlias(),  "FileStoreLocation.REMARKS", "FileStoreLocation.REMARKS");
			Column remarksARGSCol = new Column(derivedTable.getTableAlias(),  "FileStoreLocation.REMARKS_ARGS", "FileStoreLocation.REMARKS_ARGS");
			Column statusIdCol = new Column(derivedTable.getTableAlias(),  "FileStoreLocation.STATUS_ID", "FileStoreLocation.STATUS_ID");
			Column kbUrl = new Column("ErrorCodeToKBUrl",  "KB_URL", "ErrorCodeToKBUrl.KB_URL");

			Column resourceName = new Column("Resource",  "NAME", "Resource.NAME");
			Column domainName = new Column("Resource",  "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME");
			Column branchOfficeName = new Column("BranchOfficeDetails",  "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME");

			// Selects the same eleven columns as getMetaQuery, except that KB_URL comes right
			// after remarks instead of after the status id.
			selectQuery.addSelectColumn(fileIdColumn);
			selectQuery.addSelectColumn(fileNameColumn);
			selectQuery.addSelectColumn(sizeCol);
			selectQuery.addSelectColumn(downloadTimeCol);
			selectQuery.addSelectColumn(remarksCol);
			selectQuery.addSelectColumn(kbUrl);
			selectQuery.addSelectColumn(remarksARGSCol);
			selectQuery.addSelectColumn(statusIdCol);

			selectQuery.addSelectColumn(resourceName);
			selectQuery.addSelectColumn(domainName);
			selectQuery.addSelectColumn(branchOfficeName);
		} 
		catch (Exception e) {
			out.log(Level.SEVERE, "Exception occurred in method"+methodName, e);
		}
		return selectQuery;
	}
}
