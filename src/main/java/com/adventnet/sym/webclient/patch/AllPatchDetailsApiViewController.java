/*
 * Builds the query for the all-patches API listing. It adds the current customer's patch status
 * row, its label and icon through the ApproveStatusDefn alias, and the user named on that row to
 * the parent's query. It then rebuilds the query so that CfgDataToCollection and ConfigData are
 * reached only through a grouped derived table joined to InstallPatchStatus. When manual patch
 * approval is off, a patch with no status row reads as status 211 with the approved label and
 * icon. The method returns the rebuilt query, not the one passed in.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;

import java.util.List;

public class AllPatchDetailsApiViewController extends PatchApiViewController {
	@Override
	public SelectQuery setCriteria(SelectQuery selectQuery, APIRequest apiRequest)  {
		// Parent criteria, joins and columns are applied first; they are copied into the rebuilt
		// query below.
		selectQuery = super.setCriteria(selectQuery, apiRequest);
		
		//Joining CustomerPatchStatus, ConfigStatusDefn and AaaUser tables
		Long custId = CustomerInfoUtil.getInstance().getCustomerId();
		Criteria joinCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
		// The customer filter is part of the join condition rather than the WHERE clause, so the
		// left join keeps patches with no status row for this customer and gives them null status
		// columns.
		Criteria resourceCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
		Join customerPatchStatusjoin = new Join("Patch", "CustomerPatchStatus", joinCrit.and(resourceCrit), Join.LEFT_JOIN);
		// ConfigStatusDefn is joined under the alias ApproveStatusDefn, and the later label and
		// image columns refer to that alias.
		Join approveStatusDefn = new Join("CustomerPatchStatus", "ConfigStatusDefn", new String[]{"STATUS_ID"}, new String[]{"STATUS_ID"}, "CustomerPatchStatus", "ApproveStatusDefn", Join.LEFT_JOIN);
		Join aaaUserJoin = new Join("CustomerPatchStatus", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
		selectQuery.addJoin(customerPatchStatusjoin);
		selectQuery.addJoin(approveStatusDefn);
		selectQuery.addJoin(aaaUserJoin);
		
		boolean isManualPatchApproveEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId,"PATCH_APPROVAL");
		if (!isManualPatchApproveEnabled) {
			// Each CASE expression is named after the column it replaces. For a patch with no row,
			// STATUS_ID null becomes 211, LABEL becomes dc.common.APPROVED and IMAGE_NAME becomes
			// the approved icon; existing values pass through unchanged.
			CaseExpression cpsStatusIDCase = new CaseExpression("CustomerPatchStatus.STATUS_ID");
			cpsStatusIDCase.addWhen(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL), Integer.valueOf(211));
			cpsStatusIDCase.elseVal(Column.getColumn("CustomerPatchStatus", "STATUS_ID"));
			selectQuery.addSelectColumn(cpsStatusIDCase);

			CaseExpression cpsLabelCase = new CaseExpression("ConfigStatusDefn.LABEL");
			cpsLabelCase.addWhen(new Criteria(Column.getColumn("ApproveStatusDefn", "LABEL"), null, QueryConstants.EQUAL), "dc.common.APPROVED");
			cpsLabelCase.elseVal(Column.getColumn("ApproveStatusDefn", "LABEL"));
			selectQuery.addSelectColumn(cpsLabelCase);

			CaseExpression cpsImageCase = new CaseExpression("ConfigStatusDefn.IMAGE_NAME");
			cpsImageCase.addWhen(new Criteria(Column.getColumn("ApproveStatusDefn", "IMAGE_NAME"), null, QueryConstants.EQUAL), "images/approved_icon.gif");
			cpsImageCase.elseVal(Column.getColumn("ApproveStatusDefn", "IMAGE_NAME"));
			selectQuery.addSelectColumn(cpsImageCase);
		} else {
			// With manual approval, raw values are shown, so a patch with no row has null status
			// columns.
			selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ApproveStatusDefn", "LABEL", "status_label"));
			selectQuery.addSelectColumn(Column.getColumn("ApproveStatusDefn", "IMAGE_NAME", "status_image"));
		}
		selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		
		//Creating sub query for join
		SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
		selectQuery1.addJoin(new Join("CfgDataToCollection","ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"},Join.INNER_JOIN));
		selectQuery1.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
		selectQuery1.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
		// Grouping on both selected columns makes each COLLECTION_ID and CONFIG_ID pair appear
		// once, so the left join below does not repeat a row for duplicate links.
		GroupByClause groupByClause = new GroupByClause(selectQuery1.getSelectColumns());
		selectQuery1.setGroupByClause(groupByClause);
		
		//Constructing main query
		SelectQuery mainQuery = new SelectQueryImpl((Table)selectQuery.getTableList().get(0));
		List<Join> joinList=selectQuery.getJoins();
		// Joins that target CfgDataToCollection or ConfigData directly are removed, because the
		// derived table below takes the ConfigData alias in their place.
		joinList.removeIf(join -> join.getReferencedTableAlias().equalsIgnoreCase("CfgDataToCollection")||join.getReferencedTableAlias().equalsIgnoreCase("ConfigData"));
		joinList.forEach(join -> mainQuery.addJoin(join));
		mainQuery.setCriteria(selectQuery.getCriteria());
		mainQuery.addSelectColumns(selectQuery.getSelectColumns());
		
		//joining derived table.
		DerivedTable derivedTable = new DerivedTable("ConfigData",selectQuery1);
		// The left join keeps rows with no matching collection; copied select columns on
		// ConfigData now read from the subquery.
		Join derivedJoin = new Join(Table.getTable("InstallPatchStatus"),derivedTable,new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.LEFT_JOIN);
		mainQuery.addJoin(derivedJoin);
		
		//Adding select colums
		mainQuery.addSelectColumn(Column.getColumn("Patch", "UNINSTALL_STATUS","uninstall_for"));
		mainQuery.setDistinct(Boolean.FALSE);
		return mainQuery;
	}
}
