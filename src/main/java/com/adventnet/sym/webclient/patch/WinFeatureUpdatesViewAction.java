/*
 * Builds a view of Windows feature update patches. getSelectQuery extends the parent's query with
 * a per-customer patch status subquery. setCriteria limits rows to feature-pack patches reported
 * missing on the requested systems for the requested version. getSelectQuery also sets an
 * "autoApproval" request attribute when manual approval is off. setCriteria relies on the derived
 * table alias "CustomerPatchStatus" created in getSelectQuery and rewrites that join to the
 * current customer. Failures in setCriteria are logged, and the parent's setCriteria still runs.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WinFeatureUpdatesViewAction extends DCViewRetrieverAction {

    private Logger logger = Logger.getLogger(WinFeatureUpdatesViewAction.class.getName());

    @Override
    public SelectQuery getSelectQuery(Object customViewId, final ViewContext viewCtx) throws Exception {

        SelectQuery selectQuery = super.getSelectQuery(customViewId, viewCtx);
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

        // The "autoApproval" attribute is set only when PATCH_APPROVAL is off; otherwise the
        // request gets no such attribute.
        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
        if (!isManualApprovedEnabled) {
            viewCtx.getRequest().setAttribute("autoApproval", true);
        }

        // The subquery pairs each CustomerPatchStatus row with its ConfigStatusDefn label and
        // image; the left join keeps status rows that have no definition.
        SelectQuery selectCustPatch = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
        selectCustPatch.addJoin(new Join("CustomerPatchStatus", "ConfigStatusDefn", new String[]{"STATUS_ID"}, new String[]{"STATUS_ID"}, Join.LEFT_JOIN));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS_ID"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"));
        selectCustPatch.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));
        selectCustPatch.addSelectColumn(Column.getColumn("ConfigStatusDefn", "IMAGE_NAME"));

        // The alias "CustomerPatchStatus" is the name setCriteria matches; the left join from
        // Patch keeps patches with no status row, and the subquery itself has no customer filter.
        DerivedTable derivedTable = new DerivedTable("CustomerPatchStatus", selectCustPatch);
        Join join = new Join(Table.getTable("Patch"), derivedTable, new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(join);
        // Columns are read from the derived alias but labelled with their source table.column
        // names, including the ConfigStatusDefn ones, so the view sees those names.
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "CUSTOMER_ID", "CustomerPatchStatus.CUSTOMER_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "PATCH_ID", "CustomerPatchStatus.PATCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "STATUS_ID", "CustomerPatchStatus.STATUS_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "STATUS", "CustomerPatchStatus.STATUS"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "UPDATED_TIME", "CustomerPatchStatus.UPDATED_TIME"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "LABEL", "ConfigStatusDefn.LABEL"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "IMAGE_NAME", "ConfigStatusDefn.IMAGE_NAME"));

        return selectQuery;
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

        Reader reader = null;
        try {
            PatchUtil patchUtils = PatchUtil.getInstance();
            Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            HttpServletRequest request = viewCtx.getRequest();

            // Each non-empty "targetSystems[]" value is parsed as a Long; a non-numeric entry
            // throws into the catch below, leaving the query's criteria unchanged.
            String[] targetSystemsArr = request.getParameterValues("targetSystems[]");
            List<Long> targetSystems = new ArrayList<>();
            for (String targetSystem : (targetSystemsArr != null ? targetSystemsArr : new String[0])) {
                if (targetSystem != null && !targetSystem.isEmpty()) {
                    targetSystems.add(Long.parseLong(targetSystem));
                }
            }
            String version = request.getParameter("version");
            String osName = request.getParameter("OSName");
            String featurePack = null;
            // OSName picks the feature pack key; any other or missing value passes null to
            // getMissingWinFeaturePacks.
            if (osName != null && osName.equalsIgnoreCase("windows10")) {
                featurePack = "LatestWin10FeaturePack";
            } else if (osName != null && osName.equalsIgnoreCase("windows11")) {
                featurePack = "LatestWin11FeaturePack";
            }
            HashMap<String, List<Long>> featurePackUpdates = patchUtils.getMissingWinFeaturePacks(techId, targetSystems, featurePack);
            // The map is keyed by version, so a missing or unmatched version yields an empty list
            // and an empty IN array.
            List<Long> patchList = featurePackUpdates.getOrDefault(version, new ArrayList<Long>());
            Long[] patches = patchList.toArray(new Long[0]);
            Criteria criteria = new Criteria(Column.getColumn("Patch", "PATCHID"), patches, QueryConstants.IN);

            // Only with a customer selected is the status join narrowed to that customer's rows
            // and matched to Patch.PATCHID.
            if (customerId != null) {
                for (Object o : selectQuery.getJoins()) {
                    Join join = (Join) o;
                    String table = join.getReferencedTableAlias();
                    if (table.equalsIgnoreCase("CustomerPatchStatus")) {
                        Criteria joinCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                                .and(new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL));
                        join.setCriteria(joinCriteria);
                    }
                }
            }
            // Replaces any criteria already on the query with the patch-id IN filter alone.
            selectQuery.setCriteria(criteria);
            selectQuery.setDistinct(true);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        // Sits outside the try, so it runs even when building failed, with the query keeping
        // whatever criteria it already had.
        super.setCriteria(selectQuery, viewCtx);
    }
}
