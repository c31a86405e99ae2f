/*
 * Builds and narrows the database queries behind several patch views, choosing what to do by the
 * view's unique id. getSelectQuery takes the query the parent action builds from the view
 * configuration. For the detailed view it adds joins, filters and display columns. For the patch
 * summary view it tightens one join and turns the query into one row per patch with aggregated
 * columns and a count. setCriteria takes a query and request parameters, sets WHERE criteria or
 * join conditions for the task, detailed and system views, then calls the parent's setCriteria.
 * Both methods log the final SQL; getSelectQuery logs errors and returns whatever query it has,
 * while setCriteria logs and rethrows them.
 */
package com.me.dc.patch.ssp.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.patch.util.PatchUtils;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View action whose behaviour depends on viewCtx.getUniqueId(); getSelectQuery compares view ids
 * ignoring case, but setCriteria compares detailedSSPView and publishOnlyApdSystemView
 * case-sensitively, so a rename must match exactly there.
 */
public class PatchSSPViewController extends DCViewRetrieverAction {

	/**
	 * Passed as the source-class argument to SyMLogger.error in both catch blocks.
	 */
	private final String className = PatchSSPViewController.class.getName();
	/**
	 * Shared named logger; each successful run of either method logs the complete rendered SQL at
	 * INFO.
	 */
	private static final Logger logger = Logger.getLogger("PatchSSPLogger");

	/**
	 * Starts from the parent's query and mutates that same object in place for the two known view
	 * ids; other view ids get the parent's query unchanged apart from the autoApproval attribute.
	 */
	@Override
	public SelectQuery getSelectQuery(final Object customViewId, final ViewContext viewCtx) {
		// When the professional flag is on, only publishOnlyApdSystemView may be built; this check
		// sits outside the try, so the exception reaches the caller instead of being logged and
		// swallowed.
		if (PatchFeatureFlags.getInstance().isVMPProfessional() && !viewCtx.getUniqueId().equalsIgnoreCase("publishOnlyApdSystemView")) {
			throw new RuntimeException ("You are not authorized to access the specified View");
		}
		SelectQuery selectQuery = null;
		final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		// The PATCH_APPROVAL general setting is read for the current customer; the autoApproval
		// request attribute is set only when that setting is off, and is left absent otherwise.
		final boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
		if (!isManualApprovedEnabled) {
			viewCtx.getRequest().setAttribute("autoApproval", true);
		}
		final String sourceMethod = "getSelectQuery";
		final String viewName = viewCtx.getUniqueId();
		viewCtx.getRequest();
		try {
			// If the parent throws here, the catch below logs it and the method returns null,
			// because selectQuery is still unassigned.
			selectQuery = super.getSelectQuery(customViewId, viewCtx);

			if (viewName.equalsIgnoreCase("detailedSSPView")) { 
				// Falls back to customer 1 when none is resolved; custId is used only in the
				// CustomerPatchStatus join condition below.
				Long custId = CustomerInfoUtil.getInstance().getCustomerId();
				if (custId == null) {
					custId = 1L;
				}
				// Inner join, so only patch/resource rows whose resource has a ManagedComputer row
				// survive.
				final Criteria mgdCompJoinCrit = new Criteria(Column.getColumn("SspPatchStatus", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
				final Join mgdCompJoin = new Join("SspPatchStatus", "ManagedComputer", mgdCompJoinCrit, Join.INNER_JOIN);
				selectQuery.addJoin(mgdCompJoin);
				
				final Criteria affJoinPatchCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("SspPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
				final Criteria affJoinResCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), Column.getColumn("SspPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
				// The status filter is placed in the join condition itself; with an inner join,
				// rows whose affected status is neither 202 nor 201 are dropped.
				final Criteria affStatusCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), new Integer[]{202, 201} , QueryConstants.IN);
				final Join affJoin = new Join("SspPatchStatus", "AffectedPatchStatus", affJoinPatchCrit.and(affJoinResCrit.and(affStatusCrit)), Join.INNER_JOIN);
				selectQuery.addJoin(affJoin);
				
				final Criteria resourceJoinCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
				final Join resourceJoin = new Join("AffectedPatchStatus", "Resource", resourceJoinCrit, Join.INNER_JOIN);
				selectQuery.addJoin(resourceJoin);
				
				final Criteria patchCrit = new Criteria(Column.getColumn("SspPatchStatus", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
				final Join patchJoin = new Join("SspPatchStatus", "Patch", patchCrit, Join.INNER_JOIN);
				selectQuery.addJoin(patchJoin);
				
				final Criteria patchTypeJoinCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
				final Join patchTypeJoin = new Join("Patch", "PMPatchType", patchTypeJoinCrit, Join.INNER_JOIN);
				selectQuery.addJoin(patchTypeJoin);
				
				// Column-array form of Join: Patch.PATCHID equals PatchDetails.PATCHID, inner.
				final Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
				selectQuery.addJoin(patchDetailsJoin);
				
				// Exactly one of two filters is ANDed onto any existing WHERE: the handler's
				// superseded-extension criteria, or non-superseded patches of supported types. The
				// null checks avoid calling and() on a query that has no criteria yet.
				if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
					if (selectQuery.getCriteria() != null) { 
						selectQuery.setCriteria(selectQuery.getCriteria().and(PatchDBHandler.getSupersededPatchExtensionSupportCri()));
					} else {
						selectQuery.setCriteria(PatchDBHandler.getSupersededPatchExtensionSupportCri());
					}
				} else {
					final Criteria patchSSCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
					final Criteria patchTypeCrit = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN );
					if (selectQuery.getCriteria() != null) {
						selectQuery.setCriteria(selectQuery.getCriteria().and(patchTypeCrit.and(patchSSCrit)));
					} else {
						selectQuery.setCriteria(patchTypeCrit.and(patchSSCrit));
					}
				}
				
				final Join patchSevJoin = new Join("Patch", "PMSeverity", new String[]{"SEVERITYID"}, new String[]{"SEVERITYID"}, Join.INNER_JOIN);
				selectQuery.addJoin(patchSevJoin);
				
				final Criteria installPatchJoinCrit = new Criteria(Column.getColumn("SspPatchStatus", "PATCH_ID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
				final Criteria installPatchStsCrit = new Criteria(Column.getColumn("SspPatchStatus", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
				// LEFT join keeps patch/resource pairs with no install record; their install time,
				// remarks and deploy status come back null.
				final Join installPatchStsJoin = new Join("SspPatchStatus", "InstallPatchStatus", installPatchJoinCrit.and(installPatchStsCrit), Join.LEFT_JOIN);
				selectQuery.addJoin(installPatchStsJoin);
				
		
				final Criteria affPatchStsDefnCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Column.getColumn("AffectedPatchStatusDefn", "STATUS_ID"), QueryConstants.EQUAL);
				// ConfigStatusDefn is joined three times, as AffectedPatchStatusDefn here and as
				// InstallStatusDefn and ApproveStatusDefn below; the aliases keep each lookup
				// distinct, and the select columns refer to them by alias.
				final Join configStsDefnJoin = new Join("AffectedPatchStatus", "AffectedPatchStatus", "ConfigStatusDefn", "AffectedPatchStatusDefn", affPatchStsDefnCrit, Join.INNER_JOIN);
				selectQuery.addJoin(configStsDefnJoin);
				
				// Matches PMPatchType.TYPE against UpdateDefinition.UPDATEID, not a like-named
				// column.
				final Join updateDefnJoin = new Join("PMPatchType", "UpdateDefinition", new String[] { "TYPE" }, new String[] { "UPDATEID" }, Join.INNER_JOIN);
				selectQuery.addJoin(updateDefnJoin);
				
				final Criteria installStsDefnCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), Column.getColumn("InstallStatusDefn", "STATUS_ID"), QueryConstants.EQUAL);
				// LEFT join because its parent InstallPatchStatus is itself optional; an inner
				// join here would drop every pair that has no install record.
				final Join installStsDefnJoin = new Join("InstallPatchStatus", "InstallPatchStatus", "ConfigStatusDefn", "InstallStatusDefn", installStsDefnCrit, Join.LEFT_JOIN);
				selectQuery.addJoin(installStsDefnJoin);
				
				
				// The customer filter sits in the ON clause of a LEFT join, so patches with no
				// status row for custId still appear, with a null approval label.
				final Criteria custPatchJoinCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
				final Criteria custPatchStsCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
				final Join custPatchStsJoin = new Join("Patch", "CustomerPatchStatus", custPatchJoinCrit.and(custPatchStsCrit), Join.LEFT_JOIN);
				selectQuery.addJoin(custPatchStsJoin);
							
				final Criteria approveStsDefnCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Column.getColumn("ApproveStatusDefn", "STATUS_ID"), QueryConstants.EQUAL);
				final Join approveStsDefnJoin = new Join("CustomerPatchStatus", "CustomerPatchStatus", "ConfigStatusDefn", "ApproveStatusDefn", approveStsDefnCrit,Join.LEFT_JOIN);
				selectQuery.addJoin(approveStsDefnJoin);
				
				// The OS info and both branch office joins are inner, so computers with no OS row
				// or no branch membership drop out of the view.
				final Join osInfoJoin = new Join("Resource", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" },  new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
				selectQuery.addJoin(osInfoJoin);
				
				final Join branchResRelJoin = new Join("ManagedComputer", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
				selectQuery.addJoin(branchResRelJoin);
				
				final Join branchoffdetailsJoin = new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN);
				selectQuery.addJoin(branchoffdetailsJoin);
								
				// Each select column is aliased "Table.COLUMN", the same alias form the
				// sspPatchView branch below matches on.
				final Column patchIdCol = new Column("Patch", "PATCHID", "Patch.PATCHID");
				final Column bulltnIdCol = new Column("Patch", "BULLETINID", "Patch.BULLETINID");
				final Column sevI18NCol = new Column("PMSeverity", "I18N", "PMSeverity.I18N");
				final Column sevIdCol = new Column("Patch", "SEVERITYID", "Patch.SEVERITYID");
				final Column descriptionCol = new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION");

				final Column affPatchStsIdCol = new Column("AffectedPatchStatus", "STATUS_ID", "AffectedPatchStatus.STATUS_ID");	
				final Column affStsDefCol = new Column("AffectedPatchStatusDefn", "LABEL", "AffectedPatchStatusDefn.LABEL");
				final Column installStsDefnCol = new Column("InstallStatusDefn", "LABEL", "InstallStatusDefn.LABEL");
				final Column installStsDefnImageCol = new Column("InstallStatusDefn", "IMAGE_NAME","InstallStatusDefn.IMAGE_NAME");
				final Column UpdateDefCol = new Column("UpdateDefinition", "UPDATENAME", "UpdateDefinition.UPDATENAME");

				final Column resourceId = new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID");
				final Column resourceNameCol = new Column("Resource", "NAME", "Resource.NAME");
				final Column domainNameCol = new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME");
				final Column osInfoCol = new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME");
				final Column servPackCol = new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK");

				final Column insPatchStsCol = new Column("InstallPatchStatus", "INSTALLED_TIME", "InstallPatchStatus.INSTALLED_TIME");
				final Column remarksCol = new Column("InstallPatchStatus", "REMARKS", "InstallPatchStatus.REMARKS");
				
				final Column approveStsDefnCol = new Column("ApproveStatusDefn", "LABEL", "ApproveStatusDefn.LABEL");
				final Column customPatchStsIdCol = new Column("CustomerPatchStatus", "STATUS_ID", "CustomerPatchStatus.STATUS_ID");				
				final Column deoloyStsIdCol = new Column("InstallPatchStatus", "DEPLOY_STATUS_ID", "InstallPatchStatus.DEPLOY_STATUS_ID");
	
				// List order is the order in which the columns are appended to the query's select
				// list.
				final List colsList = new ArrayList();
				colsList.add(patchIdCol);
				colsList.add(bulltnIdCol);
				colsList.add(sevI18NCol);
				colsList.add(sevIdCol);
				colsList.add(descriptionCol);

				colsList.add(affPatchStsIdCol);
				colsList.add(affStsDefCol);
				colsList.add(installStsDefnCol);
				colsList.add(installStsDefnImageCol);
				colsList.add(resourceId);
				colsList.add(UpdateDefCol);

				colsList.add(resourceNameCol);
				colsList.add(domainNameCol);
				colsList.add(osInfoCol);
				colsList.add(servPackCol);
				colsList.add(insPatchStsCol);
				colsList.add(remarksCol);
				
				colsList.add(approveStsDefnCol);				
				colsList.add(customPatchStsIdCol);
				colsList.add(deoloyStsIdCol);
				selectQuery.addSelectColumns(colsList);
			}else if(viewName.equalsIgnoreCase("sspPatchView")){
				// Finds the join whose referenced alias is AffectedPatchStatus and replaces its
				// condition so only status 202 matches. If no such join exists, nothing is
				// narrowed, but the ManagedComputer join below still refers to that table.
				final Iterator join_it = selectQuery.getJoins().iterator();
				while(join_it.hasNext()){
					final Join join = (Join) join_it.next();
					final String table = join.getReferencedTableAlias();
					if(table.equalsIgnoreCase("AffectedPatchStatus")){
						final Criteria joinCrit = new Criteria(Column.getColumn("AffectedPatchStatus","PATCH_ID"), Column.getColumn("SspPatchStatus","PATCH_ID"),QueryConstants.EQUAL);
						final Criteria resourceCrit = new Criteria(Column.getColumn("AffectedPatchStatus","RESOURCE_ID"), Column.getColumn("SspPatchStatus","RESOURCE_ID"),QueryConstants.EQUAL);
						final Criteria statusCrit = new Criteria(Column.getColumn("AffectedPatchStatus","STATUS_ID"), 202,QueryConstants.EQUAL);
          				join.setCriteria(joinCrit.and(resourceCrit.and(statusCrit)));			   
					}
				}		
				// Joined from AffectedPatchStatus rather than SspPatchStatus, so managed-computer
				// membership is checked on the resource of the matching affected row.
				final Join join = new Join("AffectedPatchStatus","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
				selectQuery.addJoin(join);
				
				// Every aggregated column keeps its original alias, so the view still reads it by
				// the same name after the GROUP BY below is added.
				final Iterator it = selectQuery.getSelectColumns().iterator();
					while (it.hasNext()) {
						final Column column = (Column) it.next();
                        final String columnAlias = column.getColumnAlias();

                        // When PATCH_ID is selected, only the first existing sort column, if any,
                        // is removed before an ascending PATCH_ID sort is added; any further
                        // existing sort columns stay.
                        if (columnAlias.equalsIgnoreCase("SspPatchStatus.PATCH_ID")) {
                            final List<SortColumn> sortColList = selectQuery.getSortColumns();
                            final Iterator sortColIter = sortColList.iterator();
                            if (sortColIter.hasNext()) {
                                selectQuery.removeSortColumn((SortColumn) sortColIter.next());
                            }
                            final SortColumn addSortCol = new SortColumn("SspPatchStatus", "PATCH_ID", true);
                            selectQuery.addSortColumn(addSortCol);
                        }
						if (columnAlias.equalsIgnoreCase("Patch.BULLETINID")) {
							// Plain columns cannot sit beside a GROUP BY on PATCH_ID, so each is
							// replaced by its MAX under the same alias; for a single patch these
							// values are expected to be uniform across rows.
							Column maxColumn = column.maximum();
							maxColumn.setColumnAlias("Patch.BULLETINID");
							selectQuery.removeSelectColumn(column);
							selectQuery.addSelectColumn(maxColumn);
						} 
						else if (columnAlias.equalsIgnoreCase("PatchDetails.DESCRIPTION")) {
							Column maxColumn = column.maximum();
							maxColumn.setColumnAlias("PatchDetails.DESCRIPTION");
							selectQuery.removeSelectColumn(column);
							selectQuery.addSelectColumn(maxColumn);
						} 
						else if (columnAlias.equalsIgnoreCase("PMSeverity.SEVERITYID")) {
							Column maxColumn = column.maximum();
							maxColumn.setColumnAlias("PMSeverity.SEVERITYID");
							selectQuery.removeSelectColumn(column);
							selectQuery.addSelectColumn(maxColumn);
						} 
						else if (columnAlias.equalsIgnoreCase("PMSeverity.I18N")) {
							Column maxColumn = column.maximum();
							maxColumn.setColumnAlias("PMSeverity.I18N");
							selectQuery.removeSelectColumn(column);
							selectQuery.addSelectColumn(maxColumn);
						}
						else if (columnAlias.equalsIgnoreCase("Platform.PLATFORM_ID")) {
							Column maxColumn = column.maximum();
							maxColumn.setColumnAlias("Platform.PLATFORM_ID");
							selectQuery.removeSelectColumn(column);
							selectQuery.addSelectColumn(maxColumn);
						}
						else if (columnAlias.equalsIgnoreCase("Platform.PLATFORM_NAME")) {
							Column maxColumn = column.maximum();
							maxColumn.setColumnAlias("Platform.PLATFORM_NAME");
							selectQuery.removeSelectColumn(column);
							selectQuery.addSelectColumn(maxColumn);
						}
						else if (columnAlias.equalsIgnoreCase("PMPatchType.TYPE")) {
							Column maxColumn = column.maximum();
							maxColumn.setColumnAlias("PMPatchType.TYPE");
							selectQuery.removeSelectColumn(column);
							selectQuery.addSelectColumn(maxColumn);
						}
						else if (columnAlias.equalsIgnoreCase("AffectedPatchStatus.STATUS_ID")) {
							Column maxColumn = column.maximum();
							maxColumn.setColumnAlias("AffectedPatchStatus.STATUS_ID");
							selectQuery.removeSelectColumn(column);
							selectQuery.addSelectColumn(maxColumn);
						}				
						else if(columnAlias.equalsIgnoreCase("SspPatchStatus.RESOURCE_ID")){ 
						    String publishCountColAlias = "publish_count";
							Column publishCountCol=column.count();
							publishCountCol.setDataType("INTEGER");
							publishCountCol.setType(java.sql.Types.INTEGER);
							publishCountCol.setColumnAlias(publishCountColAlias); 
							selectQuery.addSelectColumn(publishCountCol);
							selectQuery.removeSelectColumn(column);
						}				
					}														  
					// Groups by PATCH_ID alone, collapsing the joined rows to one per patch; the
					// MAX and COUNT rewrites above are what keep the remaining select columns
					// valid under this grouping.
					final Column sspPatchIDCol= Column.getColumn("SspPatchStatus","PATCH_ID");
					final List grpList = new ArrayList();
					grpList.add(sspPatchIDCol);
					final GroupByClause  groupBy = new GroupByClause(grpList);
					selectQuery.setGroupByClause(groupBy);						    
			}
			// Rendering the SQL for the log happens inside the try, so a rendering failure is also
			// caught and logged.
			logger.log(Level.INFO, "Finished PatchSSPViewController.setCriteria() for ViewName : "+viewName+" Select Query : "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
			
		}catch(final Exception e) {
			// Errors are logged but not rethrown; the caller receives the query as far as it got,
			// or null.
			SyMLogger.error(logger, className, sourceMethod, "Exception while setting the SelectQuery for the viewName: "+viewName,e);
		}
		return selectQuery;
	}

	/**
	 * Sets filters from request parameters for three views, then always defers to the parent on
	 * the success path; unlike getSelectQuery, failures are rethrown.
	 */
	@Override
	public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
		final String sourceMethod = "setCriteria";
		final HttpServletRequest request = viewCtx.getRequest();
		final String viewName = viewCtx.getUniqueId();
		try {
			if(viewName.equalsIgnoreCase("publishOnlyTaskView")) {
				// TaskType starts as null, so the block below always runs and criteria is always
				// set before the taskType parameter is read.
				String TaskType=null;
				Criteria criteria = null;
				if (TaskType == null || TaskType == "0") {

					final Iterator it = selectQuery.getJoins().iterator();
					while (it.hasNext()) {
						final Join join = (Join) it.next();
						final String table = join.getReferencedTableAlias();
						// Narrows the existing CollnToDeploymentType join to deployment type 1
						// while keeping its collection link.
						if (table.equalsIgnoreCase("CollnToDeploymentType")) {
							final Criteria joinCrit = new Criteria(Column.getColumn("CollnToDeploymentType", "COLLECTION_ID"),
									Column.getColumn("Collection", "COLLECTION_ID"), QueryConstants.EQUAL);
							final Criteria statusCrit = new Criteria(Column.getColumn("CollnToDeploymentType", "DEPLOYMENT_TYPE"),
									1, QueryConstants.EQUAL);
							join.setCriteria(joinCrit.and(statusCrit));

						}
					}
					// Keeps only collections that are shown in the view, not deleted, and whose
					// collection status is neither 1 nor 9.
					final Criteria isDeletedcrit = new Criteria(Column.getColumn("Collection", "IS_DELETED"), false, QueryConstants.EQUAL);
					final Criteria collnStsCrit = new Criteria(Column.getColumn("CollectionStatus", "STATUS"), new Integer[] {1, 9} , QueryConstants.NOT_IN);
					final Criteria showInViewCrit=new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), true,QueryConstants.EQUAL);		
					criteria = showInViewCrit.and(collnStsCrit.and(isDeletedcrit));					
				}
				// taskType 1 compares TaskToCollection.TASK_ID with null using EQUAL, and 2 uses
				// NOT_EQUAL; the result is ANDed onto the base criteria.
				TaskType = request.getParameter("taskType");
				if (TaskType != null && !TaskType.isEmpty()) {
					Criteria filterCrit = null;
					if (TaskType.equalsIgnoreCase("1")) {
						filterCrit = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), null,
								QueryConstants.EQUAL);            
					}
					if (TaskType.equalsIgnoreCase("2")) {
						filterCrit = new Criteria(Column.getColumn("TaskToCollection", "TASK_ID"), null,
								QueryConstants.NOT_EQUAL);
					}
					criteria = criteria.and(filterCrit);					
				}
				// Replaces any criteria already on the query rather than combining with them.
				selectQuery.setCriteria(criteria);
			}
			else if(viewName.equals("detailedSSPView")) {
				Long patchId = null;
				// A non-numeric selectedPatchId throws NumberFormatException, which the catch
				// wraps and rethrows.
				if (request.getParameter("selectedPatchId") != null) {
					patchId = Long.parseLong(request.getParameter("selectedPatchId"));
				}
				final Iterator it = selectQuery.getJoins().iterator();
				while (it.hasNext()) {
					final Join join = (Join) it.next();
					final String table = join.getReferencedTableAlias();
					// Rewrites the Patch join's condition in place. With selectedPatchId=105 it
					// becomes PATCH_ID link AND ISSUPERCEDED=0 AND PATCHID=105; without the
					// parameter, only the link and the non-superseded test remain.
					if (table.equals("Patch")) {		
						if (patchId != null) {
							final Criteria patchIdCrit = new Criteria(Column.getColumn("Patch","PATCHID"), patchId, QueryConstants.EQUAL);
							final Criteria patchCrit = new Criteria(Column.getColumn("SspPatchStatus", "PATCH_ID"),
									Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
							final Criteria patchSSCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
							join.setCriteria(patchCrit.and(patchSSCrit.and(patchIdCrit)));
						}else {
							final Criteria patchCrit = new Criteria(Column.getColumn("SspPatchStatus", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
							final Criteria patchSSCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
							join.setCriteria(patchCrit.and(patchSSCrit));
						}
					}
				}
			} else if (viewName.equals("publishOnlyApdSystemView")) {
				final String domain = request.getParameter("domain");
				final String remoteOffice = request.getParameter("branchOffice");
				final String customGroup = request.getParameter("customGroup");
				// taskId is required; if it is missing or not numeric, parseLong throws and the
				// call ends in the wrapped RuntimeException.
				final Long taskID = Long.parseLong(request.getParameter("taskId"));

				Criteria setCri = null;
				final Long loginID = DCCoreUserHandler.getLoginId("PatchMgmt");
                DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");

				// Base filter: deployment type 1 and the requested task.
				final Criteria deploymentTypeCri = new Criteria(Column.getColumn("CollnToDeploymentType", "DEPLOYMENT_TYPE"), 1, QueryConstants.EQUAL);
				final Criteria taskIdCri = new Criteria(Column.getColumn("TaskToCollection","TASK_ID"), taskID, QueryConstants.EQUAL);
				setCri = deploymentTypeCri.and(taskIdCri);

				// The domain filter takes precedence. With domain=SALES and branchOffice=4, only
				// the domain filter is applied; branchOffice is used only when domain is absent or
				// "all".
				if(domain != null && !domain.equals("all")) { 
					final Criteria domainCri = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
					setCri = setCri.and(domainCri);
				} else if(remoteOffice != null && !remoteOffice.equals("all")) {
					// The branchOffice value must parse as a long, or the call fails through the
					// catch.
					final Criteria remoteOfficeCri = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), Long.valueOf(Long.parseLong(remoteOffice)), QueryConstants.EQUAL);
					setCri = setCri.and(remoteOfficeCri);
				
				}					
				// Replaces any existing criteria on the query; the custom-group restriction below
				// is added as a join, not as criteria.
				selectQuery.setCriteria(setCri);

				if (customGroup != null && !customGroup.equals("all")) {
					// Resolves the chosen group to the set of associated group ids; the inner join
					// then keeps only resources that are members of any group in that set.
					final Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroup);
					Criteria joinCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
					joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),groupIdSet.toArray(), QueryConstants.IN));

					final Join join = new Join("Resource", "CustomGroupMemberRel", joinCriteria, Join.INNER_JOIN);

					selectQuery.addJoin(join);

				}
				
			}
			// Runs after every branch, including for view ids matched by none of them, so the
			// parent's criteria handling still applies.
			super.setCriteria(selectQuery, viewCtx);
			// Logged only on success; the SQL rendering itself is inside the try.
			logger.log(Level.INFO, "Finished PatchSSPViewController.setCriteria() for ViewName : "+viewName+" Select Query : "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
		}catch(final Exception e) {
			SyMLogger.error(logger, className, sourceMethod, "Exception while setting the criteria for the viewName: "+viewName,e);
			// Unlike getSelectQuery, failures here are wrapped and rethrown after logging, so the
			// view request fails instead of running a partly filtered query.
			throw new RuntimeException("Exception while setting the criteria for the viewName: "+viewName, e);
		}
	}
}
