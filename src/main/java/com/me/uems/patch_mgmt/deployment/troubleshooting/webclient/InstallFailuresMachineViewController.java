/*
 * Builds the query behind a table view that lists the machines of one patch collection where patch
 * installation failed, with each machine's count of distinct failed patches. getSelectQuery checks
 * the view parameters and user access, then builds a base query: an inner derived table groups
 * failed install statuses per resource and is joined to Resource and ManagedComputer. The base
 * query is wrapped as the derived table "baseQuery" in a meta query that adds computer, OS, branch
 * office and live status columns. A flat reference query over the same tables is then handed to
 * rearrangeJoins, whose result replaces the meta query when it is not null. setCriteria later
 * applies search, role-based scoping, view criteria and sorting, and logs the final SQL.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.SupersedeUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the view's SelectQuery through the meta-query framework of DCMetaQueryVRAction,
 * overriding query building and criteria handling.
 */
public class InstallFailuresMachineViewController extends DCMetaQueryVRAction{

	/**
	 * Receives the errors caught while building the base and reference queries, plus the final SQL
	 * logged by setCriteria.
	 */
	private final Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");

	/**
	 * Returns the meta query, or the rearranged query when rearrangeJoins yields one; customViewId
	 * is not read here.
	 */
	public SelectQuery getSelectQuery(Object customViewId,ViewContext viewCtx) throws Exception {
		DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil ();
		// Runs before any query is built, so anything it throws leaves this method at once, since
		// it declares throws Exception.
		deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);
		SelectQuery metaQuery = null;
		// getBaseQuery catches its own exceptions and returns null in that case, for example when
		// collectionID is missing.
		SelectQuery baseQuery = getBaseQuery(viewCtx);
		// The alias "baseQuery" must match the table name that getMetaQuery uses for every column
		// it reads from this derived table.
		DerivedTable baseQueryTable = new DerivedTable("baseQuery", baseQuery);
		metaQuery = getMetaQuery(baseQueryTable);
		// Built separately with the same tables joined flat on Resource, so rearrangeJoins has a
		// reference for the meta query's join structure.
		SelectQuery referenceQuery = getReferenceQuery(viewCtx);
		SelectQuery interChangedQuery = rearrangeJoins(metaQuery,referenceQuery,viewCtx);
		if (interChangedQuery != null) {
			metaQuery = interChangedQuery;
		}
		return metaQuery;
	}

	/**
	 * Builds the per-machine failed patch count query for the requested collection.
	 * @return the base query
	 */
	protected SelectQuery getBaseQuery(ViewContext viewCtx) {
		SelectQuery baseQuery = null;
		try{
			HttpServletRequest request = viewCtx.getRequest();
			// Long.valueOf throws NumberFormatException when the parameter is absent or not
			// numeric; the catch below turns that into a null result.
			Long collectionId = Long.valueOf(request.getParameter("collectionID"));
			
			// Rooted at CollnToResources so that each machine of the collection is one group in
			// the count.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
			Criteria criteriaForCollectionId = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),
                    collectionId, QueryConstants.EQUAL);
			Criteria pdtforcollnJoinCriteria = new Criteria(Column.getColumn("CollnToResources",
					"COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);

			Criteria pdtcollnResJoinCriteria = new Criteria(Column.getColumn("CollnToResources",
					"RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);

			Criteria pdtcollnPreCriteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln",
					"PRE_ERROR_GROUP_ID"), 0, QueryConstants.EQUAL);

		Criteria pdtcollnPostCriteria = DeploymentTroubleshootingUtil.getOtherInstallationFailureCriteria();
			// The collection id test sits in the ON clause of an inner join, so it also limits the
			// subquery to the requested collection's machines; the deploy-time row must match on
			// both collection and resource and have PRE_ERROR_GROUP_ID 0.
			Join pdtfcollnJoin = new Join("CollnToResources", "PatchDeployedTimeForColln",
                    criteriaForCollectionId.and(pdtforcollnJoinCriteria).and(pdtcollnResJoinCriteria).and(pdtcollnPreCriteria).and(pdtcollnPostCriteria),
					Join.INNER_JOIN);
			subQuery.addJoin(pdtfcollnJoin);

			Criteria agentContactCrit = new Criteria(Column.getColumn("CollnToResources",
					"RESOURCE_ID"), Column.getColumn("AgentContact", "RESOURCE_ID"), QueryConstants.EQUAL);
			// Inner join, so machines without an AgentContact row drop out of the view.
			subQuery.addJoin(new Join("CollnToResources", "AgentContact", agentContactCrit, Join.INNER_JOIN));

			// The patch list comes from CollectionToPatch when isAPDCollection is true, and
			// otherwise from InstallPatchConfig through CfgDataToCollection; both branches end by
			// joining Patch.
			if(new ConfigurationUtil().isAPDCollection(collectionId)){
				
				Criteria ctpCollectionJoin = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
	            Join join = new Join("CollnToResources", "CollectionToPatch", ctpCollectionJoin, Join.INNER_JOIN);
	            subQuery.addJoin(join);
	            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
	            // When the customer's PATCH_APPROVAL setting is on, only patches that are approved
	            // for the current customer remain, through the inner join below.
	            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
	            if ( isManualApprovedEnabled ){
	            Criteria cpsJoinCri=  new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
	                   Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
	            Criteria customerIdCri= new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID")
	                   , CustomerInfoUtil.getInstance().getCustomerId(),QueryConstants.EQUAL);
	            Criteria approveCri= new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),
	            		DeploymentTSConstants.APPROVED_PATCH_STATUS, QueryConstants.EQUAL);
	            Join joinCPS= new Join("CollectionToPatch", "CustomerPatchStatus", cpsJoinCri.and(customerIdCri).and(approveCri), Join.INNER_JOIN);
	            subQuery.addJoin(joinCPS);
	            }
	            Criteria patchJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
	                    Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
	            // Kept in the join condition of an inner join, so superseded patches (ISSUPERCEDED
	            // other than 0) never reach the count.
	            Criteria superSedCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0, QueryConstants.EQUAL);
	            Join patchJoin = new Join("CollectionToPatch", "Patch", patchJoinCri.and(superSedCri), Join.INNER_JOIN);
	            subQuery.addJoin(patchJoin);
			}
			else{
				// Non-APD path: the collection's config data leads to InstallPatchConfig rows,
				// whose PATCH_ID is joined to Patch with the same superseded filter as the other
				// branch.
				Join joinForCFGDATATOColl = new Join("CollnToResources", "CfgDataToCollection",
						new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
				subQuery.addJoin(joinForCFGDATATOColl);
				Criteria installPatchCfgCrit1 = new Criteria(Column.getColumn("CfgDataToCollection",
				"CONFIG_DATA_ID"), Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
				subQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig",
				installPatchCfgCrit1, Join.INNER_JOIN));
	
				Criteria patchJoinCri = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"),
						Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
				Criteria superSedCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),
						0, QueryConstants.EQUAL);
				Join patchJoin = new Join("InstallPatchConfig", "Patch", patchJoinCri.and(superSedCri), Join.INNER_JOIN);
				subQuery.addJoin(patchJoin);
			}
			Criteria ipsResJoin = new Criteria(Column.getColumn("CollnToResources",
					"RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);

			Criteria ipsPatchIDJoin = new Criteria(Column.getColumn("Patch",
					"PATCHID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);

			// Joining on both resource and patch ties each status row to this machine and to a
			// patch that passed the filters above.
			Join joinForIps = new Join("CollnToResources", "InstallPatchStatus",ipsResJoin.and(ipsPatchIDJoin), Join.INNER_JOIN);
			subQuery.addJoin(joinForIps);

			Criteria apsResJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"),
					Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);

			Criteria apsPatchJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"),
					Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);

			// Only status rows whose AffectedPatchStatus row, for the same resource and patch, has
			// STATUS_ID 202 are counted.
			Criteria apsMissingPatchCri = new Criteria(Column.getColumn("AffectedPatchStatus",
					"STATUS_ID"), 202, QueryConstants.EQUAL);
			Join	joinForAPS = new Join("InstallPatchStatus", "AffectedPatchStatus", 
					apsResJoinCri.and(apsPatchJoinCri).and(apsMissingPatchCri), Join.INNER_JOIN);
			subQuery.addJoin(joinForAPS);

			// The patch column handed to SupersedeUtil must follow the branch taken above, because
			// only one of CollectionToPatch and InstallPatchConfig is joined.
			if(new ConfigurationUtil().isAPDCollection(collectionId)){
				SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(subQuery, Column.getColumn("CollectionToPatch",
	                "PATCHID"), UnaryOperator.identity());
           }
			else{
				SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(subQuery, Column.getColumn("InstallPatchConfig",
		                "PATCH_ID"), UnaryOperator.identity());
			}
			Criteria ipsJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"),
					Column.getColumn("EPMErrorCodes", "ERROR_ID"), QueryConstants.EQUAL);
		// The same failure criteria used on the deploy-time join also restrict which EPMErrorCodes
		// rows can match.
		Criteria errorGroupCri = DeploymentTroubleshootingUtil.getOtherInstallationFailureCriteria();
			// Left join, so a status row whose error code has no matching EPMErrorCodes row stays
			// with a null ERROR_ID and is settled by the WHERE clause below.
			Join joinForErrorGroup = new Join("InstallPatchStatus", "EPMErrorCodes",ipsJoinCri.and(errorGroupCri), Join.LEFT_JOIN);
			subQuery.addJoin(joinForErrorGroup);

			Criteria otherInstallFailCrit1 = new Criteria(Column.getColumn("InstallPatchStatus",
					"ERROR_CODE"), -1, QueryConstants.EQUAL);

			Criteria otherInstallFailCrit2 = new Criteria(Column.getColumn("EPMErrorCodes",
					"ERROR_ID"), null, QueryConstants.NOT_EQUAL);

			// A status row is kept when its ERROR_CODE is -1 or the left join found an error-code
			// row; for example, ERROR_CODE 5 with no matching row is dropped.
			subQuery.setCriteria(otherInstallFailCrit1.or(otherInstallFailCrit2));

			// Grouping by resource gives one row per machine; machines with no failed row after
			// filtering are absent rather than shown with zero.
			GroupByClause	groupByClause = new GroupByClause(Arrays.asList(new Column[]
					{ Column.getColumn("CollnToResources", "RESOURCE_ID") }));
			subQuery.setGroupByClause(groupByClause);


			// The count is DISTINCT because the joins can repeat a patch; if a machine's rows
			// carry patches 101, 101 and 102, FailedPatchCount is 2.
			Column patchCount = Column.getColumn("InstallPatchStatus","PATCH_ID", "FailedPatchCount").distinct().count();
			patchCount.setColumnAlias("Failed_Patch_Count.FailedPatchCount");
			subQuery.addSelectColumn(patchCount);
			// Aliased "CollnToResources.RESOURCE_ID" because that alias is the join column used
			// against Resource below.
			subQuery.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID"));

			DerivedTable derivedTable = new DerivedTable("Failed_Patch_Count",subQuery);

			// The outer query turns per-machine counts into rows carrying Resource details.
			baseQuery = new SelectQueryImpl(derivedTable);
			Join join = new Join(derivedTable, Table.getTable("Resource"), new String[] { "CollnToResources.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			baseQuery.addJoin(join);
			
			// Inner join, so only resources with a ManagedComputer row are listed.
			baseQuery.addJoin(new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			
			// These dotted aliases become the column names of the "baseQuery" derived table, so
			// renaming any of them requires the same change in getMetaQuery.
			ArrayList columnList = new ArrayList();
			columnList.add(Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
			columnList.add(Column.getColumn("Resource", "NAME", "Resource.NAME"));
			columnList.add(Column.getColumn("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
			columnList.add(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
			columnList.add(Column.getColumn("Failed_Patch_Count", "Failed_Patch_Count.FailedPatchCount", "Failed_Patch_Count.FailedPatchCount"));
			baseQuery.addSelectColumns(columnList);
		}catch(Exception e){
			// The failure is only logged; the method then returns null.
			apdlogger.log(Level.SEVERE,"Exception occured in InstallFailuresMachineViewController Base Query",e);
		}
		return baseQuery;
	}

	/**
	 * Wraps the base query and adds computer, OS, branch office and live status details.
	 * @return the metaquery
	 */
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {

		SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);		
		// Computer, PatchMgmtOSInfo and BranchMemberResourceRel are inner joins, so a machine
		// lacking any of those rows disappears from the view.
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Computer"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchMgmtOSInfo"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		metaQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
		metaQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
		// Branch office names are reached through BranchMemberResourceRel, so a machine appears
		// once per branch membership row.
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("BranchMemberResourceRel"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
		// LiveStatusSettings is matched by customer rather than by machine; it and
		// ResourceLiveStatus are left joins, so their columns are null when no row exists.
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("LiveStatusSettings"), new String[] { "Resource.CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceLiveStatus"), new String[] { "Resource.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));

		// The columns read from "baseQuery" must match the aliases set in getBaseQuery.
		ArrayList arrayList = new ArrayList();
		arrayList.add(Column.getColumn("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
		arrayList.add(Column.getColumn("baseQuery", "Resource.NAME", "Resource.NAME"));
		arrayList.add(Column.getColumn("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
		arrayList.add(Column.getColumn("baseQuery", "Resource.CUSTOMER_ID", "Resource.CUSTOMER_ID"));
		arrayList.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
		arrayList.add(Column.getColumn("baseQuery", "Failed_Patch_Count.FailedPatchCount", "Failed_Patch_Count.FailedPatchCount"));
		arrayList.add(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
		arrayList.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
		arrayList.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
		arrayList.add(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));	
		metaQuery.addSelectColumns(arrayList);
		return metaQuery;
	}

	/**
	 * @return the reference query
	 */
	protected SelectQuery getReferenceQuery() {
		return null;
	}

	/**
	 * Builds the flat reference query used to rearrange the joins of the meta query.
	 * @param viewContext
	 * @return the reference query
	 */
	protected SelectQuery getReferenceQuery(ViewContext viewContext) {
		SelectQuery refQuery = null;
		try{
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
			// Here collectionID is read only to choose between the two patch-source branches
			// below.
			Long collectionId = Long.valueOf(viewContext.getRequest().getParameter("collectionID"));

			Criteria pdtforcollnJoinCriteria = new Criteria(Column.getColumn("CollnToResources",
					"COLLECTION_ID"), Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);

			Criteria pdtcollnResJoinCriteria = new Criteria(Column.getColumn("CollnToResources",
					"RESOURCE_ID"), Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);

			Join pdtfcollnJoin = new Join("CollnToResources", "PatchDeployedTimeForColln",
					pdtforcollnJoinCriteria.and(pdtcollnResJoinCriteria), Join.INNER_JOIN);
			subQuery.addJoin(pdtfcollnJoin);

			subQuery.addJoin(new Join("CollnToResources", "AgentContact", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

			if(new ConfigurationUtil().isAPDCollection(collectionId)){
				Criteria ctpCollectionJoin = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
				Join join = new Join("CollnToResources", "CollectionToPatch", ctpCollectionJoin, Join.INNER_JOIN);
				subQuery.addJoin(join);
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				// As in getBaseQuery, approval filtering joins CustomerPatchStatus only when the
				// customer's PATCH_APPROVAL setting is on.
				boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
				if (isManualApprovedEnabled) {
					Criteria cpsJoinCri=  new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
							Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
					Criteria customerIdCri= new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID")
							, CustomerInfoUtil.getInstance().getCustomerId(),QueryConstants.EQUAL);
					Criteria approveCri= new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),
							211, QueryConstants.EQUAL);
					Join joinCPS= new Join("CollectionToPatch", "CustomerPatchStatus", cpsJoinCri.and(customerIdCri).and(approveCri), Join.INNER_JOIN);
					subQuery.addJoin(joinCPS);
				}
				Criteria patchJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
						Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
				Criteria superSedCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0, QueryConstants.EQUAL);
				Join patchJoin = new Join("CollectionToPatch", "Patch", patchJoinCri.and(superSedCri), Join.INNER_JOIN);
				subQuery.addJoin(patchJoin);
			}
			else{
				Join joinForCFGDATATOColl = new Join("CollnToResources", "CfgDataToCollection",
						new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
				subQuery.addJoin(joinForCFGDATATOColl);

				Join ipcJoin = new Join("CfgDataToCollection", "InstallPatchConfig", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN);
				subQuery.addJoin(ipcJoin);

				Criteria patchJoinCri = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"),
						Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
				Criteria superSedCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0, QueryConstants.EQUAL);
				Join patchJoin = new Join("InstallPatchConfig", "Patch", patchJoinCri.and(superSedCri), Join.INNER_JOIN);
				subQuery.addJoin(patchJoin);
			}
			Criteria ipsCollIDJoin = new Criteria(Column.getColumn("Patch", "PATCHID"),
					Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);

			Criteria ipsResJoin = new Criteria(Column.getColumn("CollnToResources",
					"RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);

			// Status rows must match both the machine and a non-superseded patch from the branch
			// above.
			Join joinForIps = new Join("CollnToResources", "InstallPatchStatus",ipsCollIDJoin.and(ipsResJoin), Join.INNER_JOIN);
			subQuery.addJoin(joinForIps);


			Criteria apsResJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"),
					Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);

			Criteria apsPatchJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"),
					Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);

			Criteria apsMissingPatchCri = new Criteria(Column.getColumn("AffectedPatchStatus",
					"STATUS_ID"), 202, QueryConstants.EQUAL);
			// Only pairs whose AffectedPatchStatus has STATUS_ID 202 are kept, as in getBaseQuery.
			Join	joinForAPS = new Join("InstallPatchStatus", "AffectedPatchStatus",apsResJoinCri.and(apsPatchJoinCri).and(apsMissingPatchCri)  , Join.INNER_JOIN);
			subQuery.addJoin(joinForAPS);
			
			// The patch column passed to SupersedeUtil must belong to the table joined in the
			// matching branch.
			if(new ConfigurationUtil().isAPDCollection(collectionId)){
				SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(subQuery, Column.getColumn("CollectionToPatch",
	                "PATCHID"), UnaryOperator.identity());
			}
			else{
				SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(subQuery, Column.getColumn("InstallPatchConfig",
		                "PATCH_ID"), UnaryOperator.identity());
			}
			
			Criteria ipsJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"),
					Column.getColumn("EPMErrorCodes", "ERROR_ID"), QueryConstants.EQUAL);

			// Left join with no extra criteria, so statuses whose code has no error-code row still
			// survive here.
			Join joinForErrorGroup = new Join("InstallPatchStatus", "EPMErrorCodes",ipsJoinCri, Join.LEFT_JOIN);
			subQuery.addJoin(joinForErrorGroup);


			GroupByClause	groupByClause = new GroupByClause(Arrays.asList(new Column[]
					{ Column.getColumn("CollnToResources", "RESOURCE_ID","COLLNTORESOURCES.RESOURCE_ID") }));
			subQuery.setGroupByClause(groupByClause);

			// Distinct count of failed patches per machine, aliased so the outer select can read
			// Failed_Patch_Count.FailedPatchCount.
			Column patchCount = Column.getColumn("InstallPatchStatus","PATCH_ID", "FailedPatchCount").distinct().count();
			patchCount.setColumnAlias("Failed_Patch_Count.FailedPatchCount");
			subQuery.addSelectColumn(patchCount);
			subQuery.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID", "CollnToResources.RESOURCE_ID"));

			DerivedTable derivedTable = new DerivedTable("Failed_Patch_Count",subQuery);

			// The joins below use the same tables and join types as getMetaQuery, but keyed on
			// Resource, which is the flat shape rearrangeJoins receives.
			refQuery = new SelectQueryImpl(derivedTable);
			refQuery.addJoin(new Join(derivedTable, Table.getTable("Resource"), new String[] { "CollnToResources.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			refQuery.addJoin(new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			refQuery.addJoin(new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			refQuery.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			refQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
			refQuery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
			refQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			refQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
			refQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
			refQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));

			// Selects the same aliased columns as the meta query, in a different order.
			ArrayList arrayList = new ArrayList();
			arrayList.add(Column.getColumn("Resource", "NAME", "Resource.NAME"));
			arrayList.add(Column.getColumn("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
			arrayList.add(Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
			arrayList.add(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
			arrayList.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
			arrayList.add(Column.getColumn("Failed_Patch_Count", "Failed_Patch_Count.FailedPatchCount", "Failed_Patch_Count.FailedPatchCount"));
			arrayList.add(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
			arrayList.add(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
			arrayList.add(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
			arrayList.add(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
			refQuery.addSelectColumns(arrayList);
		}catch(Exception e){
			// The failure is only logged; the method then returns null.
			apdlogger.log(Level.SEVERE,"Exception occured in InstallFailuresMachineViewController reference query ",e);
		}
		return refQuery;
	}

	/**
	 * Reads the value at column index 2 of the first ACTableViewConfig row as the custom view id
	 * and builds a fresh query through getSelectQuery on each call.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
		DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
		SelectQuery query = this.getSelectQuery(customViewId,viewContext);
		return query;
	}

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		viewCtx.getUniqueId();
		try {
			HttpServletRequest request = viewCtx.getRequest();
			SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(selectQuery);
			// Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty;
			// a SEARCH_COLUMN with an empty SEARCH_VALUE skips it.
			if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
				setSearchCriteria(selectQuery, viewCtx);
			}
			// Role-based scoping is applied first and its result is then passed to
			// DMViewRetriver.criteria.
			baseQuery = getRBCAQuery(baseQuery, viewCtx);
			baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx);
			setColumnSort(selectQuery, viewCtx);
			// Logs the final SQL for the view. Any exception above is logged and rethrown.
			apdlogger.log(Level.INFO,"View Name : {0} SelectQuery: {1}",new Object[]{viewCtx.getUniqueId(), RelationalAPI.getInstance().getSelectSQL(selectQuery)});
            
		}catch (Exception e) {
			// setCriteria declares no checked exceptions, so the caught exception is wrapped in a
			// RuntimeException after the view id and error are logged.
			apdlogger.log(Level.INFO,"View Name : {0} ", viewCtx.getUniqueId());
			apdlogger.log(Level.SEVERE, "Exeception Occured in ", e);
			throw new RuntimeException(e);
		}
	}

}
