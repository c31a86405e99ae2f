/*
 * Builds the filters for several task report views, chosen by the view's unique ID, before handing
 * the query to the base view action. A taskId parameter yields a TASK_ID filter. Each view branch
 * extends it with a download status filter on its own status table, using either a default set of
 * status IDs or the single ID given in downloadStatusId. The two file views also inner-join
 * CustomerPatchStatus when the patch approval setting is on. The branch office file view further
 * limits its BOFileDownloadStatus join to the branch offices the user may see, and gets an empty
 * office filter if anything throws.
 */
package com.me.uems.patch_mgmt.deployment.apd.webclient;

import com.adventnet.client.view.web.ViewContext;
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
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class APDTaskTRAction extends DCViewRetrieverAction {
	private static final Logger out = Logger.getLogger(APDTaskTRAction.class.getName());

	public APDTaskTRAction() {
		super();
	}

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		out.log(Level.FINE, "Entered into APDTaskTRAction.setCriteria()");
		HttpServletRequest request = viewCtx.getRequest();
		Long loginID = SYMClientUtil.getLoginId(request);
		try {
			// Each view branch below ANDs its status filter onto this criteria, so those branches
			// need the taskId parameter.
			String taskID = request.getParameter("taskId");
			String viewName = viewCtx.getUniqueId();
			Criteria criteria = null;
			out.log(Level.INFO, "Task Id : " + taskID);
			if (taskID != null) {
				long taskId = Long.parseLong(taskID);
				Criteria crit = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), taskId, QueryConstants.EQUAL);
				
				if (criteria != null) {
					criteria = criteria.and(crit);
				} else {
					criteria = crit;
				}
			}
			// Read for every request, but only the two file view branches use the approval flag
			// and the join built from it.
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
	        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");	        
	        // The join condition matches patch IDs, the current customer and a STATUS_ID of 211.
	        // As an inner join it drops patches that have no such CustomerPatchStatus row.
	        Criteria cpsCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), Column.getColumn("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL);
	        cpsCriteria = cpsCriteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
	        cpsCriteria = cpsCriteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, QueryConstants.EQUAL));
	        Join cpsJoin = new Join("CustomerPatchStatus", "CollectionToPatch",cpsCriteria, Join.INNER_JOIN);
			if (viewName.equals("apdDepDloadDetailsTable")) {
				// A downloadStatusId other than "-1" replaces this three-ID default with one exact
				// match. For example, "246" gives STATUS_ID = 246 instead of IN (223, 246, 224). A
				// non-numeric value throws into the catch before setCriteria runs.
				Criteria statusCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), new int[] {223, 246, 224}, QueryConstants.IN);
				String downloadStatus = request.getParameter("downloadStatusId");
				if (downloadStatus != null && !"-1".equals(downloadStatus)) {
					int downloadStatusId = Integer.parseInt(downloadStatus);
					statusCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), Integer.valueOf(downloadStatusId), QueryConstants.EQUAL);
				}
				criteria = criteria.and(statusCrit);
				// The criteria was built from null rather than from selectQuery.getCriteria(), so
				// filters already on the query are not carried into it.
				selectQuery.setCriteria(criteria);
				selectQuery.setDistinct(true);
			}
			if (viewName.equals("apdTaskDepFileView")) {
				Criteria statusCrit = new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), new int[] {223, 246}, QueryConstants.IN);
				String downloadStatus = request.getParameter("downloadStatusId");
				if (downloadStatus != null && !"-1".equals(downloadStatus)) {
					int downloadStatusId = Integer.parseInt(downloadStatus);
					statusCrit = new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), Integer.valueOf(downloadStatusId), QueryConstants.EQUAL);
				}
				criteria = criteria.and(statusCrit);
				// The CustomerPatchStatus join is added only with the approval setting on, so
				// files are then limited to patches that pass its condition.
				if (isManualApprovedEnabled) {	                
	                selectQuery.addJoin(cpsJoin);
	        	}
				selectQuery.setCriteria(criteria);
				selectQuery.setDistinct(true);
			
			}
			
			if (viewName.equals("apdTaskDSDepFileView")) {
				Criteria statusCrit = new Criteria(Column.getColumn("BOFileDownloadStatus", "STATUS_ID"), new Integer[] {223, 246}, QueryConstants.IN);
				String downloadStatus = request.getParameter("downloadStatusId");
				if (downloadStatus != null && !"-1".equals(downloadStatus)) {
					int downloadStatusId = Integer.parseInt(downloadStatus);
					statusCrit = new Criteria(Column.getColumn("BOFileDownloadStatus", "STATUS_ID"), Integer.valueOf(downloadStatusId), QueryConstants.EQUAL);
				}
				
				if (isManualApprovedEnabled) {	                
	                selectQuery.addJoin(cpsJoin);
	        	}
				criteria = criteria.and(statusCrit);
				selectQuery.setCriteria(criteria);
				selectQuery.setDistinct(true);
				// branchIDList decides which offices' download rows the BOFileDownloadStatus join
				// keeps. If it stays empty, the IN filter matches nothing.
				String remoteOfficeID = request.getParameter("remoteOfficeID");
				List branchIDList = new ArrayList();
				// An explicit office other than "-1" is kept only when the user manages all
				// computers or isBranchOfficeManagedByUser confirms it. For example,
				// remoteOfficeID=5 for an unmapped user leaves the list empty. With no office
				// given and DS direct download off, the list also stays empty.
				if(remoteOfficeID!= null && !remoteOfficeID.equals("-1")){
					Long branchOfficeId = Long.parseLong(remoteOfficeID);
					if (DCCoreUserHandler.isUserManagingAllComputers(loginID) || isBranchOfficeManagedByUser(loginID, branchOfficeId)) {
						branchIDList.add(branchOfficeId);
					}
				}
				else if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
					Boolean isAllManagedUser = DCCoreUserHandler.isUserManagingAllComputers(loginID);
				SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToCollection"));
				sq.addJoin(new Join("TaskToCollection", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
				sq.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
				sq.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
				sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
				sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
				// Requires the taskId parameter. If it is missing, this throws and the view lists
				// no rows.
				Criteria 	crit = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), Long.parseLong(taskID), QueryConstants.EQUAL);
				// Users who do not manage all computers are cut down to their mapped resources
				// when tied to a custom group, and otherwise to offices mapped to their login.
				if(!isAllManagedUser)
				{
				if (DCCoreUserHandler.isUserMappedWithCustomGroup(loginID)) {
	    			ArrayList resourceList = DCCoreUserHandler.getMappingResources(loginID);
	        		Criteria resourceCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"),resourceList.toArray(), QueryConstants.IN);
	        		crit = crit.and(resourceCrit);
	    		} else {
		    		sq.addJoin(new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
	        		crit = crit.and(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));

	    		    }
				}
				sq.setCriteria(crit);
				DataObject dobj = SyMUtil.getPersistence().get(sq);
				if (!dobj.isEmpty()) {
					Iterator iterator = dobj.getRows("BranchOfficeDetails");
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						branchIDList.add(row.get("BRANCH_OFFICE_ID"));
					}
				}
				}
				// Limit the BOFileDownloadStatus join to the collected branch offices
				Iterator it = selectQuery.getJoins().iterator();
				while (it.hasNext()) {
					Join join = (Join) it.next();
					String table = join.getReferencedTableAlias();
					if (table.equalsIgnoreCase("BOFileDownloadStatus")) {
						Criteria joinCrit = new Criteria(Column.getColumn("DeploymentFileDetails", "FILE_ID"), Column.getColumn("BOFileDownloadStatus", "FILE_ID"), QueryConstants.EQUAL);
						Criteria remoteOfficeCrit = new Criteria(Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), branchIDList.toArray(), QueryConstants.IN);
						joinCrit = joinCrit.and(remoteOfficeCrit);
						join.setCriteria(joinCrit);
					}
				}
			}
			
			// The SQL is generated only for the log, written at WARNING level.
			String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			out.log(Level.WARNING, "Query  testing  for" + viewName +" ----- " + sQuery);
		} catch (Exception ex) {
			out.log(Level.WARNING, "Exception Occured while setting criteria ", ex);
			// For the branch office file view, an IN over an empty array replaces the criteria so
			// that a failure shows no rows. Other views keep the query as it stood when the
			// exception was thrown.
			if ("apdTaskDSDepFileView".equals(viewCtx.getUniqueId())) {
				selectQuery.setCriteria(new Criteria(Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), new Object[0], QueryConstants.IN));
			}
		}
		super.setCriteria(selectQuery, viewCtx);
		out.log(Level.FINE, "Finished APDTaskTRAction.setCriteria()");
	}

	/**
	 * Returns true when the office fits the user's scope. For custom group users, at least one of
	 * its member resources must be among their mapped resources; for other users, the office must
	 * be mapped to their login. Exceptions pass up to the catch in setCriteria.
	 */
	private boolean isBranchOfficeManagedByUser(Long loginID, Long branchOfficeId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
		sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
		sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
		Criteria crit = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOfficeId, QueryConstants.EQUAL);
		if (DCCoreUserHandler.isUserMappedWithCustomGroup(loginID)) {
			sq.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
			ArrayList resourceList = DCCoreUserHandler.getMappingResources(loginID);
			crit = crit.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN));
		} else {
			sq.addJoin(new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
			crit = crit.and(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
		}
		sq.setCriteria(crit);
		DataObject dobj = SyMUtil.getPersistence().get(sq);
		return !dobj.isEmpty();
	}
}
