/*
 * Builds, but does not run, a SelectQuery for the patch deployment status of one resource within
 * one collection. It starts at CfgDataToCollection and walks through ConfigData to the patch
 * config, the applied history and the status definition. It then selects the patch ID, status
 * display fields, retry state, remarks, times and apply types.
 */
package com.adventnet.sym.server.patch.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;

import java.util.logging.Logger;

public class GetPatchSelectQuery
{
    private String className;
    private Logger out;

    /**
     * The logger is named after this class.
     */
    public GetPatchSelectQuery()
    {
        this.className = GetPatchSelectQuery.class.getName();
        this.out = Logger.getLogger(this.className);
    }
    /**
     * The query matches only rows where COLLECTION_ID and RESOURCE_ID both equal the given IDs. A
     * status of 0 adds no status condition, while any other value also requires
     * AppliedConfigHistory.STATUS to equal it.
     */
    public SelectQuery getStatusDetailsForTgt(final Long resourceID, final Long collectionID, final int status, final String search)
    {
        SelectQuery patchstatusQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        patchstatusQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
        patchstatusQuery.addJoin(new Join("ConfigData", "InstallPatchConfig", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
        // This join is a left join, but the RESOURCE_ID equality below is on UpdatedConfigHistory.
        // Config data with no history row therefore never matches, because a null column fails the
        // equality.
        patchstatusQuery.addJoin(new Join("ConfigData", "UpdatedConfigHistory", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.LEFT_JOIN));
        patchstatusQuery.addJoin(new Join("UpdatedConfigHistory", "AppliedConfigHistory", new String[] { "HISTORY_ID" }, new String[] { "HISTORY_ID" }, Join.INNER_JOIN));
        // AppliedConfigHistory.STATUS is matched to ConfigStatusDefn.STATUS_ID to pick up that
        // status's image name and label.
        patchstatusQuery.addJoin(new Join("AppliedConfigHistory", "ConfigStatusDefn", new String[] { "STATUS" }, new String[] { "STATUS_ID" }, Join.INNER_JOIN));
        Criteria statusQuery1 = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        Criteria statusQuery2 = new Criteria(Column.getColumn("UpdatedConfigHistory", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        if (status != 0) {
            final Criteria statusQuery3 = new Criteria(Column.getColumn("AppliedConfigHistory", "STATUS"), Integer.valueOf(status), QueryConstants.EQUAL);
            statusQuery2 = statusQuery2.and(statusQuery3);
        }
        // The final condition is collection AND resource, plus AND status when a status was given.
        statusQuery1 = statusQuery1.and(statusQuery2);
        patchstatusQuery.addSelectColumn(Column.getColumn("InstallPatchConfig", "PATCH_ID"));
        patchstatusQuery.addSelectColumn(Column.getColumn("ConfigStatusDefn", "IMAGE_NAME"));
        patchstatusQuery.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));
        patchstatusQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory", "RETRY_STATUS"));
        patchstatusQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory", "REMARKS"));
        patchstatusQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory", "APPLIED_TIME"));
        patchstatusQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory", "AGENT_APPLIED_TIME"));
        patchstatusQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory", "APPLY_TYPE"));
        patchstatusQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory", "NEXT_APPLY_TYPE"));
        // The criteria must be set on the query before it is returned, because the caller runs it
        // as built here.
        patchstatusQuery.setCriteria(statusQuery1);
        return patchstatusQuery;
    }
}
