/*
 * Adds derived columns to report queries for two patch tables, picked by display name. For the
 * computer patch summary it adds a combined scan-remarks column and three SUM columns for total,
 * missing and installed patches. For the patch deployment status table it adds combined deployment
 * remarks and a CASE column for the deployment status. Any other table name returns the query
 * unchanged. The query passed in is changed in place and returned.
 */
package com.adventnet.sym.server.patch.api;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ds.query.QueryConstants;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.reports.ReportBISelectQueryTransformer;

import java.util.logging.Logger;

/**
 * The string constants are table display names and the aliases given to the added columns.
 */
public class PatchBISelectQueryTransformer implements ReportBISelectQueryTransformer {

    protected static final Logger out = Logger.getLogger(PatchBISelectQueryTransformer.class.getName());
    private static final String COMPUTER_PATCH_SUMMARY = "Computer patch summary";
    private static final String COMPUTER_TO_PATCH_RELATION = "Patch deployment status";
    private static final String SCAN_REMARKS = "Scan Remarks";
    private static final String DEPLOYMENT_REMARKS = "Deployment Remarks";
    private static final String DEPLOYMENT_STATUS = "Deployment Status";
    private static final String TOTAL_PATCHES_COUNT = "Total Patches";
    private static final String TOTAL_MISSING_PATCHES_COUNT = "Missing Patches";
    private static final String TOTAL_INSTALLED_PATCHES_COUNT = "Installed Patches";
    private static final String DEPLOYMENT_STATUS_CASE = "Deployment Status Case Expression";
    

    public PatchBISelectQueryTransformer() {
        super();
    }

    @Override
    public SelectQuery transformSelectQuery(String tableName, SelectQuery tableSelect) {
        // Older MSSQL servers need a different concatenation function; a null result from
        // isOldMSSQL counts as not old.
        String concatSyntax="STRING_CONCAT";
        Boolean isOldMSSQL=DCApiFactoryProvider.getReportAPI().isOldMSSQL();
        if(isOldMSSQL!=null && isOldMSSQL){
            concatSyntax="STRING_CONCAT_BEFORE_MSSQL_2012";
        }
        // Table names are compared without regard to case.
        if (tableName.equalsIgnoreCase(COMPUTER_PATCH_SUMMARY)) {
            Column patchClientStatusRemarks = Column.getColumn("PatchClientScanStatus", "REMARKS");
            Column patchClientStatusRemarksArgs = Column.getColumn("PatchClientScanStatus", "REMARKS_ARGS");
            // Joins REMARKS, the literal "###" and REMARKS_ARGS into one CHAR column, so remarks
            // text and its arguments come back as one value separated by "###".
            Column patchClientStatusRemarksColumn = Column.createFunction(concatSyntax, new Object[]{patchClientStatusRemarks, "###", patchClientStatusRemarksArgs});
            patchClientStatusRemarksColumn.setColumnAlias(SCAN_REMARKS);
            patchClientStatusRemarksColumn.setDataType("CHAR");
            
            Column totalMSPatchColumn = Column.getColumn("PMResourcePatchCount", "TOTAL_MS_PATCHES");
            Column totalTPPatchColumn = Column.getColumn("PMResourcePatchCount", "TOTAL_TP_PATCHES");
            Column missingMSPatchColumn = Column.getColumn("PMResourcePatchCount", "MISSING_MS_PATCHES");
            Column missingTPPatchColumn = Column.getColumn("PMResourcePatchCount", "MISSING_TP_PATCHES");
            Column installedMSPatchColumn = Column.getColumn("PMResourcePatchCount", "INSTALLED_MS_PATCHES");
            Column installedTPPatchColumn = Column.getColumn("PMResourcePatchCount", "INSTALLED_TP_PATCHES");
            
            // Each SUM function takes the Microsoft and third-party count columns from
            // PMResourcePatchCount, both as BIGINT.
            Column totalPatches=Column.createFunction("SUM", new Object[]{totalMSPatchColumn,totalTPPatchColumn});
            totalPatches.setColumnAlias(TOTAL_PATCHES_COUNT);
            totalPatches.setDataType("BIGINT");
            
            Column totalMissingPatches=Column.createFunction("SUM", new Object[]{missingMSPatchColumn,missingTPPatchColumn});
            totalMissingPatches.setColumnAlias(TOTAL_MISSING_PATCHES_COUNT);
            totalMissingPatches.setDataType("BIGINT");
            
            Column totalInstalledPatches=Column.createFunction("SUM", new Object[]{installedMSPatchColumn,installedTPPatchColumn});
            totalInstalledPatches.setColumnAlias(TOTAL_INSTALLED_PATCHES_COUNT);
            totalInstalledPatches.setDataType("BIGINT");
            
            tableSelect.addSelectColumn(patchClientStatusRemarksColumn);
            tableSelect.addSelectColumn(totalPatches);
            tableSelect.addSelectColumn(totalMissingPatches);
            tableSelect.addSelectColumn(totalInstalledPatches);
            
            
        } else if (tableName.equalsIgnoreCase(COMPUTER_TO_PATCH_RELATION)) {
            Column installPatchStatusRemarks = Column.getColumn("InstallPatchStatus", "REMARKS");
            Column installPatchStatusRemarksArgs = Column.getColumn("InstallPatchStatus", "REMARKS_ARGS");
            Column installPatchStatusColumn = Column.createFunction(concatSyntax, new Object[]{installPatchStatusRemarks, "###", installPatchStatusRemarksArgs});
            installPatchStatusColumn.setColumnAlias(DEPLOYMENT_REMARKS);
            installPatchStatusColumn.setDataType("CHAR");

            CaseExpression deploymentStatus = new CaseExpression(DEPLOYMENT_STATUS_CASE);

            // Use the deploy status only where the affected patch status is 201; otherwise report 209
            Criteria statusEqualCriteria = new Criteria(new Column("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(201), QueryConstants.NOT_EQUAL);

            // Wraps the constant 209 as a column so it can be the CASE else value.
            Column successCol = Column.createFunction("DUMMY_COL", new Object[]{209});
            Column deployNotSuccess = Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID");
            // The column type has to be resolved from the InstallPatchStatus table before it is
            // read on the next line.
            QueryUtil.setType("InstallPatchStatus", deployNotSuccess);
            // Gives the constant the same type and data type as DEPLOY_STATUS_ID, so both branches
            // of the CASE yield the same kind of value.
            successCol.setType(deployNotSuccess.getType());
            successCol.setDataType(deployNotSuccess.getDataType());

            deploymentStatus.addWhen(statusEqualCriteria, deployNotSuccess);
            deploymentStatus.elseVal(successCol);

            // The CASE column gets the "Deployment Status" alias and is added before the
            // deployment remarks column.
            deploymentStatus.setColumnAlias(DEPLOYMENT_STATUS);
            tableSelect.addSelectColumn(deploymentStatus);
            tableSelect.addSelectColumn(installPatchStatusColumn);
        }

        return tableSelect;
    }
}
