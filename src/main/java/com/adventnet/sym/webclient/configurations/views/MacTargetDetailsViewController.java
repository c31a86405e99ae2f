/*
 * Supplies the SCRITERIA variable for a SQL-backed view of a configuration's targets. It appends
 * filters built from the resourceID, collectionID and status request parameters to the criteria
 * string returned by the superclass. Other variables pass through unchanged, and each returned
 * value is logged.
 */
package com.adventnet.sym.webclient.configurations.views;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.config.CollectionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MacTargetDetailsViewController extends DMSqlViewRetrieverAction
{
    private static final Logger OUT;
    
    static {
        OUT = Logger.getLogger("MacTargetDetailsViewController");
    }
    
    public String getVariableValue(final ViewContext viewCtx, final String variableName) {
        String scrit = super.getVariableValue(viewCtx, variableName);
        if (variableName.equals("SCRITERIA")) {
            final HttpServletRequest request = viewCtx.getRequest();
            Criteria criteria = null;
            final String resourceIdStr = request.getParameter("resourceID");
            final String collectionIdStr = request.getParameter("collectionID");
            final Long collectionID = Long.parseLong(collectionIdStr);
            final String statusStr = request.getParameter("status");
            // The flag starts false and stays false if the accessibility check throws, so the
            // collection-0 term below is then added.
            Boolean showUserExecutionStatusForScopedTech = false;
            try {
                showUserExecutionStatusForScopedTech = CollectionUtil.canHideUserConfigExecutionStatus(collectionID);
            }
            catch (final Exception ex) {
                MacTargetDetailsViewController.OUT.log(Level.SEVERE, "Exception while checking whether collection or resource is accessible to the user", ex);
            }
            // When the flag is false, COLLECTION_ID = 0 is added. ANDed with the
            // requested-collection term further down, rows remain only when the requested ID is 0
            // or the collection term is skipped for -1.
            if (!showUserExecutionStatusForScopedTech) {
                final Criteria collnCrit = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), (Object)0L, QueryConstants.EQUAL);
                criteria = (criteria == null) ? collnCrit : criteria.and(collnCrit);
            }
            // A resourceID of -1, or no resourceID at all, means no resource filter.
            if (resourceIdStr != null && !resourceIdStr.equals("-1")) {
                final Long resourceId = Long.parseLong(resourceIdStr);
                final Criteria resCrit = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), (Object)resourceId, QueryConstants.EQUAL);
                criteria = (criteria == null) ? resCrit : criteria.and(resCrit);
            }
            if (collectionIdStr != null && !collectionIdStr.equals("-1")) {
                final Criteria collnCrit = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), (Object)collectionID, QueryConstants.EQUAL);
                criteria = (criteria == null) ? collnCrit : criteria.and(collnCrit);
            }
            if (statusStr != null) {
                final int status = Integer.parseInt(statusStr);
                // A status of 0 adds no status filter. Status 12 also matches rows with no history
                // status, giving STATUS = 12 OR STATUS IS NULL.
                if (status != 0) {
                    Criteria crit = new Criteria(Column.getColumn("AppliedConfigHistory", "STATUS"), (Object)status, QueryConstants.EQUAL);
                    if (status == 12) {
                        crit = crit.or(new Criteria(Column.getColumn("AppliedConfigHistory", "STATUS"), (Object)null, QueryConstants.EQUAL));
                    }
                    criteria = (criteria == null) ? crit : criteria.and(crit);
                }
            }
            // The combined criteria's string form is joined to the superclass value with " and ",
            // so that value has to be a condition this text can extend.
            if (criteria != null) {
                scrit = scrit + " and " + criteria;
            }
        }
        MacTargetDetailsViewController.OUT.log(Level.INFO, "SQL SCriteria " + scrit);
        return scrit;
    }
}
