package com.me.ems.framework.summaryscope.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Technician summary scopes: one scope of type TECHNICIAN a technician (TechnicianScopeRel), over
 * the custom groups (CGScopeRel) or remote offices (ROScopeRel) the technician manages.
 */
public class SummaryScopeHandler {

    private static final Logger LOGGER = Logger.getLogger("SummaryScopeLogger");

    private static final SummaryScopeHandler INSTANCE = new SummaryScopeHandler();

    public static SummaryScopeHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Gets or creates the technician's scope and sets its values to the given custom group or
     * remote office ids (scopeType CUSTOM_GROUP or REMOTE_OFFICE; any other type leaves it without
     * values, summarising all managed computers). Returns the scope id; -1 on failure.
     */
    public Long addTechnicianScope(Long techID, List scopeValues, Integer scopeType) {
        SummaryScopeUtil summaryScopeUtil = SummaryScopeUtil.getInstance();
        Long summaryScopeID = summaryScopeUtil.getMatchedSummaryScopeID(techID, SummaryScopeConstants.TECHNICIAN);
        if (summaryScopeID == -1L) {
            summaryScopeID = summaryScopeUtil.createSummaryScope(techID, SummaryScopeConstants.TECHNICIAN);
            if (summaryScopeID == -1L) {
                return summaryScopeID;
            }
        }
        try {
            this.deleteValues(summaryScopeID, "CGScopeRel");
            this.deleteValues(summaryScopeID, "ROScopeRel");
            String relTable = null;
            String valueColumn = null;
            if (SummaryScopeConstants.CUSTOM_GROUP.equals(scopeType)) {
                relTable = "CGScopeRel";
                valueColumn = "GROUP_RESOURCE_ID";
            } else if (SummaryScopeConstants.REMOTE_OFFICE.equals(scopeType)) {
                relTable = "ROScopeRel";
                valueColumn = "BRANCH_OFFICE_ID";
            }
            if (relTable != null && scopeValues != null && !scopeValues.isEmpty()) {
                DataObject dataObject = new WritableDataObject();
                for (Object value : scopeValues) {
                    Row row = new Row(relTable);
                    row.set("SUMMARY_SCOPE_ID", summaryScopeID);
                    row.set(valueColumn, Long.valueOf(String.valueOf(value)));
                    dataObject.addRow(row);
                }
                DataAccess.add(dataObject);
            }
            LOGGER.log(Level.INFO, "Technician scope {0} of {1} set to {2} of type {3}", new Object[]{summaryScopeID, techID, scopeValues, scopeType});
            return summaryScopeID;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot set the technician scope of " + techID, ex);
            return -1L;
        }
    }

    private void deleteValues(Long summaryScopeID, String relTable) throws Exception {
        DataAccess.delete(relTable, new Criteria(Column.getColumn(relTable, "SUMMARY_SCOPE_ID"), summaryScopeID, QueryConstants.EQUAL));
    }
}
