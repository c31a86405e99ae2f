/*
 * Keeps patch summary reports in step with technician summary scopes. When a technician scope is
 * added, it has no ScopePatchReports row, and PatchUtil reports that generation is required for
 * the scope's first technician, a summary is generated at once. A modified technician scope is
 * only recorded in PatchUtil's list of scopes needing a summary. Other scope types, deletions and
 * all-managed requests are ignored.
 */
package com.me.uems.patch_mgmt.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.report.ScopePatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.summaryscope.listener.SummaryScopeEvent;
import com.me.ems.framework.summaryscope.listener.SummaryScopeListener;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchSummaryScopeListener implements SummaryScopeListener{

    public PatchSummaryScopeListener() {
    }

    @Override
    public void scopeAdded(SummaryScopeEvent summaryScopeEvent) {
        /*
        * Generate summary report for newly created scope if the patch summary is not available
        */
        Long scopeId = summaryScopeEvent.getSummaryScopeID();
        int scopeType = summaryScopeEvent.getSummaryScopeType();
        if(scopeType == SummaryScopeConstants.TECHNICIAN){
            // A scope that already has a report row skips generation, so adding a scope a second
            // time does not rebuild its summary.
            if (isSummaryNeeded(scopeId)) {
                // Only the first technician tied to the scope decides whether generation is
                // required.
                Long techId = PatchUtil.getInstance().getFirstTechIdForScopeId(scopeId);
                if (PatchUtil.getInstance().isPatchSummaryGenerationRequired(techId)) {
                    ScopePatchReportHandler reportHandler = new ScopePatchReportHandler();
                    reportHandler.generateScopeSummary(new Long[]{scopeId},SummaryScopeConstants.TECHNICIAN);
                }
            }
        }
    }

    @Override
    public void scopeModified(SummaryScopeEvent summaryScopeEvent) {
        /*
        * If any scope assigned user modifies a tech scope means, add the tech scope id to summary generation required scopes list
        */
        Long scopeId = summaryScopeEvent.getSummaryScopeID();
        int scopeType = summaryScopeEvent.getSummaryScopeType();
        if(scopeType == SummaryScopeConstants.TECHNICIAN){
            // Generation is deferred here: the scope is only added to the list of scopes that need
            // a summary, instead of building a report now.
            PatchUtil.getInstance().addToSummaryRequiredScopes(scopeId);
        }
    }

    @Override
    public void scopeDeleted(SummaryScopeEvent summaryScopeEvent) {
        //do nothing.
    }

    @Override
    public void invokeSummaryForAllManaged(SummaryScopeEvent summaryScopeEvent) {
        //do nothing.
    }
    
    private boolean isSummaryNeeded(Long scopeId) {
        // The default is true, so a failed query leads to a summary being generated rather than
        // skipped.
        boolean summaryNeeded = Boolean.TRUE;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopePatchReports"));
            selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ScopePatchReports", "SUMMARY_SCOPE_ID"), scopeId, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // A single existing ScopePatchReports row for this scope id is enough to treat the
            // summary as already present.
            if (dataObject != null && !dataObject.isEmpty()) {
                Row scopePatchReportRow = dataObject.getRow("ScopePatchReports");
                if (scopePatchReportRow != null) {
                    summaryNeeded = Boolean.FALSE;
                }
            }
        } catch (Exception e) {
            Logger.getLogger(PatchSummaryScopeListener.class.getName()).log(Level.WARNING, "Exception while checking patch summary report for scope " + scopeId, e);
        }
        return summaryNeeded;
    }
}
