/*
 * Listens for user deletion and removes that user's saved custom reports. It reads the
 * CRSaveViewDetails rows whose USER_ID is the deleted user and collects their CRSAVEVIEW_ID
 * values. It then passes them, with the user's ID and name, to
 * CustomReportsCoreUtil.deleteMultipleCR. Failures are logged and not rethrown, so no exception
 * leaves this listener.
 */
package com.adventnet.sym.server.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dc.reports.core.CustomReportsCoreUtil;
import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The custom reports a user saved (CRSaveViewDetails) go with the user: when a user is deleted
 * they are deleted through CustomReportsCoreUtil.deleteMultipleCR, with their views and queries.
 */
public class ReportUserListenerImpl extends AbstractUserListener {

    private static Logger logger = Logger.getLogger(ReportUserListenerImpl.class.getName());

    @Override
    public void userDeleted(UserEvent userEvent) {
        // An event without a user ID gives nothing to match in CRSaveViewDetails, so the method
        // returns before any query.
        if (userEvent == null || userEvent.userID == null) {
            return;
        }
        try {
            DataObject crSaveDO = SyMUtil.getPersistence().get("CRSaveViewDetails",
                    new Criteria(Column.getColumn("CRSaveViewDetails", "USER_ID"), userEvent.userID, QueryConstants.EQUAL));
            // A user who saved no reports skips the delete call entirely.
            if (crSaveDO.isEmpty()) {
                return;
            }
            List crSaveViewIDs = DBUtil.getColumnValuesAsList(crSaveDO.getRows("CRSaveViewDetails"), "CRSAVEVIEW_ID");
            List deleted = CustomReportsCoreUtil.deleteMultipleCR(crSaveViewIDs, userEvent.userID, userEvent.userName, false, null);
            logger.log(Level.INFO, "Custom reports {0} of the deleted user {1} removed", new Object[]{deleted, userEvent.userName});
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot remove the custom reports of the deleted user " + userEvent.userName, ex);
        }
    }
}
