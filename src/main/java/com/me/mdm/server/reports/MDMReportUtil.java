/*
 * Reads saved reports: one query report by id for a customer, and whether a saved report's owner
 * is the signed-in user.
 */
package com.me.mdm.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/**
 * The saved query reports (CRSaveViewDetails with a QR_QUERY, tied to their customer by CRToCustomerRel).
 */
public class MDMReportUtil {

    /** The query report of the id saved for the customer; null when the customer has no such query report. */
    public static Row getCRDetailsFromViewId(String viewId, Long customerId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CRSaveViewDetails"));
        query.addJoin(new Join("CRSaveViewDetails", "CRToCustomerRel", new String[]{"CRSAVEVIEW_ID"}, new String[]{"CR_VIEW_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CRSaveViewDetails", "*"));
        query.addSelectColumn(Column.getColumn("CRToCustomerRel", "*"));
        // Long.valueOf throws NumberFormatException for a null or non-numeric id. Because all
        // three criteria must hold, a view of another customer, or one with no query, gives null
        // just as a missing id does.
        query.setCriteria(new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), Long.valueOf(viewId), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CRToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), null, QueryConstants.NOT_EQUAL)));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        // Only the CRSaveViewDetails row is returned, though the customer tie is selected too.
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("CRSaveViewDetails");
    }

    /** Whether the saved report is the signed-in user's own. */
    public static boolean customReportBelongsToUser(Long queryId) throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("CRSaveViewDetails", new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), queryId, QueryConstants.EQUAL));
        Row row = dataObject.getRow("CRSaveViewDetails");
        // No saved view with that id gives false.
        if (row == null) {
            return false;
        }
        Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        // A null user id gives false. The match uses equals, so USER_ID must be a Long of the same
        // value; Long 7 does not equal Integer 7.
        return userId != null && userId.equals(row.get("USER_ID"));
    }
}
